// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;

public abstract class Border {

    /** No line on that side. */
    public static final Border NO_BORDER = null;

    protected final Color color;
    protected final float width;

    protected Border(Color color, float width) {
        this.color = color == null ? ColorConstants.BLACK : color;
        this.width = width;
    }

    public Color getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
