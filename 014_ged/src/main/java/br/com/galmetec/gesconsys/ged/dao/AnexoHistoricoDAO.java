/*
 * Stores the history entries of an attachment, keyed by company, attachment and a sequence number
 * per attachment. save assigns the next sequence from getNextSeq and stamps the entry time only
 * when the key has no sequence yet, so an entry whose sequence is already set is merged as an
 * update and keeps its timestamp. Listings return the newest entries first.
 */
package br.com.galmetec.gesconsys.ged.dao;

import br.com.galmetec.gesconsys.ged.beans.AnexoHistorico;
import br.com.galmetec.gesconsys.ged.beans.AnexoHistoricoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class AnexoHistoricoDAO extends SimpleJpaRepository<AnexoHistorico, AnexoHistoricoPK> {

	private EntityManager em;
	
	public AnexoHistoricoDAO(EntityManager entityManager) {
		super(AnexoHistorico.class, entityManager);
		em = entityManager;
	}
	
	/**
	 * Returns null rather than throwing when no entry matches all three key parts.
	 */
	public AnexoHistorico getById(final Integer idEmpresa, final Integer idAnexo, final Integer seqAprovacao) {
		
		StringBuilder sqlId = new StringBuilder();
		sqlId.append( " FROM AnexoHistorico apv ");
		sqlId.append( " WHERE apv.id.idEmpresa = :idEmpresa ");
		sqlId.append( "   AND apv.id.idAnexo = :idAnexo ");
		sqlId.append( "   AND apv.id.sequencia = :seqAprovacao ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idAnexo", idAnexo);
		qryId.setParameter("seqAprovacao", seqAprovacao);
		
		try {
			return (AnexoHistorico) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public List<AnexoHistorico> findAllByAnexo(final Integer idEmpresa, final Integer idAnexo) {
		
		StringBuilder sqlFnd = new StringBuilder();
		sqlFnd.append(" FROM AnexoHistorico hist ");
		// The left fetch join loads the user with each entry in the same query and keeps entries
		// that have no user.
		sqlFnd.append(" LEFT JOIN FETCH hist.usuario AS usr ");
		sqlFnd.append(" WHERE hist.id.idEmpresa = :idEmpresa ");
		sqlFnd.append("   AND hist.id.idAnexo = :idAnexo ");
		sqlFnd.append(" ORDER BY hist.id.sequencia DESC ");

		Query qryFnd = em.createQuery(sqlFnd.toString());
		qryFnd.setParameter("idEmpresa", idEmpresa);
		qryFnd.setParameter("idAnexo", idAnexo);
		
		return qryFnd.getResultList();
	}
	
	public AnexoHistorico save(AnexoHistorico hist, Integer idUsuario) {
		
		// A null sequence marks a new entry: with entries 1 to 3 stored, it becomes 4 and gets the
		// current time.
		if (hist.getId().getSequencia() == null) {
			hist.getId().setSequencia(getNextSeq(hist.getId().getIdEmpresa(), hist.getId().getIdAnexo()));
			hist.setDatHorHistorico(LocalDateTime.now());
		}
		
		hist = em.merge(hist);
		
		return hist;
	}
	
	@Override
	public void delete(AnexoHistorico lcto) {
		// remove only accepts a managed entity, so a detached entry must be loaded or merged
		// first, or JPA throws IllegalArgumentException.
		em.remove(lcto);
	}

	public Integer getNextSeq(final Integer idEmpresa, final Integer idAnexo) {

		final StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append( " SELECT MAX(apv.id.sequencia) ");
		sqlLcto.append( " FROM AnexoHistorico apv ");
		sqlLcto.append( " WHERE apv.id.idEmpresa = :idEmpresa ");
		sqlLcto.append( "   AND apv.id.idAnexo = :idAnexo ");
		
		final Query qryLcto = em.createQuery(sqlLcto.toString());
		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idAnexo", idAnexo);

		Integer lastArq = null;
		try {
			lastArq = (Integer) qryLcto.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}
		
		// MAX over no rows yields null rather than no result, so the first entry gets 1; otherwise
		// the next value is the maximum plus one, e.g. 7 gives 8.
		return lastArq == null ? 1 : ++lastArq;
	}
}
