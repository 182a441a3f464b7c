// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.colors;

public final class ColorConstants {

    public static final Color BLACK = new DeviceRgb(0, 0, 0);
    public static final Color GRAY = new DeviceRgb(128, 128, 128);

    private ColorConstants() {
    }
}
