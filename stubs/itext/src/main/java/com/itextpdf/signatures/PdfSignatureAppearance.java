// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.signatures;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;

import java.security.cert.Certificate;

/** What the signature dictionary says and how the signature field looks on its page. */
public class PdfSignatureAppearance {

    String reason;
    String location;
    String contact;
    String signatureCreator;
    Certificate certificate;
    Rectangle pageRect;
    int pageNumber = 1;
    String layer2Text;
    PdfFont layer2Font;
    float layer2FontSize = 12;
    PdfFormXObject layer2;

    public PdfSignatureAppearance setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public PdfSignatureAppearance setLocation(String location) {
        this.location = location;
        return this;
    }

    /** The appearance is always drawn anew. */
    public PdfSignatureAppearance setReuseAppearance(boolean reuseAppearance) {
        return this;
    }

    public PdfSignatureAppearance setCertificate(Certificate certificate) {
        this.certificate = certificate;
        return this;
    }

    public PdfSignatureAppearance setSignatureCreator(String signatureCreator) {
        this.signatureCreator = signatureCreator;
        return this;
    }

    public PdfSignatureAppearance setContact(String contact) {
        this.contact = contact;
        return this;
    }

    public PdfSignatureAppearance setPageRect(Rectangle pageRect) {
        this.pageRect = pageRect;
        return this;
    }

    public PdfSignatureAppearance setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    /** Drawn in the field when the caller drew nothing on getLayer2. */
    public PdfSignatureAppearance setLayer2Text(String text) {
        this.layer2Text = text;
        return this;
    }

    public PdfSignatureAppearance setLayer2Font(PdfFont font) {
        this.layer2Font = font;
        return this;
    }

    public PdfSignatureAppearance setLayer2FontSize(float fontSize) {
        this.layer2FontSize = fontSize;
        return this;
    }

    /** The form the field shows, as large as the page rectangle, for the caller to draw on. */
    public PdfFormXObject getLayer2() {
        if (layer2 == null) {
            layer2 = new PdfFormXObject(new Rectangle(pageRect.getWidth(), pageRect.getHeight()));
        }
        return layer2;
    }
}
