/*
 * Backs a web page that lists a company's approved rebalancing items for the "Bridge" report,
 * filters and totals them, and exports them as an Excel workbook. initView runs first. It checks
 * the user's "Bridge" permission, picks the user's company, and loads the report's header values
 * (sector, director name, revision date and number) plus the company list. search then reads the
 * rows from RelatorioService, drops rows that fail the chosen view filter, labels each row and
 * accumulates the totals in totalBridge. exportXLS reads that state through executeXLS, so it
 * expects search to have run, and publishes the resulting bytes as a PrimeFaces download.
 */
package br.com.galmetec.gesconsys.actions.reports;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridgeVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.RelatorioService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component under an explicit name with view scope, so one instance keeps
 * the search results and totals across requests on the same page.
 */
@Component("relatorioBridgeMBean")
@ViewScoped
public class RelatorioBridgeMBean extends BaseMBean implements Serializable {
	
	private static final long serialVersionUID = -8295433906471490170L;
	private Logger logger = LoggerFactory.getLogger(RelatorioBridgeMBean.class);

	@Autowired private CoreService coreService;
	@Autowired private CadastroService cadastroService;
	@Autowired private RelatorioService relatorioService;
	
	/**
	 * Session-level bean that supplies the logged-in user's company, the access permission map and
	 * the main page path; initView and handleSearchPlp read from it.
	 */
	@Autowired private CoreMBean coreMBean;

	/**
	 * Company picked on screen; when non-null, search copies it into idEmpresa, so the choice also
	 * governs the index lookup made later by executeXLS.
	 */
	private Integer empresaSelecao;
	private List<Empresa> empresas;
	private List<PleitoBridgeVO> bridges;
	private StreamedContent downloadFile;
	
	/**
	 * Company the report runs for: set from the user's company in initView and overwritten by
	 * empresaSelecao in search; executeXLS uses it for the PLP index lookup.
	 */
	private Integer idEmpresa;
	/**
	 * Running sums built by search over the rows that survive the filter; each sum stays null
	 * until some row supplies a value for it.
	 */
	private PleitoBridgeVO totalBridge;
	
	/**
	 * View filter read by search: 1 keeps rows with a non-zero difference, 2 keeps rows whose
	 * bridge value is non-null and not 0, 3 keeps rows with at least one approved value; null or
	 * any other code keeps every row.
	 */
	private Integer filtroVisualizar;
	/**
	 * Index mode: initView sets 1 (IRT) and 2 switches search to the PLP query and executeXLS to
	 * the PLP index; both methods unbox or call equals on it, so it must be non-null before they
	 * run.
	 */
	private Integer indicador;
	/**
	 * Reference year, required by search when indicador is 2 (null or 0 is rejected); executeXLS
	 * passes it to getIndiceReajusteByAno in either mode.
	 */
	private Integer anoPlp;
	
	/**
	 * Index record of the report company, refreshed by each search; executeXLS shows its IRT index
	 * and its contract base date.
	 */
	private IndiceReajuste infoDatabase;
	/**
	 * Index records loaded by handleSearchPlp.
	 */
	private List<IndiceReajuste> indicesPlps;

	/**
	 * Report footer and control-block values, loaded per company in initView from reference codes
	 * and written into the sheet by executeXLS.
	 */
	private String responsavel;
	private String setor;
	private String dataRevisaoTarifa;
	private Integer nroRevisaoTarifa;
	
	public String getResponsavel() {
		return responsavel;
	}

	public String getSetor() {
		return setor;
	}

	public String getDataRevisaoTarifa() {
		return dataRevisaoTarifa;
	}

	public Integer getNroRevisaoTarifa() {
		return nroRevisaoTarifa;
	}

	public Integer getEmpresaSelecao() {
		return empresaSelecao;
	}

