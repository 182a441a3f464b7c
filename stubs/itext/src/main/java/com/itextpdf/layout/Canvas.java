// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;
import com.itextpdf.layout.renderer.DrawContext;
import com.itextpdf.layout.renderer.Slice;
import com.itextpdf.layout.renderer.Style;

import java.io.Closeable;
import java.util.List;

/** Lays elements out from the top of a fixed rectangle of a page or form, one under the other. */
public class Canvas implements Closeable {

    private final DrawContext dc;
    private final Rectangle area;
    private final Style style = new Style();
    private float cursor;

    public Canvas(PdfCanvas pdfCanvas, Rectangle rootArea) {
        this.dc = new DrawContext(pdfCanvas.getContentStream(), pdfCanvas.getDocument());
        this.area = rootArea;
        this.cursor = rootArea.getTop();
    }

    public Canvas add(IBlockElement element) {
        Style st = style.copy();
        st.maxHeight = cursor - area.getBottom();
        List<Slice> slices = element.layout(area.getWidth(), st);
        Slice.drawAll(slices, dc, area.getX(), cursor);
        cursor -= Slice.totalHeight(slices);
        return this;
    }

    public Canvas showTextAligned(Paragraph p, float x, float y, TextAlignment textAlign) {
        return showTextAligned(p, x, y, 0, textAlign, VerticalAlignment.BOTTOM, 0);
    }

    /**
     * Draws the paragraph unwrapped, anchored at (x, y) by the alignments, turned by radAngle
     * about that point.
     */
    public Canvas showTextAligned(Paragraph p, float x, float y, int pageNumber, TextAlignment textAlign,
            VerticalAlignment vertAlign, float radAngle) {
        float w = p.getNaturalWidth(style) + 0.01f;
        List<Slice> slices = p.layout(w, style);
        float h = Slice.totalHeight(slices);
        float dx = textAlign == TextAlignment.CENTER ? -w / 2 : textAlign == TextAlignment.RIGHT ? -w : 0;
        float top = vertAlign == VerticalAlignment.TOP ? 0 : vertAlign == VerticalAlignment.MIDDLE ? h / 2 : h;
        dc.rotated(radAngle, x, y, () -> Slice.drawAll(slices, dc, dx, top));
        return this;
    }

    @Override
    public void close() {
        // drawing is finished with the document
    }
}
