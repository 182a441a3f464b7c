// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.renderer;

import java.util.List;

/**
 * A horizontal band of laid-out content (a text line, a table row, an image, a gap) that a page
 * break may fall before. keepWithNext forbids a break between this band and the next.
 */
public abstract class Slice {

    public float height;
    public boolean keepWithNext;

    protected Slice(float height) {
        this.height = height;
    }

    /** Draws the band with its top edge at yTop; x is the left edge of the area it was laid out in. */
    public abstract void draw(DrawContext dc, float x, float yTop);

    /** The band cut in two with the first part at most room tall, or null when it cannot be cut. */
    public Slice[] split(float room) {
        return null;
    }

    public static Slice gap(float height) {
        return new Slice(height) {
            @Override
            public void draw(DrawContext dc, float x, float yTop) {
                // empty space
            }
        };
    }

    public static float totalHeight(List<Slice> slices) {
        float h = 0;
        for (Slice s : slices) {
            h += s.height;
        }
        return h;
    }

    /** Draws the bands one under the other from yTop down. */
    public static void drawAll(List<Slice> slices, DrawContext dc, float x, float yTop) {
        float y = yTop;
        for (Slice s : slices) {
            s.draw(dc, x, y);
            y -= s.height;
        }
    }

    /** The bands joined into one that no page break may split. */
    public static Slice join(List<Slice> slices) {
        return new Slice(totalHeight(slices)) {
            @Override
            public void draw(DrawContext dc, float x, float yTop) {
                drawAll(slices, dc, x, yTop);
            }
        };
    }

    /** The band moved dx to the right. */
    public static Slice shift(Slice s, float dx) {
        Slice moved = new Slice(s.height) {
            @Override
            public void draw(DrawContext dc, float x, float yTop) {
                s.draw(dc, x + dx, yTop);
            }

            @Override
            public Slice[] split(float room) {
                Slice[] parts = s.split(room);
                return parts == null ? null : new Slice[] { shift(parts[0], dx), shift(parts[1], dx) };
            }
        };
        moved.keepWithNext = s.keepWithNext;
        return moved;
    }
}
