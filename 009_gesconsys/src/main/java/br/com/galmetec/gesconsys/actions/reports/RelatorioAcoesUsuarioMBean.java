/*
 * Backs a JSF page that reports users' audit events. initView builds the event-type labels, loads
 * the company list and sends users without the "Ações do Usuário" permission back to the main
 * page. search then loads the matching audit records, and exportXLS turns them into an .xlsx
 * download through executeXLS. handleSelectModulo refills the type choices whenever the chosen
 * module changes. All state lives in the bean's fields, so call order matters: tiposEventos must
 * be filled by initView before executeXLS labels each row, and the spreadsheet only holds data
 * rows after search has stored results.
 */
package br.com.galmetec.gesconsys.actions.reports;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.TipoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAuditoria;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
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
 * Registered as a Spring component under this name, the name the page uses to reach it, and
 * annotated with the Faces view scope; the filters, results and download below are kept on the
 * instance between the page's actions.
 */
@Component(value = "relatorioAcoesUsuarioMBean")
@ViewScoped
@SuppressWarnings("deprecation")
public class RelatorioAcoesUsuarioMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 7257023771611533447L;

	private Logger logger = LoggerFactory.getLogger(RelatorioAcoesUsuarioMBean.class);

	/**
	 * Supplies the current user's access permissions, the main-page path used for the redirect and
	 * the locale used to format dates in the export.
	 */
	@Autowired
	private CoreMBean coreMBean;
	/**
	 * Runs the audit query in search.
	 */
	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Loads the company list and single companies in initView, and the logo reference value in
	 * loadLogomarca.
	 */
	@Autowired
	private CoreService coreService;

	/**
	 * Company filter passed to the audit query; initView resets it to null each time the page
	 * starts, so no company is preselected.
	 */
	private Integer idEmpresa;

	/**
	 * Set by exportXLS only when the workbook has bytes; otherwise it keeps whatever it held
	 * before.
	 */
	private StreamedContent downloadFile;
	/**
	 * Results of the last search: null until a search succeeds, and left unchanged when the query
	 * throws. executeXLS writes one row per element.
	 */
	private List<UsuarioAuditoria> usuariosAuditorias;
	private List<Usuario> usuarios;
	/**
	 * User filters, passed to the audit query as they are, together with nomeUsuario.
	 */
	private Integer idUsuario;
	/**
	 * Free-text description filter passed to the audit query.
	 */
	private String desPesquisa;
	private String nomeUsuario;
	/**
	 * Event code filter; when it is null, search asks for business-rule audits instead of a single
	 * event type.
	 */
	private Integer tipo;
	/**
	 * Date range bounds passed to the query as given; this bean does not check their order.
	 */
	private Date dataInicial, dataFinal;
	/**
	 * Loaded by initView only when idEmpresa is non-null.
	 */
	private Empresa empresaFicha;
	private List<Empresa> empresas;
	/**
	 * Pairs built by fillTiposEventos with the event code as key and the label as value;
	 * getTipoEventosDesc searches it.
	 */
	private List<KeyValue> tiposEventos;
	/**
	 * One-letter module selector read by handleSelectModulo; the recognised values are S, P, C and
	 * D.
	 */
	private String modulo;
	/**
	 * Type choices for the selected module; unlike tiposEventos, each entry holds the label first
	 * and the code second.
	 */
	private List<KeyValue> tipos;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	public List<UsuarioAuditoria> getUsuariosAuditorias() {
		return usuariosAuditorias;
	}

	public void setUsuariosAuditorias(List<UsuarioAuditoria> usuariosAuditorias) {
		this.usuariosAuditorias = usuariosAuditorias;
	}

	public Integer getTipo() {
		return tipo;
	}

	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}

	public Date getDataInicial() {
		return dataInicial;
	}

	public void setDataInicial(Date dataInicial) {
		this.dataInicial = dataInicial;
	}

	public Date getDataFinal() {
		return dataFinal;
	}

	public void setDataFinal(Date dataFinal) {
		this.dataFinal = dataFinal;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public void setUsuarios(List<Usuario> usuarios) {
		this.usuarios = usuarios;
	}

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	public Empresa getEmpresaFicha() {
		return empresaFicha;
	}

	public void setEmpresaFicha(Empresa empresaFicha) {
		this.empresaFicha = empresaFicha;
	}

	public String getNomeUsuario() {
		return nomeUsuario;
	}

	public void setNomeUsuario(String nomeUsuario) {
		this.nomeUsuario = nomeUsuario;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	public String getModulo() {
		return modulo;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	public List<KeyValue> getTipos() {
		return tipos;
	}

	public void setTipos(List<KeyValue> tipos) {
		this.tipos = tipos;
	}

	/**
	 * Runs once after construction and only logs; the data loading happens in initView.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Instanciando relatorioAcoesUserMBean...");
	}

	/**
	 * Prepares the page. If the first company lookup throws, the error is shown and the method
	 * returns before the permission check.
	 */
	public void initView() {
		logger.debug("InitView relatorioAcoesUserMBean...");
		// Filled first so getTipoEventosDesc has its list even when the company lookup below
		// fails.
		fillTiposEventos();

		try {
			idEmpresa = null;
			empresas = this.coreService.findEmpresas(null, null);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando", bizExc);
			logger.error("EJBExc, initView", bizExc);
			return;
		}

		// The permission map is keyed by screen name; a user whose map lacks this entry is
		// redirected to the main page.
		if (!coreMBean.getPermissoesAcesso().containsKey("Ações do Usuário")) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				// Prefixes the context path so the target resolves inside the deployed
				// application; with context /app and main page /index.xhtml the browser goes to
				// /app/index.xhtml.
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				// A failed redirect is logged and shown as a page message; the method carries on
				// either way.
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
		}
		if (idEmpresa != null) {
			empresaFicha = this.coreService.getEmpresaById(idEmpresa);
		}
		// Errors in this lookup are shown and logged but do not stop the method, unlike the first
		// lookup.
		try {
			empresas = coreService.findEmpresas(null, null);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando", bizExc);
			logger.error("EJBExc, initView", bizExc);
		}

	}

	/**
	 * Queries audit records with all current filters and stores them in usuariosAuditorias for the
	 * table and the export. The kind argument depends on tipo. With tipo null it passes
	 * TipoAuditoria.REGRA_NEGOCIO and a null type. With tipo set to an event code it passes a null
	 * kind and that code. Exactly one of the two is non-null.
	 */
	public void search() {
		logger.debug("Executando busca relatório Cronograma...");
		try {

			usuariosAuditorias = this.segurancaService.findAuditoria(idEmpresa, desPesquisa, dataInicial, dataFinal,
					idUsuario, nomeUsuario, tipo == null ? TipoAuditoria.REGRA_NEGOCIO : null, tipo);

		} catch (BusinessException bizExc) {
			// On failure the previous results stay in place and the message goes to the page.
			logger.error("Erro relatório", bizExc);
			addErrorMessage(null, "Erro relatório", bizExc.getMessage());
		}

	}

	/**
	 * Action for the download button. It builds the workbook and wraps the bytes as PrimeFaces
	 * streamed content named with an .xlsx extension. Returning null keeps JSF on the current
	 * view.
	 */
	public String exportXLS() {
		logger.debug("gerando exportação de Cronograma PER");
		// Builds the workbook from the current search results; before a search it has no data rows.
		byte[] bytes = this.executeXLS();
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
			// The stream supplier opens a new ByteArrayInputStream over the same array each time
			// it is called. The content length is the array size, so a 4,096-byte workbook is sent
			// with length 4096.
			downloadFile = DefaultStreamedContent.builder().contentType("application/excel")
					.name("Relatório Ações Usuários.xlsx").contentLength((long) bytes.length)
					.stream(() -> new ByteArrayInputStream(bytes))
					.build();
		}

		return null;
	}

	/**
	 * Builds the report workbook in memory and returns its bytes. Rows 2 to 5 hold a title block,
	 * row 8 the column headers, and row 9 onward one row per audit record. It reads
	 * usuariosAuditorias and tiposEventos, so initView must have run first for the type labels.
	 */
	public byte[] executeXLS() {
		// Streaming workbook that keeps only the latest 100 rows in memory and flushes older ones
		// out. Rows already flushed cannot be revisited, and the strictly top-to-bottom row
		// creation below keeps to that.
		Workbook wb = new SXSSFWorkbook(100);
		Sheet sheet = wb.createSheet("Relatório Ações Usúario");
		IndexedColorMap idxColor;
		Row row;
		Cell cell;
		int idx;
		// Gridlines are off on screen and in print so only the styled borders show.
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		idxColor = new DefaultIndexedColorMap();

		// Automatic page breaks are off; a manual row break is added after the data rows instead.
		sheet.setAutobreaks(false);

		// Fonts and styles are created once and shared by every cell. A workbook caps how many
		// distinct styles it may hold, so creating them inside the row loop would run into that
		// cap on large results.
		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");

		Font fontBigHeader = wb.createFont();
		fontBigHeader.setFontHeightInPoints((short) 18);
		fontBigHeader.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
		fontBigHeader.setFontName("Calibri");

		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 8);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

		Font fontBig = wb.createFont();
		fontBig.setFontHeightInPoints((short) 18);
		fontBig.setFontName("Calibri");

		Font fontRevisao = wb.createFont();
		fontRevisao.setFontHeightInPoints((short) 13);
		fontRevisao.setFontName("Calibri");

		Font smallFont = wb.createFont();
		smallFont.setFontHeightInPoints((short) 8);
		smallFont.setItalic(true);

		Font small2Font = wb.createFont();
		small2Font.setFontHeightInPoints((short) 9);

		// Style for the "Controle" box: large, centred, wrapped text with grey borders on left,
		// right and top. The bottom is left open because the box continues into the two rows
		// below.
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

		CellStyle styleBorderCinza = wb.createCellStyle();
		styleBorderCinza.setBorderBottom(BorderStyle.THIN);
		styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderLeft(BorderStyle.THIN);
		styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderRight(BorderStyle.THIN);
		styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderTop(BorderStyle.THIN);
		styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		// Column header style: bold 8-point centred text on a light grey fill with black borders.
		CellStyle styleHead = wb.createCellStyle();
		styleHead.setBorderBottom(BorderStyle.THIN);
		styleHead.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleHead.setBorderLeft(BorderStyle.THIN);
		styleHead.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleHead.setBorderRight(BorderStyle.THIN);
		styleHead.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleHead.setBorderTop(BorderStyle.THIN);
		styleHead.setTopBorderColor(IndexedColors.BLACK.getIndex());
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);

		styleHead.setWrapText(true);
		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		// Large grey title style for the merged B2:D4 block.
		CellStyle styleCabecalho = wb.createCellStyle();
		styleCabecalho.setFont(fontBigHeader);
		styleCabecalho.setBorderBottom(BorderStyle.THIN);
		styleCabecalho.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleCabecalho.setBorderLeft(BorderStyle.THIN);
		styleCabecalho.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleCabecalho.setBorderRight(BorderStyle.THIN);
		styleCabecalho.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleCabecalho.setBorderTop(BorderStyle.THIN);
		styleCabecalho.setTopBorderColor(IndexedColors.BLACK.getIndex());
		styleCabecalho.setAlignment(HorizontalAlignment.CENTER);
		styleCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);

		styleCabecalho.setWrapText(true);

		// Single-edge border styles that draw one side of a box on cells next to a merged area.
		CellStyle stylePrenchEsqGrey = wb.createCellStyle();
		stylePrenchEsqGrey.setBorderLeft(BorderStyle.THIN);
		stylePrenchEsqGrey.setLeftBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle stylePrenchTopGrey = wb.createCellStyle();
		stylePrenchTopGrey.setBorderTop(BorderStyle.THIN);
		stylePrenchTopGrey.setTopBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle stylePrenchDirGrey = wb.createCellStyle();
		stylePrenchDirGrey.setBorderRight(BorderStyle.THIN);
		stylePrenchDirGrey.setRightBorderColor(IndexedColors.BLACK.getIndex());

		// Shared format registry; getFormat returns the index for a pattern and adds the pattern
		// the first time it is seen.
		DataFormat formatter = wb.createDataFormat();

		CellStyle styleNumerico = wb.createCellStyle();
		styleNumerico.setFont(fontBase);
		styleNumerico.setBorderBottom(BorderStyle.THIN);
		styleNumerico.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleNumerico.setBorderLeft(BorderStyle.THIN);
		styleNumerico.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleNumerico.setBorderRight(BorderStyle.THIN);
		styleNumerico.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleNumerico.setBorderTop(BorderStyle.THIN);
		styleNumerico.setTopBorderColor(IndexedColors.BLACK.getIndex());
		styleNumerico.setAlignment(HorizontalAlignment.RIGHT);
		// Two decimals with thousands grouping; 1234.5 displays as 1,234.50 in an English locale.
		styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));

		// Style for every data cell: centred, wrapped inside the fixed 25-point row height set in
		// the loop, and boxed in thin black borders.
		CellStyle styleBase = wb.createCellStyle();
		styleBase.setFont(fontBase);
		styleBase.setAlignment(HorizontalAlignment.CENTER);

		styleBase.setWrapText(true);

		styleBase.setVerticalAlignment(VerticalAlignment.CENTER);
		styleBase.setBorderBottom(BorderStyle.THIN);
		styleBase.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleBase.setBorderLeft(BorderStyle.THIN);
		styleBase.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleBase.setBorderRight(BorderStyle.THIN);
		styleBase.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleBase.setBorderTop(BorderStyle.THIN);
		styleBase.setTopBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle styleRevisao = wb.createCellStyle();
		styleRevisao.setFont(fontRevisao);
		styleRevisao.setAlignment(HorizontalAlignment.CENTER);
		styleRevisao.setVerticalAlignment(VerticalAlignment.CENTER);
		styleRevisao.setWrapText(true);
		styleRevisao.setBorderLeft(BorderStyle.THIN);
		styleRevisao.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleRevisao.setBorderRight(BorderStyle.THIN);
		styleRevisao.setRightBorderColor(IndexedColors.BLACK.getIndex());

		// Same as styleRevisao plus a bottom border, which closes the Controle box under the
		// "Relatório 009" cell.
		CellStyle styleRelatorio = wb.createCellStyle();
		styleRelatorio.setFont(fontRevisao);
		styleRelatorio.setAlignment(HorizontalAlignment.CENTER);
		styleRelatorio.setVerticalAlignment(VerticalAlignment.CENTER);
		styleRelatorio.setWrapText(true);
		styleRelatorio.setBorderLeft(BorderStyle.THIN);
		styleRelatorio.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleRelatorio.setBorderRight(BorderStyle.THIN);
		styleRelatorio.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleRelatorio.setBorderBottom(BorderStyle.THIN);
		styleRelatorio.setBottomBorderColor(IndexedColors.BLACK.getIndex());

		// Grey-filled styles with grey borders: one centred, and one right-aligned with the
		// two-decimal format.
		CellStyle styleFooterCentral = wb.createCellStyle();
		styleFooterCentral.setFont(fontBase);
		styleFooterCentral.setAlignment(HorizontalAlignment.CENTER);
		((XSSFCellStyle) styleFooterCentral).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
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
		((XSSFCellStyle) styleFooterDireita).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
		styleFooterDireita.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterDireita.setBorderBottom(BorderStyle.THIN);
		styleFooterDireita.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderLeft(BorderStyle.THIN);
		styleFooterDireita.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderRight(BorderStyle.THIN);
		styleFooterDireita.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderTop(BorderStyle.THIN);
		styleFooterDireita.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		// Two light grey styles that split one bordered box. The left style has no right edge and
		// the right style has no left edge, so placed side by side they read as one cell.
		CellStyle styleFooterLeft = wb.createCellStyle();
		styleFooterLeft.setFont(smallFont);
		styleFooterLeft.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle) styleFooterLeft).setFillForegroundColor(new XSSFColor(new Color(190, 190, 190), idxColor));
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
		((XSSFCellStyle) styleFooterRight).setFillForegroundColor(new XSSFColor(new Color(190, 190, 190), idxColor));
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

		// Widths are in 1/256 of a character. 400 is about 1.5 characters, so columns A and AJ are
		// thin margins, and 6000 gives column B about 23 characters.
		sheet.setColumnWidth(0, 400);
		sheet.setColumnWidth(35, 400);

		sheet.setColumnWidth(1, 6000);
		// Column C is the widest, about 39 characters, and holds the description.
		sheet.setColumnWidth(2, 10000);
		sheet.setColumnWidth(3, 8000);
		sheet.setColumnWidth(4, 8000);
		sheet.setColumnWidth(5, 8000);

		// Row 1 is a short 8-point spacer above the title block.
		row = sheet.createRow(0);
		row.setHeightInPoints(8);

		row = sheet.createRow(1);
		row.setHeightInPoints(24);

		cell = row.createCell(1);

		cell.setCellValue("Relatório 009 - Ações Usuários");
		cell.setCellStyle(styleCabecalho);
		// String.format builds the A1-style range, here B2:D4, which merges rows 2 to 4 across
		// columns B to D into one title cell.
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:D%d", 2, 4)));

		cell = row.createCell(4);
		cell.setCellValue("Controle");
		cell.setCellStyle(styleControle);
		// "Controle" fills E2:F2. The next two rows merge E3:F3 and E4:F4, stacking three merged
		// cells into one bordered box.
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("E%d:F%d", 2, 2)));

		// A left border on G2 draws the right edge of the box's first row.
		cell = row.createCell(6);
		cell.setCellStyle(stylePrenchEsqGrey);

		row = sheet.createRow(2);

		cell = row.createCell(4);
		cell.setCellValue("");
		// A left border on E3 continues the box's left edge through the middle row.
		cell.setCellStyle(stylePrenchEsqGrey);
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("E%d:F%d", 3, 3)));

		cell = row.createCell(5);
		// Right borders on F3, and on F4 below, continue the box's right edge beneath the Controle
		// row.
		cell.setCellStyle(stylePrenchDirGrey);

		row = sheet.createRow(3);

		cell = row.createCell(4);
		cell.setCellValue("Relatório 009");
		cell.setCellStyle(styleRelatorio);
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("E%d:F%d", 4, 4)));

		cell = row.createCell(5);
		cell.setCellStyle(stylePrenchDirGrey);

		row = sheet.createRow(4);

		cell = row.createCell(1);
		cell.setCellValue("");
		cell.setCellStyle(stylePrenchTopGrey);
		// A top border on the merged B5:D5 closes the bottom of the title block.
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:D%d", 5, 5)));

		// Rows 6 and 7 are never created, which leaves a blank gap above the header in row 8.
		idx = 7;
		row = sheet.createRow(idx);
		// cabeçalho

		cell = row.createCell(1);
		cell.setCellValue("Data");
		cell.setCellStyle(styleHead);

		cell = row.createCell(2);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Descrição");

		cell = row.createCell(3);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Usuário");

		cell = row.createCell(4);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Ip de Acesso");

		cell = row.createCell(5);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Tipo");

		// Data rows start right below the header; after the loop idx points one past the last data
		// row.
		idx = 8;

		// Uses the user's locale from coreMBean; the pattern gives day, month, two-digit year,
		// hour and minute.
		DateTimeFormatter dataFormatada = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm", coreMBean.getLocale());
		// Before any search the list is null and no data rows are written. Each item also
		// needs a non-null user for the name column.
		for (UsuarioAuditoria itemAuditoria : this.usuariosAuditorias != null ? this.usuariosAuditorias
				: new ArrayList<UsuarioAuditoria>()) {
			// Post-increment writes this row at idx and then moves idx on, so after n records idx
			// is 8 + n.
			row = sheet.createRow(idx++);
			row.setHeightInPoints(25);
			cell = row.createCell(1);
			cell.setCellStyle(styleBase);

			// The formatter needs a temporal value with both date and time fields.
			cell.setCellValue(dataFormatada.format(itemAuditoria.getDatHorAuditoria()));

			cell = row.createCell(2);
			cell.setCellStyle(styleBase);
			cell.setCellValue(itemAuditoria.getDescricao());

			cell = row.createCell(3);
			cell.setCellStyle(styleBase);
			cell.setCellValue(itemAuditoria.getUsuario().getNome());

			cell = row.createCell(4);
			cell.setCellStyle(styleBase);
			cell.setCellValue(itemAuditoria.getIpAcesso());

			cell = row.createCell(5);
			cell.setCellStyle(styleBase);
			// Turns the stored event code into its label through tiposEventos; a code not in that
			// list prints as the number itself.
			cell.setCellValue(getTipoEventosDesc(itemAuditoria.getTipo()));

		}

		// Manual page break after row index idx, one row past the data; with 3 records idx is 11.
		sheet.setRowBreak(idx + 0);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {

			wb.write(baos);
			baos.flush();
			// close runs only when writing succeeded.
			wb.close();

		} catch (IOException ioExc) {
			// On failure the error is only logged, and the caller gets whatever bytes were
			// written, possibly none; exportXLS then skips the download when there are none.
			logger.error("IOExc", ioExc);
		}

		return baos.toByteArray();
	}

	/**
	 * Resolves the company's logo file as resourcePath/img/name, where the name is the company's
	 * logo reference value. For example, resourcePath /srv/res and name logo.png give
	 * /srv/res/img/logo.png on Unix. Returns null when resourcePath is null or blank, or when no
	 * file exists there.
	 */
	public File loadLogomarca(Integer idEmpresa, String resourcePath) {
		// The reference value is cast to String and fetched before the path check, so the lookup
		// happens even when resourcePath is blank.
		String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);
		if (resourcePath != null && !resourcePath.trim().equals("")) {
			File logoFile = new File(resourcePath + File.separator + "img" + File.separator + logomarca);
			logger.debug("Carregando logormarca, path=" + logoFile.getAbsolutePath());
			if (logoFile.exists()) {
				return logoFile;
			}

		}
		return null;
	}

	public List<KeyValue> getTiposEventos() {
		return tiposEventos;
	}

	/**
	 * Rebuilds the code-to-label list from scratch on each call, so repeated initView calls do not
	 * duplicate entries. getTipoEventosDesc matches in list order, so if a code appeared twice the
	 * first label would win.
	 */
	public void fillTiposEventos() {
		tiposEventos = new ArrayList<>();

		tiposEventos.add(new KeyValue(TipoEventoAuditoria.EVENTO_LOGIN.getCode(), "Login"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.EVENTO_LOGOUT.getCode(), "Logout"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.EVENTO_REGRA_NEGOCIO.getCode(), "Regra negócio"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.PLEITO_INCLUIR.getCode(), "Pleito - Incluir Pleito"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.PLEITO_MODIFICAR.getCode(), "Pleito - Modificar"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.PLEITO_REMOVER.getCode(), "Pleito - Remover Pleito"));
		tiposEventos.add(
				new KeyValue(TipoEventoAuditoria.PLEITO_BRIDGE_ATUALIZAR.getCode(), "Pleito Bridge - Atualizar"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.PLEITO_VALOR_APROVADO_INCLUIR.getCode(),
				"Incluir Valor aprovado Pleito - Incluir"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.PLEITO_VALOR_APROVADO_MODIFICAR.getCode(),
				"Valor aprovado Pleito - Modificar"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.HISTORICO_INCLUIR.getCode(), "Histórico - Incluir"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.HISTORICO_MODIFICAR.getCode(), "Histórico - Modificar"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.HISTORICO_REMOVER.getCode(), "Histórico - Remover"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.ARQUIVO_INCLUIR.getCode(), "Anexo - Incluir"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.ARQUIVO_MODIFICAR.getCode(), "Anexo - Modificar"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(), "Anexo - Remover"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.CARACTERISTICA_INCLUIR.getCode(), "Característica - Incluir"));
		tiposEventos.add(
				new KeyValue(TipoEventoAuditoria.CARACTERISTICA_MODIFICAR.getCode(), "Característica - Modificar"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.CARACTERISTICA_REMOVER.getCode(), "Característica - Remover"));
		tiposEventos.add(
				new KeyValue(TipoEventoAuditoria.CORRESPONDENCIA_REMOVER.getCode(), "Correspondências - Remover"));
		tiposEventos.add(new KeyValue(TipoEventoAuditoria.CORRESPONDENCIA_CRIAR.getCode(), "Correspondências - Criar"));
		tiposEventos
				.add(new KeyValue(TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode(), "Correspondências - Alterar"));
		tiposEventos
				.add(new KeyValue(TipoEventoAuditoria.CORRESPONDENCIA_APROVAR.getCode(), "Correspondências - Aprovar"));
		tiposEventos
				.add(new KeyValue(TipoEventoAuditoria.CORRESPONDENCIA_REPROVAR.getCode(), "Correspondências - Reprovar"));
		tiposEventos.add(
				new KeyValue(TipoEventoAuditoria.CORRESPONDENCIA_PROTOCOLAR.getCode(), "Correspondências - Protocolar"));
		tiposEventos
				.add(new KeyValue(TipoEventoAuditoria.CORRESPONDENCIA_ENCERRAR.getCode(), "Correspondências - Encerrar"));
		tiposEventos
				.add(new KeyValue(TipoEventoAuditoria.CORRESPONDENCIA_REABRIR.getCode(), "Correspondências - Reabrir"));
		tiposEventos
				.add(new KeyValue(TipoEventoAuditoria.CORRESPONDENCIA_REVISAR.getCode(), "Correspondências - Revisar"));

	}

	/**
	 * Linear search of tiposEventos for the entry whose key equals code; each key is cast to
	 * Integer, as fillTiposEventos stores them. The login event code returns "Login", and a code
	 * with no entry returns its decimal text, so 99 gives "99". Needs fillTiposEventos to have
	 * run; a null code matches nothing and then throws NullPointerException.
	 */
	public String getTipoEventosDesc(Integer code) {
		for (KeyValue keyVal : tiposEventos) {
			if (((Integer) keyVal.getKey()).equals(code)) {
				return keyVal.getValue();
			}
		}
		return code.toString();
	}

	/**
	 * Rebuilds tipos for the value in modulo: S for Segurança, P for Pleito, C for Correspondencia
	 * and D for the DEMANDA codes. Any other value leaves the list empty. modulo must be non-null
	 * because equals is called on it.
	 */
	public void handleSelectModulo() {
		logger.debug("HandleSelectModulo...");

		tipos = new ArrayList<>();

		if (modulo.equals("S")) { // Segurança
			// Here KeyValue takes the label first and the code second, the reverse of
			// fillTiposEventos.
			tipos.add(new KeyValue("Login", TipoEventoAuditoria.EVENTO_LOGIN.getCode()));
			tipos.add(new KeyValue("Login Inválido", TipoEventoAuditoria.EVENTO_LOGIN_INVALIDO.getCode()));
			tipos.add(new KeyValue("Processo", TipoEventoAuditoria.EVENTO_PROCESSO_SYS.getCode()));
			tipos.add(new KeyValue("Script Externo", TipoEventoAuditoria.EVENTO_SCRIPT_EXTERNO.getCode()));
		}
		if (modulo.equals("P")) { // Pleito

			tipos.add(new KeyValue("Inclusão", TipoEventoAuditoria.PLEITO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Modificação", TipoEventoAuditoria.PLEITO_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Exclusão", TipoEventoAuditoria.PLEITO_REMOVER.getCode()));
			tipos.add(new KeyValue("Anexo - Inclusão", TipoEventoAuditoria.ARQUIVO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Anexo - Modificação", TipoEventoAuditoria.ARQUIVO_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Anexo - Exclusão", TipoEventoAuditoria.ARQUIVO_REMOVER.getCode()));
			tipos.add(new KeyValue("Bridge - Modificação", TipoEventoAuditoria.PLEITO_BRIDGE_ATUALIZAR.getCode()));
			// These three entries use the literal codes 22, 23 and 24 instead of
			// TipoEventoAuditoria constants, so a change to the constants does not reach them.
			tipos.add(new KeyValue("Característica - Inclusão", 22));
			tipos.add(new KeyValue("Característica - Modificação", 23));
			tipos.add(new KeyValue("Característica - Exclusão", 24));
			tipos.add(new KeyValue("Histórico - Inclusão", TipoEventoAuditoria.HISTORICO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Histórico - Modificação", TipoEventoAuditoria.HISTORICO_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Histórico - Exclusão", TipoEventoAuditoria.HISTORICO_REMOVER.getCode()));
			tipos.add(new KeyValue("Valor Aprovado - Inclusão", TipoEventoAuditoria.PLEITO_VALOR_APROVADO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Valor Aprovado - Modificação", TipoEventoAuditoria.PLEITO_VALOR_APROVADO_MODIFICAR.getCode()));

		}

		if (modulo.equals("C")) { // Correspondencia
			tipos.add(new KeyValue("Inclusão", TipoEventoAuditoria.CORRESPONDENCIA_CRIAR.getCode()));
			tipos.add(new KeyValue("Modificação", TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Exclusão", TipoEventoAuditoria.CORRESPONDENCIA_REMOVER.getCode()));
			tipos.add(new KeyValue("Aprovação", TipoEventoAuditoria.CORRESPONDENCIA_APROVAR.getCode()));
			tipos.add(new KeyValue("Reprovação", TipoEventoAuditoria.CORRESPONDENCIA_REPROVAR.getCode()));
			tipos.add(new KeyValue("Protocolo", TipoEventoAuditoria.CORRESPONDENCIA_PROTOCOLAR.getCode()));
			tipos.add(new KeyValue("Encerramento", TipoEventoAuditoria.CORRESPONDENCIA_ENCERRAR.getCode()));
			tipos.add(new KeyValue("Reabertura", TipoEventoAuditoria.CORRESPONDENCIA_REABRIR.getCode()));
			tipos.add(new KeyValue("Revisão", TipoEventoAuditoria.CORRESPONDENCIA_REVISAR.getCode()));
		}

		// D has no inline label; all its codes come from the DEMANDA constants.
		if (modulo.equals("D")) {
			tipos.add(new KeyValue("Inclusão", TipoEventoAuditoria.DEMANDA_INCLUIR.getCode()));
			tipos.add(new KeyValue("Modificação", TipoEventoAuditoria.DEMANDA_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Exclusão", TipoEventoAuditoria.DEMANDA_REMOVER.getCode()));
			tipos.add(new KeyValue("Histórico - Inclusão", TipoEventoAuditoria.DEMANDA_HISTORICO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Histórico - Inclusão de Anexo", TipoEventoAuditoria.DEMANDA_HISTORICO_INCLUSAO_ANEXO.getCode()));
			tipos.add(new KeyValue("Histórico - Modificação", TipoEventoAuditoria.DEMANDA_HISTORICO_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Histórico - Exclusão", TipoEventoAuditoria.DEMANDA_HISTORICO_REMOVER.getCode()));

		}

	}

}
