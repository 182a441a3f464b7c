package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaMobileVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoGeralCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ModeloMinutaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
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
	private CorrespondenciaHistoricoDAO correspondenciaHistoricoDAO;

	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

	@Autowired
	private ModeloMinutaDAO modeloMinutaDAO;

	@Override
	public ResumoGeralCorrespondenciaVO findResumoCorrespondencias(Integer idUsuario, Integer anoCorresp, Integer mesCorresp, String empresaCorresp, List<Integer> areas,
			String classeDocto, List<Integer> tiposDocumento, Boolean todasAreas, Boolean todosSetores, List<Integer> statusAprovacao, Boolean pendenciasUsuario) {
		ResumoGeralCorrespondenciaVO resumo = new ResumoGeralCorrespondenciaVO();

		List<Integer> empresasId = new ArrayList<>();
		Usuario usr = segurancaService.getUsuarioById(idUsuario);
		
		if (usr == null) {
			throw new BusinessException("Usuário não encontrado.");
		}
		
		if (empresaCorresp == null) {
			// When no company acronym is given, all companies linked to the user are searched. If
			// the user has none, the list stays empty.
			List<UsuarioEmpresa> usrEmp = segurancaService.findEmpresasByUsuario(idUsuario);
			for (UsuarioEmpresa emp : usrEmp) {
				empresasId.add(emp.getId().getIdEmpresa());
			}
		} else {
			Empresa empDB = coreService.getEmpresaBySigla(empresaCorresp);
			empresasId.add(empDB.getId());
		}
		
		HashSet<String> chavesUsuarios = new HashSet<>();
		// pendenciasUsuario is unboxed, so it must not be null. External users never get pending
		// or participation lists.
		if (pendenciasUsuario && !usr.isExterno()) {
			List<Correspondencia> pendencias = findPendenciasUsuario(empresasId, idUsuario, TipoStatusCorrespondencia.ANDAMENTO.getCode(), classeDocto, tiposDocumento, statusAprovacao, null, null);
			for (Correspondencia rsp : pendencias) {
				CorrespondenciaMobileVO correspVO = CorrespondenciaMobileVO.fromCorrespondencia(rsp);
				// A correspondence that the DAO returns more than once under the same company and
				// id is listed only once.
				if (chavesUsuarios.add(chaveResumo(correspVO))) {
					resumo.getUsuarios().add(correspVO);
				}
			}
		}

		// Participações/protocolizações pendentes
		if (pendenciasUsuario && !usr.isExterno()) {
			HashSet<String> chavesParticipacao = new HashSet<>();
			List<Correspondencia> participacoes = findParticipacoesUsuario(empresasId, idUsuario, TipoStatusCorrespondencia.ANDAMENTO.getCode(), classeDocto,
					tiposDocumento, statusAprovacao, null, TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode(), TipoStatusMinuta.MINUTA_REPROVADA.getCode());
			for (Correspondencia prt : participacoes) {
				CorrespondenciaMobileVO correspVO = CorrespondenciaMobileVO.fromCorrespondencia(prt);
				if (chavesParticipacao.add(chaveResumo(correspVO))) {
					resumo.getParticipacoes().add(correspVO);
				}
			}
		}
		
		List<Integer> status = new ArrayList<>();
		status.add(TipoStatusCorrespondencia.ANDAMENTO.getCode());

		List<Correspondencia> dataCorresp = findCorrespondencias(empresasId, null, tiposDocumento, classeDocto, null, null, status, statusAprovacao, null, null, null, null, null,
				anoCorresp, mesCorresp, null, null, false, usr.getIdPoderConcedente(), null, null, null, null);

		ArrayList<Correspondencia> dataIteration = new ArrayList<>();
		for (Correspondencia corresp : dataCorresp) {
			// Usuário interno sem "todas as áreas" vê somente as áreas informadas.
			if (!usr.isExterno() && areas != null && (todasAreas == null || todasAreas == Boolean.FALSE) && !areas.contains(corresp.getIdArea())) {
				continue;
			}
			dataIteration.add(corresp);
		}

		// Approver rows are appended after the area filter, so they reach dados even when their
		// area is outside the requested list.
		if (!usr.isExterno()) {
			List<Correspondencia> aprovacoes = findCorrespondenciasByAprovador(empresasId, idUsuario);
			for (Correspondencia aprova : aprovacoes) {
				// Deduplication here uses List.contains, so it relies on Correspondencia.equals
				// rather than chaveResumo, and scans the list once per approver row.
				if (!dataIteration.contains(aprova)) {
					dataIteration.add(aprova);
				}
			}
		}
		
		ArrayList<Integer> areasUsuario = new ArrayList<>();
		List<UsuarioArea> areasUsrDb = cadastroService.findAreasByUsuario(idUsuario, null);
		for (UsuarioArea areaUsr : areasUsrDb) {
			areasUsuario.add(areaUsr.getId().getIdArea());
		}

		if (!dataIteration.isEmpty()) {
			ArrayList<CorrespondenciaMobileVO> dadosVO = new ArrayList<>();
			for (Correspondencia corresp : dataIteration) {
				dadosVO.add(CorrespondenciaMobileVO.fromCorrespondencia(corresp));
			}

			resumo.setDados(dadosVO);

			for (Correspondencia corresp : dataIteration) {
				if (corresp.getSetor() == null) {
					continue;
				}
				// Approver rows are not limited by status, so only rows still in ANDAMENTO count
				// towards sectors.
				if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
					continue;
				}
				// This repeats the earlier area filter. It only drops rows here for approver rows
				// added above, which skipped that filter.
				if (!usr.isExterno() && areas != null && (todasAreas == null || todasAreas == Boolean.FALSE) && !areas.contains(corresp.getIdArea())) {
					continue;
				}
				resumo.getSetores().add(CorrespondenciaMobileVO.fromCorrespondencia(corresp));
			}
			
			for (Correspondencia corresp : dataIteration) {
				if (corresp.getArea() == null) {
					continue;
				}
				if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode()))  {
					continue;
				}
				// This area rule differs from the sector rule. It applies only when todasAreas is
				// explicitly false, so null means no filter. It also applies to external users and
				// keeps any area the user belongs to.
				if (todasAreas != null && todasAreas == Boolean.FALSE && areas != null && !areas.contains(corresp.getIdArea()) && !areasUsuario.contains(corresp.getIdArea())) {
					continue;
				}
				resumo.getAreas().add(CorrespondenciaMobileVO.fromCorrespondencia(corresp));
			}

			// The non-conformity list is built only if at least one searched company configures
			// the nroNcAgencia field. The first such company is enough.
			boolean naoConformidades = false;
			for (Integer emp: empresasId) {
				Map<String, DicionarioPropertyVO> prefsEmp = coreService.findConfiguracaoCampos(emp, TipoModulo.CORRESPONDENCIAS);
				if (prefsEmp.containsKey("nroNcAgencia")) {
					naoConformidades = true;
					break;
				}
			}
			if (naoConformidades) {
				for (Correspondencia corresp : dataIteration) {
					// Rows with a null or empty nroNcAgencia are not counted as non-conformities.
					if (corresp.getNroNcAgencia() != null && !corresp.getNroNcAgencia().isEmpty()) {
						resumo.getNaoConformidades().add(CorrespondenciaMobileVO.fromCorrespondencia(corresp));
					}
				}
			}
		}

		// areasResumo is always reset to a non-null list, even when there is no data, and it holds
		// distinct descriptions in sorted order.
		resumo.setAreasResumo(new ArrayList<>());
		if (resumo.getAreas() != null) {
			for (CorrespondenciaMobileVO correspArea : resumo.getAreas()) {
				if (correspArea.getArea() != null && !resumo.getAreasResumo().contains(correspArea.getArea().getDescricao())) {
					resumo.getAreasResumo().add(correspArea.getArea().getDescricao());
				}
			}
			Collections.sort(resumo.getAreasResumo());
		}

		// setoresResumo is always reset to a non-null list. Sectors with a null or empty
		// description are left out.
		resumo.setSetoresResumo(new ArrayList<>());
		if (resumo.getSetores() != null) {
			for (CorrespondenciaMobileVO correspArea : resumo.getSetores()) {
				if (correspArea.getSetorEntidade() == null) {
					continue;
				}
				String setorTxt = correspArea.getSetorEntidade().getDescricao();
				if (setorTxt != null && !setorTxt.isEmpty()) {
					// CR and LF are removed before comparing, so descriptions that differ only by
					// line breaks merge into one entry.
					setorTxt = setorTxt.replaceAll("\\r", "").replaceAll("\\n", "");
					if (!resumo.getSetoresResumo().contains(setorTxt)) {
						resumo.getSetoresResumo().add(setorTxt);	
					}
				}
			}
			Collections.sort(resumo.getSetoresResumo());
		}

		return resumo;
	}

	/**
	 * This works on VOs that the DAO returns directly. Unlike findResumoCorrespondencias, it does
	 * not recheck status for sectors or areas and never fills the non-conformity list.
	 */
	@Override
	@Transactional(readOnly = true)
	public ResumoGeralCorrespondenciaVO findResumoCorrespondenciasDashboard(Integer idUsuario, Integer anoCorresp, Integer mesCorresp, String empresaCorresp, List<Integer> areas,
			String classeDocto, List<Integer> tiposDocumento, Boolean todasAreas, Boolean todosSetores, List<Integer> statusAprovacao, Boolean pendenciasUsuario) {
		ResumoGeralCorrespondenciaVO resumo = new ResumoGeralCorrespondenciaVO();

		List<Integer> empresasId = new ArrayList<>();
		Usuario usr = segurancaService.getUsuarioById(idUsuario);
		
		if (usr == null) {
			throw new BusinessException("Usuário não encontrado.");
		}
		
		if (empresaCorresp == null) {
			List<UsuarioEmpresa> usrEmp = segurancaService.findEmpresasByUsuario(idUsuario);
			for (UsuarioEmpresa emp : usrEmp) {
				empresasId.add(emp.getId().getIdEmpresa());
			}
		} else {
			Empresa empDB = coreService.getEmpresaBySigla(empresaCorresp);
			empresasId.add(empDB.getId());
		}
		
		HashSet<String> chavesUsuarios = new HashSet<>();
		if (pendenciasUsuario && !usr.isExterno()) {
			List<Correspondencia> pendencias = findPendenciasUsuario(empresasId, idUsuario, TipoStatusCorrespondencia.ANDAMENTO.getCode(), classeDocto, tiposDocumento, statusAprovacao, null, null);
			for (Correspondencia rsp : pendencias) {
				CorrespondenciaMobileVO correspVO = CorrespondenciaMobileVO.fromCorrespondencia(rsp);
				if (chavesUsuarios.add(chaveResumo(correspVO))) {
					resumo.getUsuarios().add(correspVO);
				}
			}
		}

		// Participações/protocolizações pendentes
		if (pendenciasUsuario && !usr.isExterno()) {
			HashSet<String> chavesParticipacao = new HashSet<>();
			List<Correspondencia> participacoes = findParticipacoesUsuario(empresasId, idUsuario, TipoStatusCorrespondencia.ANDAMENTO.getCode(), classeDocto,
					tiposDocumento, statusAprovacao, null, TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode(), TipoStatusMinuta.MINUTA_REPROVADA.getCode());
			for (Correspondencia prt : participacoes) {
				CorrespondenciaMobileVO correspVO = CorrespondenciaMobileVO.fromCorrespondencia(prt);
				if (chavesParticipacao.add(chaveResumo(correspVO))) {
					resumo.getParticipacoes().add(correspVO);
				}
			}
		}
		
		List<Integer> status = new ArrayList<>();
		status.add(TipoStatusCorrespondencia.ANDAMENTO.getCode());

		List<CorrespondenciaMobileVO> dataCorresp = correspondenciaDAO.findAllResumoDashboard(empresasId, tiposDocumento, classeDocto, status, statusAprovacao, anoCorresp, mesCorresp);

		HashSet<String> idsIteration = new HashSet<>();
		ArrayList<CorrespondenciaMobileVO> dataIteration = new ArrayList<>();
		// Because || short-circuits, a row dropped by the area filter is never recorded in
		// idsIteration, so the same correspondence can still come back through the approver list
		// below.
		for (CorrespondenciaMobileVO corresp : dataCorresp) {
			// Usuário interno sem "todas as áreas" vê somente as áreas informadas; repetidas são ignoradas.
			if (!usr.isExterno() && areas != null && (todasAreas == null || todasAreas == Boolean.FALSE) && !areas.contains(corresp.getIdArea())
					|| !idsIteration.add(chaveResumo(corresp))) {
				continue;
			}
			dataIteration.add(corresp);
		}

		if (!usr.isExterno()) {
			List<Correspondencia> aprovacoes = findCorrespondenciasByAprovador(empresasId, idUsuario);
			for (Correspondencia aprova : aprovacoes) {
				CorrespondenciaMobileVO correspVO = CorrespondenciaMobileVO.fromCorrespondencia(aprova);
				if (idsIteration.add(chaveResumo(correspVO))) {
					dataIteration.add(correspVO);
				}
			}
		}
		
		ArrayList<Integer> areasUsuario = new ArrayList<>();
		List<UsuarioArea> areasUsrDb = cadastroService.findAreasByUsuario(idUsuario, null);
		for (UsuarioArea areaUsr : areasUsrDb) {
			areasUsuario.add(areaUsr.getId().getIdArea());
		}

		if (!dataIteration.isEmpty()) {
			// dados gets its own copy, so later changes to dataIteration do not affect it.
			resumo.setDados(new ArrayList<>(dataIteration));

			for (CorrespondenciaMobileVO corresp : dataIteration) {
				if (corresp.getSetorEntidade() == null) {
					continue;
				}
				if (!usr.isExterno() && areas != null && (todasAreas == null || todasAreas == Boolean.FALSE) && !areas.contains(corresp.getIdArea())) {
					continue;
				}
				resumo.getSetores().add(corresp);
			}
			
			for (CorrespondenciaMobileVO corresp : dataIteration) {
				if (corresp.getArea() == null) {
					continue;
				}
				// Same area rule as the full summary: an explicit false is required, and the
				// user's own areas are kept.
				if (todasAreas != null && todasAreas == Boolean.FALSE && areas != null && !areas.contains(corresp.getIdArea()) && !areasUsuario.contains(corresp.getIdArea())) {
					continue;
				}
				resumo.getAreas().add(corresp);
			}
		}

		resumo.setAreasResumo(new ArrayList<>());
		if (resumo.getAreas() != null) {
			for (CorrespondenciaMobileVO correspArea : resumo.getAreas()) {
				if (correspArea.getArea() == null) {
					continue;
				}
				if (!resumo.getAreasResumo().contains(correspArea.getArea().getDescricao())) {
					resumo.getAreasResumo().add(correspArea.getArea().getDescricao());
				}
			}
			Collections.sort(resumo.getAreasResumo());
		}

		resumo.setSetoresResumo(new ArrayList<>());
		if (resumo.getSetores() != null) {
			for (CorrespondenciaMobileVO correspArea : resumo.getSetores()) {
				if (correspArea.getSetorEntidade() == null) {
					continue;
				}
				String setorTxt = correspArea.getSetorEntidade().getDescricao();
				if (setorTxt != null && !setorTxt.isEmpty()) {
					setorTxt = setorTxt.replaceAll("\\r", "").replaceAll("\\n", "");
					if (!resumo.getSetoresResumo().contains(setorTxt)) {
						resumo.getSetoresResumo().add(setorTxt);	
					}
				}
			}
			Collections.sort(resumo.getSetoresResumo());
		}

		return resumo;
	}

	/**
	 * The key pairs company and id, because every lookup here identifies a correspondence by both.
	 * For example, company 3 and correspondence 15 give "3:15".
	 */
	private String chaveResumo(CorrespondenciaMobileVO vo) {
		return vo.getIdEmpresa() + ":" + vo.getIdCorrespondencia();
	}

	@Override
	@Transactional
	public Integer updateLicencaCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, Integer idLicenca) {
		// All three identifiers are required before the DAO update runs.
		if (idEmpresa == null) {
			throw new BusinessException("Empresa não informada.");
		}
		
		if (idCorrespondencia == null) {
			throw new BusinessException("Correspondência não informada.");
		}

		if (idLicenca == null) {
			throw new BusinessException("Licença não informada.");
		}

		return this.correspondenciaDAO.updateLicenca(idEmpresa, idCorrespondencia, idLicenca);
	}

	@Override
	public List<Correspondencia> findDetalhamentoCorrespondencia(Integer status, Integer statusAprovacao, String area, Integer idEmpresa, Integer idResponsavel) {
		// Only area and company are required. status, statusAprovacao and idResponsavel are passed
		// through as given, null included.
		if (area == null) {
			throw new BusinessException("Area não informada.");
		}

		if (idEmpresa == null) {
			throw new BusinessException("Empresa não informada.");
		}
		
		return this.correspondenciaDAO.findDetalhamento(status, statusAprovacao, area, idEmpresa, idResponsavel);
	}

	@Override
	public List<CorrespondenciaAnexo> findAnexosByTipo(Integer idCorrespondencia, Integer idEmpresa, String tipoAnexo) {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (tipoAnexo == null) {
			throw new BusinessException("Tipo de anexo não informado.");
		}
		return this.correspondenciaAnexoDAO.findAnexosByTipo(idCorrespondencia, idEmpresa, tipoAnexo);
	}

	@Override
	public Correspondencia refreshData(Integer idEmpresa, Integer idCorrespondencia, LocalDateTime dataAtualizacao) {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (dataAtualizacao == null) {
			throw new BusinessException("Data da atualização não informada.");
		}

		// Each count covers changes after dataAtualizacao, in the correspondence itself, its
		// history and its attachments.
		Integer correspAtual = this.correspondenciaDAO.getCountUpdate(idEmpresa, idCorrespondencia, dataAtualizacao);
		Long histAtual = this.correspondenciaHistoricoDAO.getCountUpdateHistorico(idEmpresa, idCorrespondencia, dataAtualizacao);
		Long anexosAtual = this.correspondenciaAnexoDAO.getCountUpdateAnexo(idEmpresa, idCorrespondencia, dataAtualizacao);

		// When nothing changed in any of the three, null is returned and the correspondence is not
		// loaded.
		if (correspAtual <= 0 && histAtual <= 0 && anexosAtual <= 0) {
			return null;
		}

		// Carrega a correspondência completa e informa as contagens de atualização.
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if (anexosAtual > 0) {
			// An update count is set only when it is positive. A count above Integer.MAX_VALUE
			// wraps when converted with intValue.
			corresp.setAnexosUpdateCount(anexosAtual.intValue());
		}
		if (histAtual > 0) {
			corresp.setHistoricosUpdateCount(histAtual.intValue());
		}
		return corresp;
	}

	@Override
	public List<ModeloMinuta> findModelosMinuta(Integer idEmpresa, Integer idArea, Integer idEntidade) {
		return this.modeloMinutaDAO.findAll(idEmpresa, idArea, idEntidade);
	}

	@Override
	@Transactional
	public ModeloMinuta saveModeloMinuta(ModeloMinuta modelo, Integer idUsuario) {
		if (modelo == null) {
			throw new BusinessException("Modelo de minuta não informado.");
		}
		if (modelo.getDescricao() == null || modelo.getDescricao().isEmpty()) {
			throw new BusinessException("Descrição do Modelo de minuta não informado.");
		}
		if (modelo.getIdEmpresa() == null) {
			throw new BusinessException("Empresa não informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		// An area that does not exist is rejected the same way as an area from another company.
		if (modelo.getIdArea() != null) {
			EmpresaArea area = this.cadastroService.getAreaById(modelo.getIdArea());
			if (area == null || !modelo.getIdEmpresa().equals(area.getIdEmpresa())) {
				throw new BusinessException("A Área selecionada não pertence à empresa do modelo.");
			}
		}
		// The entity must appear among the company's entities. This loads the whole list and scans
		// it.
		if (modelo.getIdEntidade() != null && this.cadastroService.findEntidadesByEmpresa(modelo.getIdEmpresa(), null)
				.stream().noneMatch(etd -> modelo.getIdEntidade().equals(etd.getId()))) {
			throw new BusinessException("A Entidade selecionada não está vinculada à empresa do modelo.");
		}

		// Constraint violations raised on save are rethrown as BusinessException, so callers only
		// see the business error type.
		try {
			return this.modeloMinutaDAO.save(modelo, idUsuario);
		} catch (DataIntegrityViolationException divExc) {
			throw new BusinessException(divExc);
		}
	}
}
