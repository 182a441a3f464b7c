/*
 * Drives the report view for the assessment of non-executions. initView takes the user's company
 * as the default and loads that company, all companies, its tariff revisions and its original PER
 * reference. Choosing another company reloads the revisions and the PER reference. search first
 * rebuilds the year column labels from the loaded revisions and then queries the assessment rows.
 * exportXLS turns those labels into a spreadsheet and exposes it as a download.
 */
package br.com.galmetec.gesconsys.actions.reports;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.per.ApuracaoInexecucaoVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.RelatorioService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.pleitos.RelatorioInexecucoesExcel;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("relatorioInexecucoesMBean")
@ViewScoped
public class RelatorioInexecucoesMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = 5093010126053854273L;

    private Logger logger = LoggerFactory.getLogger(RelatorioInexecucoesMBean.class);

    @Autowired
    private CoreMBean coreMBean;

    @Autowired private RelatorioService relatorioService;
    @Autowired private CadastroService cadastroService;
    @Autowired private CoreService coreService;

    /**
     * Result rows of the last successful search.
     */
    private List<ApuracaoInexecucaoVO> apuracoes;
    private Integer idEmpresa;
    private Integer idRevisao;
    private String desPesquisa;
    private Integer nroFicha;
    private String itemPer;
    private Date datInicial;
    private Date datFinal;
    private List<Empresa> empresas;
    private Empresa empresaRelatorio;
    private List<RevisaoTarifaria> revisoes;
    /**
     * Characteristic types picked in the view; only the first character of each is sent to the
     * query.
     */
    private List<String> tiposCaracteristica;
    private StreamedContent downloadFile;
    /**
     * Column labels built by fillAnosCronograma, read by the view through getAnoRevisao and by the
     * spreadsheet export.
     */
    private List<String> anosRevisao;
    private List<BigDecimal> totalGeralAnos;

    /**
     * Value of the PER_ORIGINAL reference for the current company, cast to Integer on load.
     */
    private Integer idPerOriginal;


    public List<ApuracaoInexecucaoVO> getApuracoes() {
        return apuracoes;
    }

    public void setApuracoes(List<ApuracaoInexecucaoVO> apuracoes) {
        this.apuracoes = apuracoes;
    }

    public Integer getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(Integer idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public Integer getIdRevisao() {
        return idRevisao;
    }

    public void setIdRevisao(Integer idRevisao) {
        this.idRevisao = idRevisao;
    }

    public String getDesPesquisa() {
        return desPesquisa;
    }

    public void setDesPesquisa(String desPesquisa) {
        this.desPesquisa = desPesquisa;
    }

    public Integer getNroFicha() {
        return nroFicha;
    }

    public void setNroFicha(Integer nroFicha) {
        this.nroFicha = nroFicha;
    }

    public String getItemPer() {
        return itemPer;
    }

    public void setItemPer(String itemPer) {
        this.itemPer = itemPer;
    }

    public Date getDatInicial() {
        return datInicial;
    }

    public void setDatInicial(Date datInicial) {
        this.datInicial = datInicial;
    }

    public Date getDatFinal() {
        return datFinal;
    }

    public void setDatFinal(Date datFinal) {
        this.datFinal = datFinal;
    }

    public List<Empresa> getEmpresas() {
        return empresas;
    }

    public void setEmpresas(List<Empresa> empresas) {
        this.empresas = empresas;
    }

    public Empresa getEmpresaRelatorio() {
        return empresaRelatorio;
    }

    public void setEmpresaRelatorio(Empresa empresaRelatorio) {
        this.empresaRelatorio = empresaRelatorio;
    }

    public List<RevisaoTarifaria> getRevisoes() {
        return revisoes;
    }

    public void setRevisoes(List<RevisaoTarifaria> revisoes) {
        this.revisoes = revisoes;
    }

    public List<String> getTiposCaracteristica() {
        return tiposCaracteristica;
    }

    public void setTiposCaracteristica(List<String> tiposCaracteristica) {
        this.tiposCaracteristica = tiposCaracteristica;
    }

    public StreamedContent getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(StreamedContent downloadFile) {
        this.downloadFile = downloadFile;
    }

    public List<String> getAnosRevisao() {
        return anosRevisao;
    }

    /**
     * Returns the label at the given column position, or null when no labels exist or the position
     * is past the end. This lets the view ask for a fixed number of columns whatever the revision
     * count is.
     */
    public String getAnoRevisao(Integer anoIdx) {
        if(anosRevisao == null || anosRevisao.isEmpty()) {
            return null;
        }
        if(anosRevisao.size() <= anoIdx) {
            return null;
        }
        return anosRevisao.get(anoIdx);
    }

    public List<BigDecimal> getTotalGeralAnos() {
        return totalGeralAnos;
    }

    public void setTotalGeralAnos(List<BigDecimal> totalGeralAnos) {
        this.totalGeralAnos = totalGeralAnos;
    }

    public Integer getIdPerOriginal() {
        return idPerOriginal;
    }

    public void setIdPerOriginal(Integer idPerOriginal) {
        this.idPerOriginal = idPerOriginal;
    }

    @PostConstruct
    public void init() {
        this.logger.debug("Instanciando ApuracaoInexecucaoMBean...");
    }

    public void initView() {
        this.logger.debug("InitView ApuracaoInexecucaoMBean...");
        // The user's own company is the default, so search works without any selection.
        this.idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
        try {
            this.empresaRelatorio = coreService.getEmpresaById(idEmpresa);
            this.empresas = coreService.findEmpresas(null, null);
            this.revisoes = cadastroService.findRevisoesTarifarias(idEmpresa, null, true);
            // Every load in this block is inside one try, so if one call fails, the fields
            // assigned before it keep their new values and the rest keep their old ones.
            this.idPerOriginal = (Integer)coreService.getRefValueByName(idEmpresa, TipoRefCode.PER_ORIGINAL);
        } catch(BusinessException bizExc) {
            this.addErrorMessage(null, "Erro buscando", bizExc);
            this.logger.error("EJBExc, initView", bizExc);
        }
    }

    public void search() {
        // Labels are rebuilt on each search so that they match the revisions of the company
        // currently selected.
        this.fillAnosCronograma();
        try {
            List<Character> tipoCaractLst = new ArrayList<>();
            if(this.tiposCaracteristica != null && !this.tiposCaracteristica.isEmpty()) {
                for(String itemTipo : this.tiposCaracteristica) {
                    // Each selected entry must be non-empty, because only its first character is
                    // taken.
                    tipoCaractLst.add(itemTipo.charAt(0));
                }
            }
            this.apuracoes = relatorioService.findRelatorioApuracaoInexecucao(idEmpresa,
                                     idRevisao, itemPer, nroFicha, false,
                                     tipoCaractLst);
        } catch (BusinessException bizExc) {
            this.logger.error("Erro relatório", bizExc);
            // On failure the previous apuracoes are kept and only the exception message is shown.
            this.addErrorMessage(null, "Erro relatório", bizExc.getMessage());
        }
    }

    /**
     * Runs when the company changes in the view; with no company selected, the revisions and PER
     * reference from before stay in place.
     */
    public void handleSelectEmpresa() {
        if(this.idEmpresa == null) {
            return;
        }
        this.logger.debug("Executando handleSelect da empresa...");
        try {
            this.revisoes = this.cadastroService.findRevisoesTarifarias(idEmpresa, null, true);
            this.idPerOriginal = (Integer)coreService.getRefValueByName(idEmpresa, TipoRefCode.PER_ORIGINAL);
        } catch(BusinessException bizExc) {
            this.addErrorMessage(null, "Erro buscando Revisões e PER Original", bizExc);
            this.logger.error("EJBExc, buscando Revisões/PER Original", bizExc);
        }
    }

    /**
     * Rebuilds anosRevisao from the loaded revisions, leaving it empty when there are none. The
     * list starts with "0º Ano", then adds one label per revision from its revision id. Once the
     * list holds more than two entries, an "Acumulado" label follows each new year. For example,
     * revisions with ids 1, 2 and 3 give 0º Ano, 1º Ano, 2º Ano, Acumulado, 3º Ano, Acumulado.
     */
    public void fillAnosCronograma() {
        this.anosRevisao = new ArrayList<>();
        if(this.revisoes == null || this.revisoes.isEmpty()) {
            return;
        }
        Integer idxAno = 0;
        this.anosRevisao.add("0º Ano");
        for(RevisaoTarifaria revisao : this.revisoes) {
            this.anosRevisao.add(String.format("%dº Ano", revisao.getId().getIdRevisao()));
            if(this.anosRevisao.size() > 2) {
                this.anosRevisao.add("Acumulado");
            }
            idxAno += 2;
        }
    }

    /**
     * Builds the spreadsheet from the current year labels. The download is replaced only when the
     * result has bytes; otherwise the earlier file stays. The null return keeps JSF on the same
     * view.
     */
    public String exportXLS() {
        this.logger.debug("gerando exportação de Relatório 08 - Apuração Inexecuções");

        byte[] bytes = new RelatorioInexecucoesExcel().execute(this.anosRevisao);

        if(bytes != null && bytes.length > 0) {
            this.logger.debug("Escrevendo response stream");
            this.downloadFile = DefaultStreamedContent.builder()
                    .contentType("application/excel")
                    .name("Relatório 08 - Apuração Inexecuções.xlsx")
                    .contentLength(Long.valueOf(bytes.length))
                    .stream(() -> new ByteArrayInputStream(bytes))
                    .build();
        }

        return null;
    }
}
