/*
 * Draws a one-row header table with a logo, a title and an empty cell at the top of each page of
 * an iText PDF. The constructor builds the table once and measures its height by laying it out on
 * an A4 area under a renderer tied to the target Document. Each page event reuses that table and
 * height to place the header inside the document's left and right margins, just above the top
 * margin line.
 */
package br.com.galmetec.gesconsys.reports.notificacoes;

import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.layout.LayoutArea;
import com.itextpdf.layout.layout.LayoutContext;
import com.itextpdf.layout.layout.LayoutResult;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.properties.VerticalAlignment;
import com.itextpdf.layout.renderer.DocumentRenderer;
import com.itextpdf.layout.renderer.TableRenderer;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderPageEvent implements IEventHandler {
	private static Logger logger = LoggerFactory.getLogger(HeaderPageEvent.class);

	private Document docto;
	private Image logomarca;
	private Table table;
	private float tableHeight;
	
	/**
	 * The logo and title must be final before construction, since the table and its measured
	 * height are fixed here and reused for every page.
	 */
	public HeaderPageEvent(Document doc, Image logomarca, String titulo) {
		docto = doc;
		this.logomarca = logomarca;
		initTable(titulo);
		TableRenderer renderer = (TableRenderer)table.createRendererSubTree();
		renderer.setParent(new DocumentRenderer(doc));
		// The layout result is used only for its height, so the header's rendered height is known
		// before any page is drawn.
		LayoutResult result = renderer.layout(new LayoutContext(new LayoutArea(0, PageSize.A4)));
		tableHeight = result.getOccupiedArea().getBBox().getHeight();
	}

	@Override
	public void handleEvent(Event currentEvent) {
		PdfDocumentEvent docEvent = (PdfDocumentEvent) currentEvent;
        PdfDocument pdfDoc = docEvent.getDocument();
        PdfPage page = docEvent.getPage();
        // The new content stream is inserted before the page's existing streams, so the header is
        // painted first and page content draws over it.
        PdfCanvas canvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
		
        PageSize pageSize = pdfDoc.getDefaultPageSize();
        
        float coordX = pageSize.getX() + docto.getLeftMargin();
        float coordY = pageSize.getTop() - docto.getTopMargin();
        float width = pageSize.getWidth() - docto.getRightMargin() - docto.getLeftMargin();
        float height = getTableHeight();
        
        // A Rectangle takes its lower-left corner, so with an A4 top of 842 and a top margin of 36
        // the area starts at y 806 and rises by the table height into the margin.
        Rectangle rect = new Rectangle(coordX, coordY, width, height);
        try (Canvas aCanvas = new Canvas(canvas, rect)) {
			aCanvas.add(table);
			aCanvas.close();
		}
	}
	
	public float getTableHeight() {
		return tableHeight;
	}

	private void initTable(String titulo) {
		// Font loading can throw IOException, which is logged here and passed to the caller
		// as an unchecked exception.
		try {
			PdfFont cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
			// Ten equal columns; the spans of 2, 6 and 2 below fill exactly one row.
			table = new Table(UnitValue.createPercentArray(new float[]{1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f}));
			table.setWidth(UnitValue.createPercentValue(99));
			table.setFont(cellFontBd);
			table.setFontSize(9);
			Cell cell = null;
			
			if (logomarca != null) {
				// The logo image itself is resized to 25 points high, which changes the caller's
				// object.
				cell = new Cell(1, 2).add((Image)logomarca.setHeight(25f).setHorizontalAlignment(HorizontalAlignment.CENTER));
			} else {
				// An empty paragraph keeps the two-column slot filled when there is no logo.
				cell = new Cell(1, 2).add(new Paragraph(""));
			}
			table.addCell(cell);

			cell = new Cell(1, 6).add((IBlockElement)new Paragraph(titulo)
					.setFont(cellFontBd)
					.setFontSize(10)
					.setTextAlignment(TextAlignment.CENTER))
					.setVerticalAlignment(VerticalAlignment.MIDDLE);
			cell.setHeight(25f);
			table.addCell(cell);
			
			// This blank cell balances the logo cell, so the title stays centred on the page.
			cell = new Cell(1, 2).add(new Paragraph(""));
			table.addCell(cell);
			
			table.setMarginBottom(8f);
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			throw new UncheckedIOException(ioExc);
		}
		
	}

}
