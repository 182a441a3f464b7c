// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/** A stream object; a page's new content stream also carries the writer that fills it. */
public class PdfStream extends PdfDictionary {

    private final PDPageContentStream writer;

    public PdfStream(COSStream cos) {
        super(cos);
        this.writer = null;
    }

    PdfStream(PDPageContentStream writer) {
        super(new COSDictionary());
        this.writer = writer;
    }

    /** Operators drawn here land in the page content stream this object stands for. */
    public PDPageContentStream getContentWriter() {
        return writer;
    }
}
