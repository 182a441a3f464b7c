/*
 * Manages demands (Demanda) from creation to deletion. It validates input, fills defaults from
 * company reference parameters and stores demands, their revisions, history entries, attachments,
 * responsibles and change logs through the injected DAOs. User checks, audit, road data, files and
 * mail rendering are handed to the other services. A demand is keyed by company, demand id and
 * version; a new revision is a clone saved under a higher version, and updateVersaoAtual then
 * marks it as current. The creation paths validate and look up everything before the first save,
 * then assign responsibles, send mail, store files, audit and log, in that order. The class is
 * read-only transactional by default, and the writing methods opt in with their own
 * @Transactional.
 */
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
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaRelacaoCorrespondenciaDAO;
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
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;
import br.com.galmetec.gesconsys.business.helper.DescricaoAnexoAbertura;
import org.apache.commons.io.FilenameUtils;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.OpcoesCargaFaixaDominio;
import br.com.galmetec.gesconsys.beans.shared.ResultadoCargaFaixaDominioVO;
import br.com.galmetec.gesconsys.beans.shared.TipoStatusDemanda;
import br.com.galmetec.gesconsys.business.beans.importacao.AnexoCargaFaixaDominioVO;
import br.com.galmetec.gesconsys.business.beans.importacao.RevisaoFaixaDominioVO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import java.io.InputStream;
import java.math.BigDecimal;
import org.springframework.dao.DataAccessException;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import java.util.Collections;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.shared.TipoFaixa;
import br.com.galmetec.gesconsys.utils.BeanDiffUtils;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.stream.Collectors;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivoModeloAnexo;
import br.com.galmetec.gesconsys.utils.io.EmailNaoFatal;
import org.apache.commons.beanutils.BeanUtils;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavelPK;
import br.com.galmetec.gesconsys.beans.demanda.IndicePriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.PesoPriorizacao;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.demanda.FaleConosco;
import br.com.galmetec.gesconsys.beans.demanda.PerguntaFrequente;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;
import br.com.galmetec.gesconsys.business.beans.importacao.LinhaCadastroVO;
import br.com.galmetec.gesconsys.business.beans.importacao.PreviewCadastroFaixaDominioVO;
import br.com.galmetec.gesconsys.business.helper.ImportacaoCadastroFaixaDominioHelper;
import java.util.Comparator;
import java.util.LinkedHashMap;
import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaControleTerceiro;
import br.com.galmetec.gesconsys.beans.demanda.DemandaLog;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacaoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache;
import br.com.galmetec.gesconsys.beans.demanda.DemandaMatrizGutDTO;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.shared.TipoSentido;
import br.com.galmetec.gesconsys.beans.shared.TipoViabilidade;
import jakarta.annotation.Nullable;

