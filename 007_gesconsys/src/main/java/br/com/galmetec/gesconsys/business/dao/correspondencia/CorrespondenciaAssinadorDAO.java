/*
 * Spring repository for the signer rows of a correspondence, adding JPQL queries to the inherited
 * CRUD methods. The stored EntityManager is the same instance given to the superclass, so the
 * custom queries and the inherited saves share one persistence context. The two getNext methods
 * return the current maximum plus one within a single company and correspondence. Their results
 * can be set as the sequence and signing order of a new row before it is saved.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinadorPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CorrespondenciaAssinadorDAO extends SimpleJpaRepository<CorrespondenciaAssinador, CorrespondenciaAssinadorPK> {
	
	/**
	 * Same instance passed to the superclass; every custom query below runs through it.
	 */
	private EntityManager em;
	
	public CorrespondenciaAssinadorDAO(EntityManager entityManager) { 
        super(CorrespondenciaAssinador.class, entityManager); 
        em = entityManager;
    }
	
	
	/**
	 * Returns the signers of one correspondence sorted by signing order. JOIN FETCH loads each
	 * signer user in the same query, and because it is an inner join, rows whose signer user is
	 * not found are left out.
	 */
	public List<CorrespondenciaAssinador> findByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		
		StringBuilder sqlAss = new StringBuilder();
		sqlAss.append(" FROM CorrespondenciaAssinador ass ");
		sqlAss.append("   JOIN FETCH ass.assinador AS usr ");
		sqlAss.append(" WHERE ass.id.idEmpresa = :idEmpresa ");
		sqlAss.append("   AND ass.id.idCorrespondencia = :idCorresp ");
		sqlAss.append(" ORDER BY ass.ordem ");		
		
		TypedQuery<CorrespondenciaAssinador> qryAss = em.createQuery(sqlAss.toString(), CorrespondenciaAssinador.class);
		qryAss.setParameter("idEmpresa", idEmpresa);
		qryAss.setParameter("idCorresp", idCorrespondencia);
		
		return qryAss.getResultList();
	}
	
	
	/**
	 * A null or empty id list returns an immutable empty list without running a query with an
	 * empty IN list. The results are not ordered, and the signer users are not fetched with them.
	 */
	public List<CorrespondenciaAssinador> findByCorrespondencias(Integer idEmpresa, List<Integer> idsCorrespondencia) {
		
		if (idsCorrespondencia == null || idsCorrespondencia.isEmpty()) {
			return List.of();
		}
		
		StringBuilder sqlAss = new StringBuilder();
		sqlAss.append(" FROM CorrespondenciaAssinador ass ");
		sqlAss.append(" WHERE ass.id.idEmpresa = :idEmpresa ");
		sqlAss.append("   AND ass.id.idCorrespondencia IN (:idsCorresp) ");		
		
		TypedQuery<CorrespondenciaAssinador> qryAss = em.createQuery(sqlAss.toString(), CorrespondenciaAssinador.class);
		qryAss.setParameter("idEmpresa", idEmpresa);
		qryAss.setParameter("idsCorresp", idsCorrespondencia);
		
		return qryAss.getResultList();
	}
	
	
	/**
	 * Returns the first row for this signer on the correspondence, or null when the signer is not
	 * on it.
	 */
	public CorrespondenciaAssinador getByAssinador(Integer idEmpresa, Integer idCorrespondencia, Integer idAssinador) {
		
		StringBuilder sqlAss = new StringBuilder();
		sqlAss.append(" FROM CorrespondenciaAssinador ass ");
		sqlAss.append(" WHERE ass.id.idEmpresa = :idEmpresa ");
		sqlAss.append("   AND ass.id.idCorrespondencia = :idCorresp ");
		sqlAss.append("   AND ass.idAssinador = :idAssinador ");
		
		TypedQuery<CorrespondenciaAssinador> qryAss = em.createQuery(sqlAss.toString(), CorrespondenciaAssinador.class);
		qryAss.setParameter("idEmpresa", idEmpresa);
		qryAss.setParameter("idCorresp", idCorrespondencia);
		qryAss.setParameter("idAssinador", idAssinador);
		
		try {
			return qryAss.getResultList().stream().findFirst().orElse(null);
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	
	/**
	 * MAX is null when the correspondence has no signers yet, so the result is 1. Otherwise, a
	 * maximum of 4 gives 5.
	 */
	public Integer getNextSequencia(Integer idEmpresa, Integer idCorrespondencia) {
		
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(ass.id.sequencia) ");
		sqlMax.append(" FROM CorrespondenciaAssinador ass ");
		sqlMax.append(" WHERE ass.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND ass.id.idCorrespondencia = :idCorresp ");
		
		TypedQuery<Integer> qryMax = em.createQuery(sqlMax.toString(), Integer.class);
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idCorresp", idCorrespondencia);
		
		Integer ultima = qryMax.getSingleResult();
		return ultima == null ? 1 : ++ultima;
	}
	
	
	/**
	 * Applies the same maximum-plus-one rule to the signing order, so gaps are not filled. With
	 * orders 1 and 3 present, the next order is 4.
	 */
	public Integer getNextOrdem(Integer idEmpresa, Integer idCorrespondencia) {
		
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(ass.ordem) ");
		sqlMax.append(" FROM CorrespondenciaAssinador ass ");
		sqlMax.append(" WHERE ass.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND ass.id.idCorrespondencia = :idCorresp ");
		
		TypedQuery<Integer> qryMax = em.createQuery(sqlMax.toString(), Integer.class);
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idCorresp", idCorrespondencia);
		
		Integer ultima = qryMax.getSingleResult();
		return ultima == null ? 1 : ++ultima;
	}
}
