// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.renderer;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.properties.TextAlignment;

/** The text properties an element hands down to its children, and the room left below it. */
public final class Style {

    public PdfFont font = PdfFont.getDefault();
    public float fontSize = 12;
    public Color fontColor = ColorConstants.BLACK;
    public TextAlignment textAlignment = TextAlignment.LEFT;
    public float maxHeight = Float.MAX_VALUE;

    public Style copy() {
        Style s = new Style();
        s.font = font;
        s.fontSize = fontSize;
        s.fontColor = fontColor;
        s.textAlignment = textAlignment;
        s.maxHeight = maxHeight;
        return s;
    }
}
