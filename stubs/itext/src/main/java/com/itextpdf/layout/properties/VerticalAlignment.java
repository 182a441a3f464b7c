// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.properties;

public enum VerticalAlignment {
    TOP, MIDDLE, BOTTOM
}
