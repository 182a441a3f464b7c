// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.colors;

public class Color {

    private final float[] rgb;

    protected Color(float r, float g, float b) {
        this.rgb = new float[] { r, g, b };
    }

    /** Red, green and blue in 0..1. */
    public float[] getColorValue() {
        return rgb.clone();
    }
}
