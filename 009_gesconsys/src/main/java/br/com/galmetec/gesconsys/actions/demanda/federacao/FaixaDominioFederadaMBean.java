/*
 * Drives a view-scoped JSF edit screen for one record at a remote source, identified by `handle`,
 * and does every read and write through `FederacaoApiClient`. `initEdit` resolves the company id
 * and calls `carregar`. `carregar` fetches the detail and its history, attachments, responsibles,
 * versions, logs and third-party lots, loads the combos once, then rebuilds the composite city key
 * and the timeline. Every write except revision generation goes through `executar`, which runs the
 * API call and then calls `carregar` again, so the lists shown always come from the source. Dialog
 * inputs and table selections are kept in bean fields between requests, the `prepare*` methods
 * reset them before a dialog opens, and button visibility comes from `temPermissao` checks against
 * `CoreMBean`.
 */
package br.com.galmetec.gesconsys.actions.demanda.federacao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAnexoDemanda;
import br.com.galmetec.gesconsys.beans.federacao.AnexoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.AreaEmpresaFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.CidadeFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.CombosFaixaDominioDTO;
import br.com.galmetec.gesconsys.beans.federacao.ControleTerceiroFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ItemComboDTO;
import br.com.galmetec.gesconsys.beans.federacao.LogFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ObjetivoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.OpcaoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResponsavelEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResponsavelFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.RespostaEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.RodoviaFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.SituacaoEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.StatusFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.TerceiroEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.TipoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.VersaoFederadaDTO;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.CalendarioEvento;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoApiClient;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoIndisponivelException;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoRecursoAusenteException;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoRegistroAlteradoException;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.model.SelectItem;
import jakarta.faces.model.SelectItemGroup;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tela de detalhe (edição) da Faixa de Domínio federada.
 *
 * <p>
 * Cada ação de escrita executa e, em sucesso, recarrega o detalhe inteiro do
 * servidor-fonte — a API é a fonte da verdade. Sem agregação local de estado.
 *
 * <p>
 * Escopo:
 * <ul>
 * <li>Dados gerais (editar), Histórico (incluir/excluir/responder),
 * Encerramento/Reabertura e Responsáveis (add/delete).</li>
 * <li>Anexos: download ao vivo, upload (enviar/excluir). Revisão: gerar via
 * redirect, excluir.</li>
 * <li>Terceiros: enviar lote (com provedor de usuários da origem), aprovar ou
 * reprovar revisão.</li>
 * <li>Relatório de comunicação: prepara o download do PDF.</li>
 * <li>Origem inalcançável: o detalhe não carrega e a tela fica indisponível.</li>
 * </ul>
 *
 * <p>
 * Visibilidade dos botões conforme as permissões da Faixa de Domínio integrada;
 * o financeiro só é exibido se o objetivo exige pagamento.</p>
 */
