/*
 * Drives an approvers report. The user picks one of their companies, an optional area, a date
 * range and an optional status, then sees the matching CorrespondenciaResponsavel rows and can
 * download them as a spreadsheet. initView builds the company list, picks a default company and
 * loads its areas, and onChangeEmpresa reloads the areas after a new company is chosen. search
 * turns the single selections into the list arguments the service expects and stores the rows in
 * aprovadores. exportXLS hands those rows to RelatorioAprovadoresExcel and wraps the bytes in
 * downloadFile, and all of this state lives in the view-scoped bean between requests.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.corresp.RelatorioAprovadoresExcel;

import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("relatorioAprovadoresMBean")
@ViewScoped
public class RelatorioAprovadoresMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = -7726588451294337182L;

    private Logger LOG = LoggerFactory.getLogger(RelatorioAprovadoresMBean.class);

    @Autowired private CadastroService cadastroService;
    @Autowired private CorrespondenciaService correspondenciaService;
    @Autowired private CoreMBean coreMBean;
    @Autowired private RelatorioAprovadoresExcel relatorioExcel;

    /**
     * Selected company. When it is still null, initView and search default it from coreMBean's
     * current company.
     */
    private Integer idEmpresa;
    private List<Empresa> empresas;
    private List<EmpresaArea> areas;
    /**
     * Selected area, or null for none. It is reset whenever the company changes.
     */
    private Integer idArea;

    private LocalDate dataInicial;
    private LocalDate dataFinal;
    /**
     * The single status chosen on the page, or null when none is chosen.
     */
    private Integer statusFiltro;

    /**
     * Result of the last search. It is null until a search runs, and exportXLS uses that to decide
     * whether to search first.
     */
    private List<CorrespondenciaResponsavel> aprovadores;

    /**
     * Built by exportXLS and read by the page through getDownloadFile.
     */
    private StreamedContent downloadFile;

    public void initView() {
        LOG.debug("InitView relatório de aprovadores...");

        empresas = new ArrayList<>();
        // Lists only the companies that coreMBean associates with the user.
        for (UsuarioEmpresa empUsr : coreMBean.getEmpresasUser()) {
            empresas.add(empUsr.getEmpresa());
        }

        // The default applies only when nothing is selected, so calling initView again keeps a
        // company the user already picked.
        if (idEmpresa == null && coreMBean.getEmpresaUser() != null) {
            idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
        }

        loadAreas();
    }

    public void onChangeEmpresa() {
        // The old area id belongs to the previous company's area list, so it is cleared before the
        // new areas load.
        idArea = null;
        loadAreas();
    }

    private void loadAreas() {
        try {
            // With no company selected, areas keeps its previous value. A BusinessException also
            // leaves it unchanged and shows the exception's message.
            if (idEmpresa != null) {
                areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
            }
        } catch (BusinessException bizExc) {
            LOG.error("Erro carregando áreas", bizExc);
            addErrorMessage(null, "Áreas", bizExc.getMessage());
        }
    }

    public void search() {
        LOG.debug("Buscando aprovadores (emp={}, ini={}, fim={}, area={}, status={})",
                idEmpresa, dataInicial, dataFinal, idArea, statusFiltro);

        if (idEmpresa == null) {
            idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
        }

        // The service takes lists, so each single selection becomes a one-element list: for
        // example, idArea 7 gives [7]. An unset area or status is passed as null rather than an
        // empty list, and the fifth criterion is always null.
        List<Integer> emps = new ArrayList<>();
        emps.add(idEmpresa);

        List<Integer> areasFiltro = null;
        if (idArea != null) {
            areasFiltro = new ArrayList<>();
            areasFiltro.add(idArea);
        }

        List<Integer> statusList = null;
        if (statusFiltro != null) {
            statusList = new ArrayList<>();
            statusList.add(statusFiltro);
        }

        try {
            // On BusinessException the error is shown and aprovadores keeps its previous value.
            aprovadores = correspondenciaService.findAprovadoresRelatorio(
                    emps, dataInicial, dataFinal, areasFiltro, null, statusList);
        } catch (BusinessException bizExc) {
            LOG.error("Erro buscando aprovadores", bizExc);
            addErrorMessage(null, "Erro buscando aprovadores", bizExc);
        }
    }

    public String exportXLS() {
        LOG.debug("Exportando relatório de aprovadores...");

        // If no search has run yet, one is run here with the current filters so the sheet reflects
        // them.
        if (aprovadores == null) {
            search();
        }

        try {
            // The file name uses the sigla of coreMBean's current company, not of idEmpresa, so it
            // can name a different company than the one the rows were searched for.
            Empresa empresa = coreMBean.getEmpresaUser().getEmpresa();
            byte[] bytes = relatorioExcel.executeXLS(aprovadores, dataInicial, dataFinal);

            // The supplier captures the byte array, so each call opens a fresh stream over the
            // same content. contentLength is the array size.
            downloadFile = DefaultStreamedContent.builder()
                    .contentType("application/excel")
                    .name(String.format("Relatório de Aprovadores - %s.xlsx", empresa.getSigla()))
                    .contentLength((long) bytes.length)
                    .stream(() -> new ByteArrayInputStream(bytes))
                    .build();

        } catch (Exception exc) {
            // Any failure, including during sheet generation, leaves downloadFile as it was and
            // shows the exception's message.
            LOG.error("Erro gerando Excel de aprovadores", exc);
            addErrorMessage(null, "Relatório", exc.getMessage());
        }

        // Returning null keeps JSF on the current view, where the page reads downloadFile.
        return null;
    }

    public Integer getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(Integer idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public List<Empresa> getEmpresas() {
        return empresas;
    }

    public void setEmpresas(List<Empresa> empresas) {
        this.empresas = empresas;
    }

    public List<EmpresaArea> getAreas() {
        return areas;
    }

    public void setAreas(List<EmpresaArea> areas) {
        this.areas = areas;
    }

    public Integer getIdArea() {
        return idArea;
    }

    public void setIdArea(Integer idArea) {
        this.idArea = idArea;
    }

    public LocalDate getDataInicial() {
        return dataInicial;
    }

    public void setDataInicial(LocalDate dataInicial) {
        this.dataInicial = dataInicial;
    }

    public LocalDate getDataFinal() {
        return dataFinal;
    }

    public void setDataFinal(LocalDate dataFinal) {
        this.dataFinal = dataFinal;
    }

    public Integer getStatusFiltro() {
        return statusFiltro;
    }

    public void setStatusFiltro(Integer statusFiltro) {
        this.statusFiltro = statusFiltro;
    }

    public List<CorrespondenciaResponsavel> getAprovadores() {
        return aprovadores;
    }

    public void setAprovadores(List<CorrespondenciaResponsavel> aprovadores) {
        this.aprovadores = aprovadores;
    }

    public StreamedContent getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(StreamedContent downloadFile) {
        this.downloadFile = downloadFile;
    }

    public CoreMBean getCoreMBean() {
        return coreMBean;
    }
}
