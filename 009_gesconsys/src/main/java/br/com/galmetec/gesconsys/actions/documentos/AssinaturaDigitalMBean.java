/*
 * JSF view-scoped backing bean that drives signing a correspondence's draft document (minuta) in
 * one of three ways: locally with a client-side certificate in two steps, by stamping a stored
 * signature image, or through a Docusign envelope. initView loads the signature record, signer
 * list, eligible users and minuta for the idEmpresa/idCorrespondencia view parameters, and most
 * actions then read the correspondencia, anexo, assinatura and assinaturaItem fields it leaves
 * behind. In the certificate flow, preSignPdf prepares the PDF and exposes the hash to sign, and
 * it must run before postSignPdf, which embeds the returned signature and stores the signed PDF as
 * an attachment; both share signHelper. Docusign actions share docusignClient, created on demand,
 * and the envelope record linked to the signature.
 */
package br.com.galmetec.gesconsys.actions.documentos;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalHelper;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.beans.documentos.TipoAssinatura;
import br.com.galmetec.gesconsys.beans.documentos.TipoStatusAssinatura;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalItemDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DocumentoService;
import br.com.galmetec.gesconsys.business.services.DocusignService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.helpers.AssinaturaDigitalizadaHelper;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import com.docusign.esign.client.ApiClient;
import com.docusign.esign.client.ApiException;
import com.docusign.esign.model.EnvelopeTemplate;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean named assinaturaDigitalMBean and marked view-scoped, so the fields
 * below carry state between the requests of one page.
 */
