/*
 * REST endpoints under /api/ged for the attachment module: search, read, content, reindex,
 * metadata update, upload, replace, removal, bulk download as zip and files shared with the
 * caller. Every endpoint first resolves the caller through getUsuarioByJWT, inherited from
 * BaseRestService, and answers 401 when it yields null. Most endpoints then turn the company sigla
 * into an Empresa through CoreService and hand the work to GedService. A BusinessException becomes
 * a 400 carrying its message, and several endpoints also map any other Exception to 400. The
 * download endpoint returns a StreamingResponseBody that builds the zip in a temporary directory
 * only when the body is written, using createZipFile.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.ged.AnexoIdVO;
import br.com.galmetec.gesconsys.beans.ged.AnexoPermissao;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@Tag(description = "REST Services para documentos", name = "ged")
@RequestMapping("/api/ged")
public class GedRestServices extends BaseRestService {
	private static final Logger LOG = LoggerFactory.getLogger(GedRestServices.class);

	/**
	 * Resolves a company sigla from the path into the Empresa whose id the GedService calls take.
	 */
	@Autowired
	private CoreService coreService;

	/**
	 * Does the attachment work for every endpoint; this class only parses parameters, checks the
	 * caller and maps errors.
	 */
	@Autowired
	private GedService gedService;
	
	/**
	 * Used only by saveAnexo, to load the stored user record by login so its id can be recorded on
	 * the new attachment.
	 */
	@Autowired
	private SegurancaService segurancaService;
	
	@Operation(summary = "Consulta os anexos, de acordo com os filtros informados")
	@GetMapping("/{empresa}")
	public @ResponseBody ResponseEntity<List<Anexo>> findArquivos(
			HttpServletRequest request,
			@PathVariable(name = "empresa") String empresa,
			@RequestParam(name = "search", required = false) String search,
			@RequestParam(name = "modulo", required = false) String modulo) {
		
		// The same guard opens every endpoint: a missing or unresolvable token yields 401 before
		// any parameter is read.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			LocalDate dataInicial = null;
			LocalDate dataFinal = null;
			DateTimeFormatter dateFmt = DateTimeFormatter.ISO_LOCAL_DATE;
			
			// The dates are read as raw request parameters in ISO yyyy-MM-dd form; a malformed
			// value throws DateTimeParseException, which the generic catch below turns into a 400.
			String parmVal = request.getParameter("dataInicial");
			if (parmVal != null && !parmVal.isEmpty()) {
				dataInicial = LocalDate.parse(parmVal, dateFmt);
			}
			parmVal = request.getParameter("dataFinal");
			if (parmVal != null && !parmVal.isEmpty()) {
				dataFinal = LocalDate.parse(parmVal, dateFmt);
			}
			
			LOG.debug("API search (empresa={},search={},datIni={},datFim={})...", 
					empresa, search, dataInicial, dataFinal);
			// At least one criterion is required: a keyword, a start date or an end date. A
			// request carrying only modulo is rejected. This exception is thrown inside the try,
			// so the generic catch rewraps it as a new 400 whose text is this exception's message.
			if (((search == null) || (search.isEmpty())) 
					&& (dataInicial == null) && (dataFinal == null)) {
				throw new ResponseStatusException(
						HttpStatus.BAD_REQUEST, "Informe o critério de busca (Palavra-chave, intervalo busca, ...).");
			}
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			
			LocalDate dataIni = dataInicial;
			LocalDate dataFim = dataFinal;
			// A null area list is passed, so the search gets no area restriction from this
			// endpoint. Results are capped at 100 by the literal argument.
			List<Integer> areas = null;
			List<Anexo> docs = this.gedService.fullSearch(
					emp.getId(), search, dataIni, dataFim, modulo, 100, areas);
			ArrayList<Anexo> anexos = new ArrayList<>();
			// Internal fields (id, OCR error text, error count, repository path) are set to null
			// on each result before it is returned, so callers never see them.
			for (Anexo anexo : docs) {
				anexo.setId(null);
				anexo.setErroGed(null);
				anexo.setNroErrosGed(null);
				anexo.setRepoPath(null);
				anexos.add(anexo);
			}
			return new ResponseEntity<>(anexos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.search", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			LOG.error("Exception.search", exc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	@Operation(summary = "Consulta os documentos que devem ser processados no OCR")
	@GetMapping("/processar/{reprocessar}")
	public @ResponseBody ResponseEntity<List<AnexoIdVO>> findProcessar(
			@PathVariable("reprocessar") Boolean reprocessar,
			HttpServletRequest request) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			LOG.debug("findProcessar (reprocessar={})...", reprocessar);
			// The path value is parsed by Spring into a Boolean and passed through unchanged; a
			// value Spring cannot convert is rejected before this method runs.
			List<AnexoIdVO> docs = this.gedService.findProcessar(reprocessar);
			LOG.debug("findProcessar.size={}", docs.size());
			return new ResponseEntity<>(docs, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.findProcessar", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			LOG.error("Exception.findProcessar", exc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	@Operation(summary = "Retorna os dados completos do Anexo, através de seu identificador.")
	@GetMapping("/{empresa}/{idAnexo}")
	public @ResponseBody ResponseEntity<Anexo> getAnexo(
			@PathVariable("empresa") String empresa, 
			@PathVariable("idAnexo") Integer idAnexo,
			HttpServletRequest request) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			LOG.debug("getAnexo({},{})...", empresa, idAnexo);
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			// Looked up by company id together with the attachment id, so an id from another
			// company is not reached through this sigla.
			Anexo anx = gedService.getAnexoById(emp.getId(), idAnexo);
			return new ResponseEntity<>(anx, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.getAnexo", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			LOG.error("Exception.getAnexo", exc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	@Operation(summary = "Retorna o conteúdo processado do Anexo.")
	@GetMapping("/{empresa}/{idAnexo}/conteudo")
	public @ResponseBody ResponseEntity<AnexoConteudo> getAnexoConteudo(
			@PathVariable("empresa") String empresa, 
			@PathVariable("idAnexo") Integer idAnexo,
			HttpServletRequest request) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			LOG.debug("getAnexoConteudo({},{})...", empresa, idAnexo);
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			AnexoConteudo anx = gedService.getAnexoConteudoById(emp.getId(), idAnexo);
			return new ResponseEntity<>(anx, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.getAnexoConteudo", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			LOG.error("Exception.getAnexoConteudo", exc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	@Operation(summary = "Reindexa o anexo da empresa, para atualizar dados como metadados e indexadores do GED")
	@PostMapping("/{empresa}/{idAnexo}")
	public ResponseEntity<String> reindexAnexo(
			@PathVariable("empresa") String empresa, 
			@PathVariable("idAnexo") Integer idAnexo,
			HttpServletRequest request) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			// Runs the indexing synchronously; the success text is returned only after manualIndex
			// completes without throwing.
			gedService.manualIndex(emp.getId(), idAnexo);
			LOG.debug("Indexação concluída com sucesso, emp={}, idAnexo={}", empresa, idAnexo);
			return new ResponseEntity<>("Indexação realizada com sucesso.", HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.search", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			LOG.error("Exception.search", exc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	@Operation(summary = "Atualiza as informações do metadados")
	@PostMapping("/metadata")
	public ResponseEntity<String> updateMetadata(
			@RequestBody AnexoConteudo conteudo,
			HttpServletRequest request) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			// reindex defaults to false when absent. Boolean.valueOf gives true only for "true" in
			// any letter case, so a value such as "1" or "yes" also means false.
			Boolean reindex = Boolean.FALSE;
			if (request.getParameter("reindex") != null) {
				reindex = Boolean.valueOf(request.getParameter("reindex"));
			}
			gedService.updateMetadata(conteudo, reindex);
			return new ResponseEntity<>("Atualização do metadados realizada com sucesso.", HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.updateMetadata", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			LOG.error("Exception.updateMetadata", exc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	@Operation(summary = "Itera no repositório buscando padrões de documentos que não estejam associados com o padrão de UUID.")
	@PostMapping("/uuid")
	public ResponseEntity<Boolean> generateUuid(HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			// Only BusinessException is mapped here; any other exception leaves the method
			// unchanged and is handled by Spring's default error processing.
			return new ResponseEntity<>(this.gedService.generateUuid(), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.generateUuid", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	@Operation(summary = "Carrega arquivos da pasta definida e efetua a ligação no módulo GED")
	@PostMapping("/fillFiles")
	public ResponseEntity<Integer> fillFiles(HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			// The caller's login is passed along and the service returns an Integer count. As in
			// generateUuid, only BusinessException is turned into a 400.
			return new ResponseEntity<>(this.gedService.postFillFiles(usuario.getLogin()), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.fillFiles", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} 
	}

	/**
	 * Módulo/Item de Módulo
	 */
	@Operation(summary = "Retorna os dados completos de Anexo por módulo, item módulo.")
	@GetMapping("/{empresa}/{modulo}/{moduloItem}")
	public @ResponseBody ResponseEntity<List<Anexo>> getAnexoByModulo(
			@PathVariable("empresa") String empresa, 
			@PathVariable("modulo") String modulo,
			@PathVariable("moduloItem") String moduloItem,
			HttpServletRequest request) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			LOG.debug("getAnexoByModulo({},{},{})...", empresa, modulo, moduloItem);
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			// The module sigla from the path is converted with TipoModulo.fromSigla. The optional
			// search and hierarquia parameters are passed as null when absent.
			TipoModulo moduloEnum = TipoModulo.fromSigla(modulo);
			String search = request.getParameter("search");
			String hierarquia = request.getParameter("hierarquia");
			List<Anexo> anx = gedService.findAnexosByModulo(
					emp.getId(), moduloEnum, moduloItem, search, hierarquia);
			return new ResponseEntity<>(anx, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.getAnexoByModulo", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			LOG.error("Exception.getAnexoByModulo", exc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	@Operation(summary = "Salva o anexo a partir de seu módulo e item de módulo")
	@PostMapping(consumes = { MediaType.MULTIPART_FORM_DATA_VALUE }, value = "/{empresa}/{modulo}/{moduloItem}")
	public @ResponseBody ResponseEntity<Anexo> saveAnexo(HttpServletRequest request, 
			@PathVariable(name = "empresa") String empresa,
			@PathVariable("modulo") String modulo, 
			@PathVariable("moduloItem") String moduloItem,
			@RequestParam(name = "file", required = false) MultipartFile file) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			LOG.debug("saveAnexo({},{},{})...", empresa, modulo, moduloItem);
			// file is declared optional so the check can run here. This exception is not a
			// BusinessException or IOException, so it leaves the method unchanged as a 400.
			if (file == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Arquivo não foi informado.");
			}
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			TipoModulo moduloEnum = TipoModulo.fromSigla(modulo);
			// The id recorded on the new attachment comes from the user record loaded by login,
			// not from the token-derived object.
			PublicUser usu = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
			String descricao = null;
			String hierarquia = null;
			String categoria = null;
			Integer tipoVersao = null;
			// Each optional form field stays null when absent. A non-numeric tipoVersao throws
			// NumberFormatException, which neither catch below handles, unlike updateAnexo, which
			// falls back to 2.
			if (request.getParameter("categoria") != null) {
				categoria = request.getParameter("categoria");
			}
			if (request.getParameter("descricao") != null) {
				descricao = request.getParameter("descricao");
			}
			if (request.getParameter("hierarquia") != null) {
				hierarquia = request.getParameter("hierarquia");
			}
			if (request.getParameter("tipoVersao") != null) {
				tipoVersao = Integer.valueOf(request.getParameter("tipoVersao"));
			}
			// Wraps the upload's name, content type, size and input stream. getInputStream may
			// throw IOException, which is mapped to 400 below.
			UploadedFileInfo fileInfo = new UploadedFileInfo(
					file.getOriginalFilename(), file.getContentType(), 
					file.getSize(), file.getInputStream());
			// The description, hierarchy, category, version type, user id and current timestamp go
			// to createAnexo; the two null arguments are left for the service to handle. The
			// module is passed as the canonical sigla of the resolved enum rather than the raw
			// path text.
			Anexo arquivo = gedService.createAnexo(emp.getId(), moduloEnum.getSigla(),
					moduloItem, descricao, hierarquia, categoria, null, fileInfo, 
					usu.getId(), LocalDateTime.now(), null, tipoVersao);
			
			// A successful upload answers 201 Created with the stored attachment in the body.
			return ResponseEntity.status(HttpStatus.CREATED).body(arquivo);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.saveAnexo", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (IOException ioExc) {
			LOG.error("BizExc.saveAnexo", ioExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, ioExc.getMessage());
		}
	}

	@Operation(summary = "Atualiza o anexo a partir de seu módulo e item de módulo, substituindo ou não o anexo no repositório (se informado)")
	@PutMapping(consumes = { MediaType.MULTIPART_FORM_DATA_VALUE }, value = "/{empresa}/{uuid}")
	public @ResponseBody ResponseEntity<Anexo> updateAnexo(HttpServletRequest request, 
			@PathVariable(name = "empresa") String empresa,
			@PathVariable("uuid") String uuidAnexo, 
			@RequestParam(name = "file", required = false) MultipartFile file) {
		
		// Unlike the other company endpoints, this one passes the raw sigla and the caller's login
		// straight to the service instead of resolving ids here.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			LOG.debug("updateAnexo({},{})...", empresa, uuidAnexo);
			String descricao = null;
			String hierarquia = null;
			Integer tipoVersao = null;
			String categoria = null;

			if (request.getParameter("categoria") != null) {
				categoria = request.getParameter("categoria");
			}
			if (request.getParameter("descricao") != null) {
				descricao = request.getParameter("descricao");
			}
			if (request.getParameter("hierarquia") != null) {
				hierarquia = request.getParameter("hierarquia");
			}
			// A tipoVersao that is present but not numeric falls back to 2 instead of failing the
			// request; an absent one stays null.
			if (request.getParameter("tipoVersao") != null) {
				try {
					tipoVersao = Integer.valueOf(request.getParameter("tipoVersao"));
				} catch (NumberFormatException nmfExc) {
					tipoVersao = 2;
				}
			}

			// file may be null. The service receives it as is, so one endpoint covers both a
			// metadata-only update and a content replacement.
			Anexo arquivo = gedService.updateAnexoOrFile(empresa, uuidAnexo, 
					descricao, hierarquia, categoria, usuario.getLogin(),
					LocalDateTime.now(), tipoVersao, file);
			
			// Answers 202 Accepted with the updated attachment; only BusinessException is mapped
			// to 400.
			return ResponseEntity.status(HttpStatus.ACCEPTED).body(arquivo);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.updateAnexo", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} 
	}
		
	@Operation(summary = "Deleta o anexo de acordo com seu ID.")
	@DeleteMapping("/remover/{empresa}/{idAnexo}")
	public ResponseEntity<Boolean> deleteAnexo(
			@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "idAnexo") Integer idAnexo, 
			HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			LOG.debug("deleteAnexo({}, {})", empresa, idAnexo);
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			// The Boolean result of removeAnexo is returned as the body with status 200, whatever
			// its value.
			return new ResponseEntity<>(
					this.gedService.removeAnexo(emp.getId(), idAnexo), HttpStatus.OK); 
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.deleteTipoDocumento", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	@Operation(summary = "Exclui todos os anexo pendentes de remoção, em lotes definidos (ex: 500, 1000)")
	@DeleteMapping("/deleteCachedAnexos")
	public ResponseEntity<Integer> deleteCachedAnexos(HttpServletRequest request) 
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			LOG.debug("deleteCachedAnexos");
			// Takes no parameters; the Integer count returned by deleteAnexos is sent as the body.
			return new ResponseEntity<>(
					this.gedService.deleteAnexos(), HttpStatus.OK); 
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.deleteCachedAnexos", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	@Operation(summary = "Efetua o download dos anexos, considerando o maximo aceitável pelo spring")
	@PostMapping("/download/{empresa}/anexos")
	public @ResponseBody ResponseEntity<StreamingResponseBody> downloadAnexos(
			@PathVariable(name = "empresa") String empresa,
			@RequestBody List<String> uuidList,
			final HttpServletRequest request, final HttpServletResponse response) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		LOG.debug("{} - API downloadAnexos...", usuario.getLogin());
		// An empty or missing list is rejected before any file work, so the zip built later is
		// never requested with no uuids.
		if ((uuidList == null) || (uuidList.isEmpty())) {
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, "Lista de anexos não informada.");
		}
		// The company sigla is used later in a file name, so it is resolved against the temp
		// directory and normalized first. Any sigla that leaves the directory, such as one holding
		// a separator or "..", gets a parent other than tmpDir and is refused with 400.
		Path tmpDir = Path.of(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
		Path empresaZip = tmpDir.resolve(empresa + ".zip").normalize();
		if (!tmpDir.equals(empresaZip.getParent())) {
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, "Empresa inválida.");
		}
		// Captured before the lambda so the file name reflects when the request arrived, not when
		// Spring later runs the streaming body.
		final LocalDateTime sysDate = LocalDateTime.now();
		// The lambda runs after this method returns, while the response body is written, so
		// everything inside uses only values captured here.
		StreamingResponseBody stream = out -> {
			// Nome do arquivo: <empresa>-ddMMyyyy-HH.zip no diretório temporário
			StringBuilder fileName = new StringBuilder();
			fileName.append(empresa).append("-");
			// Day, month and hour are zero-padded by hand: day 5 and hour 9 become 05 and 09,
			// giving names of the form sigla-ddMMyyyy-HH.zip.
			int day = sysDate.getDayOfMonth();
			fileName.append(day < 10 ? "0" : "").append(day);
			int month = sysDate.getMonthValue();
			fileName.append(month < 10 ? "0" : "").append(month);
			fileName.append(sysDate.getYear()).append("-");
			int hour = sysDate.getHour();
			fileName.append(hour < 10 ? "0" : "").append(hour);
			fileName.append(".zip");
			// A fresh temp directory per request keeps two downloads for the same company in the
			// same hour from sharing one zip path.
			Path zipDir = Files.createTempDirectory("ged");
			Path zipPath = zipDir.resolve(fileName.toString());

			LOG.debug("zipfile.name = {}", zipPath);
			try {
				// createZipFile opens with CREATE_NEW, which fails if the file exists, so any
				// leftover is removed first.
				Files.deleteIfExists(zipPath);
				createZipFile(zipPath, empresa, uuidList);
				File zipFile = zipPath.toFile();
				Long fileLength = zipFile.length();
				// Length and Content-Disposition headers are set before any byte is copied,
				// because headers cannot change once the body has started.
				response.setContentLength(fileLength.intValue());
				response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + zipFile.getName());
				Files.copy(zipPath, out);
			} finally {
				Files.deleteIfExists(zipPath);
				Files.deleteIfExists(zipDir);
			}
		};					
		LOG.info("streaming response({})", empresa);
		return new ResponseEntity<>(stream, HttpStatus.OK);
	}

	/**
	 * Writes one zip entry per uuid whose bytes the service returns. A null result or a
	 * BusinessException skips that uuid after logging, so the archive may hold fewer entries than
	 * requested, or none.
	 */
	private void createZipFile(Path zipPath, String empresa, List<String> uuidList)
			throws IOException {
		// The company is resolved once, and its id is used for every lookup in the loop.
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		
		JsonFactory msgFactory = new JsonFactory();
		msgFactory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		ObjectMapper mapper = new ObjectMapper(msgFactory);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.registerModule(new JavaTimeModule());
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		// Stays null and is passed unchanged to every getFileBytesByUUID call.
		String alternatePath = null;

		try (OutputStream outputStream = Files.newOutputStream(zipPath, StandardOpenOption.CREATE_NEW)) {
			ZipOutputStream zipOut = new ZipOutputStream(outputStream);
			for (String uuid : uuidList) {
				try {
					byte[] bytes = this.gedService.getFileBytesByUUID(emp.getId(), uuid, alternatePath);
					if (bytes != null) {
						// Entry names are the uuid, an underscore and the stored file name, so two
						// attachments with the same file name still get distinct entries.
						zipOut.putNextEntry(new ZipEntry(uuid + "_" + this.gedService.getFileInfoByUuid(emp.getId(), uuid, false).getFileName()));
						zipOut.write(bytes);
						zipOut.closeEntry();
					}
				} catch (BusinessException bizExc) {
					LOG.error("Anexo {} não foi encontrado = {}", uuid, bizExc);
				}
			}
			// Closing the ZipOutputStream writes the zip's central directory; the
			// try-with-resources then closes the underlying file stream.
			zipOut.close();
		}			
	}	
	
	@Operation(summary = "Exibe os anexos compartilhados com o usuário")
	@GetMapping("/{empresa}/arquivosCompartilhados")
	public @ResponseBody ResponseEntity<List<Anexo>> findArquivosCompartilhados(
			HttpServletRequest request,
			@PathVariable String empresa) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(
					HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			LOG.debug("findArquivosCompartilhados({},{})", empresa, usuario.getLogin());
			// The company comes from the sigla and the user id from the token; the service returns
			// permission records, each linked to a shared attachment.
			List<AnexoPermissao> anexosPermissoes = this.gedService.findAnexosCompartilhadosByUsuario(
					emp.getId(), usuario.getId());
			
			ArrayList<Anexo> anexos = new ArrayList<>();
			// Each attachment is unwrapped from its permission record; user and company are set to
			// null and the area is replaced by a new EmpresaArea holding only id, description and
			// sigla, so the response carries just these area fields.
			for (AnexoPermissao anxPerm : anexosPermissoes) {
				Anexo anx = anxPerm.getAnexo();
				anx.setUsuario(null);
				anx.setEmpresa(null);
				EmpresaArea area = new EmpresaArea();
				area.setId(anx.getIdArea());
				area.setDescricao(anx.getArea().getDescricao());
				area.setSigla(anx.getArea().getSigla());
				anx.setArea(area);
				anexos.add(anx);
			}
			return new ResponseEntity<>(anexos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.deleteCachedAnexos", bizExc);
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} 
	}	
	
}
