package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaObrigacaoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoPlanoAcaoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.BeanDiffUtils;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
	private CorrespondenciaDAO correspondenciaDAO;

	@Autowired
	private CorrespondenciaHistoricoDAO correspondenciaHistoricoDAO;

	@Autowired
	private CorrespondenciaObrigacaoDAO correspObrigacaoDAO;

	@Autowired
	private ObrigacaoAnexoDAO obrigacaoAnexoDAO;

	@Autowired
	private ObrigacaoLancamentoDAO obrigacaoLancamentoDAO;

	@Autowired
	private ObrigacaoPlanoAcaoDAO obrigacaoPlanoAcaoDAO;

	@Override
	@Transactional
	public Integer executeEncerrar(Integer idEmpresa, Integer idObrigacao, Integer sequencia, LocalDate datExecucao,
			LocalDate datEncerramento, String observacao, Integer status, Boolean baixaManual)
			throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Empresa não informada.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Obrigação contratual não informada.");
		}
		if (status == null) {
			throw new BusinessException("Status do Lançamento da Obrigação não foi informado.");
		}
		// Missing execution or closing dates default to today.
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
		// A null baixaManual counts as false. Only manual closure rejects a lançamento linked to a
		// correspondence or one that is not PENDENTE; other callers close it with no status check.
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
		// Validation stops here; the status value is passed to the DAO unchecked.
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
		// The permission check runs first, so a user without permission is refused even when no
		// obrigação is passed.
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

		// Responsáveis are cleared on both sides, so the list never appears in the diff. The
		// caller's object reaches calculaPeriodicidade with responsáveis still null.
		if (obrigacao.getResponsaveis() != null) {
			obrigacao.setResponsaveis(null);
		}
		if (obrigacaoDB.getResponsaveis() != null) {
			obrigacaoDB.setResponsaveis(null);
		}
		// History is written only when the diff returns text. The labels map property names to the
		// wording shown in that text.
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
		// Zero is treated the same as a missing identifier.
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
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null || idObrigacao.equals(0)) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		ObrigacaoContratual obrigacao = getById(idEmpresa, idObrigacao);
		// A missing or zero sequence is accepted only for EVENTUAL periodicity; every other
		// periodicity must point at an existing lançamento.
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
		// Only a positive sequence loads an existing lançamento. Null, zero or a negative value
		// that passed the check above creates a new PENDENTE lançamento dated today, with the next
		// sequence.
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
			
			// The new record carries no loaded obrigação, so it is attached here for the subject
			// text and the link below, which read lcto.getObrigacao().
			lcto.setObrigacao(obrigacao);
		}
		// The document type is resolved in order: the argument, then the obrigação's own type,
		// then the first type of class "OBR". Only when all three are missing does it fail.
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
		// Days from today to the due date, negative when overdue. For example, today the 10th and
		// due the 25th give 15. A lançamento created above is dated today, so it gives 0.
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
		// Same value as prazoOficio, because datFinalProtocolo was just set to the lançamento
		// date.
		long prazo = ChronoUnit.DAYS.between(LocalDate.now(), corresp.getDatFinalProtocolo());
		corresp.setPrazo((int) prazo);

		// The insert result is kept because the generated correspondence id is read from it by the
		// history, the link and the association below.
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
		// Only INTEGRADO, ENCERRADO or PROTOCOLADO lançamentos can be unlinked. The lançamento
		// goes back to PENDENTE with no execution date.
		if (!lcto.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode())
				&& !lcto.getStatus().equals(TipoStatusLancamentoObrigacao.ENCERRADO.getCode())
				&& !lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode())) {
			throw new BusinessException("Obrigação não está integrada com esta correspondência.");
		}

		// The id is read before it is cleared, because the history message below still needs it.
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
		// Each anexo must have its obrigação, its area and its Anexo loaded, since all three are
		// read with no null check.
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
		// Only company and obrigação are validated; both sequences go to the DAO as given,
		// including null.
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
		// The company id inside the key is not validated here.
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
		// Data access failures during delete reach the caller as BusinessException carrying only
		// the message.
		try {
			obrigacaoPlanoAcaoDAO.delete(planoAcao);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		return true;
	}

}
