// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

public class StampingProperties {

    private boolean appendMode;

    /** Changes are written as an incremental update after the original bytes. */
    public StampingProperties useAppendMode() {
        appendMode = true;
        return this;
    }

    public boolean isAppendMode() {
        return appendMode;
    }
}
