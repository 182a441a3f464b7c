/*
 * Looks up, lists, saves and removes the status entries of a company, each a PleitoStatus with an
 * Integer id. Queries are JPQL strings run on the injected EntityManager. Optional filters add a
 * clause and bind its parameter under the same test, so the two always stay paired.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PleitoStatusDAO extends SimpleJpaRepository<PleitoStatus, Integer> {

	private EntityManager em;

	public PleitoStatusDAO(EntityManager entityManager) {
		super(PleitoStatus.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Overrides the inherited lookup with a query, so a missing id yields null instead of a
	 * NoResultException.
	 */
	@Override
	public PleitoStatus getById(final Integer idStatus) {
		final StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM PleitoStatus stp ");
		sqlId.append(" WHERE stp.id = :idStatus ");
		final Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idStatus", idStatus);
		try {
			return (PleitoStatus) qryId.getSingleResult();
		} catch (final NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * A null or blank search lists every status of the company; otherwise "abc" becomes "%ABC%"
	 * and is matched against UPPER(descricao). The test appears twice and both copies must match,
	 * or the query gets an unbound or an unknown parameter. No ORDER BY, so the database decides
	 * the order.
	 */
	public List<PleitoStatus> findAll(final Integer idEmpresa, final String search) {
		final StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM PleitoStatus stp ");
		sqlFind.append(" WHERE stp.idEmpresa = :idEmpresa ");
		if (search != null && !search.trim().equals("")) {
			sqlFind.append("  AND UPPER(stp.descricao) LIKE :search");
		}
		final Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			qryFind.setParameter("search" , "%" + search.toUpperCase() + "%");
		}
		return qryFind.getResultList();
	}
	
	/**
	 * A null id means insert: creation time and user are set. Otherwise alteration time and user
	 * are set and creation fields are left as received. Callers should keep the returned managed
	 * copy from merge.
	 */
	public PleitoStatus save(final PleitoStatus status, final Integer idUsuario) {
		if (status.getId() == null) {
			status.setDatHorCadastro(LocalDateTime.now());
			status.setIdUsuarioIns(idUsuario);
		} else {
			status.setDatHorAlteracao(LocalDateTime.now());
			status.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(status);
	}

	/**
	 * EntityManager.remove needs a managed instance; a detached one makes JPA throw
	 * IllegalArgumentException.
	 */
	@Override
	public void delete(final PleitoStatus status) {
		this.em.remove(status);
	}
}
