/*
 * Serves a multipart POST endpoint that imports uploaded spreadsheet files for one company and one
 * module. The handler takes the caller from the JWT, looks up the company by its code and the user
 * by login, then reads optional form parameters and walks every uploaded file. Each file is either
 * pre-processed by a generic helper, whose map is merged into the response, or handed to the
 * import helper that matches the module code. Business and I/O failures become 400 responses;
 * otherwise the collected map is returned with 201.
 */
package br.com.galmetec.gesconsys.rest.core;

import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.helper.BaseImportHelper;
import br.com.galmetec.gesconsys.business.helper.ImportacaoFaixaDominioHelper;
import br.com.galmetec.gesconsys.business.helper.ImportacaoObrigacaoHelper;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.rest.BaseRestService;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Tag( description = "REST Services para Importações em Planilhas", name = "core")
@RequestMapping("/api/importacoes")
public class ImportacoesRestServices extends BaseRestService {

	private static Logger logger = LoggerFactory.getLogger(ImportacoesRestServices.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Handles files whose module code equals the obligations module code.
	 */
	@Autowired
	private ImportacaoObrigacaoHelper importaObrigacaoHelper;

	/**
	 * Handles files whose module code equals the domain-strip module code and returns a process of
	 * demands.
	 */
	@Autowired
	private ImportacaoFaixaDominioHelper importaFaixaDominioHelper;


	@PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE,  path = "/{empresa}/{modulo}")
	@Operation(summary = "Efetua a importação ou atualização dos dados de item, para a empresa e módulo definidos.",
				description = "Módulo, deve ser informado conforme padrões [OBR, CRP, PLT, ...]"
			)
	@ResponseBody
	public ResponseEntity<Map<String, Object>> executeImportacao(
			@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "modulo") String modulo,
			HttpServletRequest request) {

		// A null user means the JWT yielded no caller, which is answered with 400 rather than 401.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
		}
		logger.debug("Iniciando importação, usuário={}, empresa={}, modulo={}", usuario.getLogin(), empresa, modulo);
		Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
		if (empresaDB == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		}
		// The token's login is looked up again so the stored user's id and login can be passed to
		// the import helpers.
		PublicUser userDB = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (userDB == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não foi encontrado.");
		}
		if (modulo == null || modulo.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Módulo relacionado não foi informado.");
		}

		try {
			// Requires the container to deliver a StandardMultipartHttpServletRequest; a
			// ClassCastException is not among the exceptions caught below.
			StandardMultipartHttpServletRequest multipartReq = (StandardMultipartHttpServletRequest) request;
			String preProcessar = multipartReq.getParameter("preProcessar");
			String planilhaName = multipartReq.getParameter("planilha");
			// Defaults to one header row; a value such as "3" gives 3, and non-numeric text throws
			// NumberFormatException, which the catches below do not handle.
			int headerRows = 1;
			String param = multipartReq.getParameter("headerRows");
			if (param != null && !param.isEmpty()) {
				headerRows = Integer.valueOf(param);
			}
			Integer rodovia = null;
			String colunasTxt = multipartReq.getParameter("colunasImportar");
			List<DicionarioPropertyVO> colunasImportacao = null;
			// The parameter must hold a JSON array of column descriptors; Jackson parse errors are
			// IOExceptions and so end as 400.
			if (colunasTxt != null && !colunasTxt.isEmpty()) {
				ObjectMapper mapper = new ObjectMapper();
				colunasImportacao = mapper.readValue(colunasTxt, new TypeReference<List<DicionarioPropertyVO>>(){});
			}
			// Any value present, even an empty one, goes to Integer.valueOf and must be an
			// integer.
			if (multipartReq.getParameter("rodovia") != null) {
				rodovia = Integer.valueOf(multipartReq.getParameter("rodovia"));
			}

			MultiValueMap<String, MultipartFile> allFiles = multipartReq.getMultiFileMap();
			if (allFiles == null || allFiles.isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não há arquivos de carga para processamento.");
			}

			// One map collects results from every file, so later files can overwrite keys written
			// by earlier ones.
			Map<String, Object> payload = new HashMap<String, Object>();
			// Files are grouped by form field name, and every file under every field is processed
			// in turn.
			for (String filesKeyName: allFiles.keySet()) {
				List<MultipartFile> files = allFiles.get(filesKeyName);
				for (MultipartFile file : files) {
					logger.debug("Upload original.fileName={}", file.getOriginalFilename());

					// Any non-empty preProcessar value selects pre-processing, whatever the
					// module.
					if (preProcessar != null  && !preProcessar.isEmpty()) {
						BaseImportHelper baseHelper = new BaseImportHelper();
						// Merges the helper's map; duplicate keys from a later file replace
						// earlier values.
						payload.putAll(baseHelper.preProcess(file.getInputStream()));
					} else {
						// The path value is upper-cased before comparison; a module matching
						// neither code adds nothing for that file.
						if (modulo.toUpperCase().equals(TipoModulo.OBRIGACOES.getSigla())) {
							ProcessoImportacao itens = importaObrigacaoHelper.importarObrigacoes(empresaDB.getId(), file.getInputStream(), userDB.getId());
							// Each file writes the same "processo" key, so with several files only
							// the last one's result is returned.
							payload.put("processo", itens);
						} else if (modulo.toUpperCase().equals(TipoModulo.FAIXA_DOMINIO.getSigla())) {
							ProcessoImportacao<Demanda> itens = importaFaixaDominioHelper.importarDemandas(empresaDB.getId(), userDB.getLogin(), file.getInputStream());
							payload.put("processo", itens);
						}
					}

				}
			}
			// Answers 201 for both pre-processing and import, even when no module matched and the
			// map is empty.
			return new ResponseEntity<Map<String, Object>>(payload, HttpStatus.CREATED);

		} catch (BusinessException bizExc) {
			logger.error("BizExc.executeImportacao", bizExc);
			// The business exception's message becomes the reason of the 400 response.
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (IOException ioExc) {
			logger.error("IOExc.executeImportacao", ioExc);
			// Covers failures reading a file's stream as well as JSON parsing of colunasImportar.
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
		}
	}
}
