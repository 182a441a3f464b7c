/*
 * Handles the DemandaTipoSolicitante records, which hold requester type names per company and
 * optionally per area. save stamps java.util.Date audit fields, choosing the insert or update pair
 * by whether the id is null, and then merges. findAll lists types filtered by a case-insensitive
 * substring. findByEmpresaAreaTipo looks up one type by its exact name, ignoring case, and returns
 * null when it is absent.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.shared.DemandaTipoSolicitante;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaTipoSolicitanteDAO extends SimpleJpaRepository<DemandaTipoSolicitante, Integer> {
    /**
     * Assigned once in the constructor and shared by every query method here.
     */
    private final EntityManager em;

    public DemandaTipoSolicitanteDAO(EntityManager entityManager){
        super(DemandaTipoSolicitante.class, entityManager);
        em = entityManager;
    }

    public DemandaTipoSolicitante save(DemandaTipoSolicitante tipo, Integer idUsuario){
        if (tipo.getId() == null) {
            // The Date is built from the current epoch milliseconds. A null id marks a new type,
            // so only the insert pair is set.
            tipo.setDatHorCadastro(new Date(System.currentTimeMillis()));
            tipo.setIdUsuarioIns(idUsuario);
        } else {
            tipo.setDatHorAlteracao(new Date(System.currentTimeMillis()));
            tipo.setIdUsuarioUpd(idUsuario);
        }

        return em.merge(tipo);
    }

    public void delete(DemandaTipoSolicitante tipo){
        em.remove(tipo);
    }

    public DemandaTipoSolicitante getById(Integer idTipoSolicitante){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaTipoSolicitante dts ");
        sqlDem.append(" WHERE id = :idTipoSolicitante ");

        Query qryDem = em.createQuery(sqlDem.toString());
        qryDem.setParameter("idTipoSolicitante", idTipoSolicitante);

        try{
            return (DemandaTipoSolicitante) qryDem.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    public List<DemandaTipoSolicitante> findAll(Integer idEmpresa, Integer idArea, String search){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaTipoSolicitante dts ");
        sqlDem.append(" WHERE idEmpresa = :idEmpresa ");
        // A null idArea drops the area condition, so types from every area of the company are
        // listed.
        if (idArea != null){
            sqlDem.append(" AND idArea = :idArea ");
        }
        if (search != null && !search.trim().isEmpty()){
            sqlDem.append(" AND UPPER(dts.tipoSolicitante) LIKE :search ");
        }
        sqlDem.append(" ORDER BY dts.tipoSolicitante ");

        Query qryDem = em.createQuery(sqlDem.toString());
        qryDem.setParameter("idEmpresa", idEmpresa);
        if (idArea != null){
            qryDem.setParameter("idArea", idArea);
        }
        if (search != null && !search.trim().isEmpty()){
            // Wrapping the upper-cased term in % makes this a contains match. For example, "int"
            // finds "Interno".
            qryDem.setParameter("search", "%" + search.toUpperCase() + "%");
        }

        return qryDem.getResultList();
    }

    public DemandaTipoSolicitante findByEmpresaAreaTipo(Integer idEmpresa, Integer idArea, String tipoSolicitante){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaTipoSolicitante dts ");
        sqlDem.append(" WHERE idEmpresa = :idEmpresa ");
        // With a null idArea the lookup spans all areas. If the same name exists in two areas,
        // getSingleResult then throws NonUniqueResultException instead of returning null.
        if (idArea != null){
            sqlDem.append(" AND idArea = :idArea ");
        }
        // This is an equality test after upper-casing both sides, not a LIKE. For example,
        // "interno" matches a stored "Interno", but "inter" does not.
        sqlDem.append(" AND UPPER(dts.tipoSolicitante) = :tipoSolicitante ");

        Query qryDem = em.createQuery(sqlDem.toString());
        qryDem.setParameter("idEmpresa", idEmpresa);
        if (idArea != null){
            qryDem.setParameter("idArea", idArea);
        }
        // tipoSolicitante must be non-null, because toUpperCase is called on it before the query
        // runs.
        qryDem.setParameter("tipoSolicitante", tipoSolicitante.toUpperCase());

        try{
            return (DemandaTipoSolicitante) qryDem.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }
}
