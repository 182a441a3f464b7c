// Stand-in for the JCaptcha API, written for this project over java.awt (see README): only what its callers use.
package com.octo.captcha.engine.image;

import com.octo.captcha.image.ImageCaptchaFactory;

public abstract class ImageCaptchaEngine {

    public abstract ImageCaptchaFactory getImageCaptchaFactory();
}
