package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoHistorico;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratualPK;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaObrigacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoItemDao;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoPlanoAcaoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoResponsavelDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.vos.VinculoObrigacaoVO;

import jakarta.persistence.PersistenceException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class ObrigacaoServiceImpl implements ObrigacaoService {

	private static Logger logger = LoggerFactory.getLogger(ObrigacaoServiceImpl.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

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
		// A missing frequency means a single step.
		if (frequencia == null)
			frequencia = 1;
		long passo = frequencia;
		// A semiannual step is six units per frequency. With months as the unit and frequencia 2,
		// the result is 12 months after dataInicio. periodicidade must not be null here.
		if (periodicidade.equals(TipoPeriodicidade.SEMESTRAL.getCode()))
			passo = frequencia * 6L;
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
		int calcDiaUtil = 0;
		LocalDate dataUtil = null;
		// Encontra a primeira data do calendário igual ou posterior à referência
		int idxData = -1;
		// The list must be in ascending date order. Otherwise the first date that is not before
		// the reference is not the right starting point for the backward walk.
		for (int idxLoop = 0; idxLoop < calendario.size(); idxLoop++) {
			Calendario dataCal = calendario.get(idxLoop);
			if (dataCal.getId().getData().compareTo(dataReferencia) >= 0) {
				idxData = idxLoop;
				break;
			}
		}
		// When every calendar date is before the reference, nothing is counted, even if earlier
		// business days exist. The result is then defaultDate, or null when no default was given.
		if (idxData != -1) {
			// Percorre o calendário para trás a partir da referência
			Calendario dataCal;
			// Walks backwards from the first date on or after the reference, so the reference
			// itself counts when it is a business day. If the calendar holds fewer than diaUtil
			// business days before that point, the loop runs out and the earliest business day
			// found is returned rather than the default.
			for (; idxData >= 0; idxData--) {
				dataCal = calendario.get(idxData);
				if (dataCal.isDiaUtilFlag()) {
					calcDiaUtil++;
					// Guarda o último dia útil contado
					// Ao final teremos a data mais antiga do intervalo
					dataUtil = dataCal.getId().getData();
				}
				// The check comes after counting, so the break leaves dataUtil on the diaUtil-th
				// business day. With diaUtil of 0 or less, the loop stops after the first entry,
				// whatever that entry is.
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
		int calcDiaUtil = 0;
		LocalDate dataUtil = null;
		for (Calendario dataCal : calendario) {
			// Dates before the reference are skipped, which relies on ascending order. The
			// reference itself is counted when it is a business day.
			if (dataCal.getId().getData().isBefore(dataReferencia)) {
				continue;
			}
			if (dataCal.isDiaUtilFlag()) {
				calcDiaUtil++;
				// Guarda o último dia útil contado
				dataUtil = dataCal.getId().getData();
			}
			// The check comes after counting, so the break leaves dataUtil on the diaUtil-th
			// business day. If the calendar ends first, the last business day seen is returned,
			// not the default.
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
		// Zero is treated the same as a missing identifier.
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
		ObrigacaoLancamento lancamento = obrigacaoLancamentoDAO.getById(idEmpresa, idObrigacao, sequencia);
		if (lancamento == null)
			throw new BusinessException("Lançamento da Obrigação não foi encontrado.");

		// Atualizamos o lançamento
		lancamento.setStatus(TipoStatusLancamentoObrigacao.PENDENTE.getCode());
		lancamento.setDatExecucao(null);
		lancamento.setDatEncerramento(null);
		lancamento.setObservacaoEncerramento(null);
		// Calculamos o prazo restante da obrigação
		lancamento.setPrazo((int) ChronoUnit.DAYS.between(LocalDate.now(), lancamento.getDatObrigacao()));

		obrigacaoLancamentoDAO.save(lancamento);

		// Criamos um histórico na obrigação contratual
		Locale ptBR = new Locale.Builder().setLanguage("pt").setRegion("BR").build();
		DateTimeFormatter dtmFmt4y = DateTimeFormatter.ofPattern("dd/MM/yyyy", ptBR);
		// The history records the date of reopening, not the due date. It is written in the same
		// transaction, so an exception while saving it also rolls back the status change.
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
		var obrigacaoPk = new ObrigacaoContratualPK(idEmpresa, idObrigacao);
		try {
			// Se a obrigação está presa a alguma correspondência (integração) ou a alguma
			// relação da aba Vínculos, não atravessamos essa fronteira com um DELETE cego;
			// se temos toda a lista das correspondências, passamos adiante para que o usuário
			// possa as ver uma a uma.
			var vinculos = new ArrayList<VinculoObrigacaoVO>(
					correspObrigacaoDAO.findVinculosByObrigacao(idEmpresa, idObrigacao));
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
			// Flushing forces the pending DELETE statements to run inside the try block. A
			// foreign-key violation then surfaces here and is translated below, instead of at
			// commit outside this method.
			obrigacaoContratualDAO.flush();
		} catch (DataAccessException | jakarta.persistence.PersistenceException daoExc) {
			logger.error("Falha excluindo a obrigação {} da empresa {}", idObrigacao, idEmpresa, daoExc);
			// Se a falha é a FK de um vínculo mapeado em VINCULOS_OBRIGACAO, o aviso
			// nomeia qual é; caso contrário fica a mensagem genérica, sem o stack trace.
			String vinculo = descreveVinculoBloqueado(daoExc);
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
	 * This is shared by delete and deleteLancamento. The map keys must match the constraint names
	 * in the database exactly, or the generic message is shown.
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
		// obrigacao.getId() must not be null; only the obligation id inside it is checked.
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
			// The event text reads like "42 - Responsável da área alterado", starting with the
			// obligation id.
			eventoTxt.append(obrigacao.getId().getIdObrigacao());
			eventoTxt.append(" - ").append("Responsável da área alterado");
			List<EmailDestinatario> destinatarios = new ArrayList<>();
			EmpresaArea area = cadastroService.getAreaById(obrigacao.getIdArea());
			// Only the area's substitute is added as a recipient. When there is none, generateMail
			// is still called with an empty list.
			if (area != null && area.getIdSubstituto() != null) {
				destinatarios.add(new EmailDestinatario(obrigacao.getId().getIdEmpresa(), area.getIdSubstituto(), TipoDestinatario.EMAIL_TO));
			}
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
		// idEmpresa is not validated here, unlike idObrigacao.
		if (idObrigacao == null)
			throw new BusinessException("Obrigação não informada.");
		// Preparamos o objeto para salvar
		var hist = new ObrigacaoHistorico();
		hist.getId().setIdObrigacao(idObrigacao);
		hist.getId().setIdEmpresa(idEmpresa);
		hist.setIdUsuario(idUsuario);
		// The short description takes precedence. The complement is stored only when there is no
		// description, and when both are empty nothing is saved and false is returned. A
		// 130-character description keeps its first 100 characters.
		if (descricao != null && !descricao.isEmpty()) {
			// Validamos o tamanho máximo da descrição
			hist.setDescricao(descricao.length() > 100 ? descricao.substring(0, 100) : descricao);
		} else if (descricaoComplementar != null && !descricaoComplementar.isEmpty()) {
			hist.setComplemento(descricaoComplementar);
		} else {
			return false;
		}
		// Success means the DAO returned the saved entity.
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
		// Only PENDENTE periods can be edited. The status must be non-null for this check.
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
		// This throws BusinessException for null or zero identifiers before any delete runs.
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
			// Flushing makes a foreign-key violation from the DELETE surface inside the try block,
			// where it can be mapped to a readable message.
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
		// This finder rejects only null identifiers and dates, and 0 is passed on to the DAO.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (datInicio == null)
			throw new BusinessException("Data inicial do período não foi informada.");
		if (datFim == null)
			throw new BusinessException("Data final do período não foi informada.");
		return obrigacaoLancamentoDAO.findByPeriodo(idEmpresa, datInicio, datFim, idClassificacao);
	}

}
