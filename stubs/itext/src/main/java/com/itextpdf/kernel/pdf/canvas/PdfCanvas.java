// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/** Draws into a page content stream or a form XObject. */
public class PdfCanvas {

    private final PDPageContentStream contentStream;
    private final PdfDocument document;

    public PdfCanvas(PdfStream contentStream, PdfResources resources, PdfDocument document) {
        // The resources argument is ignored in this stub, unlike iText, which records the canvas's
        // fonts and images there.
        this.contentStream = contentStream.getContentWriter();
        this.document = document;
    }

    public PdfCanvas(PdfFormXObject xObject, PdfDocument document) {
        try {
            this.contentStream = new PDPageContentStream(document.getPdDocument(),
                    new PDAppearanceStream(xObject.getPdForm().getCOSObject()));
            this.document = document;
            document.registerStream(contentStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PDPageContentStream getContentStream() {
        return contentStream;
    }

    public PdfDocument getDocument() {
        return document;
    }

    /** Stretches the image over rect. */
    public PdfCanvas addImageFittedIntoRectangle(ImageData image, Rectangle rect, boolean asInline) {
        try {
            // asInline is ignored: PDFBox always writes an image XObject, while iText writes an
            // inline image when it is true.
            contentStream.drawImage(image.toPdImage(document.getPdDocument()), rect.getX(), rect.getY(),
                    rect.getWidth(), rect.getHeight());
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
