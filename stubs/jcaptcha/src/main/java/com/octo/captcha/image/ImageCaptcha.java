// Stand-in for the JCaptcha API, written for this project over java.awt (see README): only what its callers use.
package com.octo.captcha.image;

import java.awt.image.BufferedImage;

/** A captcha: the text to type and the image that shows it. */
public class ImageCaptcha {

    private final String textChallenge;
    private final BufferedImage imageChallenge;

    public ImageCaptcha(String textChallenge, BufferedImage imageChallenge) {
        this.textChallenge = textChallenge;
        this.imageChallenge = imageChallenge;
    }

    public String getTextChallenge() {
        return textChallenge;
    }

    public BufferedImage getImageChallenge() {
        return imageChallenge;
    }
}
