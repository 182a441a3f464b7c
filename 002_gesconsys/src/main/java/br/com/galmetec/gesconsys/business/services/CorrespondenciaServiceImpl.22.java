package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.GrupoVinculosVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

	@Autowired
	private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;

	/**
	 * Retroativo: se o usuário informou data final mas não prazo, calcula prazo.
	 * Se o usuário informou prazo mas não data final, calcula data final.
	 * Se informou ambos, não faz nada.
	 */
	private void calcularPrazoBidirecional(Integer idEmpresa, Correspondencia corresp, Integer prazoPadraoOficio) {
		LocalDate datRecebimento = corresp.getDatRecebimento();
		// Without a receipt date nothing is filled in, even when prazo or final date is missing.
		if (datRecebimento == null) {
			return;
		}

		Integer prazoOficio = corresp.getPrazoOficio();
		LocalDate dataFinal = corresp.getDatFinalProtocolo();

		// When both are informed, the user's values are kept and nothing is recalculated.
		if (prazoOficio != null && dataFinal != null) {
			return;
		}

		if (dataFinal != null) {
			// Data final informada, calcular prazo retroativamente
			corresp.setPrazoOficio(calcularPrazoPorDataFinal(idEmpresa, datRecebimento, dataFinal, corresp.getTipoPrazo()));
		} else {
			// Prazo informado ou padrão, calcular data final
			if (prazoOficio == null) {
				// Both values are missing, so the default prazo is stored. If that default is also
				// null, the final date is set to null.
				prazoOficio = prazoPadraoOficio;
				corresp.setPrazoOficio(prazoOficio);
			}
			corresp.setDatFinalProtocolo(calcularDataFinalPorPrazo(idEmpresa, datRecebimento, prazoOficio, corresp.getTipoPrazo()));
		}
	}

	@Override
	public LocalDate calcularDataFinalPorPrazo(Integer idEmpresa, LocalDate datRecebimento, Integer prazoOficio, String tipoPrazo) {
		if (datRecebimento == null || prazoOficio == null) {
			return null;
		}

		LocalDate datRecebCalc = datRecebimento;
		if (tipoPrazo != null && tipoPrazo.equals("D")) {
			// A Friday receipt counts from Sunday, so prazo 1 lands on Monday before rolling.
			// calcularPrazoCorridoUtilPorDataFinal applies the same shift, so change both together
			// or the two conversions stop agreeing.
			if (datRecebCalc.getDayOfWeek().name().equals("FRIDAY")) {
				datRecebCalc = datRecebCalc.plusDays(2);
			}
			return coreService.calcularProximoDiaUtil(idEmpresa, datRecebCalc.plusDays(prazoOficio));
		} else if (tipoPrazo != null && tipoPrazo.equals("U")) {
			return coreService.calcularDiarUtil(idEmpresa, datRecebCalc, prazoOficio, null);
		} else {
			// A null, empty or unknown tipoPrazo counts plain calendar days with no roll to a
			// business day. In calcularPrazoPorDataFinal, an unknown non-empty type gives 0
			// instead.
			return datRecebCalc.plusDays(prazoOficio);
		}
	}

	@Override
	public Integer calcularPrazoPorDataFinal(Integer idEmpresa, LocalDate datRecebimento, LocalDate dataFinal, String tipoPrazo) {
		if (datRecebimento == null || dataFinal == null) {
			return null;
		}

		// A null or empty type is treated as calendar days, matching the plain branch of
		// calcularDataFinalPorPrazo.
		String tp = (tipoPrazo != null && !tipoPrazo.isEmpty()) ? tipoPrazo : "C";

		Integer integer;
		switch (tp) {
		case "C":
			// Negative when the final date precedes receipt.
			integer = (int) ChronoUnit.DAYS.between(datRecebimento, dataFinal);
			break;
		case "U":
			if (!datRecebimento.isAfter(dataFinal)) {
				// One less than what calcularDiasUteis reports, so 5 gives 4. With the dates
				// reversed, the count is negated and then decremented, so 5 gives -6.
				integer = coreService.calcularDiasUteis(idEmpresa, datRecebimento, dataFinal) - 1;
			} else {
				integer = (coreService.calcularDiasUteis(idEmpresa, dataFinal, datRecebimento) * -1) - 1;
			}
			break;
		case "D":
			integer = calcularPrazoCorridoUtilPorDataFinal(idEmpresa, datRecebimento, dataFinal);
			break;
		default:
			integer = 0;
			break;
		}
		return integer;
	}

	/**
	 * Inverse of the "D" branch of calcularDataFinalPorPrazo. Finds the smallest prazo whose final
	 * date, after the same Friday shift and business-day roll, still lands on dataFinal.
	 */
	private Integer calcularPrazoCorridoUtilPorDataFinal(Integer idEmpresa, LocalDate datRecebimento, LocalDate dataFinal) {
		if (dataFinal.isAfter(datRecebimento)) {
			LocalDate base = datRecebimento;
			if (base.getDayOfWeek() == DayOfWeek.FRIDAY) {
				base = base.plusDays(2);
			}
			// Only reachable for a Friday receipt whose final date falls on the Saturday or
			// Sunday. This counts as one day.
			if (!dataFinal.isAfter(base)) {
				return 1;
			}
			int prazo = (int) ChronoUnit.DAYS.between(base, dataFinal);
			if (prazo <= 1) {
				return prazo;
			}
			// Reduz o prazo enquanto o dia útil seguinte ainda cair na data final
			while (prazo > 1) {
				// Example: base + 7 equals dataFinal, so prazo starts at 7. If
				// calcularProximoDiaUtil(base + 6) also returns dataFinal, prazo becomes 6, and
				// base + 5 is tried next. It never goes below 1.
				LocalDate u = coreService.calcularProximoDiaUtil(idEmpresa, base.plusDays(prazo - 1));
				if (dataFinal.equals(u)) {
					prazo--;
				} else {
					break;
				}
			}
			return prazo;
		}
		// A final date on or before receipt skips the Friday shift. It gives zero or a negative
		// calendar difference.
		return (int) ChronoUnit.DAYS.between(datRecebimento, dataFinal);
	}

	/**
	 * Retorna a lista de IDs de usuários que devem ser usados como destinatários padrão
	 * para corrente de email da correspondência. Inclui dados da área, do usuário de resposta
	 * e dos responsáveis da correspondência.
	 *
	 * @param corresp
	 *            - correspondencia
	 * @param idAreaResposta
	 *            - área resposta
	 * @param idUsuarioResposta
	 *            - usuário para resposta
	 * @param idResponsavelArea
	 *            - responsável da área
	 * @return List - lista de IDs de usuários
	 */
	private List<Integer> getIdsDefaultDestinatarios(Correspondencia corresp, Integer idAreaResposta, Integer idUsuarioResposta, Integer idResponsavelArea) {
		// The set drops repeated ids. The order of the returned list is not defined.
		Set<Integer> defaultDestinatarios = new HashSet<Integer>();

		// Adiciona o responsável da área
		if (idResponsavelArea != null) {
			defaultDestinatarios.add(idResponsavelArea);
		}

		// Adiciona o usuário de resposta
		if (idUsuarioResposta != null) {
			defaultDestinatarios.add(idUsuarioResposta);
		}

		// Se a área for definida e o usuário de resposta não, adiciona todos os usuários da área e a chefia (responsável, gerente, substituto)
		if (idAreaResposta != null && idUsuarioResposta == null) {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(idAreaResposta);
			for (UsuarioArea usrArea : usuariosArea) {
				defaultDestinatarios.add(usrArea.getId().getIdUsuario());
			}
			// Inclui a chefia da área (responsável, gerente e substituto)
			List<Integer> idsChefia = getIdsChefiaArea(idAreaResposta);
			defaultDestinatarios.addAll(idsChefia);
		}

		// Carrega os responsáveis atuais da correspondência para incluir no fluxo de emails
		List<CorrespondenciaResponsavel> responsaveis = findResponsaveis(corresp.getId().getIdCorrespondencia(), corresp.getId().getIdEmpresa());
		if (responsaveis != null && !responsaveis.isEmpty()) {
			for (CorrespondenciaResponsavel resp : responsaveis) {
				defaultDestinatarios.add(resp.getIdResponsavel());
			}
		}

		// Returns a new list, so callers can append to it.
		return new ArrayList<Integer>(defaultDestinatarios);
	}

	/**
	 * Retorna os ids de responsável, gerente e substituto da área informada.
	 *
	 * @param idArea
	 *            - id da área
	 * @return List - lista de IDs de usuários que fazem parte da chefia da área
	 */
	private List<Integer> getIdsChefiaArea(Integer idArea) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (idArea == null) {
			return ids;
		}
		EmpresaArea area = cadastroService.getAreaById(idArea);
		if (area == null) {
			return ids;
		}
		if (area.getIdResponsavel() != null) {
			ids.add(area.getIdResponsavel());
		}
		if (area.getIdGerente() != null) {
			ids.add(area.getIdGerente());
		}
		if (area.getIdSubstituto() != null) {
			ids.add(area.getIdSubstituto());
		}
		return ids;
	}

	@Override
	@Transactional
	public void trocaCartaReposta(CorrespondenciaAnexo novaCarta, Integer idUsuario) {
		Integer idCorresp = novaCarta.getId().getIdCorrespondencia();
		Integer idEmpresa = novaCarta.getId().getIdEmpresa();
		Integer seqAnexo = novaCarta.getId().getSequencia();

		CorrespondenciaAnexo cartaAtual = getAnexoByTipo(idCorresp, idEmpresa, TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode(), null);

		// A previously active letter marks the draft as reincluded; otherwise it is marked as
		// first included.
		if (cartaAtual != null) {
			correspondenciaAnexoDAO.updateCorrespondenciaAnexoTipoAnexo(idEmpresa, idCorresp, cartaAtual.getId().getSequencia(),
					TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA);
			correspondenciaDAO.updateStatusMinuta(idCorresp, idEmpresa, seqAnexo, TipoStatusMinuta.MINUTA_REINCLUIDA.getCode());
		} else {
			correspondenciaDAO.updateStatusMinuta(idCorresp, idEmpresa, seqAnexo, TipoStatusMinuta.MINUTA_INCLUIDA.getCode());
		}

		// Runs after the current letter is deactivated. When novaCarta is already the active
		// letter (same sequence), it ends up active again.
		correspondenciaAnexoDAO.updateCorrespondenciaAnexoTipoAnexo(idEmpresa, idCorresp, seqAnexo, TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA);

		// Failures while building or sending the e-mail are logged and not thrown to the caller,
		// so the letter swap is not reported as failed.
		try {
			Correspondencia correspDB = correspondenciaDAO.getById(idCorresp, idEmpresa);
			geraEmailAlterarMinuta(correspDB, idUsuario);
		} catch (RuntimeException exc) {
			logger.error("Falha ao gerar e-mail de troca de minuta: idCorresp={}, idEmpresa={}, seqAnexo={}", idCorresp, idEmpresa, seqAnexo, exc);
		}
	}

	@Override
	@Transactional
	public void desativarCartaResposta(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario) {
		CorrespondenciaAnexo cartaAtual = getAnexoByTipo(idCorrespondencia, idEmpresa, TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode(), null);

		if (cartaAtual == null) {
			throw new BusinessException("Nenhuma minuta ativa encontrada para desativar.");
		}

		correspondenciaAnexoDAO.updateCorrespondenciaAnexoTipoAnexo(idEmpresa, idCorrespondencia, cartaAtual.getId().getSequencia(),
				TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA);
		// Each status update must touch a row, and zero rows aborts with BusinessException. The
		// attachment update above is not checked.
		if (correspondenciaDAO.updateStatusMinuta(idCorrespondencia, idEmpresa, null, TipoStatusMinuta.AGUARDANDO_MINUTA.getCode()) == 0) {
			throw new BusinessException("Falha ao atualizar status da minuta.");
		}
		if (correspondenciaDAO.updateStatusAprovacao(idEmpresa, idCorrespondencia, TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA, null) == 0) {
			throw new BusinessException("Falha ao atualizar status de aprovação.");
		}
		if (correspondenciaDAO.updateGeracaoMinuta(idEmpresa, idCorrespondencia, null, null) == 0) {
			throw new BusinessException("Falha ao atualizar geração de minuta.");
		}
	}

	private void geraEmailAlterarMinuta(Correspondencia correspondencia, Integer idUsuario) {
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(correspondencia.getId().getIdCorrespondencia());
		if (correspondencia.getIdEntidade() != null) {
			// Loads the entity into the passed correspondence, which changes the caller's object.
			correspondencia.setEntidade(cadastroService.getEntidadeById(correspondencia.getIdEntidade()));
			eventoTxt.append(" - ").append(correspondencia.getEntidade().getNome());
		}
		eventoTxt.append(" - ").append(" minuta alterada");
		eventoTxt.append(" - ").append(correspondencia.getNroMinuta());

		List<Integer> idDestinatarios = getIdsDefaultDestinatarios(correspondencia, correspondencia.getIdAreaResposta(), correspondencia.getIdUsuarioResposta(),
				correspondencia.getIdResponsavelArea());
		CorrespondenciaResponsavel resp = correspondenciaDAO.getNextAprovador(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
		if (resp != null) {
			// Appended after the set became a list, so it is not deduplicated against the ids
			// already present.
			idDestinatarios.add(resp.getIdResponsavel());
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		List<CorrespondenciaResponsavel> aprovadores = correspondenciaDAO.findResponsaveis(correspondencia.getId().getIdCorrespondencia(),
				correspondencia.getId().getIdEmpresa());
		if (aprovadores != null && !aprovadores.isEmpty()) {
			params.put("aprovadores", aprovadores);
		}

		String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

		// Mail goes out only when the company's setting for the matching direction contains
		// ALTERAR_MINUTA. COE checks the sent setting and COR the received one. The document type
		// must be set whenever a setting contains the token.
		boolean workflowEnviadas = (workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("ALTERAR_MINUTA")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE"));
		boolean workflowRecebidas = (workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("ALTERAR_MINUTA")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR"));

		if (workflowRecebidas || workflowEnviadas) {
			boolean useCacheMail = false;
			generateMail(correspondencia, idDestinatarios, 1, eventoTxt.toString(), params, useCacheMail, "ALTERAR_MINUTA");
		}
	}

	@Override
	public Integer calculateDaysPrazo(Correspondencia corresp, LocalDate dataRecebimento, LocalDate dataFinal) {
		// The company id comes from the Empresa object, not from the key. A missing Empresa
		// returns null.
		if (corresp == null || corresp.getEmpresa() == null) {
			return null;
		}

		Integer idEmpresa = corresp.getEmpresa().getId();
		String tipoPrazo = corresp.getTipoPrazo();

		if ("D".equals(tipoPrazo) && dataRecebimento != null && dataFinal != null) {
			// For "D" this does not use the inverse search. It counts calendar days from receipt
			// to whatever calcularDiarUtil returns for dataFinal with zero offset. Missing dates
			// fall through to calcularPrazoPorDataFinal, which returns null.
			return (int) ChronoUnit.DAYS.between(dataRecebimento, coreService.calcularDiarUtil(idEmpresa, dataFinal, 0, null));
		}

		return calcularPrazoPorDataFinal(idEmpresa, dataRecebimento, dataFinal, tipoPrazo);
	}

	/**
	 * Atualiza a data final dos lançamentos de obrigação ligados à correspondência.
	 * Registra também no histórico da correspondência informando a alteração.
	 *
	 * @param correspondencia
	 *            - correspondência
	 * @param dataFinal
	 *            - data final
	 * @param idUsuario
	 *            - usuário que realiza a alteração
	 */
	private void updateDataFinalLancamentosCorresp(Correspondencia correspondencia, LocalDate dataFinal, Integer idUsuario) {
		List<ObrigacaoLancamento> lancamentos = obrigacaoService.findLancamentosByCorrespondencia(correspondencia.getId().getIdEmpresa(),
				correspondencia.getId().getIdCorrespondencia());
		if (lancamentos.isEmpty()) {
			return;
		}
		obrigacaoService.updateLancamentosDataFinal(lancamentos, dataFinal, idUsuario);
		// The history names only the first lancamento's obligation, even when the lancamentos
		// belong to several.
		ObrigacaoContratual obrigacao = lancamentos.getFirst().getObrigacao();

		criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(),
				String.format("Atualização de prazo correspondência - Os lançamentos da obrigação \"%s\" tiveram sua data atualizada.", obrigacao.getNome()), null, idUsuario);
	}

	@Override
	@Transactional
	public CorrespondenciaPK createCorrespondenciaFromDemanda(Demanda demanda, Usuario user, Integer idEntidade) {

		Correspondencia novaCorresp = new Correspondencia();
		// A null titulo or observacoes is written into the subject as "null".
		String assuntoCorresp = "Correspondência referente à %s sobre %s".formatted(demanda.getTitulo(), demanda.getObservacoes());
		novaCorresp.setAssunto(assuntoCorresp);
		List<TipoDocumento> tiposDocumentos = cadastroService.findTiposDocumentosByClasse(demanda.getId().getIdEmpresa(), "COE");

		if (tiposDocumentos.isEmpty()) {
			throw new BusinessException("Não existem tipos de documento cadastrados");
		}
		// Usa o primeiro tipo de documento da classe COE
		novaCorresp.setTipoCorrespondencia(tiposDocumentos.getFirst());
		novaCorresp.setIdEntidade(idEntidade);
		novaCorresp.setIdTipoCorrespondencia(tiposDocumentos.getFirst().getId().getIdTipoDocumento());
		novaCorresp.setIdArea(demanda.getIdAreaDemanda());
		novaCorresp.setIdUsuarioResposta(demanda.getIdResponsavelArea());
		novaCorresp.setDatRecebimento(LocalDate.now());
		novaCorresp.setDatElaboracao(LocalDate.now());
		novaCorresp.getId().setIdEmpresa(demanda.getId().getIdEmpresa());
		// Calendar.MONTH is zero-based, hence the +1. Year and month use the default time zone,
		// like LocalDate.now above.
		Date sysDate = new Date(System.currentTimeMillis());
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(sysDate);
		novaCorresp.setAnoReferencia(calDate.get(Calendar.YEAR));
		novaCorresp.setMesReferencia(calDate.get(Calendar.MONTH) + 1);
		novaCorresp.setTipoPrazo("C");

		return createCorrespondencia(novaCorresp, null, null, null, user.getLogin(), "", null);

	}

	@Override
	public boolean existsCorrespondenciaNroDocumento(Integer idEmpresa, String nroDocumento, Integer idEntidade) {
		// A blank number or a missing id returns false without querying.
		if (idEmpresa == null || nroDocumento == null || nroDocumento.isBlank() || idEntidade == null) {
			return false;
		}
		return correspondenciaDAO.existsByNroDocumentoAndEntidade(idEmpresa, nroDocumento, idEntidade);
	}

	/**
	 * Une correspondências por vinculação CRP em componentes conexos
	 * e mantém apenas os grupos com 2+ membros.
	 *
	 * Ordenação: data máxima do grupo, descendente.
	 */
	@Override
	public List<GrupoVinculosVO> findGruposVinculos(Integer idEmpresa) {
		List<CorrespondenciaRelacao> relacoes = correspondenciaRelacaoDAO.findAllRelacoesCRP(idEmpresa);

		Set<Integer> allIds = new HashSet<Integer>();
		for (CorrespondenciaRelacao rel : relacoes) {
			allIds.add(rel.getId().getIdCorrespondencia());
			// A relation without a target still registers its source. That id ends up as a
			// one-member group and is dropped.
			if (rel.getIdCorrespondenciaRelacao() != null) {
				allIds.add(rel.getIdCorrespondenciaRelacao());
			}
		}

		// Union-Find (path compression simplificado)
		Map<Integer, Integer> parent = new HashMap<Integer, Integer>();
		for (Integer id : allIds) {
			parent.put(id, id);
		}
		for (CorrespondenciaRelacao rel : relacoes) {
			if (rel.getIdCorrespondenciaRelacao() != null) {
				union(parent, rel.getId().getIdCorrespondencia(), rel.getIdCorrespondenciaRelacao());
			}
		}

		// Agrupa por raiz e filtra apenas componentes com 2+ membros
		Map<Integer, List<Integer>> groups = new HashMap<Integer, List<Integer>>();
		for (Integer id : allIds) {
			Integer root = find(parent, id);
			groups.computeIfAbsent(root, k -> new ArrayList<Integer>()).add(id);
		}

		List<GrupoVinculosVO> result = new ArrayList<GrupoVinculosVO>();
		// A group numbered here can still be dropped below when fewer than two of its
		// correspondences load, leaving a gap in the numbering.
		int numero = 1;
		for (List<Integer> members : groups.values()) {
			if (members.size() < 2) {
				continue;
			}

			GrupoVinculosVO grupo = new GrupoVinculosVO(numero++);
			for (Integer idCorr : members) {
				// One lookup per member. Ids that are not found are left out of the group.
				Correspondencia corresp = getCorrespondenciaById(idCorr, idEmpresa);
				if (corresp != null) {
					grupo.getCorrespondencias().add(corresp);
				}
			}
			if (grupo.getSize() >= 2) {
				result.add(grupo);
			}
		}

		// Ordenação pela data máxima do grupo, descendente
		result.sort(Comparator.comparing(
				g -> g.getDataMax() != null ? g.getDataMax() : LocalDate.MIN,
				Comparator.reverseOrder()));

		return result;
	}

	@Override
	public List<int[]> findEdgesCRP(Integer idEmpresa) {
		// Uses the same null-target filter as findGruposVinculos. Each array is {source, target}.
		return correspondenciaRelacaoDAO.findAllRelacoesCRP(idEmpresa).stream()
				.filter(r -> r.getIdCorrespondenciaRelacao() != null)
				.map(r -> new int[]{r.getId().getIdCorrespondencia(), r.getIdCorrespondenciaRelacao()})
				.collect(Collectors.toList());
	}

	private Integer find(Map<Integer, Integer> parent, Integer x) {
		// Recursive, with full path compression. Every id passed must have been seeded in parent;
		// otherwise get returns null and equals throws.
		if (!parent.get(x).equals(x)) {
			parent.put(x, find(parent, parent.get(x)));
		}
		return parent.get(x);
	}

	private void union(Map<Integer, Integer> parent, Integer a, Integer b) {
		Integer ra = find(parent, a);
		Integer rb = find(parent, b);
		if (!ra.equals(rb)) {
			// Links the root of a under the root of b, without rank, so chains can grow deep for
			// the recursion above.
			parent.put(ra, rb);
		}
	}

	@Override
	public int countPendentesAprovacao(Integer idEmpresa, Integer idUsuario) {
		return correspondenciaDAO.countPendentesAprovacao(idEmpresa, idUsuario);
	}
}
