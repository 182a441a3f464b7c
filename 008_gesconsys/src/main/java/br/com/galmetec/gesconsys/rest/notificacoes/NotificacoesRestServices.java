/*
 * Exposes notification queries, spreadsheet and PDF exports, TRO summaries, registration and
 * deletion over REST, each scoped to a company identified by the sigla in the path. Every handler
 * first turns the sigla into an Empresa through coreService and hands its numeric id to
 * NotificacaoService, which does the actual querying and saving. All handlers except the
 * notification spreadsheet export and the summary endpoint also resolve the caller from the JWT
 * and answer 401 when none is found. Failures reported by the services come back as 400 responses
 * carrying the exception message. File downloads are returned as raw byte arrays with no-cache
 * headers and an attachment disposition.
 */
package br.com.galmetec.gesconsys.rest.notificacoes;

import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.notificacao.ResumoGeralTroVO;
import br.com.galmetec.gesconsys.beans.notificacao.ResumoNotificacaoVO;
import br.com.galmetec.gesconsys.beans.notificacao.TipoAnexoNotificacao;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoPK;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoAnexo;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodovia;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.reports.notificacoes.ConsultaNotificacoesExcel;
import br.com.galmetec.gesconsys.reports.notificacoes.RelatorioTROPdf;
import br.com.galmetec.gesconsys.reports.notificacoes.TermoRegistroOcorrenciaExcel;
import br.com.galmetec.gesconsys.rest.BaseRestService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.DatabindException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;

import tools.jackson.databind.json.JsonMapper;

@RestController
@Tag(name = "notificacoes", description = "REST Services para notificações")
@RequestMapping(value = "/api/notificacoes")
public class NotificacoesRestServices extends BaseRestService {
	
	private static Logger logger = LoggerFactory.getLogger(NotificacoesRestServices.class);
	/**
	 * Parses the optional dataInicial and dataFinal query strings, so they must look like
	 * yyyy-MM-dd; any other shape makes LocalDate.parse throw DateTimeParseException.
	 * DateTimeFormatter is immutable and thread-safe, so one static instance can serve concurrent
	 * requests.
	 */
	private static DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private GedService gedService;
 
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private NotificacaoService notificacaoService;

