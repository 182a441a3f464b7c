// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.annot.PdfStampAnnotation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class PdfPage {

    private final PdfDocument document;
    private final PDPage page;
    private PdfStream body;

    PdfPage(PdfDocument document, PDPage page) {
        this.document = document;
        this.page = page;
    }

    public PDPage getPdPage() {
        return page;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public Rectangle getPageSize() {
        PDRectangle box = page.getMediaBox();
        return new Rectangle(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
    }

    /** A stream painted before the page's existing content, so that content covers it. */
    public PdfStream newContentStreamBefore() {
        return newStream(AppendMode.PREPEND);
    }

    /** The stream painted after the existing content, where the document lays out its body. */
    public PdfStream getBodyStream() {
        if (body == null) {
            body = newStream(AppendMode.APPEND);
        }
        return body;
    }

    private PdfStream newStream(AppendMode mode) {
        try {
            PDPageContentStream cs = new PDPageContentStream(document.getPdDocument(), page, mode, true, mode == AppendMode.APPEND);
            document.registerStream(cs);
            // The returned object's dictionary is a new one, not the page's content stream, so
            // keys put into it never reach the file; only its writer draws on the page, unlike
            // iText, which returns the stream it adds to the page.
            return new PdfStream(cs);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PdfResources getResources() {
        PDResources res = page.getResources();
        if (res == null) {
            res = new PDResources();
            page.setResources(res);
        }
        return new PdfResources(res);
    }

    public PdfPage addAnnotation(PdfStampAnnotation annotation) {
        try {
            PDAnnotation annot = annotation.getPdAnnotation();
            annot.setPage(page);
            List<PDAnnotation> annots = page.getAnnotations();
            annots.add(annot);
            page.setAnnotations(annots);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
