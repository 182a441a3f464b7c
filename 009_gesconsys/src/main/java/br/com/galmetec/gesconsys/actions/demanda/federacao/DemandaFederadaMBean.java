/*
 * Backs a JSF view-scoped screen that creates or edits a demand stored behind a remote federation
 * API, together with its side cards of history entries, responsibles and logs. initEdit must run
 * first: it sets the company id and loads the combo lists, then either opens an empty form when
 * there is no handle or calls carregar, which fetches the demand and its side lists. The seven
 * write actions of the side dialogs all go through executar, which runs the API call and, on
 * success, reloads everything through carregar; salvar handles the main form the same way.
 * aplicarCidade before saving and resolverTrechoCidade after loading keep the single city selector
 * in sync with the city, trecho and rodovia ids. The permission getters combine a named access
 * check on CoreMBean with the demand's closed state.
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
import br.com.galmetec.gesconsys.beans.federacao.TipoFederadoDTO;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoApiClient;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoIndisponivelException;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoRegistroAlteradoException;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.model.SelectItem;
import jakarta.faces.model.SelectItemGroup;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;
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
 * Cadastro/edição da demanda federada via API.
 *
 * <p>O mesmo xhtml atende ao cadastro e à edição: {@link #initEdit()} roda
 * com ou sem o handle — sem, abre o formulário vazio para a inclusão; com,
 * carrega a demanda, seus históricos, responsáveis e logs.</p>
 *
 * <p>Os dados são obtidos e gravados via {@link FederacaoApiClient}. As
 * flags de permissão são calculadas no cliente, uma por ação.
 * {@link FederacaoIndisponivelException} coloca a tela no modo
 * {@link #indisponivel}.</p>
 */
@Component("demandaFederadaMBean")
@ViewScoped
public class DemandaFederadaMBean extends BaseMBean implements Serializable {

    @Serial
    private static final long serialVersionUID = 3390619118459221533L;

    private static final Logger logger = LoggerFactory.getLogger(DemandaFederadaMBean.class);

    /**
     * Marked transient, so the API client is left out of this bean's serialized view state.
     */
    @Autowired
    private transient FederacaoApiClient federacaoApiClient;

    @Autowired
    private CoreMBean coreMBean;

    // --- Estado obtido da API a cada carga/recarga da demanda ---
    private Integer idEmpresa;
    /**
     * Identifies the demand at the API and is passed to every per-demand call; null or blank sends
     * initEdit down the creation path.
     */
    private String handle;
    /**
     * Set by initEdit; salvar uses it to choose between abrirDemanda and editarDemanda.
     */
    private boolean novo;
    /**
     * Set to true when loading hits FederacaoIndisponivelException, and by initEdit also on a
     * BusinessException; reset to false only after a load succeeds.
     */
    private boolean indisponivel;
    private FaixaDominioFederadaDTO demanda;
    /**
     * Starts non-null so getters such as getTipos and getResponsaveisDaArea can read it before
     * initEdit runs.
     */
    private FaixaDominioFederadaForm form = new FaixaDominioFederadaForm();
    /**
     * Null until combosDemandas first succeeds; the combo getters return empty lists until then,
     * and carregar keeps it across reloads.
     */
    private CombosFaixaDominioDTO combos;
    /**
     * These three lists stay null until carregar succeeds; their getters turn null into an empty
     * list.
     */
    private List<HistoricoFederadoDTO> historicos;
    private List<ResponsavelFederadoDTO> responsaveis;
    private List<LogFederadoDTO> logs;

    // --- Estado dos diálogos dos cards laterais ---
    private Integer seqHistorico;
    private String descricaoHistorico;
    private Character acessoHistorico;
    private String tipoAnexoHistorico;
    /**
     * Bytes captured at upload time and held until addHistorico sends them; cleared only after a
     * successful save.
     */
    private ArquivoFederadoUpload anexoHistorico;
    /**
     * Copied from the selected history entry in prepareResposta; identifies the entry the reply is
     * attached to.
     */
    private Integer seqResposta;
    private String textoResposta;
    private Character acessoResposta;
    private String tipoAnexoResposta;
    private ArquivoFederadoUpload anexoResposta;
    /**
     * Shared by the closing and the reopening dialogs; both reject a null value.
     */
    private Integer statusEncerramento;
    private String justificativaEncerramento;
    private Integer idAreaResponsavel;
    private Integer idUsuarioResponsavel;
    private Integer prazoResponsavel;
    private String observacaoResponsavel;
    private ResponsavelFederadoDTO responsavelSelecionado;
    private HistoricoFederadoDTO historicoSelecionado;
    /**
     * Lazy cache for getUsuariosOrigem: null means not fetched yet, an empty list means the fetch
     * failed and will not be retried in this view.
     */
    private List<ItemComboDTO> usuariosOrigem;

