/*
 * Replaces one user with another as area responsible on an area's correspondences and contractual
 * obligations, filtered by the status lists built below, and records a history row per updated
 * record plus an audit entry. previa only counts what matches, using the same filters that
 * propagar uses for its initial id queries. propagar validates its input, builds one description
 * text, collects ids, and then runs them in chunks of LOTE_PROPAGACAO. Each chunk runs in its own
 * TransactionTemplate transaction that re-queries, updates, saves the histories, then flushes and
 * detaches them. Counts from committed chunks accumulate, and a runtime failure turns into a
 * partial audit entry and a BusinessException.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoHistorico;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.PropagacaoResponsavelAreaResumoVO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoHistoricoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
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
 * Implementacao do servico de propagacao de responsavel por area. Substitui o
 * responsavel de area anterior pelo novo nas correspondencias e obrigacoes
 * contratuais associadas.
 * <p>
 * O processamento e feito em lotes de 200 itens, cada lote em sua propria
 * transacao, controlada via {@link TransactionTemplate}. Se houver falha, os
 * lotes anteriores ja terao sido gravados e o processamento para com mensagem
 * de progresso parcial.
 * </p>
 * <p>
 * Para cada registro atualizado e gravado um historico descrevendo a
 * substituicao de responsavel (anterior e novo); ao final, o evento e
 * registrado na auditoria via {@link SegurancaService#registraAuditoria}.
 * </p>
 *
 * @see PropagacaoResponsavelAreaService
 * @see CorrespondenciaDAO#substituirResponsavelArea
 * @see ObrigacaoContratualDAO#substituirResponsavelArea
 */
@Service
@Transactional(readOnly = true)
public class PropagacaoResponsavelAreaServiceImpl implements PropagacaoResponsavelAreaService {

    private static final Logger logger = LoggerFactory.getLogger(PropagacaoResponsavelAreaServiceImpl.class);

    /** Quantidade de correspondencias/obrigacoes atualizadas por lote (uma transacao cada). */
    private static final int LOTE_PROPAGACAO = 200;

    /** Limite de caracteres do texto de descricao do historico de correspondencia. */
    static final int LIMITE_HISTORICO_CORRESPONDENCIA = 150;

    /** Limite de caracteres do texto de descricao do historico de obrigacao. */
    static final int LIMITE_HISTORICO_OBRIGACAO = 100;

    @Autowired
    private CorrespondenciaDAO correspondenciaDAO;

    @Autowired
    private ObrigacaoContratualDAO obrigacaoContratualDAO;

    @Autowired
    private CorrespondenciaHistoricoDAO correspondenciaHistoricoDAO;

    @Autowired
    private ObrigacaoHistoricoDAO obrigacaoHistoricoDAO;

    @Autowired
    private SegurancaService segurancaService;

    /**
     * Used only by desanexar, to flush and detach history entities inside each chunk transaction.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Feeds the TransactionTemplate in propagar, which opens its own per-chunk transactions
     * because that method runs with NOT_SUPPORTED.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /** Descricao mostrada quando o responsavel anterior e nulo. */
    private static final String SEM_RESPONSAVEL = "(sem responsável)";

    /** Status de correspondencias considerados concluidos. */
    private List<Integer> statusCorrespondenciaConcluidos() {
        // Passed unchanged as the status filter to the count, id and update queries for
        // correspondences, so the preview and the propagation select by the same three codes.
        return List.of(
                TipoStatusCorrespondencia.PROTOCOLADO.getCode(),
                TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode(),
                TipoStatusCorrespondencia.ENCERRADO.getCode());
    }

    /** Status de obrigacoes consideradas ativas. */
    private List<Integer> statusObrigacaoAtiva() {
        // Single-code filter used the same way for obligations in previa and propagar.
        return List.of(TipoStatusObrigacao.ATIVA.getCode());
    }

