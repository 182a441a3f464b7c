/*
 * Draws a footer on each PDF page it is called for: an optional table near the bottom edge, then
 * the current date and time on the left and a page counter on the right. The constructor measures
 * the table once, and callers can read that height through getTableHeight. handleEvent then paints
 * on every page event, reusing the same table and font.
 */
package br.com.galmetec.gesconsys.reports.notificacoes;

import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.layout.LayoutArea;
import com.itextpdf.layout.layout.LayoutContext;
import com.itextpdf.layout.layout.LayoutResult;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.renderer.DocumentRenderer;
import com.itextpdf.layout.renderer.TableRenderer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class FooterPageEvent implements IEventHandler {
	Document docto;
	
	PdfFont pdfFont;
	
	private Table table;
	private float tableHeight;
	
	public FooterPageEvent(PdfFont pdfFont, Document doc, Table table) {
		tableHeight = 15f; // valor 'aproximado'
		this.pdfFont = pdfFont;
		docto = doc;
		this.table = table;
		// Without a table the height stays at the 15-point estimate; with one, the table is laid
		// out against an A4 area to measure the height it really takes.
		if (table != null) {
			TableRenderer renderer = (TableRenderer)table.createRendererSubTree();
			renderer.setParent(new DocumentRenderer((Document)doc));
			LayoutResult result = renderer.layout(new LayoutContext(new LayoutArea(0, PageSize.A4)));
			tableHeight = result.getOccupiedArea().getBBox().getHeight();
		}
	}

	@Override
	public void handleEvent(Event currentEvent) {
		PdfDocumentEvent docEvent = (PdfDocumentEvent) currentEvent;
        PdfDocument pdfDoc = docEvent.getDocument();
        PdfPage page = docEvent.getPage();
        // A content stream inserted before the existing ones, so the footer is painted beneath the
        // page's own content.
        PdfCanvas canvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
		
        // coloca data/hota atual na pagina
		DateTimeFormatter dataHoraFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
		Paragraph paragraph = new Paragraph(dataHoraFmt.format(LocalDateTime.now()))
				.setFont(pdfFont)
				.setFontSize(7)
				.setTextAlignment(TextAlignment.LEFT)
				.setMarginLeft(30f);

		// coloca paginacao na pagina
		Paragraph numberPage = new Paragraph(String.format("P\u00e1gina: %02d/%02d", pdfDoc.getPageNumber(page), pdfDoc.getNumberOfPages()))
				.setFontSize(7)
				.setTextAlignment(TextAlignment.RIGHT);
		 
        PageSize pageSize = pdfDoc.getDefaultPageSize();

        Rectangle rect;
		
        if (table != null) {
        	// desenha a tabela no rodape
        	
        	// Coordinate (x,y), it's located in bottom-left corner of page
        	float llx = pageSize.getX() + docto.getLeftMargin();
        	float deltaY = 11;
        	// The table box starts 11 points above the bottom edge of the page.
        	float lly = 22 - deltaY;
        	// PageSize -- metodods para facilitaer pegar esss valores -- 595.0 x 842.0 (tamanho A4 em pontos -- pontos eh a menor unidade de medida)
        	// tamnaho A4 == 210mm x 297mm -- logo 72 pontos == 25.4mm (72 pontos por polegada -- nao importando o tamanho em que voce eateja usando)
        	float width = page.getPageSize().getWidth() - 72;
        	// 22 mm is 22 / 25.4 * 72, about 62.4 points of height; the width leaves 72 points
        	// (one inch) off the page width.
        	float height = millimetersToPoints(22);
        	rect = new Rectangle(llx, lly, width, height);
        	try (Canvas canvasTbl = new Canvas(canvas, rect)) {
       			canvasTbl.add(table);
       			canvasTbl.close();
        	}
        }

		// Date and page number share the same box but go into separate canvases, so both sit on
		// its first line, one left-aligned and one right-aligned, instead of stacking one under
		// the other.
		rect = new Rectangle(1, 6, page.getPageSize().getWidth() - 24, 36);
		try (Canvas aCanvas = new Canvas(canvas, rect)) {
			aCanvas.add(paragraph);
			aCanvas.close();
		}
		
		rect = new Rectangle(1, 6, page.getPageSize().getWidth() - 24, 36);
		try (Canvas bCanvas = new Canvas(canvas, rect)) {
			bCanvas.add(numberPage);
			bCanvas.close();
		}
	}
	
	/**
	 * Measured table height, or 15 when no table was given.
	 */
	public float getTableHeight() {
		return tableHeight;
	}
	
	private static float millimetersToPoints(float value) {
        return (value / 25.4f) * 72f;
    }

}
