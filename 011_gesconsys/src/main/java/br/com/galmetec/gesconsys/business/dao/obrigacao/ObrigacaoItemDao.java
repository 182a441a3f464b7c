/*
 * Gives JPA data access for ObrigacaoItem entities, whose composite key combines idEmpresa,
 * idObrigacao and sequencia. Lookups build JPQL strings with named parameters and run them on the
 * same EntityManager the inherited repository uses. saveItem relies on getNextSequencia to fill a
 * missing sequencia before merging, so new items get numbers that continue per company and
 * obligation.
 */
package br.com.galmetec.gesconsys.business.dao.obrigacao;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItemPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ObrigacaoItemDao extends SimpleJpaRepository<ObrigacaoItem, ObrigacaoItemPK> {
	
	/**
	 * The same EntityManager handed to the superclass, kept here for the hand-written JPQL queries
	 * below.
	 */
	private EntityManager em;

	public ObrigacaoItemDao(EntityManager entityManager) {
		super(ObrigacaoItem.class, entityManager);
		this.em = entityManager;
	}
	
	public ObrigacaoItem getById(Integer idEmpresa, Integer idObrigacao, Integer sequencia) {

		StringBuilder sqlItem = new StringBuilder();
		sqlItem.append(" FROM ObrigacaoItem item ");
		// The fetch join loads the parent obrigacao in the same query, so it can be read after the
		// persistence context closes.
		sqlItem.append("   LEFT JOIN FETCH item.obrigacao AS obr ");
		sqlItem.append(" WHERE item.id.idEmpresa = :idEmpresa ");
		sqlItem.append("   AND item.id.idObrigacao = :idObrigacao ");
		sqlItem.append("   AND item.id.sequencia = :sequencia ");
		sqlItem.append(" ORDER BY item.datHorCadastro ");

		Query qryLcto = em.createQuery(sqlItem.toString());
		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idObrigacao", idObrigacao);
		qryLcto.setParameter("sequencia", sequencia);
		
		// getSingleResult throws NonUniqueResultException if several rows match, but the full key
		// matches at most one; no match becomes null.
		try {
			return (ObrigacaoItem) qryLcto.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public List<ObrigacaoItem> findItensByIdObrigacao(Integer idEmpresa, Integer idObrigacao) {
		StringBuilder sqlItem = new StringBuilder();
		sqlItem.append(" FROM ObrigacaoItem item ");
		sqlItem.append("   LEFT JOIN FETCH item.obrigacao AS obr ");
		sqlItem.append(" WHERE item.id.idEmpresa = :idEmpresa ");
		sqlItem.append("   AND item.id.idObrigacao = :idObrigacao ");
		sqlItem.append(" ORDER BY item.datHorCadastro ");

		TypedQuery<ObrigacaoItem> qryLcto = em.createQuery(sqlItem.toString(), ObrigacaoItem.class);
		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idObrigacao", idObrigacao);

		// getResultList returns an empty list when no items match this company and obligation.
		try {
			return qryLcto.getResultList();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public ObrigacaoItem saveItem(ObrigacaoItem item) {

		// A sequencia is generated only when it is null; a caller-supplied value is kept, so merge
		// then updates or inserts that exact key.
		if (item.getId().getSequencia() == null) {
			item.getId().setSequencia(getNextSequencia(item.getId().getIdObrigacao(), item.getId().getIdEmpresa()));
		}

		// merge copies state onto a managed instance, and the argument returned below is not that
		// instance; flush sends the SQL now so constraint errors surface inside this call.
		em.merge(item);
		em.flush();

		return item;

	}

	public Integer getNextSequencia(Integer idObrigacao, Integer idEmpresa) {

		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(arq.id.sequencia)");
		sqlMax.append(" FROM ObrigacaoItem arq ");
		sqlMax.append(" WHERE arq.id.idObrigacao = :idObrigacao ");
		sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");

		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idObrigacao", idObrigacao);
		qryMax.setParameter("idEmpresa", idEmpresa);

		Integer lastArq = null;

		try {
			lastArq = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}

		// MAX yields null when the obligation has no items, giving 1; an existing maximum of 4
		// gives 5.
		return (lastArq == null) ? 1 : ++lastArq;
	}

	/**
	 * Unlike findItensByIdObrigacao, this query has no fetch join and no ORDER BY, so obrigacao
	 * loads per the entity mapping and row order is unspecified.
	 */
	public List<ObrigacaoItem> findItensByObrigacao(Integer idEmpresa, Integer idObrigacao) {
		StringBuilder sqlItem = new StringBuilder();
		sqlItem.append(" FROM ObrigacaoItem item ");
		sqlItem.append(" WHERE item.id.idEmpresa = :idEmpresa ");
		sqlItem.append("   AND item.id.idObrigacao = :idObrigacao ");

		TypedQuery<ObrigacaoItem> qryLcto = em.createQuery(sqlItem.toString(), ObrigacaoItem.class);
		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idObrigacao", idObrigacao);

		try {
			return qryLcto.getResultList();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

}
