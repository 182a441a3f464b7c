/*
 * Reads and writes PleitoStatusExecucao rows through JPA, listing them per company id. Lookups
 * build JPQL with named parameters, save stamps audit fields before merging, and delete removes
 * through the same EntityManager.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.PleitoStatusExecucao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PleitoStatusExecucaoDAO extends SimpleJpaRepository<PleitoStatusExecucao, Integer> {

	/**
	 * Same EntityManager given to the superclass, so custom queries and inherited methods share
	 * one persistence context.
	 */
	private EntityManager em;

	public PleitoStatusExecucaoDAO(EntityManager entityManager) {
		super(PleitoStatusExecucao.class, entityManager);
		this.em = entityManager;
	}

	@Override
	public PleitoStatusExecucao getById(final Integer idStatus) {
		final StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM PleitoStatusExecucao stp ");
		sqlId.append(" WHERE stp.id = :idStatus ");
		final TypedQuery<PleitoStatusExecucao> qryId = em.createQuery(sqlId.toString(), PleitoStatusExecucao.class);
		qryId.setParameter("idStatus", idStatus);
		// An absent id yields null instead of an exception.
		try {
			return qryId.getSingleResult();
		} catch (final NoResultException nreExc) {
			return null;
		}
	}

	public List<PleitoStatusExecucao> findAll(final Integer idEmpresa, final String search) {
		final StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM PleitoStatusExecucao stp ");
		sqlFind.append(" WHERE stp.idEmpresa = :idEmpresa ");
		// A null or blank search drops the filter; otherwise "abc" becomes "%ABC%" against the
		// uppercased description, so matching ignores case.
		if (search != null && !search.trim().equals("")) {
			sqlFind.append("  AND UPPER(stp.descricao) LIKE :search");
		}
		final TypedQuery<PleitoStatusExecucao> qryFind = em.createQuery(sqlFind.toString(), PleitoStatusExecucao.class);
		qryFind.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			qryFind.setParameter("search" , "%" + search.toUpperCase() + "%");
		}
		return qryFind.getResultList();
	}
	
	public PleitoStatusExecucao save(final PleitoStatusExecucao status, final Integer idUsuario) {
		// A null id marks a new row, which gets creation stamps; otherwise only the alteration
		// stamps change.
		if (status.getId() == null) {
			status.setDatHorCadastro(LocalDateTime.now());
			status.setIdUsuarioIns(idUsuario);
		} else {
			status.setDatHorAlteracao(LocalDateTime.now());
			status.setIdUsuarioUpd(idUsuario);
		}
		// Callers should use the returned managed instance, not the argument.
		return this.em.merge(status);
	}

	@Override
	public void delete(final PleitoStatusExecucao status) {
		// JPA throws IllegalArgumentException if the entity is detached.
		this.em.remove(status);
	}
}
