package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

	@Override
	public List<Correspondencia> findCorrespondenciasByResponsavelResposta(List<Integer> empresas,
			Integer idResponsavel, Integer status, String classeDocumento, List<Integer> tiposDocumento,
			List<Integer> statusAprovacao) {

		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Empresas para filtro não informadas.");
		}

		if (idResponsavel == null) {
			throw new BusinessException("Responsável não informado.");
		}

		// A single company whose listing config is null or "M" switches the whole result to
		// per-user mode, even if the other companies use per-area mode.
		boolean flagMinhas = false;
		for (Integer emp : empresas) {
			Object refCode = coreService.getRefValueByName(emp, TipoRefCode.CORRESPONDENCIA_LISTAGEM_PENDENCIAS);
			if (refCode == null || refCode.equals("M")) {
				flagMinhas = true;
				break;
			}
		}

		List<Integer> areasResponsaveis = new ArrayList<Integer>();
		List<UsuarioArea> areasUser = segurancaService.findAreasUsuarioByEmpresas(idResponsavel, empresas);
		for (UsuarioArea row : areasUser) {
			areasResponsaveis.add(row.getId().getIdArea());
		}

		List<Correspondencia> correspondencias = new ArrayList<Correspondencia>();
		List<Correspondencia> correspondenciaArea = correspondenciaDAO.findCorrespondenciasByResponsavelResposta(
				empresas, areasResponsaveis, idResponsavel, status, classeDocumento, tiposDocumento, statusAprovacao);

		for (Correspondencia crp : correspondenciaArea) {
			// Remoção de duplicação
			if (correspondencias.contains(crp)) {
				continue;
			}

			// In "Minhas" mode a row assigned to one of the areas is kept only while no user is
			// set to answer it. Once a user is set, only that user sees it.
			if (flagMinhas) {
				// Exibir por Usuário
				if (crp.getIdUsuarioResposta() == null && crp.getIdAreaResposta() != null
						&& areasResponsaveis.contains(crp.getIdAreaResposta())) {
					correspondencias.add(crp);
				}
				else if (crp.getIdUsuarioResposta() != null && crp.getIdUsuarioResposta().equals(idResponsavel)) {
					correspondencias.add(crp);
				}

			}
			else {
				// Exibir por Área
				if (crp.getIdAreaResposta() != null && areasResponsaveis.contains(crp.getIdAreaResposta())) {
					correspondencias.add(crp);
				}
			}

		}

		return correspondencias;
	}

	@Override
	public List<Correspondencia> findCorrespondenciasByAprovador(List<Integer> empresas, Integer idAprovador) {
		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Empresas para filtro não informadas.");
		}

		if (idAprovador == null) {
			throw new BusinessException("ID do Aprovador não informado.");
		}

		List<Correspondencia> correspondencias = new ArrayList<Correspondencia>();
		// The areas filter is null, so only the approver id narrows the rows. One correspondence
		// can appear in several responsible rows, so it is deduplicated below.
		List<CorrespondenciaResponsavel> responsaveis = correspondenciaDAO.findResponsaveisByCorrespondencia(empresas,
				null, idAprovador);

		for (CorrespondenciaResponsavel respo : responsaveis) {
			// Remoção de duplicação
			if (correspondencias.contains(respo.getCorrespondencia())) {
				continue;
			}

			correspondencias.add(respo.getCorrespondencia());
		}

		return correspondencias;
	}

	/**
	 * Localiza as correspondências pendentes do usuário, por empresa, conforme o tipoPendencia
	 * (RESP/AREA/AMBAS).
	 *
	 * Regras principais:
	 * 1) Usuário sempre respeita suas áreas (usuarioArea + cadastroService.findAreasByChefia)
	 * 2) Configuração de “Minhas/Minhas e da Chefia” por empresa determina se olhamos apenas o próprio usuário
	 *    ou também as pessoas de suas áreas
	 * 3) Duplicidades são removidas por id lógico
	 */
	@Override
	public List<Correspondencia> findPendenciasUsuario(List<Integer> empresas, Integer idUsuario, Integer status,
			String classeDocto, List<Integer> tiposDocumento, List<Integer> statusAprovacao, String tipoPendencia,
			Boolean forcarMinhas) {

		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Empresas para filtro n\u00E3o informadas.");
		}

		if (idUsuario == null) {
			throw new BusinessException("Usu\u00E1rio n\u00E3o informado.");
		}

		// Rows are deduplicated across companies by keyTxt. The first company in the list that
		// returns a row wins, and query order is otherwise kept.
		HashSet<String> chaves = new HashSet<>();
		List<Correspondencia> pendencias = new ArrayList<>();

		List<Integer> areasTodasEmpresas = resolveAreasUsuario(idUsuario, empresas);

		for (Integer idEmpresa : empresas) {
			String tipo = resolveTipoPendencia(idEmpresa, tipoPendencia);
			// The type is compared ignoring case. Any value other than AMBAS, RESP or AREA clears
			// both flags.
			boolean incluirResposta = tipo.equalsIgnoreCase("AMBAS") || tipo.equalsIgnoreCase("RESP");
			boolean incluirArea = tipo.equalsIgnoreCase("AMBAS") || tipo.equalsIgnoreCase("AREA");

			boolean flagMinhas = true;
			// When forcarMinhas is TRUE the company config is not read. Null counts as false.
			if (!Boolean.TRUE.equals(forcarMinhas)) {
				Object refCode = coreService.getRefValueByName(idEmpresa,
						TipoRefCode.CORRESPONDENCIA_LISTAGEM_PENDENCIAS);
				// A missing config defaults to "Minhas" (per-user).
				flagMinhas = refCode == null || refCode.equals("M");
			}

			List<Integer> areasUsuario = areasTodasEmpresas;
			List<Integer> pessoasAreas = null;

			// Outside "Minhas" mode the areas are narrowed to this company only. The people of
			// those areas are then passed on so their pending items are included.
			if (!flagMinhas) {
				areasUsuario = resolveAreasUsuario(idUsuario, List.of(idEmpresa));
				pessoasAreas = resolvePessoasAreas(areasUsuario);
			}

			List<Correspondencia> localizados = correspondenciaDAO.findPendenciasUsuario(idEmpresa, idUsuario, areasUsuario,
					pessoasAreas, flagMinhas, incluirResposta, incluirArea, status, classeDocto, tiposDocumento,
					statusAprovacao);

			for (Correspondencia crp : localizados) {
				if (chaves.add(crp.getId().getKeyTxt())) {
					pendencias.add(crp);
				}
			}
		}

		return pendencias;
	}

	/**
	 * Retorna as correspondências de que o usuário participou, por empresa, reproduzindo a lógica de
	 * Minhas/Minhas & Chefia e respeitando o tipoPendencia (RESP/AREA/AMBAS).
	 */
	@Override
	public List<Correspondencia> findParticipacoesUsuario(List<Integer> empresas, Integer idUsuario,
			Integer status, String classeDocto, List<Integer> tiposDocumento, List<Integer> statusAprovacao,
			String tipoPendencia, Integer statusAprovacaoAlvo, Integer statusMinutaAlvo) {

		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Empresas para filtro não informadas.");
		}

		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado.");
		}

		HashSet<String> chaves = new HashSet<>();
		List<Correspondencia> participacoes = new ArrayList<>();

		List<Integer> areasTodasEmpresas = resolveAreasUsuario(idUsuario, empresas);

		for (Integer idEmpresa : empresas) {
			String tipo = resolveTipoPendencia(idEmpresa, tipoPendencia);
			boolean incluirResposta = tipo.equalsIgnoreCase("AMBAS") || tipo.equalsIgnoreCase("RESP");
			boolean incluirArea = tipo.equalsIgnoreCase("AMBAS") || tipo.equalsIgnoreCase("AREA");

			// Unlike findPendenciasUsuario, there is no override here, so the company config is
			// always read.
			Object refCode = coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_LISTAGEM_PENDENCIAS);
			boolean flagMinhas = refCode == null || refCode.equals("M");

			List<Integer> areasUsuario = areasTodasEmpresas;
			List<Integer> pessoasAreas = null;

			if (!flagMinhas) {
				areasUsuario = resolveAreasUsuario(idUsuario, List.of(idEmpresa));
				pessoasAreas = resolvePessoasAreas(areasUsuario);
			}

			List<Correspondencia> localizados = correspondenciaDAO.findParticipacoesUsuario(idEmpresa, idUsuario,
					areasUsuario, pessoasAreas, flagMinhas, incluirResposta, incluirArea, status, classeDocto,
					tiposDocumento, statusAprovacao, statusAprovacaoAlvo, statusMinutaAlvo);

			for (Correspondencia crp : localizados) {
				if (chaves.add(crp.getId().getKeyTxt())) {
					participacoes.add(crp);
				}
			}
		}

		return participacoes;
	}

	/**
	 * Precedence: a non-empty override wins, then the company config, then "AMBAS".
	 */
	private String resolveTipoPendencia(Integer idEmpresa, String override) {
		if (override != null && !override.isEmpty()) {
			return override;
		}
		Object refCode = coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_TIPO_PENDENCIAS);
		if (refCode != null && !refCode.toString().isEmpty()) {
			return refCode.toString();
		}
		return "AMBAS";
	}

	/**
	 * This is the union of areas the user belongs to and areas the user heads. The set removes
	 * duplicates, so the returned order is unspecified.
	 */
	private List<Integer> resolveAreasUsuario(Integer idUsuario, List<Integer> empresas) {
		HashSet<Integer> areas = new HashSet<>();
		for (UsuarioArea row : segurancaService.findAreasUsuarioByEmpresas(idUsuario, empresas)) {
			areas.add(row.getId().getIdArea());
		}
		for (EmpresaArea area : cadastroService.findAreasByChefia(idUsuario, empresas)) {
			areas.add(area.getId());
		}
		return new ArrayList<>(areas);
	}

	private List<Integer> resolvePessoasAreas(List<Integer> areas) {
		HashSet<Integer> pessoas = new HashSet<>();
		// Null or empty areas return an empty list without querying.
		if (areas == null || areas.isEmpty()) {
			return new ArrayList<>(pessoas);
		}
		for (UsuarioArea row : segurancaService.findUsuariosByAreas(areas)) {
			pessoas.add(row.getId().getIdUsuario());
		}
		// The responsible, manager and substitute of each area count as its people, along with its
		// members.
		for (EmpresaArea area : cadastroService.findAreasByIds(areas)) {
			if (area.getIdResponsavel() != null) {
				pessoas.add(area.getIdResponsavel());
			}
			if (area.getIdGerente() != null) {
				pessoas.add(area.getIdGerente());
			}
			if (area.getIdSubstituto() != null) {
				pessoas.add(area.getIdSubstituto());
			}
		}
		return new ArrayList<>(pessoas);
	}

	@Override
	public List<Correspondencia> findCorrespondenciasByStatus(Integer idEmpresa, Set<Integer> status,
			Integer ultimaAtualizacao) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (status == null || status.isEmpty()) {
			throw new BusinessException("Status das Correspondências não informado.");
		}

		LocalDateTime ultimaAtualizacaoLdt = null;
		// The value is a number of hours back from now; for example, 24 keeps rows updated in the
		// last day. Null applies no time window.
		if (ultimaAtualizacao != null) {
			ultimaAtualizacaoLdt = LocalDateTime.now().minusHours(ultimaAtualizacao);
		}

		return correspondenciaDAO.findByStatus(idEmpresa, status, ultimaAtualizacaoLdt);
	}

	@Override
	public List<CorrespondenciaResponsavel> findResponsaveisByCorrespondencia(List<Integer> empresas,
			List<Integer> areasResponsavel, Integer idResponsavel) {
		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Empresa não informada.");
		}

		return correspondenciaDAO.findResponsaveisByCorrespondencia(empresas, areasResponsavel, idResponsavel);
	}

	@Override
	public List<CorrespondenciaResponsavel> findAprovadoresRelatorio(List<Integer> empresas, LocalDate dataInicial,
			LocalDate dataFinal, List<Integer> areas, Integer idAprovador, List<Integer> statusResponsavel) {
		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Empresa não informada.");
		}

		return correspondenciaDAO.findAprovadoresRelatorio(empresas, dataInicial, dataFinal, areas, idAprovador,
				statusResponsavel);
	}

	@Override
	public List<LocalizarAnexoVO> findAnexos(Integer idCorrespondencia, Integer idEmpresa, String documento,
			String nroProtocolo, Date dataInicial, Date dataFinal, List<String> listExtensao, List<Integer> listEmp,
			String ficha, String descricaoPleito, String descricaoArquivo) {

		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		Map<CorrespondenciaAnexoPK, CorrespondenciaAnexo> anexoMap = new HashMap<>();

		List<CorrespondenciaAnexo> anexosCorresp = correspondenciaAnexoDAO.findAnexos(null, idEmpresa, documento,
				nroProtocolo, dataInicial, dataFinal, null, listEmp,
				ficha != null && !ficha.isEmpty() ? Integer.valueOf(ficha) : null, descricaoPleito, descricaoArquivo,
				true);

		int rowIdx = 0;
		for (CorrespondenciaAnexo anexoItem : anexosCorresp) {
			// The attachment is stored before the number check, so items without any reference
			// number are still returned. They only skip the related-process lookup.
			anexoMap.put(anexoItem.getId(), anexoItem);

			Correspondencia cr = anexoItem.getCorrespondencia();
			if (cr.getNroProcesso() == null && cr.getNroProtocolo() == null && cr.getNroDocumento() == null
					&& cr.getNroProtocoloReferencia() == null && cr.getNroDocumentoReferencia() == null) {
				continue;
			}

			List<CorrespondenciaAnexo> anexoProcesso = correspondenciaAnexoDAO.findAnexosByProcesso(
					anexoItem.getId().getIdCorrespondencia(), anexoItem.getId().getIdEmpresa(), cr.getNroProcesso(),
					cr.getNroProtocolo(), cr.getNroDocumento(), cr.getNroProtocoloReferencia(),
					cr.getNroDocumentoReferencia());

			for (CorrespondenciaAnexo loopAnexo : anexoProcesso) {
				// An existing entry is never replaced, so the row from the direct search wins over
				// one found through a related process.
				if (!anexoMap.containsKey(loopAnexo.getId())) {
					anexoMap.put(loopAnexo.getId(), loopAnexo);
				}
			}
		}

		// All users are loaded once into an id-to-name map so each row needs no lookup.
		List<Usuario> usuarios = segurancaService.findUsuarios(null, false);
		Map<Integer, String> usersMap = new HashMap<>();
		for (Usuario usr : usuarios) {
			usersMap.put(usr.getId(), usr.getNome());
		}

		Map<Integer, String> resourcesPath = new HashMap<>();
		// Repository paths are keyed by listEmp when it is given. Otherwise only idEmpresa gets
		// one.
		if (listEmp != null && !listEmp.isEmpty()) {
			for (Integer idEmpLst : listEmp) {
				resourcesPath.put(idEmpLst, coreService.getRepoPath(idEmpLst));
			}
		}
		else {
			resourcesPath.put(idEmpresa, coreService.getRepoPath(idEmpresa));
		}

		List<LocalizarAnexoVO> anexosVO = new ArrayList<LocalizarAnexoVO>();

		StringBuilder arqOut = null;
		// Sequence numbers follow HashMap iteration order, not the order of the queries.
		for (CorrespondenciaAnexoPK pk : anexoMap.keySet()) {
			CorrespondenciaAnexo anexo = anexoMap.get(pk);

			LocalizarAnexoVO anexoVO = new LocalizarAnexoVO(anexo);

			rowIdx++;
			anexoVO.setSequencia(rowIdx);

			// Layout: repo/CSR/sigla-id/tipo/A-seq.ext. For example, id 7, seq 3 and extension pdf
			// give ".../CSR/X-07/tipo/A-3.pdf". %02d only pads, so 123 stays "123".
			arqOut = new StringBuilder();
			arqOut.append(resourcesPath.get(anexoVO.getIdEmpresa())).append(File.separator);
			arqOut.append("CSR").append(File.separator);
			arqOut.append(anexoVO.getSiglaPleito()).append("-");
			arqOut.append(String.format("%02d", anexoVO.getIdCorrespondencia())).append(File.separator);
			arqOut.append(anexoVO.getTipoAnexo()).append(File.separator);
			arqOut.append("A-").append(anexoVO.getSeqArquivo()).append(".").append(anexoVO.getExtensao());
			anexoVO.setPathFile(arqOut.toString());

			Correspondencia cr = anexo.getCorrespondencia();

			// The answering user, when set, replaces the inserting user as the displayed name.
			anexoVO.setUsuario(usersMap.get(cr.getIdUsuarioIns()));
			if (cr.getIdUsuarioResposta() != null) {
				anexoVO.setUsuario(usersMap.get(cr.getIdUsuarioResposta()));
			}

			anexosVO.add(anexoVO);
		}

		return anexosVO;
	}

	/**
	 * Validates the required fields and fills defaults directly on the given object. Order
	 * matters: deadline defaults come before calcularDatFinalOrPrazo, and the priority update
	 * comes last.
	 */
	private void prepareSaveCorrespondencia(Boolean newCorresp, Correspondencia correspondencia, TipoDocumento tipo)
			throws BusinessException {
		if (correspondencia == null) {
			throw new BusinessException("Estrutura da correspondência não informada.");
		}

		if (correspondencia.getAssunto() == null || correspondencia.getAssunto().isEmpty()) {
			throw new BusinessException("Assunto da correspondência não informado.");
		}

		if (correspondencia.getIdTipoCorrespondencia() == null) {
			throw new BusinessException("Tipo de correspondência não informado.");
		}

		if (correspondencia.getIdEntidade() == null) {
			throw new BusinessException("Entidade/Empresa não informada.");
		}

		Calendar calDate = Calendar.getInstance();
		// Valid years are 1986 through the current year plus 33, both ends inclusive.
		Integer anoLimite = calDate.get(Calendar.YEAR) + 33;

		if (correspondencia.getAnoReferencia() == null || correspondencia.getAnoReferencia() < 1986
				|| correspondencia.getAnoReferencia() > anoLimite) {
			throw new BusinessException(
					String.format("Ano inválido. (%d)", correspondencia.getAnoReferencia()));
		}

		if (correspondencia.getMesReferencia() == null || correspondencia.getMesReferencia() <= 0
				|| correspondencia.getMesReferencia() > 12) {
			throw new BusinessException(
					String.format("Mês inválido, deve estar entre 01 e 12 (%d).", correspondencia.getMesReferencia()));
		}

		// correspondencia.getId() must already be set, since the company id is read from it.
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		// The config must hold an Integer or be null; any other type throws ClassCastException.
		Integer prazoPadraoOficio = (Integer) coreService.getRefValueByName(idEmpresa,
				TipoRefCode.CORRESPONDENCIA_PRAZO_PADRAO);
		// The deadline is filled only when absent. It is derived from the final protocol date if
		// one exists, otherwise from the company default, which may be null.
		if (correspondencia.getPrazoOficio() == null) {
			if (correspondencia.getDatFinalProtocolo() != null) {
				correspondencia.setPrazoOficio(this.calcularPrazoPorDataFinal(idEmpresa,
						correspondencia.getDatRecebimento(), correspondencia.getDatFinalProtocolo(),
						correspondencia.getTipoPrazo()));
			}
			else {
				// Prazo padrão da empresa
				correspondencia.setPrazoOficio(prazoPadraoOficio);
			}
		}

		if (correspondencia.getStatus() == null) {
			correspondencia.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
		}

		if (correspondencia.getDatRecebimento() == null) {
			throw new BusinessException("Data de entrada/elaboração não informada.");
		}

		if (correspondencia.getTipoProtocolo() == null) {
			correspondencia.setTipoProtocolo(1);
		}

		// Every save with envioProtocolo equal to 1 stamps the current time again, overwriting any
		// earlier send time.
		if (correspondencia.getEnvioProtocolo() != null && correspondencia.getEnvioProtocolo().intValue() == 1) {
			correspondencia.setDatHorEnvioProtocolo(LocalDateTime.now());
		}

		// This runs after the deadline and status defaults so it sees their final values.
		calcularDatFinalOrPrazo(idEmpresa, correspondencia, prazoPadraoOficio);

		// Regra para inclusão de novos registros (Tema Aprovação).
		Boolean obrigaTemaAprovar = (Boolean) coreService.getRefValueByName(idEmpresa,
				TipoRefCode.CORRESPONDENCIA_OBRIGAR_TEMA_APROVACAO);
		// newCorresp is unboxed here and must not be null. The theme rule applies only to new
		// records when the company config is TRUE.
		if (newCorresp && obrigaTemaAprovar != null && obrigaTemaAprovar.booleanValue()) {
			Integer tipoResposta = null;
			if (tipo != null) {
				tipoResposta = tipo.getResposta();
			}

			// A null tipo or a null response type is treated as 0, which does not require a theme.
			if (tipoResposta == null) {
				tipoResposta = Integer.valueOf(0);
			}

			if (tipoResposta.intValue() == 0) {
				// Tipo de resposta 0 não exige tema.
			}
			else if (correspondencia.getIdTemaAprovacao() == null) {
				throw new BusinessException("Tema não foi selecionado, necessário para o processo de aprovação.");
			}
		}

		// Verificar data final e data de vencimento.
		LocalDate sysDate = LocalDate.now();
		String prioridadePadrao = (String) coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_PRIORIDADE_PADRAO);
		// The deadline and priority update runs last so it works from the dates computed above.
		internalUpdatePrazoCorrespondencia(correspondencia, sysDate, false, prioridadePadrao);
	}

}
