// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSString;

public class PdfString extends PdfObject {

    public PdfString(byte[] content) {
        super(new COSString(content));
    }

    public PdfString setHexWriting(boolean hexWriting) {
        ((COSString) cos).setForceHexForm(hexWriting);
        return this;
    }
}
