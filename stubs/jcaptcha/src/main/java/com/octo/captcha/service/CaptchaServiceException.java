// Stand-in for the JCaptcha API, written for this project over java.awt (see README): only what its callers use.
package com.octo.captcha.service;

public class CaptchaServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CaptchaServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
