/*
 * Serves a freshly generated distorted-text image challenge as a JPEG on each GET to /captcha, and
 * stores the expected answer in the HTTP session under "textCaptcha". The image is first written
 * to a uniquely named temporary file, read back into memory and then deleted, and only afterwards
 * are the bytes sent with headers that forbid caching. Failures become status codes: argument
 * errors give 404, captcha service errors give 500, and I/O errors set 500 directly.
 */
package br.com.galmetec.gesconsys.servlets;

import com.octo.captcha.engine.image.ImageCaptchaEngine;
import com.octo.captcha.engine.image.gimpy.DefaultGimpyEngine;
import com.octo.captcha.engine.image.utils.ImageToFile;
import com.octo.captcha.image.ImageCaptcha;
import com.octo.captcha.image.ImageCaptchaFactory;
import com.octo.captcha.service.CaptchaServiceException;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/captcha")
public class ImageCaptchaServlet extends HttpServlet {
    private static Logger logger = LoggerFactory.getLogger(ImageCaptchaServlet.class);

    private static final long serialVersionUID = 3060022914782258501L;

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
	super.init(servletConfig);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) {

	byte[] captchaChallengeAsJpeg = null;
	try {
	    try {
		ImageCaptchaEngine bge = new DefaultGimpyEngine();

		ImageCaptchaFactory factory = bge.getImageCaptchaFactory();
		ImageCaptcha pixCaptcha = factory.getImageCaptcha();

		// getSession(true) creates a session when none exists, so the answer is stored even on a
		// first visit; each request overwrites the attribute, so the session holds only the text
		// of the most recently served image.
		request.getSession(true).setAttribute("textCaptcha", pixCaptcha.getTextChallenge());

		logger.debug("Captcha gerado.");

		BufferedImage bi = pixCaptcha.getImageChallenge();

		StringBuilder captchaFileName = new StringBuilder();		
		captchaFileName.append(System.getProperty("java.io.tmpdir")).append(File.separator);		
		// The random UUID gives every request its own file name, so concurrent requests never
		// write to the same temporary file.
		captchaFileName.append("captcha-").append(UUID.randomUUID()).append(".jpg");
		File f = new File(captchaFileName.toString());
		ImageToFile.serialize(bi, f);

		FileInputStream bais = new FileInputStream(f);
		captchaChallengeAsJpeg =  bais.readAllBytes();

		bais.close();
		// The bytes are already in memory, so the temporary file can be removed before the
		// response is written.
		f.delete();

		// flush it in the response
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setContentType("image/jpeg");

		ServletOutputStream responseOutputStream = response.getOutputStream();
		responseOutputStream.write(captchaChallengeAsJpeg);

		responseOutputStream.flush();
		responseOutputStream.close();
	    } catch (IllegalArgumentException argExc) {
		logger.error("ArgExc", argExc);
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	    } catch (CaptchaServiceException cptExc) {
		logger.error("CaptchaExc", cptExc);
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }

	} catch (IOException ioExc) {
	    logger.error("IOExc", ioExc);
	    // This outer handler also catches IOExceptions thrown by sendError in the inner handlers,
	    // so it sets the status instead of calling sendError again.
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

    }
}
