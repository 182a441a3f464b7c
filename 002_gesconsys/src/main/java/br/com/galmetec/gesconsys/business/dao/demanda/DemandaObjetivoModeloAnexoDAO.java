/*
 * Manages the link rows between an objetivo and its attachment models. Their composite id holds
 * idObjetivo and idAnexo, and an ordem column sets their sequence. The reads return either the
 * link rows or the joined Anexo entities, both sorted by ordem. getNextOrdem supplies the ordem
 * for a new link, and the two deletes run bulk JPQL deletes that report how many rows they
 * removed.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivoModeloAnexo;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivoModeloAnexoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaObjetivoModeloAnexoDAO extends SimpleJpaRepository<DemandaObjetivoModeloAnexo, DemandaObjetivoModeloAnexoPK> {
    private EntityManager em;

    public DemandaObjetivoModeloAnexoDAO(EntityManager entityManager) {
        super(DemandaObjetivoModeloAnexo.class, entityManager);
        em = entityManager;
    }

    /**
     * Lista todos os modelos de anexo associados a um objetivo.
     */
    public List<DemandaObjetivoModeloAnexo> findAllByObjetivo(Integer idObjetivo) {
        StringBuilder sqlMoa = new StringBuilder();
        sqlMoa.append(" FROM DemandaObjetivoModeloAnexo moa ");
        // Filtering goes through the embedded id path, so every link of the objective is returned
        // whatever its idAnexo.
        sqlMoa.append(" WHERE moa.id.idObjetivo = :idObjetivo ");
        sqlMoa.append(" ORDER BY moa.ordem ");

        TypedQuery<DemandaObjetivoModeloAnexo> qryMoa = em.createQuery(sqlMoa.toString(), DemandaObjetivoModeloAnexo.class);
        qryMoa.setParameter("idObjetivo", idObjetivo);

        return qryMoa.getResultList();
    }

    /**
     * Busca os anexos (modelos) associados a um objetivo.
     */
    public List<Anexo> findAnexosByObjetivo(Integer idObjetivo) {
        StringBuilder sqlMoa = new StringBuilder();
        sqlMoa.append(" SELECT anx FROM DemandaObjetivoModeloAnexo moa, Anexo anx ");
        // The join has no mapped association. Anexo is matched on both parts of its own composite
        // key, with the company taken from the link row, so only idObjetivo needs binding.
        sqlMoa.append(" WHERE anx.id.idEmpresa = moa.idEmpresa ");
        sqlMoa.append("   AND anx.id.idAnexo = moa.id.idAnexo ");
        sqlMoa.append("   AND moa.id.idObjetivo = :idObjetivo ");
        sqlMoa.append(" ORDER BY moa.ordem ");

        TypedQuery<Anexo> qryMoa = em.createQuery(sqlMoa.toString(), Anexo.class);
        qryMoa.setParameter("idObjetivo", idObjetivo);

        return qryMoa.getResultList();
    }

    /**
     * Obtém a próxima ordem disponível para um objetivo.
     */
    public Integer getNextOrdem(Integer idObjetivo) {
        StringBuilder sqlMoa = new StringBuilder();
        // COALESCE turns the empty case into a start of 1. With no rows, MAX is null, giving 0 + 1
        // = 1. With existing ordens 1 and 3, the result is 4, so gaps left by deletes are not
        // reused.
        sqlMoa.append(" SELECT COALESCE(MAX(moa.ordem), 0) + 1 FROM DemandaObjetivoModeloAnexo moa ");
        sqlMoa.append(" WHERE moa.id.idObjetivo = :idObjetivo ");

        TypedQuery<Integer> qryMoa = em.createQuery(sqlMoa.toString(), Integer.class);
        qryMoa.setParameter("idObjetivo", idObjetivo);

        return qryMoa.getSingleResult();
    }

    /**
     * Exclui um modelo de anexo específico de um objetivo.
     */
    public int deleteByObjetivoAndAnexo(Integer idObjetivo, Integer idAnexo) {
        StringBuilder sqlMoa = new StringBuilder();
        sqlMoa.append(" DELETE FROM DemandaObjetivoModeloAnexo ");
        sqlMoa.append(" WHERE id.idObjetivo = :idObjetivo ");
        sqlMoa.append("   AND id.idAnexo = :idAnexo ");

        Query qryMoa = em.createQuery(sqlMoa.toString());
        qryMoa.setParameter("idObjetivo", idObjetivo);
        qryMoa.setParameter("idAnexo", idAnexo);

        // Bulk JPQL deletes bypass the persistence context, so link entities already loaded stay
        // in memory unchanged. The count is 0 when the pair did not exist.
        return qryMoa.executeUpdate();
    }

    /**
     * Exclui todos os modelos de anexo de um objetivo.
     */
    public int deleteByObjetivo(Integer idObjetivo) {
        StringBuilder sqlMoa = new StringBuilder();
        sqlMoa.append(" DELETE FROM DemandaObjetivoModeloAnexo ");
        sqlMoa.append(" WHERE id.idObjetivo = :idObjetivo ");

        Query qryMoa = em.createQuery(sqlMoa.toString());
        qryMoa.setParameter("idObjetivo", idObjetivo);

        // Returns the number of links removed, which is 0 for an objective with none.
        return qryMoa.executeUpdate();
    }
}
