/*
 * Draws a PDF footer each time iText fires the document event it is registered for. The footer has
 * an optional table band plus one line with the current date and time on the left and "Página:
 * NN/MM" on the right. The constructor lays the table out once on an A4 area and stores its
 * height, which getTableHeight exposes. handleEvent then paints everything onto a canvas placed
 * beneath the page's existing content.
 */
package br.com.galmetec.gesconsys.reports;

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

/**
 * A handler that writes a footer (optional table, date/time and page number)
 * on each page it is called for.
 */
public class FooterPageEvent  implements IEventHandler {

    /**
     * Layout document whose left margin positions the table band. The constructor also uses it to
     * give the measuring renderer a parent.
     */
    Document docto;
    PdfFont pdfFont;
    private Table table;
    /**
     * Stays at 15 points when no table is given; otherwise the constructor replaces it with the
     * measured height.
     */
    private float tableHeight = 15f;

    /**
     * table may be null, in which case nothing is measured and handleEvent draws only the date and
     * time and the page number.
     */
    public FooterPageEvent(PdfFont pdfFont, Document doc, Table table) {
        this.pdfFont = pdfFont;
        this.docto = doc;
        this.table = table;
        if (table != null) {
            // Lay out the table once to measure its height
            TableRenderer renderer = (TableRenderer) table.createRendererSubTree();
            // Attaches the renderer to a DocumentRenderer for doc before layout, so the table is
            // measured in the context of that document.
            renderer.setParent(new DocumentRenderer(doc));
            LayoutResult result = renderer.layout(new LayoutContext(
                    new LayoutArea(0, PageSize.A4)));
            // Height, in points, of the area the table occupied when laid out in the full A4
            // rectangle given to LayoutArea with page number 0.
            tableHeight = result.getOccupiedArea().getBBox().getHeight();
        }
    }

    /**
     * Each call builds fresh paragraphs, so the timestamp records the moment that page's event
     * fires.
     */
    public void handleEvent(Event currentEvent) {
        PdfDocumentEvent docEvent = (PdfDocumentEvent) currentEvent;
        PdfDocument pdfDoc = docEvent.getDocument();
        PdfPage page = docEvent.getPage();

        // newContentStreamBefore places the footer under the page's existing content, so body
        // content that overlaps the band paints over it.
        PdfCanvas canvas = new PdfCanvas(page.newContentStreamBefore(),
                page.getResources(), pdfDoc);

        DateTimeFormatter dataHoraFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        Paragraph paragraph = new Paragraph(dataHoraFmt.format(LocalDateTime.now()))
                .setFont(pdfFont)
                .setFontSize(7)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginLeft(30);

        // %02d pads to two digits, so page 3 of 12 prints "Página: 03/12". Numbers of 100 or more
        // print in full.
        Paragraph numberPage = new Paragraph(
                String.format("Página: %02d/%02d", pdfDoc.getPageNumber(page), pdfDoc.getNumberOfPages()))
        .setFontSize(7)
        .setTextAlignment(TextAlignment.RIGHT);

        PageSize pageSize =pdfDoc.getDefaultPageSize();

        // The table band starts 22 − 11 = 11 points above the page bottom. Its width is the page
        // width less 72 (523 on a 595-point A4 page), and its height is 22 mm, about 62.36 points.
        if (table != null) {
            float llx = pageSize.getX() + docto.getLeftMargin();
            float deltaY = 11f;
            float lly = 22 - deltaY;
            float width = page.getPageSize().getWidth()-72;
            float height = millimetersToPoints(22);
            Rectangle rect = new Rectangle(llx, lly, width, height);
            try(Canvas canvasTbl = new Canvas(canvas, rect)) {
                canvasTbl.add(table);
                canvasTbl.close();
            }
        }

        //
        // Paragraph - Date Time
        //
        try (Canvas aCanvas = new Canvas(canvas,
                new Rectangle(1, 6, page.getPageSize().getWidth() - 24, 36))) {
            // Both paragraphs use the same rectangle, 6 to 42 points above the bottom. Their left
            // and right alignments keep them apart, and the date is indented 30 points.
            aCanvas.add(paragraph);
            aCanvas.close();
        }

        //
        // paragraph - page number
        //
        try (Canvas bCanvas = new Canvas(canvas,
                new Rectangle(1, 6, page.getPageSize().getWidth() - 24, 36))) {
            bCanvas.add(numberPage);
            bCanvas.close();
        }
    }

    /**
     * Returns the measured table height, or 15 when the handler was built without a table.
     */
    public float getTableHeight() {
        return tableHeight;
    }

    /**
     * Converts at 25.4 mm and 72 points per inch, so 22 mm gives 22 / 25.4 × 72 ≈ 62.36 points.
     */
    private static float millimetersToPoints(float value) {
        return (value / 25.4f) * 72f;
    }
}
