// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.renderer;

import com.itextpdf.layout.Document;

public class DocumentRenderer {

    private final Document document;

    public DocumentRenderer(Document document) {
        this.document = document;
    }

    public Style getStyle() {
        return document.getStyle();
    }
}
