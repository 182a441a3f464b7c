/*
 * Spring Data repository for Parametro entities that adds JPQL queries run through the same
 * EntityManager. findAll filters by contexto and by a referencia prefix and sorts by contexto then
 * ordem. save stamps the creation or change audit fields, and for a new row takes its ordem from
 * getNextOrdem before merging. getById returns null when nothing matches, while getByReferencia
 * lets JPA's exceptions reach the caller.
 */
package br.com.galmetec.gesconsys.business.dao.shared;

import br.com.galmetec.gesconsys.beans.shared.Parametro;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ParametroDAO extends SimpleJpaRepository<Parametro, Integer> {

	private EntityManager em;
	
	public ParametroDAO(EntityManager entityManager) {
		super(Parametro.class, entityManager);
		this.em = entityManager;
	}
	
	public List<Parametro> findAll(String contexto, String referencia) {
		
		StringBuilder sqlParm = new StringBuilder();
		sqlParm.append(" FROM Parametro pae ");
		
		StringBuilder sqlWhere = new StringBuilder();
		
		// The contexto value is bound upper-cased with no % added, and the column is not
		// upper-cased, so it matches only stored values equal to the upper-cased input unless the
		// caller supplies wildcards.
		if (contexto != null && contexto.length() > 0) {
			sqlWhere.append(" pae.contexto LIKE :contexto ");
		}
		
		if (referencia != null && referencia.length() > 0) {
			
			// AND is only needed when the contexto clause was already added.
			if (sqlWhere.length() > 0) sqlWhere.append(" AND ");
			
			// Case-insensitive prefix match on either column. For example, "abc" binds "ABC%" and
			// matches referencia "Abcdef".
			sqlWhere.append(" (UPPER(pae.referencia) LIKE :referencia OR ");
			sqlWhere.append("  UPPER(pae.descricao) LIKE :referencia) ");
		}
		
		if (sqlWhere.length() > 0) {
			sqlParm.append(" WHERE ").append(sqlWhere);
		}
		
		sqlParm.append(" ORDER BY pae.contexto, pae.ordem");
		
		Query qryParm = this.em.createQuery(sqlParm.toString());
		
		// Parameters are set under the same conditions as their clauses, because setting a name
		// absent from the query fails.
		if (contexto != null && contexto.length() > 0) {
			qryParm.setParameter("contexto", contexto.toUpperCase());
		}
		
		if (referencia != null && referencia.length() > 0) {
			qryParm.setParameter("referencia", referencia.toUpperCase() + "%");
		}
		
		return qryParm.getResultList();
		
	}

	/**
	 * Returns null instead of throwing when no row has this id.
	 */
	@Override
	public Parametro getById(Integer idParametro) {
	
		StringBuilder sqlPen = new StringBuilder();		
		sqlPen.append(" FROM Parametro pen ");
		sqlPen.append(" WHERE pen.id = :idParametro ");
				
		Query qryPen = this.em.createQuery(sqlPen.toString());
		qryPen.setParameter("idParametro", idParametro);
		
		try {
			return (Parametro) qryPen.getSingleResult();
		} catch(NoResultException nreExc) {
			
			return null;
		}
		
	}
	
	public Parametro save(Parametro parametro, Integer idUsuario) {
		
		// A null creation timestamp marks the entity as new.
		if (parametro.getDatHorCadastro() == null) {
			parametro.setDatHorCadastro(LocalDateTime.now());
			parametro.setIdUsuarioIns(idUsuario);
			// A new row goes after the last one of its contexto; an update keeps its order.
			parametro.setOrdem(getNextOrdem(parametro.getContexto()));
		} else {
			parametro.setDatHorAlteracao(LocalDateTime.now());
			parametro.setIdUsuarioUpd(idUsuario);
		}
		
		// merge returns the managed instance, so callers must use the returned object.
		parametro = this.em.merge(parametro);
		return parametro;
	}

	/**
	 * Returns the highest ordem in this contexto plus one, or 1 when there is none. For example, 4
	 * gives 5.
	 */
	public Integer getNextOrdem(String contexto) {
		
		StringBuilder sqlRac = new StringBuilder();
		sqlRac.append(" SELECT MAX(prm.ordem) ");
		sqlRac.append(" FROM Parametro prm ");
		sqlRac.append(" WHERE prm.contexto = :contexto ");
		
		Query qryRac = this.em.createQuery(sqlRac.toString());
		qryRac.setParameter("contexto", contexto);
		
		Integer lastArq = null;
		try {
			
			// MAX over no rows returns one null result, so the null check below handles a new
			// contexto.
			lastArq = (Integer) qryRac.getSingleResult();
			
		} catch(NoResultException nreExc) {
			lastArq = null;
		}
					
		if (lastArq == null) {
			return 1;
		} else {
			lastArq = lastArq + 1;
			return lastArq;
		}
	}

	public Long getCountByReferencia(String referencia) {
				
		StringBuilder sqlRac = new StringBuilder();
		// JPQL COUNT yields a Long.
		sqlRac.append(" SELECT COUNT(*) ");
		sqlRac.append(" FROM Parametro prm ");
		sqlRac.append(" WHERE prm.referencia = :referencia ");
		
		Query qryRac = this.em.createQuery(sqlRac.toString());
		qryRac.setParameter("referencia", referencia);
		
		return (Long) qryRac.getSingleResult();
	}

	public Parametro getByReferencia(String referencia) {
				
		StringBuilder sqlRac = new StringBuilder();
		sqlRac.append(" FROM Parametro prm ");
		sqlRac.append(" WHERE prm.referencia = :referencia ");
		
		Query qryRac = this.em.createQuery(sqlRac.toString());
		qryRac.setParameter("referencia", referencia);
		
		// Throws NoResultException when nothing matches and NonUniqueResultException when several
		// rows share the referencia.
		return (Parametro) qryRac.getSingleResult();
	}
	
}
