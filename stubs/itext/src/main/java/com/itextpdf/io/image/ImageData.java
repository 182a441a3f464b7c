// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.io.image;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/** An encoded image (PNG, JPEG...) and its size in pixels, taken as points. */
public class ImageData {

    private final byte[] bytes;
    private final float width;
    private final float height;
    private final Map<PDDocument, PDImageXObject> loaded = new WeakHashMap<>();

    ImageData(byte[] bytes, float width, float height) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The image as an XObject of the given document. */
    public PDImageXObject toPdImage(PDDocument document) {
        return loaded.computeIfAbsent(document, d -> {
            try {
                return PDImageXObject.createFromByteArray(d, bytes, "image");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
