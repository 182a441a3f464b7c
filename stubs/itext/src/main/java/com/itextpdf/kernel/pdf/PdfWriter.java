// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import java.io.OutputStream;

public class PdfWriter {

    private final OutputStream out;

    public PdfWriter(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOutputStream() {
        return out;
    }
}
