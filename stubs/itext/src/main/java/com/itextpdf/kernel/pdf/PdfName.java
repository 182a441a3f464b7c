// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSName;

public class PdfName extends PdfObject {

    public static final PdfName Adobe_PPKLite = new PdfName(COSName.ADOBE_PPKLITE);
    public static final PdfName Adbe_pkcs7_detached = new PdfName(COSName.ADBE_PKCS7_DETACHED);
    public static final PdfName Contents = new PdfName(COSName.CONTENTS);
    public static final PdfName Filter = new PdfName(COSName.FILTER);
    public static final PdfName SubFilter = new PdfName(COSName.SUB_FILTER);

    public PdfName(String value) {
        this(COSName.getPDFName(value));
    }

    private PdfName(COSName name) {
        super(name);
    }

    public String getValue() {
        return ((COSName) cos).getName();
    }
}
