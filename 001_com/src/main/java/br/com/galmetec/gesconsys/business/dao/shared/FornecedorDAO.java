/*
 * Stores and reads Fornecedor (supplier) records as a Spring repository, building JPQL by hand on
 * the kept EntityManager. Lookups by id and by CNPJ return null when nothing matches, listing
 * filters by free-text search and module, and a count by city is offered. Saving stamps the audit
 * fields before merging.
 */
package br.com.galmetec.gesconsys.business.dao.shared;

import br.com.galmetec.gesconsys.beans.shared.Fornecedor;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class FornecedorDAO extends SimpleJpaRepository<Fornecedor, Integer> {

	private EntityManager em;
	
	public FornecedorDAO(EntityManager entityManager) {
		super(Fornecedor.class, entityManager);
		this.em = entityManager;
	}
	
	@Override
	public Fornecedor getById(Integer idFornecedor) {
		StringBuilder sqlForn = new StringBuilder();
		sqlForn.append(" FROM Fornecedor frn ");
		// The city is fetched with the supplier so it is loaded in the same query.
		sqlForn.append("   LEFT JOIN FETCH frn.cidade ");
		sqlForn.append(" WHERE frn.id = :idFornecedor ");
		Query qryForn = em.createQuery(sqlForn.toString());
		qryForn.setParameter("idFornecedor", idFornecedor);
		try {
			return (Fornecedor) qryForn.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public Fornecedor getByCnpj(Integer idFornecedor, String cnpj) {
		StringBuilder sqlFor = new StringBuilder();
		sqlFor.append(" FROM Fornecedor ");
		sqlFor.append(" WHERE cnpj = :cnpj ");
		// A null or zero id means no record to exclude, as for a new supplier; for id 5 and a
		// given CNPJ the query finds any other supplier holding that CNPJ. If more than one row
		// matches, getSingleResult throws instead of returning.
		if (idFornecedor != null && !idFornecedor.equals(0)) {
			sqlFor.append(" AND id <> :idFornecedor ");
		}
		Query qryFor = em.createQuery(sqlFor.toString());
		qryFor.setParameter("cnpj", cnpj);
		if (idFornecedor != null && !idFornecedor.equals(0)) {
			qryFor.setParameter("idFornecedor", idFornecedor);
		}
		try {
			return (Fornecedor) qryFor.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * A null id marks a new supplier, which gets the creation stamp. Otherwise the alteration
	 * stamp is set, both as LocalDateTime.
	 */
	public Fornecedor save(Fornecedor fornecedor, Integer idUsuario) {
		if (fornecedor.getId() == null) {
			fornecedor.setDatHorCadastro(LocalDateTime.now());
			fornecedor.setIdUsuarioIns(idUsuario);
		} else {
			fornecedor.setDatHorAlteracao(LocalDateTime.now());
			fornecedor.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(fornecedor);
	}
	
	@Override
	public void delete(Fornecedor fornecedor) {
		// Unlike EmpresaLocalDAO.delete there is no lookup: remove needs an entity managed by this
		// context and throws for a detached one.
		em.remove(fornecedor);
	}

	public List<Fornecedor> findAll(String search, String modulo) {
		StringBuilder sqlFrn = new StringBuilder();
		sqlFrn.append(" FROM Fornecedor frn ");
		// Name fields match anywhere and ignore case, the CNPJ only as a prefix; search "abc"
		// binds "%ABC%" to the names and "ABC%" to the CNPJ.
		if (search != null && !search.equals("")) {
			sqlFrn.append(" WHERE (UPPER(frn.razaoSocial) LIKE :search ");
			sqlFrn.append("    OR UPPER(frn.fantasia) LIKE :search ");
			sqlFrn.append("    OR frn.cnpj LIKE :cnpj) ");
		}
		if (modulo != null && !modulo.isEmpty()) {
			// When both filters are present the module condition is joined with AND, otherwise it
			// opens the WHERE clause.
			if (search != null && !search.isEmpty()) {
				sqlFrn.append(" AND ");
			} else {
				sqlFrn.append(" WHERE ");
			}
			sqlFrn.append(" frn.modulos LIKE :modulos ");
		}
		sqlFrn.append(" ORDER BY frn.razaoSocial ");
		TypedQuery<Fornecedor> qryForn = em.createQuery(sqlFrn.toString(), Fornecedor.class);
		// Parameters are bound only under the tests that added their clauses, since binding a name
		// missing from the query fails.
		if (search != null && !search.equals("")) {
			qryForn.setParameter("search", "%" + search.toUpperCase() + "%");
			qryForn.setParameter("cnpj", search.toUpperCase() + "%");
		}
		if (modulo != null && !modulo.isEmpty()) {
			// Module "com" binds "%COM%", matching it anywhere in the stored text.
			qryForn.setParameter("modulos", "%" + modulo.toUpperCase() + "%");
		}
		return qryForn.getResultList();
	}

	public Long getCountFornecedorByCidade(Integer idCidade) {
		StringBuilder sqlCount = new StringBuilder();
		// The aggregate gives one row with the number of suppliers in that city, zero when there
		// are none.
		sqlCount.append("SELECT count(*) ");
		sqlCount.append("FROM Fornecedor frn ");
		sqlCount.append("WHERE frn.idCidade = :idCidade ");
		Query qryCount = em.createQuery(sqlCount.toString());
		qryCount.setParameter("idCidade", idCidade);
		try {
			return (Long) qryCount.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
}
