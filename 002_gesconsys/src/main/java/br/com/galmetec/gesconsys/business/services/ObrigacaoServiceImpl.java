/*
 * Validates and stores contractual obligations, generates their dated entries (lançamentos) from
 * each obligation's periodicity settings and the company calendar, and manages those entries
 * through correspondence links, approvals, closing, cancellation and deletion. Saving or importing
 * an obligation ends in calculaPeriodicidade. That method loads the stored entries, the
 * working-day parameters, the contract end and the calendar, and hands them to
 * internalCalculaPeriodicidade. It then saves the new entries along with a pending copy of every
 * approver. Most state changes write a history row through criarHistorico, and several queue
 * e-mails through generateMail or generateMailLancamento. Those two build template data and a
 * recipient list, then call coreService.saveEmail.
 */
package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItemPK;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoReferencia;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoResponsavelObrigacao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaObrigacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.geral.EstruturaContratoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoItemDao;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoPlanoAcaoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoResponsavelDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.ged.dao.AnexoDAO;
import br.com.galmetec.gesconsys.utils.BeanDiffUtils;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoHistorico;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoResponsavel;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratualPK;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import java.time.DayOfWeek;
import java.time.temporal.TemporalAdjusters;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoPK;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import java.time.DateTimeException;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Iterator;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.vos.VinculoObrigacaoVO;
import jakarta.persistence.PersistenceException;
import java.util.Locale;
import java.util.stream.Collectors;
import org.springframework.dao.DataAccessException;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import java.util.Date;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoPrioridadeCorrespondencia;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import java.util.HashSet;
import java.util.Set;

@Service
@Transactional(readOnly = true)
public class ObrigacaoServiceImpl implements ObrigacaoService {

	private static Logger logger = LoggerFactory.getLogger(ObrigacaoServiceImpl.class);
			
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private GedService gedService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private AnexoDAO anexoDAO;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;
	
	@Autowired
	private CorrespondenciaHistoricoDAO correspondenciaHistoricoDAO;
	
	/**
	 * Holds the obligation–correspondence link rows. delete reads them when looking for blocking
	 * links, and createCorrespondencia and encerrarObrigacaoByCorrespondencia write them.
	 */
	@Autowired
	private CorrespondenciaObrigacaoDAO correspObrigacaoDAO;
	
	@Autowired
	private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;
	
	@Autowired
	private ObrigacaoAnexoDAO obrigacaoAnexoDAO;
	
	@Autowired
	private ObrigacaoContratualDAO obrigacaoContratualDAO;
	
	@Autowired
	private ObrigacaoLancamentoDAO obrigacaoLancamentoDAO;

	@Autowired
	private ObrigacaoHistoricoDAO obrigacaoHistoricoDAO;
	
	@Autowired
	private ObrigacaoPlanoAcaoDAO obrigacaoPlanoAcaoDAO;
	
	@Autowired
	private ObrigacaoResponsavelDAO obrigacaoResponsavelDAO;
	
	@Autowired
	private ObrigacaoLancamentoResponsavelDAO obrigacaoLancamentoResponsavelDAO;
	
	@Autowired
	private ObrigacaoItemDao obrigacaoItemDao;
	
	@Autowired
	private EstruturaContratoDAO estruturaContratoDAO;
	
