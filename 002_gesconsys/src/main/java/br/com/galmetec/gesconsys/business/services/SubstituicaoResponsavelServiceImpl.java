/*
 * Moves a company's records from one responsible user to another in three passes: correspondences
 * in the concluded statuses, active contractual obligations, and in-progress obligation entries. A
 * read-only preview returns the same three counts. Each pass reads candidate IDs once, splits them
 * into batches of 200 and runs each batch in its own transaction, which re-selects the IDs that
 * still match before updating them. Obligation IDs from the header and entry passes are merged, so
 * each obligation gets one history record, written in later batches. An audit event and a log line
 * with the three totals end the run.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.shared.SubstituicaoResponsavelResumoVO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The class-level read-only transaction covers previa; substituir overrides it so that it can
 * commit batch by batch.
 */
@Service
@Transactional(readOnly = true)
public class SubstituicaoResponsavelServiceImpl implements SubstituicaoResponsavelService {

	private static final Logger logger = LoggerFactory.getLogger(SubstituicaoResponsavelServiceImpl.class);

	/** Quantidade de IDs processados por transação. */
	private static final int LOTE_SUBSTITUICAO = 200;

	/**
	 * Maximum length of the obligation history description; the correspondence description is not
	 * cut.
	 */
	private static final int LIMITE_HISTORICO_OBRIGACAO = 100;

	@Autowired private CorrespondenciaDAO correspondenciaDAO;
	@Autowired private ObrigacaoContratualDAO obrigacaoContratualDAO;
	@Autowired private ObrigacaoLancamentoDAO obrigacaoLancamentoDAO;
	@Autowired private SegurancaService segurancaService;
	@Autowired private CorrespondenciaService correspondenciaService;
	@Autowired private ObrigacaoService obrigacaoService;
	@Autowired private PlatformTransactionManager transactionManager;

	/**
	 * Returns null and short strings unchanged; a 130-character text with limit 100 comes back as
	 * its first 100 characters.
	 */
	private String truncar(String texto, int limite) {
	    if (texto != null && texto.length() > limite) {
	        return texto.substring(0, limite);
	    }
	    return texto;
	}

	/**
	 * These status lists are shared by previa and substituir, so the preview counts use the same
	 * filters the transfer applies.
	 */
	private List<Integer> statusCorrespondenciaConcluidos() {
		return List.of(
				TipoStatusCorrespondencia.PROTOCOLADO.getCode(),
				TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode(),
				TipoStatusCorrespondencia.ENCERRADO.getCode());
	}

	private List<Integer> statusObrigacaoAtiva() {
		return List.of(TipoStatusObrigacao.ATIVA.getCode());
	}

	private List<Integer> statusLancamentoEmAndamento() {
		return List.of(
				TipoStatusLancamentoObrigacao.PENDENTE.getCode(),
				TipoStatusLancamentoObrigacao.INTEGRADO.getCode());
	}

	/**
	 * Returns an empty summary instead of throwing when the company or origin ID is null.
	 */
	@Override
	public SubstituicaoResponsavelResumoVO previa(Integer idEmpresa, Integer idResponsavelOrigem) {
		var resumo = new SubstituicaoResponsavelResumoVO();
		if (idEmpresa == null || idResponsavelOrigem == null) {
			return resumo;
		}
		resumo.setQtdCorrespondencias(correspondenciaDAO.countByResponsavelResposta(
				idEmpresa, idResponsavelOrigem, statusCorrespondenciaConcluidos()));
		resumo.setQtdObrigacoesCabecalho(obrigacaoContratualDAO.countByResponsavelEntrega(
				idEmpresa, idResponsavelOrigem, statusObrigacaoAtiva()));
		resumo.setQtdLancamentos(obrigacaoLancamentoDAO.countByResponsavelEntrega(
				idEmpresa, idResponsavelOrigem, statusLancamentoEmAndamento()));
		return resumo;
	}

