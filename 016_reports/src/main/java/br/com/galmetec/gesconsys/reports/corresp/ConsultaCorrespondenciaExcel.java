package br.com.galmetec.gesconsys.reports.corresp;

import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * BO de exportação para Excel das correspondências.
 *
 */
@Component
// The preferences and screen config of an export are kept in fields, so each export gets its own instance.
@Scope("prototype")
public class ConsultaCorrespondenciaExcel {

	private Logger logger = LoggerFactory.getLogger(ConsultaCorrespondenciaExcel.class);
	
	/**
	 * Serviço do GED usado para obter os arquivos de fonte do PDF.
	 */
	@Autowired 
	private GedService gedService;
	
	/**
	 * Construtor default
	 */
	public ConsultaCorrespondenciaExcel() {
	}
	
	/**
	 * Construtor com o serviço de correspondências
	 * @param correspondenciaService
	 */
	public ConsultaCorrespondenciaExcel(CorrespondenciaService correspondenciaService) {
		// The container injects correspondenciaService into a bean built through the default
		// constructor. internalExecuteXLS needs it whenever the list is non-empty, and
		// getPrazoEncerramento needs it whenever a conclusion date exists.
		this.correspondenciaService = correspondenciaService;
	}
	
	// Acesso a EJB Correspondências
	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	// Conjunto de preferencias utilizadas nas diferentes listas da consulta de correspondências
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap; 
	private List<DicionarioPropertyVO> prefsAndamento; //Coluna para as pendentes
	private List<DicionarioPropertyVO> prefsEncerrado; //Colunas para a concluídas
	private List<DicionarioPropertyVO> prefsLista; // Colunas para a lista alternativa
	
	/**
	 * Flag que indica se os campos de prazo fatal (dias úteis) devem ser exibidos.
	 */
	private boolean prazoFatalVisivel = true;
	
	/** Conjunto de colunas que representam prazo fatal (dias úteis). */
	private static final Set<String> COLUNAS_PRAZO_FATAL = Set.of(
			"prazoOficio", "datFinalProtocolo", "datPrazoExterno", "prazo");
	
	/**
	 * Configura se os campos de prazo fatal devem ser exibidos na geração do Excel.
	 * @param prazoFatalVisivel true para exibir, false para ocultar
	 */
	public void setPrazoFatalVisivel(boolean prazoFatalVisivel) {
		// The flag stays on this instance and affects every later export until it is changed
		// again. The default is true.
		this.prazoFatalVisivel = prazoFatalVisivel;
	}
	
	/**
	 * Cria o conteúdo da planilha XLS consolidando a lista de correspondências,
	 * a lista de preferencias (aba visível na visualização da tela) e layouts gerais
	 * @param correspondencias - Lista de correspondências
	 * @param prefLista - Lista de preferencias de exibição (lista alternativa)
	 * @param configTela - Configurações de interface da tela
	 * @param webAppCtx - Contexto da aplicação web usado nos links
	 * @return Stream de bytes da planilha XLS
	 */
	public byte[] executeXLS(List<Correspondencia> correspondencias, List<DicionarioPropertyVO> prefLista, Map<String, ConfiguracaoInterfaceVO> configTela, String webAppCtx) {
		logger.debug("Iniciando exportação Excel correspondências - Lista");
		// Atualiza a lista e preferencias com a version ativa na tela
		this.configTelaMap = configTela;
		// This overload sets only the list preferences. prefsAndamento and prefsEncerrado keep
		// whatever values this instance held from an earlier call. Type "L" makes the first sheet
		// follow prefsLista.
		this.prefsLista = prefLista;	
		// Cria planilha e popula
		Workbook wb = this.internalExecuteXLS(correspondencias, "L", webAppCtx);
		// Salva a planilha no stream de saída
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (wb) {
            // The workbook is written, then closed. If writing throws, the error is logged and
            // null is returned.
            wb.write(baos);
            baos.flush();
        } 
        catch (IOException ioExc) {
        	logger.error("IOExc", ioExc);
        	return null;
        }
        return baos.toByteArray();		
	}
	
	/**
	 * Cria o conteúdo da planilha XLS consolidando a lista de correspondências,
	 * a lista de preferencias (aba visível na visualização da tela) e layouts gerais
	 * @param correspondencias - Lista de correspondências
	 * @param prefAndamento - Lista de preferencias de exibição (aba em andamento)
	 * @param prefEncerrado - Lista de preferencias de exibição (aba encerrado)
	 * @param configTela - Configurações de interface da tela
	 * @param webAppCtx - Contexto da aplicação web usado nos links
	 * @return Stream de bytes da planilha XLS
	 */
	public byte[] executeXLS(List<Correspondencia> correspondencias, List<DicionarioPropertyVO> prefAndamento, List<DicionarioPropertyVO> prefEncerrado, Map<String, ConfiguracaoInterfaceVO> configTela, String webAppCtx) {
		logger.debug("Iniciando exportação Excel correspondências - Padrão");		
		// Atualiza a lista e preferencias com a version ativa na tela
		this.configTelaMap = configTela;	
		// Type "A" makes the first sheet follow prefsAndamento. prefsLista keeps whatever this
		// instance held before.
		this.prefsAndamento = prefAndamento;
		this.prefsEncerrado = prefEncerrado;
		// Cria planilha e popula
		Workbook wb = this.internalExecuteXLS(correspondencias, "A", webAppCtx);
		// Salva a planilha no stream de saída
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (wb) {
            // Same order and failure handling as the list overload: write, flush, close, and on
            // IOException a log entry and null.
            wb.write(baos);
            baos.flush();
        } 
        catch (IOException ioExc) {
        	logger.error("IOExc", ioExc);
        	return null;
        }
        return baos.toByteArray();		
	}	
	
