/*
 * Manages the numbered revisions of a pleito, keyed by pleito, company and revision number.
 * Callers can read the highest number or the next number to assign, save or bulk-update revisions,
 * and list them with optional external-only filtering and descending order. deleteRevisoes first
 * clears the revision fields on the pleito and then bulk-deletes all of its revisions.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleitoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PleitoRevisaoDAO extends SimpleJpaRepository<RevisaoPleito, RevisaoPleitoPK>  {

	private EntityManager em;

	public PleitoRevisaoDAO(EntityManager entityManager) {
		super(RevisaoPleito.class, entityManager);
		this.em = entityManager;
	}
	
	
	/**
	 * All three key parts must match. Null is returned when no revision exists.
	 */
	public RevisaoPleito getRevisaoById(Integer idPleito, Integer idEmpresa, Integer nroRevisao) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM RevisaoPleito rev ");
		sqlId.append(" WHERE rev.id.idPleito = :idPleito ");
		sqlId.append("   AND rev.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND rev.id.revisao = :nroRevisao ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idPleito", idPleito);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("nroRevisao", nroRevisao);
		
		try {
			return (RevisaoPleito) qryId.getSingleResult();
		}
		catch (NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * Creation fields are set when no creation timestamp exists yet, and update fields otherwise.
	 * The merged copy is not returned, so the argument stays unmanaged.
	 */
	public void saveRevisao(RevisaoPleito revisao, Integer idUsuario) {
		if (revisao.getDatHorCadastro() == null) {
			revisao.setDatHorCadastro(LocalDateTime.now());
			revisao.setIdUsuarioIns(idUsuario);
		}
		else {
			revisao.setDatHorAlteracao(LocalDateTime.now());
			revisao.setIdUsuarioUpd(idUsuario);
		}
		
		em.merge(revisao);
	}
	
	
	/**
	 * Takes (idPleito, idEmpresa), which is the opposite order from getNextRevisao. MAX over no
	 * rows gives null, so null means the pleito has no revisions.
	 */
	public Integer getLastNroRevisaoPleito(Integer idPleito, Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(rpl.id.revisao) ");
		sqlMax.append(" FROM RevisaoPleito rpl ");
		sqlMax.append(" WHERE rpl.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND rpl.id.idPleito = :idPleito ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idPleito", idPleito);
				
		try {
			return (Integer) qryMax.getSingleResult();
		} catch (NoResultException norExc) {
			return null;
		}
	}
	
	
	/**
	 * With acessoExterno true, only revisions whose externo equals the character 'S' are kept.
	 * Revisions are sorted by number, ascending unless orderDesc is true. Null flags count as
	 * false.
	 */
	public List<RevisaoPleito> findRevisoes(Integer idPleito, Integer idEmpresa, Boolean orderDesc, Boolean acessoExterno) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM RevisaoPleito rvp ");
		sqlFind.append(" WHERE rvp.id.idPleito = :idPleito ");
		sqlFind.append("   AND rvp.id.idEmpresa = :idEmpresa ");
		
		if (acessoExterno != null && acessoExterno)
			sqlFind.append(" AND rvp.externo = :externo ");
		
		sqlFind.append(" ORDER BY rvp.id.revisao  ");
		
		if (orderDesc != null && orderDesc)
			sqlFind.append(" DESC ");
		
		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idPleito", idPleito);
		qryFind.setParameter("idEmpresa", idEmpresa);
		
		if (acessoExterno != null && acessoExterno)
			qryFind.setParameter("externo", 'S');
		
		return qryFind.getResultList();
	}


	/**
	 * Only descricao and externo are changed, matched by the full composite key. Audit fields are
	 * left alone. The bulk update skips managed entities, so a loaded RevisaoPleito may still hold
	 * the old values. It returns the number of rows updated, which is 0 or 1.
	 */
	public int updateRevisao(RevisaoPleito revisao, Integer idUsuario) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE RevisaoPleito SET ");
		sqlUpd.append("   descricao = :descricao ");
		sqlUpd.append("  ,externo = :externo ");
		sqlUpd.append(" WHERE id.idPleito = :idPleito ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.revisao = :revisao ");

		Query qryUpd = em.createQuery(sqlUpd.toString());

		qryUpd.setParameter("descricao", revisao.getDescricao());
		qryUpd.setParameter("externo", revisao.getExterno());
		qryUpd.setParameter("idPleito", revisao.getId().getIdPleito());
		qryUpd.setParameter("idEmpresa", revisao.getId().getIdEmpresa());
		qryUpd.setParameter("revisao", revisao.getId().getRevisao());

		int rowsUpd = qryUpd.executeUpdate();
		// Flushing sends any pending changes in the current persistence context to the database
		// right away.
		em.flush();

		return rowsUpd;
	}


	public void deleteRevisao(RevisaoPleito revisao) {
		em.remove(revisao);
	}


	/**
	 * The pleito's approved, budgeted and current revision fields are nulled first, so it no
	 * longer names any revision that is about to be deleted. Only the count of deleted revisions
	 * is returned, not the pleito update count.
	 */
	public Integer deleteRevisoes(Integer idEmpresa, Integer idPleito) {

		StringBuilder sqlUpdRev = new StringBuilder();
		sqlUpdRev.append(" UPDATE Pleito SET ");
		sqlUpdRev.append("   revisaoAprovada = null ");
		sqlUpdRev.append("  ,revisaoOrcada = null ");
		sqlUpdRev.append("  ,revisaoAtual = null ");
		sqlUpdRev.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpdRev.append("   AND id.idPleito = :idPleito ");

		Query qryUpdRev = em.createQuery(sqlUpdRev.toString());
		qryUpdRev.setParameter("idEmpresa", idEmpresa);
		qryUpdRev.setParameter("idPleito", idPleito);

		qryUpdRev.executeUpdate();

		StringBuilder sqlDelete = new StringBuilder();
		sqlDelete.append(" DELETE FROM RevisaoPleito ");
		sqlDelete.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelete.append("   AND id.idPleito = :idPleito ");

		Query qryDelete = em.createQuery(sqlDelete.toString());
		qryDelete.setParameter("idEmpresa", idEmpresa);
		qryDelete.setParameter("idPleito", idPleito);

		return qryDelete.executeUpdate();
	}


	/**
	 * Takes (idEmpresa, idPleito). It returns 1 when the pleito has no revisions, otherwise the
	 * maximum plus one. For example, revisions 0, 1 and 3 give 4.
	 */
	public Integer getNextRevisao(Integer idEmpresa, Integer idPleito) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(rvp.id.revisao)");
		sqlMax.append(" FROM RevisaoPleito rvp ");
		sqlMax.append(" WHERE rvp.id.idPleito = :idPleito ");
		sqlMax.append("   AND rvp.id.idEmpresa = :idEmpresa ");

		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idPleito", idPleito);
		qryMax.setParameter("idEmpresa", idEmpresa);

		Integer lastRev = null;
		try {
			lastRev = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastRev = null;
		}

		return (lastRev == null ? 1 : (lastRev += 1));
	}
}
