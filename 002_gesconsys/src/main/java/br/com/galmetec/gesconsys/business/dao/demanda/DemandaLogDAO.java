package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.DemandaLog;
import br.com.galmetec.gesconsys.beans.demanda.DemandaLogPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for demand log entries, keyed by DemandaLogPK.
 */
@Repository
public class DemandaLogDAO extends SimpleJpaRepository<DemandaLog, DemandaLogPK> {

    private EntityManager em;

    /**
     * Construtor padrão.
     *
     * @param em
     */
    public DemandaLogDAO(EntityManager em) {
        super(DemandaLog.class, em);
        this.em = em;
    }

    /**
     * Salva (inserir/alterar) o log da demanda
     *
     * @param demanda
     * @param idUsuario
     */
    public DemandaLog save(DemandaLog demanda, Integer idUsuario) {
        // Returns the managed copy produced by merge, and callers must use it instead of the
        // argument.
        return em.merge(demanda);
    }

    /**
     * Exclui o log da demanda
     *
     * @param demanda
     */
    @Override
    public void delete(DemandaLog demanda) {
        em.remove(demanda);
    }

    /**
     * Retorna o log da demanda pela empresa
     *
     * @param idEmpresa
     * @return
     */
    public DemandaLog getById(Integer idEmpresa) {
        // Filters by company only. No row returns null; when several rows match, only the
        // first one fetched is returned.
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaLog dem ");
        sqlDem.append(" WHERE id.idEmpresa = :idEmpresa ");

        Query qryDem = em.createQuery(sqlDem.toString());

        qryDem.setParameter("idEmpresa", idEmpresa);
        qryDem.setMaxResults(1);

        try {
            return (DemandaLog) qryDem.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * <p>Pega a próxima sequência de log para a demanda.</p>
     * Antes de executar, sugiro que seja chamado o contexto para obter o id da empresa logada
     */
    public Integer getNextHistorico(Integer idDemanda, Integer idEmpresa) {
        // Parameters are demand first, then company, unlike most methods here. With no logs, MAX
        // is null and the result is 1. Otherwise it is the highest sequence plus one: 3 gives 4.
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(log.id.sequencia)");
        sqlMax.append(" FROM DemandaLog log ");
        sqlMax.append(" WHERE log.id.idDemanda = :idDemanda ");
        sqlMax.append("   AND log.id.idEmpresa = :idEmpresa ");

        Query qryMax = em.createQuery(sqlMax.toString());

        qryMax.setParameter("idDemanda", idDemanda);
        qryMax.setParameter("idEmpresa", idEmpresa);

        Integer lastArq = null;
        try {
            lastArq = (Integer) qryMax.getSingleResult();
        } catch (NoResultException nreExc) {
            lastArq = null;
        }

        if (lastArq == null) {
            return 1;
        } else {
            lastArq = lastArq + 1;
            return lastArq;
        }
    }

    /**
     * Retorna todos os logs de uma demanda
     *
     * @param idEmpresa
     * @param idDemanda
     * @return
     */
    public List<DemandaLog> findByDemanda(
            Integer idEmpresa,
            Integer idDemanda) {
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaLog dem ");
        sqlDem.append(" WHERE dem.id.idEmpresa = :idEmpresa ");
        sqlDem.append("   AND dem.id.idDemanda = :idDemanda ");
        // Ordered by sequence, which follows the order in which numbers were handed out.
        sqlDem.append(" ORDER BY dem.id.sequencia ");

        TypedQuery<DemandaLog> qryDem = em.createQuery(sqlDem.toString(), DemandaLog.class);

        qryDem.setParameter("idEmpresa", idEmpresa);
        qryDem.setParameter("idDemanda", idDemanda);

        return qryDem.getResultList();
    }


    /**
     * Exclui todos os logs da demanda
     *
     * @param idEmpresa
     * @param idDemanda
     * @return
     */
    public Integer deleteByDemanda(Integer idEmpresa, Integer idDemanda) {
        // A bulk delete bypasses the persistence context, so DemandaLog instances already loaded
        // stay managed. Returns the number of rows removed, which is 0 when the demand has no
        // logs.
        StringBuilder sqlDel = new StringBuilder();
        sqlDel.append(" DELETE FROM DemandaLog dem ");
        sqlDel.append(" WHERE dem.id.idEmpresa = :idEmpresa ");
        sqlDel.append("   AND dem.id.idDemanda = :idDemanda ");

        Query qryDel = em.createQuery(sqlDel.toString());

        qryDel.setParameter("idEmpresa", idEmpresa);
        qryDel.setParameter("idDemanda", idDemanda);

        return qryDel.executeUpdate();
    }

}
