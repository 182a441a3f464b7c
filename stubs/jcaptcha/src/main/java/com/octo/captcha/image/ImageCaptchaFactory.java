// Stand-in for the JCaptcha API, written for this project over java.awt (see README): only what its callers use.
package com.octo.captcha.image;

public interface ImageCaptchaFactory {

    ImageCaptcha getImageCaptcha();
}
