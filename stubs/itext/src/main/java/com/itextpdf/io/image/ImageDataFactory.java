// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.io.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class ImageDataFactory {

    private ImageDataFactory() {
    }

    public static ImageData create(byte[] bytes) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) {
                throw new IOException("Image type not recognised");
            }
            return new ImageData(bytes, img.getWidth(), img.getHeight());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the image file at filename. */
    public static ImageData create(String filename) throws IOException {
        try {
            return create(Files.readAllBytes(Path.of(filename)));
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
