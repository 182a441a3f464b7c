// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.element;

import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.properties.VerticalAlignment;
import com.itextpdf.layout.renderer.DrawContext;
import com.itextpdf.layout.renderer.Slice;
import com.itextpdf.layout.renderer.Style;

import java.util.ArrayList;
import java.util.List;

/** A table cell: a thin black border and 2 points of padding unless told otherwise. */
public class Cell extends AbstractElement<Cell> {

    final int rowspan;
    final int colspan;
    private final List<IElement> children = new ArrayList<>();

    public Cell() {
        this(1, 1);
    }

    public Cell(int rowspan, int colspan) {
        this.rowspan = Math.max(1, rowspan);
        this.colspan = Math.max(1, colspan);
        setBorder(new SolidBorder(0.5f));
        setPadding(2);
    }

    public Cell add(IElement element) {
        children.add(element);
        return this;
    }

    /** The cell's content as one block, width being the cell's outer width. */
    @Override
    public List<Slice> layout(float width, Style parent) {
        Style st = derive(parent);
        st.maxHeight = parent.maxHeight - paddingTop - paddingBottom;
        List<Slice> out = new ArrayList<>();
        for (IElement child : children) {
            out.addAll(child.layout(width - paddingLeft - paddingRight, st));
        }
        return out;
    }

    /** Height the content needs, paddings included, or the set height if larger. */
    float neededHeight(List<Slice> content) {
        float h = Slice.totalHeight(content) + paddingTop + paddingBottom;
        return height != null ? Math.max(h, height) : h;
    }

    void draw(DrawContext dc, float x, float yTop, float w, float h, List<Slice> content) {
        if (backgroundColor != null) {
            dc.fill(backgroundColor, x, yTop - h, w, h);
        }
        float free = h - paddingTop - paddingBottom - Slice.totalHeight(content);
        float offset = 0;
        if (free > 0 && verticalAlignment == VerticalAlignment.MIDDLE) {
            offset = free / 2;
        } else if (free > 0 && verticalAlignment == VerticalAlignment.BOTTOM) {
            offset = free;
        }
        Slice.drawAll(content, dc, x + paddingLeft, yTop - paddingTop - offset);
        drawBorders(dc, borderTop, borderRight, borderBottom, borderLeft, x, yTop, w, h);
    }

    static void drawBorders(DrawContext dc, Border top, Border right, Border bottom, Border left,
            float x, float yTop, float w, float h) {
        if (top != null) {
            dc.line(top.getColor(), top.getWidth(), x, yTop, x + w, yTop);
        }
        if (bottom != null) {
            dc.line(bottom.getColor(), bottom.getWidth(), x, yTop - h, x + w, yTop - h);
        }
        if (left != null) {
            dc.line(left.getColor(), left.getWidth(), x, yTop, x, yTop - h);
        }
        if (right != null) {
            dc.line(right.getColor(), right.getWidth(), x + w, yTop, x + w, yTop - h);
        }
    }
}
