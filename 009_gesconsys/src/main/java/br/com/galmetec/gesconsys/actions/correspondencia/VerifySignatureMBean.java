/*
 * Lets a visitor check a digital signature by its verification code and CRC, behind a captcha held
 * in the HTTP session. The view binds the code, CRC and typed captcha to this bean's fields and
 * then calls search(). search() checks the captcha and looks up the signature item. It then looks
 * up the signature's correspondence attachment of the digital-signature type. On success it fills
 * the signature list, the company id and acronym, and the attachment UUID for the view to read.
 * Otherwise it posts an error message.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DocumentoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The bean is registered in Spring under the name verifySignatureMBean, and the view refers to it
 * by that name.
 */
@Component("verifySignatureMBean")
@ViewScoped
public class VerifySignatureMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 4296111968799131433L;
	private Logger logger = LoggerFactory.getLogger(VerifySignatureMBean.class);

	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private DocumentoService documentoService;
	@Autowired
	private CoreService coreService;

	/**
	 * Bound input and result fields: search() reads the code, CRC and captcha, and writes the
	 * company, acronym, attachment name and signature list.
	 */
	private String anexoFileName;
	private Integer codigoVerificador;
	private String codigoCrc;
	private String nomeAnexo;
	private Integer idEmpresa;
	private String siglaEmpresa;
	private String captcha;
	/**
	 * Rebuilt by each search; it holds at most one item.
	 */
	private List<AssinaturaDigitalItem> assinaturas;

	/**
	 * @return the cadastroService
	 */
	public CadastroService getCadastroService() {
		return cadastroService;
	}

	/**
	 * @param cadastroService the cadastroService to set
	 */
	public void setCadastroService(CadastroService cadastroService) {
		this.cadastroService = cadastroService;
	}

	/**
	 * @return the correspondenciaService
	 */
	public CorrespondenciaService getCorrespondenciaService() {
		return correspondenciaService;
	}

	/**
	 * @param correspondenciaService the correspondenciaService to set
	 */
	public void setCorrespondenciaService(CorrespondenciaService correspondenciaService) {
		this.correspondenciaService = correspondenciaService;
	}

	/**
	 * @return the documentoService
	 */
	public DocumentoService getDocumentoService() {
		return documentoService;
	}

	/**
	 * @param documentoService the documentoService to set
	 */
	public void setDocumentoService(DocumentoService documentoService) {
		this.documentoService = documentoService;
	}

	public String getAnexoFileName() {
		return anexoFileName;
	}

	public void setAnexoFileName(String anexoFileName) {
		this.anexoFileName = anexoFileName;
	}

	public Integer getCodigoVerificador() {
		return codigoVerificador;
	}

	public void setCodigoVerificador(Integer codigoVerificador) {
		this.codigoVerificador = codigoVerificador;
	}

	public String getCodigoCrc() {
		return codigoCrc;
	}

	public void setCodigoCrc(String codigoCrc) {
		this.codigoCrc = codigoCrc;
	}

	public String getNomeAnexo() {
		return nomeAnexo;
	}

	public void setNomeAnexo(String nomeAnexo) {
		this.nomeAnexo = nomeAnexo;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getSiglaEmpresa() {
		return siglaEmpresa;
	}

	public List<AssinaturaDigitalItem> getAssinaturas() {
		return assinaturas;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	@PostConstruct
	private void init() {
		logger.debug("Iniciando VerifySignatureMBean...");
	}

	public void search() {
		try {
			// Cleared first so a rejected search does not show the previous result list.
			assinaturas = new ArrayList<>();
			// Passing false reuses the existing session and does not create a new one.
			HttpSession session = (HttpSession) getFacesCtx().getExternalContext().getSession(false);

			// Only null is rejected here; an empty string passes on to the captcha comparison and
			// the lookup.
			if (captcha == null || codigoVerificador == null || codigoCrc == null) {
				addFlashErrorMessage(null, "Erro", "Preencha os campos corretamente para continuar.");
				return;
			}
			// The typed text must equal the captcha text kept in the session under "textCaptcha";
			// the comparison is case-sensitive.
			// Each captcha text serves a single search.
			Object textCaptcha = session.getAttribute("textCaptcha");
			// The attribute is removed before the comparison, so a wrong guess also uses up the
			// captcha and the user needs a new one.
			session.removeAttribute("textCaptcha");
			if (!captcha.equals(textCaptcha)) {
				addFlashErrorMessage(null, "Erro", "Capctha incorreto.");
				return;
			}
			// A null result means no signature matches this code and CRC pair.
			AssinaturaDigitalItem assinaturaItem = documentoService.getAssinaturaDigitalByCrc(codigoVerificador,
					codigoCrc);

			if (assinaturaItem != null) {
				AssinaturaDigital ass = assinaturaItem.getAssinatura();
				// The attachment is looked up by the signature's correspondence id and company id,
				// restricted to the digital-signature attachment type code.
				CorrespondenciaAnexo anexoCorresp = correspondenciaService.getAnexoByTipo(ass.getIdCorrespondencia(),
						ass.getIdEmpresa(), TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode(), null);
				if (anexoCorresp != null) {
					assinaturas.add(assinaturaItem);
					// The company id comes from the attachment's composite key and is then used to
					// load the company's acronym.
					idEmpresa = anexoCorresp.getId().getIdEmpresa();
					siglaEmpresa = coreService.getEmpresaById(idEmpresa).getSigla();
					nomeAnexo = anexoCorresp.getAnexo().getUuid();
					// Success needs a non-empty UUID. With an empty UUID the method falls through
					// to the not-found message, although the list already holds the item and the
					// company fields are already set.
					if (nomeAnexo != null && !nomeAnexo.isEmpty()) {
						return;
					}
				}

			}
			// Reached when no signature is found, when no attachment is found, or when the
			// attachment has an empty UUID.
			addFlashErrorMessage(null, null, "Assinatura Digital não foi encontrada para este ID e CRC.");
		} catch (BusinessException bizExc) {
			// Business errors are shown as a normal, non-flash message and logged. Other
			// exceptions are not caught here.
			addErrorMessage(null, "Erro consultando", bizExc);
			logger.error("BizExc", bizExc);
		}
	}

}
