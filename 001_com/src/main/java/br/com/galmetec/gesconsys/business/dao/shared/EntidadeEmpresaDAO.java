/*
 * Stores and queries EntidadeEmpresa rows, each keyed by a composite id of idEntidade and
 * idEmpresa. Saves and deletes go through the shared EntityManager and are flushed at once. The
 * find methods build JPQL text. The search methods instead query the Hibernate Search index, which
 * rebuildIndexes fills from the database, so their results depend on that index being current.
 */
package br.com.galmetec.gesconsys.business.dao.shared;

import br.com.galmetec.gesconsys.beans.geral.EntidadeEmpresa;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.search.engine.search.common.BooleanOperator;
import org.hibernate.search.engine.search.query.dsl.SearchQueryOptionsStep;
import org.hibernate.search.mapper.orm.Search;
import org.hibernate.search.mapper.orm.session.SearchSession;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class EntidadeEmpresaDAO extends SimpleJpaRepository<EntidadeEmpresa, Integer> {
	/**
	 * Same EntityManager handed to the superclass; every JPQL query and every Search session here
	 * is built from it.
	 */
	private EntityManager em;
	public EntidadeEmpresaDAO(EntityManager entityManager) {
		super(EntidadeEmpresa.class, entityManager);
		em = entityManager;
	}

	/**
	 * Creation time and inserting user are set only when datHorCadastro is null, so re-saving an
	 * existing row keeps its first stamps.
	 */
	public EntidadeEmpresa save(EntidadeEmpresa entidade, Integer idUsuario) {
		LocalDateTime datHorAtual = LocalDateTime.now();
		if (entidade.getDatHorCadastro() == null) {
			entidade.setDatHorCadastro(datHorAtual);
			entidade.setIdUsuarioIns(idUsuario);
		}
		// merge returns the managed instance, which may differ from the argument; callers should
		// keep using the returned object.
		EntidadeEmpresa entep = em.merge(entidade);
		// Flushing here makes constraint errors surface inside this call rather than at commit.
		em.flush();
		return entep;
	}

	public void delete(EntidadeEmpresa entidade) {
		// JPA remove requires a managed entity; passing a detached one raises
		// IllegalArgumentException.
		em.remove(entidade);
		em.flush();
	}

	public EntidadeEmpresa getById(Integer idEntidade, Integer idEmpresa) {
		StringBuilder sqlEntidade = new StringBuilder();
		sqlEntidade.append(" FROM EntidadeEmpresa ent ");
		sqlEntidade.append(" WHERE id.idEntidade = :idEntidade ");
		sqlEntidade.append("   AND id.idEmpresa = :idEmpresa ");
		Query qryEntidade = em.createQuery(sqlEntidade.toString());
		qryEntidade.setParameter("idEntidade", idEntidade);
		qryEntidade.setParameter("idEmpresa", idEmpresa);
		try {
			// A missing row yields null. More than one match would raise NonUniqueResultException,
			// which is not caught here.
			return (EntidadeEmpresa)qryEntidade.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public List<EntidadeEmpresa> findAll(Integer idEntidade) {
		StringBuilder sqlEntidade = new StringBuilder();
		sqlEntidade.append(" FROM EntidadeEmpresa ent ");
		// The fetch join loads each row's empresa in the same query.
		sqlEntidade.append("   LEFT JOIN FETCH ent.empresa AS emp ");
		sqlEntidade.append(" WHERE ent.id.idEntidade = :idEntidade ");
		Query qryEntidades = em.createQuery(sqlEntidade.toString());
		qryEntidades.setParameter("idEntidade", idEntidade);
		return qryEntidades.getResultList();
	}

	public List<EntidadeEmpresa> findByEmpresa(Integer idEmpresa, String search) {
		StringBuilder sqlEntidade = new StringBuilder();
		sqlEntidade.append(" FROM EntidadeEmpresa ene ");
		sqlEntidade.append("   LEFT JOIN FETCH ene.entidade AS etd ");
		sqlEntidade.append(" WHERE ene.id.idEmpresa = :idEmpresa ");
		// This test must match the one at the parameter binding below; otherwise the query would
		// have an unbound or unknown :search parameter.
		if (search != null && !search.isEmpty()) {
			sqlEntidade.append(" AND UPPER(etd.nome) LIKE :search ");
		}
		sqlEntidade.append(" ORDER BY etd.nome ");
		Query qryEntidades = em.createQuery(sqlEntidade.toString());
		qryEntidades.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.isEmpty()) {
			// Both sides are upper-cased, so the match ignores case and hits anywhere in the name,
			// e.g. "ana" becomes "%ANA%".
			qryEntidades.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		return qryEntidades.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	public List<EntidadeEmpresa> searchByEmpresa(Integer idEmpresa, String searchTxt, Boolean sorted) {
		List<EntidadeEmpresa> lstEntidades = null;
		if (searchTxt != null && !searchTxt.isEmpty()) {
			String termoBusca = montarPrefixQuery(searchTxt);
			if (termoBusca == null)
				return null;
			SearchSession fullTxtSession = Search.session(em);
			SearchQueryOptionsStep<?, ?, EntidadeEmpresa, ?, ?, ?> query = 
					fullTxtSession.search(EntidadeEmpresa.class)
						.where(f -> 
							f.bool().must(f.match().field("id.idEmpresa").matching(idEmpresa))
							        .must(f.simpleQueryString()
							               .field("entidade.nome")
							               .matching(termoBusca)
							               .defaultOperator(BooleanOperator.AND)));
			if (sorted) {
				query.sort(f -> f.field("entidade.nome_sort"));
			}
			// No more than 500 hits are loaded.
			lstEntidades = query.fetchHits(500);
		}
		return lstEntidades;
	}

	/**
	 * Converte texto livre do usuario numa simple query string prefixada, removendo simbolos da sintaxe e espacos
	 * extras. Retorna {@code null} quando, apos a limpeza, nao sobra termo algum; o chamador decide o que retornar.
	 */
	private String montarPrefixQuery(String searchTxt) {
		// Example: "joão (silva)" becomes "joão  silva ", is trimmed and collapsed to "joão
		// silva", and is returned as "joão silva*". Only the last word is a prefix; with AND, both
		// words must match.
		String limpo = searchTxt.replaceAll("[+|\\-\"()~*?\\\\]", " ").trim().replaceAll("\\s+", " ");
		if (limpo.isEmpty())
			return null;
		return limpo + "*";
	}

	/**
	 * Inicia pelas letras digitadas e considera todas as palavras digitadas (AND).
	 */
	public List<EntidadeEmpresa> searchByEmpresas(List<Integer> empresas, String searchTxt) {
		List<EntidadeEmpresa> entidades = null;
		
		if (searchTxt != null && !searchTxt.isEmpty()) {
			String termoBusca = montarPrefixQuery(searchTxt);
			if (termoBusca == null)
				return null;
			SearchSession fullTxtSession = Search.session(em);
			// Unlike searchByEmpresa, results are always sorted by name and may come from any of
			// the listed companies.
			entidades = fullTxtSession.search(EntidadeEmpresa.class)
										.where(f -> f.bool()
														.must(f.terms().field("id.idEmpresa").matchingAny(empresas))
														.must(f.simpleQueryString()
																.field("entidade.nome")
																.matching(termoBusca)
																.defaultOperator(BooleanOperator.AND))
										)
										.sort(f -> f.field("entidade.nome_sort"))
										.fetchHits(500);
		}
		return entidades;
	}

	public List<EntidadeEmpresa> findByEmpresas(List<Integer> empresas, String search) {
		StringBuilder sqlEntidade = new StringBuilder();
		sqlEntidade.append(" FROM EntidadeEmpresa ene ");
		sqlEntidade.append("   LEFT JOIN FETCH ene.entidade AS etd ");
		sqlEntidade.append(" WHERE ene.id.idEmpresa IN (:empresas) ");
		if (search != null && !search.isEmpty()) {
			sqlEntidade.append(" AND UPPER(etd.nome) LIKE :search ");
		}
		sqlEntidade.append(" ORDER BY etd.nome ");
		Query qryEntidades = em.createQuery(sqlEntidade.toString());
		// The list is bound as a collection so the provider expands it into the IN clause.
		qryEntidades.setParameter("empresas", empresas);
		if (search != null && !search.isEmpty()) {
			qryEntidades.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		return qryEntidades.getResultList();
	}
	
	public void rebuildIndexes() throws InterruptedException{
		SearchSession searchSession = Search.session(em);
		// Blocks until reindexing finishes, using 12 loader threads, batches of 30 entities and a
		// 1800-second transaction timeout. It throws InterruptedException if the wait is
		// interrupted.
		searchSession.massIndexer(EntidadeEmpresa.class)
			.batchSizeToLoadObjects(30)
			.cacheMode(CacheMode.NORMAL)
			.threadsToLoadObjects(12)
			.idFetchSize(150)
			.transactionTimeout(1800)
			.startAndWait();
	}
}
