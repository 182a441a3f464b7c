/*
 * Provides the main obligation API under /api/obrigacoes: a filtered listing across several
 * companies, the detail of one launch with its responsible people and attachments, JSON-body
 * saving of obligations and launches, and deletion of an obligation or a single launch. Each
 * handler checks for a JWT user first and answers 401 without one. The listing takes numeric
 * company ids. The other handlers take a company acronym, resolve it through CoreService and write
 * the resulting id into the entity key, so the path and not the body decides the company. A
 * BusinessException becomes a 400 carrying its message.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.ObrigacaoLancamentoDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Tag(description = "REST Services para obrigações", name = "obrigacoes")
@RequestMapping(value = "/api/obrigacoes")
public class ObrigacoesRestServices extends BaseRestService {

	private static final Logger logger = LoggerFactory.getLogger(ObrigacoesRestServices.class);

	private static final DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	@Autowired
	private CoreService coreService;
	@Autowired
	private ObrigacaoService obrigacaoService;
	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Unlike the mobile listing, the filters are bound by Spring, several company ids and areas
	 * may be given, and the result is mapped to ObrigacaoLancamentoDTO.
	 */
	@GetMapping
	@Operation(summary = "Lista as obrigações de acordo com o filtro")
	public @ResponseBody ResponseEntity<List<ObrigacaoLancamentoDTO>> findObrigacoes(HttpServletRequest request,
			@RequestParam(name = "idEmpresa") List<Integer> idEmpresas,
			@RequestParam(name = "search", required = false) String search,
			@RequestParam(name = "idClassificacao", required = false) Integer idClassificacao,
			@RequestParam(name = "idAreas", required = false) List<Integer> idAreas,
			@RequestParam(name = "dataInicial", required = false) LocalDate dataInicial,
			@RequestParam(name = "dataFinal", required = false) LocalDate dataFinal,
			@RequestParam(name = "status", required = false) Integer status,
			@RequestParam(name = "statusObrigacao", required = false) Integer statusObrigacao,
			@RequestParam(name = "nroCarta", required = false) String nroCarta,
			@RequestParam(name = "periodicidade", required = false) String periodicidade,
			@RequestParam(name = "responsavelEntrega", required = false) String respEntrega) throws ResponseStatusException {

		final var usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		// idEmpresa is a required parameter, so Spring rejects a request that omits it before this
		// point; this check rejects a list that binds but holds no ids.
		if (idEmpresas.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Informe ao menos uma empresa.");
		}

		logger.debug("API search (idEmpresas={}, search={})...", idEmpresas, search);

		// Forwards every filter this endpoint binds, with null in the one position it leaves unset
		// and the two trailing flags as true.
		List<ObrigacaoLancamento> lancamentos = this.obrigacaoService.findLancamentosByFiltro(idEmpresas, search, idAreas,
				idClassificacao, status, statusObrigacao, null, dataInicial, dataFinal, periodicidade, nroCarta, respEntrega, true, true);
		
		// Maps each launch to its DTO in service order; no matches gives an empty JSON array with
		// 200.
		return ResponseEntity.ok(lancamentos.stream().map(ObrigacaoLancamentoDTO::from).toList());
	}

	/**
	 * Returns the launch entity itself, enriched with two related lists, instead of a DTO.
	 */
	@GetMapping(value = "/{empresa}/{idObrigacao}/lancamentos/{seqLancamento}")
	@Operation(summary = "Exibe os detalhes do lançamento da obrigação de acordo com a chave (Empresa, ID Obrigação e Sequencia)")
	public @ResponseBody ResponseEntity<ObrigacaoLancamento> getLancamentoObrigacao(HttpServletRequest request,
			@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idObrigacao") Integer idObrigacao,
			@PathVariable(name = "seqLancamento") Integer seqLancamento) throws ResponseStatusException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		logger.debug("{} - Executando getLancamentoObrigacao(emp={},idObrigacao={},seqLancamento={})...",
				new Object[] { usuario.getLogin(), empresa, idObrigacao, seqLancamento });
		try {
			Empresa emp = this.coreService.getEmpresaBySigla(empresa);

			ObrigacaoLancamento obrigacaoLcto = this.obrigacaoService.getLancamentoById(emp.getId(), idObrigacao,
					seqLancamento);

			// Buscar informações vinculadas ao LCTO...
			List<ObrigacaoLancamentoResponsavel> responsaveis = this.obrigacaoService
					.findResponsaveisLancamento(emp.getId(), idObrigacao, seqLancamento);

			List<ObrigacaoAnexo> anexos = this.obrigacaoService.findAnexos(emp.getId(), idObrigacao, seqLancamento);

			obrigacaoLcto.setResponsaveis(responsaveis);
			obrigacaoLcto.setAnexos(anexos);

			return new ResponseEntity<>(obrigacaoLcto, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getLancamentoObrigacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Takes the whole obligation as a JSON body and hands it to the service's save, passing the
	 * looked-up user's id.
	 */
	@PostMapping("/{empresa}")
	@Operation(summary = "Cria uma nova obrigação, com seus parâmetros e/ou Anexos enviados")
	public @ResponseBody ResponseEntity<ObrigacaoContratual> createUpdateObrigacao(
			@PathVariable(name = "empresa") String empresa, @RequestBody ObrigacaoContratual obrigacao,
			HttpServletRequest request) throws ResponseStatusException {

		final var usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		// Resolves the token user to its stored record by login; a login with no stored record is
		// answered with 401.
		final var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}

		try {
			final var emp = this.coreService.getEmpresaBySigla(empresa);
			// Overwrites whatever company id the body carried with the one resolved from the path
			// acronym.
			obrigacao.getId().setIdEmpresa(emp.getId());

			final var saved = this.obrigacaoService.save(obrigacao, null, null, usr.getId());

			return new ResponseEntity<>(saved, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.createObrigacao", bizExc);

			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a launch under the obligation named in the path; the caller's body supplies the rest
	 * of the launch.
	 */
	@PostMapping("/{empresa}/{idObrigacao}/lancamentos")
	public ResponseEntity<ObrigacaoLancamento> saveLancamento(@PathVariable String empresa, @PathVariable Integer idObrigacao,
			@RequestBody ObrigacaoLancamento lancamento, final HttpServletRequest request) throws ResponseStatusException {

		// The 401 thrown inside this try is not a BusinessException, so it passes through the
		// catch unchanged.
		try {
			final var usuario = getUsuarioByJWT(request);
			if (usuario == null) {
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
			}
			
			logger.debug("{} - saveLancamento({})", usuario.getLogin(), empresa);
			
			final var emp = this.coreService.getEmpresaBySigla(empresa);
			// Both the company and the obligation id in the launch key are forced from the path,
			// replacing any values in the body.
			lancamento.getId().setIdEmpresa(emp.getId());
			lancamento.getId().setIdObrigacao(idObrigacao);
			// Passes the token user's id directly, without the login lookup that
			// createUpdateObrigacao does.
			final var lcto = obrigacaoService.saveLancamento(lancamento, usuario.getId());
			return new ResponseEntity<>(lcto, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.createObrigacao", bizExc);

			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes by company acronym and obligation id, and answers with a plain text confirmation.
	 */
	@DeleteMapping("/{empresa}/{idObrigacao}")
	@Operation(summary = "Exclui uma obrigação através de seu identificador")
	public ResponseEntity<String> deleteObrigacao(@PathVariable String empresa, @PathVariable Integer idObrigacao,
			final HttpServletRequest request) throws ResponseStatusException {

		final var usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			final var emp = this.coreService.getEmpresaBySigla(empresa);
			obrigacaoService.delete(emp.getId(), idObrigacao);

			return new ResponseEntity<>("Exclusão realizada com sucesso.", HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteObrigacao", bizExc);

			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes one launch by its full key of company, obligation and sequence; the confirmation is
	 * plain text.
	 */
	@DeleteMapping(value = "/{empresa}/{idObrigacao}/lancamentos/{seqLancamento}")
	@Operation(summary = "Exclui o lançamento de uma obrigação através de seu ID")
	public ResponseEntity<String> deleteLancamentoObrigacao(@PathVariable String empresa, @PathVariable Integer idObrigacao,
			@PathVariable Integer seqLancamento, final HttpServletRequest request) throws ResponseStatusException {

		final var usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			final var emp = this.coreService.getEmpresaBySigla(empresa);
			obrigacaoService.deleteLancamento(emp.getId(), idObrigacao, seqLancamento);

			return new ResponseEntity<>("Exclusão do lançamento realizada com sucesso.", HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteLancamentoObrigacao", bizExc);

			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

}
