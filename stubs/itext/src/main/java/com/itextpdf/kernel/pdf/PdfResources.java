// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.pdmodel.PDResources;

public class PdfResources extends PdfDictionary {

    PdfResources(PDResources resources) {
        super(resources.getCOSObject());
    }
}
