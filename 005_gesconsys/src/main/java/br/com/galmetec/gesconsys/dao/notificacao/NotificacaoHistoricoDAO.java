/*
 * Keeps a notification's history entries under a key of company, notification and sequence.
 * saveHistorico numbers and timestamps one entry and merges it. saveHistoricos persists a list as
 * given. findHistoricos reads entries newest first with their user, and getNextHistorico supplies
 * the next sequence.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoHistorico;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoHistoricoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoHistoricoDAO extends SimpleJpaRepository<NotificacaoHistorico, NotificacaoHistoricoPK>
{
    private EntityManager em;


    public NotificacaoHistoricoDAO(EntityManager entityManager) 
    {
        super(NotificacaoHistorico.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A sequence is assigned only when absent. The timestamp is overwritten on every call, so
     * saving an entry again moves its time to now.
     */
    public NotificacaoHistorico saveHistorico(NotificacaoHistorico historico)
    {
        if (historico.getId().getSequencia() == null)
            historico.getId().setSequencia(getNextHistorico(historico.getId().getIdEmpresa(), 
                                                            historico.getId().getIdNotificacao()));
        historico.setDatHorHistorico(LocalDateTime.now());
        return em.merge(historico);
    }

    /**
     * No sequence or timestamp is set here, and persist is used, not merge. Each entry must
     * already carry its full key and be new; an empty list writes nothing.
     */
    public void saveHistoricos(List<NotificacaoHistorico> historicos)
    {
        for (NotificacaoHistorico hist : historicos)
            em.persist(hist);
    }

    /**
     * Newest entries come first. LEFT JOIN FETCH loads the usuario in the same query and keeps
     * entries without one.
     */
    public List<NotificacaoHistorico> findHistoricos(Integer idEmpresa, Integer idNotificacao)
    {
        StringBuilder sqlHist = new StringBuilder();
        sqlHist.append(" FROM NotificacaoHistorico hist ");
        sqlHist.append("   LEFT JOIN FETCH hist.usuario AS usr ");
        sqlHist.append(" WHERE hist.id.idNotificacao = :idNotifica ");
        sqlHist.append("   AND hist.id.idEmpresa = :idEmpresa ");
        sqlHist.append(" ORDER BY hist.datHorHistorico DESC");

        Query qryHist = em.createQuery(sqlHist.toString());
        qryHist.setParameter("idEmpresa", idEmpresa);
        qryHist.setParameter("idNotifica", idNotificacao);

        return qryHist.getResultList();
    }

    /**
     * Highest sequence for the company and notification plus one, or 1 when there is none:
     * sequences 1 to 3 give 4.
     */
    public Integer getNextHistorico(Integer idEmpresa, Integer idNotificacao) 
    {
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(hst.id.sequencia)");
        sqlMax.append(" FROM NotificacaoHistorico hst ");
        sqlMax.append(" WHERE hst.id.idNotificacao = :idNotifica ");
        sqlMax.append("   AND hst.id.idEmpresa = :idEmpresa ");

        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idEmpresa", idEmpresa);
        qryMax.setParameter("idNotifica", idNotificacao);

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
