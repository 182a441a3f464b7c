/*
 * Keeps notification attachments, keyed by company, notification and sequence, using JPQL on the
 * injected EntityManager alongside the inherited Spring Data methods. findAll and getById read
 * rows. saveAnexo stamps audit fields, fills a missing sequence from getNextAnexo, then merges and
 * flushes. getNextAnexoFoto keeps a separate counter in seqItemRodovia for each idTrecho.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.shared.NotificacaoAnexo;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoAnexoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoAnexoDAO extends SimpleJpaRepository<NotificacaoAnexo, NotificacaoAnexoPK>
{
    private EntityManager em;


    public NotificacaoAnexoDAO(EntityManager entityManager) 
    {
        super(NotificacaoAnexo.class, entityManager);
        this.em = entityManager;
    }

    /**
     * Lists one company's attachments, narrowed to one notification when idNotificacao is not
     * null; with null, every attachment of the company comes back. LEFT JOIN FETCH loads each
     * anexo in the same query and keeps rows that have none.
     */
    public List<NotificacaoAnexo> findAll(Integer idEmpresa, Integer idNotificacao) 
    {
        StringBuilder sqlId = new StringBuilder();
        sqlId.append(" FROM NotificacaoAnexo anx ");
        sqlId.append(" 	LEFT JOIN FETCH anx.anexo AS ged ");

        StringBuilder sqlWhere = new StringBuilder();        
        if (idNotificacao != null) 
            sqlWhere.append(" anx.id.idNotificacao = :idNotificacao ");

        // AND is added only after the notification condition, so the clause never starts with it.
        // The company condition is always appended, so the WHERE below is always added.
        if (sqlWhere.length() > 0)
            sqlWhere.append(" AND ");
        sqlWhere.append(" anx.id.idEmpresa = :idEmpresa ");

        if (sqlWhere.length() > 0)
            sqlId.append("WHERE ").append(sqlWhere);

        Query qryId = em.createQuery(sqlId.toString());
        qryId.setParameter("idEmpresa", idEmpresa);
        // Must follow the same test as the query text: an unused or missing named parameter makes
        // the query fail.
        if (idNotificacao != null) 
            qryId.setParameter("idNotificacao", idNotificacao);

        return qryId.getResultList();
    }
    
    /**
     * Matches the full composite key and returns null, not NoResultException, when nothing is
     * found.
     */
    public NotificacaoAnexo getById(Integer idEmpresa, Integer idNotificacao, Integer seqArquivo)
    {
        StringBuilder sqlId = new StringBuilder();
        sqlId.append(" FROM NotificacaoAnexo corAnx ");
        sqlId.append(" WHERE corAnx.id.idNotificacao = :idNotifica ");
        sqlId.append("   AND corAnx.id.idEmpresa = :idEmpresa ");
        sqlId.append("   AND corAnx.id.sequencia = :seqArquivo ");

        Query qryId = em.createQuery(sqlId.toString());
        qryId.setParameter("idNotifica", idNotificacao);
        qryId.setParameter("idEmpresa", idEmpresa);
        qryId.setParameter("seqArquivo", seqArquivo);
        
        try 
        {
            return (NotificacaoAnexo)qryId.getSingleResult();
        }
        catch(NoResultException nreExc)
        {
            return null;
        }
    }
    
    /**
     * Audit fields are set only when there is no registration timestamp yet, so later saves keep
     * the original inserter. flush sends the SQL now, so database errors surface in this call. The
     * managed copy from merge is returned, not the argument.
     */
    public NotificacaoAnexo saveAnexo(NotificacaoAnexo arquivo, Integer idUsuario) 
    {
        if (arquivo.getDatHorCadastro() == null) 
        {
            arquivo.setDatHorCadastro(LocalDateTime.now());
            arquivo.setIdUsuarioIns(idUsuario);
        }

        if (arquivo.getId().getSequencia() == null) 
            arquivo.getId().setSequencia(getNextAnexo(arquivo.getId().getIdEmpresa(), 
                                                      arquivo.getId().getIdNotificacao()));
        
        NotificacaoAnexo anexoDB = em.merge(arquivo);        
        em.flush();
        return anexoDB;
    }

    /**
     * MAX over no rows yields null, which becomes 1; otherwise the highest sequence plus one, so
     * 1, 2 and 5 give 6.
     */
    public Integer getNextAnexo(Integer idEmpresa, Integer idNotificacao) 
    {
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(arq.id.sequencia)");
        sqlMax.append(" FROM NotificacaoAnexo arq ");
        sqlMax.append(" WHERE arq.id.idNotificacao = :idNotifica ");
        sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");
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

    /**
     * Same scheme over seqItemRodovia among rows sharing company, notification and idTrecho, so
     * each idTrecho counts from 1 independently; saveAnexo never calls it.
     */
    public Integer getNextAnexoFoto(Integer idEmpresa, Integer idNotificacao, Integer idTrecho) 
    {
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(arq.seqItemRodovia)");
        sqlMax.append(" FROM NotificacaoAnexo arq ");
        sqlMax.append(" WHERE arq.id.idNotificacao = :idNotifica ");
        sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");
        sqlMax.append("   AND arq.idTrecho = :idTrecho ");
        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idNotifica", idNotificacao);
        qryMax.setParameter("idEmpresa", idEmpresa);
        qryMax.setParameter("idTrecho", idTrecho);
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
