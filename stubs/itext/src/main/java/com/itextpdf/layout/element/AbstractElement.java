// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.properties.VerticalAlignment;
import com.itextpdf.layout.renderer.Style;

/** The properties shared by the layout elements; every setter returns the element itself. */
public abstract class AbstractElement<T extends IElement> implements IElement {

    PdfFont font;
    Float fontSize;
    Color fontColor;
    TextAlignment textAlignment;
    Color backgroundColor;
    HorizontalAlignment horizontalAlignment;
    VerticalAlignment verticalAlignment;
    Border borderTop;
    Border borderRight;
    Border borderBottom;
    Border borderLeft;
    float marginTop;
    float marginRight;
    float marginBottom;
    float marginLeft;
    float paddingTop;
    float paddingRight;
    float paddingBottom;
    float paddingLeft;
    UnitValue width;
    Float height;
    boolean keepTogether;
    boolean keepWithNext;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** The parent's text properties with this element's own on top. */
    Style derive(Style parent) {
        Style s = parent.copy();
        if (font != null) {
            s.font = font;
        }
        if (fontSize != null) {
            s.fontSize = fontSize;
        }
        if (fontColor != null) {
            s.fontColor = fontColor;
        }
        if (textAlignment != null) {
            s.textAlignment = textAlignment;
        }
        return s;
    }

    public T setFont(PdfFont font) {
        this.font = font;
        return self();
    }

    public T setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return self();
    }

    public T setFontColor(Color fontColor) {
        this.fontColor = fontColor;
        return self();
    }

    public T setTextAlignment(TextAlignment alignment) {
        this.textAlignment = alignment;
        return self();
    }

    public T setBackgroundColor(Color color) {
        this.backgroundColor = color;
        return self();
    }

    public T setHorizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
        return self();
    }

    public T setVerticalAlignment(VerticalAlignment alignment) {
        this.verticalAlignment = alignment;
        return self();
    }

    public T setBorder(Border border) {
        // Setting all four sides overwrites any side set before, so setBorderTop then setBorder
        // loses the top border; in iText a side-specific border wins over the general one whatever
        // the order.
        borderTop = borderRight = borderBottom = borderLeft = border;
        return self();
    }

    public T setBorderTop(Border border) {
        borderTop = border;
        return self();
    }

    public T setBorderRight(Border border) {
        borderRight = border;
        return self();
    }

    public T setBorderBottom(Border border) {
        borderBottom = border;
        return self();
    }

    public T setBorderLeft(Border border) {
        borderLeft = border;
        return self();
    }

    public T setMargin(float margin) {
        marginTop = marginRight = marginBottom = marginLeft = margin;
        return self();
    }

    public T setMarginTop(float margin) {
        marginTop = margin;
        return self();
    }

    public T setMarginBottom(float margin) {
        marginBottom = margin;
        return self();
    }

    public T setMarginLeft(float margin) {
        marginLeft = margin;
        return self();
    }

    public T setPadding(float padding) {
        paddingTop = paddingRight = paddingBottom = paddingLeft = padding;
        return self();
    }

    public T setPaddingTop(float padding) {
        paddingTop = padding;
        return self();
    }

    public T setPaddingRight(float padding) {
        paddingRight = padding;
        return self();
    }

    public T setWidth(float width) {
        this.width = UnitValue.createPointValue(width);
        return self();
    }

    public T setWidth(UnitValue width) {
        this.width = width;
        return self();
    }

    public T setHeight(float height) {
        this.height = height;
        return self();
    }

    public T setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
        return self();
    }

    public T setKeepWithNext(boolean keepWithNext) {
        this.keepWithNext = keepWithNext;
        return self();
    }
}
