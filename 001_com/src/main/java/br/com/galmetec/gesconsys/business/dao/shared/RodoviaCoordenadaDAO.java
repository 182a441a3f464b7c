/*
 * Spring repository for RodoviaCoordenada rows, keyed by a composite id holding idRodovia and
 * sequencia. It adds JPQL queries for the next sequence number of a road and for that road's
 * coordinates within an optional kilometre range.
 */
package br.com.galmetec.gesconsys.business.dao.shared;

import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenadaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class RodoviaCoordenadaDAO extends SimpleJpaRepository<RodoviaCoordenada, RodoviaCoordenadaPK>{
	
	private EntityManager em;

	public RodoviaCoordenadaDAO(EntityManager entityManager) {
		super(RodoviaCoordenada.class, entityManager);
		
		this.em = entityManager;
	}
	
	/**
	 * Next free sequencia for the road, e.g. a current maximum of 7 gives 8, and a road with no
	 * rows gives 1 because MAX returns null.
	 */
	public Integer getNextSeqByRodovia(Integer idRodovia) {
		
		StringBuilder sqlMax = new StringBuilder();
		
		sqlMax.append(" SELECT MAX(id.sequencia) ");
		sqlMax.append(" FROM RodoviaCoordenada roo ");
		sqlMax.append(" WHERE roo.id.idRodovia = :idRodovia ");
		
		Query qryMax = this.em.createQuery(sqlMax.toString());
		qryMax.setParameter("idRodovia", idRodovia);
		
		Integer lastId = null;
		try {
			
			lastId = (Integer) qryMax.getSingleResult();
		
		} catch(NoResultException nreExc) {
			lastId = null;
		}
		
		if (lastId == null) {
			return 1;
		} else {
			lastId = lastId + 1;
			return lastId;
		}
		
	}
		
	public List<RodoviaCoordenada> findAll(Integer idRodovia, Double kmInicial, Double kmFinal) {
		
		StringBuilder sqlRdv = new StringBuilder();
		
		sqlRdv.append(" FROM RodoviaCoordenada roo ");
		sqlRdv.append(" WHERE roo.id.idRodovia = :idRodovia ");
		
		// The range filter applies only when both limits are given; if either is null, all
		// coordinates of the road are returned.
		if (kmInicial != null && kmFinal != null) {
			sqlRdv.append("   AND roo.kilometro BETWEEN :kmInicial AND :kmFinal ");
		}
		
		sqlRdv.append(" ORDER BY roo.id.idRodovia, roo.sentido, roo.kilometro ");
		
		TypedQuery<RodoviaCoordenada> qryRdv = this.em.createQuery(sqlRdv.toString(), RodoviaCoordenada.class);
		qryRdv.setParameter("idRodovia", idRodovia);
		
		if (kmInicial != null && kmFinal != null) {
			// Going through Double.toString keeps the decimal as written, e.g. 12.3 becomes
			// BigDecimal 12.3 rather than the long binary expansion new BigDecimal(double) would
			// give.
			qryRdv.setParameter("kmInicial", new BigDecimal(kmInicial.toString()));
			qryRdv.setParameter("kmFinal", new BigDecimal(kmFinal.toString()));
		}
		
		return qryRdv.getResultList();
		
	}
	
}
