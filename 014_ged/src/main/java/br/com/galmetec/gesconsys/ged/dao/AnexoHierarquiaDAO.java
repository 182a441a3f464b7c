/*
 * Repository for AnexoHierarquia rows, each query scoped to one empresa id. findAll builds JPQL
 * text with optional module and area filters, then binds parameters under the same conditions, and
 * getById loads one row with its relations fetched. Saves go through the entity manager's merge.
 */
package br.com.galmetec.gesconsys.ged.dao;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.ged.beans.AnexoHierarquia;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class AnexoHierarquiaDAO extends SimpleJpaRepository<AnexoHierarquia, Integer> {

	/**
	 * Same entity manager handed to the superclass; the hand-written queries below use it
	 * directly.
	 */
	private EntityManager em;
	
	public AnexoHierarquiaDAO(EntityManager entityManager) {
		super(AnexoHierarquia.class, entityManager);
		em = entityManager;
	}
	
	/**
	 * A null tipoModulo drops the module filter, and a null or empty areas list drops the area
	 * filter. So (1, null, []) returns every hierarchy of empresa 1, not none.
	 */
	public List<AnexoHierarquia> findAll(Integer idEmpresa, TipoModulo tipoModulo, List<Integer> areas) {
		
		StringBuilder sqlEstr = new StringBuilder();
		sqlEstr.append(" FROM AnexoHierarquia anh ");
		sqlEstr.append("   LEFT JOIN FETCH anh.area AS area ");
		sqlEstr.append(" WHERE anh.idEmpresa = :idEmpresa ");
		
		if (tipoModulo != null)
			sqlEstr.append("   AND anh.modulo = :modulo ");
		
		if (areas != null && !areas.isEmpty())
			sqlEstr.append("   AND anh.idArea IN (:areas) ");
		
		sqlEstr.append(" ORDER BY anh.id ");
		
		TypedQuery<AnexoHierarquia> qryEstr = em.createQuery(sqlEstr.toString(), AnexoHierarquia.class);
		qryEstr.setParameter("idEmpresa", idEmpresa);

		// Must mirror the clause conditions above, because JPA rejects binding a parameter name
		// that the query text lacks.
		if (tipoModulo != null)
			qryEstr.setParameter("modulo", tipoModulo.getSigla());

		if (areas != null && !areas.isEmpty())
			qryEstr.setParameter("areas", areas);
		
		return qryEstr.getResultList(); 
	}
	
	public AnexoHierarquia saveHierarquia(AnexoHierarquia hierarquia) {
		// merge returns the managed instance, which may differ from the argument; callers should
		// keep the returned object.
		return em.merge(hierarquia);
	}
	
	/**
	 * Fetches the area and the parent hierarchy eagerly. Returns null when the empresa has no row with this id.
	 */
	public AnexoHierarquia getById(Integer idEmpresa, Integer idHierarquia) {
		StringBuilder sqlClass = new StringBuilder();
		sqlClass.append(" FROM AnexoHierarquia anh ");
		sqlClass.append("   LEFT JOIN FETCH anh.area AS area ");
		sqlClass.append("   LEFT JOIN FETCH anh.hierarquiaPai etp ");
		sqlClass.append(" WHERE anh.id = :idHierarquia ");
		sqlClass.append("   AND anh.idEmpresa = :idEmpresa ");

		// Untyped Query, hence the cast on the result below.
		Query qryClass = em.createQuery(sqlClass.toString());
		qryClass.setParameter("idHierarquia", idHierarquia);
		qryClass.setParameter("idEmpresa", idEmpresa);
		
		try {
			// Only NoResultException is caught; more than one matching row still throws.
			return (AnexoHierarquia) qryClass.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
}
