// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.renderer;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.pdf.PdfDocument;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

/** Where laid-out content is drawn: a content stream of a document. */
public final class DrawContext {

    /**
     * iText's DrawContext gives a PdfDocument and a PdfCanvas through getDocument and getCanvas;
     * here both are public fields, and the canvas is a PDFBox content stream.
     */
    public final PDPageContentStream cs;
    public final PdfDocument document;

    public DrawContext(PDPageContentStream cs, PdfDocument document) {
        this.cs = cs;
        this.document = document;
    }

    public void text(PdfFont font, float size, Color color, float x, float baseline, String text) {
        if (text.isEmpty()) {
            return;
        }
        try {
            float[] c = color.getColorValue();
            cs.beginText();
            cs.setFont(font.getPdFont(document), size);
            cs.setNonStrokingColor(c[0], c[1], c[2]);
            cs.newLineAtOffset(x, baseline);
            cs.showText(text);
            cs.endText();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void fill(Color color, float x, float y, float w, float h) {
        try {
            float[] c = color.getColorValue();
            cs.setNonStrokingColor(c[0], c[1], c[2]);
            cs.addRect(x, y, w, h);
            cs.fill();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void line(Color color, float width, float x1, float y1, float x2, float y2) {
        try {
            float[] c = color.getColorValue();
            cs.setStrokingColor(c[0], c[1], c[2]);
            cs.setLineWidth(width);
            cs.moveTo(x1, y1);
            cs.lineTo(x2, y2);
            cs.stroke();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Draws body in a coordinate system rotated by angle (radians) about (x, y), which becomes its origin. */
    public void rotated(double angle, float x, float y, Runnable body) {
        try {
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            cs.saveGraphicsState();
            cs.transform(new org.apache.pdfbox.util.Matrix(cos, sin, -sin, cos, x, y));
            body.run();
            cs.restoreGraphicsState();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
