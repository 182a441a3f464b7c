/*
 * Handles the DemandaTipo records of each company. save stamps creation or alteration audit fields
 * by whether the id is null, then merges. getById returns null when nothing is found. findAll
 * lists the types with their objetivo loaded, optionally narrowed to one objetivo and by a
 * case-insensitive substring of descricao.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaTipoDAO extends SimpleJpaRepository<DemandaTipo, Integer> {
    private EntityManager em;

    public DemandaTipoDAO(EntityManager entityManager) {
        super(DemandaTipo.class, entityManager);
        em = entityManager;
    }

    public DemandaTipo save(DemandaTipo demanda, Integer idUsuario){
        // A null id is the insert case. Otherwise only DatHorAlteracao and IdUsuarioUpd change,
        // and the original creation stamps are kept.
        if (demanda.getId() == null) {
            demanda.setDatHorCadastro(LocalDateTime.now());
            demanda.setIdUsuarioIns(idUsuario);
        } else {
            demanda.setDatHorAlteracao(LocalDateTime.now());
            demanda.setIdUsuarioUpd(idUsuario);
        }

        return em.merge(demanda);
    }

    public void delete(DemandaTipo demanda){
        em.remove(demanda);
    }

    public DemandaTipo getById(Integer idTipo){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaTipo dem ");
        sqlDem.append(" WHERE id = :idTipo ");

        Query qryDem = em.createQuery(sqlDem.toString());
        qryDem.setParameter("idTipo", idTipo);

        try{
            return (DemandaTipo) qryDem.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    public List<DemandaTipo> findAll(Integer idEmpresa, Integer idObjetivo,  String search){
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaTipo dem ");
        // The LEFT fetch join loads each type's objetivo in the same query and still keeps types
        // that have no objetivo.
        sqlDem.append("   LEFT JOIN FETCH dem.objetivo ");
        sqlDem.append(" WHERE dem.idEmpresa = :idEmpresa ");
        // A null idObjetivo lists the types of every objetivo in the company.
        if (idObjetivo != null) {
            sqlDem.append(" AND dem.idObjetivo = :idObjetivo ");
        }
        if (search != null && !search.trim().equals("")) {
            sqlDem.append(" AND UPPER(dem.descricao) LIKE :search ");
        }
        sqlDem.append(" ORDER BY dem.descricao ");

        // A TypedQuery gives a List<DemandaTipo> without an unchecked cast.
        TypedQuery<DemandaTipo> qryDem = em.createQuery(sqlDem.toString(), DemandaTipo.class);
        qryDem.setParameter("idEmpresa", idEmpresa);
        if (idObjetivo != null) {
            qryDem.setParameter("idObjetivo", idObjetivo);
        }
        if (search != null && !search.trim().equals("")) {
            // The search is upper-cased and wrapped, so "ti" becomes "%TI%" and matches
            // "Atividade". A blank search adds no clause.
            qryDem.setParameter("search", "%" + search.toUpperCase() + "%");
        }

        try {
            return qryDem.getResultList();
        } catch (NoResultException norExc) {
            return Collections.emptyList();
        }
    }
}
