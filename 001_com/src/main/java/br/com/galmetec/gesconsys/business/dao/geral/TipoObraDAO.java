/*
 * Stores and looks up work-type records through a JPA EntityManager, alongside the operations
 * inherited from the Spring Data repository base class. Saving decides between insert and update
 * by whether the id is still null, sets the matching audit fields, then merges. Lookups build JPQL
 * text by hand, and the listing adds an optional case-insensitive description filter before
 * sorting by description.
 */
package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.shared.TipoObra;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TipoObraDAO extends SimpleJpaRepository<TipoObra, Integer> {

	/**
	 * Same EntityManager handed to the superclass, kept here for the hand-written JPQL and the
	 * merge and remove calls.
	 */
	private EntityManager em;
	
	public TipoObraDAO(EntityManager entityManager) {
		super(TipoObra.class, entityManager);
		this.em = entityManager;
	}
	
	/**
	 * A null id means a new record, so the creation time and inserting user are set; otherwise the
	 * change time and updating user are set.
	 */
	public TipoObra save(TipoObra tipoObra, Integer idUsuario) {
		if (tipoObra.getId() == null) {
			tipoObra.setDatHorCadastro(LocalDateTime.now());
			tipoObra.setIdUsuarioIns(idUsuario);
		}
		else {
			tipoObra.setDatHorAlteracao(LocalDateTime.now());
			tipoObra.setIdUsuarioUpd(idUsuario);
		}
		// merge returns the managed instance, so callers must keep the returned object rather than
		// the one they passed in.
		tipoObra = em.merge(tipoObra);
		return tipoObra;
	}
	
	/**
	 * Calls remove directly, so the entity must be managed in the current persistence context.
	 */
	@Override
	public void delete(TipoObra tipoObra) {
		em.remove(tipoObra);
	}
	
	/**
	 * Returns null instead of throwing when no row has this id.
	 */
	@Override
	public TipoObra getById(Integer idTipoObra) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM TipoObra tpo ");
		sqlId.append(" WHERE tpo.id = :idTipoObra ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idTipoObra", idTipoObra);
		try {
			return (TipoObra)qryId.getSingleResult();
		}
		catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public List<TipoObra> findAll(String search) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM TipoObra tpo ");
		// A null or blank search skips the filter; otherwise "obra" is bound as "%OBRA%" and
		// compared with the uppercased description.
		if (search != null && ! search.trim().equals("")) {
			sqlFind.append(" WHERE UPPER(tpo.descricao) LIKE :search ");
		}
		sqlFind.append(" ORDER BY tpo.descricao ");
		
		Query qryFind = em.createQuery(sqlFind.toString());
		if (search != null && ! search.trim().equals("")) {
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		return qryFind.getResultList();
	}

}