    /** Conteúdo do download do anexo. */
    private StreamedContent downloadFile;

    /**
     * Resolve a empresa logada, carrega os combos e, quando há handle,
     * carrega a demanda; sem handle, abre o formulário vazio para cadastro.
     */
    public void initEdit() {
        // Every API call in this bean uses this company id, so it is resolved before anything
        // else.
        idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
        try {
            // Combos primeiro: precisam estar prontos antes de popular o
            // form, para que a cidade seja resolvida na carga.
            combos = federacaoApiClient.combosDemandas(idEmpresa, loginUsuario());
            // Clears the unavailable mode left over from an earlier failed attempt in the same
            // view.
            indisponivel = false;
        } catch (FederacaoIndisponivelException indispExc) {
            indisponivel = true;
            logger.warn("Edição federada de Demanda: origem indisponível ao carregar combos (empresa={}).",
                    idEmpresa);
            // Without combos the demand is not loaded at all; the screen stays in unavailable mode
            // and only a warning is logged.
            return;
        } catch (BusinessException bizExc) {
            // Unlike carregar, a business error while loading combos also switches the screen to
            // unavailable mode, besides showing the message.
            indisponivel = true;
            addErrorMessage(null, "Demandas", bizExc);
            return;
        }
        if (handle == null || handle.isBlank()) {
            novo = true;
            // A fresh form drops any values left from a previous use of this view.
            form = new FaixaDominioFederadaForm();
            return;
        }
        novo = false;
        carregar();
    }

    /** Recarrega {@link #demanda}, {@link #form} e os cards laterais a partir do handle. */
    private void carregar() {
        try {
            String login = loginUsuario();
            // If this call throws, the lists and form from the previous load are kept as they
            // were.
            demanda = federacaoApiClient.detalheDemanda(idEmpresa, login, handle);
            if (demanda == null) {
                // On a missing record the old form and lists stay in place and indisponivel is not
                // changed.
                addErrorMessage(null, "Demandas", "Registro não encontrado.");
                return;
            }
            // Replaces the whole form with server data, so any unsaved edits are discarded on
            // every reload.
            form = FaixaDominioFederadaForm.de(demanda);
            // Resolve o idTrechoCidade do seletor a partir de idCidade/idTrecho.
            resolverTrechoCidade();
            historicos = federacaoApiClient.historicosDemanda(idEmpresa, login, handle);
            responsaveis = federacaoApiClient.responsaveisDemanda(idEmpresa, login, handle);
            logs = federacaoApiClient.logsDemanda(idEmpresa, login, handle);
            // Combos só são buscados se ainda não estiverem carregados.
            if (combos == null) {
                combos = federacaoApiClient.combosDemandas(idEmpresa, login);
            }
            indisponivel = false;
        } catch (FederacaoIndisponivelException indispExc) {
            indisponivel = true;
            logger.warn("Detalhe federado de Demanda: origem indisponível (empresa={}, handle={}).",
                    idEmpresa, handle);
        } catch (BusinessException bizExc) {
            // A business error shows a message but leaves indisponivel unchanged.
            addErrorMessage(null, "Demandas", bizExc);
        }
    }