	public void setEmpresaSelecao(Integer empresaSelecao) {
		this.empresaSelecao = empresaSelecao;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public List<PleitoBridgeVO> getBridges() {
		return bridges;
	}

	public void setBridges(List<PleitoBridgeVO> bridges) {
		this.bridges = bridges;
	}

	public PleitoBridgeVO getTotalBridge() {
		return totalBridge;
	}

	public void setTotalBridge(PleitoBridgeVO totalBridge) {
		this.totalBridge = totalBridge;
	}

	public Integer getFiltroVisualizar() {
		return filtroVisualizar;
	}

	public void setFiltroVisualizar(Integer filtroVisualizar) {
		this.filtroVisualizar = filtroVisualizar;
	}

	public Integer getIndicador() {
		return indicador;
	}

	public void setIndicador(Integer indicador) {
		this.indicador = indicador;
	}

	public Integer getAnoPlp() {
		return anoPlp;
	}

	public void setAnoPlp(Integer anoPlp) {
		this.anoPlp = anoPlp;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	public IndiceReajuste getInfoDatabase() {
		return infoDatabase;
	}

	public List<IndiceReajuste> getIndicesPlps() {
		return indicesPlps;
	}

	/**
	 * Runs once after construction and injection; it only logs, and the page state is set up by
	 * initView.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Instanciando Relatório Bridge...");
	}
	
	/**
	 * Loads the page state. Without the "Bridge" permission it queues a flash warning, which
	 * survives the redirect, and then redirects to the main page. The method does not return after
	 * the redirect, so the fields below are still filled. If the redirect throws, the error is
	 * shown on the current page instead.
	 */
	public void initView() {
		logger.debug("InitView Relatório Bridge...");
		// The user's company becomes the default report company until search applies
		// empresaSelecao.
		Empresa empresa = coreMBean.getEmpresaUser().getEmpresa(); 
		idEmpresa = empresa.getId();
		
		if (!coreMBean.getPermissoesAcesso().containsKey("Bridge")){
			try {
				this.addFlashWarningMessage("growl", "Acesso", "Não há permissão para executar esta operação.");
				
				// The servlet request supplies the context path, so the redirect target is an
				// absolute path inside the application.
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
				
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
		}
		
		// Default to IRT mode, so a first search runs without a PLP year.
		indicador = 1;
		// Reference values are cast directly, so each code's stored value must have the cast type
		// (String, or Integer for the revision number), or a ClassCastException follows.
		setor = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.RELATORIOS_SETOR);
		responsavel = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.RELATORIOS_NOME_DIRETOR);
		dataRevisaoTarifa = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.RELATORIOS_DATA_REVISAO);
		nroRevisaoTarifa = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.RELATORIOS_NRO_REVISAO);
		// A missing revision number becomes 0, which executeXLS prints as "0ª Revisão Tarifária".
		if (nroRevisaoTarifa == null)
			nroRevisaoTarifa = 0;
		
