// Stand-in for the JCaptcha API, written for this project over java.awt (see README): only what its callers use.
package com.octo.captcha.engine.image.gimpy;

import com.octo.captcha.engine.image.ImageCaptchaEngine;
import com.octo.captcha.image.ImageCaptcha;
import com.octo.captcha.image.ImageCaptchaFactory;
import com.octo.captcha.service.CaptchaServiceException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

/** Random word of 6 to 8 letters drawn, slightly rotated, over noise lines on a 200x70 image. */
public class DefaultGimpyEngine extends ImageCaptchaEngine {

    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz";
    private static final int WIDTH = 200;
    private static final int HEIGHT = 70;

    private final SecureRandom random = new SecureRandom();

    /**
     * Each captcha gets a new random word and image from this one drawing routine, whereas
     * JCaptcha's engine chooses among several factories with their own word generators, fonts and
     * distortions.
     */
    @Override
    public ImageCaptchaFactory getImageCaptchaFactory() {
        return this::newCaptcha;
    }

    private ImageCaptcha newCaptcha() {
        StringBuilder word = new StringBuilder();
        int length = 6 + random.nextInt(3);
        for (int i = 0; i < length; i++) {
            word.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        try {
            BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < 8; i++) {
                g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
                g.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT));
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
            int x = 10;
            for (char letter : word.toString().toCharArray()) {
                double angle = (random.nextDouble() - 0.5) * 0.6;
                g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
                g.rotate(angle, x, 45);
                g.drawString(String.valueOf(letter), x, 45);
                g.rotate(-angle, x, 45);
                x += 22;
            }
            g.dispose();
            return new ImageCaptcha(word.toString(), image);
        } catch (RuntimeException | Error drawExc) {
            throw new CaptchaServiceException("Erro ao desenhar o captcha.", drawExc);
        }
    }
}