	/**
	 * Método utilizado para criar uma planilha XLS em memória a partir de uma 
	 * lista de correspondências.
	 * 
	 * @param correspondencias - Lista de correspondências
	 * @param tipoLista - Tipo da lista de preferencias da primeira aba (A) Pendentes / (L) Lista
	 * @param webAppCtx - Contexto da aplicação web usado nos links (pode ser nulo)
	 * @return - Workbook (interface da API POIM) para gravação em arquivo 
	 */
	private Workbook internalExecuteXLS(List<Correspondencia> correspondencias, String tipoLista, String webAppCtx) {
		// Buscando data de inserção da minuta conforme a lista de correspondências informada
		Map<String, LocalDateTime> mapDataInsercaoMinuta = new HashMap<>();
		// Buscando correspondências que possuem minutas ativas conforme a lista informada
		Set<String> chavesComMinutaAtiva = new HashSet<>();

		// For a null or empty list the service is not called, and the empty map and set leave
		// every draft-date cell blank.
		if (correspondencias != null && !correspondencias.isEmpty()) {
			List<CorrespondenciaPK> chavesCorrespondencia = new ArrayList<CorrespondenciaPK>();
			for (Correspondencia corresp : correspondencias) {
				// The ids are gathered in list order so both lookups load in one batch each,
				// instead of one call per row.
				chavesCorrespondencia.add(corresp.getId());
			}
			mapDataInsercaoMinuta = this.correspondenciaService.findDatasInsercaoMinuta(
				chavesCorrespondencia
			);
			chavesComMinutaAtiva = this.correspondenciaService.findChavesComMinutaAtiva(
				chavesCorrespondencia
			);
		}
		// Inicializa o workbook e helper para os hyperlinks. Without a web context (the PDF
		// export) every row is kept in memory, because the PDF export reads all rows back.
		Workbook wb = new SXSSFWorkbook(webAppCtx == null ? -1 : 100);
		CreationHelper helper = wb.getCreationHelper();
		// Encoder para gerar o link fwId para exibir a correspondência no browser
		EncodeDecodeURL encoder = new EncodeDecodeURL();
		// Inicializa a paleta de cores XML
		IndexedColorMap idxColor = new DefaultIndexedColorMap();
		// Estilo para texto
		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");
		// Estilo para texto
		Font fontRevisao = wb.createFont();
		fontRevisao.setFontHeightInPoints((short) 13);
		fontRevisao.setFontName("Calibri");
		// Estilo para título
		Font fontRelatorio = wb.createFont();
		fontRelatorio.setFontHeightInPoints((short) 16);
		fontRelatorio.setFontName("Calibri");
		fontRelatorio.setBold(true);
		// Estilo para header
		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 8);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);
		fontHeader.setColor(IndexedColors.WHITE.getIndex());
		// Estilo para header (apenas para a área de informações gerais)
		Font fontTitle = wb.createFont();
		fontTitle.setFontHeightInPoints((short) 18); // Fonte maior
		fontTitle.setFontName("Calibri");
		// Estilo para header (apenas para a área de informações gerais)
		Font fontBigHeader = wb.createFont();
		fontBigHeader.setFontHeightInPoints((short) 18); // Fonte maior
		fontBigHeader.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
		fontBigHeader.setFontName("Calibri");
		// Estilo para header (apenas para a área de informações gerais)
		Font fontBig = wb.createFont();
		fontBig.setFontHeightInPoints((short) 18); // Fonte maior
		fontBig.setFontName("Calibri");
		// Estilo para header (apenas para a área de informações gerais)
		Font fontSub = wb.createFont();
		fontSub.setFontHeightInPoints((short) 11); 
		fontSub.setFontName("Calibri");
		fontSub.setBold(true);		
		// Estilo para header (apenas para a área de informações gerais)
		Font fontQtde = wb.createFont();
		fontQtde.setFontHeightInPoints((short) 11); 
		fontQtde.setFontName("Calibri");
		// Estilo de borda preta
		CellStyle styleBorder = wb.createCellStyle();
		styleBorder.setBorderBottom(BorderStyle.THIN);
		styleBorder.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderLeft(BorderStyle.THIN);
		styleBorder.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderRight(BorderStyle.THIN);
		styleBorder.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderTop(BorderStyle.THIN);
		styleBorder.setTopBorderColor(IndexedColors.BLACK.getIndex());
		// Formatação de borda para o cabeçalho do relatório (cinza)
		CellStyle styleBorderCinza = wb.createCellStyle();
		styleBorderCinza.setBorderBottom(BorderStyle.THIN);
		styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderLeft(BorderStyle.THIN);
		styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderRight(BorderStyle.THIN);
		styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderTop(BorderStyle.THIN);
		styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		// Crio estilo padrão de coluna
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
		// Estilo para links (sublinhado azul)
		Font fontLink = wb.createFont();
		fontLink.setFontHeightInPoints((short) 11);
		fontLink.setFontName("Calibri");
		fontLink.setUnderline(Font.U_SINGLE);
		fontLink.setColor(IndexedColors.BLUE.getIndex());
		CellStyle styleLink = wb.createCellStyle();
		// The link style copies the base borders, alignment and wrapping and replaces only the
		// font.
		styleLink.cloneStyleFrom(styleBase);
		styleLink.setFont(fontLink);
		// Formatos de célula do Excel
		DataFormat formatter = wb.createDataFormat();
		// Estilo para valores numéricos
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
		// Alinha os números a direita e adiciona separador de milhar e 2 casas decimais
		styleNumerico.setAlignment(HorizontalAlignment.RIGHT);
		// "##,##0.00" groups thousands and keeps two decimals. Example: 1234.5 shows as 1,234.50
		// where comma grouping is used.
		styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));
		// Define o fundo azul com letra branca para o cabeçalho
		CellStyle styleHead = wb.createCellStyle();
		// The header clones the grey borders, then adds a solid RGB 68,114,196 fill with white
		// bold 8 pt text.
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle)styleHead).setFillForegroundColor(new XSSFColor(new java.awt.Color(68, 114, 196), idxColor));
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		// Formatação para o cabeçalho do relatório (fonte grande cinza, bloco de informações gerais)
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
		// Estilo para coluna de controle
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
		
		/**
		 * Criando estilos de formatacao para Bloco de informações gerais do relatório
		 */
		// Estilo para subcabeçalho
		CellStyle styleSubCabecalho = wb.createCellStyle();
		styleSubCabecalho.setFont(fontSub);
		styleSubCabecalho.setAlignment(HorizontalAlignment.CENTER);
		styleSubCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
		styleSubCabecalho.setWrapText(true);
		// Estilo para revisão
		CellStyle styleRevisao = wb.createCellStyle();
		styleRevisao.setFont(fontRevisao);
		styleRevisao.setAlignment(HorizontalAlignment.CENTER);
		styleRevisao.setVerticalAlignment(VerticalAlignment.CENTER);
		styleRevisao.setWrapText(true);
		styleRevisao.setBorderLeft(BorderStyle.THIN);
		styleRevisao.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleRevisao.setBorderRight(BorderStyle.THIN);
		styleRevisao.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		// Estilo para relatório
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
		// Estilo para rodapé central (Data de emissão)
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
		// Estilo para rodapé a direita (Quantidade/custos totais)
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
		// Cria fonte pequena para campos de título na área de sumário excel da correspondência
		Font smallFont = wb.createFont();
		smallFont.setFontHeightInPoints((short) 8);
		smallFont.setItalic(true);
		// Cria fonte pequena para campos de valor da correspondência
		Font small2Font = wb.createFont();
		small2Font.setFontHeightInPoints((short) 9);
		// Estilo para rodapé a esquerda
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
		// Estilo para rodapé a direita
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
		// Estilo para coluna de Qtds
		CellStyle styleQtd = wb.createCellStyle();
		styleQtd.setFont(fontQtde);
		styleQtd.setBorderBottom(BorderStyle.THIN);
		styleQtd.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setBorderLeft(BorderStyle.THIN);
		styleQtd.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setBorderRight(BorderStyle.THIN);
		styleQtd.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setBorderTop(BorderStyle.THIN);
		styleQtd.setTopBorderColor(IndexedColors.BLACK.getIndex());
		// Adiciona separador de milhar e 2 casas decimais
		styleQtd.setDataFormat(formatter.getFormat("##,##0.00"));
		// Data padrão BR
		CellStyle styleData = wb.createCellStyle();
		// The date styles clone the base so they keep its grey borders and centring.
		styleData.cloneStyleFrom(styleBase);
	    styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
	    styleData.setAlignment(HorizontalAlignment.CENTER);
		// Data e Hora padrão BR
		CellStyle styleDataHora = wb.createCellStyle();
		styleDataHora.cloneStyleFrom(styleBase);
	    styleDataHora.setDataFormat(formatter.getFormat("dd/MM/yyyy HH:mm"));
	    styleDataHora.setAlignment(HorizontalAlignment.CENTER);
	    
	    // Cores de fundo por status da correspondência (índice = código do status)
	    int[][] statusColors = {
	        {189, 215, 238}, // 0 azul claro
	        {255, 220, 150}, // 1 amarelo claro
	        {198, 239, 206}, // 2 verde claro
	        {255, 199, 206}, // 3 vermelho claro
	        {255, 150, 150}, // 4 vermelho forte
	        {169, 208, 142}  // 5 verde escuro
	    };
	    // These styles are built once per workbook and reused by every row, because the xlsx
	    // format caps the number of distinct cell styles a workbook can hold. Creating styles per
	    // row would reach that cap on large lists. The array index is the status code, so
	    // statusColors must keep exactly six entries to match these arrays and the 0..5 bound
	    // checks below.
	    CellStyle[] stylesRow      = new CellStyle[6];
	    CellStyle[] stylesRowDate  = new CellStyle[6];
	    CellStyle[] stylesRowDateHora = new CellStyle[6];
	    CellStyle[] stylesRowLink  = new CellStyle[6];
	    // Each status gets four styles cloned from the base, date, date-time and link styles. The
	    // fill colour is added on top while the number format, font and borders of the original
	    // are kept.
	    for (int si = 0; si < 6; si++) {
	        java.awt.Color c = new java.awt.Color(statusColors[si][0], statusColors[si][1], statusColors[si][2]);
	        stylesRow[si] = wb.createCellStyle();
	        stylesRow[si].cloneStyleFrom(styleBase);
	        ((XSSFCellStyle)stylesRow[si]).setFillForegroundColor(new XSSFColor(c, idxColor));
	        stylesRow[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);

	        stylesRowDate[si] = wb.createCellStyle();
	        stylesRowDate[si].cloneStyleFrom(styleData);
	        ((XSSFCellStyle)stylesRowDate[si]).setFillForegroundColor(new XSSFColor(c, idxColor));
	        stylesRowDate[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);

	        stylesRowDateHora[si] = wb.createCellStyle();
	        stylesRowDateHora[si].cloneStyleFrom(styleDataHora);
	        ((XSSFCellStyle)stylesRowDateHora[si]).setFillForegroundColor(new XSSFColor(c, idxColor));
	        stylesRowDateHora[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);

	        stylesRowLink[si] = wb.createCellStyle();
	        stylesRowLink[si].cloneStyleFrom(styleLink);
	        ((XSSFCellStyle)stylesRowLink[si]).setFillForegroundColor(new XSSFColor(c, idxColor));
	        stylesRowLink[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);
	    }	    
	    
		// Cria a planilha que só é visível na tabela de correspondência "em andamento"
		Sheet sheet = wb.createSheet("Em Andamento");
		// Gridlines are turned off because the cell styles draw their own borders.
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		// Iniadiono a primeira linha com o cabeçalho
		Integer idx = new Integer(0), idxCell = new Integer(0);
		Row row = sheet.createRow(0); // Criando um cabeçalho
		Cell cell = row.createCell(0);
		cell.setCellStyle(styleHead);
		cell.setCellValue("ID");			
		// Colunas de cabeçalho conforme preferencia do usuário
		if (this.hasColumn("anoReferencia", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Ano");
		}
		if (this.hasColumn("mesReferencia", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Mês");
		}	
		if (this.hasColumn("concessionaria", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Concess."); 
		}	
		if (this.hasColumn("area", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			// getFieldLabel returns null when this type has no preferences, even though hasColumn
			// shows every column in that case.
			cell.setCellValue(this.getFieldLabel("area", tipoLista)); 
		}
		if (this.hasColumn("responsavelResposta", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Responsável Resposta");
		}	
		if (this.hasColumn("responsavelArea", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Responsável Área");
		}		
		if (this.hasColumn("tipo", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Tipo"); 
		}	
		if (this.hasColumn("subtipo", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Subtipo"); 
		}
		if (this.hasColumn("entidade", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Entidade"); 
		}
		if (this.hasColumn("setor", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Setor"); 
		}		
		if (this.hasColumn("entidade2", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Entidade C/C"); 
		}			
		if (this.hasColumn("nroDocumento", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("nroDocumento", tipoLista)); 
		}		
		if (this.hasColumn("descricaoHistorico", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("descricaoHistorico", tipoLista)); 
		}
		if (this.hasColumn("pleito", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Pleito"); 
		}		
		if (this.hasColumn("assunto", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Assunto"); 
		}		
		if (this.hasColumn("data", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data"); 
		}	
		if (this.hasColumn("nroProtocoloInterno", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("nroProtocoloInterno", tipoLista)); // NRO protocolo Interno
		}
		if (this.hasColumn("nroProcesso", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("nroProcesso", tipoLista)); // NRO processo 
		}	
		if (this.hasColumn("prazoOficio", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prazo"); // Prazo Oficio documento
		}		
		if (this.hasColumn("tipoPrazo", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Tipo de Prazo"); // Tipo de prazo (corridos/uteis)
		}
		if (this.hasColumn("prazoInterno", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prazo Interno (dias)");
		}		
		if (this.hasColumn("datPrazoExterno", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Prazo Externo");
		}
		if (this.hasColumn("datFinalProtocolo", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Final Protocolo");
		}		
		if (this.hasColumn("statusAprovacao", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Status Aprovação");
		}
		if (this.hasColumn("statusDesc", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Status Corresp.");  // Status (descrição)
		}		
		if (this.hasColumn("nroDocumentoReferencia", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Documento Referência");
		}		
		if (this.hasColumn("datProtocoloReferencia", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Referência");
		}				
		if (this.hasColumn("nroProtocoloReferencia", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Protocolo Referência");
		}				
		if (this.hasColumn("nroMinuta", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			// The three-argument form falls back to the given text whenever no custom label exists
			// for the field.
			cell.setCellValue(this.getFieldLabel("nroMinuta", tipoLista, "Nº carta resposta")); // NRO carta da resposta
		}	
		if (this.hasColumn("prazo", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prazo (dias)");
		}	
		if (this.hasColumn("datResposta", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Resposta");
		}	
		if (this.hasColumn("dataInsercaoMinuta", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Inserção Minuta");
		}			
		if (this.hasColumn("observacaoResposta", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Observação resposta");
		}			
		if (this.hasColumn("nroCarta", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("nroCarta", tipoLista, "Nº carta protocolo")); // NRO do protocolo
		}
		if (this.hasColumn("licenca", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Licença");
		}		
		
		// Colunas gestão prioridades
		if (this.hasColumn("prioridade", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prioridade");
		}	
		
		// Colunas gestão notificações
		if (this.hasColumn("notificacaoStatus", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Status (Notif.)");
		}
		if (this.hasColumn("notificacaoGrupo", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Grupo (Notif.)"); 
		}	
		if (this.hasColumn("notificacaoNivel", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Nivel (Notif.)"); 
		}	
		if (this.hasColumn("valorNotificacao", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Valor (Notif.)"); 
		}			
		if (this.hasColumn("observacao", tipoLista)) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Observações"); // Observações do usuario
		}			
		// Varro a lista de correspondências EM ANDAMENTO (status 0 e 1)
		if (correspondencias != null) {
			for (Correspondencia corresp : correspondencias) {
				if (corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode()) 
				|| corresp.getStatus().equals(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode())) {
					// Adiciona nova linha na lista
					row = sheet.createRow(idx=idx+1); // Cria a linha
					// Column 0 is the id, written with createCell(0), so the body counter starts
					// at 0 and the first optional column lands at 1, matching the header.
					idxCell = 0; // A contagem de colunas dos itens do body é diferente do header
					// Estilos da linha conforme o status da correspondência
					int s = corresp.getStatus() != null ? corresp.getStatus().intValue() : 0;
					CellStyle rowStyle      = (s >= 0 && s < 6) ? stylesRow[s]         : styleBase;
					CellStyle rowDateStyle  = (s >= 0 && s < 6) ? stylesRowDate[s]     : styleData;
					CellStyle rowDateHoraStyle = (s >= 0 && s < 6) ? stylesRowDateHora[s] : styleDataHora;
					CellStyle rowLinkStyle  = (s >= 0 && s < 6) ? stylesRowLink[s]     : styleLink;
					// ID da linha é link (hiperlink), clicando abre a correspondência
					cell = row.createCell(0); 
					// The visible id is the company acronym, a space and the correspondence
					// number, e.g. "ABC 42".
					String idLabel = corresp.getEmpresa().getSigla()+" "+corresp.getId().getIdCorrespondencia();
					cell.setCellValue(idLabel);
					// Links are added only when a web context is given, and executePDF passes
					// null. If the encoder returns null, the id is written as plain text with the
					// row style instead of the link style.
					if (webAppCtx != null && !webAppCtx.isEmpty()) {
						// %d needs integral ids, since any other type makes String.format throw
						// IllegalFormatConversionException. Example: company 3 and correspondence
						// 42 give "...?idEmpresa=3&idCorrespondencia=42" before encoding.
						String fwPath = String.format("/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=%d&idCorrespondencia=%d", 
								corresp.getId().getIdEmpresa(), corresp.getId().getIdCorrespondencia());
						String encoded = encoder.encode(fwPath);
						if (encoded != null) {
							Hyperlink link =  helper.createHyperlink(HyperlinkType.URL);
							link.setAddress(webAppCtx+"/forwardUrl?fwId="+encoded);
							cell.setHyperlink(link);
							cell.setCellStyle(rowLinkStyle);
						}
						else {
							cell.setCellStyle(rowStyle);
						}
					}
					else {
						cell.setCellStyle(rowStyle);
					}
					// Ano Referência
					if (this.hasColumn("anoReferencia", tipoLista)) {
						// Every enabled column creates its cell even when the value is missing.
						// This keeps later columns in place, lets the empty cell still show the
						// row's fill and borders, and makes executePDF see a BLANK cell instead of
						// skipping a position.
						cell = row.createCell(++idxCell);
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getAnoReferencia());
					}
					// Mês Referência
					if (this.hasColumn("mesReferencia", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getMesReferencia());
					}
					// Sigla Empresa (Concessionária)
					if (this.hasColumn("concessionaria", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getEmpresa().getSigla());
					}
					// Sigla Area (Area)
					if (this.hasColumn("area", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getArea() != null) {
							cell.setCellValue(corresp.getArea().getSigla());
						}	
					}
					// Responsável pela resposta
					if (this.hasColumn("responsavelResposta", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getResponsavel() != null) {
							cell.setCellValue(corresp.getResponsavel().getNome());
						}
					}			
					// Nome Responsável Area
					if (this.hasColumn("responsavelArea", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getResponsavelArea() != null) {
							cell.setCellValue(corresp.getResponsavelArea().getNome());
						}
					}		
					// Tipo da correspondência
					if (this.hasColumn("tipo", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getTipoCorrespondencia().getClasse());
					}	
					// Sub-tipo da correspondência
					if (this.hasColumn("subtipo", tipoLista)) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getTipoCorrespondencia().getDescricao());
					}
					// Entidade
					if (this.hasColumn("entidade", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getEntidade() != null) {
							cell.setCellValue(corresp.getEntidade().getNome());
						}
					}	
					// Setor
					if (this.hasColumn("setor", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getSetor() != null) {
							cell.setCellValue(corresp.getSetor().getDescricao());
						}
					}				
					// Entidade C/C
					if (this.hasColumn("entidade2", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getEntidade2() != null) {
							cell.setCellValue(corresp.getEntidade2().getNome());
						}
					}				
					// Número do Documento principal
					if (this.hasColumn("nroDocumento", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroDocumento());
					}
					// Histórico da correspondência
					if (this.hasColumn("descricaoHistorico", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getDescricaoHistorico());
					}	
					// Id do pleito
					if (this.hasColumn("pleito", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getIdPleito() != null) {						
							cell.setCellValue(corresp.getIdPleito());
						}
					}		
					// Assunto da correspondência
					if (this.hasColumn("assunto", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getAssunto());
					}	
					// Data/hora do cadastro
					if (this.hasColumn("data", tipoLista)) {
						cell = row.createCell(++idxCell); 
						// This style shows only day, month and year. Any time of day carried by
						// the value stays in the cell but is not displayed.
						cell.setCellStyle(rowDateStyle);
						cell.setCellValue(corresp.getDatHorCadastro());
					}	
					// Número do protocolo Interno
					if (this.hasColumn("nroProtocoloInterno", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroProtocoloInterno());
					}		
					// Número do processo 
					if (this.hasColumn("nroProcesso", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroProcesso());
					}	
					// Prazo Ofício
					if (this.hasColumn("prazoOficio", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						// The null guard keeps the cell blank instead of passing null to
						// setCellValue.
						if (corresp.getPrazoOficio() != null) {
							cell.setCellValue(corresp.getPrazoOficio());
						}
					}		
					// Tipo de Prazo
					if (this.hasColumn("tipoPrazo", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getTipoPrazoDesc());
					}	
					// Prazo Interno
					if (this.hasColumn("prazoInterno", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getPrazoInterno() != null) {
							cell.setCellValue(corresp.getPrazoInterno());
						}
					}	
					// Data Prazo Externo
					if (this.hasColumn("datPrazoExterno", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowDateStyle);
						if (corresp.getDatPrazoExterno() != null) {
							cell.setCellValue(corresp.getDatPrazoExterno());
						}
					}					
					// Data Final Protocolo
					if (this.hasColumn("datFinalProtocolo", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowDateStyle);
						cell.setCellValue(corresp.getDatFinalProtocolo());
					}		
					// Status Aprovação (descrição)
					if (this.hasColumn("statusAprovacao", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getStatusAprovacaoDesc());
					}						
					// Status Correspondência (descrição)
					if (this.hasColumn("statusDesc", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getStatusDesc());
					}		
					// Número do Documento Referência
					if (this.hasColumn("nroDocumentoReferencia", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroDocumentoReferencia());
					}							
					// Data do Protocolo Referência
					if (this.hasColumn("datProtocoloReferencia", tipoLista)) {					
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowDateStyle);
						if (corresp.getDatProtocoloReferencia() != null) {
							cell.setCellValue(corresp.getDatProtocoloReferencia());
						}
					}	
					// Número do Protocolo Referência
					if (this.hasColumn("nroProtocoloReferencia", tipoLista)) {					
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroProtocoloReferencia());
					}	
					// Número da Minuta Resposta
					if (this.hasColumn("nroMinuta", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroMinuta());					
					}		
					// Prazo em dias
					if (this.hasColumn("prazo", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getPrazo() != null) {
							cell.setCellValue(corresp.getPrazo());
						}
					}	
					// Data Resposta (vazia nas correspondências em andamento)
					if (this.hasColumn("datResposta", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
					}		
					// Data de inserção da minuta
					if (this.hasColumn("dataInsercaoMinuta", tipoLista)) {
						// writeDataInsercaoMinuta may write nothing, so the style is set first and
						// a blank cell still shows the row's fill and borders.
						cell = row.createCell(++idxCell);
						cell.setCellStyle(rowDateHoraStyle);
						this.writeDataInsercaoMinuta(cell, corresp, mapDataInsercaoMinuta, chavesComMinutaAtiva);
					}		
					// Observação Resposta
					if (this.hasColumn("observacaoResposta", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						// Empty text is skipped as well as null, so the cell stays blank in both
						// cases.
						if (corresp.getObservacaoResposta() != null && !corresp.getObservacaoResposta().isEmpty()) {
							cell.setCellValue(corresp.getObservacaoResposta());
						}
					}	
					// Número da carta protocolo (vazio nas correspondências em andamento)
					if (this.hasColumn("nroCarta", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
					}						
					// Licença associada a correspondência
					if (this.hasColumn("licenca", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getLicenca() != null) {							
							cell.setCellValue(corresp.getLicenca().getNroLicenca());
						}						
					}	
					// Colunas gestão prioridades
					if (this.hasColumn("prioridade", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);						
						if (corresp.getPrioridade() != null) {							
							// Priority codes 0 to 3 map to Crítica, Alta, Média and Baixa. Any
							// other code leaves the cell blank.
							if (corresp.getPrioridade() == 0) {
								cell.setCellValue("Crítica");
							}
							else if (corresp.getPrioridade() == 1) {
								cell.setCellValue("Alta");
							}
							else if (corresp.getPrioridade() == 2) {
								cell.setCellValue("Média");
							}	
							else if (corresp.getPrioridade() == 3) {
								cell.setCellValue("Baixa");
							}
						}						
					}	
					// Colunas gestão notificações
					if (this.hasColumn("notificacaoStatus", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getNotificacaoStatus() != null) {
							cell.setCellValue(corresp.getNotificacaoStatus().getDescricao());
						}
					}
					// Colunas gestão notificações
					if (this.hasColumn("notificacaoGrupo", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getNotificacaoGrupo() != null) {
							cell.setCellValue(corresp.getNotificacaoGrupo().getGrupo());
						}
					}	
					// Colunas gestão notificações
					if (this.hasColumn("notificacaoNivel", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getNotificacaoNivel() != null) {
							cell.setCellValue(corresp.getNotificacaoNivel().getNivel());
						}
					}	
					// Colunas gestão notificações
					if (this.hasColumn("valorNotificacao", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getValorNotificacao() != null) {						
							// The value is written as a plain double with the row style, which
							// sets no number format, so Excel shows it in General format.
							cell.setCellValue(corresp.getValorNotificacao().doubleValue());
						}
					}						
					// Observação do usuário
					if (this.hasColumn("observacao", tipoLista)) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getObservacao());
					}		
				}	
			}
		}
		// Define larguras padrão
		idxCell=-1;
		// Widths are in units of 1/256 of a character width, so 6000 is about 23 characters and
		// 25000 about 97.
		sheet.setColumnWidth(++idxCell, 6000);		
		if (this.hasColumn("anoReferencia", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 2000); // Ano ref.
		}
		if (this.hasColumn("mesReferencia", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 3000); // Mês ref.
		}
		if (this.hasColumn("concessionaria", tipoLista)) {
			sheet.setColumnWidth(3, 5000); // Empresa
		}
		if (this.hasColumn("area", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 5000); // Area
		}	
		if (this.hasColumn("responsavel", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 7000); // Responsável
		}
		if (this.hasColumn("tipo", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 5000); // Tipo
		}
		if (this.hasColumn("subtipo", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 4000); // Subtipo
		}
		if (this.hasColumn("entidade", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 15000); // Entidade
		}
		if (this.hasColumn("setor", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6000); // Setor
		}	
		if (this.hasColumn("entidade2", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 15000); // Entidade C/C
		}			
		if (this.hasColumn("nroDocumento", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6500); // Documento
		}		
		if (this.hasColumn("descricaoHistorico", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 9500); // histórico
		}		
		if (this.hasColumn("pleito", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 5000); // id Pleito
		}		
		if (this.hasColumn("assunto", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 25000); // Assunto
		}	
		if (this.hasColumn("data", tipoLista)) {
			sheet.setColumnWidth(++idxCell, 5000); // Data
		}	
		if (this.hasColumn("nroProtocoloInterno", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6000);
		}		
		if (this.hasColumn("nroProcesso", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6000);
		}	
		if (this.hasColumn("prazoOficio", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 5000);
		}	
		if (this.hasColumn("tipoPrazo", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6000);
		}
		if (this.hasColumn("prazoInterno", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 5000);
		}
		if (this.hasColumn("datPrazoExterno", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6000);
		}
		if (this.hasColumn("datFinalProtocolo", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6000);
		}		
		if (this.hasColumn("statusAprovacao", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 8000);
		}	
		if (this.hasColumn("statusDesc", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 8000); // Status Correspondência
		}	
		if (this.hasColumn("nroDocumentoReferencia", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 9000); // N Doc ref.
		}
		if (this.hasColumn("datProtocoloReferencia", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6500); // D Protocolo ref.
		}
		if (this.hasColumn("nroProtocoloReferencia", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 9000); // N Protocolo ref.
		}
		if (this.hasColumn("nroMinuta", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6500); // Nº carta resposta
		}		
		if (this.hasColumn("prazo", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6500); // Prazo
		}	
		if (this.hasColumn("datResposta", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6500); // Data Resposta
		}	
		if (this.hasColumn("dataInsercaoMinuta", tipoLista)) {
			sheet.setColumnWidth(++idxCell, 7000); // Data/Hora de inserção da minuta;
		}	
		if (this.hasColumn("nroProtocolo", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 7500); 
		}	
		if (this.hasColumn("observacaoResposta", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 9500); // Observação resposta
		}			
		if (this.hasColumn("nroCarta", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6500); // Protocolo
		}		
		if (this.hasColumn("licenca", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6500); // Licença
		}	
		if (this.hasColumn("prioridade", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 6500); // Prioridade
		}	
		if (this.hasColumn("notificacaoStatus", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 9500); // Status Notificação
		}	
		if (this.hasColumn("notificacaoGrupo", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 9500); // Grupo Notificação
		}	
		if (this.hasColumn("notificacaoNivel", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 9500); // Nivel Notificação
		}
		if (this.hasColumn("valorNotificacao", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 9500); // Valor Notificação
		}
		if (this.hasColumn("observacao", tipoLista)) {			
			sheet.setColumnWidth(++idxCell, 25000); // Observacao
		}
		
		// Cria planilha que será visível na tabela de correspondências ENCERRADAS
		sheet = wb.createSheet("Encerradas");
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		row = sheet.createRow(0); // Criando um cabeçalho
		// The row counter restarts at 0 for the new sheet, so the first closed correspondence
		// goes to row 1, right under the header.
		idx = 0; idxCell = 0; // Reseta os cursores
		cell = row.createCell(0);
		cell.setCellStyle(styleHead);
		cell.setCellValue("ID");
		// Preenche as colunas conforme definicao do usuario
		if (this.hasColumn("anoReferencia", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Ano");
		}
		if (this.hasColumn("mesReferencia", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Mês");
		}	
		if (this.hasColumn("concessionaria", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Concess."); 
		}
		if (this.hasColumn("area", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("area", "E")); 
		}			
		if (this.hasColumn("responsavelResposta", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Responsável Resposta");
		}	
		if (this.hasColumn("responsavelArea", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Responsável Área");
		}			
		if (this.hasColumn("tipo", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Tipo"); 
		}	
		if (this.hasColumn("subtipo", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Subtipo"); 
		}
		if (this.hasColumn("entidade", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Entidade"); 
		}
		if (this.hasColumn("setor", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Setor"); 
		}		
		if (this.hasColumn("entidade2", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Entidade C/C"); 
		}			
		if (this.hasColumn("nroDocumento", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("nroDocumento", "E")); 
		}	
		if (this.hasColumn("descricaoHistorico", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("descricaoHistorico", "E")); 
		}	
		if (this.hasColumn("pleito", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Pleito"); 
		}				
		if (this.hasColumn("assunto", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Assunto"); 
		}	
		if (this.hasColumn("data", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data"); 
		}
		if (this.hasColumn("nroProtocoloInterno", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("nroProtocoloInterno", "E")); // NRO protocolo Interno
		}
		if (this.hasColumn("nroProcesso", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("nroProcesso", "E")); // NRO processo
		}			
		if (this.hasColumn("prazoOficio", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prazo"); // Prazo Oficio documento
		}				
		if (this.hasColumn("tipoPrazo", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Tipo de Prazo"); // Tipo de prazo (corridos/uteis)
		}
		if (this.hasColumn("prazoInterno", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prazo Interno (dias)");
		}		
		if (this.hasColumn("datPrazoExterno", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Prazo Externo");
		}
		if (this.hasColumn("datFinalProtocolo", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Final Protocolo");
		}				
		if (this.hasColumn("statusDesc", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Status Corresp.");  // Status (descrição)
		}	
		if (this.hasColumn("nroDocumentoReferencia", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Documento Referência");
		}		
		if (this.hasColumn("datProtocoloReferencia", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Referência");
		}				
		if (this.hasColumn("nroProtocoloReferencia", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Protocolo Referência");
		}				
		if (this.hasColumn("nroMinuta", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("nroMinuta", "E", "Nº carta resposta")); // Nº carta resposta
		}	
		if (this.hasColumn("prazo", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prazo (enc.)");
		}				
		if (this.hasColumn("datResposta", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Protocolo/Resposta");
		}	
		if (this.hasColumn("dataInsercaoMinuta", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Inserção Minuta");
		}	
		if (this.hasColumn("nroProtocolo", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Protocolo Resposta");
		}		
		if (this.hasColumn("observacaoResposta", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Observação resposta");
		}				
		if (this.hasColumn("datHorEncerramento", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data/Hora Encerramento"); // Data/hora do encerramento
		}			
		if (this.hasColumn("nroCarta", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue(this.getFieldLabel("nroCarta", "E", "Nº carta protocolo")); // NRO do protocolo
		}	
		if (this.hasColumn("licenca", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Licença"); 
		}	
		if (this.hasColumn("notificacaoStatus", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Status (Notif.)");
		}
		if (this.hasColumn("notificacaoGrupo", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Grupo (Notif.)");
		}	
		if (this.hasColumn("notificacaoNivel", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Nivel (Notif.)");
		}	
		if (this.hasColumn("valorNotificacao", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Valor (Notif.)");
		}				
		if (this.hasColumn("observacao", "E")) {
			cell = row.createCell(++idxCell); 
			cell.setCellStyle(styleHead);
			cell.setCellValue("Observações"); // Observações do usuario				
		}		
		// Varro a lista de correspondências para a aba de encerradas
		if (correspondencias != null) {
			for (Correspondencia corresp : correspondencias) {
				// The closed sheet takes four status codes from TipoStatusCorrespondencia,
				// compared by code. Rows with any other code are skipped in this loop.
				if (corresp.getStatus().equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode()) 
				|| corresp.getStatus().equals(TipoStatusCorrespondencia.REPROVADO.getCode()) 
				|| corresp.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode())
				|| corresp.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode())) {
					// Adiciona nova linha na lista
					row = sheet.createRow(idx=idx+1); // Cria a linha
					idxCell = 0; // A contagem de colunas dos itens do body é diferente do header
					// Estilos da linha conforme o status da correspondência
					int s = corresp.getStatus() != null ? corresp.getStatus().intValue() : 0;
					CellStyle rowStyle      = (s >= 0 && s < 6) ? stylesRow[s]         : styleBase;
					CellStyle rowDateStyle  = (s >= 0 && s < 6) ? stylesRowDate[s]     : styleData;
					CellStyle rowDateHoraStyle = (s >= 0 && s < 6) ? stylesRowDateHora[s] : styleDataHora;
					CellStyle rowLinkStyle  = (s >= 0 && s < 6) ? stylesRowLink[s]     : styleLink;
					// Coluna que o ID é link (clicando abre a correspondência)
					cell = row.createCell(0); 
					String idLabelEnc = corresp.getEmpresa().getSigla()+" "+corresp.getId().getIdCorrespondencia();
					cell.setCellValue(idLabelEnc);
					// Adiciona o link para abrir a correspondenica na tela se foi informado o "application context"
					if (webAppCtx != null && !webAppCtx.isEmpty()) {
						String fwPath = String.format("/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=%d&idCorrespondencia=%d", 
								corresp.getId().getIdEmpresa(), corresp.getId().getIdCorrespondencia());
						String encoded = encoder.encode(fwPath);
						if (encoded != null) {
							Hyperlink link =  helper.createHyperlink(HyperlinkType.URL);
							link.setAddress(webAppCtx+"/forwardUrl?fwId="+encoded+"");
							cell.setHyperlink(link);
							cell.setCellStyle(rowLinkStyle);
						}	
						else {
							cell.setCellStyle(rowStyle);
						}
					}				
					else {
						cell.setCellStyle(rowStyle);
					}
					// Ano Referência
					if (this.hasColumn("anoReferencia", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getAnoReferencia());
					}					
					// Mês Referência
					if (this.hasColumn("mesReferencia", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getMesReferencia());
					}					
					// Sigla Empresa (Concessionária)
					if (this.hasColumn("concessionaria", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getEmpresa().getSigla());
					}
					// Sigla Area (Area)
					if (this.hasColumn("area", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getArea() != null) {
							cell.setCellValue(corresp.getArea().getSigla());
						}					
					}
					// Responsável pela resposta
					if (this.hasColumn("responsavelResposta", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getResponsavel() != null) {
							cell.setCellValue(corresp.getResponsavel().getNome());
						}
					}	
					// Nome Responsável Area
					if (this.hasColumn("responsavelArea", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getResponsavelArea() != null) {
							cell.setCellValue(corresp.getResponsavelArea().getNome());
						}
					}
					// Tipo da correspondência
					if (this.hasColumn("tipo", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getTipoCorrespondencia().getClasse());
					}
					// Sub-tipo da correspondência
					if (this.hasColumn("subtipo", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getTipoCorrespondencia().getDescricao());
					}
					// Entidade
					if (this.hasColumn("entidade", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getEntidade() != null) {
							cell.setCellValue(corresp.getEntidade().getNome());
						}
					}
					// Setor
					if (this.hasColumn("setor", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getSetor() != null) {
							cell.setCellValue(corresp.getSetor().getDescricao());
						}
					}				
					// Entidade C/C
					if (this.hasColumn("entidade2", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getEntidade2() != null) {
							cell.setCellValue(corresp.getEntidade2().getNome());
						}
					}				
					// Número do Documento principal
					if (this.hasColumn("nroDocumento", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroDocumento());
					}	
					// Histórico da correspondência
					if (this.hasColumn("descricaoHistorico", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getDescricaoHistorico());
					}		
					// Id do pleito
					if (this.hasColumn("pleito", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getIdPleito() != null) {						
							cell.setCellValue(corresp.getIdPleito());
						}
					}		
					// Assunto da correspondência
					if (this.hasColumn("assunto", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getAssunto());
					}	
					// Data/hora do cadastro
					if (this.hasColumn("data", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowDateStyle);
						cell.setCellValue(corresp.getDatHorCadastro());
					}						
					// Número do protocolo Interno
					if (this.hasColumn("nroProtocoloInterno", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowDateStyle);
						cell.setCellValue(corresp.getNroProtocoloInterno());
					}						
					// Número do processo 
					if (this.hasColumn("nroProcesso", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroProcesso());
					}						
					// Prazo Ofício
					if (this.hasColumn("prazoOficio", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getPrazoOficio() != null) {
							cell.setCellValue(corresp.getPrazoOficio());
						}
					}	
					// Tipo de Prazo
					if (this.hasColumn("tipoPrazo", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getTipoPrazoDesc());
					}		
					// Prazo Interno
					if (this.hasColumn("prazoInterno", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getPrazoInterno() != null) {
							cell.setCellValue(corresp.getPrazoInterno());
						}
					}		
					// Data Prazo Externo
					if (this.hasColumn("datPrazoExterno", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowDateStyle);
						if (corresp.getDatPrazoExterno() != null) {
							cell.setCellValue(corresp.getDatPrazoExterno());
						}
					}		
					// Data Final Protocolo
					if (this.hasColumn("datFinalProtocolo", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowDateStyle);
						if (corresp.getDatFinalProtocolo() != null) {
							cell.setCellValue(corresp.getDatFinalProtocolo());
						}
					}		
					// Status Correspondência (descrição)
					if (this.hasColumn("statusDesc", "E")) {					
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getStatusDesc());						
					}			
					// Número do Documento Referência
					if (this.hasColumn("nroDocumentoReferencia", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroDocumentoReferencia());
					}						
					// Data do Protocolo Referência
					if (this.hasColumn("datProtocoloReferencia", "E")) {					
						cell = row.createCell(++idxCell);
						cell.setCellStyle(rowDateStyle);
						if (corresp.getDatProtocoloReferencia() != null) {
							cell.setCellValue(corresp.getDatProtocoloReferencia());
						}
					}		
					// Número do Protocolo Referência
					if (this.hasColumn("nroProtocoloReferencia", "E")) {					
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroProtocoloReferencia());
					}	
					// Número da carta
					if (this.hasColumn("nroMinuta", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroMinuta());
					}		
					// Prazo em dias
					if (this.hasColumn("prazo", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						// Days are computed only when the correspondence has a deadline.
						// Otherwise, or when getPrazoEncerramento returns null, the cell stays
						// blank.
						Integer prazoEnc = null;
						if (corresp.getPrazo() != null) {
							prazoEnc = this.getPrazoEncerramento(corresp);
						}
						if (prazoEnc != null ) {
							cell.setCellValue(prazoEnc);
						}
					}	
					// Data Resposta
					if (this.hasColumn("datResposta", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowDateStyle);
						if (corresp.getDatResposta() != null) {
							cell.setCellValue(corresp.getDatResposta());
						}						
					}	
					// Data de inserção da minuta
					if (this.hasColumn("dataInsercaoMinuta", "E")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(rowDateHoraStyle);
						this.writeDataInsercaoMinuta(cell, corresp, mapDataInsercaoMinuta, chavesComMinutaAtiva);
					}		
					// Número do Protocolo de Resposta
					if (this.hasColumn("nroProtocolo", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroProtocolo());
					}		
					// Observação Resposta
					if (this.hasColumn("observacaoResposta", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getObservacaoResposta());
					}					
					// Data e Hora do encerramento
					if (this.hasColumn("datHorEncerramento", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowDateHoraStyle);						
						if (corresp.getDatHorEncerramento() != null) {
							cell.setCellValue(corresp.getDatHorEncerramento());
						}
					}		
					// Número da carta protocolo
					if (this.hasColumn("nroCarta", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getNroCarta());
					}			
					// Licença associada a correspondência
					if (this.hasColumn("licenca", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getLicenca() != null) {							
							cell.setCellValue(corresp.getLicenca().getNroLicenca());
						}						
					}	
					// Colunas gestão notificações
					if (this.hasColumn("notificacaoStatus", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);						
						if (corresp.getNotificacaoStatus() != null) {
							cell.setCellValue(corresp.getNotificacaoStatus().getDescricao());
						}												
					}	
					if (this.hasColumn("notificacaoGrupo", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);						
						if (corresp.getNotificacaoGrupo() != null) {
							cell.setCellValue(corresp.getNotificacaoGrupo().getGrupo());
						}												
					}	
					// Colunas gestão notificações
					if (this.hasColumn("notificacaoNivel", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);						
						if (corresp.getNotificacaoNivel() != null) {
							cell.setCellValue(corresp.getNotificacaoNivel().getNivel());
						}
					}	
					// Colunas gestão notificações
					if (this.hasColumn("valorNotificacao", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						if (corresp.getValorNotificacao() != null) {
							cell.setCellValue(corresp.getValorNotificacao().doubleValue());
						}
					}								
					// Observação do usuário encerramento
					if (this.hasColumn("observacao", "E")) {
						cell = row.createCell(++idxCell); 
						cell.setCellStyle(rowStyle);
						cell.setCellValue(corresp.getObservacaoEncerramento());
					}						
				}	
			}
		}		
		// Define larguras padrão
		idxCell=-1;
		// These widths go to whichever sheet the sheet variable refers to at this point.
		sheet.setColumnWidth(++idxCell, 6000);
		if (this.hasColumn("anoReferencia", "E")) {			
			sheet.setColumnWidth(++idxCell, 4000); // Ano ref.
		}
		if (this.hasColumn("mesReferencia", "E")) {			
			sheet.setColumnWidth(++idxCell, 4000); // Mês ref.
		}		
		if (this.hasColumn("concessionaria", "E")) {			
			sheet.setColumnWidth(++idxCell, 6000); // Empresa
		}
		if (this.hasColumn("area", "E")) {	
			sheet.setColumnWidth(++idxCell, 5000); // Area
		}
		if (this.hasColumn("responsavel", "E")) {	
			sheet.setColumnWidth(++idxCell, 14000); // Responsavel
		}
		if (this.hasColumn("tipo", "E")) {
			sheet.setColumnWidth(++idxCell, 6500); // Tipo
		}
		if (this.hasColumn("subtipo", "E")) {		
			sheet.setColumnWidth(++idxCell, 6500); // Subtipo
		}	
		if (this.hasColumn("entidade", "E")) {	
			sheet.setColumnWidth(++idxCell, 9500); // Entidade
		}
		if (this.hasColumn("setor", "E")) {	
			sheet.setColumnWidth(++idxCell, 9500); // Setor
		}		
		if (this.hasColumn("nroDocumento", "E")) {					
			sheet.setColumnWidth(++idxCell, 7500); // Documento
		}
		if (this.hasColumn("descricaoHistorico", "E")) {					
			sheet.setColumnWidth(++idxCell, 9500); // histórico
		}	
		if (this.hasColumn("pleito", "E")) {					
			sheet.setColumnWidth(++idxCell, 5500); // Pleito
		}			
		if (this.hasColumn("assunto", "E")) {		
			sheet.setColumnWidth(++idxCell, 25000); // Assunto
		}		
		if (this.hasColumn("data", "E")) {		
			sheet.setColumnWidth(++idxCell, 8500); // Data
		}
		if (this.hasColumn("nroProcesso", "E")) {					
			sheet.setColumnWidth(++idxCell, 9000); // Processo
		}	
		if (this.hasColumn("prazoOficio", "E")) {					
			sheet.setColumnWidth(++idxCell, 7500);
		}	
		if (this.hasColumn("tipoPrazo", "E")) {					
			sheet.setColumnWidth(++idxCell, 6000);
		}	
		if (this.hasColumn("prazoInterno", "E")) {					
			sheet.setColumnWidth(++idxCell, 5000);
		}	
		if (this.hasColumn("datPrazoExterno", "E")) {					
			sheet.setColumnWidth(++idxCell, 6000);
		}		
		if (this.hasColumn("datFinalProtocolo", "E")) {					
			sheet.setColumnWidth(++idxCell, 6500);
		}		
		if (this.hasColumn("statusDesc", "E")) {		
			sheet.setColumnWidth(++idxCell, 8000); // Status Correspondência
		}
		if (this.hasColumn("nroDocumentoReferencia", "E")) {			
			sheet.setColumnWidth(++idxCell, 9500);
		}
		if (this.hasColumn("datProtocoloReferencia", "E")) {			
			sheet.setColumnWidth(++idxCell, 6500);
		}
		if (this.hasColumn("nroProtocoloReferencia", "E")) {			
			sheet.setColumnWidth(++idxCell, 7400);
		}	
		if (this.hasColumn("nroMinuta", "E")) {			
			sheet.setColumnWidth(++idxCell, 7400);
		}
		if (this.hasColumn("prazo", "E")) {			
			sheet.setColumnWidth(++idxCell, 6500); // Prazo
		}
		if (this.hasColumn("datResposta", "E")) {			
			sheet.setColumnWidth(++idxCell, 6500); // Data Resposta
		}		
		if (this.hasColumn("dataInsercaoMinuta", "E")) {
			sheet.setColumnWidth(++idxCell, 7000); // Data/Hora de inserção da minuta;
		}		
		if (this.hasColumn("nroProtocolo", "E")) {			
			sheet.setColumnWidth(++idxCell, 7500); // Protocolo resposta
		}		
		if (this.hasColumn("observacaoResposta", "E")) {			
			sheet.setColumnWidth(++idxCell, 9500); // Observacao Resposta
		}			
		if (this.hasColumn("nroCarta", "E")) {			
			sheet.setColumnWidth(++idxCell, 6500); // Nº carta protocolo
		}		
		if (this.hasColumn("licenca", "E")) {			
			sheet.setColumnWidth(++idxCell, 5000); // Licença
		}
		if (this.hasColumn("notificacaoStatus", "E")) {			
			sheet.setColumnWidth(++idxCell, 9000); // Status Notificação
		}
		if (this.hasColumn("notificacaoGrupo", "E")) {			
			sheet.setColumnWidth(++idxCell, 7000); // Grupo Notificação
		}	
		if (this.hasColumn("notificacaoNivel", "E")) {			
			sheet.setColumnWidth(++idxCell, 6400); // Nivel Notificação
		}
		if (this.hasColumn("valorNotificacao", "E")) {			
			sheet.setColumnWidth(++idxCell, 7000); // Valor Notificação
		}
		if (this.hasColumn("observacao", "E")) {			
			sheet.setColumnWidth(++idxCell, 14000); // Observacao encerramento
		}

		// Retorna o Workbook do POIM para gerar o stream (xls)
		return wb;
	}	
	
	/**
	 * Grava no XLS o texto da data de inserção da minuta ou o texto de indisponibilidade
	 * quando não há minuta ativa. A verificação de atividade é feita exclusivamente a
	 * partir do conjunto de chaves pré-carregado.
	 *
	 * @param cell                      célula em que o valor será escrito
	 * @param corresp                   correspondência da linha
	 * @param mapDataInsercaoMinuta     mapa de data de inserção carregado em lote
	 * @param chavesComMinutaAtiva      conjunto de chaves com minuta ativa
	 */
	private void writeDataInsercaoMinuta(Cell cell, Correspondencia corresp,
			Map<String, LocalDateTime> mapDataInsercaoMinuta,
			Set<String> chavesComMinutaAtiva) {
		// The map and the set are both keyed by this text form of the id. Both lookups must use
		// this same format, or no row will ever match.
		String chaveCorrespondencia = corresp.getId().getKeyTxt();
		LocalDateTime datInsercaoMinuta = mapDataInsercaoMinuta.get(chaveCorrespondencia);
		// There are three outcomes. With no insertion date the already styled cell stays blank.
		// With a date but no active draft, the text "Minuta indisponível" is written. With both,
		// the date-time is written and shown as dd/MM/yyyy HH:mm. Whether a draft is active is
		// decided only from the preloaded set, with no lookup per row.
		if (datInsercaoMinuta == null) {
			return;
		}
		// The active check runs only after a date was found, so a key that is in the active set
		// but has no date still shows a blank cell, never the unavailable text.
		if (!chavesComMinutaAtiva.contains(chaveCorrespondencia)) {
			cell.setCellValue("Minuta indisponível");
		} else {
			cell.setCellValue(datInsercaoMinuta);
		}
	}
	
	/**
	 * Determina a data de conclusão usada no cálculo do prazo da aba Encerradas:
	 * a data da resposta ou, na falta dela, a data do encerramento.
	 */
	private LocalDate obterDataConclusao(Correspondencia crp) {
		// The response date takes precedence over the closing date, and the closing timestamp is
		// cut to its date. When neither is set the result is null, which leaves the deadline cell
		// blank.
		if (crp.getDatResposta() != null) {
			return crp.getDatResposta();
		}
		if (crp.getDatHorEncerramento() != null) {
			return crp.getDatHorEncerramento().toLocalDate();
		}
		return null;
	}

	// Função para cálculo do prazo em dias no encerramento
	public Integer getPrazoEncerramento(Correspondencia crp) {
		// Returns null for a null argument or when there is no conclusion date. Otherwise the
		// service computes the days from the conclusion date and the final protocol date.
		if (crp == null) return null;
		LocalDate dataConclusao = obterDataConclusao(crp);
		if (dataConclusao == null) return null;
		return (this.correspondenciaService.calculateDaysPrazo(crp, dataConclusao, crp.getDatFinalProtocolo()));
	}	
	
	/**
	 * Looks for the conlumn name provide on the list of prefs
	 * @param coluna
	 * @return
	 */
	public Boolean hasColumn(String coluna, String tipo) {
		// A null or empty column name or type always returns false.
		if ((coluna != null && !coluna.isEmpty()) && (tipo != null && !tipo.isEmpty())) {
			// Flag que indica que o campo não foi configurado para exibir a coluna do prazo fatal
			if (!prazoFatalVisivel && COLUNAS_PRAZO_FATAL.contains(coluna)) {
				return false;
			}
			// "E" is matched ignoring case, but "L" only in upper case. Any other value, including
			// "A" and "l", uses the in-progress preferences.
			List<DicionarioPropertyVO> prefs = prefsAndamento;
			if (tipo.equalsIgnoreCase("E")) {
				prefs = prefsEncerrado;
			}
			else if (tipo.equals("L")){
				prefs = prefsLista;
			}
			// When the chosen type has no preferences, every column is shown, not none.
			if (prefs == null || prefs.isEmpty()) {
				return true;
			}
			// Looks for the column configured the user preferences list
			for (DicionarioPropertyVO pref : prefs) {
				if (pref.getName().equalsIgnoreCase(coluna)) {
					// The column was found on the user preferences lista
					return true;
				}
			}
			// The column was not found on the user preferences list, the column should not be created
			return false;				
		}
		return false;
	}
	
	/**
	 * Looks for the conlumn name provide on the list of prefs
	 * @param coluna
	 * @return
	 */
	public Integer hasColumns(String coluna, String tipo) {
		// tipo must not be null here, because it is compared without a check. Unlike hasColumn,
		// missing preferences count as 0 columns here rather than showing everything.
		if (coluna != null && !coluna.isEmpty()) {
			List<DicionarioPropertyVO> prefs = prefsAndamento;
			if (tipo.equals("E")) {
				prefs = prefsEncerrado;
			}
			if (tipo.equals("L")){
				prefs = prefsLista;
			}
			if (prefs == null || prefs.isEmpty()) {
				return 0;
			}
			// Loop the columns provided
			int colspan = 0;
			// Each key from the ";" split is counted on its own and the counts are summed.
			// Example: "prazo;data" is checked as "prazo" and then as "data".
			String[] cols = coluna.split(";");
			for (String col : cols) {
				// Looks for the column configured the user preferences lista
				for (DicionarioPropertyVO pref : prefs) {
					// contains is a case-sensitive substring test, so one key can count several
					// preferences. Example: "prazo" checked against prazoOficio, prazo and
					// tipoPrazo counts 2, because "tipoPrazo" has a capital P and does not match.
					if (pref.getName().contains(col)) {
						colspan++;
					}
				}
			}
			return(colspan);			
		}
		return 0;
	}
	
	/**
	 * Gera um PDF com a tabela da aba em andamento da planilha, usando as fontes
	 * Tahoma obtidas do repositório da empresa.
	 */
	public byte[] executePDF(Integer idEmpresa, List<Correspondencia> correspondencias, List<DicionarioPropertyVO> prefAndamento, List<DicionarioPropertyVO> prefEncerrado, List<DicionarioPropertyVO> prefLista) {
		try {
			this.prefsAndamento = prefAndamento;
			this.prefsEncerrado = prefEncerrado;
			this.prefsLista = prefLista;	
			// The PDF reuses the in-progress sheet built with type "A" and no web context, so it
			// never carries hyperlinks. configTelaMap is not set by this method, so header labels
			// use whatever this instance received last.
			Workbook wb = this.internalExecuteXLS(correspondencias, "A", null);
			// Sheet 0 is "Em Andamento", the only sheet rendered into the PDF.
			Sheet my_worksheet = wb.getSheetAt(0);
			Iterator<Row> rowIterator = my_worksheet.iterator();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PdfWriter writer = new PdfWriter(baos);
			PdfDocument pdfDocto = new PdfDocument(writer);
			pdfDocto.setDefaultPageSize(PageSize.A4);
			Document doc = new Document(pdfDocto);
			// iText fills the table left to right and starts a new table row after this many
			// cells. Every sheet row has as many cells as the header row, so the width is taken
			// from it.
			Table my_table = new Table(Math.max(1, my_worksheet.getRow(0).getLastCellNum()));
			// Register my Fonts
			File tahomaFile = this.gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahoma.ttf");
			File tahomaBdFile = this.gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahomabd.ttf");
			// The fonts come from the company's GED repository. They are registered under the
			// aliases "tahoma" and "tahomabd", which createRegisteredFont looks up below.
			PdfFontFactory.register(tahomaFile.getPath(), "tahoma");
			PdfFontFactory.register(tahomaBdFile.getPath(), "tahomabd");
			// Cp1252 limits the text to the Windows-1252 character set. PREFER_EMBEDDED embeds the
			// font in the PDF when possible.
			PdfFont cellFont = PdfFontFactory.createRegisteredFont("tahoma", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
			PdfFont cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
			// Rows arrive in sheet order with header row 0 first, and each cell of a row becomes
			// one table cell.
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				Iterator<Cell> cellIterator = row.cellIterator();
				while (cellIterator.hasNext()) {
					Cell cell = cellIterator.next();
					if (cell == null) {
						continue;
					}
					// Cell types other than string, blank and numeric, such as formula, boolean or
					// error, print as "????".
					String content = "????";
					if (cell.getCellType().equals(CellType.STRING)) {
						content = cell.getStringCellValue();
					}
					else if (cell.getCellType().equals(CellType.BLANK)) {
						content = "";
					}
					else if (cell.getCellType().equals(CellType.NUMERIC)) {
						// The cell's own format is applied, so 15 prints as "15" and date cells
						// as dd/MM/yyyy.
						content = new DataFormatter().formatCellValue(cell);
					}
					// Cabeçalho (linha 0) em negrito
					com.itextpdf.layout.element.Cell table_cell = new  com.itextpdf.layout.element.Cell(1, 1).add(new Paragraph(content).
							setFont(row.getRowNum() > 0 ? cellFont : cellFontBd));
					my_table.addCell(table_cell);
				}
			}
			doc.add(my_table);
			// Close the document
			doc.close();
			wb.close();
			baos.flush();
			return baos.toByteArray();
		}  
		catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		}		
		// Null is returned only after an IOException, which is logged.
		return null;		
	}
	
	/**
	 * Pega o label associado ao nome do campo
	 * 
	 * @param fieldName - Nome do campo
	 * @param tipoDados - Tipo de dados (A) Pendentes / (E) Encerrados / (L) Lista
	 * @return String com o label obtido a partir das preferencias de exibição
	 */
	public String getFieldLabel(String fieldName, String tipoDados) {
		if (fieldName != null && !fieldName.isEmpty()) {
			if (tipoDados == null) {
				return null;
			}
			// Recupera a coluna corresponde no tipo de exibição de acordo com o back do Excel
			List<DicionarioPropertyVO> prefsEmp = null;
			if (tipoDados.equalsIgnoreCase("A")) {
				prefsEmp = this.prefsAndamento;
			}
			else if (tipoDados.equalsIgnoreCase("L")) {
				prefsEmp = this.prefsLista;
			}
			else if (tipoDados.equalsIgnoreCase("E")) {
				prefsEmp = this.prefsEncerrado;
			}			
			// An unknown type or missing preferences return null, not the field name.
			if (prefsEmp == null || prefsEmp.isEmpty()) {
				return null;
			}
			// Looks for fields map
			String label = null;
			// The loop does not break, so when several preferences share the name, the last one's
			// label wins.
			for (DicionarioPropertyVO itemDic : prefsEmp) {
				if (itemDic.getName().equalsIgnoreCase(fieldName)) {
					label = itemDic.getLabel();
				}
			}
			// Looks for a configuracaoInterface "ALL" renaming this field
			if (this.configTelaMap != null) {
				// A rename registered under the "ALL" key overrides the preference label. Here too
				// the last matching entry wins, and keys are compared through toString ignoring
				// case.
				String classe = "ALL";
				ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
				if (configTela != null && configTela.getRenameFields() != null) {
					// Renamed fields (labels)
					for (KeyValue item : configTela.getRenameFields()) {
						if (item.getKey().toString().equalsIgnoreCase(fieldName)) {
							label = item.getValue();
						}
					}
				}
			}
			if (label != null) {
				return label;
			}
			// When no label was found anywhere, the internal field name itself is returned.
			return fieldName; //Manem o padrão do sistema fieldName
		}
		return null;
	}	
	
	/**
	 * Obtem o label correspondente ao nome do campo ou utiliza valor padrão.
	 * 
	 * @param fieldName - Nome do campo
	 * @param tipoDados - Tipo de dados (A) Pendentes / (E) Encerrados / (L) Lista
	 * @param labelPadrao - Label padrão caso o campo não seja encontrado ou tenha mesmo nome interno
	 * @return String com o label do campo
	 */
	public String getFieldLabel(String fieldName, String tipoDados, String labelPadrao) {
		String label = this.getFieldLabel(fieldName, tipoDados);
		// Se o label encontrado é diferente do campo técnico (nome interno), usar o label encontrado
		if (label != null && !label.equals(fieldName)) {
			return label;
		}
		// Caso contrário, retornar o label padrão fornecido
		return labelPadrao;
	}
}
