/*
 * Loads, searches, saves and deletes UnidadeMedida entities with direct EntityManager calls. The
 * search matches text against the description or the sigla without regard to case, and getById
 * returns null when no row matches.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.UnidadeMedida;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class UnidadeMedidaDAO extends SimpleJpaRepository<UnidadeMedida, Integer> {
	private EntityManager em;
	
	public UnidadeMedidaDAO(EntityManager entityManager) {
		super(UnidadeMedida.class, entityManager);
		this.em = entityManager;
	}

	@Override
	public UnidadeMedida getById(final Integer idUnidade) {
		// Montar query de pesquisa de unidade de medida pelo ID
		StringBuilder sqlUnd = new StringBuilder();
		sqlUnd.append(" FROM UnidadeMedida und ");
		sqlUnd.append(" WHERE id = :idUnidade ");
		
		// Criar query JPA
		Query qryUnd = this.em.createQuery(sqlUnd.toString());
		qryUnd.setParameter("idUnidade", idUnidade);
		
		// Executar query JPA
		try {
			// NoResultException from getSingleResult is returned to callers as null.
			return (UnidadeMedida) qryUnd.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public List<UnidadeMedida> findAll(String search) {
		// Montar query de pesquisa de unidades de medida
		StringBuilder sqlUnd = new StringBuilder();
		sqlUnd.append(" FROM UnidadeMedida und ");
		// A null or blank search adds no WHERE clause and returns all units. The same test guards
		// the parameter below, so it is bound only when the clause exists.
		if (search != null && !search.trim().equals("")) {
			sqlUnd.append(" WHERE (UPPER(und.descricao) LIKE :search ");
			sqlUnd.append("    OR UPPER(und.sigla) LIKE :search) ");
		}
		
		// Criar query JPA
		Query qryUnd = this.em.createQuery(sqlUnd.toString());
		if (search != null && !search.trim().equals("")) {
			// The text is wrapped in wildcards but not trimmed: "kg" becomes "%KG%" and matches
			// any description or sigla that contains KG, while " kg" becomes "% KG%".
			qryUnd.setParameter("search", "%"+search.toUpperCase()+"%");
		}
		// Executar query JPA
		return qryUnd.getResultList();
	}
	
	public UnidadeMedida save(UnidadeMedida unidade, Integer idUsuario) {
		// No audit fields are set here. The managed copy returned by merge is the instance that
		// JPA tracks, not the argument.
		unidade = this.em.merge(unidade);
		return unidade;
	}
	
	@Override
	public void delete(UnidadeMedida unidade) {
		// remove needs a managed unit, for example one loaded through getById in the same
		// persistence context.
		this.em.remove(unidade);
	}

}
