// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.element;

import com.itextpdf.layout.renderer.Slice;
import com.itextpdf.layout.renderer.Style;

import java.util.List;

public interface IElement {

    /** Lays the element out in an area width points wide, under the parent's text properties. */
    List<Slice> layout(float width, Style parent);
}
