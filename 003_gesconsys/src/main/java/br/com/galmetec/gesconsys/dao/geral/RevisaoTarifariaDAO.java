/*
 * Stores tariff revisions keyed per company by idEmpresa plus idRevisao. Saves and deletes go
 * straight to the EntityManager without audit stamps, and lookups take both key parts.
 * getNextIdRevisao supplies the next revision number within a company for building new keys.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifariaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class RevisaoTarifariaDAO extends SimpleJpaRepository<RevisaoTarifaria, RevisaoTarifariaPK> {

	private EntityManager em;

	public RevisaoTarifariaDAO(EntityManager entityManager) {
		super(RevisaoTarifaria.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Plain merge: the returned managed instance, not the argument, reflects the persisted state.
	 */
	@Override
	public RevisaoTarifaria save(RevisaoTarifaria revisao) {
		return this.em.merge(revisao);
	}
	
	@Override
	public void delete(RevisaoTarifaria revisao) {
		this.em.remove(revisao);
	}

	/**
	 * Both key parts are required, and null is returned when the pair does not exist.
	 */
	public RevisaoTarifaria getById(Integer idEmpresa, Integer idRevisao) {
		StringBuilder sqlRev = new StringBuilder();
		sqlRev.append(" FROM RevisaoTarifaria cid ");
		sqlRev.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlRev.append("   AND id.idRevisao = :idRevisao ");
		Query qryRev = this.em.createQuery(sqlRev.toString());
		qryRev.setParameter("idEmpresa", idEmpresa);
		qryRev.setParameter("idRevisao", idRevisao);

		try {
			return (RevisaoTarifaria) qryRev.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Always scoped to one company. A non-blank search adds a case-insensitive contains filter on
	 * descricao. Only Boolean.TRUE in sortById orders by revision number, while null or false
	 * orders by descricao.
	 */
	public List<RevisaoTarifaria> findAll(Integer idEmpresa, String search, Boolean sortById) {
		StringBuilder sqlRev = new StringBuilder();
		sqlRev.append(" FROM RevisaoTarifaria rev ");
		sqlRev.append(" WHERE rev.id.idEmpresa = :idEmpresa ");
		if (search != null && !search.trim().equals("")) {
			sqlRev.append(" AND UPPER(rev.descricao) LIKE :search ");
		}
		sqlRev.append(" ORDER BY ");
		if (sortById != null && sortById == Boolean.TRUE) {
			sqlRev.append(" rev.id.idRevisao ");
		} else {
			sqlRev.append(" rev.descricao ");
		}

		Query qryRev = this.em.createQuery(sqlRev.toString());
		qryRev.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			qryRev.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		return qryRev.getResultList();
	}

	/**
	 * Numbers restart for each company. With revisions 1, 2 and 4, MAX gives 4 and the result is
	 * 5. For a company with none, MAX yields null, which becomes 0, so the result is 1.
	 */
	public Integer getNextIdRevisao(Integer idEmpresa) {
		StringBuilder sqlRev = new StringBuilder();
		sqlRev.append(" SELECT MAX(rvt.id.idRevisao) ");
		sqlRev.append(" FROM RevisaoTarifaria rvt ");
		sqlRev.append(" WHERE rvt.id.idEmpresa = :idEmpresa ");

		Query qryRev = this.em.createQuery(sqlRev.toString());
		qryRev.setParameter("idEmpresa", idEmpresa);
		Integer maxSeq = (Integer) qryRev.getSingleResult();
		if (maxSeq == null) {
			maxSeq = 0;
		}
		return maxSeq + 1;
	}

}
