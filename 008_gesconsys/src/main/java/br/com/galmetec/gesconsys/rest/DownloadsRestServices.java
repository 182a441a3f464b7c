/*
 * Serves file downloads over HTTP GET under /api/downloads. It returns GED attachments and their
 * thumbnails by company acronym, module and UUID, every company's logo as a Base64 JSON array, and
 * the default background image as a stream. The attachment and thumbnail handlers follow the same
 * path: validate the path variables, resolve the Empresa, decide from the module whether a query
 * token or a JWT user is required, then fetch file info from GedService and return the bytes with
 * no-cache headers. Logos and the background are read from the company repository path plus "img",
 * with fallbacks to images bundled under META-INF/resources/img. Each failure is reported as a
 * ResponseStatusException with status 400.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoCanal;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@Tag(description = "REST Services para downloads", name = "downloads")
@RequestMapping("/api/downloads")
public class DownloadsRestServices extends BaseRestService {
	
	private static Logger logger =  LoggerFactory.getLogger(DownloadsRestServices.class);
	
	/**
	 * Resolves companies, repository paths and ref codes for every endpoint here.
	 */
	@Autowired
	private CoreService coreService;

	/**
	 * Gives file metadata, file bytes, scaled image copies and thumbnails, always scoped by
	 * company id.
	 */
	@Autowired
	private GedService gedService;
	
	
	/**
	 * Returns the whole attachment as a ByteArrayResource with an attachment Content-Disposition.
	 * For mobile sessions requesting large images, it serves a scaled copy kept in a read
	 * repository instead.
	 */
	@GetMapping("/{empresa}/anexos/{modulo}/{uuid}")
	@Operation(summary = "Efetua o download do anexo no GED, conforme UUID e Módulo")
    public @ResponseBody ResponseEntity<Object> downloadAnexo(HttpServletRequest request, @PathVariable(name = "empresa") String empresa,
    		@PathVariable(name = "modulo") String modulo, @PathVariable(name = "uuid") String uuid) 
	{
		logger.debug("Downloading anexos (emp={},modulo={},uuid={})...", empresa, modulo, uuid);
		// Checks run in this order, so an unknown company is reported before a missing module or
		// UUID.
		if(empresa == null || empresa.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		}
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if(emp == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		}
		if(modulo == null || modulo.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Módulo do anexo não informado.");
		}
		if(uuid == null || uuid.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Identificador do Anexo não informado.");
		}
		// sessao stays null when no "token" query parameter is sent; it is used below both for the
		// access checks and to detect the mobile channel.
		UsuarioSessao sessao = null;
		if(request.getParameter("token") != null) {
			sessao = getSessaoUsuarioByToken(request.getParameter("token"));
		}
		/* Sem sessão válida, apenas os módulos listados dispensam o token JWT */
		if( (sessao == null || sessao.getUsuario() == null) && !modulo.equals(TipoModulo.CORRESPONDENCIAS.getSigla()) &&
			!modulo.equals(TipoModulo.MEIO_AMBIENTE.getSigla()) &&
			!modulo.equals(TipoModulo.ATIVOS.getSigla()) &&
			!modulo.equals(TipoModulo.SIGACO.getSigla()) && 
			!modulo.equals(TipoModulo.LABORATORIO.getSigla()) 
		) {
			// For modules outside the five listed, a request with neither a session user nor a JWT
			// user stops here with 400, before any GED lookup.
			PublicUser usuario = getUsuarioByJWT(request);
			if(usuario == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Token de acesso não disponível.");
			}
		}
		
		try {
			// The lookup is scoped by the id of the company resolved above, not by the acronym
			// text.
			UploadedFileInfo gedFileInfo = gedService.getFileInfoByUuid(emp.getId(), uuid, false);
			if(gedFileInfo == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Anexo não foi encontrado no repositório.");
			}
			// Even for the exempt modules, a request without a session user must name the module
			// the file really belongs to. For example, a URL with an exempt module but a file
			// stored under another module needs a JWT user.
			if((sessao == null || sessao.getUsuario() == null) && !modulo.equals(gedFileInfo.getModulo()) && getUsuarioByJWT(request) == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Token de acesso não disponível.");
			}
			
			/* Em Correspondências, anexos de assinatura digital não exigem token */
			if(modulo.equals(TipoModulo.CORRESPONDENCIAS.getSigla()) && !gedFileInfo.getItemModulo().equalsIgnoreCase("Assinatura digital")) {
				// Only a missing session is checked here; a session object without a user passes
				// this block.
				if(sessao == null) {
					PublicUser usuario = getUsuarioByJWT(request);
					if(usuario == null) {
						throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Token de acesso não disponível.");
					}
				}
			}
			
			byte[] gedBytes = null;
			// Width handed to createScaledImage when the scaled copy is built.
			int imgWidth = 768;
			// The pattern must match the whole lower-cased name, so "foto.PNG" counts as an image
			// while "foto.png.pdf" does not.
			boolean gedImage = gedFileInfo.getFileName().toLowerCase().matches(".*\\.(jpg|jpeg|gif|png)");
			// Short-circuiting keeps getCanal from being called on a null session. The threshold
			// is 512 * 1024 = 524288 bytes: a 600000-byte jpg from the mobile channel takes this
			// branch, while a 500000-byte one gets the original.
			if(sessao != null && sessao.getCanal().equals(TipoCanal.MOBILE.getCode()) && gedImage && gedFileInfo.getSize() > (512 * 1024)) { 
				// Acessado pela APP mobile e tamanho > 512KB, criar imagem scaled
				String repoAdicional = coreService.getRepoPathLeitura(emp.getId());
				// The read repository is tried first; the scaled copy is created only on a miss
				// and then read again, so later requests reuse it.
				gedBytes = gedService.getFileBytesByUUID(emp.getId(), uuid, repoAdicional);
				if(gedBytes == null) {
					/* Não foi recuperado no repositório de leitura, 
					 * então criar a versão scaled e enviar para o repositório de leitura */
					gedService.createScaledImage(gedFileInfo.getFullPath(), gedFileInfo.getRepoPath(), imgWidth, repoAdicional);
					gedBytes = gedService.getFileBytesByUUID(emp.getId(), uuid, repoAdicional);
				}
			}
			else {
				// Passing null as the extra repository reads the original stored file.
				gedBytes = gedService.getFileBytesByUUID(emp.getId(), uuid, null);
			}
			
			HttpHeaders headers = new HttpHeaders();
			headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
			headers.add("Content-Type", gedFileInfo.getContentType());
			// The stored file name is placed between quotes exactly as kept in the GED.
			headers.add("Content-Disposition", "attachment; filename=\"" + gedFileInfo.getFileName() + "\"");
			headers.add("Pragma", "no-cache");
			headers.add("Expires", "0");
			ByteArrayResource resource = new ByteArrayResource(gedBytes);
			return ResponseEntity.ok().headers(headers).contentLength(gedBytes.length).body(resource);
		} catch (BusinessException bizExc) {
			// BusinessException from the services becomes a 400 carrying its message.
			logger.error("bizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, (bizExc.getMessage()));
		}
	}
	
	/**
	 * Returns the stored thumbnail of an image attachment, validated like downloadAnexo. Here the
	 * token parameter resolves a PublicUser through getUsuarioByToken instead of a session. There
	 * is no mobile scaling and no Content-Disposition header.
	 */
	@GetMapping("/{empresa}/thumbs/{modulo}/{uuid}")
	@Operation(summary = "Efetua o download do Thumbnail no GED, conforme UUID e Módulo. O anexo precisa ser do tipo imagem.")
    public @ResponseBody ResponseEntity<Object> downloadThumb(HttpServletRequest request, @PathVariable(name = "empresa") String empresa, 
    		@PathVariable(name = "modulo") String modulo, @PathVariable(name = "uuid") String uuid) 
	{
		logger.debug("Downloading Thumb (emp={},modulo={},uuid={})...", empresa, modulo, uuid);
		
		if(empresa == null || empresa.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		}
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if(emp == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
		}
		if(modulo == null || modulo.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Tipo do Módulo não foi informado.");
		}
		if(uuid == null || uuid.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "UUID do Anexo não foi informado.");
		}
		
		PublicUser usuario = null;
		if(request.getParameter("token") != null) {
			usuario = getUsuarioByToken(request.getParameter("token"));
		}
		/* Sem usuário pelo token, apenas os módulos listados dispensam o token JWT */
		if(usuario == null && !modulo.equals(TipoModulo.CORRESPONDENCIAS.getSigla()) &&
		   !modulo.equals(TipoModulo.MEIO_AMBIENTE.getSigla()) &&
		   !modulo.equals(TipoModulo.ATIVOS.getSigla()) &&
		   !modulo.equals(TipoModulo.SIGACO.getSigla()) && 
		   !modulo.equals(TipoModulo.LABORATORIO.getSigla()) 
		) {
			// The JWT user is kept in usuario, so the module check after the lookup sees it and
			// skips a second JWT parse.
			usuario = getUsuarioByJWT(request);
			if(usuario == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Token de acesso não disponível.");
			}
		}
		
		try {
			UploadedFileInfo fileInfo = gedService.getFileInfoByUuid(emp.getId(), uuid, false);
			if(fileInfo == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Anexo não foi encontrado no repositório.");
			}
			// Same rule as for attachments: a request for an exempt module without a user must
			// match the module of the stored file.
			if(usuario == null && !modulo.equals(fileInfo.getModulo()) && getUsuarioByJWT(request) == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Token de acesso não disponível.");
			}
			
			// Non-image attachments are refused before any thumbnail stream is opened.
			if(!fileInfo.getFileName().toLowerCase().matches(".*\\.(jpg|jpeg|gif|png)")) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Anexo não é uma imagem.");
			}
			
			HttpHeaders headers = new HttpHeaders();
			headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
			// The content type sent is the original attachment's, taken from fileInfo.
			headers.add("Content-Type", fileInfo.getContentType());
			headers.add("Pragma", "no-cache");
			headers.add("Expires", "0");
			// Java's try-with-resources accepts a null resource, so the null check inside can turn
			// a missing thumbnail into a 400; otherwise the stream is closed after readAllBytes.
			try (InputStream streamThumb = gedService.getThumbnailByUUID(emp.getId(), uuid, null)) {
				if(streamThumb == null) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Miniatura não foi encontrada no repositório.");
				}
				byte[] bytes = streamThumb.readAllBytes();
				ByteArrayResource resThumb = new ByteArrayResource(bytes);
				return ResponseEntity.ok().headers(headers).contentLength(bytes.length).body(resThumb);
			}
		} catch (IOException ioExc) {
			// Reading or closing the thumbnail stream can raise this.
			logger.error("ioExc", ioExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
		} 
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, (bizExc.getMessage()));
		}
	}
	
	
	/**
	 * Builds one JSON object per company, holding "empresa" (the acronym), "imagem" (the Base64
	 * logo bytes) and "extensao". It needs no token and takes no parameters.
	 */
	@GetMapping("/logomarcas")
	@Operation(summary = "Efetua o download das logomarcas das empresas")
	public @ResponseBody ResponseEntity<ArrayNode> downloadLogomarcas() {
		logger.debug("Downloading logomarcas()...");
		List<Empresa> empresas = coreService.findEmpresas(null, null);
		ArrayNode logomarcas = JsonNodeFactory.instance.arrayNode();
		for (Empresa empresa : empresas) {
			logger.debug("looping empresa={}", empresa.getSigla());
			String pathGeral = coreService.getRepoPath(empresa.getId());
			String logomarca = null;
			List<RefCode> refs = coreService.findRefCodes(empresa.getId(), "INFRA.");
			for (RefCode refEmp : refs) {
				// Only a ref code owned by this exact company and named like INFRA_LOGOMARCA is
				// taken; if several match, the last one in the list wins.
				if(refEmp.getIdEmpresa() != null && refEmp.getIdEmpresa().equals(empresa.getId()) &&
				   refEmp.getRefName().equals(TipoRefCode.INFRA_LOGOMARCA.getRefName())) {
					logomarca = refEmp.getRefValue();
				}
			}
			File logoFile = null;
			String extensao = null;
			byte[] bytes = null;
			if(pathGeral != null && logomarca != null) {
				StringBuilder filePath = new StringBuilder();
				// The path is repository path, "img", then the logo value, joined with the
				// platform separator. For example, "/repo" and "logo.png" give
				// "/repo/img/logo.png" on Unix, and extensao becomes "png".
				filePath.append(pathGeral).append(File.separator).append("img").append(File.separator).append(logomarca);
				logger.debug("reading logomarca={}", filePath.toString());
				extensao = FilenameUtils.getExtension(filePath.toString());
				logoFile = new File(filePath.toString());
			}
			// Any missing piece, whether the repository path, the logo ref or the file on disk,
			// falls back to the bundled logo_gesconsys.png. If that resource is absent, the whole
			// request fails with 400, not just this company.
			if(pathGeral == null || logomarca == null || logoFile == null || !logoFile.exists()) {
				// Logo default...
				try {
					ClassLoader cl = this.getClass().getClassLoader();
					URL is = cl.getResource("META-INF/resources/img/" + "logo_gesconsys.png");
					if(is == null) {
						throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Logo padrão não foi encontrada, verifique.");
					}
					bytes = IOUtils.toByteArray(is);
					extensao = "png";
				} catch (FileNotFoundException fnfExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, fnfExc.getMessage());
				} 
				catch (IOException ioExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
				}
			}
			// This runs only when the company file exists, which is exactly when the fallback
			// above was skipped. The length is cast to int to size the buffer, and readFully
			// throws EOFException if fewer bytes arrive, which maps to 400.
			if(logoFile != null && logoFile.exists()) {
				try {
					try (FileInputStream fis = new FileInputStream(logoFile)) {
						bytes = new byte[(int) logoFile.length()];
						IOUtils.readFully(fis, bytes);
					}
				} catch (FileNotFoundException fnfExc) {
					logger.error("fnfExc", fnfExc);
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, fnfExc.getMessage());
				} 
				catch (IOException ioExc) {
					logger.error("ioExc", ioExc);
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
				}
			}
			
			// Companies whose logo bytes come out empty, such as a zero-length file, are left out
			// of the array rather than failing the request.
			if(bytes != null && bytes.length > 0) {
				ObjectNode node = JsonNodeFactory.instance.objectNode();
				node.put("empresa", empresa.getSigla());
				node.put("imagem", Base64.encodeBase64String(bytes));
				node.put("extensao", extensao);
				logomarcas.add(node);
			}
		}
		// An empty company list yields an empty array with status 200.
		return new ResponseEntity<>(logomarcas, HttpStatus.OK);
	}
	
	
	/**
	 * Looks up the default company id once and returns a StreamingResponseBody. Looking up,
	 * reading and writing the file happen later, inside the lambda, when Spring writes the body.
	 * Content-Disposition is set on the servlet response from inside that lambda.
	 */
	@GetMapping("/backgrounds")
	@Operation(summary = "Efetua o download do background padrão")
    public @ResponseBody ResponseEntity<StreamingResponseBody> downloadBackgroundPadrao(final HttpServletResponse response) {
		
		logger.debug("API downloadBackgroundPadrao...");
		// The cast requires the global ref value to be an Integer; any other type throws
		// ClassCastException here.
		Integer empresaGlobal = (Integer) coreService.getGlobalRefValueByName(TipoRefCode.INFRA_EMPRESA_PADRAO);
		
		StreamingResponseBody stream = (OutputStream out) -> {
			File backgroundFile = null;
			byte[] bytes = null;
			if(empresaGlobal != null) {
				// When a default company exists but has no background ref, the stream fails with
				// 400 instead of falling back to the bundled image.
				Object backgroundPath =  coreService.getRefValueByName(empresaGlobal, TipoRefCode.INFRA_BACKGROUND_EMPRESA);
				if(backgroundPath == null) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Background padrão não informado.");
				}
				if(backgroundPath != null) {
					Object pathGeral = coreService.getRefValueByName(empresaGlobal, TipoRefCode.INFRA_PATH_GERAL);
					StringBuilder filePath = new StringBuilder();
					// Both ref values are appended through their string form, giving the layout
					// path/img/background.
					filePath.append(pathGeral).append(File.separator).append("img").append(File.separator).append(backgroundPath);
					logger.debug("reading background={}", filePath.toString());
					String fileName = FilenameUtils.getName(filePath.toString());
					backgroundFile = new File(filePath.toString());
					response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
				}
			}
			// Without a default company, or when the built file is absent, the bundled
			// full-background.jpg is served.
			if(backgroundFile != null && backgroundFile.exists()) {
				try {
					try (FileInputStream fis = new FileInputStream(backgroundFile)) {
						bytes = new byte[(int) backgroundFile.length()];
						IOUtils.readFully(fis, bytes);
					}
				} catch (FileNotFoundException fnfExc) {
					logger.error("fnfExc", fnfExc);
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, fnfExc.getMessage());
				} 
				catch (IOException ioExc) {
					logger.error("ioExc", ioExc);
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
				}
			}
			else {
				// Background default...
				String fileName = "full-background.jpg";
				try {
					ClassLoader cl = this.getClass().getClassLoader();
					URL is = cl.getResource("META-INF/resources/img/" + fileName);
					if(is == null) {
						throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Logo padrão não foi encontrada, verifique.");
					}
					bytes = IOUtils.toByteArray(is);
					response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
				} catch (FileNotFoundException fnfExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, fnfExc.getMessage());
				} 
				catch (IOException ioExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
				}
			}
			// Either branch has filled bytes by now, and the whole image is written to the
			// response in one call.
			out.write(bytes);
		};
		
		// Logged when the body is handed to Spring, before any bytes are streamed.
		logger.info("streaming response({})", empresaGlobal);
        return new ResponseEntity<>(stream, HttpStatus.OK);
    }
}
