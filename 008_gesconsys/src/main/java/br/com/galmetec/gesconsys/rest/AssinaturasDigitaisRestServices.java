/*
 * REST endpoints for the digital-signature workflow of correspondences. The first downloads a
 * repository file by company code and uuid. The second uploads a signed response draft and stores
 * it as a signature-type attachment. The third generates a captcha image. The fourth checks that
 * captcha and looks up a signature by verifier code and CRC to return the signed document's
 * metadata. The captcha and verification endpoints share state only through a text file in the JVM
 * temp directory, named by the captcha id, so a captcha must be generated before it can be
 * verified.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DocumentoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.rest.beans.CaptchaVO;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import br.com.galmetec.gesconsys.vos.VerificaAssinaturaVO;

import com.octo.captcha.engine.image.ImageCaptchaEngine;
import com.octo.captcha.engine.image.gimpy.DefaultGimpyEngine;
import com.octo.captcha.engine.image.utils.ImageToFile;
import com.octo.captcha.image.ImageCaptcha;
import com.octo.captcha.image.ImageCaptchaFactory;
import com.octo.captcha.service.CaptchaServiceException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Tag(name = "assinaturas-digitais", description = "REST Services para Assinaturas Digitais")
@RequestMapping("/api/assinaturas")
public class AssinaturasDigitaisRestServices extends BaseRestService {

	private static Logger logger = LoggerFactory.getLogger(AssinaturasDigitaisRestServices.class); 
	
	/**
	 * Resolves companies by code in the download and upload paths, and by id in verification.
	 */
	@Autowired
	private CoreService coreService;

	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	@Autowired
	private DocumentoService documentoService;
	
	@Autowired
	private GedService gedService;
	
	/**
	 * Hour-minute pattern that becomes part of each captcha id; for example 14:05 becomes "1405".
	 * DateTimeFormatter is immutable, so one static instance can serve concurrent requests.
	 */
	private static DateTimeFormatter tmrFormat = DateTimeFormatter.ofPattern("HHmm");
	
	@GetMapping(path = "/{empresa}/{uuid}")
	@Operation(summary = "Efetua o download da Minuta de Resposta, para Assinatura Digital")
	@ResponseBody
	public ResponseEntity<Object> downloadMinuta(final HttpServletRequest request, @PathVariable(name = "empresa", required = true) String empresa, @PathVariable(name = "uuid", required = true) String uuid) {

		logger.debug("Downloading anexos da Correspondência (emp={},uuid={})...", empresa, uuid);
		
		if (empresa == null || empresa.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		}
		
		final Empresa emp = coreService.getEmpresaBySigla(empresa);
		if (emp == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		}
		
		if (uuid == null || uuid.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Identificador do Anexo não informado.");	
		}
		
		try {
			// The repository lookup uses the resolved company id, not the code from the path.
			UploadedFileInfo gedFileInfo = gedService.getFileInfoByUuid(emp.getId(), uuid, true);
			
			if (gedFileInfo == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Anexo não foi encontrado no repositório.");
			}
			
			// The body wraps the repository stream directly, so the file is not buffered in memory
			// and is read once while the response is written.
			InputStreamResource resource = new InputStreamResource(gedFileInfo.getInputStream());
			
			HttpHeaders headers = new HttpHeaders();
			// These three cache headers together stop browsers and proxies from keeping a copy of
			// the downloaded document.
			headers.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
			headers.add(HttpHeaders.CONTENT_TYPE, gedFileInfo.getContentType());
            headers.add(HttpHeaders.PRAGMA, "no-cache");
            headers.add(HttpHeaders.EXPIRES, "0");
	        
			// Content length comes from the stored size, so it must match the number of bytes the
			// stream yields.
			return ResponseEntity.ok().headers(headers).contentLength(gedFileInfo.getSize()).body(resource);
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	@PostMapping(consumes = "multipart/form-data", path = "/{empresa}/{idCorrespondencia}")
	@Operation(summary = "Realiza o upload da Minuta de Resposta, Assinada Digitalmente")
	@ResponseBody
	public ResponseEntity<ResponseMessage> uploadMinutaAssinada(HttpServletRequest request, @PathVariable String empresa, @PathVariable Integer idCorrespondencia) {
		
		logger.debug("Upload minuta assinada, da Correspondência (emp={},idCorrespondencia={})...", empresa, idCorrespondencia);
		
		if (empresa == null || empresa.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi informada.");
		}
		
		if (idCorrespondencia == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "ID da correspondência não informado.");
		}
		
		try {
			String usuario = request.getParameter("usuario");
			if (usuario == null || usuario.isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não foi informado.");
			}
			
			PublicUser user = getUsuarioByJWT(request);
			// A missing token user and a login that differs from the declared usuario both give a
			// 401, so a token can only upload for its own login.
			if (user == null || !usuario.equals(user.getLogin())) {
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
			}
			// pegar empresa 
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<CorrespondenciaAnexo> anexosResp = correspondenciaService.findAnexosByTipo(idCorrespondencia, emp.getId(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
			CorrespondenciaAnexo anexoResp = null;
			// The draft is the response-letter attachment whose sequence equals the
			// correspondence's seqAnexoMinuta. The first match wins, and if nothing matches the
			// upload is refused.
			for (CorrespondenciaAnexo anexo : anexosResp) {
				if (anexo.getId().getSequencia().equals(anexo.getCorrespondencia().getSeqAnexoMinuta())) {
					anexoResp = anexo;
					break;
				}
			}
			if (anexoResp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Anexo da resposta não foi encontrado, processo cancelado.");
			}
			
			Correspondencia corresp = anexoResp.getCorrespondencia();
			// The consumes constraint means the request arrives as multipart, and the cast exposes
			// every uploaded part grouped by form field name.
			StandardMultipartHttpServletRequest multipartReq = (StandardMultipartHttpServletRequest) request;
			MultiValueMap<String, MultipartFile> files = multipartReq.getMultiFileMap();
			
			// A request with no file parts gets a 400 from the else branch instead of a success
			// message.
			if (files != null && !files.isEmpty()) {
				for (String fileName : files.keySet()) {
					for (MultipartFile file : files.get(fileName)) {
						String arqName = file.getOriginalFilename();
						if (arqName == null || arqName.isEmpty()) {
							// If the client sent no original filename, the form field name is used
							// as the attachment name.
							arqName = file.getName();
						}
						UploadedFileInfo fileInfo = new UploadedFileInfo(arqName, file.getContentType(), file.getSize(), file.getInputStream());
						// The file info was built with the part's content type. When that is null
						// it is replaced with PDF.
						if (file.getContentType() == null) {
							fileInfo.setContentType("application/pdf");
						}
						
						// This query runs for every file. When a signature attachment already
						// exists, the first one is reused and overwritten rather than a new one
						// being added.
						List<CorrespondenciaAnexo> anexosPdf = correspondenciaService.findAnexosByTipo(idCorrespondencia, emp.getId(), TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode());
						CorrespondenciaAnexo anexoPdf = null;
						if (anexosPdf != null && !anexosPdf.isEmpty()) {
							anexoPdf = anexosPdf.get(0);
						}
						if (anexoPdf == null) {
							// A new attachment is keyed by company and correspondence, typed as
							// the signature attachment, and records the uploading user.
							anexoPdf = new CorrespondenciaAnexo();
							anexoPdf.getId().setIdEmpresa(emp.getId());
							anexoPdf.getId().setIdCorrespondencia(idCorrespondencia);
							anexoPdf.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode());
							anexoPdf.setIdUsuarioIns(user.getId());
						}
						// Both reused and new attachments are linked to the same correspondence
						// and company as the draft.
						anexoPdf.setCorrespondencia(anexoResp.getCorrespondencia());
						anexoPdf.setEmpresa(anexoResp.getEmpresa());
						
						// The file content is registered against the correspondence's area before
						// the attachment is saved. Each file adds its own history entry.
						correspondenciaService.registraUploadAnexo(anexoPdf, fileInfo, corresp.getIdArea(), user.getId());
						correspondenciaService.saveAnexo(anexoPdf, idCorrespondencia, user.getId());
						correspondenciaService.criarHistorico(emp.getId(), idCorrespondencia, "Assinatura digital - Upload minuta assinada", null, user.getId());
					}
				}
				
				return ResponseEntity.ok().body(new ResponseMessage("Upload concluído com sucesso."));
				
			} else {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Upload de documento inválido, verifique os parâmetros encaminhados.");
			}
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
		}
	}

	@GetMapping("/captcha")
	@Operation(summary = "Gera o captcha, persiste em disco a imagem, e retorna ao usuário o id gerado em objeto JSON, com a imagem do "
			+ "Captcha em formato Base64.")
	public ResponseEntity<CaptchaVO> gerarCaptcha(final HttpServletRequest request) {
		// pegar usuário via JWT
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			
			// A new engine and factory are built on every request, so no captcha state is kept in
			// memory between calls.
			ImageCaptchaEngine bge = new DefaultGimpyEngine();
			ImageCaptchaFactory factory = bge.getImageCaptchaFactory();
			ImageCaptcha pixCaptcha = factory.getImageCaptcha();
			
			LocalDateTime now = LocalDateTime.now();
			BufferedImage bi = pixCaptcha.getImageChallenge();
			
			StringBuilder captchaFileName = new StringBuilder();
			// The id has the form "captcha-1405-<random uuid>". The same id names both the answer
			// file (.txt) and the image file (.jpg) in the temp directory.
			captchaFileName.append("captcha-").append(tmrFormat.format(now)).append("-").append(UUID.randomUUID());
			String captchaId = captchaFileName.toString();
			captchaFileName.append(".txt");
			// The answer is written to <tmpdir>/<id>.txt, and verificarAssinatura reads it back
			// using the id the client returns.
			Files.writeString(Paths.get(System.getProperty("java.io.tmpdir"), captchaFileName.toString()), pixCaptcha.getTextChallenge(), StandardCharsets.UTF_8);
			
			// The image is written to disk only to get its JPEG bytes. It is read back and deleted
			// at once, while the .txt answer stays until a correct verification removes it.
			captchaFileName = new StringBuilder();
			captchaFileName.append(System.getProperty("java.io.tmpdir")).append(File.separator);
			captchaFileName.append(captchaId).append(".jpg");
			File f = new File(captchaFileName.toString());
			ImageToFile.serialize(bi, f);
				
			FileInputStream bais = new FileInputStream(f);
			byte[] captchaBytes = bais.readAllBytes();
			bais.close();
			f.delete();
			
			CaptchaVO captcha = new CaptchaVO();
			captcha.setId(captchaId);
			// The text is left null so the answer is never sent to the client.
			captcha.setTexto(null);
			captcha.setImagemBase64(Base64.getEncoder().encodeToString(captchaBytes));
			
			return ResponseEntity.ok().body(captcha);
			
		} catch (IllegalArgumentException argExc) {

			// Argument errors are returned as 404, while captcha-engine and I/O errors are
			// returned as 500.
			logger.error("ArgExc", argExc);
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Erro inesperado de argumentos/parâmetros.");
			
		} catch (CaptchaServiceException cptExc) {

			logger.error("CaptchaExc", cptExc);
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Erro na geração do captcha.");
			
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Erro de I/O.");
		}
	}

	@GetMapping("/verificar")
	@Operation(summary = "Verifica captcha, CRC e Código verificador da Assinatura. Retorna informações para carregar o documento da assinatura relacionado.")
	public ResponseEntity<VerificaAssinaturaVO> verificarAssinatura(final HttpServletRequest request) {
		
		try {
			// validar todos os parâmetros
			Map<String, String[]> params = request.getParameterMap();
			
			String captchaId = null, captchaText = null;
			Integer codigoVerificador = null;
			String codigoCrc = null;
			String origCaptcha = "";
			
			// When a parameter is repeated, only its first value is used.
			if (params.containsKey("captchaText")) {
				captchaText = params.get("captchaText")[0];
			}
			if (params.containsKey("captchaId")) {
				captchaId = params.get("captchaId")[0];
			}
			if (params.containsKey("codigoVerificador")) {
				// A non-numeric verifier code throws NumberFormatException, which the outer
				// handler returns as a 400.
				codigoVerificador = Integer.valueOf(params.get("codigoVerificador")[0]);
			}
			if (params.containsKey("codigoCrc")) {
				codigoCrc = params.get("codigoCrc")[0];
			}
			
			// The four presence checks run in a fixed order, and the first one that fails
			// determines the error message.
			if (captchaId == null || captchaId.isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Dados do captcha não informados.");
			}
			if (captchaText == null || captchaText.isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Texto de validação do captcha não informado.");
			}
			if (codigoVerificador == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Código Verificador não informado.");
			}
			if (codigoCrc == null || codigoCrc.isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Código CRC não informado.");
			}
			
			// o id do captcha compõe o nome do arquivo: não pode sair do diretório temporário
			if (captchaId.contains("/") || captchaId.contains("\\") || captchaId.contains("..")) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Erro no Captcha, tente novamente.");
			}
			
			try {
				// An unknown or already-used id has no file, so the resulting IOException is
				// returned as a 400 asking the user to try again.
				origCaptcha = Files.readString(Paths.get(System.getProperty("java.io.tmpdir"), captchaId+".txt"), StandardCharsets.UTF_8);
				// The answer file is deleted only on an exact, case-sensitive match. A correct
				// answer uses up the captcha, while a wrong answer leaves it on disk for another
				// attempt.
				if (captchaText.equals(origCaptcha)) {
					Files.deleteIfExists(Paths.get(System.getProperty("java.io.tmpdir"), captchaId+".txt"));
				}
			} catch (IOException ioExc) {
				logger.error("ioExc.verificar", ioExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Erro no Captcha, tente novamente.");
			}

			// The comparison is repeated outside the inner try so that a wrong answer gets its own
			// message.
			if (origCaptcha == null || !captchaText.equals(origCaptcha)) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Capcha incorreto.");
			}
			
			// The signature item must match both the verifier code and the CRC.
			AssinaturaDigitalItem assinaturaItem = documentoService.getAssinaturaDigitalByCrc(codigoVerificador, codigoCrc);
			if (assinaturaItem == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Assinatura digital não encontrada para este ID e CRC.");
			}
			
			AssinaturaDigital assinatura = assinaturaItem.getAssinatura();
			// The company comes from the signature record and not from the request.
			Empresa empresaDB = coreService.getEmpresaById(assinatura.getIdEmpresa());
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			// buscar o anexo da correspondência que foi assinado
			CorrespondenciaAnexo anexo = correspondenciaService.getAnexoCorrespondenciaByAssinatura(assinatura.getId(), assinatura.getIdEmpresa());
			if (anexo == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Documento não foi encontrada para este ID de Assinatura.");
			}
			
			List<AssinaturaDigitalItem> itens = documentoService.findItensByAssinatura(assinatura.getId());
			
			VerificaAssinaturaVO verificaVO = new VerificaAssinaturaVO();
			verificaVO.setEmpresa(empresaDB.getSigla());
			verificaVO.setModulo(anexo.getAnexo().getModulo());
			verificaVO.setItemModulo(anexo.getAnexo().getItemModulo());
			verificaVO.setNomeArquivo(anexo.getAnexo().getNome());
			verificaVO.setDescricaoArquivo(anexo.getAnexo().getDescricao());
			verificaVO.setTipoArquivo(anexo.getAnexo().getTipo());
			verificaVO.setExtensaoArquivo(anexo.getAnexo().getExtensao());
			verificaVO.setTamanho(anexo.getAnexo().getTamanho());
			verificaVO.setUuid(anexo.getAnexo().getUuid());
			// The signing time is taken from the last item in the list as the service returns it.
			verificaVO.setDatHorAssinatura(itens.get(itens.size()-1).getDatHorAssinatura());
			
			return ResponseEntity.ok().body(verificaVO);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.verificar", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			
		} catch (NumberFormatException nmfExc) {
			logger.error("NmfExc.verificar", nmfExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, nmfExc.getMessage());
		}
	}

}