    /** {@inheritDoc} */
    @Override
    public PropagacaoResponsavelAreaResumoVO previa(Integer idEmpresa, Integer idArea, Integer idResponsavelAnterior) {
        final PropagacaoResponsavelAreaResumoVO resumo = new PropagacaoResponsavelAreaResumoVO();
        // Without company or area, no query runs and the summary goes back with its counts never
        // set. A null idResponsavelAnterior is allowed and passed through, so the DAO decides what
        // a null previous responsible matches.
        if (idEmpresa == null || idArea == null) {
            return resumo;
        }
        // Same filter as propagar's first id query, but records can change between preview and
        // propagation, so the later totals may differ.
        resumo.setQtdCorrespondencias(
                correspondenciaDAO.countByAreaEResponsavelArea(
                        idEmpresa, idArea, idResponsavelAnterior,
                        statusCorrespondenciaConcluidos()));
        resumo.setQtdObrigacoes(
                obrigacaoContratualDAO.countByAreaEResponsavelArea(
                        idEmpresa, idArea, idResponsavelAnterior,
                        statusObrigacaoAtiva()));
        return resumo;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public PropagacaoResponsavelAreaResumoVO propagar(Integer idEmpresa, Integer idArea,
            Integer idResponsavelAnterior, Integer idResponsavelNovo, Integer idUsuarioExec) throws BusinessException {
        if (idEmpresa == null || idArea == null || idResponsavelNovo == null) {
            throw new BusinessException("Informe a empresa, a área e o novo responsável.");
        }
        // A null previous responsible never equals a non-null new one, so assigning someone where
        // there was nobody passes this check.
        if (idResponsavelNovo.equals(idResponsavelAnterior)) {
            throw new BusinessException("O responsável anterior e o novo responsável devem ser diferentes.");
        }

        // Because this method is NOT_SUPPORTED, each execute call below starts its own transaction
        // and commits it on return. Each chunk therefore commits independently of the others.
        final TransactionTemplate txTemplate = new TransactionTemplate(transactionManager);
        final PropagacaoResponsavelAreaResumoVO resumo = new PropagacaoResponsavelAreaResumoVO();

        // User lookups happen once, before any chunk, and are reused for every history row.
        final Usuario usuarioAnterior = idResponsavelAnterior != null ? segurancaService.getUsuarioById(idResponsavelAnterior) : null;
        final Usuario usuarioNovo = segurancaService.getUsuarioById(idResponsavelNovo);
        // Name fallback: null previous id gives "(sem responsável)", while id 7 with no user found
        // gives "7". The new responsible falls back the same way to its id text.
        final String nomeAnterior = usuarioAnterior != null ? usuarioAnterior.getNome()
                : idResponsavelAnterior != null ? String.valueOf(idResponsavelAnterior) : SEM_RESPONSAVEL;
        final String nomeNovo = usuarioNovo != null ? usuarioNovo.getNome() : String.valueOf(idResponsavelNovo);
        final String descricao = String.format("Responsável área alterado: '%s' - %s", nomeAnterior, nomeNovo);

        // The prefix before the first quote is 28 characters. With two 40-character names the text
        // is 28+40+4+40 = 112 characters, so it stays whole for correspondences (limit 150) and is
        // cut to its first 100 characters for obligations.
        final String descCorresp = truncar(descricao, LIMITE_HISTORICO_CORRESPONDENCIA);
        final String descObrig = truncar(descricao, LIMITE_HISTORICO_OBRIGACAO);

        // The executing user entity is set only on correspondence histories; obligation histories
        // get just the id.
        final Usuario usuarioExec = idUsuarioExec != null ? segurancaService.getUsuarioById(idUsuarioExec) : null;

        // Declared outside the try so the catch block can report how much was already committed.
        long totalCorresp = 0;
        long totalObrig = 0;

        try {
            // === Correspondencias: cada lote atualiza o banco e grava o
            // historico correspondente numa mesma transacao. O lote com falha
            // reverte o proprio lote e seu historico; os lotes ja confirmados
            // permanecem gravados.
            final List<Integer> statusCorrespConcluidos = statusCorrespondenciaConcluidos();
            final List<Integer> idsCorresp = correspondenciaDAO.findIdsByAreaEResponsavelArea(
                    idEmpresa, idArea, idResponsavelAnterior, statusCorrespConcluidos);
            // Example: 450 ids give chunks [0,200), [200,400) and [400,450), the last one
            // shortened by Math.min.
            for (int inicio = 0; inicio < idsCorresp.size(); inicio += LOTE_PROPAGACAO) {
                final int fim = Math.min(inicio + LOTE_PROPAGACAO, idsCorresp.size());
                // subList is a view on idsCorresp; copying gives the lambda its own fixed list of
                // ids.
                final List<Integer> lote = List.copyOf(idsCorresp.subList(inicio, fim));
                // A runtime exception thrown inside the lambda rolls back only this chunk and
                // propagates to the catch. The failing chunk's count is never added to the total.
                final Integer atualizados = txTemplate.execute(status -> {
                    // Reconfirma o lote com o mesmo filtro da busca inicial:
                    // registros que mudaram de status ou de responsavel desde
                    // entao sao pulados.
                    final List<Integer> confirmados = correspondenciaDAO.findIdsByAreaEResponsavelArea(
                            idEmpresa, idArea, idResponsavelAnterior, statusCorrespConcluidos, lote);
                    // When none of the chunk's ids still match, nothing is updated and no history
                    // is written.
                    if (confirmados.isEmpty()) {
                        return 0;
                    }
                    // The returned row count, not the number of confirmed ids, is what adds to the
                    // totals. A history row is written for every confirmed id.
                    final int rows = correspondenciaDAO.substituirResponsavelArea(idEmpresa, idArea, confirmados,
                            idResponsavelAnterior, idResponsavelNovo, idUsuarioExec, statusCorrespConcluidos);
                    final ArrayList<CorrespondenciaHistorico> historicos = new ArrayList<>(confirmados.size());
                    for (final Integer idCorresp : confirmados) {
                        final CorrespondenciaHistorico hist = new CorrespondenciaHistorico();
                        hist.getId().setIdEmpresa(idEmpresa);
                        hist.getId().setIdCorrespondencia(idCorresp);
                        hist.setIdUsuario(idUsuarioExec);
                        hist.setUsuario(usuarioExec);
                        hist.setDescricaoHistorico(descCorresp);
                        historicos.add(correspondenciaHistoricoDAO.saveHistorico(hist));
                    }
                    // Runs inside the chunk transaction, so the inserts are written before commit
                    // and the saved histories stop being held by the persistence context as chunks
                    // go by.
                    desanexar(historicos);
                    return rows;
                });
                // TransactionTemplate.execute may return null, which is counted as zero.
                totalCorresp += (atualizados != null ? atualizados : 0);
            }

            // === Obrigacoes: mesma estrategia de uma transacao por lote ===
            final List<Integer> statusAtiva = statusObrigacaoAtiva();
            // Obligation ids are collected only after every correspondence chunk has committed, so
            // a failure among correspondences leaves all obligations untouched.
            final List<Integer> idsObrig = obrigacaoContratualDAO.findIdsByAreaEResponsavelArea(
                    idEmpresa, idArea, idResponsavelAnterior, statusAtiva);
            for (int inicio = 0; inicio < idsObrig.size(); inicio += LOTE_PROPAGACAO) {
                final int fim = Math.min(inicio + LOTE_PROPAGACAO, idsObrig.size());
                final List<Integer> lote = List.copyOf(idsObrig.subList(inicio, fim));
                final Integer atualizados = txTemplate.execute(status -> {
                    // Re-checks the chunk with the initial filter, as for correspondences, so
                    // obligations that changed status or responsible since the first query are
                    // skipped.
                    final List<Integer> confirmados = obrigacaoContratualDAO.findIdsByAreaEResponsavelArea(
                            idEmpresa, idArea, idResponsavelAnterior, statusAtiva, lote);
                    if (confirmados.isEmpty()) {
                        return 0;
                    }
                    final int rows = obrigacaoContratualDAO.substituirResponsavelArea(idEmpresa, idArea, confirmados,
                            idResponsavelAnterior, idResponsavelNovo, idUsuarioExec, statusAtiva);
                    final ArrayList<ObrigacaoHistorico> historicos = new ArrayList<>(confirmados.size());
                    for (final Integer idObrigacao : confirmados) {
                        final ObrigacaoHistorico hist = new ObrigacaoHistorico();
                        hist.getId().setIdEmpresa(idEmpresa);
                        hist.getId().setIdObrigacao(idObrigacao);
                        hist.setIdUsuario(idUsuarioExec);
                        // Uses the 100-character cut of the description.
                        hist.setDescricao(descObrig);
                        historicos.add(obrigacaoHistoricoDAO.saveHistorico(hist));
                    }
                    desanexar(historicos);
                    return rows;
                });
                totalObrig += (atualizados != null ? atualizados : 0);
            }
        } catch (final RuntimeException runExc) {
            // Os lotes ja confirmados mantem o novo responsavel aplicado.
            // Registra e informa a quantidade ja processada para o usuario
            // saber o que ficou parcial.
            final String eventoParcial = String.format(
                    "Propagação de responsável área PARCIAL (área %d): usuário %s -> %d. "
                    + "Aplicado antes da falha — correspondências: %d; obrigações: %d. "
                    + "Causa: %s",
                    idArea, idResponsavelAnterior != null ? idResponsavelAnterior.toString()
                    : SEM_RESPONSAVEL,
                    idResponsavelNovo, totalCorresp, totalObrig, runExc.getMessage());
            // The partial audit entry carries the cause message and the counts from committed
            // chunks only.
            segurancaService.registraAuditoria(idEmpresa, eventoParcial, idUsuarioExec,
                    TipoEventoAuditoria.EVENTO_REGRA_NEGOCIO.getCode(), null);
            logger.error(eventoParcial, runExc);
            // The caller sees only the counts in this message; the original exception goes to the
            // audit text and the error log.
            throw new BusinessException(String.format(
                    "A propagação falhou depois de atualizar %d correspondência(s) e %d obrigação(ões). "
                    + "Os registros restantes seguem com o responsável anterior e a área não foi "
                    + "alterada; salve a área novamente para concluir.",
                    totalCorresp, totalObrig));
        }

        // Totals are row counts from the updates, not the preview counts.
        resumo.setQtdCorrespondencias(totalCorresp);
        resumo.setQtdObrigacoes(totalObrig);

        final String evento = String.format(
                "Propagação de responsável área (área %d): usuário %s -> %d. "
                + "Correspondências: %d; Obrigações: %d.",
                idArea, idResponsavelAnterior != null ? idResponsavelAnterior.toString() : SEM_RESPONSAVEL,
                idResponsavelNovo, totalCorresp, totalObrig);
        // Success is audited only after both loops finish without a runtime exception.
        segurancaService.registraAuditoria(idEmpresa, evento, idUsuarioExec,
                TipoEventoAuditoria.EVENTO_REGRA_NEGOCIO.getCode(), null);
        logger.info(evento);
        return resumo;
    }

    private static String truncar(final String texto, final int limite) {
        // Null or text within the limit is returned as is. A 120-character text with limit 100
        // keeps characters 0 to 99.
        return texto != null && texto.length() > limite ? texto.substring(0, limite) : texto;
    }

    /**
     * Grava as pendencias do contexto de persistencia e libera dele os
     * historicos gravados no lote.
     */
    private void desanexar(final List<?> historicos) {
        // Skips the flush when the chunk saved nothing.
        if (historicos.isEmpty()) {
            return;
        }
        // Flushing comes first because detaching an entity whose insert is still pending would
        // keep that insert from reaching the database.
        em.flush();
        historicos.forEach(em::detach);
    }
}
