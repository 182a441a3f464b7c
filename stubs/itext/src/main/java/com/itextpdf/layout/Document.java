// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.renderer.DrawContext;
import com.itextpdf.layout.renderer.Slice;
import com.itextpdf.layout.renderer.Style;

import java.io.Closeable;
import java.util.List;

/**
 * Flows block elements down the pages of a PDF inside the margins (36 points by default),
 * adding pages as they fill up. Closing it closes the PDF.
 */
public class Document implements Closeable {

    private final PdfDocument pdfDocument;
    private final Style style = new Style();
    private float topMargin = 36;
    private float rightMargin = 36;
    private float bottomMargin = 36;
    private float leftMargin = 36;
    private PdfPage page;
    private DrawContext dc;
    private float cursor;

    public Document(PdfDocument pdfDoc) {
        this.pdfDocument = pdfDoc;
    }

    public PdfDocument getPdfDocument() {
        return pdfDocument;
    }

    /** The text properties elements inherit from the document. */
    public Style getStyle() {
        return style;
    }

    public void setMargins(float top, float right, float bottom, float left) {
        topMargin = top;
        rightMargin = right;
        bottomMargin = bottom;
        leftMargin = left;
    }

    public float getTopMargin() {
        return topMargin;
    }

    public float getRightMargin() {
        return rightMargin;
    }

    public float getBottomMargin() {
        return bottomMargin;
    }

    public float getLeftMargin() {
        return leftMargin;
    }

    public Document add(IBlockElement element) {
        PageSize size = pdfDocument.getDefaultPageSize();
        place(element.layout(size.getWidth() - leftMargin - rightMargin, style));
        return this;
    }

    /** Continues on a new page. */
    public Document add(AreaBreak areaBreak) {
        if (page == null) {
            newPage();
        }
        newPage();
        return this;
    }

    private float areaTop() {
        return pdfDocument.getDefaultPageSize().getTop() - topMargin;
    }

    private void newPage() {
        page = pdfDocument.addNewPage();
        dc = new DrawContext(page.getBodyStream().getContentWriter(), pdfDocument);
        cursor = areaTop();
    }

    /**
     * Bands tied by keepWithNext move to a new page together when they fit on one; a band that
     * does not fit the rest of a page starts a new one, and one taller than a page is cut.
     */
    private void place(List<Slice> slices) {
        int i = 0;
        while (i < slices.size()) {
            int j = i;
            float chain = slices.get(i).height;
            while (j < slices.size() - 1 && slices.get(j).keepWithNext) {
                j++;
                chain += slices.get(j).height;
            }
            if (page == null) {
                newPage();
            }
            float full = areaTop() - pdfDocument.getDefaultPageSize().getBottom() - bottomMargin;
            boolean used = cursor < areaTop();
            if (used && chain > cursor - bottomMargin && chain <= full) {
                newPage();
            }
            for (int k = i; k <= j; k++) {
                Slice s = slices.get(k);
                if (cursor < areaTop() && s.height > cursor - bottomMargin && s.height <= full) {
                    newPage();
                }
                // a band taller than a page is cut where the page ends, when it can be
                Slice[] parts;
                while (s.height > cursor - bottomMargin && (parts = s.split(cursor - bottomMargin)) != null) {
                    parts[0].draw(dc, leftMargin, cursor);
                    newPage();
                    s = parts[1];
                }
                if (cursor < areaTop() && s.height > cursor - bottomMargin) {
                    newPage();
                }
                s.draw(dc, leftMargin, cursor);
                cursor -= s.height;
            }
            i = j + 1;
        }
    }

    @Override
    public void close() {
        pdfDocument.close();
    }
}
