/*
 * Gives the JSF screen beans shared helpers over the current FacesContext. They cover error, info
 * and warning messages, optionally kept across a redirect, permission checks that post an
 * access-denied message, the caller's address, context-relative redirects, upload extension checks
 * and PrimeFaces Ajax callback parameters. Every message helper goes through the one private
 * addMessage. The helpers that touch the request need an active Faces request, since they read
 * FacesContext.getCurrentInstance().
 */
package br.com.galmetec.gesconsys.actions.core;

import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.ged.GedUtils;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;

import org.primefaces.PrimeFaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base dos beans das telas: mensagens, redirecionamento, autorização e dados da requisição.
 */
public abstract class BaseMBean implements Serializable {

	private static final long serialVersionUID = 6125841187413310851L;

	private static Logger logger = LoggerFactory.getLogger(BaseMBean.class);

	public BaseMBean() {
		super();
	}

	protected FacesContext getFacesCtx() {
		return FacesContext.getCurrentInstance();
	}

	/**
	 * A null clientId makes the message global rather than tied to one component.
	 */
	private void addMessage(FacesMessage.Severity severity, boolean flash, String clientId, String summary,
			String detail) {
		FacesContext facesContext = getFacesCtx();
		if (flash) {
			// Keeps the message across a redirect.
			facesContext.getExternalContext().getFlash().setKeepMessages(true);
		}
		facesContext.addMessage(clientId, new FacesMessage(severity, summary, detail));
	}

	protected void addErrorMessage(String clientId, String summary, String detail) {
		addMessage(FacesMessage.SEVERITY_ERROR, false, clientId, summary, detail);
	}

	/**
	 * Logs the full exception, then shows the cause's message when there is a cause, else the
	 * exception's own message; a BusinessException wrapping an SQL error, for example, shows the
	 * SQL error's text.
	 */
	protected void addErrorMessage(String clientId, String summary, BusinessException bizExc) {
		logger.error(summary, bizExc);
		String detail = bizExc.getCause() != null ? bizExc.getCause().getMessage() : bizExc.getMessage();
		addMessage(FacesMessage.SEVERITY_ERROR, false, clientId, summary, detail);
	}

	protected void addInfoMessage(String clientId, String summary, String detail) {
		addMessage(FacesMessage.SEVERITY_INFO, false, clientId, summary, detail);
	}

	protected void addWarningMessage(String clientId, String summary, String detail) {
		addMessage(FacesMessage.SEVERITY_WARN, false, clientId, summary, detail);
	}

	protected void addFlashMessage(String clientId, String summary, String detail) {
		addMessage(FacesMessage.SEVERITY_INFO, true, clientId, summary, detail);
	}

	protected void addFlashErrorMessage(String clientId, String summary, String detail) {
		addMessage(FacesMessage.SEVERITY_ERROR, true, clientId, summary, detail);
	}

	protected void addFlashWarningMessage(String clientId, String summary, String detail) {
		addMessage(FacesMessage.SEVERITY_WARN, true, clientId, summary, detail);
	}

	/**
	 * Verifica a permissão do usuário; sem ela, avisa o usuário e devolve false. Com flash, a
	 * mensagem sobrevive a um redirecionamento.
	 */
	protected boolean hasAuthorization(CoreMBean core, String permissao, boolean flash) {
		// Boolean.TRUE.equals treats a null answer as no permission.
		if (Boolean.TRUE.equals(core.hasPermissaoAcesso(permissao))) {
			return true;
		}
		// The null clientId posts the denial as a global message.
		addMessage(FacesMessage.SEVERITY_ERROR, flash, null, "Acesso negado",
				"Usuário sem permissão: " + permissao + ".");
		return false;
	}

	protected boolean hasAuthorization(CoreMBean core, String permissao, String classe, Boolean flash) {
		if (Boolean.TRUE.equals(core.hasPermissaoAcessoClasse(permissao, classe))) {
			return true;
		}
		// A null flash counts as false, so the message is not kept across a redirect.
		addMessage(FacesMessage.SEVERITY_ERROR, Boolean.TRUE.equals(flash), null, "Acesso negado",
				"Usuário sem permissão: " + permissao + ".");
		return false;
	}

	protected String getIPExterno() {
		HttpServletRequest request = (HttpServletRequest) getFacesCtx().getExternalContext().getRequest();
		// getRemoteAddr is the address of the direct client connection; a proxy in front of the
		// application would show up as that proxy.
		return request.getRemoteAddr();
	}

	/** Redireciona para um caminho relativo ao contexto da aplicação. */
	protected void redirect(String path) {
		ExternalContext ectx = getFacesCtx().getExternalContext();
		try {
			// The context path is prepended, so path must start with "/". An IOException is only
			// logged, and the caller carries on as if the redirect had happened.
			ectx.redirect(ectx.getRequestContextPath() + path);
		} catch (IOException ioExc) {
			logger.error("Redirect " + path, ioExc);
		}
	}

	/** Extensões aceitas nos uploads: documentos, PDF e imagens. */
	protected boolean validaDocumento(String extensao) {
		// True if the extension fits any of the three upload kinds.
		return GedUtils.isUploadDocument(extensao) || GedUtils.isUploadPdf(extensao)
				|| GedUtils.isUploadImage(extensao);
	}

	protected void addCallbackParam(String name, Object value) {
		// The value is added to the current PrimeFaces Ajax response, where the client-side
		// oncomplete handler can read it from args.
		PrimeFaces.current().ajax().addCallbackParam(name, value);
	}
}
