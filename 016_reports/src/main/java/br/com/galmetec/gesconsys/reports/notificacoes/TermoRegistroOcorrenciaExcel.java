/*
 * Produces a one-sheet .xlsx form titled RESPOSTA AO TERMO DE REGISTRO DE OCORRÊNCIA with Apache
 * POI and returns it as a byte array. executeXLS hands the layout to internalExecuteXLS. That
 * method first fills the shared cellStyles map through createStyles, then writes the sheet top to
 * bottom with a running row index: a header with the company logo and name, the notice details, a
 * location built from road stretches and km ranges, a two-column before/after photo grid, and a
 * signature block. The logo path comes from loadLogomarca and photo files are found through
 * GedService; both are decoded by readImage, scaled with imgscalr and embedded through one
 * drawing. The public static helpers stand apart from that path: they convert centimetres to sheet
 * units and compute anchor offsets that centre an image inside a block of cells.
 */
package br.com.galmetec.gesconsys.reports.notificacoes;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.notificacao.TipoAnexoNotificacao;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoAnexo;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodovia;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances keep the three services and a style map that each build refills before use.
 */
public class TermoRegistroOcorrenciaExcel {

	private Logger logger = LoggerFactory//
			.getLogger(TermoRegistroOcorrenciaExcel.class);

	/**
	 * Maps a style key to a style, filled by createStyles for the workbook being built. Styles
	 * belong to the workbook that created them, so each build must refill this map before any
	 * lookup. Keys are the strings passed to put, and some differ from the local variable names;
	 * for example, styleConcessao is stored as styleConcessionaria.
	 */
	private Map<String, CellStyle> cellStyles = new HashMap<String, CellStyle>();

	/**
	 * Used only to look up the parent document type for the Tipo line.
	 */
	private CadastroService cadastroService;

	/**
	 * Supplies the repository path and the logo file name read in loadLogomarca.
	 */
	private CoreService coreService;

	/**
	 * Resolves photo attachments by uuid to file info whose full path is then read as an image.
	 */
	private GedService gedService;

	private static final double PADDING_SIZE = 10.0;

	/**
	 * Parameter order is CoreService, CadastroService, GedService, which differs from the order of
	 * the field declarations.
	 */
	public TermoRegistroOcorrenciaExcel(CoreService coreService, //
			CadastroService cadastroService, GedService gedService) {
		this.cadastroService = cadastroService;
		this.coreService = coreService;
		this.gedService = gedService;
	}