	/**
	 * Used only by registrarNotificacao, to turn the JSON text sent in the "notificacao" form
	 * field into a Notificacao.
	 */
	@Autowired
	private JsonMapper jsonMapper;
	
	
	/**
	 * Lists a company's notifications, filtered by free text, date range, a single type and any
	 * number of road ids. Every exception raised inside the try ends up as a 400 carrying the
	 * caught exception's message. That includes the 400 thrown for an unknown company and a
	 * DateTimeParseException from a badly formatted date.
	 */
	@GetMapping(value="/{empresa}")
	@Operation(summary = "Consulta as notificações, de acordo com os filtros informados")
    public @ResponseBody ResponseEntity<List<Notificacao>> findNotificacoes(HttpServletRequest request, 
    		@PathVariable(name = "empresa") String empresa,
    		@RequestParam(name="search", required = false) String search,
    		@RequestParam(name="dataInicial", required = false) String dataInicial,
    		@RequestParam(name="dataFinal", required = false) String dataFinal,
    		@RequestParam(name="tipo", required = false) Integer tipo,
    		@RequestParam(name="rodovias", required = false) List<Integer> rodovias
    		) {
		
		// The caller is checked before the company lookup, so a request without a valid token gets
		// 401 even when the sigla is also unknown.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
				
		logger.debug("API search (empresa={},search={})...",empresa, search);
		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));

			// The service filters by a list of company ids, but this endpoint only ever passes the
			// one resolved from the path.
			List<Integer> empresasInt = new ArrayList<Integer>();
			empresasInt.add(emp.getId());
			
			// A missing date leaves its bound null, so the range can be open on either end.
			LocalDate datIniUtil = null;
			LocalDate datFimUtil = null;
			
			if(dataInicial != null) {
				datIniUtil = LocalDate.parse(dataInicial, NotificacoesRestServices.dataFmt);
			}
			
			if(dataFinal != null) {
				datFimUtil = LocalDate.parse(dataFinal, NotificacoesRestServices.dataFmt);
			}

			// A single tipo value is wrapped in a one-element list; with no tipo the list stays
			// null.
			List<Integer> tiposNotificacao = null;
			if (tipo != null) {
				tiposNotificacao = new ArrayList<>();
				tiposNotificacao.add(tipo);
			}
			
			// The service takes nineteen positional arguments, and only slots 1, 2, 3, 6, 7 and 17
			// are filled: companies, search text, types, the two dates and roads.
			// exportaNotificacao calls the same method, so a new filter has to go into the same
			// slot in both places.
			List<Notificacao> notificacoes = notificacaoService.findNotificacoes(empresasInt, search, tiposNotificacao, null, null, datIniUtil, datFimUtil, null, null,null, null, null,null, null, null, null, rodovias, null, null);
			
			 return  new ResponseEntity<List<Notificacao>>(notificacoes, HttpStatus.OK);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.search", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.search", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}		
	}	
	
	/**
	 * Exports the same query as findNotificacoes, without the type filter, as an .xlsx download.
	 * No JWT check is made here. The company lookup sits outside the try, so its 400 reaches the
	 * client unchanged, and only BusinessException is converted inside.
	 */
	@GetMapping("/{empresa}/exportacao")
	@Operation(summary = "Efetua o download das notificações em Excel")
	public ResponseEntity<byte[]> exportaNotificacao(HttpServletRequest request, 
    		@PathVariable(name="empresa") String empresa,
    		@RequestParam(name="search",required = false) String search,
    		@RequestParam(name="dataInicial", required = false) String dataInicial,
    		@RequestParam(name="dataFinal",required = false) String dataFinal,
    		@RequestParam(name="rodovias",required = false) List<Integer> rodovias) {
		
		logger.debug("Exportando excel, notificações (emp={})...",empresa);

		if ((empresa == null) || (empresa.isEmpty())) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		}
		
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		
		try {
			List<DicionarioPropertyVO> prefsCampos = new ArrayList<DicionarioPropertyVO>();
			prefsCampos.add(new DicionarioPropertyVO("Área", "area", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Responsável", "responsavel", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Subtipo", "subtipo", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Entidade", "entidade", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Setor", "setor", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Documento", "nroDocumento", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Assunto", "assunto", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Data", "data", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Prazo Ofício", "prazoOficio", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Data Final Protocolo", "datFinalProtocolo", "Dados", null));
			prefsCampos.add(new DicionarioPropertyVO("Nº Carta", "nroMinuta", "Dados", "A"));
			prefsCampos.add(new DicionarioPropertyVO("Data Resposta", "datResposta", "Resposta", "E"));
			prefsCampos.add(new DicionarioPropertyVO("Nº Protocolo", "nroProtocolo", "Resposta", "E"));
			prefsCampos.add(new DicionarioPropertyVO("Status Notificação", "notificacaoStatus", "Notificação", null));
			prefsCampos.add(new DicionarioPropertyVO("Grupo Notificação", "notificacaoGrupo", "Notificação", null));
			prefsCampos.add(new DicionarioPropertyVO("Nível Notificação", "notificacaoNivel", "Notificação", null));
			prefsCampos.add(new DicionarioPropertyVO("Valor Notificação", "valorNotificacao", "Notificação", null));
			
			List<Integer> empresasInt = new ArrayList<Integer>();
			empresasInt.add(emp.getId());
			
			LocalDate datIniUtil = null;
			LocalDate datFimUtil = null;
			
			if(dataInicial != null) {
				datIniUtil = LocalDate.parse(dataInicial, NotificacoesRestServices.dataFmt);
			}
			
			if(dataFinal != null) {
				datFimUtil = LocalDate.parse(dataFinal, NotificacoesRestServices.dataFmt);
			}
			
			
			// The third argument is null here, unlike in findNotificacoes, so the export is never
			// narrowed by notification type.
			List<Notificacao> notificacoes = notificacaoService.findNotificacoes(empresasInt, search, null, null, null, datIniUtil, datFimUtil, null, null,null, null, null,null, null, null, null, rodovias, null, null);
			
			// A null result from the spreadsheet builder is treated as a failed report and
			// answered with 400 instead of an empty file.
			byte[] bytes = new ConsultaNotificacoesExcel().executeXLS(notificacoes);
			if (bytes == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Relatório não foi gerado corretamente.");
			
			// The size is logged in whole kilobytes by integer division: for example, 5000 bytes
			// logs as 4.
			logger.debug("Bytes.length gerados==> {}",(bytes.length > 0 ? bytes.length/1024 : 0));
			
			HttpHeaders headers = new HttpHeaders();
			headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
			headers.add("Pragma", "no-cache");
			headers.add("Expires", "0");			
			headers.add("Content-Disposition", "attachment; filename=\"notificacoes.xlsx\"");
		    headers.add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");			
		    
		    return new ResponseEntity<byte[]>(bytes, headers, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
	}	
	
	/**
	 * Returns the category and stretch summary for one company, optionally narrowed by search
	 * text, one or more years (repeat the ano parameter), a month and an area. The type list is
	 * always passed as null. Unlike the other read endpoints, no user token is checked.
	 */
	@GetMapping(value="/{empresa}/resumo")
	@Operation(summary = "Retorna o resumo de Categorias e Trechos, de acordo com os filtros definidos")
    public @ResponseBody ResponseEntity<ResumoNotificacaoVO> findResumo(HttpServletRequest request, 
    		@PathVariable(name = "empresa") String empresa,
    		@RequestParam(name="search", required = false) String search,
    		@RequestParam(name="ano", required = false) List<Integer> anos,
    		@RequestParam(name="mes", required = false) Integer mes,
    		@RequestParam(name="area", required = false) String area
		) {
				
		logger.debug("API search (empresa={}, anos={}, mes={}, area={})...",empresa, anos, mes, area);
		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));

			List<Integer> empresasInt = new ArrayList<Integer>();
			empresasInt.add(emp.getId());
			
			List<Integer> tiposNotificacao = null;
			
			ResumoNotificacaoVO notifCache = notificacaoService.findResumoNotificacoes(empresasInt, search, tiposNotificacao, anos, mes, area);
			
			 return  new ResponseEntity<ResumoNotificacaoVO>(notifCache, HttpStatus.OK);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.search", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.search", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}		
	}
	
	/**
	 * Builds the report for one notification as XLS (the default) or PDF, chosen by the optional
	 * formato request parameter. The comparison ignores case, so "PDF" and "pdf" both select the
	 * PDF builder. Any other value leaves bytes null and ends in the 400 below.
	 */
	@GetMapping("/{empresa}/{idNotificacao}/RTRO")
	@Operation(summary = "Efetua o download da TRO de notificações")
	public ResponseEntity<byte[]> exportaTRO(HttpServletRequest request, 
    		@PathVariable(name="empresa") String empresa,
    		@PathVariable(name="idNotificacao") Integer idNotificacao) throws IOException {
		
		logger.debug("Exportando excel, TRO notificações (emp={})...",empresa);

		if ((empresa == null) || (empresa.isEmpty())) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		}

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		
		try {
			String formato = "XLS";
			if (request.getParameter("formato") != null) {
				formato = request.getParameter("formato");
			}
			
			// The notification is loaded with the caller's login, so the service sees who is
			// asking.
			Notificacao notificacao = notificacaoService.getNotificacaoById(emp.getId(), idNotificacao, usuario.getLogin());
			if (notificacao == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("TRO '%d' não encontrada.",idNotificacao));
					
			// Roads, action plans and attachments are all looked up by the key of the loaded
			// notification, not by the raw path values.
			List<NotificacaoRodovia> rodoviasNotificacao = notificacaoService.findNotificacoesRodovia(notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao());
			List<NotificacaoPlanoAcao> planosAcao = notificacaoService.findPlanosAcao(notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao());
			// Every attachment of the notification goes to the report builders; no filtering by
			// attachment type is done here, unlike getNotificacaoById.
			List<NotificacaoAnexo> imagens = notificacaoService.findAnexos(notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao());
			
			byte[] bytes = null;
			
			if (formato.equalsIgnoreCase("xls")) {
				bytes = new TermoRegistroOcorrenciaExcel(coreService, cadastroService, gedService).executeXLS(rodoviasNotificacao, notificacao, planosAcao, imagens);
			} else if (formato.equalsIgnoreCase("pdf")) {
				bytes = new RelatorioTROPdf(coreService, cadastroService, gedService).executePDF(rodoviasNotificacao, notificacao,planosAcao, imagens, null);				
			}

			if (bytes == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Relatório não foi gerado corretamente.");
			
			logger.debug("Bytes.length gerados==> {}",(bytes.length > 0 ? bytes.length/1024 : 0));
			
			HttpHeaders headers = new HttpHeaders();
			headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
			headers.add("Pragma", "no-cache");
			headers.add("Expires", "0");			
			// The else branch is only reached for "pdf", because any other format already failed
			// at the null check above.
			if (formato.equalsIgnoreCase("xls")) {
				headers.add("Content-Disposition", "attachment; filename=\"rTro.xlsx\"");
			    headers.add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");	
			} else {
				headers.add("Content-Disposition", "attachment; filename=\"rTro.pdf\"");
			    headers.add("Content-Type", "application/pdf");				
			}
		    
		    return new ResponseEntity<byte[]>(bytes, headers, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
	}	
	
	/**
	 * Returns the TRO summaries for a company and user, grouped into a map keyed by stretch group.
	 * The optional anoTro and mesTro parameters are read straight from the request.
	 * Integer.valueOf throws NumberFormatException on a non-numeric value, and the catch here does
	 * not handle that.
	 */
	@GetMapping(value="/{empresa}/TROS/recebidos")
	@Operation(summary = "Retorna a lista de TROS recebidos")
    public ResponseEntity<Map<String, List<ResumoGeralTroVO>>> findTrosRecebidos(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) {
		
		logger.debug("executando Search...");	
		
		if ((empresa == null) || (empresa.isEmpty())) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		}		
		
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		try {
			Integer anoTro = null;
			Integer mesTro = null;
			
			if (request.getParameter("anoTro") != null) {
				anoTro = Integer.valueOf(request.getParameter("anoTro").toString());
			}
			
			if (request.getParameter("mesTro") != null) {
				mesTro = Integer.valueOf(request.getParameter("mesTro").toString());
			}			
			
			// A single year is wrapped in a list because the service takes a list of years; with
			// no year the list stays null.
			List<Integer> anosTro = null;
			if (anoTro != null) {
				anosTro = new ArrayList<>();
				anosTro.add(anoTro);
			}
			
			List<ResumoGeralTroVO> rows = notificacaoService.findResumosTro(emp.getId(), anosTro, mesTro, usuario.getId());
			
			// The grouping expects rows to arrive contiguous by grupoTrecho, since a new list is
			// started each time the value changes from the previous row. Rows A, A, B give {A: 2
			// rows, B: 1 row}. Rows A, B, A would put a fresh list under A at the third row,
			// replacing the first one. A row with a null group joins the current group, and
			// null-group rows before the first named group are dropped. The map is a HashMap, so
			// key order in the JSON is not fixed.
			HashMap<String, List<ResumoGeralTroVO>> resumoTroVO = new HashMap<String, List<ResumoGeralTroVO>>();
			
			ArrayList<Object> gruposTrecho = new ArrayList<>();
			
			String grupoTrecho = null;
			
			for (ResumoGeralTroVO row : rows) {
				if ((row.getGrupoTrecho() != null) && (!row.getGrupoTrecho().equals(grupoTrecho))) {
					grupoTrecho = row.getGrupoTrecho();
					gruposTrecho.add(grupoTrecho);
					resumoTroVO.put(grupoTrecho, new ArrayList<>());
				}
				
				if (grupoTrecho != null) {
					resumoTroVO.get(grupoTrecho).add(row);
				}
			}
			
			return new ResponseEntity<Map<String, List<ResumoGeralTroVO>>>(resumoTroVO, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} 		
	}	
	
	/**
	 * Returns the per-kilometre TRO totals for a company and user, optionally limited to a km
	 * range and to categories. The result is grouped by stretch group in the same way, and under
	 * the same ordering assumption, as findTrosRecebidos.
	 */
	@GetMapping(value="/{empresa}/TROS/totalizadorKm")
	@Operation(summary = "Retorna a lista de km total TROS")
    public ResponseEntity<Map<String, List<ResumoGeralTroVO>>> findTrosTotais(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) {
		
		logger.debug("executando Search...");	
		
		if ((empresa == null) || (empresa.isEmpty())) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		}		
		
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		try {
			List<Integer> categorias = null;
			Integer kmIni = null;
			Integer kmFim = null;
			String[] listCategorias = null;
			
			// getParameterValues returns every value of a repeated parameter. For example,
			// categorias=3&categorias=7 becomes the list [3, 7]. Each value must be numeric, or
			// Integer.valueOf throws.
			if (request.getParameterValues("categorias") != null) {
				listCategorias = request.getParameterValues("categorias");
			}
			
			if (listCategorias != null) {
				categorias = new ArrayList<>();
				for (String itemCat : listCategorias) {
					categorias.add(Integer.valueOf(itemCat));
				}
			}
			
			if (request.getParameter("kmIni") != null) {
				kmIni = Integer.valueOf(request.getParameter("kmIni").toString());
			}			
			
			if (request.getParameter("kmFim") != null) {
				kmFim = Integer.valueOf(request.getParameter("kmFim").toString());
			}			
			
			
			// kmIni and kmFim stay null when absent, so either end of the range can be left open.
			List<ResumoGeralTroVO> rows = notificacaoService.findRelatorioTotalizadorKm(emp.getId(), kmIni, kmFim, usuario.getId(), categorias);
			
			HashMap<String, List<ResumoGeralTroVO>> resumoTroVO = new HashMap<String, List<ResumoGeralTroVO>>();
			
			ArrayList<Object> gruposTrecho = new ArrayList<>();
			
			String grupoTrecho = null;
			
			for (ResumoGeralTroVO row : rows) {
				if ((row.getGrupoTrecho() != null) && (!row.getGrupoTrecho().equals(grupoTrecho))) {
					grupoTrecho = row.getGrupoTrecho();
					gruposTrecho.add(grupoTrecho);
					resumoTroVO.put(grupoTrecho, new ArrayList<>());
				}
				
				if (grupoTrecho != null) {
					resumoTroVO.get(grupoTrecho).add(row);
				}
			}
			
			return new ResponseEntity<Map<String, List<ResumoGeralTroVO>>>(resumoTroVO, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} 		
	}		
	
	/**
	 * Returns one notification with its roads and attachments filled in. Any exception raised in
	 * the try, including the not-found 400s, comes out as a 400 with the caught exception's
	 * message.
	 */
	@GetMapping(value="/{empresa}/{idNotificacao}")
	@Operation(summary = "Retorna dados da notificação, de acordo com a Empresa e ID da notificação")
    public @ResponseBody ResponseEntity<Notificacao> getNotificacaoById(HttpServletRequest request, 
    		@PathVariable(name = "empresa") String empresa,
    		@PathVariable(name = "idNotificacao") Integer idNotificacao
    		) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		logger.debug("{} - API getNotificacaoById... {}, {}", usuario.getLogin(), empresa, idNotificacao);
		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			Notificacao notificacao = notificacaoService.getNotificacaoById(emp.getId(), idNotificacao, usuario.getLogin());
			if (notificacao == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Notificação não encontrada.");
			
			
			// Each read by a user flagged as poderConcedente records an "Acesso Agência" history
			// entry, so this GET can write data.
			if ((usuario.getPoderConcedente() != null) && (usuario.getPoderConcedente().equals(true))) {
				notificacaoService.criarHistorico(emp.getId(), idNotificacao, "Acesso Agência", null, usuario.getId());
			}
			
			// Each road's back-reference to its notification is cleared before the list is
			// attached, so the serialized response does not repeat the notification inside every
			// road entry.
			List<NotificacaoRodovia> rodovias = notificacaoService.findNotificacoesRodovia(emp.getId(), idNotificacao);
			if (rodovias != null) {
				for (NotificacaoRodovia rdv : rodovias) {
					rdv.setNotificacao(null);
				}
			}
			
			notificacao.setRodovias(rodovias);
			
			// Only attachments whose type equals TIPO_ANEXO_NORMAL are kept, and they are appended
			// to whatever list the notification already holds. Sorting happens only when the
			// service returned a list.
			List<NotificacaoAnexo> anexos = notificacaoService.findAnexos(emp.getId(), idNotificacao);
			if (anexos != null) {
				if (notificacao.getAnexos() == null) {
					notificacao.setAnexos(new ArrayList<NotificacaoAnexo>());
				}
				for (NotificacaoAnexo anx : anexos) {
					if ((anx.getTipoAnexo() != null) && (anx.getTipoAnexo().equals(TipoAnexoNotificacao.TIPO_ANEXO_NORMAL.getCode()))) {
						notificacao.getAnexos().add(anx);
					}
				}
				
				// Orders attachments by description and then by name. A field is compared only
				// when both sides have it, so two attachments missing both fields compare as
				// equal.
				Comparator<NotificacaoAnexo> anexosComparator = new Comparator<NotificacaoAnexo>() {

					@Override
					public int compare(NotificacaoAnexo e1, NotificacaoAnexo e2) {
						int cmp = 0;
						
						Anexo anx1 = e1.getAnexo();
						Anexo anx2 = e2.getAnexo();
						
						if ((cmp == 0) && (anx1.getDescricao() != null) && (anx2.getDescricao() != null)) {
							cmp = anx1.getDescricao().compareTo(anx2.getDescricao());
						}
						if ((cmp == 0) && (anx1.getNome() != null) && (anx2.getNome() != null)) {
							cmp = anx1.getNome().compareTo(anx2.getNome());
						}
						return cmp;
					}
				};
				
				// Collections.sort is stable, so attachments that compare equal keep the order in
				// which they were added.
				Collections.sort(notificacao.getAnexos(), anexosComparator);
			}
			
			
			 return  new ResponseEntity<Notificacao>(notificacao, HttpStatus.OK);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getNotificacaoById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.getNotificacaoById", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
		
	}
	
	/**
	 * Saves a notification sent as JSON in the "notificacao" multipart field and attaches at most
	 * one uploaded file. The optional sessionId parameter and the caller's external IP are passed
	 * to the save. The notification is saved before any file is looked at, so an error in
	 * attachment handling is raised after saveNotificacao has already returned.
	 */
	@PostMapping( value = "/{empresa}/registrar", consumes = { "multipart/form-data" })
	@Operation(summary = "Salva a notificação, de acordo com a Empresa e ID da notificação + Payload")
	public @ResponseBody ResponseEntity<NotificacaoPK> registrarNotificacao(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		logger.debug("API registrarNotificacao...{}", empresa);
				
		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			
			String sessionId = request.getParameter("sessionId");
			
			Map<String, String[]> formData = request.getParameterMap();
			// Only the first value of the "notificacao" form field is parsed.
			Notificacao notificacao = jsonMapper.readValue(formData.get("notificacao")[0], Notificacao.class)	;
			
			// A payload with no id gets an empty key object, so the service always receives a
			// non-null NotificacaoPK.
			if (notificacao.getId() == null) {
				notificacao.setId(new NotificacaoPK());
			}
			
			// The returned key carries the notification id that the attachment below is linked to,
			// and it is also the response body.
			NotificacaoPK notPK = notificacaoService.saveNotificacao(notificacao, usuario.getId(), getIpExterno(request), sessionId);
			
			MultipartFile fileMap = null;
			
			// Uses the first non-empty file list found in the multipart request
			StandardMultipartHttpServletRequest multipartReq = (StandardMultipartHttpServletRequest) request;
			MultiValueMap<String, MultipartFile> filesMap = multipartReq.getMultiFileMap();
			if (filesMap != null) {
				List<MultipartFile> filesList;
				for (String keySet : filesMap.keySet()) {
					filesList = filesMap.get(keySet);
					if (filesList != null && filesList.size() > 0) {
						fileMap = filesList.get(0);
						break;
					}
				}
			}			
			
			if (fileMap != null) {
				NotificacaoAnexo anexo = new NotificacaoAnexo();
				anexo.getId().setIdEmpresa(emp.getId());
				anexo.getId().setIdNotificacao(notPK.getIdNotificacao());
				anexo.setDatHorCadastro(LocalDateTime.now());
				anexo.setIdUsuarioIns(usuario.getId());
			
				String nomeAnexo = fileMap.getOriginalFilename();
				// Names longer than 80 characters keep their last 80, so the extension survives. A
				// 100-character name becomes substring(20, 100).
				if (nomeAnexo.length() > 80) {
					nomeAnexo = nomeAnexo.substring(nomeAnexo.length()-80, nomeAnexo.length());
				}

				// getInputStream can throw IOException, which the last catch turns into a 400.
				UploadedFileInfo fileInfo = new UploadedFileInfo(nomeAnexo,
						fileMap.getContentType(),
						fileMap.getSize(),
						fileMap.getInputStream());					

				// The upload is registered first, using the area from the parsed payload, and only
				// then is the attachment record saved against the notification.
				notificacaoService.registraUploadAnexo(anexo, fileInfo, notificacao.getIdArea(), usuario.getId());
				notificacaoService.saveAnexo(anexo, notificacao, usuario.getId());
			}
			
			return new ResponseEntity<NotificacaoPK>(notPK, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.registrarNotificacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch(DatabindException jsmExc) {
			logger.error("JsmExc.registrarNotificacao", jsmExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, jsmExc.getMessage());
		} catch (JacksonException jspExc) {
			logger.error("JspExc.registrarNotificacao", jspExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, jspExc.getMessage());
		} catch (IOException ioExc) {
			logger.error("IoExc.registrarNotificacao", ioExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
		}
	}
	
	
	/**
	 * Deletes a notification of the company named in the path and answers true. BusinessException
	 * is declared, but the one thrown by the service is caught and answered as 400.
	 */
	@DeleteMapping(value="/{empresa}/{idNotificacao}/notificacoes")
	@Operation(summary = "Deleta a referência de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteNotificacao(
			@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "idNotificacao") Integer idNotificacao,
			HttpServletRequest request
			) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		try {
			logger.debug("deleteNotificacao({}, {})",empresa, idNotificacao);
			
			// An unknown sigla gives 400 before any delete is attempted.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));			
			
			notificacaoService.deleteNotificacao(emp.getId(), idNotificacao);
			
			 return  new ResponseEntity<Boolean>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteNotificacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
}
