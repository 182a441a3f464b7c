// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf.annot;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

public class PdfStampAnnotation {

    private final PDAnnotationRubberStamp annot = new PDAnnotationRubberStamp();

    public PdfStampAnnotation(Rectangle rect) {
        annot.setRectangle(new PDRectangle(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
    }

    public PDAnnotation getPdAnnotation() {
        return annot;
    }

    public PdfStampAnnotation setStampName(PdfName name) {
        annot.setName(name.getValue());
        return this;
    }

    /** appearance must be a form XObject stream. */
    public PdfStampAnnotation setNormalAppearance(PdfDictionary appearance) {
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.setNormalAppearance(new PDAppearanceStream((COSStream) appearance.getCosObject()));
        annot.setAppearance(ap);
        return this;
    }

    /** Adds the flag bit, keeping those already set. */
    public PdfStampAnnotation setFlag(int flag) {
        annot.setAnnotationFlags(annot.getAnnotationFlags() | flag);
        return this;
    }
}
