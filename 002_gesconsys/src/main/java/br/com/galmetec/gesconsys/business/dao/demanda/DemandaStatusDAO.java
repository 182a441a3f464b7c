/*
 * Handles the DemandaStatus records of each company. save stamps insert or update audit fields
 * depending on whether the id is null, and then merges. getById and findByPermitirComentario
 * return null instead of throwing when nothing matches. findAll filters descricao by a
 * case-insensitive substring and sorts by it.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaStatusDAO extends SimpleJpaRepository<DemandaStatus, Integer> {
    private EntityManager em;

    public DemandaStatusDAO(EntityManager entityManager) {
        super(DemandaStatus.class, entityManager);
        em = entityManager;
    }

    public DemandaStatus save(DemandaStatus demanda, Integer idUsuario){
        // A null id means a new status and fills the insert pair. Otherwise only the alteration
        // pair is written.
        if (demanda.getId() == null) {
            demanda.setDatHorCadastro(LocalDateTime.now());
            demanda.setIdUsuarioIns(idUsuario);
        } else {
            demanda.setDatHorAlteracao(LocalDateTime.now());
            demanda.setIdUsuarioUpd(idUsuario);
        }

        return em.merge(demanda);
    }

    public void delete(DemandaStatus demanda){
        em.remove(demanda);
    }

    public DemandaStatus getById(Integer idStatus){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaStatus dem ");
        sqlDem.append(" WHERE id = :idStatus ");

        Query qryDem = em.createQuery(sqlDem.toString());
        qryDem.setParameter("idStatus", idStatus);

        try{
            return (DemandaStatus) qryDem.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * Several statuses may share the same permitirComentario value. Ordering by id and capping at
     * one row picks the lowest id, so getSingleResult never meets more than one result.
     */
    public DemandaStatus findByPermitirComentario(Integer idEmpresa, Integer permitirComentario){
        StringBuilder sql = new StringBuilder();
        sql.append(" FROM DemandaStatus dem ");
        sql.append(" WHERE dem.idEmpresa = :idEmpresa ");
        sql.append(" AND dem.permitirComentario = :permitirComentario ");
        sql.append(" ORDER BY dem.id ");

        Query qry = em.createQuery(sql.toString());
        qry.setParameter("idEmpresa", idEmpresa);
        qry.setParameter("permitirComentario", permitirComentario);
        qry.setMaxResults(1);

        try {
            return (DemandaStatus) qry.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    public List<DemandaStatus> findAll(Integer idEmpresa, String search){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaStatus dem ");
        sqlDem.append(" WHERE idEmpresa = :idEmpresa ");
        // A null, empty or whitespace-only search means no description filter at all.
        if (search != null && !search.trim().equals("")) {
            sqlDem.append(" AND UPPER(dem.descricao) LIKE :search ");
        }
        sqlDem.append(" ORDER BY dem.descricao ");

        Query qryDem = em.createQuery(sqlDem.toString());
        qryDem.setParameter("idEmpresa", idEmpresa);
        if (search != null && !search.trim().equals("")) {
            // Both the column and the term are upper-cased and wrapped in %. For example, "abc"
            // becomes "%ABC%" and matches "Abcd". The term itself is not trimmed, so its
            // surrounding spaces stay in the pattern.
            qryDem.setParameter("search", "%" + search.toUpperCase() + "%");
        }

        return qryDem.getResultList();
    }

}
