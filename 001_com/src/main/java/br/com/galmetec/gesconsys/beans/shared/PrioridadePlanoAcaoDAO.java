/*
 * Repository for PrioridadePlanoAcao rows scoped by company, built on SimpleJpaRepository but
 * running its own JPQL through the shared EntityManager. findAll lists a company's priorities with
 * an optional text filter, and getById fetches one by its composite key. save assigns the next
 * per-company number to new entries, stamps the insert or update audit fields, and merges. Because
 * new ids come from getNextId's MAX-plus-one, an entry counts as new only when its idPrioridade is
 * null.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PrioridadePlanoAcaoDAO
		extends SimpleJpaRepository<PrioridadePlanoAcao, Integer> {
	private EntityManager em;

	public PrioridadePlanoAcaoDAO(EntityManager entityManager) {
		super(PrioridadePlanoAcao.class, entityManager);
		em = entityManager;
	}

	public List<PrioridadePlanoAcao> findAll(Integer idEmpresa, String search) {
		StringBuilder sqlPrioridade = new StringBuilder();
		// select da prioridade
		sqlPrioridade.append(" FROM PrioridadePlanoAcao tpo ");
		sqlPrioridade.append(" WHERE id.idEmpresa = :idEmpresa ");
		// Null or empty search adds no filter; the same test guards the binding below, so the
		// parameter is set only when the placeholder exists.
		if (search != null && !search.equals("")) {
			sqlPrioridade.append(" AND UPPER(tpo.descricao) LIKE :search ");
		}
		sqlPrioridade.append(" ORDER BY tpo.descricao ");

		Query qryPrioridade = em.createQuery(sqlPrioridade.toString());
		// seta o filtro informado
		if (search != null && !search.equals("")) {
			// Matches anywhere in the description regardless of case: "alta" becomes "%ALTA%" and
			// is compared against UPPER(descricao).
			qryPrioridade.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		qryPrioridade.setParameter("idEmpresa", idEmpresa);
		return qryPrioridade.getResultList();
	}

	/**
	 * Returns null rather than throwing when the company has no priority with that number.
	 */
	public PrioridadePlanoAcao getById(Integer idEmpresa, Integer idPrioridade) {
		StringBuilder sqlPrioridade = new StringBuilder();
		// select da prioridade
		sqlPrioridade.append(" FROM PrioridadePlanoAcao ");
		sqlPrioridade.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlPrioridade.append(" AND id.idPrioridade = :idPrioridade ");

		Query qryPrioridade = em.createQuery(sqlPrioridade.toString());
		qryPrioridade.setParameter("idEmpresa", idEmpresa);
		qryPrioridade.setParameter("idPrioridade", idPrioridade);

		try {
			return (PrioridadePlanoAcao) qryPrioridade.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * A company's next number is its current maximum plus one. MAX yields a single row holding
	 * null when the company has no rows, so the null check gives 1; a maximum of 7 gives 8.
	 */
	private Integer getNextId(Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		// select do maximo
		sqlMax.append(" SELECT MAX(ppa.id.idPrioridade) ");
		sqlMax.append(" FROM PrioridadePlanoAcao ppa ");
		sqlMax.append(" WHERE ppa.id.idEmpresa = :idEmpresa ");

		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);

		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}

		return lastId == null ? 1 : ++lastId;
	}

	/**
	 * Returns the managed instance from merge, which may differ from the argument, so callers
	 * should keep using the returned object.
	 */
	public PrioridadePlanoAcao save(PrioridadePlanoAcao prioridade, Integer idUsuario) {
		// nova prioridade
		if (prioridade.getId().getIdPrioridade() == null) {
			prioridade.getId().setIdPrioridade(getNextId(prioridade.getId().getIdEmpresa()));
			prioridade.setDatHorCadastro(LocalDateTime.now());
			prioridade.setIdUsuarioIns(idUsuario);
		// atualizacao da prioridade
		} else {
			prioridade.setDatHorAlteracao(LocalDateTime.now());
			prioridade.setIdUsuarioUpd(idUsuario);
		}

		prioridade = em.merge(prioridade);

		return prioridade;
	}

	@Override
	public void delete(PrioridadePlanoAcao prioridade) {
		em.remove(prioridade);
	}
}
