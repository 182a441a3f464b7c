/*
 * Backs the licence edit page as a view-scoped Spring/JSF bean. initEdit reads idLicenca from the
 * request and either loads an existing licence with its linked works, correspondence relations,
 * conditions, documents and lookup lists, or builds a new licence for the user's company dated
 * today. Dialog and autocomplete choices are kept as key/label pairs (lovOrgao, lovSubstituta,
 * lovObra) until save copies their keys into the licence, persists works queued in obrasNew and
 * redirects back with the stored id. Uploads go through gedService and are then registered by
 * licencaService, and deletions reload documentos. Nearly every handler dereferences licenca, so
 * initEdit must have run first.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.licencas.LicencaDocumento;
import br.com.galmetec.gesconsys.beans.licencas.LicencaObra;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.CondicionanteNota;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.StatusLicenca;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("licencaMBean")
@ViewScoped
public class LicencaMBean extends BaseMBean implements Serializable {

  private static final long serialVersionUID = -3348257302872435746L;

  private Logger logger = LoggerFactory.getLogger(LicencaMBean.class);

  @Autowired
  private CorrespondenciaService correspondenciaService;

  @Autowired
  private CadastroService cadastroService;

  @Autowired
  private GedService gedService;

  @Autowired
  private LicencaService licencaService;

  @Autowired
  private SegurancaService segurancaService;

  @Autowired
  private CoreService coreService;

  /**
   * Supplies the logged-in user and that user's company, which are used as audit ids on every
   * write and as the default company of a new licence.
   */
  @Autowired
  private CoreMBean coreMBean;

  /**
   * Conditions shown for the licence; during initEdit each one gets notaCondicionante set to the
   * text of its most recent note.
   */
  private List<Condicionante> condicionantes;
  private Condicionante condicionante;
  /**
   * Correspondence relations linked to the licence. initEdit sets an empty list for a new licence
   * so that saveCorresp can append to it.
   */
  private List<CorrespondenciaRelacao> correspondencias;
  private Licenca licenca;
  private List<Empresa> empresas;
  private List<EntidadeDTO> entidades;
  /**
   * Holds only the company's document types whose classe is "LIC".
   */
  private List<TipoDocumento> tiposLicenca;
  private List<StatusLicenca> statusLicencas;
  private Integer tipoPeriodo;
  /**
   * Work structures offered in the references dialog. handleRemoteSearch leaves out the ones
   * already referenced.
   */
  private List<EstruturaPer> obras;
  /**
   * Attachment files taken from a related correspondence in initEdit; stays null when the licence
   * has no related correspondence.
   */
  private List<Anexo> anexos;

  /**
   * Autocomplete/dialog selections. Their keys go through toString and Integer.valueOf, so each
   * key must print as an integer.
   */
  private KeyValue lovCarta;
  private KeyValue lovOrgao;
  private KeyValue lovSubstituta;
  private KeyValue lovObra;

  /**
   * Correspondence found for the licence id in initEdit; no other method here assigns it.
   */
  private Correspondencia correspLicenca;

  /**
   * Relation row currently selected in the view, read by saveCorrespondencia, prepareAnexoCorresp,
   * viewUploadedFileCorrespondencia and deleteCorrespondencia.
   */
  private CorrespondenciaRelacao correspondencia;
  /**
   * Correspondence picked in the add dialog; saveCorresp links it to the licence.
   */
  private Correspondencia correspondenciaSelecao;
  private String filtroCorrespondencias;

  /**
   * Repository root for the licence's company. It is set only when an existing licence is loaded,
   * and getPathFileUploadAnexo returns null while it is null.
   */
  private String resourcePath;
  /**
   * Sequence of the document in focus. Several methods overwrite it from the "seqArquivo" request
   * parameter, and the value persists between requests of the same view.
   */
  private Integer seqArquivo;
  private List<LicencaDocumento> documentos;
  /**
   * Check marks on document rows, keyed by attachment. The field is final, so the marks outlive
   * each reload of documentos.
   */
  private final SelecaoAnexos selecaoDocumentos = new SelecaoAnexos();
  private LicencaDocumento documento;
  /**
   * Correspondence search results listed in the add dialog.
   */
  private List<Correspondencia> updCorresp;

  private Integer idEmpresa;
  private Integer idCorrespondencia;
  /**
   * Process-number filter passed to handleSearchCorrespondencias.
   */
  private String nroProcesso;

  private Anexo anexo;
  /**
   * UUID of the correspondence attachment chosen by viewUploadedFileCorrespondencia.
   */
  private String outputFileAnexo;
  private StreamedContent streamedContent;

  private String filtroSubstitutas;
  private List<Licenca> substitutas;
  private Licenca licencaSubstituta;

  /**
   * Filled by prepareAnexoCorresp, one field per attachment type. flagAnexo becomes true when at
   * least one of them was assigned during the last scan.
   */
  private CorrespondenciaAnexo anexoOficio;
  private CorrespondenciaAnexo anexoResposta;
  private CorrespondenciaAnexo anexoCartaProtocolo;
  private Boolean flagAnexo;
  private String tipoAnexo;

  /**
   * Work link chosen for removal by deleteObra.
   */
  private LicencaObra referencia;
  /**
   * Work links displayed for the licence. For a licence without an id it also holds the entries
   * queued in obrasNew.
   */
  private List<LicencaObra> referencias;
  private Integer idLicenca;

  /**
   * Work structure picked in the references dialog and consumed by addReferencia.
   */
  private EstruturaPer selecao;
  private String filtro;
  /**
   * Work links created while the licence has no id. They carry no licence id until save assigns
   * the saved one.
   */
  private List<LicencaObra> obrasNew;

  private List<EmpresaArea> areas;
  /**
   * Starts as the user list loaded in initEdit; handleSelectArea replaces it with the candidates
   * of the chosen area.
   */
  private List<Usuario> responsaveis;

  public List<Condicionante> getCondicionantes() {
    return condicionantes;
  }

  public void setCondicionantes(List<Condicionante> condicionantes) {
    this.condicionantes = condicionantes;
  }

  public Condicionante getCondicionante() {
    return condicionante;
  }

  public void setCondicionante(Condicionante condicionante) {
    this.condicionante = condicionante;
  }

  public List<CorrespondenciaRelacao> getCorrespondencias() {
    return correspondencias;
  }

  public void setCorrespondencias(List<CorrespondenciaRelacao> correspondencias) {
    this.correspondencias = correspondencias;
  }

  public Licenca getLicenca() {
    return licenca;
  }

  public void setLicenca(Licenca licenca) {
    this.licenca = licenca;
  }

  public List<Empresa> getEmpresas() {
    return empresas;
  }

  public void setEmpresas(List<Empresa> empresas) {
    this.empresas = empresas;
  }

  public List<EntidadeDTO> getEntidades() {
    return entidades;
  }

  public void setEntidades(List<EntidadeDTO> entidades) {
    this.entidades = entidades;
  }

  public List<TipoDocumento> getTiposLicenca() {
    return tiposLicenca;
  }

  public void setTiposLicenca(List<TipoDocumento> tiposLicenca) {
    this.tiposLicenca = tiposLicenca;
  }

  public List<StatusLicenca> getStatusLicencas() {
    return statusLicencas;
  }

  public void setStatusLicencas(List<StatusLicenca> statusLicencas) {
    this.statusLicencas = statusLicencas;
  }

  public Integer getTipoPeriodo() {
    return tipoPeriodo;
  }

  public void setTipoPeriodo(Integer tipoPeriodo) {
    this.tipoPeriodo = tipoPeriodo;
  }

  public List<EstruturaPer> getObras() {
    return obras;
  }

  public void setObras(List<EstruturaPer> obras) {
    this.obras = obras;
  }

  public KeyValue getLovCarta() {
    return lovCarta;
  }

  public void setLovCarta(KeyValue lovCarta) {
    this.lovCarta = lovCarta;
  }

  public KeyValue getLovObra() {
    return lovObra;
  }

  public void setLovObra(KeyValue lovObra) {
    this.lovObra = lovObra;
  }

  public Correspondencia getCorrespLicenca() {
    return correspLicenca;
  }

  public void setCorrespLicenca(Correspondencia correspLicenca) {
    this.correspLicenca = correspLicenca;
  }

  public CorrespondenciaRelacao getCorrespondencia() {
    return correspondencia;
  }

  public void setCorrespondencia(CorrespondenciaRelacao correspondencia) {
    this.correspondencia = correspondencia;
  }

  public Correspondencia getCorrespondenciaSelecao() {
    return correspondenciaSelecao;
  }

  public void setCorrespondenciaSelecao(Correspondencia correspondenciaSelecao) {
    this.correspondenciaSelecao = correspondenciaSelecao;
  }

  public String getFiltroCorrespondencias() {
    return filtroCorrespondencias;
  }

  public void setFiltroCorrespondencias(String filtroCorrespondencias) {
    this.filtroCorrespondencias = filtroCorrespondencias;
  }

  public String getResourcePath() {
    return resourcePath;
  }

  public Integer getSeqArquivo() {
    return seqArquivo;
  }

  public void setSeqArquivo(Integer seqArquivo) {
    this.seqArquivo = seqArquivo;
  }

  public List<LicencaDocumento> getDocumentos() {
    return documentos;
  }

  public SelecaoAnexos getSelecaoDocumentos() {
    return selecaoDocumentos;
  }

  /**
   * Maps each document to its attachment and lets SelecaoAnexos.baixaveis build the download list
   * from them.
   */
  public List<Anexo> getDocumentosDownload() {
    return SelecaoAnexos.baixaveis(documentos, LicencaDocumento::getAnexo);
  }

  public void setDocumentos(List<LicencaDocumento> documentos) {
    this.documentos = documentos;
  }

  public LicencaDocumento getDocumento() {
    return documento;
  }

  public void setDocumento(LicencaDocumento documento) {
    this.documento = documento;
  }

  public List<Correspondencia> getUpdCorresp() {
    return updCorresp;
  }

  public void setUpdCorresp(List<Correspondencia> updCorresp) {
    this.updCorresp = updCorresp;
  }

  public KeyValue getLovOrgao() {
    return lovOrgao;
  }

  public void setLovOrgao(KeyValue lovOrgao) {
    this.lovOrgao = lovOrgao;
  }

  public Integer getIdEmpresa() {
    return idEmpresa;
  }

  public void setIdEmpresa(Integer idEmpresa) {
    this.idEmpresa = idEmpresa;
  }

  public Integer getIdCorrespondencia() {
    return idCorrespondencia;
  }

  public void setIdCorrespondencia(Integer idCorrespondencia) {
    this.idCorrespondencia = idCorrespondencia;
  }

  public String getNroProcesso() {
    return nroProcesso;
  }

  public void setNroProcesso(String nroProcesso) {
    this.nroProcesso = nroProcesso;
  }

  public String getOutputFileAnexo() {
    return outputFileAnexo;
  }

  public StreamedContent getStreamedContent() {
    return streamedContent;
  }

  public void setStreamedContent(StreamedContent streamedContent) {
    this.streamedContent = streamedContent;
  }

  public KeyValue getLovSubstituta() {
    return lovSubstituta;
  }

  public void setLovSubstituta(KeyValue lovSubstituta) {
    this.lovSubstituta = lovSubstituta;
  }

  public String getFiltroSubstitutas() {
    return filtroSubstitutas;
  }

  public void setFiltroSubstitutas(String filtroSubstitutas) {
    this.filtroSubstitutas = filtroSubstitutas;
  }

  public List<Licenca> getSubstitutas() {
    return substitutas;
  }

  public void setSubstitutas(List<Licenca> substitutas) {
    this.substitutas = substitutas;
  }

  public Licenca getLicencaSubstituta() {
    return licencaSubstituta;
  }

  public void setLicencaSubstituta(Licenca licencaSubstituta) {
    this.licencaSubstituta = licencaSubstituta;
  }

  public CorrespondenciaAnexo getAnexoOficio() {
    return anexoOficio;
  }

  public void setAnexoOficio(CorrespondenciaAnexo anexoOficio) {
    this.anexoOficio = anexoOficio;
  }

  public CorrespondenciaAnexo getAnexoResposta() {
    return anexoResposta;
  }

  public void setAnexoResposta(CorrespondenciaAnexo anexoResposta) {
    this.anexoResposta = anexoResposta;
  }

  public CorrespondenciaAnexo getAnexoCartaProtocolo() {
    return anexoCartaProtocolo;
  }

  public void setAnexoCartaProtocolo(CorrespondenciaAnexo anexoCartaProtocolo) {
    this.anexoCartaProtocolo = anexoCartaProtocolo;
  }

  public Boolean getFlagAnexo() {
    return flagAnexo;
  }

  public void setFlagAnexo(Boolean flagAnexo) {
    this.flagAnexo = flagAnexo;
  }

  public String getTipoAnexo() {
    return tipoAnexo;
  }

  public void setTipoAnexo(String tipoAnexo) {
    this.tipoAnexo = tipoAnexo;
  }

  public List<LicencaObra> getReferencias() {
    return referencias;
  }

  public void setReferencias(List<LicencaObra> referencias) {
    this.referencias = referencias;
  }

  public Integer getIdLicenca() {
    return idLicenca;
  }

  public void setIdLicenca(Integer idLicenca) {
    this.idLicenca = idLicenca;
  }

  public EstruturaPer getSelecao() {
    return selecao;
  }

  public void setSelecao(EstruturaPer selecao) {
    this.selecao = selecao;
  }

  public String getFiltro() {
    return filtro;
  }

  public void setFiltro(String filtro) {
    this.filtro = filtro;
  }

  public LicencaObra getReferencia() {
    return referencia;
  }

  public void setReferencia(LicencaObra referencia) {
    this.referencia = referencia;
  }

  public List<LicencaObra> getObrasNew() {
    return obrasNew;
  }

  public void setObrasNew(List<LicencaObra> obrasNew) {
    this.obrasNew = obrasNew;
  }

  public List<EmpresaArea> getAreas() {
    return areas;
  }

  public List<Usuario> getResponsaveis() {
    return responsaveis;
  }

  public List<Anexo> getAnexos() {
    return anexos;
  }

  public void setAnexos(List<Anexo> anexos) {
    this.anexos = anexos;
  }

  public Anexo getAnexo() {
    return anexo;
  }

  public void setAnexo(Anexo anexo) {
    this.anexo = anexo;
  }

  @PostConstruct
  public void init() {
    logger.debug("Init LicencaMBean...");
  }

  /**
   * Loads an existing licence when the "idLicenca" parameter is present, otherwise prepares a new
   * one, then fills the company-dependent lookups for either case. A non-numeric parameter makes
   * Integer.valueOf throw NumberFormatException, which the BusinessException handler does not
   * catch.
   */
  public void initEdit() {
    logger.debug("InitEdit LicencaMBean...");

    Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

    Integer idLicenca = null;

    if (params.containsKey("idLicenca")) {
      idLicenca = Integer.valueOf(params.get("idLicenca"));
    }

    try {
      if (idLicenca != null) {
        licenca = licencaService.getLicencaById(idLicenca);
        // Works and correspondence are fetched by the id of the loaded licence; getLicencaById's
        // result is used without a null check.
        referencias = licencaService.findObrasByLicenca(licenca.getId());

        correspLicenca = correspondenciaService.getCorrespondenciaByLicenca(licenca.getId());

        if (licenca.getIdOrgaoEmissor() != null) {
          Entidade ent = cadastroService.getEntidadeById(licenca.getIdOrgaoEmissor());
          // Rebuilds the issuing-body selection as id and name so the autocomplete shows the
          // stored value.
          lovOrgao = new KeyValue(ent.getId(), ent.getNome());
        }

        if (licenca.getIdLicencaSubstituta() != null) {
          Licenca lic = licencaService.getLicencaById(licenca.getIdLicencaSubstituta());
          // The substitute licence is shown by its licence number.
          lovSubstituta = new KeyValue(lic.getId(), lic.getNroLicenca());
        }

        resourcePath = coreService.getRepoPath(licenca.getIdEmpresa());

        // Label is "number - description" using the PEP fields, or "number - N/A" without a
        // description; with no PEP number lovObra stays unset. Example: number "1.2" and
        // description "Ponte" give "1.2 - Ponte".
        if (licenca.getIdObra() != null) {
          EstruturaPer estr = cadastroService.getEstruturaPerById(licenca.getIdEmpresa(), licenca.getIdObra());
          if (estr.getNroElementoPep() != null && estr.getDescricaoElementoPep() != null) {
            lovObra = new KeyValue(estr.getId().getIdEstrutura(), String.format("%s - %s", estr.getNroElementoPep(), estr.getDescricaoElementoPep()));
          } else if (estr.getNroElementoPep() != null && estr.getDescricaoElementoPep() == null) {
            lovObra = new KeyValue(estr.getId().getIdEstrutura(), String.format("%s - N/A", estr.getNroElementoPep()));
          }
        }

        List<Condicionante> condicionantesCache = new ArrayList<>();
        // findCondicionantesByLicenca takes a list of licence ids, so the single id is wrapped in
        // one.
        List<Integer> idsLicenca = new ArrayList<>();
        idsLicenca.add(licenca.getId());

        documentos = licencaService.findDocumentosByLicenca(licenca.getId());
        condicionantesCache = licencaService.findCondicionantesByLicenca(licenca.getIdEmpresa(), idsLicenca, null);

        List<CondicionanteNota> notas = new ArrayList<>();
        condicionantes = new ArrayList<>();

        for (Condicionante cond : condicionantesCache) {
          notas = licencaService.findCondicionanteNota(cond.getId(), null);

          // Sorting notes by registration time ascending puts the newest note last. Example: notes
          // registered at 10:00 and 11:30 leave the 11:30 note's text in notaCondicionante.
          Collections.sort(notas, new Comparator<CondicionanteNota>() {
            public int compare(CondicionanteNota o1, CondicionanteNota o2) {
              return o1.getDatHorCadastro().compareTo(o2.getDatHorCadastro());
            }
          });

          if (notas != null && !notas.isEmpty()) {
            cond.setNotaCondicionante(notas.get(notas.size() - 1).getDescricao());
          }

          condicionantes.add(cond);
        }

        correspondencias = correspondenciaService.findRelacoesByLicenca(licenca.getIdEmpresa(), null, licenca.getId());
      } else {
        // New licence: empty lists let later add calls work, and the company comes from the
        // logged-in user's company.
        correspondencias = new ArrayList<>();
        condicionantes = new ArrayList<>();
        obrasNew = new ArrayList<>();
        referencias = new ArrayList<>();

        licenca = new Licenca();
        licenca.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
        licenca.setDataEmissao(LocalDate.now());
      }

      List<Integer> emps = new ArrayList<>();
      emps.add(licenca.getIdEmpresa());

      areas = cadastroService.findAreasByEmpresa(licenca.getIdEmpresa(), false);
      responsaveis = segurancaService.findUsuarios(null, true);

      empresas = coreService.findEmpresas(null, null);
      entidades = cadastroService.findEntidadesByEmpresa(licenca.getIdEmpresa(), null);

      List<TipoDocumento> tiposDB = cadastroService.findTiposDocumentos(licenca.getIdEmpresa(), null);
      tiposLicenca = new ArrayList<>();

      // Keeps only types of class "LIC"; the other document classes are dropped.
      for (TipoDocumento doc : tiposDB) {
        if (doc.getClasse().equals("LIC")) {
          tiposLicenca.add(doc);
        }
      }

      statusLicencas = licencaService.findStatus(null);

      // Only the attachments of the first related correspondence are loaded
      for (CorrespondenciaRelacao corresp : correspondencias) {
        // Unwraps each correspondence attachment into its plain Anexo for the view.
        List<CorrespondenciaAnexo> anxs = correspondenciaService.findAnexos(corresp.getId().getIdCorrespondencia(), corresp.getId().getIdEmpresa());
        anexos = new ArrayList<>();
        for (CorrespondenciaAnexo anx : anxs) {
          anexos.add(anx.getAnexo());
        }

        if (anexos != null) {
          break;
        }
      }
    } catch (BusinessException bizExc) {
      // A service failure is shown as a page error; whatever was loaded before the exception stays
      // in the fields.
      logger.error("bizExc", bizExc);
      addErrorMessage(null, "Erro iniciando licença", bizExc);
    }

  }

  /**
   * Copies the chosen keys into the licence, saves it, links the queued works to the saved id and
   * redirects to the edit page for that id. Example: a saved id of 42 yields
   * ".../licencaEdit.faces?faces-redirect=true&idLicenca=42". A null selection leaves the
   * licence's current value untouched. On BusinessException it returns null and stays on the page.
   */
  public String save() {
    logger.debug("Iniciando saveLicenca...");

    try {
      if (lovOrgao != null) {
        licenca.setIdOrgaoEmissor(Integer.valueOf(lovOrgao.getKey().toString()));
      }

      if (lovSubstituta != null) {
        licenca.setIdLicencaSubstituta(Integer.valueOf(lovSubstituta.getKey().toString()));
      }

      if (lovObra != null) {
        licenca.setIdObra(Integer.valueOf(lovObra.getKey().toString()));
      }

      // The returned instance carries the stored id, which both the queued works and the redirect
      // URL need.
      licenca = licencaService.saveLicenca(licenca, coreMBean.getUsuario().getId());

      // obrasNew is non-null only when initEdit prepared a new licence or a setter filled it; an
      // existing licence links works directly in addReferencia.
      if (obrasNew != null) {
        for (LicencaObra licObra : obrasNew) {
          licObra.getId().setIdLicenca(licenca.getId());
          licencaService.saveLicencaObra(licObra, coreMBean.getUsuario().getId());
        }
      }

      // A flash message is used because the next step is a redirect.
      addFlashMessage("growl", "Status", "Licença salva com sucesso.");
      return String.format("/pages/meioAmbiente/licencaEdit.faces?faces-redirect=true&idLicenca=%d", licenca.getId());
    } catch (BusinessException bizExc) {
      logger.error("bizExc", bizExc);
      addErrorMessage(null, "Erro salvando", bizExc);
    }

    return null;
  }

  public String cancel() {
    return "/pages/meioAmbiente/consultaLicencas.xhtml?faces-redirect=true";
  }

  /**
   * The "idLicenca" parameter is required; without it Integer.valueOf throws NumberFormatException
   * before any navigation.
   */
  public String newCondicionante() {
    Integer idLicenca = null;

    Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
    idLicenca = Integer.valueOf(params.get("idLicenca"));

    return String.format("/pages/meioAmbiente/condicionanteEdit.faces?faces-redirect=true&idLicenca=%d", idLicenca);
  }

  /**
   * Does nothing while no company is set. When a letter was already chosen, it resets lovCarta to
   * an empty pair and clears the work id, because both depend on the company.
   */
  public void handleSelectEmpresa() {
    if (licenca.getIdEmpresa() == null) {
      return;
    }

    if (lovCarta != null) {
      lovCarta = new KeyValue();
      licenca.setIdObra(null);
    }
  }

  public void handleSelectSubstituta() {
    logger.debug("handleSelectSubstituta...");
  }

  /**
   * Takes the selected relation's correspondence as the licence's letter. The label is "id -
   * number", or "id - S/D" without a number. Example: id 15 and number "OF-3" give "15 - OF-3".
   */
  public void saveCorrespondencia() {
    logger.debug("save corresp...");
    lovCarta = null;

    if (correspondencia != null) {
      Correspondencia corresp = correspondencia.getCorrespondencia();

      licenca.setCartaOficio(corresp.getNroDocumento());
      lovCarta = new KeyValue(corresp.getId().getIdCorrespondencia(), corresp.getNroDocumento());
      if (corresp.getNroDocumento() != null) {
        lovCarta = new KeyValue(correspondencia.getId().getIdCorrespondencia(),
            String.format("%d - %s", correspondencia.getId().getIdCorrespondencia(), corresp.getNroDocumento()));
      } else {
        lovCarta = new KeyValue(correspondencia.getId().getIdCorrespondencia(),
            String.format("%d - S/D", correspondencia.getId().getIdCorrespondencia()));
      }
    }
  }

  /**
   * Builds a LICENCAS-type relation between correspondenciaSelecao and the current licence, saves
   * it at once under the current user and appends it to the displayed list. correspondenciaSelecao
   * must be set.
   */
  public void saveCorresp() {
    logger.debug("saveCorresp...");
    Correspondencia selCorresp = correspondenciaSelecao;
    CorrespondenciaRelacao correspRel = new CorrespondenciaRelacao();

    correspRel.getId().setIdEmpresa(selCorresp.getId().getIdEmpresa());
    correspRel.getId().setIdCorrespondencia(selCorresp.getId().getIdCorrespondencia());
    correspRel.setIdLicenca(licenca.getId());
    correspRel.setTipo(TipoRelacaoCorrespondencia.LICENCAS.getSigla());
    correspRel.setCorrespondencia(selCorresp);

    correspondenciaService.saveRelacao(correspRel, coreMBean.getUsuario().getId());

    correspondencias.add(correspRel);
  }

  /**
   * Searches within the licence's company using the free-text filter, the process number and the
   * user's poder concedente id, with every other criterion null. updCorresp is cleared first, so
   * it stays null if the search fails.
   */
  public void handleSearchCorrespondencias() {
    logger.debug("Buscando correspondências...");
    updCorresp = null;

    try {
      List<Integer> empresas = new ArrayList<>();
      empresas.add(licenca.getIdEmpresa());

      updCorresp = correspondenciaService.findCorrespondencias(empresas, filtroCorrespondencias,
          null, nroProcesso, null, null, null, null, null, null, null, null, null,
          null, null, null, null, false, coreMBean.getUsuario().getIdPoderConcedente(), null, null, null, null);
    } catch (BusinessException bizExc) {
      logger.error("bizExc", bizExc);
      addErrorMessage(null, "Erro buscando correspondências", bizExc);
    }
  }

  /**
   * Clears the dialog filter and lists the company's correspondence without a text filter.
   */
  public void prepareAddCorrespondencia() {
    logger.debug("Preparando prepareAddCorrespondencia");

    filtroCorrespondencias = null;
    updCorresp = null;

    try {
      List<Integer> emps = new ArrayList<>();
      emps.add(licenca.getIdEmpresa());

      updCorresp = correspondenciaService.findCorrespondencias(emps, null, null,
          null, null, null, null, null, null, null, null, null, null,
          null, null, null, null, false, coreMBean.getUsuario().getIdPoderConcedente(), null, null, null, null);
    } catch (BusinessException bizExc) {
      logger.error("bizExc", bizExc);
      addErrorMessage(null, "Erro buscando correspondências", bizExc);
    }
  }

  /**
   * Rejects files whose lower-cased extension fails validaDocumento, stores the file in the
   * document store, registers a LicencaDocumento for it and reloads the list from the service.
   */
  public void handleUploadDocumento(FileUploadEvent event) {
    logger.debug("Efetuando upload Documento, arquivo=" + event.getFile().getFileName());
    if (documentos == null) {
      documentos = new ArrayList<>();
    }
    String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();
    if (!validaDocumento(extensao)) {
      addErrorMessage(null, "Arquivo", "Extensão do arquivo não é válida!");
      return;
    }

    String nomeAnexo = event.getFile().getFileName();
    if (nomeAnexo.length() > 80) {
      nomeAnexo = nomeAnexo.substring(nomeAnexo.length() - 80, nomeAnexo.length());
    }
    Integer idArea = null;
    if (licenca != null) {
      idArea = licenca.getIdArea();
    }

    UploadedFile file = event.getFile();
    // try-with-resources closes the upload stream once createAnexo has consumed it, including on
    // failure.
    try (InputStream istream = file.getInputStream()) {
      UploadedFileInfo fileInfo = new UploadedFileInfo(
          file.getFileName(), file.getContentType(), file.getSize(), istream);
      // The file is stored for the licence's company under the environmental module, tagged with
      // the licence's area, the uploader and the current time.
      Anexo anexo = gedService.createAnexo(licenca.getIdEmpresa(), TipoModulo.MEIO_AMBIENTE.getSigla(), "Licenças ambientais", null, "Licenças\\Anexos", null,
          idArea, fileInfo, coreMBean.getUsuario().getId(), LocalDateTime.now(), null, null);

      // No sequence is set on the new link. The list is reloaded after registration so the rows
      // show what the service stored.
      documento = new LicencaDocumento();
      documento.getId().setIdLicenca(licenca.getId());
      documento.setIdAnexo(anexo.getId().getIdAnexo());
      documento.setIdEmpresa(licenca.getIdEmpresa());
      documento.setIdUsuarioIns(coreMBean.getUsuario().getId());
      documento.setAnexo(anexo);

      documentos.add(documento);

      licencaService.registraUploadAnexoLicenca(documento, coreMBean.getUsuario().getId());
      documentos = licencaService.findDocumentosByLicenca(licenca.getId());

      addFlashMessage("growl", "Arquivo", "Anexo incluído com sucesso.");
    } catch (BusinessException bizExc) {
      logger.error("bizExc", bizExc);
      addErrorMessage(null, "Erro upload", bizExc);
    } catch (IOException ioExc) {
      logger.error("ioExc", ioExc);
      addErrorMessage(null, "Erro upload", ioExc.getMessage());
    }
  }

  /**
   * Makes documento the row whose sequence equals the "seqArquivo" parameter. Without the
   * parameter the previous seqArquivo is used, and when no row matches documento keeps its earlier
   * value.
   */
  public void viewUploadedFileAnexo() {
    logger.debug("Visualizando anexo upload");

    Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

    if (params.containsKey("seqArquivo")) {
      seqArquivo = Integer.valueOf(params.get("seqArquivo"));
    }

    if (documentos != null && !documentos.isEmpty()) {
      for (LicencaDocumento itemArq : documentos) {
        if (itemArq.getId().getSequencia().equals(seqArquivo)) {
          documento = itemArq;
          break;
        }
      }
    } else {
      addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
    }
  }

  /**
   * Besides answering, this updates seqArquivo from the request. matches() needs the whole
   * lower-cased extension to fit. Example: "DOCX" becomes "docx" and matches "docx?", while "docm"
   * does not match.
   */
  public Boolean isUploadDocument(String extensao) {
    Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

    if (params.containsKey("seqArquivo")) {
      seqArquivo = Integer.valueOf(params.get("seqArquivo"));
    }
    if (extensao != null && !extensao.isEmpty()) {
      if (extensao.toLowerCase().matches("(xlsx?|xlsm?|xls|docx?|pptx?|ppt|dwg|rar|txt|zip|csv|pdf|xz|bzip2|gzip|tar|wim|7z|eml|msg|kml|kmz)")) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }

  }

  /**
   * Builds "<root>/LIC/<company sigla>-<id, at least two digits>/A-<sequence>.<ext>" with
   * backslashes turned into slashes. Example: root "/repo", sigla "ABC", id 7, sequence 3, "PDF"
   * gives "/repo/LIC/ABC-07/A-3.pdf". The sequence in the name comes from documento, so documento
   * must be set.
   */
  public String getPathFileUploadAnexo(Integer seq, String extensao) {
    logger.debug("getPathFile...");

    if (resourcePath == null) {
      return null;
    }

    if (seqArquivo == null) {
      if (documento == null) {
        return null;
      }
      seqArquivo = documento.getId().getSequencia();
    }

    if (extensao == null || extensao.isEmpty()) {
      if (documento == null) {
        return null;
      }
      extensao = documento.getAnexo().getExtensao();
    }

    if (!validaDocumento(extensao)) {
      addErrorMessage(null, "Anexo", "Extensão do arquivo não é válida.");
      return null;
    }

    String outputPath = String.format("%s%sLIC%s%s-%02d%sA-%d.%s", resourcePath, File.separator, File.separator,
        licenca.getEmpresa().getSigla(), licenca.getId(), File.separator, documento.getId().getSequencia(),
        extensao.toLowerCase());

    return outputPath.replace("\\", "/");
  }

  /**
   * Sorts the selected relation's attachments into the office-letter, reply and protocol fields. A
   * later attachment of the same type overwrites an earlier one. An attachment of any other type
   * returns at once, so flagAnexo stays false even when matches came before it. With no relation
   * selected, flagAnexo is false.
   */
  public void prepareAnexoCorresp() {
    List<CorrespondenciaAnexo> anexos = new ArrayList<>();
    int idxAnexo = 0;
    flagAnexo = false;

    if (correspondencia == null) {
      return;
    }

    anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(),
        correspondencia.getId().getIdEmpresa());

    if (anexos != null) {
      for (CorrespondenciaAnexo anx : anexos) {
        if (anx.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode()) && anexos.contains(anx)) {
          anexoOficio = anx;
          idxAnexo++;
        } else if (anx.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()) && anexos.contains(anx)) {
          anexoResposta = anx;
          idxAnexo++;
        } else if (anx.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode()) && anexos.contains(anx)) {
          anexoCartaProtocolo = anx;
          idxAnexo++;
        } else {
          return;
        }
      }

      if (idxAnexo > 0) {
        flagAnexo = true;
      }
    }
  }

  /**
   * Needs a sequence (from the parameter or the previous value) and the "idLicenca" parameter. It
   * fetches that document, asks the service to delete it with the user id and external IP, and on
   * success reloads the list and clears the focus.
   */
  public void removeDocumento() {
    Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

    Integer idLicenca = null;

    if (params.containsKey("seqArquivo")) {
      seqArquivo = Integer.valueOf(params.get("seqArquivo"));
    }

    if (params.containsKey("idLicenca")) {
      idLicenca = Integer.valueOf(params.get("idLicenca"));
    }

    if (seqArquivo != null && idLicenca != null) {
      documento = licencaService.getDocumentoLicencaBySeq(idLicenca, seqArquivo);

      try {
        if (licencaService.removeDocumentoLicenca(documento.getId().getIdLicenca(), licenca.getIdEmpresa(), documento.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno())) {
          documentos = licencaService.findDocumentosByLicenca(idLicenca);
          documento = null;

          addFlashMessage("growl", "Exclusão", "Documento foi excluído com sucesso");
        } else {
          addErrorMessage(null, "Erro", "Não foi possivel excluir o documento selecionado");
        }

      } catch (BusinessException bizExc) {
        logger.error("bizExc", bizExc);
        addErrorMessage(null, "Erro removendo documento", bizExc);
      }

    } else {
      addErrorMessage(null, "Documento", "Parâmetros inválidos.");
    }
  }

  /**
   * Runs a single row through the same batch path so the messages and list refresh match the
   * multi-row delete.
   */
  public void excluirDocumentoLinha(LicencaDocumento linha) {
    exibirResultadoExclusao(ExclusaoLote.excluir(List.of(linha), l -> l.getAnexo().getNome(), this::excluirDocumento));
  }

  public void excluirDocumentosSelecionados() {
    // Rows whose attachment is marked in selecaoDocumentos.
    List<LicencaDocumento> alvo = selecaoDocumentos.linhasMarcadas(documentos, LicencaDocumento::getAnexo);
    exibirResultadoExclusao(ExclusaoLote.excluir(alvo, l -> l.getAnexo().getNome(), this::excluirDocumento));
  }

  /**
   * Marks the row as failed with the given message when the service reports that it did not delete
   * it; ExclusaoLote collects the outcome per row.
   */
  private void excluirDocumento(LicencaDocumento linha) {
    ExclusaoLote.falharSe(
        !licencaService.removeDocumentoLicenca(linha.getId().getIdLicenca(), licenca.getIdEmpresa(),
            linha.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno()),
        "Não foi possível excluir o documento.");
  }

  /**
   * An empty result changes nothing. Otherwise it reloads the list, clears the focused document
   * and unmarks the deleted attachments. The message is a success when every row was deleted and a
   * warning when some failed.
   */
  private void exibirResultadoExclusao(ExclusaoLote.Resultado<LicencaDocumento> r) {
    if (r.isVazio()) {
      return;
    }
    documentos = licencaService.findDocumentosByLicenca(licenca.getId());
    documento = null;
    selecaoDocumentos.desmarcar(r.excluidos().stream().map(LicencaDocumento::getAnexo).toList());
    if (r.isTudoCerto()) {
      addFlashMessage("growl", "Exclusão", r.getMensagem());
    } else {
      addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
    }
  }

  /**
   * Resets the dialog so it opens without a previous filter, result or choice.
   */
  public void prepareCorresp() {
    filtroCorrespondencias = null;
    updCorresp = null;
    correspondenciaSelecao = null;
  }

  /**
   * Deletes the selected condition and reloads the list. The reload does not repeat initEdit's
   * latest-note lookup.
   */
  public void deleteCondicionante() {
    if (condicionante != null && condicionante.getId() != null) {
      licencaService.deleteCondicionante(condicionante.getId());
      addFlashMessage("growl", "Exclusão", "Condicionante removida com sucesso.");

      List<Integer> idsLicenca = new ArrayList<>();
      idsLicenca.add(licenca.getId());

      condicionantes = licencaService.findCondicionantesByLicenca(licenca.getIdEmpresa(), idsLicenca, null);
    }
  }

  public void deleteCorrespondencia() {
    logger.debug("deleteCorrespondencia...");

    if (correspondencia != null && correspondencia.getId().getIdCorrespondencia() != null &&
        correspondencia.getId().getIdEmpresa() != null) {
      // Confirms the correspondence still exists before removing the relation; a missing one is
      // reported and nothing is deleted.
      Correspondencia corresp = correspondenciaService.getCorrespondenciaById(
          correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());

      if (corresp == null) {
        addErrorMessage(null, "Erro", "Correspondência não encontrada.");
        return;
      }

      try {
        // The relation is identified by company, correspondence id and sequence, and the list is
        // reloaded afterwards.
        correspondenciaService.deleteRelacao(correspondencia.getId().getIdEmpresa(),
            correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getSequencia());
        correspondencias = correspondenciaService.findRelacoesByLicenca(licenca.getIdEmpresa(), null, licenca.getId());

        List<Integer> idsLicenca = new ArrayList<>();
        idsLicenca.add(licenca.getId());
      } catch (BusinessException bizExc) {
        addErrorMessage(null, "Erro", bizExc);
      }
    } else {
      addErrorMessage(null, "Erro", "Não é possível desfazer a ligação dessa correspondência.");
    }
  }

  /**
   * Autocomplete for the issuing body. It also replaces entidades with the filtered list and
   * returns null on a service error.
   */
  public List<KeyValue> completeOrgao(String searchToken) {
    try {
      List<KeyValue> result = new ArrayList<>();
      Integer idEmpresa = licenca.getIdEmpresa();
      entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
      for (EntidadeDTO entidade : entidades) {
        result.add(new KeyValue(entidade.getId(), entidade.getNome()));
      }
      return result;
    } catch (BusinessException bizExc) {
      addErrorMessage(null, "Erro buscando Órgão Ambiental.", bizExc);
      return null;
    }
  }

  /**
   * With no context, an empty one or "CRP", the attachment comes from the selected relation's
   * correspondence, and a reply maps to its minute attachment. Any other context uses the fields
   * filled by prepareAnexoCorresp. anexo starts as an empty Anexo, so an unknown type code yields
   * that empty object instead of the not-found error.
   */
  public void viewUploadedFileCorrespondencia(String tipoAnexo, String contexto) {
    logger.debug("Visualizando anexo correspondência");

    anexo = new Anexo();

    if (tipoAnexo == null) {
      addErrorMessage(null, "Erro Anexo", "Tipo do Anexo não informado.");
      return;
    }

    if (contexto == null || contexto.isEmpty() || contexto.equals("CRP")) {
      if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
        anexo = correspondencia.getCorrespondencia().getAnexoOficio().getAnexo();
      } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
        anexo = correspondencia.getCorrespondencia().getAnexoMinuta().getAnexo();
      } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
        anexo = correspondencia.getCorrespondencia().getAnexoProtocolo().getAnexo();
      }
    } else {
      if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
        anexo = anexoOficio.getAnexo();
      } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
        anexo = anexoResposta.getAnexo();
      } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
        anexo = anexoCartaProtocolo.getAnexo();
      }
    }

    if (anexo == null) {
      addErrorMessage(null, "Erro Anexo", "Anexo selecionado não foi encontrado.");
      return;
    }

    if (correspondencia.getId().getIdCorrespondencia() != null) {
      outputFileAnexo = anexo.getUuid();
    } else {
      addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
    }
  }

  /**
   * Shows the first attachment of the requested type for the "idCorrespondencia" parameter within
   * the licence's company. With no parameter or no match, anexo stays an empty Anexo.
   */
  public void viewUploadedDocument() {
    logger.debug("Visualizando documento upload");

    Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

    String tipoAnexo = null;
    Integer idCorrespondencia = null;

    anexo = new Anexo();

    if (params.containsKey("tipoAnexo")) {
      tipoAnexo = params.get("tipoAnexo");
    }

    if (params.containsKey("idCorrespondencia")) {
      idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
    }

    if (idCorrespondencia != null) {
      List<CorrespondenciaAnexo> anexosCrp = correspondenciaService.findAnexosByTipo(idCorrespondencia, licenca.getIdEmpresa(), tipoAnexo);

      if (anexosCrp != null) {
        if (!anexosCrp.isEmpty()) {
          anexo = anexosCrp.get(0).getAnexo();
        }
      }
    }
  }

  /**
   * Searches only once the token has at least three characters; a shorter one returns an empty
   * list. Example: "LO-" searches, "LO" does not. It returns null on a service error.
   */
  public List<KeyValue> completeSubstituta(String searchToken) {
    try {
      List<KeyValue> keys = new ArrayList<>();
      List<Integer> empresas = new ArrayList<>();
      empresas.add(licenca.getIdEmpresa());

      if (searchToken.length() >= 3) {
        List<Licenca> licencas = licencaService.findLicencas(empresas, searchToken, null,
            null, null, null, null, null, null, null);
        if (licencas != null) {
          for (Licenca lic : licencas) {
            keys.add(new KeyValue(lic.getId(), lic.getNroLicenca()));
          }
        }
      }

      return keys;
    } catch (BusinessException bizExc) {
      addErrorMessage(null, "Erro buscando correspondência", bizExc);
      logger.error("bizExc", bizExc);
    }
    return null;
  }

  /**
   * Lists every licence of the company, since the filter is reset to null first.
   */
  public void prepareAddSubstituta() {
    logger.debug("Preparando prepareAddSubstituta");
    filtroSubstitutas = null;
    substitutas = new ArrayList<>();
    List<Integer> emps = new ArrayList<>();
    emps.add(licenca.getIdEmpresa());

    substitutas = licencaService.findLicencas(emps, filtroSubstitutas, null, null, null, null, null, null, null, null);
  }

  /**
   * Sets the substitute id on the licence immediately and rebuilds the label from the licence
   * number.
   */
  public void saveLicencaSubstituta() {
    logger.debug("save licencaSubstituta...");
    lovSubstituta = null;

    if (licencaSubstituta != null) {
      licenca.setIdLicencaSubstituta(licencaSubstituta.getId());
      lovSubstituta = new KeyValue(licencaSubstituta.getId(), licencaSubstituta.getNroLicenca());
    }
  }

  public void handleSearchLicencas() {
    substitutas = null;
    logger.debug("Buscando licencas...");

    List<Integer> empresas = new ArrayList<>();
    empresas.add(licenca.getIdEmpresa());

    try {
      substitutas = licencaService.findLicencas(empresas, filtroSubstitutas, null, null, null, null, null, null, null, null);
    } catch (BusinessException bizExc) {
      addErrorMessage(null, "Erro buscando correspondências", bizExc);
    }
  }

  /**
   * Builds labels in the same format as initEdit but from the structure's general description.
   * Structures without a PEP number are left out. It also empties obras.
   */
  public List<KeyValue> completeObra(String searchToken) {
    try {
      List<KeyValue> keys = new ArrayList<>();
      obras = new ArrayList<>();

      List<EstruturaPer> obrasDB = cadastroService.findEstruturasPer(licenca.getIdEmpresa(), null, searchToken);

      for (EstruturaPer estr : obrasDB) {
        if (estr.getNroElementoPep() != null && estr.getDescricao() != null) {
          keys.add(new KeyValue(estr.getId().getIdEstrutura(), String.format("%s - %s", estr.getNroElementoPep(), estr.getDescricao())));
        } else if (estr.getNroElementoPep() != null && estr.getDescricao() == null) {
          keys.add(new KeyValue(estr.getId().getIdEstrutura(), String.format("%s - N/A", estr.getNroElementoPep())));
        }
      }

      return keys;
    } catch (BusinessException bizExc) {
      addErrorMessage(null, "Erro buscando obra", bizExc);
      logger.error("bizExc", bizExc);
    }
    return null;
  }

  /**
   * Copies the chosen work id into the licence as soon as it is selected, not only on save.
   */
  public void handleSelectObra() {
    logger.debug("handleSelectObra...");

    if (lovObra != null) {
      licenca.setIdObra(Integer.valueOf(lovObra.getKey().toString()));
    }
  }

  /**
   * Requires condicionante to be set; returns null when it has no licence id or no id.
   */
  public String editCondicionante() {
    Integer idLicenca = condicionante.getIdLicenca();
    Integer idCondicionante = condicionante.getId();

    if (idLicenca != null && idCondicionante != null) {
      return String.format("/pages/meioAmbiente/condicionanteEdit.faces?faces-redirect=true&idLicenca=%d&idCondicionante=%d",
          idLicenca, idCondicionante);
    } else {
      return null;
    }
  }

  /**
   * Both the "idCorrespondencia" and "idEmpresa" parameters are required; either one missing makes
   * Integer.valueOf throw.
   */
  public String editCorrespondencia() {
    Integer idCorrespondencia = null;
    Integer idEmpresa = null;
    Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
    idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
    idEmpresa = Integer.valueOf(params.get("idEmpresa"));

    return String.format("/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idEmpresa=%d&idCorrespondencia=%d",
        idEmpresa, idCorrespondencia);
  }

  /**
   * Looks the file up by UUID in the licence's company. The intersection cast makes the supplier
   * Serializable, so the streamed content can stay in the serializable view bean, and
   * getInputStream runs only when the content is read.
   */
  public StreamedContent viewDownloadDocument(String uuid) {
    logger.debug("Visualizando documento upload");

    UploadedFileInfo fileInfo = gedService.getFileInfoByUuid(licenca.getIdEmpresa(), uuid, true);
    if (fileInfo != null) {
      streamedContent = DefaultStreamedContent.builder().contentType(fileInfo.getContentType())
          .name(fileInfo.getFileName())
          .stream((Callbacks.SerializableSupplier & Serializable) () -> fileInfo.getInputStream()).build();
      return streamedContent;
    } else {
      addErrorMessage(null, "Anexo", String.format("Arquivo '%s' não foi encontrado.", uuid));
    }

    return null;
  }

  /**
   * Narrower list than isUploadDocument: "docx" is true there but false here, while "pdf" is true
   * in both. It also updates seqArquivo from the request.
   */
  public Boolean isUploadPdf(String extensao) {
    Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

    if (params.containsKey("seqArquivo")) {
      seqArquivo = Integer.valueOf(params.get("seqArquivo"));
    }
    if (extensao != null && !extensao.isEmpty()) {
      if (extensao.toLowerCase().matches("(pptx?|ppt|dwg|rar|txt|zip|csv|pdf)")) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }

  }

  /**
   * If the lookup stops early with an error, this returns the UUID left by the previous call.
   */
  public String getOutputUploadedFileCorrespondencia(String tipoAnexo, String contexto) {

    viewUploadedFileCorrespondencia(tipoAnexo, contexto);

    return outputFileAnexo;
  }

  /**
   * A saved licence reloads its links from the service. An unsaved one keeps the in-memory list
   * that holds the queued entries. The filter and results are reset.
   */
  public void prepareReferencias() {
    logger.debug("Prepare Referências...");

    if (licenca.getId() != null) {
      referencias = licencaService.findObrasByLicenca(licenca.getId());
    }

    filtro = null;
    if (obras != null) {
      obras.clear();
    }
  }

  public void addReferencia() {
    logger.debug("Add obra à licença.");

    try {
      if (selecao != null) {

        // Saved licence: the link is persisted right away; referencias is not updated here, and
        // prepareReferencias reloads it.
        if (licenca.getId() != null) {
          LicencaObra licObra = new LicencaObra();
          licObra.getId().setIdEmpresa(selecao.getId().getIdEmpresa());
          licObra.setIdContrato(selecao.getId().getIdEstrutura());
          licObra.getId().setIdLicenca(licenca.getId());

          licencaService.saveLicencaObra(licObra, coreMBean.getUsuario().getId());
        } else {
          // Unsaved licence: the full structure is fetched for display and the link is queued in
          // obrasNew and referencias until save. Both lists must exist, which initEdit ensures for
          // a new licence.
          LicencaObra licObra = new LicencaObra();

          EstruturaPer obraNew = cadastroService.getEstruturaPerById(selecao.getId().getIdEmpresa(),
              selecao.getId().getIdEstrutura());

          licObra.getId().setIdEmpresa(selecao.getId().getIdEmpresa());
          licObra.setIdContrato(selecao.getId().getIdEstrutura());
          licObra.setContrato(obraNew);

          obrasNew.add(licObra);
          referencias.add(licObra);
        }

        filtro = null;
        if (obras != null) {
          obras.clear();
        }
      }
    } catch (BusinessException bizExc) {
      addErrorMessage(null, "Erro associação", bizExc);
    }
  }

  /**
   * Lists structures matching the filter and skips contracts already linked. Example: linked
   * contracts 5 and 8 with search hits 5, 6 and 8 leave only 6.
   */
  public void handleRemoteSearch() {
    logger.debug("Buscando obras...");
    obras = new ArrayList<>();
    List<Integer> referenciasDB = new ArrayList<>();

    for (LicencaObra ref : referencias) {
      referenciasDB.add(ref.getIdContrato());
    }

    try {
      List<EstruturaPer> obrasDB = cadastroService.findEstruturasPer(licenca.getIdEmpresa(), null, filtro);
      for (EstruturaPer per : obrasDB) {
        if (!referenciasDB.contains(per.getId().getIdEstrutura())) {
          obras.add(per);
        }
      }
    } catch (BusinessException bizExc) {
      addErrorMessage(null, "Erro", bizExc);
    }
  }

  public void deleteObra() {
    logger.debug("deleteObra...");

    // Queued links of an unsaved licence have no licence id, so they always take the error branch.
    if (referencia != null && referencia.getId().getIdLicenca() != null && referencia.getId().getIdEmpresa() != null) {
      try {
        licencaService.deleteLicencaObra(referencia.getId().getIdLicenca(), referencia.getId().getIdEmpresa(),
            referencia.getIdContrato());
        referencias = licencaService.findObrasByLicenca(licenca.getId());

        addFlashMessage("growl", "Status", "Obra removida com sucesso.");
      } catch (BusinessException bizExc) {
        logger.error("bizExc", bizExc);
        addErrorMessage(null, "Erro removendo", bizExc);
      }
    } else {
      addErrorMessage(null, "Erro", "Não é possível desfazer a ligação dessa obra.");
    }
  }

  /**
   * Finds the chosen area in areas and replaces responsaveis with its candidates. An id not found
   * in areas leaves the list empty.
   */
  public void handleSelectArea() {
    if (licenca.getIdArea() == null) {
      addErrorMessage(null, "Erro", "Área não informada/selecionada.");
      return;
    }

    try {
      EmpresaArea area = null;

      for (EmpresaArea areaItem : areas) {
        if (areaItem.getId().equals(licenca.getIdArea())) {
          area = areaItem;
          break;
        }
      }

      responsaveis = new ArrayList<>();
      if (area != null) {
        responsaveis.addAll(cadastroService.findCandidatosResponsavelArea(area));
      }
    } catch (BusinessException bizExc) {
      logger.error("BizExc", bizExc);
      addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
    }

  }
}
