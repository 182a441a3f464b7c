/*
 * Persists and queries DemandaObjetivo rows, adding audit stamping on top of the inherited
 * SimpleJpaRepository operations. save treats a null id as an insert and any other id as an
 * update, stamps the matching time and user fields, and then merges. getById and findAll build
 * JPQL text and bind only the parameters whose clauses were appended.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaObjetivoDAO extends SimpleJpaRepository<DemandaObjetivo, Integer> {
    /**
     * This is the same EntityManager handed to the superclass. It is kept so the custom JPQL
     * methods below can create queries directly.
     */
    private EntityManager em;

    public DemandaObjetivoDAO(EntityManager entityManager) {
        super(DemandaObjetivo.class, entityManager);
        em = entityManager;
    }

    /**
     * For example, a null id sets DatHorCadastro and IdUsuarioIns. Any other id sets only the
     * alteration pair and leaves the insert stamps as they were.
     */
    public DemandaObjetivo save(DemandaObjetivo demanda, Integer idUsuario){
        if (demanda.getId() == null) {
            demanda.setDatHorCadastro(LocalDateTime.now());
            demanda.setIdUsuarioIns(idUsuario);
        } else {
            demanda.setDatHorAlteracao(LocalDateTime.now());
            demanda.setIdUsuarioUpd(idUsuario);
        }

        // merge returns the managed copy, so callers must keep using the returned object rather
        // than the argument.
        return em.merge(demanda);
    }

    public void delete(DemandaObjetivo demanda){
        em.remove(demanda);
    }

    public DemandaObjetivo getById(Integer idDemanda){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaObjetivo dem ");
        sqlDem.append(" WHERE id = :idDemanda ");

        Query qryDem = em.createQuery(sqlDem.toString());
        qryDem.setParameter("idDemanda", idDemanda);

        try{
            return (DemandaObjetivo) qryDem.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    public List<DemandaObjetivo> findAll(Integer idEmpresa, String search, Integer grupo){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaObjetivo dem ");
        sqlDem.append(" WHERE idEmpresa = :idEmpresa ");
        // The clause and its parameter are guarded by the same test, so the query never names an
        // unbound parameter.
        if (search != null && !search.isEmpty()) {
            sqlDem.append("   AND (descricao LIKE :searchTxt OR descricaoDetalhada LIKE :searchTxt) ");
        }
        if (grupo != null) {
            sqlDem.append("   AND grupo = :grupo ");
        }
        sqlDem.append(" ORDER BY dem.descricao ");

        Query qryDem = em.createQuery(sqlDem.toString());
        qryDem.setParameter("idEmpresa", idEmpresa);
        if (search != null && !search.isEmpty()) {
            // The text is bound exactly as given, with no % added and no case folding, so LIKE
            // only widens when the caller includes wildcards.
            qryDem.setParameter("searchTxt", search);
        }
        if (grupo != null) {
            qryDem.setParameter("grupo", grupo);
        }

        return qryDem.getResultList();
    }

}
