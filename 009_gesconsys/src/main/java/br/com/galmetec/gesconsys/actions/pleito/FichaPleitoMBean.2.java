package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;
import br.com.galmetec.gesconsys.beans.pleito.GrupoTrabalho;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodovia;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatusExecucao;
import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPossibilidadeExito;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped JSF bean behind the pleito form. It keeps the loaded pleito, its lookup lists and
 * the user's selections across postbacks of the same view. It implements Serializable because the
 * view state holding it may be serialized between requests.
 */
@Component("fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {
    private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);

    @Autowired
    private CoreService coreService;

    @Autowired
    private CadastroService cadastroService;

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private PleitoService pleitoService;

    @Autowired
    private CoreMBean coreMBean;

    private Pleito pleito;
    private Integer idPleito;
    private Integer idEmpresa;
    private List<Empresa> empresas;
    private List<RevisaoPleito> revisoes;
    private List<RevisaoPleito> revisoesAprovadas;
    private List<RevisaoPleito> revisoesOrcadas;
    private List<CaracteristicaPleito> caracteristicas;
    private List<CaracteristicaRevisaoVO> caracteristicasVO;
    private List<HistoricoPleito> historicos;
    private List<PleitoArquivo> arquivos;
    private List<Rodovia> rodovias;
    private List<TipoPleito> tiposPleitos;
    private List<NivelAgencia> niveisAgencia;
    private List<PrioridadePleito> prioridades;
    private List<Usuario> usuarios;
    private Boolean indPleitoAprovado;
    private Boolean acessoExterno;
    private List<PleitoValorAprovado> valoresAprovados;
    private PleitoBridge pleitoBridge;
    private List<CaracteristicaCronograma> cronogramas;
    private List<RevisaoTarifaria> revisoesTarifarias;
    private TipoPleito tipoPleitoExterno;
    private NivelAgencia nivelAgenciaExterno;
    private Rodovia rodovia;
    private List<HistoricoPleitoVO> historicosVO;
    private List<EmpresaArea> areasInteressadas;
    private List<EmpresaArea> areasResponsaveis;
    private List<StatusAgencia> statusAgencias;
    private List<PossibilidadeExito> possibilidadesAdm;
    private List<PossibilidadeExito> possibilidadesJur;
    private List<PossibilidadeExito> complexidades;
    private List<PossibilidadeExito> disponibilidades;
    private List<PleitoTipoDesequilibrio> tipoDesequilibio;
    private List<PleitoStatus> statusPleito;
    private List<PleitoStatusExecucao> statusExecucao;
    private List<DicionarioPropertyVO> preferencias;
    private List<Usuario> responsaveisAreaInteressada;
    private List<Usuario> responsaveisAreaResponsavel;
    private List<Integer> selectedAreas;
    private List<Integer> selectedRodovias;

    private List<TipoCaracteristica> caracteristicasTipo;
    private String filtroCorrespondencias;
    private KeyValue lovCorrespondencia;

    private List<PleitoEstudo> pleitoEstudos;
    private PleitoEstudo pleitoEstudo;

    private Boolean visaoBasica;

    private List<PleitoEstudoAnexo> pleitoEstudoAnexos;
    private PleitoEstudoAnexo pleitoEstudoAnexo;
    private StreamedContent streamedContent;
    private List<GrupoTrabalho> gruposTrabalho;
    private List<FaixaValor> faixasValores;
    private List<IndiceReajuste> indiceReajuste;

    private Anexo anexoCaracteristica;
    private List<Anexo> anexosCaracteristica;

    public List<PossibilidadeExito> getPossibilidadesJur() {
        return possibilidadesJur;
    }

    public void setPossibilidadesJur(List<PossibilidadeExito> possibilidadesJur) {
        this.possibilidadesJur = possibilidadesJur;
    }

    public List<PossibilidadeExito> getDisponibilidades() {
        return disponibilidades;
    }

    public void setDisponibilidades(List<PossibilidadeExito> disponibilidades) {
        this.disponibilidades = disponibilidades;
    }

    public List<PossibilidadeExito> getComplexidades() {
        return complexidades;
    }

    public void setComplexidades(List<PossibilidadeExito> complexidades) {
        this.complexidades = complexidades;
    }

    public List<PleitoTipoDesequilibrio> getTipoDesequilibio() {
        return tipoDesequilibio;
    }

    public void setTipoDesequilibio(List<PleitoTipoDesequilibrio> tipoDesequilibio) {
        this.tipoDesequilibio = tipoDesequilibio;
    }

    public List<PleitoStatus> getStatusPleito() {
        return statusPleito;
    }

    public void setStatusPleito(List<PleitoStatus> statusPleito) {
        this.statusPleito = statusPleito;
    }

    public List<PleitoStatusExecucao> getStatusExecucao() {
        return statusExecucao;
    }

    public void setStatusExecucao(List<PleitoStatusExecucao> statusExecucao) {
        this.statusExecucao = statusExecucao;
    }

    public List<DicionarioPropertyVO> getPreferencias() {
        return preferencias;
    }

    public void setPreferencias(List<DicionarioPropertyVO> preferencias) {
        this.preferencias = preferencias;
    }

    public List<Usuario> getResponsaveisAreaInteressada() {
        return responsaveisAreaInteressada;
    }

    public void setResponsaveisAreaInteressada(List<Usuario> responsaveisAreaInteressada) {
        this.responsaveisAreaInteressada = responsaveisAreaInteressada;
    }

    public List<Usuario> getResponsaveisAreaResponsavel() {
        return responsaveisAreaResponsavel;
    }

    public void setResponsaveisAreaResponsavel(List<Usuario> responsaveisAreaResponsavel) {
        this.responsaveisAreaResponsavel = responsaveisAreaResponsavel;
    }

    public List<Integer> getSelectedAreas() {
        return selectedAreas;
    }

    public void setSelectedAreas(List<Integer> selectedAreas) {
        this.selectedAreas = selectedAreas;
    }

    public List<Integer> getSelectedRodovias() {
        return selectedRodovias;
    }

    public void setSelectedRodovias(List<Integer> selectedRodovias) {
        this.selectedRodovias = selectedRodovias;
    }

    public List<TipoCaracteristica> getCaracteristicasTipo() {
        return caracteristicasTipo;
    }

    public void setCaracteristicasTipo(List<TipoCaracteristica> caracteristicasTipo) {
        this.caracteristicasTipo = caracteristicasTipo;
    }

    public String getFiltroCorrespondencias() {
        return filtroCorrespondencias;
    }

    public void setFiltroCorrespondencias(String filtroCorrespondencias) {
        this.filtroCorrespondencias = filtroCorrespondencias;
    }

    public KeyValue getLovCorrespondencia() {
        return lovCorrespondencia;
    }

    public void setLovCorrespondencia(KeyValue lovCorrespondencia) {
        this.lovCorrespondencia = lovCorrespondencia;
    }

    /**
     * Joins the siglas of the selected responsible areas with " / ", in selection order. For ids
     * [2, 5] with siglas "ENG" and "JUR" the result is "ENG / JUR". Ids with no matching area are
     * skipped. This returns null when nothing was ever selected and "" for an empty selection. It
     * expects areasResponsaveis to be set, which initView does.
     */
    public String getSelectedAreasSigla() {
        if (selectedAreas == null)
            return null;
        StringBuilder siglasTxt = new StringBuilder();

        // The outer loop follows selectedAreas, so the text keeps the user's order rather than the
        // order of the area list.
        for (Integer areaId : selectedAreas) {
            for (EmpresaArea area : areasResponsaveis) {
                if (area.getId().equals(areaId)) {
                    if (siglasTxt.length() > 0)
                        siglasTxt.append(" / ");
                    siglasTxt.append(area.getSigla());
                }
            }
        }
        return siglasTxt.toString();
    }

    /**
     * Summarises the selected roads as one name plus a count. With 3 selected ids, the result is
     * the first matching road's description followed by " +2 rodovias ", trailing space included.
     * This returns null when nothing was ever selected and "" for an empty selection.
     */
    public String getSelectedRodoviasTxt() {
        if (selectedRodovias == null)
            return null;
        StringBuilder rodoviasTxt = new StringBuilder();

        // Only the first road is named; the rest are counted below
        for (Integer rodoviaId : selectedRodovias) {
            for (Rodovia rodovia : rodovias) {
                if (rodovia.getId().equals(rodoviaId)) {
                    // The break leaves only the inner loop. Later ids still loop, but they add
                    // nothing once a name is present.
                    if (rodoviasTxt.length() > 0)
                        break;
                    rodoviasTxt.append(rodovia.getDescricao());
                }
            }
        }
        // The count uses every selected id, including ids that matched no road in the list.
        if (selectedRodovias.size() > 1) {
            rodoviasTxt.append(" +").append(selectedRodovias.size() - 1).append(" rodovias ");
        }
        return rodoviasTxt.toString();
    }

    public List<PleitoEstudo> getPleitoEstudos() {
        return pleitoEstudos;
    }

    public void setPleitoEstudos(List<PleitoEstudo> pleitoEstudos) {
        this.pleitoEstudos = pleitoEstudos;
    }

    public PleitoEstudo getPleitoEstudo() {
        return pleitoEstudo;
    }

    public void setPleitoEstudo(PleitoEstudo pleitoEstudo) {
        this.pleitoEstudo = pleitoEstudo;
    }

    public Boolean getVisaoBasica() {
        return visaoBasica;
    }

    public void setVisaoBasica(Boolean visaoBasica) {
        this.visaoBasica = visaoBasica;
    }

    public List<PleitoEstudoAnexo> getPleitoEstudoAnexos() {
        return pleitoEstudoAnexos;
    }

    public void setPleitoEstudoAnexos(List<PleitoEstudoAnexo> pleitoEstudoAnexos) {
        this.pleitoEstudoAnexos = pleitoEstudoAnexos;
    }

    public PleitoEstudoAnexo getPleitoEstudoAnexo() {
        return pleitoEstudoAnexo;
    }

    public void setPleitoEstudoAnexo(PleitoEstudoAnexo pleitoEstudoAnexo) {
        this.pleitoEstudoAnexo = pleitoEstudoAnexo;
    }

    public StreamedContent getStreamedContent() {
        return streamedContent;
    }

    public void setStreamedContent(StreamedContent streamedContent) {
        this.streamedContent = streamedContent;
    }

    public List<GrupoTrabalho> getGruposTrabalho() {
        return gruposTrabalho;
    }

    public void setGruposTrabalho(List<GrupoTrabalho> gruposTrabalho) {
        this.gruposTrabalho = gruposTrabalho;
    }

    public List<FaixaValor> getFaixasValores() {
        return faixasValores;
    }

    public void setFaixasValores(List<FaixaValor> faixasValores) {
        this.faixasValores = faixasValores;
    }

    public List<IndiceReajuste> getIndiceReajuste() {
        return indiceReajuste;
    }

    public void setIndiceReajuste(List<IndiceReajuste> indiceReajuste) {
        this.indiceReajuste = indiceReajuste;
    }

    public Anexo getAnexoCaracteristica() {
        return anexoCaracteristica;
    }

    public void setAnexoCaracteristica(Anexo anexoCaracteristica) {
        this.anexoCaracteristica = anexoCaracteristica;
    }

    public List<Anexo> getAnexosCaracteristica() {
        return anexosCaracteristica;
    }

    public void setAnexosCaracteristica(List<Anexo> anexosCaracteristica) {
        this.anexosCaracteristica = anexosCaracteristica;
    }

    /**
     * This only logs. All loading happens in initView, which reads idEmpresa and idPleito and so
     * must run after those fields are set.
     */
    @PostConstruct
    public void init() {
        logger.debug("Iniciando FichaPleitoMBean...");
    }

    /**
     * Loads the form for a new pleito when idPleito is null, or for an existing one otherwise. Any
     * redirect returns at once, so nothing below it is loaded. A BusinessException stops loading
     * at the failing step and leaves the lists loaded before it in place.
     */
    public void initView() {
        logger.debug("InitView FichaPleitoMBean...");
        logger.debug("JSF ViewRoot locale={}", getFacesCtx().getViewRoot().getLocale());
        // This is reset on every call so a repeated initView recomputes it from the current user.
        acessoExterno = false;

        try {
            if (coreMBean.getUsuario().isExterno()) {
                acessoExterno = true;
            }
            // With no company given, the user's current company is used.
            if (idEmpresa == null) {
                idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
            }
            // The company, whether defaulted or passed in, must be one of the user's companies
            // before any data for it is loaded.
            Boolean validaEmpresa = false;
            for (UsuarioEmpresa userEmp : coreMBean.getEmpresasUser()) {
                if (userEmp.getEmpresa().getId().equals(idEmpresa)) {
                    validaEmpresa = true;
                    break;
                }
            }
            //Verifica se a empresa atual está na array de empresas do usuário.
            if (!validaEmpresa) {
                try {
                    ExternalContext ectx = getFacesCtx().getExternalContext();
                    HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
                    ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
                    // The return skips all loading, because the response is already a redirect.
                    return;
                } catch (IOException ioExc) {
                    logger.error("IOExc", ioExc);
                    addErrorMessage(null, "Erro acessando", ioExc.getMessage());
                    return;
                }
            }
            // These lookup lists are loaded for both new and existing pleitos, before the branch
            // on idPleito.
            empresas = coreService.findEmpresas(null, null);
            usuarios = segurancaService.findUsuarios(null, false);
            rodovias = cadastroService.findRodovias(null, idEmpresa, null);
            tiposPleitos = pleitoService.findTiposPleitos(null, null);
            niveisAgencia = pleitoService.findNiveisAgencia(idEmpresa, null);
            statusAgencias = pleitoService.findStatusAgencia(null);
            possibilidadesAdm = pleitoService.findPossibilidades(null,
                    TipoPossibilidadeExito.ADMINISTRATIVO);
            possibilidadesJur = pleitoService.findPossibilidades(null,
                    TipoPossibilidadeExito.JURIDICO);
            disponibilidades = pleitoService.findPossibilidades(null,
                    TipoPossibilidadeExito.DISPONIBILIDADE);
            complexidades = pleitoService.findPossibilidades(null, TipoPossibilidadeExito.COMPLEXIDADE);
            statusPleito = pleitoService.findStatusPleito(idEmpresa, null);
            statusExecucao = pleitoService.findStatusExecucaoPleito(idEmpresa, null);
            tipoDesequilibio = pleitoService.findTiposDesequilibrio(idEmpresa, null);
            prioridades = pleitoService.findPrioridadesPleitos(idEmpresa, null);
            gruposTrabalho = pleitoService.findGruposTrabalho(idEmpresa, null);
            faixasValores = pleitoService.findFaixasValores(null);
            caracteristicasTipo = pleitoService.findTiposCaracteristica(null, idEmpresa);
            handleSelectEmpresa();
            //Busca todas as areas da empresa
            List<EmpresaArea> areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
            // These are two separate lists built from the same areas, so changing one leaves the
            // other intact. When no areas are found, both stay empty rather than null, which
            // getSelectedAreasSigla relies on.
            areasResponsaveis = new ArrayList<EmpresaArea>();
            areasInteressadas = new ArrayList<EmpresaArea>();
            if (areas != null) {
                areasResponsaveis.addAll(areas);
                areasInteressadas.addAll(areas);
            }
            // A null idPleito means a new pleito. Creating one requires the "Adicionar pleito"
            // permission.
            if (idPleito == null) {

                if (!coreMBean.getPermissoesAcesso().containsKey("Lista Pleitos - Adicionar pleito")) {
                    try {
                        ExternalContext ectx = getFacesCtx().getExternalContext();
                        HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
                        ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
                        return;
                    } catch (IOException ioExc) {
                        logger.error("IOExc", ioExc);
                        addErrorMessage(null, "Erro acessando", ioExc.getMessage());
                        return;
                    }
                }
                pleito = new Pleito();
                // A new pleito is tied to the current company through its composite id.
                pleito.getId().setIdEmpresa(idEmpresa);
                // Empty lists rather than nulls, so the form gets the same kind of collections a
                // saved pleito would have.
                arquivos = new ArrayList<>();
                historicos = new ArrayList<>();
                historicosVO = new ArrayList<>();
                revisoes = new ArrayList<>();
                caracteristicasVO = new ArrayList<>();

                valoresAprovados = new ArrayList<>();
                revisoesOrcadas = new ArrayList<RevisaoPleito>();
                revisoesAprovadas = new ArrayList<RevisaoPleito>();

                Empresa empresa = coreService.getEmpresaById(idEmpresa);
                if (empresa.getIdHolding() != null) {
                    //Filtra todos os Usuarios da Holding.
                    fillUsuariosHolding(empresa.getIdHolding());
                }
            } else {
                // An existing pleito opens if the user may either change it or only view it.
                if (!coreMBean.getPermissoesAcesso().containsKey("Lista Pleitos - Alterar pleito")
                        && !coreMBean.getPermissoesAcesso().containsKey("Lista Pleitos - Visualizar pleito")) {
                    try {
                        ExternalContext ectx = getFacesCtx().getExternalContext();
                        HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
                        ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
                        return;
                    } catch (IOException ioExc) {
                        logger.error("IOExc", ioExc);
                        addErrorMessage(null, "Erro acessando", ioExc.getMessage());
                        return;
                    }
                }
                revisoesTarifarias = cadastroService.findRevisoesTarifarias(idEmpresa, null, true);
                pleito = pleitoService.getPleitoById(idPleito, idEmpresa);

                // Responsible areas are stored as ids separated by ';'
                if (pleito.getNroAreaResponsavel() != null) {
                    // selectedAreas is rebuilt only when the pleito has stored areas. Otherwise it
                    // keeps its prior value, which is null on first load.
                    selectedAreas = new ArrayList<Integer>();
                    String[] campos = null;
                    List<String> listCampos = new ArrayList<String>();
                    listCampos.add(pleito.getNroAreaResponsavel());
                    for (String cmp : listCampos) {
                        campos = cmp.toString().split(";");
                    }
                    // Empty pieces are skipped, so "3;;7;" gives [3, 7]. Every non-empty piece
                    // must be numeric for Integer.valueOf to accept it.
                    for (String item : campos) {
                        if (item != null && !item.isEmpty()) {

                            selectedAreas.add(Integer.valueOf(item));
                        }
                    }
                }
                caracteristicas = pleitoService.findCaracteristicasPleito(idPleito, idEmpresa, null, null);
                valoresAprovados = pleitoService.findValoresAprovados(idPleito, idEmpresa);
                if (pleito.getIdAreaInteressada() != null) {
                    handleSelectAreaInteressada();
                }
                // The stored areas are parsed above before this handler runs, so it sees the
                // pleito's own selection.
                if (selectedAreas != null && !selectedAreas.isEmpty()) {

                    handleSelectAreaResponsavel();
                }

                // These lists are only used when something earlier has set them. While null, the
                // calls are skipped.
                if (responsaveisAreaResponsavel != null) {
                    cadastroService.incluirUsuarioGravado(responsaveisAreaResponsavel, pleito.getIdUsuarioResponsavel());
                }
                if (responsaveisAreaInteressada != null) {
                    cadastroService.incluirUsuarioGravado(responsaveisAreaInteressada,
                            pleito.getIdUsuarioInteressado());
                }
                fillHistoricoPleito();
                initRevisoes();
                fillCaracteristicas();

                Empresa empresa = coreService.getEmpresaById(idEmpresa);
                if (empresa.getIdHolding() != null) {
                    //Filtra todos os Usuarios da Holding.
                    fillUsuariosHolding(empresa.getIdHolding());
                }

                List<PleitoRodovia> rodoviasPleito = pleitoService.findRodovias(idEmpresa, idPleito);
                // For an existing pleito this list is always recreated, and it is empty when the
                // pleito has no roads.
                selectedRodovias = new ArrayList<Integer>();
                if (rodoviasPleito != null && !rodoviasPleito.isEmpty()) {
                    for (PleitoRodovia rdv : rodoviasPleito) {
                        selectedRodovias.add(rdv.getId().getIdRodovia());
                    }
                }
                // acessoExterno is passed on, so the file list depends on whether the user is
                // external.
                arquivos = pleitoService.findArquivosByPleito(idPleito, idEmpresa, acessoExterno);
                // Only a stored value of exactly 1 counts as approved. Null or any other value
                // gives false.
                if (pleito.getIndPleitoAprovado() != null && pleito.getIndPleitoAprovado().intValue() == 1) {
                    indPleitoAprovado = true;
                } else {
                    indPleitoAprovado = false;
                }
                pleitoBridge = pleitoService.getPleitoBridge(idPleito, idEmpresa);
                // These two lookups happen only for external users, and only for ids the pleito
                // actually has.
                if (coreMBean.getUsuario().isExterno()) {
                    if (pleito.getIdTipoPleito() != null) {
                        tipoPleitoExterno = pleitoService.getTipoPleitoById(pleito.getIdTipoPleito());
                    }
                    if (pleito.getIdNivelAgencia() != null) {
                        nivelAgenciaExterno = pleitoService.getNivelAgenciaById(pleito.getIdNivelAgencia(),
                                pleito.getId().getIdEmpresa());
                    }

                }

                pleitoEstudos = pleitoService.findEstudos(idPleito, idEmpresa);
            }
            // After a successful load pleitoBridge is never null. A new pleito always gets a
            // fresh, empty bridge.
            if (pleitoBridge == null) {
                pleitoBridge = new PleitoBridge();
            }

            if (cronogramas != null && cronogramas.isEmpty()) {
                cronogramas = new ArrayList<>();
            }
            // This runs last, after every branch above has finished loading.
            createColumnsConfigPleito();
        } catch (BusinessException bizExc) {
            logger.error("BizExc", bizExc);
            addErrorMessage(null, "Erro buscando", bizExc);
        }
    }

}
