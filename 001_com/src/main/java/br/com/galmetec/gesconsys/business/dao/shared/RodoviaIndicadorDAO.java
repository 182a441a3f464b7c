/*
 * Spring repository for RodoviaIndicador that lists indicators, optionally for one road, loading
 * each indicator's rodovia in the same query.
 */
package br.com.galmetec.gesconsys.business.dao.shared;

import br.com.galmetec.gesconsys.beans.geral.RodoviaIndicador;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class RodoviaIndicadorDAO extends SimpleJpaRepository<RodoviaIndicador, Integer> {
	
	private EntityManager em;

	public RodoviaIndicadorDAO(EntityManager entityManager) {
		super(RodoviaIndicador.class, entityManager);
		this.em = entityManager;
	}		

	public List<RodoviaIndicador> findAll(Integer idRodovia) {
		
		StringBuilder sqlRod = new StringBuilder();		
		sqlRod.append(" FROM RodoviaIndicador rdi ");
		// The fetch join fills rdi.rodovia now, so reading it later needs no further query, and
		// LEFT keeps indicators without a road.
		sqlRod.append("   LEFT JOIN FETCH rdi.rodovia AS rdv ");
		
		// A null idRodovia returns indicators of every road, ordered by road, sentido and
		// kmInicial.
		if (idRodovia != null) {
			sqlRod.append(" WHERE rdi.idRodovia = :idRodovia ");
		}
		
		sqlRod.append(" ORDER BY rdi.idRodovia, rdi.sentido, rdi.kmInicial ");
		
		Query qryRodovia = this.em.createQuery(sqlRod.toString());
		
		if (idRodovia != null) {
			qryRodovia.setParameter("idRodovia", idRodovia);
		}

		return qryRodovia.getResultList();
		
	}
	
}
