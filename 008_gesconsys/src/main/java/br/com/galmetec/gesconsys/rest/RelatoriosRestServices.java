/*
 * Serves report data for one company, named by its sigla in the URL, to authenticated callers
 * under /api/relatorios. Each endpoint follows the same pattern. It resolves the caller from the
 * request token and answers 401 when there is none. It then looks up the company and asks a domain
 * service for rows, reshaping them into KeyValue lists or report VOs. BusinessException and other
 * exceptions raised inside the try blocks are logged and rethrown as 400 responses. The pendências
 * report does the most work, pivoting "area::status" counters into a status-by-area matrix, and
 * the Excel export streams generated bytes as a download.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaMobileVO;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoGeralCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.pleito.PleitoResumoVO;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralPleitoVO;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.RelatorioObrigacoesVO;
import br.com.galmetec.gesconsys.beans.shared.RelatorioPendenciasVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.actions.correspondencia.RelatorioTerceirosExcel;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring REST controller whose handlers all return ResponseEntity bodies; getUsuarioByJWT comes
 * from BaseRestService, since it is called unqualified here.
 */
@RestController
@Tag(name = "relatorios", description = "REST Services para relatórios")
@RequestMapping("/api/relatorios")
public class RelatoriosRestServices extends BaseRestService {

	private static Logger logger = LoggerFactory.getLogger(RelatoriosRestServices.class);

