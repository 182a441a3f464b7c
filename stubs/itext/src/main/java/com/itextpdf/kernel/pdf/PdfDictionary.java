// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class PdfDictionary extends PdfObject {

    public PdfDictionary() {
        this(new COSDictionary());
    }

    protected PdfDictionary(COSDictionary cos) {
        super(cos);
    }

    public PdfObject put(PdfName key, PdfObject value) {
        ((COSDictionary) cos).setItem((COSName) key.getCosObject(), value.getCosObject());
        return this;
    }
}
