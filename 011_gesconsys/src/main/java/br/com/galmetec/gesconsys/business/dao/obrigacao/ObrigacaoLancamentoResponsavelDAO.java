/*
 * Data access for the approval responsibles of one posting of an obligation, keyed by company,
 * obligation, posting sequence and responsible sequence. Generic CRUD comes from
 * SimpleJpaRepository, and hand-written JPQL runs through the same EntityManager for lookups,
 * sequence numbering and bulk updates and deletes. The approval state changes set status, user and
 * timestamp fields on the given entity and merge it, so callers should keep the returned managed
 * instance. Bulk JPQL statements change rows directly and do not update entities already loaded in
 * the persistence context.
 */
package br.com.galmetec.gesconsys.business.dao.obrigacao;

import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoResponsavel;

import java.time.LocalDateTime;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ObrigacaoLancamentoResponsavelDAO extends SimpleJpaRepository<ObrigacaoLancamentoResponsavel, Integer> {

	/**
	 * Same EntityManager handed to the superclass, kept here for the custom queries.
	 */
	private EntityManager em;
	
	public ObrigacaoLancamentoResponsavelDAO(EntityManager entityManager) {
		super(ObrigacaoLancamentoResponsavel.class, entityManager);
		this.em = entityManager;
	}
	
	/**
	 * The inner JOIN FETCH drops entries with no responsavel, unlike the LEFT JOIN in
	 * getNextAprovador. The list is ordered by ordem and is empty when nothing matches.
	 */
	public List<ObrigacaoLancamentoResponsavel> findResponsaveis(Integer idObrigacao, Integer idEmpresa, Integer seqLancamento) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM ObrigacaoLancamentoResponsavel resp ");
		sqlId.append("   JOIN FETCH resp.responsavel AS user ");
		sqlId.append(" WHERE resp.id.idEmpresa = :idEmpresa ");
		sqlId.append("  AND resp.id.idObrigacao = :idObrigacao ");
		sqlId.append("  AND resp.id.seqLancamento = :seqLancamento ");
		sqlId.append(" ORDER BY resp.ordem ");
		
		Query qryId = this.em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idObrigacao", idObrigacao);
		qryId.setParameter("seqLancamento", seqLancamento);
		return qryId.getResultList();
	}
	
	/**
	 * Computes the next responsible sequence within one posting from the current maximum.
	 */
	public Integer getNextResponsavel(Integer idObrigacao, Integer idEmpresa, Integer seqLancamento) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(rsp.id.seqResponsavel)");
		sqlMax.append(" FROM ObrigacaoLancamentoResponsavel rsp ");
		sqlMax.append(" WHERE rsp.id.idObrigacao = :idObrigacao ");
		sqlMax.append("   AND rsp.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND rsp.id.seqLancamento = :seqLancamento ");
		
		Query qryMax = this.em.createQuery(sqlMax.toString());
		qryMax.setParameter("idObrigacao", idObrigacao);
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("seqLancamento", seqLancamento);
		
		Integer lastResp = null;
		try{
			// MAX is an aggregate, so the query yields one row whose value is null when the
			// posting has no entries; the catch handles the no-row case the same way.
			lastResp =(Integer) qryMax.getSingleResult();
		}catch(NoResultException nreExc) {
			lastResp = null;
		}
		// No entries gives 1; a maximum of 3 gives 4.
		return (lastResp == null) ? 1 : ++lastResp;
	}

	/**
	 * em.remove needs a managed instance, since JPA rejects a detached entity. The flush sends the
	 * DELETE now, so constraint errors surface in this call.
	 */
	public void deleteResponsavel(ObrigacaoLancamentoResponsavel responsavel) {
		this.em.remove(responsavel);
		this.em.flush();
	}

	/**
	 * Looks up one entry by its full composite key and returns null when no row matches.
	 */
	public ObrigacaoLancamentoResponsavel getResponsavelBySeq(Integer idObrigacao, Integer idEmpresa, Integer seqResponsavel, Integer seqLancamento) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM ObrigacaoLancamentoResponsavel corRsp ");
		sqlId.append(" WHERE corRsp.id.idObrigacao = :idObrigacao ");
		sqlId.append("   AND corRsp.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND corRsp.id.seqResponsavel = :seqRespo ");
		sqlId.append("   AND corRsp.id.seqLancamento = :seqLancamento ");
		
		Query qryId = this.em.createQuery(sqlId.toString());
		qryId.setParameter("idObrigacao", idObrigacao);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("seqRespo", seqResponsavel);
		qryId.setParameter("seqLancamento", seqLancamento);
		
		try {
			return (ObrigacaoLancamentoResponsavel) qryId.getSingleResult();
		}catch(NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Removes one entry by key with a bulk delete and returns 0 or 1. Unlike getResponsavelBySeq,
	 * idEmpresa comes first here. A managed copy of the row stays in the persistence context.
	 */
	public int deleteResponsavel(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento, Integer seqResponsavel) {
		StringBuilder sqlDelGrp = new StringBuilder();
		sqlDelGrp.append(" DELETE FROM ObrigacaoLancamentoResponsavel ");
		sqlDelGrp.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelGrp.append("   AND id.idObrigacao = :idObrigacao ");
		sqlDelGrp.append("   AND id.seqLancamento = :seqLancamento ");
		sqlDelGrp.append("   AND id.seqResponsavel = :seqResponsavel ");
		
		Query qryDelGrp = this.em.createQuery(sqlDelGrp.toString());
		qryDelGrp.setParameter("idEmpresa", idEmpresa);
		qryDelGrp.setParameter("idObrigacao", idObrigacao);
		qryDelGrp.setParameter("seqLancamento", seqLancamento);
		qryDelGrp.setParameter("seqResponsavel", seqResponsavel);
		int rowsDel = qryDelGrp.executeUpdate();
		this.em.flush();
		return rowsDel;
	}

	/**
	 * Resets the entry to PENDENTE and clears the approval time and user. The reprovacao fields
	 * are left as they are.
	 */
	public ObrigacaoLancamentoResponsavel cancelarAprovacao(ObrigacaoLancamentoResponsavel responsavel) {
		responsavel.setDatHorAprovacao(null);
		responsavel.setIdUsuarioAprovacao(null);
		responsavel.setStatus(TipoStatusResponsavel.PENDENTE.getCode());
		return this.em.merge(responsavel);
	}

	/**
	 * The timestamp is the server's local time. The reprovacao fields are not touched.
	 */
	public ObrigacaoLancamentoResponsavel aprovar(ObrigacaoLancamentoResponsavel responsavel, Integer idUsuario) {
		responsavel.setDatHorAprovacao(LocalDateTime.now());
		responsavel.setIdUsuarioAprovacao(idUsuario);
		responsavel.setStatus(TipoStatusResponsavel.APROVADO.getCode());
		return this.em.merge(responsavel);
	}

	/**
	 * Status is always set to REPROVADO along with the reprovacao time and user. The approval
	 * fields are left as they are.
	 */
	public ObrigacaoLancamentoResponsavel reprovar(ObrigacaoLancamentoResponsavel responsavel, Integer status, Integer idUsuario) {
		responsavel.setDatHorReprovacao(LocalDateTime.now());
		responsavel.setIdUsuarioReprovacao(idUsuario);
		responsavel.setStatus(TipoStatusResponsavel.REPROVADO.getCode());
		return this.em.merge(responsavel);
	}

	/**
	 * Same filter as findResponsaveis but without ORDER BY, so row order is left to the database.
	 */
	public List<ObrigacaoLancamentoResponsavel> findResponsaveisLancamentoByObrigacao(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM ObrigacaoLancamentoResponsavel resp ");
		sqlId.append("   JOIN FETCH resp.responsavel AS user ");
		sqlId.append(" WHERE resp.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND resp.id.idObrigacao = :idObrigacao ");
		sqlId.append("   AND resp.id.seqLancamento = :seqLancamento ");
		
		Query qryId = this.em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idObrigacao", idObrigacao);
		qryId.setParameter("seqLancamento", seqLancamento);
		
		return qryId.getResultList();
	}

	/**
	 * Returns the PENDENTE entry with the lowest ordem for the posting, or null when none is
	 * pending. The LEFT JOIN keeps pending entries that have no responsavel.
	 */
	public ObrigacaoLancamentoResponsavel getNextAprovador(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		StringBuilder updStat = new StringBuilder();
		updStat.append(" FROM ObrigacaoLancamentoResponsavel obr ");
		updStat.append("   LEFT JOIN FETCH obr.responsavel AS resp");
		updStat.append(" WHERE obr.id.idEmpresa = :idEmpresa      ");
		updStat.append("   AND obr.id.idObrigacao = :idObrigacao ");
		updStat.append("   AND obr.id.seqLancamento = :seqLancamento ");
		updStat.append("   AND obr.status = :statusPendente ");
		updStat.append(" ORDER BY obr.ordem ");
		
		Query qryResp = em.createQuery(updStat.toString());
		qryResp.setParameter("statusPendente", TipoStatusResponsavel.PENDENTE.getCode());
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idObrigacao", idObrigacao);
		qryResp.setParameter("seqLancamento", seqLancamento);
		
		// All pending rows are loaded and only the head is used. With ordem 1 approved and ordem 2
		// and 3 pending, the entry with ordem 2 is returned.
		List<ObrigacaoLancamentoResponsavel> responsaveis = qryResp.getResultList();
		if(responsaveis != null && !responsaveis.isEmpty()) {
			return responsaveis.get(0);
		}
		return null;
	}

	/**
	 * Turns every APROVADO entry of the obligation into REPROVADO across all of its postings,
	 * since there is no seqLancamento filter. Only idUsuarioReprovacao is set, and the reprovacao
	 * timestamp and approval fields are not touched. Returns the number of rows changed, and
	 * idObrigacao comes before idEmpresa in the parameters.
	 */
	public int reprovarResponsaveis(Integer idObrigacao, Integer idEmpresa, Integer idUsuario) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoLancamentoResponsavel SET ");
		sqlUpd.append("    idUsuarioReprovacao = :idUsuario ");
		sqlUpd.append("   ,status = :statusNovo ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idObrigacao = :idObrigacao ");
		sqlUpd.append("   AND status = :statusAtual ");
		
		Query qryUpd = this.em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idUsuario", idUsuario);
		qryUpd.setParameter("statusNovo", TipoStatusResponsavel.REPROVADO.getCode());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idObrigacao", idObrigacao);
		qryUpd.setParameter("statusAtual", TipoStatusResponsavel.APROVADO.getCode());
		
		int rowsUpd = qryUpd.executeUpdate();
		this.em.flush();
		return rowsUpd;
	}

	/**
	 * Bulk delete of the responsibles of one lancamento, or of every lancamento of the obligation
	 * when seqLancamento is null. Returns the number of rows removed.
	 */
	public int deleteByObrigacao(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		StringBuilder sqlDel = new StringBuilder();
		sqlDel.append(" DELETE FROM ObrigacaoLancamentoResponsavel ");
		sqlDel.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDel.append("   AND id.idObrigacao = :idObrigacao ");
		// The clause and its parameter must be added under the same condition, because setting a
		// parameter the query does not declare throws IllegalArgumentException. No flush follows,
		// unlike the keyed deleteResponsavel.
		if (seqLancamento != null) {
			sqlDel.append("   AND id.seqLancamento = :seqLancamento ");
		}
		Query qryDel = this.em.createQuery(sqlDel.toString());
		qryDel.setParameter("idEmpresa", idEmpresa);
		qryDel.setParameter("idObrigacao", idObrigacao);
		if (seqLancamento != null) {
			qryDel.setParameter("seqLancamento", seqLancamento);
		}
		return qryDel.executeUpdate();
	}
}
