/*
 * Builds the PDF reply to a road-occurrence notification entirely in memory and returns its bytes,
 * or null on a null notification or an I/O error. executePDF loads the company's Tahoma fonts from
 * the document repository into two instance fields, then builds a logo image and a footer table
 * that both depend on that state. It registers header and footer handlers that run at the end of
 * each page, then adds stacked tables for identification, location and map, description, the
 * concessionaire's answer and a two-per-row image grid.
 */
package br.com.galmetec.gesconsys.reports.notificacoes;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoAnexo;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodovia;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.ged.business.GedService;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-call fonts as fields, so one instance should not render two documents at the same
 * time.
 */
public class RelatorioTROPdf {

	// Logs
	private static Logger logger = LoggerFactory.getLogger(RelatorioTROPdf.class);

	private CoreService   coreService;
	private GedService gedService;
	/**
	 * Null until executePDF creates the fonts; createTableRodape reads both fields, so it must run
	 * only after they are set.
	 */
	private PdfFont cellFont = null;
	private PdfFont cellFontBd = null;
	
	/**
	 * Renders dates as two-digit day, two-digit month and four-digit year, separated by slashes.
	 */
	private DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	/**
	 * The cadastro service argument is accepted but not kept; only the core and GED services are
	 * stored.
	 */
	public RelatorioTROPdf(CoreService coreService, CadastroService cadastroService, GedService gedService) {

		this.coreService = coreService;
		this.gedService  = gedService;
	}

