/*
 * Maps /verifySignature to a servlet whose GET and POST handlers each only write a debug log line.
 * Neither handler sets a status or writes a body, so the container sends its default empty
 * response.
 */
package br.com.galmetec.gesconsys.servlets;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class VerifySignatureServlet
 */
@WebServlet("/verifySignature")
public class VerifySignatureServlet extends HttpServlet {
    private static Logger logger = LoggerFactory.getLogger(VerifySignatureServlet.class);
    
    private static final long serialVersionUID = 3756335557326595042L;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public VerifySignatureServlet() {
        super();
    }

	/**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Logged at debug level, so nothing appears unless this logger is enabled for debug.
		logger.debug("Execute GET 'VerifySignature'");

	}

	/**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.debug("Execute POST 'VerifySignature'");

		request.getParameter("codigoCrc");		
	}

}