@Component("faixaDominioFederadaMBean")
@ViewScoped
public class FaixaDominioFederadaMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = 5806619118459221827L;

    private static final Logger logger = LoggerFactory.getLogger(FaixaDominioFederadaMBean.class);

    /**
     * Marked transient so the client is left out when the view-scoped, Serializable bean is
     * serialized.
     */
    @Autowired
    private transient FederacaoApiClient federacaoApiClient;

    /**
     * Supplies the logged-in user, the user's company and the permission lookups that every action
     * and visibility flag depends on.
     */
    @Autowired
    private CoreMBean coreMBean;

    /**
     * Set only in `initEdit` from the user's company and passed to every API call, so `initEdit`
     * must run before any action or lazy getter.
     */
    private Integer idEmpresa;
    /**
     * Key of the record at the source, set through `setHandle`; every per-record call uses it, and
     * `gerarRevisao` navigates to a new value.
     */
    private String handle;

    /**
     * True only after `carregar` caught `FederacaoIndisponivelException`, and reset to false by
     * the next successful load; a `BusinessException` leaves it unchanged.
     */
    private boolean indisponivel;

    private FaixaDominioFederadaDTO faixaDominio;
    /**
     * Starts non-null so getters such as `getTipos` and `getResponsaveisDaArea` can read it before
     * any load; each `carregar` replaces it with a fresh copy built from the detail, discarding
     * edits that were not saved.
     */
    private FaixaDominioFederadaForm form = new FaixaDominioFederadaForm();
    /**
     * Fetched only on the first successful load and then kept for the life of the view, unlike the
     * record lists, which are refetched on every load.
     */
    private CombosFaixaDominioDTO combos;
    private List<HistoricoFederadoDTO> historicos;
    private List<AnexoFederadoDTO> anexos;
    private List<ResponsavelFederadoDTO> responsaveis;
    private List<VersaoFederadaDTO> versoes;
    private List<LogFederadoDTO> logs;
    private List<ControleTerceiroFederadoDTO> terceiros;
    /**
     * Rebuilt from `faixaDominio` by `initLinhaTempo` on each successful load; `getLinhaTempo`
     * returns an empty list while it is null.
     */
    private List<CalendarioEvento> linhaTempo;

    // Histórico (composer da aba Histórico).
    private Integer seqHistorico;
    private String descricaoHistorico;
    private Character acessoHistorico;
    private String tipoAnexoHistorico;
    /**
     * Attachment captured by `handleUploadHistorico` and held until `addHistorico` sends it after
     * the entry is created; it is cleared only when that whole action succeeds.
     */
    private ArquivoFederadoUpload anexoHistorico;

    // Resposta ("+" da linha do histórico).
    private Integer seqResposta;
    private String textoResposta;
    private Character acessoResposta;
    private String tipoAnexoResposta;
    private ArquivoFederadoUpload anexoResposta;

    // Encerramento / reabertura.
    private Integer statusEncerramento;
    private String justificativaEncerramento;

    // Responsável (gestão na Linha de Tempo).
    private Integer idAreaResponsavel;
    private Integer idUsuarioResponsavel;
    private Integer prazoResponsavel;
    private String observacaoResponsavel;

    // Seleções para exclusão (mantidas no bean entre as requisições).
    private AnexoFederadoDTO anexoSelecionado;
    private ResponsavelFederadoDTO responsavelSelecionado;
    private HistoricoFederadoDTO historicoSelecionado;
    private ControleTerceiroFederadoDTO terceiroSelecionado;

    // Lote de terceiros (usuários da origem, provedor sob demanda).
    private List<ItemComboDTO> usuariosOrigem;

    // Formulário de terceiros (enviar lote).
    private List<Integer> idsUsuariosTerceiro;
    private List<Integer> idsAnexosTerceiro;
    private LocalDate previsaoTerceiro;

    /** Conteúdo preparado para o download (anexo ou relatório de comunicação). */
    private StreamedContent downloadFile;

    /**
     * Reads the company id before checking the handle, so `coreMBean.getEmpresaUser()` must be
     * resolvable even when no handle arrives; a null or blank handle adds a message and makes no
     * API call, leaving `indisponivel` false.
     */
    public void initEdit() {
        idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
        if (handle == null || handle.isBlank()) {
            addErrorMessage(null, "Faixa de Domínio", "Registro não informado.");
            return;
        }
        carregar();
    }

    /**
     * Ordering matters here: the detail is fetched first and a null result stops the load with a
     * message, leaving the previous lists and form in place. The form is rebuilt before
     * `resolverTrechoCidade` because that method reads the form ids. If a later fetch throws, the
     * fields already assigned keep their new values and the rest keep the old ones.
     */
    private void carregar() {
        try {
            // The login is read once, so every fetch in this load uses the same user.
            String login = loginUsuario();
            faixaDominio = federacaoApiClient.detalhe(idEmpresa, login, handle);
            if (faixaDominio == null) {
                addErrorMessage(null, "Faixa de Domínio", "Registro não encontrado.");
                return;
            }
            // The form is replaced on every load, including the reload `executar` performs after a
            // record-changed conflict, so pending edits are dropped at that point.
            form = FaixaDominioFederadaForm.de(faixaDominio);
            historicos = federacaoApiClient.historicos(idEmpresa, login, handle);
            anexos = federacaoApiClient.anexos(idEmpresa, login, handle);
            responsaveis = federacaoApiClient.responsaveis(idEmpresa, login, handle);
            versoes = federacaoApiClient.versoes(idEmpresa, login, handle);
            logs = federacaoApiClient.logs(idEmpresa, login, handle);
            terceiros = federacaoApiClient.controlesTerceiros(idEmpresa, login, handle);
            // Combos are requested only while still null; a failed first request is retried on the
            // next load.
            if (combos == null) {
                combos = federacaoApiClient.combos(idEmpresa, login);
            }
            // Runs after the form and the combos are set, because it matches the form's city and
            // segment ids against the combo cities.
            resolverTrechoCidade();
            initLinhaTempo();
            indisponivel = false;
        } catch (FederacaoIndisponivelException indispExc) {
            indisponivel = true;
            logger.warn("Detalhe federado: origem indisponível (empresa={}, handle={}).", idEmpresa, handle);
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Faixa de Domínio", bizExc);
        }
    }

    /** Grava os dados do formulário na origem e recarrega o detalhe. */
    public void salvar() {
        // `executar` reloads the detail on success, so the form on screen is rebuilt from what the
        // source stored; the message is added only when the call succeeded.
        if (executar("Salvar", () -> federacaoApiClient.editar(idEmpresa, loginUsuario(), handle, form.toDTO(null)))) {
            addFlashMessage("growl", "Salvar", "Faixa de Domínio atualizada.");
        }
    }

    /**
     * Responsável e substituto da área selecionada no formulário.
     */
    public List<ItemComboDTO> getResponsaveisDaArea() {
        // Returns at most two entries, the area's responsible first and then its substitute,
        // skipping either one when it is null. For example, an area with a responsible R and no
        // substitute yields [R], and an empty list is returned when no area is selected or the
        // combos are not loaded.
        AreaEmpresaFederadaDTO area = areaEmpresaSelecionada();
        if (area == null) {
            return List.of();
        }
        java.util.ArrayList<ItemComboDTO> opcoes = new java.util.ArrayList<>();
        if (area.responsavel() != null) {
            opcoes.add(area.responsavel());
        }
        if (area.substituto() != null) {
            opcoes.add(area.substituto());
        }
        return opcoes;
    }

    /** Área da empresa correspondente ao id selecionado no formulário. */
    private AreaEmpresaFederadaDTO areaEmpresaSelecionada() {
        // Returns the first area whose id equals the form's area id, or null when the combos are
        // absent, no area is chosen or no id matches.
        if (combos == null || form.getIdAreaEmpresa() == null) {
            return null;
        }
        return combos.areasEmpresa().stream()
                .filter(area -> form.getIdAreaEmpresa().equals(area.id()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Ao escolher a cidade (chave trecho+cidade), preenche cidade, trecho e rodovia
     * correspondentes.
     */
    public void handleSelectCidade() {
        // Looks up the selected city by the composite segment-plus-city key and overwrites the
        // form's city, segment and highway ids with that entry's values; when no entry matches,
        // the form is left unchanged.
        if (combos == null || form.getIdTrechoCidade() == null) {
            return;
        }
        combos.cidades().stream()
                .filter(cidade -> form.getIdTrechoCidade().equals(cidade.idTrechoCidade()))
                .findFirst()
                .ifPresent(cidade -> {
                    form.setIdCidade(cidade.idCidade());
                    form.setIdTrecho(cidade.idTrecho());
                    form.setIdRodovia(cidade.idRodovia());
                });
    }

    /**
     * Preenche a chave composta da cidade (trecho+cidade) a partir do id da
     * cidade e do trecho carregados.
     */
    private void resolverTrechoCidade() {
        // Inverse of `handleSelectCidade`: it derives the composite key from the loaded ids. With
        // idCidade 5 and idTrecho 2 over cities (5,1) and (5,2), it picks (5,2); with idTrecho
        // null it takes the first city with id 5, here (5,1). When nothing matches, the key keeps
        // whatever `FaixaDominioFederadaForm.de` set.
        if (combos == null || form.getIdCidade() == null) {
            return;
        }
        combos.cidades().stream()
                .filter(cidade -> form.getIdCidade().equals(cidade.idCidade())
                        && (form.getIdTrecho() == null || form.getIdTrecho().equals(cidade.idTrecho())))
                .findFirst()
                .ifPresent(cidade -> form.setIdTrechoCidade(cidade.idTrechoCidade()));
    }

    /** Liga/desliga a isenção de pagamento persistindo na hora. */
    public void toggleIsencaoPagamento() {
        // Only the value 1 flips to 0; null or any other value becomes 1. `salvar` then sends the
        // whole form, so any other unsaved edits on screen are written as well.
        form.setIsentoPagamento(form.getIsentoPagamento() != null && form.getIsentoPagamento() == 1 ? 0 : 1);
        salvar();
    }

    // =========================================================================
    // Histórico (composer da aba — add/excluir/responder).
    // =========================================================================
    /** Prepara o composer para registrar um novo andamento (limpa os campos). */
    public void prepareHistorico() {
        // Clears the composer and defaults the access level to internal, so a new entry starts
        // internal unless the user changes it.
        this.seqHistorico = null;
        this.descricaoHistorico = null;
        this.acessoHistorico = TipoAcessoHistorico.INTERNO.getCode();
        this.tipoAnexoHistorico = null;
        this.anexoHistorico = null;
    }

    /** Captura o anexo escolhido no composer de histórico. */
    public void handleUploadHistorico(FileUploadEvent event) {
        // `capturar` returns null when the upload is empty or unreadable, which also drops any
        // attachment captured earlier.
        this.anexoHistorico = capturar(event);
    }

    public void addHistorico() {
        // Validation happens before anything is built, so a blank description makes no API call.
        if (descricaoHistorico == null || descricaoHistorico.isBlank()) {
            addErrorMessage(null, "Histórico", "Informe a descrição do andamento.");
            return;
        }
        String login = loginUsuario();
        // The description is sent twice, once stripped to plain text by `textoPuro` and once as
        // the editor's HTML; for example, "<p>Obra</p>" goes as "Obra" and as the raw markup.
        HistoricoEscritaDTO dados = new HistoricoEscritaDTO(seqHistorico, null, textoPuro(descricaoHistorico),
                descricaoHistorico, acessoHistorico, tipoAnexoHistorico);
        // The new entry's sequence returned by `incluirHistorico` is what links the attachment to
        // it. If the attachment upload then fails, the entry already exists at the source, and
        // `executar` reports the error and reloads only on the record-changed path.
        boolean ok = executar("Histórico", () -> {
            Integer sequencia = federacaoApiClient.incluirHistorico(idEmpresa, login, handle, dados);
            if (anexoHistorico != null) {
                federacaoApiClient.enviarAnexoHistorico(idEmpresa, login, handle, sequencia,
                        anexoHistorico.getNome(), anexoHistorico.getContentType(), anexoHistorico.getConteudo());
            }
        });
        if (ok) {
            addFlashMessage("growl", "Histórico", "Andamento registrado.");
            // Cleared only after success, so a failed attempt keeps the captured file for a retry.
            anexoHistorico = null;
        }
    }

    public void removeHistorico() {
        // Guards against a call with no row selected; the sequence is read before the lambda so
        // the call uses the selection as it was when the action started.
        if (historicoSelecionado == null) {
            addErrorMessage(null, "Histórico", "Selecione um andamento.");
            return;
        }
        Integer sequencia = historicoSelecionado.sequencia();
        if (executar("Histórico", () -> federacaoApiClient.excluirHistorico(idEmpresa, loginUsuario(), handle, sequencia))) {
            historicoSelecionado = null;
            addFlashMessage("growl", "Histórico", "Andamento excluído.");
        }
    }

    // =========================================================================
    // Resposta ao histórico ("+" da linha).
    // =========================================================================
    /** Prepara o diálogo de resposta a partir do histórico selecionado na tabela. */
    public void prepareResposta() {
        // A reply requires a selected row, and it inherits that row's access type as its default.
        if (historicoSelecionado == null) {
            addErrorMessage(null, "Resposta", "Selecione um andamento.");
            return;
        }
        this.seqResposta = historicoSelecionado.sequencia();
        this.textoResposta = null;
        this.acessoResposta = historicoSelecionado.tipoAcesso();
        this.tipoAnexoResposta = null;
        this.anexoResposta = null;
    }

    /** Captura o anexo escolhido no composer de resposta. */
    public void handleUploadResposta(FileUploadEvent event) {
        this.anexoResposta = capturar(event);
    }

    public void saveResposta() {
        // A blank reply is refused before any API call.
        if (textoResposta == null || textoResposta.isBlank()) {
            addErrorMessage(null, "Resposta", "Informe o texto da resposta.");
            return;
        }
        String login = loginUsuario();
        // Field order differs from `HistoricoEscritaDTO`: here the access type comes before the
        // plain and HTML texts.
        RespostaEscritaDTO dados = new RespostaEscritaDTO(seqResposta, null, acessoResposta,
                textoPuro(textoResposta), textoResposta, tipoAnexoResposta);
        boolean ok = executar("Resposta", () -> {
            // The returned value is the new reply's sequence, and the attachment is sent against
            // it only when both the file and that sequence exist.
            Integer seq = federacaoApiClient.responderHistorico(idEmpresa, login, handle, seqResposta, dados);
            if (anexoResposta != null && seq != null) {
                federacaoApiClient.enviarAnexoHistorico(idEmpresa, login, handle, seq, anexoResposta.getNome(),
                        anexoResposta.getContentType(), anexoResposta.getConteudo());
            }
        });
        if (ok) {
            addFlashMessage("growl", "Resposta", "Resposta registrada.");
            // Cleared only on success, so a failed reply keeps the file for the next attempt.
            anexoResposta = null;
        }
    }

    // =========================================================================
    // Encerramento e reabertura.
    // =========================================================================
    /** Prepara o diálogo limpando a situação e a justificativa. */
    public void prepareEncerramento() {
        // Resets both fields so the dialog never starts from a previous choice.
        statusEncerramento = null;
        justificativaEncerramento = null;
    }

    public void executeEncerrar() {
        if (statusEncerramento == null) {
            addErrorMessage(null, "Encerramento", "Informe a situação de encerramento.");
            return;
        }
        // The final flag is false for closing and true for reopening; only closing sends the
        // justification.
        SituacaoEscritaDTO dados = new SituacaoEscritaDTO(null, statusEncerramento, justificativaEncerramento, false);
        if (executar("Encerramento", () -> federacaoApiClient.alterarSituacao(idEmpresa, loginUsuario(), handle, dados))) {
            addFlashMessage("growl", "Encerramento", "Faixa de Domínio encerrada.");
        }
    }

    public void executeReabertura() {
        if (statusEncerramento == null) {
            addErrorMessage(null, "Reabertura", "Informe a situação de reabertura.");
            return;
        }
        // Reopening sends a null justification even when the dialog field holds text.
        SituacaoEscritaDTO dados = new SituacaoEscritaDTO(null, statusEncerramento, null, true);
        if (executar("Reabertura", () -> federacaoApiClient.alterarSituacao(idEmpresa, loginUsuario(), handle, dados))) {
            addFlashMessage("growl", "Reabertura", "Faixa de Domínio reaberta.");
        }
    }

    // =========================================================================
    // Responsáveis (gestão na Linha de Tempo).
    // =========================================================================
    /** Prepara o diálogo de responsável (limpa a área, o usuário, o prazo e a observação). */
    public void prepareResponsavel() {
        idAreaResponsavel = null;
        idUsuarioResponsavel = null;
        prazoResponsavel = null;
        observacaoResponsavel = null;
    }

    public void addResponsavel() {
        // Area and user are required; the deadline and the note are optional and go through as
        // null when empty.
        if (idAreaResponsavel == null || idUsuarioResponsavel == null) {
            addErrorMessage(null, "Responsável", "Informe a área e o responsável.");
            return;
        }
        ResponsavelEscritaDTO dados = new ResponsavelEscritaDTO(null, null, null, idAreaResponsavel,
                idUsuarioResponsavel, prazoResponsavel, observacaoResponsavel);
        if (executar("Responsável", () -> federacaoApiClient.salvarResponsavel(idEmpresa, loginUsuario(), handle, dados))) {
            addFlashMessage("growl", "Responsável", "Responsável designado.");
        }
    }

    public void deleteResponsavel() {
        if (responsavelSelecionado == null) {
            addErrorMessage(null, "Responsável", "Selecione um responsável.");
            return;
        }
        // Both the row's sequence and its user id are sent; the user id is null when the row has
        // no responsible attached.
        Integer sequencia = responsavelSelecionado.sequencia();
        Integer idResponsavel = responsavelSelecionado.responsavel() != null
                ? responsavelSelecionado.responsavel().id()
                : null;
        if (executar("Responsável", () -> federacaoApiClient.excluirResponsavel(
                idEmpresa, loginUsuario(), handle, sequencia, idResponsavel))) {
            addFlashMessage("growl", "Responsável", "Responsável removido.");
        }
    }

    /** Responsável e substituto da área escolhida no diálogo de adicionar. */
    public List<ItemComboDTO> getResponsaveisDoDialogo() {
        // Same result rules as `getResponsaveisDaArea`, but keyed by the dialog's area field. The
        // cast widens the mapped `ArrayList` to `List`, so `orElse(List.of())` type-checks.
        if (combos == null || idAreaResponsavel == null) {
            return List.of();
        }
        return combos.areasEmpresa().stream()
                .filter(area -> idAreaResponsavel.equals(area.id()))
                .findFirst()
                .map(area -> {
                    java.util.ArrayList<ItemComboDTO> opcoes = new java.util.ArrayList<>();
                    if (area.responsavel() != null) {
                        opcoes.add(area.responsavel());
                    }
                    if (area.substituto() != null) {
                        opcoes.add(area.substituto());
                    }
                    return (List<ItemComboDTO>) opcoes;
                })
                .orElse(List.of());
    }

    // =========================================================================
    // Anexos — upload e exclusão.
    // =========================================================================
    /** Captura o arquivo e envia como anexo do tipo informado no {@code f:attribute}. */
    public void handleUploadAnexo(FileUploadEvent event) {
        // Each upload event is sent at once as its own API call and triggers its own reload.
        // Nothing is sent when `capturar` yields null.
        ArquivoFederadoUpload arquivo = capturar(event);
        if (arquivo == null) {
            return;
        }
        // The type comes from the component attribute `tipoAnexo`; when the attribute is absent,
        // the `OUTROS` code is used.
        String tipoAnexo = (String) event.getComponent().getAttributes().get("tipoAnexo");
        String tipo = tipoAnexo != null ? tipoAnexo : TipoAnexoDemanda.OUTROS.getCode();
        if (executar("Anexo", () -> federacaoApiClient.enviarAnexo(idEmpresa, loginUsuario(), handle, tipo,
                arquivo.getNome(), arquivo.getContentType(), arquivo.getConteudo()))) {
            addFlashMessage("growl", "Anexo", "Arquivo enviado.");
        }
    }

    /**
     * Indica se há ao menos um comprovante de pagamento do tipo informado.
     */
    public boolean hasTipoAnexo(String tipo) {
        // Returns false when there is no type, no detail or no financial block; otherwise it
        // returns true if any payment receipt carries exactly that type code.
        if (tipo == null || faixaDominio == null || faixaDominio.financeiro() == null) {
            return false;
        }
        return faixaDominio.financeiro().comprovantes().stream().anyMatch(comp -> tipo.equals(comp.tipoAnexo()));
    }

    public void deleteAnexo() {
        // Requires a selection; the sequence is read before the lambda runs, and the selection is
        // cleared after a successful delete.
        if (anexoSelecionado == null) {
            addErrorMessage(null, "Anexo", "Selecione um anexo.");
            return;
        }
        Integer sequencia = anexoSelecionado.sequencia();
        if (executar("Anexo", () -> federacaoApiClient.excluirAnexo(idEmpresa, loginUsuario(), handle, sequencia))) {
            anexoSelecionado = null;
            addFlashMessage("growl", "Anexo", "Anexo excluído.");
        }
    }

    // =========================================================================
    // Revisão.
    // =========================================================================
    /** Gera a nova revisão e leva o operador ao detalhe dela (redirect para o novo handle). */
    public String gerarRevisao() {
        // Does not use `executar`, because success navigates away: the outcome redirects to the
        // same page with the new revision's handle, which starts a fresh view. On any handled
        // error it returns null, keeping the current view without reloading, even on a
        // record-changed conflict.
        try {
            String novoHandle = federacaoApiClient.gerarRevisao(idEmpresa, loginUsuario(), handle);
            addFlashMessage("growl", "Revisão", "Nova revisão gerada.");
            return "faixaDominioFederadaEdit.faces?faces-redirect=true&handle=" + novoHandle;
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, "Revisão", "O serviço está temporariamente indisponível.");
        } catch (FederacaoRegistroAlteradoException alteradoExc) {
            addErrorMessage(null, "Revisão", alteradoExc.getMessage());
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Revisão", bizExc);
        }
        return null;
    }

    /**
     * Exclui a revisão informada na origem.
     */
    public void excluirRevisao(VersaoFederadaDTO versao) {
        // A null version is ignored silently; otherwise the revision number is sent together with
        // the current handle.
        if (versao == null) {
            return;
        }
        if (executar("Revisão", () -> federacaoApiClient.excluirRevisao(idEmpresa, loginUsuario(), handle, versao.versao()))) {
            addFlashMessage("growl", "Revisão", "Revisão excluída.");
        }
    }

    // =========================================================================
    // Terceiros — enviar lote e aprovar/reprovar revisão.
    // =========================================================================
    /** Abre o diálogo de lote (carrega os usuários da origem) e limpa os campos. */
    public void prepareLoteTerceiros() {
        // The form fields are reset before the fetch, so they are cleared even if the user list
        // cannot be loaded; on failure, `usuariosOrigem` keeps its previous value.
        idsUsuariosTerceiro = null;
        idsAnexosTerceiro = null;
        previsaoTerceiro = null;
        try {
            usuariosOrigem = federacaoApiClient.usuariosDaOrigem(idEmpresa, loginUsuario());
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, "Terceiros", "O serviço está temporariamente indisponível.");
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Terceiros", bizExc);
        }
    }

    /**
     * Anexos selecionáveis para o envio a terceiros — somente andamentos internos
     * que carregam anexo.
     */
    public List<HistoricoFederadoDTO> getAnexosParaTerceiros() {
        // Keeps only history rows that have an attachment with a non-null id and an access type
        // equal to the internal code. A row with an attachment but external access, or an internal
        // row without one, is left out.
        return getHistoricos().stream()
                .filter(hist -> hist.anexo() != null && hist.anexo().idAnexo() != null)
                .filter(hist -> hist.tipoAcesso() != null
                        && hist.tipoAcesso().equals(TipoAcessoHistorico.INTERNO.getCode()))
                .toList();
    }

    /**
     * Envia o lote a terceiros para os usuários/arquivos selecionados.
     */
    public void enviarLoteTerceiros() {
        // Recipients are checked before files, so a form missing both reports only the recipient
        // message.
        if (idsUsuariosTerceiro == null || idsUsuariosTerceiro.isEmpty()) {
            addErrorMessage(null, "Terceiros", "Selecione ao menos um destinatário.");
            return;
        }
        if (idsAnexosTerceiro == null || idsAnexosTerceiro.isEmpty()) {
            addErrorMessage(null, "Terceiros", "Selecione ao menos um arquivo.");
            return;
        }
        // The forecast date is optional and is sent as null when left empty.
        TerceiroEscritaDTO dados = new TerceiroEscritaDTO(null, idsUsuariosTerceiro, idsAnexosTerceiro,
                previsaoTerceiro, null, null);
        if (executar("Terceiros", () -> federacaoApiClient.enviarLoteTerceiros(idEmpresa, loginUsuario(), handle, dados))) {
            addFlashMessage("growl", "Terceiros", "Lote enviado a terceiros.");
        }
    }

    public void aprovarLoteTerceiros() {
        decidirLote(true);
    }

    public void reprovarLoteTerceiros() {
        decidirLote(false);
    }

    /**
     * Shared by approve and reject; the flag both picks the API decision and builds the message,
     * yielding "Lote aprovado." or "Lote reprovado.".
     */
    private void decidirLote(boolean aprovar) {
        if (terceiroSelecionado == null) {
            addErrorMessage(null, "Terceiros", "Selecione um lote.");
            return;
        }
        Integer sequencia = terceiroSelecionado.sequencia();
        String rotulo = aprovar ? "aprovado" : "reprovado";
        if (executar("Terceiros", () -> federacaoApiClient.decidirLoteTerceiros(
                idEmpresa, loginUsuario(), handle, sequencia, aprovar))) {
            addFlashMessage("growl", "Terceiros", "Lote " + rotulo + ".");
        }
    }

    /** Enviar lote a terceiros: permissão da Faixa de Domínio integrada. */
    public boolean isPodeEnviarTerceiros() {
        return temPermissao("Terceiros - Enviar lote");
    }

    /** Aprovar/reprovar revisão: permissão da Faixa de Domínio integrada. */
    public boolean isPodeDecidirTerceiros() {
        return temPermissao("Terceiros - Aprovar/reprovar revisão");
    }

    /** Prepara o conteúdo (binário vivo) do anexo escolhido para o download. */
    public void prepararDownload(AnexoFederadoDTO anexo) {
        // Cleared first, so a failed attempt never leaves the previous file downloadable.
        downloadFile = null;
        if (anexo == null || anexo.uuid() == null) {
            addErrorMessage(null, "Anexo", "Anexo indisponível para download.");
            return;
        }
        try {
            // The download is keyed by the attachment's uuid, not by the record handle, so an
            // attachment without a uuid is refused above.
            byte[] conteudo = federacaoApiClient.baixarAnexo(idEmpresa, loginUsuario(), anexo.uuid());
            // A null or zero-length body is treated as a failure, and no download is prepared.
            if (conteudo == null || conteudo.length == 0) {
                addErrorMessage(null, "Anexo", "O arquivo não pôde ser obtido.");
                return;
            }
            // The supplier is cast to an intersection with `Serializable` so the content can be
            // serialized with the view-scoped bean. Each call opens a new stream over the same
            // byte array, so the content can be read more than once.
            downloadFile = DefaultStreamedContent.builder()
                    .stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> new ByteArrayInputStream(conteudo))
                    .name(anexo.nome())
                    .build();
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, "Anexo", "O serviço está temporariamente indisponível.");
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Anexo", bizExc);
        }
    }

    // =========================================================================
    // Relatório de comunicação (PDF, ao vivo na origem).
    // =========================================================================
    /**
     * Prepara o PDF de comunicação da demanda, obtido na origem, para o download.
     */
    public void prepararRelatorio() {
        // Same preparation as `prepararDownload`, but with a fixed file name and PDF content type;
        // the missing-resource case gets its own message before the generic handlers.
        downloadFile = null;
        try {
            byte[] conteudo = federacaoApiClient.relatorioComunicacao(idEmpresa, loginUsuario(), handle);
            if (conteudo == null || conteudo.length == 0) {
                addErrorMessage(null, "Relatório", "O relatório não pôde ser obtido.");
                return;
            }
            downloadFile = DefaultStreamedContent.builder()
                    .stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> new ByteArrayInputStream(conteudo))
                    .name("comunicacao.pdf")
                    .contentType("application/pdf")
                    .build();
        } catch (FederacaoRecursoAusenteException ausenteExc) {
            addErrorMessage(null, "Relatório",
                    "A instalação de origem ainda não oferece este relatório. É preciso atualizá-la para a versão atual.");
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, "Relatório", "O serviço está temporariamente indisponível.");
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Relatório", bizExc);
        }
    }

    // =========================================================================
    // Navegação.
    // =========================================================================
    /** Volta para a consulta de Faixas de Domínio federadas. */
    public String voltar() {
        // Navigation outcome with a redirect, so the list page opens in a new request and this
        // view is discarded.
        return "consultaFaixaDominioFederada.faces?faces-redirect=true";
    }

    // =========================================================================
    // Linha de tempo (montada localmente a partir do DTO ao vivo).
    // =========================================================================
    public List<CalendarioEvento> getLinhaTempo() {
        // Null-safe so the page can render before the first load.
        return linhaTempo != null ? linhaTempo : List.of();
    }

    /**
     * Prazo calculado exibido no cabeçalho: dias até a data limite ({@code solicitação
     * + prazoDemanda}, ou {@code alteração + prazoDemanda} após reabertura). Negativo =
     * atrasada; {@code null} quando a demanda é sem prazo.
     */
    public Integer getPrazoCalculado() {
        // Returns null when there is no detail, no deadline or no request date. The base date is
        // the request date, or the change date when that falls after the closing date, that is,
        // after a reopening. Example: a request made 10 days ago with a 7-day deadline gives a due
        // date 3 days ago, so the result is -3.
        if (faixaDominio == null || faixaDominio.prazoDemanda() == null || faixaDominio.datHorSolicitacao() == null) {
            return null;
        }
        LocalDate dataBase = faixaDominio.datHorSolicitacao().toLocalDate();
        if (faixaDominio.datHorAlteracao() != null && faixaDominio.datHorEncerramento() != null
                && faixaDominio.datHorAlteracao().isAfter(faixaDominio.datHorEncerramento())) {
            dataBase = faixaDominio.datHorAlteracao().toLocalDate();
        }
        LocalDate dataFinal = dataBase.plusDays(faixaDominio.prazoDemanda());
        // Both ends are whole dates in the system zone, so the time of day is ignored; the long
        // day count is narrowed to int.
        return (int) ChronoUnit.DAYS.between(LocalDate.now(), dataFinal);
    }

    /**
     * Monta a linha de tempo a partir do DTO: o lado esquerdo guarda os eventos
     * de prazo (recebimento, previsão, atrasada); o lado direito guarda o status
     * vigente, revisões e encerramento/reabertura pela data de
     * alteração/encerramento. Os eventos são ordenados por data.
     */
    private void initLinhaTempo() {
        // A new list is built on every call, even when there is no detail, so an empty timeline
        // replaces any earlier one.
        linhaTempo = new ArrayList<>();
        if (faixaDominio == null) {
            return;
        }
        LocalDate sysDate = LocalDate.now();
        FaixaDominioFederadaDTO dem = faixaDominio;

        // Lado esquerdo — eventos de prazo pela data da solicitação.
        if (dem.datHorSolicitacao() != null) {
            // The receipt event is the only one filled through `setData`; `dataDoEvento` ranks
            // that field last.
            CalendarioEvento ev = new CalendarioEvento();
            ev.setTitulo("Recebimento");
            ev.setData(dem.datHorSolicitacao().toLocalDate());
            ev.setLocal("ESQ");
            linhaTempo.add(ev);
        }
        // The forecast is skipped once the record is closed, and it uses the same base-date rule
        // as `getPrazoCalculado`, stored in `dataFim`.
        if (dem.prazoDemanda() != null && dem.datHorSolicitacao() != null && !isEncerrada()) {
            LocalDate dataBase;
            if (dem.datHorAlteracao() != null && dem.datHorEncerramento() != null
                    && dem.datHorAlteracao().isAfter(dem.datHorEncerramento())) {
                dataBase = dem.datHorAlteracao().toLocalDate();
            } else {
                dataBase = dem.datHorSolicitacao().toLocalDate();
            }
            CalendarioEvento ev = new CalendarioEvento();
            ev.setTitulo("Previsão");
            ev.setDataFim(dataBase.plusDays(dem.prazoDemanda()));
            ev.setLocal("ESQ");
            linhaTempo.add(ev);
        }
        // Unlike the forecast, this has no closed check, so any record past its due date gets an
        // overdue event dated today.
        if (dem.prazoDemanda() != null && dem.datHorSolicitacao() != null) {
            Integer prazoCalc = getPrazoCalculado();
            if (prazoCalc != null && prazoCalc < 0) {
                CalendarioEvento ev = new CalendarioEvento();
                ev.setTitulo("Atrasada");
                ev.setDataFim(sysDate);
                ev.setLocal("ESQ");
                linhaTempo.add(ev);
            }
        }

        // Lado direito — status vigente, revisões e encerramento/reabertura
        // (data da alteração/encerramento).
        LocalDateTime dataDireita = dem.datHorAlteracao() != null ? dem.datHorAlteracao() : dem.datHorSolicitacao();
        if (dem.status() != null && dem.status().descricao() != null) {
            CalendarioEvento ev = new CalendarioEvento();
            ev.setTitulo(dem.status().descricao());
            ev.setDatHorSolicitacao(dataDireita);
            ev.setLocal("DIR");
            linhaTempo.add(ev);
        }
        // A revision event appears only for a version above zero on a record that is still open.
        if (dem.versao() != null && dem.versao() > 0 && !isEncerrada()) {
            CalendarioEvento ev = new CalendarioEvento();
            ev.setTitulo("Nova Revisão aberta");
            ev.setDatHorSolicitacao(dataDireita);
            ev.setLocal("DIR");
            linhaTempo.add(ev);
        }
        // The closing event keeps its full date and time, so it orders precisely against the other
        // right-side events.
        if (dem.datHorEncerramento() != null) {
            CalendarioEvento ev = new CalendarioEvento();
            ev.setTitulo("Demanda Encerrada");
            ev.setDatHorSolicitacao(dem.datHorEncerramento());
            ev.setLocal("DIR");
            linhaTempo.add(ev);
        }
        // Uses the same change-after-closing test as the base date, so a reopened record shows
        // both the closing and the reopening events.
        if (dem.datHorAlteracao() != null && dem.datHorEncerramento() != null
                && dem.datHorAlteracao().isAfter(dem.datHorEncerramento())) {
            CalendarioEvento ev = new CalendarioEvento();
            ev.setTitulo("Demanda Reaberta");
            ev.setDatHorSolicitacao(dem.datHorAlteracao());
            ev.setLocal("DIR");
            linhaTempo.add(ev);
        }

        // Events with no date sort after all dated ones. `List.sort` is stable, so ties keep
        // insertion order. For example, a receipt on day D (taken at 00:00) sorts before a status
        // changed on day D at 14:00.
        linhaTempo.sort((l1, l2) -> {
            LocalDateTime d1 = dataDoEvento(l1);
            LocalDateTime d2 = dataDoEvento(l2);
            if (d1 == null && d2 == null) {
                return 0;
            }
            if (d1 == null) {
                return 1;
            }
            if (d2 == null) {
                return -1;
            }
            return d1.compareTo(d2);
        });
    }

    /**
     * Picks the first non-null of the date-time, the end date and the plain date; a date-only
     * value is taken at the start of that day in the system default zone. Returns null when all
     * three are empty.
     */
    private static LocalDateTime dataDoEvento(CalendarioEvento ev) {
        if (ev.getDatHorSolicitacao() != null) {
            return ev.getDatHorSolicitacao();
        }
        if (ev.getDataFim() != null) {
            return ev.getDataFim().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
        }
        if (ev.getData() != null) {
            return ev.getData().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
        }
        return null;
    }

    // =========================================================================
    // Helpers.
    // =========================================================================
    /**
     * Executa uma ação de escrita e, em sucesso, recarrega o detalhe ao vivo
     * mantendo a tela. Trata indisponibilidade e conflito de registro alterado.
     *
     * @return true se executou sem erro.
     */
    private boolean executar(String contexto, Runnable acao) {
        // Reloads after a successful action, and also after a record-changed conflict so the user
        // sees the source's current state; other errors leave the screen as it was. Since
        // `carregar` handles its own exceptions, a failed reload still returns true, with
        // `indisponivel` or a message showing the failure. Because the actions are plain
        // `Runnable` lambdas, the exceptions caught here are unchecked.
        try {
            acao.run();
            carregar();
            return true;
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, contexto, "O serviço está temporariamente indisponível.");
        } catch (FederacaoRegistroAlteradoException alteradoExc) {
            addErrorMessage(null, contexto, alteradoExc.getMessage());
            carregar(); // o registro mudou: reapresenta o estado vivo
        } catch (BusinessException bizExc) {
            addErrorMessage(null, contexto, bizExc);
        }
        return false;
    }

    /** Converte o evento de upload do PrimeFaces no tipo neutro da federação. */
    private ArquivoFederadoUpload capturar(FileUploadEvent event) {
        // Returns null when there is no event or no file, so callers treat a missing upload as
        // nothing to send.
        UploadedFile arquivo = event != null ? event.getFile() : null;
        if (arquivo == null) {
            return null;
        }
        byte[] conteudo = arquivo.getContent();
        // When the in-memory content is null or empty, the bytes are read from the input stream
        // instead; a read failure adds an error and returns null.
        if (conteudo == null || conteudo.length == 0) {
            try (InputStream istream = arquivo.getInputStream()) {
                conteudo = istream.readAllBytes();
            } catch (IOException ioExc) {
                addErrorMessage(null, "Erro no upload", ioExc.getMessage());
                return null;
            }
        }
        return new ArquivoFederadoUpload(arquivo.getFileName(), arquivo.getContentType(), conteudo);
    }

    /** Converte o HTML do editor no texto puro para a listagem. */
    private static String textoPuro(String html) {
        // Removes every span from a less-than sign to the next greater-than sign and trims the
        // result; entities are not decoded. For example, "<b>Obra</b> nova " becomes "Obra nova".
        return html != null ? html.replaceAll("<[^>]*>", "").trim() : null;
    }

    private String loginUsuario() {
        // Returns null when no user is logged in, and that null is passed straight to the API
        // calls.
        Usuario usuario = coreMBean.getUsuario();
        return usuario != null ? usuario.getLogin() : null;
    }

    // =========================================================================
    // Permissões e estado.
    // =========================================================================
    public boolean isPodeAlterar() {
        // Editing needs the permission and an open record, so closing a record hides editing even
        // for users who hold the permission.
        return temPermissao("Alterar dados básicos") && !isEncerrada();
    }

    public boolean isPodeVerFinanceiro() {
        // The financial block shows only when the loaded objective requires payment and the user
        // holds the permission; before any load the result is false.
        return faixaDominio != null
                && faixaDominio.objetivo() != null
                && faixaDominio.objetivo().exigePagamento()
                && temPermissao("Financeiro(Pagamentos)");
    }

    public boolean isPodeVerAtividades() {
        return temPermissao("Visualizar histórico de atividades");
    }

    public boolean isPodeBaixarAnexos() {
        return temPermissao("Baixar anexos");
    }

    public boolean isPodeAdicionarAnexo() {
        return temPermissao("Adicionar anexo");
    }

    public boolean isPodeExcluirAnexo() {
        return temPermissao("Excluir anexo");
    }

    public boolean isPodeIncluirHistorico() {
        return temPermissao("Históricos - Incluir");
    }

    public boolean isPodeExcluirHistorico() {
        return temPermissao("Históricos - Excluir");
    }

    public boolean isPodeResponderHistorico() {
        return temPermissao("Históricos - Resposta");
    }

    public boolean isPodeEncerrarReabrir() {
        return temPermissao("Encerrar e reabrir demanda");
    }

    public boolean isPodeAdicionarResponsavel() {
        return temPermissao("Adicionar responsável");
    }

    public boolean isPodeExcluirResponsavel() {
        return temPermissao("Excluir responsável");
    }

    public boolean isPodeExcluirRevisoes() {
        return temPermissao("Excluir Revisões");
    }

    public boolean isPodeCamposLocal() {
        return temPermissao("Campos de Local");
    }

    public boolean isPodeCamposAdicionais() {
        return temPermissao("Campos Adicionais");
    }

    public boolean isPodeVerTerceiros() {
        return temPermissao("Controle terceiros - Listagem");
    }

    /** Prefixo de permissão da Faixa de Domínio integrada — governa as ações desta tela. */
    private boolean temPermissao(String sufixo) {
        // Every visibility flag is checked under one prefix; for example, `isPodeBaixarAnexos`
        // asks for "Faixa de Domínio Integrada - Baixar anexos".
        return coreMBean.hasPermissaoAcesso("Faixa de Domínio Integrada - " + sufixo);
    }

    /** Indica se a demanda está encerrada. */
    public boolean isEncerrada() {
        // A null closed flag counts as open, and so does having no detail.
        return faixaDominio != null && Boolean.TRUE.equals(faixaDominio.encerrada());
    }

    // =========================================================================
    // Combos.
    // =========================================================================
    public List<ItemComboDTO> getAreas() {
        // Each combo getter returns an empty list until the combos are loaded.
        return combos != null ? combos.areas() : List.of();
    }

    public List<ObjetivoFederadoDTO> getObjetivos() {
        return combos != null ? combos.objetivos() : List.of();
    }

    public List<StatusFederadoDTO> getStatus() {
        return combos != null ? combos.status() : List.of();
    }

    public List<CidadeFederadaDTO> getCidades() {
        return combos != null ? combos.cidades() : List.of();
    }

    public List<RodoviaFederadaDTO> getRodovias() {
        return combos != null ? combos.rodovias() : List.of();
    }

    public List<AreaEmpresaFederadaDTO> getAreasEmpresa() {
        return combos != null ? combos.areasEmpresa() : List.of();
    }

    public List<OpcaoDTO> getSentidos() {
        return combos != null ? combos.sentidos() : List.of();
    }

    public List<OpcaoDTO> getFaixas() {
        return combos != null ? combos.faixas() : List.of();
    }

    public List<TipoFederadoDTO> getTipos() {
        // Types depend on the objective chosen in the form: only entries whose objective id equals
        // it are returned, and none when no objective is chosen.
        if (combos == null || form.getIdObjetivo() == null) {
            return List.of();
        }
        return combos.tipos().stream()
                .filter(tipo -> form.getIdObjetivo().equals(tipo.idObjetivo()))
                .toList();
    }

    // =========================================================================
    // Getters/setters.
    // =========================================================================
    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public boolean isIndisponivel() {
        return indisponivel;
    }

    public FaixaDominioFederadaDTO getFaixaDominio() {
        return faixaDominio;
    }

    public FaixaDominioFederadaForm getForm() {
        return form;
    }

    public void setForm(FaixaDominioFederadaForm form) {
        this.form = form;
    }

    public List<HistoricoFederadoDTO> getHistoricos() {
        // The list getters return an empty list instead of null, so the tables render before and
        // after failed loads.
        return historicos != null ? historicos : List.of();
    }

    public List<AnexoFederadoDTO> getAnexos() {
        return anexos != null ? anexos : List.of();
    }

    public List<ResponsavelFederadoDTO> getResponsaveis() {
        return responsaveis != null ? responsaveis : List.of();
    }

    public List<VersaoFederadaDTO> getVersoes() {
        return versoes != null ? versoes : List.of();
    }

    public List<LogFederadoDTO> getLogs() {
        return logs != null ? logs : List.of();
    }

    public List<ControleTerceiroFederadoDTO> getTerceiros() {
        return terceiros != null ? terceiros : List.of();
    }

    public StreamedContent getDownloadFile() {
        return downloadFile;
    }

    public String getDescricaoHistorico() {
        return descricaoHistorico;
    }

    public void setDescricaoHistorico(String descricaoHistorico) {
        this.descricaoHistorico = descricaoHistorico;
    }

    public Character getAcessoHistorico() {
        return acessoHistorico;
    }

    public void setAcessoHistorico(Character acessoHistorico) {
        this.acessoHistorico = acessoHistorico;
    }

    public String getTipoAnexoHistorico() {
        return tipoAnexoHistorico;
    }

    public void setTipoAnexoHistorico(String tipoAnexoHistorico) {
        this.tipoAnexoHistorico = tipoAnexoHistorico;
    }

    public String getTextoResposta() {
        return textoResposta;
    }

    public void setTextoResposta(String textoResposta) {
        this.textoResposta = textoResposta;
    }

    public Character getAcessoResposta() {
        return acessoResposta;
    }

    public void setAcessoResposta(Character acessoResposta) {
        this.acessoResposta = acessoResposta;
    }

    public String getTipoAnexoResposta() {
        return tipoAnexoResposta;
    }

    public void setTipoAnexoResposta(String tipoAnexoResposta) {
        this.tipoAnexoResposta = tipoAnexoResposta;
    }

    /**
     * Exposes only the captured file's name, for display in the reply dialog.
     */
    public String getAnexoRespostaNome() {
        return anexoResposta != null ? anexoResposta.getNome() : null;
    }

    /** Tipos de anexo agrupados (Projeto, Orçamento, Outros) do combo de anexos. */
    public List<SelectItem> getTiposAnexo() {
        // New item groups are built on every call, three groups of three codes each, taken from
        // `TipoAnexoDemanda`.
        SelectItemGroup projeto = new SelectItemGroup("Projeto");
        projeto.setSelectItems(new SelectItem[]{
                new SelectItem(TipoAnexoDemanda.PROJETO_BASICO.getCode(), TipoAnexoDemanda.PROJETO_BASICO.getText()),
                new SelectItem(TipoAnexoDemanda.PROJETO_FUNCIONAL.getCode(), TipoAnexoDemanda.PROJETO_FUNCIONAL.getText()),
                new SelectItem(TipoAnexoDemanda.PROJETO_EXECUTIVO.getCode(), TipoAnexoDemanda.PROJETO_EXECUTIVO.getText())});

        SelectItemGroup orcamento = new SelectItemGroup("Orçamento");
        orcamento.setSelectItems(new SelectItem[]{
                new SelectItem(TipoAnexoDemanda.ORCAMENTO_BASICO.getCode(), TipoAnexoDemanda.ORCAMENTO_BASICO.getText()),
                new SelectItem(TipoAnexoDemanda.ORCAMENTO_FUNCIONAL.getCode(), TipoAnexoDemanda.ORCAMENTO_FUNCIONAL.getText()),
                new SelectItem(TipoAnexoDemanda.ORCAMENTO_EXECUTIVO.getCode(), TipoAnexoDemanda.ORCAMENTO_EXECUTIVO.getText())});

        SelectItemGroup outros = new SelectItemGroup("Outros");
        outros.setSelectItems(new SelectItem[]{
                new SelectItem(TipoAnexoDemanda.OFICIO.getCode(), TipoAnexoDemanda.OFICIO.getText()),
                new SelectItem(TipoAnexoDemanda.FOTO.getCode(), TipoAnexoDemanda.FOTO.getText()),
                new SelectItem(TipoAnexoDemanda.OUTROS.getCode(), TipoAnexoDemanda.OUTROS.getText())});

        return List.of(projeto, orcamento, outros);
    }

    public Integer getStatusEncerramento() {
        return statusEncerramento;
    }

    public void setStatusEncerramento(Integer statusEncerramento) {
        this.statusEncerramento = statusEncerramento;
    }

    public String getJustificativaEncerramento() {
        return justificativaEncerramento;
    }

    public void setJustificativaEncerramento(String justificativaEncerramento) {
        this.justificativaEncerramento = justificativaEncerramento;
    }

    public Integer getIdAreaResponsavel() {
        return idAreaResponsavel;
    }

    public void setIdAreaResponsavel(Integer idAreaResponsavel) {
        this.idAreaResponsavel = idAreaResponsavel;
    }

    public Integer getIdUsuarioResponsavel() {
        return idUsuarioResponsavel;
    }

    public void setIdUsuarioResponsavel(Integer idUsuarioResponsavel) {
        this.idUsuarioResponsavel = idUsuarioResponsavel;
    }

    public Integer getPrazoResponsavel() {
        return prazoResponsavel;
    }

    public void setPrazoResponsavel(Integer prazoResponsavel) {
        this.prazoResponsavel = prazoResponsavel;
    }

    public String getObservacaoResponsavel() {
        return observacaoResponsavel;
    }

    public void setObservacaoResponsavel(String observacaoResponsavel) {
        this.observacaoResponsavel = observacaoResponsavel;
    }

    public AnexoFederadoDTO getAnexoSelecionado() {
        return anexoSelecionado;
    }

    public void setAnexoSelecionado(AnexoFederadoDTO anexoSelecionado) {
        this.anexoSelecionado = anexoSelecionado;
    }

    public ResponsavelFederadoDTO getResponsavelSelecionado() {
        return responsavelSelecionado;
    }

    public void setResponsavelSelecionado(ResponsavelFederadoDTO responsavelSelecionado) {
        this.responsavelSelecionado = responsavelSelecionado;
    }

    public HistoricoFederadoDTO getHistoricoSelecionado() {
        return historicoSelecionado;
    }

    public void setHistoricoSelecionado(HistoricoFederadoDTO historicoSelecionado) {
        this.historicoSelecionado = historicoSelecionado;
    }

    /**
     * Exposes only the captured file's name, for display in the history composer.
     */
    public String getAnexoHistoricoNome() {
        return anexoHistorico != null ? anexoHistorico.getNome() : null;
    }

    public ControleTerceiroFederadoDTO getTerceiroSelecionado() {
        return terceiroSelecionado;
    }

    public void setTerceiroSelecionado(ControleTerceiroFederadoDTO terceiroSelecionado) {
        this.terceiroSelecionado = terceiroSelecionado;
    }

    public List<ItemComboDTO> getUsuariosOrigem() {
        // Lazy cache: a successful fetch is kept, while a failure is logged and returns an empty
        // list without setting the field, so the next call tries the source again.
        if (usuariosOrigem != null) {
            return usuariosOrigem;
        }
        try {
            usuariosOrigem = federacaoApiClient.usuariosDaOrigem(idEmpresa, loginUsuario());
        } catch (FederacaoIndisponivelException | BusinessException exc) {
            logger.warn("Não foi possível carregar os usuários da origem (empresa={}).", idEmpresa);
            return List.of();
        }
        return usuariosOrigem;
    }

    public List<Integer> getIdsUsuariosTerceiro() {
        return idsUsuariosTerceiro;
    }

    public void setIdsUsuariosTerceiro(List<Integer> idsUsuariosTerceiro) {
        this.idsUsuariosTerceiro = idsUsuariosTerceiro;
    }

    public List<Integer> getIdsAnexosTerceiro() {
        return idsAnexosTerceiro;
    }

    public void setIdsAnexosTerceiro(List<Integer> idsAnexosTerceiro) {
        this.idsAnexosTerceiro = idsAnexosTerceiro;
    }

    public LocalDate getPrevisaoTerceiro() {
        return previsaoTerceiro;
    }

    public void setPrevisaoTerceiro(LocalDate previsaoTerceiro) {
        this.previsaoTerceiro = previsaoTerceiro;
    }

}
