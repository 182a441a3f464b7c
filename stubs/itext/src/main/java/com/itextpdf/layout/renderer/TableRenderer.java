// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.renderer;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.layout.LayoutArea;
import com.itextpdf.layout.layout.LayoutContext;
import com.itextpdf.layout.layout.LayoutResult;

/** Measures a table laid out in an area, with the text properties of its parent document. */
public class TableRenderer {

    private final Table table;
    private DocumentRenderer parent;

    public TableRenderer(Table table) {
        this.table = table;
    }

    public TableRenderer setParent(DocumentRenderer parent) {
        this.parent = parent;
        return this;
    }

    /** The occupied area, margins included, sits at the top of the area given. */
    public LayoutResult layout(LayoutContext context) {
        Style st = parent != null ? parent.getStyle().copy() : new Style();
        Rectangle box = context.getArea().getBBox();
        st.maxHeight = box.getHeight();
        float h = Slice.totalHeight(table.layout(box.getWidth(), st));
        return new LayoutResult(new LayoutArea(context.getArea().getPageNumber(),
                new Rectangle(box.getX(), box.getTop() - h, box.getWidth(), h)));
    }
}
