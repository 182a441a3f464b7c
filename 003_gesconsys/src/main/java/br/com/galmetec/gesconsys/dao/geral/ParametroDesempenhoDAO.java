/*
 * Reads performance parameters (ParametroDesempenho) with JPQL on the injected EntityManager,
 * alongside the CRUD methods inherited from SimpleJpaRepository. Lists are scoped by company id,
 * and one lookup narrows further to a set of contract item ids. The single-row lookup returns null
 * instead of throwing when nothing matches.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.ParametroDesempenho;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ParametroDesempenhoDAO extends SimpleJpaRepository<ParametroDesempenho, Integer> {

	/**
	 * Same EntityManager handed to the superclass, kept for the custom queries.
	 */
	private EntityManager em;

	public ParametroDesempenhoDAO(EntityManager entityManager) {
		super(ParametroDesempenho.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Results are ordered by ordem, with descricao breaking ties. A null idEmpresa matches no
	 * rows, because SQL equality with null is never true.
	 */
	public List<ParametroDesempenho> findAllByEmpresa(Integer idEmpresa) {

		StringBuilder sqlPer = new StringBuilder();
		sqlPer.append(" FROM ParametroDesempenho per ");
		sqlPer.append("   LEFT JOIN per.itemContrato AS itec ");
		sqlPer.append(" WHERE per.idEmpresa = :idEmpresa ");
		sqlPer.append(" ORDER BY per.ordem, per.descricao");

		TypedQuery<ParametroDesempenho> qryPer = this.em.createQuery(sqlPer.toString(), ParametroDesempenho.class);
		qryPer.setParameter("idEmpresa", idEmpresa);
		return qryPer.getResultList();

	}
	
	/**
	 * Replaces the inherited getById, which returns a lazy reference, with a query that loads the
	 * row and returns null when the id is absent. Other exceptions from getSingleResult still
	 * propagate.
	 */
	@Override
	public ParametroDesempenho getById(Integer idParametro) {
		
		StringBuilder sqlPer = new StringBuilder();
		sqlPer.append(" FROM ParametroDesempenho per ");
		sqlPer.append(" WHERE per.id = :idParametro ");
		
		TypedQuery<ParametroDesempenho> qryPer = this.em.createQuery(sqlPer.toString(), ParametroDesempenho.class);
		qryPer.setParameter("idParametro", idParametro);
		
		try {
			return qryPer.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
		
	}
	
	/**
	 * Filters by company and by whether idItemContrato is in idItens, with no defined order.
	 */
	public List<ParametroDesempenho> findParametrosByItensContrato(Integer idEmpresa, List<Integer> idItens) {
		
		StringBuilder sqlItem = new StringBuilder();
		sqlItem.append(" FROM ParametroDesempenho parm ");
		sqlItem.append(" WHERE parm.idEmpresa = :empresa ");
		sqlItem.append("   AND parm.idItemContrato IN (:idItens) ");
		
		TypedQuery<ParametroDesempenho> qryItem = this.em.createQuery(sqlItem.toString(), ParametroDesempenho.class);
		qryItem.setParameter("empresa", idEmpresa);
		qryItem.setParameter("idItens", idItens);
		
		return qryItem.getResultList();
		
	}

}
