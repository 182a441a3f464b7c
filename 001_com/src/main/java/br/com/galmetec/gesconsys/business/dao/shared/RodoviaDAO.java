/*
 * Spring repository for Rodovia entities that adds filtered listing, lookups by id and by
 * description, audited save and direct delete, all through the EntityManager also given to
 * SimpleJpaRepository. findAll is the only method with optional filters, and save picks insert or
 * update stamping from datHorCadastro.
 */
package br.com.galmetec.gesconsys.business.dao.shared;

import br.com.galmetec.gesconsys.beans.geral.Rodovia;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class RodoviaDAO extends SimpleJpaRepository<Rodovia, Integer> {
	
	private EntityManager em;

	public RodoviaDAO(EntityManager entityManager) {
		super(Rodovia.class, entityManager);
		this.em = entityManager;
	}	

    public List<Rodovia> findAll(String search, Integer idEmpresa, LocalDateTime lastUpdate) {
		    	    	
		StringBuilder sqlRodovia = new StringBuilder();		
		sqlRodovia.append(" FROM Rodovia rod ");
		// The always-true condition lets each optional filter below start with AND, whichever of
		// them are present.
		sqlRodovia.append(" WHERE 1 = 1 ");
		
		if (idEmpresa != null) {
			sqlRodovia.append(" AND rod.idEmpresa = :idEmpresa ");
		}

		if (search != null && !search.equals("")) {
			sqlRodovia.append(" AND UPPER(rod.descricao) LIKE :search ");
		}
		
		if (lastUpdate != null) {
			// Keeps rows created or changed at or after lastUpdate.
			sqlRodovia.append(" AND (rod.datHorCadastro >= :lastUpdate OR rod.datHorAlteracao >= :lastUpdate) ");
		}
		
		sqlRodovia.append(" ORDER BY rod.descricao ");
		
		Query qryRodov = this.em.createQuery(sqlRodovia.toString());
		
		if (idEmpresa != null) {
			qryRodov.setParameter("idEmpresa", idEmpresa);
		}

		if (search != null && !search.equals("")) {
			// search matches anywhere in descricao, ignoring case: "br" becomes "%BR%".
			qryRodov.setParameter("search", ("%" + search.toUpperCase() + "%"));
		}
		
		if (lastUpdate != null) {
			qryRodov.setParameter("lastUpdate", lastUpdate);
		}
				
		return qryRodov.getResultList();
    	
    }
    
    @Override
	public Rodovia getById(Integer idRodovia) {
		
		StringBuilder sqlRod = new StringBuilder();		
		sqlRod.append(" FROM Rodovia rdv");
		sqlRod.append(" WHERE rdv.id = :idRodovia ");
		
		Query qryRodovia = this.em.createQuery(sqlRod.toString());
		qryRodovia.setParameter("idRodovia", idRodovia);
		
		try {
			return (Rodovia) qryRodovia.getSingleResult();
		} catch(NoResultException nreExc) {
			return null;
		}	
		
	}
    
    /**
     * Compares the upper-cased descricao with referencia upper-cased but with no wildcards added,
     * so it matches the whole description unless referencia contains % or _. It returns the first
     * match in unspecified order, or null when there is none; a null referencia throws
     * NullPointerException.
     */
    public Rodovia getByReferencia(Integer idEmpresa, String referencia) {
		
		StringBuilder sqlRdv = new StringBuilder();		
		sqlRdv.append(" FROM Rodovia rdv ");
		sqlRdv.append(" WHERE rdv.idEmpresa = :idEmpresa ");
		sqlRdv.append("   AND (UPPER(rdv.descricao) LIKE :search) ");
		
		try {
			
			Query qryRdv = this.em.createQuery(sqlRdv.toString());
			qryRdv.setParameter("idEmpresa", idEmpresa);
			qryRdv.setParameter("search", referencia.toUpperCase());
			
			List<Rodovia> resultado = qryRdv.getResultList();
			
			if (resultado == null || resultado.size() <= 0) {
				return null;
			} else {
				return resultado.get(0);
			} 
			
		} catch(NoResultException nreExc) {
			return null;
		}	
		
	}
    
    public Rodovia save(Rodovia rodovia, Integer idUsuario) {
		    	
		// A null datHorCadastro marks a new record, which gets the creation stamp and inserting
		// user; otherwise only the alteration stamp and updating user change.
		if (rodovia.getDatHorCadastro() == null) {
			rodovia.setDatHorCadastro(LocalDateTime.now());
			rodovia.setIdUsuarioIns(idUsuario);
		} else {
			rodovia.setDatHorAlteracao(LocalDateTime.now());
			rodovia.setIdUsuarioUpd(idUsuario);		
		}
		
		rodovia = this.em.merge(rodovia);		
		return rodovia;
		
	}
    
    /**
     * Calls EntityManager.remove directly, which requires a managed instance; a detached one makes
     * JPA throw IllegalArgumentException.
     */
    @Override
	public void delete(Rodovia rodovia) {
		this.em.remove(rodovia);
	}
    
}