	/**
	 * Zero is treated the same as a missing id for both keys, so 0 never reaches the DAO. The DAO
	 * result is returned as is, and callers in this class test it for null as "not found".
	 */
	@Override
	public ObrigacaoContratual getById(Integer idEmpresa, Integer idObrigacao) {
		if(idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
		if(idObrigacao == null || idObrigacao.equals(0)) {
			throw new BusinessException("Identificador da obrigação não informada.");			
		}
		return obrigacaoContratualDAO.getById(idEmpresa, idObrigacao);
	}

	/**
	 * Runs the same key checks as getById but uses the DAO query that also brings the contractual
	 * items. executeRecalcular uses it to load the stored copy it diffs against.
	 */
	@Override
	public ObrigacaoContratual getByIdWithItemsContratuais(Integer idEmpresa, Integer idObrigacao) {
		if(idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
		if(idObrigacao == null || idObrigacao.equals(0)) {
			throw new BusinessException("Identificador da obrigação não informada.");			
		}
		return obrigacaoContratualDAO.getByIdWithItemsContratuais(idEmpresa, idObrigacao);
	}
	
	/**
	 * Creates the obligation when the key has no idObrigacao and updates it otherwise. Inputs are
	 * first validated and given defaults. An update writes a labelled diff to history, saves
	 * references and the row, then either recalculates or reloads the entries and queues a
	 * notification. A creation saves, writes history and audit, calculates entries and notifies.
	 * When a list of contractual items is given, they are renumbered, diffed for history and saved
	 * in one batch at the end. Data-integrity violations from any step are rethrown as
	 * BusinessException.
	 */
	@Override
	@Transactional
	public ObrigacaoContratual save(ObrigacaoContratual obrigacao, List<ObrigacaoItem> itensContratuais, List<ObrigacaoReferencia> referencias, Integer idUsuario) throws BusinessException {
		logger.debug("Salvando obrigação...");
		
		if(obrigacao == null) {
			throw new BusinessException("Obrigação Contratual não foi informada.");
		}
		if(obrigacao.getNome() == null || obrigacao.getNome().isEmpty()) {
			throw new BusinessException("Nome da Obrigação não foi informada.");
		}
		// An absent format becomes 'D' instead of being rejected.
		if(obrigacao.getFormato() == null) { 
			obrigacao.setFormato('D');
		}
		if(obrigacao.getIdArea() == null) {
			throw new BusinessException("Área da Empresa não foi informada.");
		}
		if(obrigacao.getPeriodicidade() == null) {
			throw new BusinessException("Periodicidade da Obrigação não foi informada.");
		}
		if(obrigacao.getFrequencia() == null) {
			throw new BusinessException("Frequência da Obrigação não foi informada.");
		}
		// At least one day rule is required, either a fixed day of month or a working-day code.
		if(obrigacao.getDiaFixo() == null && obrigacao.getDiaUtil() == null) {
			throw new BusinessException("Dia Útil ou dia fixo devem ser informados.");
		}
		// A working-day rule wins over a fixed day. For example, diaUtil "5" together with diaFixo
		// 10 saves only diaUtil. This matters because the calculator checks diaFixo first and
		// would otherwise take the fixed-day branch.
		if(obrigacao.getDiaUtil() != null) {
			obrigacao.setDiaFixo(null);
		}
		// Warning days are a semicolon-separated list, and "7;15" is the default when none is
		// given.
		if(obrigacao.getDiasAviso() == null) {
			obrigacao.setDiasAviso("7;15");
		}
		if(obrigacao.getDatInicioObrigacao() == null) {
			throw new BusinessException("Data de início da obrigação deve ser informada.");
		}
		if(idUsuario == null) {
			throw new BusinessException("Usuário não foi informado");
		}

		// Monthly obligations must list their active months here. The bulk import instead fills in
		// all twelve months.
		if(obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())) {
			if(obrigacao.getMesesUtilizar() == null || obrigacao.getMesesUtilizar().isEmpty()) {
				throw new BusinessException("Não há meses de ocorrência selecionados.");				
			}
		}

		// Recupera o período de concessão definido para a empresa
		Empresa emp = coreService.getEmpresaById(obrigacao.getId().getIdEmpresa());
		// The concession contract end bounds every generated entry, so nothing can be saved for a
		// company that lacks it.
		if(emp.getDatTerminoContrato() == null) {
			throw new BusinessException("A data de término do contrato de concessão (Concessionária), deve ser informada.");
		}

		// Verifica a definição da data final de validade da obrigação (se houver) com o término da concessão
		if(obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode())) {
			// Se for de periodicidade única, a data final da validade da obrigação = a data inicial			
			obrigacao.setFrequencia(1);
			// A one-off obligation gets frequency 1 and an end equal to its start. The calculator
			// stops after its first candidate for this periodicity.
			obrigacao.setDatFinalObrigacao(obrigacao.getDatInicioObrigacao());
		} else if(obrigacao.getDatFinalObrigacao() != null) {
			// Only an explicit end date is checked against the contract end. A null end is
			// replaced inside the calculator by the contract end.
			LocalDate terminoContrato = emp.getDatTerminoContrato();
			if(obrigacao.getDatFinalObrigacao().isAfter(terminoContrato)) {
				throw new BusinessException("A obrigação não pode ser gerada após o término do contrato da concessão.");
			}
		}
		
		String ipExterno = "";
		try {
			// Responsibles are removed from the incoming bean before any diff or save. They are
			// maintained separately through saveResponsavel and deleteResponsavel.
			obrigacao.setResponsaveis(null);
			// Extra template data for the notification. At most one entry, the first one still
			// without an execution date, is placed under "lancamento".
			HashMap<String, Object> tplParams = new HashMap<>();
			// A present obligation id means the row already exists, so this branch is an edit. For
			// a new obligation, the id is read back from the object that the DAO save returns.
			if(obrigacao.getId().getIdObrigacao() != null) {									
				
				// Alteração
				ObrigacaoContratual obrigacaoDB = null;

				// Maps bean property names to the labels written into the history diff. The
				// recalculation test further down searches the lowercased diff for several of
				// these labels, so renaming a label here changes when entries are regenerated.
				Map<String, String> labels = new HashMap<>();
				labels.put("nome", "Nome");
				labels.put("descricao", "Descrição");
				labels.put("idClassificacao", "Classificação");
				labels.put("idArea", "Área");
				labels.put("idResponsavelArea", "Responsável da Área");
				labels.put("idEntidade", "Entidade");
				labels.put("idSetorEntidade", "Setor");
				labels.put("idResponsavelSetor", "Responsável do Setor");
				labels.put("formato", "Formato");
				labels.put("periodicidade", "Periodicidade");
				labels.put("frequencia", "Frequência");
				labels.put("diaUtil", "Dia útil");
				labels.put("diaFixo", "Dia fixo");
				labels.put("diaSemana", "Dia semana");
				labels.put("mesesUtilizar", "Meses utilizar");
				labels.put("diasAviso", "Dias de Aviso");
				labels.put("datInicioObrigacao", "Início da Validade");
				labels.put("datFinalObrigacao", "Fim da Validade");
				labels.put("idResponsavelEntrega", "Responsável da Entrega");
				labels.put("prazoEntrega", "Prazo de entrega");
				labels.put("integraCorrespondencia", "Integra Correspondência");
				labels.put("tipoDemanda", "Tipo demanda");
				labels.put("idItemContrato", "Item contrato");
				labels.put("pagina", "Página contrato");
				labels.put("paragrafo", "Parágrafo");
				labels.put("artigo", "Artigo");
				labels.put("alinea", "Alínea");
				labels.put("inciso", "Inciso");
				labels.put("numeroOficio", "Número ofício");
				labels.put("dataOficio", "Data ofício");
				labels.put("emailDemanda", "E-mail demanda");
				labels.put("dataEmail", "Data e-mail demanda");
				labels.put("descricaoRegulacao", "Descrição regulação");
				
				// Loaded through getById, so a zero id fails validation with the same message as a
				// missing one.
				obrigacaoDB = this.getById(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao());
				if(obrigacaoDB == null) {
					throw new BusinessException("Obrigação Contratual para alteração não encontrada, impossível prosseguir.");
				}
				
				Integer idEmpresa = obrigacaoDB.getId().getIdEmpresa();
				Integer idObrigacao = obrigacaoDB.getId().getIdObrigacao();

				// Cria o histórico com as diferenças encontradas
				obrigacao.setItensContratuais(null);
				// Items are nulled on both beans so that the diff and the equals test compare only
				// the obligation's own fields. Items are handled by the separate loop after both
				// branches.
				obrigacaoDB.setItensContratuais(null);
				// The diff text lists each changed labelled property. A null result writes no
				// history row.
				String diffProps = BeanDiffUtils.generateBeanDiff(obrigacao, obrigacaoDB, null, labels);
				if(diffProps != null) {
					this.criarHistorico(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null, diffProps, idUsuario);
				}
				
				// Salva a obrigação se encontrar diferença com a obrigação do banco de dados
				if(!obrigacaoDB.equals(obrigacao) || referencias != null) {
					if(referencias != null) {
						for(ObrigacaoReferencia ref : referencias) {
							// Each reference is pinned to this obligation's id before it is saved.
							ref.getId().setIdObrigacao(obrigacao.getId().getIdObrigacao());
							obrigacaoContratualDAO.saveReferencia(ref, idUsuario);
						}
					}
					
					// The audit row is recorded only when the update reports at least one affected
					// row.
					if(obrigacaoContratualDAO.update(obrigacao, idUsuario) > 0) {
						segurancaService.registraAuditoria(obrigacao.getId().getIdEmpresa(), 
								"Modificar Obrigação - " + obrigacao.getId().getIdObrigacao(), idUsuario, 
								TipoEventoAuditoria.OBRIGACAO_MODIFICAR.getCode(), ipExterno);
					}
				}
				
				// Verifica se houve alteração em propriedades que causam o recalculo dos lançamentos
				List<ObrigacaoLancamento> lctos = null;
				String diffPropsTxt = diffProps.toLowerCase();
				// Any change among the schedule-defining labels regenerates the entries. For
				// example, changing 'Dia fixo' from 10 to 15 puts "dia fixo" in the lowercased
				// diff and calls calculaPeriodicidade. A change to the name alone only reloads the
				// stored entries.
				if(diffPropsTxt.contains("periodicidade") ||
						diffPropsTxt.contains("dia fixo") ||
						diffPropsTxt.contains("dia semana") ||
						diffPropsTxt.contains("dias para protocolo") ||
						diffPropsTxt.contains("dia útil") ||
						diffPropsTxt.contains("aviso") ||
						diffPropsTxt.contains("meses utilizar") ||
						diffPropsTxt.contains("início da validade") ||
						diffPropsTxt.contains("fim da validade") ||
						diffPropsTxt.contains("responsável da entrega")) {
					// Recalculation deletes pending entries and creates new ones, so this list
					// holds the newly generated entries. For one-off and event-driven obligations
					// it holds the surviving stored entries instead.
					lctos = this.calculaPeriodicidade(obrigacao, idUsuario);
				} else {
					// Recupera os lançamentos já gerados
					lctos = this.findLancamentosByObrigacao(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null);
				}
				// The first entry without an execution date feeds the template. When every entry
				// is already executed, no "lancamento" key is set.
				if(lctos != null && !lctos.isEmpty()) {
					for (ObrigacaoLancamento lcto : lctos) {
						if(lcto.getDatExecucao() != null) {
							continue;
						}
						tplParams.put("lancamento", lcto);
						break;
					}
				}
				
				// Todos os destinarios de e-mail (listar em uma lista dinamica para evitar duplicidade)
				HashMap<Integer, EmailDestinatario> destinatarios = new HashMap<Integer, EmailDestinatario>();
				
				// Adiciona os e-mails de quem será notificado
				if(obrigacao.getIdResponsavelArea() != null){
					// Keying the map by user id keeps one recipient per person. A later put for
					// the same id replaces the earlier entry, for example when the area owner is
					// also the delivery owner.
					destinatarios.put(obrigacao.getIdResponsavelArea(), new EmailDestinatario(idEmpresa, obrigacao.getIdResponsavelArea(), TipoDestinatario.EMAIL_TO));
				}
				if(obrigacao.getIdResponsavelEntrega() != null) {
					destinatarios.put(obrigacao.getIdResponsavelEntrega(), new EmailDestinatario(idEmpresa, obrigacao.getIdResponsavelEntrega(), TipoDestinatario.EMAIL_TO));
				}
				
				// Se o responsável pela área tiver um substituto cadastrado, segue o e-mail
				EmpresaArea area = cadastroService.getAreaById(obrigacao.getIdArea());
				// The area's substitute is added whenever one is set, so they get the same notice
				// as the area owner.
				if(area != null && area.getIdSubstituto() != null) {
					destinatarios.put(area.getIdSubstituto(), new EmailDestinatario(idEmpresa, area.getIdSubstituto(), TipoDestinatario.EMAIL_TO));
				}

				// eventoTxt becomes the e-mail subject, for example "Obrigação: X - Responsável da
				// área alterado". sendMail turns true on an ownership change or on any non-empty
				// diff.
				boolean sendMail = false;
				StringBuilder eventoTxt = new StringBuilder();
				eventoTxt.append("Obrigação: ");
				eventoTxt.append(obrigacao.getNome());
				// The 'responsável da área' test has to come before the 'área' test, because that
				// label also contains "área" and would otherwise be reported as an area change.
				if(diffPropsTxt.contains("responsável da área")) {
					eventoTxt.append(" - ").append("Responsável da área alterado");
					sendMail = true;
				} else if(diffPropsTxt.contains("área")) {					
					eventoTxt.append(" - ").append("Área da obrigação alterada");
					sendMail = true;
				} else if(diffPropsTxt.contains("área")) {
					eventoTxt.append(" - ").append("Área da obrigação alterada");
					sendMail = true;
				} else if(diffPropsTxt.contains("responsável da entrega")) {
					eventoTxt.append(" - ").append("Responsável da entrega alterado");
					sendMail = true;
				}

				// Responsaveis são notificados com cópia do e-mail para qualquer alteração
				if(diffPropsTxt.length() > 0) {
					List<ObrigacaoResponsavel> responsaveis = this.findResponsaveis(idEmpresa, idObrigacao, TipoResponsavelObrigacao.RESPONSAVEL);
					if(responsaveis != null && !responsaveis.isEmpty()) {
						for(ObrigacaoResponsavel resp : responsaveis) {
							destinatarios.put(resp.getIdResponsavel(), new EmailDestinatario(idEmpresa, resp.getIdResponsavel(), 
									destinatarios.size() > 0 ? TipoDestinatario.EMAIL_CC : TipoDestinatario.EMAIL_TO));
						}
					}
					sendMail = true;
				}
				
				// generateMail adds the area's mail-enabled users as CC. If the list is still
				// empty after that, it falls back to the obligation's creator.
				if(sendMail) {					
					this.generateMail(idEmpresa, idObrigacao, idUsuario, eventoTxt.toString(), tplParams, new ArrayList<>(destinatarios.values()));
				}

			} else {
				// Nova Obrigação
				obrigacao.setStatus(TipoStatusObrigacao.ATIVA.getCode());				
				// A new obligation starts ACTIVE and integrates with correspondence (value 1)
				// unless the caller set otherwise.
				if(obrigacao.getIntegraCorrespondencia() == null) {
					obrigacao.setIntegraCorrespondencia(1);
				}
				// The returned instance replaces the argument, so every later step uses the id
				// produced by the insert.
				obrigacao = obrigacaoContratualDAO.save(obrigacao, idUsuario);
				
				// References can only be keyed after the insert, because they need the new
				// obligation id.
				if(referencias != null) {
					for(ObrigacaoReferencia ref : referencias) {
						ref.getId().setIdObrigacao(obrigacao.getId().getIdObrigacao());
						obrigacaoContratualDAO.saveReferencia(ref, idUsuario);
					}
				}

				// Criar o histórico da criação da obrigação
				this.criarHistorico(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null,
						"Obrigação Contratual - Criação", idUsuario);
				
				// Registra a criação da obrigação
				segurancaService.registraAuditoria(obrigacao.getId().getIdEmpresa(), 
						"Criar Obrigação - " + obrigacao.getId().getIdObrigacao(), idUsuario, 
						TipoEventoAuditoria.OBRIGACAO_CRIAR.getCode(), ipExterno);

				// Calcula os lançamentos da obrigação
				List<ObrigacaoLancamento> lctos = this.calculaPeriodicidade(obrigacao, idUsuario);
				// As in the edit branch, the first entry without an execution date goes into the
				// template.
				if(lctos != null && !lctos.isEmpty()) {
					for (ObrigacaoLancamento lcto : lctos) {
						if(lcto.getDatExecucao() != null) {
							continue;
						}
						tplParams.put("lancamento", lcto);
						break;
					}
				}
				
				StringBuilder eventoTxt = new StringBuilder();
				eventoTxt.append("Nova Obrigação Contratual: ");
				eventoTxt.append(obrigacao.getNome());
				Integer idEmpresa = obrigacao.getId().getIdEmpresa();
				Integer idObrigacao = obrigacao.getId().getIdObrigacao();

				// An empty list lets generateMail fill in the area CC users and, when there are
				// none, the creator as TO.
				ArrayList<EmailDestinatario> destinatarios = new ArrayList<>();
				this.generateMail(idEmpresa, idObrigacao, idUsuario, eventoTxt.toString(), tplParams, destinatarios);
			}

						
			// Se estiver definido os itens contratuais, cria ou atualiza na base de dados
			if (itensContratuais != null) {
				// Items are numbered on two tracks. Items whose sequence equals the running
				// counter keep their number and get fresh keys. Items without a sequence take
				// numbers above the largest sequence in the list. For example, sequences [1, 2,
				// null] give maxSeq 3, so the new item becomes 3.
				int sequencia = 1;
				// Finds the highest sequence already on an item, or 0 when no item has one. The
				// increment that follows gives the first free number.
				int maxSeq = itensContratuais.stream()
												.filter(key->key.getId().getSequencia() != null)
												.mapToInt(item->item.getId().getSequencia())
												.max()
												.orElse(0);
				maxSeq++;

				for (ObrigacaoItem obrigacaoItem : itensContratuais) {
					// A fresh key is built so that the company and obligation ids follow the saved
					// obligation. This matters for a new obligation whose id was assigned only
					// moments earlier.
					if (obrigacaoItem.getId().getSequencia() != null && obrigacaoItem.getId().getSequencia() == sequencia) {
                        ObrigacaoItemPK pk = new ObrigacaoItemPK();
                        pk.setIdEmpresa(obrigacao.getId().getIdEmpresa());
                        pk.setIdObrigacao(obrigacao.getId().getIdObrigacao());
                        pk.setSequencia(sequencia);
                        obrigacaoItem.setId(pk);
                        // An item keeps its registration timestamp when it already has one. Only
                        // an unset timestamp becomes now().
                        if(obrigacaoItem.getDatHorCadastro() == null) {
                        	obrigacaoItem.setDatHorCadastro(LocalDateTime.now());
                        }
                        sequencia++;
					}
					// Item novo, ainda sem sequência definida
					if (obrigacaoItem.getId().getSequencia() == null) {
						sequencia = maxSeq;
						ObrigacaoItemPK pk = new ObrigacaoItemPK();
						pk.setIdEmpresa(obrigacao.getId().getIdEmpresa());
						pk.setIdObrigacao(obrigacao.getId().getIdObrigacao());
						pk.setSequencia(sequencia);
						obrigacaoItem.setId(pk);
						obrigacaoItem.setDatHorCadastro(LocalDateTime.now());
						sequencia++;
						maxSeq++;
					}

					// Verifica se existe o item contratual já salvo no banco com mesma sequencia
					ObrigacaoItem obrigacaoItemDb = this.getItemById(obrigacaoItem.getId().getIdEmpresa(), obrigacaoItem.getId().getIdObrigacao(), obrigacaoItem.getId().getSequencia());
					
					// Prepara os dados para checagem da atualização no histórico
					obrigacaoItem.setLovItemContrato(null);
					// An empty responsibles list on the stored item's obligation is turned into
					// null. An empty list and a missing one then compare equal in the diff.
					if (obrigacaoItemDb != null && obrigacaoItemDb.getObrigacao().getResponsaveis() != null
							&& obrigacaoItemDb.getObrigacao().getResponsaveis().isEmpty()) {
						obrigacaoItemDb.getObrigacao().setResponsaveis(null);
					}
					
					// Verifica se houve modificação
					String diffProps = BeanDiffUtils.generateBeanDiff(obrigacaoItem, obrigacaoItemDb, null, null);
					// A non-empty diff that does not mention "obrigacao" is logged as a
					// modification. A null diff is logged as an addition. Any other result writes
					// no history.
					if(diffProps != null && !diffProps.isEmpty() && !diffProps.contains("obrigacao")) {
						this.criarHistorico(obrigacaoItem.getId().getIdEmpresa(), obrigacaoItem.getId().getIdObrigacao(), null, 
								"Item Contratual - Modificado", idUsuario);
					
					} else if(diffProps == null) {
						this.criarHistorico(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null, 
								"Item Contratual - Adicionado", idUsuario);						
					}
				}
				// The whole list is saved in one batch after the loop, including items that had no
				// differences.
				obrigacaoItemDao.saveAll(itensContratuais);
			}
			
		} catch (DataIntegrityViolationException divExc) {
			// Constraint violations raised by any DAO call in the block reach the caller as
			// BusinessException.
			throw new BusinessException(divExc);
		}

		return obrigacao;
	}

	
	/**
	 * Bulk import. Each obligation gets defaults instead of errors for missing periodicity
	 * (one-off), frequency (1), start date (today), day rule and months. Ids are assigned from a
	 * single getNextId value. Contract structures, obligations and items are then saved in
	 * batches. Next, one import history row is written and entries are calculated per obligation.
	 * Finally, responsibles are linked to obligations by matching names.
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
		
		// The first document type of class "OBR" becomes the default for obligations without one.
		// An empty list aborts the whole import before anything is saved.
		List<TipoDocumento> tiposObrigacoes = cadastroService.findTiposDocumentosByClasse(idEmpresa, "OBR");
		if (tiposObrigacoes == null || tiposObrigacoes.isEmpty()) {
			throw new BusinessException("Não há tipos de obrigações definidos.");			
		}
		
		// Escolhe o primeiro <<Tipo de Obrigação>> definido...
		Integer idTipoPadrao = tiposObrigacoes.get(0).getId().getIdTipoDocumento();
		
		// Vários itens relacionados aos demais registros, a serem gravados...
		ArrayList<ObrigacaoItem> itensCtr = new ArrayList<ObrigacaoItem>();
		ArrayList<EstruturaPer> estruturasPer = new ArrayList<EstruturaPer>();

		// Ids are handed out in memory from one starting value, overwriting any id the input
		// carried. For example, if getNextId returns 40, three obligations become 40, 41 and 42.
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
			// Names longer than 120 characters are cut to their first 120 characters instead of
			// being rejected.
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
			// As in save, a working-day code clears the fixed day. The default below therefore
			// applies only when neither rule was given.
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
			// With no day rule at all, the fixed day becomes the start date's day of month. For
			// example, a start on the 18th gives diaFixo 18.
			if (obrigacao.getDiaFixo() == null && obrigacao.getDiaUtil() == null) {
				obrigacao.setDiaFixo(obrigacao.getDatInicioObrigacao().getDayOfMonth());
			}
			if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())) {
				if (obrigacao.getMesesUtilizar() == null || obrigacao.getMesesUtilizar().isEmpty()) {
					// An empty month list on a monthly import means all twelve months are active.
					obrigacao.setMesesUtilizar("1;2;3;4;5;6;7;8;9;10;11;12");
				}
			} 
			else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMANAL.getCode())) {
				if (obrigacao.getDiaSemana() == null) {
					// Weekly imports default to weekday 1. The calculator compares this value with
					// DayOfWeek.getValue(), where 1 is Monday.
					obrigacao.setDiaSemana(1);
				}
			}

			// The one-off and contract-end rules match save: a one-off obligation ends on its
			// start date, and any other end date may not pass the contract end.
			if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode())) {
				obrigacao.setFrequencia(1);
				obrigacao.setDatFinalObrigacao(obrigacao.getDatInicioObrigacao());
			} else if (obrigacao.getDatFinalObrigacao() != null){
				LocalDate terminoContrato = emp.getDatTerminoContrato();
				if (obrigacao.getDatFinalObrigacao().isAfter(terminoContrato)) {
					throw new BusinessException("A obrigação não pode ser gerada após o término do contrato da concessão.");					
				}
			}
			
			// Responsibles are stripped here and saved separately at the end of the import. Status
			// starts ACTIVE, and correspondence integration defaults to 1.
			obrigacao.setResponsaveis(null);
			obrigacao.setStatus(TipoStatusObrigacao.ATIVA.getCode());
			if (obrigacao.getIntegraCorrespondencia() == null) {
				obrigacao.setIntegraCorrespondencia(1);
			}
			// The import and registration times and the inserting user are set directly on each
			// bean before the batch save.
			obrigacao.setDatHorImportacao(LocalDateTime.now());
			obrigacao.setDatHorCadastro(LocalDateTime.now());
			obrigacao.setIdUsuarioIns(idUsuario);

			// Incluir itens contratuais que possam estar associados...
			if (obrigacao.getItensContratuais() != null) {
				// Items are renumbered from 1 within each obligation and given its new id. A
				// missing demand type defaults to "C". Each item's contract structure is collected
				// so that it is saved before the obligations.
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
				
				// Items move to the shared list and are detached from their obligation. The
				// obligation batch is therefore saved without them, and the items go in their own
				// batch afterwards.
				itensCtr.addAll(obrigacao.getItensContratuais());
				obrigacao.setItensContratuais(null);				
			}
			idx++;
		}
				
		// Salva a estrutura de itens...
		estruturaContratoDAO.saveAll(estruturasPer);
		
		// The saved list returned by the DAO replaces the input. The history, entry and
		// responsible steps below read ids and names from it.
		obrigacoes = obrigacaoContratualDAO.saveAll(obrigacoes);
		
		// Salva os itens da obrigação...
		if (itensCtr.size() > 0) {
			obrigacaoItemDao.saveAll(itensCtr);
		}
		

		// Registrar Histórico das obrigações geradas...
		ArrayList<ObrigacaoHistorico> historicos = new ArrayList<ObrigacaoHistorico>();
		// Each imported obligation gets one history row with sequence 1, and its entries are
		// calculated at once. Obligations without an id are skipped.
		for (ObrigacaoContratual obriga : obrigacoes) {
			if (obriga.getId().getIdObrigacao() == null) continue;
			
			ObrigacaoHistorico hist = new ObrigacaoHistorico();
			hist.getId().setIdEmpresa(idEmpresa);
			hist.getId().setIdObrigacao(obriga.getId().getIdObrigacao());
			hist.getId().setSequencia(1);
			hist.setDescricao("Obrigação Contratual - Importação");
			hist.setDatHorHistorico(LocalDateTime.now());
			hist.setIdUsuario(idUsuario);

			historicos.add(hist);			
			// calculaPeriodicidade saves the entries and approver copies itself, so its return
			// value is not used here.
			calculaPeriodicidade(obriga, idUsuario);
		}
		obrigacaoHistoricoDAO.saveAll(historicos);
		
		// Registra responsáveis, se houver...
		if (responsaveis != null) {
			// Each responsible is tied to the first imported obligation with the same name, so
			// duplicate names all map to the earliest one. When no name matches, the responsible
			// keeps whatever obligation id it already carried.
			for (ObrigacaoResponsavel resp : responsaveis) {
				for (ObrigacaoContratual obriga : obrigacoes) {
					if (obriga.getNome().equals(resp.getObrigacao().getNome())) {
						resp.getId().setIdObrigacao(obriga.getId().getIdObrigacao());
						break;
					}
				}
				resp.getId().setIdEmpresa(idEmpresa);
				resp.setTipo(TipoResponsavelObrigacao.RESPONSAVEL.getCode());
				// Imported responsibles are fixed as RESPONSAVEL with order 1 and a 7-day
				// deadline. They also lose the obligation reference that was needed only for name
				// matching.
				resp.setOrdem(1);
				resp.setDatHorCadastro(LocalDateTime.now());
				resp.setIdUsuarioIns(idUsuario);
				resp.setObrigacao(null);
				resp.setPrazo(7);
				obrigacaoResponsavelDAO.saveResponsavel(resp, idUsuario);	
			}
		}
		
		
		String ipExterno = "";
		
		// One audit row covers the whole batch and records the count in its text. The external IP
		// is passed as an empty string.
		segurancaService.registraAuditoria(idEmpresa, "Obrigações importadas - " + obrigacoes.size(),  idUsuario
				, TipoEventoAuditoria.OBRIGACAO_CRIAR.getCode(), ipExterno);
		
		return obrigacoes;
	}

	
	// Calcula a penúltima sexta-feira do mês informado...
	private LocalDate calculaPenultimaSextaMes(LocalDate dataCalc, List<Calendario> calendario) {
		// Começa com o dia final do mês selecionado...
		dataCalc = dataCalc.with(TemporalAdjusters.lastDayOfMonth());

		// Walks back from the month's last day one calendar working day at a time, counting
		// Fridays. After the first Friday it steps past it. The second Friday stays put, is
		// counted again on the next pass, and that ends the loop. For example, if the last two
		// working Fridays are the 27th and the 20th, the result is the 20th. 120 passes cap the
		// walk.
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

		// Works out the period that the candidate date belongs to and drops the candidate when a
		// stored entry falls inside that period. A recalculation therefore does not add a second
		// entry for a period that already has one. For example, a monthly candidate on the 15th
		// covers that whole month, and a stored entry on the 3rd blocks it.
		LocalDate datIni = null;
		LocalDate datFim = null;
		// Calcula as datas de início e final a partir da data calculada...
		if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.ANUAL.getCode())) {
			// Annual: the whole calendar year of the candidate, with the end pushed forward by
			// frequency years when the frequency is above 1.
			datIni = lcto.getDatObrigacao().with(TemporalAdjusters.firstDayOfYear());
			datFim = lcto.getDatObrigacao().with(TemporalAdjusters.lastDayOfYear());
			if (obrigacao.getFrequencia() > 1) {
				datFim = datFim.plusYears(obrigacao.getFrequencia());
			}
		} 
		else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMESTRAL.getCode())) {
			// Ajustamos para o período semestral...
			if (lcto.getDatObrigacao().getMonthValue() <= 6) {
				// Semiannual: January to June or July to December, chosen by the candidate's
				// month. A frequency above 1 adds six months per extra step. For example,
				// frequency 2 stretches a July–December period to the end of the following June.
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
		else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())) {
			// Monthly: the first to the last day of the candidate's month, with the end extended
			// by frequency months when the frequency is above 1.
			datIni = lcto.getDatObrigacao().with(TemporalAdjusters.firstDayOfMonth());
			datFim = lcto.getDatObrigacao().with(TemporalAdjusters.lastDayOfMonth());
			if (obrigacao.getFrequencia() > 1) {
				// Ajusta todo o intervalo para cobrir...
				datFim = datFim.plusMonths(obrigacao.getFrequencia());
			}
		}
		else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMANAL.getCode())) {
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
		else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.TRIMESTRAL.getCode())) {
			// Quarterly: the calendar quarter of the candidate's month. A frequency above 1
			// extends the end by three months per frequency unit.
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
		else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.DIARIO.getCode())) {
			// Daily periods are a single day, so only a stored entry on exactly the same date
			// blocks the candidate.
			datIni = lcto.getDatObrigacao();
			datFim = lcto.getDatObrigacao();
		}

		// Only stored entries are compared. A null itensDB accepts every candidate.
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
		// Gathers what the calculator needs for this obligation's company: stored entries,
		// working-day flags, the contract end, the calendar and the active months. It then runs
		// internalCalculaPeriodicidade and saves the resulting entries, each with a pending copy
		// of every obligation approver.
		Empresa empresa = coreService.getEmpresaById(obrigacao.getId().getIdEmpresa());
		Integer idEmpresa = empresa.getId();
		Integer idObrigacao = obrigacao.getId().getIdObrigacao();
		
		List<ObrigacaoLancamento> lctosBase = new ArrayList<ObrigacaoLancamento>();
		// An obligation without an id has no stored entries, so the calculator starts from an
		// empty list.
		if (idObrigacao != null) {
			lctosBase = obrigacaoLancamentoDAO.findByObrigacao(idEmpresa
					, idObrigacao, null);
		}
		
		// Lê os parâmetros para calcular o dia útil prévio:
		Boolean diaUtilCalculo = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.OBRIGACAO_DIA_UTIL_CALCULO);
		// A missing parameter means the calendar is not used for working days. A missing
		// diaUtilPosterior means the previous working day is used.
		if (diaUtilCalculo == null) {
			diaUtilCalculo = false;	// Não utiliza o Calendário...
		}
		// When true, dates moved off a weekend or non-working day go forward. When false, which is
		// also the default, they go back.
		Boolean diaUtilPosterior = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.OBRIGACAO_DIA_UTIL_POSTERIOR);
		if (diaUtilPosterior == null) {
			diaUtilPosterior = false;
		}
		
		// Variável contendo a data final do contrato
		LocalDate dataFimCalendario = empresa.getDatTerminoContrato();
		
		// Recupera o calendário a partir do mês de início da obrigação até o término do contrato...
		LocalDate datInicioAno = LocalDate.of(obrigacao.getDatInicioObrigacao().getYear(), obrigacao.getDatInicioObrigacao().getMonthValue(), 1);
		// The calendar runs from the 1st of the start month to the contract end.
		// calculaDiaUtilPrevio and calculaDiaUtilPosterior expect it in ascending date order.
		List<Calendario> calendario = coreService.findCalendarioByIntervalo(idEmpresa, datInicioAno, dataFimCalendario);

		List<Integer> mesesAtivos = new ArrayList<Integer>();
		// mesesUtilizar is a semicolon list such as "1;3;12". Each piece is trimmed and parsed, so
		// a non-numeric piece throws NumberFormatException.
		if (obrigacao.getMesesUtilizar() != null && !obrigacao.getMesesUtilizar().isEmpty() ) {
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
			// Entries are saved before the approver rows that point at their sequences.
			obrigacaoLancamentoDAO.saveAll(lctos);
		}

		if (aprovadores.size() > 0) {
			obrigacaoLancamentoResponsavelDAO.saveAll(aprovadores);
		}
		
		return lctos; 
	}

	/**
	 * Turns an obligation's schedule into new entry dates. It first deletes stored entries that
	 * are pending, and also open correspondence-linked entries dated past the effective end. It
	 * then walks dates from the start to the end using the weekly, daily, fixed-day or working-day
	 * rule, shifting dates off weekends, non-working days and holidays. Candidates in a period
	 * that already has a stored entry are skipped. The rest get sequences after the highest stored
	 * one and PENDENTE status. It returns null when a repeating obligation's end precedes its
	 * start, and throws when the calendar is empty.
	 */
	public List<ObrigacaoLancamento> internalCalculaPeriodicidade(final ObrigacaoContratual obrigacao, final List<ObrigacaoLancamento> lctosBase,
			final LocalDate datTerminoContrato, final List<Calendario> calendario, final Boolean diaUtilCalculo,
			final Boolean diaUtilPosterior, final Integer idUsuario, final List<Integer> mesesAtivos) {
		/***** DEFINICOES *****/
		final String ULTIMO_DIA_UTIL = "UDM";							// Ultimo dia util do mes
		final String ULTIMA_SEXTA_MES = "USF";							// Ultima sexta-feira do mes
		final String PENULTIMA_SEXTA_MES = "PSF";						// Penultima sexta-feira do mes

		LocalDate dataInicio = obrigacao.getDatInicioObrigacao();		// Data de Inicio
		LocalDate dataFim = LocalDate.from(dataInicio);					// Data Fim
		LocalDate dataUtil;												// Dia util

		int seqLcto;													// Sequencia do lancamento.

		TemporalUnit freqField = null;									// Tipo de incremento

		int diaMes = 0;													// Necessario para Periodicidade Mensal

		// Chooses the step unit for later plus() calls. Daily and fixed use days and weekly uses
		// weeks. Quarterly, semiannual and monthly use months, scaled by 3 or 6 later. Annual uses
		// years. Event-driven leaves the unit null, and any unknown code is rejected.
		switch (obrigacao.getPeriodicidade()) {
			case 'D':												    // Diaria
			case 'U':												    // Fixa
				freqField = ChronoUnit.DAYS;
				break;
			case 'S':														// Semanal
				freqField = ChronoUnit.WEEKS;

				break;
			case 'T':														// Trimestral
			case 'R':														// Semestral
			case 'M':														// Mensal
				freqField = ChronoUnit.MONTHS;

				break;
			case 'A':														// Anual
				freqField = ChronoUnit.YEARS;
				break;
			case 'E':														// Evento
				break;
			default:
				throw new BusinessException("Periodicidade desconhecida: " + obrigacao.getPeriodicidade());
		}

		/***** TERMINO *****/

		LocalDate dataCalc = LocalDate.from(dataInicio);						// Controle do calculo
		LocalDate effectiveDataFim;

		// effectiveDataFim is the obligation end when it does not pass the contract end, otherwise
		// the contract end. With no contract end it is the obligation end, possibly null. It
		// decides which linked entries are dropped below.
		if (datTerminoContrato == null)
			effectiveDataFim = obrigacao.getDatFinalObrigacao();
		else if(obrigacao.getDatFinalObrigacao()!=null && !obrigacao.getDatFinalObrigacao().isAfter(datTerminoContrato) )
			effectiveDataFim = obrigacao.getDatFinalObrigacao();
		else
			effectiveDataFim = datTerminoContrato;
		
		/***************************** Tratamento para geração de Lançamentos já existentes *****************************/
		
		if (lctosBase != null) {

			ArrayList<ObrigacaoLancamento> lctosDel = new ArrayList<>();
			Iterator<ObrigacaoLancamento> it = lctosBase.iterator();

			// Iterator.remove takes each deleted entry out of lctosBase, so the rest of the method
			// sees only the kept ones. Entries with an execution date are never removed.
			while( it.hasNext() ){
				ObrigacaoLancamento lcto = it.next();

				// Lancamentos PENDENTES (nao vinculados a correspondencias) -> deletar
				boolean isPendente = lcto.getDatExecucao() == null
						&& lcto.getIdCorrespondencia() == null;

				// Lancamentos INTEGRADOS (vinculados a correspondencias nao cumpridas) cuja
				// data de obrigacao cai APOS a nova data de termino -> deletar junto com o
				// plano de acao.
				// Correspondencias CUMPRIDAS (datExecucao != null) sao sempre mantidas.
				boolean isIntegradoAposDataFim = lcto.getDatExecucao() == null
						&& lcto.getIdCorrespondencia() != null
						&& effectiveDataFim != null
						&& lcto.getDatObrigacao().isAfter(effectiveDataFim);

				if (isPendente || isIntegradoAposDataFim) {
					lctosDel.add(lcto);
					it.remove();
				}
			}

			if (lctosDel.size() > 0 ){
				for (ObrigacaoLancamento lcto : lctosDel) {
					// Action plans and approvers are deleted before their entry, looked up by company,
					// obligation and sequence.
					List<ObrigacaoPlanoAcao> planosAcao = obrigacaoPlanoAcaoDAO.findPlanos(lcto.getId().getIdEmpresa(),
							lcto.getId().getIdObrigacao(), lcto.getId().getSequencia() );

					obrigacaoPlanoAcaoDAO.deleteAll( planosAcao );
					obrigacaoLancamentoResponsavelDAO.deleteByObrigacao(lcto.getId().getIdEmpresa(), lcto.getId().getIdObrigacao(), lcto.getId().getSequencia());
				}

				// The entries are deleted only after every action plan and approver row that
				// depends on them is gone.
				obrigacaoLancamentoDAO.deleteAll(lctosDel);
			}

			// When stored entries survive, one-off and event-driven obligations return them
			// unchanged, so a recalculation never creates a second one-off entry.
			if (lctosBase.size() > 0) {
				// Sem necessidade de recalcular.
				if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode()))
					return lctosBase;
				else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.EVENTUAL.getCode()))
					return lctosBase;
			}
		}

		// Event-driven obligations never generate dates, so the stored list is returned as it
		// stands, possibly empty.
		if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.EVENTUAL.getCode()))
			return lctosBase;


		/***** PREPARACOES E CONTROLES *****/

		if ( obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode()) ) {
			// Month selection is required for monthly schedules and refused for all others. For
			// example, "1;6" on a weekly obligation is rejected.
			if( mesesAtivos==null || mesesAtivos.isEmpty())
				throw new BusinessException("Meses da obrigação devem ser selecionados.");
		} else if (mesesAtivos!=null && !mesesAtivos.isEmpty() ) {
			throw new BusinessException("Meses de exceção só podem ser utilizados em periodicidade mensal.");
		}

		// dataFim, the loop limit, is the obligation end capped by the contract end. When the
		// obligation has no end, the contract end is used.
		if (datTerminoContrato == null)
			dataFim = obrigacao.getDatFinalObrigacao();
		else {
			LocalDate terminoCtr = datTerminoContrato;

			if (obrigacao.getDatFinalObrigacao() == null || obrigacao.getDatFinalObrigacao().isAfter(terminoCtr))
				dataFim = terminoCtr;
			else if (obrigacao.getDatFinalObrigacao() != null || obrigacao.getDatFinalObrigacao().isBefore(terminoCtr))
				dataFim = obrigacao.getDatFinalObrigacao();

			// A limit before the start ends the calculation with null for repeating obligations. A
			// one-off obligation instead moves the limit to its start so that its single date can
			// still be produced.
			if (dataFim.isBefore(dataCalc)) {
				if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode()))
					dataFim = dataCalc;
				else
					return null;
			}
		}

		// Watchdog shared by every loop below. If dataCalc stays on the same date for more than
		// five passes, the loop is abandoned.
		LocalDate dataWatch = null;
		int watchDog = 0;

		/***** CALCULO *****/

		List<ObrigacaoLancamento> lctos = new ArrayList<>();

		// Every date rule needs the calendar. When it is null or empty, the else branch at the end
		// throws with the obligation's date range.
		if (calendario != null && !calendario.isEmpty()) {

			// Calcula periodicidade Semanal
			if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMANAL.getCode())) {
				diaMes = 0;

				// Weekly: the first pass aligns dataCalc to the configured weekday (1 = Monday).
				// Every later pass adds frequency weeks.
				while (dataCalc.compareTo(dataFim) <= 0) {

					if (dataWatch == null) {
						dataWatch = dataCalc;
						watchDog = 0;
					} else if (dataWatch.equals(dataCalc)) {
						watchDog++;

						if (watchDog > 5)
							break;
					} else
						dataWatch = dataCalc;

					ObrigacaoLancamento lcto = new ObrigacaoLancamento();

					lcto.setDatObrigacao(dataCalc);

					if (obrigacao.getIdResponsavelEntrega() != null)
						lcto.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());

					if (diaMes++ == 0) {
						// A start past the target weekday moves back to that weekday and then
						// forward by frequency weeks. For example, a start on Thursday (4) with
						// diaSemana 2 and frequency 1 goes back 2 days to Tuesday and then forward
						// 7. A start before the target weekday simply moves forward to it.
						if (dataCalc.getDayOfWeek().getValue() > obrigacao.getDiaSemana()) {
							dataCalc=dataCalc.minusDays(dataCalc.getDayOfWeek().getValue() - obrigacao.getDiaSemana());
							dataCalc=dataCalc.plusDays(obrigacao.getFrequencia() * 7L);
						} else if (dataCalc.getDayOfWeek().getValue() < obrigacao.getDiaSemana())
							dataCalc=dataCalc.plusDays(obrigacao.getDiaSemana() - dataCalc.getDayOfWeek().getValue());
					} else {
						dataCalc=dataCalc.plusDays(obrigacao.getFrequencia() * 7L);
					}

					// Only a calendar holiday shifts a weekly date. dataCalc keeps the unshifted
					// weekday, so a holiday move does not carry into later weeks.
					LocalDate datObrigacao = dataCalc;

					// Verifica se a data de vencimento caiu em um feriado.
					LocalDate datSemanalCheck = dataCalc;
					if( calendario.stream().anyMatch(c -> c.getId().getData().equals(datSemanalCheck) && c.isFeriadoFlag()) ) {
						datObrigacao = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario, datObrigacao,
								diaUtilPosterior);
					}

					lcto.setDatObrigacao(datObrigacao);

					// The first shifted date past the limit ends the weekly loop.
					if (datObrigacao.isAfter(dataFim))
						break;
					else
						addLancamento(obrigacao, lcto, lctos, lctosBase);

				}
			}
			else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.DIARIO.getCode())) {
				// Calcula periodicidade Diaria

				Integer frequencia = obrigacao.getFrequencia();

				// Daily: each date is moved off weekends (plain rule) or onto a calendar working
				// day (when diaUtilCalculo is on), and then off holidays. A null frequency counts
				// as 1.
				if (frequencia == null )
					frequencia = 1;

				while (dataCalc.compareTo(dataFim) <= 0) {

					if (dataWatch == null) {
						dataWatch = dataCalc;
						watchDog = 0;
					} else if (dataWatch.equals(dataCalc)) {
						watchDog++;

						if (watchDog > 5)
							break;
					} else
						dataWatch = dataCalc;

					ObrigacaoLancamento lcto = new ObrigacaoLancamento();

					LocalDate datObrigacao = dataCalc;

					// Without the calendar rule, only Saturday and Sunday are avoided, stepping
					// one day at a time. A Saturday goes back to Friday by default, or forward to
					// Monday when diaUtilPosterior is set.
					if (!diaUtilCalculo) {
						// Se nao for dia util
						while (datObrigacao.getDayOfWeek().equals(DayOfWeek.SATURDAY)
								|| (datObrigacao.getDayOfWeek().equals(DayOfWeek.SUNDAY))) {

							if (diaUtilPosterior)
								// Se cair em um sabado ou domingo adianta para segunda
								datObrigacao = datObrigacao.plusDays(1);
							else
								// Se cair em um sabado ou domingo antecipa para sexta
								datObrigacao = datObrigacao.minusDays(1);
						}
					} else {
						// Dia util
						if (diaUtilPosterior)
							datObrigacao = calculaDiaUtilPosterior(1, datObrigacao, calendario, datObrigacao);
						else
							datObrigacao = calculaDiaUtilPrevio(1, datObrigacao, calendario, datObrigacao);
					}

					datObrigacao = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario, datObrigacao,
							diaUtilPosterior);

					lcto.setDatObrigacao(datObrigacao);

					if (obrigacao.getIdResponsavelEntrega() != null)
						lcto.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());

					if (datObrigacao.isAfter(dataFim))
						break;

					addLancamento(obrigacao, lcto, lctos, lctosBase);

					// The next date counts frequency days from the shifted date, not from
					// dataCalc.
					dataCalc = datObrigacao.plusDays(frequencia * 1L);
				}
			} else {
				// Fixed-day branch, used for every periodicity other than weekly and daily when
				// diaFixo is set. The first pass moves the start to the fixed day, in the current
				// month or the next one. Later passes step by the periodicity and snap back to the
				// fixed day.
				if (obrigacao.getDiaFixo() != null) {

					while (dataCalc.compareTo(dataFim) <= 0) {

						if (dataWatch == null) {
							dataWatch = dataCalc;
							watchDog = 0;
						} else if (dataWatch.equals(dataCalc)) {
							watchDog++;

							if (watchDog > 5)
								break;
						} else
							dataWatch = dataCalc;

						ObrigacaoLancamento lcto = new ObrigacaoLancamento();

						lcto.setDatObrigacao(dataCalc);

						if (obrigacao.getIdResponsavelEntrega() != null)
							lcto.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());

						Integer diaFixo = obrigacao.getDiaFixo();

						// diaMes 0 marks the first pass. A start on the 10th with diaFixo 25 moves
						// to the 25th of the same month. With diaFixo 5, it moves to the 1st of
						// the next month plus 4 days, which is the 5th.
						if (diaMes == 0) {
							diaMes = dataInicio.getDayOfMonth();

							if (diaFixo >= diaMes)
								dataInicio = dataInicio.plusDays(diaFixo - diaMes);
							else
								dataInicio = dataInicio.with(TemporalAdjusters.firstDayOfMonth()).plusMonths(1)
										.plusDays(diaFixo - 1);

							LocalDate datObrigacao = LocalDate.from(dataInicio);

							if (!diaUtilCalculo) {
								// Se nao for dia util
								while (datObrigacao.getDayOfWeek().equals(DayOfWeek.SATURDAY)
										|| (datObrigacao.getDayOfWeek().equals(DayOfWeek.SUNDAY))) {

									if (diaUtilPosterior)
										// Se cair em um sabado ou domingo adianta para segunda
										datObrigacao = datObrigacao.plusDays(1);
									else
										// Se cair em um sabado ou domingo antecipa para sexta
										datObrigacao = datObrigacao.minusDays(1);
								}
							} else {
								// Dia util
								if (diaUtilPosterior)
									datObrigacao = calculaDiaUtilPosterior(1, datObrigacao, calendario, datObrigacao);
								else
									datObrigacao = calculaDiaUtilPrevio(1, datObrigacao, calendario, datObrigacao);
							}

							datObrigacao = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario,
									datObrigacao, diaUtilPosterior);

							lcto.setDatObrigacao(datObrigacao);
						} else {
							// delta turns the frequency into months: 6 for semiannual, 3 for
							// quarterly. For every other periodicity it stays 1, and freqField
							// supplies the unit.
							int delta = 1;

							if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMESTRAL.getCode())) {
								delta = 6;
							}

							if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.TRIMESTRAL.getCode())) {
								delta = 3;
							}

							if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.ANUAL.getCode())) {
								try {
									// The annual step rebuilds the date frequency years later with
									// the same month and day. When that day does not exist, as
									// with day 29 of February in a non-leap year, day minus 1 (the
									// 28th) is used.
									dataInicio = LocalDate.of(
													dataInicio.getYear() + obrigacao.getFrequencia().intValue(),
													dataInicio.getMonthValue(),
													dataInicio.getDayOfMonth());
								} catch (DateTimeException dtmExc) {
									//Preciso fazer isso para, caso do ano atual, não estourar uma exception por data invalida.
									dataInicio = LocalDate.of(
											dataInicio.getYear() + obrigacao.getFrequencia().intValue(),
											dataInicio.getMonthValue(),
											dataInicio.getDayOfMonth()-1);
								}
							} else if ( obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode()) ){

								// The monthly step adds frequency months and then snaps to
								// diaFixo, or to the month's last day when diaFixo reaches the
								// month's length. For example, diaFixo 31 in a 30-day month gives
								// the 30th.
								dataInicio = dataInicio.plusMonths(obrigacao.getFrequencia());

								if (obrigacao.getDiaFixo() >= dataInicio.lengthOfMonth())
									//Ultimo dia do mes... semelhante ao Calendar.DATE - 1
									dataInicio = dataInicio.with(TemporalAdjusters.lastDayOfMonth());
								else
									dataInicio = LocalDate.of(dataInicio.getYear(), dataInicio.getMonthValue(), obrigacao.getDiaFixo());

								//Ignoramos a flag de diaUtilCalculo e posterior pois isso atrapalharia o controle de fluxo, ex.: posso aumentar o
								//mes ja que o scc caiu num mes desabilitado.
								if (!mesesAtivos.contains(dataInicio.getMonthValue())) {
									// Se o mes estiver desativado pula para o proximo periodo sem gerar lancamento
									diaMes = dataInicio.getDayOfMonth();
									// A skipped month still moves dataCalc and diaMes forward, so
									// the next pass steps on from it. For example, active months
									// "1;7" with frequency 1 walk through February to June without
									// creating entries.
									dataCalc = dataInicio;
									continue;
								}
							} else if ( obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMESTRAL.getCode()) ){
								// The semiannual step adds six times the frequency in months and
								// snaps to diaFixo, the same way as the monthly step.
								dataInicio = dataInicio.plusMonths(obrigacao.getFrequencia() * delta);

								if (obrigacao.getDiaFixo() >= dataInicio.lengthOfMonth())
									//Ultimo dia do mes... semelhante ao Calendar.DATE - 1
									dataInicio = dataInicio.with(TemporalAdjusters.lastDayOfMonth());
								else
									dataInicio = LocalDate.of(dataInicio.getYear(), dataInicio.getMonthValue(), obrigacao.getDiaFixo());
							} else {
								// Soma numero de meses ou semanas conforme a perioiocidade informada
								// na obrigacao
								dataInicio = dataInicio.plus(obrigacao.getFrequencia() * delta, freqField);
							}

							// datAux keeps the unshifted fixed-day date. It is restored into
							// dataInicio after the weekend and holiday shifts, so the next step
							// starts from the fixed day rather than from the shifted one.
							LocalDate datAux = LocalDate.from(dataInicio);

							diaMes = dataInicio.getDayOfMonth();

							LocalDate datObrigacao = LocalDate.from(dataInicio);

							if (!diaUtilCalculo) {
								// Se nao for dia util
								while (datObrigacao.getDayOfWeek().equals(DayOfWeek.SATURDAY)
										|| (datObrigacao.getDayOfWeek().equals(DayOfWeek.SUNDAY))) {

									if (diaUtilPosterior)
										// Se cair em um sabado ou domingo adianta para segunda
										datObrigacao = datObrigacao.plusDays(1);
									else
										// Se cair em um sabado ou domingo antecipa para sexta
										datObrigacao = datObrigacao.minusDays(1);
								}
							} else {
								// Dia util
								if (diaUtilPosterior) {
									datObrigacao = calculaDiaUtilPosterior(1, datObrigacao, calendario, datObrigacao);
									dataFim = calculaDiaUtilPosterior(1, dataFim, calendario, dataFim);
								} else {
									datObrigacao = calculaDiaUtilPrevio(1, datObrigacao, calendario, datObrigacao);
									dataFim = calculaDiaUtilPosterior(1, dataFim, calendario, dataFim);
								}
							}

							// The limit is checked before the holiday shift below. A date on or
							// before dataFim is therefore kept even if that shift moves it later.
							if (datObrigacao.isAfter(dataFim))
								break;

							datObrigacao = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario,
									datObrigacao, diaUtilPosterior);

							lcto.setDatObrigacao(datObrigacao);

							dataInicio = datAux;
						}

						// dataCalc follows dataInicio, so the while condition tracks the unshifted
						// fixed-day date.
						dataCalc = LocalDate.from(dataInicio);

						addLancamento(obrigacao, lcto, lctos, lctosBase);
						// A one-off obligation stops after its first candidate, whether or not
						// addLancamento kept it.
						if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode()))
							break;
					}
				} else {
					// Working-day rule: diaUtil is "UDM" (last working day), "USF" (last Friday),
					// "PSF" (penultimate Friday) or a number N, meaning the Nth working day of the
					// month.
					if (obrigacao.getDiaUtil() != null) {

						final String diaUtil = obrigacao.getDiaUtil();

						//Controle - primeira iteracao
						boolean primeiraIteracaoDiaUtil = true;

						while (dataCalc.compareTo(dataFim) <= 0) {

							if (dataWatch == null) {
								dataWatch = dataCalc;
								watchDog = 0;
							} else if (dataWatch.equals(dataCalc)) {
								watchDog++;

								if (watchDog > 5)
									break;
							} else
								dataWatch = dataCalc;

							dataUtil = null;

							// Last working day: from the month's last day, calculaDiaUtilPrevio
							// takes the nearest calendar working day on or before it. When none is
							// found, it falls back to that last day.
							if (diaUtil.equals(ULTIMO_DIA_UTIL)) {
								dataCalc = dataCalc.with(TemporalAdjusters.lastDayOfMonth());
								dataUtil = calculaDiaUtilPrevio(1, dataCalc, calendario, dataCalc);

							} else if (diaUtil.equals(ULTIMA_SEXTA_MES)) {
								dataCalc = dataCalc.with(TemporalAdjusters.lastDayOfMonth());
								// final do mes / ultimo diautil!

								int loopCtl = 0;
								int idxFriday = 0;

								// Steps back one working day at a time. The first Friday is
								// counted but not stepped past, so the next pass lands on it again
								// and counts it a second time, which ends the loop on that Friday.
								// 120 passes cap the search.
								do {

									// Retrocede um dia util de cada vez ateh encontrar uma sexta-feira
									dataCalc = calculaDiaUtilPrevio(1, dataCalc, calendario, dataCalc);

									if (dataCalc.getDayOfWeek().compareTo(DayOfWeek.FRIDAY) == 0)
										idxFriday++;
									else
										dataCalc = dataCalc.minusDays(1);

								} while (++loopCtl <= 120 && idxFriday <= 1);
								dataUtil = dataCalc;

							} else if (diaUtil.equals(PENULTIMA_SEXTA_MES)) {
								dataUtil = calculaPenultimaSextaMes(dataCalc, calendario);
							} else {
								// N is parsed from diaUtil, so any code other than the three names
								// must be numeric, or Integer.valueOf throws
								// NumberFormatException.
								Integer diaUtilInt = Integer.valueOf(diaUtil);
								//Controle
								LocalDate dataInicioPeriodo = dataCalc;
								// Muda dataCalc para o primeiro dia do mes
								dataCalc = dataCalc.with(TemporalAdjusters.firstDayOfMonth());

								// Counts N working days from the 1st of the month, with no
								// fallback date. When the calendar has no working day from that
								// date on, the result is null and the check below aborts the
								// calculation.
								dataUtil = calculaDiaUtilPosterior(diaUtilInt, dataCalc, calendario, null);

								//Esta verificacao se faz necessaria pois as opcoes anteriores ja tiram esse problema no ato da obtencao do dia util,
								//mas no caso desta opcao (XX dia util do mes) o dia util pode cair antes do inicio do periodo.
								if(primeiraIteracaoDiaUtil && dataUtil.isBefore(dataInicioPeriodo) ) {
									//Adicionamos 1 mes a data de calculo mantendo o dia 1.
									dataCalc = dataCalc.plusMonths(1);
									//Recalculamos o dia util no mes seguinte.
									dataUtil = calculaDiaUtilPosterior(diaUtilInt, dataCalc, calendario, null);
								}

								primeiraIteracaoDiaUtil = false;
							}

							// A null date means the calendar could not supply the day. The whole
							// calculation stops with an error instead of skipping the month.
							if (dataUtil == null) {
								throw new BusinessException(String.format(
										"Data '%s': Não há calendário disponível para cálculo, operação cancelada.",
										dataCalc.toString()));
							}

							ObrigacaoLancamento lcto = new ObrigacaoLancamento();

							// Contrabalanca o fim de mes.
							dataUtil = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario, dataUtil,
									true);

							lcto.setDatObrigacao(dataUtil);

							// For a one-off obligation, a date past the limit means the start date
							// and the working-day rule cannot meet, and this is reported as an
							// error. Repeating obligations just stop.
							if (dataUtil.isAfter(dataFim)) {
								if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode()))
									throw new BusinessException(String.format(
											"Obrigação (%s): Não foi possível gerar o lançamento. A data informada em 'Início Validade' não coincide com o Dia Útil selecionado na configuração.",
											obrigacao.getNome()));
								else
									break;
							}

							if (obrigacao.getIdResponsavelEntrega() != null)
								lcto.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());

							// A disabled month produces no entry, and the loop continues one month
							// after the computed date. The test uses dataCalc's month, which for
							// the numeric rule is the 1st of the computed month.
							if ( obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())
									&& !mesesAtivos.contains(dataCalc.getMonthValue()) ){
								//Verifica se o mes esta habilitado. Se nao estiver vamos para o proximo
								//para continuar o lop.
								dataCalc = dataUtil.plusMonths(1);
								continue;
							}

							// The next pass starts from the computed working day plus the step:
							// frequency months, multiplied by 3 for quarterly and by 6 for
							// semiannual. Each rule then re-anchors to the new month, for example
							// the numeric rule goes back to the 1st.
							dataCalc=getProximaData(dataUtil, obrigacao.getFrequencia(), freqField, obrigacao.getPeriodicidade());

							addLancamento(obrigacao, lcto, lctos, lctosBase);
							if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode()))
								break;
						}
					}
				}
			}

			// New sequences continue after the highest stored one. For example, stored sequences
			// 1, 2 and 5 make the first new entry number 6.
			seqLcto = 0;

			if (lctosBase.size() > 0) {
				// Parte para verificar qual foi a ultima sequencia existente.
				for (ObrigacaoLancamento lctoBase : lctosBase) {
					if (seqLcto < lctoBase.getId().getSequencia())
						seqLcto = lctoBase.getId().getSequencia();
				}
			}

			// Verifica se a data de obrigacao jah existia.
			for (int idx = 0; idx < lctos.size(); idx++) {
				ObrigacaoLancamento lcto = lctos.get(idx);

				for (ObrigacaoLancamento item : lctosBase) {
					if (item.getDatObrigacao().equals(lcto.getDatObrigacao())) {
						lctos.remove(idx);
						// Recomeca do inicio (o incremento do laco leva a 0)
						idx = -1;

						break;
					}
				}
			}

			// Atualiza codigo da sequencia e status do lancamento.
			for (ObrigacaoLancamento lcto : lctos) {
				// Each new entry receives the obligation's keys, the next sequence and PENDENTE
				// status.
				lcto.getId().setIdObrigacao(obrigacao.getId().getIdObrigacao());
				lcto.getId().setIdEmpresa(obrigacao.getId().getIdEmpresa());
				ObrigacaoLancamentoPK id = lcto.getId();
				seqLcto++;
				id.setSequencia(seqLcto);

				lcto.setStatus(TipoStatusResponsavel.PENDENTE.getCode());
			}

			// Producing nothing is an error only when no stored entry is left either, for example
			// on a first calculation whose every date falls past the limit.
			if( lctos==null || lctos.isEmpty() ) {
				if (lctosBase.isEmpty()) {
					throw new BusinessException(String.format(
							"Obrigação (%s): Lançamentos não foram gerados, verifique.",
							obrigacao.getNome()));
				}
			}

			// Atualiza o campo ResponsavelEntrega dos lancamentos pendentes ou integrados a partir de hoje.
			if( !lctosBase.isEmpty() ) {
				// Stored entries that are pending or integrated and dated today or later take the
				// obligation's current delivery owner, and each is saved on its own. Older entries
				// keep their owner.
				LocalDate hoje = LocalDate.now();

				for (ObrigacaoLancamento lctoBase : lctosBase) {
					if ((lctoBase.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()) ||
							lctoBase.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode()))
							&& !lctoBase.getDatObrigacao().isBefore(hoje)) {

						lctoBase.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());
						obrigacaoLancamentoDAO.saveLancamento(lctoBase);
					}
				}
			}

			return lctos;

		} else {
			// The error message shows the start and end as dd/MM/yyyy, with " - " when there is no
			// end.
			final DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			throw new BusinessException(
				String.format("Calendário não disponível para o intervalo ('%s à %s').",
					dateFmt.format(obrigacao.getDatInicioObrigacao()),
					obrigacao.getDatFinalObrigacao() != null ? dateFmt.format(obrigacao.getDatFinalObrigacao()) : " - "));
		}

	}

	/**
	 * Metodo que informa a data de acordo com os parâmetros passados
	 * 
	 * @param dataInicio
	 * @param frequencia
	 * @param tipoFrequencia
	 * @param periodicidade
	 * @return
	 */
	private LocalDate getProximaData(LocalDate dataInicio, Integer frequencia, TemporalUnit tipoFrequencia, Character periodicidade) {
		// A null frequency counts as 1. Semiannual multiplies it by 6 and quarterly by 3 in the
		// caller's unit. For example, semiannual frequency 2 in months returns the date 12 months
		// later.
		if (frequencia == null)
			frequencia = 1;
		long passo = frequencia;
		if (periodicidade.equals(TipoPeriodicidade.SEMESTRAL.getCode()))
			passo = frequencia * 6L;
		else if (periodicidade.equals(TipoPeriodicidade.TRIMESTRAL.getCode()))
			passo = frequencia * 3L;
		return dataInicio.plus(passo, tipoFrequencia);
	}

	/**
	 * Localiza o {@code n}-ésimo dia útil contado para trás a partir de
	 * {@code dataReferencia} no <em>já ordenado</em> {@code calendario}.
	 *
	 * <p>Procura a primeira data do calendário igual ou posterior à referência e,
	 * a partir dela, percorre o calendário do fim ao início contando os dias úteis.
	 * A própria referência conta, se for dia útil.</p>
	 *
	 * <p>Ex.: com a lista crescente
	 * {@code 13, 14, 15, 16, 17, 20, 21, 22, 23, 24, 27, 28, 29, 30, 31} e
	 * referência {@code 29}:</p>
	 * <pre>
	 *   1º: 29
	 *   2º: 28.
	 * </pre>
	 * e uma referência {@code 16} terá:
	 * <pre>
	 *   1º: 16
	 *   2º: 15.
	 * </pre>
	 *
	 * @param diaUtil   quantos dias úteis atrás buscar (a partir de 1)
	 * @param dataReferencia   data de comparação
	 * @param calendario a lista com os dados do Calendário em ordem crescente
	 * @param defaultDate data retornada quando nenhum dia útil é encontrado (opcional)
	 * @return a data encontrada
	 */
	private LocalDate calculaDiaUtilPrevio(Integer diaUtil, LocalDate dataReferencia, List<Calendario> calendario, LocalDate defaultDate) {
		// Works in two passes. A forward scan finds the first calendar date on or after the
		// reference, then a backward walk from that index counts working days. If the reference
		// itself is missing, the walk starts at the next later date, which is counted when it is a
		// working day. When every calendar date precedes the reference, or no working day is
		// found, defaultDate is returned, or null when that is absent.
		int calcDiaUtil = 0;
		LocalDate dataUtil = null;
		// Encontra a primeira data do calendário igual ou posterior à referência
		int idxData = -1;
		for (int idxLoop = 0; idxLoop < calendario.size(); idxLoop++) {
			Calendario dataCal = calendario.get(idxLoop);
			if (dataCal.getId().getData().compareTo(dataReferencia) >= 0) {
				idxData = idxLoop;
				break;
			}
		}
		if (idxData != -1) {
			// Percorre o calendário para trás a partir da referência
			Calendario dataCal;
			for (; idxData >= 0; idxData--) {
				dataCal = calendario.get(idxData);
				if (dataCal.isDiaUtilFlag()) {
					calcDiaUtil++;
					// Guarda o último dia útil contado
					// Ao final teremos a data mais antiga do intervalo
					dataUtil = dataCal.getId().getData();
				}
				if (calcDiaUtil >= diaUtil)
					break;
			}
		}
		// Se não encontrou e foi informado um dia default, utiliza o dia default
		if (dataUtil == null && defaultDate != null)
			return defaultDate;
		return dataUtil;
	}

	/**
	 * Localiza o {@code n}-ésimo dia útil em diante a partir de dataReferencia
	 * (a própria referência conta, se for dia útil)
	 * 
	 * Ex.: com a lista
	 * [13, 14, 15, 16, 17, 20, 21, 22, 23, 24, 27, 28, 29, 30, 31] e a referência
	 * "16", usando dias úteis igual a 2
	 * 
	 * <pre>
	 * 		1º: 16
	 * 		2º: 17
	 * </pre>
	 * 
	 * @param diaUtil          quantidade de dias considerados úteis
	 * @param dataReferencia   data de comparação
	 * @param calendario       a lista com os dados do Calendário em ordem crescente
	 * @param defaultDate      data retornada quando nenhum dia útil é encontrado (opcional)
	 * @return a data encontrada
	 */
	private LocalDate calculaDiaUtilPosterior(Integer diaUtil, LocalDate dataReferencia, List<Calendario> calendario, LocalDate defaultDate) {
		// Skips dates before the reference and counts working days from there. If the calendar
		// ends first, it returns the last working day counted even though fewer than diaUtil were
		// found. It returns defaultDate, or null, only when no working day was counted.
		int calcDiaUtil = 0;
		LocalDate dataUtil = null;
		for (Calendario dataCal : calendario) {
			if (dataCal.getId().getData().isBefore(dataReferencia)) {
				continue;
			}
			if (dataCal.isDiaUtilFlag()) {
				calcDiaUtil++;
				// Guarda o último dia útil contado
				dataUtil = dataCal.getId().getData();
			}
			if (calcDiaUtil >= diaUtil)
				break;
		}
		// Se não encontrou e foi informado um dia default, utiliza o dia default
		if (dataUtil == null && defaultDate != null)
			return defaultDate;
		return dataUtil;
	}

	/**
	 * Localiza todos os lançamento de uma obrigação contratual
	 * 
	 * @param idEmpresa   identificação da empresa
	 * @param idObrigacao identificação da obrigação contratual
	 * @param status      apenas com os status informados (opcional)
	 * @return lista de lançamentos
	 */
	@Override
	public List<ObrigacaoLancamento> findLancamentosByObrigacao(Integer idEmpresa, Integer idObrigacao, List<Integer> status) {
		// Zero counts as a missing id for both keys. status is passed through unchanged, and save
		// calls this with null.
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if (idObrigacao == null || idObrigacao.equals(0))
			throw new BusinessException("Identificador da obrigação não informado.");
		return obrigacaoLancamentoDAO.findByObrigacao(idEmpresa, idObrigacao, status);
	}

	/**
	 * Altera o status de um Lançamento, para PENDENTE
	 * 
	 * @param idEmpresa     identificador da empresa
	 * @param idObrigacao   identificador da obrigação contratual
	 * @param sequencia     identificador do lançamento
	 * @param idUsuario     Id usuário que está executando a operação
	 * @throws BusinessException parâmetros inválidos ou dados não encontrados
	 */
	@Override
	@Transactional
	public Boolean executeReabrir(Integer idEmpresa, Integer idObrigacao, Integer sequencia, Integer idUsuario) throws BusinessException {

		// Verificamos os parâmetros informados
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if (idObrigacao == null || idObrigacao.equals(0))
			throw new BusinessException("Identificador da obrigação não informado.");

		// Carregamos os dados da obrigação contratual e do lançamento passado
		ObrigacaoContratual obrigacao = obrigacaoContratualDAO.getById(idEmpresa, idObrigacao);
		if (obrigacao == null)
			throw new BusinessException("Obrigação não foi encontrada.");
		// The sequence is not checked before the lookup. A miss raises "not found".
		ObrigacaoLancamento lancamento = obrigacaoLancamentoDAO.getById(idEmpresa, idObrigacao, sequencia);
		if (lancamento == null)
			throw new BusinessException("Lançamento da Obrigação não foi encontrado.");

		// Atualizamos o lançamento
		lancamento.setStatus(TipoStatusLancamentoObrigacao.PENDENTE.getCode());
		// Reopening clears the execution date, the closing date and the closing note, so the entry
		// shows as pending again.
		lancamento.setDatExecucao(null);
		lancamento.setDatEncerramento(null);
		lancamento.setObservacaoEncerramento(null);
		// Calculamos o prazo restante da obrigação
		lancamento.setPrazo((int) ChronoUnit.DAYS.between(LocalDate.now(), lancamento.getDatObrigacao()));

		// Saved with the prazo set just above: the days from today to the due date, negative once
		// the due date has passed.
		obrigacaoLancamentoDAO.save(lancamento);

		// Criamos um histórico na obrigação contratual
		Locale ptBR = new Locale.Builder().setLanguage("pt").setRegion("BR").build();
		DateTimeFormatter dtmFmt4y = DateTimeFormatter.ofPattern("dd/MM/yyyy", ptBR);
		// The reopening note carries today's date as dd/MM/yyyy in the short history description.
		criarHistorico(idEmpresa, idObrigacao, "Obrigação reaberta, ref. " + dtmFmt4y.format(LocalDateTime.now()), null, idUsuario);

		return true;
	}

	/**
	 * Exclui uma obrigação contratual e todos os dados relacionados (itens, históricos,
	 * anexos, responsáveis, planos de ação, responsáveis de lançamento, referências
	 * cruzadas e períodos). Não exclui se houver correspondências vinculadas.
	 * 
	 * @param idEmpresa identificação da empresa da obrigação contratual
	 * @param idObrigacao identificação da obrigação contratual
	 * 
	 * @throws BusinessException problemas excluindo obrigação selecionada
	 */
	@Override
	@Transactional
	public void delete(Integer idEmpresa, Integer idObrigacao) throws BusinessException {
		// Refuses to delete when correspondence links exist. Otherwise it deletes the child rows
		// in dependency order, from items to entries, and then the obligation. The final flush
		// makes foreign-key failures surface inside the try block.
		var obrigacaoPk = new ObrigacaoContratualPK(idEmpresa, idObrigacao);
		try {
			// Se a obrigação está presa a alguma correspondência (integração) ou a alguma
			// relação da aba Vínculos, não atravessamos essa fronteira com um DELETE cego;
			// se temos toda a lista das correspondências, passamos adiante para que o usuário
			// possa as ver uma a uma.
			var vinculos = new ArrayList<VinculoObrigacaoVO>(
					correspObrigacaoDAO.findVinculosByObrigacao(idEmpresa, idObrigacao));
			// Links are collected from both the integration table and the links table. Their
			// identifications are joined with ", " and the count is put into the message.
			vinculos.addAll(correspondenciaRelacaoDAO.findVinculosByObrigacao(idEmpresa, idObrigacao));
			if (!vinculos.isEmpty()) {
				String correspTxt = vinculos.stream().map(VinculoObrigacaoVO::getIdentificacao)
						.collect(Collectors.joining(", "));
				throw new BusinessException(String.format(
						"Obrigação integrada em %d correspondência(s): %s. Remova a(s) relação(oes) para prosseguir.", 
						vinculos.size(), correspTxt));
			}

			// Exclui os itens agregados à obrigação
			var itens = obrigacaoItemDao.findItensByObrigacao(idEmpresa, idObrigacao);
			if (itens != null && !itens.isEmpty()) {
				obrigacaoItemDao.deleteAll(itens);
			}
			// Excluir históricos da obrigação contratual
			var hists = obrigacaoHistoricoDAO.findHistoricosByObrigacao(idEmpresa, idObrigacao);
			if (hists != null && !hists.isEmpty()) {
				obrigacaoHistoricoDAO.deleteAll(hists);
			}
			// Excluir anexos da obrigação contratual
			var anexos = obrigacaoAnexoDAO.findAnexosByObrigacao(idEmpresa, idObrigacao);
			if (anexos != null && !anexos.isEmpty()) {
				obrigacaoAnexoDAO.deleteAll(anexos);
			}
			// Excluir os responsáveis da obrigação contratual
			var responsaveis = obrigacaoResponsavelDAO.findResponsaveisByObrigacao(idEmpresa, idObrigacao);
			if (responsaveis != null && !responsaveis.isEmpty()) {
				obrigacaoResponsavelDAO.deleteAll(responsaveis);
			}
			// Excluir possível plano de ação dos lançamentos
			obrigacaoPlanoAcaoDAO.deleteByObrigacao(idEmpresa, idObrigacao, null);
			// Excluir os responsáveis dos lançamentos
			obrigacaoLancamentoResponsavelDAO.deleteByObrigacao(idEmpresa, idObrigacao, null);
			// Remove as referências cruzadas entre obrigações antes de apagar a
			// obrigação em si.
			obrigacaoContratualDAO.deleteReferenciasCruzadas(idEmpresa, idObrigacao);
			// Com todos os dados relacionados já excluídos, removemos os lançamentos
			var lctos = obrigacaoLancamentoDAO.findLancamentosByObrigacao(idEmpresa, idObrigacao);
			if (lctos != null && !lctos.isEmpty()) {
				obrigacaoLancamentoDAO.deleteAll(lctos);
			}
			// Agora excluímos a obrigação propriamente dita
			obrigacaoContratualDAO.deleteById(obrigacaoPk);
			// flush sends the pending deletes now, so a foreign-key violation is caught below
			// instead of at commit.
			obrigacaoContratualDAO.flush();
		} catch (DataAccessException | jakarta.persistence.PersistenceException daoExc) {
			logger.error("Falha excluindo a obrigação {} da empresa {}", idObrigacao, idEmpresa, daoExc);
			// Se a falha é a FK de um vínculo mapeado em VINCULOS_OBRIGACAO, o aviso
			// nomeia qual é; caso contrário fica a mensagem genérica, sem o stack trace.
			String vinculo = descreveVinculoBloqueado(daoExc);
			// The message names the blocking link when descreveVinculoBloqueado recognises the
			// constraint, and is generic otherwise. The exception itself goes only to the log.
			throw new BusinessException(vinculo == null
					? "Não foi possível excluir a obrigação. Consulte o log do servidor para identificar a causa."
					: "Não foi possível excluir a obrigação: existem " + vinculo + ".");
		}
	}

	/**
	 * Descrição de cada foreign key que pode bloquear a exclusão da obrigação ou de
	 * um período. Chave = nome da FK no banco.
	 */
	private static final Map<String, String> VINCULOS_OBRIGACAO = Map.of(
			"fk_correspobrig_obrigalct", "correspondências integradas a este período",
			"fk_corresprel_obrigalcto", "correspondências com este período na aba Vínculos",
			"fk_obrigaplano_obrigalct", "planos de ação neste período",
			"fk_obrigarespo_obrigalct", "responsáveis cadastrados neste período",
			"fk_obrigacao_ref_obrig", "associações com outras obrigações",
			"fk_obrigacao_ref_item", "outras obrigações associadas a esta");

	/**
	 * Delegates to VinculosBloqueados.descrever, passing the constraint-name table above. delete
	 * and deleteLancamento treat a null result as an unrecognised cause.
	 */
	String descreveVinculoBloqueado(Throwable erro) {
		return VinculosBloqueados.descrever(erro, VINCULOS_OBRIGACAO);
	}

	/**
	 * Salva o novo responsável pela área
	 * 
	 * @param obrigacao       alterarda
	 * @param idUsuario       Id usuário que está executando a operação
	 */
	@Override
	@Transactional
	public boolean saveResponsavelArea(ObrigacaoContratual obrigacao, Integer idUsuario) {
		// Writes only the area-owner column. On success it attaches the loaded user to the given
		// bean and notifies the area's substitute, if one is set.
		if (obrigacao == null || obrigacao.getId().getIdObrigacao() == null)
			throw new BusinessException("Identificador da obrigação contratual não informado.");
		// Carregamos o responsável da área
		Integer idRespArea = obrigacao.getIdResponsavelArea();
		if (idRespArea == null)
			throw new BusinessException("Responsável da área não selecionado.");

		logger.debug("Salvando novo responsável área");
		// Salvamos o novo responsável da área
		if (obrigacaoContratualDAO.saveResponsavelArea(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(),
				obrigacao.getIdResponsavelArea()) > 0) {
			Usuario respArea = segurancaService.getUsuarioById(idRespArea);
			// Atualizamos o objeto passado no parâmetro
			obrigacao.setResponsavelArea(respArea);
			// Enviar e-mail ao substituto da responsável pela área informado, se houver
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(obrigacao.getId().getIdObrigacao());
			eventoTxt.append(" - ").append("Responsável da área alterado");
			List<EmailDestinatario> destinatarios = new ArrayList<>();
			EmpresaArea area = cadastroService.getAreaById(obrigacao.getIdArea());
			if (area != null && area.getIdSubstituto() != null) {
				destinatarios.add(new EmailDestinatario(obrigacao.getId().getIdEmpresa(), area.getIdSubstituto(), TipoDestinatario.EMAIL_TO));
			}
			// With no substitute the list stays empty, and generateMail adds area users as CC or
			// falls back to the creator.
			generateMail(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), idUsuario, eventoTxt.toString(), null,
					destinatarios);
			return true;
		}
		return false;
	}

	/**
	 * Localiza histórico da obrigação...
	 * 
	 * @param idEmpresa   identificação da empresa
	 * @param idObrigacao identificação da obrigação contratual
	 * 
	 * @return Lista com os históricos da obrigação
	 */
	@Override
	public List<ObrigacaoHistorico> findHistoricosByObrigacao(Integer idEmpresa, Integer idObrigacao) {
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informada.");
		if (idObrigacao == null || idObrigacao.equals(0))
			throw new BusinessException("Identificador da obrigação não informada.");
		return obrigacaoHistoricoDAO.findHistoricos(idEmpresa, idObrigacao);
	}

	/**
	 * Cria uma descrição de histórico na obrigação contratual
	 * 
	 * @param idEmpresa   identificador da empresa
	 * @param idObrigacao identificador da obrigação contratual
	 * @param descricao   descrição curta do histórico (máx 100 caracteres)
	 * @param descricaoComplementar descrição longa complementar
	 * @param idUsuario   Id usuário que está executando a operação
	 * @return true quando histórico gerado
	 */
	@Override
	@Transactional
	public Boolean criarHistorico(Integer idEmpresa, Integer idObrigacao, String descricao, String descricaoComplementar, Integer idUsuario) {
		// Stores one text only. A non-empty descricao, cut to 100 characters, wins and the
		// complement is ignored. Otherwise the complement alone is stored. With both empty,
		// nothing is saved and false is returned. save and executeRecalcular pass their diff as
		// the complement.
		if (idObrigacao == null)
			throw new BusinessException("Obrigação não informada.");
		// Preparamos o objeto para salvar
		var hist = new ObrigacaoHistorico();
		hist.getId().setIdObrigacao(idObrigacao);
		hist.getId().setIdEmpresa(idEmpresa);
		hist.setIdUsuario(idUsuario);
		if (descricao != null && !descricao.isEmpty()) {
			// Validamos o tamanho máximo da descrição
			hist.setDescricao(descricao.length() > 100 ? descricao.substring(0, 100) : descricao);
		} else if (descricaoComplementar != null && !descricaoComplementar.isEmpty()) {
			hist.setComplemento(descricaoComplementar);
		} else {
			return false;
		}
		// Returns true when the DAO hands back a saved object.
		return (obrigacaoHistoricoDAO.saveHistorico(hist) != null);
	}

	/**
	 * Localizar um lançamento de obrigação contratual
	 * 
	 * @param idEmpresa   identificação da empresa
	 * @param idObrigacao identificação da obrigação contratual
	 * @param sequencia   identificação do lançamento
	 * @return ObrigacaoLancamento caso encontrado
	 */
	@Override
	public ObrigacaoLancamento getLancamentoById(Integer idEmpresa, Integer idObrigacao, Integer sequencia) {
		// All three key parts must be non-null and non-zero.
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informada.");
		if (idObrigacao == null || idObrigacao.equals(0))
			throw new BusinessException("Identificador da obrigação não informada.");
		if (sequencia == null || sequencia.equals(0))
			throw new BusinessException("Sequência não informada.");
		return obrigacaoLancamentoDAO.getById(idEmpresa, idObrigacao, sequencia);
	}

	/**
	 * Salva um lançamento de obrigação contratual (período), registrando no histórico
	 * a alteração da data da obrigação
	 * 
	 * @param lancamento lançamento da obrigação (período)
	 * @param idUsuario  Id usuário que está executando a operação
	 * @return dados do lançamento salvo
	 * @throws BusinessException lançamento não informado ou com status que não permite alterações
	 */
	@Override
	@Transactional
	public ObrigacaoLancamento saveLancamento(ObrigacaoLancamento lancamento, Integer idUsuario) throws BusinessException {
		// Validações...
		if (lancamento == null)
			throw new BusinessException("Obrigação Contratual não informada.");
		// Only pending entries may be edited. A changed due date is logged with its old and new
		// values, for example "Obrigação (seq. 3): Alteração prazo ...".
		if (!lancamento.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()))
			throw new BusinessException("Status do lançamento não permite alterações.");
		Integer idEmpresa = lancamento.getId().getIdEmpresa();
		Integer idObrigacao = lancamento.getId().getIdObrigacao();
		// Procuramos o lançamento da obrigação para que possamos avaliar a mudança das informações
		ObrigacaoLancamento lctoDB = getLancamentoById(idEmpresa, idObrigacao, lancamento.getId().getSequencia());
		// Caso a data da obrigação tenha sido alterada, lançamos no histórico
		if (lctoDB.getDatObrigacao().compareTo(lancamento.getDatObrigacao()) != 0) {
			DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			criarHistorico(idEmpresa, idObrigacao, String.format("Obrigação (seq. %d): Alteração prazo '%s', para '%s'",
					lancamento.getId().getSequencia(), dataFmt.format(lctoDB.getDatObrigacao()), dataFmt.format(lancamento.getDatObrigacao())),
					null, idUsuario);
		}
		return obrigacaoLancamentoDAO.saveLancamento(lancamento);
	}

	/**
	 * Exclui uma período de obrigação contratual
	 * 
	 * @param idEmpresa identificação da empresa
	 * @param idObrigacao identificação da obrigação contratual
	 * @param sequencia número de seguencia do período (obrigação)
	 * 
	 * @throws BusinessException problemas excluindo obrigação selecionada
	 */
	@Override
	@Transactional
	public void deleteLancamento(Integer idEmpresa, Integer idObrigacao, Integer sequencia) throws BusinessException {
		// Deletes the entry's action plans and approver rows first, then the entry. The flush lets
		// a blocking reference be caught and explained the same way as in delete.
		var obrigacao = getLancamentoById(idEmpresa, idObrigacao, sequencia);
		if (obrigacao == null)
			throw new BusinessException("Obrigação contratual para exclusão não informada.");
		
		if (obrigacao.getIdCorrespondencia() != null) {
			
		}
		
		try {
			// Excluir possível plano de ação do lançamento
			obrigacaoPlanoAcaoDAO.deleteByObrigacao(idEmpresa, idObrigacao, sequencia);
			// Excluir os responsáveis dos lançamentos
			obrigacaoLancamentoResponsavelDAO.deleteByObrigacao(idEmpresa, idObrigacao, sequencia);
			// Agora excluímos o período do lançamento propriamente dito
			obrigacaoLancamentoDAO.delete(obrigacao);
			obrigacaoLancamentoDAO.flush();
		} catch (DataAccessException | jakarta.persistence.PersistenceException daoExc) {
			logger.error("Falha excluindo o lançamento {} da obrigação {} da empresa {}", sequencia, idObrigacao, idEmpresa, daoExc);
			// O vínculo que está bloqueando é derivado da causa raiz (mesmo critério da
			// obrigação); quando não é mapeado caímos na mensagem genérica, sem vazar o
			// stack trace.
			String vinculo = descreveVinculoBloqueado(daoExc);
			throw new BusinessException(vinculo == null
					? "Não foi possível excluir o período da obrigação. Consulte o log do servidor para identificar a causa."
					: "Não foi possível excluir o período da obrigação: existem " + vinculo + ".");
		}
	}

	/**
	 * Localiza lançamentos de obrigações contratuais por período
	 * 
	 * @param idEmpresa identificador da empresa
	 * @param datInicio data inicial do período sendo pesquisado
	 * @param datFim data final do período sendo pesquisado
	 * @param idClassificacao identificador da classificação da consulta (opcional)
	 * @return Lista de obrigações contratuais
	 */
	@Override
	public List<ObrigacaoLancamento> findLancamentosByPeriodo(Integer idEmpresa, LocalDate datInicio, LocalDate datFim, Integer idClassificacao) {
		// All three arguments except the classification are required; idClassificacao may be null.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (datInicio == null)
			throw new BusinessException("Data inicial do período não foi informada.");
		if (datFim == null)
			throw new BusinessException("Data final do período não foi informada.");
		return obrigacaoLancamentoDAO.findByPeriodo(idEmpresa, datInicio, datFim, idClassificacao);
	}

	@Override
	public List<ObrigacaoLancamento> findLancamentosByFiltro(List<Integer> empresas, String searchTxt, List<Integer> areas,
			Integer idTipoDocto, Integer status, Integer statusObrigacao, Boolean integraCorresp, LocalDate datInicial, 
			LocalDate datFinal, String periodicidade, String nroCarta, String responsavelResposta, 
			Boolean fetchResponsaveis, Boolean fetchItensContrato) {
		// Runs the filtered query, then a second query limited to event-driven periodicity.
		// Event-driven rows whose obligation id is not already present are appended.
		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Empresa não foi informada.");
		}
		LocalDate dataInicio = null;
		LocalDate dataFim = null;
		// A missing bound is filled from the companies returned by findEmpresas(null, null): the
		// earliest contract start and the latest contract end. A bound supplied by the caller is
		// kept.
		if (datInicial == null || datFinal == null) {
			LocalDate datIniCtr = null;
			LocalDate datFimCtr = null;
			List<Empresa> empresasDB = coreService.findEmpresas(null, null);
			for (Empresa empDB : empresasDB) {
				if (empDB.getDatInicioContrato() != null) {
					if (datIniCtr != null) {
						if (empDB.getDatInicioContrato().isBefore(datIniCtr)) {
							datIniCtr = empDB.getDatInicioContrato();
						}						
					} else {
						datIniCtr = empDB.getDatInicioContrato();						
					}
				}
				if (empDB.getDatTerminoContrato() != null) {
					if (datFimCtr != null) {
						if (empDB.getDatTerminoContrato().isAfter(datFimCtr)) {
							datFimCtr = empDB.getDatTerminoContrato();						
						}						
					} else {
						datFimCtr = empDB.getDatTerminoContrato();						
					}
				}
			}
			if (datInicial == null && datIniCtr != null) {
				dataInicio = datIniCtr;
			} else {
				dataInicio = datInicial;
			}
			if (datFinal == null && datFimCtr != null) {
				dataFim = datFimCtr;
			} else {
				dataFim = datFinal;
			}
		} else {
			dataInicio = datInicial;
			dataFim = datFinal;
		}
		
		if (searchTxt != null) {
			// Trailing punctuation and whitespace are stripped, so "ponte, " becomes "ponte".
			// Punctuation inside the text stays.
			searchTxt = searchTxt.replaceAll("[\\p{Punct}\\s]+$","");
		}
		List<ObrigacaoLancamento> lctos = obrigacaoLancamentoDAO.findAll(empresas, 
				searchTxt, dataInicio, dataFim, areas, idTipoDocto, status, statusObrigacao, 
				integraCorresp, periodicidade, nroCarta, responsavelResposta, 
				fetchResponsaveis, fetchItensContrato);
		if (lctos != null) {
			for (ObrigacaoLancamento lcto : lctos) {
				if (lcto.getObrigacao() != null && lcto.getObrigacao().getItensContratuais() != null) {
					for (ObrigacaoItem itemCtr : lcto.getObrigacao().getItensContratuais()) {
						itemCtr.setObrigacao(null); // desfaz a referência do item de volta à obrigação
					}
				}
			}
		}
		// The second query passes no response-owner filter and forces event-driven periodicity.
		// Its other criteria match the first query.
		List<ObrigacaoLancamento> obrigacoes = obrigacaoLancamentoDAO.findAll(empresas, 
				searchTxt, dataInicio, dataFim, areas, 
				idTipoDocto, status, statusObrigacao, 
				integraCorresp, TipoPeriodicidade.EVENTUAL.getCode().toString(), 
				nroCarta, null, 
				fetchResponsaveis, fetchItensContrato);
		for (ObrigacaoLancamento obr : obrigacoes) {
			boolean found = false;
			for (ObrigacaoLancamento lcto : lctos) {
				// Matching uses only the obligation id, not the company. At most one row per id is
				// appended, because each added row is found by later checks.
				if (lcto.getId().getIdObrigacao().equals(obr.getId().getIdObrigacao())) {
					found = true;
					break;
				}
			}
			if (!found) {
				lctos.add(obr);
			}
		}
		return lctos;
	}

	
	@Override
	@Transactional
	public Boolean associarCorrespondencia(Integer idEmpresa, Integer idObrigacao, Integer seqObrigacao, Integer idCorrespondencia, Integer idUsuario) {
		// Binds a pending entry to a correspondence: it stores the id, moves the status to
		// INTEGRADO and logs a history note with the due date.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		if (seqObrigacao == null) {
			throw new BusinessException("Sequencia da obrigação não informado.");
		}
		
		ObrigacaoLancamento lcto = getLancamentoById(idEmpresa, idObrigacao, seqObrigacao);
		
		if (lcto == null) {
			throw new BusinessException("Obrigação não encontrada para o identificador informado.");
		}
		
		if (!lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode())) {
			throw new BusinessException("Obrigação não se encontra em status pendente para permitir esta operação.");
		}
		
		@SuppressWarnings("unused")
		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		
		lcto.setIdCorrespondencia(idCorrespondencia);
		lcto.setStatus(TipoStatusLancamentoObrigacao.INTEGRADO.getCode());
		obrigacaoLancamentoDAO.save(lcto);
		
		DateTimeFormatter sdfData = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		
		criarHistorico(idEmpresa, idObrigacao, String.format("Correspondência gerada, obrigação ref. %s", sdfData.format(lcto.getDatObrigacao())), null, idUsuario);
		
		return true;
	}

	
	@Override
	@Transactional
	public Boolean encerrarCorrespondencia(Integer idEmpresa, Integer idObrigacao, Integer seqObrigacao, Integer idCorrespondencia, Boolean protocolado, Integer idUsuario) {
		// Closes an integrated entry as PROTOCOLADO or ENCERRADO, depending on protocolado, and
		// copies the correspondence's closing timestamp. protocolado is unboxed, so it must not be
		// null.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		if (seqObrigacao == null) {
			throw new BusinessException("Sequencia da obrigação não informado.");
		}
		
		ObrigacaoLancamento lcto = getLancamentoById(idEmpresa, idObrigacao, seqObrigacao);
		
		if (lcto == null) {
			throw new BusinessException("Obrigação não encontrada para o identificador informado.");
		}
		
		if (!lcto.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode())) {
			throw new BusinessException("Obrigação não se encontra em status integrado, para permitir esta operação.");
		}
		
		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		
		if (protocolado) {
			lcto.setStatus(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode());
		} else {
			lcto.setStatus(TipoStatusLancamentoObrigacao.ENCERRADO.getCode());			
		}
		lcto.setDatEncerramento(corresp.getDatHorEncerramento());
		obrigacaoLancamentoDAO.save(lcto);
		
		DateTimeFormatter sdfData = DateTimeFormatter.ofPattern("dd/MM/yyyy", new Locale.Builder().setLanguage("pt").setRegion("BR").build());
		
		criarHistorico(idEmpresa, idObrigacao, String.format("Correspondência encerrada, obrigação ref. %s", sdfData.format(lcto.getDatObrigacao())), null, idUsuario);
		
		return true;
	}

	@Override
	public List<ObrigacaoReferencia> findReferencias(Integer idEmpresa, Integer idObrigacao) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação contratual não informado.");
		}
		return obrigacaoContratualDAO.findReferencias(idEmpresa, idObrigacao);
	}

	@Override
	@Transactional
	public Boolean associarObrigacao(Integer idEmpresa, Integer idObrigacao, ObrigacaoContratual referencia, Integer idUsuario) throws BusinessException {
		// Creates a cross reference from this obligation to another one in the same company. A
		// self reference and a duplicate target are rejected. The target is identified only by its
		// obligation id.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação contratual não informado.");
		}
		ObrigacaoContratual obrigacaoDB = this.getById(idEmpresa, idObrigacao);
		if (obrigacaoDB == null) {
			throw new BusinessException("Obrigação informada não foi encontrada.");
		}
		if (referencia == null) {
			throw new BusinessException("Obrigação contratual à associar não informada.");
		}
		if (obrigacaoDB.getId().equals(referencia.getId())) {
			throw new BusinessException("Não é permitido associar a mesma obrigação à seu ID.");
		}
		List<ObrigacaoReferencia> referencias = findReferencias(idEmpresa, idObrigacao);
		for (ObrigacaoReferencia refItem : referencias) {
			// The duplicate check compares only the referenced obligation id against this
			// obligation's existing references.
			if (refItem.getIdObrigacaoRef().equals(referencia.getId().getIdObrigacao())) {
				throw new BusinessException("Associação já existente para esta obrigação.");
			}
		}
		ObrigacaoReferencia refObrigacao = new ObrigacaoReferencia();
		refObrigacao.getId().setIdEmpresa(idEmpresa);
		refObrigacao.getId().setIdObrigacao(idObrigacao);
		refObrigacao.setIdObrigacaoRef(referencia.getId().getIdObrigacao());

		obrigacaoContratualDAO.saveReferencia(refObrigacao, idUsuario);
		
		return true;
	}

	
	@Override
	public ObrigacaoReferencia getReferenciaById(Integer idEmpresa, Integer idObrigacao, Integer sequencia) {
		// All three key parts are required before the DAO lookup.
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação contratual não foi encontrado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não foi encontrado.");
		}
		if (sequencia == null) {
			throw new BusinessException("Sequência não foi encontrada.");
		}
		return obrigacaoContratualDAO.getReferenciaById(idEmpresa, idObrigacao,sequencia);
	}

	@Override
	@Transactional
	public void deleteReferencia(Integer idEmpresa, Integer idObrigacao, Integer sequencia) throws BusinessException {
		ObrigacaoReferencia referencia = getReferenciaById(idEmpresa, idObrigacao, sequencia);
		if (referencia == null) {
			throw new BusinessException("Referencia para exclusão não foi encontrada.");
		}
		try {
			// Data-access errors become a BusinessException that carries the original message.
			obrigacaoContratualDAO.deleteReferencia(referencia);
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<ObrigacaoContratual> findObrigacoesByTipo(Integer idEmpresa, TipoObrigacaoContratual[] tiposObrigacao) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		// Only the company is required. The type array goes to the DAO unchecked.
		return obrigacaoContratualDAO.findObrigacoesByTipo(idEmpresa, tiposObrigacao);
	}

	
	@Override
	public List<ObrigacaoLancamento> findObrigacoesByIntervalo(Integer idEmpresa, LocalDate datInicial, LocalDate datFinal) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return obrigacaoContratualDAO.findObrigacoesByIntervalo(idEmpresa, datInicial, datFinal);
	}

	@Override
	public List<ObrigacaoLancamento> findObrigacoesEventuais(List<Integer> empresas, String searchTxt,
			List<Integer> areas, Integer classificacao, Integer status, Integer statusObrigacao, Boolean integraCorrespondencias, 
			LocalDate datInicial, LocalDate datFinal, String periodicidade, String nroCarta, String responsavelResposta, 
			Boolean fetchResponsaveis, Boolean fetchItensContrato) {
		// With both dates given, it delegates to the entry query limited to event-driven
		// periodicity. Otherwise it builds one unsaved placeholder entry per matching event-driven
		// obligation, holding only the keys and the obligation, with no sequence or date.
		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Identificador da(s) empresa(s) não informado(s).");
		}
		if (datInicial != null && datFinal != null) {
			return obrigacaoLancamentoDAO.findAll(empresas, searchTxt, 
					datInicial, datFinal, areas, classificacao, 
					status, statusObrigacao, integraCorrespondencias,
					TipoPeriodicidade.EVENTUAL.getCode().toString(), nroCarta, responsavelResposta,
					fetchResponsaveis, fetchItensContrato);			
		}
		ArrayList<ObrigacaoLancamento> lctos = new ArrayList<ObrigacaoLancamento>();
		List<ObrigacaoContratual> itensObr = obrigacaoContratualDAO.findObrigacoesEventuais(empresas, searchTxt);
		for (ObrigacaoContratual eventual : itensObr) {
			ObrigacaoLancamento lcto = new ObrigacaoLancamento();
			lcto.getId().setIdEmpresa(eventual.getId().getIdEmpresa());
			lcto.getId().setIdObrigacao(eventual.getId().getIdObrigacao());
			lcto.setObrigacao(eventual);
			lctos.add(lcto);
		}
		return lctos;
	}

	
	@Override
	public List<ObrigacaoResponsavel> findResponsaveis(Integer idEmpresa, Integer idObrigacao, TipoResponsavelObrigacao tipoResponsavel) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return obrigacaoResponsavelDAO.findResponsaveisByObrigacao(idEmpresa, idObrigacao, tipoResponsavel);
	}

	@Override
	@Transactional
	public ObrigacaoResponsavel saveResponsavel(ObrigacaoContratual obrigacao, ObrigacaoResponsavel responsavel, Integer idUsuario) throws BusinessException {
		// Saves the responsible unless the same user with the same type already exists. In both
		// cases, an approver then gets a pending row on each pending entry, an e-mail and a
		// history note.
		if (responsavel == null) {
			throw new BusinessException("Responsável não informado.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		List<ObrigacaoResponsavel> responsaveis = 
				findResponsaveis(responsavel.getId().getIdEmpresa(), 
								 responsavel.getId().getIdObrigacao(), 
								 TipoResponsavelObrigacao.fromCode(responsavel.getTipo()));
		boolean flagResp = false;
		for (ObrigacaoResponsavel resp : responsaveis) {
			if (resp.getIdResponsavel().equals(responsavel.getIdResponsavel())) {
				if (resp.getTipo().equals(responsavel.getTipo())) {
					flagResp = true;
				}
			}
		}
		if (responsavel.getPrazo() == null) {
			// A missing deadline defaults to 1 day.
			responsavel.setPrazo(1);
		}
		if (!flagResp) {
			responsavel = obrigacaoResponsavelDAO.saveResponsavel(responsavel, idUsuario);
		}
		
		List<ObrigacaoLancamento> lancamentos = findLancamentosPendentes(
				responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao());
		
		ArrayList<ObrigacaoLancamentoResponsavel> aprovadores = new ArrayList<ObrigacaoLancamentoResponsavel>();
		if (responsavel.getTipo().equals(TipoResponsavelObrigacao.APROVADOR.getCode())) {
			for (ObrigacaoLancamento aprovador : lancamentos) {
				ObrigacaoLancamentoResponsavel resp = new ObrigacaoLancamentoResponsavel();
				resp.getId().setIdEmpresa(responsavel.getId().getIdEmpresa());
				resp.getId().setIdObrigacao(responsavel.getId().getIdObrigacao());
				resp.getId().setSeqLancamento(aprovador.getId().getSequencia());
				resp.getId().setSeqResponsavel(responsavel.getId().getSequencia());
				resp.setIdResponsavel(responsavel.getIdResponsavel());
				resp.setOrdem(responsavel.getOrdem());
				resp.setPrazo(responsavel.getPrazo());
				resp.setStatus(TipoStatusResponsavel.PENDENTE.getCode());
				aprovadores.add(resp);				
			}
			if (aprovadores.size() > 0) {
				obrigacaoLancamentoResponsavelDAO.saveAll(aprovadores);
			}
			// gerar nova notificação sobre aprovadores incluídos
			ArrayList<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
			// responsavel.getResponsavel() must be loaded, since its id builds the recipient and
			// its name builds the history text.
			destinatarios.add(new EmailDestinatario(obrigacao.getId().getIdEmpresa(), responsavel.getResponsavel().getId(), TipoDestinatario.EMAIL_TO));
			
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(obrigacao.getId().getIdObrigacao());
			eventoTxt.append(" - ").append("Aprovadores inseridos");
			
			this.generateMail(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), 
					idUsuario, eventoTxt.toString(), 
					null, destinatarios);
			criarHistorico(responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao(), String.format("Aprovador '%s' adicionado", responsavel.getResponsavel().getNome()), null, idUsuario);
		}
		return responsavel;
	}

	@Override
	@Transactional
	public void deleteResponsavel(Integer idEmpresa, Integer idObrigacao, Integer sequencia, Integer idUsuario, String responsavel) {
		// History is written only when the DAO reports a deleted row. The name shown comes from
		// the caller.
		if (sequencia == null) {
			throw new BusinessException("Sequencia para exclusão não foi encontrada.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação para exclusão não foi encontrado.");
		}
		try {
			if (obrigacaoResponsavelDAO.deleteResponsavel(idEmpresa, idObrigacao, sequencia) > 0) {
				criarHistorico(idEmpresa, idObrigacao, String.format("Aprovador '%s' removido", responsavel), null, idUsuario);							
			}
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<ObrigacaoLancamentoResponsavel> findResponsaveisLancamento(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		// The DAO takes the obligation id before the company id, the reverse of this method's
		// parameters.
		return obrigacaoLancamentoResponsavelDAO.findResponsaveis(idObrigacao, idEmpresa, seqLancamento);
	}

	
	@Override
	public List<ObrigacaoLancamentoResponsavel> findResponsaveisLancamentoByObrigacao(
			Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		if (seqLancamento == null) {
			throw new BusinessException("Identificador do lançamento não informado.");
		}
		return obrigacaoLancamentoResponsavelDAO.findResponsaveisLancamentoByObrigacao(idEmpresa, idObrigacao, seqLancamento);
	}

	
	@Override
	@Deprecated
	@Transactional
	public ObrigacaoLancamentoResponsavel saveResponsavelLancamento(ObrigacaoLancamento obrigacao
			, ObrigacaoLancamentoResponsavel responsavel
			, Integer idUsuario) throws BusinessException {
		
		// Rejects a user already assigned to this entry. It then sets the entry sequence from the
		// given entry, saves, mails the approver and logs the addition.
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		
		if(idUsuario == null)
			throw new BusinessException("Identificador do usuário não informado.");
		
		List<ObrigacaoLancamentoResponsavel> responsaveis = findResponsaveisLancamento(responsavel.getId().getIdEmpresa()
				, responsavel.getId().getIdObrigacao()
				, responsavel.getId().getSeqLancamento());
		
		for(ObrigacaoLancamentoResponsavel resp : responsaveis) {
			if(resp.getIdResponsavel().equals(responsavel.getIdResponsavel()))
				throw new BusinessException("Há responsáveis duplicados na obrigação, por favor verifique.");
		}
		
		if(responsavel.getPrazo() == null)
			responsavel.setPrazo(1);
		
		responsavel.getId().setSeqLancamento(obrigacao.getId().getSequencia());
		responsavel = obrigacaoLancamentoResponsavelDAO.save(responsavel);
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(obrigacao.getId().getIdObrigacao());
		eventoTxt.append(" - ").append("Aprovadores inseridos");
		List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
		destinatarios.add(new EmailDestinatario(obrigacao.getId().getIdEmpresa()
				, responsavel.getResponsavel().getId()
				, TipoDestinatario.EMAIL_TO));
		generateMailLancamento(obrigacao, idUsuario, eventoTxt.toString(), null, destinatarios);
		criarHistorico(responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao(), String.format("Aprovador '%s' adicionado", responsavel.getResponsavel().getNome()), null, idUsuario);
		return responsavel;
	}

	@Override
	@Deprecated
	@Transactional
	public void deleteResponsavelLancamento(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento, Integer seqResponsavel, Integer idUsuario, String responsavel) {
		if(seqLancamento == null)
			throw new BusinessException("Sequencia para exclusão não foi encontrada.");
		
		if(idObrigacao == null)
			throw new BusinessException("Identificador da obrigação para exclusão não foi encontrado.");
		
		try {
			// History is written only when a row was deleted. Data-access errors become a
			// BusinessException with their message.
			if(obrigacaoLancamentoResponsavelDAO.deleteResponsavel(idEmpresa, idObrigacao, seqLancamento, seqResponsavel) > 0 ) {
				criarHistorico(idEmpresa, idObrigacao, String.format("Aprovador '%s' removido", responsavel), null, idUsuario);
			}
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	
	/**
	 * Builds the template map: event, company, obligation, acting user, current time and an
	 * encoded link to the obligation edit page, plus any caller extras. It renders
	 * "obrigacoes.tpl", completes the recipients and stores the e-mail through
	 * coreService.saveEmail. The recipients list is changed in place, so callers must pass a
	 * mutable list.
	 */
	private Boolean generateMail(Integer idEmpresa, Integer idObrigacao, Integer idUsuario, String evento, Map<String, Object> params, List<EmailDestinatario> destinatarios) {
			Empresa empresa = coreService.getEmpresaById(idEmpresa);
			ObrigacaoContratual obrigacao = getById(idEmpresa, idObrigacao);
			
			// The application URL is read as a global parameter (company null). Without it no link
			// can be built, so the call fails.
			String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
			if(webAppCtx == null || webAppCtx.isEmpty())
				throw new BusinessException("Application Context URL não informada.");
			
			Map<String, Object> tplData = new HashMap<String, Object>();
			tplData.put("evento", evento);
			tplData.put("empresa", empresa);
			tplData.put("obrigacao", obrigacao);
			if(idUsuario != null)
				tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
			tplData.put("sysDate", new Date(System.currentTimeMillis()));
			
			StringBuilder outLink = new StringBuilder();
			outLink.append("/pages/obrigacao/obrigacaoContratualEdit.faces");
			outLink.append("?idEmpresa=").append(obrigacao.getId().getIdEmpresa());
			outLink.append("&idObrigacao=").append(obrigacao.getId().getIdObrigacao());
			// The page path with its query string is encoded and routed through /forwardUrl,
			// giving "<context>/forwardUrl?fwId=<encoded path>".
			String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
			outLink = new StringBuilder();
			outLink.append(webAppCtx);
			outLink.append("/forwardUrl?fwId=").append(encodedURL);
			tplData.put("externalLink", outLink.toString());
			// Caller extras are copied last. A key such as "lancamento" is added, and a key that
			// clashes with a default replaces it.
			if(params != null && params.size() > 0) {
				for(String key : params.keySet())
					tplData.put(key, params.get(key));
			}
			String emailContent = coreService.processTemplate(empresa.getId(), "obrigacoes.tpl", tplData);
			Email email = new Email();
			email.getId().setIdEmpresa(empresa.getId());
			email.setAssunto(evento);
			email.setOrigem(TipoModulo.OBRIGACOES.getSigla());
			
			
			//Altera destinatários
			//- Área Responsável
			if(obrigacao.getIdArea() != null) {
				List<UsuarioArea> usuariosArea = segurancaService.findUsuariosAreaByEmailModulo(obrigacao.getId().getIdEmpresa()
						, obrigacao.getIdArea()
						, TipoModulo.OBRIGACOES);
				if(usuariosArea != null) {
					for(UsuarioArea usu : usuariosArea)
						destinatarios.add(new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
				}
			}
			
			//- Usuário Inclusão
			if(destinatarios.isEmpty())
				destinatarios.add(new EmailDestinatario(empresa.getId(), obrigacao.getIdUsuarioIns(), TipoDestinatario.EMAIL_TO));
			
			//FIM Altera destinatários			
			
			email.setDestinatarios(destinatarios);
			coreService.saveEmail(email, emailContent);
			return true;
	}

	
	@Override
	public Boolean generateMailLancamento(ObrigacaoLancamento obrigacao
			, Integer idUsuario
			, String evento
			, Map<String, Object> params
			, List<EmailDestinatario> destinatarios) {
			// Follows the same flow as generateMail, but the link targets the entry edit page and
			// includes its sequence. It also adds the obligation's area owner as TO before the
			// area CC users. The entry must carry its loaded obligation.
			Empresa empresa = coreService.getEmpresaById(obrigacao.getId().getIdEmpresa());
			
			String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
			if(webAppCtx == null || webAppCtx.isEmpty())
				throw new BusinessException("Application Context URL não informada.");
			
			Map<String, Object> tplData = new HashMap<String, Object>();
			tplData.put("evento", evento);
			tplData.put("empresa", empresa);
			tplData.put("obrigacao", obrigacao);
			if(idUsuario != null)
				tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
			tplData.put("sysDate", new Date(System.currentTimeMillis()));
			
			StringBuilder outLink = new StringBuilder();
			outLink.append("/pages/obrigacao/obrigacaoLancamentoEdit.faces");
			outLink.append("?idEmpresa=").append(obrigacao.getId().getIdEmpresa());
			outLink.append("&idObrigacao=").append(obrigacao.getId().getIdObrigacao());
			outLink.append("&seqLancamento=").append(obrigacao.getId().getSequencia());
			String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
			outLink = new StringBuilder();
			outLink.append(webAppCtx);
			outLink.append("/forwardUrl?fwId=").append(encodedURL);
			tplData.put("externalLink", outLink.toString());
			if(params != null && params.size() > 0) {
				for(String key : params.keySet())
					tplData.put(key, params.get(key));
			}
			String emailContent = coreService.processTemplate(empresa.getId(), "obrigacoes.tpl", tplData);
			
			//Verifica o Responsável na Área de Negócio para colocar na lista de Email Destino "To"
			if(obrigacao.getObrigacao().getIdResponsavelArea() != null) {
				destinatarios.add(new EmailDestinatario(obrigacao.getId().getIdEmpresa()
						, obrigacao.getObrigacao().getIdResponsavelArea()
						, TipoDestinatario.EMAIL_TO));
			}
			
			Email email = new Email();
			email.getId().setIdEmpresa(empresa.getId());
			email.setAssunto(evento);
			email.setOrigem(TipoModulo.OBRIGACOES.getSigla());
			
			//Altera destinatários
			//- Área Responsável
			if(obrigacao.getObrigacao().getIdArea() != null) {
				List<UsuarioArea> usuariosArea = segurancaService.findUsuariosAreaByEmailModulo(obrigacao.getId().getIdEmpresa()
						, obrigacao.getObrigacao().getIdArea()
						, TipoModulo.OBRIGACOES);
				if(usuariosArea != null) {
					for(UsuarioArea usu : usuariosArea)
						destinatarios.add(new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
				}
			}
			
			//- Usuário Inclusão
			if(destinatarios.isEmpty())
				destinatarios.add(new EmailDestinatario(empresa.getId(), obrigacao.getObrigacao().getIdUsuarioIns(), TipoDestinatario.EMAIL_TO));
			
			//FIM Altera destinatários			
			
			email.setDestinatarios(destinatarios);
			coreService.saveEmail(email, emailContent);
			return true;
	}

	
	@Override
	public List<ObrigacaoLancamento> findLancamentosPendentes(Integer idEmpresa, Integer idObrigacao) {
		// Zero counts as a missing id for both keys.
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");

		if(idObrigacao == null || idObrigacao.equals(0))
			throw new BusinessException("Identificador da obrigação não informado.");
		
		return obrigacaoLancamentoDAO.findLancamentosPendentes(idEmpresa, idObrigacao);
	}

	
	@Override
	@Transactional
	public ObrigacaoLancamentoResponsavel aprovarObrigacao(ObrigacaoLancamento lancamento
			, ObrigacaoLancamentoResponsavel responsavel
			, Integer idUsuario) throws BusinessException {
		
		// Saves and approves the given approver row and logs the approval. It then fetches the
		// next approver and, when one exists and the entry can be reloaded, mails that approver.
		// The return value is the next approver, or null when none remains.
		if(lancamento == null)
			throw new BusinessException("Lançamento não informado.");
		
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		
		if(idUsuario == null)
			throw new BusinessException("Identificador do responsavel não informado.");
		
		ObrigacaoLancamentoResponsavel responsavelNext = null;
		
		Usuario usuario = null;
		
		//Salva o Responsavel
		responsavel = obrigacaoLancamentoResponsavelDAO.save(responsavel);
		
		//Registra o Aprovador do Responsavel
		obrigacaoLancamentoResponsavelDAO.aprovar(responsavel, idUsuario);

		criarHistorico(lancamento.getId().getIdEmpresa(), lancamento.getId().getIdObrigacao(), "Obrigação aprovada", null, idUsuario);
			
		//Obtem o próximo aprovador, se houver
		responsavelNext = obrigacaoLancamentoResponsavelDAO.getNextAprovador(lancamento.getId().getIdEmpresa()
				, lancamento.getId().getIdObrigacao()
				, lancamento.getId().getSequencia());
		
		//Obtem Usuário
		usuario = segurancaService.getUsuarioById(idUsuario);
		
		ObrigacaoLancamento obrigacaoLancamento = getLancamentoById(lancamento.getId().getIdEmpresa()
				, lancamento.getId().getIdObrigacao()
				, lancamento.getId().getSequencia());
		
		//Monta o evento e os destinatários para o próximo aprovador
		if(obrigacaoLancamento != null) {
			
			List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
			
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(obrigacaoLancamento.getId().getIdObrigacao()).append(" - ");
			
			//Caso possua uma sequencia posterior
			if(responsavelNext != null) {
				eventoTxt.append("Aprovado por ").append(usuario.getNome());
				eventoTxt.append(" - Próximo aprovador: ").append(responsavelNext.getResponsavel().getNome());
				destinatarios.add(new EmailDestinatario(obrigacaoLancamento.getId().getIdEmpresa()
						, responsavelNext.getResponsavel().getId()
						, TipoDestinatario.EMAIL_TO));				
				generateMailLancamento(obrigacaoLancamento, idUsuario, eventoTxt.toString(), null, destinatarios);
			}
		}

		return responsavelNext;
	}

	
	@Override
	@Transactional
	public Boolean reprovarObrigacao(ObrigacaoLancamento obrigacao
			, ObrigacaoLancamentoResponsavel responsavel
			, Integer idUsuario) throws BusinessException {
		
		// Rejects the given approver row. When the entry has more than one approver,
		// reprovarResponsaveis is also called with the obligation and company, without the entry
		// sequence. The area owner is then mailed, with the rejecting row available to the
		// template as "reprovador".
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		
		if(idUsuario == null)
			throw new BusinessException("Identificador do responsavel não informado.");
		
		// Salva o Responsavel
		responsavel = obrigacaoLancamentoResponsavelDAO.save(responsavel);
				
		obrigacaoLancamentoResponsavelDAO.reprovar(responsavel, TipoStatusResponsavel.REPROVADO.getCode(), idUsuario);

		//Havendo outros Responsáveis, reprova-los
		List<ObrigacaoLancamentoResponsavel> listResp = findResponsaveisLancamento(responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao(), responsavel.getId().getSeqLancamento());
		if(listResp.size() > 1) {
			obrigacaoLancamentoResponsavelDAO.reprovarResponsaveis(responsavel.getId().getIdObrigacao()
					, responsavel.getId().getIdEmpresa()
					, idUsuario);
		}
		
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(obrigacao.getId().getIdObrigacao());
		eventoTxt.append(" - ").append("Reprovado por ").append(responsavel.getResponsavel().getNome());
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reprovador", responsavel);
		
		//Informação da Empresa
		Empresa empresa = obrigacao.getEmpresa();
		
		List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
		
		//Verifica o Responsável na Área de Negócio para colocar na lista de Email Destino "To"
		if(obrigacao.getObrigacao().getIdResponsavelArea() != null) {
			destinatarios.add(new EmailDestinatario(empresa.getId()
					, obrigacao.getObrigacao().getIdResponsavelArea()
					, TipoDestinatario.EMAIL_TO));
		}
		
		generateMailLancamento(obrigacao, idUsuario, eventoTxt.toString(), params, destinatarios);			
		
		criarHistorico(responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao(),"Obrigação reprovada", null, idUsuario);

		return true;
	}

	
	@Override
	@Transactional
	public Anexo registraUploadAnexo(Anexo anexo) throws BusinessException {

		// The file name also serves as the description when none is given.
		if(anexo == null)
			throw new BusinessException("Estrutura do anexo não foi informada.");
		
		if(anexo.getNome() == null || anexo.getNome().isEmpty())
			throw new BusinessException("Nome de arquivo não informado.");
		
		if(anexo.getDescricao() == null || anexo.getDescricao().isEmpty())
			anexo.setDescricao(anexo.getNome());
		
		return anexoDAO.saveAnexo(anexo);
	}

	
	@Override
	public Anexo getAnexoById(Integer idEmpresa, Integer idAnexo) {
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informada.");
		
		if(idAnexo == null || idAnexo.equals(0))
			throw new BusinessException("Identificador do anexo não informado.");
		
		return anexoDAO.getById(idEmpresa, idAnexo);
	}

	
	@Override
	public List<ObrigacaoAnexo> findAnexos(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informada.");
		
		if(idObrigacao == null || idObrigacao.equals(0))
			throw new BusinessException("Identificador do anexo não informado.");
		
		return obrigacaoAnexoDAO.findByObrigacao(idEmpresa, idObrigacao, seqLancamento);
	}

	
	@Override
	@Transactional
	public ObrigacaoAnexo registraUploadAnexoObrigacao(ObrigacaoAnexo anexoObrigacao, Anexo anexo, Integer idUsuario) throws BusinessException {

		// The generic attachment is saved first so that its new id can go onto the obligation link
		// row.
		if(anexoObrigacao == null)
			throw new BusinessException("Estrutura do anexo obrigação não foi informada.");
		
		if(anexo == null)
			throw new BusinessException("Estrutura do anexo não foi informada.");
		
		//Salvando o registro do Anexo
		anexo = registraUploadAnexo(anexo);
		anexoObrigacao.setIdAnexo(anexo.getId().getIdAnexo());
		anexoObrigacao.setAnexo(anexo);
		anexoObrigacao.setDatHorCadastro(LocalDateTime.now());
		
		return obrigacaoAnexoDAO.saveAnexo(anexoObrigacao, idUsuario);
	}

	
	@Override
	@Transactional
	public Boolean removeAnexo(Integer idObrigacao
			, Integer idEmpresa
			, Integer seqArquivo
			, Integer idUsuario
			, String ipExterno) throws BusinessException {
		
		//Verifica se o Registo de Anexo Obrigação existe
		ObrigacaoAnexo arquivo = obrigacaoAnexoDAO.getById(idEmpresa, idObrigacao, seqArquivo);
		if(arquivo == null)
			throw new BusinessException("O Arquivo informado não foi encontrado.");
		
		String fileName = arquivo.getAnexo().getNome();
		try {
			// The link row is deleted before the stored file. History and audit are written only
			// when gedService reports the removal; otherwise false is returned.
			obrigacaoAnexoDAO.delete(arquivo);
			//Invoca metódo de Remoção do Anexo
			if(gedService.removeAnexo(idEmpresa, arquivo.getIdAnexo())) {
				criarHistorico(idEmpresa, idObrigacao, String.format("Anexo removido - '%s' ", fileName), null, idUsuario);
				segurancaService.registraAuditoria(idEmpresa
						, "Remover Arquivo, Obrigação - " + idObrigacao
						, idUsuario
						, TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(), ipExterno);
				return true;
			}
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());	
		}
		
		return false;
	}

	@Override
	@Transactional
	public Integer executeEncerrar(Integer idEmpresa, Integer idObrigacao, Integer sequencia, LocalDate datExecucao,
			LocalDate datEncerramento, String observacao, Integer status, Boolean baixaManual)
			throws BusinessException {
		// Missing execution and closing dates default to today. A manual close (baixaManual true)
		// is refused for an entry linked to a correspondence, and the message shows that
		// correspondence's id. The DAO writes the dates, note and status and returns its result.
		if (idEmpresa == null) {
			throw new BusinessException("Empresa não informada.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Obrigação contratual não informada.");
		}
		if (status == null) {
			throw new BusinessException("Status do Lançamento da Obrigação não foi informado.");
		}
		if (datExecucao == null) {
			datExecucao = LocalDate.now();
		}
		if (datEncerramento == null) {
			datEncerramento = LocalDate.now();
		}
		ObrigacaoLancamento lcto = obrigacaoLancamentoDAO.getById(idEmpresa, idObrigacao, sequencia);
		if (lcto == null) {
			throw new BusinessException("Obrigação contratual não foi encontrada.");
		}
		if (null != baixaManual && baixaManual == true) {
			if (lcto.getIdCorrespondencia() != null) {
				throw new BusinessException(String.format(
						"Não é possível encerrar uma obrigação contratual ligada à uma Correspondência (%d).",
						lcto.getIdCorrespondencia()));
			}
			if (lcto.getStatus() != TipoStatusLancamentoObrigacao.PENDENTE.getCode()) {
				throw new BusinessException("Obrigação contratual não está pendente de encerramento.");
			}
		}
		return obrigacaoLancamentoDAO.executeEncerrar(idEmpresa, idObrigacao, sequencia, datExecucao, datEncerramento,
				observacao, status);
	}

	/**
	 * Recalcula as periodicidades de uma obrigação contratual, registrando no
	 * histórico as alterações em relação à obrigação gravada.
	 */
	@Override
	@Transactional
	public List<ObrigacaoLancamento> executeRecalcular(ObrigacaoContratual obrigacao, Integer idUsuario)
			throws BusinessException {
		// Requires the named permission. The labelled diff covers only schedule fields and goes to
		// history as the complement. Entries are then recalculated from the given bean, not from
		// the stored one.
		if (!segurancaService.hasPermissaoByUsuario(idUsuario, "Alterar data prevista da obrigação")) {
			throw new BusinessException("Usuário sem permissão para alterar data da obrigação");
		}
		if (obrigacao == null) {
			throw new BusinessException("Obrigação contratual não foi informada.");
		}

		ObrigacaoContratual obrigacaoDB = getByIdWithItemsContratuais(obrigacao.getId().getIdEmpresa(),
				obrigacao.getId().getIdObrigacao());
		if (obrigacaoDB == null) {
			throw new BusinessException("Obrigação contratual não foi encontrada.");
		}

		Map<String, String> labels = new HashMap<>();
		labels.put("periodicidade", "Periodicidade");
		labels.put("frequencia", "Frequência");
		labels.put("diaUtil", "Dia útil");
		labels.put("diaFixo", "Dia fixo");
		labels.put("diaSemana", "Dia semana");
		labels.put("mesesUtilizar", "Meses utilizar");
		labels.put("diasAviso", "Dias de Aviso");
		labels.put("datInicioObrigacao", "Início da Validade");
		labels.put("datFinalObrigacao", "Fim da Validade");

		if (obrigacao.getResponsaveis() != null) {
			obrigacao.setResponsaveis(null);
		}
		if (obrigacaoDB.getResponsaveis() != null) {
			obrigacaoDB.setResponsaveis(null);
		}
		String diffProps = BeanDiffUtils.generateBeanDiff(obrigacao, obrigacaoDB, null, labels);
		if (diffProps != null) {
			criarHistorico(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null, diffProps,
					idUsuario);
		}

		return calculaPeriodicidade(obrigacao, idUsuario);
	}

	/**
	 * Recupera lista de lançamentos de uma correspondência
	 */
	@Override
	public List<ObrigacaoLancamento> findLancamentosByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		// Zero counts as a missing id for both keys.
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idCorrespondencia == null || idCorrespondencia.equals(0)) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		return obrigacaoLancamentoDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
	}

	@Override
	@Transactional
	public Correspondencia createCorrespondencia(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento,
			Integer idTipoDocumento, Integer idUsuario, String ipExterno, String userSessionId)
			throws BusinessException {
		// Creates a correspondence from an entry. An event-driven obligation may omit the
		// sequence, in which case a new pending entry dated today is saved first. The document
		// type comes from the argument, then from the obligation, then from the first "OBR" type.
		// After the insert, the method writes the correspondence history and the link row, and
		// binds the entry through associarCorrespondencia.
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null || idObrigacao.equals(0)) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		ObrigacaoContratual obrigacao = getById(idEmpresa, idObrigacao);
		if ((seqLancamento == null || seqLancamento.equals(0))
				&& !obrigacao.getPeriodicidade().equals(TipoPeriodicidade.EVENTUAL.getCode())) {
			throw new BusinessException("Sequência do lançamento não informada.");
		}
		// Valida entidade da obrigação
		if (obrigacao.getIdEntidade() == null) {
			throw new BusinessException("Entidade da obrigação não foi informada.");
		}
		// Encontra lançamento desta obrigação ou cria um
		ObrigacaoLancamento lcto = null;
		if (seqLancamento != null && seqLancamento > 0) {
			lcto = getLancamentoById(idEmpresa, idObrigacao, seqLancamento);
			if (lcto == null) {
				throw new BusinessException("Lançamento da obrigação não encontrado para o identificador informado.");
			}
			if (!lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode())) {
				throw new BusinessException("Obrigação não se encontra pendente para permitir a operação.");
			}
		} else {
			lcto = new ObrigacaoLancamento();
			lcto.getId().setIdEmpresa(idEmpresa);
			lcto.getId().setIdObrigacao(idObrigacao);
			lcto.getId().setSequencia(obrigacaoLancamentoDAO.getNextSequencia(idObrigacao, idEmpresa));
			lcto.setDatObrigacao(LocalDate.now());
			lcto.setStatus(TipoStatusLancamentoObrigacao.PENDENTE.getCode());
			obrigacaoLancamentoDAO.save(lcto);
			
			// The new entry needs its obligation attached, because the subject below reads the
			// name through lcto.getObrigacao().
			lcto.setObrigacao(obrigacao);
		}
		if (idTipoDocumento == null) {
			idTipoDocumento = obrigacao.getIdTipoDocumento();
		}
		if (idTipoDocumento == null) {
			List<TipoDocumento> tiposDocto = cadastroService.findTiposDocumentosByClasse(idEmpresa, "OBR");
			if (tiposDocto != null && tiposDocto.size() > 0) {
				idTipoDocumento = tiposDocto.get(0).getId().getIdTipoDocumento();
			}
		}
		if (idTipoDocumento == null) {
			throw new BusinessException("Tipo de documento não definido (Obrigação, Interface, Sistema).");
		}

		// Insere nova correspondência baseado no lançamento da obrigação
		Correspondencia corresp = new Correspondencia();
		corresp.getId().setIdEmpresa(idEmpresa);
		corresp.setDatRecebimento(LocalDate.now());
		corresp.setDatFinalProtocolo(lcto.getDatObrigacao());
		// Days from today to the entry date. An entry due in 10 days gives 10, and an overdue one
		// gives a negative value.
		Long prazoOficio = ChronoUnit.DAYS.between(LocalDate.now(), lcto.getDatObrigacao());
		corresp.setPrazoOficio(prazoOficio.intValue());
		corresp.setIdSetor(obrigacao.getIdSetorEntidade());
		corresp.setIdResponsavelSetor(obrigacao.getIdResponsavelSetor());
		corresp.setIdTipoCorrespondencia(idTipoDocumento);
		corresp.setIdEntidade(obrigacao.getIdEntidade());

		corresp.setIdArea(obrigacao.getIdArea());
		if (obrigacao.getIdResponsavelArea() != null) {
			corresp.setIdResponsavelArea(obrigacao.getIdResponsavelArea());
		}

		if (obrigacao.getIdResponsavelEntrega() != null) {
			corresp.setIdUsuarioResposta(obrigacao.getIdResponsavelEntrega());
		}

		corresp.setAnoReferencia(lcto.getDatObrigacao().getYear());
		corresp.setMesReferencia(lcto.getDatObrigacao().getMonthValue());

		corresp.setAssunto(
				String.format("Obrigação contratual %s - %s", lcto.getObrigacao().getNome(), lcto.getDatObrigacao()));
		corresp.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());

		corresp.setTipoPrazo("C");
		long prazo = ChronoUnit.DAYS.between(LocalDate.now(), corresp.getDatFinalProtocolo());
		corresp.setPrazo((int) prazo);

		corresp = correspondenciaDAO.insert(corresp, idUsuario);
		// Recalcula prazo de resposta
		correspondenciaDAO.updatePrazoCorrespondencia(corresp, false);

		CorrespondenciaHistorico hist = new CorrespondenciaHistorico();
		hist.getId().setIdEmpresa(corresp.getId().getIdEmpresa());
		hist.getId().setIdCorrespondencia(corresp.getId().getIdCorrespondencia());
		hist.setIdUsuario(idUsuario);
		hist.setDescricaoHistorico("Criação de Correspondência (via Obrigação)");
		correspondenciaHistoricoDAO.saveHistorico(hist);

		// Cria vinculo entre obrigação contratual e correspondência
		CorrespondenciaObrigacao correspObriga = new CorrespondenciaObrigacao();
		correspObriga.getId().setIdEmpresa(corresp.getId().getIdEmpresa());
		correspObriga.getId().setIdCorrespondencia(corresp.getId().getIdCorrespondencia());
		correspObriga.getId().setIdObrigacao(lcto.getObrigacao().getId().getIdObrigacao());
		correspObriga.getId().setSeqObrigacao(lcto.getId().getSequencia());
		// associarCorrespondencia, called next, requires the entry to be pending. It moves the
		// entry to INTEGRADO and logs the binding.
		correspObrigacaoDAO.save(correspObriga, idUsuario);

		// Realiza a ligação de correspondência com lançamento da obrigação
		associarCorrespondencia(idEmpresa, idObrigacao, correspObriga.getId().getSeqObrigacao(),
				corresp.getId().getIdCorrespondencia(), correspObriga.getIdUsuarioIns());

		return corresp;
	}

	@Override
	@Transactional
	public Boolean deleteCorrespondencia(Integer idEmpresa, Integer idObrigacao, Integer seqObrigacao,
			Integer idUsuario) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		if (seqObrigacao == null) {
			throw new BusinessException("Sequencia da obrigação não informado.");
		}

		ObrigacaoLancamento lcto = getLancamentoById(idEmpresa, idObrigacao, seqObrigacao);
		if (lcto == null) {
			throw new BusinessException("Obrigação não encontrada para o identificador informado.");
		}
		// Unbinding is allowed from INTEGRADO, ENCERRADO or PROTOCOLADO. The entry goes back to
		// PENDENTE with no correspondence and no execution date. The correspondence and its link
		// row are not touched here.
		if (!lcto.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode())
				&& !lcto.getStatus().equals(TipoStatusLancamentoObrigacao.ENCERRADO.getCode())
				&& !lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode())) {
			throw new BusinessException("Obrigação não está integrada com esta correspondência.");
		}

		Integer idCorresp = lcto.getIdCorrespondencia();
		lcto.setIdCorrespondencia(null);
		lcto.setCorrespondencia(null);
		lcto.setStatus(TipoStatusLancamentoObrigacao.PENDENTE.getCode());
		lcto.setDatExecucao(null);
		obrigacaoLancamentoDAO.save(lcto);

		// Cria historico na obrigação
		DateTimeFormatter sdfData = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		criarHistorico(idEmpresa, idObrigacao, String.format(
				"Removido ligação com correspondência (ID %d), obrigação ref. %s", idCorresp,
				sdfData.format(lcto.getDatObrigacao())), null, idUsuario);
		return true;
	}

	@Override
	public List<LocalizarAnexoVO> findAnexosDocumentos(Integer idEmpresa, LocalDateTime dataInicial,
			LocalDateTime dataFinal, String area, String descricao, String descricaoArquivo, List<Integer> areas) {
		List<LocalizarAnexoVO> anexosVO = new ArrayList<>();
		List<ObrigacaoAnexo> anexos = obrigacaoAnexoDAO.findDocumentos(idEmpresa, dataInicial, dataFinal, area,
				descricao, descricaoArquivo, areas);
		// Flattens each attachment link into a search VO. The obligation and its area must be
		// loaded on every row.
		for (ObrigacaoAnexo obr : anexos) {
			LocalizarAnexoVO anexoVO = new LocalizarAnexoVO();
			Anexo anx = obr.getAnexo();
			anexoVO.setDescricao(obr.getObrigacao().getDescricao());
			anexoVO.setDescricaoArquivo(anx.getDescricao());
			anexoVO.setExtensao(anx.getExtensao());
			anexoVO.setTamanho(anx.getTamanho());
			anexoVO.setModulo(TipoModulo.OBRIGACOES.getSigla());
			anexoVO.setIdEmpresa(obr.getId().getIdEmpresa());
			anexoVO.setIdObrigacao(obr.getId().getIdObrigacao());

			anexoVO.setNomeArquivo(anx.getNome());
			anexoVO.setTipoAnexo(anx.getTipo());
			anexoVO.setSiglaArea(obr.getObrigacao().getArea().getSigla());
			anexoVO.setDescricaoArea(obr.getObrigacao().getArea().getDescricao());
			anexoVO.setIdAnexo(anx.getId().getIdAnexo());
			anexosVO.add(anexoVO);
		}
		return anexosVO;
	}

	@Override
	public ObrigacaoPlanoAcao getPlanoAcaoById(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento,
			Integer seqPlano) {
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
		if (idObrigacao == null || idObrigacao.equals(0)) {
			throw new BusinessException("Identificador da obrigação não informada.");
		}
		return obrigacaoPlanoAcaoDAO.getById(idEmpresa, idObrigacao, seqLancamento, seqPlano);
	}

	@Override
	public List<ObrigacaoPlanoAcao> findPlanosAcao(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
		if (idObrigacao == null || idObrigacao.equals(0)) {
			throw new BusinessException("Identificador da obrigação não informada.");
		}
		return obrigacaoPlanoAcaoDAO.findPlanos(idEmpresa, idObrigacao, seqLancamento);
	}

	/**
	 * Salva Plano de Ação.
	 */
	@Override
	@Transactional
	public ObrigacaoPlanoAcao savePlanoAcao(ObrigacaoPlanoAcao planoAcao, Integer idUsuario) throws BusinessException {
		// The obligation id, entry sequence, plan date and responsible are required before the DAO
		// save.
		if (planoAcao == null || planoAcao.getId().getIdObrigacao() == null) {
			throw new BusinessException("Identificador da obrigação contratual não informado.");
		}
		if (planoAcao.getId().getSeqLancamento() == null) {
			throw new BusinessException("Sequencia do lançamento da Obrigação não informado.");
		}
		if (planoAcao.getDatPlano() == null) {
			throw new BusinessException("Data do registro não informada.");
		}
		Integer idRespArea = planoAcao.getIdResponsavel();
		if (idRespArea == null) {
			throw new BusinessException("Responsável não informado.");
		}
		logger.debug("Salvando novo plano de ação");
		return obrigacaoPlanoAcaoDAO.savePlanoAcao(planoAcao, idUsuario);
	}

	@Override
	@Transactional
	public Boolean removePlanoAcao(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento, Integer seqPlanoAcao,
			Integer idUsuario, String ipExterno) throws BusinessException {
		ObrigacaoPlanoAcao planoAcao = obrigacaoPlanoAcaoDAO.getById(idEmpresa, idObrigacao, seqLancamento,
				seqPlanoAcao);
		if (planoAcao == null) {
			throw new BusinessException("Plano de Ação informado não foi encontrado.");
		}
		// Data-access errors become a BusinessException with the original message.
		try {
			obrigacaoPlanoAcaoDAO.delete(planoAcao);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		return true;
	}

    @Override
    @Transactional
    public Boolean updatePrazoObrigacao() throws BusinessException {
        // Scheduler job guarded by a global flag. When the flag is off or unset, the job returns
        // true without doing any work.
        Boolean updateConfig = (Boolean)coreService.getRefValueByName(null, TipoRefCode.SCHEDULER_PRAZOS_OBRIGACAO);
        logger.debug("executeUpdatePrazoObrigacao?: {}", updateConfig);

        if (updateConfig == null || !updateConfig) {
            logger.debug("Atualização de prazos desligado, prosseguindo próximo Timeout...");
            return true;
        }

        logger.debug("Executando atualização obrigações...");

        Set<Integer> status = new HashSet<>();
        status.add(TipoStatusLancamentoObrigacao.PENDENTE.getCode());

        List<Empresa> empresas = this.coreService.findEmpresas("", null);

        Set<Integer> empresasId = new HashSet<>();
        for (Empresa empresa : empresas)
            empresasId.add(empresa.getId());

        // The query receives the pending status, every company id from findEmpresas, today plus
        // one year, and now minus 4 hours.
        LocalDateTime lastUpdate = LocalDateTime.now().minusHours(4);
        LocalDate proximoAno = LocalDate.now().plusYears(1);
        List<ObrigacaoLancamento> obrigacoes = 
            this.obrigacaoContratualDAO.findObrigacoesByStatus(empresasId, status, proximoAno, lastUpdate);
        if (obrigacoes != null && !obrigacoes.isEmpty()) {

            LocalDate sysLocalDate = LocalDate.now();

            // Each entry's prazo and priority are recomputed in memory, then written in one DAO
            // call.
            for (ObrigacaoLancamento item : obrigacoes)
                internalUpdatePrazoObrigacao(item, sysLocalDate);

            obrigacaoContratualDAO.updatePrazoObrigacao(obrigacoes);
            logger.debug("Obrigações atualizadas ({})...", obrigacoes.size());
        }
        return true;
    }

    // Recalcula o prazo (dias restantes) e a prioridade de um lançamento pendente.
    private ObrigacaoLancamento internalUpdatePrazoObrigacao(ObrigacaoLancamento obrigacao, LocalDate sysDate) {
        // Sets priority by days left: 2 or fewer, overdue included, is CRITICA; 3–7 is ALTA; 8–15
        // is MEDIA; more than 15 stays BAIXA. For example, due in 5 days gives ALTA, and due
        // yesterday gives prazo -1 and CRITICA. Non-pending entries are returned as null and left
        // unchanged.
        if (!obrigacao.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()))
            return null;

        Long totalDays = ChronoUnit.DAYS.between(sysDate, obrigacao.getDatObrigacao());
        Long prazo = totalDays;
        obrigacao.setPrazo(totalDays.intValue());

        obrigacao.setPrioridade(TipoPrioridadeCorrespondencia.BAIXA.getCode());
        if (prazo <= 2L)
            obrigacao.setPrioridade(TipoPrioridadeCorrespondencia.CRITICA.getCode());
        else if (prazo >= 3L && prazo <= 7L)
            obrigacao.setPrioridade(TipoPrioridadeCorrespondencia.ALTA.getCode());
        else if (prazo > 7L && prazo <= 15L)
            obrigacao.setPrioridade(TipoPrioridadeCorrespondencia.MEDIA.getCode());

        return obrigacao;
    }

    @Override
    @Transactional
    public Integer updateTipoDocumento(ObrigacaoContratual obrigacao, Integer idTipoDocumento) {
        if (obrigacao == null)
            throw new BusinessException("Obrigação não informada.");
        // Both the obligation and the new type are required before the DAO update.
        if (idTipoDocumento == null)
            throw new BusinessException("Tipo de documento não informado.");

        return obrigacaoLancamentoDAO.updateTipoDocumento(obrigacao, idTipoDocumento);
    }

    @Override
    @Transactional
    public Boolean cancelarObrigacao(Integer idEmpresa, Integer idObrigacao, String motivo, Integer idUsuario) throws BusinessException {
        // Only an active obligation can be cancelled. The entries returned as pending are deleted,
        // together with their action plans and approver rows.
        if (idEmpresa == null)
            throw new BusinessException("Identificador da empresa não informado.");
        if (idObrigacao == null)
            throw new BusinessException("Identificador da obrigação não informado.");

        ObrigacaoContratual obriga = obrigacaoContratualDAO.getById(idEmpresa, idObrigacao);
        if (obriga == null)
            throw new BusinessException("Obrigação contratual não foi encontrada.");

        if (!obriga.getStatus().equals(TipoStatusObrigacao.ATIVA.getCode()))
            throw new BusinessException("Status da Obrigação não é válido para o Cancelamento.");

        obriga.setDatHorCancelar(LocalDateTime.now());
        // The cancellation reason is stored in the same motivoEncerrar field that
        // encerrarObrigacao uses.
        obriga.setMotivoEncerrar(motivo);
        obriga.setStatus(TipoStatusObrigacao.CANCELADA.getCode());
        obrigacaoContratualDAO.save(obriga);

        List<ObrigacaoLancamento> lctosDel = findLancamentosPendentes(idEmpresa, idObrigacao);
        for (ObrigacaoLancamento lcto : lctosDel) {
            obrigacaoPlanoAcaoDAO.deleteByObrigacao(idEmpresa, idObrigacao, lcto.getId().getSequencia());
            obrigacaoLancamentoResponsavelDAO.deleteByObrigacao(idEmpresa, idObrigacao, lcto.getId().getSequencia());
        }

        obrigacaoLancamentoDAO.deleteAll(lctosDel);

        criarHistorico(idEmpresa, idObrigacao, "Obrigação cancelada.", null, idUsuario);

        return true;
    }

    @Override
    @Transactional
    public Boolean encerrarObrigacao(Integer idEmpresa, Integer idObrigacao, String motivo, Integer idUsuario) throws BusinessException {
        // Same flow as cancelarObrigacao, except that it records the closing time and sets
        // ENCERRADA.
        if (idEmpresa == null)
            throw new BusinessException("Identificador da empresa não informado.");
        if (idObrigacao == null)
            throw new BusinessException("Identificador da obrigação não informado.");

        ObrigacaoContratual obriga = obrigacaoContratualDAO.getById(idEmpresa, idObrigacao);
        if (obriga == null)
            throw new BusinessException("Obrigação contratual não foi encontrada.");

        if (!obriga.getStatus().equals(TipoStatusObrigacao.ATIVA.getCode()))
            throw new BusinessException("Status da Obrigação não é válido para o Cancelamento.");

        obriga.setDatHorEncerrar(LocalDateTime.now());
        obriga.setMotivoEncerrar(motivo);
        obriga.setStatus(TipoStatusObrigacao.ENCERRADA.getCode());
        obrigacaoContratualDAO.save(obriga);

        List<ObrigacaoLancamento> lctosDel = findLancamentosPendentes(idEmpresa, idObrigacao);
        for (ObrigacaoLancamento lcto : lctosDel) {
            obrigacaoPlanoAcaoDAO.deleteByObrigacao(idEmpresa, idObrigacao, lcto.getId().getSequencia());
            obrigacaoLancamentoResponsavelDAO.deleteByObrigacao(idEmpresa, idObrigacao, lcto.getId().getSequencia());
        }

        obrigacaoLancamentoDAO.deleteAll(lctosDel);

        criarHistorico(idEmpresa, idObrigacao, "Obrigação encerrada.", null, idUsuario);

        return true;
    }

    @Override
    public List<ObrigacaoLancamento> findObrigacoesByItensContratuais(Integer idEmpresa, List<Integer> idItens) {
        // No argument checks are made here; the call goes straight to the DAO.
        return this.obrigacaoLancamentoDAO.findObrigacoesByItensContrato(idEmpresa, idItens);
    }

    @Override
    @Transactional
    public ObrigacaoLancamento createObrigacaoEventual(Integer idEmpresa, Integer idObrigacao, Integer idUsuario) throws BusinessException {

        // Adds a pending entry dated today with the next sequence from the DAO. Unlike
        // calculaPeriodicidade, it copies no approver rows.
        ObrigacaoContratual obr = obrigacaoContratualDAO.getById(idEmpresa, idObrigacao);
        if (obr == null)
            throw new BusinessException("Obrigação contratual não encontrada.");

        ObrigacaoLancamento lcto = new ObrigacaoLancamento();
        lcto.getId().setIdEmpresa(idEmpresa);
        lcto.getId().setIdObrigacao(idObrigacao);
        lcto.getId().setSequencia(obrigacaoLancamentoDAO.getNextSequencia(idObrigacao, idEmpresa));

        lcto.setDatObrigacao(LocalDate.now());
        lcto.setStatus(TipoStatusLancamentoObrigacao.PENDENTE.getCode());

        lcto.setObrigacao(obr);

        obrigacaoLancamentoDAO.save(lcto);

        criarHistorico(idEmpresa, idObrigacao, "Geração de Obrição Eventual", null, idUsuario);

        return lcto;
    }

    // Encerra obrigação com base no n° da carta/id. da correspondência.
    @Override
    @Transactional
    public Boolean encerrarObrigacaoByCorrespondencia(Integer idEmpresa, Integer idObrigacao, Integer seqObrigacao, String nroCartaIdCorresp, Integer idUsuario) throws BusinessException {
        // Closes a pending entry against a correspondence found by id or carta number. The entry
        // then records the correspondence id, its final status and its dates.
        if (idEmpresa == null)
            throw new BusinessException("ID da empresa não informado.");
        if (idObrigacao == null)
            throw new BusinessException("ID da obrigação não informado.");
        if (seqObrigacao == null)
            throw new BusinessException("Sequencia da obrigação não informado.");

        ObrigacaoLancamento lcto = getLancamentoById(idEmpresa, idObrigacao, seqObrigacao);
        if (lcto == null)
            throw new BusinessException("Obrigação não encontrada para o identificador informado.");
        else
        if (!lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()))
            throw new BusinessException("Obrigação não se encontra em status pendente, para permitir esta operação.");

        Correspondencia corresp = null;

        // An input made only of digits is taken as a correspondence ID, and anything else as a
        // carta number. "1234" looks up ID 1234; more digits than an int holds find no ID.
        String digitos = RegExpUtil.onlyNumbers(nroCartaIdCorresp);
        if (digitos.equals(nroCartaIdCorresp)) {
            try {
                corresp = correspondenciaDAO.getById(Integer.valueOf(digitos), idEmpresa);
            } catch (NumberFormatException nfeExc) {
                // fora da faixa de int: nao pode ser id da correspondencia
            }
        } else
            corresp = correspondenciaDAO.getByNroCarta(nroCartaIdCorresp.trim(), idEmpresa);
        if (corresp == null)
            throw new BusinessException("Correspondência não foi encontrada para o número de carta/ID informado.");

        lcto.setIdCorrespondencia(corresp.getId().getIdCorrespondencia());

        // Without both a protocol date and a number the entry becomes ENCERRADO; otherwise it
        // becomes PROTOCOLADO. The execution date prefers the response date and falls back to the
        // closing date.
        if (corresp.getDatHorProtocolo() == null && corresp.getNroProtocolo() == null)
            lcto.setStatus(TipoStatusLancamentoObrigacao.ENCERRADO.getCode());
        else
            lcto.setStatus(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode());

        if (corresp.getDatResposta() != null)
            lcto.setDatExecucao(corresp.getDatResposta());
        else if (corresp.getDatHorEncerramento() != null)
            lcto.setDatExecucao(corresp.getDatHorEncerramento().toLocalDate());
        lcto.setDatEncerramento(corresp.getDatHorEncerramento());

        obrigacaoLancamentoDAO.save(lcto);

        // Cadastra amarração obrigação contratual x correspondência.
        CorrespondenciaObrigacao correspObriga = new CorrespondenciaObrigacao();
        correspObriga.getId().setIdEmpresa(corresp.getId().getIdEmpresa());
        correspObriga.getId().setIdCorrespondencia(corresp.getId().getIdCorrespondencia());
        correspObriga.getId().setIdObrigacao(lcto.getObrigacao().getId().getIdObrigacao());
        correspObriga.getId().setSeqObrigacao(lcto.getId().getSequencia());

        // The link row is written directly rather than through associarCorrespondencia, which
        // requires a pending entry, while this entry is already closed.
        correspObrigacaoDAO.save(correspObriga, idUsuario);

        criarHistorico(idEmpresa, idObrigacao, 
            String.format("Correspondência baixada (%s), obrigação ref. %s", 
                (corresp.getNroCarta() != null ? corresp.getNroCarta() : corresp.getId().getIdCorrespondencia().toString()), 
                lcto.getDatObrigacao().toString()), null, idUsuario);

        return true;
    }

    @Override
    @Transactional
    public ObrigacaoItem saveItem(ObrigacaoItem item, Integer idUsuario) throws BusinessException {
        if (item == null)
            throw new BusinessException("Item não informado");

        // The alteration timestamp is set only when the item already exists. getItemById rejects a
        // null or zero sequence, so an item must have a sequence before this call.
        Integer idEmpresa = item.getId().getIdEmpresa();
        Integer idObrigacao = item.getId().getIdObrigacao();

        ObrigacaoItem itemDB = getItemById(idEmpresa, idObrigacao, item.getId().getSequencia());
        if (itemDB != null)
            item.setDatHorAlteracao(LocalDateTime.now());

        return obrigacaoItemDao.saveItem(item);
    }

    @Override
    public ObrigacaoItem getItemById(Integer idEmpresa, Integer idObrigacao, Integer sequencia) {
        if (idEmpresa == null || idEmpresa.equals(0)) throw new BusinessException("Identificador da empresa não informada.");
        if (idObrigacao == null || idObrigacao.equals(0)) throw new BusinessException("Identificador da obrigação não informada.");
        if (sequencia == null || sequencia.equals(0)) throw new BusinessException("Sequência não informada.");

        return obrigacaoItemDao.getById(idEmpresa, idObrigacao, sequencia);
    }

    /**
     * Moves a date only when the calendar marks it as a holiday or a non-working day. The next or
     * previous working day then comes from coreService. A date not in the calendar is returned
     * unchanged.
     */
    private LocalDate ajustarDataParaDiaUtil(Integer idEmpresa, List<Calendario> calendario, LocalDate currentDate, boolean diaUtilPosterior) {
        if (calendario.stream().anyMatch(c -> c.getId().getData().equals(currentDate) && (c.isFeriadoFlag() || !c.isDiaUtilFlag()))) {
            if (diaUtilPosterior) {
                return coreService.calcularDiarUtil(idEmpresa, currentDate, 1, null);
            } else {
                return coreService.calcularDiaUtilAnterior(idEmpresa, currentDate, 1);
            }
        }
        return currentDate;
    }

    @Override
    @Transactional
    public Integer updateDatasInicioFim(Integer idEmpresa, Integer idObrigacao, LocalDate datInicioObrigacao, LocalDate datFinalObrigacao, Integer idUsuario) {
        // Passes straight to the DAO. No entry recalculation happens here.
        return obrigacaoContratualDAO.updateDatasInicioFim(idEmpresa, idObrigacao, datInicioObrigacao, datFinalObrigacao, idUsuario);
    }

    @Override
    @Transactional
    public void updateLancamentosDataFinal(List<ObrigacaoLancamento> lancamentos, LocalDate dataFinal, Integer idUsuario) {
        // Logs each entry's old and new due date and sets the new date on the objects only; this
        // method makes no save call. Every history row uses the first entry's company and
        // obligation.
        if (!lancamentos.isEmpty()) {
            Integer idEmpresa = lancamentos.get(0).getId().getIdEmpresa();
            Integer idObrigacao = lancamentos.get(0).getId().getIdObrigacao();
            for (ObrigacaoLancamento lancamento : lancamentos) {
                DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                criarHistorico(idEmpresa, idObrigacao, String.format("Obrigação (seq. %d): Alteração prazo '%s', para '%s'", 
                    lancamento.getId().getSequencia(), 
                    dataFmt.format(lancamento.getDatObrigacao()),
                    dataFmt.format(dataFinal)), null, idUsuario);
                lancamento.setDatObrigacao(dataFinal);
            }
        }
    }

}
