/*
 * Keeps notes attached to a condition, each one found by condition id together with note id.
 * Listing fetch-joins the responsible person, applies an optional case-insensitive description
 * filter and sorts by description. Saving stamps creation or change audit fields by whether the id
 * is null and returns the merged instance, and deleting removes a managed note.
 */
package br.com.galmetec.gesconsys.business.dao.licencas;

import br.com.galmetec.gesconsys.beans.shared.CondicionanteNota;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CondicionanteNotaDAO extends SimpleJpaRepository<CondicionanteNota, Integer> {

	/**
	 * Same EntityManager handed to the superclass, used for the hand-written queries and merge and
	 * remove.
	 */
	private EntityManager em;
	
	public CondicionanteNotaDAO(EntityManager entityManager) {
		super(CondicionanteNota.class, entityManager);
		this.em = entityManager;
	}
	
	/**
	 * A null or empty search skips the filter, while "prazo" is bound as "%PRAZO%"; a search of
	 * only spaces still adds the clause.
	 */
	public List<CondicionanteNota> findAll(Integer idCondicionante, String search) {
		StringBuilder sqlStatus = new StringBuilder();
		sqlStatus.append(" FROM CondicionanteNota sts ");
		sqlStatus.append(" LEFT JOIN FETCH sts.responsavel resp ");
		sqlStatus.append(" WHERE idCondicionante = :idCondicionante ");
		if (search != null && ! search.equals("")) {
			sqlStatus.append(" AND UPPER(sts.descricao) LIKE :search ");
		}
		sqlStatus.append(" ORDER BY sts.descricao ");
		
		Query qryStatus = em.createQuery(sqlStatus.toString());
		if (search != null && ! search.isEmpty()) {
			qryStatus.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		qryStatus.setParameter("idCondicionante", idCondicionante);
		
		return qryStatus.getResultList();
	}
	
	/**
	 * Both the condition id and the note id must match; returns null when none does.
	 */
	public CondicionanteNota getById(Integer idCondicionante, Integer idNota) {
		StringBuilder sqlSts = new StringBuilder();
		sqlSts.append(" FROM CondicionanteNota ");
		sqlSts.append(" WHERE idCondicionante = :idCondicionante ");
		sqlSts.append(" AND id = :idNota ");
		Query qrySts = em.createQuery(sqlSts.toString());
		qrySts.setParameter("idCondicionante", idCondicionante);
		qrySts.setParameter("idNota", idNota);
		
		try {
			return (CondicionanteNota)qrySts.getSingleResult();
		}
		catch (NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * A null id means insert, with creation time and inserting user; otherwise change time and
	 * updating user. Callers should keep the returned managed copy.
	 */
	public CondicionanteNota save(CondicionanteNota status, Integer idUsuario) {
		if (status.getId() == null) {
			status.setDatHorCadastro(LocalDateTime.now());
			status.setIdUsuarioIns(idUsuario);
		}
		else {
			status.setDatHorAlteracao(LocalDateTime.now());
			status.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(status);
	}

	/**
	 * Calls remove directly, so the note must be managed in the current persistence context.
	 */
	@Override
	public void delete(CondicionanteNota nota) {
		em.remove(nota);
	}
	
}
