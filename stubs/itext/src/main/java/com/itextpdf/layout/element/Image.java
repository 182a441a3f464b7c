// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.renderer.DrawContext;
import com.itextpdf.layout.renderer.Slice;
import com.itextpdf.layout.renderer.Style;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * An image at its own size (a pixel a point), or scaled to a set width or height keeping its
 * shape; auto-scaling shrinks it to the room available.
 */
public class Image extends AbstractElement<Image> implements IBlockElement {

    private final ImageData data;
    private boolean autoScale;
    private boolean autoScaleWidth;

    public Image(ImageData data) {
        this.data = data;
    }

    public float getImageWidth() {
        return data.getWidth();
    }

    public float getImageHeight() {
        return data.getHeight();
    }

    /** Shrinks the image to fit both the width and the height available. */
    public Image setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
        return this;
    }

    /** Shrinks the image to fit the width available. */
    public Image setAutoScaleWidth(boolean autoScaleWidth) {
        this.autoScaleWidth = autoScaleWidth;
        return this;
    }

    @Override
    public List<Slice> layout(float available, Style parent) {
        float room = available - marginLeft - marginRight - paddingLeft - paddingRight;
        float w0 = data.getWidth();
        float h0 = data.getHeight();
        float w;
        float h;
        if (width != null && height != null) {
            w = width.resolve(room);
            h = height;
        } else if (width != null) {
            w = width.resolve(room);
            h = h0 * w / w0;
        } else if (height != null) {
            h = height;
            w = w0 * h / h0;
        } else {
            w = w0;
            h = h0;
        }
        if ((autoScale || autoScaleWidth) && w > room && room > 0) {
            h = h * room / w;
            w = room;
        }
        float roomHeight = parent.maxHeight - marginTop - marginBottom - paddingTop - paddingBottom;
        if (autoScale && h > roomHeight && roomHeight > 0) {
            w = w * roomHeight / h;
            h = roomHeight;
        }
        float dx = marginLeft + paddingLeft;
        if (horizontalAlignment == HorizontalAlignment.CENTER) {
            dx += (room - w) / 2;
        } else if (horizontalAlignment == HorizontalAlignment.RIGHT) {
            dx += room - w;
        }
        float imgW = w;
        float imgH = h;
        float left = dx;
        return List.of(new Slice(marginTop + paddingTop + h + paddingBottom + marginBottom) {
            @Override
            public void draw(DrawContext dc, float x, float yTop) {
                try {
                    dc.cs.drawImage(data.toPdImage(dc.document.getPdDocument()), x + left,
                            yTop - marginTop - paddingTop - imgH, imgW, imgH);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }
}
