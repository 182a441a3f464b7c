// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSBase;

public abstract class PdfObject {

    protected final COSBase cos;

    protected PdfObject(COSBase cos) {
        this.cos = cos;
    }

    /** The PDFBox object behind this one. */
    public COSBase getCosObject() {
        return cos;
    }
}
