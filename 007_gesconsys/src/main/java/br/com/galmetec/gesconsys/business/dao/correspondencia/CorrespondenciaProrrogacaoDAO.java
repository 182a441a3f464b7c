/*
 * Spring repository for correspondence extension records, whose composite key combines a company
 * id, a correspondence id and a sequence number. On top of the inherited CRUD methods it runs
 * three JPQL queries: one lists every record of a correspondence, one computes the next free
 * sequence number, and one fetches the newest record that is pending or has no status. The same
 * EntityManager backs both the inherited methods and these queries.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacaoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusProrrogacao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CorrespondenciaProrrogacaoDAO extends SimpleJpaRepository<CorrespondenciaProrrogacao, CorrespondenciaProrrogacaoPK> {
	
	/**
	 * Kept so the custom queries below use the EntityManager handed to the superclass.
	 */
	private EntityManager em;

	public CorrespondenciaProrrogacaoDAO( EntityManager entityManager  ) {
	
		super(CorrespondenciaProrrogacao.class, entityManager);
		em = entityManager;
		
	}
	
	/**
	 * No ORDER BY is given, so the order of the returned records is not defined; an empty list
	 * means no records match.
	 */
	public List<CorrespondenciaProrrogacao> findByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
				
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM CorrespondenciaProrrogacao crpPro ");
		sqlId.append(" WHERE crpPro.id.idCorrespondencia = :idCorresp ");
		sqlId.append("   AND crpPro.id.idEmpresa = :idEmpresa ");
		
		TypedQuery<CorrespondenciaProrrogacao> qryId = em.createQuery(sqlId.toString(), CorrespondenciaProrrogacao.class);
		qryId.setParameter("idCorresp", idCorrespondencia);
		qryId.setParameter("idEmpresa", idEmpresa);
		
		return qryId.getResultList();
		
	}
	
	/**
	 * Sequence numbers are scoped to one company and correspondence pair.
	 */
	public Integer getNextSequencia( Integer idEmpresa, Integer idCorrespondencia ) {
		
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(cpr.id.sequencia)");
		sqlMax.append(" FROM CorrespondenciaProrrogacao cpr ");
		sqlMax.append(" WHERE cpr.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND cpr.id.idCorrespondencia = :idCorresp ");
		
		TypedQuery<Integer> qryMax = em.createQuery(sqlMax.toString(), Integer.class);
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idCorresp", idCorrespondencia);
		Integer lastArq = null;
		try {			
			
			lastArq = qryMax.getSingleResult();
			
		}catch(NoResultException nreExc) {
			lastArq = null;
		}
				
		// MAX yields null when no rows match, so the first record gets 1; an existing maximum of 3
		// gives 4.
		return (lastArq == null ? 1 : ++lastArq);
		
	}
	
	public CorrespondenciaProrrogacao getLastProrrogracao( Integer idEmpresa, Integer idCorrespondencia ) {
		
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM CorrespondenciaProrrogacao cpro ");
		sqlId.append(" WHERE cpro.id.idCorrespondencia = :idCorresp ");
		sqlId.append("   AND cpro.id.idEmpresa = :idEmpresa ");
		// A record with a null status counts as pending, and the descending sort puts the highest
		// sequence first.
		sqlId.append("   AND (cpro.status IS NULL OR cpro.status = :status) ");
		sqlId.append(" ORDER BY cpro.id.sequencia DESC ");
		
		TypedQuery<CorrespondenciaProrrogacao> qryId = em.createQuery(sqlId.toString(), CorrespondenciaProrrogacao.class);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idCorresp", idCorrespondencia);
		// The status column is compared with the PENDENTE code value, not with the enum constant.
		qryId.setParameter("status", TipoStatusProrrogacao.PENDENTE.getCode());
		
		List<CorrespondenciaProrrogacao> rows = qryId.getResultList(); 
		// Every matching row is loaded but only the first is used; null is returned when none
		// match.
		if( rows != null && !rows.isEmpty() ) {
			return rows.get(0);
		}
		
		return null;
		
	}
	
}
