/*
 * Exposes HTTP endpoints under /api/schedulers, each of which runs one periodic maintenance or
 * batch job by delegating to an injected service or helper and returning that job's result with
 * status 200. Nearly every endpoint has the same shape: a BusinessException from the delegate is
 * logged and rethrown as a ResponseStatusException with status 400 and the exception's message,
 * while the two DocuSign endpoints catch any Exception the same way. The jobs cover old-bloqueio
 * and session cleanup, mail queue handling, deadline recalculation, daily and monthly notification
 * mail, IA enrichment of correspondence, pending-integration processing and DocuSign envelope
 * polling. Only the mail-sending endpoint identifies the caller, reading the user from the
 * request's JWT through the inherited base-class helper.
 */
package br.com.galmetec.gesconsys.rest.scheduler;

import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaIAService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DocusignService;
import br.com.galmetec.gesconsys.business.services.KartadoService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.rest.BaseRestService;
import br.com.galmetec.gesconsys.server.helpers.EmailDiarioCorrespondenciaHelper;
import br.com.galmetec.gesconsys.server.helpers.EmailDiarioLicencaHelper;
import br.com.galmetec.gesconsys.server.helpers.EmailDiarioObrigacaoHelper;
import br.com.galmetec.gesconsys.server.helpers.EmailDiarioUsuarioHelper;
import br.com.galmetec.gesconsys.server.helpers.EmailObrigacaoHelper;
import br.com.galmetec.gesconsys.server.helpers.SenderMailHelper;

import com.docusign.esign.client.ApiClient;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/schedulers")
public class SchedulersRestServices extends BaseRestService {
	
	/**
	 * Shared by every endpoint to log a delegate's failure, with its stack trace, before that
	 * failure is turned into an HTTP error response.
	 */
	private static Logger LOG = LoggerFactory.getLogger(SchedulersRestServices.class);

	/**
	 * Supplies the bloqueio cleanup, the pending-email listing, cached-mail and session cleanup,
	 * and the company list that drives both DocuSign loops.
	 */
	@Autowired
	private CoreService coreService;

	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	@Autowired
	private ObrigacaoService obrigacaoService;
	
	@Autowired
	EmailObrigacaoHelper mailObrigaHelper;
	
	@Autowired
	EmailDiarioCorrespondenciaHelper dailyCorrespHelper;
	
	@Autowired
	EmailDiarioLicencaHelper dailyLicencaHelper;
	
	@Autowired
	EmailDiarioObrigacaoHelper dailyObrigaHelper;
	
	@Autowired
	EmailDiarioUsuarioHelper dailyUserHelper;
	
	@Autowired
	SenderMailHelper mailHelper;
	
	/**
	 * Builds a per-company DocuSign ApiClient and runs the envelope status and signed-document
	 * checks, whose results are appended to the DocuSign endpoints' response text.
	 */
	@Autowired
	DocusignService docusignService;
	
	@Autowired
	GedService gedService;
	
	@Autowired
	CorrespondenciaIAService correspondenciaIAService;
	
	@Autowired
	KartadoService kartadoService;
	
	/** Correspondências enriquecidas por ciclo do scheduler. */
	private static final int LOTE_ENRIQUECIMENTO_IA = 50;
	
