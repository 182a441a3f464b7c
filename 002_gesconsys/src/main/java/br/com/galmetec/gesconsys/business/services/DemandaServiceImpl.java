package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAnexoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioResumoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FiltroFaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.PaginaFederadaDTO;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoSolicitante;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaAreaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaControleTerceiroDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaLogDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaObjetivoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaObjetivoModeloAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaStatusDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoArquivoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoSolicitanteDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.FaleConoscoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.IndicePriorizacaoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.PerguntaFrequenteDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.PesoPriorizacaoDAO;
import br.com.galmetec.gesconsys.business.dao.shared.EmpresaAreaDAO;
import br.com.galmetec.gesconsys.business.helper.federacao.FaixaDominioFederadaMapper;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioAreaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.NullAwareBeanUtilsBean;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {
	private static Logger logger = LoggerFactory.getLogger(DemandaServiceImpl.class);
	private static final Set<String> TIPOS_SOLICITANTE_VALIDOS = Set.of("PJ", "PF", "OPB", "AGR");
	
	@Autowired private CadastroService cadastroService;
	@Autowired private CoreService coreService;
	@Autowired @Lazy private KartadoService kartadoService;
	@Autowired private SegurancaService segurancaService;
	@Autowired private GedService gedService;

	@Autowired private DemandaDAO demandaDAO;
	@Autowired private DemandaAreaDAO demandaAreaDAO;
	@Autowired private DemandaHistoricoDAO demandaHistoricoDAO;
	@Autowired private DemandaObjetivoDAO demandaObjetivoDAO;
	@Autowired private DemandaObjetivoModeloAnexoDAO demandaObjetivoModeloAnexoDAO;
	@Autowired private DemandaResponsavelDAO demandaResponsavelDAO;
	@Autowired private DemandaStatusDAO demandaStatusDAO;
	@Autowired private DemandaTipoDAO demandaTipoDAO;
	@Autowired private DemandaTipoSolicitanteDAO demandaTipoSolicitanteDAO;
	@Autowired private DemandaAnexoDAO demandaAnexoDAO;
	@Autowired private UsuarioAreaDAO usuarioAreaDAO;
	@Autowired private DemandaTipoArquivoDAO demandaTipoArquivoDAO;
	@Autowired private IndicePriorizacaoDAO indicePriorizacaoDAO;
	@Autowired private PesoPriorizacaoDAO pesoPriorizacaoDAO;
	@Autowired private PerguntaFrequenteDAO perguntaFrequenteDAO;
	@Autowired private FaleConoscoDAO faleConoscoDAO;
	@Autowired private DemandaControleTerceiroDAO demandaControleTerceiroDAO;
	@Autowired private EmpresaAreaDAO empresaAreaDAO;
	@Autowired private DemandaLogDAO demandaLogDAO;
	
	BeanUtilsBean notNull = new NullAwareBeanUtilsBean();
	
	@Override
	public List<Demanda> findDemandas(List<Integer> idEmpresa, String desPesquisa, Integer idUsuarioDemanda,
									  Date datInicial, Date datFinal, List<Character> statusCodes, String orderFields,
									  List<Integer> areas, List<Integer> objetivos, List<Integer> status, List<Integer> tipos,
									  List<Integer> cidades, List<Integer> rodovias, Integer trecho, String usuario, Integer grupo,
									  Integer publica, Boolean todasDemandas) {
		if (idEmpresa == null || idEmpresa.isEmpty())
			throw new BusinessException("Identificador da empresa não informado.");
		// The user is required only when todasDemandas is explicitly false. A null todasDemandas
		// is treated like true, and so is an id of 0 when it is true.
		if (todasDemandas !=null && !todasDemandas.booleanValue() && (idUsuarioDemanda == null || idUsuarioDemanda.equals(0))) {
			throw new BusinessException("Usuário da demanda ou responsável da área deve ser informado.");
		}

		ArrayList<Demanda> demandas = new ArrayList<Demanda>();
		List<Demanda> demandasDB = demandaDAO.findAll(idEmpresa, desPesquisa, idUsuarioDemanda, datInicial, datFinal, statusCodes, orderFields, areas, objetivos, status, tipos, cidades, rodovias, trecho, usuario, grupo, publica);

		// Evitar repetições: mantém apenas a versão atual de cada demanda
		for (Demanda d : demandasDB)
			if (d.getVersaoAtual().equals(d.getId().getVersao()))
				demandas.add(d);
		return demandas;
	}

	@Override
	public List<Demanda> findDemandasWithDate(List<Integer> idEmpresa, String desPesquisa, Integer idUsuarioDemanda, LocalDateTime datInicial, LocalDateTime datFinal, List<Character> statusCodes, String orderFields, List<Integer> areas, List<Integer> objetivos, List<Integer> status, List<Integer> tipos, List<Integer> cidades, List<Integer> rodovias, Integer trecho, String usuario, Integer grupo, Integer publica, Boolean todasDemandas) {
		if (idEmpresa == null || idEmpresa.isEmpty())
			throw new BusinessException("Identificador da empresa não informado.");
		if (todasDemandas !=null && !todasDemandas.booleanValue() && (idUsuarioDemanda == null || idUsuarioDemanda.equals(0))) {
			throw new BusinessException("Usuário da demanda ou responsável da área deve ser informado.");
		}
		logger.debug("query params: [{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{}]", idEmpresa, desPesquisa, idUsuarioDemanda, datInicial, datFinal, statusCodes, orderFields, areas, objetivos, status, tipos, cidades, rodovias, trecho, usuario, grupo, publica);
		List<Demanda> demandas = demandaDAO.findAllWithDate(idEmpresa, desPesquisa, idUsuarioDemanda, datInicial, datFinal, statusCodes, orderFields, areas, objetivos, status, tipos, cidades, rodovias, trecho, usuario, grupo, publica);
		return demandas;
	}

	@Override
	@Transactional(readOnly = true)
	public PaginaFederadaDTO<FaixaDominioResumoDTO> findFaixasDominioPaginado(Integer idEmpresa, Integer idUsuarioDemanda,
			FiltroFaixaDominioFederadaDTO filtro) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (filtro == null)
			throw new BusinessException("Filtro da consulta não informado.");
		// A user id is mandatory only when the filter asks for the user's own records.
		if (filtro.isSomenteMinhas() && idUsuarioDemanda == null)
			throw new BusinessException("Usuário da demanda ou responsável da área deve ser informado.");

		// The count runs first, so a zero total returns an empty page of the requested size
		// without running the page query.
		long total = demandaDAO.countFaixasDominio(idEmpresa, idUsuarioDemanda, filtro);
		if (total == 0L)
			return PaginaFederadaDTO.vazia(filtro.tamanhoEfetivo());

		List<Demanda> demandas = demandaDAO.findFaixasDominioPaginado(idEmpresa, idUsuarioDemanda, filtro);
		return new PaginaFederadaDTO<FaixaDominioResumoDTO>(
				FaixaDominioFederadaMapper.toResumos(demandas), filtro.paginaEfetiva(), filtro.tamanhoEfetivo(), total);
	}

	@Override
	public PaginaFederadaDTO<FaixaDominioResumoDTO> findDemandasIntegradasPaginado(Integer idEmpresa,
			Integer idUsuarioDemanda, FiltroFaixaDominioFederadaDTO filtro) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (filtro == null)
			throw new BusinessException("Filtro da consulta não informado.");
		if (filtro.isSomenteMinhas() && idUsuarioDemanda == null)
			throw new BusinessException("Usuário da demanda ou responsável da área deve ser informado.");

		// This uses the same rule as findFaixasDominioPaginado: no page query is run when the
		// count is zero.
		long total = demandaDAO.countDemandasIntegradas(idEmpresa, idUsuarioDemanda, filtro);
		if (total == 0L)
			return PaginaFederadaDTO.vazia(filtro.tamanhoEfetivo());

		List<Demanda> demandas = demandaDAO.findDemandasIntegradasPaginado(idEmpresa, idUsuarioDemanda, filtro);
		return new PaginaFederadaDTO<FaixaDominioResumoDTO>(
				FaixaDominioFederadaMapper.toResumos(demandas), filtro.paginaEfetiva(), filtro.tamanhoEfetivo(), total);
	}

	@Override
	public Demanda getDemandaById(Integer idDemanda, Integer idEmpresa, Integer versao) {
		if (idDemanda == null || idDemanda.equals(0))
			throw new BusinessException("Identificador da demanda não informado.");
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		// A null version means the latest version of the demand.
		if (versao == null)
			versao = demandaDAO.getLastVersao(idEmpresa, idDemanda);
		Demanda d = demandaDAO.getById(idDemanda, idEmpresa, versao);
		return d;
	}

	@Override
	public Demanda getDemandaByIdDestacada(Integer idDemanda, Integer idEmpresa, Integer versao) {
		Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);
		// Detaching means later changes to the returned entity are not flushed by the persistence
		// context.
		if (demanda != null)
			demandaDAO.getEntityManager().detach(demanda);
		return demanda;
	}

	@Override
	public Integer getGrupoById(Integer idEmpresa, Integer idDemanda) {
		return demandaDAO.getGrupoById(idEmpresa, idDemanda);
	}

	@Override
	public Demanda getDemandaPublicaById(Integer idEmpresa, Integer idDemanda, Integer versao) {
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if (idDemanda == null || idDemanda.equals(0))
			throw new BusinessException("Identificador da demanda não informado.");
		// The latest public version is looked up by demand id alone. The company id is applied
		// only in the fetch that follows.
		if (versao == null)
			versao = demandaDAO.getLastVersaoPublic(idDemanda);
		Demanda d = demandaDAO.getByIdPublic(idEmpresa, idDemanda, versao);
		return d;
	}

	@Override
	public List<Demanda> findVersoesDemanda(Integer idEmpresa, Integer idDemanda) {
		List<Demanda> demandas = demandaDAO.findByDemanda(idDemanda, idEmpresa);
		return demandas;
	}

	@Transactional
	@Override
	public Demanda createDemanda(Demanda demanda, String usuario, MultipartFile[] files, List<String> tiposAnexos) throws BusinessException{

		if (demanda == null)
			throw new BusinessException("Dados da demanda não foram informados.");
		// The protocol number, when present, is appended to the validation messages to identify
		// the process.
		String processo = demanda.getNroProtocolo();
		if (demanda.getDatHorSolicitacao() == null)
			throw new BusinessException("Data/Hora da solicitação não informada." +(processo != null ? "Processo: " + processo : ""));
		if (usuario == null)
			throw new BusinessException("Usuário da demanda não foi informado");
		if (demanda.getKmInicial() == null || demanda.getKmFinal() == null)
			throw new BusinessException("Informe o Km Inicial e Km Final da demanda." +(processo != null ? "Processo: " + processo : ""));

		Usuario user = segurancaService.getUsuarioByLoginOrMail(usuario);
		if (user == null)
			throw new BusinessException("Usuário da demanda não encontrado" +(processo != null ? "Processo: " + processo : ""));
		// A user who fails validation gets null back, not an exception. Callers must handle a null
		// result, as they must for validateDemanda below.
		if (!segurancaService.validaUsuario(user.getId()))
			return null;

		if (demanda.getIdObjetivo() == null)
			throw new BusinessException("Objetivo da demanda não foi informado." +(processo != null ? "Processo: " + processo : ""));
		DemandaObjetivo objetivo = demandaObjetivoDAO.getById(demanda.getIdObjetivo());
		if (objetivo == null)
			throw new BusinessException("Objetivo da demanda não foi encontrado." +(processo != null ? "Processo: " + processo : ""));
		if (objetivo.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode())) {
			demanda.setDemandaPublica(0);
		}
		// When files are sent, tiposAnexos must be non-null and have exactly one code per file, in
		// the same order. Line 346 reads it by position. Every code must match a TipoAnexoDemanda
		// code.
		if (files != null && files.length > 0) {
			if (tiposAnexos.size() != files.length)
				throw new BusinessException("Tipo de anexo não informado no(s) arquivo(s) anexado(s).");
			for (String tipoAnexo : tiposAnexos) {
				Boolean found = false;
				for (TipoAnexoDemanda tipoBase : TipoAnexoDemanda.values()) {
					if (tipoBase.getCode().equals(tipoAnexo)) {
						found = true;
						break;
					}
				}
				if (!found)
					throw new BusinessException("Tipo de anexo é inválido, deve ser 'Projeto/Orçamento: Básico, Funcional ou Executivo; Ofício/Foto/Outros'.");
			}
		}

		// The pending status must be configured for the company even when the demand already
		// carries a status. Otherwise creation is refused.
		Integer statusAnalise = (Integer) coreService.getRefValueByName(demanda.getId().getIdEmpresa(), TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
		if (statusAnalise == null)
			throw new BusinessException("Status padrão para Demanda não configurado, verifique com Administrador do sistema.");
		if (demanda.getStatus() == null)
			demanda.setStatus(statusAnalise);
		if (demanda.getIdUsuarioDemanda() == null)
			demanda.setIdUsuarioDemanda(user.getId());

		// Public visibility is reset here and decided only by the user's type. A value set earlier
		// in this method does not survive this step.
		demanda.setDemandaPublica(0);
		if (user.getTipo() != null && user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode())) {
			demanda.setDemandaPublica(1);
		}

		if (!validateDemanda(demanda))
			return null;

		DemandaTipo tipo = getTipoById(demanda.getIdTipo());
		if (tipo == null)
			throw new BusinessException("Tipo da demanda não encontrado.");
		demanda.setTipo(tipo);


		Trecho trecho = cadastroService.getTrechoById(demanda.getIdTrecho());
		if (trecho == null)
			throw new BusinessException("Trecho informado não foi encontrado.");
		demanda.setIdRodovia(trecho.getIdRodovia());

		// validateKmsDemanda may return a different or adjusted instance, so the result must
		// replace the local reference.
		demanda = validateKmsDemanda(demanda, trecho);
		
		// When the company has no protocol format configured, "yyMMdd-" is passed to
		// getNextProtocolo. A protocol supplied by the caller is kept.
		String fmtProto = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),TipoRefCode.SISDEMANDA_FORMATO_PROTOCOLO);
		if (fmtProto == null || fmtProto.isEmpty())
			fmtProto = "yyMMdd-";
		if (demanda.getNroProtocolo() == null) {
			demanda.setNroProtocolo(demandaDAO.getNextProtocolo(demanda.getId().getIdEmpresa(), fmtProto));
		}

		// The area is resolved only when the caller left it empty. The OPB area is tried first,
		// and the first user listed for that area becomes the area responsible. Otherwise the
		// default area is chosen by whether the objective belongs to the faixa de domínio group,
		// and it may still stay null.
		if (demanda.getIdAreaEmpresa() == null) {
			Integer areaOpb = resolveAreaOpbInline(demanda.getId().getIdEmpresa(), usuario);
			if (areaOpb != null) {
				demanda.setIdAreaEmpresa(areaOpb);
				List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(areaOpb);
				if (usuariosArea != null && !usuariosArea.isEmpty()) {
					demanda.setIdResponsavelArea(usuariosArea.get(0).getId().getIdUsuario());
				}
			} else {
				// Fallback: área responsável padrão conforme o grupo do objetivo
				Integer areaResponsavel = getAreaResponsavelPadrao(demanda.getId().getIdEmpresa(), TipoDemanda.FAIXA_DOMINIO.getCode().equals(objetivo.getGrupo()));
				if (areaResponsavel != null)
					demanda.setIdAreaEmpresa(areaResponsavel);
			}
		}

		// New demands start at version 0. The same 0 is later passed to updateVersaoAtual whether
		// or not versaoAtual was already set.
		Integer versao = 0;
		if (demanda.getVersaoAtual() == null) {
			demanda.getId().setVersao(versao);
			demanda.setVersaoAtual(versao);
		}
		Demanda saved = demandaDAO.saveWithCoord(demanda, user.getId());
		
		// Everything in this block is best-effort. Any exception is logged and swallowed, so the
		// demand is still created when the OPB responsible setup is missing or fails. The extra
		// save is needed only to persist the responsibles added by autoResponsaveisPorAreaOpb.
		try {
			String tipoSolic = user.getTipoSolicitante() != null ? user.getTipoSolicitante() : user.getSubTipo();
			// The lookup always uses the fixed type "OPB" with a null area. tipoSolic is computed
			// only for the log line.
			DemandaTipoSolicitante ts = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(saved.getId().getIdEmpresa(), null, "OPB");
			if (ts != null && ts.getIdAreaResponsavelOpb() != null) {
				logger.info("Auto-responsáveis OPB: demanda={}, empresa={}, areaOpb={}, usuario={}, tipoSolic={}", 
						saved.getId().getIdDemanda(), saved.getId().getIdEmpresa(), ts.getIdAreaResponsavelOpb(), user.getId(), tipoSolic);
				autoResponsaveisPorAreaOpb(saved, ts.getIdAreaResponsavelOpb(), user.getId());
				demandaDAO.save(saved, user.getId());
			} else {
				logger.info("Auto-responsáveis OPB: configuração não encontrada (empresa={})", saved.getId().getIdEmpresa());
			}
		} catch (Exception e) {
			logger.warn("Ignorando auto-responsáveis OPB: {}", e.getMessage(), e);
		}

		demandaDAO.updateVersaoAtual(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), null, versao);

		// The external mail is sent before the attachments are stored.
		generateMailExterno(demanda, null, null, true);
		
		if (files != null && files.length > 0) {
			logger.debug("Files[] Uploaded, proceeding to Persist/JCR Storage...");
			int idx = 0;
			// Each file becomes an internal history entry stamped with the solicitation time, not
			// the upload time.
			for (MultipartFile file : files) {
				DemandaHistorico historico = new DemandaHistorico();
				historico.getId().setIdEmpresa(demanda.getId().getIdEmpresa());
				historico.getId().setIdDemanda(demanda.getId().getIdDemanda());
				historico.getId().setVersao(demanda.getId().getVersao());
				historico.setDatHorHistorico(demanda.getDatHorSolicitacao());
				historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
				historico.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
				historico.setIdUsuarioHistorico(user.getId());
				historico.setDescricao(String.format("Anexo '%s', incluído na Demanda", file.getOriginalFilename()));
				// The file name comes from the client, so it is HTML-escaped before being wrapped
				// in a paragraph.
				historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(historico.getDescricao()) + "</p>");
				historico.setTipoAnexo(tiposAnexos.get(idx++));
				saveAnexoHistorico(demanda.getId().getIdEmpresa(), historico, saved.getNroProtocolo(), saved.getIdUsuarioDemanda(), file);
			}
		}

		// The priority index is computed after the attachments are stored.
		calculaIndicePriorizacao(saved);
		
		// The audit entry is recorded with an empty IP.
		String ip ="";
		segurancaService.registraAuditoria(demanda.getId().getIdEmpresa(), "Incluir Demanda - " + demanda.getId().getIdDemanda(), demanda.getIdUsuarioDemanda(), TipoEventoAuditoria.DEMANDA_INCLUIR.getCode(), ip);
		createLog(demanda.getId().getIdEmpresa(),demanda.getId().getIdDemanda(),"Criação de demanda", null,demanda.getIdUsuarioDemanda());
		
		return saved;
	}

}
