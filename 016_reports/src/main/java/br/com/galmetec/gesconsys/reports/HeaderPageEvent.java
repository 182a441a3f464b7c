/*
 * Builds a one-row header table of logo, title and number, and draws it at the top of each page
 * that a PdfDocumentEvent names. The constructor builds the table, then lays it out once against a
 * full A4 area so that its height is known in advance. handleEvent reuses that same table and
 * height for every page. It reads the Document's left, right and top margins at drawing time, not
 * at construction.
 */
package br.com.galmetec.gesconsys.reports;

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
	private String numero;
		
	/**
	 * Height in points from the constructor's trial layout; it stays fixed for the life of the
	 * handler, whatever page is drawn.
	 */
	private float tableHeight;
	
	public HeaderPageEvent(Document doc, Image logomarca, String titulo, String numero) {
		docto = doc;
		this.logomarca = logomarca;
		this.numero = numero;
	
		initTable(titulo);
		TableRenderer renderer = (TableRenderer) this.table.createRendererSubTree();
		// The trial layout needs a renderer parent tied to the document, so that the table is
		// measured in the document's context rather than on its own.
		renderer.setParent(new DocumentRenderer(doc));
		LayoutResult result = renderer.layout(new LayoutContext(new LayoutArea(0, PageSize.A4)));
		tableHeight = result.getOccupiedArea().getBBox().getHeight();
	}
	
	@Override
	public void handleEvent(Event currentEvent) {
        PdfDocumentEvent docEvent = (PdfDocumentEvent) currentEvent;
        PdfDocument pdfDoc = docEvent.getDocument();
        PdfPage page = docEvent.getPage();

        // The content stream is placed before the page's existing streams, so the header is
        // painted beneath anything the page body draws.
        PdfCanvas canvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
        
        // desenha a tabela
        PageSize pageSize = pdfDoc.getDefaultPageSize();
        float coordX = pageSize.getX() + docto.getLeftMargin();
        float coordY = pageSize.getTop() - docto.getTopMargin();
        float width = pageSize.getWidth() - docto.getRightMargin() - docto.getLeftMargin();
        float height = getTableHeight();
        
        // Rectangle takes its lower-left corner, so the box starts at the top margin line and
        // extends height points upward into the margin. For example, a 30-point top margin and a
        // 30-point table fill that margin exactly.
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
		try {
			// Needs a font registered under this name; an IOException is logged and rethrown
			// unchecked.
			PdfFont cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
	
			// Ten equal weights give each column 10% of the table width. The cells below span 2, 6
			// and 2 columns, which fill exactly one row split 20%, 60% and 20%.
			this.table = new Table(UnitValue.createPercentArray(new float[]{1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f}));
			this.table.setWidth(UnitValue.createPercentValue(99f));
			this.table.setFont(cellFontBd);
			this.table.setFontSize(9f);
			
			Cell cell = null;
			
			// Logomarca
			if (logomarca != null) {
				// setHeight changes the caller's Image object itself, fixing the logo at 25 points
				// tall.
				cell = new Cell(1, 2).add(logomarca.setHeight(25f).setHorizontalAlignment(HorizontalAlignment.CENTER));
			} else {
				// Without a logo, an empty cell still takes the two logo columns, so the title
				// keeps starting in the third column.
				cell = new Cell(1, 2).add(new Paragraph(""));
			}
			table.addCell(cell);
			
			// Titulo
			cell = new Cell(1, 6).add(
				new Paragraph(titulo).setFont(cellFontBd).setFontSize(10f)
				.setTextAlignment(TextAlignment.CENTER)
			).setVerticalAlignment(VerticalAlignment.MIDDLE);
			cell.setHeight(25);
			table.addCell(cell);		
			
			// Numero
			cell = new Cell(1, 2)
			.add(
				new Paragraph( (numero != null ? numero : "") ).setFont(cellFontBd).setFontSize(10f)
				.setTextAlignment(TextAlignment.CENTER)
			).setVerticalAlignment(VerticalAlignment.MIDDLE);
			cell.setHeight(25);
			table.addCell(cell);
			
			table.setMarginBottom(8f);
			
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			throw new UncheckedIOException(ioExc);
		}		
	}
}
