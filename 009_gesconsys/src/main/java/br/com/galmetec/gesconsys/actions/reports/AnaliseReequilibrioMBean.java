/*
 * Backs a report view that analyses reequilibrium claims, optionally summarised as a pie chart.
 * initView loads the company and claim-type lists and sets the report type to 1. search then runs
 * the query with the user's selections and, for report types 2 to 4, rebuilds the chart from the
 * returned rows. The chart's item-select event only echoes the clicked indexes back as a message.
 */
package br.com.galmetec.gesconsys.actions.reports;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.pleito.PleitoResumoVO;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.primefaces.event.ItemSelectEvent;
import org.primefaces.model.charts.ChartData;
import org.primefaces.model.charts.pie.PieChartDataSet;
import org.primefaces.model.charts.pie.PieChartModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("analiseReequilibrioMBean")
@ViewScoped
public class AnaliseReequilibrioMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = -6952027876906011553L;

    private Logger logger = LoggerFactory.getLogger(AnaliseReequilibrioMBean.class);

    @Autowired private CoreMBean coreMBean;
    @Autowired private CoreService coreService;
    @Autowired private PleitoService pleitoService;

    /**
     * Report kind sent to the query; only values 2, 3 and 4 produce a chart, and initView sets it
     * to 1 so it is non-null before search unboxes it.
     */
    private Integer tipoRelatorio;
    /**
     * Company ids picked in the view; search fills it with the user's own company when nothing is
     * picked.
     */
    private List<Integer> selectedEmp;
    private List<Integer> selectedTiposPleitos;
    private List<TipoPleito> tiposPleitos;

    private List<Empresa> empresas;
    private List<PleitoResumoVO> pleitos;

    private PieChartModel pieModel;
    private String resourcePath;
    private String chartImage;

    // Getters and Setters
    public Integer getTipoRelatorio() {
        return tipoRelatorio;
    }
    public void setTipoRelatorio(Integer tipoRelatorio) {
        this.tipoRelatorio = tipoRelatorio;
    }

    public List<Integer> getSelectedEmp() {
        return selectedEmp;
    }
    public void setSelectedEmp(List<Integer> selectedEmp) {
        this.selectedEmp = selectedEmp;
    }

    public List<Integer> getSelectedTiposPleitos() {
        return selectedTiposPleitos;
    }
    public void setSelectedTiposPleitos(List<Integer> selectedTiposPleitos) {
        this.selectedTiposPleitos = selectedTiposPleitos;
    }

    public List<TipoPleito> getTiposPleitos() {
        return tiposPleitos;
    }
    public void setTiposPleitos(List<TipoPleito> tiposPleitos) {
        this.tiposPleitos = tiposPleitos;
    }

    public List<Empresa> getEmpresas() {
        return empresas;
    }
    public void setEmpresas(List<Empresa> empresas) {
        this.empresas = empresas;
    }

    public CoreMBean getCoreMBean() {
        return coreMBean;
    }

    public List<PleitoResumoVO> getPleitos() {
        return pleitos;
    }
    public void setPleitos(List<PleitoResumoVO> pleitos) {
        this.pleitos = pleitos;
    }

    public PieChartModel getPieModel() {
        return pieModel;
    }
    public void setPieModel(PieChartModel pieModel) {
        this.pieModel = pieModel;
    }

    public String getResourcePath() {
        return resourcePath;
    }
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getChartImage() {
        return chartImage;
    }
    public void setChartImage(String chartImage) {
        this.chartImage = chartImage;
    }

    // Init
    public void initView() {
        this.logger.debug("InitView analisePleitosMBean...");
        // A failed lookup is reported to the page and logged, leaving any list that was not yet
        // loaded as it was.
        try {
            tipoRelatorio = 1;
            empresas = coreService.findEmpresas(null, null);
            tiposPleitos = pleitoService.findTiposPleitos(null, null);
        } catch(BusinessException bizExc) {
            this.logger.error("EJBExc", bizExc);
            this.addErrorMessage(null, "Erro buscando", bizExc);
        }
    }

    public void search() {
        this.logger.debug("Init search de análise pleitos...");
        // Defaulting here changes the bound selection itself, so after the first search the view
        // shows the user's company as selected.
        if(selectedEmp == null) {
            selectedEmp = new ArrayList<>();
        }
        if(selectedEmp.isEmpty()) {
            selectedEmp.add(this.coreMBean.getEmpresaUser().getEmpresa().getId());
        }
        pleitos = pleitoService.findAnalisePleitos(selectedEmp, tipoRelatorio, selectedTiposPleitos);
        // Reports 2 to 4 get a newly built chart; for other types the chart from an earlier search
        // is kept as is.
        if(tipoRelatorio >= 2 && tipoRelatorio <= 4) {
            createPieModel();
        }
    }


    /**
     * Builds a single-dataset pie whose slices follow the order of the rows in pleitos. Colours
     * are fixed to three entries, so slice i takes the i-th colour. Report 2 counts claims per
     * status, report 3 counts claims per imbalance type, and report 4 shows the approved value per
     * imbalance type. For example, report 3 with rows (A, 5) and (B, 2) gives values [5, 2],
     * labels [A, B], and green and grey slices.
     */
    private void createPieModel() {
        pieModel = new PieChartModel();
        ChartData data = new ChartData();

        PieChartDataSet dataSet = new PieChartDataSet();
        List<Number> values = new ArrayList<>();
        List<String> bgColors = new ArrayList<>();
        bgColors.add("rgb(0, 102, 0)");
        bgColors.add("rgb(128, 128, 128)");
        bgColors.add("rgb(255, 255, 0)");
        dataSet.setBackgroundColor(bgColors);

        data.addChartDataSet(dataSet);
        List<String> labels = new ArrayList<>();

        // With an empty result the loop never runs, so the dataset carries colours but no data or
        // labels.
        for(PleitoResumoVO plt : pleitos) {
            if(tipoRelatorio.equals(2)) {
                values.add(plt.getQtdPleitos());
                labels.add(plt.getStatusPleito());
            }
            if(tipoRelatorio.equals(3)) {
                values.add(plt.getQtdPleitos());
                labels.add(plt.getTipoDesequilibrio());
            }
            if(tipoRelatorio.equals(4)) {
                values.add(plt.getValAprovadoBaseAnterior());
                labels.add(plt.getTipoDesequilibrio());
            }
            // The same two lists are handed over on every pass, so after the loop they hold one
            // entry per row.
            dataSet.setData(values);
            data.setLabels(labels);
        }

        pieModel.setData(data);
    }

    /**
     * Reports which slice was clicked, by item and dataset index, as an info message for the whole
     * page.
     */
    public void itemSelect(ItemSelectEvent event) {
        FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Item selected", "Item Index: " + event.getItemIndex() + ", DataSet Index:" + event.getDataSetIndex());

        FacesContext.getCurrentInstance().addMessage(null, msg);
    }
}
