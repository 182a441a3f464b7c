/*
 * JSF view bean for a screen that stamps a user's scanned signature onto an uploaded PDF as a test
 * and offers the result for download. initView() loads the logged-in company's users into
 * usuarios, keeping those with a CPF/CNPJ on their profile or with a scanned signature.
 * handleUploadAnexo() buffers the uploaded file in memory as uploadContent. validate() checks the
 * PDF extension, resolves the chosen user's signature file through getAssinaturaDigitalizada(),
 * and hands both to AssinaturaDigitalizadaHelper, keeping the signed bytes as downloadContent. The
 * steps depend on this order: validate needs an upload, and the signature lookup only searches the
 * list that initView filled.
 */
package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helpers.AssinaturaDigitalizadaHelper;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("validarAssinaturaMBean")
@ViewScoped
public class ValidarAssinaturaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 7113506622824073332L;
	private Logger logger = LoggerFactory.getLogger(ValidarAssinaturaMBean.class);
	
	@Autowired private CoreService coreService;
	@Autowired private SegurancaService segurancaService;
	/**
	 * Supplies the logged-in user's company, which scopes the user list and the reference value
	 * read in validate().
	 */
	@Autowired private CoreMBean coreMBean;
	
	private List<UsuarioEmpresa> usuarios;
	/**
	 * Form-selected user id, matched against usuarios when the signature is resolved.
	 */
	private Integer idUsuario;
	
	/**
	 * Set only by handleUploadAnexo; validate() rejects the request while it is null.
	 */
	private StreamedContent uploadContent;
	/**
	 * Replaced only when signing succeeds, so a failed attempt leaves any earlier result available
	 * for download.
	 */
	private StreamedContent downloadContent;
	
	public Integer getIdUsuario() {
		return idUsuario;
	}
	
	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}
	
	public List<UsuarioEmpresa> getUsuarios() {
		return usuarios;
	}
	
	public StreamedContent getUploadContent() {
		return uploadContent;
	}
	
	public void setUploadContent(StreamedContent uploadContent) {
		this.uploadContent = uploadContent;
	}
	
	public StreamedContent getDownloadContent() {
		return downloadContent;
	}
	
	@PostConstruct
	public void init(){
		logger.debug("Init ValidarAssinaturaMBean...");
	}
	
	/**
	 * Kept apart from init(), so usuarios stays null until this method runs.
	 */
	public void initView() {
		logger.debug("initView...");
		
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			// Created before the queries; if a BusinessException is thrown partway through, the
			// list holds only the users added up to that point.
			usuarios = new ArrayList<UsuarioEmpresa>();
			List<UsuarioEmpresa> usuariosDB = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
			for(UsuarioEmpresa usrArea : usuariosDB) {
				//Recuperar a extensao do usuário para validar o CPF/CNPJ.
				UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(usrArea.getId().getIdUsuario());
				// Either condition keeps the user. For example, a user with no CPF/CNPJ but with a
				// scanned signature is still listed.
				if(perfil.getCpfCnpj() != null || usrArea.hasAssinaturaDigitalizada())
					usuarios.add(usrArea);
			}
		}
		catch(BusinessException bizExc) {
			// The failure is only logged; the user sees no message.
			logger.error("BizExc", bizExc);
		}
	}
	
	public void validate() {
		logger.debug("validate...");
		
		if(uploadContent == null) {
			addErrorMessage(null, "Anexo", "Anexo do documento não informado.");
			return;
		}
		
		// The file name comes from the upload, so the extension check depends on what the client
		// sent.
		String fileName = uploadContent.getName();
		String extensao = FilenameUtils.getExtension(fileName);
		Supplier<InputStream> istream = uploadContent.getStream();
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		Double yPos = (Double)coreService.getRefValueByName(idEmpresa, TipoRefCode.ASSINATURA_DIGITALIZADA_Y_POS);
		try
		{
			// The comparison is exact, so "report.PDF" yields "PDF" and is rejected.
			if(!extensao.equals("pdf")) {
				addErrorMessage(null, "Assinatura", "Somente arquivos em formato PDF são aceitos para assinatura.");
				return;
			}
			
			AssinaturaDigitalizadaHelper helper = new AssinaturaDigitalizadaHelper();
			// Each null path in getAssinaturaDigitalizada already adds its own specific message,
			// so a failure shows that message plus the generic one below.
			String signedFile = getAssinaturaDigitalizada(idUsuario);
			if(signedFile == null || signedFile.isEmpty()) {
				addErrorMessage(null, "Assinatura usuário", "Assinatura do usuário não encontrada/informada.");
				return;
			}
			
			// istream.get() returns a new stream over the buffered upload bytes, so validate can
			// run again on the same upload.
			byte[] signedBytes = helper.renderDigitalSign(istream.get(), signedFile, Float.valueOf(yPos.toString()));
			// A null result is reported as an error. The download is always named
			// Teste-Assinatura.pdf, and its supplier gives a new stream over signedBytes on every
			// request.
			if(signedBytes != null) {
				//Gerar stream para possibilidar download do conteudo digitalizado.
				downloadContent = DefaultStreamedContent.builder()
						.contentType("application/pdf")
						.name("Teste-Assinatura.pdf")
						.contentLength((long)signedBytes.length)
		            	.stream(() -> new ByteArrayInputStream(signedBytes))
				        .build();				
			}
			else
				addErrorMessage(null, "Assinatura gerada com erros.", "");				
		}
		catch(IOException ioExc) {
			logger.error("IOExc", ioExc);
			// The exception text is shown to the user as well as logged.
			addErrorMessage(null, "Erro I/O:", ioExc.getMessage());
		}		
	}
	
	public void handleUploadAnexo(FileUploadEvent event) {
		logger.debug("Upload Anexo Item... ({})", event.getFile().getFileName());
		// The whole file is read into memory and the upload stream is closed by
		// try-with-resources. The recorded content length is the size the upload event reports.
		try (InputStream istream = event.getFile().getInputStream()) {
			byte[] content = istream.readAllBytes();
			// The supplier returns a new stream over the content read here at upload time rather
			// than reopening the file.
			uploadContent = DefaultStreamedContent.builder()
					.contentType(event.getFile().getContentType())
					.name(event.getFile().getFileName())
					.contentLength(event.getFile().getSize())
	            	.stream(() -> new ByteArrayInputStream(content))
			        .build();
		}
		catch(IOException ioExc) {
			addErrorMessage(null, "I/O Exc", ioExc.getMessage());
			logger.error("ioExc", ioExc);
		}
	}
	
	/**
	 * Returns the signature file path, or null after adding a message at the first failed check.
	 * The checks run in this order: id given, user in the loaded list, signature UUID set,
	 * repository path set, file exists.
	 */
	public String getAssinaturaDigitalizada(Integer idUsuario) {
		
		//Verificar se o usuário foi informado.
		if(idUsuario == null) {
			addErrorMessage(null, "Assinatura", "ID do usuário não informado.");
			return null;
		}
		
		//Localizar o usuário a partir do ID conforme informado no formulário e verificar se possui assinatura.
		UsuarioEmpresa usuario = null;
		// Only users loaded by initView are searched, so an id filtered out there gives "not
		// found" even if the user exists.
		for(UsuarioEmpresa user : usuarios) {
			if(user.getId().getIdUsuario().equals(idUsuario)) {
				usuario = user;
				break;
			}
		}
		if(usuario == null) {
			addErrorMessage(null, "Assinatura", "Usuário não encontrado.");
			return null;
		}
		
		//Montar o caminho da assinatura.
		String assinatura = usuario.getUuidAssinatura();
		if(assinatura == null || assinatura.isEmpty()) {
			addErrorMessage(null, "Assinatura", "Assinatura digitalizada não informada.");
			return null;
		}
		
		// The repository is looked up by the user's own company id.
		String repoPath = coreService.getRepoPath(usuario.getId().getIdEmpresa());
		if(repoPath == null || repoPath.isEmpty()) {
			addErrorMessage(null, "Assinatura", "Path do repositório não informado.");
			return null;
		}
		
		//Montar o caminho do arquivo da assinatura e verificar a sua existência.
		StringBuilder logoFile = new StringBuilder();
		// For example, repo "/data/repo" and UUID "abc.png" give "/data/repo/SEG/USR/abc.png" on a
		// system that uses "/".
		logoFile.append(repoPath);
		logoFile.append(File.separator);
		logoFile.append("SEG");
		logoFile.append(File.separator);
		logoFile.append("USR");
		logoFile.append(File.separator);
		logoFile.append(assinatura);
		File fileLogo = new File(logoFile.toString());
		// Only existence is checked before the path is returned.
		if(!fileLogo.exists()) {
			addErrorMessage(null, "Assinatura", "Arquivo digitalizado não foi encontrado.");
			return null;
		}

		return logoFile.toString();
	}
}
