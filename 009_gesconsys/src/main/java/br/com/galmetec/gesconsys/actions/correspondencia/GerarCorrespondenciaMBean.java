package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.FluxoAprovacao;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helpers.DocumentoExtratorService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import br.com.galmetec.gesconsys.vos.DocumentoExtratorDTO;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Bean de apoio para o fluxo de "Gerar Correspondência" a partir de uma minuta em PDF (IA).
 * Contém toda a lógica do wizard: upload → preview/confirmação → salvar.
 *
 * <p>O arquivo PDF é mantido em memória no bean durante todo o fluxo e persistido somente no método
 * {@link #criarCorrespondencia()}, após a validação dos dados pelo usuário.</p>
 */
@Component("gerarCorrespondenciaMBean")
@ViewScoped
public class GerarCorrespondenciaMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(GerarCorrespondenciaMBean.class);

    // -----------------------------------------------------------------------
    // Serviços injetados
    // -----------------------------------------------------------------------
    @Autowired private DocumentoExtratorService documentoExtratorService;
    @Autowired private CorrespondenciaService correspondenciaService;
    @Autowired private CadastroService cadastroService;
    @Autowired private CoreService coreService;
    @Autowired private CoreMBean coreMBean;

    // -----------------------------------------------------------------------
    // Estado de controle da dialog
    // -----------------------------------------------------------------------
    /** Passo atual do wizard: 1 = upload, 2 = confirmação / ajuste */
    private int passo = 1;

    private boolean processando = false;
    private String msgErro;

    // -----------------------------------------------------------------------
    // PDF em memória (persistido somente ao criar a correspondência)
    // -----------------------------------------------------------------------
    private byte[] pdfBytes;
    private String pdfFileName;
    private String pdfContentType;

    // -----------------------------------------------------------------------
    // Dados extraídos pela IA (readonly — resultado bruto do extrator)
    // -----------------------------------------------------------------------
    private DocumentoExtratorDTO dadosExtraidos;

    // -----------------------------------------------------------------------
    // Campos de edição no passo 2 (usuário pode ajustar antes de salvar)
    // -----------------------------------------------------------------------

    private String assunto;
    private LocalDate datRecebimento;
    private String nroDocumento;
    private String nroProcesso;
    private Integer anoReferencia;
    private Integer mesReferencia;

    /** true se o campo foi preenchido pela IA (para exibir badge "extraído"). */
    private boolean assuntoExtraido;
    private boolean dataExtraida;
    private boolean nroDocumentoExtraido;
    private boolean nroProcessoExtraido;
    private boolean anoReferenciaExtraido;
    private boolean mesReferenciaExtraido;
    private boolean classeExtraida;

    // -----------------------------------------------------------------------
    // Campos obrigatórios — área, responsável e classe/tipo
    // -----------------------------------------------------------------------
    private List<EmpresaArea> areas = new ArrayList<>();
    private Integer idArea;
    private List<Usuario> responsaveisArea = new ArrayList<>();
    private Integer idResponsavelArea;

    /** Classe de documento extraída ou selecionada. */
    private String tipoClasseCorresp;

    /** Tipo de correspondência selecionado na lista filtrada pela classe. */
    private Integer idTipoCorrespondencia;

    /**
     * Lista de tipos filtrada pela classe selecionada (apenas tipos sem pai).
     * Vazia enquanto a classe não estiver definida.
     */
    private List<TipoDocumento> tiposCorrespondencia = new ArrayList<>();

    /** Todos os tipos carregados na abertura da dialog. Usados para localizar o tipo escolhido e filtrar. */
    private List<TipoDocumento> tiposCorrespondenciaCache = new ArrayList<>();

    // -----------------------------------------------------------------------
    // Entidade remetente (LOV + fallback disclosure)
    // -----------------------------------------------------------------------
    private KeyValue lovEntidade;
    private Integer idEntidadeSelected;

    /** Nome da entidade tal como extraído da minuta (para exibição em caso de não encontrada). */
    private String entidadeNomeExtraido;

    /** Lista de entidades para disclosure (fallback) */
    private List<EntidadeDTO> entidades = new ArrayList<>();
    private String filtroEntidades;

    // -----------------------------------------------------------------------
    // Getters / Setters
    // -----------------------------------------------------------------------

    public int getPasso() { return passo; }

    public boolean isProcessando() { return processando; }

    public String getMsgErro() { return msgErro; }

    public DocumentoExtratorDTO getDadosExtraidos() { return dadosExtraidos; }

    public String getAssunto() { return assunto; }

    public void setAssunto(String assunto) { this.assunto = assunto; }

    public LocalDate getDatRecebimento() { return datRecebimento; }

    public void setDatRecebimento(LocalDate datRecebimento) { this.datRecebimento = datRecebimento; }

    public String getNroDocumento() { return nroDocumento; }

    public void setNroDocumento(String nroDocumento) { this.nroDocumento = nroDocumento; }

    public String getNroProcesso() { return nroProcesso; }

    public void setNroProcesso(String nroProcesso) { this.nroProcesso = nroProcesso; }

    public Integer getAnoReferencia() { return anoReferencia; }

    public void setAnoReferencia(Integer anoReferencia) { this.anoReferencia = anoReferencia; }

    public Integer getMesReferencia() { return mesReferencia; }

    public void setMesReferencia(Integer mesReferencia) { this.mesReferencia = mesReferencia; }

    public List<EmpresaArea> getAreas() { return areas; }

    public Integer getIdArea() { return idArea; }
    public void setIdArea(Integer idArea) { this.idArea = idArea; }

    public List<Usuario> getResponsaveisArea() { return responsaveisArea; }

    public Integer getIdResponsavelArea() { return idResponsavelArea; }
    public void setIdResponsavelArea(Integer idResponsavelArea) { this.idResponsavelArea = idResponsavelArea; }

    public String getTipoClasseCorresp() { return tipoClasseCorresp; }
    public void setTipoClasseCorresp(String tipoClasseCorresp) { this.tipoClasseCorresp = tipoClasseCorresp; }

    /** Tipo de correspondência selecionado pelo usuário. */
    public Integer getIdTipoCorrespondencia() { return idTipoCorrespondencia; }

    public void setIdTipoCorrespondencia(Integer id) { this.idTipoCorrespondencia = id; }

    public List<TipoDocumento> getTiposCorrespondencia() { return tiposCorrespondencia; }

    public KeyValue getLovEntidade() { return lovEntidade; }
    public void setLovEntidade(KeyValue lovEntidade) { this.lovEntidade = lovEntidade; }

    public Integer getIdEntidadeSelected() { return idEntidadeSelected; }
    public void setIdEntidadeSelected(Integer idEntidadeSelected) { this.idEntidadeSelected = idEntidadeSelected; }
    private String nomeEntidadeSelected;
    public String getNomeEntidadeSelected() { return nomeEntidadeSelected; }
    public void setNomeEntidadeSelected(String nomeEntidadeSelected) { this.nomeEntidadeSelected = nomeEntidadeSelected; }

    public String getEntidadeNomeExtraido() { return entidadeNomeExtraido; }

    public boolean isAssuntoExtraido() { return assuntoExtraido; }
    public boolean isDataExtraida() { return dataExtraida; }
    public boolean isNroDocumentoExtraido() { return nroDocumentoExtraido; }
    public boolean isNroProcessoExtraido() { return nroProcessoExtraido; }
    public boolean isAnoReferenciaExtraido() { return anoReferenciaExtraido; }
    public boolean isMesReferenciaExtraido() { return mesReferenciaExtraido; }
    public boolean isClasseExtraida() { return classeExtraida; }

    public List<EntidadeDTO> getEntidades() { return entidades; }

    public String getFiltroEntidades() { return filtroEntidades; }
    public void setFiltroEntidades(String filtroEntidades) { this.filtroEntidades = filtroEntidades; }

    // -----------------------------------------------------------------------
    // Aliases de entidades públicas brasileiras
    // Sigla frequentemente usada em minutas mas que não bate com o nome completo
    // cadastrado no sistema. Mapeia alias normalizado → sigla para busca de fallback.
    // -----------------------------------------------------------------------
    private static final Map<String, String> ENTIDADE_ALIASES = Map.ofEntries(
            Map.entry("agencia nacional de transportes terrestres", "ANTT"),
            Map.entry("a.n.t.t",                                   "ANTT"),
            Map.entry("agencia de transporte do estado de sao paulo", "ARTESP"),
            Map.entry("agencia de regulacao dos servicos publicos delegados de transporte do estado de sao paulo", "ARTESP"),
            Map.entry("agencia de regulacao de transportes e mobilidade de minas gerais", "ARTEMIG"),
            Map.entry("agencia reguladora de transportes do estado de minas gerais",      "ARTEMIG"),
            Map.entry("artemig",                                   "ARTEMIG")
    );

    /** Palavras ignoradas ao formar siglas automáticas (preposições, artigos). */
    private static final Set<String> PALAVRAS_IGNORADAS = Set.of(
            "de", "do", "da", "dos", "das", "a", "o", "os", "as", "e", "em", "para", "por", "com", "sem"
    );

    /**
     * Tenta localizar a entidade pelo nome extraído da minuta, com estratégias de fallback:
     * <ol>
     *   <li>Busca direta pelo nome completo.</li>
     *   <li>Busca por alias conhecido (nome normalizado ↔ sigla).</li>
     *   <li>Busca pela sigla derivada automaticamente das iniciais das palavras-chave.</li>
     *   <li>Busca pela primeira palavra do nome (quando já é uma sigla, e.g. "ANTT").</li>
     * </ol>
     *
     * @return lista de entidades encontradas (pode ter 1 elemento) ou vazia se nenhum match.
     */
    private List<EntidadeDTO> buscarEntidadeComFallback(Integer idEmpresa, String nomeExtraido) {
        // Conjunto de termos de busca a tentar, em ordem de prioridade
        Set<String> termos = new LinkedHashSet<>();
        // The LinkedHashSet keeps insertion order, so the full extracted name is always queried
        // first. It also collapses repeats, so a derived sigla equal to an alias sigla is queried
        // only once.
        termos.add(nomeExtraido); // sempre tenta o nome completo primeiro

        // 1. Alias conhecido (nome que contém a chave do mapa, normalizado)
        String nomeNorm = normalizar(nomeExtraido);
        for (Map.Entry<String, String> alias : ENTIDADE_ALIASES.entrySet()) {
            if (nomeNorm.contains(alias.getKey())) {
                termos.add(alias.getValue()); // e.g. "ANTT"
            }
        }

        // 2. Sigla derivada das iniciais das palavras-chave
        String sigla = extrairSigla(nomeExtraido);
        // extrairSigla already returns null below two letters. With this check, a single-keyword
        // name never adds a sigla term.
        if (sigla != null && sigla.length() >= 2) {
            termos.add(sigla);
        }

        // 3. Primeira palavra (captura "ANTT" quando já vem como sigla no nome)
        String primeiraPalavra = nomeExtraido.split("\\s+")[0].trim();
        // Only 2 to 8 uppercase letters pass, including the listed accented capitals. "ANTT"
        // qualifies, while "Agência" or "antt" do not.
        if (primeiraPalavra.matches("[A-ZÁÉÍÓÚ]{2,8}")) {
            termos.add(primeiraPalavra);
        }

        // The first term that returns a non-empty list wins. A lookup that throws is logged and
        // the next term is still tried, so one failing query does not stop the chain.
        for (String termo : termos) {
            try {
                List<EntidadeDTO> resultado = cadastroService.findEntidadesByEmpresa(idEmpresa, termo);
                if (resultado != null && !resultado.isEmpty()) {
                    logger.info("buscarEntidadeComFallback: match com termo='{}' para extraído='{}'", termo, nomeExtraido);
                    return resultado;
                }
            } catch (Exception e) {
                logger.warn("buscarEntidadeComFallback: erro ao buscar termo='{}'", termo, e);
            }
        }
        // The returned list is immutable; callers only read it and check isEmpty().
        return Collections.emptyList();
    }

    /**
     * Forma uma sigla a partir das iniciais das palavras-chave (ignorando preposições/artigos).
     * Ex: "Agência Nacional de Transportes Terrestres" → "ANTT"
     */
    private String extrairSigla(String nome) {
        StringBuilder sb = new StringBuilder();
        for (String palavra : nome.split("\\s+")) {
            // Remove pontuação residual (parênteses, pontos finais, etc.)
            String p = palavra.replaceAll("[^a-záéíóúâêîôûãõçA-ZÁÉÍÓÚÂÊÎÔÛÃÕÇ]", "");
            // The ignored-word check runs on the normalized token, so "Da" and "da" are both
            // dropped. Only the first letter of each remaining word is used.
            if (!p.isEmpty() && !PALAVRAS_IGNORADAS.contains(normalizar(p))) {
                sb.append(Character.toUpperCase(p.charAt(0)));
            }
        }
        // For example, "Ministério" alone yields one initial and so returns null, while "Agência
        // Nacional de Transportes Terrestres" yields "ANTT".
        return sb.length() >= 2 ? sb.toString() : null;
    }

    /** Normaliza: minúsculas + sem diacríticos, para comparação robusta com aliases. */
    private String normalizar(String s) {
        // Null becomes an empty string so callers can call contains() without a null check.
        if (s == null) return "";
        // NFD splits each accented letter into a base letter plus a combining mark, and the marks
        // are then removed. For example, "Agência São Paulo" becomes "agencia sao paulo".
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase()
                .trim();
    }

    // -----------------------------------------------------------------------
    // Inicialização
    // -----------------------------------------------------------------------

    /**
     * Reseta o estado, carrega os dados de apoio e abre a dialog via script PrimeFaces.
     */
    public void prepareAndShow() {
        // Resetar todo o estado
        passo = 1;
        processando = false;
        msgErro = null;
        dadosExtraidos = null;
        pdfBytes = null;
        pdfFileName = null;
        pdfContentType = null;
        assunto = null;
        datRecebimento = null;
        nroDocumento = null;
        nroProcesso = null;
        tipoClasseCorresp = null;
        idTipoCorrespondencia = null;
        lovEntidade = null;
        idEntidadeSelected = null;
        nomeEntidadeSelected = null;
        entidadeNomeExtraido = null;
        filtroEntidades = null;
        tiposCorrespondencia = new ArrayList<>();
        assuntoExtraido = false;
        dataExtraida = false;
        nroDocumentoExtraido = false;
        nroProcessoExtraido = false;
        anoReferenciaExtraido = false;
        mesReferenciaExtraido = false;
        classeExtraida = false;
        idArea = null;
        idResponsavelArea = null;
        responsaveisArea = new ArrayList<>();

        // Ano/mês padrão: mês atual (calendário)
        Calendar cal = Calendar.getInstance();
        anoReferencia = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January gives 0 + 1 = 1 and December gives 11 + 1 = 12.
        mesReferencia = cal.get(Calendar.MONTH) + 1; // Calendar.MONTH é 0-indexed

        // If loading fails, the type cache and the area list keep whatever they held before, and
        // the dialog still opens.
        try {
            Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
            // This is the full list of types. Both filtrarTiposPorClasse and criarCorrespondencia
            // read from it, not from the filtered list.
            tiposCorrespondenciaCache = cadastroService.findTiposDocumentos(idEmpresa, null);
            areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
        } catch (Exception e) {
            logger.error("prepareAndShow: erro ao carregar dados de apoio", e);
        }

        // Mostrar a dialog via JS
        PrimeFaces.current().executeScript("PF('dlgGerarCorrespWV').show()");
        logger.debug("GerarCorrespondenciaMBean: dialog preparada.");
    }

    // -----------------------------------------------------------------------
    // Passo 1 → (upload + extração IA) → Passo 2
    // -----------------------------------------------------------------------

    /**
     * Callback do {@code <p:fileUpload>} — chamado quando o usuário seleciona o PDF.
     * Extrai os dados e avança para o passo 2.
     */
    public void handleUploadMinuta(FileUploadEvent event) {
        logger.info("handleUploadMinuta: arquivo='{}'", event.getFile().getFileName());
        processando = true;
        msgErro = null;

        // Only the declared content type is checked, case-insensitively. A rejected file leaves
        // passo unchanged and keeps any PDF bytes from an earlier upload.
        if (!event.getFile().getContentType().equalsIgnoreCase("application/pdf")) {
            this.msgErro = "Apenas arquivos PDF são aceitos.";
            processando = false;
            return;
        }

        try {
            // Guardar PDF em memória para persistir apenas quando o usuário confirmar
            try (InputStream in = event.getFile().getInputStream()) {
                pdfBytes = in.readAllBytes();
            }
            pdfFileName = event.getFile().getFileName();
            pdfContentType = event.getFile().getContentType();

            // Chamar o serviço de extração
            DocumentoExtratorDTO dto = documentoExtratorService.extrair(pdfBytes);
            this.dadosExtraidos = dto;

            // Preencher campos de edição com o que a IA recuperou (pode ser null = campo vazio)
            this.assunto = dto.getAssunto();
            // Each "extraído" flag is true only when the extractor returned a non-null value, so
            // an empty string still counts as extracted.
            this.assuntoExtraido = (this.assunto != null);

            // Data: prioriza data de recebimento extraída; fallback para data de elaboração
            if (dto.getDatRecebimento() != null) {
                this.datRecebimento = dto.getDatRecebimento();
            } else {
                this.datRecebimento = dto.getDataElaboracao();
            }
            this.dataExtraida = (this.datRecebimento != null);

            this.nroDocumento = dto.getNroDocumento();
            this.nroDocumentoExtraido = (this.nroDocumento != null);

            this.nroProcesso = dto.getNroProcesso();
            this.nroProcessoExtraido = (this.nroProcesso != null);

            // ano/mês extraídos; fallback já definido no prepareAndShow
            if (dto.getAnoReferencia() != null) {
                this.anoReferencia = dto.getAnoReferencia();
                this.anoReferenciaExtraido = true;
            }
            if (dto.getMesReferencia() != null) {
                this.mesReferencia = dto.getMesReferencia();
                this.mesReferenciaExtraido = true;
            }

            // Pré-selecionar classe / filtrar tipos
            if (dto.getClasseDocumento() != null) {
                this.tipoClasseCorresp = dto.getClasseDocumento();
                this.classeExtraida = true;
                filtrarTiposPorClasse();
            }

            // ----------------------------------------------------------------
            // Pré-selecionar entidade via auto-complete com fallback de aliases/sigla
            // ----------------------------------------------------------------
            if (dto.getEntidadeNome() != null && !dto.getEntidadeNome().isBlank()) {
                entidadeNomeExtraido = dto.getEntidadeNome();
                filtroEntidades = dto.getEntidadeNome();

                try {
                    Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
                    // Tenta nome completo → aliases conhecidos → sigla derivada → primeira palavra
                    List<EntidadeDTO> encontradas = buscarEntidadeComFallback(idEmpresa, dto.getEntidadeNome());

                    // When several entities match, the first one returned is preselected.
                    // lovEntidade and the id/name fields are set together so the auto-complete and
                    // the save stay in sync.
                    if (!encontradas.isEmpty()) {
                        EntidadeDTO ent = encontradas.get(0);
                        lovEntidade = new KeyValue(ent.getId(), ent.getNome());
                        idEntidadeSelected = ent.getId();
                        nomeEntidadeSelected = ent.getNome();
                        logger.info("handleUploadMinuta: entidade encontrada id={} nome='{}'", idEntidadeSelected, nomeEntidadeSelected);
                    } else {
                        // Nenhum fallback resolveu: usuário preencherá manualmente via auto-complete
                        logger.info("handleUploadMinuta: entidade '{}' não encontrada no banco após todos os fallbacks, filtro pré-preenchido para busca manual", dto.getEntidadeNome());
                    }
                } catch (Exception e) {
                    logger.warn("handleUploadMinuta: erro ao buscar entidade '{}'", dto.getEntidadeNome(), e);
                }
            } else {
                logger.info("handleUploadMinuta: nenhum nome de entidade extraído do PDF");
            }

            // Mesmo com campos vazios (extração com falha), avançamos para o passo 2
            // para o usuário preencher manualmente — a extração é "best-effort".
            if (dto.isErroExtracao()) {
                logger.warn("handleUploadMinuta: extração falhou, avançando com campos vazios");
                // Informa ao usuário via faces messages (visível no dialog)
                getFacesCtx().addMessage("msgsGerarCorresp",
                    new FacesMessage(FacesMessage.SEVERITY_WARN,
                        "Extração indisponível",
                        "O serviço de extração inteligente está temporariamente indisponível. "
                            + "Preencha os campos manualmente."));
            }

            passo = 2;
            logger.info("handleUploadMinuta: extração concluída, avançando para passo 2.");

        } catch (Exception e) {
            logger.error("handleUploadMinuta: erro", e);
            this.msgErro = "Erro ao processar o PDF: " + e.getMessage();
        } finally {
            processando = false;
        }
    }

    /** Permite ao usuário pular a extração e ir direto ao passo 2 sem selecionar PDF. */
    public void avancarPasso2() {
        // Skipping the upload leaves pdfBytes null unless an earlier upload set it. In that case
        // criarCorrespondencia creates the record without an attachment or a history entry.
        passo = 2;
        logger.debug("avancarPasso2: avançando para passo 2.");
    }

    // -----------------------------------------------------------------------
    // Interações no passo 2
    // -----------------------------------------------------------------------

    /**
     * Chamado ao trocar a classe de documento.
     * Limpa o tipo selecionado e filtra a lista pela classe escolhida.
     */
    public void handleSelectClasse() {
        // The previously chosen type may not belong to the new class, so it is cleared before the
        // list is rebuilt.
        idTipoCorrespondencia = null; // força reseleção após mudar a classe
        filtrarTiposPorClasse();
    }

    /**
     * Filtra {@link #tiposCorrespondencia} a partir do cache completo, mantendo apenas
     * os tipos cuja classe corresponde a {@link #tipoClasseCorresp} e que são tipos raiz (sem pai).
     * Quando {@link #tipoClasseCorresp} é null, a lista resultante fica vazia.
     */
    private void filtrarTiposPorClasse() {
        // A new list replaces the old one instead of clearing it, so the view always reads a
        // freshly built list.
        tiposCorrespondencia = new ArrayList<>();
        if (tipoClasseCorresp == null || tiposCorrespondenciaCache == null) return;
        for (TipoDocumento td : tiposCorrespondenciaCache) {
            // The class comparison ignores case. Types with a parent are excluded even when their
            // class matches.
            if (td.getClasse() != null
                    && td.getClasse().equalsIgnoreCase(tipoClasseCorresp)
                    && td.getIdTipoDocumentoPai() == null) {
                tiposCorrespondencia.add(td);
            }
        }
    }

    /**
     * Chamado ao mudar a área.
     * Carrega os responsáveis da área e pré-seleciona o gestor.
     */
    public void handleSelectArea() {
        // The responsible person and the candidate list are cleared first. Clearing the area, or
        // choosing an id not in areas, therefore leaves both empty.
        idResponsavelArea = null;
        responsaveisArea = new ArrayList<>();
        if (idArea == null) return;
        try {
            for (EmpresaArea area : areas) {
                if (!area.getId().equals(idArea)) continue;
                responsaveisArea.addAll(cadastroService.findCandidatosResponsavelArea(area));
                // Pré-selecionar o gestor se houver
                if (area.getIdResponsavel() != null) {
                    // The area's manager is preselected without checking that the id is among the
                    // candidates returned above.
                    idResponsavelArea = area.getIdResponsavel();
                }
                break;
            }
            logger.debug("handleSelectArea: área={}, responsáveis encontrados={}", idArea, responsaveisArea.size());
        } catch (Exception e) {
            logger.error("handleSelectArea: erro", e);
        }
    }

    // -----------------------------------------------------------------------
    // Entidade — LOV e disclosure fallback
    // -----------------------------------------------------------------------

    public void limparEntidade() {
        lovEntidade = null;
        idEntidadeSelected = null;
        nomeEntidadeSelected = null;
    }

    public void handleSelectEntidade() {
        if (lovEntidade != null && lovEntidade.getKey() != null) {
            // The key is converted through toString() and Integer.valueOf, so a non-numeric key
            // throws NumberFormatException. A null value becomes an empty name rather than null.
            idEntidadeSelected = Integer.valueOf(lovEntidade.getKey().toString());
            nomeEntidadeSelected = lovEntidade.getValue() != null ? lovEntidade.getValue().toString() : "";
        } else {
            idEntidadeSelected = null;
            nomeEntidadeSelected = null;
        }
    }

    /**
     * Completude da LOV de entidades.
     * Retorna lista de KeyValue para exibição no auto-complete.
     */
    public List<KeyValue> completeEntidade(String searchToken) {
        List<KeyValue> result = new ArrayList<>();
        try {
            Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
            // Any failure is logged, and the auto-complete receives an empty list.
            List<EntidadeDTO> lista = cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
            for (EntidadeDTO ent : lista) {
                result.add(new KeyValue(ent.getId(), ent.getNome()));
            }
        } catch (Exception e) {
            logger.error("completeEntidade: erro", e);
        }
        return result;
    }

    /** Disclosure de busca de entidade (quando o auto-complete falha). */
    public void handleSearchEntidades() {
        try {
            Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
            // On failure, entidades keeps the result of the previous search.
            entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, filtroEntidades);
        } catch (Exception e) {
            logger.error("handleSearchEntidades: erro", e);
        }
    }

    /** Seleciona uma entidade a partir do disclosure. */
    public void selecionarEntidade(EntidadeDTO ent) {
        if (ent == null) return;
        lovEntidade = new KeyValue(ent.getId(), ent.getNome());
        idEntidadeSelected = ent.getId();
        nomeEntidadeSelected = ent.getNome();
    }

    /** Volta um passo (de 2 → 1). */
    public void voltarPasso1() {
        // Going back keeps every field already filled. Fields are reset only in prepareAndShow.
        passo = 1;
        msgErro = null;
    }

    // -----------------------------------------------------------------------
    // Criação efetiva da correspondência
    // -----------------------------------------------------------------------
    /**
     * Cria a correspondência com os campos validados/ajustados pelo usuário,
     * persiste o PDF em memória como documento inicial (TIPO_OFICIO) e redireciona
     * para a tela de edição/detalhes.
     *
     * <p>Em caso de sucesso, redireciona diretamente para o editor.
     * Em caso de erro, exibe mensagens e permanece no passo 2.</p>
     */
    public void criarCorrespondencia() {
        logger.info("criarCorrespondencia: iniciando... idEntidadeSelected={} idTipoCorrespondencia={} idArea={} datRecebimento={}",
                idEntidadeSelected, idTipoCorrespondencia, idArea, datRecebimento);

        // Validações de campos obrigatórios
        if (idTipoCorrespondencia == null) {
            logger.warn("criarCorrespondencia: idTipoCorrespondencia é null, abortando.");
            addErrorMessage(null, "Validação", "Informe o tipo do documento.");
            return;
        }
        if (idEntidadeSelected == null) {
            logger.warn("criarCorrespondencia: idEntidadeSelected é null, abortando.");
            addErrorMessage(null, "Validação", "Informe a entidade remetente.");
            return;
        }
        if (datRecebimento == null) {
            logger.warn("criarCorrespondencia: datRecebimento é null, abortando.");
            addErrorMessage(null, "Validação", "Informe a data de recebimento.");
            return;
        }
        if (idArea == null) {
            logger.warn("criarCorrespondencia: idArea é null, abortando.");
            addErrorMessage(null, "Validação", "Informe a área responsável.");
            return;
        }
        if (idResponsavelArea == null) {
            logger.warn("criarCorrespondencia: idResponsavelArea é null, abortando.");
            addErrorMessage(null, "Validação", "Informe o responsável da área.");
            return;
        }

        Integer idEntidade = idEntidadeSelected;

        // Validar duplicidade: nroDocumento + entidade
        if (nroDocumento != null && !nroDocumento.isBlank()) {
            try {
                Integer idEmpresaCheck = coreMBean.getEmpresaUser().getEmpresa().getId();
                if (correspondenciaService.existsCorrespondenciaNroDocumento(idEmpresaCheck, nroDocumento, idEntidade)) {
                    logger.warn("criarCorrespondencia: duplicata detectada para nroDocumento='{}' idEntidade={}", nroDocumento, idEntidade);
                    addErrorMessage(null, "Documento duplicado",
                            "Já existe uma correspondência com o número \"" + nroDocumento + "\" para esta entidade.");
                    return;
                }
            } catch (Exception e) {
                logger.warn("criarCorrespondencia: erro ao verificar duplicata, prosseguindo", e);
            }
        }

        processando = true;
        msgErro = null;

        CorrespondenciaPK pk = null;
        try {
            Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
            Integer idUsuario = coreMBean.getUsuario().getId();
            String login = coreMBean.getUsuario().getLogin();
            String ip = getIPExterno();
            String sessionId = coreMBean.getSessao().getSessionId();

            // Montar objeto de correspondência
            Correspondencia corresp = new Correspondencia();
            corresp.getId().setIdEmpresa(idEmpresa);

            // Tipo localizado no cache completo de tipos para não depender da lista filtrada
            TipoDocumento tipoDoc = null;
            for (TipoDocumento td : tiposCorrespondenciaCache) {
                if (td.getId().getIdTipoDocumento().equals(idTipoCorrespondencia)) {
                    tipoDoc = td;
                    break;
                }
            }
            // This BusinessException is caught below, and its message is shown in the dialog.
            if (tipoDoc == null) throw new BusinessException("Tipo de documento inválido.");
            corresp.setIdTipoCorrespondencia(idTipoCorrespondencia);
            corresp.setTipoCorrespondencia(tipoDoc);

            corresp.setIdEntidade(idEntidade);
            corresp.setDatRecebimento(datRecebimento);
            // The elaboration date has no edit field, so it comes only from the extraction result.
            if (dadosExtraidos != null && dadosExtraidos.getDataElaboracao() != null) {
                corresp.setDatElaboracao(dadosExtraidos.getDataElaboracao());
            }
            corresp.setAssunto(assunto);
            corresp.setNroDocumento(nroDocumento);
            corresp.setNroProcesso(nroProcesso);
            corresp.setAnoReferencia(anoReferencia);
            corresp.setMesReferencia(mesReferencia);
            corresp.setIdArea(idArea);
            corresp.setIdResponsavelArea(idResponsavelArea);
            corresp.setTipoPrazo("C");
            corresp.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
            // The flag starts as 'S' and is replaced by the first character of the configured
            // reference value when one exists. If reading it fails, including an empty value, the
            // flag silently stays 'S'.
            corresp.setFluxoAprovacao(FluxoAprovacao.SEQUENCIAL.getCode()); // default; atualiza se houver REF_CODES
            // Tentar obter fluxo aprovação real
            try {
                Object fluxoRef = coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_FLUXO_APROVACAO);
                if (fluxoRef != null) corresp.setFluxoAprovacao(fluxoRef.toString().charAt(0));
            } catch (Exception ignored) {}

            // Persistir
            pk = correspondenciaService.createCorrespondencia(corresp, null, null, null, login, ip, sessionId);
            Integer idCorrespondencia = pk.getIdCorrespondencia();
            logger.info("criarCorrespondencia: criada com ID={}", idCorrespondencia);

            // Vincular Processo Interno se nroProcesso foi informado e existe no sistema
            if (nroProcesso != null && !nroProcesso.isBlank()) {
                try {
                    List<ProcessoInterno> processos = correspondenciaService.findProcessosInternos(
                            idEmpresa, null, nroProcesso.toUpperCase(), null);
                    if (processos != null && processos.size() == 1) {
                        Integer idPI = processos.get(0).getId().getIdProcessoInterno();
                        correspondenciaService.updateProcessoInterno(idEmpresa, idCorrespondencia, idPI, nroProcesso);
                        logger.info("criarCorrespondencia: Processo Interno #{} vinculado via nroProcesso='{}'", idPI, nroProcesso);
                    }
                } catch (Exception e) {
                    logger.warn("criarCorrespondencia: erro ao vincular Processo Interno, prosseguindo", e);
                }
            }

            // Persistir PDF como documento inicial (TIPO_OFICIO)
            if (pdfBytes != null && pdfBytes.length > 0) {
                CorrespondenciaAnexo anexo = new CorrespondenciaAnexo();
                anexo.getId().setIdEmpresa(idEmpresa);
                anexo.getId().setIdCorrespondencia(idCorrespondencia);
                anexo.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode());
                anexo.setIdResponsavel(idUsuario);
                anexo.setAnexo(new Anexo());

                // A new stream is built over the in-memory bytes, and the declared size is the
                // array length widened to long.
                UploadedFileInfo fileInfo = new UploadedFileInfo(
                        pdfFileName, pdfContentType, (long) pdfBytes.length,
                        new ByteArrayInputStream(pdfBytes));

                CorrespondenciaAnexo anexoRegistrado = correspondenciaService.registraUploadAnexo(anexo, fileInfo, idArea, idUsuario);
                // The sequence is obtained after registraUploadAnexo and set before saveAnexo, so
                // the saved attachment carries it. This order must be kept.
                Integer seq = correspondenciaService.getSequenciaAnexo(idCorrespondencia, idEmpresa,
                        TipoAnexoCorrespondencia.TIPO_OFICIO, idUsuario);
                anexoRegistrado.getId().setSequencia(seq);
                correspondenciaService.saveAnexo(anexoRegistrado, idCorrespondencia, idUsuario);

                correspondenciaService.criarHistorico(idEmpresa, idCorrespondencia, "Correspondência gerada a partir de documento inicial", null, idUsuario);
                logger.info("criarCorrespondencia: PDF salvo como documento inicial (TIPO_OFICIO).");
            }

            // Redirect imperativo para a tela de edição
            ExternalContext ectx = FacesContext.getCurrentInstance().getExternalContext();
            ectx.redirect(ectx.getRequestContextPath()
                    + "/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true"
                    + "&idEmpresa=" + idEmpresa + "&idCorrespondencia=" + idCorrespondencia);

        } catch (BusinessException biz) {
            logger.error("criarCorrespondencia: BusinessException", biz);
            msgErro = biz.getMessage();
            addErrorMessage(null, "Erro", biz.getMessage());
        } catch (Exception e) {
            logger.error("criarCorrespondencia: erro inesperado", e);
            msgErro = "Erro inesperado: " + e.getMessage();
            addErrorMessage(null, "Erro", msgErro);
        } finally {
            // This runs on every outcome, including after a successful redirect and after
            // validation errors raised as exceptions.
            processando = false;
            // A record already created when a later step failed is removed again, so that it is
            // not left without its document and saving again does not create a second one.
            if (msgErro != null && pk != null) {
                try {
                    correspondenciaService.removeCorrespondencia(pk.getIdCorrespondencia(), pk.getIdEmpresa(),
                            coreService.getRepoPath(pk.getIdEmpresa()), coreMBean.getEmpresaUser().getEmpresa().getSigla(),
                            coreMBean.getUsuario().getId(), getIPExterno());
                } catch (Exception e) {
                    logger.error("criarCorrespondencia: erro removendo a correspondência incompleta", e);
                }
            }
        }
    }

}