	/**
	 * Returns the finished PDF bytes; the map and image lists are optional, and a null or empty
	 * input just omits its section.
	 */
	public byte[] executePDF(List<NotificacaoRodovia> rodovias, Notificacao         notificacao,
							 List<NotificacaoPlanoAcao> planosAcao, List<NotificacaoAnexo> imagens,
							 byte[] mapaGoogle) {
		
		logger.debug("Gerando PDF TROs");
		
		// Nothing can be rendered without the notification, because the company id used for fonts,
		// logo and attachments comes from it.
		if (notificacao == null)
			return null;
		
		Integer idEmpresa = notificacao.getId().getIdEmpresa();
		notificacao.getId().getIdNotificacao();
		
		try {

   		    ByteArrayOutputStream baos = new ByteArrayOutputStream();

			PdfWriter writer = new PdfWriter(baos);

			PdfDocument pdfDocto = new PdfDocument(writer);
			pdfDocto.setDefaultPageSize(PageSize.A4);

			Document doc = new Document(pdfDocto);
			
	    	// Both font files come from the company's own repository folder, so each company can
	    	// supply its own files under the same names.
	    	File tahomaFile   = this.gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahoma.ttf");
	    	File tahomaBdFile = this.gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahomabd.ttf");
	    	
	    	// Registers the files under short aliases so that createRegisteredFont below can look
	    	// them up by those names.
	    	PdfFontFactory.register(tahomaFile.getPath(), "tahoma");
	    	PdfFontFactory.register(tahomaBdFile.getPath(), "tahomabd");
		    	
			// Cp1252 covers the accented Portuguese labels such as "LOCALIZAÇÃO"; PREFER_EMBEDDED
			// embeds the font when possible, so the output does not depend on fonts installed on
			// the reader's machine.
			this.cellFont   = PdfFontFactory.createRegisteredFont("tahoma", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
			this.cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);

			Image imgLogomarca = this.createLogomarca(idEmpresa);
			
			// The header handler is created first because its measured table height sets the top
			// margin below; both handlers draw on every page as it is finished.
			HeaderPageEvent headerHandler = new HeaderPageEvent(doc, imgLogomarca, "RESPOSTA AO TERMO DE REGISTRO DE OCORRÊNCIA");
			pdfDocto.addEventHandler("EndPdfPage", headerHandler);
			pdfDocto.addEventHandler("EndPdfPage", new FooterPageEvent(cellFont, doc, this.createTableRodape(notificacao)));
			
			// Keeps body content clear of the header: a header table 60 points tall gives an
			// 80-point top margin.
			float topMargin = 20f + headerHandler.getTableHeight();
			
			// The 79-point bottom margin leaves room for the footer table, which is fixed at 36
			// points tall.
			doc.setMargins(topMargin, 36f, 79.0f, 36f);
			
			String repoAdicional = this.coreService.getRepoPathLeitura(idEmpresa);

			if (repoAdicional != null && !repoAdicional.isEmpty()) {
				logger.debug("Repositório leitura=>, {}", repoAdicional);
			}

			// Nine equal weights give nine equal columns, so three cells spanning 3 each fill
			// exactly one row.
			Table table = new Table(UnitValue.createPercentArray(new float[] { 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f }));
			table.setWidth(UnitValue.createPercentValue(99));
			table.setFont(this.cellFont);
			table.setFontSize(9f);
			
			Cell cell = null;
			
		    // The label row keeps no bottom border and the value row keeps no top border, so each
		    // label and its value read as one boxed field.
		    cell = new Cell(1, 3).add(new Paragraph("Número:").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
		    cell.setBorderRight(Border.NO_BORDER);
		    table.addCell(cell);
		    
		    cell = new Cell(1, 3).add(new Paragraph("Data Recebimento").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
		    cell.setBorderRight(Border.NO_BORDER);
		    table.addCell(cell);

		    cell = new Cell(1, 3).add(new Paragraph("Data Vencimento").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
		    table.addCell(cell);
		    
		    // Missing dates print as empty strings rather than failing in the formatter.
		    cell = new Cell(1, 3).add(new Paragraph(notificacao.getNroDocumento()).setTextAlignment(TextAlignment.CENTER)).setBorderTop(Border.NO_BORDER);
			table.addCell(cell);

		    cell = new Cell(1, 3).add(new Paragraph(notificacao.getDatRecebimento() != null ? this.dataFmt.format(notificacao.getDatRecebimento()) : "").setTextAlignment(TextAlignment.CENTER)).setBorderTop(Border.NO_BORDER);
			table.addCell(cell);

			cell = new Cell(1, 3).add(new Paragraph(notificacao.getDatHorVencimento() != null ? this.dataFmt.format(notificacao.getDatHorVencimento()) : "").setTextAlignment(TextAlignment.CENTER)).setBorderTop(Border.NO_BORDER);
			table.addCell(cell);
			
			// An optional full-width row addressed to the receiving entity, shown only when one is
			// linked.
			if (notificacao.getEntidade() != null)
				table.addCell(new Cell(1,9).add(new Paragraph("À " + notificacao.getEntidade().getNome())));

			doc.add(table);
			
			// This eight-column table receives no cells before it is added to the document.
			table = new Table(UnitValue.createPercentArray(new float[] { 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f }));
			table.setKeepTogether(true);
			table.setKeepWithNext(true);
			table.setWidth(UnitValue.createPercentValue(99));
			table.setFont(this.cellFont);
			table.setFontSize(9f);

			doc.add(table);
			
			table = new Table(UnitValue.createPercentArray(new float[] { 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f }));
			table.setWidth(UnitValue.createPercentValue(99));
			table.setFont(this.cellFont);
			table.setFontSize(9f);

			table = new Table(UnitValue.createPercentArray(new float[] { 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f }));
			table.setKeepTogether(true);
			table.setWidth(UnitValue.createPercentValue(99));
			table.setFont(this.cellFont);
			table.setFontSize(9f);

			// Section title row: padding and the removal of side and top borders make it a heading
			// above the boxed fields rather than a box of its own.
			cell = new Cell(1, 9).add(new Paragraph("LOCALIZAÇÃO").setFont(this.cellFontBd)).setBorderBottom(Border.NO_BORDER);
			cell.setBorderLeft(Border.NO_BORDER);
			cell.setBorderTop(Border.NO_BORDER);
			cell.setPaddingTop(20f);
			cell.setBorderRight(Border.NO_BORDER);
			cell.setTextAlignment(TextAlignment.CENTER);
			
			table.addCell(cell);

			// The Rodovia and Cidade value cells are filled with empty text, so these fields print
			// blank.
			cell = new Cell(1,9).add(new Paragraph("Rodovia").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
			table.addCell(cell);

		    cell = new Cell(1,9).add(new Paragraph("").setTextAlignment(TextAlignment.CENTER)).setBorderTop(Border.NO_BORDER);
			table.addCell(cell);

			// Cidade spans 3 and Local spans 6, together filling the nine columns.
			cell = new Cell(1,3).add(new Paragraph("Cidade").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
			cell.setBorderRight(Border.NO_BORDER);
			table.addCell(cell);

			cell = new Cell(1,6).add(new Paragraph("Local").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
			table.addCell(cell);
			
			StringBuilder cidadeTxt = new StringBuilder();

			cell = new Cell(1,3).add(new Paragraph(cidadeTxt.toString()).setTextAlignment(TextAlignment.CENTER)).setBorderTop(Border.NO_BORDER);
			table.addCell(cell);
			
			// The map block appears only when non-empty image bytes are passed; its label is kept
			// with the next element so it never ends a page apart from the map.
			if (mapaGoogle != null && mapaGoogle.length > 0) {
				Cell cellMapHeader = new Cell(1,9).add(new Paragraph("Mapa").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
				cellMapHeader.setKeepWithNext(true);
				table.addCell(cellMapHeader);

				// ImageDataFactory detects the format from the bytes themselves; a fixed height of
				// 235 points caps how much of the page the map takes.
				Image mapaImg = new Image(ImageDataFactory.create(mapaGoogle)); 
				
				cell = new Cell(1,9).add(mapaImg.setHeight(235f).setHorizontalAlignment(HorizontalAlignment.CENTER));
				cell.setBorderTop(Border.NO_BORDER);
				table.addCell(cell);
			}
			
			doc.add(table);

			table = new Table(UnitValue.createPercentArray(new float[] { 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f }));
			table.setKeepTogether(true);
			table.setWidth(UnitValue.createPercentValue(99));
			table.setFont(this.cellFont);
			table.setFontSize(9f);
			table.setMarginTop(1.5f);
			
			// A null description becomes empty text; justified alignment suits long free text.
			cell = new Cell(1,9).add(new Paragraph("Descrição:").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
		    table.addCell(cell);
		    
			cell = new Cell(1,9).add(new Paragraph(notificacao.getDescricao() != null ? notificacao.getDescricao() : "").setTextAlignment(TextAlignment.JUSTIFIED)).setBorderTop(Border.NO_BORDER);
			table.addCell(cell);
			
			doc.add(table);
			
			table = new Table(UnitValue.createPercentArray(new float[] { 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f }));
			table.setKeepTogether(true);
			table.setWidth(UnitValue.createPercentValue(99));
			table.setFont(this.cellFont);
			table.setFontSize(9f);
			table.setMarginTop(1.5f);

			// Same heading style as LOCALIZAÇÃO, followed by the concessionaire's answer, or empty
			// text when it is null.
			cell = new Cell(1, 9).add(new Paragraph("RESPOSTA CONCESSIONÁRIA").setFont(this.cellFontBd)).setBorderBottom(Border.NO_BORDER);
			cell.setBorderLeft(Border.NO_BORDER);
			cell.setBorderTop(Border.NO_BORDER);
			cell.setPaddingTop(20f);
			cell.setBorderRight(Border.NO_BORDER);
			cell.setTextAlignment(TextAlignment.CENTER);
			table.addCell(cell);

			table.addCell(new Cell(1,9).add(new Paragraph(notificacao.getSolucao() != null ? notificacao.getSolucao() : "").setTextAlignment(TextAlignment.CENTER)));
			
			doc.add(table);

			// This table is always added to the document, even with no images, in which case it
			// holds no cells.
			table = new Table(UnitValue.createPercentArray(new float[] { 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f }));
			table.setWidth(UnitValue.createPercentValue(99));
			table.setFont(this.cellFont);
			table.setFontSize(9f);

			// The image grid is built only when attachments exist: the title spans all 8 columns
			// and each photo takes 4, so photos pair up two per row.
			if (imagens != null && !imagens.isEmpty()) {
				cell = new Cell(1, 8).add(new Paragraph("IMAGENS").setFont(this.cellFontBd)).setBorderBottom(Border.NO_BORDER);
				cell.setBorderLeft(Border.NO_BORDER);
				cell.setBorderTop(Border.NO_BORDER);
				cell.setBorderRight(Border.NO_BORDER);
				cell.setPaddingTop(20f);
				cell.setTextAlignment(TextAlignment.CENTER);
				table.addCell(cell);

				Anexo anx   = null;
				int idxImg  = 0;
				int idxCtrl = 0;
				
				byte[] gedBytes = null;
				Table tableImg = null;
				Image imgItem = null;
				
				for (NotificacaoAnexo img: imagens) {
					
					anx = img.getAnexo();
					
					// Keeps only attachments whose extension, compared in lower case, is jpg,
					// jpeg, png or jfif; all others, and entries without an attachment, are
					// skipped and get no number.
					if (anx == null || !anx.getExtensao().toLowerCase().equals("jpg") && 
									   !anx.getExtensao().toLowerCase().equals("jpeg") &&
									   !anx.getExtensao().toLowerCase().equals("png") &&
									   !anx.getExtensao().toLowerCase().equals("jfif"))
						continue;

					// A one-column inner table stacks the picture above its caption inside a
					// single grid cell.
					tableImg = new Table(UnitValue.createPercentArray(new float[] { 1.5f })); 				
					tableImg.setWidth(UnitValue.createPercentValue(99));

					// Bytes are fetched from the repository by the attachment's UUID; when none
					// come back, the cell still gets its caption but no picture.
					gedBytes = this.gedService.getFileBytesByUUID(idEmpresa, anx.getUuid(), null);
					
					if (gedBytes != null) {
						imgItem = new Image(ImageDataFactory.create(gedBytes));
						imgItem.setAutoScaleWidth(true);
						imgItem.setHeight(115f);
						tableImg.addCell(new Cell(1,1).add(imgItem).setBorder(Border.NO_BORDER));
					}
					
					// Numbering counts accepted attachments only: with a PDF, then two JPGs, the
					// JPGs are labelled Foto 1 and Foto 2.
					tableImg.addCell(new Cell(1,1).add(new Paragraph(String.format("Foto %d", idxImg+1)).setFontSize(7f)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.CENTER));
					
					table.addCell(new Cell(1, 4).add(tableImg).setBorderBottom(Border.NO_BORDER)).setHorizontalAlignment(HorizontalAlignment.CENTER);
					
					idxImg++;
				}
				
				// Completa a linha quando o número de fotos é ímpar
				if (idxImg % 2 != 0) {
					// idxImg % 2 is 1 here, so exactly one empty 4-column cell is added; with 3
					// photos the rows become photos 1 and 2, then photo 3 and the blank.
					for (idxCtrl = 0; idxCtrl < idxImg % 2; idxCtrl++) {
						table.addCell(new Cell(1, 4).add(new Paragraph("")).setBorderBottom(Border.NO_BORDER));
					}
				}
				
				// A closing full-width row with no top border finishes the grid's outer frame
				// below the last photos.
				table.addCell(new Cell(1, 8).add(new Paragraph("")).setBorderTop(Border.NO_BORDER));
			}
			
			doc.add(table);

			// Closing the document flushes all pages and runs the page-end handlers; the byte
			// array is complete only after this call.
			doc.close();

			baos.flush();

			logger.debug("Documento finalizado, retornando stream PDF...");

			return baos.toByteArray();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		}

		return null;
	}


	/**
	 * Retorna a imagem da logomarca da companhia
	 * 
	 * @param idEmpresa
	 * @return Imagem formatada do PDF
	 * @throws IOException Em caso de erro de leitura do arquivo
	 */
	private Image createLogomarca(Integer idEmpresa) throws IOException {

		// The logo file name is a per-company reference value, joined below to the repository root
		// path.
		String defPath    = this.coreService.getRepoPath(idEmpresa);
		String logomarca  = (String) this.coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);

		// Without a repository path there is no logo, and null is returned instead of an
		// exception.
		if (defPath == null || defPath.isEmpty())
			return null;

		// Builds the path as root, separator, "img", separator, file name.
		StringBuilder logoFile = new StringBuilder();
		logoFile.append(defPath);
		logoFile.append(File.separator);
		logoFile.append("img");
		logoFile.append(File.separator);
		logoFile.append(logomarca);

		if (logoFile.length() == 0)
			return null;

		Path path = Paths.get(logoFile.toString());
		File fileLogo = path.toFile();

		// A logo file that does not exist also gives null.
		if (!fileLogo.exists())
			return null;

		BufferedImage img = ImageIO.read(fileLogo);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Re-encodes the decoded image as JPEG when the path contains "jpg", otherwise as PNG, so
		// a logo.jpeg file is written out as JPEG.
		ImageIO.write(img, logoFile.toString().contains("jpg") ? "jpg" : "png", baos);

		return new Image(ImageDataFactory.create(baos.toByteArray()));
	}

	/**
	 * Builds the footer table from the attendance data; it uses the font fields, so it is called
	 * only after executePDF sets them.
	 */
	private Table createTableRodape(Notificacao notificacao) throws IOException {

		Table table = new Table(UnitValue.createPercentArray(new float[] { 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f }));
		table.setWidth(UnitValue.createPercentValue(99));
		table.setFont(this.cellFont);
		table.setFontSize(8f);
		table.setHeight(36f);
		
		
	    // Twelve equal columns: the responsible person spans 9 and the date spans 3, giving two
	    // label-over-value fields side by side.
	    Cell cell = new Cell(1, 9).add(new Paragraph("Responsável Atendimento:").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
	    cell.setBorderRight(Border.NO_BORDER);
	    table.addCell(cell);
	    
	    cell = new Cell(1, 3).add(new Paragraph("Data:").setFont(this.cellFont).setFontSize(7f)).setBorderBottom(Border.NO_BORDER);
	    table.addCell(cell);
	    
	    // A missing responsible person or attendance date prints as empty text.
	    cell = new Cell(1, 9).add(new Paragraph(notificacao.getResponsavelAtendimento() != null ? notificacao.getResponsavelAtendimento().getNome() : "").setFont(this.cellFont).setFontSize(7f)).setBorderTop(Border.NO_BORDER);
	    cell.setBorderRight(Border.NO_BORDER);
	    table.addCell(cell);
	    
	    cell = new Cell(1, 3).add(new Paragraph(notificacao.getDatAtendimento() != null ? this.dataFmt.format(notificacao.getDatAtendimento()) : "").setFont(this.cellFont).setFontSize(7f)).setBorderTop(Border.NO_BORDER);
	    table.addCell(cell);
	    
		return table;
	}	
}
