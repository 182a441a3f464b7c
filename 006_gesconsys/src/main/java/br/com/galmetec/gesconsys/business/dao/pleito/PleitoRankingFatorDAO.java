/*
 * Lists the ranking factors of one company. The filter uses the idEmpresa part of each row's
 * composite key, and the matching rows come back in no specified order.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.PleitoRankingFator;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRankingFatorPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PleitoRankingFatorDAO extends SimpleJpaRepository<PleitoRankingFator, PleitoRankingFatorPK>  {
	
	private EntityManager em;
	
	public PleitoRankingFatorDAO(EntityManager entityManager) {
		super(PleitoRankingFator.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Returns an empty list when the company has no factors.
	 */
	public List<PleitoRankingFator> findByEmpresa(Integer idEmpresa) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM PleitoRankingFator rkf ");
		sqlFind.append(" WHERE rkf.id.idEmpresa = :idEmpresa ");
		
		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		
		return qryFind.getResultList();
	}

}