    /**
     * Persiste o cadastro ou a edição da demanda.
     *
     * <p>Cadastro: a API gera o handle e o sucesso redireciona para a
     * própria edição. Edição: o sucesso recarrega a demanda da API.
     * Conflito de registro alterado recarrega a edição e avisa o usuário.</p>
     *
     * @return a navegação de confirmação no cadastro; {@code null} na edição
     *         (permanece na tela) ou em qualquer falha.
     */
    public String salvar() {
        // Must run before toDTO so the city, trecho and rodovia ids in the payload match the
        // selector's current choice.
        aplicarCidade();
        try {
            if (novo) {
                // On creation toDTO receives the login; the edit path below passes null instead.
                String novoHandle = federacaoApiClient.abrirDemanda(idEmpresa, loginUsuario(),
                        form.toDTO(loginUsuario()));
                addFlashMessage("growl", "Salvar", "Demanda aberta.");
                // The generated handle travels in the redirect's query string to the edit page; a
                // flash message is used because the redirect starts a new request.
                return "demandaFederadaEdit.faces?faces-redirect=true&handle=" + novoHandle;
            }
            federacaoApiClient.editarDemanda(idEmpresa, loginUsuario(), handle, form.toDTO(null));
            // Reloads so the screen shows what the API stored; carregar handles its own errors, so
            // the success message is added after it in any case.
            carregar();
            addFlashMessage("growl", "Salvar", "Demanda atualizada.");
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, "Salvar", "O serviço está temporariamente indisponível.");
        } catch (FederacaoRegistroAlteradoException alteradoExc) {
            // On a conflict the API's message is shown and the demand reloaded, which replaces the
            // user's edits with the current server data.
            addErrorMessage(null, "Salvar", alteradoExc.getMessage());
            carregar();
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Salvar", bizExc);
        }
        // Reached after an edit or after any failure, keeping the user on the same page.
        return null;
    }

    /**
     * Remonta idCidade/idTrecho/idRodovia a partir do idTrechoCidade do
     * combo de cidades.
     */
    private void aplicarCidade() {
        // With nothing selected the form's city, trecho and rodovia ids are left as they were.
        if (combos == null || form.getIdTrechoCidade() == null) {
            return;
        }
        // Takes the first city whose idTrechoCidade matches; for example choosing 7, whose entry
        // holds city 3, trecho 2 and rodovia 5, copies those three ids into the form; with no
        // match nothing changes.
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
     * Inverso de {@link #aplicarCidade()}: a partir de idCidade/idTrecho,
     * acha o trecho-cidade correspondente para o seletor.
     */
    private void resolverTrechoCidade() {
        if (combos == null || form.getIdCidade() == null) {
            return;
        }
        // Matches on the city, and on the trecho only when the form has one: city 3 with trecho 4
        // picks the entry for city 3 and trecho 4, while city 3 with no trecho picks the first
        // city 3 entry in combo order.
        combos.cidades().stream()
                .filter(cidade -> form.getIdCidade().equals(cidade.idCidade())
                        && (form.getIdTrecho() == null
                            || form.getIdTrecho().equals(cidade.idTrecho())))
                .findFirst()
                .ifPresent(cidade -> form.setIdTrechoCidade(cidade.idTrechoCidade()));
    }

    /** Change do seletor de cidade. */
    public void handleSelectCidade() {
        // Copies the ids as soon as the selector changes instead of waiting for salvar.
        aplicarCidade();
    }

    /**
     * Responsável e substituto da área empresa escolhida no formulário.
     * Vazio enquanto a área não é escolhida.
     */
    public List<ItemComboDTO> getResponsaveisDaArea() {
        // Builds a new list on each call, with at most two items: the area's responsible first,
        // then its substitute, each skipped when null.
        AreaEmpresaFederadaDTO area = areaEmpresaSelecionada();
        if (area == null) {
            return List.of();
        }
        ArrayList<ItemComboDTO> opcoes = new ArrayList<>();
        if (area.responsavel() != null) {
            opcoes.add(area.responsavel());
        }
        if (area.substituto() != null) {
            opcoes.add(area.substituto());
        }
        return opcoes;
    }

    /** Área empresa escolhida no form, do combo carregado. */
    private AreaEmpresaFederadaDTO areaEmpresaSelecionada() {
        if (combos == null || form.getIdAreaEmpresa() == null) {
            return null;
        }
        // Returns null when the form's area id is not in the loaded combo.
        return combos.areasEmpresa().stream()
                .filter(area -> form.getIdAreaEmpresa().equals(area.id()))
                .findFirst()
                .orElse(null);
    }

    // --- Diálogos dos cards laterais ----------------------------------

    /** Abre o diálogo de novo andamento limpo. */
    public void prepareHistorico() {
        seqHistorico = null;
        descricaoHistorico = null;
        // A new entry defaults to the INTERNO access code.
        acessoHistorico = TipoAcessoHistorico.INTERNO.getCode();
        tipoAnexoHistorico = null;
        anexoHistorico = null;
    }

    /** Upload de anexo do diálogo de histórico. */
    public void handleUploadHistorico(FileUploadEvent event) {
        anexoHistorico = capturar(event);
    }

    /**
     * Inclui o andamento e, se houver arquivo capturado, envia o anexo na
     * sequência retornada. A descrição vai em HTML e em texto puro.
     */
    public void addHistorico() {
        // Validated before any API call, so a blank description never reaches the API.
        if (descricaoHistorico == null || descricaoHistorico.isBlank()) {
            addErrorMessage(null, "Histórico", "Informe a descrição do andamento.");
            return;
        }
        String login = loginUsuario();
        // The description is sent twice: tags stripped by textoPuro, and as the original HTML.
        HistoricoEscritaDTO dados = new HistoricoEscritaDTO(seqHistorico, null,
                textoPuro(descricaoHistorico), descricaoHistorico, acessoHistorico,
                tipoAnexoHistorico);
        // A local copy is taken so the lambda sees the file captured at the moment of saving.
        final ArquivoFederadoUpload anexo = anexoHistorico;
        boolean ok = executar("Histórico", () -> {
            // The entry must be created first because its returned sequence is what the attachment
            // upload targets; if the upload then fails, the exception reaches executar and the
            // created entry is not undone here.
            Integer sequencia = federacaoApiClient.incluirHistoricoDemanda(
                    idEmpresa, login, handle, dados);
            if (anexo != null) {
                federacaoApiClient.enviarAnexoHistoricoDemanda(idEmpresa, login, handle,
                        sequencia, anexo.getNome(), anexo.getContentType(), anexo.getConteudo());
            }
        });
        // Clearing only on success keeps the captured file for a retry after a failure.
        if (ok) {
            addFlashMessage("growl", "Histórico", "Andamento registrado.");
            anexoHistorico = null;
        }
    }

    /** Exclui o andamento selecionado na tabela. */
    public void removeHistorico() {
        if (historicoSelecionado == null) {
            addErrorMessage(null, "Histórico", "Selecione um andamento.");
            return;
        }
        // The sequence is read outside the lambda so the call uses the entry selected when the
        // action started.
        Integer sequencia = historicoSelecionado.sequencia();
        if (executar("Histórico", () -> federacaoApiClient.excluirHistoricoDemanda(
                idEmpresa, loginUsuario(), handle, sequencia))) {
            // The deleted entry no longer exists, so the selection is dropped.
            historicoSelecionado = null;
            addFlashMessage("growl", "Histórico", "Andamento excluído.");
        }
    }

    /**
     * Abre o diálogo de resposta: herda a sequência e sugere o acesso do
     * andamento selecionado.
     */
    public void prepareResposta() {
        if (historicoSelecionado == null) {
            addErrorMessage(null, "Resposta", "Selecione um andamento.");
            return;
        }
        // The reply is tied to the selected entry's sequence, and its access type starts with that
        // entry's access.
        seqResposta = historicoSelecionado.sequencia();
        textoResposta = null;
        acessoResposta = historicoSelecionado.tipoAcesso();
        tipoAnexoResposta = null;
        anexoResposta = null;
    }

    /** Upload de anexo do diálogo de resposta. */
    public void handleUploadResposta(FileUploadEvent event) {
        anexoResposta = capturar(event);
    }

    /** Registra a resposta e, se houver arquivo capturado, o anexo dela. */
    public void saveResposta() {
        if (textoResposta == null || textoResposta.isBlank()) {
            addErrorMessage(null, "Resposta", "Informe o texto da resposta.");
            return;
        }
        String login = loginUsuario();
        RespostaEscritaDTO dados = new RespostaEscritaDTO(seqResposta, null, acessoResposta,
                textoPuro(textoResposta), textoResposta, tipoAnexoResposta);
        final ArquivoFederadoUpload anexo = anexoResposta;
        boolean ok = executar("Resposta", () -> {
            // seqResposta names the entry being answered; the returned value is the reply's own
            // sequence.
            Integer seq = federacaoApiClient.responderHistoricoDemanda(
                    idEmpresa, login, handle, seqResposta, dados);
            // O anexo usa a sequência da resposta retornada.
            if (anexo != null && seq != null) {
                federacaoApiClient.enviarAnexoHistoricoDemanda(idEmpresa, login, handle,
                        seq, anexo.getNome(), anexo.getContentType(), anexo.getConteudo());
            }
        });
        if (ok) {
            addFlashMessage("growl", "Resposta", "Resposta registrada.");
            anexoResposta = null;
        }
    }

    /** Abre o diálogo de encerramento limpo. */
    public void prepareEncerramento() {
        statusEncerramento = null;
        justificativaEncerramento = null;
    }

    /** Encerra a demanda: status + justificativa. */
    public void executeEncerrar() {
        // Only the status is required; the justification may be null.
        if (statusEncerramento == null) {
            addErrorMessage(null, "Encerramento", "Informe a situação de encerramento.");
            return;
        }
        // The last argument false marks this as a closing, with the justification sent along.
        SituacaoEscritaDTO dados = new SituacaoEscritaDTO(null, statusEncerramento,
                justificativaEncerramento, false);
        if (executar("Encerramento", () -> federacaoApiClient.alterarSituacaoDemanda(
                idEmpresa, loginUsuario(), handle, dados))) {
            addFlashMessage("growl", "Encerramento", "Demanda encerrada.");
        }
    }

    /** Reabre a demanda: status + reabrir=true apenas. */
    public void executeReabertura() {
        if (statusEncerramento == null) {
            addErrorMessage(null, "Reabertura", "Informe a situação de reabertura.");
            return;
        }
        // Reopening sends the status with reabrir set to true and no justification.
        SituacaoEscritaDTO dados = new SituacaoEscritaDTO(null, statusEncerramento,
                null, true);
        if (executar("Reabertura", () -> federacaoApiClient.alterarSituacaoDemanda(
                idEmpresa, loginUsuario(), handle, dados))) {
            addFlashMessage("growl", "Reabertura", "Demanda reaberta.");
        }
    }

    /** Abre o diálogo "Adicionar Responsável" limpo. */
    public void prepareResponsavel() {
        idAreaResponsavel = null;
        idUsuarioResponsavel = null;
        prazoResponsavel = null;
        observacaoResponsavel = null;
    }

    /** Designa o responsável: área + usuário + prazo + observação. */
    public void addResponsavel() {
        // Area and user are required; deadline and note are optional and go as they are.
        if (idAreaResponsavel == null || idUsuarioResponsavel == null) {
            addErrorMessage(null, "Responsável", "Informe a área e o responsável.");
            return;
        }
        // The first three fields are left null for a new designation.
        ResponsavelEscritaDTO dados = new ResponsavelEscritaDTO(null, null, null,
                idAreaResponsavel, idUsuarioResponsavel, prazoResponsavel, observacaoResponsavel);
        if (executar("Responsável", () -> federacaoApiClient.salvarResponsavelDemanda(
                idEmpresa, loginUsuario(), handle, dados))) {
            addFlashMessage("growl", "Responsável", "Responsável designado.");
        }
    }

    /** Remove o responsável selecionado. */
    public void deleteResponsavel() {
        if (responsavelSelecionado == null) {
            addErrorMessage(null, "Responsável", "Selecione um responsável.");
            return;
        }
        Integer sequencia = responsavelSelecionado.sequencia();
        // The person's id is null when the selected record has no responsavel; the sequence and
        // that id are sent together.
        Integer idResponsavel = responsavelSelecionado.responsavel() != null
                ? responsavelSelecionado.responsavel().id() : null;
        if (executar("Responsável", () -> federacaoApiClient.excluirResponsavelDemanda(
                idEmpresa, loginUsuario(), handle, sequencia, idResponsavel))) {
            addFlashMessage("growl", "Responsável", "Responsável removido.");
        }
    }

    /** Responsáveis (e substitutos) da área escolhida no diálogo. */
    public List<ItemComboDTO> getResponsaveisDoDialogo() {
        if (combos == null || idAreaResponsavel == null) {
            return List.of();
        }
        // Same choice as getResponsaveisDaArea, but keyed by the dialog's area instead of the
        // form's; the explicit type on map lets orElse return List.of().
        return combos.areasEmpresa().stream()
                .filter(area -> idAreaResponsavel.equals(area.id()))
                .findFirst()
                .<List<ItemComboDTO>>map(area -> {
                    ArrayList<ItemComboDTO> opcoes = new ArrayList<>();
                    if (area.responsavel() != null) {
                        opcoes.add(area.responsavel());
                    }
                    if (area.substituto() != null) {
                        opcoes.add(area.substituto());
                    }
                    return opcoes;
                })
                .orElse(List.of());
    }

    /** Baixa o anexo da API e prepara o conteúdo para download. */
    public void prepararDownload(AnexoFederadoDTO anexo) {
        // A uuid is needed to fetch the file, so a missing one fails here with a message.
        if (anexo == null || anexo.uuid() == null) {
            addErrorMessage(null, "Anexo", "Anexo indisponível para download.");
            return;
        }
        try {
            // The bytes are fetched now, so API errors surface in this action rather than while
            // the browser streams the file.
            byte[] conteudo = federacaoApiClient.baixarAnexoDemanda(idEmpresa,
                    loginUsuario(), anexo.uuid());
            // An empty byte array is treated the same as a missing file.
            if (conteudo == null || conteudo.length == 0) {
                addErrorMessage(null, "Anexo", "O arquivo não pôde ser obtido.");
                return;
            }
            // The supplier is cast to an intersection with Serializable so the lambda can be
            // stored in the view-scoped bean's state; each call opens a new stream over the same
            // bytes.
            downloadFile = DefaultStreamedContent.builder()
                    .stream((Callbacks.SerializableSupplier<InputStream> & Serializable)
                            () -> new ByteArrayInputStream(conteudo))
                    .name(anexo.nome())
                    .build();
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, "Anexo", "O serviço está temporariamente indisponível.");
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Anexo", bizExc);
        }
    }

    /** Volta à consulta de demandas federadas. */
    public String voltar() {
        return "consultaDemandaFederada.faces?faces-redirect=true";
    }

    /**
     * Dias restantes do prazo, calculados pelo cliente: prazo contado da
     * data/hora de solicitação, ou da alteração se posterior ao
     * encerramento. O sinal negativo indica atraso. Devolve {@code null}
     * sem prazo definido.
     */
    public Integer getPrazoCalculado() {
        // Returns null without a deadline or a request date.
        if (demanda == null || demanda.prazoDemanda() == null
                || demanda.datHorSolicitacao() == null) {
            return null;
        }
        LocalDate dataBase = demanda.datHorSolicitacao().toLocalDate();
        // The base date moves to the last change only when both change and closing times exist and
        // the change is later than the closing.
        if (demanda.datHorAlteracao() != null
                && demanda.datHorEncerramento() != null
                && demanda.datHorAlteracao().isAfter(demanda.datHorEncerramento())) {
            dataBase = demanda.datHorAlteracao().toLocalDate();
        }
        // Times are dropped before adding days: requested 10 days ago with a deadline of 15 gives
        // an end date 5 days from today and a result of 5; with a deadline of 7 the result is -3.
        LocalDate dataFinal = dataBase.plusDays(demanda.prazoDemanda());
        return (int) ChronoUnit.DAYS.between(LocalDate.now(), dataFinal);
    }

    /** Executa uma escrita e, no sucesso, recarrega a demanda e os cards laterais. */
    private boolean executar(String contexto, Runnable acao) {
        // Callers use the returned flag to add their success message and to clear dialog state.
        try {
            acao.run();
            // Runs only when the action succeeded; carregar handles its own errors, so a failed
            // reload still returns true.
            carregar();
            return true;
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, contexto, "O serviço está temporariamente indisponível.");
        } catch (FederacaoRegistroAlteradoException alteradoExc) {
            addErrorMessage(null, contexto, alteradoExc.getMessage());
            // On a conflict the demand is reloaded so the user sees the current server data, and
            // false is returned.
            carregar();
        } catch (BusinessException bizExc) {
            addErrorMessage(null, contexto, bizExc);
        }
        return false;
    }

    /**
     * Lê os bytes do arquivo enviado no upload. Em caso de erro de I/O,
     * sinaliza no growl e segue sem anexo.
     */
    private ArquivoFederadoUpload capturar(FileUploadEvent event) {
        // A null event or file yields null, which the upload handlers store, so an earlier
        // captured file is replaced.
        UploadedFile arquivo = event != null ? event.getFile() : null;
        if (arquivo == null) {
            return null;
        }
        // When getContent yields null or no bytes, the content is read from the input stream
        // instead.
        byte[] conteudo = arquivo.getContent();
        if (conteudo == null || conteudo.length == 0) {
            try (InputStream istream = arquivo.getInputStream()) {
                conteudo = istream.readAllBytes();
            } catch (IOException ioExc) {
                // On an I/O error the user gets a message and null is returned, which also
                // discards any file captured earlier for that dialog.
                addErrorMessage(null, "Erro no upload", ioExc.getMessage());
                return null;
            }
        }
        return new ArquivoFederadoUpload(arquivo.getFileName(),
                arquivo.getContentType(), conteudo);
    }

    /** Texto puro derivado do campo HTML (tags removidas). */
    private static String textoPuro(String html) {
        // Removes every span from a less-than sign to the next greater-than sign, then trims:
        // "<p>Olá <b>mundo</b></p>" becomes "Olá mundo"; HTML entities are kept as written.
        return html != null ? html.replaceAll("<[^>]*>", "").trim() : null;
    }

    /** Login do usuário autenticado; {@code null} se indisponível. */
    private String loginUsuario() {
        // A null login is passed to the API calls as it is.
        Usuario usuario = coreMBean.getUsuario();
        return usuario != null ? usuario.getLogin() : null;
    }

    // --- Flags de permissão por ação (calculadas no cliente) -----------
    // Cada flag consulta a permissão nomeada "Demandas Integrada - ...";
    // alterar dados básicos exige ainda que a demanda não esteja encerrada.

    /** Alterar dados básicos. */
    public boolean isPodeAlterar() {
        // Also false once the demand is closed, even with the permission granted.
        return temPermissao("Alterar dados básicos") && !isEncerrada();
    }

    /** Visualizar histórico de atividades. */
    public boolean isPodeVerAtividades() {
        return temPermissao("Visualizar histórico de atividades");
    }

    /** Baixar anexos. */
    public boolean isPodeBaixarAnexos() {
        return temPermissao("Baixar anexos");
    }

    /** Incluir histórico. */
    public boolean isPodeIncluirHistorico() {
        return temPermissao("Históricos - Incluir");
    }

    /** Excluir histórico. */
    public boolean isPodeExcluirHistorico() {
        return temPermissao("Históricos - Excluir");
    }

    /** Responder histórico. */
    public boolean isPodeResponderHistorico() {
        return temPermissao("Históricos - Resposta");
    }

    /** Encerrar/reabrir a demanda. */
    public boolean isPodeEncerrarReabrir() {
        return temPermissao("Encerrar e reabrir demanda");
    }

    /** Adicionar responsável. */
    public boolean isPodeAdicionarResponsavel() {
        return temPermissao("Adicionar responsável");
    }

    /** Excluir responsável. */
    public boolean isPodeExcluirResponsavel() {
        return temPermissao("Excluir responsável");
    }

    /** Bloco "Campos de Local". */
    public boolean isPodeCamposLocal() {
        return temPermissao("Campos de Local");
    }

    /** Bloco "Campos Adicionais". */
    public boolean isPodeCamposAdicionais() {
        return temPermissao("Campos Adicionais");
    }

    /**
     * Builds the full permission name by prefixing the suffix: "Baixar anexos" checks "Demandas
     * Integrada - Baixar anexos".
     */
    private boolean temPermissao(String sufixo) {
        return coreMBean.hasPermissaoAcesso("Demandas Integrada - " + sufixo);
    }

    // --- Geral ---
    public boolean isEncerrada() {
        // Boolean.TRUE.equals treats a null flag, or no demand loaded, as not closed.
        return demanda != null && Boolean.TRUE.equals(demanda.encerrada());
    }

    // --- Combos (carregados da API; vazios até initEdit rodar) ---
    public List<ItemComboDTO> getAreas() {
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

    /** Tipos do objetivo escolhido no formulário. */
    public List<TipoFederadoDTO> getTipos() {
        // Empty until an objective is chosen; otherwise a new list of the tipos whose idObjetivo
        // matches the form's objective.
        if (combos == null || form.getIdObjetivo() == null) {
            return List.of();
        }
        return combos.tipos().stream()
                .filter(tipo -> form.getIdObjetivo().equals(tipo.idObjetivo()))
                .toList();
    }

    /** Tipos de anexo das opções de upload, agrupados. */
    public List<SelectItem> getTiposAnexo() {
        // Builds three new groups of three attachment types on each call, with each item's value
        // set to the type's code.
        SelectItemGroup projeto = new SelectItemGroup("Projeto");
        projeto.setSelectItems(new SelectItem[] {
            new SelectItem(TipoAnexoDemanda.PROJETO_BASICO.getCode(), TipoAnexoDemanda.PROJETO_BASICO.getText()),
            new SelectItem(TipoAnexoDemanda.PROJETO_FUNCIONAL.getCode(), TipoAnexoDemanda.PROJETO_FUNCIONAL.getText()),
            new SelectItem(TipoAnexoDemanda.PROJETO_EXECUTIVO.getCode(), TipoAnexoDemanda.PROJETO_EXECUTIVO.getText()) });

        SelectItemGroup orcamento = new SelectItemGroup("Orçamento");
        orcamento.setSelectItems(new SelectItem[] {
            new SelectItem(TipoAnexoDemanda.ORCAMENTO_BASICO.getCode(), TipoAnexoDemanda.ORCAMENTO_BASICO.getText()),
            new SelectItem(TipoAnexoDemanda.ORCAMENTO_FUNCIONAL.getCode(), TipoAnexoDemanda.ORCAMENTO_FUNCIONAL.getText()),
            new SelectItem(TipoAnexoDemanda.ORCAMENTO_EXECUTIVO.getCode(), TipoAnexoDemanda.ORCAMENTO_EXECUTIVO.getText()) });

        SelectItemGroup outros = new SelectItemGroup("Outros");
        outros.setSelectItems(new SelectItem[] {
            new SelectItem(TipoAnexoDemanda.OFICIO.getCode(), TipoAnexoDemanda.OFICIO.getText()),
            new SelectItem(TipoAnexoDemanda.FOTO.getCode(), TipoAnexoDemanda.FOTO.getText()),
            new SelectItem(TipoAnexoDemanda.OUTROS.getCode(), TipoAnexoDemanda.OUTROS.getText()) });

        return List.of(projeto, orcamento, outros);
    }

    /** Usuários da origem, buscados uma vez e mantidos em cache; vazio em caso de falha. */
    public List<ItemComboDTO> getUsuariosOrigem() {
        // Fetched at most once per view; a failure is logged and cached as an empty list.
        if (usuariosOrigem == null) {
            try {
                usuariosOrigem = federacaoApiClient.usuariosDaOrigem(idEmpresa, loginUsuario());
            } catch (FederacaoIndisponivelException | BusinessException exc) {
                logger.warn("Não foi possível carregar os usuários da origem (empresa={}).", idEmpresa);
                usuariosOrigem = List.of();
            }
        }
        return usuariosOrigem;
    }

    // --- Accessors ---
    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public boolean isNovo() {
        return novo;
    }

    public boolean isIndisponivel() {
        return indisponivel;
    }

    public FaixaDominioFederadaDTO getDemanda() {
        return demanda;
    }

    public FaixaDominioFederadaForm getForm() {
        return form;
    }

    public void setForm(FaixaDominioFederadaForm form) {
        this.form = form;
    }

    public List<HistoricoFederadoDTO> getHistoricos() {
        // Never returns null, so the tables can iterate before the first load.
        return historicos != null ? historicos : List.of();
    }

    public List<ResponsavelFederadoDTO> getResponsaveis() {
        return responsaveis != null ? responsaveis : List.of();
    }

    public List<LogFederadoDTO> getLogs() {
        return logs != null ? logs : List.of();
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

    /**
     * Exposes only the captured file's name for display; null when no file is held.
     */
    public String getAnexoHistoricoNome() {
        return anexoHistorico != null ? anexoHistorico.getNome() : null;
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
     * Same as the history version, for the reply dialog's captured file.
     */
    public String getAnexoRespostaNome() {
        return anexoResposta != null ? anexoResposta.getNome() : null;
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
}
