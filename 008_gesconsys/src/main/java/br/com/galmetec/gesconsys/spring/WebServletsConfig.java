/*
 * At startup, registers a fixed list of six servlet classes with the container. The URL mapping
 * and load-on-startup value are taken from each class's @WebServlet annotation, so the class, not
 * this config, decides where it is served.
 */
package br.com.galmetec.gesconsys.spring;

import java.util.List;

import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Configuration;

import br.com.galmetec.gesconsys.servlets.ContextServlet;
import br.com.galmetec.gesconsys.servlets.ForwardServlet;
import br.com.galmetec.gesconsys.servlets.ImageCaptchaServlet;
import br.com.galmetec.gesconsys.servlets.MapsKmlDataServlet;
import br.com.galmetec.gesconsys.servlets.VerifySignatureServlet;
import br.com.galmetec.gesconsys.servlets.ViewFileServlet;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.annotation.WebServlet;

/**
 * Registers the @WebServlet classes with the servlet container, as their annotations declare them. The
 * container creates them; those that need Spring beans take them in init() through
 * SpringBeanAutowiringSupport.
 */
@Configuration
public class WebServletsConfig implements ServletContextInitializer {

	@Override
	public void onStartup(ServletContext servletContext) {
		// To serve a new servlet, add its class here. It must carry @WebServlet, because the
		// annotation is read and used without a null check.
		List<Class<? extends Servlet>> servlets = List.of(ContextServlet.class, ForwardServlet.class, ImageCaptchaServlet.class,
				MapsKmlDataServlet.class, VerifySignatureServlet.class, ViewFileServlet.class);
		for (Class<? extends Servlet> servlet : servlets) {
			WebServlet webServlet = servlet.getAnnotation(WebServlet.class);
			// Each servlet is registered under its fully qualified class name. A name already
			// registered makes addServlet return null.
			ServletRegistration.Dynamic registration = servletContext.addServlet(servlet.getName(), servlet);
			// value and urlPatterns are alternative ways to declare the same mapping. value is
			// used when non-empty, otherwise urlPatterns, so either annotation style works.
			registration.addMapping(webServlet.value().length > 0 ? webServlet.value() : webServlet.urlPatterns());
			// The annotation default for loadOnStartup is negative, which leaves creation to the
			// container until the first request.
			registration.setLoadOnStartup(webServlet.loadOnStartup());
		}
	}
}
