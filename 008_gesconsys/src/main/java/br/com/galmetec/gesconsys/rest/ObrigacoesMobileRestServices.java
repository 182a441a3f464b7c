/*
 * Serves the mobile client's obligation endpoints under /api/obrigacoes/mobile: a filtered list of
 * one company's launches, the detail of one launch with its action plan and attachments, and
 * creation of an obligation from multipart form fields plus uploaded files. Each handler first
 * resolves the caller from the JWT on the request and answers 401 when no user comes back. It then
 * turns the company acronym in the path into its numeric id through CoreService before calling
 * ObrigacaoService. A BusinessException from the services is logged and rethrown as 400 with its
 * message, and the listing maps any other exception to 400 as well.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLctoDTO;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoMobileVO;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Tag(description = "REST Services para obrigações", name = "obrigacoes")
@RequestMapping(value = "/api/obrigacoes/mobile")
public class ObrigacoesMobileRestServices extends BaseRestService {

	private static final Logger logger = LoggerFactory.getLogger(ObrigacoesMobileRestServices.class);

	/**
	 * Reads the datInicial and datFinal query values as four-digit year, month and day separated
	 * by dashes; any other shape throws DateTimeParseException, which findObrigacoes reports as
	 * 400.
	 */
	private static final DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	@Autowired
	private CoreService coreService;
	@Autowired
	private ObrigacaoService obrigacaoService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private GedService gedService;

	/**
	 * Reads its optional filters straight from the request instead of binding them, so it can
	 * treat an empty string the same as an absent parameter.
	 */
	@GetMapping(value = "/{empresa}")
	@Operation(summary = "Lista as obrigações de acordo com o filtro")
	public @ResponseBody ResponseEntity<List<ObrigacaoMobileVO>> findObrigacoes(HttpServletRequest request,
			@PathVariable(name = "empresa") String empresa,
			@RequestParam(name = "search", required = false) String search) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		logger.debug("API search (empresa={}, search={})...", empresa, search);

		try {
			Empresa emp = this.coreService.getEmpresaBySigla(empresa);

			// The service filters by a list of company ids, and this endpoint only ever sends the
			// single id resolved from the acronym.
			List<Integer> empresasInt = new ArrayList<>();
			empresasInt.add(emp.getId());

			Integer idClassificacao = null;
			String parmTxt = request.getParameter("idClassificacao");
			// Each optional filter follows the same rule: null or empty stays null. A non-numeric
			// idClassificacao or status throws NumberFormatException, which the generic catch
			// below turns into 400.
			if ((parmTxt != null) && (!parmTxt.isEmpty())) {
				idClassificacao = Integer.valueOf(request.getParameter("idClassificacao"));
			}

			LocalDate dataInicial = null;
			LocalDate dataFinal = null;

			parmTxt = request.getParameter("datInicial");
			if ((parmTxt != null) && (!parmTxt.isEmpty())) {
				dataInicial = LocalDate.parse(parmTxt, dataFmt);
			}
			parmTxt = request.getParameter("datFinal");
			if ((parmTxt != null) && (!parmTxt.isEmpty())) {
				dataFinal = LocalDate.parse(parmTxt, dataFmt);
			}

			Integer status = null;
			parmTxt = request.getParameter("status");
			if ((parmTxt != null) && (!parmTxt.isEmpty())) {
				status = Integer.valueOf(request.getParameter("status"));
			}

			String nroCarta = null;
			parmTxt = request.getParameter("nroCarta");
			if ((parmTxt != null) && (!parmTxt.isEmpty())) {
				nroCarta = request.getParameter("nroCarta");
			}

			String respEntrega = null;
			parmTxt = request.getParameter("responsavelEntrega");
			if ((parmTxt != null) && (!parmTxt.isEmpty())) {
				respEntrega = request.getParameter("responsavelEntrega");
			}

			// Passes null for the filters this endpoint does not expose, such as areas and
			// periodicity, and passes the two trailing flags as true.
			List<ObrigacaoLancamento> obrigacoesDB = obrigacaoService.findLancamentosByFiltro(empresasInt, search, null,
					idClassificacao, status, null, null, dataInicial, dataFinal, null, nroCarta, respEntrega, true,
					true);

			List<ObrigacaoMobileVO> obrigacoesContratuais = new ArrayList<>();

			// Converts each launch one to one into the mobile view object, keeping the service's
			// order; an empty result gives an empty list with 200.
			for (ObrigacaoLancamento obg : obrigacoesDB) {
				ObrigacaoMobileVO obrigaVO = ObrigacaoMobileVO.fromLancamento(obg);
				obrigacoesContratuais.add(obrigaVO);
			}

			return new ResponseEntity<>(obrigacoesContratuais, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findObrigacoesContratuais", bizExc);

			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.findObrigacoesContratuais", exc);

			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Builds the mobile detail view from three separate queries on the same key: the launch, its
	 * action plan and its attachments.
	 */
	@GetMapping(value = "/{empresa}/{idObrigacao}/{seqLancamento}")
	@Operation(summary = "Exibe os detalhes do lançamento da obrigação de acordo com a chave (Empresa, ID Obrigação e Sequencia)")
	public @ResponseBody ResponseEntity<ObrigacaoLctoDTO> getLancamentoObrigacao(HttpServletRequest request,
			@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idObrigacao") Integer idObrigacao,
			@PathVariable(name = "seqLancamento") Integer seqLancamento) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		logger.debug("{} - Executando getLancamentoObrigacao(emp={},idObrigacao={},seqLancamento={})...",
				new Object[] { usuario.getLogin(), empresa, idObrigacao, seqLancamento });
		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);

			// All three lookups run before any null check, so each query executes even when the
			// launch does not exist.
			ObrigacaoLancamento obrigacaoLcto = obrigacaoService.getLancamentoById(emp.getId(), idObrigacao,
					seqLancamento);

			List<ObrigacaoPlanoAcao> planoDeAcao = obrigacaoService.findPlanosAcao(emp.getId(), idObrigacao,
					seqLancamento);

			List<ObrigacaoAnexo> anexos = obrigacaoService.findAnexos(emp.getId(), idObrigacao, seqLancamento);

			// Each missing piece is reported as 400 with its own message, checked in this order:
			// launch, then action plan, then attachments.
			if (obrigacaoLcto == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "ObrigacaoLcto não encontrada");
			}
			if (planoDeAcao == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "PlanoDeAcao não encontrada");
			}
			if (anexos == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Anexos não encontrados");
			}
			// The attachments are stored on the launch, while the action plan is passed separately
			// to the DTO conversion.
			obrigacaoLcto.setAnexos(anexos);

			ObrigacaoLctoDTO obrigacaoLctoDTo = ObrigacaoLctoDTO.fromObrigacao(obrigacaoLcto, planoDeAcao);

			return new ResponseEntity<>(obrigacaoLctoDTo, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getLancamentoObrigacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Expects multipart form data: plain fields become obligation attributes, and every uploaded
	 * file becomes an attachment of the new obligation.
	 */
	@PostMapping(consumes = { MediaType.MULTIPART_FORM_DATA_VALUE }, value = "/{empresa}")
	@Operation(summary = "Cria uma nova obrigação, com seus parâmetros e/ou Anexos enviados")
	public @ResponseBody ResponseEntity<ObrigacaoContratual> createObrigacao(
			@PathVariable(name = "empresa") String empresa, HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		// Looks the user up again by login. This record's id, not the token user's, is passed to
		// save and to each attachment upload.
		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}

		try {
			ObrigacaoContratual obrigacao = new ObrigacaoContratual();

			// Each field is optional and left unset when absent; when a field is repeated, only
			// its first value is used.
			Map<String, String[]> formData = request.getParameterMap();
			String[] rawParam = null;

			rawParam = formData.get("nome");
			if (rawParam != null) {
				obrigacao.setNome(rawParam[0]);
			}
			rawParam = formData.get("descricao");
			if (rawParam != null) {
				obrigacao.setDescricao(rawParam[0]);
			}
			rawParam = formData.get("periodicidade");
			if (rawParam != null) {
				// Keeps only the first character of the value, so "abc" becomes 'a'.
				obrigacao.setPeriodicidade(rawParam[0].charAt(0));
			}
			rawParam = formData.get("entidade");
			if (rawParam != null) {
				// Numeric fields throw NumberFormatException on non-numeric text. Only
				// BusinessException is caught below, so that error is not turned into 400 here.
				obrigacao.setIdEntidade(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("area");
			if (rawParam != null) {
				obrigacao.setIdArea(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("responsavelArea");
			if (rawParam != null) {
				obrigacao.setIdResponsavelArea(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("setor");
			if (rawParam != null) {
				obrigacao.setIdSetorEntidade(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("responsavelSetor");
			if (rawParam != null) {
				obrigacao.setIdResponsavelSetor(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("tipoDocumento");
			if (rawParam != null) {
				obrigacao.setIdTipoDocumento(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("frequencia");
			if (rawParam != null) {
				obrigacao.setFrequencia(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("diaFixo");
			if (rawParam != null) {
				obrigacao.setDiaFixo(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("diaUtil");
			if (rawParam != null) {
				obrigacao.setDiaUtil(rawParam[0]);
			}
			rawParam = formData.get("diasAviso");
			if (rawParam != null) {
				obrigacao.setDiasAviso(rawParam[0]);
			}
			rawParam = formData.get("datInicioObrigacao");
			if (rawParam != null) {
				// Dates arrive as epoch milliseconds and are converted in the server's default
				// time zone. For example, 0 becomes 1970-01-01 on a UTC server but 1969-12-31 on a
				// server west of UTC.
				Long timeInMillis = Long.valueOf(rawParam[0]);
				obrigacao.setDatInicioObrigacao(LocalDate.ofInstant(Instant.ofEpochMilli(timeInMillis),
						ZoneId.systemDefault()));
			}
			rawParam = formData.get("datFinalObrigacao");
			if (rawParam != null) {
				Long timeInMillis = Long.valueOf(rawParam[0]);
				obrigacao.setDatFinalObrigacao(LocalDate.ofInstant(Instant.ofEpochMilli(timeInMillis),
						ZoneId.systemDefault()));
			}

			Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			// The company always comes from the path acronym, set on the key after the form fields
			// are read.
			obrigacao.getId().setIdEmpresa(emp.getId());

			// Saving comes before the uploads because each attachment needs the obligation id and
			// area that the saved instance carries.
			ObrigacaoContratual saved = this.obrigacaoService.save(obrigacao, null, null, usr.getId());

			// Anexos enviados no formulário
			for (List<MultipartFile> files : ((MultipartHttpServletRequest) request).getMultiFileMap().values()) {
				for (MultipartFile file : files) {
					ObrigacaoAnexo anexoObr = new ObrigacaoAnexo();
					anexoObr.getId().setIdEmpresa(emp.getId());
					anexoObr.getId().setIdObrigacao(saved.getId().getIdObrigacao());

					// Stores the file in the document store under the obligations module, a fixed
					// folder and the saved obligation's area, then links the resulting record to
					// the obligation.
					Anexo anexoGed = this.gedService.createAnexo(emp.getId(), TipoModulo.OBRIGACOES.getSigla(), "Arquivos",
							null, "Obrigações\\Anexos", saved.getIdArea(), file, usr.getId(), LocalDateTime.now());
					this.obrigacaoService.registraUploadAnexoObrigacao(anexoObr, anexoGed, usr.getId());
				}
			}

			return new ResponseEntity<>(saved, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.createObrigacao", bizExc);

			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

}
