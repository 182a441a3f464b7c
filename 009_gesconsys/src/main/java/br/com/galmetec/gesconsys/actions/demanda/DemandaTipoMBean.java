/*
 * Backs a JSF screen for the demand types of the logged-in user's company. It lists types filtered
 * by objective and text, edits a type together with its list of file entries, and attaches one
 * document to a type through GedService. The file list is changed only in memory on
 * tipo.getArquivos(), by addTipoArquivo or editTipoArquivo followed by saveTipoArquivo, and by
 * deleteTipoArquivo. Entries are matched by the sequence in each file's id, and the list is
 * persisted with the type by save. The attachment is persisted separately and at once, through
 * saveTipoAnexo, by handleUploadAnexo and deleteAnexoTipo.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.demanda.TipoClassificacaoDemanda;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ViewScoped
public class DemandaTipoMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = 45933314662966699L;

    private Logger logger = LoggerFactory.getLogger(DemandaTipoMBean.class);

    @Autowired
    private DemandaService demandaService;

    @Autowired
    private GedService gedService;

    @Autowired
    private CoreMBean coreMBean;

    // Objetos.
    // --------
    private DemandaTipo tipo;
    /**
     * Loaded in initEdit only when the type has an attachment id, and replaced or cleared by the
     * upload and removal methods.
     */
    private Anexo anexoTipo;

    private List<DemandaTipo> tipos;

    /**
     * The file entry currently being added or edited; saveTipoArquivo inserts it into tipo's file
     * list or copies its values onto the matching entry.
     */
    private DemandaTipoArquivo arquivo;

    /**
     * Boolean view of the entry's integer obrigatorio value: editTipoArquivo turns 1 into true,
     * and saveTipoArquivo writes true back as 1 and false as 0.
     */
    private Boolean arquivoObrigatorio;

    private List<DemandaObjetivo> objetivos;

    private String desPesquisa;
    private String focus;
    /**
     * Objective filter that search passes to findTipos together with desPesquisa.
     */
    private Integer idObjetivoFiltro;

    public Integer getIdObjetivoFiltro() {
        return idObjetivoFiltro;
    }

    public void setIdObjetivoFiltro(Integer idObjetivoFiltro) {
        this.idObjetivoFiltro = idObjetivoFiltro;
    }

    public String getFocus() {
        return focus;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    public DemandaTipo getTipo() {
        return tipo;
    }

    public void setTipo(DemandaTipo tipo) {
        this.tipo = tipo;
    }

    public Anexo getAnexoTipo() {
        return anexoTipo;
    }

    public void setAnexoTipo(Anexo anexoTipo) {
        this.anexoTipo = anexoTipo;
    }

    public List<DemandaTipo> getTipos() {
        return tipos;
    }

    public void setTipos(List<DemandaTipo> tipos) {
        this.tipos = tipos;
    }

    public DemandaTipoArquivo getArquivo() {
        return arquivo;
    }

    public void setArquivo(DemandaTipoArquivo arquivo) {
        this.arquivo = arquivo;
    }

    public Boolean getArquivoObrigatorio() {
        return arquivoObrigatorio;
    }

    public void setArquivoObrigatorio(Boolean arquivoObrigatorio) {
        this.arquivoObrigatorio = arquivoObrigatorio;
    }

    public String getDesPesquisa() {
        return desPesquisa;
    }

    public void setDesPesquisa(String desPesquisa) {
        this.desPesquisa = desPesquisa;
    }

    public List<DemandaObjetivo> getObjetivos() {
        return objetivos;
    }

    /********************************* METODOS *********************************/

    public void search() {
        logger.debug("Iniciando search...");

        try {
            Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
            tipos = demandaService.findTipos(idEmpresa, idObjetivoFiltro, desPesquisa);
        } catch (BusinessException bizExc) {
            logger.error("BizExc", bizExc);
            addErrorMessage(null, "Erro buscando", bizExc);
        }
    }

    @PostConstruct
    public void init() {
        logger.debug("Iniciando DemandaTipoMBean...");

        Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
        // Objectives and the first type list are loaded when the view bean is created, so the list
        // page has data before any search.
        objetivos = demandaService.findObjetivos(idEmpresa, null, null);
        search();
    }

    // Métodos de Tipo de Demanda.
    // ---------------------------
    public void initEdit() {
        logger.debug("Iniciando initedit DemandaTipoMBean...");

        Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
        focus = "descricao";

        Integer idTipo = null;
        if (params.containsKey("idTipo")) {
            idTipo = Integer.valueOf(params.get("idTipo"));
        }

        try {
            Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
            // Objectives are reloaded here as well, so the edit form has its options even when
            // reached in a new view.
            objetivos = demandaService.findObjetivos(idEmpresa, null, null);

            if (idTipo != null) {
                tipo = demandaService.getTipoById(idTipo);

                if (tipo.getIdAnexo() != null) {
                    // The attachment is fetched with the type's own company id, not the one taken
                    // from CoreMBean.
                    anexoTipo = gedService.getAnexoById(tipo.getIdEmpresa(), tipo.getIdAnexo());
                }

                if (tipo.getArquivos() == null) {
                    // A loaded type may come back without a file list; an empty list lets
                    // saveTipoArquivo and deleteTipoArquivo iterate and add without null checks.
                    tipo.setArquivos(new ArrayList<DemandaTipoArquivo>());
                }

            } else {
                setTipo(new DemandaTipo());
                // New types start with the LINEAR classification and an empty file list.
                tipo.setClassificacao(TipoClassificacaoDemanda.LINEAR.getCode());
                tipo.setArquivos(new ArrayList<DemandaTipoArquivo>());
            }

        } catch (BusinessException bizExc) {
            logger.error("BizExc", bizExc);
            addErrorMessage(null, "Erro buscando", bizExc);
        }
    }

    public String save() {
        try {
            // Only a type without a company gets the current user's company; a loaded type keeps
            // the one it was read with.
            if (tipo.getIdEmpresa() == null) {
                tipo.setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
            }

            List<DemandaTipoArquivo> arqAux = tipo.getArquivos();
            if (arqAux != null) {
                for (DemandaTipoArquivo arq : arqAux) {
                    // Each file's sequence is cleared before saveTipo, so the numbers given in
                    // memory by saveTipoArquivo are not sent; the entries in tipo are the same
                    // objects and keep null sequences afterwards.
                    arq.getId().setSequencia(null);
                }
            }

            demandaService.saveTipo(tipo, coreMBean.getUsuario().getId());

            addFlashMessage("growl", "Salvando tipo de demanda", "Tipo de demanda salva com sucesso.");
            search();

            // On success the browser goes back to the list page; a null return below keeps the
            // form on screen with the error.
            return "/pages/demandas/demandaTipos.faces?faces-redirect=true";

        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Erro salvando", bizExc);
            return null;
        }
    }

    public String cancel() {
        return "/pages/demandas/demandaTipos.xhtml?faces-redirect=true";
    }

    public void delete() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        // Read without a containsKey check, so delete expects the request to carry idTipo.
        Integer idTipo = Integer.valueOf(params.get("idTipo"));

        if (idTipo != null) {
            demandaService.deleteTipo(idTipo);
            addFlashMessage("growl", "Excluindo tipo de demanda", "Tipo de demanda removida com sucesso.");
            search();
        }
    }

    // Dados de arquivos dos tipos.
    public void addTipoArquivo() {
        logger.debug("Iniciando addTipoArquivo...");

        arquivo = new DemandaTipoArquivo();
        // Starts a fresh entry marked as not mandatory; saveTipoArquivo treats an entry whose
        // sequence is null as new.
        arquivoObrigatorio = false;
    }

    public void editTipoArquivo() {
        logger.debug("Iniciando editTipoArquivo...");

        if (arquivo == null) {
            addErrorMessage(null, "Erro", "Selecione um tipo de arquivo.");
            return;
        }

        // equals(1) compares with the Integer 1, so any other stored value, such as 0, shows as
        // not mandatory.
        if (arquivo.getObrigatorio().equals(1)) {
            arquivoObrigatorio = true;

        } else {
            arquivoObrigatorio = false;
        }
    }

    public void saveTipoArquivo() {
        logger.debug("Iniciando saveTipoArquivo...");

        // Unboxing needs arquivoObrigatorio to be set, which addTipoArquivo and editTipoArquivo
        // both do.
        if (arquivoObrigatorio) {
            arquivo.setObrigatorio(1);

        } else {
            arquivo.setObrigatorio(0);
        }

        List<DemandaTipoArquivo> arqAux = tipo.getArquivos();
        // A new entry gets one more than the largest sequence in the list. Existing sequences 1
        // and 3 give 4, and an empty list gives 1, so gaps left by deletions are not reused.
        if (arquivo.getId().getSequencia() == null) {
            int maxSeq = 0;
            for (DemandaTipoArquivo arq : arqAux) {
                maxSeq = Math.max(maxSeq, arq.getId().getSequencia());
            }
            arquivo.getId().setSequencia(maxSeq + 1);
            arqAux.add(arquivo);
        } else {
            // Existing entries are matched by sequence and updated field by field, so the list
            // keeps its own objects and gains no duplicate.
            for (DemandaTipoArquivo arq : arqAux) {
                if (arq.getId().getSequencia().equals(arquivo.getId().getSequencia())) {
                    arq.setOrdem(arquivo.getOrdem());
                    arq.setNomeArquivo(arquivo.getNomeArquivo());
                    arq.setTipoArquivo(arquivo.getTipoArquivo());
                    arq.setObrigatorio(arquivo.getObrigatorio());
                }
            }
        }
    }

    public void deleteTipoArquivo() {
        logger.debug("Iniciando deleteTipoArquivo...");

        List<DemandaTipoArquivo> arqAux = tipo.getArquivos();
        int index = 0;

        // Removes the first entry whose sequence matches arquivo's. The index is counted by hand
        // because a for-each loop has no position, and returning right after remove stops the loop
        // before the iterator sees the changed list.
        for (DemandaTipoArquivo arq : arqAux) {
            if (arq.getId().getSequencia().equals(arquivo.getId().getSequencia())) {
                arqAux.remove(index);
                return;
            }
            index++;
        }
    }

    public void handleUploadAnexo(FileUploadEvent event) {
        UploadedFile uploadedFile = event.getFile();
        logger.debug("Efetuando upload, arquivo=" + uploadedFile.getFileName());

        Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
        Integer idUsuario = coreMBean.getUsuario().getId();
        String hierarquia = "Tipos\\Anexos";

        // An existing attachment is removed first, which clears and persists the type's reference
        // and deletes the old document from GED before the new one is created.
        if (tipo.getIdAnexo() != null) {
            deleteAnexoTipo();
        }

        try {
            UploadedFileInfo fileInfo = new UploadedFileInfo(
                    uploadedFile.getFileName(),
                    uploadedFile.getContentType(),
                    uploadedFile.getSize(),
                    uploadedFile.getInputStream()
            );

            anexoTipo = gedService.createAnexo(
                    idEmpresa,
                    TipoModulo.DEMANDAS.getSigla(),
                    "Tipos",
                    uploadedFile.getFileName(),
                    hierarquia,
                    null,
                    null,
                    fileInfo,
                    idUsuario,
                    LocalDateTime.now(),
                    null,
                    null
            );

            // The new id is set only when an attachment was created; in both cases saveTipoAnexo
            // then persists the type's current attachment reference at once, without waiting for
            // save.
            if (anexoTipo != null) {
                tipo.setIdAnexo(anexoTipo.getId().getIdAnexo());
            }

            demandaService.saveTipoAnexo(tipo, idUsuario);

        } catch (IOException ioExc) {
            logger.error("IOExc", ioExc);
            addErrorMessage(null, "Erro upload", ioExc.getMessage());

        } catch (BusinessException bizExc) {
            logger.error("BizExc", bizExc);
            addErrorMessage(null, "Erro upload", bizExc);
        }
    }

    public void deleteAnexoTipo() {
        if (tipo == null) {
            return;
        }

        Integer idAnexo = tipo.getIdAnexo();
        logger.debug("Removendo anexo: {}", idAnexo);

        if (idAnexo != null) {
            Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
            Integer idUsuario = coreMBean.getUsuario().getId();

            try {
                // Remover a referencia do anexo no tipo.
                tipo.setIdAnexo(null);
                // The cleared reference is persisted before the GED removal; anexoTipo is only
                // reset when removeAnexo returns true, while tipo's attachment id is already null
                // in both cases.
                demandaService.saveTipoAnexo(tipo, idUsuario);

                // Remover o anexo do GED.
                if (gedService.removeAnexo(idEmpresa, idAnexo)) {
                    anexoTipo = null;
                    addFlashMessage("growl", "Excluindo anexo", "Anexo excluído com sucesso.");

                } else {
                    addFlashErrorMessage("growl", "Erro excluindo", "Não foi possível remover o anexo, verifique.");
                }

            } catch (BusinessException bizExc) {
                logger.error("BizExc", bizExc);
                addErrorMessage(null, "Erro upload", bizExc);
            }
        }
    }

}
