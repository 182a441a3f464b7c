/*
 * Manages the revision entries of a correspondence, keyed by company, correspondence and sequence.
 * findAll lists them with an optional text filter. getById reads one entry, and save numbers new
 * entries through getNextId before merging. All methods use the EntityManager in `em`, which the
 * inherited CRUD methods also use.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisaoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CorrespondenciaRevisaoDAO extends SimpleJpaRepository<CorrespondenciaRevisao, CorrespondenciaRevisaoPK> {
	
	private EntityManager em;

	public CorrespondenciaRevisaoDAO( EntityManager entityManager  ) {
	
		super(CorrespondenciaRevisao.class, entityManager);
		em = entityManager;
		
	}
	
	/**
	 * A null or blank search is ignored. Otherwise it is matched case-insensitively as a
	 * substring, so "abc" becomes "%ABC%" compared with UPPER(descricao). The revision user is
	 * fetched with each row.
	 */
	public List<CorrespondenciaRevisao> findAll( Integer idEmpresa, Integer idCorrespondencia, String search ) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM CorrespondenciaRevisao crr ");
		sqlFind.append("   LEFT JOIN FETCH crr.usuario AS usr  ");
		sqlFind.append(" WHERE crr.id.idEmpresa = :idEmpresa ");
		sqlFind.append("   AND crr.id.idCorrespondencia = :idCorrespondencia ");
		if( search != null && (!search.trim().equals("")) ) {
			sqlFind.append(" AND UPPER(crr.descricao) LIKE :search ");
		}
		// Company and correspondence are fixed by the filter, so the rows come out in revision
		// sequence order.
		sqlFind.append(" ORDER BY crr.id.idEmpresa, crr.id.idCorrespondencia, crr.id.sequencia ");
		
		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa );
		qryFind.setParameter("idCorrespondencia", idCorrespondencia);
		if( search != null && (!search.trim().equals("")) ) {
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		
		return qryFind.getResultList();
		
	}
	
	/**
	 * Returns null when no revision has this key.
	 */
	public CorrespondenciaRevisao getById( Integer idEmpresa, Integer idCorrespondencia, Integer sequencia  ) {
		
		StringBuilder sqlRev = new StringBuilder();
		sqlRev.append(" FROM CorrespondenciaRevisao crr ");
		sqlRev.append(" WHERE crr.id.idEmpresa = :idEmpresa ");
		sqlRev.append("   AND crr.id.idCorrespondencia = :idCorrespondencia ");
		sqlRev.append("   AND crr.id.sequencia = :seqRevisao ");
		
		Query qryRev = em.createQuery(sqlRev.toString());
		qryRev.setParameter("idEmpresa", idEmpresa);
		qryRev.setParameter("idCorrespondencia", idCorrespondencia);
		qryRev.setParameter("seqRevisao",sequencia);

		try {
			
			return (CorrespondenciaRevisao) qryRev.getSingleResult();
			
		}catch(NoResultException nreExc) {}
		
		return null;
		
	}

    /**
     * Only a new revision (null sequence) gets a sequence, a revision timestamp and a user.
     * Editing an existing one leaves those stamps as they were. The managed copy returned by merge
     * is what callers should keep.
     */
    public CorrespondenciaRevisao save( CorrespondenciaRevisao revisao, Integer idUsuario ) {
		
		if( revisao.getId().getSequencia() == null ) {
			revisao.getId().setSequencia( getNextId(revisao.getId().getIdEmpresa(), 
													revisao.getId().getIdCorrespondencia() ));
			revisao.setDatHorRevisao(LocalDateTime.now());
			revisao.setIdUsuarioRevisao(idUsuario);
		}
		
		return em.merge(revisao);
		
	}
	
	@Override
	public void delete( CorrespondenciaRevisao revisao ) {
		
		// em.remove accepts only an instance managed by this EntityManager, so the argument must
		// have been loaded or merged in the current persistence context.
		em.remove(revisao);
		
	}
	
	/**
	 * The next sequence is the current maximum plus one. Sequences 1 and 2 give 3. When there are
	 * no revisions, MAX is null and the result is 1.
	 */
	public Integer getNextId( Integer idEmpresa, Integer idCorrespondencia ) {
		
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.sequencia) ");
		sqlMax.append(" FROM CorrespondenciaRevisao crr ");
		sqlMax.append(" WHERE crr.id.idEmpresa = :idEmpresa "); 
		sqlMax.append("   AND crr.id.idCorrespondencia = :idCorrespondencia ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa",  idEmpresa);
		qryMax.setParameter("idCorrespondencia", idCorrespondencia);
		
		Integer lastId = null;
		try {
			
			lastId = (Integer) qryMax.getSingleResult();
			
		}catch(NoResultException nreExc) {
			lastId = null;
		}
		
		return (lastId == null ? 1 : ++lastId);
		
	}
	
}
