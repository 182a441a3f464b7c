/*
 * Looks up, once, the filesystem path the container maps the web resource "yolo" to, and exposes
 * it through a static getter. loadOnStartup=1 makes init run when the application deploys rather
 * than on the first request.
 */
package br.com.galmetec.gesconsys.servlets;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(value = "/ctxServlet", loadOnStartup = 1)
public class ContextServlet extends HttpServlet {
	private static final long serialVersionUID = 7215934024073166020L;
	private Logger logger = LoggerFactory.getLogger(ContextServlet.class);
	
	/**
	 * Null until init runs. It also stays null if the container cannot map the resource to a real
	 * file.
	 */
	private static String realPath;
	
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		realPath = config.getServletContext().getRealPath("yolo");		
		logger.info("Real path is "+realPath);
	}
	
	public static String getRealPath() {
		return realPath;
	}
}