    /**
     * Services are field-injected by Spring and only read by the handlers, so the controller keeps
     * no per-request state in fields.
     */
    @Autowired
    private CoreService coreService;

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private SegurancaService segurancaService;


	
	/**
	 * Retorna os tipos de análise de pleitos (gráficos/totais) de acordo com a empresa selecionada.
	 * @param empresa
	 * @param tipo (1=Baseado no Reequilíbrio em..., 
	 * 			    2=Baseado em cada Status, 
	 * 			    3=Baseado no Indicador (Aprovado/Reprovado), 
	 * 			    4=Baseado no Reequilíbrio aprovada em...)
	 * @return List<KeyValue>
	 */
	@GetMapping(value = "/analise/{empresa}/{tipo}")
	@Operation(summary = "Retorna os tipos de relatórios de análise reequilibrio")
    @ResponseBody
    public ResponseEntity<List<KeyValue>> findAnalisePleitos(@PathVariable("empresa")  String empresa, @PathVariable("tipo") Integer tipo, HttpServletRequest request){
		// Authentication happens before any lookup; a null user ends the request with 401 and no
		// service is touched.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		
		logger.debug("API findAnalisePleitos({}, {})...",empresa, tipo);
		try {
			// The sigla is turned into a company id inside the try, so a null result would fail at
			// getId and be mapped by the generic catch to a 400.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			List<Integer> selectedEmp = new ArrayList<>();
			selectedEmp.add(emp.getId());
			
			// The service receives a one-element id list, the raw tipo and a null third argument;
			// the tipo value is forwarded unchecked.
			List <PleitoResumoVO> pleitos = pleitoService.findAnalisePleitos(selectedEmp, tipo, null);
			List<KeyValue> analise = new ArrayList<>();
			
			// The tipo decides which two fields of each summary row become key and value. For
			// example, with tipo 2 a row with status "Em análise" and quantity 3 becomes
			// KeyValue("Em análise", 3). Any tipo other than 1–4 adds nothing, so the response is
			// an empty list with 200.
			for (PleitoResumoVO plt: pleitos){
				if (tipo.equals(1)){	//	1=Baseado no Reequilíbrio em...,
					analise.add(new KeyValue(plt.getDescricao(),		plt.getValPleitoBaseAnterior()));
				}
				if (tipo.equals(2)){	//	2=Baseado em cada Status, 
					analise.add(new KeyValue(plt.getStatusPleito(),		plt.getQtdPleitos()));
				}
				if (tipo.equals(3)){	//	3=Baseado no Indicador (Aprovado/Reprovado), 
					analise.add(new KeyValue(plt.getTipoDesequilibrio(),	plt.getQtdPleitos()));	// Esse aqui é apenas um ajuste para contemplar
																				// da forma que o componente KeyValue exige.
				}
				if (tipo.equals(4)){	//	4=Baseado no Reequilíbrio aprovada em...)
					analise.add(new KeyValue(plt.getTipoDesequilibrio(),		plt.getValAprovadoBaseAnterior()));	// É só para se adequar ao objeto KeyValue
				}
			}
			// Rows keep the order in which the service returned them.
			return new ResponseEntity<>(analise, HttpStatus.OK);
		} catch (BusinessException bizExc){
			logger.error("BizExc.findAnalisePleitos", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}  catch (Exception exc){
			logger.error("Exception.findAnalisePleitos", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());	
		} 
	}

	@GetMapping(value = "/pendencias/{empresa}")
	@Operation(summary = "Retorna as pendências de correspondências por empresa")
	@ResponseBody
	public ResponseEntity<RelatorioPendenciasVO> findPendenciasCorrespondencias(@PathVariable("empresa")  String empresa, 
																				HttpServletRequest request){
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		// This lookup sits before the try, so a failure here is not converted to 400 by the
		// catches below.
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		List<Integer> emps = new ArrayList<>();
		emps.add(emp.getId());
		List<String> areasColumns = new ArrayList<>();
		List<CorrespondenciaResponsavel> responsaveis = new ArrayList<>();
		List<CorrespondenciaPK> correspKey = new ArrayList<>();
		// Ordered counters keyed "SIGLA::status" for area cells and "TOT_AREA::status" for the
		// status totals column; LinkedHashMap keeps first-seen order, which later becomes row and
		// column order.
		Map<String, Integer> countCorresp = new LinkedHashMap<>();
		ArrayList<KeyValue> totaisAreas = new ArrayList<>();
		// Per-area totals keyed "SIGLA::Total", kept apart so the grand total can be summed from
		// them alone.
		Map<String, Integer> totalCorresp = new LinkedHashMap<>();
		List<Correspondencia> correspondencias = new ArrayList<>();
		try{
			// Only correspondences with status ANDAMENTO are requested; every other filter
			// argument is left null.
			List<Integer> status = new ArrayList<>();
			status.add(TipoStatusCorrespondencia.ANDAMENTO.getCode());
			correspondencias = correspondenciaService.findCorrespondencias(emps, null, null, 
																			null, null, null, 
																		   	status, null, null,
																			null, null, null, null, 
																			null, null, null, null, false, 
																			null, null, null, null, null);	// somente andamento
			areasColumns = new ArrayList<>();
			
			// Three counters grow per correspondence. For example, two in area JUR and one in FIN,
			// all with status description "Pendente", give JUR::Pendente=2, FIN::Pendente=1,
			// TOT_AREA::Pendente=3, JUR::Total=2 and FIN::Total=1.
			for (Correspondencia correspArea : correspondencias){
				// The id is recorded before the area check, so correspondences without an area
				// still mark their responsáveis as in progress, though those are later skipped for
				// lacking an area.
				correspKey.add(correspArea.getId());
				if (correspArea.getArea()!= null && correspArea.getArea().getSigla() != null){
					// Columns are distinct area siglas in the order first met.
					if (!areasColumns.contains(correspArea.getArea().getSigla()))
						areasColumns.add(correspArea.getArea().getSigla());
					// Contar pela área + status
					StringBuilder keyStatArea = new StringBuilder();
					keyStatArea.append(correspArea.getArea().getSigla()).append("::");
					keyStatArea.append(correspArea.getStatusAprovacaoDesc());
					Integer count = countCorresp.get (keyStatArea.toString()); 
					if (count == null)
						count = 0;
					
					Integer previousCount = count;
					count = count + 1;
					countCorresp.put(keyStatArea.toString(), count);
					
					// Contar totais pelo status para exibir por último
					keyStatArea = new StringBuilder();
					keyStatArea.append("TOT_AREA").append("::");
					keyStatArea.append(correspArea.getStatusAprovacaoDesc());
					count = countCorresp.get (keyStatArea.toString());
					if (count == null)
						count = 0;
					
					Integer previousTotalCount = count;
					count = count + 1;
					countCorresp.put(keyStatArea.toString(), count);

					
					// Contar totais por área
					keyStatArea = new StringBuilder();
					keyStatArea.append(correspArea.getArea().getSigla()).append("::");
					keyStatArea.append("Total");
					
					count = totalCorresp.get (keyStatArea.toString()); 
					if (count == null)
						count = 0;
					Integer previousSiglaTotal = count;
					count = count + 1;
					totalCorresp.put(keyStatArea.toString(), count);
				}
			}
			
			// All responsáveis of the company are fetched unfiltered; the in-progress restriction
			// is applied in the loop by matching against the ids collected above.
			responsaveis = correspondenciaService.findResponsaveisByCorrespondencia(List.of(emp.getId()), null, null);
			Map<String, Integer> mapRespo = new LinkedHashMap<>();
			for (CorrespondenciaResponsavel resp : responsaveis){
				// The match uses CorrespondenciaPK equality through List.contains, a linear scan
				// per responsável.
				if (! correspKey.contains(resp.getCorrespondencia().getId()) || resp.getCorrespondencia().getArea() == null)
					continue; // considera apenas responsáveis das correspondências em andamento
				
				// Each responsável adds its own status-like row, "Aguardando aprovação - <name>",
				// counted per area and in the TOT_AREA column, in a separate map so these rows
				// come after the plain status rows.
				StringBuilder keyResp = new StringBuilder();
				keyResp.append(resp.getCorrespondencia().getArea().getSigla()).append("::");
				keyResp.append("Aguardando aprovação - ");
				keyResp.append(resp.getResponsavel().getNome());
				
				Integer countResp = mapRespo.get (keyResp.toString()); 
				if (countResp == null)
					countResp = 0;
				countResp = countResp + 1;
				mapRespo.put(keyResp.toString(), countResp);
				
				// Contar totais pelo status para exibir por útlimo
				keyResp = new StringBuilder();
				keyResp.append("TOT_AREA").append("::");
				keyResp.append("Aguardando aprovação - ");
				keyResp.append(resp.getResponsavel().getNome());
				countResp = mapRespo.get (keyResp.toString());
				if (countResp == null)
					countResp = 0;
				
				countResp = countResp + 1;
				mapRespo.put(keyResp.toString(), countResp);
				
				// contar totais por área
				keyResp = new StringBuilder();
				keyResp.append(resp.getCorrespondencia().getArea().getSigla()).append("::");
				keyResp.append("Total");
				
				// The area total is read and written back unchanged, which creates the key with 0
				// if absent without counting the same correspondence a second time.
				countResp = totalCorresp.get(keyResp.toString()); 
				if (countResp == null)
					countResp = 0;
				// Não somar para não duplicar o total.
				totalCorresp.put(keyResp.toString(), countResp);
			}
			
			// Merging after the status counters keeps responsável rows below the status rows in
			// iteration order.
			countCorresp.putAll(mapRespo);
			logger.debug("Total.Corresp={}", totalCorresp);
			// Colocar os totais gerais
			if (totalCorresp != null){
				// The grand total is the sum of the per-area totals; in the JUR/FIN example 2 + 1
				// gives TOT_AREA::Total = 3, added last so it ends the Total row.
				Integer countTotal = 0;
				for (String keyTotal : totalCorresp.keySet()){
					if (totalCorresp.get(keyTotal) != null)
						countTotal = countTotal + totalCorresp.get(keyTotal);
				}
				totalCorresp.put("TOT_AREA::"+"Total", countTotal);
			}
			// Adding the totals makes "Total" the final row of the pivot, with one cell per area
			// plus the TOT_AREA cell.
			countCorresp.putAll(totalCorresp);
			
			// Pivots the flat counters. Each key splits into area and status; the status names a
			// row and the area names a cell inside it. The JUR/FIN example yields row "Pendente"
			// with cells JUR:2, FIN:1, TOT_AREA:3. Keys that do not split into exactly two parts,
			// such as a name containing "::", are skipped.
			for (String keyMap : countCorresp.keySet()){
				String keys[] = keyMap.split("::");
				if (keys != null && keys.length == 2){
					Integer countMap = countCorresp.get(keyMap);
					String siglaArea = keys[0];
					String statusDesc = keys[1];
					Boolean found = false;
					for (KeyValue statusAreas : totaisAreas){
						if (statusAreas.getKey().equals(statusDesc)){
							// The raw value is the list stored when the row was created below,
							// hence the unchecked cast.
							List<KeyValue> areasRow = (List<KeyValue>) statusAreas.getRawValue();
							for (KeyValue item : areasRow){
								if (item.getKey().equals(siglaArea)){
									Integer countArea = (Integer)item.getRawValue();
									if (countArea != null){
										Integer previousCountArea = countArea;
										countArea = countArea + 1;
									}
								}
							}
							// The found flag limits the append to the first row whose key matches
							// the status.
							if (!found)
								areasRow.add(new KeyValue(siglaArea, countMap));
							found = true;
						}
					}
					// A status not yet seen opens a new row holding its first cell.
					if (!found){
						KeyValue keyVal = new KeyValue();
						keyVal.setKey(statusDesc);
						List<KeyValue> areasRow = new ArrayList<>();
						areasRow.add(new KeyValue(siglaArea, countMap));
						keyVal.setValue(areasRow);
						totaisAreas.add(keyVal);
					}
				}
			}
			// The VO gets the column list, an empty totalStatus list filled just below, and the
			// pivoted rows.
			RelatorioPendenciasVO pendencias = new RelatorioPendenciasVO(areasColumns, new ArrayList<>(), totaisAreas);
			// totalStatus lists every area total followed by the grand total, in insertion order.
			for (String count : totalCorresp.keySet()){
				pendencias.getTotalStatus().add(new KeyValue(count, totalCorresp.get(count)));
			}
			pendencias.setTotais(totaisAreas);
			return new ResponseEntity<>(pendencias, HttpStatus.OK);
		} catch (BusinessException bizExc){
			logger.error("BizExc.findPendencias", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}  catch (Exception exc){
			logger.error("Exception.findPendencias", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	@GetMapping(value = "/resumo/{empresa}/{ano}")
	@Operation(summary = "Retorna o resumo de correspondências por empresa")
    @ResponseBody
    public ResponseEntity<ResumoGeralCorrespondenciaVO> findResumoCorrespondencia(@PathVariable("empresa") String empresa, @PathVariable("ano") Integer ano, HttpServletRequest request){
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		// The token's user is reloaded by login so that the stored record's id is what the service
		// receives; a login with no record is refused with 401.
		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,"Usuário não encontrado para o Login informado.");
		}
		try {
			ResumoGeralCorrespondenciaVO resumo = new ResumoGeralCorrespondenciaVO();
			// The year and company sigla are passed straight through; the summary VO is built
			// entirely by the service.
			resumo = correspondenciaService.findResumoCorrespondencias(usr.getId(), ano, null,
																	   empresa, null, null, 
																	   null, null, null, null,
																	   true);
			return new ResponseEntity<>(resumo, HttpStatus.OK);
		} catch (BusinessException bizExc){
			logger.error("BizExc.findResumo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}  catch (Exception exc){
			logger.error("Exception.findResumo", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());	
		}
	}

	@GetMapping(value = "/obrigacoes/{empresa}")
	@Operation(summary = "Retorna o resumo das obrigações por empresa")
	@ResponseBody
	public ResponseEntity<List<RelatorioObrigacoesVO>> findRelatorioObrigacoes(@PathVariable("empresa") String empresa, HttpServletRequest request){
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			List<Integer> selectedEmp = new ArrayList<>();
			selectedEmp.add(emp.getId());

			List<RelatorioObrigacoesVO> resumo = new ArrayList<>();
			// Fetches the company's obrigação entries, with only the company list and the two
			// trailing flags set.
			List<ObrigacaoLancamento> obrigacoesCache = obrigacaoService.findLancamentosByFiltro(selectedEmp, null, null, null,
																									null,null,null,null,null,
																									null,null,null,false,
																									true );
			// Both counts start at zero and are replaced through the setters at the end, after the
			// loop has run.
			int countPendentes = 0;
			int countEncerrados = 0;
			int countArea = 0;
			RelatorioObrigacoesVO rel = new RelatorioObrigacoesVO(countEncerrados, countEncerrados, new  ArrayList<KeyValue>(), new ArrayList<KeyValue>());
			LinkedHashMap<String, Integer> mapPendente = new LinkedHashMap<>();
			LinkedHashMap<String, Integer> mapEncerrado = new LinkedHashMap<>();
			for (ObrigacaoLancamento lcto : obrigacoesCache){
				EmpresaArea area = lcto.getObrigacao().getArea();
				// PENDENTE and INTEGRADO entries count as pending, PROTOCOLADO and ENCERRADO as
				// closed; entries with any other status are counted in neither group.
				if (lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()) || lcto.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode())){
					countPendentes++;
					// Every pending entry adds to the overall count, but only entries with an area
					// add to a per-area count, so the area values can sum to less than
					// countPendentes.
					if (area != null){
						// The first entry of an area stores 1 and each later one stores the
						// previous value plus one; for example, three pending JUR entries leave
						// JUR=3.
						Integer count = mapPendente.get(area.getSigla());
						if (count == null)
							count = 1;
						else {
							Integer previousCount = count;
							count = count + 1;
						}
						countArea = count;
						mapPendente.put(area.getSigla(), countArea);
					}

				} else if (lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode()) || lcto.getStatus().equals(TipoStatusLancamentoObrigacao.ENCERRADO.getCode())){
					countEncerrados++;

					// Closed entries use the same per-area counting as pending ones, in their own
					// map.
					if (area != null){
						Integer count = mapEncerrado.get(area.getSigla());
						if (count == null)
							count = 1;
						else {
							Integer previousCount = count;
							count = count + 1;
						}
						countArea = count;
						mapEncerrado.put(area.getSigla(), countArea);
					}

				}
			}
			// Map entries become KeyValue pairs in the order each area first appeared.
			for (String areaPendente : mapPendente.keySet()){
				rel.getAreaPendentes().add(new KeyValue(areaPendente, mapPendente.get(areaPendente)));
			}
			for (String areaEncerrado : mapEncerrado.keySet()){
				rel.getAreaEncerrados().add(new KeyValue(areaEncerrado, mapEncerrado.get(areaEncerrado)));
			}

			rel.setCountEncerrados(countEncerrados);
			rel.setCountPendentes(countPendentes);
			// The single report object is wrapped in a one-element list as the response body.
			resumo.add(rel);
			return new ResponseEntity<>(resumo, HttpStatus.OK);
		} catch (BusinessException bizExc){
			logger.error("BizExc.findObr", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}  catch (Exception exc){
			logger.error("Exception.findObr", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	@GetMapping("/pleitos/{empresa}")
	@Operation(summary = "Retorna o resumo dos pleitos por empresa")
	@ResponseBody
	public ResponseEntity<List<ResumoGeralPleitoVO>> getResumoPleito(@PathVariable("empresa")  String empresa, HttpServletRequest request){

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			// A null company would fail at getId inside the try and be returned as 400.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			List<ResumoGeralPleitoVO> resumo = new ArrayList<>();
			// The service returns one summary for the company id, sent as a one-element list.
			ResumoGeralPleitoVO resumoPleito = pleitoService.findResumoGeralPleito(emp.getId(), true);
			resumo.add(resumoPleito);
			return new ResponseEntity<>(resumo, HttpStatus.OK);
		} catch (BusinessException bizExc){
			logger.error("BizExc.findResumoPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}  catch (Exception exc){
			logger.error("Exception.findResumoPleito", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	@GetMapping(value = "/{empresa}/terceiros")
	@Operation(summary = "Retorna as pendências de correspondências por empresa")
    @ResponseBody
    public ResponseEntity<List<Correspondencia>> findRelatoriosTerceiros(@PathVariable("empresa")  String empresa, 
    		@RequestParam(name = "search", required = false) String search,
    		@RequestParam(name = "areas", required = false) List<Integer> areas,
    		@RequestParam(name = "empresas", required = false) List<Integer> empresas,
    		@RequestParam(name = "dataInicial", required = false) LocalDate dataInicial,
    		@RequestParam(name = "dataFinal", required = false) LocalDate dataFinal,
    		@RequestParam(name = "ignoreEntidades", required = false) List<Integer> ignoreEntidades,
    		HttpServletRequest request){
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		// The lookup happens outside the try, so its exceptions bypass the 400 mapping below.
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		List<Correspondencia> correspondencias = new ArrayList<>();
		List<Integer> emps = new ArrayList<>();
		// The path company is always first; ids from the empresas parameter are appended as given,
		// with no duplicate removal.
		emps.add(emp.getId());
		if (empresas != null)
			emps.addAll(empresas);
		try{
			// Optional query parameters are forwarded unchanged, null when absent, leaving the
			// filtering to the service.
			correspondencias = correspondenciaService.findRelatorioTerceiros(emps, search, dataInicial,
																			 dataFinal, areas, ignoreEntidades);
			
			return new ResponseEntity<>(correspondencias, HttpStatus.OK);
		} catch (BusinessException bizExc){
			logger.error("BizExc.findPendencias", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}  catch (Exception exc){
			logger.error("Exception.findPendencias", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	@PostMapping(value = "/{empresa}/exportacaoExcelTerceiros")
	@Operation(summary = "Efetua o download do relatório de terceiros em Excel")
	public ResponseEntity<byte[]> exportaRelatorioTerceirosExcel(@PathVariable("empresa") String empresa,
			@RequestBody CorrespondenciaMobileVO filtro, HttpServletRequest request) {
		logger.debug("Exportando excel, exportaRelatorioTerceirosExcel (emp={})...", empresa);
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		// A null or empty sigla skips everything and falls to the final else, which answers 400.
		if (empresa != null && !empresa.isEmpty()) {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			// Unlike the other endpoints, an unknown sigla is checked explicitly and answered with
			// 400.
			if (emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			List<Integer> emps = new ArrayList<>();
			emps.add(emp.getId());
			// A missing request body becomes an empty filter so the getters below can be called.
			if (filtro == null) {
				filtro = new CorrespondenciaMobileVO();
			}
			// When the filter carries no company ids, the search covers only the path company;
			// otherwise the filter's ids are appended after it.
			if (filtro.getEmpresas() == null) {
				List<Integer> empList = new ArrayList<>();
				empList.add(emp.getId());
			} else
				emps.addAll(filtro.getEmpresas());

			try {

				// Uses the same service query as the JSON terceiros endpoint, with the filter
				// taken from the request body.
				List<Correspondencia> correspondencias = correspondenciaService.findRelatorioTerceiros(
						emps, filtro.getSearch(), filtro.getDataInicial(), filtro.getDataFinal(),
						filtro.getAreas(), filtro.getIgnoreEntidades());
				// The Excel generator turns the rows into workbook bytes; a null result is
				// reported as 400.
				byte[] bytes = new RelatorioTerceirosExcel().executeXLS(correspondencias);

				if (bytes == null)
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Relatório não foi gerado corretamente.");
				else {
					// Logs the size in kilobytes by integer division, so 5000 bytes logs as 4.
					logger.debug("Bytes.length gerados==> {}", bytes.length > 0 ? (bytes.length / 1024) : 0);
				}
				HttpHeaders headers = new HttpHeaders();
				headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
				headers.add("Pragma", "no-cache");
				headers.add("Expires", "0");
				headers.add("Content-Disposition", "attachment; filename=\"Relatório de Terceiros.xlsx\"");
				headers.add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
			} catch (BusinessException bizExc) {
				logger.error("bizExc", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			}
		} else {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		}
	}

}