@Component("assinaturaDigitalMBean")
@ViewScoped
public class AssinaturaDigitalMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 1829197550336811689L;
	private static final Logger LOG = LoggerFactory.getLogger(AssinaturaDigitalMBean.class);
	
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private GedService gedService;
	@Autowired
	private DocumentoService documentoService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private DocusignService docusignService;
	@Autowired
	private CoreMBean coreMBean;
	/**
	 * Authenticated Docusign API client, built by createDocusignClient and reused by the template,
	 * envelope and download calls; it stays null until a Docusign path creates it.
	 */
	private ApiClient docusignClient;
	/**
	 * Templates offered for a Docusign signature, reloaded whenever a client is created for the
	 * DCS type.
	 */
	private List<EnvelopeTemplate> docusignTemplates;
	
	/**
	 * Holds the PDF being signed across the two certificate steps: preSignPdf fills it via
	 * emptySignature and postSignPdf finishes it with createSignature, so both steps must reach
	 * the same bean instance.
	 */
	private AssinaturaDigitalHelper signHelper;
	
	/**
	 * Hash the client must sign, written by preSignPdf as comma-separated signed byte values.
	 */
	private String hashValue;
	/**
	 * Certificate text sent by the page, parsed as X.509 in both signing steps; preSignPdf
	 * replaces it with its normalized form.
	 */
	private String encodedCert;
	/**
	 * Base64 signature the client produced over hashValue, decoded in postSignPdf.
	 */
	private String encodedSignature;
	
	/**
	 * View parameters. initView falls back to the logged-in user's company when idEmpresa is
	 * absent, but it requires idCorrespondencia.
	 */
	private Integer idEmpresa;
	private Integer idCorrespondencia;
	
	private String assinadorNome;
	private String assinadorEmail;
	
	/**
	 * Set by getMinutaCorrespondencia from the minuta attachment; most actions read its id and so
	 * assume initView got as far as that lookup.
	 */
	private Correspondencia correspondencia;
	/**
	 * The minuta attachment. It is set to null when the file or GED link is missing, which makes
	 * isPendente and isAndamento return false and downloadArqDocusign refuse to run.
	 */
	private CorrespondenciaAnexo anexo;
	/**
	 * Users offered as signers: only those whose profile has a signature type or who have a stored
	 * signature image.
	 */
	private List<UsuarioEmpresa> usuarios;
	/**
	 * Signature record for the correspondence. When none exists yet it is a new unsaved one, so
	 * its id may be null.
	 */
	private AssinaturaDigital assinatura;
	/**
	 * Signing entry for the responsible user in the certificate flow; initView presets
	 * idResponsavel when the logged-in user is eligible.
	 */
	private AssinaturaDigitalItem assinaturaItem;
	private String assunto;
	private List<ModeloAssinatura> modelos;
	private String docxFileName;
	/**
	 * Signer entries shown on the page: the saved items, or the planned signers registered on the
	 * correspondence when no items are saved.
	 */
	private List<AssinaturaDigitalItem> assinadores;
	/**
	 * Docusign envelope linked through assinatura.idEnvelope; null until one is created and
	 * loaded.
	 */
	private AssinaturaEnvelope envelope;
	
	/**
	 * File prepared by downloadArqDocusign for the page to stream.
	 */
	private StreamedContent downloadFile;
	
	@Autowired
	private AssinaturaDigitalItemDAO assinaturaDigitalItemDAO;
	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;
	
	public String getEncodedCert() {
		return encodedCert;
	}

	public void setEncodedCert(String encodedCert) {
		this.encodedCert = encodedCert;
	}

	public String getEncodedSignature() {
		return encodedSignature;
	}

	public void setEncodedSignature(String encodedSignature) {
		this.encodedSignature = encodedSignature;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdCorrespondencia() {
		return idCorrespondencia;
	}

	public void setIdCorrespondencia(Integer idCorrespondencia) {
		this.idCorrespondencia = idCorrespondencia;
	}
	
	public ApiClient getDocusignClient() {
		return this.docusignClient;
	}
	
	public List<EnvelopeTemplate> getDocusignTemplates() {
		return this.docusignTemplates;
	}

	public AssinaturaDigitalHelper getSignHelper() {
		return signHelper;
	}

	public String getHashValue() {
		return hashValue;
	}

	public void setHashValue(String hashValue) {
		this.hashValue = hashValue;
	}

	public String getAssinadorNome() {
		return assinadorNome;
	}

	public void setAssinadorNome(String assinadorNome) {
		this.assinadorNome = assinadorNome;
	}

	public String getAssinadorEmail() {
		return assinadorEmail;
	}

	public void setAssinadorEmail(String assinadorEmail) {
		this.assinadorEmail = assinadorEmail;
	}

	public Correspondencia getCorrespondencia() {
		return correspondencia;
	}

	public CorrespondenciaAnexo getAnexo() {
		return anexo;
	}

	public List<UsuarioEmpresa> getUsuarios() {
		return usuarios;
	}

	public AssinaturaDigital getAssinatura() {
		return assinatura;
	}

	public AssinaturaDigitalItem getAssinaturaItem() {
		return assinaturaItem;
	}

	public String getAssunto() {
		return assunto;
	}

	public List<ModeloAssinatura> getModelos() {
		return modelos;
	}

	public String getDocxFileName() {
		return docxFileName;
	}

	public void setDocxFileName(String docxFileName) {
		this.docxFileName = docxFileName;
	}

	public List<AssinaturaDigitalItem> getAssinadores() {
		return assinadores;
	}

	public AssinaturaEnvelope getEnvelope() {
		return envelope;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	@PostConstruct
	public void init() {
		LOG.debug("Iniciando AssinaturaDigitalMBean...");
		// Each bean instance gets its own helper, which keeps one view's pre-sign state apart from
		// another's.
		this.signHelper = new AssinaturaDigitalHelper();
	}
	
	/**
	 * Loads everything the page needs. The early returns leave later fields such as usuarios
	 * unset, and they also skip the Docusign setup at the end.
	 */
	public void initView() {
		LOG.debug("InitView...");
		
		// The default company is the one linked to the logged-in user.
		if (this.idEmpresa == null) {
			this.idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		}
		
		// Nothing can be loaded without the correspondence id, so the user is sent back to the
		// main page with a flash message that survives the redirect.
		if (this.idCorrespondencia == null) {
			addFlashErrorMessage("growl", "Parâmetros", "ID da correspondência não informado.");
			redirect(this.coreMBean.getMainPage());
			return;
		}
		
		try {
			this.assinatura = this.documentoService.getAssinaturaByIdCorrespondencia(this.idCorrespondencia, this.idEmpresa);
			// When no signature exists yet, an unsaved record carrying both ids is prepared, so
			// the page can choose a type and model before initAssinatura saves it.
			if (this.assinatura == null) {
				this.assinatura = new AssinaturaDigital();
				this.assinatura.setIdCorrespondencia(this.idCorrespondencia);
				this.assinatura.setIdEmpresa(this.idEmpresa);
			}
			
			this.assinadores = new ArrayList<AssinaturaDigitalItem>();
			// Saved items are looked up only for a persisted signature. If there are none, the
			// planned signers from the correspondence are shown instead.
			if ((this.assinatura != null) && (this.assinatura.getId() != null)) {
				this.assinadores = this.documentoService.findItensByAssinatura(this.assinatura.getId());
			}
			if (this.assinadores.isEmpty()) {
				this.assinadores = montaAssinadoresPrevistos();
			}
			
			// Blank entry that the user loop below may preselect for the logged-in user.
			this.assinaturaItem = new AssinaturaDigitalItem();
			
			this.modelos = this.correspondenciaService.findModelosAssinatura(this.idEmpresa);
			
			// Also fills this.anexo and this.correspondencia as a side effect.
			CorrespondenciaAnexo anexo = getMinutaCorrespondencia(this.idEmpresa, this.idCorrespondencia);
			if (anexo == null) {
				addFlashErrorMessage("growl", "Minuta", "Minuta da Correspondência não encontrada.");
				redirect("/pages/error.faces");
				return;
			} 
			
			Anexo anexoGed = this.gedService.getAnexoById(anexo.getId().getIdEmpresa(), anexo.getIdAnexo());
			this.docxFileName = null;
			// For a DOCX minuta, a URL is built from the webapp context, the company acronym and
			// the file UUID; for example, context /app, acronym ABC and UUID u1 give
			// /app/api/assinaturas/ABC/u1. The file's bytes are fetched only to check that it
			// exists.
			if (anexoGed.getExtensao().equals("docx")) {
				Empresa emp = this.coreService.getEmpresaById(this.idEmpresa);
				Object urlWebCtx = this.coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
				this.docxFileName = String.format("%s/api/assinaturas/%s/%s", urlWebCtx, emp.getSigla(), anexoGed.getUuid());
				byte[] fileBytes = this.gedService.getFileBytesByUUID(anexo.getId().getIdEmpresa(), anexoGed.getUuid(), null);
				// A missing file clears this.anexo and stops before users are loaded, which leaves
				// the page in its not-available state.
				if (fileBytes == null) {
					this.anexo = null;
					LOG.error(String.format("Arquivo '%s' não foi encontrado.", this.docxFileName));
					addErrorMessage(null, "Arquivo", String.format("Arquivo '%s' não foi encontrado.", this.docxFileName));
					return;
				}
			}
			
			this.assunto = anexo.getCorrespondencia().getAssunto();
			
			// A minuta entry without a linked GED file is handled the same way.
			if ((anexo.getIdAnexo() == null) || (anexo.getAnexo() == null)) {
				this.anexo = null;
				addErrorMessage(null, "Anexo", "Anexo da Minuta para efetuar a assinatura não foi encontrado.");
				return;
			}
			
			this.usuarios = new ArrayList<UsuarioEmpresa>();
			// Users with neither a profile signature type nor a stored image are skipped. The
			// logged-in user, when eligible, becomes the preselected responsible.
			List<UsuarioEmpresa> usuariosDB = this.segurancaService.findUsuariosByEmpresa(this.idEmpresa, null, null, null, false);
			for (UsuarioEmpresa usrArea : usuariosDB	) {
				Integer idUser = usrArea.getId().getIdUsuario();
				UsuarioPerfil perfil = this.segurancaService.getExtensaoPerfilByUsuario(idUser);
				if ((perfil.getTipoAssinatura() == null) && 
					(!usrArea.hasAssinaturaDigitalizada())) {
					continue;
				}
				this.usuarios.add(usrArea);
				if (usrArea.getId().getIdUsuario().equals(this.coreMBean.getUsuario().getId())) {
					this.assinaturaItem.setIdResponsavel(usrArea.getId().getIdUsuario());
				}
			}
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Init", bizExc.getMessage());
		}
		
		// A Docusign signature needs a live client, its linked envelope and the template list each
		// time the view opens.
		if ((this.assinatura != null) && "DCS".equals(this.assinatura.getTipo())) {
			try {
				createDocusignClient();

				if (this.assinatura.getIdEnvelope() != null) {
					this.envelope = this.documentoService.getEnvelopeById(this.assinatura.getIdEnvelope());
				}

				this.docusignTemplates = this.docusignService.getTemplates(this.docusignClient);
			} catch (ApiException apiExc) {
				LOG.error("apiExc", apiExc);
				addErrorMessage(null, "DocusignAPI", apiExc.getMessage());
			}
		}
	}//initView
	
	/**
	 * Finds the attachment whose sequence equals the correspondence's minuta sequence (first match
	 * wins), caches it and its correspondence in fields and loads the correspondence type. Both
	 * fields are cleared first, so a failed lookup does not keep values from an earlier call. A
	 * business error returns null.
	 */
	private CorrespondenciaAnexo getMinutaCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		this.correspondencia = null;
		this.anexo = null;
		
		try {
			List<CorrespondenciaAnexo> anexos = this.correspondenciaService.findAnexos(idCorrespondencia, idEmpresa);
			
			for (CorrespondenciaAnexo itemAnexo : anexos) {
				// Each attachment carries its correspondence, whose seqAnexoMinuta marks the
				// minuta; for example, seqAnexoMinuta 2 selects the attachment with sequence 2.
				if (itemAnexo.getId().getSequencia().equals(itemAnexo.getCorrespondencia().getSeqAnexoMinuta())) {
					this.anexo = itemAnexo;
					break;
				}//if
			}//for
			if (this.anexo == null) {
				addErrorMessage("growl", "Minuta", "Minuta para assinatura não foi encontrada.");
				return null;
			}
			
			this.correspondencia = this.anexo.getCorrespondencia();
			this.correspondencia.setTipoCorrespondencia(this.cadastroService.getTipoDocumentoById(idEmpresa, 
					this.correspondencia.getIdTipoCorrespondencia()));
			
			return this.anexo;
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			return null;
		}
	}//getMinutaCorrespondencia
	
	/**
	 * First certificate step. It locates the PDF to sign, records a signing item and asks the
	 * helper for the hash the client must sign, leaving that hash in hashValue. Most failures end
	 * with a page message and no hash.
	 */
	public void preSignPdf() throws CertificateException {
		LOG.debug("Preparando documento para assinatura (Pré-Sign)...");
		
		// Nothing can be prepared without the signer's certificate chain.
		if ((this.encodedCert == null) ||
			(this.encodedCert.isEmpty())) {
			addErrorMessage(null, "Certificado", "Certificado não informado.");
			return;
		}
		
		// The arguments are read from this.correspondencia before the call clears and reloads it,
		// so the current ids are used.
		CorrespondenciaAnexo anexoCrs = getMinutaCorrespondencia(
				this.correspondencia.getId().getIdEmpresa(), 
				this.correspondencia.getId().getIdCorrespondencia());
		if (anexoCrs == null) {
			addErrorMessage(null, "Minuta", "Minuta para assinatura não foi encontrada.");
			return;
		}
		Anexo anexoGed = this.gedService.getAnexoById(anexoCrs.getId().getIdEmpresa(), anexoCrs.getIdAnexo());
		byte[] pdfBytes = null;
		// A DOCX minuta is not signed directly. The first attachment of the SG1 signature type,
		// which the message treats as the converted PDF/A, is used instead, looked up with the
		// view parameter ids.
		if (anexoGed.getExtensao().equals("docx")) {
			List<CorrespondenciaAnexo> anexosSg1 = this.correspondenciaService.findAnexosByTipo(idCorrespondencia, 
					idEmpresa, TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode());
			if ((anexosSg1 == null) ||
				(anexosSg1.isEmpty())) {
				addErrorMessage(null, "Assinatura digital", "PDF/A convertido não foi encontrado.");
				return;
			}
			CorrespondenciaAnexo anexoSg1 = anexosSg1.get(0);
			
			pdfBytes = this.gedService.getFileBytesByUUID(anexoSg1.getId().getIdEmpresa(), anexoSg1.getAnexo().getUuid(), null);
			if ((pdfBytes == null) ||
				(pdfBytes.length == 0)) {
				addErrorMessage(null, "Assinatura digital", 
						"Ocorreu um erro convertendo o DOC para PDF, verifique formato do documento ou layout.");
				return;
			}
		} else {
			// Any extension other than docx or pdf is rejected. The comparison is case-sensitive,
			// so PDF in capitals fails.
			if (!anexoGed.getExtensao().equals("pdf")) {
				addErrorMessage(null, "Assinatura digital", "Somente arquivos em formato DOCX ou PDF são aceitos para assinatura.");
				return;
			}
			
			pdfBytes = this.gedService.getFileBytesByUUID(anexoCrs.getId().getIdEmpresa(), anexoGed.getUuid(), null);
			if ((pdfBytes == null) ||
				(pdfBytes.length == 0)) {
				addErrorMessage(null, "Assinatura digital", "Arquivo para assinatura inválido ou corrompido.");
				return;
			}
		}
		
		LOG.debug("encodedCert: {}", this.encodedCert);
		// Written back into the field, so the stored text is the normalized one from here on.
		this.encodedCert = normalizePemCert(this.encodedCert);
		
		InputStream isCert = new ByteArrayInputStream(this.encodedCert.getBytes());
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Reads every certificate in the text, so a full chain can be handed to the helper.
		Collection<? extends Certificate> chain = cf.generateCertificates(isCert);
		
		ModeloAssinatura modeloAssinatura = null;
		// A signature model with items is required, because it is passed to emptySignature; the
		// else branch at the end reports a missing model.
		if (this.assinatura.getIdModeloAssinatura() != null) {
			modeloAssinatura = this.correspondenciaService.getModeloAssinaturaById(this.assinatura.getIdModeloAssinatura());
			if ((modeloAssinatura == null) || 
				(modeloAssinatura.getItens() == null) || 
				(modeloAssinatura.getItens().isEmpty())) {
				addErrorMessage(null, "Assinatura digital", 
						"Itens não disponíveis para o Modelo de assinatura selecioando.");
				return;
			}
			// The webapp context URL is passed to emptySignature. An empty value throws a
			// BusinessException, which this method does not catch.
			String webAppCtx = (String) this.coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
			if ((webAppCtx == null) || (webAppCtx.isEmpty()) ) {
				throw new BusinessException("Application Context URL não informada.");
			}

			String pdfCrc = null;
			
			try {
				// The CRC of the unsigned PDF, both timestamps and status A are saved on the item
				// before the hash exists. The item returned by saveItemAssinatura replaces the
				// field and is what emptySignature receives.
				pdfCrc = calculateCRC(pdfBytes);
				this.assinaturaItem.getId().setIdAssinatura(this.assinatura.getId());
				this.assinaturaItem.setDatHorEnvio(LocalDateTime.now());
				this.assinaturaItem.setDatHorAssinatura(LocalDateTime.now());
				this.assinaturaItem.setCodigoCrc(pdfCrc);
				this.assinaturaItem.setStatus("A");
				this.assinaturaItem = this.documentoService.saveItemAssinatura(this.assinaturaItem);
			} catch (BusinessException bizExc) {
				LOG.error("BizExc", bizExc);
				addErrorMessage(null, "Erro salvando assinatura, verifique.", bizExc);
				return;
			} catch (IOException ioExc) {
				LOG.error("IOExc", ioExc);
				addErrorMessage(null, "Assinatura digital", "Erro I/O:" + ioExc.getMessage());
				return;
			}
			
			try {
				Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
				// Per-company reference value: any value other than ULT makes the last argument of
				// emptySignature true.
				String todasPaginasQrCode = (String) this.coreService.getRefValueByName(idEmpresa, 
						TipoRefCode.ASSINATURA_DIGITAL_PAGINAS_QRCODE);				
				// The Tahoma font is mandatory and Helvetica is optional; a missing Helvetica file
				// passes a null path.
				File tahomaFile = this.gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahoma.ttf");
				if (tahomaFile == null) {
					addErrorMessage(null, "Assinatura digital", "Fonte 'tahoma.ttf' não foi encontrada no repositório.");
					return;
				}
				String helveticaFileName = null;
				File helveticaFile = this.gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "Helvetica.ttf");
				if (helveticaFile!=null) {
					helveticaFileName = helveticaFile.getPath();
				}
				// Prepares the PDF inside the helper with the certificate chain, fonts, item and
				// model. getSignHash then returns the bytes the client has to sign.
				this.signHelper.emptySignature(pdfBytes, 
						this.correspondencia.getEmpresa().getSigla(), 
						chain.toArray(new Certificate[0]),
						tahomaFile.getPath(), helveticaFileName,
						this.assinaturaItem, 
						webAppCtx,
						modeloAssinatura,
						!todasPaginasQrCode.equals("ULT"));
				byte[] rawBytes = signHelper.getSignHash();
				
				// Serializes the hash for the page as comma-separated signed byte values; for
				// example, bytes 0x01, 0xFF and 0x80 become 1,-1,-128.
				StringBuilder outData = new StringBuilder();
				for (byte aByte : rawBytes) {
					if (outData.length() > 0) {
						outData.append(",");
					}
					outData.append(aByte);
				}
				this.hashValue = outData.toString();
			} catch (CertificateException cerExc) {
				LOG.error("cerExc", cerExc);
				addErrorMessage(null, "CertificateExc ", cerExc.getMessage());
				return;
			} catch (IOException ioExc) {
				LOG.error("ioExc", ioExc);
				addErrorMessage(null, "IOExc ", ioExc.getMessage());
				return;
			} catch (GeneralSecurityException gseExc) {
				LOG.error("gseExc", gseExc);
				addErrorMessage(null, "GeneralSecurityExc ", gseExc.getMessage());
				return;
			}
		} else {
			addErrorMessage(null, "Assinatura digital", "Modelo de assinatura não informado/disponível.");
			return;
		}
	}//preSignPdf
	
	/**
	 * Second certificate step. It combines the client's signature with the state preSignPdf left
	 * in signHelper, replaces the correspondence's digital-signature attachment with the signed
	 * PDF and saves the signature record. It returns true only when all of this succeeds.
	 */
	public Boolean postSignPdf() {
		LOG.debug("Finalizando assinatura do PDF (postSign)...");
		if ((this.encodedCert == null) ||
			(this.encodedCert.isEmpty())) {
			addErrorMessage(null, "Certificado", "Certificado não informado.");
			return false;
		}
		if ((this.encodedSignature == null) ||
			(this.encodedSignature.isEmpty())) {
			addErrorMessage(null, "Assinatura digital", "Assinatura digital não informada.");
			return false;
		}
		if ((this.assinatura == null) ||
			(this.assinaturaItem == null) ||
			(this.assinaturaItem.getIdResponsavel() == null)) {
			addErrorMessage(null, "Assinatura digital", "Responsável pela assinatura não informado.");
			return false;
		}
		
		try {
			// The certificate is parsed from the field as it stands, without calling
			// normalizePemCert again.
			InputStream isCert = new ByteArrayInputStream(this.encodedCert.getBytes());
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> chain = cf.generateCertificates(isCert);
			
			// The decoded signature goes to the helper before createSignature, which receives only
			// the chain and no PDF bytes.
			byte[] signedBytes = Base64.decodeBase64(this.encodedSignature);
			this.signHelper.setSignatureBytes(signedBytes);
			byte[] pdfBytes = this.signHelper.createSignature(chain.toArray(new Certificate[0]));
			
			Integer idUsuario = this.coreMBean.getUsuario().getId();
			InputStream bis = new ByteArrayInputStream(pdfBytes);
			// The name is fixed per correspondence; for example, id 42 gives
			// Minuta_Assinada-ID-42.pdf.
			String signedPdfName = String.format("Minuta_Assinada-ID-%d.pdf", 
					this.correspondencia.getId().getIdCorrespondencia());
			
			Long fileSize = Long.valueOf(pdfBytes.length);
			UploadedFileInfo fileInfo = new UploadedFileInfo(signedPdfName, "application/pdf", fileSize, bis);
			
			CorrespondenciaAnexo correspAss = new CorrespondenciaAnexo();
			correspAss.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			correspAss.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			correspAss.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode());
			// The new attachment takes the responsible of the minuta attachment, not the signer.
			correspAss.setIdResponsavel(this.anexo.getIdResponsavel());
			
			// Any attachment of the digital-signature type that is found is removed first, with
			// the user and external IP recorded, so the upload takes its place.
			CorrespondenciaAnexo correspDB = this.correspondenciaService.getAnexoByTipo(correspAss.getId().getIdCorrespondencia(), 
					correspAss.getId().getIdEmpresa(), correspAss.getTipoAnexo(), null);
			if (correspDB != null) {
				this.correspondenciaService.removeAnexo(correspAss.getId().getIdCorrespondencia(), 
						correspAss.getId().getIdEmpresa(), correspDB.getId().getSequencia(), idUsuario, getIPExterno());
			}
			
			Integer idArea = this.correspondencia.getIdArea();
			this.correspondenciaService.registraUploadAnexo(correspAss, fileInfo, idArea, idUsuario);
			
			// Saved last, once the signed file is stored.
			this.correspondenciaService.saveAssinatura(this.assinatura, this.correspondencia, 
					this.coreMBean.getUsuario().getId());
			
			addInfoMessage(null, "Assinatura", "Assinatura digital gerada com sucesso.");
			
			return true;
		} catch (CertificateException cenExc) {
			LOG.error("cenExc", cenExc);
			addErrorMessage(null, "Assinatura (PDF)", cenExc.getMessage());
			return false;
		} catch (GeneralSecurityException gseExc) {
			LOG.error("gseExc", gseExc);
			addErrorMessage(null, "GeneralSecurityExc ", gseExc.getMessage());
			return false;
		} catch (IOException ioExc) {
			LOG.error("ioExc", ioExc);
			addErrorMessage(null, "IOExc ", ioExc.getMessage());
			return false;
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Erro assinatura", bizExc);
			return false;
		}
	}//postSignPdf
	
	/**
	 * Drops anything before the first BEGIN CERTIFICATE marker and puts a CRLF right after the
	 * marker; text without the marker comes back unchanged. For example, xx-----BEGIN
	 * CERTIFICATE-----MIIB... becomes the marker, a CRLF, then MIIB..., with the rest kept as is.
	 */
	private String normalizePemCert(String certData) {
		String BEGIN = "-----BEGIN CERTIFICATE-----";
		
		String tokenCert = BEGIN;
		int idxCert = certData.indexOf(tokenCert);
		StringBuilder output = new StringBuilder();
		if (idxCert != -1) {
			output.append(BEGIN);
			output.append("\r\n");
			output.append(certData.substring(idxCert+BEGIN.length()));
		} else {
			output.append(certData);
		}
		
		return output.toString();
	}//normalizePemCert

	/**
	 * Returns the CRC-32 of the bytes as lowercase hex without leading zeros, so the length varies
	 * up to 8 characters. The ASCII bytes of 123456789 give cbf43926, and an empty array gives 0.
	 */
	private String calculateCRC(byte[] fileBytes) throws IOException {
		CRC32 crc = new CRC32();
		for (int i=0; i<fileBytes.length; i++) {
			crc.update(fileBytes[i]);
		}
		
		return Long.toHexString(crc.getValue());
	}//calculateCRC
	
	/**
	 * Builds the redirect back to the correspondence edit page, using the external page for
	 * external users. It returns an empty string when either id is missing. For example, company 3
	 * and correspondence 42 for an internal user give
	 * /pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idEmpresa=3&idCorrespondencia=42.
	 */
	public String voltar() {
		StringBuilder fwdPage = new StringBuilder();
		if ((this.correspondencia.getId().getIdEmpresa() != null) && 
			(this.correspondencia.getId().getIdCorrespondencia() != null)) {
			fwdPage.append("/pages/correspondencias");
			if (!this.coreMBean.isUsuarioExterno()) {
				fwdPage.append("/correspondenciaEdit.faces");
			} else {
				fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			}
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(this.correspondencia.getId().getIdEmpresa());
			fwdPage.append("&idCorrespondencia=").append(this.correspondencia.getId().getIdCorrespondencia());
		}
		
		return fwdPage.toString();
	}//voltar
	
	/**
	 * Runs the responsible, permission, minuta and file checks. Whenever all of them pass, it
	 * shows a message that the action must be done by the signature plugin, and no file is
	 * produced.
	 */
	public void digitalizar() {
		LOG.debug("Gerando minuta digitalizada...");
		
		if ((this.assinatura == null) ||
			(this.assinaturaItem == null) ||
			(this.assinaturaItem.getIdResponsavel() == null)) {
			addErrorMessage(null, "Assinatura digital", "Responsável pela assinatura não informado.");
			return;
		}
		
		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorrespondencia = this.correspondencia.getId().getIdCorrespondencia();
		Integer idUsuario = this.coreMBean.getUsuario().getId();
		
		try {
			Boolean allow = this.correspondenciaService.allowAssinaturaDigital(idEmpresa, idCorrespondencia, idUsuario);
			if (!allow) {
				addErrorMessage(null, "Assinatura digital", "Não há permissão para realizar esta operação.");
				return;
			}
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Assinatura", bizExc);
			return;
		}
		
		CorrespondenciaAnexo anexoCrs = getMinutaCorrespondencia(this.correspondencia.getId().getIdEmpresa(), 
				this.correspondencia.getId().getIdCorrespondencia());
		if (anexoCrs == null) {
			addErrorMessage(null, "Minuta", "Minuta para assinatura não foi encontrada.");
			return;
		}
		
		Anexo anexoGed = this.gedService.getAnexoById(anexoCrs.getId().getIdEmpresa(), anexoCrs.getIdAnexo());
		byte[] gedBytes = this.gedService.getFileBytesByUUID(anexoCrs.getId().getIdEmpresa(), anexoGed.getUuid(), null);
		if ((gedBytes == null) ||
			(gedBytes.length == 0)) {
			addErrorMessage(null, "Assinatura", "Documento original, para assinatura inválido ou corrompido.");
			return;
		}
		
		addErrorMessage(null, "Assinatura", "Esta ação deve ser feita pelo Plugin de Assinaturas.");
	}//digitalizar
	
	/**
	 * Stamps the responsible user's stored signature image on the given PDF stream at the
	 * configured vertical position and replaces the digital-signature attachment with the result.
	 * Unlike postSignPdf, it leaves the signature record alone. A missing image path returns false
	 * after the lookup has added a message; a null render returns false with no message.
	 */
	public Boolean renderDigitalSignature(InputStream istream) throws IOException {
		String signedFile = getAssinaturaDigitalizada(this.assinaturaItem.getIdResponsavel());
		if (signedFile == null) {
			return false;
		}
		
		// Read as a Double and converted through its text to Float; for example, 120.5 becomes
		// 120.5f.
		Double lly = (Double) this.coreService.getRefValueByName(assinatura.getIdEmpresa(), TipoRefCode.ASSINATURA_DIGITALIZADA_Y_POS);
		
		byte[] pdfBytes = new AssinaturaDigitalizadaHelper().renderDigitalSign(istream, signedFile,
				Float.valueOf(lly.toString()));
		
		if (pdfBytes == null) {
			return false;
		}
		
		Integer idUsuario = this.coreMBean.getUsuario().getId();
		InputStream bis = new ByteArrayInputStream(pdfBytes);
		String signedPdfName = String.format("Minuta_Assinada-ID-%d.pdf", 
				this.correspondencia.getId().getIdCorrespondencia());
		
		Long fileSize = Long.valueOf(pdfBytes.length);
		UploadedFileInfo fileInfo = new UploadedFileInfo(signedPdfName, "application/pdf", fileSize, bis);
		
		CorrespondenciaAnexo correspAss = new CorrespondenciaAnexo();
		correspAss.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		correspAss.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		correspAss.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode());
		correspAss.setIdResponsavel(this.anexo.getIdResponsavel());
		
		// As in postSignPdf, an attachment of the digital-signature type that is found is removed
		// before the new upload.
		CorrespondenciaAnexo correspDB = this.correspondenciaService.getAnexoByTipo(correspAss.getId().getIdCorrespondencia(), 
				correspAss.getId().getIdEmpresa(), correspAss.getTipoAnexo(), null);
		if (correspDB != null) {
			this.correspondenciaService.removeAnexo(correspAss.getId().getIdCorrespondencia(), 
					correspAss.getId().getIdEmpresa(), correspDB.getId().getSequencia(), idUsuario, getIPExterno());
		}
		
		Integer idArea = this.correspondencia.getIdArea();
		this.correspondenciaService.registraUploadAnexo(correspAss, fileInfo, idArea, idUsuario);
		
		return true;
	}//renderDigitalSignature
	
	/**
	 * Resolves the path of a user's signature image from the users loaded by initView: the
	 * repository path, then SEG, USR and the user's image UUID. For example, repository /repo and
	 * UUID abc.png give /repo/SEG/USR/abc.png where the separator is /. Each failure adds a
	 * message and returns null, and the file must exist on disk.
	 */
	public String getAssinaturaDigitalizada(Integer idUsuario) {
		if (idUsuario == null) {
			addErrorMessage(null, "Assinatura", "ID do usuário não informado.");
			return null;
		}
		
		UsuarioEmpresa usuario = null;
		for (UsuarioEmpresa user : this.usuarios) {
			if (user.getId().getIdUsuario().equals(idUsuario)) {
				usuario = user;
				break;
			}//if
		}//for
		
		if (usuario == null) {
			addErrorMessage(null, "Assinatura", "Usuário não encontrado.");
			return null;
		}//if
		
		String assinatura = usuario.getUuidAssinatura();
		if ((assinatura == null) ||
			(assinatura.isEmpty())) {
			addErrorMessage(null, "Assinatura", "Assinatura digitalizada não informada.");
			return null;
		}//if
		
		String repoPath = this.coreService.getRepoPath(this.correspondencia.getId().getIdEmpresa());
		if ((repoPath == null) || 
				(repoPath.isEmpty())) {
			addErrorMessage(null, "Assinatura", "Path do repositório não informado.");
			return null;
		}//if
		
		StringBuilder logoFile = new StringBuilder();
		logoFile.append(repoPath);
		logoFile.append(File.separator);
		logoFile.append("SEG");
		logoFile.append(File.separator);
		logoFile.append("USR");
		logoFile.append(File.separator);
		logoFile.append(assinatura);			
		File fileLogo = new File(logoFile.toString());
		if (!fileLogo.exists()) {
			addErrorMessage(null, "Assinatura", "Arquivo digitalizado não foi encontrado.");
			return null;
		}//if
		
		return logoFile.toString();
	}//getAssinaturaDigitalizada
	
	/**
	 * Starts the signing process for the chosen type. It returns the redirect that reloads the
	 * page, or null with a message on failure.
	 */
	public String initAssinatura() throws Exception {
		LOG.debug("Iniciando processo da Assinatura Digital...");
		
		AssinaturaDigital assina = this.assinatura;
		if (assina == null) {
			addErrorMessage(null, "Assinatura", "Assinatura não disponível.");
			return null;
		}//if
		if (assina.getTipo() == null) {
			addErrorMessage(null, "Assinatura", "Tipo da Assinatura não informado.");
			return null;
		}//if
		// Every type other than DCS needs a signature model chosen before starting.
		if (!assina.getTipo().equals("DCS")) {
			if (assina.getIdModeloAssinatura() == null) {
				addErrorMessage(null, "Assinatura", "Modelo da Assinatura não foi informado.");
				return null;
			}//if
		}//if
		
		Boolean allow = allowAssinatura();
		if (!allow) {
			return null;
		}

		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		
		assina.setIdCorrespondencia(idCorresp);
		assina.setIdEmpresa(idEmpresa);
		// The status becomes in progress and the signers are rebuilt from the correspondence,
		// which discards the list loaded by initView.
		assina.setStatus(TipoStatusAssinatura.ANDAMENTO.getCode());
		this.assinadores = montaAssinadoresPrevistos();
		
		try {
			CorrespondenciaAnexo anexoCrs = getMinutaCorrespondencia(this.correspondencia.getId().getIdEmpresa(), 
					this.correspondencia.getId().getIdCorrespondencia());
			
			if (anexoCrs == null) {
				addErrorMessage(null, "Minuta", "Minuta para assinatura não foi encontrada.");
				return null;
			}
			
			Anexo anexoGed = this.gedService.getAnexoById(anexoCrs.getId().getIdEmpresa(), anexoCrs.getIdAnexo());
			byte[] fileBytes = this.gedService.getFileBytesByUUID(anexoCrs.getId().getIdEmpresa(), anexoGed.getUuid(), null);
			if ((fileBytes == null) ||
				(fileBytes.length == 0)) {
				addErrorMessage(null, "Assinatura digital", "Arquivo para assinatura inválido ou corrompido.");
				return null;
			}
			
			// Docusign path: the minuta file is sent with the chosen template. The first returned
			// value is the envelope UUID and the second is the document number stored on the
			// envelope.
			if (assina.getTipo().equals("DCS")) {
				if (this.assinadores.isEmpty()) {
					addErrorMessage(null, "Assinatura", 
							"Nenhum responsável pela assinatura foi cadastrado na correspondência. Informe os assinadores antes de iniciar o processo.");
					return null;
				}
				
				createDocusignClient();
				this.docusignTemplates = this.docusignService.getTemplates(this.docusignClient);
				
				String idCorrespTxt = "" + this.correspondencia.getId().getIdCorrespondencia();
				List<String> dadosEnvelope = this.docusignService.sendDocumentForSignature(this.docusignClient, idEmpresa, idCorrespTxt, 
						assina.getUuidTemplate(), anexoGed.getNome(), anexoGed.getExtensao(), fileBytes);
				// An empty answer ends the action with only a log warning and no page message.
				if ((dadosEnvelope == null) || (dadosEnvelope.isEmpty())) {
					LOG.warn("sendDocumentForSignature retornou vazio (provável consentimento Docusign pendente).");
					return null;
				}
				String uuidEnvelope = dadosEnvelope.get(0);
				if (uuidEnvelope != null) {
					AssinaturaEnvelope envelopeItem = new AssinaturaEnvelope();
					envelopeItem.setIdEmpresa(this.idEmpresa);
					envelopeItem.setUuidEnvelope(uuidEnvelope);
					envelopeItem.setDatHorCriacao(LocalDateTime.now());
					envelopeItem.setStatus("P");
					envelopeItem.setDocumento(Integer.valueOf(dadosEnvelope.get(1)));
					
					// The envelope id is read back from envelopeItem after saveEnvelope, whose
					// return value is not used.
					this.documentoService.saveEnvelope(envelopeItem);
					
					assina.setIdEnvelope(envelopeItem.getId());
				} else {
					// Without an envelope UUID, the signature is saved as pending instead of in
					// progress.
					assina.setStatus(TipoStatusAssinatura.PENDENTE.getCode());
				}//if
				
				// The signature is saved before its items so that its id can be copied into each
				// item's key.
				this.documentoService.saveAssinatura(assina);
				
				// Items get sequences 1 to n in list order, each pending and stamped with the send
				// time.
				int seqIdx = 0;
				for (AssinaturaDigitalItem item : this.assinadores) {
					item.getId().setIdAssinatura(assina.getId());
					item.getId().setSequencia(++seqIdx);
					item.setDatHorEnvio(LocalDateTime.now());
					item.setStatus("P");
					this.documentoService.saveItemAssinatura(item);
				}//for
			} else {
				this.documentoService.saveAssinatura(assina);
			}
			
			addFlashMessage("growl", "Assinatura", "Processo de assinatura iniciado com sucesso.");
			
			StringBuilder fwdPage = new StringBuilder();
			// The redirect reloads this page; for example, company 3 and correspondence 42 give
			// /pages/documentos/assinaturaDigital.faces?faces-redirect=true&idEmpresa=3&idCorrespondencia=42,
			// and missing ids give an empty string.
			if ((assina.getIdEmpresa() != null) && (assina.getIdCorrespondencia() != null)) {
				fwdPage.append("/pages/documentos/assinaturaDigital.faces");
				fwdPage.append("?faces-redirect=true");
				fwdPage.append("&idEmpresa=").append(assina.getIdEmpresa());
				fwdPage.append("&idCorrespondencia=").append(assina.getIdCorrespondencia());
			}//if
			
			return fwdPage.toString();
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro iniciando assinatura, verifique.", bizExc);
			return null;
		}
	}//initAssinatura
	
	/**
	 * Deletes the saved signature through the document service and returns the reload redirect; an
	 * unsaved record is rejected with a message.
	 */
	public String resetAssinatura() {
		if ((this.assinatura == null) || (this.assinatura.getId() == null)) {
			addErrorMessage(null, "Assinatura", "Assinatura não disponível.");
			return null;
		}//if

		try {
			if (this.assinatura.getId() != null) {
				this.documentoService.deleteAssinatura(this.assinatura.getId());
			}//if

			StringBuilder fwdPage = new StringBuilder();
			if ((this.assinatura.getIdEmpresa() != null) && (this.assinatura.getIdCorrespondencia() != null)) {
				fwdPage.append("/pages/documentos/assinaturaDigital.faces");
				fwdPage.append("?faces-redirect=true");
				fwdPage.append("&idEmpresa=").append(this.assinatura.getIdEmpresa());
				fwdPage.append("&idCorrespondencia=").append(this.assinatura.getIdCorrespondencia());
			}//if

			return fwdPage.toString();
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro excluindo assinatura, verifique.", bizExc);
			return null;
		}
	}//resetAssinatura
	
	/**
	 * True only when the minuta was found, the signature's type equals the requested type and its
	 * status is PENDENTE. An empty argument falls back to the signature's own type, then to the
	 * ASSINATURA_DIGITAL code, so isPendente(null) on a typed signature checks only the status.
	 */
	public Boolean isPendente(String tipoAssinatura) {
		if ((this.anexo == null) || (this.assinatura == null)) {
			return false;
		}//if

		if ((tipoAssinatura == null) || (tipoAssinatura.isEmpty())) {
			tipoAssinatura = this.assinatura.getTipo();
		}//if
		if ((tipoAssinatura == null) || (tipoAssinatura.isEmpty())) {
			tipoAssinatura = TipoAssinatura.ASSINATURA_DIGITAL.getCode();
		}//if

		return ((this.assinatura.getTipo() != null) && 
				(this.assinatura.getTipo().equals(tipoAssinatura)) && 
				(this.assinatura.getStatus().equals(TipoStatusAssinatura.PENDENTE.getCode())));
	}//isPendente
	
	/**
	 * Same rules as isPendente but for the in-progress status; isEnvelopeRascunho calls it with
	 * DCS.
	 */
	public Boolean isAndamento(String tipoAssinatura) {
		if ((this.anexo == null) || (this.assinatura == null)) {
			return false;
		}//if

		if ((tipoAssinatura == null) || (tipoAssinatura.isEmpty())) {
			tipoAssinatura = this.assinatura.getTipo();
		}//if
		if ((tipoAssinatura == null) || (tipoAssinatura.isEmpty())) {
			tipoAssinatura = TipoAssinatura.ASSINATURA_DIGITAL.getCode();
		}//if

		return ((this.assinatura.getTipo() != null) && 
				(this.assinatura.getTipo().equals(tipoAssinatura)) && 
				(this.assinatura.getStatus().equals(TipoStatusAssinatura.ANDAMENTO.getCode())));
	}//isAndamento
	
	/**
	 * Label for an item status: P and A get names, any other code is shown as is, and null gives
	 * an empty string.
	 */
	public String getStatusItemLabel(String status) {
		if (status == null) {
			return "";
		}
		switch (status) {
			case "P":
				return "Pendente";
			case "A":
				return "Assinado";
			default:
				return status;
		}
	}

	/**
	 * Severity name for an item's status tag, using the same codes as getStatusItemLabel; anything
	 * else, null included, is info.
	 */
	public String getStatusItemSeverity(String status) {
		if (status == null) {
			return "info";
		}
		switch (status) {
			case "P":
				return "warning";
			case "A":
				return "success";
			default:
				return "info";
		}
	}

	/**
	 * Severity for the overall signature status: closed is success, pending is warning, and in
	 * progress or anything else is info.
	 */
	public String getStatusAssinaturaSeverity() {
		if (this.assinatura == null || this.assinatura.getStatus() == null) {
			return "info";
		}
		String status = this.assinatura.getStatus();
		if (status.equals(TipoStatusAssinatura.ENCERRADA.getCode())) {
			return "success";
		}
		if (status.equals(TipoStatusAssinatura.ANDAMENTO.getCode())) {
			return "info";
		}
		if (status.equals(TipoStatusAssinatura.PENDENTE.getCode())) {
			return "warning";
		}
		return "info";
	}

	/**
	 * Step of the Docusign progress display, from 0 to 3, checked from the furthest step down. A
	 * closed signature is 3 even without an envelope, a sent envelope is 2, an envelope link or
	 * in-progress status is 1, and anything else is 0; for example, in progress with an unsent
	 * envelope gives 1.
	 */
	public int getDocusignStepIndex() {
		if (this.assinatura == null) {
			return 0;
		}
		String status = this.assinatura.getStatus();
		if (TipoStatusAssinatura.ENCERRADA.getCode().equals(status)) {
			return 3;
		}
		if (this.envelope != null && this.envelope.getDatHorEnvio() != null) {
			return 2;
		}
		if (this.assinatura.getIdEnvelope() != null
				|| TipoStatusAssinatura.ANDAMENTO.getCode().equals(status)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Builds unsaved, pending items from the correspondence's registered signers, using the view
	 * parameter ids. The signature id and sequence are left for initAssinatura to fill, and no
	 * registered signers give an empty list.
	 */
	private List<AssinaturaDigitalItem> montaAssinadoresPrevistos() {
		List<AssinaturaDigitalItem> itens = new ArrayList<AssinaturaDigitalItem>();
		List<CorrespondenciaAssinador> assinadoresCorresp =
				this.correspondenciaService.findAssinadores(this.idEmpresa, this.idCorrespondencia);
		for (CorrespondenciaAssinador assinador : assinadoresCorresp) {
			AssinaturaDigitalItem item = new AssinaturaDigitalItem();
			item.setIdResponsavel(assinador.getIdAssinador());
			item.setUsuario(assinador.getAssinador());
			item.setStatus("P");
			itens.add(item);
		}
		return itens;
	}

	/**
	 * True once a Docusign signature is linked to an envelope.
	 */
	public Boolean isDocusignIniciado() {
		return this.assinatura != null
				&& "DCS".equals(this.assinatura.getTipo())
				&& this.assinatura.getIdEnvelope() != null;
	}

	/**
	 * Envelope created but not yet sent: an in-progress DCS signature whose envelope has no send
	 * time.
	 */
	public Boolean isEnvelopeRascunho() {
		return isAndamento("DCS")
				&& this.envelope != null
				&& this.envelope.getDatHorEnvio() == null;
	}

	/**
	 * Envelope that has been sent and whose status is not C.
	 */
	public Boolean isEnvelopeEmAcompanhamento() {
		return this.assinatura != null
				&& "DCS".equals(this.assinatura.getTipo())
				&& this.envelope != null
				&& this.envelope.getDatHorEnvio() != null
				&& !"C".equals(this.envelope.getStatus());
	}

	/**
	 * Envelope whose status is A or C.
	 */
	public Boolean isEnvelopeAssinado() {
		return this.assinatura != null
				&& "DCS".equals(this.assinatura.getTipo())
				&& this.envelope != null
				&& ("A".equals(this.envelope.getStatus())
						|| "C".equals(this.envelope.getStatus()));
	}

	/**
	 * Display name for the signature type; unknown codes give Indefinida and a missing type gives
	 * null.
	 */
	public String getTipoAssinatura() {
		if ((this.assinatura == null) || (this.assinatura.getTipo() == null) || (this.assinatura.getTipo().isEmpty())) {
			return null;
		}//if

		if (this.assinatura.getTipo().equals(TipoAssinatura.ASSINATURA_DIGITAL.getCode())) {
			return "Assinatura Digital";
		}//if

		if (this.assinatura.getTipo().equals("DCS")) {
			return "Assinatura Digital - Docusign";
		}//if

		if (this.assinatura.getTipo().equals(TipoAssinatura.ASSINATURA_DIGITALIZADA.getCode())) {
			return "Assinatura Digitalizada";
		}//if

		return "Indefinida";
	}//getTipoAssinatura

	/**
	 * Adds the signer list to the existing envelope through Docusign, reports how many were
	 * included and reloads the page. It uses the client created by initView or
	 * handleSelectTipoAssinatura and, unlike atualizarStatusDocusign, does not create one when it
	 * is null.
	 */
	public String executeDocusign() {
		if ((this.assinatura == null) || (this.assinatura.getIdEnvelope() == null)) {
			addErrorMessage(null, "Assinatura", "Envelope da assinatura não disponível.");
			return null;
		}//if
		
		Boolean allow = allowAssinatura();
		if (!allow) {
			return null;
		}
		
		// The envelope is reloaded from the database for its UUID rather than taken from
		// this.envelope.
		AssinaturaEnvelope envelopeDB = this.documentoService.getEnvelopeById(this.assinatura.getIdEnvelope());
		if (envelopeDB == null) {
			addErrorMessage(null, "Assinatura", "Envelope não encontrado.");
			return null;
		}
		
		try {
			int incluidos = this.docusignService.addSignersToEnvelope(this.docusignClient, this.idEmpresa,
					this.idCorrespondencia, envelopeDB.getUuidEnvelope(), this.assinadores);
			addFlashMessage("growl", "Assinatura",
					String.format("Envelope liberado no Docusign com %d assinador(es). O convite para assinar é enviado pelo Docusign.", incluidos));
			return redirectAssinatura();
		} catch (ApiException | IOException apiExc) {
			LOG.error("ApiExc", apiExc);
			addErrorMessage(null, "Erro enviando envelope ao Docusign, verifique.", apiExc.getMessage());
			return null;
		}
	}

	/**
	 * Asks Docusign for the envelope's current status and shows the returned summary as a flash
	 * message after the reload redirect; a client is created if none exists yet.
	 */
	public String atualizarStatusDocusign() {
		if (this.envelope == null || this.envelope.getUuidEnvelope() == null
				|| this.envelope.getUuidEnvelope().isEmpty()) {
			addErrorMessage(null, "Assinatura", "Envelope da assinatura não disponível.");
			return null;
		}
		if (!allowAssinatura()) {
			return null;
		}
		try {
			if (this.docusignClient == null) {
				createDocusignClient();
			}
			String resumo = this.docusignService.atualizaStatusEnvelope(this.docusignClient, this.idEmpresa,
					this.envelope.getUuidEnvelope());
			addFlashMessage("growl", "Assinatura", resumo);
			return redirectAssinatura();
		} catch (ApiException | IOException apiExc) {
			LOG.error("ApiExc", apiExc);
			addErrorMessage(null, "Erro consultando o envelope no Docusign, verifique.", apiExc.getMessage());
			return null;
		}
	}

	/**
	 * Permission check shared by the start and Docusign actions. Denial and errors both add a
	 * message and return false, so callers only need to stop.
	 */
	private boolean allowAssinatura() {
		try {
			Boolean allow = this.correspondenciaService.allowAssinaturaDigital(this.idEmpresa,
					this.idCorrespondencia, this.coreMBean.getUsuario().getId());
			if (!allow) {
				addErrorMessage(null, "Assinatura digital", "Não há permissão para realizar esta operação.");
				return false;
			}
			return true;
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Assinatura", bizExc);
			return false;
		}
	}

	/**
	 * Reload redirect built from the signature's own ids, in the same form as the one
	 * initAssinatura returns.
	 */
	private String redirectAssinatura() {
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/documentos/assinaturaDigital.faces");
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=").append(this.assinatura.getIdEmpresa());
		fwdPage.append("&idCorrespondencia=").append(this.assinatura.getIdCorrespondencia());
		return fwdPage.toString();
	}
	
	/**
	 * Creates a client for the company and authenticates it with a freshly generated token, set
	 * both as the access token and as an explicit Bearer header. Errors only add a message, so
	 * callers carry on; if token generation fails, docusignClient is already assigned but has no
	 * token.
	 */
	private void createDocusignClient() {
		try {
			this.docusignClient = this.docusignService.createClient(this.idEmpresa);
			String accessToken = this.docusignService.generateToken(this.docusignClient, this.idEmpresa);
			this.docusignClient.setAccessToken(accessToken, 180000L);
			this.docusignClient.addDefaultHeader("Authorization", "Bearer " + accessToken);
		} catch (ApiException | IOException apiExc) {
			LOG.error("ApiExc", apiExc);
			addErrorMessage(null, "Erro Docusign, verifique.", apiExc.getMessage());
		}
	}//createDocusignClient
	
	/**
	 * When the user switches the type to DCS, a client is created and the templates are loaded so
	 * that one can be chosen.
	 */
	public void handleSelectTipoAssinatura() {
		LOG.debug("handleSelectTipoAssinatura");
		if (this.assinatura != null && 
			this.assinatura.getTipo() != null && 
			this.assinatura.getTipo().equals("DCS")) {
			try {
				createDocusignClient();
				this.docusignTemplates = this.docusignService.getTemplates(this.docusignClient);
			} catch (ApiException apiExc) {
				LOG.error("apiExc", apiExc);
				addErrorMessage(null, "DocusignAPI", apiExc.getMessage());
			}
		}
	}//handleSelectTipoAssinatura
	
	/**
	 * Fetches the envelope's document through Docusign, using the document number saved on
	 * this.envelope, and prepares it as a PDF download named after the minuta; for example,
	 * Minuta.docx gives Docusign Minuta.pdf. The stream supplier wraps the same byte array on each
	 * call, so the content can be streamed more than once.
	 */
	public void downloadArqDocusign(String idEnvelope) {
		if (this.anexo == null) {
			addErrorMessage(null, "Anexo", "Anexo não foi selecionado.");
			return;
		}
		
		try {
			byte [] bytes = this.docusignService.getDocument(this.idEmpresa, this.docusignClient, idEnvelope, 
					String.valueOf(this.envelope.getDocumento()));
			this.downloadFile = DefaultStreamedContent.builder().contentType("application/pdf")
					.name("Docusign " + FilenameUtils.removeExtension(this.anexo.getAnexo().getNome()) + ".pdf").contentLength(Long.valueOf(bytes.length))
					.stream( () -> new ByteArrayInputStream(bytes))
					.build();
		} catch (ApiException apiExc) {
			LOG.error("ApiExc", apiExc);
			addErrorMessage(null, "Erro download", apiExc.getMessage());
		}
	}//downloadArqDocusign

}//AssinaturaDigitalMBean
