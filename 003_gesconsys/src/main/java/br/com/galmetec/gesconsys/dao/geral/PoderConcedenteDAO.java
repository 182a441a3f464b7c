/*
 * Persists and queries PoderConcedente records and their SetorPoderConcedente sectors through the
 * injected EntityManager. Both save methods stamp audit fields before merging: a null id marks an
 * insert and sets creation time and user, and any other id sets update time and user. Lookups by
 * id return null when no row exists, and the delete methods remove the given instance directly.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.PoderConcedente;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Acesso aos poderes concedentes (outorgantes) e aos seus setores.
 */

@Repository
public class PoderConcedenteDAO extends SimpleJpaRepository<PoderConcedente, Integer> {

	private EntityManager em;

	public PoderConcedenteDAO(EntityManager entityManager) {
		super(PoderConcedente.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * merge returns the managed copy and leaves the argument detached, so callers should keep the
	 * returned instance.
	 */
	public PoderConcedente save(PoderConcedente poderConcedente, Integer idUsuario) {
		LocalDateTime datHorAtual = LocalDateTime.now();

		if (poderConcedente.getId() == null) {
			poderConcedente.setDatHorCadastro(datHorAtual);
			poderConcedente.setIdUsuarioIns(idUsuario);

		} else {
			poderConcedente.setDatHorAlteracao(datHorAtual);
			poderConcedente.setIdUsuarioUpd(idUsuario);
		}

		return this.em.merge(poderConcedente);
	}

	/**
	 * The instance must be managed in the current persistence context, because JPA's remove throws
	 * IllegalArgumentException for a detached entity. Merge or reload it first.
	 */
	@Override
	public void delete(PoderConcedente poderConcedente) {
		this.em.remove(poderConcedente);
	}

	@Override
	public PoderConcedente getById(Integer idPoderConcedente) {
		StringBuilder sqlPod = new StringBuilder();
		sqlPod.append(" FROM PoderConcedente cid ");
		sqlPod.append(" WHERE id = :idPoderConcedente ");
		Query qryPod = this.em.createQuery(sqlPod.toString());
		qryPod.setParameter("idPoderConcedente", idPoderConcedente);

		try {
			return (PoderConcedente) qryPod.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * A null or blank search lists every concedente by nome. Otherwise the term is upper-cased and
	 * wrapped in wildcards, so "rio" becomes "%RIO%" and is matched against UPPER(nome). Only the
	 * blank test trims, so surrounding spaces stay in the pattern.
	 */
	public List<PoderConcedente> findAll(String search) {
		StringBuilder sqlPoderConcedente = new StringBuilder();
		sqlPoderConcedente.append(" FROM PoderConcedente pod ");
		if (search != null && !search.trim().equals("")) {
			sqlPoderConcedente.append(" WHERE UPPER(pod.nome) LIKE :search ");
		}
		sqlPoderConcedente.append(" ORDER BY pod.nome ");

		Query qryPoderConcedentes = this.em.createQuery(sqlPoderConcedente.toString());

		// This must repeat the condition above, because binding search when the clause was not
		// appended makes setParameter fail.
		if (search != null && !search.trim().equals("")) {
			qryPoderConcedentes.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		return qryPoderConcedentes.getResultList();
	}

	/**
	 * Returns the sectors of one concedente, ordered by sigla.
	 */
	public List<SetorEntidade> findSetores(Integer idPoderConcede) {
		StringBuilder sqlSetor = new StringBuilder();
		sqlSetor.append(" FROM SetorPoderConcedente pod ");
		sqlSetor.append(" WHERE pod.idPoderConcedente = :idPoderConcede ");
		sqlSetor.append(" ORDER BY pod.sigla ");

		Query qrySetor = this.em.createQuery(sqlSetor.toString());
		qrySetor.setParameter("idPoderConcede", idPoderConcede);

		return qrySetor.getResultList();
	}

	public SetorEntidade getSetorById(Integer idSetor) {
		StringBuilder sqlSet = new StringBuilder();
		sqlSet.append(" FROM SetorPoderConcedente cid ");
		sqlSet.append(" WHERE id = :idSetor ");
		Query qrySet = this.em.createQuery(sqlSet.toString());
		qrySet.setParameter("idSetor", idSetor);

		try {
			return (SetorEntidade) qrySet.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * Uses the same insert or update stamping rule as save, decided by a null id.
	 */
	public SetorEntidade saveSetor(SetorEntidade setor, Integer idUsuario) {
		LocalDateTime datHorAtual = LocalDateTime.now();

		if (setor.getId() == null) {
			setor.setDatHorCadastro(datHorAtual);
			setor.setIdUsuarioIns(idUsuario);

		} else {
			setor.setDatHorAlteracao(datHorAtual);
			setor.setIdUsuarioUpd(idUsuario);
		}

		return this.em.merge(setor);
	}
	
	public void deleteSetor(SetorEntidade setor) {
		this.em.remove(setor);
	}

}
