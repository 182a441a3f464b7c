/*
 * Turns an encoded fwId request parameter into a redirect inside the application. The value is
 * decoded with EncodeDecodeURL and appended to the context path. The client goes to the context
 * root instead when fwId is absent, when it decodes to null or empty, or when decoding throws.
 */
package br.com.galmetec.gesconsys.servlets;

import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/forwardUrl")
public class ForwardServlet extends HttpServlet {	
	private static final long serialVersionUID = -4890683310335054092L;
	
	private static Logger LOG = LoggerFactory.getLogger(ForwardServlet.class);
	
	public ForwardServlet() {
		super();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {		
		LOG.debug("Iniciando forwardUrl...");
		Map<String, String[]> parms = request.getParameterMap();
		if (parms.containsKey("fwId")) {
			String encodedURL = null;
			String toURL = null;
			
			try {
				// Only the first value is used when fwId is repeated in the query string.
				encodedURL = parms.get("fwId")[0];
				EncodeDecodeURL enDel = new EncodeDecodeURL();

				toURL = enDel.decode(encodedURL);

				if (toURL != null && !toURL.isEmpty()) {
					response.sendRedirect(request.getContextPath() + toURL);
					// The return is required: falling through to the second sendRedirect on a
					// committed response would throw IllegalStateException.
					return;
				}

			} catch (Exception exc) {
				// Only the raw encoded value is logged; the exception itself is dropped and the
				// fallback redirect below still runs.
				LOG.error("Erro codificando URL: {}", parms.get("fwId")[0]);
			}
		}
		response.sendRedirect(request.getContextPath());
	}
}
