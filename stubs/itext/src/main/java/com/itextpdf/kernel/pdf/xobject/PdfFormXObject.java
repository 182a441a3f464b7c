// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf.xobject;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfStream;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

public class PdfFormXObject {

    private final PDFormXObject form;

    public PdfFormXObject(Rectangle bBox) {
        form = new PDFormXObject(new COSStream());
        form.setBBox(new PDRectangle(bBox.getX(), bBox.getY(), bBox.getWidth(), bBox.getHeight()));
        form.setResources(new PDResources());
    }

    public PDFormXObject getPdForm() {
        return form;
    }

    public PdfStream getPdfObject() {
        return new PdfStream(form.getCOSObject());
    }
}
