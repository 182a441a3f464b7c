// Stand-in for the JCaptcha API, written for this project over java.awt (see README): only what its callers use.
package com.octo.captcha.engine.image.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ImageToFile {

    private ImageToFile() {
    }

    /** Writes the image as JPEG to the file. */
    public static void serialize(BufferedImage image, File file) throws IOException {
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IOException("Sem escritor JPEG para " + file);
        }
    }
}
