/*
 * Stores the responsible entries of a demand, keyed by idEmpresa, idDemanda and a per-demand
 * sequencia. save fills a missing sequencia from getNextResponsavel before merging, so new entries
 * may arrive without one. The deletes run bulk JPQL followed by a flush. findByDemanda returns the
 * entries in ordem order, with their area, responsavel and demanda loaded in the same query.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavelPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaResponsavelDAO extends SimpleJpaRepository<DemandaResponsavel, DemandaResponsavelPK> {
    private EntityManager em;

    public DemandaResponsavelDAO(EntityManager entityManager) {
        super(DemandaResponsavel.class, entityManager);
        this.em = entityManager;
    }

    public DemandaResponsavel save(DemandaResponsavel resp, Integer idUsuario){
        // The insert stamps are set on every call, including for a key that already exists, so
        // saving an existing entry overwrites its creation time and user.
        resp.setDatHorCadastro(LocalDateTime.now());
        resp.setIdUsuarioIns(idUsuario);

        // getId() must be non-null here. Only its sequencia may be missing, and it is then
        // numbered within its own demand and company.
        if (resp.getId().getSequencia() == null){
            resp.getId().setSequencia(getNextResponsavel(resp.getId().getIdDemanda(), resp.getId().getIdEmpresa()));
        }

        resp = em.merge(resp);

        return resp;
    }

    /**
     * Numbering is scoped to one demand of one company. For example, existing sequences 1, 2 and 5
     * give 6, and none at all gives 1.
     */
    private Integer getNextResponsavel(Integer idDemanda, Integer idEmpresa){
        Integer lastResp;

        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(rsp.id.sequencia)");
        sqlMax.append(" FROM DemandaResponsavel rsp ");
        sqlMax.append(" WHERE rsp.id.idDemanda = :idDemanda ");
        sqlMax.append("   AND rsp.id.idEmpresa = :idEmpresa ");

        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idDemanda", idDemanda);
        qryMax.setParameter("idEmpresa", idEmpresa);

        try {
            lastResp = (Integer) qryMax.getSingleResult();
        } catch (NoResultException nreExc) {
            lastResp = null;
        }

        return lastResp == null ? 1 : ++lastResp;
    }

    public int delete(Integer idEmpresa, Integer idDemanda, Integer sequencia){
        StringBuilder sqlDelGrp = new StringBuilder();
        sqlDelGrp.append(" DELETE FROM DemandaResponsavel ");
        sqlDelGrp.append(" WHERE id.idEmpresa = :idEmpresa ");
        sqlDelGrp.append("   AND id.idDemanda = :idDemanda ");
        sqlDelGrp.append("   AND id.sequencia = :sequencia ");

        Query qryDelGrp = em.createQuery(sqlDelGrp.toString());
        qryDelGrp.setParameter("idEmpresa", idEmpresa);
        qryDelGrp.setParameter("idDemanda", idDemanda);
        qryDelGrp.setParameter("sequencia", sequencia);
        int rowsDel = qryDelGrp.executeUpdate();
        // After the bulk delete, flush writes any other pending changes of the persistence context
        // to the database before the count is returned.
        em.flush();

        return rowsDel;
    }

    public int deleteByDemanda(Integer idEmpresa, Integer idDemanda){
        Query qryDel = em.createQuery(" DELETE FROM DemandaResponsavel WHERE id.idEmpresa = :idEmpresa AND id.idDemanda = :idDemanda ");
        qryDel.setParameter("idEmpresa", idEmpresa);
        qryDel.setParameter("idDemanda", idDemanda);
        int rowsDel = qryDel.executeUpdate();
        // Same pattern as delete, but every entry of the demand goes at once. The result is 0 when
        // it had none.
        em.flush();

        return rowsDel;
    }

    public List<DemandaResponsavel> findByDemanda(Integer idEmpresa, Integer idDemanda){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaResponsavel dem ");
        // LEFT fetch joins keep entries whose area, responsavel or demanda is missing. They load
        // those associations with each row instead of in separate lookups.
        sqlDem.append("   LEFT JOIN FETCH dem.area AS area ");
        sqlDem.append("   LEFT JOIN FETCH dem.responsavel AS rsp ");
        sqlDem.append("   LEFT JOIN FETCH dem.demanda AS dmd ");
        sqlDem.append(" WHERE dem.id.idEmpresa = :idEmpresa ");
        sqlDem.append(" AND dem.id.idDemanda = :idDemanda ");
        sqlDem.append(" ORDER BY dem.ordem ");

        Query qryDem = em.createQuery(sqlDem.toString());
        qryDem.setParameter("idEmpresa", idEmpresa);
        qryDem.setParameter("idDemanda", idDemanda);

        return qryDem.getResultList();
    }
}
