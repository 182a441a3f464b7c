/*
 * Maintains the priority levels of a company's pleitos. Each save stamps audit fields by whether
 * the id is set. getById answers null for an unknown id. findAll lists one company's priorities,
 * optionally narrowed by text and always sorted by description. All queries are JPQL on the stored
 * EntityManager.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PrioridadePleitoDAO extends SimpleJpaRepository<PrioridadePleito, Integer> {

	private EntityManager em;

	public PrioridadePleitoDAO(EntityManager entityManager) {
		super(PrioridadePleito.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * When the id is null, creation time and user are recorded. When it is set, alteration time
	 * and user are recorded and creation data is not changed. The caller should continue with the
	 * returned managed copy.
	 */
	public PrioridadePleito save(final PrioridadePleito prioridade, final Integer idUsuario) {
		if (prioridade.getId() == null) {
			prioridade.setDatHorCadastro(LocalDateTime.now());
			prioridade.setIdUsuarioIns(idUsuario);
		} else {
			prioridade.setDatHorAlteracao(LocalDateTime.now());
			prioridade.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(prioridade);
	}

	/**
	 * Only a managed instance can be removed; load it in the same persistence context first.
	 */
	@Override
	public void delete(final PrioridadePleito prioridade) {
		this.em.remove(prioridade);
	}

	/**
	 * The bare id in WHERE refers to the only entity in FROM, aliased pp. An absent row gives null
	 * rather than a NoResultException.
	 */
	@Override
	public PrioridadePleito getById(final Integer idPrioridade) {
		final StringBuilder sqlFinal = new StringBuilder();
		sqlFinal.append(" FROM PrioridadePleito pp ");
		sqlFinal.append(" WHERE id = :idPrioridade ");
		final Query qryFinal = em.createQuery(sqlFinal.toString());
		qryFinal.setParameter("idPrioridade", idPrioridade);
		try {
			return (PrioridadePleito) qryFinal.getSingleResult();
		} catch (final NoResultException nreExc) {
			return null;
		} 
	}
	
	/**
	 * Search "alta" becomes "%ALTA%" matched against UPPER(descricao); null or whitespace-only
	 * search skips the clause. The clause and its binding share the same test and must change
	 * together. Results are ordered by descricao.
	 */
	public List<PrioridadePleito> findAll(final Integer idEmpresa, final String search) {
		final StringBuilder sqlPrior = new StringBuilder();
		sqlPrior.append(" FROM PrioridadePleito pp ");
		sqlPrior.append(" WHERE pp.idEmpresa = :idEmpresa ");
		if (search != null && !search.trim().equals("")) {
			sqlPrior.append(" AND UPPER(pp.descricao) LIKE :search ");
		}
		sqlPrior.append(" ORDER BY pp.descricao ");
		final Query qryPriorid = em.createQuery(sqlPrior.toString());
		qryPriorid.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			qryPriorid.setParameter("search" , "%" + search.toUpperCase() + "%");
		}
		return qryPriorid.getResultList();
	}
}