	/**
	 * Returns the Boolean produced by CoreService.deleteBloqueiosAntigos for the cutoff given in
	 * the URL path.
	 */
	@PostMapping(value= "/bloqueios/{untilTime}")
	@Operation(summary = "Remove os bloqueios antigos. Por default, com inatividade nos últimos 90 segundos.")
	public ResponseEntity<Boolean> deleteBloqueiosAntigos(@PathVariable(name = "untilTime") Long untilTime) {
		try {
			// untilTime is epoch milliseconds converted to a LocalDateTime in the JVM's default
			// zone, so the same value maps to different wall-clock cutoffs on differently
			// configured servers; e.g. 90000 becomes 1970-01-01T00:01:30 under UTC but
			// 1969-12-31T21:01:30 under a UTC-3 zone.
			return new ResponseEntity<Boolean>(
				coreService.deleteBloqueiosAntigos(Instant.ofEpochMilli(untilTime).atZone(ZoneId.systemDefault()).toLocalDateTime()),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.deleteBloqueiosAntigos", bizExc);
			// Business failures become 400 Bad Request carrying the service message; other runtime
			// exceptions are not caught here and propagate unchanged.
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Monitoring view of the mail queue; unlike the other endpoints it is mapped as a GET.
	 */
	@GetMapping(value= "/emails")
	@Operation(summary = "Lista os últimos e-mails pendentes de processamento/envio. Por default, lista os últimos 25 e-mails")
	public ResponseEntity<List<Email>> findEmails() {
		try {
			// Only status PENDENTE is given as a criterion, the other filters are passed as null,
			// and the result is capped at 25 rows, matching the operation summary.
			final List<Email> rows =
				coreService.findEmails(null, null,null, null, TipoStatusEmail.PENDENTE, 25, null);
			return new ResponseEntity<>(rows, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("bizExc.findEmails", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}
	
	/**
	 * Has no OpenAPI summary; returns the service's Boolean directly, mapping only
	 * BusinessException to 400.
	 */
	@PostMapping(value= "/correspondencias/prazos")
	public ResponseEntity<Boolean> updatePrazoCorrespondencias() {
		try {
			return new ResponseEntity<Boolean>(
				correspondenciaService.updatePrazoCorrespondencias(),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("bizExc.updatePrazoCorrespondencias", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}

	@PostMapping(value= "/mails")
	@Operation(summary = "Envia os emails pendentes ou em cache.")
	public ResponseEntity<Boolean> sendMails(HttpServletRequest request) {
		try {
			// The JWT is resolved to a user by the base class, and only that user's login is
			// handed to SenderMailHelper, so sending requires an authenticated caller.
			PublicUser usuario = getUsuarioByJWT(request);
			// This ResponseStatusException is not a BusinessException, so the catch below does not
			// intercept it and the client receives 401 rather than 400.
			if(usuario == null) 
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
			return new ResponseEntity<Boolean>(
				mailHelper.sendMails(usuario.getLogin()),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.sendMails", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}

	/**
	 * Answers the number of correspondences enriched, or -1 when a batch was already running.
	 */
	@PostMapping(value= "/correspondencias/ia")
	@Operation(summary = "Enriquece com IA (resumo/embedding) um lote de correspondências pendentes")
	public ResponseEntity<Integer> enriquecerCorrespondenciasIA() {
		// Always requests a batch of LOTE_ENRIQUECIMENTO_IA (50) and returns the service's Integer
		// as is, so callers must treat a negative value as a skipped run rather than as a count.
		try {
			return new ResponseEntity<Integer>(
				correspondenciaIAService.enriquecerLote(LOTE_ENRIQUECIMENTO_IA),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("bizExc.enriquecerCorrespondenciasIA", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	@PostMapping(value= "/kartado/pendencias")
	@Operation(summary = "Processa as pendências de integração com o Kartado")
	public ResponseEntity<Boolean> processarPendenciasKartado() {
		// processarPendencias returns nothing, so the TRUE body only signals that no
		// BusinessException escaped, not that any pending item existed or was processed.
		try {
			kartadoService.processarPendencias();
			return new ResponseEntity<Boolean>(Boolean.TRUE, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("bizExc.processarPendenciasKartado", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Returns the Boolean ObrigacaoService.updatePrazoObrigacao reports after recalculating
	 * obligation deadlines.
	 */
	@PostMapping(value= "/obrigacoes/prazos")
	@Operation(summary = "Calcula e Atualiza os prazos das obrigações")
	public ResponseEntity<Boolean> updatePrazoObrigacao() {
		try {
			return new ResponseEntity<Boolean>(
				obrigacaoService.updatePrazoObrigacao(),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.updatePrazoObrigacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}

	@PostMapping(value= "/mails/cached")
	@Operation(summary = "Reavalia emails com status == cache, e os coloca em fila novamente...")
	public ResponseEntity<Boolean> cleanupCachedMail() {
		try {
			return new ResponseEntity<Boolean>(
				coreService.cleanupCachedMail(),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.cleanupCachedMail", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}
	
	/**
	 * No age threshold is passed from here, so the session cutoff is decided entirely by
	 * CoreService.cleanupOpenSessions.
	 */
	@PostMapping(value= "/core/sessions")
	@Operation(summary = "Limpa as sessões ativas há mais de X minutos (Padrão: 30 minutos)")
	public ResponseEntity<Boolean> cleanupOpenSessions() {
		try {
			return new ResponseEntity<Boolean>(
				coreService.cleanupOpenSessions(),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.cleanupCachedMail", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}

	/**
	 * This and the following daily and monthly mail endpoints each call their helper's no-argument
	 * execute() and return its Boolean; they differ only in which helper runs.
	 */
	@PostMapping(value= "/mails/daily/corresp")
	@Operation(summary = "Gera os emails diários da correspondência...")
	public ResponseEntity<Boolean> generateDailyMailCorresp() {
		try {
			return new ResponseEntity<Boolean>(
				dailyCorrespHelper.execute(),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.generateDailyMailCorresp", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}

	@PostMapping(value= "/mails/daily/licencas")
	@Operation(summary = "Gera os emails diários das licenças...")
	public ResponseEntity<Boolean> generateDailyMailLicencas() {
		try {
			return new ResponseEntity<Boolean>(
					dailyLicencaHelper.execute(),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.generateDailyMailLicencas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}
	
	@PostMapping(value= "/mails/daily/obrigacoes")
	@Operation(summary = "Gera os e-mails diários das obrigações...")
	public ResponseEntity<Boolean> generateDailyMailObrigacoes() {
		try {
			return new ResponseEntity<Boolean>(
				dailyObrigaHelper.execute(),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.generateDailyMailObrigacoes", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}
	
	@PostMapping(value= "/mails/daily/usuarios/equipes/registros")
	@Operation(summary = "Gera os e-mails diários dos registros de novos usuários em equipes x contratos")
	public ResponseEntity<Boolean> generateDailyMailRegistroUsuariosEquipes() {
		try {
			return new ResponseEntity<Boolean>(
				dailyUserHelper.execute(),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.generateDailyMailRegistroUsuariosEquipes", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}
	
	/**
	 * The monthly run uses EmailObrigacaoHelper, not the daily obligation helper used by
	 * /mails/daily/obrigacoes.
	 */
	@PostMapping(value= "/mails/monthly/obrigacoes")
	@Operation(summary = "Gera os emails mensais das obrigações...")
	public ResponseEntity<Boolean> generateMonthlyMailObrigacoes() {
		try {
			return new ResponseEntity<Boolean>(
				mailObrigaHelper.execute(),
				HttpStatus.OK);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.generateMonthlyMailObrigacoes", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}
	
	/**
	 * Polls DocuSign for every company returned by findEmpresas(null, null) and concatenates each
	 * company's status output in list order with no separator; an empty company list yields an
	 * empty body with 200.
	 */
	@PostMapping(value="/docusign/status")
	@Operation(summary = "Chega o status dos envelopes...")
	public ResponseEntity<String> checkStatusEnvelopeDocusign() {
		try {
			StringBuilder outputTxt = new StringBuilder();
			List<Empresa> empresas = coreService.findEmpresas(null, null);
			for(Empresa emp : empresas) {
				// A fresh client is created for each company id, and that same id is passed to the
				// status check alongside it.
				ApiClient apiClient = docusignService.createClient(emp.getId());
				outputTxt.append(
						docusignService.checkEnvelopeStatus(apiClient, emp.getId())
					);				
			}
			return new ResponseEntity<String>(
				outputTxt.toString(),
				HttpStatus.OK);
			} catch (Exception bizExc) {
			LOG.error("BizExc.generateMonthlyMailObrigacoes", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}
	
	/**
	 * Same per-company loop as the status check, but checkDocumentAssigned takes the company id
	 * first and the client second, the reverse of checkEnvelopeStatus.
	 */
	@PostMapping(value="/docusign/docs")
	@Operation(summary = "Recupera os documentos assinados no docusign...")
	public ResponseEntity<String> getDocSignedDocusign() {
		try {
			StringBuilder outputTxt = new StringBuilder();
			List<Empresa> empresas = coreService.findEmpresas(null, null);
			for(Empresa emp : empresas) {
				ApiClient apiClient = docusignService.createClient(emp.getId());
				outputTxt.append(
						docusignService.checkDocumentAssigned(emp.getId(), apiClient)
					);				
			}
			return new ResponseEntity<String>(
				outputTxt.toString(),
				HttpStatus.OK);
			} catch (Exception bizExc) {
			LOG.error("BizExc.generateMonthlyMailObrigacoes", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());			
		}
	}
	
	
}