	/**
	 * Returns the workbook bytes. A failure while writing is logged and rethrown, and the workbook
	 * is closed in any case. internalExecuteXLS takes anexos before
	 * planosAcao.
	 */
	public byte[] executeXLS(List<NotificacaoRodovia> rodovias, //
			Notificacao notificacao, //
			List<NotificacaoPlanoAcao> planosAcao, //
			List<NotificacaoAnexo> anexos) throws IOException {
		logger.debug("Iniciando exportação Excel do termo de registro ocorrência...");
		Workbook wb = internalExecuteXLS(rodovias, notificacao, anexos,
				planosAcao);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			throw ioExc;
		} finally {
			// After this close the Workbook must not be touched again; only the bytes already
			// written into baos are returned.
			wb.close();
		}
		return baos.toByteArray();
	}

	private Workbook internalExecuteXLS(List<NotificacaoRodovia> rodovias, //
			Notificacao notificacao, //
			List<NotificacaoAnexo> anexos, //
			List<NotificacaoPlanoAcao> planosAcao) throws IOException {
		// Streaming workbook that keeps at most 100 rows in memory. Older rows are flushed and can
		// no longer be read back with getRow, so the only rows this method looks up again are rows
		// 0 and 1, right after creating them.
		Workbook wb = new SXSSFWorkbook(100);
		// On an IOException or RuntimeException the workbook is closed here before rethrowing. On
		// success the caller, executeXLS, closes it after writing.
		try {
		// Must run before any cellStyles lookup below, because it replaces the map entries with
		// styles owned by this workbook.
		createStyles(wb);
		Sheet sheet = wb.createSheet("RTRO "
				+ notificacao.getId().getIdNotificacao().toString());
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		int idxRow = 0;
		Cell cell;
		CreationHelper helper = wb.getCreationHelper();
		// One drawing is shared by the logo and by every photo picture.
		Drawing<?> drawingPatriarch = sheet.createDrawingPatriarch();
		ClientAnchor anchor;

		// Rows 0 and 1 are created up front so the styled cells of the B1:B3 logo box exist before
		// the merge.
		sheet.createRow(idxRow++);
		sheet.createRow(1);

		Row row = sheet.getRow(0);
		cell = row.createCell(1);
		cell = sheet.getRow(0).createCell(1);
		cell.setCellStyle(cellStyles.get("styleHead"));
		cell = sheet.getRow(1).createCell(1);
		cell.setCellStyle(cellStyles.get("styleHead"));
		cell = row.getCell(1);
		cell.setCellStyle(cellStyles.get("styleHead"));

		// CellRangeAddress strings use 1-based Excel row numbers, while createRow takes 0-based
		// indexes; later ranges therefore add 1 to idxRow. B1:B3 spans row indexes 0 to 2, the
		// same box the logo anchor starts in.
		CellRangeAddress rangeAddr = CellRangeAddress.valueOf(String.format(//
				"B%d:B%d", 1, 3));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// The company name box is C1:E3 on row 0. When getEmpresa() is null the styled cell stays
		// empty, but the merge and border are still drawn.
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleConcessionaria"));
		if (notificacao.getEmpresa() != null) {
			cell.setCellValue(notificacao.getEmpresa().getRazaoSocial());
		}
		rangeAddr = CellRangeAddress.valueOf(String.format("C%d:E%d", 1, 3));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// Row index 4 is Excel row 5. Row index 3 is never created and stays blank as a spacer.
		row = sheet.createRow(4);

		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleCabecalho"));
		cell.setCellValue("RESPOSTA AO TERMO DE REGISTRO DE OCORRÊNCIA");
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:D%d", 5, 5));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// E5 sits outside the B5:D5 merge, so the document number gets its own cell beside the
		// title.
		cell = row.createCell(4);
		cell.setCellStyle(cellStyles.get("styleCabecalho"));
		cell.setCellValue("Nº: " + notificacao.getNroDocumento());

		row = sheet.createRow(5);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		// The addressee line and its B6:E6 merge are laid out only when an entity is set.
		// Otherwise only the bold, empty B6 cell remains.
		if (notificacao.getEntidade() != null) {
			cell.setCellValue("À " + notificacao.getEntidade().getNome());
			rangeAddr = CellRangeAddress.valueOf(String //
					.format("B%d:E%d", 6, 6));
			sheet.addMergedRegion(rangeAddr);
			fillBorderRangeAddr(rangeAddr, sheet);
		}

		row = sheet.createRow(6);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleCabecalho"));
		cell.setCellValue("Registro da ANTT:");
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:E%d", 7, 7));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// From here on, idxRow holds the last row written. Each block increments it before
		// createRow and converts it to Excel numbering with idxRow + 1 in merge ranges; for
		// example, idxRow 7 gives D8:E8 for the type.
		idxRow = 6;

		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue(String.format("TRO: %s",
				notificacao.getNroDocumento()));
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Tipo: ");
		cell = row.createCell(3);

		// The type text is the parent document type's description plus " - " when a parent id
		// exists, followed by the type's own description, as in "Parent - Child". The parent is
		// fetched using the notice's company id. The D:E merge is added only when a type is
		// present, and cell D is created unstyled either way.
		if (notificacao.getTipoNotificacao() != null) {
			String conteudo = "";
			if (notificacao.getTipoNotificacao().getIdTipoDocumentoPai() != null) {
				TipoDocumento doctoPai = this.cadastroService
						.getTipoDocumentoById(notificacao.getId()
								.getIdEmpresa(),
								notificacao.getTipoNotificacao()
										.getIdTipoDocumentoPai());

				conteudo += (doctoPai.getDescricao() + " - ");
			}
			conteudo += notificacao.getTipoNotificacao().getDescricao();
			cell.setCellValue(conteudo);

			rangeAddr = CellRangeAddress.valueOf(String
					.format("D%d:E%d", idxRow + 1, idxRow + 1));
			sheet.addMergedRegion(rangeAddr);

		}

		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBoldWrapped"));
		cell.setCellValue("Ocorrência: ");
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleWrapped"));
		cell.setCellValue(notificacao.getDescricao());
		// The description spans three rows, indexes 8 to 10 (Excel C9:E11). The += 2 below skips
		// the rows covered by the merge without creating them.
		rangeAddr = CellRangeAddress.valueOf(String.format("C%d:E%d",
				idxRow + 1, idxRow + 3));
		sheet.addMergedRegion(rangeAddr);

		idxRow += 2;

		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Recebido em: ");
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleData"));
		cell.setCellValue(notificacao.getDatRecebimento());

		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Data Atendimento: ");
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleData"));
		cell.setCellValue(notificacao.getDatAtendimento());
		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Hora: ");
		cell = row.createCell(4);
		cell.setCellStyle(cellStyles.get("styleHora"));
		cell.setCellValue(notificacao.getHorRegistro());

		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBoldWrapped"));
		cell.setCellValue("Localização: ");
		// Road stretches are joined with " / ". Each one adds its stretch description and, when a
		// start km exists, " -  [km a]" or " -  [km a ao km b]". Numbers use the JVM default
		// locale with grouping and up to three decimals, so 1234.5 prints as 1.234,5 under a
		// Brazilian default locale and as 1,234.5 under an English one.
		if (rodovias != null) {
			NumberFormat nmf = NumberFormat.getInstance();
			nmf.setGroupingUsed(true);
			nmf.setMaximumFractionDigits(3);
			nmf.setMinimumFractionDigits(0);
			cell = row.createCell(2);

			StringBuilder rdvTxt = new StringBuilder();
			for (NotificacaoRodovia rdv : rodovias) {
				if (rdvTxt.length() > 0)
					rdvTxt.append(" / ");
				rdvTxt.append(rdv.getTrecho().getDescricao());
				if (rdv.getKmInicial() != null) {
					rdvTxt.append(" -  [km ").append(
							nmf.format(rdv.getKmInicial()));
					if (rdv.getKmFinal() != null)
						rdvTxt.append(" ao km ").append( //
								nmf.format(rdv.getKmFinal()));
					rdvTxt.append("]");
				}
			}
			cell.setCellStyle(cellStyles.get("styleWrapped"));
			cell.setCellValue(rdvTxt.toString());
		}

		// The C:E merge for the location row is added even when rodovias is null and no C cell was
		// created.
		rangeAddr = CellRangeAddress.valueOf(String.format("C%d:E%d",
				idxRow + 1, idxRow + 1));
		sheet.addMergedRegion(rangeAddr);

		// The += 2 followed by ++ leaves two uncreated blank rows (indexes 14 and 15), so
		// Observação lands at index 16.
		idxRow += 2;

		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Observação: ");
		cell = row.createCell(2);
		// The observation cell has no style set, so it uses the workbook default.
		cell.setCellValue(notificacao.getObservacao());
		rangeAddr = CellRangeAddress.valueOf(String.format("C%d:E%d",
				idxRow + 1, idxRow + 1));
		sheet.addMergedRegion(rangeAddr);

		idxRow++;
		row = sheet.createRow(idxRow);

		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleCabecalho"));
		cell.setCellValue("Resposta da Concessionária:");
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:E%d",
				idxRow + 1, idxRow + 1));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		idxRow++;
		row = sheet.createRow(idxRow);

		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleWrapped"));
		cell.setCellValue(notificacao.getSolucao());

		// The solution text fills a bordered three-row box (Excel B19:E21 when idxRow is 18),
		// which is why += 2 follows.
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:E%d",
				idxRow + 1, idxRow + 3));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		idxRow += 2;

		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleCabecalho"));
		cell.setCellValue("Registro Fotográfico");
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:E%d",
				idxRow + 1, idxRow + 1));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// Header row for the photo grid. Antes covers columns B:C and Depois covers D:E, matching
		// the picture anchors below.
		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleCabecalho"));
		cell.setCellValue("Antes");
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:C%d",
				idxRow + 1, idxRow + 1));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleCabecalho"));
		cell.setCellValue("Depois");
		rangeAddr = CellRangeAddress.valueOf(String.format("D%d:E%d",
				idxRow + 1, idxRow + 1));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// loadLogomarca only builds a path. readImage returns null when no such file exists or it
		// cannot be decoded, and in that case no logo is placed.
		String logoBytes = loadLogomarca(notificacao.getId().getIdEmpresa());
		BufferedImage logoImg = (logoBytes != null) ? readImage(logoBytes) : null;
		if (logoImg != null) {
			BufferedImage scaledImg;
			// Logos wider than 110 px are scaled to 110 px wide, keeping their aspect ratio;
			// narrower ones keep their size.
			if (logoImg.getWidth() > 110)
				scaledImg = Scalr.resize(logoImg, Scalr.Mode.FIT_TO_WIDTH, //
						110, new BufferedImageOp[0]);
			else
				scaledImg = logoImg;
			
			// The anchor starts at B1. pict.resize() below resets the bottom-right corner to the
			// picture's own size, so col2 and row2 matter only until then.
			anchor = helper.createClientAnchor();
			anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
			anchor.setCol1(1);
			anchor.setCol2(2);
			anchor.setRow1(0);
			anchor.setRow2(3);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The encoding and picture type are chosen by whether the path contains the text jpg.
			// Any other path, including one with JPG or jpeg, is re-encoded as PNG, so the bytes
			// and the declared type always agree.
			ImageIO.write(scaledImg,
					(logoBytes.contains("jpg") ? "jpg" : "png"), baos);
			int imgIndex = wb
					.addPicture(baos.toByteArray(), (logoBytes.contains("jpg") ? Workbook.PICTURE_TYPE_JPEG
							: Workbook.PICTURE_TYPE_PNG));

			Picture pict = drawingPatriarch.createPicture(anchor, imgIndex);
			pict.resize();
		}

		// idxMerge remembers the Antes/Depois header row (index 22 at this point), and both photo
		// columns start on the row after it.
		int idxMerge = idxRow;
		int iRow = 0, jRow = 0, imgCount = 0;
		// imgCount is the larger of the before-photo and after-photo counts, and each photo takes
		// two rows, so the grid is 2 × imgCount rows. For example, 3 before photos and 1 after
		// photo give 6 rows.
		if (anexos != null) {
			int imgAntes = 0, imgDepois = 0;
			for (NotificacaoAnexo anexo : anexos) {
				if (anexo.getTipoAnexo().equals( //
						TipoAnexoNotificacao.TIPO_FOTO_ANTES.getCode())) {
					imgAntes++;
				} else if (anexo.getTipoAnexo().equals( //
						TipoAnexoNotificacao.TIPO_FOTO_DEPOIS.getCode())) {
					imgDepois++;
				}
			}
			imgCount = imgAntes;
			if (imgDepois > imgAntes)
				imgCount = imgDepois;

			// Rows are created before any picture is placed so each row gets the 120 px (90 pt)
			// height that sizes a two-row photo slot. Cells B to E are created empty.
			for (iRow = 0; iRow < imgCount; iRow++) {
				for (jRow = 0; jRow < 2; jRow++) {
					idxRow++;
					row = sheet.createRow(idxRow);
					row.setHeightInPoints((float) Units.pixelToPoints(120.0));
					cell = row.createCell(1);
					cell = row.createCell(2);
					cell = row.createCell(3);
					cell = row.createCell(4);
				}
			}

			// Resets to the first photo row for the before column.
			idxRow = idxMerge + 1;

			for (NotificacaoAnexo anexo : anexos) {
				if (anexo.getTipoAnexo().equals( //
						TipoAnexoNotificacao.TIPO_FOTO_ANTES.getCode())) {
					// Entries without an id or file reference take no slot. Entries whose file or
					// image cannot be loaded after this point still leave an empty two-row slot,
					// because idxRow has already been advanced.
					if (anexo.getIdAnexo() == null || anexo.getAnexo() == null)
						continue;

					// This two-cell anchor covers columns B:C and two rows, so the picture is
					// stretched to fill that box instead of keeping its natural size.
					anchor = helper.createClientAnchor();
					anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
					anchor.setCol1(1);
					anchor.setCol2(3);
					anchor.setRow1(idxRow);
					anchor.setRow2(idxRow + 2);
					idxRow += 2;

					// The third argument is true here and false in the after-photo loop.
					UploadedFileInfo fileInfo = gedService.getFileInfoByUuid(
							anexo.getId().getIdEmpresa(), anexo.getAnexo()
									.getUuid(), true);
					if (fileInfo == null)
						continue;

					BufferedImage img = readImage(fileInfo.getFullPath());
					if (img == null)
						continue;
					BufferedImage scaledImg;
					// Photos taller than 360 px are scaled to 240 px high, keeping their aspect
					// ratio; for example, 1200×1600 becomes 180×240. This shrinks the embedded
					// bytes, while the size shown on the sheet comes from the anchor.
					if (img.getHeight() > 360)
						scaledImg = Scalr.resize(img, //
								Scalr.Mode.FIT_TO_HEIGHT, 240,
								new BufferedImageOp[0]);
					else
						scaledImg = img;

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Applies the same jpg-or-png rule as the logo, tested on the file name
					// instead of the path.
					ImageIO.write(scaledImg,
							fileInfo.getFileName().contains("jpg") ? "jpg"
									: "png", baos);
					int imgIndex = wb.addPicture(baos.toByteArray(), //
							fileInfo.getFileName().contains("jpg") ? Workbook.PICTURE_TYPE_JPEG
									: Workbook.PICTURE_TYPE_PNG);
					drawingPatriarch.createPicture(anchor, imgIndex);
				}
			}

			// Resets again so the after column fills from the same first row, whatever number of
			// before photos was placed.
			idxRow = idxMerge + 1;

			for (NotificacaoAnexo anexo : anexos) {
				if (anexo.getTipoAnexo().equals( //
						TipoAnexoNotificacao.TIPO_FOTO_DEPOIS.getCode())) {
					if (anexo.getIdAnexo() == null || anexo.getAnexo() == null)
						continue;

					// Uses the same slot logic as the before loop, anchored over columns D:E (col
					// 3 up to, but not including, col 5).
					anchor = helper.createClientAnchor();
					anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
					anchor.setCol1(3);
					anchor.setCol2(5);
					anchor.setRow1(idxRow);
					anchor.setRow2(idxRow + 2);
					idxRow += 2;

					UploadedFileInfo fileInfo = gedService.getFileInfoByUuid(
							anexo.getId().getIdEmpresa(), anexo.getAnexo()
									.getUuid(), false);
					if (fileInfo == null)
						continue;

					BufferedImage img = readImage(fileInfo.getFullPath());
					if (img == null)
						continue;
					BufferedImage scaledImg;
					if (img.getHeight() > 360)
						scaledImg = Scalr.resize(img, //
								Scalr.Mode.FIT_TO_HEIGHT, 240,
								new BufferedImageOp[0]);
					else
						scaledImg = img;

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(scaledImg,
							fileInfo.getFileName().contains("jpg") ? "jpg"
									: "png", baos);
					int imgIndex = wb.addPicture(baos.toByteArray(), //
							fileInfo.getFileName().contains("jpg") ? Workbook.PICTURE_TYPE_JPEG
									: Workbook.PICTURE_TYPE_PNG);
					drawingPatriarch.createPicture(anchor, imgIndex);
				}
			}

		}

		// Moves to the row after the photo grid, with a floor at index 25 so the signature block
		// starts no higher than that. For example, imgCount 3 gives 22 + 6 = 28, while imgCount 0
		// gives 22, which is raised to 25.
		idxRow = idxMerge + imgCount * 2;
		if (idxRow < 25) {
			idxRow += 25 - idxRow;
		}

		// idxMerge marks the signature header row. It is later pushed down by the cargo row and by
		// the += 2 below.
		idxMerge = idxRow + 1;
		idxRow++;

		row = sheet.createRow(idxRow);

		// Signature headers: Assinatura over B:C for the responsible person, and Recebido ANTT
		// over D:E for the receiving side.
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleCabecalho"));
		cell.setCellValue("Assinatura:");
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:C%d",
				idxRow + 1, idxRow + 1)));

		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleCabecalho"));
		cell.setCellValue("Recebido ANTT:");
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format(//
				"D%d:E%d", idxRow + 1, idxRow + 1)));
		
		// The responsible user's name goes in column B of the next row. If the user has a
		// non-empty cargo, it goes on an extra row below, and idxMerge is bumped so the bordered
		// box grows by that row.
		Usuario usrResp = notificacao.getResponsavelArea();
		idxRow++;
		row = sheet.createRow(idxRow);

		cell = row.createCell(1);
		if (usrResp != null) {
			cell.setCellValue(usrResp.getNome());
			if (usrResp.getCargo() != null && !usrResp.getCargo().isEmpty()) {
				idxRow++;
				Row rowCargo = sheet.createRow(idxRow);
				Cell cellCargo = rowCargo.createCell(1);
				cellCargo.setCellValue(usrResp.getCargo());
				cellCargo.setCellStyle(cellStyles.get("styleWrapped"));
				idxMerge++;
				cellCargo = rowCargo.createCell(3);
				cellCargo.setCellStyle(cellStyles.get("styleWrapped"));
				cellCargo.setCellValue(" ");
			}

		} else
			cell.setCellValue(" ");
		cell.setCellStyle(cellStyles.get("styleWrapped"));

		// Column D on the name row gets a bordered blank so the receiver column is outlined even
		// when empty.
		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleBorder"));
		cell.setCellValue(" ");

		
		// With a cargo row, idxRow points at that row, so idxRow used unchanged as an Excel number
		// names the name row above it. For example, name at index 27 and cargo at index 28 give
		// B28:C28 and D28:E28. Without a cargo, no merge is added here.
		if(usrResp != null && usrResp.getCargo() != null && !usrResp.getCargo().isEmpty()) {
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:C%d",
					idxRow, idxRow)));
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format(//
					"D%d:E%d", idxRow, idxRow)));
		}
		
		// Adds blank bordered rows until idxRow passes idxMerge. Without a cargo: idxMerge is 26 +
		// 2 = 28 and idxRow is 27, so rows 28 and 29 are created and idxRow ends at 29. With a
		// cargo: idxMerge is 29 and idxRow is 28, so rows 29 and 30 are created.
		idxMerge += 2;
		while (idxMerge >= idxRow) {
			idxRow++;

			row = sheet.createRow(idxRow);

			cell = row.createCell(1);
			cell.setCellValue(" ");
			cell.setCellStyle(cellStyles.get("styleBorder"));
			cell = row.createCell(2);
			cell.setCellValue(" ");
			cell.setCellStyle(cellStyles.get("styleBorder"));
			cell = row.createCell(3);
			cell.setCellValue(" ");
			cell.setCellStyle(cellStyles.get("styleBorder"));
			cell = row.createCell(4);
			cell.setCellValue(" ");
			cell.setCellStyle(cellStyles.get("styleBorder"));
		}

		// In Excel numbers, idxRow - 1 to idxRow + 1 covers row indexes idxRow - 2 to idxRow.
		// Without a cargo that is rows 27 to 29 (the name plus two blanks); with a cargo it is
		// rows 28 to 30 (the cargo plus two blanks).
		sheet.addMergedRegion(CellRangeAddress.valueOf(//
				String.format("B%d:C%d", idxRow - 1, idxRow + 1)));
		sheet.addMergedRegion(CellRangeAddress.valueOf(//
				String.format("D%d:E%d", idxRow - 1, idxRow + 1)));

		// Widths are in 1/256 of a character. Column A is a narrow margin, and B to E are each
		// about 20.5 characters wide (5250 / 256 ≈ 20.5).
		sheet.setColumnWidth(0, 300);
		sheet.setColumnWidth(1, 5250);
		sheet.setColumnWidth(2, 5250);
		sheet.setColumnWidth(3, 5250);
		sheet.setColumnWidth(4, 5250);

		return wb;
		} catch (IOException | RuntimeException exc) {
			wb.close();
			throw exc;
		}
	}

	/**
	 * Each style is created from this workbook and stored under a string key; put replaces any
	 * entry left by an earlier build.
	 */
	private void createStyles(Workbook wb) {
		// Needed only to build the XSSFColor for the header fill.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");

		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 8);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

		Font fontTitle = wb.createFont();
		fontTitle.setFontHeightInPoints((short) 16);
		fontTitle.setFontName("Calibri");

		Font fontBigHeader = wb.createFont();
		fontBigHeader.setFontHeightInPoints((short) 12);
		fontBigHeader.setColor(IndexedColors.BLACK.getIndex());
		fontBigHeader.setFontName("Calibri");

		Font fontConcessao = wb.createFont();
		fontConcessao.setFontHeightInPoints((short) 14);
		fontConcessao.setColor(IndexedColors.BLACK.getIndex());
		fontConcessao.setFontName("Calibri");
		fontConcessao.setBold(true);

		Font fontBig = wb.createFont();
		fontBig.setFontHeightInPoints((short) 12);
		fontBig.setFontName("Calibri");

		Font fontSub = wb.createFont();
		fontSub.setFontHeightInPoints((short) 11);
		fontSub.setFontName("Calibri");

		fontSub.setBold(true);

		Font fontQtde = wb.createFont();
		fontQtde.setFontHeightInPoints((short) 11);
		fontQtde.setFontName("Calibri");

		// Black thin borders on all four sides, used for the blank cells of the signature box.
		CellStyle styleBorder = wb.createCellStyle();
		styleBorder.setBorderBottom(BorderStyle.THIN);
		styleBorder.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderLeft(BorderStyle.THIN);
		styleBorder.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderRight(BorderStyle.THIN);
		styleBorder.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderTop(BorderStyle.THIN);
		styleBorder.setTopBorderColor(IndexedColors.BLACK.getIndex());
		cellStyles.put("styleBorder", styleBorder);

		CellStyle styleBot = wb.createCellStyle();
		styleBot.setFont(fontBase);
		styleBot.setAlignment(HorizontalAlignment.CENTER);
		styleBot.setWrapText(true);
		styleBot.setVerticalAlignment(VerticalAlignment.CENTER);
		styleBot.setBorderBottom(BorderStyle.THIN);
		styleBot.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBot.setBorderRight(BorderStyle.THIN);
		styleBot.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBot.setBorderTop(BorderStyle.THIN);
		styleBot.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBot", styleBot);

		CellStyle styleBorderCinza = wb.createCellStyle();
		styleBorderCinza.setBorderBottom(BorderStyle.THIN);
		styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleBorderCinza.setBorderLeft(BorderStyle.THIN);
		styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleBorderCinza.setBorderRight(BorderStyle.THIN);
		styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleBorderCinza.setBorderTop(BorderStyle.THIN);
		styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		cellStyles.put("styleBorderCinza", styleBorderCinza);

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
		cellStyles.put("styleBase", styleBase);

		DataFormat formatter = wb.createDataFormat();
		CellStyle styleNumerico = wb.createCellStyle();
		styleNumerico.setFont(fontBase);
		styleNumerico.setBorderBottom(BorderStyle.THIN);
		styleNumerico
				.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleNumerico.setBorderLeft(BorderStyle.THIN);
		styleNumerico.setLeftBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleNumerico.setBorderRight(BorderStyle.THIN);
		styleNumerico.setRightBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleNumerico.setBorderTop(BorderStyle.THIN);
		styleNumerico.setTopBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleNumerico.setAlignment(HorizontalAlignment.RIGHT);
		styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));
		cellStyles.put("styleNumerico", styleNumerico);

		CellStyle styleHead = wb.createCellStyle();
		// Starts from the grey border style, then adds bold 8 pt text, centred and wrapped.
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		cellStyles.put("styleHead", styleHead);

		CellStyle styleWrapp = wb.createCellStyle();
		styleWrapp.setFont(fontBase);
		styleWrapp.setAlignment(HorizontalAlignment.LEFT);
		styleWrapp.setVerticalAlignment(VerticalAlignment.CENTER);
		styleWrapp.setWrapText(true);
		cellStyles.put("styleWrapped", styleWrapp);

		CellStyle styleCabecalho = wb.createCellStyle();
		styleCabecalho.setFont(fontBigHeader);
		styleCabecalho.setBorderBottom(BorderStyle.THIN);
		styleCabecalho.setBottomBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleCabecalho.setBorderLeft(BorderStyle.THIN);
		styleCabecalho.setLeftBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleCabecalho.setBorderRight(BorderStyle.THIN);
		styleCabecalho.setRightBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleCabecalho.setBorderTop(BorderStyle.THIN);
		styleCabecalho.setTopBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleCabecalho.setAlignment(HorizontalAlignment.LEFT);
		styleCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
		styleCabecalho.setWrapText(true);
		((XSSFCellStyle) styleCabecalho)
				.setFillForegroundColor(new XSSFColor(new Color(169, 169, 169),
						idxColor));
		// The XSSFCellStyle cast above works because SXSSFWorkbook hands out XSSF cell styles. The
		// custom grey fill (169, 169, 169) shows only with the solid pattern set here.
		styleCabecalho.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyles.put("styleCabecalho", styleCabecalho);

		CellStyle styleConcessao = wb.createCellStyle();
		styleConcessao.setFont(fontConcessao);
		styleConcessao.setBorderBottom(BorderStyle.THIN);
		styleConcessao.setBottomBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleConcessao.setBorderLeft(BorderStyle.THIN);
		styleConcessao.setLeftBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleConcessao.setBorderRight(BorderStyle.THIN);
		styleConcessao.setRightBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleConcessao.setBorderTop(BorderStyle.THIN);
		styleConcessao.setTopBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleConcessao.setAlignment(HorizontalAlignment.CENTER);
		styleConcessao.setVerticalAlignment(VerticalAlignment.CENTER);
		styleConcessao.setWrapText(true);
		cellStyles.put("styleConcessionaria", styleConcessao);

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
		styleQtd.setDataFormat(formatter.getFormat("##,##0.00"));
		cellStyles.put("styleQtd", styleQtd);

		CellStyle styleData = wb.createCellStyle();
		// Cloned from styleBase for its font and vertical centring, then every border is set to
		// NONE, leaving a borderless, left-aligned cell that shows dates as dd/MM/yyyy.
		styleData.cloneStyleFrom(styleBase);
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.LEFT);
		styleData.setWrapText(true);
		styleData.setBorderBottom(BorderStyle.NONE);
		styleData.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setBorderLeft(BorderStyle.NONE);
		styleData.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setBorderRight(BorderStyle.NONE);
		styleData.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setBorderTop(BorderStyle.NONE);
		styleData.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleData", styleData);

		CellStyle styleHora = wb.createCellStyle();
		// Same approach as styleData, but with an HH:mm time format.
		styleHora.cloneStyleFrom(styleBase);
		styleHora.setDataFormat(formatter.getFormat("HH:mm"));
		styleHora.setAlignment(HorizontalAlignment.LEFT);
		styleHora.setWrapText(true);
		styleHora.setBorderBottom(BorderStyle.NONE);
		styleHora.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleHora.setBorderLeft(BorderStyle.NONE);
		styleHora.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleHora.setBorderRight(BorderStyle.NONE);
		styleHora.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleHora.setBorderTop(BorderStyle.NONE);
		styleHora.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleHora", styleHora);

		CellStyle styleBaseNegrito = wb.createCellStyle();
		// Uses the bold 11 pt fontSub with no borders, for field labels.
		styleBaseNegrito.setFont(fontSub);
		styleBaseNegrito.setWrapText(true);
		styleBaseNegrito.setBorderBottom(BorderStyle.NONE);
		styleBaseNegrito.setBottomBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleBaseNegrito.setBorderLeft(BorderStyle.NONE);
		styleBaseNegrito.setLeftBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleBaseNegrito.setBorderRight(BorderStyle.NONE);
		styleBaseNegrito.setRightBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		styleBaseNegrito.setBorderTop(BorderStyle.NONE);
		styleBaseNegrito.setTopBorderColor(IndexedColors.GREY_50_PERCENT
				.getIndex());
		cellStyles.put("styleBaseNegrito", styleBaseNegrito);

		CellStyle styleBoldWrapp = wb.createCellStyle();
		styleBoldWrapp.setFont(fontSub);
		styleBoldWrapp.setAlignment(HorizontalAlignment.LEFT);
		styleBoldWrapp.setVerticalAlignment(VerticalAlignment.CENTER);
		styleBoldWrapp.setWrapText(true);
		cellStyles.put("styleBoldWrapped", styleBoldWrapp);
	}

	/**
	 * Reads the logo or a photo, or returns null when the file is missing or cannot be read.
	 */
	private BufferedImage readImage(String imagePath) {
		// Only regular files are read. ImageIO.read also returns null when it has no reader for
		// the format, so callers check for null either way.
		File imageFile = Paths.get(imagePath).toFile();
		if (!imageFile.isFile())
			return null;
		try {
			return ImageIO.read(imageFile);
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			return null;
		}
	}

	/**
	 * Applies thin borders to the outer edges of a merged range by restyling the sheet's edge
	 * cells, since a merged area takes its borders from its own cells.
	 */
	private void fillBorderRangeAddr(CellRangeAddress rangeAddress, Sheet sheet) {
		RegionUtil.setBorderTop(BorderStyle.THIN, rangeAddress, sheet);
		RegionUtil.setBorderLeft(BorderStyle.THIN, rangeAddress, sheet);
		RegionUtil.setBorderRight(BorderStyle.THIN, rangeAddress, sheet);
		RegionUtil.setBorderBottom(BorderStyle.THIN, rangeAddress, sheet);
	}

	private String loadLogomarca(Integer idEmpresa) throws IOException {
		// Builds repoPath/img/<logo name> from two per-company settings. It returns null only when
		// the repository path is null or empty, and does not check that the file exists; readImage
		// does that.
		String defPath = coreService.getRepoPath(idEmpresa);
		String logomarca = (String) coreService.getRefValueByName(idEmpresa,
				TipoRefCode.INFRA_LOGOMARCA);
		if (defPath == null || defPath.isEmpty())
			return null;
		StringBuilder logoFile = new StringBuilder();
		logoFile.append(defPath).append(File.separator).append("img")
				.append(File.separator).append(logomarca);

		return logoFile.toString();
	}

	/**
	 * 10 points in EMU (10 × 12700 = 127000), the minimum margin kept between a picture and the
	 * edges of its cell block.
	 */
	private static final int PADDING = Units.toEMU(10);

	public static void drawImageInCell(Workbook wb, Sheet sheet,//
			int cellW, int cellH, String imgPath, //
			int col, int row, int colSize, int rowSize) throws IOException {
		// Centres the image file in a block of colSize columns by rowSize rows starting at (col,
		// row). cellW and cellH give that block's size in pixels and are converted to points for
		// calCellAnchor. The file bytes are always added as PNG.
		Path path = Paths.get(imgPath);
		BufferedImage img = ImageIO.read(path.toFile());
		int[] anchorArray = calCellAnchor(//
				Units.pixelToPoints(cellW), Units.pixelToPoints(cellH), //
				img.getWidth(), img.getHeight());
		XSSFClientAnchor anchor = new XSSFClientAnchor(//
				anchorArray[0], anchorArray[1], anchorArray[2], anchorArray[3],
				(short) col, row, (short) (col + colSize), row + rowSize);
		int index = wb.addPicture(Files.readAllBytes(path),
				Workbook.PICTURE_TYPE_PNG);
		sheet.createDrawingPatriarch().createPicture(anchor, index);
	}

	public static int cmToPx(double cm) {
		// Uses 96 px per inch and 2.54 cm per inch, so 1 cm gives round(37.8) = 38 px.
		return (int) Math.round(cm * 96 / 2.54);
	}

	public static int cmToH(double cm) {
		// Converts pixels to points (× 0.75), then multiplies by 20 to get twentieths of a point.
		// For 1 cm: 38 px → 28.5 pt → 570.
		return (int) (Units.pixelToPoints(cmToPx(cm)) * 20);
	}

	public static int cmToW(double cm) {
		// Yields the column width in 1/256 of a character. For 1 cm: 38 px, then (33 / 8 × 7 + 5)
		// / 7 × 256 ≈ 1238.9, which rounds to 1239.
		return (int) Math
				.round(((cmToPx(cm) - 5) / 8d * 7 + 5) / 7 * 256);
	}

	public static int[] calCellAnchor(double cellX, double cellY, int imgX,
			int imgY) {
		// fixTop is true, so the image is first fitted to the cell height.
		return calCoordinate(true, cellX, cellY, imgX, imgY);
	}

	private static int[] calCoordinate(boolean fixTop, double cellX,
			double cellY, int imgX, int imgY) {
		// The image height is fitted to cellY minus 20 points (PADDING above and below), so its
		// width in EMU is that height times this ratio, and x becomes half of the cell width left
		// over.
		double ratio = (double) imgX / imgY;
		// calculate X and Y axis margin
		int x = (int) Math.round(Units.toEMU(cellY - 20) * ratio);
		// Example: a 200 × 100 pt cell and a 400 × 200 px image give a width of 80 × 12700 × 2 =
		// 2,032,000 against a cell width of 2,540,000, so x = 254,000.
		x = (Units.toEMU(cellX) - x) / 2;
		// fix X negative margin, lower than cell left side
		if (x < PADDING) {
			// A side margin below PADDING means the image is too wide for a height fit. The call
			// is then repeated with width and height swapped and fixTop false, which fits the
			// width and centres the image vertically.
			return calCoordinate(false, cellY, cellX, imgY, imgX);
		}
		return calDirection(fixTop, x);
	}

	private static int[] calDirection(boolean fixTop, int x) {
		// Returns {dx1, dy1, dx2, dy2}. The start offsets are positive insets from the first
		// cell's top-left corner, and the end offsets are negative, pulling the bottom-right
		// corner back by the same margins; the example above gives {254000, 127000, -254000,
		// -127000}.
		if (fixTop) {
			// fix top, adjust left and right
			return new int[] { x, PADDING, -x, -PADDING };
		} else {
			// fix left and right, adjust top and bottom
			return new int[] { PADDING, x, -PADDING, -x };
		}
	}
}
