/*
 * Data access for the action plans of an obligation's postings, keyed by company, obligation,
 * posting sequence and plan sequence. Both reads LEFT JOIN FETCH the responsavel, so plans without
 * one are still returned. savePlanoAcao treats a null sequencia as a new plan, numbers it through
 * getNextId from the current maximum, stamps the insert or update audit fields and merges.
 * deleteByObrigacao removes plans in bulk for one posting or for the whole obligation.
 */
package br.com.galmetec.gesconsys.business.dao.obrigacao;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoPlanoAcaoPK;

import java.time.LocalDateTime;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ObrigacaoPlanoAcaoDAO extends SimpleJpaRepository<ObrigacaoPlanoAcao, ObrigacaoPlanoAcaoPK> {

	/**
	 * Same EntityManager given to the superclass, used for the JPQL queries and merge.
	 */
	private EntityManager em;
	
	public ObrigacaoPlanoAcaoDAO(EntityManager entityManager) {
		super(ObrigacaoPlanoAcao.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * The plans of one posting of an obligation. Rows are ordered by plan date, then posting, then
	 * sequence.
	 */
	public List<ObrigacaoPlanoAcao> findPlanos(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		StringBuilder sqlHist = new StringBuilder();
		sqlHist.append(" FROM ObrigacaoPlanoAcao pla ");
		sqlHist.append("   LEFT JOIN FETCH pla.responsavel AS resp ");
		sqlHist.append(" WHERE pla.id.idEmpresa = :idEmpresa ");
		sqlHist.append("   AND pla.id.idObrigacao = :idObrigacao ");
		sqlHist.append("   AND pla.id.seqLancamento = :seqLcto ");
		// Every row shares the filtered seqLancamento, so in practice sequencia breaks ties
		// between plans on the same date.
		sqlHist.append(" ORDER BY pla.datPlano, pla.id.seqLancamento, pla.id.sequencia");

		Query qryPlanos = this.em.createQuery(sqlHist.toString());
		qryPlanos.setParameter("idEmpresa", idEmpresa);
		qryPlanos.setParameter("idObrigacao", idObrigacao);
		qryPlanos.setParameter("seqLcto", seqLancamento);
		return qryPlanos.getResultList();
	}

	/**
	 * Fetches one plan by its full key together with its responsavel, or null when absent.
	 */
	public ObrigacaoPlanoAcao getById(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento, Integer seqPlano) {
		StringBuilder sqlHist = new StringBuilder();
		sqlHist.append(" FROM ObrigacaoPlanoAcao pla ");
		sqlHist.append("   LEFT JOIN FETCH pla.responsavel AS resp ");
		sqlHist.append(" WHERE pla.id.idEmpresa = :idEmpresa ");
		sqlHist.append("   AND pla.id.idObrigacao = :idObrigacao ");
		sqlHist.append("   AND pla.id.seqLancamento = :seqLcto ");
		sqlHist.append("   AND pla.id.sequencia = :seqPlano ");

		Query qryPlanos = this.em.createQuery(sqlHist.toString());
		qryPlanos.setParameter("idEmpresa", idEmpresa);
		qryPlanos.setParameter("idObrigacao", idObrigacao);
		qryPlanos.setParameter("seqLcto", seqLancamento);
		qryPlanos.setParameter("seqPlano", seqPlano);
		
		try {
			return (ObrigacaoPlanoAcao) qryPlanos.getSingleResult();
		}catch(NoResultException norExc) {
			return null;
		}
	}

	/**
	 * getId() must be non-null, because the key object is read and filled in place.
	 */
	public ObrigacaoPlanoAcao savePlanoAcao(ObrigacaoPlanoAcao planoAcao, Integer idUsuario) {
		// A null sequencia marks a new plan. With plans 1 and 2 existing it gets 3 and the insert
		// audit fields; otherwise only the update fields are stamped.
		if(planoAcao.getId().getSequencia() == null) {
			planoAcao.getId().setSequencia(getNextId(
					planoAcao.getId().getIdEmpresa(),
					planoAcao.getId().getIdObrigacao(),
					planoAcao.getId().getSeqLancamento()));
			planoAcao.setDatHorCadastro(LocalDateTime.now());
			planoAcao.setIdUsuarioIns(idUsuario);
		}else {
			planoAcao.setDatHorAlteracao(LocalDateTime.now());
			planoAcao.setIdUsuarioUpd(idUsuario);
		}
		// merge returns the managed copy, and callers should use it rather than the argument.
		return em.merge(planoAcao);
	}

	private Integer getNextId(Integer idEmpresa, Integer idObrigacao, Integer seqLcto) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.sequencia)            ");
		sqlMax.append(" FROM ObrigacaoPlanoAcao anx         ");
		sqlMax.append(" WHERE id.idEmpresa = :idEmpresa     ");
		sqlMax.append("   AND id.idObrigacao = :idObrigacao ");
		sqlMax.append("   AND id.seqLancamento = :seqLcto   ");
		
		Query qryMax = this.em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idObrigacao", idObrigacao);
		qryMax.setParameter("seqLcto", seqLcto);
		
		Integer lastId = null;
		try{
			lastId = (Integer) qryMax.getSingleResult();
		}catch(NoResultException nreExc) {
			lastId = null;
		}
		// MAX yields null when the posting has no plans, giving 1; a maximum of 5 gives 6.
		return (lastId == null) ? 1 : ++lastId;
	}

	/**
	 * Bulk delete of the action plans of one lancamento, or of every lancamento of the obligation
	 * when seqLancamento is null. Returns the number of rows removed.
	 */
	public int deleteByObrigacao(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		StringBuilder sqlDel = new StringBuilder();
		sqlDel.append(" DELETE FROM ObrigacaoPlanoAcao ");
		sqlDel.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDel.append("   AND id.idObrigacao = :idObrigacao ");
		// The optional clause and its parameter stay paired so the parameter is only set when the
		// query declares it.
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
