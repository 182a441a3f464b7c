/*
 * Persists and reads the history entries of an obligation, keyed by company, obligation and a
 * per-obligation sequence. saveHistorico fills a missing sequence through getNextHistorico, stamps
 * the current time and merges. findHistoricos and its alias return the entries of one obligation,
 * newest first.
 */
package br.com.galmetec.gesconsys.business.dao.obrigacao;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoHistorico;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoHistoricoPK;

import java.time.LocalDateTime;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unchecked")
public class ObrigacaoHistoricoDAO extends SimpleJpaRepository<ObrigacaoHistorico, ObrigacaoHistoricoPK> {

	/**
	 * Shared with the inherited repository, so the hand-written JPQL runs in the same persistence
	 * context as the generic CRUD methods.
	 */
	private EntityManager em;

	public ObrigacaoHistoricoDAO(EntityManager entityManager) {
		super(ObrigacaoHistorico.class, entityManager);
		this.em = entityManager;
	}

	public	ObrigacaoHistorico	saveHistorico(ObrigacaoHistorico	historico)	{
		if (historico.getId().getSequencia() == null) {
			historico.getId().setSequencia(this.getNextHistorico(historico.getId().getIdObrigacao(), historico.getId().getIdEmpresa()));
		}
		// The timestamp is set on every save, updates of an existing sequence included, and it
		// drives the newest-first order of findHistoricos.
		historico.setDatHorHistorico(LocalDateTime.now());
		// merge returns the managed instance, which is what the caller gets back; the argument
		// itself is not the tracked object.
		return	em.merge(historico);
	}

	public List<ObrigacaoHistorico> findHistoricos(Integer idEmpresa, Integer idObrigacao)	{
		StringBuilder sqlHist = new StringBuilder();
		sqlHist.append(" FROM ObrigacaoHistorico hist ");
		// LEFT join, so entries without a user are still returned.
		sqlHist.append("   LEFT JOIN FETCH hist.usuario AS usr ");
		sqlHist.append(" WHERE hist.id.idEmpresa = :idEmpresa ");
		sqlHist.append("   AND hist.id.idObrigacao = :idObrigacao ");
		sqlHist.append(" ORDER BY hist.datHorHistorico DESC");
		Query   qryHist	=	em.createQuery(sqlHist.toString());
		qryHist.setParameter("idObrigacao", idObrigacao);
		qryHist.setParameter("idEmpresa", idEmpresa);
		return (List<ObrigacaoHistorico>) qryHist.getResultList();
	}	

	public Integer getNextHistorico(Integer idObrigacao, Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(arq.id.sequencia)");
		sqlMax.append(" FROM ObrigacaoHistorico arq ");
		sqlMax.append(" WHERE arq.id.idObrigacao = :idObrigacao ");
		sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idObrigacao", idObrigacao);
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastArq = null;
		try	{
			lastArq = (Integer)	qryMax.getSingleResult();
		}	catch (NoResultException nreExc)	{
			lastArq	=	null;
		}
		// MAX yields null when the obligation has no entries yet, which gives 1; otherwise it
		// gives the next number, e.g. a highest sequence of 4 gives 5.
		return (lastArq	== null) ?	1	:	++lastArq;
	}

	public List<ObrigacaoHistorico> findHistoricosByObrigacao(Integer idEmpresa, Integer idObrigacao) {
		return findHistoricos(idEmpresa, idObrigacao);
	}
}