	/**
	 * NOT_SUPPORTED suspends any caller transaction, so each batch commits on its own. If a later
	 * batch throws, earlier batches stay committed, the exception propagates and no audit event is
	 * recorded.
	 */
	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public SubstituicaoResponsavelResumoVO substituir(
			Integer idEmpresa, Integer idResponsavelOrigem, Integer idResponsavelDestino, Integer idUsuarioExec)
			throws BusinessException {

		if (idEmpresa == null || idResponsavelOrigem == null || idResponsavelDestino == null) {
			throw new BusinessException("Informe a empresa, o responsável de origem e o responsável de destino.");
		}
		if (idResponsavelOrigem.equals(idResponsavelDestino)) {
			throw new BusinessException("O responsável de origem e o de destino devem ser diferentes.");
		}

		var txTemplate = new TransactionTemplate(transactionManager);
		var resumo = new SubstituicaoResponsavelResumoVO();

		// The users are looked up only to build the history texts; a user that is not found falls
		// back to its numeric ID, so ID 42 appears as "42".
		var usuarioOrigem = segurancaService.getUsuarioById(idResponsavelOrigem);
		var usuarioDestino = segurancaService.getUsuarioById(idResponsavelDestino);
		var nomeOrigem = usuarioOrigem != null ? usuarioOrigem.getNome() : String.valueOf(idResponsavelOrigem);
		var nomeDestino = usuarioDestino != null ? usuarioDestino.getNome() : String.valueOf(idResponsavelDestino);
		var descCorresp = String.format("Responsável resposta alterado: '%s' - %s", nomeOrigem, nomeDestino);
		var descObrig = truncar(String.format("Responsável entrega alterado: '%s' - %s", nomeOrigem, nomeDestino),
				LIMITE_HISTORICO_OBRIGACAO);

		/* Uma transação por lote. CADA lote recolhe seus próprios IDs dentro da
		 * TX (não reusa a lista lida antes): registros que já não atendem ao
		 * filtro não são atualizados nem geram histórico. Assim total E histórico
		 * saem do mesmo conjunto efetivamente transferido. */
		var statusCorrespConcluidos = statusCorrespondenciaConcluidos();
		var idsCorresp = correspondenciaDAO.findIdsByResponsavelResposta(
				idEmpresa, idResponsavelOrigem, statusCorrespConcluidos);
		long totalCorresp = 0;
		// Walks the ID list in fixed windows; 450 IDs give batches 0–199, 200–399 and 400–449.
		for (int inicio = 0; inicio < idsCorresp.size(); inicio += LOTE_SUBSTITUICAO) {
			int fim = Math.min(inicio + LOTE_SUBSTITUICAO, idsCorresp.size());
			// Copies the window so the lambda holds an immutable list rather than a view backed by
			// the outer list.
			var lote = List.copyOf(idsCorresp.subList(inicio, fim));
			Integer atualizados = txTemplate.execute(status -> {
				// Re-reads, inside the transaction, only the IDs of this batch that still match
				// the origin and status filter, so records changed since the first read are
				// skipped.
				var alvos = correspondenciaDAO.findIdsByResponsavelResposta(idEmpresa, idResponsavelOrigem,
						statusCorrespConcluidos, lote);
				if (alvos.isEmpty()) {
					return 0;
				}
				// The total uses the row count returned by the update, while history is written
				// once for each re-selected ID.
				int rows = correspondenciaDAO.substituirResponsavelResposta(idEmpresa, alvos, idResponsavelOrigem,
						idResponsavelDestino, idUsuarioExec, statusCorrespConcluidos);
				for (var idCorresp : alvos) {
					correspondenciaService.criarHistorico(idEmpresa, idCorresp, descCorresp, null, idUsuarioExec);
				}
				return rows;
			});
			// A null result from execute counts as zero.
			totalCorresp += atualizados != null ? atualizados : 0;
		}
		resumo.setQtdCorrespondencias(totalCorresp);

		var statusAtiva = statusObrigacaoAtiva();
		var idsObrig = obrigacaoContratualDAO.findIdsByResponsavelEntrega(idEmpresa, idResponsavelOrigem, statusAtiva);
		// Deduplicates obligation IDs found by both the header and entry passes and keeps the
		// order in which they were first seen. If obligation 7 is updated in both passes, it still
		// gets only one history record.
		var idsObrigHistorico = new LinkedHashSet<Integer>();
		long totalObrig = 0;
		for (int inicio = 0; inicio < idsObrig.size(); inicio += LOTE_SUBSTITUICAO) {
			int fim = Math.min(inicio + LOTE_SUBSTITUICAO, idsObrig.size());
			var lote = List.copyOf(idsObrig.subList(inicio, fim));
			// The lambda cannot assign a local variable, so it hands the re-selected IDs out
			// through this list, which is created fresh for each batch.
			var alvos = new ArrayList<Integer>();
			Integer atualizados = txTemplate.execute(status -> {
				var pendentes = obrigacaoContratualDAO.findIdsByResponsavelEntrega(idEmpresa, idResponsavelOrigem,
						statusAtiva, lote);
				if (pendentes.isEmpty()) {
					return 0;
				}
				// Filled inside the transaction but read only after execute returns. A rolled-back
				// batch throws out of execute before idsObrigHistorico.addAll, so it adds nothing.
				alvos.addAll(pendentes);
				return obrigacaoContratualDAO.substituirResponsavelEntrega(idEmpresa, pendentes, idResponsavelOrigem,
						idResponsavelDestino, idUsuarioExec, statusAtiva);
			});
			idsObrigHistorico.addAll(alvos);
			totalObrig += atualizados != null ? atualizados : 0;
		}
		resumo.setQtdObrigacoesCabecalho(totalObrig);

		var statusLcto = statusLancamentoEmAndamento();
		// This pass selects obligation IDs whose entries match the origin user and status filter,
		// not the entry IDs themselves, and it updates by those obligation IDs.
		var idsObrigLcto = obrigacaoLancamentoDAO.findObrigacaoIdsByResponsavelEntrega(idEmpresa, idResponsavelOrigem,
				statusLcto);
		long totalLcto = 0;
		for (int inicio = 0; inicio < idsObrigLcto.size(); inicio += LOTE_SUBSTITUICAO) {
			int fim = Math.min(inicio + LOTE_SUBSTITUICAO, idsObrigLcto.size());
			var lote = List.copyOf(idsObrigLcto.subList(inicio, fim));
			var alvos = new ArrayList<Integer>();
			Integer atualizados = txTemplate.execute(status -> {
				var pendentes = obrigacaoLancamentoDAO.findObrigacaoIdsByResponsavelEntrega(idEmpresa,
						idResponsavelOrigem, statusLcto, lote);
				if (pendentes.isEmpty()) {
					return 0;
				}
				alvos.addAll(pendentes);
				// Unlike the header update, this call receives no executing-user ID.
				return obrigacaoLancamentoDAO.substituirResponsavelEntrega(idEmpresa, pendentes, idResponsavelOrigem,
						idResponsavelDestino, statusLcto);
			});
			idsObrigHistorico.addAll(alvos);
			totalLcto += atualizados != null ? atualizados : 0;
		}
		resumo.setQtdLancamentos(totalLcto);

		// History is written only after all three passes have finished, in its own batches. If one
		// of these batches fails, the transfers already committed stay in place without the
		// remaining history.
		var listaObrigHistorico = new ArrayList<>(idsObrigHistorico);
		for (int inicio = 0; inicio < listaObrigHistorico.size(); inicio += LOTE_SUBSTITUICAO) {
			int fim = Math.min(inicio + LOTE_SUBSTITUICAO, listaObrigHistorico.size());
			var lote = List.copyOf(listaObrigHistorico.subList(inicio, fim));
			txTemplate.executeWithoutResult(status -> {
				for (var idObrigacao : lote) {
					obrigacaoService.criarHistorico(idEmpresa, idObrigacao, descObrig, null, idUsuarioExec);
				}
			});
		}

		// The audit text reports the summed update counts, not the number of history records
		// written.
		var evento = String.format(
				"Substituição em lote de responsáveis: usuário %d -> %d. "
						+ "Correspondências (resposta): %d; Obrigações/cabeçalho (entrega): %d; "
						+ "Lançamentos (entrega): %d.",
				idResponsavelOrigem, idResponsavelDestino, totalCorresp, totalObrig, totalLcto);
		// Recorded only after every batch above has completed without an exception.
		segurancaService.registraAuditoria(idEmpresa, evento, idUsuarioExec,
				TipoEventoAuditoria.EVENTO_REGRA_NEGOCIO.getCode(), null);
		logger.info(evento);
		return resumo;
	}
}