		try {
			// A failure here leaves empresas unchanged and shows an error, while the reference
			// values loaded above are kept.
			empresas = coreService.findEmpresas(null, null);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando", bizExc);
			logger.error("EJBExc, initView", bizExc);
		}
	}
	
	/**
	 * Rebuilds bridges and totalBridge from the service for the current company, mode and year. On
	 * a BusinessException the error is shown, and the fields keep whatever was assigned before the
	 * failure.
	 */
	public void search() {
		logger.debug("Executando busca nos relatórios Bridges...");
		
		Boolean indicadorPLP = false;
		// Comparing an Integer with an int literal unboxes it, so this is a value comparison, and
		// a null indicador would throw here.
		if (indicador == 2) {
			indicadorPLP = true;			
		}
		
		// PLP needs a year, so validation fails before any query and leaves the previous bridges
		// and totals in place.
		if (indicadorPLP && (this.anoPlp == null || this.anoPlp == 0)) {
			addErrorMessage(null, "Erro PLP", "No indicador PLP, é obrigatório informar o ano de referência .");
			return;
		}
		
		try {
			// empresaSelecao overwrites the field itself, not a local copy, so later searches and
			// exports keep the chosen company even if the selection is cleared afterwards.
			if (empresaSelecao != null) 
				idEmpresa = empresaSelecao;
			
			Empresa empresa = coreService.getEmpresaById(idEmpresa);
			// Stored for executeXLS, which reads the IRT index and the contract base date from it.
			this.infoDatabase = empresa.getIndiceReajuste();
			
			// The returned list is filtered in place below, so it must be mutable, and rows
			// removed here are also absent from the export.
			bridges = relatorioService.findRelatorioBridge(idEmpresa, indicadorPLP, anoPlp);
			
			// A fresh VO on each search, so totals never carry over from an earlier run.
			totalBridge = new PleitoBridgeVO();
			// An index loop is used because rows are removed while iterating. After remove(idx)
			// the next row shifts into idx, and idx-- cancels the loop's increment. Example:
			// removing row 2 of 5 moves the old row 3 into slot 2, and slot 2 is checked next.
			for (int idx = 0; idx < bridges.size(); idx++) {
				PleitoBridgeVO bridge = bridges.get(idx);
				
				// Filter 1 drops rows whose difference is null or numerically zero; compareTo
				// treats 0 and 0.00 as equal, which BigDecimal.equals would not.
				if (filtroVisualizar != null && filtroVisualizar.equals(1)) {
					BigDecimal diferenca = bridge.getValDiferencaBridge();
					if (diferenca == null || diferenca.compareTo(BigDecimal.ZERO) == 0) {
						bridges.remove(idx);
						idx--;
						continue;
					}
				}
				else if (filtroVisualizar != null && filtroVisualizar.equals(2)) {
					// Filter 2 drops rows whose bridge value is null or equal to the boxed int 0.
					if (bridge.getBridge() == null || bridge.getBridge().equals(0)) {
						bridges.remove(idx);
						idx--;
						continue;
					}
				}
				else if (filtroVisualizar != null && filtroVisualizar.equals(3)) {
					// Filter 3 drops a row only when both approved values are null; a row with
					// either value stays.
					if (bridge.getValAprovadoAtual() == null && bridge.getValAprovadoBridge() == null) {
						bridges.remove(idx);
						idx--;
						continue;
					}
				}
				
				// Label for the PLEITO column: the company's sigla, a space and the claim id
				// padded to two digits. For example, sigla "XYZ" with id 7 gives "XYZ 07", and id
				// 123 gives "XYZ 123".
				bridge.setReferenciaPleito(String.format("%s %02d", empresa.getSigla(), bridge.getIdPleito()));
				
				// Each total starts as null and becomes ZERO only when the first row with a value
				// arrives, so an all-null column leaves its total null and its spreadsheet cell
				// blank. Example: values 10.50, null and 4.25 sum to 14.75.
				if (bridge.getValAprovadoAtual() != null) {
					if (totalBridge.getValAprovadoAtual() == null) 
						totalBridge.setValAprovadoAtual(BigDecimal.ZERO);
					totalBridge.setValAprovadoAtual(totalBridge.getValAprovadoAtual().add(bridge.getValAprovadoAtual()));
				}
				if (bridge.getValAprovadoBridge() != null) {
					if (totalBridge.getValAprovadoBridge() == null) 
						totalBridge.setValAprovadoBridge(BigDecimal.ZERO);
					totalBridge.setValAprovadoBridge(totalBridge.getValAprovadoBridge().add(bridge.getValAprovadoBridge()));
					// The IRT-adjusted value is summed only inside the bridge-value check, so a
					// row with an IRT value but no bridge value adds nothing to that total.
					if (bridge.getValAprovadoBridgeIRT() != null) {
						if (totalBridge.getValAprovadoBridgeIRT() == null) 
							totalBridge.setValAprovadoBridgeIRT(BigDecimal.ZERO);
						totalBridge.setValAprovadoBridgeIRT(totalBridge.getValAprovadoBridgeIRT().add(bridge.getValAprovadoBridgeIRT()));
					}
				}
			}
		}
		catch (BusinessException bizExc) {
			logger.error("Erro relatório", bizExc);			
			addErrorMessage(null, "Erro relatório", bizExc.getMessage());
		}
	}
	
	/**
	 * Builds the whole workbook in memory and returns its bytes. It reads bridges, totalBridge,
	 * infoDatabase, indicador, anoPlp and the footer fields, so search must have filled bridges
	 * and totalBridge first. Layout: title and control block in sheet rows 2–4, the index line in
	 * row 6, a two-row column header in rows 8–9, one row per item from row 10, then a grey total
	 * row and a signature block.
	 */
	private byte[] executeXLS() {
		// Streaming workbook that keeps a window of 100 rows in memory and flushes older rows, so
		// the code below creates rows strictly in increasing order.
		Workbook wb = new SXSSFWorkbook(100);
		Sheet sheet = wb.createSheet("Reequilibrios Bridge");
		// Default indexed color map required by the XSSFColor constructor used for the RGB fills.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();
		
		// Gridlines are off on screen and in print, so the only lines shown come from the cell
		// styles below.
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		sheet.setAutobreaks(false);
		
		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");
		
		Font fontRevisao = wb.createFont();
		fontRevisao.setFontHeightInPoints((short) 13);
		fontRevisao.setFontName("Calibri");
		
		Font fontRelatorio = wb.createFont();
		fontRelatorio.setFontHeightInPoints((short) 16);
		fontRelatorio.setFontName("Calibri");
		fontRelatorio.setBold(true);
		
		
		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 8);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);
		
		Font fontTitle = wb.createFont();
		fontTitle.setFontHeightInPoints((short) 18);
		fontTitle.setFontName("Calibri");
		
		Font fontBigHeader = wb.createFont();
		fontBigHeader.setFontHeightInPoints((short) 18);
		fontBigHeader.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
		fontBigHeader.setFontName("Calibri");
		
		Font fontBig = wb.createFont();
		fontBig.setFontHeightInPoints((short) 18);
		fontBig.setFontName("Calibri");
		
		Font fontSub = wb.createFont();
		fontSub.setFontHeightInPoints((short) 11);
		fontSub.setFontName("Calibri");
		fontSub.setBold(true);
		
		CellStyle styleBorder = wb.createCellStyle();
		styleBorder.setBorderBottom(BorderStyle.THIN);
		styleBorder.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderLeft(BorderStyle.THIN);
		styleBorder.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderRight(BorderStyle.THIN);
		styleBorder.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderTop(BorderStyle.THIN);
		styleBorder.setTopBorderColor(IndexedColors.BLACK.getIndex());
		
		// Thin grey border on all four sides; styleHead copies it with cloneStyleFrom before
		// adding its own font and fill.
		CellStyle styleBorderCinza = wb.createCellStyle();
		styleBorderCinza.setBorderBottom(BorderStyle.THIN);
		styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderLeft(BorderStyle.THIN);
		styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderRight(BorderStyle.THIN);
		styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderTop(BorderStyle.THIN);
		styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		
		CellStyle styleBase = wb.createCellStyle();
		styleBase.setFont(fontBase);
		styleBase.setAlignment(HorizontalAlignment.CENTER);
		styleBase.setWrapText(true);
		styleBase.setVerticalAlignment(VerticalAlignment.CENTER);
		styleBase.setBorderBottom(BorderStyle.THIN);
		styleBase.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setBorderLeft(BorderStyle.THIN);
		styleBase.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setBorderRight(BorderStyle.THIN);
		styleBase.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setBorderTop(BorderStyle.THIN);
		styleBase.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		
		// One DataFormat serves the body amounts and the total row. "##,##0.00" shows grouping and
		// two decimals, so 1234.5 displays as 1,234.50, with separators following the viewer's
		// locale.
		DataFormat formatter = wb.createDataFormat();
		CellStyle styleNumerico = wb.createCellStyle();
		styleNumerico.setFont(fontBase);
		styleNumerico.setBorderBottom(BorderStyle.THIN);
		styleNumerico.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleNumerico.setBorderLeft(BorderStyle.THIN);
		styleNumerico.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleNumerico.setBorderRight(BorderStyle.THIN);
		styleNumerico.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleNumerico.setBorderTop(BorderStyle.THIN);
		styleNumerico.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleNumerico.setAlignment(HorizontalAlignment.RIGHT);
		styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));
		
		CellStyle styleHead = wb.createCellStyle();
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle)styleHead).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198), idxColor));
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		CellStyle styleCabecalho = wb.createCellStyle();
		styleCabecalho.setFont(fontBigHeader);
		styleCabecalho.setBorderBottom(BorderStyle.THIN);
		styleCabecalho.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleCabecalho.setBorderLeft(BorderStyle.THIN);
		styleCabecalho.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleCabecalho.setBorderRight(BorderStyle.THIN);
		styleCabecalho.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleCabecalho.setBorderTop(BorderStyle.THIN);
		styleCabecalho.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleCabecalho.setAlignment(HorizontalAlignment.CENTER);
		styleCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
		styleCabecalho.setWrapText(true);
		
		// The control, revision and report-number styles each omit some borders: the control style
		// has no bottom, the revision style has neither top nor bottom, and only styleRelatorio
		// has a bottom. The three merged I:J rows therefore form one framed box.
		CellStyle styleControle = wb.createCellStyle();
		styleControle.setFont(fontBig);
		styleControle.setAlignment(HorizontalAlignment.CENTER);
		styleControle.setVerticalAlignment(VerticalAlignment.CENTER);
		styleControle.setWrapText(true);
		styleControle.setBorderLeft(BorderStyle.THIN);
		styleControle.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleControle.setBorderRight(BorderStyle.THIN);
		styleControle.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleControle.setBorderTop(BorderStyle.THIN);
		styleControle.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		
		CellStyle styleSubCabecalho = wb.createCellStyle();
		styleSubCabecalho.setFont(fontSub);
		styleSubCabecalho.setAlignment(HorizontalAlignment.CENTER);
		styleSubCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
		styleSubCabecalho.setWrapText(true);
		
		CellStyle styleRevisao = wb.createCellStyle();
		styleRevisao.setFont(fontRevisao);
		styleRevisao.setAlignment(HorizontalAlignment.CENTER);
		styleRevisao.setVerticalAlignment(VerticalAlignment.CENTER);
		styleRevisao.setWrapText(true);
		styleRevisao.setBorderLeft(BorderStyle.THIN);
		styleRevisao.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleRevisao.setBorderRight(BorderStyle.THIN);
		styleRevisao.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		
		CellStyle styleRelatorio = wb.createCellStyle();
		styleRelatorio.setFont(fontRevisao);
		styleRelatorio.setAlignment(HorizontalAlignment.CENTER);
		styleRelatorio.setVerticalAlignment(VerticalAlignment.CENTER);
		styleRelatorio.setWrapText(true);
		styleRelatorio.setBorderLeft(BorderStyle.THIN);
		styleRelatorio.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleRelatorio.setBorderRight(BorderStyle.THIN);
		styleRelatorio.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleRelatorio.setBorderBottom(BorderStyle.THIN);
		styleRelatorio.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		
		CellStyle styleFooterCentral = wb.createCellStyle();
		styleFooterCentral.setFont(fontBase);
		styleFooterCentral.setAlignment(HorizontalAlignment.CENTER);
		((XSSFCellStyle)styleFooterCentral).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198), idxColor));
		styleFooterCentral.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterCentral.setBorderBottom(BorderStyle.THIN);
		styleFooterCentral.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterCentral.setBorderLeft(BorderStyle.THIN);
		styleFooterCentral.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterCentral.setBorderRight(BorderStyle.THIN);
		styleFooterCentral.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterCentral.setBorderTop(BorderStyle.THIN);
		styleFooterCentral.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		
		CellStyle styleFooterDireita = wb.createCellStyle();
		styleFooterDireita.setFont(fontBase);
		styleFooterDireita.setAlignment(HorizontalAlignment.RIGHT);
		styleFooterDireita.setDataFormat(formatter.getFormat("##,##0.00"));
		((XSSFCellStyle)styleFooterDireita).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198), idxColor));
		styleFooterDireita.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterDireita.setBorderBottom(BorderStyle.THIN);
		styleFooterDireita.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderLeft(BorderStyle.THIN);
		styleFooterDireita.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderRight(BorderStyle.THIN);
		styleFooterDireita.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderTop(BorderStyle.THIN);
		styleFooterDireita.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		
		Font smallFont = wb.createFont();
		smallFont.setFontHeightInPoints((short) 8);
		smallFont.setItalic(true);
		
		Font small2Font = wb.createFont();
		small2Font.setFontHeightInPoints((short) 9);
		
		// Footer label and value styles border only their outer sides (the label left, top and
		// bottom; the value right, top and bottom), so each label/value pair reads as one framed
		// field.
		CellStyle styleFooterLeft = wb.createCellStyle();
		styleFooterLeft.setFont(smallFont);
		styleFooterLeft.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle)styleFooterLeft).setFillForegroundColor(new XSSFColor(new java.awt.Color(190, 190, 190), idxColor));
		styleFooterLeft.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterLeft.setBorderBottom(BorderStyle.THIN);
		styleFooterLeft.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterLeft.setBorderLeft(BorderStyle.THIN);
		styleFooterLeft.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterLeft.setBorderTop(BorderStyle.THIN);
		styleFooterLeft.setTopBorderColor(IndexedColors.BLACK.getIndex());
		
		CellStyle styleFooterRight = wb.createCellStyle();
		styleFooterRight.setFont(small2Font);
		styleFooterRight.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle)styleFooterRight).setFillForegroundColor(new XSSFColor(new java.awt.Color(190, 190, 190), idxColor));
		styleFooterRight.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterRight.setBorderBottom(BorderStyle.THIN);
		styleFooterRight.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterRight.setBorderRight(BorderStyle.THIN);
		styleFooterRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterRight.setBorderTop(BorderStyle.THIN);
		styleFooterRight.setTopBorderColor(IndexedColors.BLACK.getIndex());
		
		CellStyle stylePrenchBlack = wb.createCellStyle();
		stylePrenchBlack.setBorderLeft(BorderStyle.THIN);
		stylePrenchBlack.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		
		CellStyle stylePrenchEsqGrey = wb.createCellStyle();
		stylePrenchEsqGrey.setBorderLeft(BorderStyle.THIN);
		stylePrenchEsqGrey.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		
		// Widths are in 1/256 of a character. Columns A and K (400) are narrow margins, E (10500)
		// holds the description, F–I (5200) the amounts and J (8000) the document.
		sheet.setColumnWidth(0, 400);
		sheet.setColumnWidth(10, 400);
		
		sheet.setColumnWidth(1, 2500);
		sheet.setColumnWidth(2, 2500);
		sheet.setColumnWidth(3, 2500);
		sheet.setColumnWidth(4, 10500);
		// Sets columns F through I (indexes 5 to 8).
		for (int idx = 5; idx < 9; idx++)
			sheet.setColumnWidth((short) idx, 5200);		
		sheet.setColumnWidth(9, 8000);
		
		// idx is the zero-based row index; ranges written as text such as "E%d" need the one-based
		// row number, hence idx + 1 in them.
		int idx = 0;
		Row row = sheet.createRow(idx);
		row.setHeightInPoints(8);

		idx++;
		row = sheet.createRow(idx);
		row.setHeightInPoints(24);
		
		Cell cell = row.createCell(4);
		cell.setCellValue("REEQUILÍBRIOS APROVADOS PELA AGÊNCIA APÓS A REVISÃO TARIFÁRIA");
		cell.setCellStyle(styleCabecalho);
		// With idx at 1 this gives "E2:H4", merging the title across columns E–H and three rows
		// beside the control block.
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("E%d:H%d", idx + 1, idx + 3)));
		
		cell = row.createCell(8);
		cell.setCellValue("Controle"); 
		cell.setCellStyle(styleControle);
		// "I2:J2" for the control heading; the next two rows merge I:J the same way for the
		// revision line and the report number.
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("I%d:J%d", idx + 1, idx + 1)));
		
		cell = row.createCell(9);
		cell.setCellStyle(stylePrenchEsqGrey);

		idx++;
		row = sheet.createRow(idx);
			
		cell = row.createCell(8);
		// nroRevisaoTarifa is not null here after initView, which turns a missing value into 0.
		cell.setCellValue(nroRevisaoTarifa + "ª Revisão Tarifária - de " + this.dataRevisaoTarifa);
		cell.setCellStyle(styleRevisao);
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("I%d:J%d", idx + 1, idx + 1)));
		
		cell = row.createCell(9);
		cell.setCellStyle(stylePrenchEsqGrey);

		idx++;
		row = sheet.createRow(idx);
		
		cell = row.createCell(8);
		cell.setCellValue("Relatório 005");
		cell.setCellStyle(styleRelatorio);
		
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("I%d:J%d", idx + 1, idx + 1)));

		cell = row.createCell(9);
		cell.setCellStyle(stylePrenchEsqGrey);
		
		// Jumps to row index 5 (sheet row 6); index 4 is never created, leaving a blank gap under
		// the title block.
		idx = 5;		
		row = sheet.createRow(idx);
		
		cell = row.createCell(6);
		if (indicador.equals(2)) {
			cell.setCellValue("índice reajuste PLP");
		}
		else {
			cell.setCellValue("índice reajuste IRT");
		}
		cell.setCellStyle(styleSubCabecalho);
		
		// Looked up in both modes, because in IRT mode the result still feeds the base-date text
		// of the difference and value headers.
		IndiceReajuste idxPlp = coreService.getIndiceReajusteByAno(idEmpresa, anoPlp);
		IndiceReajuste idxIrt = this.infoDatabase;
		
		// The value cell stays empty when the index record for the active mode is missing.
		cell = row.createCell(7);
		if (indicador.equals(2) && idxPlp != null)
			cell.setCellValue(idxPlp.getIndiceIrt().doubleValue());
		else if (indicador.equals(1) && idxIrt != null)
			cell.setCellValue(idxIrt.getIndiceIrt().doubleValue());
		cell.setCellStyle(styleSubCabecalho);
		
		idx = 7;
		row = sheet.createRow(idx);
		
		// Each header cell merges with the row below it (sheet rows 8–9); ITEM also spans columns
		// C–D, so the INV/COP column under it has no header of its own.
		cell = row.createCell(1);
		cell.setCellStyle(styleHead);
		cell.setCellValue("PLEITO");
		sheet.addMergedRegion(new CellRangeAddress(idx, idx+1, 1, 1));
		
		cell = row.createCell(2);
		cell.setCellStyle(styleHead);
		cell.setCellValue("ITEM");
		sheet.addMergedRegion(new CellRangeAddress(idx, idx+1, 2, 3));
		
		cell = row.createCell(4);
		cell.setCellStyle(styleHead);
		cell.setCellValue("DESCRIÇÃO");
		sheet.addMergedRegion(new CellRangeAddress(idx, idx+1, 4, 4));
		
		cell = row.createCell(5);
		cell.setCellStyle(styleHead);
		cell.setCellValue("VALOR PREVISTO NO PER (R$) DATA-BASE:" + (idxIrt != null ? idxIrt.getDatabaseContrato() : ""));
		sheet.addMergedRegion(new CellRangeAddress(idx, idx+1, 5, 5));
		
		cell = row.createCell(6);
		cell.setCellStyle(styleHead);
		cell.setCellValue("VALOR APROVADO(R$) DATA-BASE:" + (idxIrt != null ? idxIrt.getDatabaseContrato() : ""));
		sheet.addMergedRegion(new CellRangeAddress(idx, idx+1, 6, 6));
		
		cell = row.createCell(7);
		cell.setCellStyle(styleHead);
		cell.setCellValue("DIFERENÇA (R$)DATA-BASE:" + (idxPlp != null ? idxPlp.getDatabaseAtual() : ""));
		sheet.addMergedRegion(new CellRangeAddress(idx, idx+1, 7, 7));
		
		cell = row.createCell(8);
		cell.setCellStyle(styleHead);
		cell.setCellValue("VALOR  (R$) DATA-BASE:" + (idxPlp != null ? idxPlp.getDatabaseAtual() : ""));
		sheet.addMergedRegion(new CellRangeAddress(idx, idx+1, 8, 8));

		cell = row.createCell(9);
		cell.setCellStyle(styleHead);
		cell.setCellValue("DOCUMENTO");
		sheet.addMergedRegion(new CellRangeAddress(idx, idx+1, 9, 9));
		
		// Skips the second header row, so the first item lands in row index 9.
		idx += 2;
		for (PleitoBridgeVO itemBridge : bridges) {
			
			// Post-increment creates the row at idx and leaves idx pointing to the next free row.
			row = sheet.createRow(idx++);
			row.setHeightInPoints(25);
			
			cell = row.createCell(1);
			cell.setCellStyle(styleBase);
			cell.setCellValue(itemBridge.getReferenciaPleito());
			
			cell = row.createCell(2);
			cell.setCellStyle(styleBase);
			cell.setCellValue(itemBridge.getItemPer());
			
			cell = row.createCell(3);
			cell.setCellStyle(styleBase);
			// "I" prints INV and "C" prints COP; any other code leaves the cell blank, and calling
			// equals on the getter requires it to be non-null.
			if (itemBridge.getTipoCaracteristica().equals("I")) {
				cell.setCellValue("INV");
			}
			else if (itemBridge.getTipoCaracteristica().equals("C")) {
				cell.setCellValue("COP");
			}
			
			cell = row.createCell(4);
			cell.setCellStyle(styleBase);
			cell.setCellValue(itemBridge.getDescricao());
			
			cell = row.createCell(5);
			cell.setCellStyle(styleNumerico);
			if (itemBridge.getValAprovadoAtual() != null)
				cell.setCellValue(itemBridge.getValAprovadoAtual().doubleValue());
			
			cell = row.createCell(6);
			cell.setCellStyle(styleNumerico);
			if (itemBridge.getValAprovadoBridge() != null)
				cell.setCellValue(itemBridge.getValAprovadoBridge().doubleValue());
			
			cell = row.createCell(7);
			cell.setCellStyle(styleNumerico);
			if (itemBridge.getValDiferencaBridge() != null)
				cell.setCellValue(itemBridge.getValDiferencaBridge().doubleValue());
			
			cell = row.createCell(8);
			cell.setCellStyle(styleNumerico);
			if (itemBridge.getValAprovadoBridgeIRT() != null)
				cell.setCellValue(itemBridge.getValAprovadoBridgeIRT().doubleValue());
			
			cell = row.createCell(9);
			cell.setCellStyle(styleBase);
			cell.setCellValue(itemBridge.getDocumento());
		}
		
		// After the post-increment, idx equals the one-based number of the row just created, so
		// "B%d:E%d" uses idx without adding 1. Example: two items fill row indexes 9 and 10, and
		// the total goes into index 11. idx becomes 12, and the merge is "B12:E12", the same row.
		row = sheet.createRow(idx++);
		cell = row.createCell(1);
		cell.setCellStyle(styleFooterCentral);
		cell.setCellValue("Total Geral");
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:E%d", idx, idx)));
		
		// totals stay empty when no item contributed a value
		cell = row.createCell(5);
		cell.setCellStyle(styleFooterDireita);
		if (this.totalBridge.getValAprovadoAtual() != null)
			cell.setCellValue(this.totalBridge.getValAprovadoAtual().doubleValue());
		
		cell = row.createCell(6);
		cell.setCellStyle(styleFooterDireita);
		if (this.totalBridge.getValAprovadoBridge() != null)
			cell.setCellValue(this.totalBridge.getValAprovadoBridge().doubleValue());
		
		cell = row.createCell(7);
		cell.setCellStyle(styleFooterDireita);
		if (this.totalBridge.getValDiferencaBridge() != null)
			cell.setCellValue(this.totalBridge.getValDiferencaBridge().doubleValue());
		
		cell = row.createCell(8);
		cell.setCellStyle(styleFooterDireita);
		if (this.totalBridge.getValAprovadoBridgeIRT() != null)
			cell.setCellValue(this.totalBridge.getValAprovadoBridgeIRT().doubleValue());
		
		cell = row.createCell(9);
		cell.setCellStyle(styleFooterDireita);

		// Creates an empty spacer row; the variable is immediately reassigned to the next row.
		row = sheet.createRow(idx++);		
		row = sheet.createRow(idx++);
		cell = row.createCell(5);
		cell.setCellStyle(styleFooterLeft);
		cell.setCellValue("Área");
		
		cell = row.createCell(6);
		cell.setCellStyle(styleFooterRight);
		if (this.getSetor() != null)
			cell.setCellValue(this.getSetor());
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("G%d:I%d", idx, idx)));
		
		cell = row.createCell(9);
		cell.setCellStyle(stylePrenchBlack);

		row = sheet.createRow(idx++);
		cell = row.createCell(5);
		cell.setCellStyle(styleFooterLeft);
		cell.setCellValue("Data");
		
		cell = row.createCell(6);
		cell.setCellStyle(styleFooterRight);
		if (this.getDataRevisaoTarifa() != null)
			cell.setCellValue(this.getDataRevisaoTarifa());
		
		cell = row.createCell(7);
		cell.setCellStyle(styleFooterLeft);
		cell.setCellValue("Revisão");
		
		cell = row.createCell(8);
		cell.setCellStyle(styleFooterRight);
		// The Integer unboxes into setCellValue(double), so the revision number is stored as a
		// number rather than text.
		if (this.getNroRevisaoTarifa() != null)
			cell.setCellValue(this.getNroRevisaoTarifa());
		
		cell = row.createCell(9);
		cell.setCellStyle(stylePrenchBlack);
		
		row = sheet.createRow(idx++);
		cell = row.createCell(5);
		cell.setCellStyle(styleFooterLeft);
		cell.setCellValue("Responsável");
		
		cell = row.createCell(6);
		cell.setCellStyle(styleFooterRight);
		if (this.getResponsavel() != null)
			cell.setCellValue(this.getResponsavel());
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("G%d:I%d", idx, idx)));
		
		cell = row.createCell(9);
		cell.setCellStyle(stylePrenchBlack);
		
		row = sheet.createRow(idx++);
		// idx now points one past the last row created, and the page break is placed at that
		// index.
		sheet.setRowBreak(idx);

		// A write failure is only logged; the bytes written so far, possibly none, are still
		// returned, and exportXLS ignores an empty result.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		} finally {
			try {
				// Closed in finally, so the workbook is released even when writing fails.
				wb.close();
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
			}
		}
				
		return baos.toByteArray();
	}
	
	/**
	 * Export action: builds the bytes and, when there are any, replaces downloadFile with a named
	 * .xlsx stream; an empty result leaves the previous downloadFile in place. Returning null
	 * keeps JSF on the current view.
	 */
	public String exportXLS() {
		logger.debug("gerando exportação de reequilibrio");
		byte[] bytes = executeXLS();
		
		if (bytes != null && bytes.length > 0)  {
			logger.debug("Escrevendo response stream");
			// The supplier opens a new stream over the same array on each call, so the content can
			// be read more than once.
			downloadFile = DefaultStreamedContent.builder()
					.contentType("application/excel")
					.name("Reequilíbrios aprovados Agência BRIDGE.xlsx")
					.contentLength((long) bytes.length)
					.stream(() -> new ByteArrayInputStream(bytes))
					.build();
		}		
		return null;
	}
	
	/**
	 * Returns the company's logo file at "<repository path>/img/<logo name>", or null when the
	 * repository path is null or blank or the file does not exist.
	 */
	public File loadLogomarca(Integer idEmpresa) {
		String defPath = coreService.getRepoPath(idEmpresa);
		String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);

		if (defPath != null && !defPath.trim().equals("")) {
			File logoFile = new File(defPath + File.separator + "img" + File.separator + logomarca);
			logger.debug("Carregando logormarca, path=" + logoFile.getAbsolutePath());
			
			if (logoFile.exists()) return logoFile;
		}
		return null;
	}

	/**
	 * Loads the index records for the logged-in user's company, taken from coreMBean rather than
	 * from idEmpresa or empresaSelecao, so this list does not follow a company chosen on screen.
	 */
	public void handleSearchPlp() {
		logger.debug("Carregando anos PLP do sistema - Relatório BRIDGE");
		indicesPlps = coreService.findIndicesReajuste(null, coreMBean.getEmpresaUser().getId().getIdEmpresa());
	}	
}
