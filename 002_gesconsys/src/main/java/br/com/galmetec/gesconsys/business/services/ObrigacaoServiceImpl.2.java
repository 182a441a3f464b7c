package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoHistorico;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItemPK;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoResponsavelObrigacao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratualPK;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geral.EstruturaContratoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoItemDao;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoResponsavelDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every method runs in a read-only transaction unless it declares its own; saveObrigacoes
 * overrides this with a writable one.
 */
@Service
@Transactional(readOnly = true)
public class ObrigacaoServiceImpl implements ObrigacaoService {
	private static Logger logger = LoggerFactory.getLogger(ObrigacaoServiceImpl.class);

	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private ObrigacaoContratualDAO obrigacaoContratualDAO;

	@Autowired
	private ObrigacaoLancamentoDAO obrigacaoLancamentoDAO;
	
	@Autowired
	private ObrigacaoHistoricoDAO obrigacaoHistoricoDAO;
	
	@Autowired
	private ObrigacaoResponsavelDAO obrigacaoResponsavelDAO;
	
	@Autowired
	private ObrigacaoLancamentoResponsavelDAO obrigacaoLancamentoResponsavelDAO;

	@Autowired
	private ObrigacaoItemDao obrigacaoItemDao;
	
	@Autowired
	private EstruturaContratoDAO estruturaContratoDAO;

	
	/**
	 * Validates and fills defaults for each obligation, then saves item structures, obligations,
	 * contract items, history and responsáveis, and generates the postings, all in one
	 * transaction.
	 */
	@Transactional
	@Override
	public List<ObrigacaoContratual> saveObrigacoes(Integer idEmpresa, List<ObrigacaoContratual> obrigacoes
			, List<ObrigacaoResponsavel> responsaveis, Integer idUsuario) throws BusinessException {

		if (obrigacoes == null || obrigacoes.isEmpty()) {
			throw new BusinessException("Obrigações não foram encontradas.");
		}

		logger.debug("Salvando obrigações,size={}...", obrigacoes.size());
		
		if (idUsuario == null) {
			throw new BusinessException("Usuário não foi informado");
		}		

		// Recupera a data final da concessão:
		Empresa emp = coreService.getEmpresaById(idEmpresa);
		if (emp.getDatTerminoContrato() == null) {
			throw new BusinessException("A data de término do contrato de concessão (Concessionária), deve ser informada.");
		}
		
		List<TipoDocumento> tiposObrigacoes = cadastroService.findTiposDocumentosByClasse(idEmpresa, "OBR");
		if (tiposObrigacoes == null || tiposObrigacoes.isEmpty()) {
			throw new BusinessException("Não há tipos de obrigações definidos.");			
		}
		
		// Escolhe o primeiro <<Tipo de Obrigação>> definido...
		Integer idTipoPadrao = tiposObrigacoes.get(0).getId().getIdTipoDocumento();
		
		// Vários itens relacionados aos demais registros, a serem gravados...
		ArrayList<ObrigacaoItem> itensCtr = new ArrayList<ObrigacaoItem>();
		ArrayList<EstruturaPer> estruturasPer = new ArrayList<EstruturaPer>();

		// Ids are consecutive from this starting value, and any id passed in is overwritten. For
		// example, a start of 40 gives three obligations the ids 40, 41 and 42.
		Integer nextId = obrigacaoContratualDAO.getNextId(idEmpresa);
		
		int idx = 0;
		for (ObrigacaoContratual obrigacao : obrigacoes) {
			if (obrigacao.getId().getIdEmpresa() == null) {
				obrigacao.getId().setIdEmpresa(idEmpresa);
			}
			obrigacao.getId().setIdObrigacao(nextId++);
			if (obrigacao.getNome() == null || obrigacao.getNome().isEmpty()) {
				throw new BusinessException("Nome da Obrigação não foi informado. Idx=" + idx++);
			}
			// Names longer than 120 characters are cut to 120. The later name match against
			// responsáveis sees the cut name.
			if (obrigacao.getNome().length() > 120) {
				// Grava somente os primeiros 120 caracteres...
				obrigacao.setNome(obrigacao.getNome().substring(0, 120));
			}
			if (obrigacao.getFormato() == null) {
				obrigacao.setFormato('D');
			}
			if (obrigacao.getIdArea() == null) {
				throw new BusinessException("Área da Obrigação não foi informada. Idx=" + idx);
			}
			if (obrigacao.getPeriodicidade() == null) {
				obrigacao.setPeriodicidade(TipoPeriodicidade.UNICA.getCode());
			}
			if (obrigacao.getFrequencia() == null) {
				obrigacao.setFrequencia(1);
			}
			// When a working-day rule is given, it takes precedence and the fixed day is dropped.
			if(obrigacao.getDiaUtil() != null) {
				obrigacao.setDiaFixo(null);
			}
			if (obrigacao.getDiasAviso() == null) {
				obrigacao.setDiasAviso("7;15");
			}
			if (obrigacao.getDatInicioObrigacao() == null) {
				obrigacao.setDatInicioObrigacao(LocalDate.now());
			}
			
			// Atribui um tipo por default...
			if (obrigacao.getIdTipoDocumento() == null) {
				obrigacao.setIdTipoDocumento(idTipoPadrao);
			}
			// With neither rule set, the fixed day comes from the start date. A start on the 17th
			// gives diaFixo 17.
			if (obrigacao.getDiaFixo() == null && obrigacao.getDiaUtil() == null) {
				obrigacao.setDiaFixo(obrigacao.getDatInicioObrigacao().getDayOfMonth());
			}
			if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())) {
				if (obrigacao.getMesesUtilizar() == null || obrigacao.getMesesUtilizar().isEmpty()) {
					obrigacao.setMesesUtilizar("1;2;3;4;5;6;7;8;9;10;11;12");
				}
			} 
			else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMANAL.getCode())) {
				if (obrigacao.getDiaSemana() == null) {
					obrigacao.setDiaSemana(1);
				}
			}

			// A single obligation always has frequency 1 and ends on its start date. Other
			// periodicities are checked against the contract end only when a final date was
			// supplied.
			if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode())) {
				obrigacao.setFrequencia(1);
				obrigacao.setDatFinalObrigacao(obrigacao.getDatInicioObrigacao());
			} else if (obrigacao.getDatFinalObrigacao() != null){
				LocalDate terminoContrato = emp.getDatTerminoContrato();
				if (obrigacao.getDatFinalObrigacao().isAfter(terminoContrato)) {
					throw new BusinessException("A obrigação não pode ser gerada após o término do contrato da concessão.");					
				}
			}
			
			// Responsáveis attached to the obligation are dropped. The ones stored are those in
			// the separate list, saved after the obligations.
			obrigacao.setResponsaveis(null);
			obrigacao.setStatus(TipoStatusObrigacao.ATIVA.getCode());
			if (obrigacao.getIntegraCorrespondencia() == null) {
				obrigacao.setIntegraCorrespondencia(1);
			}
			obrigacao.setDatHorImportacao(LocalDateTime.now());
			obrigacao.setDatHorCadastro(LocalDateTime.now());
			obrigacao.setIdUsuarioIns(idUsuario);

			// Incluir itens contratuais que possam estar associados...
			if (obrigacao.getItensContratuais() != null) {
				// Item sequence numbers restart at 1 for each obligation.
				int seqItem = 0;
				for (ObrigacaoItem item : obrigacao.getItensContratuais()) {
					item.getId().setIdObrigacao(obrigacao.getId().getIdObrigacao());
					item.getId().setSequencia(++seqItem);
					if (item.getTipoDemanda() == null) {
						item.setTipoDemanda("C");
					}
					item.setDatHorCadastro(LocalDateTime.now());
					
					// A estrutura do item deve ser gravada posteriormente...
					estruturasPer.add(item.getItemContrato());					
				}
				
				// Items are detached from the obligation and saved on their own after it, with the
				// obligation id already copied into each key.
				itensCtr.addAll(obrigacao.getItensContratuais());
				obrigacao.setItensContratuais(null);				
			}
			idx++;
		}
				
		// Salva a estrutura de itens...
		estruturaContratoDAO.saveAll(estruturasPer);
		
		// Saved structures come first, then obligations, then items. The list is replaced by what
		// saveAll returns, and later steps use those instances.
		obrigacoes = obrigacaoContratualDAO.saveAll(obrigacoes);
		
		// Salva os itens da obrigação...
		if (itensCtr.size() > 0) {
			obrigacaoItemDao.saveAll(itensCtr);
		}
		

		// Registrar Histórico das obrigações geradas...
		ArrayList<ObrigacaoHistorico> historicos = new ArrayList<ObrigacaoHistorico>();
		for (ObrigacaoContratual obriga : obrigacoes) {
			if (obriga.getId().getIdObrigacao() == null) continue;
			
			ObrigacaoHistorico hist = new ObrigacaoHistorico();
			hist.getId().setIdEmpresa(idEmpresa);
			hist.getId().setIdObrigacao(obriga.getId().getIdObrigacao());
			// This is the first history entry of a new obligation, so its sequence is always 1.
			hist.getId().setSequencia(1);
			hist.setDescricao("Obrigação Contratual - Importação");
			hist.setDatHorHistorico(LocalDateTime.now());
			hist.setIdUsuario(idUsuario);

			historicos.add(hist);			
			// Postings are generated for each obligation before the history list is saved.
			calculaPeriodicidade(obriga, idUsuario);
		}
		obrigacaoHistoricoDAO.saveAll(historicos);
		
		// Registra responsáveis, se houver...
		if (responsaveis != null) {
			for (ObrigacaoResponsavel resp : responsaveis) {
				for (ObrigacaoContratual obriga : obrigacoes) {
					// Exact name match, first hit wins. If no obligation matches, the responsável
					// keeps whatever idObrigacao it came with.
					if (obriga.getNome().equals(resp.getObrigacao().getNome())) {
						resp.getId().setIdObrigacao(obriga.getId().getIdObrigacao());
						break;
					}
				}
				resp.getId().setIdEmpresa(idEmpresa);
				// Every imported responsável gets type 'R', order 1 and a deadline of 7.
				resp.setTipo('R');
				resp.setOrdem(1);
				resp.setDatHorCadastro(LocalDateTime.now());
				resp.setIdUsuarioIns(idUsuario);
				resp.setObrigacao(null);
				resp.setPrazo(7);
				obrigacaoResponsavelDAO.saveResponsavel(resp, idUsuario);	
			}
		}
		
		
		String ipExterno = "";
		
		segurancaService.registraAuditoria(idEmpresa, "Obrigações importadas - " + obrigacoes.size(),  idUsuario
				, TipoEventoAuditoria.OBRIGACAO_CRIAR.getCode(), ipExterno);
		
		return obrigacoes;
	}
	
	// Calcula a penúltima sexta-feira do mês informado...
	private LocalDate calculaPenultimaSextaMes(LocalDate dataCalc, List<Calendario> calendario) {
		// Começa com o dia final do mês selecionado...
		dataCalc = dataCalc.with(TemporalAdjusters.lastDayOfMonth());

		// Caps the backward walk at about 120 steps, so the loop ends even if no Friday is ever
		// reached.
		int loopCtl = 0;
		int idxFriday = 0;		
		do {
			// Tenta encontrar o último dia útil, se houver...
			dataCalc = calculaDiaUtilPrevio(1, dataCalc, calendario, dataCalc); 
					
			if (dataCalc.getDayOfWeek().compareTo(DayOfWeek.FRIDAY) == 0) {
				// Encontramos uma Sexta-Feira...
				// Vamos para a próxima...
				idxFriday++;
				// Se foi a última, não precisa ajustar mais...
				if (idxFriday < 2) {
					dataCalc = dataCalc.minusDays(1);
				}
			} else {
				// Não é, então recuamos um dia...
				dataCalc = dataCalc.minusDays(1);				
			}
		} while (++loopCtl <= 120 && idxFriday <= 2);
		
		// Encontramos...
		return dataCalc;
	}

	// Verifica se o lançamento pode ser incluído, caso não exista outro lançamento que compreenda aquela data...
	private void addLancamento(ObrigacaoContratual obrigacao, ObrigacaoLancamento lcto
							, List<ObrigacaoLancamento> itens, List<ObrigacaoLancamento> itensDB) {

		// Builds the period that contains the posting date. The posting is skipped when an
		// existing posting already falls inside that period.
		LocalDate datIni = null;
		LocalDate datFim = null;
		// Calcula as datas de início e final a partir da data calculada...
		if (obrigacao.getPeriodicidade().equals('A')) {
			datIni = lcto.getDatObrigacao().with(TemporalAdjusters.firstDayOfYear());
			datFim = lcto.getDatObrigacao().with(TemporalAdjusters.lastDayOfYear());
			// Yearly: the whole year, extended by the full frequency in years. Frequency 2 ends
			// the period two years after that December 31.
			if (obrigacao.getFrequencia() > 1) {
				datFim = datFim.plusYears(obrigacao.getFrequencia());
			}
		} 
		else if (obrigacao.getPeriodicidade().equals('T')) {
			// Ajustamos para o período semestral...
			if (lcto.getDatObrigacao().getMonthValue() <= 6) {
				datIni = lcto.getDatObrigacao().with(TemporalAdjusters.firstDayOfYear());
				datFim = LocalDate.of(datIni.getYear(), 6, 30);
			} else {
				datIni = LocalDate.of(lcto.getDatObrigacao().getYear(), 7, 1);
				datFim = LocalDate.of(datIni.getYear(), 12, 31);							
			}						
			if (obrigacao.getFrequencia() > 1) {
				datFim = datFim.plusMonths(6L * (obrigacao.getFrequencia() - 1 ));
			}
		}
		else if (obrigacao.getPeriodicidade().equals('M')) {
			datIni = lcto.getDatObrigacao().with(TemporalAdjusters.firstDayOfMonth());
			datFim = lcto.getDatObrigacao().with(TemporalAdjusters.lastDayOfMonth());
			// Monthly: the calendar month. Frequency 2 moves the end two months later.
			if (obrigacao.getFrequencia() > 1) {
				// Ajusta todo o intervalo para cobrir...
				datFim = datFim.plusMonths(obrigacao.getFrequencia());
			}
		}
		else if (obrigacao.getPeriodicidade().equals('S')) {
			datIni = lcto.getDatObrigacao();
			datFim = lcto.getDatObrigacao();

			// Procura o início da semana, quando não for SEGUNDA-FEIRA
			int diffDays = datFim.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue();
			datIni = datIni.minusDays(diffDays);

			logger.debug("datIni=>{}, dayOfWeek={}", datIni, datIni.getDayOfWeek());
							
			// Encontra o final da semana, quando não for DOMINGO...
			diffDays = DayOfWeek.SUNDAY.getValue() - datFim.getDayOfWeek().getValue();
			datFim = datFim.plusDays(diffDays);
			logger.debug("datIni=>{}, dayOfWeek={}", datFim, datFim.getDayOfWeek());
		}
		else if (obrigacao.getPeriodicidade().equals('R')) {
			int month = lcto.getDatObrigacao().getMonthValue();
			int year = lcto.getDatObrigacao().getYear();
			
			// Ajustamos a data para o trimestre correspondente...
			if (month >= 1 && month <= 3) {
				datIni = LocalDate.of(year, 1, 1);
				datFim = LocalDate.of(year, 3, 31);
			} else if (month >= 4 && month <= 6) {
				datIni = LocalDate.of(year, 4, 1);
				datFim = LocalDate.of(year, 6, 30);
			} 
			else if (month >= 7 && month <= 9) {
				datIni = LocalDate.of(year, 7, 1);
				datFim = LocalDate.of(year, 9, 30);
			} 
			else {
				datIni = LocalDate.of(year, 10, 1);
				datFim = LocalDate.of(year, 12, 31);
			}
			// Se houver mais de uma frequência definida então ajustamos o período...
			if (obrigacao.getFrequencia() > 1) {
				datFim = datFim.plusMonths(3 * obrigacao.getFrequencia());
			}
		}
		else if (obrigacao.getPeriodicidade().equals('D')) {
			// Daily: the period is the single date, so only an identical existing date blocks it.
			datIni = lcto.getDatObrigacao();
			datFim = lcto.getDatObrigacao();
		}

		// With no existing postings, the new posting is always added.
		if (itensDB != null) {
			// Confere a data para ver se houve casamento com outra já existente...
			for (ObrigacaoLancamento item : itensDB) {
				// Se a data calculada estiver contida no intervalo irá ignorar...
				if (item.getDatObrigacao().compareTo(datIni) >= 0
					&& item.getDatObrigacao().compareTo(datFim) <= 0) {
					
					logger.debug("Obrigacao '{}'. Data calculada ({}) já contempla outro intervalo ({})."
							, obrigacao.getNome(), lcto.getDatObrigacao(), item.getDatObrigacao());
					return;
				}
			}			
		}

		// Não encontrou nenhum, então deve ser incluída...
		itens.add(lcto);			
	}

	// Método interno para recalcular a periodicidade das obrigações...
	private List<ObrigacaoLancamento> calculaPeriodicidade(ObrigacaoContratual obrigacao, Integer idUsuario) {
		Empresa empresa = coreService.getEmpresaById(obrigacao.getId().getIdEmpresa());
		Integer idEmpresa = empresa.getId();
		Integer idObrigacao = obrigacao.getId().getIdObrigacao();
		
		List<ObrigacaoLancamento> lctosBase = new ArrayList<ObrigacaoLancamento>();
		// Existing postings are loaded only for an obligation that already has an id. They are
		// used to avoid duplicating periods.
		if (idObrigacao != null) {
			lctosBase = obrigacaoLancamentoDAO.findByObrigacao(idEmpresa
					, idObrigacao, null);
		}
		
		// Lê os parâmetros para calcular o dia útil prévio:
		Boolean diaUtilCalculo = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.OBRIGACAO_DIA_UTIL_CALCULO);
		// A missing parameter means the calendar is not used for working days. diaUtilPosterior is
		// passed on as read, even when null.
		if (diaUtilCalculo == null) {
			diaUtilCalculo = false;	// Não utiliza o Calendário...
		}
		Boolean diaUtilPosterior = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.OBRIGACAO_DIA_UTIL_POSTERIOR);
		
		// Variável contendo a data final do contrato
		LocalDate dataFimCalendario = empresa.getDatTerminoContrato();
		
		// Recupera o calendário a partir do mês de início da obrigação até o término do contrato...
		LocalDate datInicioAno = LocalDate.of(obrigacao.getDatInicioObrigacao().getYear(), obrigacao.getDatInicioObrigacao().getMonthValue(), 1);
		// The calendar is read from the first day of the start month up to the contract end date.
		List<Calendario> calendario = coreService.findCalendarioByIntervalo(idEmpresa, datInicioAno, dataFimCalendario);

		List<Integer> mesesAtivos = new ArrayList<Integer>();
		if (obrigacao.getMesesUtilizar() != null && !obrigacao.getMesesUtilizar().isEmpty() ) {
			// A value such as "1;3;12" becomes months 1, 3 and 12. A non-numeric entry throws
			// NumberFormatException.
			for (String mesIgnore : obrigacao.getMesesUtilizar().split(";") ) {
				mesesAtivos.add(Integer.valueOf(mesIgnore.trim()));
			}
		}

		// Calcula as datas dos lançamentos...
		List<ObrigacaoLancamento> lctos = internalCalculaPeriodicidade(obrigacao, lctosBase, dataFimCalendario, calendario
				, diaUtilCalculo, diaUtilPosterior, idUsuario, mesesAtivos);
		
		ArrayList<ObrigacaoLancamentoResponsavel> aprovadores = new ArrayList<ObrigacaoLancamentoResponsavel>();
		if (lctos != null && !lctos.isEmpty()) {
			for (ObrigacaoLancamento lcto : lctos) {
				// Copiar os aprovadores da estrutura principal para o(s) aprovador/es do lançamento...
				List<ObrigacaoResponsavel> responsaveis = findResponsaveis(idEmpresa, idObrigacao, TipoResponsavelObrigacao.APROVADOR);
				for (ObrigacaoResponsavel aprovador : responsaveis) {
					ObrigacaoLancamentoResponsavel resp = new ObrigacaoLancamentoResponsavel();
					resp.getId().setIdEmpresa(idEmpresa);
					resp.getId().setIdObrigacao(idObrigacao);
					resp.getId().setSeqLancamento(lcto.getId().getSequencia());
					resp.getId().setSeqResponsavel(aprovador.getId().getSequencia());
					resp.setIdResponsavel(aprovador.getIdResponsavel());
					resp.setOrdem(aprovador.getOrdem());
					resp.setPrazo(aprovador.getPrazo());
					resp.setStatus(TipoStatusResponsavel.PENDENTE.getCode());
					aprovadores.add(resp);
				}
			}
			// Postings are saved before their approvers, which refer to them by sequence.
			obrigacaoLancamentoDAO.saveAll(lctos);
		}

		if (aprovadores.size() > 0) {
			obrigacaoLancamentoResponsavelDAO.saveAll(aprovadores);
		}
		
		return lctos; 
	}
}
