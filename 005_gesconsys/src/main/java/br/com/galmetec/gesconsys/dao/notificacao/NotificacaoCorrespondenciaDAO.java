/*
 * Links notifications to correspondence records under a key of company, notification and sequence.
 * findAll lists a notification's links, or a whole company's when the notification is null.
 * getById reads one link and findAllByCorresp filters by correspondence id. save stamps audit
 * fields, takes a missing sequence from getNextAnexo and merges.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoCorrespondenciaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoCorrespondenciaDAO extends SimpleJpaRepository<NotificacaoCorrespondencia, NotificacaoCorrespondenciaPK>
{
    private EntityManager em;


    public NotificacaoCorrespondenciaDAO(EntityManager entityManager) 
    {
        super(NotificacaoCorrespondencia.class, entityManager);
        this.em = entityManager;
    }

    /**
     * With a null idNotificacao, every link of the company is returned. LEFT JOIN FETCH brings
     * each correspondencia in the same query and keeps links without one.
     */
    public List<NotificacaoCorrespondencia> findAll(Integer idEmpresa, Integer idNotificacao) 
    {
        StringBuilder sqlId = new StringBuilder();
        sqlId.append(" FROM NotificacaoCorrespondencia ntc ");
        sqlId.append(" 	LEFT JOIN FETCH ntc.correspondencia AS crp ");

        StringBuilder sqlWhere = new StringBuilder();        
        if (idNotificacao != null) 
            sqlWhere.append(" ntc.id.idNotificacao = :idNotificacao ");

        // AND is added only when the notification condition exists. The company condition is
        // unconditional, so the WHERE below is always appended.
        if (sqlWhere.length() > 0)
            sqlWhere.append(" AND ");
        sqlWhere.append(" ntc.id.idEmpresa = :idEmpresa ");

        if (sqlWhere.length() > 0)
            sqlId.append("WHERE ").append(sqlWhere);

        Query qryId = em.createQuery(sqlId.toString());
        qryId.setParameter("idEmpresa", idEmpresa);
        // Bound only under the same test that wrote the condition, because a parameter the query
        // lacks or leaves unbound makes it fail.
        if (idNotificacao != null) 
            qryId.setParameter("idNotificacao", idNotificacao);

        return qryId.getResultList();
    }
    
    /**
     * Matches the full composite key; a missing row gives null instead of NoResultException.
     */
    public NotificacaoCorrespondencia getById(Integer idEmpresa, Integer idNotificacao, Integer seqArquivo)
    {
        StringBuilder sqlId = new StringBuilder();
        sqlId.append(" FROM NotificacaoCorrespondencia corntc ");
        sqlId.append(" WHERE corntc.id.idNotificacao = :idNotifica ");
        sqlId.append("   AND corntc.id.idEmpresa = :idEmpresa ");
        sqlId.append("   AND corntc.id.sequencia = :seqArquivo ");

        Query qryId = em.createQuery(sqlId.toString());
        qryId.setParameter("idNotifica", idNotificacao);
        qryId.setParameter("idEmpresa", idEmpresa);
        qryId.setParameter("seqArquivo", seqArquivo);
        
        try 
        {
            return (NotificacaoCorrespondencia)qryId.getSingleResult();
        }
        catch(NoResultException nreExc)
        {
            return null;
        }
    }

    /**
     * Every link of one notification that points to idCorresp, with correspondencia fetched in the
     * same query. TypedQuery returns a typed list without a cast.
     */
    public List<NotificacaoCorrespondencia> findAllByCorresp(Integer idEmpresa, Integer idNotificacao, Integer idCorresp)
    {
        StringBuilder sqlId = new StringBuilder();
        sqlId.append(" FROM NotificacaoCorrespondencia ntc ");
        sqlId.append("   LEFT JOIN FETCH ntc.correspondencia AS crp ");
        sqlId.append(" WHERE ntc.id.idNotificacao = :idNotificacao ");
        sqlId.append("   AND ntc.id.idEmpresa = :idEmpresa ");
        sqlId.append("   AND ntc.idCorrespondencia = :idCorresp ");

        TypedQuery<NotificacaoCorrespondencia> qryId = em.createQuery(sqlId.toString(), NotificacaoCorrespondencia.class);
        qryId.setParameter("idEmpresa", idEmpresa);
        qryId.setParameter("idNotificacao", idNotificacao);
        qryId.setParameter("idCorresp", idCorresp);

        return qryId.getResultList();
    }

    /**
     * Audit fields are set only on the first save, detected by an empty registration timestamp.
     * Without a flush, the SQL and any database error come at the next flush or commit. The merged
     * copy is returned.
     */
    public NotificacaoCorrespondencia save(NotificacaoCorrespondencia arquivo, Integer idUsuario) 
    {
        if (arquivo.getDatHorCadastro() == null) 
        {
            arquivo.setDatHorCadastro(LocalDateTime.now());
            arquivo.setIdUsuarioIns(idUsuario);
        }

        // The sequence is part of the key, so it must be filled before merge.
        if (arquivo.getId().getSequencia() == null) 
            arquivo.getId().setSequencia(getNextAnexo(arquivo.getId().getIdEmpresa(), 
                                                      arquivo.getId().getIdNotificacao()));
        
        return em.merge(arquivo);
    }

    /**
     * Counts per company and notification: no rows makes MAX null, giving 1; a highest sequence of
     * 4 gives 5.
     */
    public Integer getNextAnexo(Integer idEmpresa, Integer idNotificacao) 
    {
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(ntc.id.sequencia)");
        sqlMax.append(" FROM NotificacaoCorrespondencia ntc ");
        sqlMax.append(" WHERE ntc.id.idNotificacao = :idNotifica ");
        sqlMax.append("   AND ntc.id.idEmpresa = :idEmpresa ");
        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idNotifica", idNotificacao);
        qryMax.setParameter("idEmpresa", idEmpresa);
        Integer lastArq = null;

        try 
        {
            lastArq = (Integer)qryMax.getSingleResult();
        } 
        catch (NoResultException nreExc) 
        {
            lastArq = null;
        }
        return lastArq == null ? 1 : ++lastArq;
    }
}