@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {
	private static Logger logger = LoggerFactory.getLogger(DemandaServiceImpl.class);
	/**
	 * Allowed requester-type codes. saveTipoSolicitante trims and upper-cases its input before
	 * checking it against this set, so " pf " is accepted and stored as "PF".
	 */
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
	@Autowired private DemandaRelacaoCorrespondenciaDAO demandaRelacaoCorrespondenciaDAO;
	@Autowired private UsuarioAreaDAO usuarioAreaDAO;
	@Autowired private DemandaTipoArquivoDAO demandaTipoArquivoDAO;
	@Autowired private IndicePriorizacaoDAO indicePriorizacaoDAO;
	@Autowired private PesoPriorizacaoDAO pesoPriorizacaoDAO;
	@Autowired private PerguntaFrequenteDAO perguntaFrequenteDAO;
	@Autowired private FaleConoscoDAO faleConoscoDAO;
	@Autowired private DemandaControleTerceiroDAO demandaControleTerceiroDAO;
	@Autowired private EmpresaAreaDAO empresaAreaDAO;
	@Autowired private DemandaLogDAO demandaLogDAO;
	
	/**
	 * Property copier used only by updateDemandaParcial. The map it copies from has already had
	 * null and blank values removed before copyProperties runs.
	 */
	BeanUtilsBean notNull = new NullAwareBeanUtilsBean();
	
	/**
	 * Lists demands of the given companies through demandaDAO.findAll, with every filter passed on
	 * unchanged, and then keeps only current revisions. Company ids are mandatory. When
	 * todasDemandas is explicitly false, a non-zero idUsuarioDemanda is required; a null or true
	 * todasDemandas skips that check.
	 */
	@Override
	public List<Demanda> findDemandas(List<Integer> idEmpresa, String desPesquisa, Integer idUsuarioDemanda,
									  Date datInicial, Date datFinal, List<Character> statusCodes, String orderFields,
									  List<Integer> areas, List<Integer> objetivos, List<Integer> status, List<Integer> tipos,
									  List<Integer> cidades, List<Integer> rodovias, Integer trecho, String usuario, Integer grupo,
									  Integer publica, Boolean todasDemandas) {
		if (idEmpresa == null || idEmpresa.isEmpty())
			throw new BusinessException("Identificador da empresa não informado.");
		if (todasDemandas !=null && !todasDemandas.booleanValue() && (idUsuarioDemanda == null || idUsuarioDemanda.equals(0))) {
			throw new BusinessException("Usuário da demanda ou responsável da área deve ser informado.");
		}

		ArrayList<Demanda> demandas = new ArrayList<Demanda>();
		// findAll takes the filters in a fixed positional order that has to match the DAO
		// signature. Its result can hold several revisions of one demand: rows with versions 0, 1
		// and 2 and versaoAtual 2 come back as three rows, and the loop below keeps only version
		// 2.
		List<Demanda> demandasDB = demandaDAO.findAll(idEmpresa, desPesquisa, idUsuarioDemanda, datInicial, datFinal, statusCodes, orderFields, areas, objetivos, status, tipos, cidades, rodovias, trecho, usuario, grupo, publica);

		// Evitar repetições: mantém apenas a versão atual de cada demanda
		for (Demanda d : demandasDB)
			if (d.getVersaoAtual().equals(d.getId().getVersao()))
				demandas.add(d);
		return demandas;
	}

	/**
	 * Same guards as findDemandas but with LocalDateTime bounds. The DAO result is returned as is,
	 * so no filtering to the current revision happens in this method.
	 */
	@Override
	public List<Demanda> findDemandasWithDate(List<Integer> idEmpresa, String desPesquisa, Integer idUsuarioDemanda, LocalDateTime datInicial, LocalDateTime datFinal, List<Character> statusCodes, String orderFields, List<Integer> areas, List<Integer> objetivos, List<Integer> status, List<Integer> tipos, List<Integer> cidades, List<Integer> rodovias, Integer trecho, String usuario, Integer grupo, Integer publica, Boolean todasDemandas) {
		if (idEmpresa == null || idEmpresa.isEmpty())
			throw new BusinessException("Identificador da empresa não informado.");
		if (todasDemandas !=null && !todasDemandas.booleanValue() && (idUsuarioDemanda == null || idUsuarioDemanda.equals(0))) {
			throw new BusinessException("Usuário da demanda ou responsável da área deve ser informado.");
		}
		logger.debug("query params: [{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{}]", idEmpresa, desPesquisa, idUsuarioDemanda, datInicial, datFinal, statusCodes, orderFields, areas, objetivos, status, tipos, cidades, rodovias, trecho, usuario, grupo, publica);
		return demandaDAO.findAllWithDate(idEmpresa, desPesquisa, idUsuarioDemanda, datInicial, datFinal, statusCodes, orderFields, areas, objetivos, status, tipos, cidades, rodovias, trecho, usuario, grupo, publica);
	}

	/**
	 * Returns one page of faixa-de-domínio summaries. The count query runs first; when it reports
	 * zero, an empty page sized by tamanhoEfetivo is returned and the page query is skipped.
	 * Otherwise the rows are mapped to summaries and wrapped with the effective page number, page
	 * size and total, so a caller can derive the page count, e.g. total 45 with size 20 gives 3
	 * pages. somenteMinhas requires a user id.
	 */
	@Override
	@Transactional(readOnly = true)
	public PaginaFederadaDTO<FaixaDominioResumoDTO> findFaixasDominioPaginado(Integer idEmpresa, Integer idUsuarioDemanda,
			FiltroFaixaDominioFederadaDTO filtro) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (filtro == null)
			throw new BusinessException("Filtro da consulta não informado.");
		if (filtro.isSomenteMinhas() && idUsuarioDemanda == null)
			throw new BusinessException("Usuário da demanda ou responsável da área deve ser informado.");

		long total = demandaDAO.countFaixasDominio(idEmpresa, idUsuarioDemanda, filtro);
		if (total == 0L)
			return PaginaFederadaDTO.vazia(filtro.tamanhoEfetivo());

		List<Demanda> demandas = demandaDAO.findFaixasDominioPaginado(idEmpresa, idUsuarioDemanda, filtro);
		return new PaginaFederadaDTO<FaixaDominioResumoDTO>(
				FaixaDominioFederadaMapper.toResumos(demandas), filtro.paginaEfetiva(), filtro.tamanhoEfetivo(), total);
	}

	/**
	 * Same count-then-page flow as findFaixasDominioPaginado, but using the DAO's
	 * integrated-demand queries. Both queries receive the same filter object, and a zero count
	 * returns an empty page without loading rows.
	 */
	@Override
	public PaginaFederadaDTO<FaixaDominioResumoDTO> findDemandasIntegradasPaginado(Integer idEmpresa,
			Integer idUsuarioDemanda, FiltroFaixaDominioFederadaDTO filtro) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (filtro == null)
			throw new BusinessException("Filtro da consulta não informado.");
		if (filtro.isSomenteMinhas() && idUsuarioDemanda == null)
			throw new BusinessException("Usuário da demanda ou responsável da área deve ser informado.");

		long total = demandaDAO.countDemandasIntegradas(idEmpresa, idUsuarioDemanda, filtro);
		if (total == 0L)
			return PaginaFederadaDTO.vazia(filtro.tamanhoEfetivo());

		List<Demanda> demandas = demandaDAO.findDemandasIntegradasPaginado(idEmpresa, idUsuarioDemanda, filtro);
		return new PaginaFederadaDTO<FaixaDominioResumoDTO>(
				FaixaDominioFederadaMapper.toResumos(demandas), filtro.paginaEfetiva(), filtro.tamanhoEfetivo(), total);
	}

	/**
	 * Loads one revision of a demand. A null versao means the latest: getLastVersao is asked first
	 * and its answer is passed to getById. Zero ids are rejected like nulls, and the DAO result,
	 * possibly null, is returned as is.
	 */
	@Override
	public Demanda getDemandaById(Integer idDemanda, Integer idEmpresa, Integer versao) {
		if (idDemanda == null || idDemanda.equals(0))
			throw new BusinessException("Identificador da demanda não informado.");
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if (versao == null)
			versao = demandaDAO.getLastVersao(idEmpresa, idDemanda);
		return demandaDAO.getById(idDemanda, idEmpresa, versao);
	}

	/**
	 * Loads like getDemandaById and then detaches the entity from the JPA persistence context, so
	 * later setter calls on it are not flushed automatically; changes must be saved explicitly.
	 */
	@Override
	public Demanda getDemandaByIdDestacada(Integer idDemanda, Integer idEmpresa, Integer versao) {
		Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);
		if (demanda != null)
			demandaDAO.getEntityManager().detach(demanda);
		return demanda;
	}

	@Override
	public Integer getGrupoById(Integer idEmpresa, Integer idDemanda) {
		return demandaDAO.getGrupoById(idEmpresa, idDemanda);
	}

	/**
	 * Public-side lookup. The argument order (company first) differs from getDemandaById, and the
	 * latest version comes from getLastVersaoPublic, which receives only the demand id.
	 */
	@Override
	public Demanda getDemandaPublicaById(Integer idEmpresa, Integer idDemanda, Integer versao) {
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if (idDemanda == null || idDemanda.equals(0))
			throw new BusinessException("Identificador da demanda não informado.");
		if (versao == null)
			versao = demandaDAO.getLastVersaoPublic(idDemanda);
		return demandaDAO.getByIdPublic(idEmpresa, idDemanda, versao);
	}

	/**
	 * Returns every stored revision of the demand. The DAO takes the demand id before the company
	 * id.
	 */
	@Override
	public List<Demanda> findVersoesDemanda(Integer idEmpresa, Integer idDemanda) {
		return demandaDAO.findByDemanda(idDemanda, idEmpresa);
	}

	/**
	 * Creates version 0 of an internal demand with optional attachments and returns the saved
	 * entity, or null when the user fails validaUsuario. Every validation and lookup runs before
	 * anything is written. The first save assigns the demand key, which the responsible, version,
	 * mail, attachment, audit and log steps all read from demanda.getId(). Status defaults to the
	 * company's pending status and the demand user to the caller. A protocol is generated only
	 * when absent, and the area falls back from the OPB area to the configured default area.
	 */
	@Transactional
	@Override
	public Demanda createDemanda(Demanda demanda, String usuario, MultipartFile[] files, List<String> tiposAnexos) throws BusinessException{

		if (demanda == null)
			throw new BusinessException("Dados da demanda não foram informados.");
		// Any protocol already set is appended to the error messages below. No space is inserted,
		// so a message reads "...não informada.Processo: 123".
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
		// An invalid user makes the method return null instead of throwing, so callers must handle
		// a null result.
		if (!segurancaService.validaUsuario(user.getId()))
			return null;

		if (demanda.getIdObjetivo() == null)
			throw new BusinessException("Objetivo da demanda não foi informado." +(processo != null ? "Processo: " + processo : ""));
		DemandaObjetivo objetivo = demandaObjetivoDAO.getById(demanda.getIdObjetivo());
		if (objetivo == null)
			throw new BusinessException("Objetivo da demanda não foi encontrado." +(processo != null ? "Processo: " + processo : ""));
		// Faixa-de-domínio objectives force demandaPublica to 0 here, but the flag is set again
		// from the user type a few steps later.
		if (objetivo.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode())) {
			demanda.setDemandaPublica(0);
		}
		// When files are sent, tiposAnexos must be non-null and have exactly one code per file, in
		// the same order, since the loop that stores the files reads it by position. Every code must
		// match a TipoAnexoDemanda code.
		if (files != null && files.length > 0) {
			if (tiposAnexos.size() != files.length)
				throw new BusinessException("Tipo de anexo não informado no(s) arquivo(s) anexado(s).");
			// Each code is compared with every TipoAnexoDemanda constant by exact, case-sensitive
			// equals. A single unknown code rejects the whole request before anything is saved.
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

		// The company's pending status id is required even when the caller already set a status,
		// because the lookup and its null check run before the getStatus test.
		Integer statusAnalise = (Integer) coreService.getRefValueByName(demanda.getId().getIdEmpresa(), TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
		if (statusAnalise == null)
			throw new BusinessException("Status padrão para Demanda não configurado, verifique com Administrador do sistema.");
		if (demanda.getStatus() == null)
			demanda.setStatus(statusAnalise);
		if (demanda.getIdUsuarioDemanda() == null)
			demanda.setIdUsuarioDemanda(user.getId());

		// Demands created by ACESSO_DEMANDA_PUBLICA users are flagged public (1). Every other
		// creator gets 0, whatever value was set earlier.
		demanda.setDemandaPublica(0);
		if (user.getTipo() != null && user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode())) {
			demanda.setDemandaPublica(1);
		}

		// validateDemanda checks title, city, paired kms, type and trecho, and throws
		// BusinessException at the first gap.
		if (!validateDemanda(demanda))
			return null;

		// getTipoById also loads the type's file rules into the returned DemandaTipo, which is
		// then attached to the demand.
		DemandaTipo tipo = getTipoById(demanda.getIdTipo());
		if (tipo == null)
			throw new BusinessException("Tipo da demanda não encontrado.");
		demanda.setTipo(tipo);


		// The road is always taken from the trecho, replacing any road id the caller sent.
		Trecho trecho = cadastroService.getTrechoById(demanda.getIdTrecho());
		if (trecho == null)
			throw new BusinessException("Trecho informado não foi encontrado.");
		demanda.setIdRodovia(trecho.getIdRodovia());

		// validateKmsDemanda throws unless both kms fall inside a span of the chosen city on the
		// trecho. It may overwrite the coordinates from trecho segments and returns the same
		// demand object.
		demanda = validateKmsDemanda(demanda, trecho);
		
		// The protocol format comes from company configuration, with yyMMdd- as the default, and
		// is handed to getNextProtocolo. A protocol the caller already set is kept.
		String fmtProto = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),TipoRefCode.SISDEMANDA_FORMATO_PROTOCOLO);
		if (fmtProto == null || fmtProto.isEmpty())
			fmtProto = "yyMMdd-";
		if (demanda.getNroProtocolo() == null) {
			demanda.setNroProtocolo(demandaDAO.getNextProtocolo(demanda.getId().getIdEmpresa(), fmtProto));
		}

		// An area already on the demand is kept. Otherwise, when the requester is an OPB user and
		// the company has an OPB requester-type row with an area, that area is used and the first
		// user listed in it becomes area responsible. Failing that, the default area parameter for
		// the objective's group applies.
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

		// A fresh demand starts at version 0 with versaoAtual 0. When the caller supplied
		// versaoAtual, id.versao is left as given.
		Integer versao = 0;
		if (demanda.getVersaoAtual() == null) {
			demanda.getId().setVersao(versao);
			demanda.setVersaoAtual(versao);
		}
		// saveWithCoord persists the demand. The returned entity receives the OPB responsibles and
		// owns the attachments, while later steps keep reading ids from the original demanda
		// object.
		Demanda saved = demandaDAO.saveWithCoord(demanda, user.getId());
		
		// Automatic OPB responsibles are best-effort: any exception is logged and swallowed so
		// creation continues. The company-wide OPB row is looked up for every creator, whatever
		// tipoSolic is, and tipoSolic is only written to the log.
		try {
			String tipoSolic = user.getTipoSolicitante() != null ? user.getTipoSolicitante() : user.getSubTipo();
			DemandaTipoSolicitante ts = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(saved.getId().getIdEmpresa(), null, "OPB");
			if (ts != null && ts.getIdAreaResponsavelOpb() != null) {
				logger.info("Auto-responsáveis OPB: demanda={}, empresa={}, areaOpb={}, usuario={}, tipoSolic={}", 
						saved.getId().getIdDemanda(), saved.getId().getIdEmpresa(), ts.getIdAreaResponsavelOpb(), user.getId(), tipoSolic);
				// autoResponsaveisPorAreaOpb sets area and responsible on saved, so the entity is
				// saved again to store them.
				autoResponsaveisPorAreaOpb(saved, ts.getIdAreaResponsavelOpb(), user.getId());
				demandaDAO.save(saved, user.getId());
			} else {
				logger.info("Auto-responsáveis OPB: configuração não encontrada (empresa={})", saved.getId().getIdEmpresa());
			}
		} catch (Exception e) {
			logger.warn("Ignorando auto-responsáveis OPB: {}", e.getMessage(), e);
		}

		// Marks version 0 as the current version once the demand row exists.
		demandaDAO.updateVersaoAtual(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), null, versao);

		// The new-demand external notification goes out before attachments are stored. With
		// novaDemanda true it addresses only the demand's user unless the OPB area rule in
		// generateMailExterno applies.
		generateMailExterno(demanda, null, null, true);
		
		// Each file gets its own history entry at the demand's version, dated at the request time,
		// described by its original file name and HTML-escaped for the HTML column. tiposAnexos is
		// read at the same position, so the second file takes the second code.
		if (files != null && files.length > 0) {
			logger.debug("Files[] Uploaded, proceeding to Persist/JCR Storage...");
			int idx = 0;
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
				historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(historico.getDescricao()) + "</p>");
				historico.setTipoAnexo(tiposAnexos.get(idx++));
				// saveAnexoHistorico reloads the latest revision, stores the file under the
				// demand's area and saves the history row with the new anexo id.
				saveAnexoHistorico(demanda.getId().getIdEmpresa(), historico, saved.getNroProtocolo(), saved.getIdUsuarioDemanda(), file);
			}
		}

		// Fills the four prioritisation indexes from the city's PIB and population and saves the
		// demand again.
		calculaIndicePriorizacao(saved);
		
		String ip ="";
		// The audit entry is recorded with an empty IP string. Afterwards a "Criação de demanda"
		// log entry is written for the demand's user.
		segurancaService.registraAuditoria(demanda.getId().getIdEmpresa(), "Incluir Demanda - " + demanda.getId().getIdDemanda(), demanda.getIdUsuarioDemanda(), TipoEventoAuditoria.DEMANDA_INCLUIR.getCode(), ip);
		createLog(demanda.getId().getIdEmpresa(),demanda.getId().getIdDemanda(),"Criação de demanda", null,demanda.getIdUsuarioDemanda());
		
		return saved;
	}

	/**
	 * Public-portal variant of createDemanda. The km check wraps the whole body in an if/else, and
	 * the demand always ends as public (1). The default area applies whenever the OPB step leaves
	 * the area empty. An internal "Nova Demanda" mail is also sent when an area is set. Attachment
	 * history entries take origin and access type from the user and copy the anonymity flag.
	 * Returns null when the user fails validaUsuario.
	 */
	@Transactional
	@Override
	public Demanda createDemandaPublic(Demanda demanda, String usuario, MultipartFile[] files,
	                                   List<String> tiposAnexos) throws BusinessException {
		logger.info("createDemandaPublic: inicio, usuario={}, empresaReq={}",
				usuario, demanda != null && demanda.getId() != null ? demanda.getId().getIdEmpresa() : null);
		if (demanda == null)
			throw new BusinessException("Dados da demanda não foram informados.");
		if (demanda.getDatHorSolicitacao() == null)
			throw new BusinessException("Data/Hora da solicitação não informada.");
		if (usuario == null)
			throw new BusinessException("Usuário da demanda não foi informado");
		if (demanda.getKmInicial() != null && demanda.getKmFinal() != null) {
			Usuario user = segurancaService.getUsuarioByLoginOrMail(usuario);
			if (user == null)
				throw new BusinessException("Usuário da demanda não encontrado");
			if (!segurancaService.validaUsuario(user.getId()))
				return null;
			if (demanda.getIdObjetivo() == null)
				throw new BusinessException("Objetivo da demanda não foi informado.");
			DemandaObjetivo objetivo = demandaObjetivoDAO.getById(demanda.getIdObjetivo());
			if (objetivo == null)
				throw new BusinessException("Objetivo da demanda não foi encontrado.");
			// This reset to 0 is overwritten by the unconditional setDemandaPublica(1) further
			// down, so every public creation is stored as public.
			if (objetivo.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode()))
				demanda.setDemandaPublica(0);
			if (files != null && files.length > 0) {
				if (tiposAnexos.size() != files.length)
					throw new BusinessException("Tipo de anexo não informado no(s) arquivo(s) anexado(s).");
				// found is reset for each code. Any code outside TipoAnexoDemanda aborts before
				// any write.
				Boolean found = false;
				for (String tipoAnexo : tiposAnexos) {
					found = false;
					for (TipoAnexoDemanda tipoBase : TipoAnexoDemanda.values()) {
						if (tipoBase.getCode().equals(tipoAnexo)) {
							found = true;
							break;
						}
					}
					if (!found)
						throw new BusinessException(
								"Tipo de anexo é inválido, deve ser 'Projeto/Orçamento: Básico, Funcional ou Executivo; Ofício/Foto/Outros'.");
				}
			}
			Integer statusAnalise = (Integer) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),
					TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
			if (statusAnalise == null)
				throw new BusinessException(
						"Status padrão para Demanda não configurado, verifique com Administrador do sistema.");
			if (demanda.getStatus() == null)
				demanda.setStatus(statusAnalise);
			if (demanda.getIdUsuarioDemanda() == null)
				demanda.setIdUsuarioDemanda(user.getId());
			demanda.setDemandaPublica(1);
			if (user.getTipo() != null && user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode()))
				demanda.setDemandaPublica(1);
			if (!validateDemanda(demanda))
				return null;
			DemandaTipo tipo = this.getTipoById(demanda.getIdTipo());
			if (tipo == null)
				throw new BusinessException("Tipo da demanda não encontrado.");
			demanda.setTipo(tipo);
			Trecho trecho = cadastroService.getTrechoById(demanda.getIdTrecho());
			if (trecho == null)
				throw new BusinessException("Trecho informado não foi encontrado.");
			demanda.setIdRodovia(trecho.getIdRodovia());
			demanda = validateKmsDemanda(demanda, trecho);
			String fmtProto = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),
					TipoRefCode.SISDEMANDA_FORMATO_PROTOCOLO);
			if (fmtProto == null || fmtProto.isEmpty())
				fmtProto = "yyMMdd-";
			if (demanda.getNroProtocolo() == null)
				demanda.setNroProtocolo(demandaDAO.getNextProtocolo(demanda.getId().getIdEmpresa(), fmtProto));
			Integer versao = 0;
			if (demanda.getVersaoAtual() == null) {
				demanda.getId().setVersao(versao);
				demanda.setVersaoAtual(versao);
			}
			// Define área responsável OPB a partir do usuário informado
			if (demanda.getIdAreaEmpresa() == null) {
				Integer areaOpb = resolveAreaOpbInline(demanda.getId().getIdEmpresa(), usuario);
				if (areaOpb != null) {
					demanda.setIdAreaEmpresa(areaOpb);
					// Define o primeiro usuário da área como responsável
					List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(areaOpb);
					if (usuariosArea != null && !usuariosArea.isEmpty()) {
						demanda.setIdResponsavelArea(usuariosArea.get(0).getId().getIdUsuario());
					}
				}
			}
			// Runs both for a non-OPB user and for an OPB user without a configured area. The
			// faixa-de-domínio parameter is tried first when the objective belongs to that group.
			if (demanda.getIdAreaEmpresa() == null) {
				Integer areaResponsavel = getAreaResponsavelPadrao(demanda.getId().getIdEmpresa(),
						TipoDemanda.FAIXA_DOMINIO.getCode().equals(objetivo.getGrupo()));
				if (areaResponsavel != null) {
					demanda.setIdAreaEmpresa(areaResponsavel);
				}
			}
			Demanda saved = demandaDAO.saveWithCoord(demanda, user.getId());
			logger.info("createDemandaPublic: salvo demanda id={}, empresa={}",
					saved.getId().getIdDemanda(), saved.getId().getIdEmpresa());

			// Auto-definição de responsáveis baseada na configuração OPB; falhas são apenas registradas
			try {
				String tipoSolic = user.getTipoSolicitante() != null ? user.getTipoSolicitante() : user.getSubTipo();
				// Configuração usada é a de OPB
				DemandaTipoSolicitante ts = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(saved.getId().getIdEmpresa(), null, "OPB");
				if (ts != null && ts.getIdAreaResponsavelOpb() != null) {
					logger.info("OPB (public): demanda={}, empresa={}, areaOpb={}, usuario={}, tipoSolic={}", 
							saved.getId().getIdDemanda(), saved.getId().getIdEmpresa(),
							ts.getIdAreaResponsavelOpb(), user.getId(), tipoSolic);
					autoResponsaveisPorAreaOpb(saved, ts.getIdAreaResponsavelOpb(), user.getId());
					demandaDAO.save(saved, user.getId());
				} else {
					logger.info("Auto-responsáveis OPB (public): configuração não encontrada (empresa={})", saved.getId().getIdEmpresa());
				}
			} catch (Exception e) {
				logger.warn("Ignorando auto-responsáveis OPB (public): {}", e.getMessage(), e);
			}

			demandaDAO.updateVersaoAtual(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), null,
					versao);
			// The external mail goes out first, then an internal "Nova Demanda" mail when an area
			// was resolved. generateMailInterno throws when the web-app context URL is not
			// configured.
			generateMailExterno(demanda, null, null, true);
			if (demanda.getIdAreaEmpresa() != null) {
				generateMailInterno(demanda, user.getId(), String.format("Nova Demanda - %s", demanda.getTitulo()),
						null);
			}
			if (files != null && files.length > 0) {
				logger.debug("Files[] Uploaded, proceeding to Persist/JCR Storage...");
				int idx = 0;
				for (MultipartFile file : files) {
					DemandaHistorico historico = new DemandaHistorico();
					historico.getId().setIdEmpresa(demanda.getId().getIdEmpresa());
					historico.getId().setIdDemanda(demanda.getId().getIdDemanda());
					historico.getId().setVersao(demanda.getId().getVersao());
					historico.setDatHorHistorico(demanda.getDatHorSolicitacao());
					// Origin and access type follow the creating user through the
					// TipoOrigemHistorico and TipoAcessoHistorico helpers. The anonymity flag is
					// '1' only when the demand's indAnonimo is exactly '1', and '0' otherwise.
					historico.setOrigem(TipoOrigemHistorico.getTipoOrigemHistorico(user).getCode());
					historico.setTipoAcesso(TipoAcessoHistorico.getTipoAcessoHistorico(user).getCode());
					historico.setIdUsuarioHistorico(user.getId());
					historico.setIndAnonimo(demanda.getIndAnonimo() != null && demanda.getIndAnonimo().equals('1') ? '1' : '0');
					historico.setDescricao(
							String.format("Anexo '%s', incluído na Demanda", file.getOriginalFilename()));
					historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(historico.getDescricao()) + "</p>");
					historico.setTipoAnexo(tiposAnexos.get(idx++));
					saveAnexoHistorico(demanda.getId().getIdEmpresa(), historico, saved.getNroProtocolo(),
							saved.getIdUsuarioDemanda(), file);
				}
			}
			calculaIndicePriorizacao(saved);
			// Save Audit
			String ip = "";
			segurancaService.registraAuditoria(demanda.getId().getIdEmpresa(),
					"Incluir Demanda - " + demanda.getId().getIdDemanda(), demanda.getIdUsuarioDemanda(),
					TipoEventoAuditoria.DEMANDA_INCLUIR.getCode(), ip);
			// create Demanda Logs
			this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(),
					"Criação de demanda", null, demanda.getIdUsuarioDemanda());
			return saved;
		} else
			throw new BusinessException("Informe o Km Inicial e Km Final da demanda.");
	}

	/**
	 * Creates version 0 of a faixa-de-domínio demand. The guards are nested, so a missing demand,
	 * key or company and missing kms end in the two else branches at the bottom. Unlike
	 * createDemanda, status, demand user, protocol and version are always overwritten, the group
	 * is forced to faixa de domínio and the demand is private. Each file is tied by sequence to a
	 * DemandaTipoArquivo rule of the demand's type, and its extension and size are checked while
	 * it is stored. No OPB responsibles or prioritisation indexes are computed here.
	 */
	@Transactional()
	@Override
	public Demanda createFaixaDominio(Demanda demanda, String usuario, MultipartFile[] files,
	                                  List<Integer> sequenciasArquivo) throws BusinessException {

		if (demanda != null && demanda.getId() != null && demanda.getId().getIdEmpresa()!= null) {
			if (demanda.getDatHorSolicitacao() == null)
				throw new BusinessException("Data/Hora da solicitação não informada.");
			if (usuario == null)
				throw new BusinessException("Usuário da demanda não foi informado");
			if (demanda.getKmInicial() != null && demanda.getKmFinal() != null) {
				Integer idEmpresa = demanda.getId().getIdEmpresa();
				Usuario user = segurancaService.getUsuarioByLoginOrMail(usuario);
				if (user == null)
					throw new BusinessException("Usuário da demanda não encontrado");
				if (!segurancaService.validaUsuario(user.getId()))
					return null;
				if (demanda.getIdObjetivo() == null)
					throw new BusinessException("Objetivo da demanda não foi informado.");
				DemandaObjetivo objetivo = demandaObjetivoDAO.getById(demanda.getIdObjetivo());
				if (objetivo == null)
					throw new BusinessException("Objetivo da demanda não foi encontrado.");
				demanda.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
				demanda.setDemandaPublica(0);
				// An empty requester name is replaced by the creating user's name.
				if (demanda.getRequerente() == null || demanda.getRequerente().isEmpty())
					demanda.setRequerente(user.getNome());
				if (!this.validateDemanda(demanda))
					return null;
				// Check if all files has a corresponding Demanda Tipo Arquivo (set as seqTipoArquivo)
				ArrayList<DemandaTipoArquivo> tiposArquivosLst = new ArrayList<DemandaTipoArquivo>();
				// sequenciasArquivo pairs with files by position, and each sequence must exist
				// among the file rules of the demand's type, otherwise the whole request fails.
				// Example: files [a.pdf, b.dwg] with sequences [1, 3] need type rules 1 and 3. The
				// matched rules are kept in the same order for the storing loop.
				if (files != null && files.length > 0) {
					if (sequenciasArquivo == null || sequenciasArquivo.isEmpty())
						throw new BusinessException("É necessário informar os tipos de arquivos enviados.");
					if (sequenciasArquivo.size()!= files.length)
						throw new BusinessException("Sequências de arquivo (Tipos) não informados no(s) arquivo(s) anexado(s).");
					List<DemandaTipoArquivo> tiposArquivosDB = demandaTipoArquivoDAO.findAllByTipo(demanda.getIdTipo());
					DemandaTipoArquivo found = null;
					for (Integer seqArquivo : sequenciasArquivo) {
						found = null;
						for (DemandaTipoArquivo tipoBase : tiposArquivosDB) {
							if(tipoBase.getId().getSequencia().equals(seqArquivo)) {
								found = tipoBase;
								break;
							}
						}
						if(found == null)
							throw new BusinessException("Tipo de demanda não encontrado. Sequência (" + seqArquivo + ").");
						tiposArquivosLst.add(found);
					}
				}
				Integer statusAnalise = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
				if (statusAnalise == null)
					throw new BusinessException("Status padrão para Demanda não configurado, verifique com Administrador do sistema.");
				demanda.setStatus(statusAnalise);
				demanda.setIdUsuarioDemanda(user.getId());
				DemandaTipo tipo = this.getTipoById(demanda.getIdTipo());
				if (tipo == null)
					throw new BusinessException("Tipo da demanda não encontrado.");
				demanda.setTipo(tipo);
				Trecho trecho = cadastroService.getTrechoById(demanda.getIdTrecho());
				if (trecho == null)
					throw new BusinessException("Trecho informado não foi encontrado.");
				demanda.setIdRodovia(trecho.getIdRodovia());
				demanda = validateKmsDemanda(demanda, trecho);
				String fmtProto = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_FORMATO_PROTOCOLO);
				if (fmtProto == null || fmtProto.isEmpty())
					fmtProto = "yyMMdd-";
				// A protocol is generated unconditionally, replacing any value the caller sent.
				demanda.setNroProtocolo(demandaDAO.getNextProtocolo(idEmpresa, fmtProto));
				// The default area prefers the faixa-de-domínio parameter (true argument) and
				// falls back to the generic one.
				if (demanda.getIdAreaEmpresa() == null) {
					Integer areaResponsavel = getAreaResponsavelPadrao(idEmpresa, true);
					if (areaResponsavel != null) {
						demanda.setIdAreaEmpresa(areaResponsavel);
					}
				}
				Integer versao = 0;
				demanda.getId().setVersao(versao);
				demanda.setVersaoAtual(versao);
				// Extension and size are checked only inside the storing loop below, which runs
				// after this save and after the notification mails.
				Demanda saved = demandaDAO.saveWithCoord(demanda, user.getId());
				generateMailExterno(demanda, null, null, true);
				if (demanda.getIdAreaEmpresa() != null) {
					generateMailInterno(demanda, user.getId(), String.format("Nova Demanda - %s", demanda.getTitulo()), null);
				}
				if (files != null && files.length > 0) {
					logger.debug("Files[] Uploaded, proceeding to Persist Storage...");
					int idx = 0;
					for (MultipartFile file : files) {
						DemandaTipoArquivo tipoArquivo = tiposArquivosLst.get(idx++);
						// getExtension returns the text after the last dot, so "planta.PDF" gives
						// "PDF". The extension is lower-cased and matched as a regular expression
						// against the rule's trimmed, lower-cased extension, so a rule of
						// "pdf|dwg" accepts both.
						String extensao = FilenameUtils.getExtension(file.getOriginalFilename());
						if(extensao != null && !extensao.toLowerCase().matches(tipoArquivo.getExtensao().trim().toLowerCase()))
							throw new BusinessException(
									String.format("Arquivo ('%s'), tipo de extensão enviada ('%s'), diferente da esperada ('%s') ",
											file.getOriginalFilename(), extensao, tipoArquivo.getExtensao()));
						if (tipoArquivo.getTamanhoMaximoUpload() != null) {
							// The size is converted to megabytes, e.g. 5,242,880 bytes / 1024 /
							// 1024 = 5.0. That value is compared with the rule's maximum, so 5.0
							// passes a limit of 5 while 5.01 fails.
							Double tamanhoArquivo = ((file.getSize() / 1024.00) / 1024.00);
							if (tamanhoArquivo > tipoArquivo.getTamanhoMaximoUpload().intValue())
								throw new BusinessException(String.format("Arquivo '%s' está num tamanho superior ao esperado (%d).",
										file.getOriginalFilename(), tipoArquivo.getTamanhoMaximoUpload()));
						}
						DemandaHistorico historico = new DemandaHistorico();
						historico.getId().setIdEmpresa(idEmpresa);
						historico.getId().setIdDemanda(demanda.getId().getIdDemanda());
						historico.getId().setVersao(demanda.getId().getVersao());
						historico.setDatHorHistorico(demanda.getDatHorSolicitacao());
						historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
						historico.setTipoAcesso(TipoAcessoHistorico.PUBLICO.getCode());
						historico.setIdUsuarioHistorico(user.getId());
						// Text and HTML come from DescricaoAnexoAbertura, built from the rule's
						// file name and the uploaded name. tipoAnexo "FX" together with
						// idTipoDemanda and seqTipoArquivo links the entry back to its file rule,
						// and access is PUBLICO.
						historico.setDescricao(DescricaoAnexoAbertura.texto(tipoArquivo.getNomeArquivo(), file.getOriginalFilename()));
						historico.setDescricaoHtml(DescricaoAnexoAbertura.html(tipoArquivo.getNomeArquivo(), file.getOriginalFilename()));
						historico.setTipoAnexo("FX");
						historico.setIdTipoDemanda(demanda.getIdTipo());
						historico.setSeqTipoArquivo(tipoArquivo.getId().getSequencia());
						this.saveAnexoHistorico(idEmpresa, historico, saved.getNroProtocolo(), saved.getIdUsuarioDemanda(), file);
					}
				}
				// Save Audit
				String ip = "";
				segurancaService.registraAuditoria(idEmpresa,
						"Incluir Faixa domínio - " + demanda.getId().getIdDemanda(),
						demanda.getIdUsuarioDemanda(), TipoEventoAuditoria.DEMANDA_INCLUIR.getCode(), ip);
				// create Demanda Logs
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(),
						"Criação de demanda", null, demanda.getIdUsuarioDemanda());
				return saved;
			} else
				throw new BusinessException("Informe o Km Inicial e Km Final da demanda.");
		} else
			throw new BusinessException("Dados da demanda não foram informados.");
	}

    /**
     * Used by deleteDemanda and by the correspondence relation methods at the end of the class.
     */
    @Autowired
    private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;

    /**
     * Importa uma demanda de faixa de domínio a partir dos dados de carga.
     * Pré-condições: data/hora da solicitação (coluna "Data Entrada"), usuário de carga e KM inicial/final.
     *
     * <p>Respeita o status já informado na demanda ("pendente" por padrão). Em carga histórica, a falha na
     * validação de KM gera apenas aviso e a notificação por e-mail é omitida.
     */
    @Override
    @Transactional
    public ResultadoCargaFaixaDominioVO importarFaixaDominio(Demanda demanda, String usuario, OpcoesCargaFaixaDominio opcoes) throws BusinessException {
        if (demanda == null || demanda.getId() == null || demanda.getId().getIdEmpresa() == null) {
            throw new BusinessException("Dados da demanda não foram informados.");
        }

        // A null options object behaves like a default OpcoesCargaFaixaDominio. resultado collects
        // warnings that are returned to the caller together with the saved demand.
        final OpcoesCargaFaixaDominio opc = opcoes != null ? opcoes : new OpcoesCargaFaixaDominio();
        final ResultadoCargaFaixaDominioVO resultado = new ResultadoCargaFaixaDominioVO();

        if (demanda.getDatHorSolicitacao() == null) {
            throw new BusinessException("Data/Hora da solicitação não informada (coluna 'Data Entrada').");
        }

        if (usuario == null) {
            throw new BusinessException("Usuário da carga não foi informado");
        }

        if (demanda.getKmInicial() == null || demanda.getKmFinal() == null) {
            throw new BusinessException("Informe o Km Inicial e Km Final da demanda.");
        }

        final Integer idEmpresa = demanda.getId().getIdEmpresa();

        Usuario usuarioDb = segurancaService.getUsuarioByLoginOrMail(usuario);
        if (usuarioDb == null) {
            throw new BusinessException("Usuário da carga não encontrado");
        }

        // Unlike the interactive creation paths, an invalid user is an error here rather than a
        // null return.
        if (!segurancaService.validaUsuario(usuarioDb.getId())) {
            throw new BusinessException("Usuário da carga não está apto a criar demanda.");
        }

        // Objetivo vem da planilha (coluna "Objetivo").
        if (demanda.getIdObjetivo() == null) {
            throw new BusinessException("Objetivo da demanda não foi informado (coluna 'Objetivo').");
        }
        DemandaObjetivo objetivoInfo = demandaObjetivoDAO.getById(demanda.getIdObjetivo());
        if (objetivoInfo == null) {
            throw new BusinessException("Objetivo da demanda não foi encontrado.");
        }

        demanda.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
        // Demanda importada nunca é pública.
        demanda.setDemandaPublica(0);

        if (demanda.getRequerente() == null || demanda.getRequerente().isEmpty()) {
            demanda.setRequerente(usuarioDb.getNome());
        }

        // Finaliza a validação das propriedades da demanda (campos obrigatórios, etc.).
        if (!this.validateDemanda(demanda)) {
            throw new BusinessException("Demanda não passou na validação de campos obrigatórios.");
        }

        // Aplica o status "pendente" padrão apenas quando a demanda não traz status.
        if (demanda.getStatus() == null) {
            Integer statusIdPadrao = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
            if (statusIdPadrao == null) {
                throw new BusinessException("Status padrão para Demanda não configurado, verifique com Administrador do sistema.");
            }
            demanda.setStatus(statusIdPadrao);
        }
        if (demanda.getIdUsuarioDemanda() == null) {
            demanda.setIdUsuarioDemanda(usuarioDb.getId());
        }

        // Realiza a carga do registro complementar do tipo da demanda.
        DemandaTipo tipoInfo = this.getTipoById(demanda.getIdTipo());
        if (tipoInfo == null) {
            throw new BusinessException("Tipo da demanda não encontrado.");
        }
        demanda.setTipo(tipoInfo);

        // Rodovia derivada do trecho (via cadastro).
        Trecho trechoInfo = cadastroService.getTrechoById(demanda.getIdTrecho());
        if (trechoInfo == null) {
            throw new BusinessException("Trecho informado não foi encontrado.");
        }
        demanda.setIdRodovia(trechoInfo.getIdRodovia());

        // Guarda as coordenadas informadas, que são restauradas após a validação de KMs.
        BigDecimal latIniDem = demanda.getLatitudeInicial();
        BigDecimal lngIniDem = demanda.getLongitudeInicial();
        BigDecimal latFimDem = demanda.getLatitudeFinal();
        BigDecimal lngFimDem = demanda.getLongitudeFinal();

        // Valida os KMs pelo trecho. Em carga histórica, a falha na validação só gera aviso.
        try {
            demanda = validateKmsDemanda(demanda, trechoInfo);
        } catch (BusinessException kmInvalido) {
            // validateKmsDemanda can fail after it has already written segment coordinates. In a
            // historical load those values stay on the demand unless the spreadsheet coordinates
            // restored just below replace them.
            if (!opc.isCargaHistorica()) {
                throw kmInvalido;
            }
            resultado.addAviso(String.format("Validação de KM ignorada (carga histórica): %s", kmInvalido.getMessage()));
        }

        // A pair is restored only when both its latitude and longitude were supplied; a lone
        // latitude leaves whatever validateKmsDemanda set.
        if (latIniDem != null && lngIniDem != null) {
            demanda.setLatitudeInicial(latIniDem);
            demanda.setLongitudeInicial(lngIniDem);
        }
        if (latFimDem != null && lngFimDem != null) {
            demanda.setLatitudeFinal(latFimDem);
            demanda.setLongitudeFinal(lngFimDem);
        }

        // Protocolo (coluna "Processo"). Se ausente, é gerado pelo formato configurado da empresa.
        if (demanda.getNroProtocolo() == null || demanda.getNroProtocolo().trim().isEmpty()) {
            String protocoloFormato = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_FORMATO_PROTOCOLO);
            if (protocoloFormato == null || protocoloFormato.isEmpty()) {
                protocoloFormato = "yyMMdd-";
            }
            demanda.setNroProtocolo(demandaDAO.getNextProtocolo(idEmpresa, protocoloFormato));
            resultado.addAviso(String.format("Processo não informado; protocolo gerado (%s).", demanda.getNroProtocolo()));
        }

        // Área padrão de faixa de domínio quando a planilha não trouxe a unidade.
        if (demanda.getIdAreaEmpresa() == null) {
            Integer idAreaPadrao = getAreaResponsavelPadrao(idEmpresa, true);
            if (idAreaPadrao != null) {
                demanda.setIdAreaEmpresa(idAreaPadrao);
            }
        }

        // Versão inicial 0 quando não informada; a versão atual acompanha a versão da revisão.
        if (demanda.getId().getVersao() == null) {
            demanda.getId().setVersao(Integer.valueOf(0));
            demanda.setVersaoAtual(Integer.valueOf(0));
        } else if (demanda.getVersaoAtual() == null) {
            demanda.setVersaoAtual(demanda.getId().getVersao());
        }

        // Carimbo de importação.
        demanda.setDatHorImportacao(LocalDateTime.now());

        // Cadastro e autoria são preenchidos apenas em revisão nova de uma demanda já identificada.
        Integer idDemandaCdi = demanda.getId().getIdDemanda();
        // A revision counts as new when there is no demand id yet or when existeRevisaoNaCadeia
        // finds no row for this company, demand and version. Registration date and inserting user
        // are filled only for an identified demand receiving a version it did not have. A demand
        // without an id keeps whatever the caller sent.
        boolean revisaoNovaNaCadeia = idDemandaCdi == null
                || !demandaDAO.existeRevisaoNaCadeia(idEmpresa, idDemandaCdi, demanda.getId().getVersao());
        if (idDemandaCdi != null && revisaoNovaNaCadeia) {
            if (demanda.getDatHorCadastro() == null) {
                demanda.setDatHorCadastro(LocalDateTime.now());
            }
            if (demanda.getIdUsuarioIns() == null) {
                demanda.setIdUsuarioIns(usuarioDb.getId());
            }
        }

        Demanda demandaGravada = demandaDAO.saveWithCoord(demanda, usuarioDb.getId());

        // Em revisão nova, o registro gravado não carrega dados de última alteração.
        if (revisaoNovaNaCadeia) {
            demandaGravada.setDatHorAlteracao(null);
            demandaGravada.setIdUsuarioUpd(null);
        }

        // E-mail de nova demanda: omitido na carga histórica.
        if (!opc.isCargaHistorica()) {
            this.generateMailExterno(demanda, null, null, true);
            if (demanda.getIdAreaEmpresa() != null) {
                this.generateMailInterno(demanda, usuarioDb.getId(), String.format("Nova Demanda - %s", demanda.getTitulo()), null);
            }
        }

        // Registra evento de auditoria.
        String remoteAddress = "";
        segurancaService.registraAuditoria(idEmpresa,
                "Importar Faixa domínio - " + demanda.getId().getIdDemanda(),
                usuarioDb.getId(),
                TipoEventoAuditoria.DEMANDA_INCLUIR.getCode(),
                remoteAddress);

        // Cria uma entrada de log.
        this.createLog(idEmpresa,
                demanda.getId().getIdDemanda(),
                "Criação de demanda por importação",
                null,
                usuarioDb.getId());

        // The caller gets the saved entity plus any collected warnings. No files are stored here;
        // they go through importarAnexoFaixaDominio.
        resultado.setDemanda(demandaGravada);
        return resultado;
    }

    @Override
    public void limparContextoPersistencia() {
        demandaDAO.limparContexto();
    }

    @Override
    public boolean existeFaixaDominioPorProtocolo(Integer idEmpresa, String nroProtocolo, Integer versao) {
        return demandaDAO.existeFaixaDominioPorProtocolo(idEmpresa, nroProtocolo, versao);
    }

    @Override
    public java.util.List<Integer> findIdsFaixaDominioPorProtocolo(Integer idEmpresa, String nroProtocolo) {
        return demandaDAO.findIdsFaixaDominioPorProtocolo(idEmpresa, nroProtocolo);
    }

    @Override
    public boolean existeRevisaoNaCadeia(Integer idEmpresa, Integer idDemanda, Integer versao) {
        return demandaDAO.existeRevisaoNaCadeia(idEmpresa, idDemanda, versao);
    }

    @Override
    public boolean revisaoNasceuDeImportacao(Integer idEmpresa, Integer idDemanda, Integer versao) {
        return demandaDAO.revisaoNasceuDeImportacao(idEmpresa, idDemanda, versao);
    }

    /**
     * Points the current version at the highest stored version and returns that number. Returns
     * null when either id is null or no version exists. Example: versions 0, 1 and 3 stored make 3
     * current.
     */
    @Override
    @Transactional
    public Integer equalizarVersaoAtualFaixaDominio(Integer idEmpresa, Integer idDemanda) {
        if (idEmpresa == null || idDemanda == null) {
            return null;
        }
        Integer maxVersao = demandaDAO.getMaxVersao(idEmpresa, idDemanda);
        if (maxVersao == null) {
            return null;
        }
        demandaDAO.updateVersaoAtual(idEmpresa, idDemanda, null, maxVersao);
        return maxVersao;
    }

    /**
     * Maps raw DAO rows to value objects. Each row must hold four Integer columns followed by a
     * LocalDateTime, in the constructor's order, or the casts throw ClassCastException.
     */
    @Override
    public java.util.List<RevisaoFaixaDominioVO> findRevisoesFaixaDominio(Integer idEmpresa, String nroProtocolo, Integer versao) {
        List<RevisaoFaixaDominioVO> resultado = new ArrayList<>();
        List<Object[]> linhas = demandaDAO.findRevisoesFaixaDominio(idEmpresa, nroProtocolo, versao);
        for (Object[] linha : linhas) {
            resultado.add(new RevisaoFaixaDominioVO((Integer) linha[0], (Integer) linha[1], (Integer) linha[2], (Integer) linha[3], (LocalDateTime) linha[4]));
        }
        return resultado;
    }

    /**
     * Returns false without querying when any key, the file name or the size is missing.
     */
    @Override
    public boolean existeAnexoNaRevisao(Integer idEmpresa, Integer idDemanda, Integer versao, String nomeArquivo, Long tamanho) {
        if (idEmpresa == null || idDemanda == null || versao == null || nomeArquivo == null || tamanho == null) {
            return false;
        }
        return demandaHistoricoDAO.existeAnexoNaRevisao(idEmpresa, idDemanda, versao, nomeArquivo, tamanho);
    }

    /**
     * Missing keys yield an empty, modifiable list instead of a DAO call.
     */
    @Override
    public java.util.List<Integer> findSeqTiposArquivoNaRevisao(Integer idEmpresa, Integer idDemanda, Integer versao) {
        if (idEmpresa == null || idDemanda == null || versao == null) {
            return new ArrayList<>();
        }
        return demandaHistoricoDAO.findSeqTiposArquivoNaRevisao(idEmpresa, idDemanda, versao);
    }

    /**
     * Stores one file of a load as an FX history entry on an existing revision; the demand itself
     * is not loaded or checked. The sequence comes from getNextSeq for the demand, the date
     * defaults to now, origin defaults to DEMANDA and access is always INTERNO. The stream goes to
     * gedService.createAnexo, and the resulting anexo id is set on the entry before it is saved.
     */
    @Override
    @Transactional
    public DemandaHistorico importarAnexoFaixaDominio(AnexoCargaFaixaDominioVO dados, InputStream conteudo) throws BusinessException {
        if (dados == null || dados.getIdEmpresa() == null || dados.getIdDemanda() == null || dados.getVersao() == null) {
            throw new BusinessException("Revisão do anexo não informada.");
        }
        if (dados.getNomeArquivo() == null || dados.getNomeArquivo().isBlank() || conteudo == null) {
            throw new BusinessException("Arquivo do anexo não informado.");
        }
        if (dados.getIdUsuario() == null) {
            throw new BusinessException("Usuário da carga não informado.");
        }

        // Histórico do tipo FX na revisão informada.
        DemandaHistorico novo = new DemandaHistorico();
        novo.getId().setIdEmpresa(dados.getIdEmpresa());
        novo.getId().setIdDemanda(dados.getIdDemanda());
        novo.getId().setVersao(dados.getVersao());
        novo.getId().setSequencia(demandaHistoricoDAO.getNextSeq(dados.getIdEmpresa(), dados.getIdDemanda()));

        novo.setDatHorHistorico(dados.getDatHorHistorico() != null ? dados.getDatHorHistorico() : LocalDateTime.now());
        novo.setDescricao(dados.getDescricao());
        novo.setDescricaoHtml(dados.getDescricaoHtml());
        novo.setOrigem(dados.getOrigem() != null ? dados.getOrigem() : TipoOrigemHistorico.DEMANDA.getCode());
        novo.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
        novo.setIdUsuarioHistorico(dados.getIdUsuario());
        novo.setTipoAnexo("FX");
        novo.setIdTipoDemanda(dados.getIdTipoDemanda());
        novo.setSeqTipoArquivo(dados.getSeqTipoArquivo());

        // Grava o anexo no GED.
        long tamanho = dados.getTamanho() != null ? dados.getTamanho().longValue() : 0L;
        // A missing size reaches createAnexo as 0. The folder argument is the same
        // backslash-separated history path that the other history uploads use.
        Anexo anexo = gedService.createAnexo(dados.getIdEmpresa(),
                TipoModulo.DEMANDAS.getSigla(),
                "Histórico",
                null,
                "Demandas\\Históricos",
                dados.getIdAreaEmpresa(),
                dados.getNomeArquivo(),
                dados.getContentType(),
                Long.valueOf(tamanho),
                conteudo,
                dados.getIdUsuario(),
                LocalDateTime.now());

        novo.setIdAnexo(anexo.getId().getIdAnexo());
        novo.setAnexo(anexo);

        return demandaHistoricoDAO.save(novo, dados.getIdUsuario());
    }

    @Override
    public Integer getLastVersao(Integer idEmpresa, Integer idDemanda) {
       return demandaDAO.getLastVersao(idEmpresa, idDemanda);
    }

    /**
     * Deletes a demand with every revision and its dependent data, in this order: history entries
     * and their files, responsibles, logs, receipt attachments and their files, correspondence
     * links per version, relations in the correspondence module, then the demand rows, and finally
     * an audit entry. Throws when no revision exists. A DataAccessException during the cascade
     * becomes a BusinessException with the same message.
     */
    @Override
    @Transactional
    public Boolean deleteDemanda(Integer idDemanda, Integer idEmpresa, Integer idUsuario, String externalIp) throws BusinessException {

        // Verifica se a demanda a ser excluída foi informada.
        List<Demanda> demandaList = demandaDAO.findByDemanda(idDemanda, idEmpresa);
        if (demandaList == null || demandaList.isEmpty()) {
            throw new BusinessException("Demanda para exclusão não foi informada.");
        }

        try {
            // Exclui itens nos demais módulos para a demanda (em cascata).
            List<DemandaHistorico> historicoList = demandaHistoricoDAO.findAll(idDemanda, idEmpresa, TipoAcessoHistorico.INTERNO);
            // History is loaded with the INTERNO access filter, and that single list drives both
            // delete loops and the file removal.
            if (historicoList != null) {
                for (DemandaHistorico historico : historicoList) {
                    // Remove primeiro os registros de histórico que têm histórico de origem.
                    if (historico.getSeqHistoricoOrigem() == null) {
                        continue;
                    }
                    demandaHistoricoDAO.delete(historico);
                }
                // Remove os demais registros de histórico.
                for (DemandaHistorico historico : historicoList) {
                    this.demandaHistoricoDAO.delete(historico);
                }
                // Exclui anexos relacionados à demanda.
                for (DemandaHistorico historico : historicoList) {
                    // Files are removed only after their history rows are gone, and only when
                    // getAnexoById still finds them.
                    Anexo anexo = null;
                    if (historico.getIdAnexo() != null) {
                        anexo = this.gedService.getAnexoById(idEmpresa, historico.getIdAnexo());
                    }
                    if (anexo != null) {
                        this.gedService.removeAnexo(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
                    }
                }
            }

            // Use the last version available.
            Demanda demanda = demandaList.get(demandaList.size() - 1);

            demandaResponsavelDAO.deleteByDemanda(idEmpresa, idDemanda);
            demandaLogDAO.deleteByDemanda(idEmpresa, idDemanda);
            // Exclui os anexos (comprovantes) da demanda, com seus arquivos no GED.
            for (DemandaAnexo anexoDemanda : demandaAnexoDAO.findByDemanda(idEmpresa, idDemanda)) {
                demandaAnexoDAO.delete(anexoDemanda);
                gedService.removeAnexo(idEmpresa, anexoDemanda.getIdAnexo());
            }
            // Correspondence links are stored per version, so each revision's links are looked up
            // and deleted separately.
            for (Demanda versao : demandaList) {
                demandaRelacaoCorrespondenciaDAO.deleteAll(demandaRelacaoCorrespondenciaDAO.findByDemanda(idEmpresa, idDemanda, versao.getId().getVersao()));
            }

            // Exclui relacionamentos da demanda no módulo de correspondências.
            List<CorrespondenciaRelacao> listRelacao = correspondenciaRelacaoDAO.findRelacoesByDemanda(idEmpresa, null, idDemanda, null);
            // Relations from the correspondence module are found by demand only (null
            // correspondence and type), covering every correspondence linked to it.
            if (listRelacao != null) {
                for (CorrespondenciaRelacao relacao : listRelacao) {
                    correspondenciaRelacaoDAO.delete(relacao);
                }
            }

            // Exclui a demanda.
            demandaDAO.deleteAll(demandaList);

            // Registra evento de auditoria.
            segurancaService.registraAuditoria(idEmpresa,
                    "Remover Demanda '" + demanda.getTitulo() + "', " + "protocolo=" + demanda.getNroProtocolo(),
                    idUsuario,
                    TipoEventoAuditoria.DEMANDA_REMOVER.getCode(),
                    externalIp);

            return true;

        } catch (DataAccessException excep) {
            throw new BusinessException(excep.getMessage());
        }
    }

    /**
     * Closes a demand with an EXECUTADA or ENCERRADA status. Both the target status and the
     * demand's current status are checked, so closing twice fails. Status, justification, closing
     * time and user are stored. An external mail and, when an area exists, an internal mail are
     * sent, and a log entry is written. For faixa-de-domínio demands marcarPendenteBaixa is
     * called, and a failure there is only logged.
     */
    @Override
    @Transactional
    public Boolean encerrarDemanda(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idStatus, String justificativa, Integer idUsuario) throws BusinessException {

        // Valida os parâmetros informados.
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idDemanda == null) {
            throw new BusinessException("Identificador da demanda não informado.");
        }
        if (idStatus == null) {
            throw new BusinessException("Status do encerramento não informado.");
        }

        // Verifica se o status a ser informado é válido.
        DemandaStatus status = getStatusById(idStatus);
        if (status == null) {
            throw new BusinessException("Status informado não foi encontrado.");
        }
        if (!status.getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode()) && !status.getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode())) {
            throw new BusinessException("Status do encerramento inválido.");
        }

        // Verifica se a demanda já se encontra encerrada.
        Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);
        if (demanda.getStatusInfo().getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode()) || demanda.getStatusInfo().getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode())) {
            throw new BusinessException("Demanda já se encontra encerrada.");
        }

        demanda.setStatus(idStatus);
        demanda.setJustificativa(justificativa);
        demanda.setDatHorEncerramento(LocalDateTime.now());
        demanda.setIdUsuarioEncerrar(idUsuario);
        // A null versao in the lookup above means the latest revision is the one closed and saved
        // here.
        demandaDAO.save(demanda, idUsuario);
        this.generateMailExterno(demanda, "Demanda encerrada", null, true);
        if (demanda.getIdAreaEmpresa() != null) {
            this.generateMailInterno(demanda, idUsuario, String.format("Demanda encerrada - %s", demanda.getTitulo()), null);
        }

        // Cria uma entrada de log.
        this.createLog(idEmpresa,
                idDemanda,
                "Demanda encerrada",
                "Status: " + status.getDescricao() + ". Justificativa: " + justificativa,
                idUsuario);

        // Ao encerrar uma demanda de faixa de domínio, marca os apontamentos Kartado como pendentes de baixa.
        boolean encerrada = (status.getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode())
                || status.getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode()));
        // The status was already restricted to those two codes above, so encerrada holds whenever
        // this line runs and the group decides the branch.
        if (demanda.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode()) && encerrada) {
            try {
                kartadoService.marcarPendenteBaixa(idEmpresa, TipoOrigemKartado.DEMANDA_FXD, idDemanda);
            } catch (Exception exc) {
                logger.error("Falha ao marcar apontamentos Kartado pendentes de baixa (demanda={})", idDemanda, exc);
            }
        }
        return true;
    }

    /**
     * Reopens a closed demand. The idStatus argument is only validated: the status applied is the
     * company's first status whose code is ANDAMENTO, and the given id stays only when no such
     * status exists. With neither, the method throws. Closing date and user are cleared and a log
     * entry is written. For faixa-de-domínio demands marcarPendenteReabertura is called, and a
     * failure there is only logged.
     */
    @Override
    @Transactional
    public Boolean reabrirDemanda(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idStatus, Integer idUsuario) throws BusinessException {

        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idDemanda == null) {
            throw new BusinessException("Identificador da demanda não informado.");
        }

        if (idStatus != null) {
            DemandaStatus statusInfo = getStatusById(idStatus);
            if (statusInfo == null) {
                throw new BusinessException("Status informado não foi encontrado.");
            }
        }

        Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);

        if (!demanda.getStatusInfo().getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode()) && !demanda.getStatusInfo().getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode())) {
            throw new BusinessException("Demanda não se encontra encerrada para a reabertura.");
        }

        // findStatus with a null search lists all statuses of the company, and the first ANDAMENTO
        // one in DAO order wins. Example: [Pendente, Em andamento A, Em andamento B] picks A.
        List<DemandaStatus> statusData = findStatus(demanda.getId().getIdEmpresa(), null);
        if (statusData != null) {
            for (DemandaStatus statusItem : statusData) {
                if (statusItem.getStatus().equals(TipoStatusDemanda.ANDAMENTO.getCode())) {
                    idStatus = statusItem.getId();
                    break;
                }
            }
        }

        if (idStatus != null) {

            demanda.setStatus(idStatus);
            demanda.setDatHorEncerramento(null);
            demanda.setIdUsuarioEncerrar(null);

            // Closing date and user are set to null before the save, so a later encerrarDemanda
            // records fresh values.
            demandaDAO.save(demanda, idUsuario);

            createLog(idEmpresa, idDemanda, "Demanda reaberta", "Status: " + getStatusDesc(idStatus), idUsuario);

            if (demanda.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode())) {
                try {
                    kartadoService.marcarPendenteReabertura(idEmpresa, TipoOrigemKartado.DEMANDA_FXD, idDemanda);
                } catch (Exception exc) {
                    logger.error("Falha ao marcar apontamentos Kartado pendentes de reabertura (demanda={})", idDemanda, exc);
                }
            }

            return true;
        }

        throw new BusinessException("Não há status em andamento disponíveis para reabrir a demanda.");
    }

    @Override
    public List<DemandaArea> findAreas(Integer idEmpresa, String search) {
        return demandaAreaDAO.findAll(idEmpresa, search);
    }

    @Override
    public DemandaArea getAreaById(Integer idArea) {
        if (idArea == null || idArea.equals(0)) {
            throw new BusinessException("Identificador da área não informado.");
        }
        return demandaAreaDAO.getById(idArea);
    }

    @Override
    @Transactional
    public DemandaArea saveArea(DemandaArea area, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (area == null) {
            throw new BusinessException("Área não informada.");
        }

        area = demandaAreaDAO.save(area, idUsuario);

        return area;
    }

    /**
     * A DataAccessException from the delete, e.g. a constraint violation, comes back as
     * BusinessException carrying the database message.
     */
    @Override
    @Transactional
    public void deleteArea(Integer idArea) throws BusinessException {

        DemandaArea area = demandaAreaDAO.getById(idArea);

        if (area == null) {
            throw new BusinessException("Demanda para exclusão não informada.");
        }

        try {
            demandaAreaDAO.delete(area);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<DemandaTipoSolicitante> findTiposSolicitante(Integer idEmpresa, Integer idArea, String search) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        return demandaTipoSolicitanteDAO.findAll(idEmpresa, idArea, search);
    }

    @Override
    public DemandaTipoSolicitante getTipoSolicitanteById(Integer idTipoSolicitante) {
        if (idTipoSolicitante == null || idTipoSolicitante.equals(0)) {
            throw new BusinessException("Identificador do tipo de solicitante não informado.");
        }
        return demandaTipoSolicitanteDAO.getById(idTipoSolicitante);
    }

    /**
     * Saves a requester-type row per company and area. The code is trimmed and upper-cased, only
     * PJ, PF, OPB and AGR are accepted, and the OPB responsible area is cleared for any other
     * code. Example: " opb " is stored as "OPB" and keeps its idAreaResponsavelOpb, while "pf"
     * becomes "PF" with that area set to null.
     */
    @Override
    @Transactional
    public DemandaTipoSolicitante saveTipoSolicitante(DemandaTipoSolicitante tipoSolicitante, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (tipoSolicitante == null) {
            throw new BusinessException("Tipo de solicitante não informado.");
        }

        if (tipoSolicitante.getIdEmpresa() == null) {
            throw new BusinessException("Empresa não informada.");
        }

        if (tipoSolicitante.getIdArea() == null) {
            throw new BusinessException("Área não informada.");
        }

        if (tipoSolicitante.getTipoSolicitante() == null || tipoSolicitante.getTipoSolicitante().isBlank()) {
            throw new BusinessException("Tipo de solicitante não informado.");
        }

        String tipoUpper = tipoSolicitante.getTipoSolicitante().trim().toUpperCase();
        if (!TIPOS_SOLICITANTE_VALIDOS.contains(tipoUpper)) {
            throw new BusinessException("Tipo de solicitante inválido. Utilize PJ, PF, OPB ou AGR.");
        }
        tipoSolicitante.setTipoSolicitante(tipoUpper);

        if (!"OPB".equals(tipoUpper)) {
            tipoSolicitante.setIdAreaResponsavelOpb(null);
        }

        DemandaTipoSolicitante existente = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(tipoSolicitante.getIdEmpresa(), tipoSolicitante.getIdArea(),
                tipoSolicitante.getTipoSolicitante());

        // For a new row (null id) any existing match is a duplicate; for an edit, only a match
        // with a different id is.
        if (existente != null && (tipoSolicitante.getId() == null || !existente.getId().equals(tipoSolicitante.getId()))) {
            throw new BusinessException("Já existe este tipo de solicitante para a área selecionada.");
        }

        return demandaTipoSolicitanteDAO.save(tipoSolicitante, idUsuario);
    }

    @Override
    @Transactional
    public void deleteTipoSolicitante(Integer idTipoSolicitante) throws BusinessException {
        DemandaTipoSolicitante tipo = demandaTipoSolicitanteDAO.getById(idTipoSolicitante);
        if (tipo == null) {
            throw new BusinessException("Tipo de solicitante para exclusão não encontrado.");
        }

        try {
            demandaTipoSolicitanteDAO.delete(tipo);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    /**
     * Returns history with each answer placed right after the entry it answers. Entries without
     * seqHistoricoOrigem seed the result in DAO order. An answer whose origin sequence matches an
     * entry already in the result is linked to it (seqHistoricoResposta and historicoResposta),
     * inserted after it and removed from the DAO list, which is therefore modified in place.
     * Answers whose origin never reaches the result are left out. Example: A(1), B(2), R(3
     * answering 1) becomes A, R, B.
     */
    @Override
    public List<DemandaHistorico> findHistoricos(Integer idDemanda, Integer idEmpresa, TipoAcessoHistorico acessoHistorico) {
        List<DemandaHistorico> histDB = demandaHistoricoDAO.findAll(idDemanda, idEmpresa, acessoHistorico);
        List<DemandaHistorico> tmpList = Collections.synchronizedList(new ArrayList<DemandaHistorico>());
        for (DemandaHistorico hist : histDB) {
            if (hist.getSeqHistoricoOrigem() == null) {
                tmpList.add(hist);
            }
        }
        synchronized (tmpList) {
            for (int jdx = 0; jdx < histDB.size(); jdx++) {
                DemandaHistorico hist = histDB.get(jdx);
                int idx = 0;
                while (idx < tmpList.size()) {
                    DemandaHistorico histOrig = tmpList.get(idx);
                    if (hist.getSeqHistoricoOrigem() != null && hist.getSeqHistoricoOrigem().equals(histOrig.getId().getSequencia())) {
                        histOrig.setSeqHistoricoResposta(hist.getId().getSequencia());
                        histOrig.setHistoricoResposta(hist);
                        tmpList.add(idx + 1, hist);
                        histDB.remove(hist);
                        // Setting jdx to -1 lets the for-loop increment restart the scan at index
                        // 0, because the source list just shrank. This also places answers to
                        // answers once their origin is in the result.
                        jdx = -1;
                        break;
                    }
                    idx++;
                }
            }
        }

        return tmpList;
    }

    /**
     * A null version falls back to the latest version and then to 0 when the demand has none, so
     * the history lookup always gets a number.
     */
    @Override
    public DemandaHistorico getHistoricoById(Integer idDemanda, Integer idEmpresa, Integer seqHistorico, Integer versao) {
        if (idDemanda == null || idDemanda.equals(0)) {
            throw new BusinessException("Identificador da demanda não informado.");
        }
        if (idEmpresa == null || idEmpresa.equals(0)) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (seqHistorico == null || seqHistorico.equals(0)) {
            throw new BusinessException("Identificador da sequência não informado.");
        }

        if (versao == null) {
            versao = demandaDAO.getLastVersao(idEmpresa, idDemanda);
            logger.debug("Versão não informada, usando versão mais recente: {}", versao);
        }

        if (versao == null) {
            versao = 0;
        }

        return demandaHistoricoDAO.getById(idDemanda, idEmpresa, seqHistorico, versao);
    }

    /**
     * Inserts or updates a history entry: a null sequence means new and takes the demand's next
     * history sequence, and a null version takes the latest. The audit entry uses the entry's
     * idUsuarioIns while the log uses idUsuario, and the log text tells an insert from an update.
     */
    @Override
    @Transactional
    public void saveHistorico(DemandaHistorico historico, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (historico == null) {
            throw new BusinessException("Demanda não informada.");
        }

        boolean isNovo = historico.getId().getSequencia() == null;

        if (isNovo) {
            historico.getId().setSequencia(demandaHistoricoDAO.getNextSeq(historico.getId().getIdEmpresa(), historico.getId().getIdDemanda()));
        }

        if (historico.getId().getVersao() == null) {
            // Obter a versão mais recente da demanda
            Integer versaoAtual = demandaDAO.getLastVersao(historico.getId().getIdEmpresa(), historico.getId().getIdDemanda());
            historico.getId().setVersao(versaoAtual);
        }

        demandaHistoricoDAO.save(historico, idUsuario);

        String ip = "";
        segurancaService.registraAuditoria(historico.getId().getIdEmpresa(), "Incluir Histórico Demanda - " + historico.getId().getIdDemanda(), historico.getIdUsuarioIns(), TipoEventoAuditoria.DEMANDA_HISTORICO_INCLUIR.getCode(), ip);
        String logMsg = isNovo ? "Histórico adicionado" : "Histórico alterado";
        createLog(historico.getId().getIdEmpresa(), historico.getId().getIdDemanda(), logMsg, null, idUsuario);
    }

    /**
     * Deletes one history entry by its full key. Its stored file is left in place. The log is
     * attributed to the entry's own user, since no acting user is passed in.
     */
    @Override
    @Transactional
    public void deleteHistorico(Integer idDemanda, Integer idEmpresa, Integer seqHistorico, Integer versao) throws BusinessException {

        DemandaHistorico historico = demandaHistoricoDAO.getById(idDemanda, idEmpresa, seqHistorico, versao);

        if (historico == null) {
            throw new BusinessException("Demanda para exclusão não informada.");
        }

        try {
            demandaHistoricoDAO.delete(historico);
            String ip = "";
            segurancaService.registraAuditoria(historico.getId().getIdEmpresa(), "Excluir Histórico Demanda - " + historico.getId().getIdDemanda(), historico.getIdUsuarioIns(), TipoEventoAuditoria.DEMANDA_HISTORICO_REMOVER.getCode(), ip);
            createLog(historico.getId().getIdEmpresa(), historico.getId().getIdDemanda(), "Histórico excluído", null, historico.getIdUsuarioHistorico());
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<Demanda> findAllDemandasByCidade(Integer idCidade) {
        return demandaDAO.findAllDemandasByCidade(idCidade);
    }

    @Override
    public List<DemandaStatus> findStatus(Integer idEmpresa, String search) {
        return demandaStatusDAO.findAll(idEmpresa, search);
    }

    @Override
    public DemandaStatus getStatusById(Integer idStatus) {
        if (idStatus == null || idStatus.equals(0)) {
            throw new BusinessException("Status não informado.");
        }
        return demandaStatusDAO.getById(idStatus);
    }

    @Override
    @Transactional
    public DemandaStatus saveStatus(DemandaStatus status, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (status == null) {
            throw new BusinessException("Status não informada.");
        }

        status = demandaStatusDAO.save(status, idUsuario);

        return status;
    }

    @Override
    @Transactional
    public void deleteStatus(Integer idStatus) throws BusinessException {

        DemandaStatus status = demandaStatusDAO.getById(idStatus);
        if (status == null) {
            throw new BusinessException("Status para exclusão não informada.");
        }

        try {
            demandaStatusDAO.delete(status);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<DemandaTipo> findTipos(Integer idEmpresa, Integer idObjetivo, String search) {
        return demandaTipoDAO.findAll(idEmpresa, idObjetivo, search);
    }

    /**
     * Loads a type and attaches its file rules, defaulting to an empty list so callers can iterate
     * without a null check. A null or zero id throws, and an unknown id returns null.
     */
    @Override
    public DemandaTipo getTipoById(Integer idTipo) {
        if (idTipo == null || idTipo.equals(0)) {
            throw new BusinessException("Tipo não informado.");
        }

        DemandaTipo tipo = demandaTipoDAO.getById(idTipo);

        if (tipo != null) {
            // Carregar arquivos do tipo
            List<DemandaTipoArquivo> arquivos = demandaTipoArquivoDAO.findAllByTipo(idTipo);
            if (arquivos == null) {
                arquivos = new ArrayList<>();
            }
            tipo.setArquivos(arquivos);
        }

        return tipo;
    }

    /**
     * Saves a type and synchronises its file rules. Rules of the type whose sequence is missing
     * from the incoming list are removed, then each incoming rule is validated, completed and
     * saved in one batch. The incoming list is captured before the type save and used afterwards,
     * independent of what the returned instance holds.
     */
    @Override
    @Transactional
    public DemandaTipo saveTipo(DemandaTipo tipo, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (tipo == null) {
            throw new BusinessException("Tipo não informada.");
        }

        // Salvar tipo
        List<DemandaTipoArquivo> arquivos = tipo.getArquivos();
        tipo = demandaTipoDAO.save(tipo, idUsuario);

        // Obter sequências dos arquivos que serão mantidos
        List<Integer> sequenciasToKeep = new ArrayList<>();
        // Only rules that already carry a sequence are kept by the delete call below. With an
        // empty or null list, the keep-list passed to it is empty.
        if (arquivos != null && !arquivos.isEmpty()) {
            for (DemandaTipoArquivo arq : arquivos) {
                if (arq.getId().getSequencia() != null) {
                    sequenciasToKeep.add(arq.getId().getSequencia());
                }
            }
        }

        // Excluir arquivos que não estão mais na lista
        demandaTipoArquivoDAO.deleteByTipoAndSequencias(tipo.getId(), sequenciasToKeep);

        // Salvar lista de arquivos
        if (arquivos != null && !arquivos.isEmpty()) {
            // New sequences and orders continue after the highest values in the incoming list.
            // Example: rules with sequences 1 and 4 plus two new ones get 5 and 6, and orders 2
            // and null become 2 and 3. Name and file type are validated over the whole list before
            // any rule is changed.
            int maxSeq = 0;
            int maxOrdem = 0;
            // Encontrar maior valor para calcular próximos
            for (DemandaTipoArquivo arq : arquivos) {
                if (arq.getId().getSequencia() != null && arq.getId().getSequencia() > maxSeq) {
                    maxSeq = arq.getId().getSequencia();
                }
                if (arq.getOrdem() != null && arq.getOrdem() > maxOrdem) {
                    maxOrdem = arq.getOrdem();
                }
                if (arq.getNomeArquivo() == null || arq.getNomeArquivo().isEmpty()) {
                    throw new BusinessException("Nome/Descrição do Arquivo não foi informado.");
                }
                if (arq.getTipoArquivo() == null) {
                    throw new BusinessException("Tipo do Arquivo não foi informado.");
                }
            }

            // Salvar arquivos
            for (DemandaTipoArquivo arq : arquivos) {
                if (arq.getId().getIdTipo() == null) {
                    arq.getId().setIdTipo(tipo.getId());
                }
                if (arq.getId().getSequencia() == null) {
                    // Incrementar maxSeq quando atribuir nova sequência
                    arq.getId().setSequencia(++maxSeq);
                }
                if (arq.getOrdem() == null) {
                    // Incrementar maxOrdem quando atribuir nova ordem
                    arq.setOrdem(++maxOrdem);
                }
                if (arq.getDatHorCadastro() == null) {
                    arq.setDatHorCadastro(LocalDateTime.now());
                }
                if (arq.getIdUsuarioIns() == null) {
                    arq.setIdUsuarioIns(idUsuario);
                }
                if (arq.getObrigatorio() == null) {
                    arq.setObrigatorio(0);
                }
            }

            demandaTipoArquivoDAO.saveAll(arquivos);
        }

        return tipo;
    }

    /**
     * Saves the type row only and leaves its file rules untouched, unlike saveTipo.
     */
    @Override
    @Transactional
    public DemandaTipo saveTipoAnexo(DemandaTipo tipo, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (tipo == null) {
            throw new BusinessException("Tipo não informada.");
        }

        tipo = demandaTipoDAO.save(tipo, idUsuario);

        return tipo;
    }

    /**
     * File rules are deleted before the type itself. A DataAccessException from either delete
     * becomes BusinessException.
     */
    @Override
    @Transactional
    public void deleteTipo(Integer idTipo) throws BusinessException {

        DemandaTipo tipo = demandaTipoDAO.getById(idTipo);
        if (tipo == null) {
            throw new BusinessException("Tipo para exclusão não foi encontrado.");
        }

        try {
            // Excluir arquivos do tipo
            demandaTipoArquivoDAO.deleteByTipo(tipo.getId());

            // Excluir tipo
            demandaTipoDAO.delete(tipo);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }

    }

    /**
     * Variant for an already-read upload. The company id comes from the history key, not from the
     * string argument. The demand is loaded at the entry's version, and its area becomes the owner
     * area of the stored file. The entry is saved with the DAO's one-argument save, without a
     * user.
     */
    @Override
    @Transactional
    public DemandaHistorico saveAnexoHistorico(String siglaEmpresa, DemandaHistorico historico, String protocolo, Integer idUsuario, UploadedFileInfo file)
            throws BusinessException {

        if (historico == null) {
            throw new BusinessException("Estrutura do histórico não informada corretamente.");
        }

        if (file == null) {
            throw new BusinessException("Arquivo Upload não informado corretamente.");
        }

        Integer idEmpresa = historico.getId().getIdEmpresa();
        if (historico.getId().getSequencia() == null) {
            historico.getId().setSequencia(demandaHistoricoDAO.getNextSeq(idEmpresa, historico.getId().getIdDemanda()));
        }

        // The entry's own version selects the revision; a null version means the latest.
        Demanda demanda = getDemandaById(historico.getId().getIdDemanda(), idEmpresa, historico.getId().getVersao());
        Integer idAnexoPai = null;
        Integer tipoVersao = null;
        Anexo anexoBase = gedService.createAnexo(idEmpresa, TipoModulo.DEMANDAS.getSigla(), "Histórico", null, null, "Demandas\\Históricos", demanda.getIdAreaEmpresa(), file,
                idUsuario, LocalDateTime.now(), idAnexoPai, tipoVersao);
        historico.setIdAnexo(anexoBase.getId().getIdAnexo());
        historico.setAnexo(anexoBase);

        historico = demandaHistoricoDAO.save(historico);

        return historico;
    }

	
	
	/**
	 * Stores an uploaded file for a history entry and saves the entry. A sequence is assigned when
	 * missing. The latest revision supplies the area the document is filed under. The created
	 * anexo's id and object are set on the entry before it is saved with the acting user.
	 */
	@Override
	@Transactional
	public DemandaHistorico saveAnexoHistorico(Integer idEmpresa, DemandaHistorico historico, String protocolo, Integer idUsuario, MultipartFile file) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (historico == null) {
			throw new BusinessException("Estrutura do histórico não informada corretamente.");
		}
		if (file == null) {
			throw new BusinessException("Arquivo Upload não informado corretamente.");
		}
		if (historico.getId().getSequencia() == null) {
			historico.getId().setSequencia(this.demandaHistoricoDAO.getNextSeq(idEmpresa, historico.getId().getIdDemanda()));
		}

		// A null version here means the area is always read from the latest revision, whatever
		// version the entry carries.
		Demanda demanda = this.getDemandaById(historico.getId().getIdDemanda(), idEmpresa, null);
		if (demanda == null) {
			throw new BusinessException("Demanda não foi encontrada.");
		}
		Anexo anexoBase = gedService.createAnexo(idEmpresa, TipoModulo.DEMANDAS.getSigla(), "Histórico", null, "Demandas\\Históricos", demanda.getIdAreaEmpresa(), file, idUsuario, LocalDateTime.now());
		historico.setIdAnexo(anexoBase.getId().getIdAnexo());
		historico.setAnexo(anexoBase);
		
		historico = this.demandaHistoricoDAO.save(historico, idUsuario);
		return historico;
	}

	
	/**
	 * Updates one revision of a demand in place. After validation the stored row is loaded to
	 * capture old values, the midpoint km is checked against the city's span on the trecho, and
	 * missing coordinates are looked up. A bean diff decides whether an internal mail is sent and
	 * the current version refreshed. One log entry per changed field is written before the save,
	 * and a logging failure is caught so it never blocks the save. The prioritisation indexes are
	 * recomputed afterwards.
	 */
	@Override
	@Transactional
	public Demanda updateDemanda(Demanda demanda, Integer idUsuario) throws BusinessException {
		if (demanda == null) {
			throw new BusinessException("Dados da demanda não informados.");
		}
		if (!validateDemanda(demanda)) {
			return null;
		}
		
		if ((demanda.getNroProtocolo() == null) || (demanda.getNroProtocolo().isEmpty())) {
			throw new BusinessException("Número do protocolo não informado.");
		}

		if (demanda.getIdObjetivo() == null) {
			throw new BusinessException("Objetivo não foi informado.");
		}
		
		Demanda demandaDB = null;
		// The stored row at the same version is the baseline. Its old values are copied into
		// locals right away, so the related-entity loads and setters that follow do not affect the
		// comparisons.
		demandaDB = this.demandaDAO.getById(demanda.getId().getIdDemanda(), demanda.getId().getIdEmpresa(), demanda.getId().getVersao());
		if (demandaDB == null) {
			throw new BusinessException("Demanda para alteração não encontrada, impossível prosseguir.");
		}
		
		// Log para debug - valores da demanda carregada do banco
		logger.debug("Demanda carregada do banco - ID: {}, Cidade: {}, Rodovia: {}, Área: {}, Tipo: {}, KM Inicial: {}, KM Final: {}", 
			demandaDB.getId().getIdDemanda(), demandaDB.getIdCidade(), demandaDB.getIdRodovia(), 
			demandaDB.getIdAreaDemanda(), demandaDB.getIdTipo(), demandaDB.getKmInicial(), demandaDB.getKmFinal());
		
		// Preservar valores antigos para log de alterações
		Integer cidadeAntiga = demandaDB.getIdCidade();
		Integer rodoviaAntiga = demandaDB.getIdRodovia();
		Integer areaAntiga = demandaDB.getIdAreaDemanda();
		Integer tipoAntigo = demandaDB.getIdTipo();
		BigDecimal kmInicialAntigo = demandaDB.getKmInicial();
		BigDecimal kmFinalAntigo = demandaDB.getKmFinal();
		String faixaAntiga = demandaDB.getFaixa();
		Integer diasPrazoAntigo = demandaDB.getDiasPrazo();
		Integer tipoPrazoAntigo = demandaDB.getTipoPrazo();
		String observacoesAntigas = demandaDB.getObservacoes();
		Integer prazoDemandaAntigo = demandaDB.getPrazoDemanda();
		Integer statusAntigo = demandaDB.getStatus();
		Character sentidoAntigo = demandaDB.getSentido();
		String tituloAntigo = demandaDB.getTitulo();
		String termoAutorizativoAntigo = demandaDB.getNumeroTermoAutorizativo();
		Integer objetivoAntigo = demandaDB.getIdObjetivo();
		String localAntigo = demandaDB.getLocal();
		String nomenclaturaAlcaAntiga = demandaDB.getNomenclaturaAlca();
		BigDecimal latitudeInicialAntiga = demandaDB.getLatitudeInicial();
		BigDecimal latitudeFinalAntiga = demandaDB.getLatitudeFinal();
		BigDecimal longitudeInicialAntiga = demandaDB.getLongitudeInicial();
		BigDecimal longitudeFinalAntiga = demandaDB.getLongitudeFinal();
		Integer gravidadeAntiga = demandaDB.getGravidade();
		Integer urgenciaAntiga = demandaDB.getUrgencia();
		Integer tendenciaAntiga = demandaDB.getTendencia();
		Integer inovacaoAntiga = demandaDB.getInovacao();
		Integer isentoPagamentoAntigo = demandaDB.isentoPagamento();
		Integer demandanteAntigo = demandaDB.getIdUsuarioDemanda();
		String requerenteAntigo = demandaDB.getRequerente();
		
		// The midpoint is (kmInicial + kmFinal) / 2, rounded half-even to 3 decimals, so 10.5 and
		// 11.8 give 11.150; both kms must therefore be set. The demand passes when the midpoint
		// lies within a TrechoCidade span of its city, read upward or downward according to
		// isKmCrescente. A city missing from the trecho, or a midpoint outside every span of that
		// city, throws.
		BigDecimal kmAux = demanda.getKmInicial().add(demanda.getKmFinal()).divide((BigDecimal.ONE.add(BigDecimal.ONE)), 3, RoundingMode.HALF_EVEN);
		
		Boolean flgCid = false;
		TrechoCidade cidFound = null;
		List<TrechoCidade> cidades = this.cadastroService.findCidadesByTrecho(demanda.getIdTrecho());
		Integer idCidade = demanda.getIdCidade();
		for (TrechoCidade cid : cidades) {
			if (cid.getIdCidade().equals(idCidade)) {
				cidFound = cid;
				if (cid.isKmCrescente()) {				
					if ((kmAux.compareTo(cid.getKmInicial()) >= 0) && (kmAux.compareTo(cid.getKmFinal()) <= 0)) {
						flgCid = true;
						break;
					}
				} else {
					// For descending spans the start is the higher km, e.g. start 30 and end 20
					// accept a midpoint of 25.
					if ((kmAux.compareTo(cid.getKmInicial()) <= 0) && (kmAux.compareTo(cid.getKmFinal()) >= 0)) {
						flgCid = true;
						break;
					}
				}
			}
		}
		
		if (!flgCid) {
			if (cidFound != null) {
				throw new BusinessException(String.format("KM inicial/final da demanda não pertencem à cidade (KM %f ao KM %f).", cidFound.getKmInicial(), cidFound.getKmFinal()));
			} else {
				throw new BusinessException("KM inicial/final da demanda não pertencem à cidade, ou cidade inválida.");
			}
		}
		
		// Coordinates are looked up only when both parts of a point are missing: "I" for the start
		// point, "F" for the end point.
		if ((demanda.getLatitudeInicial() == null) && (demanda.getLongitudeInicial() == null)) 
			updateLatLng(demanda, demanda.getIdRodovia(), demanda.getIdTrecho(), "I");
		if ((demanda.getLatitudeFinal() == null) && (demanda.getLongitudeFinal() == null)) 
			updateLatLng(demanda, demanda.getIdRodovia(), demanda.getIdTrecho(), "F");
		
		Map<String, String> labels = new HashMap<String, String>();
		labels.put("idResponsavelArea", "Responsável Área");
		// The diff compares the edited demand with the stored row. A non-null result counts as
		// "something changed" and triggers the internal mail and the versaoAtual refresh below.
		String diffProps = BeanDiffUtils.generateBeanDiff(demanda, demandaDB, null, null);
		// A null version is stored as 0.
		Integer versao = demanda.getId().getVersao();
		if (versao == null) {
			versao = 0;
		}
		demanda.getId().setVersao(versao);
		
		// ##### ADICIONA LOG DE ALTERAÇÃO ANTES DE SALVAR - RECEBE VALOR ANTERIOR
		try {
			logger.debug("Iniciando verificação de logs de alteração para demanda ID: {}", demanda.getId().getIdDemanda());
			
			// Carregar entidades para garantir que as descrições estejam disponíveis
			if (demandaDB.getCidade() == null && demandaDB.getIdCidade() != null) {
				// Related entities are loaded only when absent, so the logs can show descriptions
				// instead of ids. A missing description prints "Não informada" or "Não informado".
				demandaDB.setCidade(this.cadastroService.getCidadeById(demandaDB.getIdCidade()));
			}
			if (demandaDB.getRodovia() == null && demandaDB.getIdRodovia() != null) {
				demandaDB.setRodovia(this.cadastroService.getRodoviaById(demandaDB.getIdRodovia()));
			}
			if (demandaDB.getArea() == null && demandaDB.getIdAreaDemanda() != null) {
				demandaDB.setArea(this.getAreaById(demandaDB.getIdAreaDemanda()));
			}
			if (demandaDB.getTipo() == null && demandaDB.getIdTipo() != null) {
				demandaDB.setTipo(this.getTipoById(demandaDB.getIdTipo()));
			}
			
			// Carregar entidades da demanda nova também
			if (demanda.getCidade() == null && demanda.getIdCidade() != null) {
				demanda.setCidade(this.cadastroService.getCidadeById(demanda.getIdCidade()));
			}
			if (demanda.getRodovia() == null && demanda.getIdRodovia() != null) {
				demanda.setRodovia(this.cadastroService.getRodoviaById(demanda.getIdRodovia()));
			}
			if (demanda.getArea() == null && demanda.getIdAreaDemanda() != null) {
				demanda.setArea(this.getAreaById(demanda.getIdAreaDemanda()));
			}
			if (demanda.getTipo() == null && demanda.getIdTipo() != null) {
				demanda.setTipo(this.getTipoById(demanda.getIdTipo()));
			}
			
			logger.debug("Demanda DB - Cidade: {}, Rodovia: {}, Área: {}, Tipo: {}, KM Inicial: {}, KM Final: {}", 
				demandaDB.getIdCidade(), demandaDB.getIdRodovia(), demandaDB.getIdAreaDemanda(), 
				demandaDB.getIdTipo(), demandaDB.getKmInicial(), demandaDB.getKmFinal());
			
			logger.debug("Demanda Nova - Cidade: {}, Rodovia: {}, Área: {}, Tipo: {}, KM Inicial: {}, KM Final: {}", 
				demanda.getIdCidade(), demanda.getIdRodovia(), demanda.getIdAreaDemanda(), 
				demanda.getIdTipo(), demanda.getKmInicial(), demanda.getKmFinal());
			
			// Verificar alterações e criar logs
			if (!Objects.equals(cidadeAntiga, demanda.getIdCidade())) {
				// Fields are compared with Objects.equals, so null to null counts as unchanged and
				// null to a value as a change.
				logger.debug("Cidade alterada - Antiga: {}, Nova: {}", cidadeAntiga, demanda.getIdCidade());
				String cidadeAntigaDesc = (demandaDB.getCidade() != null) ? demandaDB.getCidade().getDescricao() : "Não informada";
				String cidadeNova = (demanda.getCidade() != null) ? demanda.getCidade().getDescricao() : "Não informada";
				logger.info("Criando log de alteração de cidade: De {} Para {}", cidadeAntigaDesc, cidadeNova);
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Cidade alterada", "De: "+cidadeAntigaDesc+" Para: "+cidadeNova, idUsuario);
			}
			if (!Objects.equals(rodoviaAntiga, demanda.getIdRodovia())) {
				logger.debug("Rodovia alterada - Antiga: {}, Nova: {}", rodoviaAntiga, demanda.getIdRodovia());
				String rodoviaAntigaDesc = (demandaDB.getRodovia() != null) ? demandaDB.getRodovia().getDescricao() : "Não informada";
				String rodoviaNova = (demanda.getRodovia() != null) ? demanda.getRodovia().getDescricao() : "Não informada";
				logger.info("Criando log de alteração de rodovia: De {} Para {}", rodoviaAntigaDesc, rodoviaNova);
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Rodovia alterada", "De: "+rodoviaAntigaDesc+" Para: "+rodoviaNova, idUsuario);
			}
			if (!Objects.equals(areaAntiga, demanda.getIdAreaDemanda())) {
				logger.debug("Área alterada - Antiga: {}, Nova: {}", areaAntiga, demanda.getIdAreaDemanda());
				String areaAntigaDesc = (demandaDB.getArea() != null) ? demandaDB.getArea().getDescricao() : "Não informada";
				String areaNova = (demanda.getArea() != null) ? demanda.getArea().getDescricao() : "Não informada";
				logger.info("Criando log de alteração de área: De {} Para {}", areaAntigaDesc, areaNova);
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Área alterada", "De: "+areaAntigaDesc+" Para: "+areaNova, idUsuario);
			} else {
				logger.debug("Área não foi alterada - valor: {}", areaAntiga);
			}
			if (!Objects.equals(tipoAntigo, demanda.getIdTipo())) {
				logger.debug("Tipo alterado - Antigo: {}, Novo: {}", tipoAntigo, demanda.getIdTipo());
				String tipoAntigoDesc = (demandaDB.getTipo() != null) ? demandaDB.getTipo().getDescricao() : "Não informado";
				String tipoNovo = (demanda.getTipo() != null) ? demanda.getTipo().getDescricao() : "Não informado";
				logger.info("Criando log de alteração de tipo: De {} Para {}", tipoAntigoDesc, tipoNovo);
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Tipo alterado", "De: "+tipoAntigoDesc+" Para: "+tipoNovo, idUsuario);
			}
			if (!Objects.equals(kmInicialAntigo, demanda.getKmInicial())) {
				// BigDecimal.equals also compares scale, so 10.5 versus 10.50 counts as a change
				// and produces a log entry.
				logger.debug("KM inicial alterado - Antigo: {}, Novo: {}", kmInicialAntigo, demanda.getKmInicial());
				String kmInicialAntigoStr = (kmInicialAntigo != null) ? kmInicialAntigo.toString() : "Não informado";
				String kmInicialNovo = (demanda.getKmInicial() != null) ? demanda.getKmInicial().toString() : "Não informado";
				logger.info("Criando log de alteração de KM inicial: De {} Para {}", kmInicialAntigoStr, kmInicialNovo);
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "KM inicial alterado", "De: "+kmInicialAntigoStr+" Para: "+kmInicialNovo, idUsuario);
			}
			if (!Objects.equals(kmFinalAntigo, demanda.getKmFinal())) {
				logger.debug("KM final alterado - Antigo: {}, Novo: {}", kmFinalAntigo, demanda.getKmFinal());
				String kmFinalAntigoStr = (kmFinalAntigo != null) ? kmFinalAntigo.toString() : "Não informado";
				String kmFinalNovo = (demanda.getKmFinal() != null) ? demanda.getKmFinal().toString() : "Não informado";
				logger.info("Criando log de alteração de KM final: De {} Para {}", kmFinalAntigoStr, kmFinalNovo);
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "KM final alterado", "De: "+kmFinalAntigoStr+" Para: "+kmFinalNovo, idUsuario);
			}
			if (!Objects.equals(faixaAntiga, demanda.getFaixa())) {
				String faixaAntigaDesc = faixaAntiga;
				String faixaNovaDesc = demanda.getFaixa();
				// Faixa values such as "FAIXA_1" are shown through their TipoFaixa code. A value
				// that is not an enum constant makes valueOf throw IllegalArgumentException, which
				// is caught so the raw text is logged.
				try {
					if (faixaAntiga != null) {
						faixaAntigaDesc = TipoFaixa.valueOf(faixaAntiga).getCode();
					}
				} catch (Exception e) {
					// Usar valor original se não conseguir converter
				}
				try {
					if (demanda.getFaixa() != null) {
						faixaNovaDesc = TipoFaixa.valueOf(demanda.getFaixa()).getCode();
					}
				} catch (Exception e) {
					// Usar valor original se não conseguir converter
				}
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Faixa alterada", "De: "+(faixaAntigaDesc != null ? faixaAntigaDesc : "Não informada")+" Para: "+(faixaNovaDesc != null ? faixaNovaDesc : "Não informada"), idUsuario);
			}
			// Amount and unit are logged together when either changes, e.g. "De: 10 Dias Para: 2
			// Semanas", using the getTipoPrazoDesc map.
			if ((!Objects.equals(diasPrazoAntigo, demanda.getDiasPrazo())) || (!Objects.equals(tipoPrazoAntigo, demanda.getTipoPrazo()))) {
				String tipoPrazoAntigoDesc = (tipoPrazoAntigo != null) ? getTipoPrazoDesc(tipoPrazoAntigo) : "Não informado";
				String tipoPrazoNovoDesc = (demanda.getTipoPrazo() != null) ? getTipoPrazoDesc(demanda.getTipoPrazo()) : "Não informado";
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Cronograma alterado", "De: "+(diasPrazoAntigo != null ? diasPrazoAntigo : "-")+" "+tipoPrazoAntigoDesc+" Para: "+(demanda.getDiasPrazo() != null ? demanda.getDiasPrazo() : "-")+" "+tipoPrazoNovoDesc, idUsuario);
			}
			if (!Objects.equals(observacoesAntigas, demanda.getObservacoes())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Observações alteradas", "De: "+(observacoesAntigas != null ? observacoesAntigas : "-")+" Para: "+(demanda.getObservacoes() != null ? demanda.getObservacoes() : "-"), idUsuario);
			}
			if (!Objects.equals(prazoDemandaAntigo, demanda.getPrazoDemanda())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Prazo alterado", "De: "+(prazoDemandaAntigo != null ? prazoDemandaAntigo : "-")+" Para: "+(demanda.getPrazoDemanda() != null ? demanda.getPrazoDemanda() : "-"), idUsuario);
			}
			// Descriptions come from getStatusDesc, which returns "-" instead of failing.
			if (!Objects.equals(statusAntigo, demanda.getStatus())) {
				String statusAntigoDesc = (statusAntigo != null) ? getStatusDesc(statusAntigo) : "Não informado";
				String statusNovoDesc = (demanda.getStatus() != null) ? getStatusDesc(demanda.getStatus()) : "Não informado";
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Status alterado", "De: "+statusAntigoDesc+" Para: "+statusNovoDesc, idUsuario);
			}
			if (!Objects.equals(sentidoAntigo, demanda.getSentido())) {
				String sentidoAntigoDesc = (sentidoAntigo != null) ? getSentidoDesc(sentidoAntigo) : "Não informado";
				String sentidoNovoDesc = (demanda.getSentido() != null) ? getSentidoDesc(demanda.getSentido()) : "Não informado";
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Sentido alterado", "De: "+sentidoAntigoDesc+" Para: "+sentidoNovoDesc, idUsuario);
			}
			if (!Objects.equals(tituloAntigo, demanda.getTitulo())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Título alterado", "De: "+(tituloAntigo != null ? tituloAntigo : "-")+" Para: "+(demanda.getTitulo() != null ? demanda.getTitulo() : "-"), idUsuario);
			}
			if (!Objects.equals(termoAutorizativoAntigo, demanda.getNumeroTermoAutorizativo())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Número de Termo Autorizativo alterado", "De: "+(termoAutorizativoAntigo != null ? termoAutorizativoAntigo : "-")+" Para: "+(demanda.getNumeroTermoAutorizativo() != null ? demanda.getNumeroTermoAutorizativo() : "-"), idUsuario);
			}
			if (!Objects.equals(objetivoAntigo, demanda.getIdObjetivo())) {
				String objetivoAntigoDesc = (demandaDB.getObjetivo() != null) ? demandaDB.getObjetivo().getDescricao() : "Não informado";
				String objetivoNovoDesc = (demanda.getObjetivo() != null) ? demanda.getObjetivo().getDescricao() : "Não informado";
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Objetivo alterado", "De: "+objetivoAntigoDesc+" Para: "+objetivoNovoDesc, idUsuario);
			}
			if (!Objects.equals(localAntigo, demanda.getLocal())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Local alterado", "De: "+(localAntigo != null ? localAntigo : "-")+" Para: "+(demanda.getLocal() != null ? demanda.getLocal() : "-"), idUsuario);
			}
			if (!Objects.equals(nomenclaturaAlcaAntiga, demanda.getNomenclaturaAlca())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Nomenclatura da Alça alterada", "De: "+(nomenclaturaAlcaAntiga != null ? nomenclaturaAlcaAntiga : "-")+" Para: "+(demanda.getNomenclaturaAlca() != null ? demanda.getNomenclaturaAlca() : "-"), idUsuario);
			}
			if (!Objects.equals(latitudeInicialAntiga, demanda.getLatitudeInicial())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Latitude Inicial alterada", "De: "+(latitudeInicialAntiga != null ? latitudeInicialAntiga : "-")+" Para: "+(demanda.getLatitudeInicial() != null ? demanda.getLatitudeInicial() : "-"), idUsuario);
			}
			if (!Objects.equals(latitudeFinalAntiga, demanda.getLatitudeFinal())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Latitude Final alterada", "De: "+(latitudeFinalAntiga != null ? latitudeFinalAntiga : "-")+" Para: "+(demanda.getLatitudeFinal() != null ? demanda.getLatitudeFinal() : "-"), idUsuario);
			}
			if (!Objects.equals(longitudeInicialAntiga, demanda.getLongitudeInicial())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Longitude Inicial alterada", "De: "+(longitudeInicialAntiga != null ? longitudeInicialAntiga : "-")+" Para: "+(demanda.getLongitudeInicial() != null ? demanda.getLongitudeInicial() : "-"), idUsuario);
			}
			if (!Objects.equals(longitudeFinalAntiga, demanda.getLongitudeFinal())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Longitude Final alterada", "De: "+(longitudeFinalAntiga != null ? longitudeFinalAntiga : "-")+" Para: "+(demanda.getLongitudeFinal() != null ? demanda.getLongitudeFinal() : "-"), idUsuario);
			}
			if (!Objects.equals(gravidadeAntiga, demanda.getGravidade())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Gravidade alterada", "De: "+(gravidadeAntiga != null ? gravidadeAntiga : "-")+" Para: "+(demanda.getGravidade() != null ? demanda.getGravidade() : "-"), idUsuario);
			}
			if (!Objects.equals(urgenciaAntiga, demanda.getUrgencia())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Urgência alterada", "De: "+(urgenciaAntiga != null ? urgenciaAntiga : "-")+" Para: "+(demanda.getUrgencia() != null ? demanda.getUrgencia() : "-"), idUsuario);
			}
			if (!Objects.equals(tendenciaAntiga, demanda.getTendencia())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Tendência alterada", "De: "+(tendenciaAntiga != null ? tendenciaAntiga : "-")+" Para: "+(demanda.getTendencia() != null ? demanda.getTendencia() : "-"), idUsuario);
			}
			if (!Objects.equals(inovacaoAntiga, demanda.getInovacao())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Inovação alterada", "De: "+(inovacaoAntiga != null ? inovacaoAntiga : "-")+" Para: "+(demanda.getInovacao() != null ? demanda.getInovacao() : "-"), idUsuario);
			}
			// Only the value 1 reads as "Isento"; null and any other value read as "Não isento". A
			// change from null to 0 therefore logs "De: Não isento Para: Não isento".
			if (!Objects.equals(isentoPagamentoAntigo, demanda.isentoPagamento())) {
				String isentoAntigo = (isentoPagamentoAntigo != null && isentoPagamentoAntigo == 1) ? "Isento" : "Não isento";
				String isentoNovo = (demanda.isentoPagamento() != null && demanda.isentoPagamento() == 1) ? "Isento" : "Não isento";
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Isenção de pagamento alterada", "De: "+isentoAntigo+" Para: "+isentoNovo, idUsuario);
			}
			if (!Objects.equals(demandanteAntigo, demanda.getIdUsuarioDemanda())) {
				String demandanteAntigoDesc = "Não informado";
				String demandanteNovoDesc = "Não informado";
				// The name lookups are guarded together, so a failing user service still produces
				// a log entry with "Não informado".
				try {
					if (demandanteAntigo != null) {
						Usuario usuarioAntigo = segurancaService.getUsuarioById(demandanteAntigo);
						if (usuarioAntigo != null) {
							demandanteAntigoDesc = usuarioAntigo.getNome();
						}
					}
					if (demanda.getIdUsuarioDemanda() != null) {
						Usuario usuarioNovo = segurancaService.getUsuarioById(demanda.getIdUsuarioDemanda());
						if (usuarioNovo != null) {
							demandanteNovoDesc = usuarioNovo.getNome();
						}
					}
				} catch (Exception e) {
					logger.warn("Erro ao buscar nomes dos usuários para log de alteração de demandante", e);
				}
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Demandante/Solicitante alterado", "De: "+demandanteAntigoDesc+" Para: "+demandanteNovoDesc, idUsuario);
			}
			if (!Objects.equals(requerenteAntigo, demanda.getRequerente())) {
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Requerente alterado", "De: "+(requerenteAntigo != null ? requerenteAntigo : "-")+" Para: "+(demanda.getRequerente() != null ? demanda.getRequerente() : "-"), idUsuario);
			}
			logger.debug("Verificação de logs de alteração concluída para demanda ID: {}", demanda.getId().getIdDemanda());
		} catch (Exception e) {
			logger.error("Erro ao registrar logs de alteração da demanda", e);
			// Não lançar exceção aqui para não impedir a atualização da demanda
		}
		
		// The internal mail is built from the edited object before it is saved.
		if (diffProps != null) generateMailInterno(demanda, idUsuario, "Demanda Alterada", null);
		
		Demanda demandaSalva = this.demandaDAO.save(demanda, idUsuario);
		calculaIndicePriorizacao(demandaSalva);
		// When the diff found changes, every stored revision gets versaoAtual set to this version
		// through setters on the loaded entities; no explicit save call follows them.
		if (diffProps != null) {
			// Atualiza versão na tabela
			List<Demanda> demandasDB = this.demandaDAO.findByDemanda(demanda.getId().getIdDemanda(), demanda.getId().getIdEmpresa());
			for (Demanda itemDB : demandasDB) {
				itemDB.setVersaoAtual(versao);
			}
		}
		return demandaSalva;
	}

	/**
	 * Applies a partial field map to the latest revision and saves it. Null values and blank
	 * strings are dropped first, so a field cannot be cleared through this method. kmInicial and
	 * kmFinal arrive as text and are parsed with a comma as decimal mark, so "12,5" becomes 12.5.
	 * The remaining entries are copied by property name onto the demand; reflection failures
	 * become BusinessException.
	 */
	@Override
	@Transactional
	public String updateDemandaParcial(Map<String, Object> camposDemanda, Integer demandaId, Integer idEmpresa, Integer idUsuario) throws BusinessException {
	    // Buscar demanda existente
	    Demanda demanda = getDemandaById(demandaId,idEmpresa, null);
	    if (demanda == null) {
	        throw new BusinessException("Demanda não encontrada");
	    }

	    // Filtering also keeps null values away from Collectors.toMap, which rejects them.
	    Map<String, Object> camposFiltrados = camposDemanda.entrySet()
	    		.stream()
	    		.filter(entry -> {
	    			Object valor = entry.getValue();
	    			return valor != null && (!(valor instanceof String) || !((String) valor).trim().isEmpty());
	    		})
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

	    // Campos específicos
	    String kmInicial = (String) camposFiltrados.get("kmInicial");
	    // Both km entries are cast to String, so they must be sent as text.
	    String kmFinal = (String) camposFiltrados.get("kmFinal");

	    if (kmInicial != null)
	        camposFiltrados.put("kmInicial", new BigDecimal(kmInicial.replace(",", ".")));

	    if (kmFinal != null)
	        camposFiltrados.put("kmFinal", new BigDecimal(kmFinal.replace(",", ".")));

	    // Atualizar demanda com campos filtrados
	    try {
	        notNull.copyProperties(demanda, camposFiltrados);
	    } catch (InvocationTargetException | IllegalAccessException copyExc) {
	        throw new BusinessException("Não foi possível aplicar os campos informados à Demanda.", copyExc);
	    }

	    // Salvar atualização
	    try {
	        demandaDAO.save(demanda, idUsuario);
	        return "Demanda atualizada com sucesso!";
	    } catch (DataAccessException e) {
	        logger.error("Erro ao atualizar demanda: ", e);
	        throw new BusinessException("Não foi possível atualizar a versão atual da Demanda.", e);
	    } catch (BusinessException e) {
	    	logger.error("Erro de negócio ao atualizar demanda: ", e);
	    	throw e;
	    }
	}

	/**
	 * Checks mandatory fields in order and throws at the first problem: title, city, both kms or
	 * neither, type, then trecho. The trecho message carries the road description and start km
	 * when known, e.g. "Rodovia/Trecho não informado, Local = Rodovia: <descrição>, KMIni: 12.5".
	 * Whenever the method returns, it returns true.
	 */
	private Boolean validateDemanda(Demanda demanda) {


		if (demanda.getTitulo() == null || demanda.getTitulo().isEmpty())
			throw new BusinessException("Título da demanda não informado.");
		if (demanda.getIdCidade()==null) {
			throw new BusinessException("Cidade da demanda não informada.");
		}
		if ((demanda.getKmInicial()!=null) || (demanda.getKmFinal()!=null)) {
			if ((demanda.getKmInicial() != null ) && (demanda.getKmFinal()==null)) {
				throw new BusinessException("É necessário informar o KM final.");
			}
			if ((demanda.getKmFinal() != null ) && (demanda.getKmInicial()==null)) {
				throw new BusinessException("É necessário informar o KM inicial.");
			}
		}
		if (demanda.getIdTipo()==null) {
			throw new BusinessException("Tipo da demanda não informada.");
		}
		if (demanda.getIdTrecho()==null) {
			String localTxt ="";
			if (demanda.getRodovia() != null) {
				localTxt += "Rodovia: " + demanda.getRodovia().getDescricao();
			}
			if (demanda.getKmInicial()!=null) {
				localTxt += ", KMIni: " + demanda.getKmInicial().toString();
			};
			throw new BusinessException("Rodovia/Trecho não informado, Local = "+localTxt);
		}
		return true;
	}

    /**
     * Checks that the kms lie inside the city's span on the trecho and validates them against the
     * road. It then derives start and end coordinates from the trecho segments for the chosen
     * faixa and checks the midpoint. Returns the same demand, with coordinates possibly
     * overwritten. Both kms must be non-null, because they are added before any check.
     */
    @SuppressWarnings("unused")
	private Demanda validateKmsDemanda(Demanda demanda, Trecho trecho) {
		BigDecimal KILOMETRO = BigDecimal.ONE;
		BigDecimal kmMedio = demanda.getKmInicial().add(demanda.getKmFinal()).divide(KILOMETRO.add(KILOMETRO), 3, RoundingMode.HALF_EVEN);
		Boolean flgCid = false;
		TrechoCidade cidFound = null;
		
		List<TrechoCidade> cidades = cadastroService.findCidadesByTrecho(demanda.getIdTrecho());
		Integer idCidade = demanda.getIdCidade();

		// Both ends must fall inside a span, not just the midpoint as in updateDemanda. Ascending
		// span: kmInicial >= start and kmFinal <= end. Descending span: kmInicial <= start and
		// kmFinal >= end. Example: an ascending span of 10 to 20 accepts 12 to 18 but not 8 to 18.
		for(TrechoCidade cid : cidades) {
			if (!cid.getIdCidade().equals(idCidade)) {
				continue;
			}
			cidFound = cid;
			if (cid.isKmCrescente()){
				if ((demanda.getKmInicial().compareTo(cid.getKmInicial()))<0) {
					continue;
				}
				if (demanda.getKmFinal().compareTo(cid.getKmFinal())>0) {
					continue;
				}
				flgCid = true;
				break;
			}
			else {
				if (demanda.getKmInicial().compareTo(cid.getKmInicial())>0) {
					continue;
				}
				if (demanda.getKmFinal().compareTo(cid.getKmFinal())<0) {
					continue;
				}
				flgCid = true;
				break;
			}
		}
		// When the city appears on the trecho, the message lists the requested and allowed kms;
		// when it does not, the city is loaded for its description.
		if (!flgCid) {
			if (cidFound != null)
				throw new BusinessException(String.format("KM inicial/final da demanda (KM %f ao KM %f) não pertencem à cidade ('%s' - KM %f ao KM %f) .", 
						demanda.getKmInicial(),demanda.getKmFinal(),
						cidFound.getCidade().getDescricao(), cidFound.getKmInicial(), cidFound.getKmFinal()));
			Cidade cidade = this.cadastroService.getCidadeById(demanda.getIdCidade());
			throw new BusinessException(String.format("Cidade (%s) não está associada ao trecho relacionado ('%s'), verifique."
					, cidade.getDescricao(), trecho.getDescricao()));
		}
		BigDecimal kmInicial = demanda.getKmInicial();
		BigDecimal kmFinal = demanda.getKmFinal();

		// validateKmRodovia checks the range against the road before any coordinate is derived.
		if (kmInicial != null && kmFinal != null) {

			//Valida as kms passadas, se estiverem inválidas lançar exception
			cadastroService.validateKmRodovia(demanda.getIdRodovia(), kmInicial, kmFinal);
			
			BigDecimal DOIS =  new  BigDecimal("2.00");
			kmMedio = demanda.getKmInicial().add(demanda.getKmFinal()).divide(DOIS, 8, RoundingMode.HALF_EVEN);
			
			// Segments are filtered by faixa: "FAIXA_1" or "FAIXA_2" use the numeric code of their
			// TipoFaixa constant, and any other or missing value uses 1.
			Integer faixa=1;
			if ((demanda.getFaixa() != null) && !(demanda.getFaixa().equals(""))) {
				if (demanda.getFaixa().equals("FAIXA_1") || demanda.getFaixa().equals("FAIXA_2")) {
					faixa = Integer.valueOf(TipoFaixa.valueOf(demanda.getFaixa()).getCode());
				}
				else {
					faixa = 1;
				}
			}
			else {
				faixa = 1;
			}
			List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(trecho.getId(), faixa, null, null);
			// metrosInicial and metrosFinal hold the fractional part of each km, e.g. 12.350 gives
			// 0.350. A segment whose start equals kmInicial by BigDecimal.equals supplies the
			// start point, and one whose end equals kmFinal supplies the end point.
			BigDecimal metrosInicial = demanda.getKmInicial().remainder(BigDecimal.ONE);
			BigDecimal kmInicialSegmento = demanda.getKmInicial();
			BigDecimal metrosFinal = (demanda.getKmFinal()).remainder(BigDecimal.ONE);
			BigDecimal kmFinalSegmento = demanda.getKmFinal();
				
			
			if (trecho.isKmCrescente()) {
				for (TrechoSegmento seg : segmentos) {
					if (seg.getKmInicial().equals(demanda.getKmInicial())) {
						demanda.setLatitudeInicial(seg.getNroLatitude());
						demanda.setLongitudeInicial(seg.getNroLongitude());
					}
					else {
						if (metrosInicial.compareTo(BigDecimal.ZERO)>0) {
							kmInicialSegmento = metrosInicial.add(KILOMETRO.add(metrosInicial));
							if (seg.getKmInicial().equals(kmInicialSegmento)) {
								demanda.setLatitudeInicial(seg.getNroLatitude());
								demanda.setLongitudeInicial(seg.getNroLongitude());
							}
						}
					}
					if (seg.getKmFinal().equals(demanda.getKmFinal())) {
						demanda.setLatitudeFinal(seg.getNroLatitude());
						demanda.setLongitudeFinal(seg.getNroLongitude());
					}
					else {
						if (metrosFinal.compareTo(BigDecimal.ZERO)>0) {
							kmFinalSegmento = metrosFinal.add( KILOMETRO.subtract(metrosFinal));
							if (seg.getKmFinal().equals(kmFinalSegmento)) {
								demanda.setLatitudeFinal(seg.getNroLatitude());
								demanda.setLongitudeFinal(seg.getNroLongitude());
							}
						}
					}
				}//for
			}
			else {//Decrescente
				for (TrechoSegmento seg : segmentos) {
					if (seg.getKmInicial().equals(demanda.getKmInicial())) {
						demanda.setLatitudeInicial(seg.getNroLatitude());
						demanda.setLongitudeInicial(seg.getNroLongitude());
					}
					else {
						if (metrosInicial.compareTo(BigDecimal.ZERO)>0) {
							kmInicialSegmento = metrosInicial.add(KILOMETRO.subtract(metrosInicial));
							if (seg.getKmInicial().equals(kmInicialSegmento)) {
								demanda.setLatitudeInicial(seg.getNroLatitude());
								demanda.setLongitudeInicial(seg.getNroLongitude());
							}
						}
					}
					if (seg.getKmFinal().equals(demanda.getKmFinal())) {
						demanda.setLatitudeFinal(seg.getNroLatitude());
						demanda.setLongitudeFinal(seg.getNroLongitude());
					}
					else {
						if (metrosFinal.compareTo(BigDecimal.ZERO)>0) {
							kmFinalSegmento = metrosFinal.add( KILOMETRO.add(metrosFinal));
							if (seg.getKmFinal().equals(kmFinalSegmento)) {
								demanda.setLatitudeFinal(seg.getNroLatitude());
								demanda.setLongitudeFinal(seg.getNroLongitude());
							}
						}
					}
				}//for
				
			}//decrescente
			
			//validando compatibilidade kms
				BigDecimal kmIni = kmInicial;
				BigDecimal kmFim = kmFinal;
				// The bounds are ordered before the midpoint test, so a pair from 20 to 12 is
				// tested as 12 to 20.
				if (kmIni.doubleValue() > kmFim.doubleValue()) {
					kmIni = kmFinal;
					kmFim = kmInicial;
				}
				//Valida a media
				if ((kmMedio.compareTo(kmIni) < 0) || (kmMedio.compareTo(kmFim) > 0)) {
					// Formats with English symbols, so 12.5 prints as "12.5" whatever the server
					// locale.
					DecimalFormat nmfParser = new  DecimalFormat("",  new  DecimalFormatSymbols(Locale.ENGLISH));
					nmfParser.setParseBigDecimal( true );
					throw new BusinessException(String.format("KM Inicial e Final devem estar compreendidos conforme a Rodovia (KM %s ao KM %s)."
							, nmfParser.format(kmInicial), nmfParser.format(kmFinal)));
				}
				// A final pass compares kms as doubles, so 12.5 and 12.50 match here although the
				// BigDecimal pass above would not. When several segments match, the last one in
				// list order wins.
				double kmCoorInicial = demanda.getKmInicial().doubleValue();
				double kmCoorFinal = demanda.getKmFinal().doubleValue();
				//Preenchendo Latitude e Longitude
				for (TrechoSegmento seg : segmentos) {
					if (seg.getKmInicial().doubleValue() == kmCoorInicial) {
						demanda.setLatitudeInicial(seg.getNroLatitude());
						demanda.setLongitudeInicial(seg.getNroLongitude());
						
					}
					if (seg.getKmFinal().doubleValue() == kmCoorFinal) {
						demanda.setLatitudeFinal(seg.getNroLatitude());
						demanda.setLongitudeFinal(seg.getNroLongitude());
					}
				}
		}

		return demanda;
	}

	

	
	/**
	 * Detaches a file from a history entry: the entry keeps its text but loses idAnexo and
	 * tipoAnexo, then the document is removed and gedService's result is returned. The document id
	 * comes from the caller, not from the entry.
	 */
	@Override
	@Transactional
	public Boolean removeAnexoHistorico(Integer idEmpresa, Integer idDemanda, Integer seqHistorico, Integer versao, Integer idAnexo)
			throws BusinessException {
		//Buscar histórico
		DemandaHistorico historico = getHistoricoById(idDemanda, idEmpresa, seqHistorico, versao);
		if (historico == null)
			throw new BusinessException("Histórico não foi encontrado."); 
		//Zera os campo id_anexo e tipo_anexo do registro histórico encontrado
		
		historico.setIdAnexo(null);
		historico.setTipoAnexo(null);
		this.demandaHistoricoDAO.save(historico);
		return gedService.removeAnexo(idEmpresa, idAnexo);
	}

	
	/**
	 * Updates only the area column through a DAO update and reports whether at least one row
	 * changed.
	 */
	@Override
	@Transactional
	public Boolean saveArea(Demanda demanda, Integer idUsuario) {
		Integer idArea = demanda.getIdAreaEmpresa();
		if (idArea == null)
			throw new BusinessException("Área não selecionada.");
		if (this.demandaDAO.saveArea(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), demanda.getIdAreaEmpresa()) > 0)
			return true;
		return false;
	}

	
	/**
	 * Updates only the area responsible column; true means the DAO reported at least one changed
	 * row.
	 */
	@Override
	@Transactional
	public Boolean saveResponsavelArea(Demanda demanda, Integer idUsuario) {
		
		if ((demanda == null) || (demanda.getId().getIdDemanda() == null))
			throw new BusinessException("Identificador da demanda não informado.");
		
		Integer idRespArea = demanda.getIdResponsavelArea();
		if (idRespArea == null)
			throw new BusinessException("Responsável da área não selecionado.");
		
		if (this.demandaDAO.saveResponsavelArea(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), demanda.getIdResponsavelArea()) > 0)
			return true;
		return false;
	}

	/**
	 * Queues an internal notification rendered from demandas.tpl. The link points to the
	 * back-office edit page (with version for faixa de domínio) through the web-app forwardUrl.
	 * The creator is addressed unless the demand is public. Then the mail goes either to all users
	 * of the resolved area, or to the company's users registered for "D" mail plus every author of
	 * a non-DEMANDA internal history entry. Caller params override template keys.
	 */
	@Override
	@Transactional
	public Boolean generateMailInterno(Demanda demanda, Integer idUsuario, String evento, Map<String, Object> params) throws BusinessException {
		if (idUsuario == null) {
			throw new BusinessException("Usuário responsável pela ação do email não informado.");
		}

		// The web-app URL is read with a null company id, from the global parameters.
		String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if (webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}

		// Dados do email
		Empresa empresa = coreService.getEmpresaById(demanda.getId().getIdEmpresa());
		Map<String, Object> tplData = new HashMap<String, Object>();
		tplData.put("evento", evento);
		tplData.put("empresa", empresa);
		tplData.put("demanda", demanda);
		tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
		tplData.put("sysDate", new Date(System.currentTimeMillis()));

		// Link para a demanda
		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/demandas");
		if (demanda.getGrupo().equals(TipoDemanda.DEMANDA.getCode())) {
			outLink.append("/demanda/demandaEdit.faces");
			outLink.append("?idEmpresa=").append(demanda.getId().getIdEmpresa());
			outLink.append("&idDemanda=").append(demanda.getId().getIdDemanda());
		} else {
			outLink.append("/faixaDominio/faixaDominioEdit.faces");
			outLink.append("?idEmpresa=").append(demanda.getId().getIdEmpresa());
			outLink.append("&idDemanda=").append(demanda.getId().getIdDemanda());
			outLink.append("&versao=").append(demanda.getId().getVersao());
		}
		// Example: "/pages/demandas/demanda/demandaEdit.faces?idEmpresa=1&idDemanda=42" is encoded
		// by EncodeDecodeURL and appended as fwId to "<context>/forwardUrl?fwId=".
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		outLink = new StringBuilder();
		outLink.append(webAppCtx);
		outLink.append("/forwardUrl?fwId=").append(encodedURL);

		tplData.put("externalLink", outLink.toString());

		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				tplData.put(key, params.get(key));
			}
		}

		String emailContent = coreService.processTemplate(empresa.getId(), "demandas.tpl", tplData);

		// Usuario do email
		Usuario userMail;
		Usuario userDmd = null;
		Usuario responsavelArea = null;

		// Dados do usuário da demanda
		userDmd = segurancaService.getUsuarioById(demanda.getIdUsuarioDemanda());
		if (demanda.getIdResponsavelArea() != null) {
			responsavelArea = segurancaService.getUsuarioById(demanda.getIdResponsavelArea());
		}

		StringBuilder rcpTo = new StringBuilder();
		if (userDmd != null) {
			rcpTo.append(userDmd.getEmail());
		}
		if (responsavelArea != null) {
			if (rcpTo.length() > 0) {
				rcpTo.append(",");
			}
			rcpTo.append(responsavelArea.getEmail());
		}

		Email email = new Email();
		email.getId().setIdEmpresa(empresa.getId());
		email.setAssunto(evento);
		email.setOrigem(TipoModulo.DEMANDAS.getSigla());
		List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
		List<Integer> destCache = new ArrayList<Integer>();

		// OPB: buscar área responsável pelo tipo de solicitante OPB
		userMail = segurancaService.getUsuarioById(demanda.getIdUsuarioIns());
		String tipoSolic = userMail != null
				? (userMail.getTipoSolicitante() != null ? userMail.getTipoSolicitante() : userMail.getSubTipo())
				: null;
		// The demand's own area wins. Without one, an OPB creator (tipoSolicitante, else subTipo)
		// takes the company's OPB area, and failing that the area of the first registered
		// responsible is used. Any area found switches to area-only delivery.
		Integer areaMailId = demanda.getIdAreaEmpresa();
		if (areaMailId == null) {
			if (tipoSolic != null && "OPB".equalsIgnoreCase(tipoSolic)) {
				DemandaTipoSolicitante ts = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(demanda.getId().getIdEmpresa(),
						null, "OPB");
				if (ts != null && ts.getIdAreaResponsavelOpb() != null) {
					areaMailId = ts.getIdAreaResponsavelOpb();
				}
			}
			// Fallback: área responsável pela demanda
			if (areaMailId == null && demandaResponsavelDAO != null && demanda.getId().getIdDemanda() != null) {
				java.util.List<DemandaResponsavel> respList = demandaResponsavelDAO
						.findByDemanda(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
				if (respList != null && !respList.isEmpty()) {
					areaMailId = respList.get(0).getIdArea();
				}
			}
		}
		// Flag: area-only deliveries when an area is known
		final boolean opbAreaMail = (areaMailId != null);

		// Criador externo não é destinatário
		final boolean criadorExterno = demanda.getDemandaPublica() != null
				&& demanda.getDemandaPublica().intValue() == 1;
		// For a non-public demand the creator goes in TO and its id is cached first, so an area
		// user with the same id is not added again.
		if (!criadorExterno) {
			EmailDestinatario destCriador = new EmailDestinatario(demanda.getId().getIdEmpresa(), demanda.getIdUsuarioIns(),
					TipoDestinatario.EMAIL_TO);
			destinatarios.add(destCriador);
			destCache.add(demanda.getIdUsuarioIns());
		}

		if (opbAreaMail) {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(areaMailId);
			if (usuariosArea != null && !usuariosArea.isEmpty()) {
				for (UsuarioArea usu : usuariosArea) {
					if (!destCache.contains(usu.getId().getIdUsuario())) {
						destinatarios.add(new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
						destCache.add(usu.getId().getIdUsuario());
					}
				}
			}
			// In the area route the mail is saved only when someone is addressed, and true is
			// returned either way.
			if (!destinatarios.isEmpty()) {
				email.setDestinatarios(destinatarios);
				coreService.saveEmail(email, emailContent);
			}
			return true;
		}

		// Padrão: usuários de email da empresa + histórico
		List<UsuarioEmailEmpresa> usuariosEmail = cadastroService.findUsuariosEmailByEmpresa(demanda.getId().getIdEmpresa(),
				"D");
		for (UsuarioEmailEmpresa userEmpresa : usuariosEmail) {
			EmailDestinatario destinatario = new EmailDestinatario(userEmpresa.getId().getIdEmpresa(),
					userEmpresa.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC);
			destinatario.setUsuarioDestino(userEmpresa.getUsuario());
			destinatarios.add(destinatario);
			destCache.add(userEmpresa.getId().getIdUsuario());
		}

		// qtdDestPrevios marks where history authors start in destCache. Only ids added by the
		// history loop become extra CC recipients, because the company mail users were added
		// above.
		int qtdDestPrevios = destCache.size();
		List<DemandaHistorico> historicos = findHistoricos(demanda.getId().getIdDemanda(), demanda.getId().getIdEmpresa(),
				TipoAcessoHistorico.INTERNO);
		for (DemandaHistorico hist : historicos) {
			if (hist.getOrigem().equals(TipoOrigemHistorico.DEMANDA.getCode())) {
				continue;
			}
			if (destCache.contains(hist.getIdUsuarioHistorico())) {
				continue;
			}
			destCache.add(hist.getIdUsuarioHistorico());
		}

		for (Integer historico : destCache.subList(qtdDestPrevios, destCache.size())) {
			EmailDestinatario dest = new EmailDestinatario(demanda.getId().getIdEmpresa(), historico, TipoDestinatario.EMAIL_CC);
			destinatarios.add(dest);
		}

		if (destinatarios.size() > 0) {
			email.setDestinatarios(destinatarios);
		}

		// In the default route saveEmail is called even with an empty recipient list, in which
		// case destinatarios is left unset on the email.
		coreService.saveEmail(email, emailContent);

		return true;
	}

	/**
	 * Queues the external notification rendered from demandaUpdated.tpl. The context URL is the
	 * faixa-de-domínio portal for that group, otherwise the demand portal with the web-app URL as
	 * fallback; without any URL it throws. An OPB creator with a resolvable area gets TO plus the
	 * area users in CC. Otherwise a new demand addresses only the demand's user, and any other
	 * event mails every distinct author of public history in batches.
	 */
	@Override
	@Transactional
	public Boolean generateMailExterno(Demanda demanda, String mensagem, Map<String, Object> params, Boolean novaDemanda)
			throws BusinessException {
		String webAppCtx;

		if (demanda.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode())) {
			webAppCtx = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),
					TipoRefCode.URL_FAIXADOMINIO_CONTEXT);
		} else {
			webAppCtx = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(), TipoRefCode.URL_SISDEMANDA_CONTEXT);
			if (webAppCtx == null || webAppCtx.isEmpty()) {
				webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
			}
		}

		if (webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}

		// Batch size for history recipients. The counter is tested after each addition, so a batch
		// is sent when it reaches 31 recipients: 70 authors yield batches of 31, 31 and 8.
		int MAX_USR_MAIL = 30;

		// Dados do email
		Empresa empresa = coreService.getEmpresaById(demanda.getId().getIdEmpresa());
		Map<String, Object> tplData = new HashMap<String, Object>();
		tplData.put("empresa", empresa);
		tplData.put("demanda", demanda);
		if (mensagem != null && !mensagem.isEmpty()) {
			tplData.put("mensagem", mensagem);
		}
		tplData.put("sysDate", new Date(System.currentTimeMillis()));

		// Formata a data para exibição
		if (demanda.getDatHorSolicitacao() != null) {
			// Pre-formatted for the template as day/month/year with hours, minutes and seconds.
			java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter
					.ofPattern("dd/MM/yyyy HH:mm:ss");
			tplData.put("datHorSolicitacaoFormatada", demanda.getDatHorSolicitacao().format(formatter));
		}

		// Link para a demanda
		if (demanda.getGrupo().equals(TipoDemanda.DEMANDA.getCode())) {
			// Demand group link: "<ctx>/demand/<empresa>/<demanda>". Any other group:
			// "<ctx>/demanda/<demanda>", without the company.
			tplData.put("externalLink", webAppCtx + "/demand/" + demanda.getId().getIdEmpresa() + "/" + demanda.getId().getIdDemanda());
		} else {
			tplData.put("externalLink", webAppCtx + "/demanda/" + demanda.getId().getIdDemanda());
		}

		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				tplData.put(key, params.get(key));
			}
		}

		String emailContent = coreService.processTemplate(empresa.getId(), "demandaUpdated.tpl", tplData);

		// Assunto do email base
		String assuntoBase = (novaDemanda != null && novaDemanda) ? "Nova Demanda"
				: (mensagem != null && !mensagem.isEmpty() ? mensagem : "Modificação de Demanda");

		// emailBase and its assuntoBase subject are used only by the OPB route. Batch mails use
		// "Modificação de Demanda" and new-demand mails "Nova Demanda".
		Email emailBase = new Email();
		emailBase.getId().setIdEmpresa(empresa.getId());
		emailBase.setAssunto(assuntoBase);
		emailBase.setOrigem(TipoModulo.DEMANDAS.getSigla());
		List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
		List<Integer> destCache = new ArrayList<Integer>();

		// Determine whether we should deliver only to the registered area (OPB)
		Usuario userMail = segurancaService.getUsuarioById(demanda.getIdUsuarioIns());
		String tipoSolic = userMail != null
				? (userMail.getTipoSolicitante() != null ? userMail.getTipoSolicitante() : userMail.getSubTipo())
				: null;
		Integer areaMailId = demanda.getIdAreaEmpresa();
		// Unlike generateMailInterno, the OPB lookup and responsible fallback run only for OPB
		// creators without an area. The area route also requires an OPB creator, so a non-OPB
		// creator never takes it even when the demand has an area.
		if (areaMailId == null && tipoSolic != null && "OPB".equalsIgnoreCase(tipoSolic)) {
			DemandaTipoSolicitante ts = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(demanda.getId().getIdEmpresa(),
					null, "OPB");
			if (ts != null && ts.getIdAreaResponsavelOpb() != null) {
				areaMailId = ts.getIdAreaResponsavelOpb();
			}
			if (areaMailId == null && demandaResponsavelDAO != null && demanda.getId().getIdDemanda() != null) {
				java.util.List<DemandaResponsavel> respList = demandaResponsavelDAO
						.findByDemanda(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
				if (respList != null && !respList.isEmpty()) {
					areaMailId = respList.get(0).getIdArea();
				}
			}
		}
		boolean opbAreaMail = (areaMailId != null && tipoSolic != null && "OPB".equalsIgnoreCase(tipoSolic));

		if (opbAreaMail) {
			// Deliver only to: creator (TO) + users of the area (CC)
			destinatarios.add(new EmailDestinatario(demanda.getId().getIdEmpresa(), demanda.getIdUsuarioIns(),
					TipoDestinatario.EMAIL_TO));
			destCache.add(demanda.getIdUsuarioIns());
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(areaMailId);
			if (usuariosArea != null && !usuariosArea.isEmpty()) {
				for (UsuarioArea usu : usuariosArea) {
					Integer uid = usu.getId().getIdUsuario();
					if (!destCache.contains(uid)) {
						destinatarios.add(new EmailDestinatario(empresa.getId(), uid, TipoDestinatario.EMAIL_CC));
						destCache.add(uid);
					}
				}
			}
			if (!destinatarios.isEmpty()) {
				emailBase.setDestinatarios(destinatarios);
			}
			coreService.saveEmail(emailBase, emailContent);
			return true;
		}

		// Standard external delivery: history users in batches; novaDemanda → user of the demand only
		if (!Boolean.TRUE.equals(novaDemanda)) {
			// Recipients are the distinct authors of PUBLICO history entries, in first-appearance
			// order.
			List<Integer> usrHistoricos = new ArrayList<Integer>();
			List<DemandaHistorico> historicos = findHistoricos(demanda.getId().getIdDemanda(), demanda.getId().getIdEmpresa(),
					TipoAcessoHistorico.PUBLICO);

			for (DemandaHistorico hist : historicos) {
				if (!usrHistoricos.contains(hist.getIdUsuarioHistorico())) {
					usrHistoricos.add(hist.getIdUsuarioHistorico());
				}
			}

			int idx = 0;
			for (Integer idUsrHist : usrHistoricos) {
				EmailDestinatario dest = new EmailDestinatario(demanda.getId().getIdEmpresa(), idUsrHist, TipoDestinatario.EMAIL_CC);
				destinatarios.add(dest);

				if (++idx > MAX_USR_MAIL) {
					Email emailChunk = new Email();
					emailChunk.getId().setIdEmpresa(empresa.getId());
					emailChunk.setAssunto("Modificação de Demanda");
					emailChunk.setOrigem(TipoModulo.DEMANDAS.getSigla());
					if (!destinatarios.isEmpty()) {
						emailChunk.setDestinatarios(destinatarios);
					}
					coreService.saveEmail(emailChunk, emailContent);
					idx = 0;
					destinatarios = new ArrayList<EmailDestinatario>();
				}
			}

			if (idx > 0) {
				Email emailChunk = new Email();
				emailChunk.getId().setIdEmpresa(empresa.getId());
				emailChunk.setAssunto("Modificação de Demanda");
				emailChunk.setOrigem(TipoModulo.DEMANDAS.getSigla());
				if (!destinatarios.isEmpty()) {
					emailChunk.setDestinatarios(destinatarios);
				}
				coreService.saveEmail(emailChunk, emailContent);
			}
		} else {
			Email emailNovo = new Email();
			emailNovo.getId().setIdEmpresa(empresa.getId());
			emailNovo.setAssunto("Nova Demanda");
			emailNovo.setOrigem(TipoModulo.DEMANDAS.getSigla());
			// The new-demand mail goes to the demand's user only, as CC.
			destinatarios.clear();
			destinatarios.add(new EmailDestinatario(demanda.getId().getIdEmpresa(), demanda.getIdUsuarioDemanda(),
					TipoDestinatario.EMAIL_CC));
			emailNovo.setDestinatarios(destinatarios);
			coreService.saveEmail(emailNovo, emailContent);
		}

		return true;
	}

	/**
	 * Notifies about a new faixa-de-domínio revision using demandaRevisaoFxd.tpl. The message
	 * names the demand by title, else protocol, else "solicitação". The creator gets a mail linked
	 * to the portal, whose URL is then mandatory. Area users and registered responsibles,
	 * excluding the creator, get a second mail linked through the web-app forwardUrl to the edit
	 * page at this version.
	 */
	private void generateMailRevisaoFxd(Demanda demanda) throws BusinessException {
		Empresa empresa = coreService.getEmpresaById(demanda.getId().getIdEmpresa());

		String assunto = demanda.getTitulo() != null && !demanda.getTitulo().isEmpty() ? demanda.getTitulo()
				: (demanda.getNroProtocolo() != null ? demanda.getNroProtocolo() : "solicitação");

		String mensagem = String.format(
				"Uma nova revisão foi gerada na solicitação sobre %s, por gentileza, acesse a solicitação para acompanhar.",
				assunto);

		Map<String, Object> tplData = new HashMap<String, Object>();
		tplData.put("empresa", empresa);
		tplData.put("demanda", demanda);
		tplData.put("mensagem", mensagem);
		tplData.put("sysDate", new Date(System.currentTimeMillis()));

		// Formata a data para exibição
		if (demanda.getDatHorSolicitacao() != null) {
			java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter
					.ofPattern("dd/MM/yyyy HH:mm:ss");
			tplData.put("datHorSolicitacaoFormatada", demanda.getDatHorSolicitacao().format(formatter));
		}

		String assuntoEmail = "Nova revisão da solicitação - " + demanda.getNroProtocolo();

		// ── Notificação ao criador externo ────────
		if (demanda.getIdUsuarioIns() != null) {
			String portalCtx = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),
					TipoRefCode.URL_FAIXADOMINIO_CONTEXT);
			if (portalCtx == null || portalCtx.isEmpty()) {
				throw new BusinessException(
						"Configure a URL do portal Faixa de Domínio em Configurações do Sistema (URL.FAIXADOMINIO_CONTEXT) "
								+ "para que o e-mail inclua o link de acesso à solicitação.");
			}
			// The template is rendered for the creator before externalLink is replaced for the
			// internal mail, so each mail carries its own link.
			tplData.put("externalLink", portalCtx + "/demanda/" + demanda.getId().getIdDemanda());

			ArrayList<EmailDestinatario> destExterno = new ArrayList<EmailDestinatario>();
			destExterno.add(new EmailDestinatario(demanda.getId().getIdEmpresa(), demanda.getIdUsuarioIns(),
					TipoDestinatario.EMAIL_TO));

			Email emailExterno = new Email();
			emailExterno.getId().setIdEmpresa(empresa.getId());
			emailExterno.setAssunto(assuntoEmail);
			emailExterno.setOrigem(TipoModulo.DEMANDAS.getSigla());
			emailExterno.setDestinatarios(destExterno);

			coreService.saveEmail(emailExterno,
					coreService.processTemplate(null, "demandaRevisaoFxd.tpl", tplData));
		}

		// ── Notificação aos usuários internos (needs webAppCtx) ───────
		List<EmailDestinatario> destInternos = new ArrayList<EmailDestinatario>();
		List<Integer> destCache = new ArrayList<Integer>();

		if (demanda.getIdUsuarioIns() != null) {
			destCache.add(demanda.getIdUsuarioIns());
		}

		// The area comes from the demand or else from the first responsible that has an area.
		// Responsibles are also added one by one below, so one outside that area is still
		// notified.
		Integer areaMailId = demanda.getIdAreaEmpresa();
		if (areaMailId == null && demandaResponsavelDAO != null && demanda.getId().getIdDemanda() != null) {
			java.util.List<DemandaResponsavel> respList = demandaResponsavelDAO
					.findByDemanda(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
			if (respList != null && !respList.isEmpty() && respList.get(0).getIdArea() != null) {
				areaMailId = respList.get(0).getIdArea();
			}
		}

		if (areaMailId != null) {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(areaMailId);
			if (usuariosArea != null && !usuariosArea.isEmpty()) {
				for (UsuarioArea usu : usuariosArea) {
					Integer uid = usu.getId().getIdUsuario();
					if (!destCache.contains(uid)) {
						destInternos.add(new EmailDestinatario(empresa.getId(), uid, TipoDestinatario.EMAIL_TO));
						destCache.add(uid);
					}
				}
			}
		}

		if (demandaResponsavelDAO != null && demanda.getId().getIdDemanda() != null) {
			List<DemandaResponsavel> respList = demandaResponsavelDAO
					.findByDemanda(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
			if (respList != null && !respList.isEmpty()) {
				for (DemandaResponsavel resp : respList) {
					Integer idResp = resp.getIdResponsavel();
					if (idResp != null && !destCache.contains(idResp)) {
						destInternos.add(new EmailDestinatario(empresa.getId(), idResp, TipoDestinatario.EMAIL_TO));
						destCache.add(idResp);
					}
				}
			}
		}

		// With no internal recipient the method returns before the web-app URL is read, so a
		// missing URL fails only when internal mail is due.
		if (destInternos.isEmpty()) {
			return;
		}

		String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if (webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}

		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/demandas/faixaDominio/faixaDominioEdit.faces");
		outLink.append("?idEmpresa=").append(demanda.getId().getIdEmpresa());
		outLink.append("&idDemanda=").append(demanda.getId().getIdDemanda());
		outLink.append("&versao=").append(demanda.getId().getVersao());
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		tplData.put("externalLink", webAppCtx + "/forwardUrl?fwId=" + encodedURL);

		Email emailInterno = new Email();
		emailInterno.getId().setIdEmpresa(empresa.getId());
		emailInterno.setAssunto(assuntoEmail);
		emailInterno.setOrigem(TipoModulo.DEMANDAS.getSigla());
		emailInterno.setDestinatarios(destInternos);

		coreService.saveEmail(emailInterno, coreService.processTemplate(null, "demandaRevisaoFxd.tpl", tplData));
	}

	
	@Override
	public List<DemandaObjetivo> findObjetivos(Integer idEmpresa, String search, Integer grupo) {
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return demandaObjetivoDAO.findAll(idEmpresa, search, grupo);
	}

	
	@Override
	public DemandaObjetivo getObjetivoById(Integer idObjetivo) {
		if (idObjetivo == null || idObjetivo.equals(0)) {
			throw new BusinessException("Identificador do objetivo não informado.");
		}
		return demandaObjetivoDAO.getById(idObjetivo);
	}

	
	@Override
	@Transactional
	public DemandaObjetivo saveObjetivo(DemandaObjetivo objetivo, Integer idUsuario) throws BusinessException {
		if (idUsuario == null) throw new BusinessException("Usuário não informado");
		if (objetivo == null) throw new BusinessException("Área não informada.");
		
		objetivo = demandaObjetivoDAO.save(objetivo, idUsuario);
		return objetivo;
	}

	
	/**
	 * Refuses deletion while any demand or demand type references the objective, counted by table
	 * and column name; the counts run before the existence check. Then the objective's model
	 * files, their link rows and finally the objective are removed.
	 */
	@Override
	@Transactional
	public void deleteObjetivo(Integer idObjetivo) throws BusinessException {
		DemandaObjetivo objetivo = demandaObjetivoDAO.getById(idObjetivo);
		if (coreService.getCountTable("demanda", "oid_objetivo_demanda", idObjetivo).intValue() > 0) {
			throw new BusinessException("O objetivo informado possui relação com demandas, impossível prosseguir.");
		}
		if (coreService.getCountTable("demanda_tipo", "oid_objetivo_demanda", idObjetivo).intValue() > 0) {
			throw new BusinessException("O objetivo informado possui relação com demandas, impossível prosseguir.");
		}
		
		if (objetivo == null) throw new BusinessException("Objetivo para exclusão não informado.");
		
		try {
			List<DemandaObjetivoModeloAnexo> modelos = demandaObjetivoModeloAnexoDAO.findAllByObjetivo(idObjetivo);
			for (DemandaObjetivoModeloAnexo modelo : modelos) { 
				gedService.removeAnexo(modelo.getIdEmpresa(),modelo.getId().getIdAnexo());
			}
			demandaObjetivoModeloAnexoDAO.deleteByObjetivo(idObjetivo);
			
			demandaObjetivoDAO.delete(objetivo);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	
	@Override
	public List<Anexo> findModelosByObjetivo(Integer idObjetivo) {
		if (idObjetivo == null || idObjetivo.equals(0)) {
			throw new BusinessException("Identificador do objetivo não informado.");
		}
		return demandaObjetivoModeloAnexoDAO.findAnexosByObjetivo(idObjetivo);
	}

	
	/**
	 * Links an already stored document as a model of an objective, placed after the current models
	 * through getNextOrdem.
	 */
	@Override
	@Transactional
	public DemandaObjetivoModeloAnexo saveModeloObjetivo(Integer idEmpresa, Integer idObjetivo, Integer idAnexo, Integer idUsuario) throws BusinessException {
		if (idUsuario == null) 
			throw new BusinessException("Usuário não informado");
		if (idEmpresa == null) 
			throw new BusinessException("Empresa não informada.");
		if (idObjetivo == null) 
			throw new BusinessException("Objetivo não informado.");
		if (idAnexo == null) 
			throw new BusinessException("Anexo do modelo não informado.");
		
		DemandaObjetivoModeloAnexo modelo = new DemandaObjetivoModeloAnexo();
		modelo.getId().setIdObjetivo(idObjetivo);
		modelo.getId().setIdAnexo(idAnexo);
		modelo.setIdEmpresa(idEmpresa);
		modelo.setOrdem(demandaObjetivoModeloAnexoDAO.getNextOrdem(idObjetivo));
		modelo.setDatHorCadastro(LocalDateTime.now());
		modelo.setIdUsuarioIns(idUsuario);
		return demandaObjetivoModeloAnexoDAO.save(modelo);
	}

	
	/**
	 * Removes the link row first and then the document itself.
	 */
	@Override
	@Transactional
	public void removeModeloObjetivo(Integer idEmpresa, Integer idObjetivo, Integer idAnexo) throws BusinessException {
		if (idObjetivo != null && idAnexo != null) {
			demandaObjetivoModeloAnexoDAO.deleteByObjetivoAndAnexo(idObjetivo, idAnexo);
			gedService.removeAnexo(idEmpresa, idAnexo);
		} else {
			throw new BusinessException("Modelo para exclusão não informado.");
		}
	}

	
	/**
	 * Adds a comment, optionally with one file, to the latest revision of an open demand as an
	 * INTERNO entry of DEMANDA origin. A file needs a TipoAnexoDemanda code, is stored through
	 * saveAnexoHistorico and returns without sending mail. A comment without a file gets the next
	 * sequence, is saved and triggers an external modification mail. Returns null when the user
	 * fails validaUsuario.
	 */
	@Override
	@Transactional
	public DemandaHistorico createHistorico(Integer idEmpresa, Integer idDemanda, String descricao, String login, MultipartFile file, String tipoAnexo) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idDemanda == null) {
			throw new BusinessException("Identificador da demanda não informado.");
		}
		if (descricao == null || descricao.isEmpty()) {
			throw new BusinessException("Descrição do comentário não informada.");
		}
		if (login == null || login.isEmpty()) {
			throw new BusinessException("Usuário da demanda não informado");
		}
		
		PublicUser user = segurancaService.getUsuarioByLogin(login);
		if (user == null) { throw new BusinessException("Usuário da demanda não encontrado"); }
		if (!segurancaService.validaUsuario(user.getId())) {
			return null;
		}
		
		Demanda demanda = this.getDemandaById(idDemanda, idEmpresa, null);
		if (demanda == null) {
			throw new BusinessException("Demanda não encontrada para o identificador informado.");
		}
		if (!demanda.isAberta()) {
			throw new BusinessException("Demanda não está em aberto para permitir novos comentários.");
		}
		
		DemandaHistorico historico = new DemandaHistorico();
		historico.getId().setIdEmpresa(idEmpresa);
		historico.getId().setIdDemanda(idDemanda);
		historico.getId().setVersao(demanda.getId().getVersao());
		historico.setDatHorHistorico(LocalDateTime.now());
		historico.setDescricao(descricao);
		// The description is HTML-escaped before wrapping, so "a<b" is stored as "<p>a&lt;b</p>".
		historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(descricao) + "</p>");
		historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
		historico.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
		historico.setIdUsuarioHistorico(user.getId());
		historico.setIdUsuarioIns(user.getId());
		
		DemandaHistorico saved = null;
		
		if (file != null) {
			if (tipoAnexo == null || tipoAnexo.trim().isEmpty()) {
				throw new BusinessException("Tipo de Anexo não informado");
			} else {
				Boolean found = false;
				for (TipoAnexoDemanda tipoBase : TipoAnexoDemanda.values()) {
					if (tipoBase.getCode().equals(tipoAnexo)) {
						found = true;
						break;
					}
				}
				if (!found) {
					throw new BusinessException("Tipo de anexo é inválido, deve ser 'Projeto/Orçamento: Básico, Funcional ou Executivo; Ofício/Foto/Outros'.");
				}
			}
			historico.setTipoAnexo(tipoAnexo);
			
			logger.debug("Files Uploaded, proceeding to Persist/JCR Storage...");
			saved = this.saveAnexoHistorico(historico.getId().getIdEmpresa(), historico, demanda.getNroProtocolo(), demanda.getIdUsuarioDemanda(), file);
			return saved;
		} else {
			if (historico.getId().getSequencia() == null) {
				historico.getId().setSequencia(demandaHistoricoDAO.getNextSeq(idEmpresa, idDemanda));
			}
			saved = demandaHistoricoDAO.save(historico, user.getId());
		}
		
		this.generateMailExterno(demanda, null, null, false);
		
		return saved;
	}

	
	/**
	 * Adds a comment to an open demand; sending files also creates a new revision. Each file must
	 * match a file rule of the demand's type by sequence. The demand is cloned into versaoAtual +
	 * 1 with the pending status, every file becomes an FX entry on that version, and versaoAtual
	 * then moves to it. Without files, a single comment is saved at the current version.
	 * Afterwards a revision mail (failure non-fatal) or an external modification mail is sent.
	 */
	@Override
	@Transactional
	public Boolean createHistorico(Integer idEmpresa, Integer idDemanda, String descricao, String login, MultipartFile[] files, List<Integer> sequenciasArquivo) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idDemanda == null) {
			throw new BusinessException("Identificador da demanda não informado.");
		}
		if (descricao == null || descricao.isEmpty()) {
			throw new BusinessException("Descrição do comentário não informada.");
		}
		if (login == null || login.isEmpty()) {
			throw new BusinessException("Usuário da demanda não informado");
		}
		
		PublicUser user = segurancaService.getUsuarioByLogin(login);
		if (user == null) { throw new BusinessException("Usuário da demanda não encontrado"); }
		if (!segurancaService.validaUsuario(user.getId())) {
			return null;
		}
		
		Demanda demanda = this.getDemandaById(idDemanda, idEmpresa, null);
		if (demanda == null) {
			throw new BusinessException("Demanda não encontrada para o identificador informado.");
		}
		if (!demanda.isAberta()) {
			throw new BusinessException("Demanda não está em aberto para permitir novos comentários.");
		}
		
		// Caso esteja usando files.
		ArrayList<DemandaTipoArquivo> tiposArquivosLst = new ArrayList<DemandaTipoArquivo>();
		Usuario usuarioCompleto = segurancaService.getUsuarioById(user.getId());
		if (files != null && files.length > 0) {
			// Blocks files only for faixa-de-domínio demands whose status has permitirComentario
			// 0, and only for users of a private or public demand access type; other users can
			// still upload.
			if (TipoDemanda.FAIXA_DOMINIO.getCode().equals(demanda.getGrupo())
					&& demanda.getStatusInfo() != null
					&& Integer.valueOf(0).equals(demanda.getStatusInfo().getPermitirComentario())
					&& usuarioCompleto != null 
					&& (
							TipoUsuario.ACESSO_DEMANDA_PRIVADA.getCode().equals(usuarioCompleto.getTipo())
							|| TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode().equals(usuarioCompleto.getTipo())
							)
					) 
			{
				throw new BusinessException("Não é possível enviar documentos enquanto a demanda aguarda análise da concessionária.");
			}
			if (sequenciasArquivo == null || sequenciasArquivo.isEmpty()) {
				throw new BusinessException("É necessário informar os tipos de arquivos enviados.");
			} else {
				if (sequenciasArquivo.size() != files.length) {
					throw new BusinessException("Sequências de arquivo (Tipos) não informados no(s) arquivo(s) anexado(s).");
				}
				List<DemandaTipoArquivo> tiposArquivosDB = demandaTipoArquivoDAO.findAllByTipo(demanda.getIdTipo());
				DemandaTipoArquivo found = null;
				for (Integer seqArquivo : sequenciasArquivo) {
					found = null;
					for (DemandaTipoArquivo tipoBase : tiposArquivosDB) {
						if (tipoBase.getId().getSequencia().equals(seqArquivo)) {
							found = tipoBase;
							break;
						}
					}
					if (found == null) {
						throw new BusinessException("Tipo de demanda não encontrado. Sequência (" + seqArquivo + ").");
					} else {
						tiposArquivosLst.add(found);
					}
				}
			}
		}
		
		LocalDateTime sysDate = LocalDateTime.now();
		// The new revision number starts from versaoAtual, read as 0 when null.
		Integer versao = demanda.getVersaoAtual();
		if (versao == null) {
			versao = Integer.valueOf(0);
		}
		
		if (files != null && files.length > 0) {
			logger.debug("Files Uploaded, proceeding to Persist/JCR Storage...");
			int idx = 0;
			if (versao != null) {
				logger.debug("Gerando nova versão da Demanda, novo pacote de dados...");
				Demanda demandaNew = null;
				Integer statusPadrao = null;
				try {
					versao++;
					// cloneBean makes a shallow property copy, so the id is cloned separately and
					// changing the new version leaves the original key untouched. Example:
					// versaoAtual 2 produces a row at version 3 with versaoAtual 3 and the pending
					// status; the loaded demand's status is set to pending as well.
					demandaNew = (Demanda)BeanUtils.cloneBean(demanda);
					BeanUtils.setProperty(demandaNew, "id", BeanUtils.cloneBean(demanda.getId()));
					demandaNew.getId().setVersao(versao);
					demandaNew.setVersaoAtual(versao);
					statusPadrao = (Integer)coreService.getRefValueByName(demanda.getId().getIdEmpresa(), TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
					if (statusPadrao == null) {
						throw new BusinessException("Status padrão não configurado em Demandas/Faixa domínio.");
					}
					demandaNew.setStatus(statusPadrao);
					demanda.setStatus(statusPadrao);
					
					// saveAndFlush writes the new revision immediately, before any file is stored.
					demandaDAO.saveAndFlush(demandaNew);
				} catch (NoSuchMethodException | InvocationTargetException | InstantiationException
						| IllegalAccessException nsmExc) {
					logger.error("Erro cloned", nsmExc.getMessage());
					throw new BusinessException("Não foi possível atualizar a versão atual da Demanda.");
				}
			}
			
			for (MultipartFile file : files) {
				// Verificar extensao x tipo
				DemandaTipoArquivo tipoArquivo = tiposArquivosLst.get(idx++);
				String extensao = FilenameUtils.getExtension(file.getOriginalFilename());
				if (extensao != null && !extensao.toLowerCase().matches(tipoArquivo.getExtensao().trim().toLowerCase())) {
					throw new BusinessException(String.format("Arquivo ('%s'), tipo de extensão enviada ('%s'), diferente da esperada ('%s') ", file.getOriginalFilename(), extensao, tipoArquivo.getExtensao()));
				}
				
				// Verificar tamanho.
				if (tipoArquivo.getTamanhoMaximoUpload() != null) {
					// Size in megabytes compared directly with the rule's maximum, e.g. 3,145,728
					// bytes is 3.0 and passes a limit of 3.
					Double tamanhoArquivo = ((double)file.getSize() / 1024.0 / 1024.0);
					if (tamanhoArquivo > tipoArquivo.getTamanhoMaximoUpload()) {
						throw new BusinessException(String.format("Arquivo '%s' está num tamanho superior ao esperado (%d).", file.getOriginalFilename(), tipoArquivo.getTamanhoMaximoUpload()));
					}
				}
				
				DemandaHistorico historico = new DemandaHistorico();
				historico.getId().setIdEmpresa(idEmpresa);
				historico.getId().setIdDemanda(idDemanda);
				historico.getId().setVersao(versao);
				historico.setDatHorHistorico(sysDate);
				historico.setDescricao(descricao);
				historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(descricao) + "</p>");
				historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
				historico.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
				historico.setIdUsuarioHistorico(user.getId());
				historico.setIdUsuarioIns(user.getId());
				historico.setTipoAnexo("FX");
				
				saveAnexoHistorico(historico.getId().getIdEmpresa(), historico, demanda.getNroProtocolo(), demanda.getIdUsuarioDemanda(), file);
			}
			
			// Atualizar versao atual da demanda
			demandaDAO.updateVersaoAtual(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), versao, versao);
		} else {
			DemandaHistorico historico = new DemandaHistorico();
			historico.getId().setIdEmpresa(idEmpresa);
			historico.getId().setIdDemanda(idDemanda);
			historico.getId().setVersao(versao);
			historico.setDatHorHistorico(sysDate);
			historico.setDescricao(descricao);
			historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(descricao) + "</p>");
			historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
			historico.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
			historico.setIdUsuarioHistorico(user.getId());
			historico.setIdUsuarioIns(user.getId());
			
			if(historico.getId().getSequencia() == null) {
				historico.getId().setSequencia(demandaHistoricoDAO.getNextSeq(idEmpresa, idDemanda));
			}
			demandaHistoricoDAO.save(historico, user.getId());
		}
		
		// The in-memory demand is moved to the new version, so the notification texts and links
		// refer to it.
		final boolean novaVersaoCriada = (files != null && files.length > 0);
		if (novaVersaoCriada) {
			demanda.getId().setVersao(versao);
			demanda.setVersaoAtual(versao);
		}
		
		if (novaVersaoCriada) {
			try {
				if (TipoDemanda.FAIXA_DOMINIO.getCode().equals(demanda.getGrupo()))
					this.generateMailRevisaoFxd(demanda);
				else
					this.generateMailExterno(demanda, "Nova versão/revisão da demanda", null, false);
			}
			catch (BusinessException exc) {
				// relancarSeRollbackOnly is used so a mail failure propagates only in the
				// rollback-only case; otherwise it is logged and history and files are kept.
				EmailNaoFatal.relancarSeRollbackOnly(exc);
				logger.error("Falha ao gerar e-mail do histórico (o histórico e os arquivos foram mantidos): " + "idEmpresa={}, idDemanda={}",
						demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), exc);
			}
		} else {
			this.generateMailExterno(demanda, null, null, false);
		}
		return true;
	}

	/**
	 * Resolves the full user by login or e-mail (null for a null login) and delegates to the
	 * overload below.
	 */
	@Override
	@Transactional
	public DemandaHistorico createHistoricoAnonymousUser(Integer idEmpresa, Integer idDemanda, String descricao,
			String login, MultipartFile file, String tipoAnexo, boolean isAnonimo) throws BusinessException {
		return createHistoricoAnonymousUser(idEmpresa, idDemanda, descricao, login, file, tipoAnexo, isAnonimo,
				login != null ? segurancaService.getUsuarioByLoginOrMail(login) : null);
	}

	/**
	 * Adds a comment, optionally with one file, and can hide its author. Origin and access type
	 * come from the supplied Usuario, while the author id comes from the login lookup. The
	 * external mail is sent only for comments without a file. For an anonymous entry, the returned
	 * object has its user and user id cleared after the save.
	 */
	@Override
	@Transactional
	public DemandaHistorico createHistoricoAnonymousUser(Integer idEmpresa,
			Integer idDemanda, String descricao, String login,
			MultipartFile file, String tipoAnexo, boolean isAnonimo, Usuario usuario)
			throws BusinessException {

		if (idEmpresa == null) {
			throw new BusinessException(
					"Identificador da empresa não informado.");
		} else if (idDemanda == null) {
			throw new BusinessException(
					"Identificador da demanda não informado.");
		} else if (descricao == null || descricao.isEmpty()) {
			throw new BusinessException("Descrição do comentário não informada.");
		} else if (login == null || login.isEmpty()) {
			throw new BusinessException("Usuário da demanda não informado");
		}

		PublicUser user = this.segurancaService.getUsuarioByLogin(login);
		if (user == null) {
			throw new BusinessException("Usuário da demanda não encontrado");
		} else if (!this.segurancaService.validaUsuario(user.getId())) {
			return null;
		}

		Demanda demanda = this.getDemandaById(idDemanda, idEmpresa, null);
		if (demanda == null) {
			throw new BusinessException(
					"Demanda não encontrada para o identificador informado.");
		} else if (!demanda.isAberta()) {
			throw new BusinessException(
					"Demanda não está em aberto para permitir novos comentários.");
		}

		DemandaHistorico historico = new DemandaHistorico();
		historico.getId().setIdEmpresa(idEmpresa);
		historico.getId().setIdDemanda(idDemanda);
		// seta a última versão
		historico.getId().setVersao(demanda.getId().getVersao());

		historico.setDatHorHistorico(LocalDateTime.now());
		historico.setDescricao(descricao);
		historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(descricao) + "</p>");
		historico.setOrigem(TipoOrigemHistorico.getTipoOrigemHistorico(
				usuario).getCode());
		historico.setTipoAcesso(TipoAcessoHistorico.getTipoAcessoHistorico(
				usuario).getCode());
		historico.setIdUsuarioHistorico(user.getId());
		historico.setIdUsuarioIns(user.getId());
		// The flag is stored as the character '1' or '0', the same encoding tested before
		// returning.
		historico.setIndAnonimo(isAnonimo ? '1' : '0');

		DemandaHistorico saved = null;

		if (file != null) {

			if (tipoAnexo == null || tipoAnexo.trim().isEmpty()) {
				throw new BusinessException("Tipo de Anexo não informado");
			}

			Boolean found = false;
			for (TipoAnexoDemanda tipoBase : TipoAnexoDemanda.values()) {
				if (tipoBase.getCode().equals(tipoAnexo)) {
					found = true;
					break;
				}
			}

			if (!found) {
				throw new BusinessException(
						"Tipo de anexo é inválido, deve ser 'Projeto/Orçamento: Básico, Funcional ou Executivo; Ofício/Foto/Outros'.");
			}

			historico.setTipoAnexo(tipoAnexo);
			logger.debug("Files Uploaded, proceeding to Persist/JCR Storage...");
			saved = this.saveAnexoHistorico(historico.getId().getIdEmpresa(), historico,
					demanda.getNroProtocolo(),
					demanda.getIdUsuarioDemanda(), file);
		} else {
			// salva comentários sem anexos
			if (historico.getId().getSequencia() == null) {
				historico.getId().setSequencia(
						this.demandaHistoricoDAO.getNextSeq(idEmpresa,
								idDemanda));
			}
			saved = demandaHistoricoDAO.save(historico, user.getId());

			this.generateMailExterno(demanda, null, null, false);
		}

		if (saved != null && saved.getIndAnonimo() != null
				&& saved.getIndAnonimo().equals('1')) {
			saved.setUsuario(null);
			saved.setIdUsuarioHistorico(null);
		}

		return saved;
	}

	/**
	 * Saves an answer to an existing history entry as a new entry pointing back through
	 * seqHistoricoOrigem, at the origin's version and with the demand's next sequence. Access
	 * defaults to INTERNO unless tipoAcesso is given. origemResposta must be non-null because its
	 * code is read directly. findHistoricos later places the answer under its origin.
	 */
	@Override
	@Transactional
	public DemandaHistorico saveResposta(Integer idEmpresa, Integer idDemanda,
			Integer seqHistorico, Integer versao, Character tipoAcesso, String resposta,
			String respostaHtml, Integer idUsuarioResposta,
			TipoOrigemHistorico origemResposta) throws BusinessException {

		logger.debug(
				"saveResposta - idEmpresa: {}, idDemanda: {}, seqHistorico: {}, versao: {}",
				idEmpresa, idDemanda, seqHistorico, versao);

		if (idEmpresa == null) {
			throw new BusinessException(
					"Identificador da empresa não informado.");
		} else if (idDemanda == null) {
			throw new BusinessException(
					"Identificador da demanda não informado.");
		} else if (seqHistorico == null) {
			throw new BusinessException(
					"Identificador da sequência não informado.");
		}

		// A null version falls back to the latest, then to 0.
		if (versao == null) {
			versao = this.demandaDAO.getLastVersao(idEmpresa, idDemanda);
			if (versao == null) {
				versao = 0;
			}
		}

		// verifica se o histórico ao qual a resposta se refere existe para
		// permitir a inserção
		DemandaHistorico histDB = this.getHistoricoById(idDemanda, idEmpresa,
				seqHistorico, versao);
		if (histDB == null) {
			throw new BusinessException("Histórico Origem não foi encontrado.");
		}

		// verifica se o usuário da resposta foi informado
		if (idUsuarioResposta == null) {
			throw new BusinessException(
					"Usuário da resposta não foi informado.");
			// verifica se o conteúdo foi informado
		} else if (resposta == null || resposta.isEmpty()) {
			throw new BusinessException(
					"O conteúdo da resposta não foi informada.");
		}

		DemandaHistorico histResp = new DemandaHistorico();
		histResp.getId().setIdEmpresa(histDB.getId().getIdEmpresa());
		histResp.getId().setIdDemanda(histDB.getId().getIdDemanda());
		histResp.getId().setVersao(histDB.getId().getVersao());
		histResp.getId().setSequencia(
				this.demandaHistoricoDAO.getNextSeq(idEmpresa, idDemanda));
		histResp.setSeqHistoricoOrigem(histDB.getId().getSequencia());
		histResp.setDatHorHistorico(LocalDateTime.now());
		histResp.setDescricao(resposta);
		histResp.setDescricaoHtml(respostaHtml);
		histResp.setIdUsuarioHistorico(idUsuarioResposta);
		histResp.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
		if (tipoAcesso != null) {
			histResp.setTipoAcesso(tipoAcesso);
		}
		// The answer's origin is supplied by the caller; it is not copied from the answered entry.
		histResp.setOrigem(origemResposta.getCode());

		DemandaHistorico saved = this.demandaHistoricoDAO.save(histResp, idUsuarioResposta);

		this.createLog(idEmpresa, idDemanda, "Histórico respondido",
				"Histórico de origem: " + seqHistorico, idUsuarioResposta);

		return saved;
	}

	
	/**
	 * Computes and saves the four prioritisation indexes. Weights come from the company's
	 * PesoPriorizacao rows (MUNIC, TRAF, ACID as percentages), or fixed 50/25/25 when there are
	 * none; a type missing from the rows keeps weight 0. The municipal index is 0.6 times the PIB
	 * band score plus 0.4 times the population band score. Traffic and accident indexes are 0, so
	 * the global index equals the MUNIC weight times the municipal index.
	 */
	private void calculaIndicePriorizacao(Demanda demanda) {
		logger.debug("Calculando índices de priorização...{}",
				demanda.getTitulo());

		Double indiceMun = 0D, indiceAcid = 0D, indiceTraf = 0D, indiceGlob = 0D;
		Double pesoMun = 0D, pesoTraf = 0D, pesoAcid = 0D;

		// Busca os pesos de priorização
		List<PesoPriorizacao> pesos = this.findPesos(demanda.getId()
				.getIdEmpresa(), null);
		if (pesos == null || pesos.isEmpty()) {
			// percentuais fixos
			pesoMun = 0.5D;
			pesoTraf = 0.25D;
			pesoAcid = 0.25D;
		} else {
			for (PesoPriorizacao peso : pesos) {
				if (peso.getTipo().equalsIgnoreCase("MUNIC")) {
					// Percentages become fractions, so 40 gives 0.4.
					pesoMun = peso.getPercentual().doubleValue() / 100D;
				} else if (peso.getTipo().equalsIgnoreCase("TRAF")) {
					pesoTraf = peso.getPercentual().doubleValue() / 100D;
				} else if (peso.getTipo().equalsIgnoreCase("ACID")) {
					pesoAcid = peso.getPercentual().doubleValue() / 100D;
				}
			}
		}

		// Busca os índices de priorização
		List<IndicePriorizacao> indices = this.findIndices(demanda.getId()
				.getIdEmpresa(), null);

		Cidade cidade = cadastroService.getCidadeById(demanda
				.getIdCidade());
		if (cidade != null) {
			// PIB
			Double valPib = 0D, valPop = 0D;
			Double notaPib = 0D, notaPop = 0D;
			Double pesoPib = 0.6D, pesoPop = 0.4D;

			if (cidade.getPib() != null) {
				valPib = cidade.getPib().doubleValue();
				// The first PIB band whose inclusive range contains the value sets the score. With
				// bands 0–1000 scoring 2 and 1000–5000 scoring 4, a PIB of exactly 1000 scores 2
				// because the earlier band matches first.
				for (IndicePriorizacao indice : indices) {
					if (indice.getTipo().equals("PIB")
							&& indice.getFaixaInicial().doubleValue() <= valPib
							&& indice.getFaixaFinal().doubleValue() >= valPib) {
						notaPib = indice.getPeso().doubleValue();
						break;
					}
				}
			}

			// População
			if (cidade.getHabitantes() != null) {
				valPop = cidade.getHabitantes().intValue() * 1D;
				for (IndicePriorizacao indice : indices) {
					if (indice.getTipo().equals("POP")
							&& indice.getFaixaInicial().doubleValue() <= valPop
							&& indice.getFaixaFinal().doubleValue() >= valPop) {
						notaPop = indice.getPeso().doubleValue();
						break;
					}
				}
			}

			// calculos
			indiceMun = ((notaPib * pesoPib) + (notaPop * pesoPop));

		}

		// índices de acidentes e de tráfego ainda fixos em zero
		double valTrafegoMedio = 0;
		double percentualAcidentes = 0;

		indiceAcid = percentualAcidentes;
		indiceTraf = valTrafegoMedio;

		// Example: PIB score 4, population score 5 and MUNIC weight 0.5 give 0.6×4 + 0.4×5 = 4.4
		// municipal and 0.5×4.4 = 2.2 global.
		indiceGlob = (pesoMun * indiceMun) + (pesoAcid * indiceAcid)
				+ (pesoTraf * indiceTraf);
		// Going through Double.toString keeps the short decimal form, so 4.4 is stored as 4.4
		// rather than the long binary expansion new BigDecimal(double) would produce.
		demanda.setIndicePriorizaMunic(new BigDecimal(indiceMun.toString()));
		demanda.setIndicePriorizaAcidente(new BigDecimal(indiceAcid.toString()));
		demanda.setIndicePriorizaTrafego(new BigDecimal(indiceTraf.toString()));
		demanda
				.setIndicePriorizacaoGlobal(new BigDecimal(indiceGlob.toString()));

		// The demand is saved here, so callers get the indexes persisted without their own save.
		this.demandaDAO.save(demanda);
	}

	@Override
	public List<IndicePriorizacao> findIndices(Integer idEmpresa, String search) {
		return this.indicePriorizacaoDAO.findAll(idEmpresa, search);
	}

	@Override
	public IndicePriorizacao getIndiceById(Integer idIndice) {
		if (idIndice == null || idIndice.equals(0)) {
			throw new BusinessException(
					"Identificador do índice não informado.");
		} else {
			return this.indicePriorizacaoDAO.getById(idIndice);
		}
	}

	/**
	 * Bands are saved as given with no overlap check, so the first matching band in DAO order
	 * decides the scores in calculaIndicePriorizacao.
	 */
	@Override
	@Transactional
	public IndicePriorizacao saveIndice(IndicePriorizacao indice, Integer idUsuario)
			throws BusinessException {
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		} else if (indice == null) {
			throw new BusinessException("Índice não informada.");
		}

		indice = indicePriorizacaoDAO.save(indice, idUsuario);

		return indice;
	}

	@Override
	@Transactional
	public void deleteIndice(Integer idIndice, Integer idEmpresa)
			throws BusinessException {
		IndicePriorizacao indice = this.indicePriorizacaoDAO.getById(idIndice);
		if (indice == null) {
			throw new BusinessException(
					"Objetivo para exclusão não informado.");
		}
		try {
			this.indicePriorizacaoDAO.delete(indice);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<PesoPriorizacao> findPesos(Integer idEmpresa, String tipo) {
		return this.pesoPriorizacaoDAO.findAll(idEmpresa, tipo);
	}

	@Override
	public PesoPriorizacao getPesoById(Integer idPeso) {
		if (idPeso == null || idPeso.equals(0)) {
			throw new BusinessException("Identificador do peso não informado.");
		} else {
			return this.pesoPriorizacaoDAO.getById(idPeso);
		}
	}

	@Override
	@Transactional
	public PesoPriorizacao savePeso(PesoPriorizacao peso, Integer idUsuario)
			throws BusinessException {
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		} else if (peso == null) {
			throw new BusinessException("Peso não informado.");
		}

		peso = pesoPriorizacaoDAO.save(peso, idUsuario);

		return peso;
	}

	@Override
	@Transactional
	public void deletePeso(Integer idPeso) throws BusinessException {
		PesoPriorizacao peso = this.pesoPriorizacaoDAO.getById(idPeso);
		if (peso == null) {
			throw new BusinessException("Peso para exclusão não informado.");
		}
		try {
			this.pesoPriorizacaoDAO.delete(peso);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<DemandaResponsavel> findByDemanda(Integer idEmpresa,
			Integer idDemanda) {
		if (idEmpresa == null) {
			throw new BusinessException(
					"Identificador da empresa não informado.");
		} else if (idDemanda == null) {
			throw new BusinessException(
					"Identificador da demanda não informado.");
		}

		return this.demandaResponsavelDAO.findByDemanda(idEmpresa, idDemanda);
	}

	/**
	 * Saves the responsible and logs the addition with the user's name, falling back to the login
	 * and then to "Usuário não encontrado".
	 */
	@Override
	@Transactional
	public DemandaResponsavel saveDemandaResponsavel(DemandaResponsavel resp,
			Integer idUsuario) throws BusinessException {
		if (resp == null) {
			throw new BusinessException("Estrutura da demanda não informada.");
		} else if (idUsuario == null) {
			throw new BusinessException(
					"Identificador do usuário não informado.");
		}
		DemandaResponsavel saved = this.demandaResponsavelDAO.save(resp, idUsuario);

		Usuario responsavel = segurancaService.getUsuarioById(resp
				.getIdResponsavel());
		String nomeResponsavel = (responsavel != null ? ((responsavel.getNome() != null) ? responsavel.getNome() : responsavel.getLogin()) : "Usuário não encontrado");

		// Cria log de alteração
		createLog(resp.getId().getIdEmpresa(), resp.getId().getIdDemanda(),
				"Responsável adicionado", "Responsável: " + nomeResponsavel,
				idUsuario);

		return saved;
	}

	/**
	 * Registers a responsible for the OPB area: the area's configured responsible, else the first
	 * user listed in the area. Nothing happens when an argument is missing or no user is found.
	 * The row uses order 1 at the demand's version. Area and responsible are also copied onto the
	 * demand object, which the caller saves.
	 */
	private void autoResponsaveisPorAreaOpb(Demanda demanda, Integer idAreaOpb,
			Integer idUsuario) {
		
		if (demanda == null || demanda.getId() == null || idAreaOpb == null) {
			return;
		}

		Integer idEmpresa = demanda.getId().getIdEmpresa();
		Integer idResponsavel = null;
		
		// The configured responsible of the area row takes precedence over the area's user list.
		EmpresaArea areaOpb = empresaAreaDAO.getById(idAreaOpb);
		if(areaOpb != null) {
			idResponsavel = areaOpb.getIdResponsavel();
		}
		
		if(idResponsavel == null) {
			// Se resp. não pré-informado, obter o primeiro usuário
			// na area da divisao
			List<UsuarioArea> usuariosArea = usuarioAreaDAO.findUsuariosByArea(idAreaOpb);
			
			if(usuariosArea == null || usuariosArea.isEmpty()) {
				return;
			}
			
			idResponsavel = usuariosArea.get(0).getId().getIdUsuario();
		}
		
		// Registra o responsável da área
		DemandaResponsavel resp = new DemandaResponsavel();
		resp.setId(new DemandaResponsavelPK());
		resp.getId().setIdEmpresa(idEmpresa);
		resp.getId().setIdDemanda(demanda.getId().getIdDemanda());
		resp.getId().setVersao(demanda.getId().getVersao());
		resp.setIdArea(idAreaOpb);
		resp.setIdResponsavel(idResponsavel);
		resp.setOrdem(1);
		resp.setDatHorCadastro(LocalDateTime.now());
		resp.setIdUsuarioIns(idUsuario);

		this.demandaResponsavelDAO.save(resp, idUsuario);
		
		demanda.setIdAreaEmpresa(idAreaOpb);
		demanda.setIdResponsavelArea(idResponsavel);
	}

	
	/**
	 * Deletes the responsible with the given sequence. The log name comes from the row matching
	 * that sequence. Audit and log are attributed to idResponsavel and happen only when the DAO
	 * reports a deleted row; the audit IP is null.
	 */
	@Override
	@Transactional
	public void deleteDemandaResponsavel(Integer idEmpresa, Integer idDemanda,
			Integer sequencia, Integer idResponsavel, Integer versao)
			throws BusinessException {
		if (sequencia == null) {
			throw new BusinessException(
					"Identificador da sequência não informado.");
		} else if (idEmpresa == null) {
			throw new BusinessException(
					"Identificador da empresa não informado.");
		} else if (idDemanda == null) {
			throw new BusinessException(
					"Identificador da demanda não informado.");
		}

		List<DemandaResponsavel> responsaveis = this.demandaResponsavelDAO
				.findByDemanda(idEmpresa, idDemanda);
		DemandaResponsavel responsavel = null;
		for(DemandaResponsavel resp : responsaveis) {
			if(resp.getId().getSequencia().equals(sequencia)) {
				responsavel = resp;
				break;
			}
		}
		String nomeResponsavel = "Responsável não encontrado";
		if(responsavel != null) {
			Usuario usr = segurancaService.getUsuarioById(responsavel.getIdResponsavel());
			nomeResponsavel = (usr != null ? ((usr.getNome() != null) ? usr.getNome() : usr.getLogin()) : "Usuário não encontrado");
		}

		try {
			// The DAO returns the number of deleted rows; zero skips audit and log silently.
			if (this.demandaResponsavelDAO.delete(idEmpresa, idDemanda, sequencia) > 0) {
				Usuario usr = segurancaService.getUsuarioById(idResponsavel);
				this.segurancaService.registraAuditoria(idEmpresa, 
						String.format("Aprovador '%d' removido, demanda: %d", sequencia, idDemanda),
						usr.getId(), TipoEventoAuditoria.DEMANDA_MODIFICAR.getCode(), null);
				
				// Cria log de alteração
				createLog(idEmpresa, idDemanda,
						"Responsável removido", "Responsável: " + nomeResponsavel,
						idResponsavel);
			}
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	
	@Override
	public Map<String, Integer> findResumoDemandasByStatus(Integer idEmpresa) {
		return findResumoDemandasByStatus(idEmpresa, null);
	}

	/**
	 * Counts current-revision demands of a company, optionally of one group, per status and per
	 * status combined with type (":T:"), area (":A:") and road (":R:"). Example keys: "Pendente" =
	 * 5, "Pendente:T:Acesso" = 2, "Pendente:A:Não informada" = 1.
	 */
	@Override
	public Map<String, Integer> findResumoDemandasByStatus(Integer idEmpresa, Integer grupo) {
		if (idEmpresa == null)
			throw new BusinessException("ID da empresa não informado.");
		
		ArrayList<Integer> empresasId = new ArrayList<>();
		empresasId.add(idEmpresa);
		
		List<Demanda> demandas = demandaDAO.findAll(empresasId, null, null, null, null, null, null, null, null, null, null, null, null, null, null, grupo, null);
		
		HashMap<String, Integer> resultado = new HashMap<>();
		
		for (Demanda demanda : demandas) {
			if (!demanda.getVersaoAtual().equals(demanda.getId().getVersao()))
				continue;
			
			String statusTxt = demanda.getStatusInfo().getDescricao();
			Integer count;
			
			String key = statusTxt;
			count = resultado.get(key);
			if (count == null)
				count = 0;
			resultado.put(key, ++count);
			
			String tipoDesc = "";
			if (demanda.getTipo() != null && demanda.getTipo().getDescricao() != null)
				tipoDesc = demanda.getTipo().getDescricao();
			key = statusTxt + ":T:" + tipoDesc;
			count = resultado.get(key);
			if (count == null)
				count = 0;
			resultado.put(key, ++count);

			String area = "Não informada";
			if (demanda.getArea() != null)
				area = demanda.getArea().getDescricao();
			key = statusTxt + ":A:" + area;
			count = resultado.get(key);
			if (count == null)
				count = 0;
			resultado.put(key, ++count);
			
			String rodoviaTxt = "Não informada";
			if (demanda.getRodovia() != null)
				rodoviaTxt = demanda.getRodovia().getDescricao();
			key = statusTxt + ":R:" + rodoviaTxt;
			count = resultado.get(key);
			if (count == null)
				count = 0;
			resultado.put(key, ++count);
		}

		// Sorted by ascending count into a LinkedHashMap that keeps that order; the merge function
		// is not reached because the keys are already unique.
		LinkedHashMap<String, Integer> sortedMap = resultado.entrySet()
				.stream()
				.sorted(Map.Entry.<String, Integer>comparingByValue())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
						(oldValue, newValue) -> oldValue, LinkedHashMap::new));

		return sortedMap;
	}

	
	/**
	 * Orders keys by the counts they map to in base, ascending.
	 */
	class RankingComparator implements Comparator<String> {

		Map<String, Integer> base;

		public RankingComparator(Map<String, Integer> base) {
			this.base = base;
		}

		@Override
		public int compare(String key1, String key2) {
			return (base.get(key1)).compareTo(base.get(key2));
		}
	}

	/**
	 * Checks that the company and the user exist before saving; the company id is taken from the
	 * entity itself.
	 */
	@Override
	@Transactional
	public PerguntaFrequente savePerguntaFrequente(
			PerguntaFrequente perguntaFrequente, Integer idUsuario) {
		if (perguntaFrequente == null)
			throw new BusinessException("Pergunta frequente não informada.");
		
		Empresa emp = coreService.getEmpresaById(perguntaFrequente.getIdEmpresa());
		if (emp == null)
			throw new BusinessException("Empresa não foi encontrada.");

		if (idUsuario == null)
			throw new BusinessException("Usuário não foi informado.");
		
		Usuario user = segurancaService.getUsuarioById(idUsuario);
		if (user == null)
			throw new BusinessException("Usuário informado não foi encontrado.");

		return perguntaFrequenteDAO.save(perguntaFrequente, user.getId());
	}

	@Override
	public List<PerguntaFrequente> findPerguntasFrequentes(Integer idEmpresa,
			String search) {

		if (idEmpresa == null)
			throw new BusinessException("Empresa não foram informada.");
		
		Empresa emp = coreService.getEmpresaById(idEmpresa);
		if (emp == null)
			throw new BusinessException("Empresa não foi encontrada.");

		return perguntaFrequenteDAO.findAll(idEmpresa, search);
	}

	@Override
	public PerguntaFrequente getPerguntaFrequenteById(
			Integer idPerguntaFrequente) {
		if (idPerguntaFrequente == null)
			throw new BusinessException("ID da Pergunta Frequente não foi informado.");

		return perguntaFrequenteDAO.getById(idPerguntaFrequente);
	}

	@Override
	@Transactional
	public Boolean deletePerguntaFrequente(Integer idPerguntaFrequente) {
		PerguntaFrequente pergunta = getPerguntaFrequenteById(idPerguntaFrequente);
		if (pergunta == null)
			throw new BusinessException("Pergunta Frequente não foi encontrada.");
		
		perguntaFrequenteDAO.delete(pergunta);
		return true;
	}

	/**
	 * Commits a validated spreadsheet preview of faixa-de-domínio catalogue data, creating only
	 * rows flagged new. Objectives come first, then types linked to their objective, then areas,
	 * statuses, indexes, weights and FAQs. Any inconsistent row blocks the whole import. Returns a
	 * process summary with start and end time and the number of created rows.
	 */
	@Override
	@Transactional
	public ProcessoImportacao<Object> importCadastrosFaixaDominio(Integer idEmpresa, Integer idUsuario,
			PreviewCadastroFaixaDominioVO preview) throws BusinessException {
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if (idUsuario == null)
			throw new BusinessException("Usuário não informado.");
		if (preview == null || preview.isVazio())
			throw new BusinessException("Nenhum cadastro para importar.");
		if (preview.getTotalErros() > 0)
			throw new BusinessException(
					"Existem registros inconsistentes na planilha. Corrija-os antes de efetivar a importação.");

		ProcessoImportacao<Object> processo = new ProcessoImportacao<>();
		processo.setHorarioInicio(LocalDateTime.now());
		int criados = 0;

		// Objetivos existentes e novos são mapeados pela descrição normalizada,
		// para vincular os tipos novos que ainda não têm objetivo definido.
		HashMap<String, Integer> objetivoIds = new HashMap<>();
		for (DemandaObjetivo obj : demandaObjetivoDAO.findAll(idEmpresa, null,
				TipoDemanda.FAIXA_DOMINIO.getCode())) {
			// Keys are the normalised description, so a type's correlation key must be normalised
			// the same way to find its objective. A new objective overwrites an existing key with
			// the same normalised text.
			objetivoIds.put(ImportacaoCadastroFaixaDominioHelper.norm(obj.getDescricao()), obj.getId());
		}
		for (LinhaCadastroVO<DemandaObjetivo> linha : preview.getObjetivos()) {
			if (!linha.isNovo()) continue;
			DemandaObjetivo salvo = saveObjetivo(linha.getEntidade(), idUsuario);
			objetivoIds.put(ImportacaoCadastroFaixaDominioHelper.norm(salvo.getDescricao()), salvo.getId());
			criados++;
		}

		for (LinhaCadastroVO<DemandaTipo> linha : preview.getTipos()) {
			if (!linha.isNovo()) continue;
			DemandaTipo tipo = linha.getEntidade();
			if (tipo.getIdObjetivo() == null) {
				Integer idObjetivo = objetivoIds.get(linha.getChaveCorrelacao());
				if (idObjetivo == null)
					throw new BusinessException(String.format(
							"Não foi possível vincular o Tipo '%s' ao seu Objetivo.", tipo.getDescricao()));
				tipo.setIdObjetivo(idObjetivo);
			}
			// The objective object is cleared, leaving the link to idObjetivo. saveTipo then also
			// synchronises the type's file rules.
			tipo.setObjetivo(null);
			saveTipo(tipo, idUsuario);
			criados++;
		}

		for (LinhaCadastroVO<DemandaArea> linha : preview.getAreas()) {
			if (!linha.isNovo()) continue;
			saveArea(linha.getEntidade(), idUsuario);
			criados++;
		}
		for (LinhaCadastroVO<DemandaStatus> linha : preview.getStatus()) {
			if (!linha.isNovo()) continue;
			saveStatus(linha.getEntidade(), idUsuario);
			criados++;
		}
		for (LinhaCadastroVO<IndicePriorizacao> linha : preview.getIndices()) {
			if (!linha.isNovo()) continue;
			saveIndice(linha.getEntidade(), idUsuario);
			criados++;
		}
		for (LinhaCadastroVO<PesoPriorizacao> linha : preview.getPesos()) {
			if (!linha.isNovo()) continue;
			savePeso(linha.getEntidade(), idUsuario);
			criados++;
		}
		for (LinhaCadastroVO<PerguntaFrequente> linha : preview.getFaqs()) {
			if (!linha.isNovo()) continue;
			savePerguntaFrequente(linha.getEntidade(), idUsuario);
			criados++;
		}

		processo.setHorarioTermino(LocalDateTime.now());
		processo.setLinhasImportadas(criados);
		processo.addInfoMsg(String.format("%d cadastro(s) criado(s) com sucesso.", criados));
		return processo;
	}

	@Override
	public List<FaleConosco> findFaleConosco(Integer idEmpresa, String search) {
		if (idEmpresa == null)
			throw new BusinessException("Empresa não foram informada.");
		
		Empresa emp = coreService.getEmpresaById(idEmpresa);
		if (emp == null)
			throw new BusinessException("Empresa não foi encontrada.");

		return faleConoscoDAO.findAll(idEmpresa, search);
	}

	@Override
	public FaleConosco getFaleConoscoById(Integer idFaleConosco) {
		if (idFaleConosco == null)
			throw new BusinessException("ID do formulário Fale Conosco não encontrado.");
		
		return faleConoscoDAO.getById(idFaleConosco);
	}

	/**
	 * Saves a contact form and, when the company has a default responsible area configured, mails
	 * that area. The mail is built from the argument object, not from the saved one.
	 */
	@Override
	@Transactional
	public FaleConosco saveFaleConosco(FaleConosco faleConosco,
			Integer idUsuario) {
		if (faleConosco == null)
			throw new BusinessException("Formulário Fale Conosco não encontrado.");

		Empresa emp = coreService.getEmpresaById(faleConosco.getIdEmpresa());
		if (emp == null)
			throw new BusinessException("Empresa não foi encontrada.");

		if (idUsuario == null)
			throw new BusinessException("Usuário não foi informado.");
		
		Usuario user = segurancaService.getUsuarioById(idUsuario);
		if (user == null)
			throw new BusinessException("Usuário informado não foi encontrado.");

		FaleConosco faleData = faleConoscoDAO.save(faleConosco, user.getId());
		
		
		// The default area is read for the company of the form; without it no mail is generated.
		Integer areaResponsavel = (Integer)coreService.getRefValueByName(emp.getId(), TipoRefCode.SISDEMANDA_AREA_RESPONSAVEL);
		if (areaResponsavel != null) {
			generateMailFaleConosco(faleConosco, areaResponsavel, idUsuario, "Formulário - Fale conosco", null);
		}
		
		return faleData;
	}

	
	@Override
	@Transactional
	public Boolean deleteFaleConosco(Integer idFaleConosco) {
		FaleConosco fale = getFaleConoscoById(idFaleConosco);
		if (fale == null)
			throw new BusinessException("Formulário Fale Conosco não encontrado.");

		faleConoscoDAO.delete(fale);

		return true;
	}

	
	
	/*
	 * Atualiza as coordenadas da demanda
	 */
	private void updateLatLng(Demanda demanda, Integer idRodovia, Integer idTrecho, String tipoCoordenada) {
        // Fills start ("I") or end ("F") coordinates for updateDemanda. Segments are matched by
        // exact km first. Then the road's coordinate points are grouped by whole km, and the group
        // of the midpoint's whole km is sorted. The last point sharing that group's lowest km
        // becomes the fallback, used only when no segment matched the requested end.
        List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(idTrecho, null, null, null);
		
		BigDecimal latIni = null, latFim = null, lngIni = null, lngFim = null;
		// divide with only a rounding mode keeps the dividend's scale: 12.3 + 12.8 = 25.1 divided
		// by 2.00 gives 12.6 (half-even, one decimal), and only its integer part 12 is used below.
		Double kmMedio = demanda.getKmInicial().add(demanda.getKmFinal()).divide(new BigDecimal("2.00"), RoundingMode.HALF_EVEN).doubleValue();
		
		if (segmentos != null) {
			Trecho trecho = cadastroService.getTrechoById(idTrecho);
			BigDecimal metrosInicial = demanda.getKmInicial().remainder(BigDecimal.ONE);
			BigDecimal kmInicialSegmento = demanda.getKmInicial();
			
			BigDecimal metrosFinal = demanda.getKmFinal().remainder(BigDecimal.ONE);
			BigDecimal kmFinalSegmento = demanda.getKmFinal();
			
			if (trecho.isKmCrescente()) {
				for (TrechoSegmento seg : segmentos) {
					if (seg.getKmInicial().equals(demanda.getKmInicial())) {
						latIni = seg.getNroLatitude();
						lngIni = seg.getNroLongitude();
					} else if (metrosInicial.compareTo(BigDecimal.ZERO) > 0) {
						kmInicialSegmento = metrosInicial.add(BigDecimal.ONE.add(metrosInicial));
						if (seg.getKmInicial().equals(kmInicialSegmento)) {
							latIni = seg.getNroLatitude();
							lngIni = seg.getNroLongitude();
						}
					}
					
					if (seg.getKmFinal().equals(demanda.getKmFinal())) {
						latFim = seg.getNroLatitude();
						lngFim = seg.getNroLongitude();
					} else if (metrosFinal.compareTo(BigDecimal.ZERO) > 0) {
						kmFinalSegmento = metrosFinal.add(BigDecimal.ONE.subtract(metrosFinal));
						if (seg.getKmFinal().equals(kmFinalSegmento)) {
							latFim = seg.getNroLatitude();
							lngFim = seg.getNroLongitude();
						}
					}
				}
			} else {
				for (TrechoSegmento seg : segmentos) {
					if (seg.getKmInicial().equals(demanda.getKmInicial())) {
						latIni = seg.getNroLatitude();
						lngIni = seg.getNroLongitude();
					} else if (metrosInicial.compareTo(BigDecimal.ZERO) > 0) {
						kmInicialSegmento = metrosInicial.add(BigDecimal.ONE.subtract(metrosInicial));
						if (seg.getKmInicial().equals(kmInicialSegmento)) {
							latIni = seg.getNroLatitude();
							lngIni = seg.getNroLongitude();
						}
					}
					
					if (seg.getKmFinal().equals(demanda.getKmFinal())) {
						latFim = seg.getNroLatitude();
						lngFim = seg.getNroLongitude();
					} else if (metrosFinal.compareTo(BigDecimal.ZERO) > 0) {
						kmFinalSegmento = metrosFinal.add(BigDecimal.ONE.add(metrosFinal));
						if (seg.getKmFinal().equals(kmFinalSegmento)) {
							latFim = seg.getNroLatitude();
							lngFim = seg.getNroLongitude();
						}
					}
				}
			}
		}
		
		List<RodoviaCoordenada> coords = cadastroService.findCoordenadas(demanda.getIdRodovia(), null, null);
		HashMap<Integer, List<RodoviaCoordenada>> coordsRdv = new HashMap<>();
		for (RodoviaCoordenada coord : coords) {
			// intValue truncates, so points at 12.0, 12.4 and 12.9 all fall into group 12.
			int kmInt = coord.getKilometro().intValue();

			List<RodoviaCoordenada> rows = coordsRdv.get(kmInt);
			
			if (rows == null) {
				rows = new ArrayList<>();
				coordsRdv.put(kmInt, rows);
			}
			rows.add(coord);
		}
		
		
		// No points for that whole km means no fallback, and the method returns before touching
		// the demand.
		List<RodoviaCoordenada> coordsLoop = coordsRdv.get(kmMedio.intValue());
		
		if (coordsLoop == null)
			return;
		
        coordsLoop.sort((rdc1, rdc2) -> rdc1.getKilometro().compareTo(rdc2.getKilometro()));
		
		Double kmAtual = null;
		RodoviaCoordenada coord = null;
		// After sorting, the loop stops at the first km above the lowest one, leaving coord at the
		// last point whose km equals the lowest.
		for (RodoviaCoordenada iteCoord : coordsLoop) {
			if (kmAtual == null) {
				kmAtual = iteCoord.getKilometro().doubleValue();
				coord = iteCoord;
			}
			if (iteCoord.getKilometro().doubleValue() > kmAtual)
				break;
			
			coord = iteCoord;
		}
		
		
		// Start coordinates are also filled when tipoCoordenada is null.
		if (tipoCoordenada == null || (tipoCoordenada.equals("I") && (latIni == null || lngIni == null))) {
			if (kmAtual != null && coord != null) {
				latIni = coord.getLatitude();
				lngIni = coord.getLongitude();
				demanda.setLatitudeInicial(latIni);
				demanda.setLongitudeInicial(lngIni);
			}
		} else if (tipoCoordenada.equals("F") && (latFim == null || lngFim == null)) {
			if (kmAtual != null && coord != null) {
				latFim = coord.getLatitude();
				lngFim = coord.getLongitude();
				demanda.setLatitudeFinal(latFim);
				demanda.setLongitudeFinal(lngFim);
			}
		}
		
		// For "F" the end coordinates are written from latFim and lngFim, which hold the segment
		// match or the fallback point.
		if (tipoCoordenada != null && !tipoCoordenada.equals("I")) {
			demanda.setLatitudeFinal(latFim);
			demanda.setLongitudeFinal(lngFim);
		}
	}

	/**
	 * Queues a contact-form mail rendered from faleConosco.tpl, with a forwardUrl link to the
	 * back-office edit page. Recipients: the form's creator in TO, then users of the responsible
	 * area in CC without duplicates, then every company user registered for "D" mail in CC. Caller
	 * params override template keys.
	 */
	public Boolean generateMailFaleConosco(FaleConosco faleConosco, Integer idAreaResponsavel, Integer idUsuario, String evento, Map<String, Object> params) throws BusinessException {
		if(idUsuario == null) {
			throw new BusinessException("Usuário responsável pela ação do email não informado.");
		}
		
		String webAppCtx = (String)coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if(webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}
		
		Integer idEmpresa = faleConosco.getIdEmpresa();
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		if(faleConosco.getIdCidade() != null) {
			Cidade cidade = cadastroService.getCidadeById(faleConosco.getIdCidade());
			faleConosco.setCidade(cidade);
		}
		
		Map<String, Object> tplData = new HashMap<>();
		tplData.put("evento", evento);
		tplData.put("empresa", empresa);
		tplData.put("faleConosco", faleConosco);
		
		Usuario usuario = segurancaService.getUsuarioById(idUsuario);
		tplData.put("usuario", usuario);
		tplData.put("sysDate", new Date(System.currentTimeMillis()));
		
		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/demandas/faleConoscoEdit.faces");
		outLink.append("?idFaleConosco=")
		   .append(faleConosco.getId());
		
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		
		outLink = new StringBuilder();
		outLink.append(webAppCtx);
		outLink.append("/forwardUrl?fwId=")
		   .append(encodedURL);
		
		tplData.put("externalLink", outLink.toString());
		
		if(params != null && params.size() > 0) {
			for(String key : params.keySet()) {				
				tplData.put(key, params.get(key));
			}
		}

		String emailContent = coreService.processTemplate(empresa.getId(), "faleConosco.tpl", tplData);
		Usuario userDmd = null;
		Usuario responsavelArea = null;
		
		userDmd = segurancaService.getUsuarioById(faleConosco.getIdUsuarioIns());			
		StringBuilder rcpTo = new StringBuilder();
		
		if(userDmd != null) { rcpTo.append(userDmd.getEmail()); }			
		if(responsavelArea != null) { 
			if(rcpTo.length() > 0) rcpTo.append(",");
			rcpTo.append(responsavelArea.getEmail());
		}
		
		//Transformar o Email em destinatários (TO) para o módulo de Email Central
		Email email = new Email();
		email.getId().setIdEmpresa(empresa.getId());
		email.setAssunto(evento);
		email.setOrigem(TipoModulo.DEMANDAS.getSigla());
		
		List<EmailDestinatario> destinatarios = new ArrayList<>();
		List<Integer> destCache = new ArrayList<>();
		// The creator is cached first, so an area user with the same id is not added twice.
		EmailDestinatario destCriador = new EmailDestinatario(idEmpresa, faleConosco.getIdUsuarioIns(), TipoDestinatario.EMAIL_TO);
		destinatarios.add(destCriador);
		destCache.add(faleConosco.getIdUsuarioIns());
		List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(idAreaResponsavel);
		if(usuariosArea != null) {
			for(UsuarioArea usu : usuariosArea) {
				if(!destCache.contains(usu.getId().getIdUsuario())) {
					destinatarios.add(new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
					destCache.add(usu.getId().getIdUsuario());					
				}
			}
		}
		// Company mail users are appended without the duplicate check used for area users.
		List<UsuarioEmailEmpresa> usuariosEmail = cadastroService.findUsuariosEmailByEmpresa(idEmpresa, "D");
		for(UsuarioEmailEmpresa userEmpresa : usuariosEmail) {
			EmailDestinatario destinatario = new EmailDestinatario(userEmpresa.getId().getIdEmpresa(), userEmpresa.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC);
			destinatario.setUsuarioDestino(userEmpresa.getUsuario());
			destinatarios.add(destinatario);
			
			destCache.add(userEmpresa.getId().getIdUsuario());
		}
		if(destinatarios.size() > 0) {
			email.setDestinatarios(destinatarios);
		}
		coreService.saveEmail(email, emailContent);
		
		return true;
	}

	
	/**
	 * Stores a receipt-type attachment for an open demand. Types other than "ANX" are unique per
	 * demand, while "ANX" may repeat. The file is filed under the demand's area, and the row takes
	 * the next attachment sequence at the latest version. The log calls it a receipt ("CP"
	 * prefix), invoice ("NF") or plain attachment, and an internal mail follows. Returns the
	 * stored document's uuid, or null when the user fails validaUsuario.
	 */
	@Override
	@Transactional
	public String saveAnexo(Integer idEmpresa, Integer idDemanda, String tipoAnexo, String usuario, UploadedFileInfo fileInfo) throws BusinessException {
		// Recebe a empresa da demanda e o login do usuário que adiciona o anexo, e não os dados da sessão.
		
		if(idEmpresa == null) { throw new BusinessException("Identificador da empresa não informado."); }
		if(idDemanda == null) { throw new BusinessException("Identificador da demanda não informado."); }
		if(usuario == null || usuario.isEmpty()) { throw new BusinessException("Usuário da demanda não informado"); }
		if(tipoAnexo == null || tipoAnexo.isEmpty()) { throw new BusinessException("Tipo do anexo não foi informado"); }
		
		PublicUser user = segurancaService.getUsuarioByLogin(usuario);
		if(user == null) { throw new BusinessException("Usuário da demanda não foi encontrado"); }
		if(!segurancaService.validaUsuario(user.getId())) { return null; }
		
		Demanda demanda = getDemandaById(idDemanda, idEmpresa, null);
		if(demanda == null) { 
			throw new BusinessException("Demanda não foi encontrada para o identificador informado.");
		}
		if(!demanda.isAberta()) {
			throw new BusinessException("Demanda não está em aberto para permitir esta ação.");
		}
		// Example: a second "CP1" on the same demand is rejected, while a second "ANX" is
		// accepted.
		if(!tipoAnexo.equals("ANX")) {
			List<DemandaAnexo> anexosDB = demandaAnexoDAO.findByDemanda(idEmpresa, idDemanda);
			boolean found = false;
			for(DemandaAnexo anexo : anexosDB) {
				if(anexo.getTipoAnexo().equals(tipoAnexo)) {
					found = true;
					break;
				}
			}
			
			if(found) {
				throw new BusinessException("Tipo de anexo já existente nesta demanda. Ref: (" + tipoAnexo + ").");
			}
		}
		
		Anexo anexoBase = gedService.createAnexo(idEmpresa, TipoModulo.DEMANDAS.getSigla()
											   , "Comprovantes", null
											   , "FaixaDominio\\Comprovantes", null
											   , demanda.getIdAreaEmpresa()
											   , fileInfo
											   , user.getId()
											   , LocalDateTime.now()
											   , null, null);
		
		DemandaAnexo demandaAnexo = new DemandaAnexo();
		demandaAnexo.getId().setIdEmpresa(idEmpresa);
		demandaAnexo.getId().setIdDemanda(idDemanda);
		demandaAnexo.getId().setVersao(demanda.getId().getVersao());
		demandaAnexo.getId().setSequencia(demandaAnexoDAO.getNextId(idEmpresa, idDemanda));
		demandaAnexo.setTipoAnexo(tipoAnexo);
		demandaAnexo.setIdAnexo(anexoBase.getId().getIdAnexo());
		demandaAnexo.setAnexo(anexoBase);
		demandaAnexoDAO.save(demandaAnexo, user.getId());

		String descricaoLog = "Anexo adicionado";
		String complementoLog = "Arquivo: " + fileInfo.getFileName();
		// Prefix checks pick the log wording, e.g. "CP2" logs "Comprovante adicionado" and "NF1"
		// logs "Nota fiscal adicionada".
		if(tipoAnexo.startsWith("CP")) {
			descricaoLog = "Comprovante adicionado";
			complementoLog = "Comprovante: " + fileInfo.getFileName();
		} else if(tipoAnexo.startsWith("NF")) {
			descricaoLog = "Nota fiscal adicionada";
			complementoLog = "Nota fiscal: " + fileInfo.getFileName();
		}
		createLog(idEmpresa, idDemanda, descricaoLog, complementoLog, user.getId());
		
		// Gera e-mail interno sobre o anexo adicionado
		try {
			generateMailInterno(demanda, user.getId(), "Inclusão de Comprovante financeiro", null);
		} catch(BusinessException exc) {
			// Falha de e-mail não desfaz o anexo: relança apenas se a transação já foi marcada para rollback
			EmailNaoFatal.relancarSeRollbackOnly(exc);
			logger.error("Falha ao gerar e-mail interno do anexo (o anexo foi mantido): idEmpresa={}, idDemanda={}", idEmpresa, idDemanda, exc);
		}
		
		return anexoBase.getUuid();
	}

	
	@Override
	public List<DemandaAnexo> findAnexos(Integer idEmpresa, Integer idDemanda) {
		if(idEmpresa == null) { throw new BusinessException("Identificador da empresa não informado."); }
		if(idDemanda == null) { throw new BusinessException("Identificador da demanda não informado."); }
		
		return demandaAnexoDAO.findByDemanda(idEmpresa, idDemanda);
	}

	
	/**
	 * Deletes the attachment row and logs it, then removes the document. Audit and true follow
	 * only when gedService confirms the removal; otherwise false is returned with the row already
	 * deleted in this transaction.
	 */
	@Override
	@Transactional
	public Boolean deleteAnexo(Integer idEmpresa, Integer idDemanda, Integer seqAnexo, Integer idUsuario, String ipExterno) throws BusinessException {
		DemandaAnexo arquivo = demandaAnexoDAO.getById(idEmpresa, idDemanda, seqAnexo);
		if(arquivo == null) {
			throw new BusinessException("O anexo informado não foi encontrado.");
		}
		
		try {
			demandaAnexoDAO.delete(arquivo);
			
			String descricaoLog = "Anexo removido";
			String complementoLog = "Arquivo: " + arquivo.getAnexo().getNome();
			if(arquivo.getTipoAnexo().startsWith("CP")) {
				descricaoLog = "Comprovante removido";
				complementoLog = "Comprovante: " + arquivo.getAnexo().getNome();
			} else if(arquivo.getTipoAnexo().startsWith("NF")) {
				descricaoLog = "Nota fiscal removida";
				complementoLog = "Nota fiscal: " + arquivo.getAnexo().getNome();
			}
			createLog(idEmpresa, idDemanda, descricaoLog, complementoLog, idUsuario);
			
			// The log has already been written at this point, whether or not the document removal
			// succeeds.
			boolean ok = gedService.removeAnexo(idEmpresa, arquivo.getIdAnexo());
			if(ok) {
				segurancaService.registraAuditoria(idEmpresa, "Remover Arquivo ('"
								+ arquivo.getAnexo().getNome() + "'), Demanda: " + idDemanda
								, idUsuario, TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(), ipExterno);
				 
				return true;
			}
		} catch (DataAccessException daoExc) {
			 throw new BusinessException(daoExc.getMessage());			 
		}
		
		return false;
	}

	
	@Override
	public List<DemandaAnexo> findAnexosByTipo(List<Integer> empresas, List<String> tiposAnexo) {
		return demandaAnexoDAO.findAllByTipo(empresas, tiposAnexo);
	}

	
	/**
	 * Only the company is required; idDemanda is passed to the DAO as given, possibly null.
	 */
	@Override
	public List<DemandaControleTerceiro> findControlesTerceiros(Integer idEmpresa, Integer idDemanda) {
		if(idEmpresa == null) { throw new BusinessException("Identificador da empresa não informado."); }
		
		return demandaControleTerceiroDAO.findAllByDemanda(idEmpresa, idDemanda);
	}

	
	/**
	 * Records a dispatch to a third party with status "P" and the current time. A null version
	 * takes the latest.
	 */
	@Override
	@Transactional
	public DemandaControleTerceiro envioControleTerceiro(DemandaControleTerceiro controle, Integer idUsuario) throws BusinessException {
		// The sequence comes from the demand's history sequence generator.
		if(controle.getId().getSequencia() == null) {
			controle.getId().setSequencia(demandaHistoricoDAO.getNextSeq(controle.getId().getIdEmpresa(), controle.getId().getIdDemanda()));
		}
		
		Integer idEmpresa = controle.getId().getIdEmpresa();
		Integer idDemanda = controle.getId().getIdDemanda();
		
		if(controle.getId().getVersao() == null) {
			Integer versaoAtual = demandaDAO.getLastVersao(idEmpresa, idDemanda);			
			controle.getId().setVersao(versaoAtual);
		}
		controle.setDatHorEnvio(LocalDateTime.now());
		controle.setStatus("P");
		DemandaControleTerceiro obj = demandaControleTerceiroDAO.save(controle, idUsuario);
		
		createLog(idEmpresa, idDemanda, "Envio arquivo(s) para terceiro.", null, idUsuario);
		return obj;
	}

	
	/**
	 * Marks the control as delivered ("E") with the delivery time and logs it.
	 */
	@Override
	@Transactional
	public DemandaControleTerceiro envioAprovacaoControleTerceiro(DemandaControleTerceiro controle, Integer idUsuario) throws BusinessException {
		controle.setStatus("E");
		controle.setDatHorEntrega(LocalDateTime.now());
		
		Integer idEmpresa = controle.getId().getIdEmpresa();
		Integer idDemanda = controle.getId().getIdDemanda();
		DemandaControleTerceiro obj = demandaControleTerceiroDAO.save(controle, idUsuario);
		
		createLog(idEmpresa, idDemanda, "Terceiros: envio arquivo(s) para aprovação.", null, idUsuario);
		return obj;
	}

	
	/**
	 * Saves without a user and without a log entry, unlike the other control transitions.
	 */
	@Override
	@Transactional
	public void saveControleTerceiro(DemandaControleTerceiro controle) throws BusinessException {
		demandaControleTerceiroDAO.save(controle);
	}

	
	/**
	 * Creates the next revision by cloning the highest stored version: max + 1, with versaoAtual
	 * equal to it and the pending status, saved and flushed. versaoAtual then moves to it, a log
	 * is written and a revision mail is sent (faixa-de-domínio template or generic external mail).
	 * Mail failures propagate here, unlike in createHistorico.
	 */
	@Override
	@Transactional
	public Demanda saveDemandaRevisao(Integer idEmpresa, Integer idDemanda, Integer idUsuario) throws BusinessException {
		// Cria nova versão da demanda e retorna o objeto da nova revisão
		
		Integer maxVersao = demandaDAO.getMaxVersao(idEmpresa, idDemanda);
		// Example: versions 0 to 2 stored give max 2 and new version 3.
		int newVersion = maxVersao != null ? maxVersao + 1 : 0;
		
		Demanda demanda = demandaDAO.getById(idDemanda, idEmpresa, maxVersao);
		if(demanda == null) {
			throw new BusinessException("Demanda não foi encontrada para permitir esta ação.");			
		}
		
		// A nova versão já é a versão atual
		if(demanda.getVersaoAtual() != null && demanda.getVersaoAtual().equals(newVersion)) {
			// Returns null when the latest row already reports the new number as current.
			return null;
		}
		
		Demanda demandaNew = null;
		
		try {
			demandaNew = (Demanda)BeanUtils.cloneBean(demanda);
			BeanUtils.setProperty(demandaNew, "id", BeanUtils.cloneBean(demanda.getId()));
			demandaNew.getId().setVersao(newVersion);
			demandaNew.setVersaoAtual(newVersion);
			
			Integer statusPadrao = (Integer)coreService.getRefValueByName(demanda.getId().getIdEmpresa(), TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
			if(statusPadrao == null) {
				throw new BusinessException("Status padrão não configurado em Demandas/Faixa domínio.");
			}
			
			demandaNew.setStatus(statusPadrao);
			demandaDAO.saveAndFlush(demandaNew);
			
		} catch (Exception nsmExc) {
			// Any cloning, configuration or flush failure becomes the same BusinessException.
			logger.error("Erro cloned", nsmExc.getMessage());
			throw new BusinessException("Não foi possível atualizar a versão atual da Demanda.");
		}
		
		// Marca a nova versão como versão atual da demanda
		demandaDAO.updateVersaoAtual(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), newVersion, newVersion);
		
		createLog(idEmpresa, idDemanda, "Nova Revisão criada (" + newVersion + ").", null, idUsuario);
		
		// The group decides which revision mail is sent; the cloned revision keeps the group of
		// the row it was copied from.
		if(TipoDemanda.FAIXA_DOMINIO.getCode().equals(demandaNew.getGrupo())) {
			generateMailRevisaoFxd(demandaNew);
		} else {
			generateMailExterno(demandaNew, "Nova versão/revisão da demanda", null, false);
		}
		
		return demandaNew;
	}

	
	
	/**
	 * Deletes one revision, then points the current version at the highest remaining one. Example:
	 * deleting version 3 of 0–3 makes 2 current.
	 */
	@Override
	@Transactional
	public void deleteDemandaVersao(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idUsuario) throws BusinessException {
		demandaDAO.deleteVersao(idEmpresa, idDemanda, versao);
		// Pega a versão atual (maxima versão)
		Integer maxVersion = demandaDAO.getMaxVersao(idEmpresa, idDemanda);
		// Marca mais recente como válida (versão atual)
		demandaDAO.updateVersaoAtual(idEmpresa, idDemanda, versao, maxVersion);
		
		createLog(idEmpresa, idDemanda, "Revisão excluída da demanda", "Versão: " + versao, idUsuario);
	}

	
	
	/**
	 * Appends a change-log entry with the demand's next log sequence, the current time and the
	 * acting user, who is loaded onto the entity. It needs a description or a complementary text;
	 * with neither it logs a warning and returns false without saving.
	 */
	@Override
	@Transactional
	public Boolean createLog(Integer idEmpresa, Integer idDemanda, String descricao, String descricaoComplementar, Integer idUsuario) throws BusinessException {
		if(idDemanda == null) { throw new BusinessException("Demanda não informada."); }
		
		logger.debug("Criando histórico da demanda, ID={}, Emp={}, Descrição={}", idDemanda, idEmpresa, descricao);
		
		DemandaLog hist = new DemandaLog();
		hist.getId().setIdEmpresa(idEmpresa);
		hist.getId().setIdDemanda(idDemanda);
		hist.getId().setSequencia(demandaLogDAO.getNextHistorico(idDemanda, idEmpresa));
		hist.setDatHorHistorico(LocalDateTime.now());
		hist.setIdUsuario(idUsuario);
		
		Usuario usr = segurancaService.getUsuarioById(idUsuario);
		hist.setUsuario(usr);
		
		// The description is cut to 150 characters, so a 200-character text keeps its first 150.
		// The complementary text is stored whenever it is present.
		if(descricao != null && !descricao.isEmpty()) {
			if(descricao.length() > 150) {
				hist.setDescricaoHistorico(descricao.substring(0, 150));
			} else {
				hist.setDescricaoHistorico(descricao);
			}
			if(descricaoComplementar != null && !descricaoComplementar.isEmpty()) {
				hist.setDescricaoComplementar(descricaoComplementar);
			}
		} else if(descricaoComplementar != null && !descricaoComplementar.isEmpty()) {
			hist.setDescricaoComplementar(descricaoComplementar);
		} else {
			logger.warn("Tentativa de criar log sem descrição nem descrição complementar");
			return false;
		}

		// Returns true when the DAO returns a saved entity, false when it returns null.
		Boolean result = demandaLogDAO.save(hist) != null ? true : false;
		logger.debug("Log criado com sucesso: {}", result);
		
		return result;
	}

	
	
	@Override
	public List<DemandaLog> findLogs(Integer idEmpresa, Integer idDemanda) {
		return demandaLogDAO.findByDemanda(idEmpresa, idDemanda);
	}

	
	/**
	 * Approval sets status "A" and the decision time and user, saves, and logs with the control's
	 * sequence, e.g. "Processo terceiro (ID 4) aprovado."
	 */
	@Override
	@Transactional
	public void aprovarControleTerceiro(DemandaControleTerceiro demandaTerceiro, Integer idUsuario) throws BusinessException {
		Integer idEmpresa = demandaTerceiro.getId().getIdEmpresa();
		Integer idDemanda = demandaTerceiro.getId().getIdDemanda();
		
		demandaTerceiro.setDatHorAprovacaoReprovacao(LocalDateTime.now());
		demandaTerceiro.setStatus("A");
		demandaTerceiro.setIdUsuarioAprovacaoReprovacao(idUsuario);
		demandaControleTerceiroDAO.save(demandaTerceiro);
		
		createLog(idEmpresa, idDemanda, String.format("Processo terceiro (ID %d) aprovado.", demandaTerceiro.getId().getSequencia()), null, idUsuario);
	}

	
	/**
	 * Rejection mirrors approval with status "R" and the "reprovado" log text.
	 */
	@Override
	@Transactional
	public void reprovarControleTerceiro(DemandaControleTerceiro demandaTerceiro, Integer idUsuario) throws BusinessException {
		Integer idEmpresa = demandaTerceiro.getId().getIdEmpresa();
		Integer idDemanda = demandaTerceiro.getId().getIdDemanda();
		
		demandaTerceiro.setDatHorAprovacaoReprovacao(LocalDateTime.now());
		demandaTerceiro.setStatus("R");
		demandaTerceiro.setIdUsuarioAprovacaoReprovacao(idUsuario);
		demandaControleTerceiroDAO.save(demandaTerceiro);
		
		createLog(idEmpresa, idDemanda, String.format("Processo terceiro (ID %d) reprovado.", demandaTerceiro.getId().getSequencia()), null, idUsuario);

	}

	
	/**
	 * Deadline unit codes: 0 Dias, 1 Semanas, 2 Meses, 3 Anos. getTipoPrazoDesc maps any other
	 * code to "Outro".
	 */
	private static final Map<Integer, String> TIPO_PRAZO_DESC = Map.of(0, "Dias", 1, "Semanas", 2, "Meses", 3, "Anos");

    /**
     * Descrição legível do tipo de prazo. Nunca retorna null.
     */
    private String getTipoPrazoDesc(Integer tipoPrazo) {
        if (tipoPrazo == null) return "-";
        return TIPO_PRAZO_DESC.getOrDefault(tipoPrazo, "Outro");
    }

    /**
     * Descrição do status atual da demanda. Nunca retorna null.
     */
    private String getStatusDesc(Integer idStatus) {
        // getStatusById throws for null or 0, and the catch turns that, like any lookup error,
        // into "-".
        try {
            DemandaStatus status = getStatusById(idStatus);
            return status != null ? status.getDescricao() : "-";
        } catch (Exception e) {
            return "-";
        }
    }

    /**
     * Descrição legível do sentido. Nunca retorna null.
     * Usa TipoSentido para tradução amigável dos códigos.
     */
    private String getSentidoDesc(Character sentido) {
        if (sentido == null) return "-";
        // An unknown code falls back to its own text, so "X" prints "X".
        String descricao = TipoSentido.getDescricaoByCode(sentido.toString());
        return descricao != null ? descricao : sentido.toString();
    }

    // ========== MÉTODOS PARA MATRIZ GUT ==========

    /**
     * Implementação do método para calcular matriz GUT
     */
    @Override
    public DemandaMatrizGutDTO calcularMatrizGut(Integer idEmpresa, Integer idDemanda, Integer versao) throws BusinessException {
        // Builds the GUT view of one revision. The directorate id is read from
        // DemandaDiretoriaCache by company and demand, not from the demand row, and viability is
        // resolved inside the DTO builder.
        logger.debug("Calculando matriz GUT para demanda: empresa={}, demanda={}, versao={}", idEmpresa, idDemanda, versao);
        
        Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);
        if (demanda == null) {
            throw new BusinessException("Demanda não encontrada");
        }

        // Criar um DemandaMatrizGutDTO temporário para conter a diretoria responsável
        DemandaMatrizGutDTO gutData = new DemandaMatrizGutDTO();
        Integer idDiretoriaResponsavel = br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.getDiretoriaResponsavel(idEmpresa, idDemanda);
        gutData.setIdDiretoriaResponsavel(idDiretoriaResponsavel);

        return criarDemandaGutMatrixDTO(demanda, gutData);
    }

    /**
     * Implementação do método para calcular matriz GUT usando a própria demanda
     */
    @Override
    public DemandaMatrizGutDTO calcularMatrizGut(Demanda demanda) {
        // A null demand or key yields null instead of an exception.
        if (demanda == null || demanda.getId() == null) {
            return null;
        }

        // Criar um DemandaMatrizGutDTO temporário para conter a diretoria responsável
        DemandaMatrizGutDTO gutData = new DemandaMatrizGutDTO();
        gutData.setIdDiretoriaResponsavel(br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.getDiretoriaResponsavel(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda()));

        return criarDemandaGutMatrixDTO(demanda, gutData);
    }

    /**
     * Implementação do método para calcular matriz GUT individual para cada demanda da empresa
     */
    @Override
    public List<DemandaMatrizGutDTO> calcularMatrizGutEmpresa(Integer idEmpresa) throws BusinessException {
        // Builds GUT rows for every demand the DAO returns for the company; a failure on one
        // demand is logged and that demand is left out. Blank display fields become "Não
        // definido", and the list is sorted by score, highest first. Demands lacking any of G, U
        // or T score 0 and sort last.
        logger.debug("Calculando matriz GUT para todas as demandas da empresa: {}", idEmpresa);
        
        List<Demanda> demandas = demandaDAO.findByEmpresa(idEmpresa);
        if (demandas == null || demandas.isEmpty()) {
            return new ArrayList<>();
        }

        List<DemandaMatrizGutDTO> resultados = new ArrayList<>();
        
        for (Demanda demanda : demandas) {
            try {
                // Buscar e definir o campo idDiretoriaResponsavel a partir do cache
                Integer idDiretoriaResponsavel = br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.getDiretoriaResponsavel(idEmpresa, demanda.getId().getIdDemanda());
                
                // Criar um DemandaMatrizGutDTO temporário para conter a diretoria responsável
                DemandaMatrizGutDTO gutData = new DemandaMatrizGutDTO();
                gutData.setIdDiretoriaResponsavel(idDiretoriaResponsavel);
                
                DemandaMatrizGutDTO dto = criarDemandaGutMatrixDTO(demanda, gutData);
                
                // Campos principais vazios recebem "Não definido"
                if (dto.getTipoPleito() == null || dto.getTipoPleito().trim().isEmpty()) {
                    dto.setTipoPleito("Não definido");
                }
                if (dto.getSubTipoPleito() == null || dto.getSubTipoPleito().trim().isEmpty()) {
                    dto.setSubTipoPleito("Não definido");
                }
                if (dto.getParteInteressadaResponsavel() == null || dto.getParteInteressadaResponsavel().trim().isEmpty()) {
                    dto.setParteInteressadaResponsavel("Não definido");
                }
                if (dto.getStatusDescricao() == null || dto.getStatusDescricao().trim().isEmpty()) {
                    dto.setStatusDescricao("Não definido");
                }
                if (dto.getDiretoriaResponsavel() == null || dto.getDiretoriaResponsavel().trim().isEmpty()) {
                    dto.setDiretoriaResponsavel("Não definido");
                }
                
                resultados.add(dto);
            } catch (Exception e) {
                logger.warn("Erro ao processar demanda {}: {}", demanda.getId().getIdDemanda(), e.getMessage());
                // Continuar processando outras demandas mesmo se uma falhar
            }
        }
        
        // Ordenar por prioridade (maior score GUT primeiro)
        resultados.sort((a, b) -> b.getScoreGut().compareTo(a.getScoreGut()));
        
        // Sorting compares BigDecimal scores, so 60 and 60.0 rank equally.
        return resultados;
    }

    /**
     * Implementação do método para atualizar dados GUT
     */
    @Override
    @Transactional
    public DemandaMatrizGutDTO atualizarDadosGut(Integer idEmpresa, Integer idDemanda, Integer versao, 
                                                 DemandaMatrizGutDTO gutData, Integer idUsuario) throws BusinessException {
        // Applies the non-null GUT fields to a revision through updateDemanda after checking that
        // every referenced id exists. Directorate and viability go to DemandaDiretoriaCache
        // instead of the demand. updateDemanda runs its full validation and change logging, so the
        // demand must still satisfy its city and km rules. Returns the DTO rebuilt from the saved
        // demand and the input.
        logger.debug("Atualizando dados GUT para demanda: empresa={}, demanda={}, versao={}", idEmpresa, idDemanda, versao);
        
        Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);
        if (demanda == null) {
            throw new BusinessException("Demanda não encontrada");
        }

        // Validar IDs antes de atualizar a demanda
        if (gutData.getIdTipoPleito() != null) {
            DemandaObjetivo objetivo = getObjetivoById(gutData.getIdTipoPleito());
            if (objetivo == null) {
                throw new BusinessException("Objetivo/Tipo de Pleito com ID " + gutData.getIdTipoPleito() + " não encontrado");
            }
        }

        if (gutData.getIdSubTipoPleito() != null) {
            DemandaTipo tipo = getTipoById(gutData.getIdSubTipoPleito());
            if (tipo == null) {
                throw new BusinessException("Tipo/Sub-tipo de Pleito com ID " + gutData.getIdSubTipoPleito() + " não encontrado");
            }
        }

        if (gutData.getStatus() != null) {
            DemandaStatus status = getStatusById(gutData.getStatus());
            if (status == null) {
                throw new BusinessException("Status com ID " + gutData.getStatus() + " não encontrado");
            }
        }

        if (gutData.getIdParteInteressadaResponsavel() != null) {
            Usuario responsavel = segurancaService.getUsuarioById(gutData.getIdParteInteressadaResponsavel());
            if (responsavel == null) {
                throw new BusinessException("Responsável com ID " + gutData.getIdParteInteressadaResponsavel() + " não encontrado");
            }
        }

        if (gutData.getIdDiretoriaResponsavel() != null) {
            // The not-found exception thrown inside is caught by the surrounding catch and
            // rethrown with the same text, so lookup errors and missing rows report identically.
            try {
                SetorEntidade setorEntidade = cadastroService.getSetorEntidade(gutData.getIdDiretoriaResponsavel());
                if (setorEntidade == null) {
                    throw new BusinessException("Diretoria responsável (Setor Entidade) com ID " + gutData.getIdDiretoriaResponsavel() + " não encontrada");
                }
                // Se a diretoria existe, salvar no cache
                br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.setDiretoriaResponsavel(idEmpresa, idDemanda, gutData.getIdDiretoriaResponsavel());
            } catch (Exception e) {
                throw new BusinessException("Diretoria responsável (Setor Entidade) com ID " + gutData.getIdDiretoriaResponsavel() + " não encontrada");
            }
        }

        // Atualizar campos GUT na demanda
        if (gutData.getGravidade() != null) {
            demanda.setGravidade(gutData.getGravidade());
        }
        if (gutData.getUrgencia() != null) {
            demanda.setUrgencia(gutData.getUrgencia());
        }
        if (gutData.getTendencia() != null) {
            demanda.setTendencia(gutData.getTendencia());
        }
        if (gutData.getPrazoDemanda() != null) {
            demanda.setPrazoDemanda(gutData.getPrazoDemanda());
        }
        if (gutData.getStatus() != null) {
            demanda.setStatus(gutData.getStatus());
        }
        if (gutData.getIdParteInteressadaResponsavel() != null) {
            demanda.setIdResponsavelArea(gutData.getIdParteInteressadaResponsavel());
        }
        if (gutData.getIdTipoPleito() != null) {
            demanda.setIdObjetivo(gutData.getIdTipoPleito());
        }
        if (gutData.getIdSubTipoPleito() != null) {
            demanda.setIdTipo(gutData.getIdSubTipoPleito());
        }
        
        // Salvar viabilidade no cache se fornecida
        if (gutData.getViabilidade() != null) {
            // Viability and directorate are written to the cache before updateDemanda runs.
            br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.setViabilidade(idEmpresa, idDemanda, gutData.getViabilidade());
        }

        demanda.setDatHorAlteracao(LocalDateTime.now());
        demanda.setIdUsuarioUpd(idUsuario);

        // Update time and user are set on the demand before updateDemanda compares it with the
        // stored row and saves it.
        Demanda updatedDemanda = updateDemanda(demanda, idUsuario);
        
        return criarDemandaGutMatrixDTO(updatedDemanda, gutData);
    }

    /**
     * Converte uma Demanda em DemandaMatrizGutDTO
     */
    private DemandaMatrizGutDTO criarDemandaGutMatrixDTO(Demanda demanda) {
        return criarDemandaGutMatrixDTO(demanda, null);
    }

    /**
     * Converte uma Demanda em DemandaMatrizGutDTO
     * com dados adicionais do DTO de entrada
     */
    private DemandaMatrizGutDTO criarDemandaGutMatrixDTO(Demanda demanda, DemandaMatrizGutDTO gutData) {
        // Copies GUT values and descriptive fields. The directorate is shown, as the sector's
        // sigla, only when the input DTO carries its id, otherwise "Não definido". Viability
        // prefers the input DTO and falls back to the cache, and its description comes from
        // TipoViabilidade.
        DemandaMatrizGutDTO dto = new DemandaMatrizGutDTO();

        // Dados básicos da demanda
        dto.setIdDemanda(demanda.getId().getIdDemanda());
        dto.setIdEmpresa(demanda.getId().getIdEmpresa());

        // Valores GUT
        dto.setGravidade(demanda.getGravidade());
        dto.setUrgencia(demanda.getUrgencia());
        dto.setTendencia(demanda.getTendencia());

        // Prazo
        dto.setPrazoDemanda(demanda.getPrazoDemanda());

        // Score GUT calculado (Gravidade × Urgência × Tendência)
        BigDecimal scoreGut = calcularScoreGut(demanda.getGravidade(), demanda.getUrgencia(), demanda.getTendencia());
        dto.setScoreGut(scoreGut);

        // Prioridade calculada com base no score GUT
        String prioridade = calcularPrioridade(scoreGut);
        dto.setPrioridade(prioridade);

        // Status da demanda
        dto.setStatus(demanda.getStatus());
        if (demanda.getStatusInfo() != null) {
            dto.setStatusDescricao(demanda.getStatusInfo().getDescricao());
        }

        // Tipo de Pleito vem do objetivo da demanda
        dto.setIdTipoPleito(demanda.getIdObjetivo());
        if (demanda.getObjetivo() != null) {
            dto.setTipoPleito(demanda.getObjetivo().getDescricao());
        }

        // Sub-tipo de Pleito vem do tipo da demanda
        dto.setIdSubTipoPleito(demanda.getIdTipo());
        if (demanda.getTipo() != null) {
            dto.setSubTipoPleito(demanda.getTipo().getDescricao());
        }

        // Parte interessada responsável vem do responsável da área
        dto.setIdParteInteressadaResponsavel(demanda.getIdResponsavelArea());
        if (demanda.getResponsavelArea() != null) {
            dto.setParteInteressadaResponsavel(demanda.getResponsavelArea().getNome());
        }

        // Diretoria responsável - buscar por ID se fornecido no DTO de entrada, senão usar padrão
        if (gutData != null && gutData.getIdDiretoriaResponsavel() != null) {
            dto.setIdDiretoriaResponsavel(gutData.getIdDiretoriaResponsavel());
            dto.setDiretoriaResponsavel(obterDescricaoSetorEntidade(gutData.getIdDiretoriaResponsavel()));
        } else {
            dto.setDiretoriaResponsavel("Não definido");
        }

        // Viabilidade - buscar do DTO de entrada se fornecido
        String viabilidade = null;
        if (gutData != null && gutData.getViabilidade() != null) {
            viabilidade = gutData.getViabilidade();
        } else {
            // Fallback para viabilidade do cache
            viabilidade = obterViabilidadeDemanda(demanda);
        }
        dto.setViabilidade(viabilidade);
        dto.setViabilidadeDescricao(obterDescricaoViabilidade(viabilidade));

        return dto;
    }

    @Override
    public BigDecimal parseValorKm(String valorBruto) throws BusinessException {
        // Normalises the text to plain dot-decimal and parses it with English symbols into a
        // BigDecimal. Examples: "1.234,5" gives 1234.5, "1,234.5" gives 1234.5 and "12,5" gives
        // 12.5. Unparseable text, including empty input, raises "Valor de KM inválido."
        String valorNormalizado = normalizarValorNumerico(valorBruto);
        DecimalFormat formatador = new DecimalFormat("", new DecimalFormatSymbols(Locale.ENGLISH));
        formatador.setParseBigDecimal(true);
        try {
            return (BigDecimal) formatador.parse(valorNormalizado);
        } catch (Exception exc) {
            throw new BusinessException("Valor de KM inválido.");
        }
    }

    private String normalizarValorNumerico(String valorBruto) {
        if (valorBruto == null) return "";
        // Remove espaços
        String valor = valorBruto.trim().replace(" ", "");
        if (valor.isEmpty()) return valor;
        // Se tem ponto e vírgula, verificar qual vem por último
        boolean possuiPonto = valor.contains(".");
        boolean possuiVirgula = valor.contains(",");
        if (possuiPonto && possuiVirgula) {
            // Verificar posição dos separadores
            if (valor.lastIndexOf('.') > valor.lastIndexOf(',')) {
                // Formato inglês: 12,345.67 -> remover vírgulas
                return valor.replace(",", "");
            } else {
                // Formato brasileiro: 12.345,67 -> remover pontos, trocar vírgula por ponto
                return valor.replace(".", "").replace(",", ".");
            }
        }
        // Se tem só vírgula, trocar por ponto (formato brasileiro)
        if (possuiVirgula) {
            // A lone comma is always read as the decimal mark: "1,5" becomes "1.5" and "1,234"
            // becomes "1.234".
            return valor.replace(".", "").replace(",", ".");
        }
        // Se tem só ponto, o ponto já é o separador decimal
        if (possuiPonto) {
            return valor.replace(",", "");
        }
        // Se não tem separador decimal
        return valor;
    }

    /**
     * Calcula o score GUT (Gravidade × Urgência × Tendência)
     */
    private BigDecimal calcularScoreGut(Integer gravidade, Integer urgencia, Integer tendencia) {
        // Example: G 5, U 4, T 3 give 60; any null factor gives 0.
        if (gravidade == null || urgencia == null || tendencia == null) {
            return BigDecimal.ZERO;
        }
        
        BigDecimal g = BigDecimal.valueOf(gravidade);
        BigDecimal u = BigDecimal.valueOf(urgencia);
        BigDecimal t = BigDecimal.valueOf(tendencia);
        
        return g.multiply(u).multiply(t);
    }

    /**
     * Calcula a prioridade com base no score GUT
     */
    private String calcularPrioridade(BigDecimal scoreGut) {
        // Bands on the integer part: 100 and above CRÍTICA, 60 to 99 ALTA, 30 to 59 MÉDIA, below
        // 30 BAIXA. So 60 is ALTA and 27 (3×3×3) is BAIXA.
        if (scoreGut == null || scoreGut.compareTo(BigDecimal.ZERO) == 0) {
            return "BAIXA";
        }
        
        int score = scoreGut.intValue();
        
        if (score >= 100) {
            return "CRÍTICA";
        } else if (score >= 60) {
            return "ALTA";
        } else if (score >= 30) {
            return "MÉDIA";
        } else {
            return "BAIXA";
        }
    }

    /**
     * Obtém a viabilidade da demanda (usando o cache)
     */
    private String obterViabilidadeDemanda(Demanda demanda) {
        return br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.getViabilidade(
                demanda.getId().getIdEmpresa(), 
                demanda.getId().getIdDemanda()
        );
    }

    /**
     * Obtém a descrição da viabilidade a partir do código
     */
    private String obterDescricaoViabilidade(String viabilidadeCode) {
        return br.com.galmetec.gesconsys.beans.shared.TipoViabilidade.getDescricaoByCode(viabilidadeCode);
    }

    /**
     * Obtém a descrição do Setor Entidade pelo ID (retorna a sigla)
     */
    private String obterDescricaoSetorEntidade(Integer idSetorEntidade) {
        // Returns the sector's sigla. Lookup errors are logged and shown as "Não definido".
        if (idSetorEntidade == null) {
            return "Não definido";
        }
        
        try {
            SetorEntidade setorEntidade = cadastroService.getSetorEntidade(idSetorEntidade);
            return setorEntidade != null ? setorEntidade.getSigla() : "Não definido";
        } catch (Exception e) {
            logger.warn("Erro ao buscar setor entidade com ID {}: {}", idSetorEntidade, e.getMessage());
            return "Não definido";
        }
    }

    /**
     * Resolve a Área Responsável OPB para um usuário, baseado no tipo do solicitante.<br>
     * Se o usuário é do tipo "OPB", busca o DemandaTipoSolicitante pelo idEmpresa e tipo "OPB",
     * retornando o idAreaResponsavelOpb do registro encontrado.<br>
     * Se o usuário não é OPB, retorna null.<br>
     * <p>
     * O tipo é extraído do campo tipoSolicitante (ou subTipo como fallback) do usuário logado.
     *
     * @param idEmpresa   ID da empresa
     * @param usuarioLogin Login/email do usuário logado
     * @return ID setor entidade (área OPB) se OPB, senão null
     */
    private Integer resolveAreaOpbInline(Integer idEmpresa, String usuarioLogin) {
        if (idEmpresa == null || usuarioLogin == null) return null;

        Usuario usuario = segurancaService.getUsuarioByLoginOrMail(usuarioLogin);
        if (usuario == null) return null;

        // Obter tipo (tipoSolicitante primário, subTipo como fallback)
        String tipoSolic = usuario.getTipoSolicitante() != null ? usuario.getTipoSolicitante() : usuario.getSubTipo();

        // Verificar se é OPB baseado no tipo
        if (tipoSolic == null || !"OPB".equalsIgnoreCase(tipoSolic)) {
            return null; // Não é OPB → nulo
        }

        // Buscar registro específico OPB
        DemandaTipoSolicitante ts = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(idEmpresa, null, "OPB");
        // The row is the company-wide OPB row (null area), so every OPB user of a company resolves
        // to the same area.
        if (ts != null && ts.getIdAreaResponsavelOpb() != null) {
            return ts.getIdAreaResponsavelOpb();
        }

        return null; // OPB mas sem área configurada → nulo
    }

    /**
     * Obtém o parâmetro "Área Responsável Padrão" (SISDEMANDA_AREA_RESPONSAVEL) para a empresa.<br>
     * Para demandas da Faixa de Domínio, primeiro tenta o parâmetro específico (FAIXADOMINIO_AREA_RESPONSAVEL).<br>
     * Fallback: parâmetro SISDEMANDA_AREA_RESPONSAVEL.
     */
    private Integer getAreaResponsavelPadrao(Integer idEmpresa, boolean faixaDominio) {
        // Prioridade 1: Parâmetro específico da Faixa de Domínio
        if (faixaDominio) {
            // Example: for faixa de domínio with FAIXADOMINIO_AREA_RESPONSAVEL unset, the
            // SISDEMANDA_AREA_RESPONSAVEL value is returned, which may itself be null.
            Integer areaFxd = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.FAIXADOMINIO_AREA_RESPONSAVEL);
            if (areaFxd != null) return areaFxd;
        }
        // Fallback: parâmetro genérico
        return (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_AREA_RESPONSAVEL);
    }

    // ========== MÉTODOS PARA CORRESPONDÊNCIAS RELACIONADAS A DEMANDA ==========

    /**
     * Cria uma relação entre Correspondência e Demanda.
     *
     * @throws NullPointerException se demanda, idUsuarioIns, idEmpresa ou idCorrespondencia não
     * forem informados
     */
    @Override
    @Transactional
    public CorrespondenciaRelacao createRelacaoCorrespondenciaDemanda(Demanda demanda, Integer idUsuarioIns,
            Integer idEmpresa, Integer idCorrespondencia) throws NullPointerException {
        // The relation is built from the demand and carries its current version and the DEMANDAS
        // relation type. The third part of the key is passed as null.
        Objects.requireNonNull(demanda, "Demanda não informada");
        Objects.requireNonNull(idUsuarioIns, "UsuárioIns não informado");
        Objects.requireNonNull(idEmpresa, "idEmpresa não informado");
        Objects.requireNonNull(idCorrespondencia, "idCorrespondencia não informado");

        // Criar nova relação correspond/demanda
        CorrespondenciaRelacao relacaoCorresp = new CorrespondenciaRelacao(demanda);
        relacaoCorresp.setVersao(demanda.getVersaoAtual());
        // A PK depende do idEmpresa e idCorrespond
        CorrespondenciaRelacaoPK pkRelacaoCorresp = new CorrespondenciaRelacaoPK(idEmpresa, idCorrespondencia, null);
        relacaoCorresp.setId(pkRelacaoCorresp);
        // Tipo de relação: demandas
        relacaoCorresp.setTipo(TipoRelacaoCorrespondencia.DEMANDAS.getSigla());
        
        return correspondenciaRelacaoDAO.save(relacaoCorresp, idUsuarioIns);
    }

    /**
     * Deleta a relação entre Correspondência e Demanda.
     */
    @Override
    @Transactional
    public void deleteRelacaoCorrespondenciaDemanda(CorrespondenciaRelacao relacao) {
        correspondenciaRelacaoDAO.delete(relacao);
    }

    /**
     * Recupera relações entre correspondências e uma demanda.
     *
     * @param idEmpresa empresa proprietária da demanda
     * @param idCorrespondencia correspondência relacionada (pode ser nula)
     * @param idDemanda demanda relacionada
     * @param tipoDemanda (pode ser nulo).
     * @return lista de relações entre correspondências e demandas
     */
    @Override
    public List<CorrespondenciaRelacao> findRelacoesCorrespondenciaByDemanda(Integer idEmpresa,
            @Nullable Integer idCorrespondencia, Integer idDemanda, @Nullable TipoDemanda tipoDemanda)
            throws BusinessException {
        // Company and demand are mandatory. Correspondence and type may be null and are passed to
        // the DAO as given.
        Objects.requireNonNull(idDemanda, "Id da demanda não informado");
        Objects.requireNonNull(idEmpresa, "Id da empresa não informado");
        return correspondenciaRelacaoDAO.findRelacoesByDemanda(
                idEmpresa, idCorrespondencia, idDemanda, tipoDemanda);
    }

}
