// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;

public class SolidBorder extends Border {

    public SolidBorder(float width) {
        super(ColorConstants.BLACK, width);
    }

    public SolidBorder(Color color, float width) {
        super(color, width);
    }
}
