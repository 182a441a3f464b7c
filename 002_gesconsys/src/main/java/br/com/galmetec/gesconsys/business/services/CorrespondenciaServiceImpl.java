package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaApiIntegracaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAprovacaoTemaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAssinadorDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaIADAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaNumeroDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaObrigacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaProrrogacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRevisaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ModeloAssinaturaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ModeloAssinaturaItemDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ModeloMinutaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ModeloNumeracaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ProcessoInternoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ResumoStatusCorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalItemDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaEnvelopeDAO;
import br.com.galmetec.gesconsys.business.helper.CriarMinutaHelper;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.ged.dao.AnexoDAO;
import br.com.galmetec.gesconsys.vos.CorrespondenciaProjection;
import br.com.galmetec.gesconsys.vos.CorrespondenciaRequestDTO;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResumoIAPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.FluxoAprovacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import jakarta.persistence.PersistenceException;
import java.util.HashSet;
import java.util.Set;
import org.springframework.dao.DataIntegrityViolationException;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import java.io.File;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.utils.io.EmailNaoFatal;
import org.apache.commons.lang3.StringUtils;
import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.utils.BeanDiffUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import org.springframework.dao.DataAccessException;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoNumeracao;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import java.util.EnumSet;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.shared.TipoAprovacao;
import java.util.Optional;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPleitoVO;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import java.nio.file.Paths;
import java.util.TreeMap;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaMobileVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoGeralCorrespondenciaVO;
import java.util.Collections;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.apache.commons.io.FilenameUtils;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacaoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.vos.VinculoObrigacaoVO;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.data.domain.Example;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracaoPK;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoPrioridadeCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusProrrogacao;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.support.TransactionTemplate;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinaturaItem;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.TipoEntidade;
import br.com.galmetec.gesconsys.beans.core.mail.EmailExterno;
import br.com.galmetec.gesconsys.beans.core.mail.EmailExternoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoStatusCorrespondenciaPK;
import java.math.BigInteger;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAprovacaoTema;
import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.GrupoVinculosVO;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import java.time.DayOfWeek;
import java.util.stream.Collectors;

@Service
@Transactional(readOnly=true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService 
{
	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);
	private static final int TAMANHO_MAXIMO_MOTIVO = 200;
	private static final int LOTE_PRAZO_CORRESPONDENCIA = 200;
	static final String CHAVE_EMAIL_PRAZO_RESTRITO = ":RESTRITO";

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private CoreService coreService;

	/**
	 * This bean is injected as a lazy proxy, so the target is resolved on first use rather than
	 * when this service is built.
	 */
	@Autowired
	@Lazy
	private KartadoService kartadoService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private GedService gedService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	@Autowired
	private CorrespondenciaHistoricoDAO correspondenciaHistoricoDAO;

	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

	@Autowired
	private CorrespondenciaAssinadorDAO correspondenciaAssinadorDAO;

	@Autowired
	private CorrespondenciaNumeroDAO correspondenciaNumeroDAO;

	@Autowired
	private CorrespondenciaObrigacaoDAO correspondenciaObrigacaoDAO;

	@Autowired
	private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;

	@Autowired
	private UsuarioDAO usuarioDAO;

	@Autowired
	private CorrespondenciaApiIntegracaoDAO correspondenciaApiIntegraDAO;

	@Autowired
	private CorrespondenciaIADAO correspondenciaIADAO;

	@Autowired
	private ModeloMinutaDAO modeloMinutaDAO;

	@Autowired
	private ModeloNumeracaoDAO modeloNumeracaoDAO;

	@Autowired
	private CriarMinutaHelper criarMinutaHelper;

	@Autowired
	private AssinaturaDigitalDAO assinaturaDigitalDAO;

	@Autowired
	private AssinaturaDigitalItemDAO assinaturaDigitalItemDAO;

	@Autowired
	private AssinaturaEnvelopeDAO assinaturaEnvelopeDAO;

	@Autowired
	private ModeloAssinaturaDAO modeloAssinaturaDAO;

	@Autowired
	private ModeloAssinaturaItemDAO modeloAssinaturaItemDAO;

	@Autowired
	private CorrespondenciaProrrogacaoDAO correspondenciaProrrogacaoDAO;

	@Autowired
	private CorrespondenciaRevisaoDAO correspondenciaRevisaoDAO;

	@Autowired
	private CorrespondenciaAprovacaoTemaDAO correspondenciaAprovacaoTemaDAO;

	@Autowired
	private ResumoStatusCorrespondenciaDAO resumoStatusCorrespDAO;

	@Autowired
	private ProcessoInternoDAO processoInternoDAO;

	@Autowired
	private AnexoDAO anexoDAO;

	@Override
	public Page<Correspondencia> findCorrespondenciasFullText(
			List<Integer> empresas, String descricao,
			List<Integer> tiposCorrespondencias, String classeDocumento, List<Integer> areas,
			String nroProcesso, Integer idPleito, List<Integer> status, List<Integer> statusAprovacao,
			LocalDate datInicial, LocalDate datFinal, List<String> prazos, Integer tipoData,
			String nroCartaIdCorresp, String nomeUsuario, Integer anoCorresp,
			Integer mesCorresp, String siglaArea, List<Integer> entidades, Boolean loadReferencias,
			Integer idObra, String licenca, Integer tipoUsuario, String itemContrato, String nroDocumento,
			String nroProtocolo, String nroProcessoInterno, Integer idTema, Integer idFornecedor, Integer offset, Integer pageSize, String sortFields) 
	{
		// Delegates with no filter on cadastro or protocolo users. The two nulls stand in for
		// idsUsuarioCadastro and idsUsuarioProtocolo.
		return findCorrespondenciasFullText(empresas, descricao, tiposCorrespondencias, classeDocumento, areas, nroProcesso, idPleito, status, statusAprovacao, datInicial, datFinal, prazos, tipoData, nroCartaIdCorresp, nomeUsuario, anoCorresp, mesCorresp, siglaArea, entidades, loadReferencias, idObra, licenca, tipoUsuario, itemContrato, nroDocumento, nroProtocolo, nroProcessoInterno, idTema, idFornecedor, null, null, offset, pageSize, sortFields);
	}

	@Override
	public Page<Correspondencia> findCorrespondenciasFullText(
			List<Integer> empresas, String descricao,
			List<Integer> tiposCorrespondencias, String classeDocumento, List<Integer> areas,
			String nroProcesso, Integer idPleito, List<Integer> status, List<Integer> statusAprovacao,
			LocalDate datInicial, LocalDate datFinal, List<String> prazos, Integer tipoData,
			String nroCartaIdCorresp, String nomeUsuario, Integer anoCorresp,
			Integer mesCorresp, String siglaArea, List<Integer> entidades, Boolean loadReferencias,
			Integer idObra, String licenca, Integer tipoUsuario, String itemContrato, String nroDocumento,
			String nroProtocolo, String nroProcessoInterno, Integer idTema, Integer idFornecedor, 
			List<Integer> idsUsuarioCadastro, List<Integer> idsUsuarioProtocolo, Integer offset, Integer pageSize,
			String sortFields) 
	{
		logger.debug("Usando busca FullText " +
						"(emp={}, desc={}, tipos={}, classe={}, areas={}, processo={}, idPleito={}, status={}, statusAprova={}, datIni={}," +
						" datFim={}, prazos={}, tipoData={}, nroCartaIdCorresp={}, nomeUser={}, anoCorresp={}, mesCorresp={}, " +
						"siglaArea={}, entidades={}, idObra={}, licenca={}, tipoUsuario={}, itemContrato={}, " +
						" nroDocumento={}, nroProtocolo={}, nroProcessoInterno={}, idTema={}, idFornecedor={}, idsUsuarioCadastro={}, idsUsuarioProtocolo={}", 
						empresas, descricao, tiposCorrespondencias, classeDocumento, areas, nroProcesso, idPleito, status, statusAprovacao, datInicial, datFinal, 
						prazos, tipoData, nroCartaIdCorresp, nomeUsuario, anoCorresp, mesCorresp, siglaArea, entidades, idObra, licenca, tipoUsuario, itemContrato, 
						nroDocumento, nroProtocolo, nroProcessoInterno, idTema, idFornecedor, idsUsuarioCadastro, idsUsuarioProtocolo);

		// A page size of 0 is raised to 1 so the division below cannot fail and PageRequest.of,
		// which rejects sizes below 1, accepts it. A null pageSize is not handled here and fails
		// on equals.
		if(pageSize.equals(0))
			pageSize = 1;
		
		// The row offset becomes a zero-based page index by integer division. For example, offset
		// 45 with pageSize 20 gives page 2, rows 40 to 59, so an offset that is not a multiple of
		// the page size is rounded down. A null offset means the first page.
		PageRequest pageRequest = PageRequest.of(offset == null ? 0 : offset.intValue() / pageSize.intValue(), pageSize);
		return correspondenciaDAO.fullText(empresas, descricao,
				tiposCorrespondencias, classeDocumento, areas, status, statusAprovacao, datInicial, datFinal, prazos,
				tipoData, nroCartaIdCorresp,
				entidades, itemContrato, nroDocumento, nroProtocolo, nroProcesso, nroProcessoInterno, 
				idTema, idFornecedor, idsUsuarioCadastro, idsUsuarioProtocolo, pageRequest, sortFields);
	}

	@Override
	public Page<CorrespondenciaProjection> findCorrespondenciasFullTextSpec(
			List<Integer> empresas, String descricao,
			List<Integer> tiposCorrespondencias, String classeDocumento, List<Integer> areas,
			String nroProcesso, Integer idPleito, List<Integer> status, List<Integer> statusAprovacao,
			LocalDate datInicial, LocalDate datFinal, List<String> prazos, Integer tipoData,
			String nroCartaIdCorresp, String nomeUsuario, Integer anoCorresp,
			Integer mesCorresp, String siglaArea, List<Integer> entidades, Boolean loadReferencias,
			Integer idObra, String licenca, Integer tipoUsuario, String itemContrato, String nroDocumento,
			String nroProtocolo, String nroProcessoInterno, Integer idTema, Integer idFornecedor, Integer offset, 
			Integer pageSize, String sortFields) 
	{
		// Delegates with no filter on cadastro or protocolo users. The two nulls stand in for
		// idsUsuarioCadastro and idsUsuarioProtocolo.
		return findCorrespondenciasFullTextSpec(empresas, descricao, tiposCorrespondencias, classeDocumento, areas, nroProcesso, idPleito, status, statusAprovacao, datInicial, datFinal, prazos, tipoData, nroCartaIdCorresp, nomeUsuario, anoCorresp, mesCorresp, siglaArea, entidades, loadReferencias, idObra, licenca, tipoUsuario, itemContrato, nroDocumento, nroProtocolo, nroProcessoInterno, idTema, idFornecedor, null, null, offset, pageSize, sortFields);
	}
	
	@Override
	public Page<CorrespondenciaProjection> findCorrespondenciasFullTextSpec(
			List<Integer> empresas, String descricao,
			List<Integer> tiposCorrespondencias, String classeDocumento, List<Integer> areas,
			String nroProcesso, Integer idPleito, List<Integer> status, List<Integer> statusAprovacao,
			LocalDate datInicial, LocalDate datFinal, List<String> prazos, Integer tipoData,
			String nroCartaIdCorresp, String nomeUsuario, Integer anoCorresp,
			Integer mesCorresp, String siglaArea, List<Integer> entidades, Boolean loadReferencias,
			Integer idObra, String licenca, Integer tipoUsuario, String itemContrato, String nroDocumento,
			String nroProtocolo, String nroProcessoInterno, Integer idTema, Integer idFornecedor,
			List<Integer> idsUsuarioCadastro, List<Integer> idsUsuarioProtocolo, Integer offset, Integer pageSize, String sortFields) 
	{
		logger.debug("Usando busca FullTextSpec " +
						"(emp={}, desc={}, tipos={}, classe={}, areas={}, processo={}, idPleito={}, status={}, statusAprova={}, datIni={}, " +
						"datFim={}, prazos={}, tipoData={}, nroCartaIdCorresp={}, nomeUser={}, anoCorresp={}, mesCorresp={}, " +
						"siglaArea={}, entidades={}, idObra={}, licenca={}, tipoUsuario={}, itemContrato={}, " +
						" nroDocumento={}, nroProtocolo={}, nroProcessoInterno={}, idTema={}, idFornecedor={}, idsUsuarioCadastro={}, idsUsuarioProtocolo={})", 
						empresas, descricao, tiposCorrespondencias, classeDocumento, areas, nroProcesso, idPleito, status, statusAprovacao, datInicial, datFinal, 
						prazos, tipoData, nroCartaIdCorresp, nomeUsuario, anoCorresp, mesCorresp, siglaArea, entidades, idObra, licenca, tipoUsuario, itemContrato, 
						nroDocumento, nroProtocolo, nroProcessoInterno, idTema, idFornecedor, idsUsuarioCadastro, idsUsuarioProtocolo);
		
		// Same guard as in findCorrespondenciasFullText: a page size of 0 becomes 1 so the
		// division and PageRequest.of cannot fail.
		if(pageSize.equals(0))
			pageSize = 1;
		
		PageRequest pageRequest = PageRequest.of(offset == null ? 0 : offset.intValue() / pageSize.intValue(), pageSize);
		return correspondenciaDAO.fullTextSpec(empresas, descricao,
				tiposCorrespondencias, classeDocumento, areas, status, statusAprovacao, datInicial, datFinal, prazos,
				tipoData, nroCartaIdCorresp,
				entidades, itemContrato, nroDocumento, nroProtocolo, nroProcesso, nroProcessoInterno, 
				idTema, idFornecedor, idsUsuarioCadastro, idsUsuarioProtocolo, pageRequest, sortFields);
	}
	
	@Override
	public List<Correspondencia> findCorrespondencias(List<Integer> empresas,
			String search, List<Integer> tiposCorrespondencias, String classeDocumento, 
			String nroProcesso, Integer idPleito, List<Integer> status, List<Integer> statusAprovacao,
			LocalDate datInicial, LocalDate datFinal, Integer tipoData,
			Integer idCorrespondencia, String nomeUsuario, Integer anoCorresp,
			Integer mesCorresp, String siglaArea, Integer entidade, 
			Boolean loadReferencias, Integer idPoderConcedente,
			Integer idObra, String licenca, Integer tipoUsuario, Integer pageNbr)
	{
		// At least one company is required. The grouping below iterates over this list and would
		// yield nothing without it.
		if(empresas == null || empresas.isEmpty()) 
		{
			throw new BusinessException("Empresa(s) para filtro não informada(s).");
		}
		logger.debug("correspondenciaService.findCorrespondencias(emp={},desc={},idPoderConc={})...", empresas, search, idPoderConcedente);
			
		List<Correspondencia> rows = correspondenciaDAO.findAll(empresas, search, tiposCorrespondencias, classeDocumento,
				nroProcesso, idPleito, status, statusAprovacao, datInicial, 
				datFinal, tipoData, idCorrespondencia, nomeUsuario, anoCorresp,
				mesCorresp, null, siglaArea, entidade, idPoderConcedente, idObra, licenca, tipoUsuario);
		
		// An empty result is returned unchanged, and a null result from the DAO stays null.
		if(rows != null && !rows.isEmpty()) 
		{
			Map<String, List<Correspondencia>> rowsRef = new HashMap<String, List<Correspondencia>>();
			if(loadReferencias != null && loadReferencias) 
			{
				// References are loaded per company in batches of ids
				List<Integer> idRefLst = new ArrayList<Integer>();
				// Rows are walked once per company in the filter list. If a company appears twice
				// in that list, its references are looked up twice.
				for(Integer idEmpresa : empresas)
				{
					for(Correspondencia row : rows) 
					{
						if(!row.getId().getIdEmpresa().equals(idEmpresa)) {
							continue;
						}
						idRefLst.add(row.getId().getIdCorrespondencia());
						// The batch is flushed only once it exceeds 100, so each query gets at
						// most 101 ids. For example, 250 rows of one company give batches of 101,
						// 101 and 48.
						if(idRefLst.size() > 100) 
						{
							fillRefsCorresp(idEmpresa, idRefLst, rows, rowsRef);
							idRefLst.clear();
						}
					}
					// The remainder is flushed before moving to the next company, because
					// findReferenciasByCorrespondencias takes one company and a batch must never
					// mix companies.
					if(idRefLst.size() > 0) 
					{
						fillRefsCorresp(idEmpresa, idRefLst, rows, rowsRef);
						idRefLst.clear();
					}
				}
			}
			// The output is grouped by company in the order of the empresas list. Each row is
			// followed directly by its references. Rows whose company is not in the list are
			// dropped, and a company listed twice has its rows repeated.
			List<Correspondencia> rowData = new ArrayList<Correspondencia>();
			for(Integer idEmpresa : empresas)
			{
				for(Correspondencia row : rows) 
				{
					if(!row.getId().getIdEmpresa().equals(idEmpresa)) {
						continue;
					}
					rowData.add(row);
					if(loadReferencias != null && loadReferencias) {
						// This "empresa:id" key must match the key built in fillRefsCorresp, or
						// references will never be attached to their row.
						StringBuilder rowKey = new StringBuilder();
						rowKey.append(row.getId().getIdEmpresa());
						rowKey.append(":");
						rowKey.append(row.getId().getIdCorrespondencia());
						if(rowsRef.containsKey(rowKey.toString())) {
							for(Correspondencia referencia : rowsRef.get(rowKey.toString())) {
								referencia.setIdCorrespondenciaPai(referencia.getId().getIdCorrespondencia());
								rowData.add(referencia);
							}
						}
					}
				}
			}
			return rowData;
		}
		return rows;
	}
	
	/**
	 * Groups the references of one batch under the "empresa:id" key of the correspondence that
	 * holds them, adding to any list already built by an earlier batch.
	 */
	private void fillRefsCorresp(Integer idEmpresa, List<Integer> idRefLst,	List<Correspondencia> rows,
			Map<String, List<Correspondencia>> rowsRef) {
		List<CorrespondenciaReferencia> referencias = correspondenciaDAO.findReferenciasByCorrespondencias(idEmpresa, idRefLst);
		for(CorrespondenciaReferencia refIte : referencias) {
			// A reference that is already in the main result is skipped, so it is not listed
			// twice. The check uses Correspondencia equality through List.contains.
			if(!rows.contains(refIte.getReferencia())) {
				StringBuilder rowKey = new StringBuilder();
				rowKey.append(refIte.getCorrespondencia().getId().getIdEmpresa());
				rowKey.append(":");
				rowKey.append(refIte.getCorrespondencia().getId().getIdCorrespondencia());
				List<Correspondencia> rowsCorresp = rowsRef.get(rowKey.toString());
				if(rowsCorresp == null) {
					rowsCorresp = new ArrayList<Correspondencia>();
					rowsRef.put(rowKey.toString(), rowsCorresp);
				}
				rowsCorresp.add(refIte.getReferencia());
			}
		}
	}

	@Override
	public List<Correspondencia> findCorrespondenciasAssociar(Integer idEmpresa, String descricao, String nroProcesso,	Integer idCorrespondencia, Integer idPoderConcedente, Integer idCorrespondenciaAssociar) {
		
		if(idEmpresa == null) {
			throw new BusinessException("Empresa(s) para filtro não informada(s).");
		}
		
		logger.debug("correspondenciaService.findCorrespondenciasAssociar(emp={},desc={},idPoderConc={})...", idEmpresa, descricao, idPoderConcedente);
		
		// The single company is wrapped in a list because findAll filters by a list of companies.
		// All other filters are passed as null by position, so their order must follow the findAll
		// signature.
		ArrayList<Integer> empresas = new ArrayList<Integer>();
		empresas.add(idEmpresa);
		
		List<Correspondencia> rows = correspondenciaDAO.findAll(empresas, descricao, null, null, nroProcesso,
						null, null, null, null, null, null, idCorrespondencia, null, null, null, null, null, null, idPoderConcedente, null, null, null);
		
		List<CorrespondenciaReferencia> referencias = null;
		// Without idCorrespondenciaAssociar no exclusion applies and every found row is returned.
		if(idCorrespondenciaAssociar != null) {
			referencias = findReferenciasCruzadas(idEmpresa, idCorrespondenciaAssociar);
		}
		
		ArrayList<Correspondencia> rowData = new ArrayList<Correspondencia>();
		// Unlike findCorrespondencias, this method returns an empty list, never null, when nothing
		// is found.
		if(rows != null && !rows.isEmpty()) {
			for(Correspondencia row : rows) {
				if(referencias == null || referencias.isEmpty()) {
					rowData.add(row);
					continue;
				}
				boolean foundRef = false;
				for(CorrespondenciaReferencia ref : referencias) {
					// A row is left out when a cross reference points to it, matching on both
					// company and referenced id.
					if(ref.getId().getIdEmpresa().equals(row.getId().getIdEmpresa()) &&
							ref.getIdCorrespReferencia().equals(row.getId().getIdCorrespondencia())) {
						foundRef = true;
						break;
					}
				}
				if(!foundRef) {
					rowData.add(row);
				}
			}
		}
		
		return rowData;
	}
	
	@Override
	public List<Correspondencia> findCorrespondenciasLicenca(List<Integer> empresas, String search) {
		// The arguments are passed through without validation, so null handling is left to the
		// DAO.
		return correspondenciaDAO.findCorrespondenciasLicenca(empresas, search);
	}

	@Override
	public List<Correspondencia> findCorrespondenciasByLicenca(Integer idEmpresa, Integer idLicenca) {
		// Both ids are required. A BusinessException is thrown before any query runs.
		if(idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if(idLicenca == null) {
			throw new BusinessException("Identificador da licença não informado.");
		}
		return correspondenciaDAO.findCorrespondenciasByLicenca(idEmpresa, idLicenca);
	}

	@Override
	public Correspondencia getCorrespondenciaById(Integer idCorrespondencia, Integer idEmpresa) {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		// Obtem correspondência
		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Correspondência não foi encontrada para o identificador informado.");
		}

		// Obtem anexos da correspondência e os inclui como objetos específicos
		List<CorrespondenciaAnexo> anexos = correspondenciaAnexoDAO.findAnexos(idCorrespondencia, idEmpresa, null, null,
				null, null, null, null, null, null, null, null);
		if (anexos != null) {
			for (CorrespondenciaAnexo anexo : anexos) {
				// Attachments of any other type are ignored. If two attachments share a type, the
				// later one in the list replaces the earlier one.
				if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
					corresp.setAnexoOficio(anexo);
				} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
					corresp.setAnexoMinuta(anexo);
				} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
					corresp.setAnexoProtocolo(anexo);
				} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode())) {
					corresp.setAnexoProtocoloEntrada(anexo);
				}
			}
		}
		return corresp;
	}

	@Override
	@Transactional
	public boolean removeCorrespondencia(Integer idCorrespondencia, Integer idEmpresa, String resourcePath,
			String siglaEmpresa, Integer idUsuario, String ipExterno) throws BusinessException {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Correspondência não encontrada para o ID informado.");
		}
		// Verifica se correspondência é gerada por obrigação para realizar exclusão de
		// entradas das obrigações
		if (corresp.getTipoCorrespondencia().getClasse().equals("OBR")) {
			List<CorrespondenciaObrigacao> obrigaLst = correspondenciaObrigacaoDAO.findByCorrespondencia(idEmpresa,
					idCorrespondencia);
			for (CorrespondenciaObrigacao correspObriga : obrigaLst) {
				this.deleteObrigacao(idEmpresa, idCorrespondencia, correspObriga.getId().getIdObrigacao(),
						correspObriga.getId().getSeqObrigacao(), idUsuario);
			}
		}
		// Exclui responsavéis
		List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
		if (responsaveis != null) {
			for (CorrespondenciaResponsavel rsp : responsaveis) {
				correspondenciaDAO.deleteResponsavel(rsp);
			}
		}
		// Exclui anexos
		List<CorrespondenciaAnexo> anexos = this.findAnexos(idCorrespondencia, idEmpresa);
		if (anexos != null) {
			for (CorrespondenciaAnexo anx : anexos) {
				// Each attachment is removed on behalf of the user who inserted it, not the
				// caller's idUsuario.
				this.removeAnexo(anx.getId().getIdCorrespondencia(), anx.getId().getIdEmpresa(),
						anx.getId().getSequencia(), anx.getIdUsuarioIns(), ipExterno);
			}
		}
		// Exclui destinatários
		List<CorrespondenciaDestinatario> destinatarios = this.findDestinatarios(idEmpresa, idCorrespondencia);
		if (destinatarios != null) {
			for (CorrespondenciaDestinatario dest : destinatarios) {
				correspondenciaDAO.deleteDestinatario(dest);
			}
		}
		// Exclui historicos
		List<CorrespondenciaHistorico> historicos = findHistoricos(idCorrespondencia, idEmpresa);
		if (historicos != null) {
			for (CorrespondenciaHistorico hist : historicos) {
				correspondenciaHistoricoDAO.delete(hist);
			}
		}
		// Exclui referências cruzadas
		List<CorrespondenciaReferencia> referencias = this.findReferenciasCruzadas(idEmpresa, idCorrespondencia);
		if (referencias != null) {
			for (CorrespondenciaReferencia referencia : referencias) {
				correspondenciaDAO.deleteReferencia(referencia);
			}
		}
		// Exclui registros de revisão com versão da minuta
		List<CorrespondenciaRevisao> revisoes = correspondenciaRevisaoDAO.findAll(idEmpresa, idCorrespondencia, null);
		if (revisoes != null && !revisoes.isEmpty()) {
			correspondenciaRevisaoDAO.deleteAll(revisoes);
		}
		// Exclui registros de integrações
		List<CorrespondenciaApiIntegracao> integracoes = correspondenciaApiIntegraDAO.findByCorrespondencia(idEmpresa,
				idCorrespondencia);
		if (integracoes != null && !integracoes.isEmpty()) {
			correspondenciaApiIntegraDAO.deleteAll(integracoes);
		}
		// Exclui análise de IA se houver
		correspondenciaIADAO.findById(new CorrespondenciaResumoIAPK(idEmpresa, idCorrespondencia))
						.ifPresent(correspondenciaIADAO::delete);
		// Exclui assinadores e assinaturas digitais (incluindo envelope; rastro detalhado vai para a descrição da auditoria)
		String complemento = "";
		List<CorrespondenciaAssinador> assinadores = correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa,
				idCorrespondencia);
		if (assinadores != null && !assinadores.isEmpty()) {
			logger.debug("Removendo {} assinador(es) da correspondência...", assinadores.size());
			correspondenciaAssinadorDAO.deleteAll(assinadores);
		}
		AssinaturaDigital assinatura = assinaturaDigitalDAO.getByCorrespondencia(idCorrespondencia, idEmpresa);
		if (assinatura != null) {
			logger.debug("Removendo assinatura digital...");
			List<AssinaturaDigitalItem> assinaItens = assinaturaDigitalItemDAO.findByAssinatura(assinatura.getId());
			// Items go first, then the signature, so that no item is left pointing at a removed
			// signature.
			assinaturaDigitalItemDAO.deleteAll(assinaItens);
			// The envelope id is read before the signature is deleted, because the signature row
			// is what links to the envelope.
			Integer idEnvelope = assinatura.getIdEnvelope();
			assinaturaDigitalDAO.delete(assinatura);
			String uuidEnvelope = null;
			if (idEnvelope != null) {
				AssinaturaEnvelope envelope = assinaturaEnvelopeDAO.getById(idEnvelope);
				// The signature is deleted before this lookup so that it does not count itself.
				// The envelope is removed only when no other signature still points to it; a
				// shared envelope is kept.
				if (envelope != null && assinaturaDigitalDAO.getByEnvelope(idEnvelope) == null) {
					logger.debug("Removendo envelope {} da assinatura digital...", envelope.getUuidEnvelope());
					uuidEnvelope = envelope.getUuidEnvelope();
					assinaturaEnvelopeDAO.delete(envelope);
				}
			}
			// Appended to the audit text, e.g. ", com Assinatura Digital relacionada (envelope
			// <uuid>).". The uuid appears only when the envelope itself was removed.
			complemento += uuidEnvelope == null
					? ", com Assinatura Digital relacionada."
					: ", com Assinatura Digital relacionada (envelope " + uuidEnvelope + ").";
		}
		// Exclui o número da minuta, caso exista
		String nroMinuta = corresp.getNroMinuta();
		// The number is read from the entity loaded before any deletion, so it is still there
		// after the children are removed.
		CorrespondenciaNumero numeroCorresp = correspondenciaNumeroDAO.getByNumeroMinuta(idEmpresa, nroMinuta);
		if (numeroCorresp != null) {
			correspondenciaNumeroDAO.delete(numeroCorresp);
		}
		// Exclui Correspondência. Falha de integridade no flush é traduzida em BusinessException
		// que descreve o vínculo que impede a exclusão, em vez do erro cru do banco.
		correspondenciaDAO.delete(corresp);
		// The delete is forced to the database here so that an integrity failure is raised inside
		// this try, where it can be turned into a readable message. Without it the failure would
		// appear later, at commit, as the raw database error.
		try {
			correspondenciaDAO.flush();
		} catch (org.springframework.dao.DataIntegrityViolationException
				| jakarta.persistence.PersistenceException exc) {
			logger.error("Falha excluindo a correspondência {} da empresa {}", idCorrespondencia, idEmpresa, exc);
			String vinculo = descreveVinculoBloqueado(exc);
			// When the failure matches no known constraint, the message points to the server log.
			// Otherwise it names the blocking records, e.g. "existem revisões da minuta".
			throw new BusinessException(vinculo == null
					? "Não foi possível excluir a correspondência. Consulte o log do servidor para identificar a causa."
					: "Não foi possível excluir a correspondência: existem " + vinculo + ". Remova esses registros e tente novamente.");
		}
		// Registra auditoria da exclusão
		segurancaService.registraAuditoria(idEmpresa,
				"Numeração Correspondência excluída - " + idCorrespondencia + "(" + nroMinuta + ")", idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REMOVER.getCode(), ipExterno);
		segurancaService.registraAuditoria(idEmpresa,
				"Correspondência excluída - " + idCorrespondencia + complemento, idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REMOVER.getCode(), ipExterno);
		// Always true when it returns; every failure is thrown as an exception.
		return true;
	}

	/**
	 * Maps constraint names to the phrase placed after "existem " in the delete error. Map.of
	 * rejects duplicate or null keys when the class loads, so every new entry must have a unique
	 * name.
	 */
	private static final Map<String, String> VINCULOS_CORRESPONDENCIA = Map.of(
			"fk_corresprela_corresp", "registros na aba Vínculos",
			"fk_corresprel_correspondencia", "vínculos de outras correspondências apontando para esta",
			"fk_corresprevis_corresponde", "revisões da minuta",
			"fk_correspapiint_corresp", "registros de integração via API",
			"fk_corresp_resumo_ia_corresp", "resumo gerado por IA",
			"fk_notifcorresp_corresp", "notificações vinculadas",
			"fk_kartadoapont_corresp", "apontamentos da integração Kartado",
			"fk_obrigalcto_corresp", "lançamentos de obrigação vinculados",
			"fk_correspobrig_corresp", "obrigações vinculadas");

	static final String MENSAGEM_REABRIR = "O desvínculo da obrigação só pode ser feito em correspondências em andamento. Reabra as correspondências para prosseguir: ";

	/**
	 * Descreve qual vínculo impede a exclusão da correspondência, a partir da exceção lançada.
	 */
	String descreveVinculoBloqueado(Throwable erro) {
		return VinculosBloqueados.descrever(erro, VINCULOS_CORRESPONDENCIA);
	}

	@Override
	@Transactional
	public Integer removeCorrespondenciaLicenca(Integer idLicenca) {
		if (idLicenca == null) {
			throw new BusinessException("Licença não foi informada.");
		}
		return correspondenciaDAO.removeCorrespondenciasLicenca(idLicenca);
	}

	@Override
	public List<CorrespondenciaAnexo> findAnexos(Integer idCorrespondencia, Integer idEmpresa) {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return correspondenciaAnexoDAO.findAnexos(idCorrespondencia, idEmpresa, null, null,
				null, null, null, null, null, null, null, false);
	}

	@Override
	public List<CorrespondenciaResponsavel> findResponsaveis(Integer idCorrespondencia, Integer idEmpresa) {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return correspondenciaDAO.findResponsaveis(idCorrespondencia, idEmpresa);
	}

	@Override
	public Set<CorrespondenciaPK> filtrarAprovaveisPeloUsuario(List<Correspondencia> correspondencias,
			Integer idUsuario) {
		Set<CorrespondenciaPK> aprovaveis = new HashSet<>();
		// A null or empty input, or no user, gives an empty set, not null.
		if (correspondencias == null || correspondencias.isEmpty() || idUsuario == null) {
			return aprovaveis;
		}
		// Candidatas: aguardando aprovação com minuta disponível. Agrupa por empresa para consultar
		// os aprovadores pendentes com uma única query por empresa (evita N+1).
		Map<Integer, List<Correspondencia>> candidatasPorEmpresa = new HashMap<>();
		for (Correspondencia corresp : correspondencias) {
			if (!aguardaAprovacaoComMinutaAtiva(corresp)) {
				continue;
			}
			candidatasPorEmpresa.computeIfAbsent(corresp.getId().getIdEmpresa(), k -> new ArrayList<>()).add(corresp);
		}
		for (Map.Entry<Integer, List<Correspondencia>> entrada : candidatasPorEmpresa.entrySet()) {
			Integer idEmpresa = entrada.getKey();
			List<Correspondencia> candidatas = entrada.getValue();
			List<Integer> ids = new ArrayList<>();
			for (Correspondencia corresp : candidatas) {
				ids.add(corresp.getId().getIdCorrespondencia());
			}
			// Aprovadores ainda pendentes de cada candidata.
			Map<Integer, List<CorrespondenciaResponsavel>> pendentesPorCorrespondencia = new HashMap<>();
			for (CorrespondenciaResponsavel pendente : correspondenciaDAO.findAprovadoresPendentes(idEmpresa, ids)) {
				pendentesPorCorrespondencia
						.computeIfAbsent(pendente.getId().getIdCorrespondencia(), k -> new ArrayList<>()).add(pendente);
			}
			for (Correspondencia corresp : candidatas) {
				// Null when the candidate has no pending approver; temAVez then answers false.
				List<CorrespondenciaResponsavel> pendentes = pendentesPorCorrespondencia
						.get(corresp.getId().getIdCorrespondencia());
				if (temAVez(corresp.getFluxoAprovacao(), pendentes, idUsuario)) {
					aprovaveis.add(corresp.getId());
				}
			}
		}
		return aprovaveis;
	}

	/** Informa se a correspondência está aguardando aprovação e não está aguardando minuta. */
	boolean aguardaAprovacaoComMinutaAtiva(Correspondencia corresp) {
		if (corresp == null || corresp.getId() == null) {
			return false;
		}
		// A null approval status never matches, so such records are not candidates.
		if (!TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode().equals(corresp.getStatusAprovacao())) {
			return false;
		}
		// A null minuta status counts as a minuta being available.
		return !TipoStatusMinuta.AGUARDANDO_MINUTA.getCode().equals(corresp.getStatusMinuta());
	}

	/**
	 * Valida o motivo: máximo de 200 caracteres.
	 * Nulo é aceito.
	 */
	void validarMotivo(String motivo) {
		// Exactly 200 characters is accepted and 201 is rejected. length() counts UTF-16 units, so
		// some symbols count as two.
		if (motivo != null && motivo.length() > TAMANHO_MAXIMO_MOTIVO) {
			throw new BusinessException(
					String.format("Motivo deve ter no máximo %d caracteres.", TAMANHO_MAXIMO_MOTIVO));
		}
	}

	/**
	 * Regra do fluxo de aprovação: no fluxo paralelo o aprovador tem a vez quando está na lista de
	 * pendentes; nos demais fluxos (inclusive fluxo nulo) só o primeiro pendente tem a vez.
	 */
	boolean temAVez(Character fluxoAprovacao, List<CorrespondenciaResponsavel> pendentes, Integer idUsuario) {
		// With no pending approver, nobody has the turn, whatever the flow.
		if (pendentes == null || pendentes.isEmpty()) {
			return false;
		}
		if (FluxoAprovacao.PARALELA.getCode().equals(fluxoAprovacao)) {
			for (CorrespondenciaResponsavel pendente : pendentes) {
				// idUsuario must not be null here; filtrarAprovaveisPeloUsuario already returns
				// early in that case.
				if (idUsuario.equals(pendente.getIdResponsavel())) {
					return true;
				}
			}
			return false;
		}
		// Sequencial: o primeiro pendente da lista é quem tem a vez.
		return idUsuario.equals(pendentes.get(0).getIdResponsavel());
	}

	@Override
	public List<Correspondencia> findCorrespondenciasByResponsavelArea(List<Integer> empresas, Integer idResponsavel,
			Integer status, String classeDocumento, List<Integer> tiposDocumento, List<Integer> statusAprovacao) {
		if (empresas == null || empresas.isEmpty())
			throw new BusinessException("Empresas para filtro não informadas.");
		if (idResponsavel == null)
			throw new BusinessException("Responsável não informado.");
		// Verifica qual parâmetro de listagem de pendências está configurado para as empresas informadas
		boolean flagMinhas = false;
		for (Integer emp : empresas) {
			Object refCode = coreService.getRefValueByName(emp, TipoRefCode.CORRESPONDENCIA_LISTAGEM_PENDENCIAS);
			// One company with the parameter unset or set to "M" is enough to switch every company
			// in the list to the "minhas" listing.
			if (refCode == null || refCode.equals("M")) {
				flagMinhas = true;
				break;
			}
		}		
		// Obtem áreas do usuário para pesquisa da listagem de correspondências
		List<Integer> areasResponsaveis = new ArrayList<>();
		List<UsuarioArea> areasUser = segurancaService.findAreasUsuarioByEmpresas(idResponsavel, empresas);
		for (UsuarioArea row : areasUser) {
			areasResponsaveis.add(row.getId().getIdArea());
		}
		// Obtem correspondências conforme tipo de listagem de pendência
		List<Correspondencia> correspondencias = new ArrayList<Correspondencia>();
		for (Correspondencia crp : correspondenciaDAO.findCorrespondenciasByResponsavelArea(empresas, areasResponsaveis,
				idResponsavel, status, classeDocumento, tiposDocumento, statusAprovacao)) {
			// Duplicates from the query are dropped using Correspondencia.equals. contains scans
			// the whole list, so the cost grows with the square of the result size.
			if (!correspondencias.contains(crp)) {
				if (flagMinhas) {
					// Unassigned items are shown by area; items already assigned are shown only to
					// that user, even if the area matches.
					if (crp.getIdUsuarioResposta() == null && crp.getIdAreaResposta() != null
							&& areasResponsaveis.contains(crp.getIdAreaResposta())) {
						correspondencias.add(crp);
					} else if (crp.getIdUsuarioResposta() != null
							&& crp.getIdUsuarioResposta().equals(idResponsavel)) {
						correspondencias.add(crp);
					}
				} else {
					// Listagem por área do usuário de análise
					if (crp.getIdAreaResposta() != null && areasResponsaveis.contains(crp.getIdAreaResposta())) {
						correspondencias.add(crp);
					}
				}
			}
		}
		return correspondencias;
	}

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
				nroProtocolo, paraLocalDate(dataInicial), paraLocalDate(dataFinal), listExtensao, listEmp,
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

	
	@Override
	@Transactional
	public CorrespondenciaPK createCorrespondencia(Correspondencia correspondencia,List<CorrespondenciaObrigacao> obrigacoes, List<CorrespondenciaAnexo> anexos, 
						List<CorrespondenciaDestinatario> destinatarios, String usuario, String ipExterno, String userSessionId) throws BusinessException {
		// Validates the type before anything is written, so an unknown type leaves the database
		// unchanged.
		TipoDocumento tipo = cadastroService.getTipoDocumentoById(correspondencia.getId().getIdEmpresa(), correspondencia.getIdTipoCorrespondencia());
		if (tipo == null)
			throw new BusinessException("Tipo de correspondência não encontrado.");
		// A type bean already set by the caller is kept; the COR/COE checks inside the e-mail
		// recipient block use that bean, not the one looked up here.
		if (correspondencia.getTipoCorrespondencia() == null)
			correspondencia.setTipoCorrespondencia(tipo);
		
		// The login must resolve to a user; user.getId() is read on every later write.
		PublicUser user = segurancaService.getUsuarioByLogin(usuario);
		correspondencia.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
		
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		if (correspondencia.getIdEntidade() == null)
			throw new BusinessException("Entidade não foi informada.");
		// An empty or null prazo type defaults to "C".
		if (StringUtils.isEmpty(correspondencia.getTipoPrazo()))
			correspondencia.setTipoPrazo("C");

		// Verifica se requer calculo de data final
		Boolean calculaDataFinal = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_CALCULAR_DATA_FINAL);
		// Only an explicit false turns the calculation off; a missing reference keeps it on. When
		// off, the deadline is zero days and the final date equals the receipt date.
		if ((calculaDataFinal != null) && (!calculaDataFinal)){
			correspondencia.setPrazo(0);
			correspondencia.setDatFinalProtocolo(correspondencia.getDatRecebimento());
		}
		
		// Default prazo para Correspondencia COE (oficio)
		Integer prazoPadraoOficio = (Integer)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PRAZO_PADRAO);
		calcularDatFinalOrPrazo(idEmpresa, correspondencia, prazoPadraoOficio);
			
		logger.debug(String.format("INSERT: Salvando responsaveis setor: %d, %s, id setor: %d", correspondencia.getIdResponsavelSetor(), correspondencia.getResponsavelSetor(), correspondencia.getIdSetor()));
		// The insert must come first, because it produces the generated key that every child row
		// below copies.
		correspondencia = correspondenciaDAO.insert(correspondencia, user.getId());
		CorrespondenciaPK correspPK = correspondencia.getId();
		
		String prioridadePadrao = (String)coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_PRIORIDADE_PADRAO);
		// The deadline is recomputed from today with the default priority, then saved in a second
		// update on the new row.
		internalUpdatePrazoCorrespondencia(correspondencia, LocalDate.now(), false, prioridadePadrao);
		correspondenciaDAO.updatePrazoCorrespondencia(correspondencia, false);
		
		if (obrigacoes != null) {
			for (CorrespondenciaObrigacao obriga : obrigacoes) {
				obriga.getId().setIdCorrespondencia(correspPK.getIdCorrespondencia());
				obriga.getId().setIdEmpresa(correspPK.getIdEmpresa());
				 saveObrigacao(obriga, user.getId());
			}
		}
		
		if (destinatarios != null) 
			for (CorrespondenciaDestinatario dest : destinatarios) {
				dest.getId().setIdCorrespondencia(correspPK.getIdCorrespondencia());
				dest.getId().setIdEmpresa(correspPK.getIdEmpresa());
				saveDestinatario(dest, user.getId());
			}		
		
		if ((anexos != null) && (anexos.size() > 0))
			for (CorrespondenciaAnexo anexo : anexos) {
				anexo.getId().setIdEmpresa(correspPK.getIdEmpresa());
				anexo.getId().setIdCorrespondencia(correspPK.getIdCorrespondencia());
				anexo.setIdUsuarioIns(user.getId());
				// The upload is registered against the correspondence's area before the attachment
				// row is saved.
				registraUploadAnexo(anexo, correspondencia.getIdArea(), user.getId());
				saveAnexo(anexo, correspPK.getIdCorrespondencia(), user.getId());
			}
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(correspondencia.getId().getIdCorrespondencia()).append(" - Nova Correspondência");
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		eventoTxt.append(" - ").append(empresa.getSigla());
		if (correspondencia.getNroDocumento() != null)
			eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
		
		//Lista de usuario a enviar por email
		ArrayList<Integer> usuariosEnvio = new ArrayList<Integer>();
		// Recipients are only collected, not de-duplicated; a responsible user who is also in the
		// area appears twice.
		if (correspondencia.getIdResponsavelArea() != null)
			usuariosEnvio.add(correspondencia.getIdResponsavelArea());
		if (correspondencia.getIdArea() != null) {
			//Se a referência de workflow por área estiver ativa para a classe do documento,
			//os usuários da área também recebem o e-mail.
			// Se for Correspondencia COR
			boolean wrkFlwAreaRecebidas = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_RECEBIDAS) && 
											correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
			// Se for Correspondencia COE
			boolean wrkFlwAreaEnviadas = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_ENVIADAS) && 
										correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
			if (wrkFlwAreaRecebidas || wrkFlwAreaEnviadas){
				List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdArea());
				for (UsuarioArea usrArea : usuariosArea) {
					usuariosEnvio.add(usrArea.getId().getIdUsuario());
				}
			}
		}
		// Exclui a data da alteracao
		correspondencia.setDatHorAlteracao(null);
		// Verifica a classe do documento pelo ID_TIPO_CORRESPONDENCIA
		TipoDocumento tipoDocto = cadastroService.getTipoDocumentoById(idEmpresa, correspondencia.getIdTipoCorrespondencia()); 
		if (tipoDocto == null)
			throw new BusinessException("Tipo de documeto não foi encontrado.");
		// Only "COE" counts as sent; any other class uses the received (COR) e-mail workflow.
		boolean classeEnviada = tipoDocto.getClasse().equals("COE");
		
		//se classe recebida -> Correspondencia;
		String workflow = null;
		if (!classeEnviada)
			workflow = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_EMAIL_COR);
		else 
			workflow = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_EMAIL_COE);
		
		boolean emailInclusaoNaoEnviado = false;
		
		// Mail is sent only when the workflow reference contains "NOVA"; a null reference sends
		// nothing.
		if (workflow != null && workflow.contains("NOVA")) {
			try {
				generateMail(correspondencia, usuariosEnvio, user.getId(), eventoTxt.toString(), null, false, "INCLUIR_CORRESPONDENCIA");
			} catch (BusinessException exc) {
				// A falha no e-mail não desfaz a criação da correspondência; a exception só é relançada
				// se a transação estiver marcada como rollback-only.
				EmailNaoFatal.relancarSeRollbackOnly(exc);
				logger.error("Falha ao gerar e-mail de inclusão da correspondência (a correspondência foi mantida): idEmpresa={}, idCorresp={}", idEmpresa, correspondencia.getId().getIdCorrespondencia(), exc);
				// Set only when the failure did not mark the transaction rollback-only; otherwise
				// the exception has already been rethrown and nothing is kept.
				emailInclusaoNaoEnviado = true;
			}
		}
		
		// Cria o histórico com o texto 'Criação de Correspondência'
		criarHistorico(idEmpresa, correspondencia.getId().getIdCorrespondencia(), "Criação de Correspondência", null, correspondencia.getIdUsuarioIns());
		// Se o e-mail de inclusão não pôde ser enviado, registra no histórico para o usuário saber que deve avisar as áreas.
		if (emailInclusaoNaoEnviado)
			criarHistorico(idEmpresa,
					correspondencia.getId().getIdCorrespondencia(), "Aviso: o e-mail de inclusão não foi enviado (falha ao montar o e-mail). Avise as áreas envolvidas.", null,
					correspondencia.getIdUsuarioIns());
		// Audit is written last, so a failure anywhere above leaves no audit entry.
		segurancaService.registraAuditoria(idEmpresa, "Criar Correspondência - " + correspondencia.getId().getIdCorrespondencia(), user.getId(), 
				TipoEventoAuditoria.CORRESPONDENCIA_CRIAR.getCode(), ipExterno);
		return correspPK;
	}

	@Override
	@Transactional
	public Boolean updateCorrespondencia(final Correspondencia correspondencia, final String usuario, 
			final String ipExterno, final String userSessionId, final boolean envioEmail) throws BusinessException {
		// Equal dates are allowed. Only a reception date after the final protocol date is
		// rejected.
		if (correspondencia.getDatRecebimento() != null && correspondencia.getDatFinalProtocolo() != null
			&& correspondencia.getDatRecebimento().isAfter(correspondencia.getDatFinalProtocolo())) {
			throw new BusinessException("A data final do protocolo não pode ser anterior a data de recebimento da correspondência");
		}
		
		final TipoDocumento tipo = this.cadastroService.getTipoDocumentoById(correspondencia.getId().getIdEmpresa(), 
																			correspondencia.getIdTipoCorrespondencia());
		final Map<String, String> configData = new HashMap<String, String>();
		// Seed every known ref name with null, so only names defined in TipoRefCode are taken from
		// the company's ref codes. Unset ones stay null rather than absent.
		for (final TipoRefCode tipoRefCode : TipoRefCode.values()) {
			configData.put(tipoRefCode.getRefName(), null);
		}
		final List<RefCode> refCodes = this.coreService.findRefCodes(correspondencia.getEmpresa().getId(), null);
		for (final RefCode refCode : refCodes) {
			if (configData.containsKey(refCode.getRefName())) {
				configData.put(refCode.getRefName(), refCode.getRefValue());
			}
		}
		
		// The type must exist before any lock or stored record is touched.
		if (tipo != null) {
			prepareSaveCorrespondencia(false, correspondencia, tipo);
		} else {
			throw new BusinessException("Tipo de correspondência não encontrado.");
		}
		
		// Today is allowed. Only future reception dates are rejected.
		if (correspondencia.getDatRecebimento() != null && correspondencia.getDatRecebimento().isAfter(LocalDate.now())) {
			throw new BusinessException("Data de recebimento da correspondência não pode ser maior que a data atual.");
		}
		final PublicUser user = this.segurancaService.getUsuarioByLogin(usuario);
		
		// Obter o bloqueio para validar o registro
		BloqueioModulo bloqueio = null;
		Correspondencia correspDB = null;
		bloqueio = this.coreService.getBloqueioById(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
		if (bloqueio != null) {
			// The lock must belong to this exact session. It is deleted before the remaining
			// validations, so a later BusinessException is thrown after the delete has been
			// issued.
			if (bloqueio.getSessao().equals(userSessionId)) {

				this.coreService.deleteBloqueio(bloqueio.getId().getIdEmpresa(), bloqueio.getId().getIdChave());

				// Ao setar uma resposta o area deve ser informadam como 
				// o responsavel da area também
				if (correspondencia.getIdUsuarioResposta() != null) {
					// Choosing a responder requires the area and its manager to be set too.
					if (correspondencia.getIdArea() == null) {
						throw new BusinessException("Área Responsável da Concessionária não informada.");
					}
					if (correspondencia.getIdResponsavelArea() == null) {
						throw new BusinessException("Responsável da área não informado.");
					}
				}
				if (correspondencia.getKmInicial() != null && correspondencia.getKmFinal() != null) {
					// A km range is only meaningful within a segment, so both km values require
					// idTrecho.
					if (correspondencia.getIdTrecho() == null) {
						throw new BusinessException("Trecho não informado, impossível prosseguir com informações de KM Inicial e KM Final.");
					}
					else {
						// Midpoint of the demand's km range, kept to 3 decimals with banker's
						// rounding. For example, 10.5 and 12.0 give 11.250, and 10.001 and 10.002
						// give 10.0015, which rounds to the even 10.002.
						BigDecimal kmAux = correspondencia.getKmInicial().add(correspondencia.getKmFinal()).divide(BigDecimal.ONE.add(BigDecimal.ONE), 3, RoundingMode.HALF_EVEN);
						Trecho trecho = this.cadastroService.getTrechoById(correspondencia.getIdTrecho());
						// O km médio da demanda deve estar dentro dos limites do trecho
						if (trecho.isKmCrescente()) {
							// On an increasing segment the midpoint must lie within [kmInicial,
							// kmFinal], bounds included.
							if (trecho.getKmInicial().compareTo(kmAux) > 0 || trecho.getKmFinal().compareTo(kmAux) < 0) {
								throw new BusinessException("Demanda não pertence à rodovia selecionada.");
							}
						}
						else {
							// On a decreasing segment kmInicial is the upper bound and kmFinal the
							// lower, so the comparisons are reversed. Both bounds count as inside.
							if (trecho.getKmInicial().compareTo(kmAux) < 0 || trecho.getKmFinal().compareTo(kmAux) > 0) {
								throw new BusinessException("Demanda não pertence à rodovia selecionada.");
							}
						}
					}
				}
				// Only properties listed here appear in the history, under these display names.
				final Map<String, String> labels = new HashMap<String, String>();
				labels.put("anoReferencia", "Ano referência");
				labels.put("mesReferencia", "Mês referência");
				labels.put("datRecebimento", "Data");
				labels.put("datElaboracao", "Data elaboração");
				labels.put("datFinalProtocolo", "Data Final Protocolo");
				labels.put("datPrazoExterno", "Data prazo fatal");
				labels.put("prazoOficio", "Prazo Ofício");
				labels.put("tipoPrazo", "Tipo prazo");
				labels.put("prazoInterno", "Prazo interno");
				labels.put("assunto", "Assunto");
				labels.put("nroProtocoloInterno", "Nº Prot./Proc. Interno");
				labels.put("nroDocumento", "Nº Documento");
				labels.put("nroProcesso", "Nº Processo");
				labels.put("restrita", "Restrita");
				labels.put("nroSeqInterna", "Nº ID interno");
				labels.put("nroProtocoloReferencia", "Nº Protocolo Referência");
				labels.put("datProtocoloReferencia", "Data Protocolo Referência");
				labels.put("nroDocumentoReferencia", "Nº Documento Referência");
				labels.put("responsavelSetor.nome", "Responsável pelo setor");
				labels.put("destinatario", "Destinatário na Empresa");
				labels.put("tipoCorrespondencia.descricao", "Tipo correspondência");
				labels.put("descricaoHistorico", "Descrição histórico");
				labels.put("nroNcAgencia", "Nº N/C Agência");
				labels.put("remetente", "Remetente");
				labels.put("observacao", "Observação");
				labels.put("externo", "Acesso externo Agência");
				labels.put("fluxoAprovacao", "Tipo aprovação");
				labels.put("observacaoResposta", "Descrição carta");
				labels.put("idObra", "Obra/serviço");
				labels.put("idLicenca", "Licença Ambiental (Nº)");
				labels.put("idCondicionante", "Condicionante da Licença (Nº)");
				labels.put("idTrecho", "Trecho");
				labels.put("kmInicial", "Km Inicial");
				labels.put("kmFinal", "Km Final");
				labels.put("sentido", "Sentido");
				labels.put("statusInfracao", "Status Infração");
				labels.put("idNotificacaoGrupo", "Grupo notificação");
				labels.put("idNotificacaoNivel", "Nível notificação");
				labels.put("idNotificacaoStatus", "Status notificação");
				labels.put("idNotificacaoClasse", "Classe notificação");
				labels.put("idNotificacaoSubclasse", "Subclasse notificação");
				labels.put("idNotificacaoStatusProcesso", "Status processo notificação");
				labels.put("valorNotificacao", "Valor notificação");
				labels.put("valorAgravante", "Valor Agravante");
				labels.put("valorAtenuante", "Valor Atenuante");
				labels.put("multiplicadorNotificacao", "Multiplicador notificação");
				labels.put("diasNotificacao", "Dias notificação");
				labels.put("grupoDistribuicao", "Grupo distribuição");
				labels.put("datEnvioConcessionaria", "Data envio");
				labels.put("nroVia", "Via");
				// Protocol fields only enter the change history once the correspondence has been
				// protocoled. Likewise, the closing note only enters it once the correspondence is
				// closed.
				if (correspondencia.getDatHorProtocolo() != null) {
					labels.put("datResposta", "Data resposta");
					labels.put("nroProtocolo", "Nº protocolo");
					labels.put("historicoProtocolo", "Histórico protocolo");
					labels.put("nroCarta", "Nº carta");
					labels.put("assuntoProtocolo", "Assunto protocolo");
					labels.put("prazoRetorno", "Prazo retorno estimado");
				}
				if (correspondencia.getDatHorEncerramento() != null) {
					labels.put("observacaoEncerramento", "Obs. Encerramento");
				}
				labels.put("emailFaixaDominio", "E-mail Fxd");
				labels.put("observacaoFaixaDominio", "Obs. Fxd");
				labels.put("idFornecedor", "Fornecedor");
				labels.put("contrato", "Nº Contrato");
				labels.put("idTemaAprovacao", "Tema/contexto aprovação");
				
				// The stored record is the baseline for the concurrency check, the diff and the
				// attachment handover.
				correspDB = this.correspondenciaDAO.getById(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				if (correspDB != null) {
					if (correspDB.getDatHorAlteracao() != null) {
						final DateTimeFormatter sdf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", 
								new Locale.Builder().setLanguage("pt").setRegion("BR").build());
						// Optimistic concurrency check. If the stored change time is later than
						// the one the caller loaded, someone else saved in between, and the whole
						// update is refused.
						if (correspDB.getDatHorAlteracao().isAfter(correspondencia.getDatHorAlteracao())) {
							throw new BusinessException(String.format("Esta correspondência foi alterada por outro usuário em '%s', impossível prosseguir.", sdf.format(correspDB.getDatHorAlteracao())));
						}
					}
					// Reload the type bean when the id changed, so the diff of
					// "tipoCorrespondencia.descricao" compares the new description and not the
					// stale one.
					if (!correspDB.getIdTipoCorrespondencia().equals(correspondencia.getIdTipoCorrespondencia())) {
						correspondencia.setTipoCorrespondencia(tipo);
					}
					// Resolve the sector manager bean when it is new or changed, so the diff of
					// "responsavelSetor.nome" sees the current name.
					if (correspondencia.getIdSetor() != null && correspondencia.getIdResponsavelSetor() != null) {
						if (correspDB.getIdResponsavelSetor() != null) {
							if (!correspDB.getIdResponsavelSetor().equals(correspondencia.getIdResponsavelSetor())) {
								correspondencia.setResponsavelSetor(this.cadastroService.getSetorEntidadeBySeq(correspondencia.getIdSetor(), correspondencia.getIdResponsavelSetor()));
							}
						} 
						else {
							correspondencia.setResponsavelSetor(this.cadastroService.getSetorEntidadeBySeq(correspondencia.getIdSetor(), correspondencia.getIdResponsavelSetor()));
						}
					}
					// Encontra as diferenças entre os dois objetos
					String diffProps = BeanDiffUtils.generateBeanDiff(correspondencia, correspDB, null, labels);
					// History is recorded only when the diff found something.
					if (diffProps != null && !diffProps.isEmpty()) {
						this.criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), null, diffProps, user.getId());
						// Se a entidade, ou nro do processo serem alteradas, gerar o e-mail de aviso
						if (tipo.getClasse().equalsIgnoreCase("NFO") && 
							(diffProps.toLowerCase().contains("entidade") || diffProps.toLowerCase().contains("processo")) && 
							correspondencia.getIdEntidade() != null && correspondencia.getNroProcesso() != null) {
							this.generateMailFornecedor(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), 
								correspondencia.getIdArea(), correspondencia.getNroCarta(), correspondencia.getNroProcesso(), 
								correspondencia.getAssunto(), correspondencia.getIdEntidade(), correspondencia.getNroProcesso(), correspondencia.getObservacao(), user.getId());
						}
					}
					
					// Objects.equals treats null safely, so clearing the final date also counts as
					// a change and is propagated.
					if (!Objects.equals(correspondencia.getDatFinalProtocolo(), correspDB.getDatFinalProtocolo())) {
						this.updateDataFinalLancamentosCorresp(correspondencia, correspondencia.getDatFinalProtocolo(), user.getId());
					}
					// Marcar o anexo da carta de resposta com o novo responsável se alterado
					if (correspDB.getIdUsuarioResposta() != null && !correspDB.getIdUsuarioResposta().equals(correspondencia.getIdUsuarioResposta())) {
						CorrespondenciaAnexo anexoDB = this.getAnexoByResponsavel(correspDB.getId().getIdCorrespondencia(), correspDB.getId().getIdEmpresa(), 
							correspDB.getIdUsuarioResposta(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
						if (anexoDB != null) {
							anexoDB.setIdResponsavel(correspondencia.getIdUsuarioResposta());
							anexoDB = this.correspondenciaAnexoDAO.saveAnexo(anexoDB, user.getId());
						}
					}

					final Boolean calculaDataFinal = (Boolean) this.coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), 
																				TipoRefCode.CORRESPONDENCIA_CALCULAR_DATA_FINAL);
					// Nothing is written, audited or mailed when the submitted bean equals the
					// stored one.
					if (!correspDB.equals(correspondencia)) {
						correspDB.setStatus(correspondencia.getStatus());
						// The deadline is recalculated from today only when the company flag is
						// explicitly true. A missing flag counts as false.
						if (calculaDataFinal != null && calculaDataFinal.booleanValue()) {
							final String prioridadePadrao = (String) this.coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), 
																						TipoRefCode.CORRESPONDENCIA_PRIORIDADE_PADRAO);
							this.internalUpdatePrazoCorrespondencia(correspondencia, LocalDate.now(), false, prioridadePadrao);
							this.correspondenciaDAO.updatePrazoCorrespondencia(correspondencia, false);
						}
						// Audit and notification happen only if the update actually changed a row.
						if (this.correspondenciaDAO.update(correspondencia, user.getId()) > 0) {
							this.segurancaService.registraAuditoria(correspondencia.getId().getIdEmpresa(), 
								"Modificar Correspondência - " + correspondencia.getId().getIdCorrespondencia(),
								user.getId(), TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode(), ipExterno);
							this.findResponsaveis(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
							
							final ArrayList<Integer> toIds = new ArrayList<Integer>();
							if (envioEmail) {
								String emails = configData.get(TipoRefCode.CORRESPONDENCIA_WORKFLOW_PADRAO_ENVIO_EMAIL.getRefName());
								List<String> listaEmails = new ArrayList<String>();
								if (emails != null && !emails.isEmpty()) {
									// Sanitiza a lista de emails, retirando valores vazios
									listaEmails = Arrays.stream(emails.split(";")).map(String::trim).filter(e -> !e.isEmpty()).toList();
								}
								// Every configured address must match a registered user. A single
								// unknown address aborts the whole update.
								for (final String email : listaEmails) {
									Usuario userEmail = this.usuarioDAO.getByMail(email);
									if (userEmail != null) {
										toIds.add(userEmail.getId());
									}
									else {
										throw new BusinessException("Não encontrado usuário cadastrado com este e-mail.");
									}
								}
							}
							else {
								toIds.addAll(this.getIdsDefaultDestinatarios(correspondencia, correspondencia.getIdAreaResposta(), 
									correspondencia.getIdUsuarioResposta(), correspondencia.getIdResponsavelArea()));
							}
							final CorrespondenciaResponsavel respFinal = this.correspondenciaDAO.getNextAprovador(correspondencia.getId().getIdEmpresa(), 
																						correspondencia.getId().getIdCorrespondencia());
							// The next approver is always added to the recipients. No
							// de-duplication is done against ids already in the list.
							if (respFinal != null) {
								toIds.add(respFinal.getIdResponsavel());
							}
							boolean useCache = false;
							final StringBuilder eventoTxt = new StringBuilder();
							eventoTxt.append(correspondencia.getId().getIdCorrespondencia());
							if (correspondencia.getIdEntidade() != null) {
								correspondencia.setEntidade(this.cadastroService.getEntidadeById(correspondencia.getIdEntidade()));
								eventoTxt.append(" - ").append(correspondencia.getEntidade().getNome());
							}
							eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
							eventoTxt.append(" / ").append(correspondencia.getAssunto());
							final String assuntoEml = this.createAssuntoEmail(correspondencia, true, false);
							final String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(
								correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
							final String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(
								correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

							// A workflow applies when the company setting contains
							// "ALTERAR_CORRESPONDENCIA" and the class matches. COE is used for
							// sent and COR for received correspondence.
							final boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("ALTERAR_CORRESPONDENCIA") && 
									correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
							final boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("ALTERAR_CORRESPONDENCIA") && 
									correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
							if (workflowRecebidas || workflowEnviadas) {
								useCache = true;
								final HashMap<String, Object> params = new HashMap<String, Object>();
								final CorrespondenciaResponsavel proximoAprovador = this.correspondenciaDAO.getNextAprovador(correspondencia.getId().getIdEmpresa(), 
																													correspondencia.getId().getIdCorrespondencia());
								if (proximoAprovador != null) {
									params.put("proximoAprovador", proximoAprovador);
								}
								final List<CorrespondenciaResponsavel> aprovadores = this.correspondenciaDAO.findResponsaveis(
									correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
								params.put("aprovadores", aprovadores);
								// Mail goes out only when a workflow applies and there was a
								// recorded difference.
								if (diffProps != null && !diffProps.isEmpty()) {
									this.generateMail(correspondencia, toIds, user.getId(), assuntoEml, params, useCache, 
										"ALTERAR_CORRESPONDENCIA");
								}
									
							}
						}
					}
				} 
				else {
					throw new BusinessException("Correspondência para alteração não encontrada, impossível prosseguir.");
				}
			} 
			else {
				// The lock exists but belongs to another session.
				throw new BusinessException("Registro de bloqueio [userSession = '" + userSessionId + "'].");
			}
		} 
		else {
			// Updating requires the caller to hold a lock on this record.
			throw new BusinessException("Não foi encontrado registro de bloqueio [userSession].");
		}
		return true;
	}

	@Override
	public Correspondencia enrichCorrespondencia(Correspondencia correspondencia) {
		correspondencia.setResponsaveis(findResponsaveis(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa()));
		return correspondencia;
	}

	@Override
	@Transactional
	public void processarAnexos(MultiValueMap<String, MultipartFile> arquivos, CorrespondenciaRequestDTO correspondencia,
			CorrespondenciaPK correspPK, UsuarioSessao sessaoUsuario) throws BusinessException {
		if (arquivos == null || arquivos.isEmpty()) {
			return;
		}
		Correspondencia corresp = this.getCorrespondenciaById(correspPK.getIdCorrespondencia(), correspPK.getIdEmpresa());
		Integer idUsuario = sessaoUsuario.getId().getIdUsuario();
		List<TipoAnexoCorrespondencia> tipos = correspondencia.tiposAnexo();
		int idx = 0;
		for (Map.Entry<String, List<MultipartFile>> parte : arquivos.entrySet()) {
			if ("correspondencia".equals(parte.getKey())) {
				continue;
			}
			for (MultipartFile arquivo : parte.getValue()) {
				TipoAnexoCorrespondencia tipo = (tipos != null && idx < tipos.size() && tipos.get(idx) != null) ? tipos.get(idx) : TipoAnexoCorrespondencia.TIPO_ANEXO;
				idx++;
				String nome = arquivo.getOriginalFilename() == null || arquivo.getOriginalFilename().isEmpty() ? arquivo.getName() : arquivo.getOriginalFilename();
				CorrespondenciaAnexo anexo = new CorrespondenciaAnexo();
				anexo.getId().setIdEmpresa(correspPK.getIdEmpresa());
				anexo.getId().setIdCorrespondencia(correspPK.getIdCorrespondencia());
				anexo.setTipoAnexo(tipo.getCode());
				anexo.setIdUsuarioIns(idUsuario);
				anexo.setCorrespondencia(corresp);
				anexo.setEmpresa(corresp.getEmpresa());
				try {
					registraUploadAnexo(anexo, new UploadedFileInfo(nome, arquivo.getContentType(), arquivo.getSize(), arquivo.getInputStream()),
							corresp.getIdArea(), idUsuario);
				} catch (IOException ioExc) {
					throw new BusinessException(ioExc.getMessage(), ioExc);
				}
			}
		}
	}

	/**
	 * Changes only the type id, then records history and audit in the same transaction.
	 */
	@Override
	@Transactional
	public Boolean saveCorrespondenciaTipo(final Integer idCorrespondencia, final Integer idEmpresa, 
			final Integer idTipoCorrespondencia, final Integer idUsuario, final String ipExterno, final String userSessionId) throws BusinessException {
		// Validações de parâmetros
		if (idCorrespondencia == null) {
			throw new BusinessException("ID da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("ID da empresa não informado.");
		}
		if (idTipoCorrespondencia == null) {
			throw new BusinessException("Tipo de correspondência não informado.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado.");
		}
		// The type is checked only after the record is found, so a missing record is reported
		// first.
		final Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Estrutura da correspondência não informada.");
		} else {
			final TipoDocumento tipo = this.cadastroService.getTipoDocumentoById(idEmpresa, idTipoCorrespondencia);
			if (tipo != null) {
				try {
					corresp.setIdTipoCorrespondencia(idTipoCorrespondencia);
					this.correspondenciaDAO.save(corresp);
					this.criarHistorico(corresp.getId().getIdEmpresa(), corresp.getId().getIdCorrespondencia(), 
						"Alteração de tipo de correspondência", null, idUsuario);
					this.segurancaService.registraAuditoria(corresp.getId().getIdEmpresa(), "Alterar tipo de correspondência - " + 
						corresp.getId().getIdCorrespondencia(), idUsuario, TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode(), ipExterno);
					return true;
				} 
				catch (final DataAccessException daoExc) {
					// Persistence failures surface as BusinessException, keeping only the message.
					throw new BusinessException(daoExc.getMessage());
				}
			} 
			else {
				throw new BusinessException("Tipo de correspondência não encontrado.");
			}
		}
	}

	/**
	 * Write transaction overriding the class-level read-only default.
	 */
	@Override
	@Transactional(readOnly = false)
	public void updateAnexo(final Anexo anexo) {
		this.anexoDAO.saveAnexo(anexo);
	}

	/**
	 * Inserts a new attachment or updates an existing one, then may send the "ALTERAR_MINUTA"
	 * workflow mail.
	 */
	@Transactional
	@Override
	public CorrespondenciaAnexo saveAnexo(CorrespondenciaAnexo anexo, Integer idCorrespondencia, Integer idUsuario) {
		// Null input returns null and saves nothing.
		if (idCorrespondencia == null || anexo == null)
			return null;
		
		//Valida se o Anexo foi informado
		if (anexo.getIdAnexo() == null && (anexo.getUrlAnexo() == null || anexo.getUrlAnexo().isEmpty())) {
			// An attachment needs either an uploaded file id or a non-empty external URL.
			throw new BusinessException("É necessário realizar o upload de um arquivo ou informar a URL externa relacionada.");
		}

		//Verificar se o anexo já existe para atualizar (by seq)
		Integer idEmpresa = anexo.getId().getIdEmpresa();
		// It counts as an existing attachment only when correspondence id, sequence and
		// registration time are all set. Otherwise it is inserted.
		if (anexo.getId().getIdCorrespondencia() != null && anexo.getId().getSequencia() != null && anexo.getDatHorCadastro() != null) {
			//Atualizar apenas se possuir seq
			CorrespondenciaAnexo itemDB = correspondenciaAnexoDAO.getAnexoBySeq(anexo.getId().getIdCorrespondencia(), idEmpresa, anexo.getId().getSequencia());
			// The write is skipped when the stored row equals the incoming one.
			if (itemDB == null || !itemDB.equals(anexo)) {
				correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);
			}
		} else {
            // New attachments are always bound to the given correspondence. The registration time
            // and inserting user are filled only when the caller left them empty.
            anexo.getId().setIdCorrespondencia(idCorrespondencia);
			if (anexo.getDatHorCadastro() == null)
				anexo.setDatHorCadastro(LocalDateTime.now());
			if (anexo.getIdUsuarioIns() == null)
				anexo.setIdUsuarioIns(idUsuario);
			
			// A missing sequence is derived from the attachment type and responsible.
			if (anexo.getId().getSequencia() == null) {
				anexo.getId().setSequencia(getSequenciaAnexo(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), 
						TipoAnexoCorrespondencia.fromStringOrNull(anexo.getTipoAnexo()), anexo.getIdResponsavel()));
			}
			correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);
		}
		
		//Se for uma Resposta e E-Mail automatico envia por e-mail o anexo resposta.
		Correspondencia correspDB = correspondenciaDAO.getReferenceById(new CorrespondenciaPK(anexo.getId().getIdEmpresa(), idCorrespondencia));
		// Mail applies only to reply-letter attachments while the draft status is included or
		// re-included.
		if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()) && correspDB.getStatusMinuta() != null 
				&& (correspDB.getStatusMinuta().equals(TipoStatusMinuta.MINUTA_REINCLUIDA.getCode()) || correspDB.getStatusMinuta().equals(TipoStatusMinuta.MINUTA_INCLUIDA.getCode())) ) {
			//Monta Evento - Mensagem
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(idCorrespondencia);
			if (correspDB.getIdEntidade() != null)
	       		eventoTxt.append(" - ").append(correspDB.getEntidade().getNome());
			
			findResponsaveis(idCorrespondencia, idEmpresa);
			
			//Obter os destinatarios default
			List<Integer> toIds = getIdsDefaultDestinatarios(correspDB, correspDB.getIdAreaResposta(), correspDB.getIdUsuarioResposta(), correspDB.getIdResponsavelArea());
			
			//Obter o proximoAprovador e adiciona a lista
			CorrespondenciaResponsavel resp = correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
			// The next approver, if any, is added to the default recipients, so the list from
			// getIdsDefaultDestinatarios must be mutable.
			if (resp != null)
				toIds.add(resp.getIdResponsavel());
			
			eventoTxt.append(" - ").append(" minuta alterada");
            eventoTxt.append(" - ").append(correspDB.getNroMinuta());

            //Assunto do e-mail
            createAssuntoEmail(correspDB, true, false);

            //Processos para o Workflow
            String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(idEmpresa,TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
            String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(idEmpresa,TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

            // The workflow flag only counts for the matching class: "ENVIADAS" for COE,
            // "RECEBIDAS" for COR.
            boolean workflowEnviadas = workflowAndamentoEnviadas!=null && workflowAndamentoEnviadas.contains("ALTERAR_MINUTA") && correspDB.getTipoCorrespondencia().getClasse().equals("COE");
            boolean workflowRecebidas = workflowAndamentoRecebidas!=null && workflowAndamentoRecebidas.contains("ALTERAR_MINUTA") && correspDB.getTipoCorrespondencia().getClasse().equals("COR");

            //Gerar a mensagem por e-mail
            //para o workflow
            boolean useCacheMail = true;
            HashMap<String,Object> params = new HashMap<>();
            List<CorrespondenciaResponsavel> aprovadores = correspondenciaDAO.findResponsaveis(idCorrespondencia,idEmpresa);
            if(aprovadores!=null && !aprovadores.isEmpty())
            params.put("aprovadores",aprovadores);
            // Mail is sent only when one of the workflow flags is on, and then without the mail
            // cache.
            if(workflowRecebidas || workflowEnviadas) {
            	useCacheMail=false;
				generateMail(correspDB,
                        toIds,
                        idUsuario,
                        eventoTxt.toString(),
                        params,
                        useCacheMail,
						"ALTERAR_MINUTA");
			}
		}

		return anexo;
	}

	/**
	 * Builds the next draft number, records it in the numbering history, and, when a
	 * correspondence is given, stores it there.
	 */
	@Transactional
	@Override
	public String saveNumeroMinuta(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario, Integer idModeloNumeracao, Integer idArea) throws BusinessException {
		
		// With no model given, the first model listed for the company and area is used. If there
		// is none, the call fails.
		if (idModeloNumeracao == null) {
			//obter o primeiro modelo de numeracao default
			List<ModeloNumeracao> modelos = findModelosNumeracao(idEmpresa, idArea, null);
			if (modelos != null && !modelos.isEmpty())
				idModeloNumeracao = modelos.get(0).getId();
			if (idModeloNumeracao == null) {
				throw new BusinessException("Modelo de Numeração não foi informado.");
			}
		}

		ModeloNumeracao modelo = this.getModeloNumeracaoById(idModeloNumeracao);
		if (modelo == null) {
			throw new BusinessException("Numeração não encontrado para o ID informado.");
		}
		
		// A model must carry the company acronym in either the letter format or the sequence
		// format.
		if (!modelo.getNumeroCartaFormato().contains("SIGLA_EMPRESA") && !modelo.getNumeroCartaSequencia().contains("SIGLA_EMPRESA")) {
			throw new BusinessException("Modelo de Numeração inválido, deve contém a Sigla da Empresa.");
		}
		
		String formatoCarta = modelo.getNumeroCartaFormato();
		String formatoSequencia = modelo.getNumeroCartaSequencia();
	
		if (formatoCarta == null || formatoCarta.isEmpty()) {
			formatoCarta = "{SIGLA_EMPRESA}/{SIGLA_AREA}/{ANO_2}{MES}{DIA}{SEQUENCIA_2}"; //default
		}
		if (formatoSequencia == null || formatoSequencia.isEmpty()) {
			formatoSequencia = "{SIGLA_EMPRESA}/{SIGLA_AREA}/{ANO_2}{MES}{DIA}{SEQUENCIA_2}"; 
		}
		
		logger.debug("Gerando Minuta, formato={}, sequencia={}", formatoCarta, formatoSequencia);
	
		EmpresaArea area = cadastroService.getAreaById(idArea);
		//obter o ultimo numero usado / por empresa, area e tipo
		List<String> varsFmtSeq = processaFormato(formatoSequencia); 
		// The counter is looked up with the variables of the sequence format, not of the letter
		// format, under the company lock, so numbers asked for at once are not repeated.
		correspondenciaNumeroDAO.lockEmpresa(idEmpresa);
		CorrespondenciaNumero numeroCorresp = correspondenciaNumeroDAO.getLastByDocto(idEmpresa, TipoNumeracao.CARTA.getCode(), varsFmtSeq, area);
		Integer seqCarta = 1;
		if (numeroCorresp != null) {
			// The next number is the last one plus 1, so 7 becomes 8. The first number is 1.
			seqCarta = numeroCorresp.getSequencia().intValue() + 1;
		}
		
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		// One Calendar instant feeds both the text and the history row, so both show the same
		// date.
		Calendar calData = Calendar.getInstance();
		
		StringBuilder docFmt = new StringBuilder();
		for(String var: processaFormato(formatoCarta)) {
			if (var.equals("{SIGLA_EMPRESA}")) {
				docFmt.append(empresa.getSigla());
			} else if (var.equals("{SIGLA_AREA}")) {
				docFmt.append(area.getSigla());
			} else if (var.equals("{ANO}") || var.equals("{ANO_2}")) {
				// The year is padded to four digits and the last two are kept, so 2024 becomes
				// "24".
				docFmt.append(String.format("%04d", calData.get(Calendar.YEAR)).substring(2,4));
			} else  if (var.equals("{ANO_4}")) {
				docFmt.append(String.format("%04d", calData.get(Calendar.YEAR)));
			} else  if (var.equals("{MES}")) {
				// Calendar months start at 0, so March is 2 + 1 and gives "03".
				docFmt.append(String.format("%02d", calData.get(Calendar.MONTH)+1));
			} else  if (var.equals("{DIA}")) {
				docFmt.append(String.format("%02d", calData.get(Calendar.DAY_OF_MONTH)));
			} else if (var.equals("{SEQUENCIA_2}")) {
				// Padding only widens the number. 7 gives "07", but 123 stays "123".
				docFmt.append(String.format("%02d", seqCarta));
			} else if (var.equals("{SEQUENCIA_4}")) {
				docFmt.append(String.format("%04d", seqCarta));
			} else if (var.equals("{SEQUENCIA_6}")) {
				docFmt.append(String.format("%06d", seqCarta));
			} else if (var.startsWith("{VAR_SIGLA_1:") || var.startsWith("{VAR_SIGLA_2:")) {
				// "{VAR_SIGLA_1:ABC}" loses its braces, splits into "VAR_SIGLA_1" and "ABC", and
				// "ABC" is appended. With nothing after the colon, nothing is added.
				String[] siglas = var.substring(1,var.length()-1).split(":");
				if (siglas != null && siglas.length > 1) {
					docFmt.append(siglas[1]);
				}
			} else {
				// Any other token is copied as written.
				docFmt.append(var);
			}
		}
		String nroMinuta = docFmt.toString();
		
	        //Salva Historico do Controle de Numeracao
	        numeroCorresp = new CorrespondenciaNumero();
	        numeroCorresp.getId().setIdEmpresa(idEmpresa);
	        numeroCorresp.setTipo(TipoNumeracao.CARTA.getCode());
		// Only the fields named in the sequence format are filled, so the history row holds just
		// the parts that define this counter.
		for(String varSeq: varsFmtSeq) {
			if (varSeq.equals("{SIGLA_EMPRESA}")) {
				numeroCorresp.setSiglaEmpresa(empresa.getSigla());
			} else if (varSeq.equals("{SIGLA_AREA}")) {
				numeroCorresp.setSiglaArea(area.getSigla());
			} else if (varSeq.equals("{ANO}") || varSeq.equals("{ANO_2}") || varSeq.equals("{ANO_4}")) {
				numeroCorresp.setAno(calData.get(Calendar.YEAR));
			} else  if (varSeq.equals("{MES}")) {
				numeroCorresp.setMes(calData.get(Calendar.MONTH)+1);
			} else  if (varSeq.equals("{DIA}")) {
				numeroCorresp.setDia(calData.get(Calendar.DAY_OF_MONTH));
			} else if (varSeq.startsWith("{VAR_SIGLA_1:") || varSeq.startsWith("{VAR_SIGLA_2:")) {
				String[] siglas = varSeq.substring(1,varSeq.length()-1).split(":");
				if (siglas != null && siglas.length > 1) {
					if (varSeq.startsWith("{VAR_SIGLA_1:"))
						numeroCorresp.setSigla1(siglas[1].trim());
					else if (varSeq.startsWith("{VAR_SIGLA_2:")) 
						numeroCorresp.setSigla2(siglas[1].trim());
				}
			}
		}
	        numeroCorresp.setNroMinuta(nroMinuta);
	        numeroCorresp.setSequencia(seqCarta);
	
	        // The history row is saved even without a correspondence, so the number is used up
	        // either way.
	        correspondenciaNumeroDAO.save(numeroCorresp, idUsuario);
		
		if (idCorrespondencia != null) {
			correspondenciaDAO.saveNumeroMinuta(idCorrespondencia, idEmpresa, nroMinuta);
			
			//atualiza o status de aprovacao
			Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
			// The approval status moves to AGUARDANDO_MINUTA only when it has none yet.
			if (corresp.getStatusAprovacao() == null) {
				this.updateStatusAprovacao(idEmpresa, idCorrespondencia, corresp.getStatus(), TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA, null);
			}
			criarHistorico(idEmpresa, idCorrespondencia, "Criação número minuta", null, idUsuario);
		}
		
		return nroMinuta;
	}

	/**
	 * Builds the next internal protocol number without saving anything. Unlike saveNumeroMinuta, a
	 * missing model is an error here, not replaced by a default.
	 */
	@Override
	public CorrespondenciaNumero calcularNumeroProtocoloInterno(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario, Integer idModeloNumeracao, Integer idArea) throws BusinessException {
		if (idModeloNumeracao == null) {
			throw new BusinessException("Modelo de Numeração não informado.");
		}

		ModeloNumeracao modelo = this.getModeloNumeracaoById(idModeloNumeracao);
		if (modelo == null) {
			throw new BusinessException("Numeração não encontrado para o ID informado.");
		}
		
		String formatoCarta = modelo.getNumeroCartaFormato();
		String formatoSequencia = modelo.getNumeroCartaSequencia();
	
		if (formatoCarta == null || formatoCarta.isEmpty()) {
			formatoCarta = "{SIGLA_EMPRESA}/{SIGLA_AREA}/{ANO_2}{MES}{DIA}{SEQUENCIA_2}"; //default
		}
		if (formatoSequencia == null || formatoSequencia.isEmpty()) {
			formatoSequencia = "{SIGLA_EMPRESA}/{SIGLA_AREA}/{ANO_2}{MES}{DIA}{SEQUENCIA_2}"; 
		}
		
		logger.debug("Gerando ProtocoloInterno, formato={}, sequencia={}", formatoCarta, formatoSequencia);
		
		EmpresaArea area = null;
		// Without an explicit area, the correspondence's own area is used. In that case
		// idCorrespondencia must identify a stored correspondence.
		if (idArea != null) {
			area = cadastroService.getAreaById(idArea);			
		} else {
			area = this.getCorrespondenciaById(idCorrespondencia, idEmpresa).getArea();
		}
		
		if (area == null) {
			throw new BusinessException("Erro ao criar número de protocolo: Selecione uma área primeiro.");
		}
		
		//obter o ultimo numero usado / por empresa, area e tipo
		List<String> varsFmtSeq = processaFormato(formatoSequencia); 
		// The counter is kept apart from draft numbers by the PROTOCOLO_INTERNO type.
		CorrespondenciaNumero numeroCorresp = correspondenciaNumeroDAO.getLastByDocto(idEmpresa, TipoNumeracao.PROTOCOLO_INTERNO.getCode(), varsFmtSeq, area);
		Integer seqCarta = 1;
		if (numeroCorresp != null) {
			seqCarta = numeroCorresp.getSequencia().intValue() + 1;
		}
		
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		Calendar calData = Calendar.getInstance();
		
		StringBuilder docFmt = new StringBuilder();
		for(String var: processaFormato(formatoCarta)) {
			if (var.equals("{SIGLA_EMPRESA}")) {
				docFmt.append(empresa.getSigla());
			} else if (var.equals("{SIGLA_AREA}")) {
				docFmt.append(area.getSigla());
			} else if (var.equals("{ANO}") || var.equals("{ANO_2}")) {
				docFmt.append(String.format("%04d", calData.get(Calendar.YEAR)).substring(2,4));
			} else  if (var.equals("{ANO_4}")) {
				docFmt.append(String.format("%04d", calData.get(Calendar.YEAR)));
			} else  if (var.equals("{MES}")) {
				docFmt.append(String.format("%02d", calData.get(Calendar.MONTH)+1));
			} else  if (var.equals("{DIA}")) {
				docFmt.append(String.format("%02d", calData.get(Calendar.DAY_OF_MONTH)));
			} else if (var.equals("{SEQUENCIA_2}")) {
				docFmt.append(String.format("%02d", seqCarta));
			} else if (var.equals("{SEQUENCIA_4}")) {
				docFmt.append(String.format("%04d", seqCarta));
			} else if (var.equals("{SEQUENCIA_6}")) {
				docFmt.append(String.format("%06d", seqCarta));
			} else if (var.startsWith("{VAR_SIGLA_1:") || var.startsWith("{VAR_SIGLA_2:")) {
				String[] siglas = var.substring(1,var.length()-1).split(":");
				if (siglas != null && siglas.length > 1) {
					docFmt.append(siglas[1]);
				}
			} else {
				docFmt.append(var);
			}
		}

		logger.debug("Protocolo Interno gerado={}", docFmt.toString());

		
		//Ajusta a sequencia e o Nro Protocolo
	    numeroCorresp = new CorrespondenciaNumero();
	    numeroCorresp.getId().setIdEmpresa(idEmpresa);
	    numeroCorresp.setTipo(TipoNumeracao.PROTOCOLO_INTERNO.getCode());
		for(String varSeq: varsFmtSeq) {
			if (varSeq.equals("{SIGLA_EMPRESA}")) {
				numeroCorresp.setSiglaEmpresa(empresa.getSigla());
			} else if (varSeq.equals("{SIGLA_AREA}")) {
				numeroCorresp.setSiglaArea(area.getSigla());
			} else if (varSeq.equals("{ANO}") || varSeq.equals("{ANO_2}") || varSeq.equals("{ANO_4}")) {
				numeroCorresp.setAno(calData.get(Calendar.YEAR));
			} else  if (varSeq.equals("{MES}")) {
				numeroCorresp.setMes(calData.get(Calendar.MONTH)+1);
			} else  if (varSeq.equals("{DIA}")) {
				numeroCorresp.setDia(calData.get(Calendar.DAY_OF_MONTH));
			} else if (varSeq.startsWith("{VAR_SIGLA_1:") || varSeq.startsWith("{VAR_SIGLA_2:")) {
				String[] siglas = varSeq.substring(1,varSeq.length()-1).split(":");
				if (siglas != null && siglas.length > 1) {
					if (varSeq.startsWith("{VAR_SIGLA_1:"))
						numeroCorresp.setSigla1(siglas[1].trim());
					else if (varSeq.startsWith("{VAR_SIGLA_2:")) 
						numeroCorresp.setSigla2(siglas[1].trim());
				}
			}
		}
		// The company acronym is always stored, even when the sequence format does not name it.
		if (numeroCorresp.getSiglaEmpresa() == null)
			numeroCorresp.setSiglaEmpresa(empresa.getSigla());

		numeroCorresp.setNroMinuta(docFmt.toString());
	    numeroCorresp.setSequencia(seqCarta);
	    // The model id is recorded here, unlike in saveNumeroMinuta.
	    numeroCorresp.setIdModeloNumeracao(idModeloNumeracao);

	    return numeroCorresp;
	}

	
	/**
	 * Saves the computed number and writes it to the correspondence in one transaction, so both
	 * writes commit or roll back together.
	 */
	@Transactional
	@Override
	public CorrespondenciaNumero gerarNumeroProtocoloInterno(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario, Integer idModeloNumeracao, Integer idArea) throws BusinessException {
		correspondenciaNumeroDAO.lockEmpresa(idEmpresa);
		CorrespondenciaNumero numeroCorresp = this.calcularNumeroProtocoloInterno(idCorrespondencia, idEmpresa, idUsuario, idModeloNumeracao, idArea);
		correspondenciaNumeroDAO.save(numeroCorresp, idUsuario);
		correspondenciaDAO.saveNumeroProtocoloInterno(idCorrespondencia, idEmpresa, numeroCorresp.getNroMinuta());
		
		criarHistorico(idEmpresa, idCorrespondencia, String.format("Gerar Protocolo Interno - %s", numeroCorresp.getNroMinuta()), null, idUsuario);
		
		return numeroCorresp;
	}

	/**
	 * Links a claim to the correspondence and reports whether any row was changed.
	 */
	@Transactional
	@Override
	public Boolean savePleito(Integer idEmpresa, Integer idCorrespondencia, Integer idPleito, Integer idUsuario) throws BusinessException {
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		corresp.setIdPleito(idPleito);
		
		// History is written and true returned only when the update changed at least one row.
		if (correspondenciaDAO.updatePleito(idEmpresa, idCorrespondencia, idPleito) > 0) {
			criarHistorico(idEmpresa, idCorrespondencia, String.format("Inclusão do pleito '%d'", idPleito), null, idUsuario);
			return true;
		}
		
		return false;
	}

	
	/**
	 * Metodo fazendo upload do anexo
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public CorrespondenciaAnexo registraUploadAnexo(CorrespondenciaAnexo anexo, Integer idArea, Integer idUsuario) throws BusinessException {
		// Only anexo and idUsuario are checked. The id, attached Anexo and temp file name are
		// dereferenced below without checks.
		if (anexo == null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		
		if (anexo.getTipoAnexo() == null) {
			// The default type is set before the hierarchy chain and fromString, both of which
			// call getTipoAnexo() without a null check.
			anexo.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode());
		}
		
		// montando hierarquia no ged de acordo com o tipo
		String hierarquia = "";
		// Folders are separated by backslashes. A type with no branch here leaves the hierarchy
		// empty. This overload has no branch for ENCERRAMENTO, ENVIO_PROTOCOLO, PROTOCOLO_ENTRADA
		// or CARTA_RESPOSTA_DESATIVADA.
		if ( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode()) ){ hierarquia = "Correspondências\\Ofícios"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode()) ){ hierarquia = "Correspondências\\Documento"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG2.getCode()) ){ hierarquia = "Correspondências\\Assinatura Digital"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode()) ){ hierarquia = "Correspondências\\Carta Assinada"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Carta Protocolo"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode()) ){ hierarquia = "Correspondências\\Anexos"; }
		
		File tempPath = new File(anexo.getTempFileName());
		FileInputStream fistream;
		try {
			fistream = new FileInputStream(tempPath);
		} catch (FileNotFoundException fnfExc) {
			// A missing temp file is logged and then rethrown as a BusinessException, so no GED
			// record or row is created.
			logger.error("fnfExc", fnfExc);
			throw new BusinessException(fnfExc);
		}
		// The size goes through its string form, so Long.valueOf throws NumberFormatException
		// unless that text is a plain whole number.
		final UploadedFileInfo fileInfo = new UploadedFileInfo(anexo.getAnexo().getNome(), anexo.getAnexo().getTipo(), Long.valueOf(anexo.getAnexo().getTamanho().toString()), fistream);
		Anexo anexoGed = this.gedService.createAnexo(
				anexo.getId().getIdEmpresa(), 
				TipoModulo.CORRESPONDENCIAS.getSigla(), 
				TipoAnexoCorrespondencia.fromStringOrNull(anexo.getTipoAnexo()).getSigla(), 
				"Anexos das Correspondências", 
				hierarquia,
				null,
				idArea,
				fileInfo,
				idUsuario,
				LocalDateTime.now(),
				null,
				null);
		
		// The GED id and record are copied onto the link before saveAnexo, so the saved row points
		// at the new GED entry.
		anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
		anexo.setAnexo(anexoGed);
		CorrespondenciaAnexo anexoDB = this.correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);

		// tratando status da minuta
		if(anexoDB.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())){
			// Same rule as the other overloads: no existing carta resposta gives MINUTA_INCLUIDA
			// with the saved row's sequence; an existing one gives MINUTA_REINCLUIDA with that
			// row's sequence.
			CorrespondenciaAnexo anexoMinuta = this.correspondenciaAnexoDAO.getAnexoByTipo(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode(), null);
			if(anexoMinuta == null){
				logger.debug("anexoMinuta == null, seqAnexo={}", anexoDB.getId().getSequencia());
				this.updateStatusMinuta(anexoDB.getId().getIdCorrespondencia(), anexoDB.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_INCLUIDA.getCode(), anexoDB.getId().getSequencia());
			}else if(anexoMinuta != null){
				logger.debug("anexoMinuta != null, seqAnexo={}", anexoMinuta.getId().getSequencia());
				this.updateStatusMinuta(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_REINCLUIDA.getCode(), anexoMinuta.getId().getSequencia());
			}			
		}
		
		return anexoDB;
	}

	/**
	 * Metodo fazendo upload do anexo
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public CorrespondenciaAnexo registraUploadAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo, Integer idArea, Integer idUsuario) throws BusinessException {
		if (anexo == null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		
		// With no file, no GED record is created and the link is saved as the caller built it.
		if (fileInfo != null) {
			// montando hierarquia no ged de acordo com o tipo
			String hierarquia = "";
			// Nothing defaults tipoAnexo in this overload, so it must be set whenever fileInfo is
			// present. Here CARTA_RESPOSTA_DESATIVADA also files under Carta Resposta.
			if ( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode()) ){ hierarquia = "Correspondências\\Ofícios"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode()) ){ hierarquia = "Correspondências\\Documento"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode())){ hierarquia = "Correspondências\\Carta Resposta"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG2.getCode()) ){ hierarquia = "Correspondências\\Assinatura Digital"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode()) ){ hierarquia = "Correspondências\\Carta Assinada"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Carta Protocolo"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode()) ){ hierarquia = "Correspondências\\Anexos"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO.getCode()) ){ hierarquia = "Correspondências\\Encerramento"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Envio Protocolo"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode()) ){ hierarquia = "Correspondências\\Protocolo entrada"; }
			
			// The observation must be read before setAnexo below replaces the caller's Anexo with
			// the GED record.
			String observacao = anexo.getAnexo() != null ? anexo.getAnexo().getObservacao() : null;
			
			Anexo anexoGed = this.gedService.createAnexo(
					anexo.getId().getIdEmpresa(), 
					TipoModulo.CORRESPONDENCIAS.getSigla(), 
					TipoAnexoCorrespondencia.fromStringOrNull(anexo.getTipoAnexo()).getSigla(), 
					"Anexos das Correspondências", 
					hierarquia,
					null,
					idArea,
					fileInfo,
					idUsuario,
					LocalDateTime.now(),
					null,
					null,
					observacao);
			
			anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
			anexo.setAnexo(anexoGed);
		}
		
		// This save runs whether or not a file came in. With fileInfo null, the row keeps whatever
		// idAnexo and Anexo the caller set.
		CorrespondenciaAnexo anexoDB = this.correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);
		if (anexo.getAnexo() != null) {
			// This also re-saves that caller-supplied Anexo record in the GED.
			this.anexoDAO.saveAnexo(anexo.getAnexo());
		}
		// tratando status da minuta
		if(anexoDB.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())){
			// This lookup runs after the new row was saved and passes a null sequence. If nothing
			// is found, the status becomes MINUTA_INCLUIDA with the new row's sequence. Otherwise
			// it becomes MINUTA_REINCLUIDA with the found row's sequence.
			CorrespondenciaAnexo anexoMinuta = this.correspondenciaAnexoDAO.getAnexoByTipo(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode(), null);
			if(anexoMinuta == null){
				logger.debug("anexoMinuta == null, seqAnexo={}", anexoDB.getId().getSequencia());
				this.updateStatusMinuta(anexoDB.getId().getIdCorrespondencia(), anexoDB.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_INCLUIDA.getCode(), anexoDB.getId().getSequencia());
			}else if(anexoMinuta != null){
				logger.debug("anexoMinuta != null, seqAnexo={}", anexoMinuta.getId().getSequencia());
				this.updateStatusMinuta(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_REINCLUIDA.getCode(), anexoMinuta.getId().getSequencia());
			}			
		}
		this.getCorrespondenciaById(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa());
		return anexoDB;
	}

	/**
	 * Metodo fazendo upload do anexo de reprovação
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public CorrespondenciaAnexo registraUploadAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo, Integer idArea, Integer idUsuario, String anexoReprova) throws BusinessException {
		if (anexo == null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		
		if (fileInfo != null) {
			// montando hierarquia no ged de acordo com o tipo
			String hierarquia = "";
			// This chain matches the previous overload's, except CARTA_RESPOSTA_DESATIVADA gets no
			// branch and stays at an empty hierarchy.
			if ( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode()) ){ hierarquia = "Correspondências\\Ofícios"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode()) ){ hierarquia = "Correspondências\\Documento"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG2.getCode()) ){ hierarquia = "Correspondências\\Assinatura Digital"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode()) ){ hierarquia = "Correspondências\\Carta Assinada"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Carta Protocolo"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode()) ){ hierarquia = "Correspondências\\Anexos"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO.getCode()) ){ hierarquia = "Correspondências\\Encerramento"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Envio Protocolo"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode()) ){ hierarquia = "Correspondências\\Protocolo entrada"; }
			
			
			// The caller's anexoReprova text takes the place of the fixed description used by the
			// other overloads.
			Anexo anexoGed = this.gedService.createAnexo(
					anexo.getId().getIdEmpresa(), 
					TipoModulo.CORRESPONDENCIAS.getSigla(), 
					TipoAnexoCorrespondencia.fromStringOrNull(anexo.getTipoAnexo()).getSigla(), 
					anexoReprova, 
					hierarquia,
					null,
					idArea,
					fileInfo,
					idUsuario,
					LocalDateTime.now(),
					null,
					null);
			
			anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
			anexo.setAnexo(anexoGed);
		}
		
		CorrespondenciaAnexo anexoDB = this.correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);

		// tratando status da minuta
		if(anexoDB.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())){
			CorrespondenciaAnexo anexoMinuta = this.correspondenciaAnexoDAO.getAnexoByTipo(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode(), null);
			if(anexoMinuta == null){
				logger.debug("anexoMinuta == null, seqAnexo={}", anexoDB.getId().getSequencia());
				this.updateStatusMinuta(anexoDB.getId().getIdCorrespondencia(), anexoDB.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_INCLUIDA.getCode(), anexoDB.getId().getSequencia());
			}else if(anexoMinuta != null){
				logger.debug("anexoMinuta != null, seqAnexo={}", anexoMinuta.getId().getSequencia());
				this.updateStatusMinuta(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_REINCLUIDA.getCode(), anexoMinuta.getId().getSequencia());
			}			
		}
		
		return anexoDB;
	}

	/**
	 * Metodo fazendo a remoção do anexo
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public Boolean removeAnexo(Integer idCorrespondencia, Integer idEmpresa, Integer seqAnexo, Integer idUsuario, String ipExterno) throws BusinessException {
		logger.debug("Iniciando removeAnexo (DB)");
		final CorrespondenciaAnexo anexo = this.getAnexoBySeq(idCorrespondencia, idEmpresa, seqAnexo);
		if (anexo == null) {
			throw new BusinessException("O anexo informado não foi encontrado.");
		}
		
		// The link row is deleted before the GED file is touched. If removal then reports false,
		// this method returns false without throwing, so Spring does not roll back and the
		// deletion still commits. A BusinessException is unchecked, so throwing one does roll the
		// deletion back.
		this.correspondenciaAnexoDAO.delete(anexo);
		boolean removed = true;
		
		// When the link has no GED id, removed stays true, so the minuta reset and audit still
		// run.
		if (anexo.getIdAnexo() != null) {
			// The GED side is updated for this correspondence before the file itself is removed.
			this.gedService.persistAnexoCorrespondencia(idEmpresa, anexo.getIdAnexo(), idCorrespondencia);
			removed = this.gedService.removeAnexo(idEmpresa, anexo.getIdAnexo());
		}
		
		// tratando status da minuta
		if (removed) {
			// Removing the carta resposta clears the responsible approvers and returns approval to
			// AGUARDANDO_MINUTA.
			if(anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())){
				
				// limpando os responsaveis
				this.correspondenciaDAO.reprovarResponsaveis(idCorrespondencia, idEmpresa, idUsuario);
				
				// atualizando o status de aprovação
				this.updateStatusAprovacao(idEmpresa, idCorrespondencia, null, TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA, null);
			}
			
			// auditoria
			this.segurancaService.registraAuditoria(idEmpresa, "Remover Anexo, Correspondência - "+idCorrespondencia, idUsuario, TipoEventoAuditoria.CORRESPONDENCIA_REMOVER.getCode(), ipExterno);
			return true;
		}
		
		return false;
	}

	
	/**
	 * Metodo fazendo a remoção do anexo e gerando o histórico
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public Boolean removeAnexo(Integer idCorrespondencia, Integer idEmpresa, Integer seqAnexo, Integer idUsuario, String ipExterno, String descricaoHistorico) throws BusinessException {
		// Called on this, not through the Spring proxy, so it runs inside this method's
		// transaction. History is written only when removal returned true.
		Boolean remove = this.removeAnexo(idCorrespondencia, idEmpresa, seqAnexo, idUsuario, ipExterno);
		if(!remove){
			return false;
		}
		this.criarHistorico(idEmpresa, idCorrespondencia, descricaoHistorico, null, idUsuario);
		return true;
	}

	/**
	 * Metodo buscando o anexo pela sequencia 
	 * @throws BusinessException
	 */
	@Override
	public CorrespondenciaAnexo getAnexoBySeq(Integer idCorrespondencia, Integer idEmpresa, Integer seqAnexo) {
		// Checks run in this order, so only the first missing key is reported.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (seqAnexo == null) {
			throw new BusinessException("Sequência do anexo não informada.");
		}
		return this.correspondenciaAnexoDAO.getAnexoBySeq(idCorrespondencia, idEmpresa, seqAnexo);
	}

	/**
	 * Metodo buscando o anexo pelo tipo 
	 * @throws BusinessException
	 */
	@Override
	public CorrespondenciaAnexo getAnexoByTipo(Integer idCorrespondencia, Integer idEmpresa, String tipoAnexo, Integer seqAnexo) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		// An empty type is rejected like a null one. seqAnexo may be null, and the minuta lookups
		// above pass null.
		if ( (tipoAnexo == null) || (tipoAnexo.isEmpty()) ) {
			throw new BusinessException("Tipo do anexo não informado.");
		}
		return this.correspondenciaAnexoDAO.getAnexoByTipo(idCorrespondencia, idEmpresa, tipoAnexo, seqAnexo);
	}

	@Override
	public Integer getSequenciaAnexo(Integer idCorrespondencia, Integer idEmpresa, TipoAnexoCorrespondencia tipoAnexo,
			Integer idResponsavel) {
		// Checked in this order, so a call missing several identifiers reports the company first.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		} else if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		} else if (tipoAnexo == null) {
			throw new BusinessException("Tipo de anexo não informado.");
		}
		// These three attachment types always take a fresh sequence. Any other type reuses the
		// sequence of its last attachment for the same correspondence, company and responsible,
		// and gets a new one only when no such attachment exists.
		if (!tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO)
				&& !tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO)
				&& !tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA)) {
			CorrespondenciaAnexo lastAnexo = correspondenciaAnexoDAO.getLastAnexoByRef(idCorrespondencia, idEmpresa,
					tipoAnexo, idResponsavel);
			if (lastAnexo != null) {
				return lastAnexo.getId().getSequencia();
			}
		}
		return correspondenciaAnexoDAO.getNextAnexoCorresp(idCorrespondencia, idEmpresa);
	}

	@Transactional
	@Override
	public CorrespondenciaResponsavel deleteResponsavel(Integer idEmpresa, Integer idCorrespondencia,
			Integer sequencia, Integer idUsuario, String responsavel) {
		if (sequencia == null) {
			throw new BusinessException("Sequencia para exclusão não foi encontrada.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondencia para exclusão não foi encontrado.");
		}
		try {
			// Nothing else happens when no row was deleted, and the method then returns null.
			if (correspondenciaDAO.deleteResponsavel(idEmpresa, idCorrespondencia, sequencia) > 0) {
				criarHistorico(idEmpresa, idCorrespondencia, String.format("Aprovador '%s' removido", responsavel), null,
						idUsuario);
				// Looked up after the delete, so the removed approver can no longer come back as
				// the next one.
				CorrespondenciaResponsavel resp = correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
				List<CorrespondenciaResponsavel> responsaveis = findResponsaveis(idCorrespondencia, idEmpresa);
				TipoAprovacaoCorrespondencia statusAprovacao = statusAposRemoverAprovador(resp, responsaveis);
				Correspondencia atual = correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
				// Read before the status is written, so the completion history below is recorded
				// only on the transition into AGUARDANDO_PROTOCOLO, not when it was already in
				// that state.
				boolean jaAguardavaProtocolo = TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()
						.equals(atual.getStatusAprovacao());
				// Moving to protocol also marks the minuta approved, and is preceded by
				// exigirCorrespondenciaEmAberto on the current status.
				if (statusAprovacao == TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO) {
					exigirCorrespondenciaEmAberto(atual.getStatus());
					correspondenciaDAO.updateStatusAprovacaoAndMinuta(idEmpresa, idCorrespondencia, statusAprovacao, null,
							TipoStatusMinuta.MINUTA_APROVADA);
				} else {
					updateStatusAprovacao(idEmpresa, idCorrespondencia, null, statusAprovacao,
							resp == null ? null : resp.getIdResponsavel());
				}
				if (statusAprovacao == TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO && !jaAguardavaProtocolo) {
					criarHistorico(idEmpresa, idCorrespondencia,
							"Aprovação concluída: os aprovadores restantes já tinham aprovado", null,
							idUsuario);
				}
				// Ajusta a data de previsão dos próximos responsáveis a partir do prazo do seu antecessor
				LocalDate ultimoPrazo = LocalDate.now();
				// Recomputes deadlines as a chain. Each responsible with ordem above 1 gets the
				// previous dated entry's date plus its own prazo: a predecessor due on day 10 with
				// prazo 3 gives day 13. Entries without a previsão date are skipped and do not
				// move the base. The chain follows the order in which findResponsaveis returns the
				// list.
				for (CorrespondenciaResponsavel rsp : responsaveis) {
					if (rsp.getDatPrevisaoResposta() != null) {
						if (rsp.getOrdem().intValue() > 1) {
							updatePrevisaoResposta(LocalDate.from(ultimoPrazo.plusDays(rsp.getPrazo().intValue())),
									rsp);
						}
						// The base is read back from rsp after the update call, so the next entry
						// builds on whatever date rsp holds at this point.
						ultimoPrazo = LocalDate.from(rsp.getDatPrevisaoResposta());
					}
				}
				return resp;
			}
		} catch (DataAccessException daoExc) {
			// Only the message of the data-access error is carried into the BusinessException.
			throw new BusinessException(daoExc.getMessage());
		}
		return null;
	}

	/**
	 * Após remover um aprovador, resolve o próximo estado do fluxo:
	 * <ul>
	 * <li>se ainda há um aprovador pendente -> {@link TipoAprovacaoCorrespondencia#AGUARDANDO_APROVACAO};</li>
	 * <li>se todos os restantes já tinham aprovado ({@link TipoStatusResponsavel#APROVADO})
	 * -> {@link TipoAprovacaoCorrespondencia#AGUARDANDO_PROTOCOLO};</li>
	 * <li>caso contrário -> {@link TipoAprovacaoCorrespondencia#MINUTA_INCLUIDA}.</li>
	 * </ul>
	 */
	static TipoAprovacaoCorrespondencia statusAposRemoverAprovador(CorrespondenciaResponsavel proximoPendente,
			List<CorrespondenciaResponsavel> restantes) {
		if (proximoPendente != null) {
			return TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO;
		}
		// A null or empty list yields MINUTA_INCLUIDA, so removing the last approver sends the
		// draft back rather than straight to protocol.
		boolean todosAprovados = restantes != null && !restantes.isEmpty()
				&& restantes.stream().allMatch(r -> TipoStatusResponsavel.APROVADO.getCode().equals(r.getStatus()));
		return todosAprovados ? TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO
				: TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA;
	}

	@Override
	public Integer updatePrevisaoResposta(LocalDate dataPrevisao, CorrespondenciaResponsavel responsavel) {
		if (dataPrevisao == null) {
			throw new BusinessException("Data de previsão não informada.");
		}
		if (responsavel == null) {
			throw new BusinessException("Responsável não informado.");
		}
		return correspondenciaDAO.updateDataPrevisaoResposta(dataPrevisao, responsavel);
	}

	/**
	 * Executa a operação 'protocolo'
	 *
	 * @param correspondencia
	 *            instância com os dados da correspondência
	 * @param idUsuario
	 *            identificador do usuário logado
	 * @param ipExterno
	 *            endereço IP externo do usuário logado
	 * @return TRUE ao concluir a operação
	 * @throws BusinessException
	 */
	@Transactional
	@Override
	public Boolean executeProtocolar(Correspondencia correspondencia, Integer idUsuario, String ipExterno)
			throws BusinessException {
		if (correspondencia == null) {
			throw new BusinessException("Correspondência não informada.");
		}
		if (correspondencia.getDatResposta() == null) {
			throw new BusinessException("Data do protocolo não foi informada.");
		}

		TipoDocumento tipoDocto = cadastroService.getTipoDocumentoById(correspondencia.getId().getIdEmpresa(),
				correspondencia.getIdTipoCorrespondencia());
		if (tipoDocto == null) {
			throw new BusinessException("Tipo de documento não foi encontrado.");
		}
		// The approval gate applies only when the document type's resposta equals 1 and a status
		// is set; a null statusAprovacao lets protocol proceed.
		if (correspondencia.getStatusAprovacao() != null
				&& !correspondencia.getStatusAprovacao()
						.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode())
				&& tipoDocto.getResposta() != null && tipoDocto.getResposta().equals(1)) {
			throw new BusinessException("Minuta não se encontra aprovada para permitir o protocolo.");
		}

		LocalDate datProtocolo = correspondencia.getDatResposta();
		LocalDate datProtocoloLdt = datProtocolo;
		LocalDate datEncerrarLdt = null;
		LocalDate datEnvio = correspondencia.getDatEnvioConcessionaria();
		// Obligations close on the concessionária send date when there is one, otherwise on the
		// protocol date.
		if (datEnvio != null) {
			datEncerrarLdt = datEnvio;
		} else {
			datEncerrarLdt = datProtocoloLdt;
		}

		LocalDate sysDate = LocalDate.now();
		if (datProtocolo.isAfter(sysDate)) {
			throw new BusinessException("Data do protocolo não pode ser superior à data atual.");
		}
		// Fields are changed only after every validation has passed, so a rejected call leaves the
		// entity as it came in.
		correspondencia.setDatHorProtocolo(LocalDateTime.now());
		correspondencia.setStatus(TipoStatusCorrespondencia.PROTOCOLADO.getCode());
		correspondencia.setIdUsuarioProtocolo(idUsuario);

		LocalDate datResposta = correspondencia.getDatResposta();
		String prioridadePadrao = (String) coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_PRIORIDADE_PADRAO);
		// Atualiza o prazo de acordo com a data da resposta
		internalUpdatePrazoCorrespondencia(correspondencia, datResposta, true, prioridadePadrao);
		correspondenciaDAO.saveProtocolar(correspondencia, idUsuario);
		// Altera o encerramento da correspondência
		correspondencia.setDatHorEncerramento(LocalDateTime.now());
		correspondencia.setIdUsuarioEncerramento(idUsuario);
		correspondenciaDAO.saveEncerrar(correspondencia, idUsuario);
		// Encerra as obrigações vinculadas à correspondência
		encerrarObrigacoes(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(),
				correspondencia.getNroProtocolo(), datProtocoloLdt, datEncerrarLdt,
				EnumSet.of(TipoStatusLancamentoObrigacao.PENDENTE, TipoStatusLancamentoObrigacao.INTEGRADO,
						TipoStatusLancamentoObrigacao.PROTOCOLADO, TipoStatusLancamentoObrigacao.ENCERRADO));
		// Recipients are appended without removing duplicates, so the same user may appear several
		// times when reached through defaults, area and group.
		List<Integer> usuariosEnvio = getIdsDefaultDestinatarios(correspondencia, correspondencia.getIdAreaResposta(),
				correspondencia.getIdUsuarioResposta(), correspondencia.getIdResponsavelArea());

		if (correspondencia.getIdArea() != null) {
			// Area members are notified only when the matching workflow flag is on for the class:
			// COR for received and COE for sent correspondence.
			boolean wrkFlwAreaRecebidas = (Boolean) coreService.getRefValueByName(
					correspondencia.getId().getIdEmpresa(),
					TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_RECEBIDAS)
					&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
			boolean wrkFlwAreaEnviadas = (Boolean) coreService.getRefValueByName(
					correspondencia.getId().getIdEmpresa(),
					TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_ENVIADAS)
					&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
			if (wrkFlwAreaRecebidas || wrkFlwAreaEnviadas) {
				List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdArea());
				for (UsuarioArea usrArea : usuariosArea) {
					usuariosEnvio.add(usrArea.getId().getIdUsuario());
				}
			}
		}
		if (correspondencia.getGrupoDistribuicao() != null) {
			// Groups are comma-separated logins or e-mails; entries that match no user are skipped
			// silently.
			String[] grupos = correspondencia.getGrupoDistribuicao().split(",");
			for (String grupo : grupos) {
				Usuario userLoginMail = segurancaService.getUsuarioByLoginOrMail(grupo.trim());
				if (userLoginMail != null) {
					logger.debug("Grupo distribuição, usuário: {}", userLoginMail.getLogin());
					usuariosEnvio.add(userLoginMail.getId());
				}
			}
		}
		String assuntoEml = createAssuntoEmail(correspondencia, true, false);
		// The confirmation suffix is added only when a protocol number exists.
		if (correspondencia.getNroProtocolo() != null) {
			assuntoEml = assuntoEml + " - Confirmação de protocolo";
		}
		generateMail(correspondencia, usuariosEnvio, idUsuario, assuntoEml, null, false, "PROTOCOLAR");
		criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(),
				"Correspondência protocolada", null, idUsuario);

		segurancaService.registraAuditoria(correspondencia.getId().getIdEmpresa(),
				"Protocolar Correspondência - " + correspondencia.getId().getIdCorrespondencia(), idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_PROTOCOLAR.getCode(), ipExterno);
		marcarPendenteBaixaKartado(correspondencia);
		enfileirarAnexosProtocoloKartado(correspondencia);
		return true;
	}

	/**
	 * Executa operação de encaminhamento para protocolo.
	 *
	 * @param correspondencia
	 *            instância com os dados da correspondência
	 * @param idUsuario
	 *            identificador do usuário logado
	 * @param ipExterno
	 *            endereço IP externo do usuário logado
	 * @return TRUE ao concluir a operação
	 * @throws BusinessException
	 */
	@Transactional
	@Override
	public Boolean executeEnvioProtocolo(Correspondencia correspondencia, Integer idUsuario, String ipExterno)
			throws BusinessException {
		if (correspondencia == null) {
			throw new BusinessException("Correspondência não informada.");
		}
		if (correspondencia.getDatEnvioConcessionaria() == null) {
			throw new BusinessException("Data de envio à concessionária não foi informada.");
		}
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
		// Registra o envio da correspondência para protocolo
		correspondencia.setStatus(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
		correspondencia.setDatHorAlteracao(LocalDateTime.now());
		correspondenciaDAO.saveEnvioProtocolo(correspondencia, idUsuario);

		Boolean autorizaEnvioEmail = (Boolean) coreService.getRefValueByName(idEmpresa,
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_AUTORIZAR_PADRAO_ENVIO_EMAIL);
		if (autorizaEnvioEmail != null && autorizaEnvioEmail) {
			String emails = (String) coreService.getRefValueByName(idEmpresa,
					TipoRefCode.CORRESPONDENCIA_WORKFLOW_PADRAO_ENVIO_EMAIL);
			if (emails != null && !emails.isEmpty()) {
				ArrayList<Integer> toIds = new ArrayList<>();
				// Unlike the distribution group, this list is separated by ';' and blank entries
				// are ignored. Any address without a registered user aborts the operation, after
				// saveEnvioProtocolo has already run.
				for (String email : emails.split(";")) {
					String mail = email.trim();
					if (!mail.isEmpty()) {
						Usuario userEmail = usuarioDAO.getByMail(mail);
						if (userEmail != null) {
							toIds.add(userEmail.getId());
						} else {
							throw new BusinessException("Não encontrado usuário cadastrado com este e-mail: " + mail);
						}
					}
				}
				// Envia o e-mail para os destinatários
				if (!toIds.isEmpty()) {
					String assuntoEml = createAssuntoEmail(correspondencia, true, false) + " - Enviado para protocolo";
					generateMail(correspondencia, toIds, idUsuario, assuntoEml, null, false, "ENVIO_PROTOCOLO");
				}
			}
		}

		criarHistorico(idEmpresa, idCorresp, "Correspondência enviada para protocolo", null, idUsuario);
		segurancaService.registraAuditoria(idEmpresa, "Enviar para protocolo Correspondência - " + idCorresp,
				idUsuario, TipoEventoAuditoria.CORRESPONDENCIA_PROTOCOLAR.getCode(), ipExterno);
		return true;
	}

	@Transactional
	@Override
	public Boolean executeEncerrar(Correspondencia correspondencia, Integer idUsuario, String ipExterno)
			throws BusinessException {
		if (correspondencia == null) {
			throw new BusinessException("Correspondência não informada.");
		}
		LocalDate datEncerrarLdt = LocalDate.now();
		Integer tipoStatus = TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode();
		// Closing with a response date or a non-empty protocol number counts as ENCERRADO;
		// otherwise the correspondence is closed as NAO_PROTOCOLADO. The closing date is the
		// response date when present, else today.
		if (correspondencia.getDatResposta() != null
				|| (correspondencia.getNroProtocolo() != null && !correspondencia.getNroProtocolo().isEmpty())) {
			tipoStatus = TipoStatusCorrespondencia.ENCERRADO.getCode();
			if (correspondencia.getDatResposta() != null) {
				datEncerrarLdt = correspondencia.getDatResposta();
			}
		}

		Integer idEmpresa = correspondencia.getId().getIdEmpresa();

		// Valida o campo 'observação encerramento'
		Boolean justificarEncerrar = (Boolean) coreService.getRefValueByName(idEmpresa,
				TipoRefCode.CORRESPONDENCIA_JUSTIFICAR_ENCERRAMENTO);
		if (justificarEncerrar != null && justificarEncerrar) {
			String observacao = correspondencia.getObservacaoEncerramento();
			if (observacao == null || observacao.trim().isEmpty()) {
				throw new BusinessException("Conteúdo do encerramento não foi informado, verifique");
			} else if (observacao.trim().length() <= 3) {
				throw new BusinessException("Conteúdo do encerramento deve ser informado corretamente.");
			}
		}

		// Altera o encerramento da correspondência
		correspondencia.setDatHorEncerramento(LocalDateTime.now());
		correspondencia.setStatus(tipoStatus);
		correspondencia.setIdUsuarioEncerramento(idUsuario);
		correspondenciaDAO.saveEncerrar(correspondencia, idUsuario);

		// Encerra todas as obrigações já vinculadas
		List<ObrigacaoLancamento> obrigacoes = obrigacaoService
				.findLancamentosByCorrespondencia(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia());
		if (obrigacoes != null) {
			String observacao = "Correspondência, protocolo: ";
			if (correspondencia.getNroProtocolo() != null) {
				observacao = observacao + correspondencia.getNroProtocolo();
			}
			LocalDate datEnvioLdt = datEncerrarLdt;
			// Without a protocol number, the obligations use the concessionária send date, if any,
			// as their send date. With one, the send and closing dates are the same.
			if (correspondencia.getNroProtocolo() == null || correspondencia.getNroProtocolo().isEmpty()) {
				if (correspondencia.getDatEnvioConcessionaria() != null) {
					datEnvioLdt = correspondencia.getDatEnvioConcessionaria();
				}
			}
			for (ObrigacaoLancamento obr : obrigacoes) {
				// Salva o encerramento da obrigação
				obrigacaoService.executeEncerrar(obr.getId().getIdEmpresa(), obr.getId().getIdObrigacao(),
						obr.getId().getSequencia(), datEnvioLdt, datEncerrarLdt, observacao,
						TipoStatusLancamentoObrigacao.ENCERRADO.getCode(), false);
			}
		}
		criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(),
				"Correspondência Encerrada", null, idUsuario);

		ArrayList<Integer> usuariosEnvio = new ArrayList<>();
		// When a response user is set, area members are added only if the workflow flag for the
		// class is on. The response area's members are used only when no response user is set.
		if (correspondencia.getIdUsuarioResposta() != null) {
			usuariosEnvio.add(correspondencia.getIdUsuarioResposta());
			if (correspondencia.getIdArea() != null) {
				boolean wrkFlwAreaRecebidas = (Boolean) coreService.getRefValueByName(
						correspondencia.getId().getIdEmpresa(),
						TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_RECEBIDAS)
						&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
				boolean wrkFlwAreaEnviadas = (Boolean) coreService.getRefValueByName(
						correspondencia.getId().getIdEmpresa(),
						TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_ENVIADAS)
						&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
				if (wrkFlwAreaRecebidas || wrkFlwAreaEnviadas) {
					List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdArea());
					for (UsuarioArea usrArea : usuariosArea) {
						usuariosEnvio.add(usrArea.getId().getIdUsuario());
					}
				}
			}
		} else if (correspondencia.getIdAreaResposta() != null) {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());
			for (UsuarioArea usrArea : usuariosArea) {
				usuariosEnvio.add(usrArea.getId().getIdUsuario());
			}
		}
		if (correspondencia.getIdResponsavelArea() != null) {
			usuariosEnvio.add(correspondencia.getIdResponsavelArea());
		}
		String assuntoEml = createAssuntoEmail(correspondencia, true, false);
		generateMail(correspondencia, usuariosEnvio, idUsuario, assuntoEml, null, false, "ENCERRAR");
		segurancaService.registraAuditoria(correspondencia.getId().getIdEmpresa(),
				"Encerrar Correspondência - " + correspondencia.getId().getIdCorrespondencia(), idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_ENCERRAR.getCode(), ipExterno);
		marcarPendenteBaixaKartado(correspondencia);
		return true;
	}

	/**
	 * Marca os apontamentos Kartado vinculados à correspondência como pendentes de baixa.
	 * Erros são apenas registrados em log e nunca propagados (erro não pode bloquear
	 * o protocolo da correspondência).
	 */
	private void marcarPendenteBaixaKartado(Correspondencia correspondencia) {
		try {
			kartadoService.marcarPendenteBaixa(
					correspondencia.getId().getIdEmpresa(),
					TipoOrigemKartado.CORRESPONDENCIA,
					correspondencia.getId().getIdCorrespondencia());
		} catch (Exception exc) {
			// SLF4J treats a trailing Throwable as the exception to log with its stack trace, not
			// as a placeholder value.
			logger.error("Falha ao marcar apontamentos Kartado pendentes de baixa (correspondência={})",
					correspondencia.getId().getIdCorrespondencia(), exc);
		}
	}

	/**
	 * Enfileira os anexos de protocolo da correspondência para o Kartado.
	 * Erros são apenas registrados em log e nunca propagados.
	 */
	private void enfileirarAnexosProtocoloKartado(Correspondencia correspondencia) {
		try {
			kartadoService.enfileirarAnexosProtocolo(
					correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia());
		} catch (Exception exc) {
			logger.error("Falha ao enfileirar anexos de protocolo para o Kartado (correspondência={})",
					correspondencia.getId().getIdCorrespondencia(), exc);
		}
	}

	/**
	 * Closes only the obligation entries whose current status is in statusAtualizar. Each one is
	 * closed with the PROTOCOLADO code. A null list from the service means nothing is closed.
	 */
	private void encerrarObrigacoes(Integer idEmpresa, Integer idCorrespondencia, String nroProtocolo, LocalDate datProtocolo, LocalDate datEncerrar, Set<TipoStatusLancamentoObrigacao> statusAtualizar) {
		List<ObrigacaoLancamento> obrigacoes = 
				this.obrigacaoService.findLancamentosByCorrespondencia(idEmpresa, idCorrespondencia);
		
		if (obrigacoes != null) {
			String observacao = "Correspondência, protocolo: ";
			// With no protocol number the note ends right after "protocolo: ".
			if (nroProtocolo != null) {
				observacao += nroProtocolo;
			}
			
			for (ObrigacaoLancamento obr: obrigacoes) {
				TipoStatusLancamentoObrigacao status = TipoStatusLancamentoObrigacao.fromInteger(obr.getStatus());
				if (statusAtualizar.contains(status)) {
					this.obrigacaoService.executeEncerrar(
							obr.getId().getIdEmpresa(), 
							obr.getId().getIdObrigacao(), 
							obr.getId().getSequencia(), 
							datProtocolo,
							datEncerrar,
							observacao, 
							TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode(),
							false);
				}
			}
		}
	}

	@Override
	public CorrespondenciaResponsavel getResponsavelById(Integer idEmpresa, Integer idCorrespondencia,
			Integer sequencia) {
		if (idEmpresa == null) {
			throw new BusinessException("Empresa não informada.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Correspondência não informada.");
		}
		if (sequencia == null) {
			throw new BusinessException("Sequência do responsa\u00b4vel não informada.");
		}
		return this.correspondenciaDAO.getResponsavelBySeq(idCorrespondencia, idEmpresa, sequencia);
	}

	@Transactional
	@Override
	public CorrespondenciaResponsavel saveResponsavel(Correspondencia correspondencia, CorrespondenciaResponsavel responsavel,
			Integer idUsuario) throws BusinessException {
		if (responsavel == null) {
			throw new BusinessException("Responsável não informado.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}

		// The company comes from the responsible's key, not from the correspondencia argument.
		Integer idEmpresa = responsavel.getId().getIdEmpresa();
		List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(responsavel.getId().getIdCorrespondencia(),
				idEmpresa);

		// Verificar se o responsável já foi incluído...
		for (CorrespondenciaResponsavel resp : responsaveis) {
			if (resp.getIdResponsavel().equals(responsavel.getIdResponsavel())) {
				throw new BusinessException(
						"Há responsáveis duplicados na correspondência, por favor verifique.");
			}
		}

		// Usar o prazo da área:
		if (responsavel.getPrazo() == null) {
			// Buscar o prazo para aprovação nas áreas do responsável:
			
			List<UsuarioArea> areas = this.segurancaService.findAreasByUsuario(responsavel.getIdResponsavel(), idEmpresa);
			if (areas == null || areas.isEmpty()) {
				responsavel.setPrazo(1);
			} else {
				// When several areas define a deadline, the last one in list order wins. If the
				// list is non-empty but no area has a deadline, prazo stays null. The default of 1
				// applies only to an empty or null list.
				for (UsuarioArea usr: areas) {
					if (usr.getArea() != null && usr.getArea().getPrazoAprovacao() != null) {
						responsavel.setPrazo(usr.getArea().getPrazoAprovacao());
					}
				}
			}
		}

		// The new row is saved before getNextAprovador runs below. Within the same transaction the
		// lookup can therefore return the approver just added.
		this.correspondenciaDAO.saveResponsavel(responsavel, idUsuario);

		// Recipients are not de-duplicated. The same user may appear more than once, for example
		// as area responsible and as next approver.
		ArrayList<Integer> destinatarios = new ArrayList<>();
		if (correspondencia.getIdResponsavelArea() != null) {
				destinatarios.add(correspondencia.getIdResponsavelArea());
		}
		// A specific reply user takes precedence. Only when there is none is every user of the
		// reply area notified.
		if (correspondencia.getIdUsuarioResposta() != null) {
			destinatarios.add(correspondencia.getIdUsuarioResposta());
		} else if (correspondencia.getIdAreaResposta() != null) {
			List<UsuarioArea> usuariosArea = this.segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());
			for (UsuarioArea usrArea: usuariosArea) {
				destinatarios.add(usrArea.getId().getIdUsuario());
			}
		}
		// The approver just added is always notified.
		destinatarios.add(responsavel.getResponsavel().getId());


		Integer idCorresp = responsavel.getId().getIdCorrespondencia();
		this.criarHistorico(idEmpresa, idCorresp, String.format("Aprovador '%s' adicionado", responsavel.getResponsavel().getNome()), null, idUsuario);
		CorrespondenciaResponsavel resp = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorresp);

		// Adding an approver always puts the correspondence back into AGUARDANDO_APROVACAO. The
		// pending approver is whoever getNextAprovador returns, or null.
		this.updateStatusAprovacao(idEmpresa, idCorresp, null, 
				TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO,
				resp == null ? null : resp.getIdResponsavel());


		// Preparando o aviso:
		StringBuilder assuntoEml = new StringBuilder();
		assuntoEml.append(correspondencia.getId().getIdCorrespondencia()).append(" - Novo aprovador ")
			.append(" - ").append(correspondencia.getAssunto());

		boolean useCacheMail = true;
		String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(
				correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(
				correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
		// The sent-workflow setting applies only to class COE, the received one only to COR. Each
		// also needs the INCLUSAO_APROVADOR event in the reference value.
		boolean workflowEnviadas = workflowAndamentoEnviadas != null 
				&& workflowAndamentoEnviadas.contains("INCLUSAO_APROVADOR")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null 
				&& workflowAndamentoRecebidas.contains("INCLUSAO_APROVADOR")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
		if (workflowRecebidas || workflowEnviadas) {
			HashMap<String, Object> params = new HashMap<>();
			if (resp != null) { // Send mail to notify the approvers.
			
				destinatarios.add(resp.getIdResponsavel());
				// Incluir o próximo aprovador.
				if (resp != null && !resp.getIdResponsavel().equals(responsavel.getIdResponsavel())) {
					params.put("proximoAprovador", resp);
				}
				List<CorrespondenciaResponsavel> aprovadores = this.correspondenciaDAO.findResponsaveis(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				if (aprovadores != null && !aprovadores.isEmpty()) {
					params.put("aprovadores", aprovadores);
				}

				CorrespondenciaResponsavel ultimaAprovacao = this.correspondenciaDAO.getUltimaAprovacao(idEmpresa, idCorresp);
				if (ultimaAprovacao != null) {
					params.put("ultimoAprovador", ultimaAprovacao);
				}
				
				this.generateMail(correspondencia, destinatarios, idUsuario, assuntoEml.toString(), params, useCacheMail, "INCLUSAO_APROVADOR");
			} else {
				// Update the mail even without new approver.
				List<CorrespondenciaResponsavel> aprovadores = this.correspondenciaDAO.findResponsaveis(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				if (aprovadores != null && !aprovadores.isEmpty()) {
					params.put("aprovadores", aprovadores);
				}
				// Looks up a mail keyed by the correspondence id that is still in CACHE or
				// PENDENTE status.
				Optional<Email> mail = this.coreService.getEmailByChaveAcesso(idEmpresa, idCorresp.toString(), List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE));
				if (mail != null) {
					this.generateMail(correspondencia, destinatarios, idUsuario, assuntoEml.toString(), params, useCacheMail, "INCLUSAO_APROVADOR");
				}
			}
		}

		return resp;
	}

	@Transactional
	@Override
	public Boolean modificarFluxoAprovacao(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario)
			throws BusinessException {
		List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
		if (responsaveis == null || responsaveis.isEmpty()) {
			throw new BusinessException("Não há aprovadores disponíveis.");
		}

		boolean flgAprova = false;
		for (CorrespondenciaResponsavel resp : responsaveis) {
			// The flow can change only while every approver is still PENDENTE. A single approval
			// or rejection blocks the switch.
			if (!resp.getStatus().equals(TipoAprovacao.PENDENTE.getCode())) {
				flgAprova = true;
				break;
			}
		}

		if (flgAprova) {
			throw new BusinessException(
					"Aprovadores já iniciaram a aprovação, impossível alteração de fluxo.");
		}

		Correspondencia corresp = this.correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
		// Toggles between SEQUENCIAL and PARALELA. Any other stored value is left unchanged, but
		// it is still updated and true is returned.
		if (corresp.getFluxoAprovacao().equals(FluxoAprovacao.SEQUENCIAL.getCode())) {
			corresp.setFluxoAprovacao(FluxoAprovacao.PARALELA.getCode());
		} else if (corresp.getFluxoAprovacao().equals(FluxoAprovacao.PARALELA.getCode())) {
			corresp.setFluxoAprovacao(FluxoAprovacao.SEQUENCIAL.getCode());
		}

		this.correspondenciaDAO.update(corresp, idUsuario);

		return true;
	}

	@Transactional
	@Override
	public Integer aprovarCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario, String motivo, Integer seqAnexo, String ipExterno)
			throws BusinessException {
		
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do responsável não informado.");
		}
		this.validarMotivo(motivo);

		Correspondencia corresp = this.correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
		// Approval needs an active draft. AGUARDANDO_MINUTA means no draft exists yet.
		if (TipoStatusMinuta.AGUARDANDO_MINUTA.getCode().equals(corresp.getStatusMinuta())) {
			throw new BusinessException("Não há minuta ativa para aprovação.");
		}
		
		CorrespondenciaResponsavel resp = null;
		if (corresp.getFluxoAprovacao().equals(FluxoAprovacao.PARALELA.getCode())) {
			// Aprovação em paralelo:
			//
			// Buscar o responsável...
			List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
			// In a parallel flow any pending row of the user can be approved, regardless of order.
			// Only the first match is confirmed, even if the user appears more than once.
			for (CorrespondenciaResponsavel respIte : responsaveis) {
				if (respIte.getStatus().equals(TipoAprovacao.PENDENTE.getCode())
						&& respIte.getIdResponsavel().equals(idUsuario)) {
					// Aprovação por aqui...
					resp = respIte;
					break;
				}
			}
			if (resp == null) {
				throw new BusinessException(
						"Responsável não disponível para aprovação desta correspondência.");
			}

			resp.setAprovacao(motivo);
			resp.setSeqAnexo(seqAnexo);

			this.correspondenciaDAO.confirmarAprovacao(resp, idUsuario);
		} else {
			// Aprovação em sequencia
			CorrespondenciaResponsavel nextAprovador = this.correspondenciaDAO.getNextAprovador(idEmpresa,
					idCorrespondencia);
			if (nextAprovador == null) {
				throw new BusinessException("Não há aprovação pendente na correspondência.");
			}

			// Apenas o responsável pode aprovar...
			if (!nextAprovador.getIdResponsavel().equals(idUsuario)) {
				Usuario usuario = this.segurancaService.getUsuarioById(nextAprovador.getIdResponsavel());
				throw new BusinessException(
						String.format("Correspondência pendente de aprovação por '%s'", usuario.getNome()));
			}

			resp = nextAprovador;
			resp.setAprovacao(motivo);
			resp.setSeqAnexo(seqAnexo);

			this.correspondenciaDAO.confirmarAprovacao(resp, idUsuario);
		}

		// Reads the next approver again after confirming, so it reflects the approval just stored.
		// Null means no approver is left: the status moves to AGUARDANDO_PROTOCOLO with the minuta
		// marked approved, and a null responsible id is stored.
		CorrespondenciaResponsavel next = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
		Integer idResp = (next != null ? next.getIdResponsavel() : null);
		if (idResp != null) {
			logger.debug("Próximo aprovador: {},{},{}", idEmpresa, idCorrespondencia, idResp);
			
			this.correspondenciaDAO.updateStatusAprovacaoAndMinuta(
					idEmpresa, idCorrespondencia, TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO, idResp, TipoStatusMinuta.MINUTA_AGUARDANDO_APROVACAO);
		} else {
			logger.debug("Sem próximo aprovador: {}, {}", idEmpresa, idCorrespondencia);
			this.correspondenciaDAO.updateStatusAprovacaoAndMinuta(
					idEmpresa, idCorrespondencia, TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO, idResp, TipoStatusMinuta.MINUTA_APROVADA);
		}

		this.criarHistorico(idEmpresa, idCorrespondencia, "Correspondência aprovada", null, idUsuario);

		// Obter a correspondência:
		Correspondencia correspondencia = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);

		// Enviar aviso para os possíveis aprovadores...
		ArrayList<Integer> destinatarios = new ArrayList<Integer>();
		
		StringBuilder assuntoEml = new StringBuilder();
		assuntoEml.append(correspondencia.getId().getIdCorrespondencia()).append(" - ").append(correspondencia.getAssunto());

		// The next approver is notified when one exists. Otherwise the subject says the
		// correspondence is released for protocol.
		if (idResp != null) {
			destinatarios.add(idResp);
		} else {
			
			assuntoEml.append(" liberado para protocolo ");
		}
		if (correspondencia.getIdResponsavelArea() != null) {
			destinatarios.add(correspondencia.getIdResponsavelArea());
		}
		if (correspondencia.getIdUsuarioResposta() != null) {
			destinatarios.add(correspondencia.getIdUsuarioResposta());
		} else if (correspondencia.getIdAreaResposta() != null) {
			List<UsuarioArea> usuariosArea = this.segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());
			for (UsuarioArea usrArea: usuariosArea) {
				destinatarios.add(usrArea.getId().getIdUsuario());
			}
		}



		boolean useCacheMail = true;
		String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(
				correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(
				correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
		boolean workflowEnviadas = workflowAndamentoEnviadas != null 
				&& workflowAndamentoEnviadas.contains("APROVAR_CORRESPONDENCIA")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null 
				&& workflowAndamentoRecebidas.contains("APROVAR_CORRESPONDENCIA")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
		if (workflowRecebidas || workflowEnviadas) {
			// generateMail is only reached when one of these flags is true, so in this method it
			// always receives useCacheMail false. saveResponsavel always passes true.
			useCacheMail = false;
		}

		HashMap<String, Object> params = new HashMap<>();
		// Incluir o próximo aprovador.
		CorrespondenciaResponsavel proximoAprovador = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
		if (proximoAprovador != null) {
			params.put("proximoAprovador", proximoAprovador);
		}

		if (resp != null) {
			// resp is the approver who has just approved. Their text goes to the template only
			// when it is non-empty.
			params.put("ultimoAprovador", resp);
			if (resp.getAprovacao() != null && !resp.getAprovacao().isEmpty()) {
				params.put("descricaoAprovaReprova", resp.getAprovacao());
			}
		}


		if (workflowRecebidas || workflowEnviadas) {
			this.generateMail(correspondencia, destinatarios, idUsuario, assuntoEml.toString(), params, useCacheMail, "APROVAR_CORRESPONDENCIA");
		}

		this.segurancaService.registraAuditoria(idEmpresa, "Aprovar Correspondência - "+idCorrespondencia, idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_APROVAR.getCode(), ipExterno);

		// Returns the next approver's id, or null when all approvals are complete.
		return idResp;
	}

	@Transactional
	@Override
	public Boolean revisarCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario, String ipExterno)
			throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
	
		if (idUsuario == null) {
			throw new BusinessException("Identificador do responsável não informado.");
		}

		Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Correspondência não encontrada.");
		}
		// Only correspondences in ANDAMENTO can be reviewed, and only by their area responsible.
		if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em andamento.");
		}

		
		if (corresp.getIdResponsavelArea() == null) {
			throw new BusinessException("Responsável da área não informado na correspondência.");
		}
		if (!corresp.getIdResponsavelArea().equals(idUsuario)) {
			throw new BusinessException("Usuário não é o responsável pela área.");
		}

		this.correspondenciaDAO.revisar(corresp.getId().getIdCorrespondencia(), corresp.getId().getIdEmpresa());
		this.criarHistorico(idEmpresa, idCorrespondencia, "Correspondência revisada", null, idUsuario);
		this.segurancaService.registraAuditoria(idEmpresa, "Revisar Correspondência - "+idCorrespondencia, idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REVISAR.getCode(), ipExterno);

		return true;
	}

	
	
	@Transactional
	@Override
	public Boolean reprovarCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, String motivo, Integer idUsuario, Integer seqAnexo, String ipExterno) throws BusinessException {
		
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informada.");
		
		if(idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");
		
		if(idUsuario == null)
			throw new BusinessException("Identificador do responsável não informado.");

		validarMotivo(motivo);
		
		// A pending approver must exist in both approval flows. Without one the rejection stops
		// here.
		CorrespondenciaResponsavel resp = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
		
		if(resp == null)
			throw new BusinessException("Não há aprovador pendente para esta correspondência.");

		Usuario usuario = null;
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		
		// In the sequential flow only the approver whose turn it is may reject. Anyone else gets
		// an error that names the pending approver.
		if(corresp.getFluxoAprovacao().equals(FluxoAprovacao.SEQUENCIAL.getCode())) {
			
			CorrespondenciaResponsavel nextAprovador = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
			
			if(nextAprovador == null)
				throw new BusinessException("Não há aprovação pendente na correspondência.");
			
			if(!nextAprovador.getIdResponsavel().equals(idUsuario)) {
				
				usuario = this.segurancaService.getUsuarioById(nextAprovador.getIdResponsavel());
				
				throw new BusinessException(String.format("Correspondência pendente de aprovação por '%s'", usuario.getNome())); 
			}
			
			List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
			// resp is replaced by the caller's own entry, so the rejection is recorded against
			// idUsuario rather than a generic pending approver.
			resp = responsaveis.stream().filter(r -> r.getIdResponsavel().equals(idUsuario)).findFirst()
					.orElseThrow(() -> new BusinessException("Responsável não encontrado na lista."));
		
		}else {
			
			List<CorrespondenciaResponsavel> responsaveis = this.correspondenciaDAO.findResponsaveis(idCorrespondencia, idEmpresa);
			// In the other flows resp switches to the caller's entry when it is found. If
			// idUsuario is not in the list, resp keeps the pending approver read above.
			for(CorrespondenciaResponsavel responsavel : responsaveis) {
				if(responsavel.getIdResponsavel().equals(idUsuario)) {
					resp = responsavel;
					break;
				}
				
			}
			
		}
				
		resp.setReprovacao(motivo);
		resp.setSeqAnexo(seqAnexo);
		
		// The rejecting approver's entry, with its reason and attachment sequence, is written
		// before the other responsáveis of the same correspondência are marked.
		this.correspondenciaDAO.reprovar(resp,idUsuario);
		this.correspondenciaDAO.reprovarResponsaveis(resp.getId().getIdCorrespondencia(), resp.getId().getIdEmpresa(),idUsuario);
		
		// A rejection sends approval back to AGUARDANDO_MINUTA and marks the minuta as reprovada.
		// The current correspondência status is passed through unchanged.
		this.updateStatusAprovacao(resp.getId().getIdEmpresa(), resp.getId().getIdCorrespondencia(), corresp.getStatus(), TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA, null);
		this.updateStatusMinuta(resp.getId().getIdCorrespondencia(), resp.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_REPROVADA.getCode(), null);
		
		// Monta assunto do email.
		StringBuilder assuntoEml = new StringBuilder();
		// Subject format is "<id> - <assunto>". For example, id 42 and assunto "Pedido" give "42 -
		// Pedido".
		assuntoEml.append(corresp.getId().getIdCorrespondencia()).append(" - ");
		assuntoEml.append(corresp.getAssunto());
		
		// Monta variaveis do email.
		Map<String, Object> params = new HashMap<>();
		
		params.put("reprovador", resp);
		params.put("responsavelResposta", corresp.getResponsavel());
		
		// Read again after the updates above, inside the same transaction, so the e-mail shows the
		// approver pending after this rejection.
		CorrespondenciaResponsavel proximoAprovador = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
		
		if(proximoAprovador != null)
			params.put("proximoAprovador", proximoAprovador);
		
		if(resp != null) 
			params.put("ultimoAprovador", resp);
		
		if(resp.getReprovacao() != null && !resp.getReprovacao().isEmpty())
			params.put("descricaoAprovaReprova", resp.getReprovacao());
		
		List<Integer> usuariosEnvio = new ArrayList<>();
		// A named responding user takes precedence over the responding area. The area manager is
		// added in either case, so the same id can appear twice.
		if(corresp.getIdUsuarioResposta() != null) {
			usuariosEnvio.add(corresp.getIdUsuarioResposta());
		} else if(corresp.getIdAreaResposta() != null) {
			List<UsuarioArea> usuariosArea = this.segurancaService.findUsuariosByArea(corresp.getIdAreaResposta());
			for(UsuarioArea usrArea : usuariosArea) {
				usuariosEnvio.add(usrArea.getId().getIdUsuario());
			}
		}
		if(corresp.getIdResponsavelArea() != null) {
			usuariosEnvio.add(corresp.getIdResponsavelArea());
		}
		
		String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
		
		// Mail goes out only when the company's workflow setting contains the action name and the
		// class matches: COE for enviadas, COR for recebidas. contains() is a substring match on
		// the stored value.
		boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("REPROVAR_CORRESPONDENCIA") && corresp.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("REPROVAR_CORRESPONDENCIA") && corresp.getTipoCorrespondencia().getClasse().equals("COR");
		
		Boolean useCacheMail = true;
		
		if(workflowRecebidas || workflowEnviadas) {
			// Whenever mail is sent from here, the mail cache is turned off.
			useCacheMail = false;
			this.generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml.toString(), params, useCacheMail, "REPROVAR_CORRESPONDENCIA");
		}
		
		// History and audit entries are written whether or not any e-mail was sent.
		this.criarHistorico(resp.getId().getIdEmpresa(), resp.getId().getIdCorrespondencia(), "Correspondência reprovada", null, idUsuario);
		
		this.segurancaService.registraAuditoria(resp.getId().getIdEmpresa(), 
				"Reprovar Correspondência - " + resp.getId().getIdCorrespondencia(), idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REPROVAR.getCode(), ipExterno);
		
		return true;
	}

	@Transactional
	@Override
	public Boolean reabrirAprovacao(CorrespondenciaResponsavel responsavel, Integer status, String ipExterno) throws BusinessException {
		
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		if(status == null)
			throw new BusinessException("Status não informado.");

		// Reopens a single approval, identified by correspondência, empresa and sequência from the
		// responsável's key.
		this.correspondenciaDAO.reabrirAprovacao(responsavel.getId().getIdCorrespondencia(), 
				responsavel.getId().getIdEmpresa(), responsavel.getId().getSequencia());
		
		return true;
	}

	@Transactional
	@Override
	public void deleteAnexo(CorrespondenciaAnexo anexo) throws BusinessException {
		if(anexo == null)
			throw new BusinessException("Anexo para exclusão não foi encontrada.");
		
		try {
			
			this.correspondenciaAnexoDAO.delete(anexo);
			
		}catch(DataAccessException daoExc) {
			// Data-access failures reach callers as BusinessException carrying only the original
			// message.
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Transactional
	@Override
	public Boolean cancelarAprovacaoCorrespondencia(CorrespondenciaResponsavel responsavel) throws BusinessException {
		
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		
		this.correspondenciaDAO.cancelarAprovacao(responsavel);
		
		return true;
	}

	@Override
	public CorrespondenciaAnexo getAnexoByResponsavel(Integer idCorrespondencia, Integer idEmpresa, Integer idResponsavel,
			String tipo) {
	
		if(idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idResponsavel == null)
			throw new BusinessException("Identificador do responsável não informado.");
		if(tipo == null)
			throw new BusinessException("Tipo da correspondência não informado.");
		
		return this.correspondenciaAnexoDAO.getAnexoByResponsavel(idCorrespondencia, idEmpresa, idResponsavel, tipo);
	}

	@Override
	public List<CorrespondenciaPleitoVO> findHistoricoCorrespondencia(Integer idPleito, Integer idEmpresa) {
		
		if(idPleito == null)
			throw new BusinessException("Identificador do pleito não informado.");
		
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		return this.correspondenciaDAO.findHistoricoCorrespondencias(idPleito, idEmpresa);
	}

	@Transactional
	@Override
	public Boolean executeReabertura(Correspondencia correspondencia, Integer idUsuario, String ipExterno) {
		
		if(correspondencia == null)
			throw new BusinessException("Correspondência não informada.");
		
		// Atualiza para reabertura.
		correspondencia.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
		
		// Recalcula prazo.
		Integer newPrazo = this.calculateDaysPrazo(correspondencia, LocalDate.now(), correspondencia.getDatFinalProtocolo());

		this.correspondenciaDAO.saveReabertura(correspondencia, idUsuario, newPrazo);
		// Attachment marks made after closing are cleared so the reopened correspondência starts
		// without them.
		this.correspondenciaAnexoDAO.zerarMarcaPosEncerramento(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
		
		// Histórico
		this.criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), "Correspondência reaberta", null, idUsuario);
		
		this.segurancaService.registraAuditoria(correspondencia.getId().getIdEmpresa(), 
				"Reabrir Correspondência - " + correspondencia.getId().getIdCorrespondencia(), idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REABRIR.getCode(), ipExterno);
		
		// A Kartado failure is only logged. The reopening, history and audit done above are not
		// aborted by this method.
		try {
			this.kartadoService.marcarPendenteReabertura(correspondencia.getId().getIdEmpresa(),
					TipoOrigemKartado.CORRESPONDENCIA, correspondencia.getId().getIdCorrespondencia());
		} catch (Exception exc) {
			this.logger.error("Falha ao marcar apontamentos Kartado pendentes de reabertura (correspondência={})",
					correspondencia.getId().getIdCorrespondencia(), exc);
		}
		
		return true;
	}

	
	
	@Override
	public CorrespondenciaDestinatario getDestinatarioById(Integer idEmpresa, Integer idCorrespondencia, Integer seqDestinatario) {
		
		if(idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if(idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
		if(seqDestinatario == null)
			throw new BusinessException("Sequência do destinatário não informada.");
		
		return this.correspondenciaDAO.getDestinatarioById(idEmpresa, idCorrespondencia, seqDestinatario);
	}

	@Override
	public List<CorrespondenciaDestinatario> findDestinatarios(Integer idEmpresa, Integer idCorrespondencia) {

		if(idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if(idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");

		return this.correspondenciaDAO.findDestinatarios(idEmpresa, idCorrespondencia);
	}

	@Override
	public List<CorrespondenciaDestinatario> findDestinatariosByTipo(Integer idEmpresa, Integer idCorrespondencia, Integer tipo) {
	
		if(idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if(idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
		
		return this.correspondenciaDAO.findDestinatariosByTipo(idEmpresa, idCorrespondencia, tipo);
	}

	@Transactional
	@Override
	public CorrespondenciaDestinatario saveDestinatario(CorrespondenciaDestinatario destinatario, Integer idUsuario) {
		
		this.logger.debug("Salvando destinatário");
		
		if(destinatario == null)
			throw new BusinessException("Destinatário não informado.");
		if(destinatario.getTipo() == null)
			throw new BusinessException("Tipo de destinatário não informado.");
		
		return this.correspondenciaDAO.saveDestinatario(destinatario, idUsuario);
	}

	@Transactional
	@Override
	public List<CorrespondenciaDestinatario> saveDestinatarios(List<CorrespondenciaDestinatario> destinatarios, Integer idUsuario) {

		this.logger.debug("Salvando destinatários");
		
		if(destinatarios != null && !destinatarios.isEmpty()) {
		
			// The starting sequence comes from the first item's key. All items are taken to belong
			// to that same correspondência and empresa.
			CorrespondenciaDestinatario destIte = destinatarios.get(0);
			Integer seqDest = this.correspondenciaDAO.getNextSeqDestinatario(destIte.getId().getIdCorrespondencia(), destIte.getId().getIdEmpresa());
			
			for(CorrespondenciaDestinatario dest : destinatarios) {
			
				if(dest.getTipo() == null)
					throw new BusinessException("Tipo do destinatário não informado.");
				
				// Creation time and inserting user are stamped only on items that don't have a
				// timestamp yet. Existing rows keep their original values.
				if(dest.getDatHorCadastro() == null) {
					dest.setDatHorCadastro(LocalDateTime.now());
					dest.setIdUsuarioIns(idUsuario);
				}
				
				// Only items without a sequence take new numbers, by pre-increment. If the DAO
				// returns 5, the new items get 6, 7 and so on.
				if(dest.getId().getSequencia() == null)
					dest.getId().setSequencia(++seqDest);
			}
			
			return this.correspondenciaDAO.saveDestinatarios(destinatarios);
		}		
		// A null or empty list is rejected rather than treated as nothing to save.
		throw new BusinessException("Destinatários não foram informados.");
	}

	
	
	@Transactional
	@Override
	public void removeDestinatario(Integer idEmpresa, Integer idCorrespondencia, Integer seqDestinatario) {
		
		// Reuses getDestinatarioById so the same null checks on the key apply.
		CorrespondenciaDestinatario destinatario = getDestinatarioById(idEmpresa, idCorrespondencia, seqDestinatario);
		if(destinatario == null)
			throw new BusinessException("Aprovador não encontrado.");
		
		this.correspondenciaDAO.deleteDestinatario(destinatario);		
	}

	
	
	@Override
	public List<CorrespondenciaHistorico> findHistoricos(Integer idCorrespondencia, Integer idEmpresa) {
		
		return this.correspondenciaHistoricoDAO.findHistoricos(idCorrespondencia, idEmpresa);
	}

	@Override
	public Map<String, LocalDateTime> findDatasInsercaoMinuta(List<CorrespondenciaPK> chavesCorrespondencia) {
		return this.correspondenciaHistoricoDAO.findDatasInsercaoMinuta(chavesCorrespondencia);
	}

	@Override
	public Set<String> findChavesComMinutaAtiva(List<CorrespondenciaPK> chavesCorrespondencia) {
		return this.correspondenciaAnexoDAO.findChavesComMinutaAtiva(chavesCorrespondencia);
	}

	
	@Transactional
	@Override
	public Boolean criarHistorico(Integer idEmpresa, Integer idCorrespondencia, String descricao,
			String descricaoComplementar, Integer idUsuario) {
		
		if(idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
		
		logger.debug("Criando histórico da correspondência, ID={}, Emp={}", idCorrespondencia, idEmpresa);
		
		CorrespondenciaHistorico hist = new CorrespondenciaHistorico();	
		
		hist.getId().setIdCorrespondencia(idCorrespondencia);
		hist.getId().setIdEmpresa(idEmpresa);
		hist.setIdUsuario(idUsuario);
		
		Usuario usr = this.segurancaService.getUsuarioById(idUsuario);
		hist.setUsuario(usr);
		
		// descricao takes precedence. descricaoComplementar is used only when descricao is null or
		// empty.
		if(descricao == null || descricao.isEmpty()) {
			
			if(descricaoComplementar == null || descricaoComplementar.isEmpty())
				return false;
			
			hist.setDescricaoComplementar(descricaoComplementar);
					
		} else {
		
			// Descriptions are cut to their first 150 characters. A 200-character text keeps
			// characters 0 to 149.
			if(descricao.length() > 150) {			
				hist.setDescricaoHistorico(descricao.substring(0, 150));
			}else {
				hist.setDescricaoHistorico(descricao);
			}
		
		}
		
		// true means the DAO returned a saved entity.
		return this.correspondenciaHistoricoDAO.saveHistorico(hist) != null;
	}

	
	
	@Transactional
	@Override
	public Boolean executePostagem(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario) throws BusinessException {
				
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		
		// Posting is allowed only while the correspondência is in ANDAMENTO.
		if(!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
		}
		
		// envioProtocolo equal to 1 marks it as already posted. A null value counts as not posted.
		if(corresp.getEnvioProtocolo() != null && corresp.getEnvioProtocolo() == 1) {
			throw new BusinessException("Correspondência já se encontra postada.");
		}

		// Follow-up work runs only when the DAO reports at least one updated row. Otherwise the
		// method still returns true.
		if(this.correspondenciaDAO.postarCorrespondencia(idCorrespondencia, idEmpresa) > 0) {
			
			Usuario usuarioPostagem = this.segurancaService.getUsuarioById(idUsuario);
			
			// Correspondência.
			Correspondencia correspondencia = getCorrespondenciaById(idCorrespondencia, idEmpresa);
			if(correspondencia != null) {
				
				this.criarHistorico(idEmpresa, idCorrespondencia, String.format("Postagem feita por '%s' ", usuarioPostagem.getNome()), null, idUsuario);
				
				// Envio por email.
				List<Integer> usuariosEnvio = this.getIdsDefaultDestinatarios(correspondencia, correspondencia.getIdAreaResposta(), 
						correspondencia.getIdUsuarioResposta(), correspondencia.getIdResponsavelArea());
								
				String assuntoEml = this.createAssuntoEmail(correspondencia, true, false);
				
				String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
				String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
				
				boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("ACAO_POSTAGEM") && correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
				// Mail is sent only when the workflow setting for the matching class (COE
				// enviadas, COR recebidas) contains ACAO_POSTAGEM.
				boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("ACAO_POSTAGEM") && correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
		
				Boolean useCacheMail = true;
				
				if(workflowRecebidas || workflowEnviadas) {					
					useCacheMail = false;
					this.generateMail(correspondencia, usuariosEnvio, idUsuario,  
							assuntoEml, null, useCacheMail, "ACAO_POSTAGEM");
				}
			}
		}
		return true;
	}

	
	@Override
	@Transactional
	public Boolean updateStatusAprovacao(Integer idEmpresa, 
			Integer idCorrespondencia, 
			Integer statusCorresp, 
			TipoAprovacaoCorrespondencia tipoAprovacao, 
			Integer idResponsavel) {
		
		logger.debug("Atualizando status da Aprovação, ID={}, Emp={}", idCorrespondencia, idEmpresa);
		// With no status supplied, the status is read from the stored correspondence so that the
		// open-state check below still applies.
		if(statusCorresp == null) {
			Correspondencia corresp = correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
			statusCorresp = corresp.getStatus();
		}
		
		exigirCorrespondenciaEmAberto(statusCorresp);
		
		// True only when the DAO reports at least one updated row.
		return (correspondenciaDAO.updateStatusAprovacao(idEmpresa, idCorrespondencia, tipoAprovacao, idResponsavel) > 0);
	}

	
	/**
	 * Throws when the status is NAO_PROTOCOLADO or ENCERRADO. The status must be non-null, since
	 * equals is called on it.
	 */
	private void exigirCorrespondenciaEmAberto(Integer statusCorresp) {
		if(statusCorresp.equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode()) 
				|| statusCorresp.equals(TipoStatusCorrespondencia.ENCERRADO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em aberto para permitir esta ação.");
		}
	}

	@Override
	public Integer getStatusAprovacao(Integer idEmpresa, Integer idCorrespondencia) {
		return correspondenciaDAO.getStatusAprovacao(idEmpresa, idCorrespondencia);
	}

	@Override
	@Transactional
	public Boolean saveResponsavelResposta(Integer idEmpresa, Integer idCorrespondencia, Integer idAreaResposta,
			Integer idUsuarioResposta, Integer idUsuario) {
		
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		
		if(!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
		}
		
		// Both values null means removing the response responsible. That is refused once any
		// closing, protocol or minute data or any approval responsible exists.
		if(idAreaResposta == null && idUsuarioResposta == null) {
			List<CorrespondenciaResponsavel> responsaveis = correspondenciaDAO.findResponsaveis(idCorrespondencia, idEmpresa);
			if(responsaveis == null) 
				responsaveis = new ArrayList<CorrespondenciaResponsavel>();
			
			//se já houver aprovação...não poderá ser removido o responsável pela resposta.
			if(corresp.getDatHorEncerramento() != null 
					|| corresp.getDatHorEnvioProtocolo() != null 
					|| corresp.getNroMinuta() != null 
					|| corresp.getNroProtocolo() != null
					|| responsaveis.size() > 0 ) {
				throw new BusinessException("Responsável da resposta não pode ser removido, quando há aprovação informada.");
			}
		}
		
		Integer idRespAnterior = corresp.getIdUsuarioResposta();
		Integer idAreaAnterior = corresp.getIdAreaResposta();
		
		// Work is done only when a non-null new area or user differs from the stored one. Clearing
		// both never enters here, so the method returns false.
		if( (idAreaResposta != null && (idAreaAnterior == null || !idAreaAnterior.equals(idAreaResposta))) || 
			(idUsuarioResposta != null && (idRespAnterior == null || !idRespAnterior.equals(idUsuarioResposta)))) {
			
			// The permission name depends on the correspondence class, which may be null when the
			// type is missing.
			String permissaoResponsavel = PermissaoCorrespondencia.resolve("ALTERAR_RESPONSAVEL_RESPOSTA", getClasseCorrespondencia(corresp));
			if(!segurancaService.hasPermissaoByUsuario(idUsuario, permissaoResponsavel)) {
				throw new BusinessException("Você não tem permissão para modificar o responsável da resposta.");
			}
			
			correspondenciaDAO.saveResponsavelResposta(idEmpresa, idCorrespondencia, idAreaResposta, idUsuarioResposta);
			
			// Attachments of type RSP follow the new response area and user.
			List<CorrespondenciaAnexo> anexosResposta = findAnexosByTipo(idCorrespondencia, idEmpresa, TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
			if(anexosResposta != null && !anexosResposta.isEmpty()) {
				for(CorrespondenciaAnexo anx : anexosResposta) {
					correspondenciaAnexoDAO.updateCorrespondenciaAnexo(anx.getId().getIdEmpresa(), anx.getId().getIdCorrespondencia(), anx.getId().getSequencia(), idAreaResposta, idUsuarioResposta);
				}
			}
			
			corresp.setIdAreaResposta(idAreaResposta);
			corresp.setIdUsuarioResposta(idUsuarioResposta);
			
			StringBuilder respostaTxt = new StringBuilder();
			if(idUsuarioResposta != null) {
				Usuario responsavelResposta = segurancaService.getUsuarioById(idUsuarioResposta);
				respostaTxt.append(responsavelResposta.getNome());
				corresp.setResponsavel(responsavelResposta);
			}else {
				// Reached only with a null user, so the condition above guarantees a non-null area
				// here.
				EmpresaArea area = cadastroService.getAreaById(idAreaResposta);
				respostaTxt.append(area.getSigla());
			}
			
			criarHistorico(idEmpresa, idCorrespondencia, String.format("Responsável resposta alterado: '%s' ", respostaTxt.toString()), null, idUsuario);
			
			StringBuilder	eventoTxt	=	new	StringBuilder();
			eventoTxt.append(corresp.getId().getIdCorrespondencia()).append(" - ");
			if(corresp.getEntidade() != null) {
				eventoTxt.append(corresp.getEntidade().getNome()).append(" - ");
			}
			eventoTxt.append(" novo responsável resposta ").append(" - ");
			eventoTxt.append(respostaTxt);
			if(corresp.getNroDocumento() != null) {
				eventoTxt.append(" - ").append(corresp.getNroDocumento());
			}
			if(corresp.getNroProtocolo() != null) {
				eventoTxt.append(" - ").append(corresp.getNroProtocolo());
			}
		
			// New recipients come first, then previous ones not already listed, so an old
			// responsible is told of the change. With no one found, the creator is notified.
			List<Integer> usuariosEnvio = new ArrayList<>();
			usuariosEnvio.addAll(getIdsDefaultDestinatarios(corresp, idAreaResposta, idUsuarioResposta, corresp.getIdResponsavelArea()));
			if(idRespAnterior != null || idAreaAnterior != null) {
				for(Integer idAnterior : getIdsDefaultDestinatarios(corresp, idAreaAnterior, idRespAnterior, corresp.getIdResponsavelArea())) {
					if(!usuariosEnvio.contains(idAnterior)) {
						usuariosEnvio.add(idAnterior);
					}
				}
			}
			if(usuariosEnvio.isEmpty()) {
				usuariosEnvio.add(corresp.getIdUsuarioIns());
			}

			String assuntoEml = createAssuntoEmail(corresp, true, false);
			//verificar se deve enviar e-mail de acordo com o workflow de envio
			String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
			String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
			
			// Sent correspondence (COE) follows the sent workflow, and received correspondence
			// (COR) follows the received one. A change is mailed only when that workflow lists
			// MODIFICAR_RESPONSAVEL_RESPOSTA.
			boolean workflowEnviadas = 	(workflowAndamentoEnviadas != null 
					&& workflowAndamentoEnviadas.contains("MODIFICAR_RESPONSAVEL_RESPOSTA")
					&& corresp.getTipoCorrespondencia().getClasse().equals("COE"));
			
			boolean workflowRecebidas = (workflowAndamentoRecebidas != null 
					&& workflowAndamentoRecebidas.contains("MODIFICAR_RESPONSAVEL_RESPOSTA")
					&& corresp.getTipoCorrespondencia().getClasse().equals("COR"));
			
			boolean useCacheMail = false;
			if(workflowRecebidas || workflowEnviadas) {
				// With no previous area or user, the mail is an addition, otherwise a
				// modification.
				if(idRespAnterior == null && idAreaAnterior == null) {
					generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml, null, useCacheMail, "ADICIONAR_RESPONSAVEL_RESPOSTA");
				}else {
					generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml, null, useCacheMail, "MODIFICAR_RESPONSAVEL_RESPOSTA");
				}
			}
			
			return true;
		}
		return false;
	}

	
	/**
	 * Returns null when the correspondence or its type is missing.
	 */
	private String getClasseCorrespondencia(Correspondencia corresp) {
		if(corresp != null && corresp.getTipoCorrespondencia() != null) {
			return corresp.getTipoCorrespondencia().getClasse();
		}
		return null;
	}

	@Override
	@Transactional
	public Boolean saveTipoProtocolo(Integer idEmpresa, Integer idCorrespondencia, Integer tipoProtocolo, Integer idUsuario) {

		// Missing identifiers or type return false without touching the correspondence.
		if(idEmpresa == null) return false;
		if(idCorrespondencia == null) return false;
		if(tipoProtocolo == null) return false;
		
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if(!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
		}
		
		// An unchanged type returns false and writes no history.
		if(corresp.getTipoProtocolo().equals(tipoProtocolo)) { return false;}
		
		// Codes 1, 2 and 3 map to labels. Any other code leaves an empty label in the history
		// text, for example changing from 3 to 5 records "de 'Brasília' para ''".
		String tipoTxt ="";
		if(corresp.getTipoProtocolo() == 1) {
			tipoTxt = "Local";
		}else if(corresp.getTipoProtocolo() == 2) {
			tipoTxt = "Correio";
		}else if(corresp.getTipoProtocolo() == 3) {
			tipoTxt = "Brasília";
		}
		
		String tipoNovoTxt ="";
		if(tipoProtocolo == 1) {
			tipoNovoTxt = "Local";
		}else if(tipoProtocolo == 2) {
			tipoNovoTxt = "Correio";
		}else if(tipoProtocolo == 3) {
			tipoNovoTxt = "Brasília";
		}
		
		correspondenciaDAO.saveTipoProtocolo(idEmpresa, idCorrespondencia, tipoProtocolo);
		criarHistorico(idEmpresa, idCorrespondencia, String.format("Tipo de protocolo alterado de '%s' para '%s'", tipoTxt, tipoNovoTxt), null, idUsuario);
		
		return true;
	}

	
	/**
	 * Returns true on every path, including when no e-mail is produced, so callers cannot use the
	 * result to tell whether anything was queued; only exceptions signal failure. tipoEvento and
	 * assunto must be non-null, since both are dereferenced without checks.
	 */
	@Override
	@Transactional
	public Boolean generateMail(Correspondencia correspondencia, List<Integer> usuariosEnvio, Integer idUsuario, String assunto, Map<String, Object> params, Boolean useCache, String tipoEvento) {
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
		// newCorresp (never updated yet) is distinct from isNova(). The first decides the
		// ANDAMENTO shortcuts, the second decides the "NOVA" key check.
		boolean newCorresp = correspondencia.getDatHorAlteracao() == null;
		TipoStatusCorrespondencia statusAtual = TipoStatusCorrespondencia.fromCode(correspondencia.getStatus());
		String statusSigla = statusAtual.getSigla().toLowerCase();
		// A null useCache counts as "no cache" here but as "use cache" at the later lookups. Only
		// approve or reject events without cache switch the sigla, and with it both the key suffix
		// and the template, to "aprovacao".
		if((useCache == null || !useCache) && 
					// Não pode ser chamado pela edição da correspondência
					(tipoEvento.toUpperCase().contains("APROVAR_") || 
					 tipoEvento.toUpperCase().contains("APROVADOR") ||
					 tipoEvento.toUpperCase().contains("REPROVAR_") ||
					 tipoEvento.toUpperCase().contains("REPROVADOR"))) {
			// Chamada de Aprovar ou Reprovar
			statusSigla = "aprovacao";
		}
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		// Chave de acesso a ser montada, para verificar duplicidade
		StringBuilder chave = new StringBuilder();
		// The key starts as "idEmpresa:idCorresp:" and the upper-cased status sigla is appended
		// later. For example, company 7, correspondence 42 and sigla "nova" give "7:42:NOVA". That
		// is the exact key probed below for new correspondences.
		chave.append(empresa.getId()).append(":");
		chave.append(idCorresp).append(":");

		Optional<Email> emailDb = Optional.empty();
		if(correspondencia.isNova()) {
			// Para correspondências novas devemos verificar se já não foi enviado o email na criação
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString() + "NOVA", null);
			if(emailDb.isEmpty()) {
				// Não foi encontrado registro de e-mail marcada como "nova" no banco,
				// somando isso com o fato de que a correspondência está aguardando aprovação,
				// podemos tranquilamente afirmar que a mesma é nova
				statusSigla = "nova";
			}
		}
		// Chave de acesso complementa com o SIGLA da correspondência
		chave.append(statusSigla.toUpperCase());
		
		logger.debug("Generate Mail emp={}, tipoEvento={}, assunto={}, useCache={}, idUsuario={}, statusAtual={}", 
				idEmpresa, tipoEvento, assunto, useCache, idUsuario, statusAtual);
		String webAppCtx = (String)coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		
		if(webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}
		// This changes the caller's entity, not a copy.
		if(correspondencia.getTipoProtocolo() == null) {
			correspondencia.setTipoProtocolo(1);
		}
		
		Map<String, Object> tplData = new HashMap<>();
		tplData.put("evento", assunto);
		tplData.put("empresa", empresa);
		tplData.put("correspondencia", correspondencia);
		
		List<CorrespondenciaRevisao> revisoes = findRevisoes(empresa.getId(), idCorresp);
		if(revisoes != null && !revisoes.isEmpty()) {
			tplData.put("revisoes", revisoes);
		}

		if(idUsuario != null) {
			tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
		}
		tplData.put("sysDate", new Date(System.currentTimeMillis()));
		
		if(correspondencia.getIdAreaResposta()  != null) {
			EmpresaArea area = cadastroService.getAreaById(correspondencia.getIdAreaResposta());
			tplData.put("areaResposta", area);
			if(area.getIdResponsavel() != null) {
				Usuario respArea = segurancaService.getUsuarioById(area.getIdResponsavel());
				tplData.put("gestorAreaResposta", respArea);
			}
		}

		// The edit page path is encoded whole into fwId and then prefixed with the web context.
		// For company 7 and correspondence 42, the encoded text is
		// "/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=7&idCorrespondencia=42".
		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/correspondencias/correspondenciaEdit.faces");
		outLink.append("?idEmpresa=").append(idEmpresa);
		outLink.append("&idCorrespondencia=").append(idCorresp);
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		
		outLink = new StringBuilder(); 
		outLink.append(webAppCtx);
		outLink.append("/forwardUrl?fwId=").append(encodedURL);
		
		tplData.put("externalLink", outLink.toString());
		// Caller params are merged after the built-in entries, so a key like "correspondencia" or
		// "externalLink" replaces them. "dataPrazoInterno" is added afterwards and wins over a
		// param with that name.
		if(params != null && params.size() > 0) {
			for(String key : params.keySet()) {
				tplData.put(key, params.get(key));
			}
		}
		
		// Returns before any template or e-mail lookup, so nothing is queued for this case.
		if(!newCorresp && statusAtual.equals(TipoStatusCorrespondencia.ANDAMENTO) &&
				correspondencia.getIdAreaResposta() == null && correspondencia.getIdUsuarioResposta() == null) {
			// Registro que estava em ANDAMENTO, e atualmente não possui uma ÁREA ou
			// USUÁRIO responsável pela resposta da correspondência. Ignorar qualquer
			// notificação, essa correspondência já estava em ANDAMENTO antes da remoção
			// do usuário/área responsável pela resposta.
			logger.debug("ID={}, StatusAtual={}, Andamento && ID sem usuário resposta prévio, ignorando.", idCorresp, statusAtual);
			return true;
		}
		
		// Mescla método de envio com template 
		// Primeiro procura em TPL
		String repoPath = coreService.getRepoPath(correspondencia.getId().getIdEmpresa());
		String tplName;
		if(tipoEvento.equals("ALTERAR_MINUTA")) {
			tplName = "correspondencia-altera-minuta.tpl";
		} else {
			tplName = "correspondencia-" + statusSigla + ".tpl";
		}
		File tplFile = Paths.get(repoPath, "tpl", "corresp", tplName).toFile();
		// A missing status-specific template, including the ALTERAR_MINUTA one, falls back to the
		// generic one, whose existence is not checked. The name returned is relative to the
		// "corresp" folder.
		if(!tplFile.exists()) {
			tplName = "correspondencias.tpl";
		}
		tplName = "corresp/" + tplName;
		
		// Calcula a data do prazo interno
		LocalDate dataPrazoInterno = calcularDataPrazoInterno(idEmpresa, correspondencia.getDatRecebimento(),
				correspondencia.getPrazoInterno(), correspondencia.getTipoPrazo());

		if(dataPrazoInterno != null) {
			tplData.put("dataPrazoInterno", dataPrazoInterno);
		}
		
		if(correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode()) && useCache != null && !useCache) {
			// Atualização em andamento e CACHE ignorado, envio imediato, incluir data/hora na chave de acesso
			LocalDateTime now = LocalDateTime.now();
			// Adding the date, hour and milliseconds makes the key unique per call, so no earlier
			// CACHE or PENDENTE record can match it and a new e-mail is built. Month and day are
			// not zero-padded, so month 1 day 12 and month 11 day 2 both give "112"; the
			// milliseconds suffix keeps the keys distinct anyway.
			chave.append(":").append(now.getYear()).append(now.getMonthValue()).append(now.getDayOfMonth()).append("-").append(now.getHour());
			chave.append(":");
			chave.append(System.currentTimeMillis());
		}
		
		// Verifica quais emails deverão ser enviados
		if(useCache == null || useCache) {
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE));
		}
		// Verifica se a correspondência é COR ou COE
		boolean classeEnviada = (correspondencia.getTipoCorrespondencia().getClasse().equals("COE"));
		
		if(emailDb.isEmpty()) {
			// Se não houver e-mail em fila ou CACHE, verificar se notificações a ser enviadas
			// de acordo com o workFlow de notificações da empresa em questão
			String workflow = null;
			if(!classeEnviada) {
				// Verifica para COR
				workflow = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_EMAIL_COR);
			} else {
				// verifica para COE
				workflow = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_EMAIL_COE);
			}
			if(workflow != null) {
				// Foi encontrado workflow, verificar se existe notificação conforme a SIGLA que esta sendo processada
				if(!workflow.contains("NOVA") && statusSigla.equalsIgnoreCase("nova")) {
					logger.debug("Chave={}, StatusSigla={}, Workflow.NOVA == false, e-mail não gerado.", chave.toString(), statusSigla);
					if(correspondencia.isNova()) {
						// Se correspondência é nova realmente devemos finalizar aqui, nem sequer gerar a versão de cache
						return true;
					}
				} else if(!workflow.contains("EDICAO") && statusAtual.equals(TipoStatusCorrespondencia.ANDAMENTO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.ANDA == false, e-mail não gerado.", chave.toString(), statusAtual);
					return true;
				} else if(!workflow.contains("ENCE") && statusAtual.equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.ENCE == false, e-mail não gerado.", chave.toString(), statusAtual);
					return true;
				} else if(!workflow.contains("PROT") && statusAtual.equals(TipoStatusCorrespondencia.PROTOCOLADO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.PROT == false, e-mail não gerado.", chave.toString(), statusAtual);
					return true;
				} else if(!workflow.contains("ENCE") && statusAtual.equals(TipoStatusCorrespondencia.ENCERRADO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.ENCE == false, e-mail não gerado.", chave.toString(), statusAtual);
					return true;
				} else if(!workflow.contains("NPROTO") && statusAtual.equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.NPROTO == false, e-mail não gerado.", chave, statusAtual);
					return true;
				}
			}
			// Se chegou até aqui não problemas quanto ao uso do Workflow, verificar se já existe no banco com status enviado
			// Não devemos criar um novo e-mail se já há um registro no banco!
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.ENVIADO));
			// An e-mail already SENT with the same key must not be created again.
			if(emailDb.isPresent()) {
				logger.debug("Chave={}, StatusAtual={}, e-mail já existe, não foi gerado.", chave.toString(), statusAtual);
				return true;				
			}
		}
		
		// This block runs only for an existing correspondence staying in ANDAMENTO with nothing
		// found so far. An already sent e-mail stops generation; otherwise a PENDENTE record, if
		// any, is reused and refreshed below.
		if(!newCorresp &&							// Correspondência já existe em BANCO
				emailDb.isEmpty() &&				// Não foi encontrado em BANCO -> Pendente ou CACHE
				correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {	// A correspondência ficará EM ANDAMENTO, caso seja aprovada/reprovada

			// Correspondência passou para ANDAMENTO sem ter aprovação (aguardando aprovação -> nem sequer enviado para banco de dados)
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.ENVIADO));
			if(emailDb.isPresent()) {
				logger.debug("Chave={}, StatusAtual={}, e-mail já existe, não foi gerado.", chave.toString(), statusAtual);
				return true;
			}
			
			// Não tem e-mailDb válido definido ainda e vai cair na regra abaixo e atualizar
			// o conteúdo do e-mail que está em BANCO com o status de PENDENTE e enviar
			// imediatamente se configurado como tal.
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.PENDENTE));
			logger.debug("Chave={}, StatusAtual={}, e-mail gerado (pendente), retornando para uso.", chave.toString(), statusAtual);
		}
		
		// Se o e-mail foi lido do banco, obtemos da variável opcional. Caso contrário é criado agora.
		Email email = emailDb.orElseGet(() -> {
				// e-mail não existe IR [PENDENTE] -> [ENVIADO], ou está novo [CACHE]						
			Email mailData = new Email();
			mailData.getId().setIdEmpresa(empresa.getId());
			mailData.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
			// Subjects are capped at 300 characters; a subject of exactly 300 is kept whole. Only
			// newly built e-mails get the subject set here.
			if(assunto.length() >= 300) {
				mailData.setAssunto(assunto.substring(0, 300));
			} else {
				mailData.setAssunto(assunto);
			}
			mailData.setChaveAcesso(chave.toString());
			// Every newly built e-mail starts as CACHE.
			mailData.setStatus(TipoStatusEmail.CACHE.getCode());
			return mailData;
		});

		// ------------------------------------------------------------------------------------------
		// Quando há áreas com visão do PRAZO FATAL e a origem não o libera, os e-mails são divididos:
		// quem enxerga o prazo fatal recebe uma variante COM o prazo fatal, os demais recebem uma
		// variante SEM ele (mas com os anexos normalmente). Caso contrário, uma mensagem só.
		// ------------------------------------------------------------------------------------------
		boolean dividirPorVisao = !findAreasVisaoPrazoFatal(idEmpresa).isEmpty()
				&& !isPrazoFatalLiberadoPelaOrigem(correspondencia);
		// For example, "7:42:NOVA:RESTRITO". The restricted variant is tracked under its own key,
		// so its cache, pending and sent states are independent of the main e-mail.
		String chaveRestrita = chave.toString() + CHAVE_EMAIL_PRAZO_RESTRITO;
		Optional<Email> emailRestritoDb = Optional.empty();
		boolean restritoJaEnviado = false;
		if(dividirPorVisao) {
			if(useCache == null || useCache) {
				emailRestritoDb = coreService.getEmailByChaveAcesso(idEmpresa, chaveRestrita, List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE));
			}
			if(emailRestritoDb.isEmpty()) {
				// Checked only when no cached or pending restricted variant was found. When it is
				// already sent, the users without visibility receive nothing new below.
				restritoJaEnviado = coreService.getEmailByChaveAcesso(idEmpresa, chaveRestrita, List.of(TipoStatusEmail.ENVIADO)).isPresent();
				if(!restritoJaEnviado && !newCorresp && correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
					emailRestritoDb = coreService.getEmailByChaveAcesso(idEmpresa, chaveRestrita, List.of(TipoStatusEmail.PENDENTE));
				}
			}
		}
		
		// Incluir lista de anexos que também serão enviados em anexo anexo deve ser adicionado
		// E-mail pode estar em CACHE, então os anexos devem ser inseridos sem verificação de
		// status, pois devem ser registrados logo na criação da correspondência, por exemplo.
		StringBuilder anexosTxt = new StringBuilder();
		List<CorrespondenciaAnexo> anexosItem = correspondenciaAnexoDAO.findAnexos(idCorresp, idEmpresa,
				null, null, null, null, null, null, null,
				null, null, false);
		for(CorrespondenciaAnexo anexoItem : anexosItem) {
			if(anexoItem.getAnexo() != null && anexoItem.getAnexo().getId() != null) {
				// CARTA RESPOSTA deve ser omitida no envio para a lista de anexos: PREVENÇÃO
				// contra envio vindo de revisões/edições de correspondências já ENVIADAS! NUNCA
				// DEVEMOS PERMITIR ENVIO DESSE ARQUIVO! POR ISSO ESTAS REGRAS ABAIXO
				String tipoAnexo = anexoItem.getTipoAnexo();
				// A deactivated reply letter is always skipped. For PROTOCOLADO or ENCERRADO
				// correspondences, only protocol letters, protocol sends and signed letters pass.
				// A null tipoAnexo throws here.
				if(tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode()) ||
						// Verifica restrição para envios de protocolados ou encerrados
						((correspondencia.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode()) 
								|| correspondencia.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode())) 
						 	&& 
						 (!tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode()) && 
						  !tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode()) &&
						  !tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())))) {
					continue;
				}
				// Verifica se o ID informado já está referenciado no EMAIL, se estiver
				// ignoramos a sua inclusão
				String idAnexoTxt = anexoItem.getIdAnexo().toString();
				if(email.getAnexos() != null && email.getAnexos().contains(idAnexoTxt)) {
					continue;
				}
				if(anexosTxt.length() > 0) {
					anexosTxt.append(";");
				}
				anexosTxt.append(idAnexoTxt);
			}
		}
		if(anexosTxt.length() > 0) {
			email.setAnexos(anexosTxt.toString());
		}
		
		// Keyed by user id, so each user appears once, in ascending id order. Fill order matters:
		// put() overwrites and the containsKey guards do not. Explicit recipients and reply-area
		// members or heads end up as TO even if first added as CC, while recipients already on a
		// stored e-mail replace anything added before them.
		TreeMap<Integer, EmailDestinatario> destinatarios = new TreeMap<>();
		if(usuariosEnvio != null) {
			// Monta lista de destinatários informados como na mensagem
			for(Integer idUsersEnvio : usuariosEnvio) {
				if(!destinatarios.containsKey(idUsersEnvio)) {
					destinatarios.put(idUsersEnvio, new EmailDestinatario(idEmpresa, idUsersEnvio, TipoDestinatario.EMAIL_TO));
				}
			}
		}
		
		// Destinatário principal, ou adicionais deve ser inserido no email
		List<CorrespondenciaDestinatario> destinaCorresp = findDestinatarios(idEmpresa, idCorresp);
		if(destinaCorresp != null) {
			for(CorrespondenciaDestinatario correspDest : destinaCorresp) {
				if(!destinatarios.containsKey(correspDest.getIdUsuario())) {
					destinatarios.put(correspDest.getIdUsuario(), new EmailDestinatario(idEmpresa, correspDest.getIdUsuario(), TipoDestinatario.EMAIL_CC));
				}
			}
		}
		if(email.getId().getIdEmail() != null) {
			List<EmailDestinatario> destinatariosMail = coreService.findDestinatariosByEmail(email.getId().getIdEmail(), email.getId().getIdEmpresa());
			for(EmailDestinatario emailDestino : destinatariosMail) {
				// E-Mails já com destinatários inseridos devem ser adicionados aos registros
				destinatarios.put(emailDestino.getId().getIdUsuarioDestino(), emailDestino);
			}
		}
		if(emailRestritoDb.isPresent()) {
			// Email restrito já em fila: garante que seus destinatários estejam na lista do assunto
			Email emailRestrito = emailRestritoDb.get();
			List<EmailDestinatario> destinatariosMail = coreService.findDestinatariosByEmail(emailRestrito.getId().getIdEmail(), emailRestrito.getId().getIdEmpresa());
			for(EmailDestinatario emailDestino : destinatariosMail) {
				if(!destinatarios.containsKey(emailDestino.getId().getIdUsuarioDestino())) {
					destinatarios.put(emailDestino.getId().getIdUsuarioDestino(), emailDestino);
				}
			}
		}
		
		if(correspondencia.getIdAreaResposta() != null && correspondencia.getIdUsuarioResposta() == null) {
			// Coloca usuários e responsável da área de resposta
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosAreaByEmailModulo(idEmpresa, correspondencia.getIdAreaResposta(), TipoModulo.CORRESPONDENCIAS);
			if(usuariosArea != null) {
				for(UsuarioArea usuResp : usuariosArea) {
					destinatarios.put(usuResp.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(), usuResp.getId().getIdUsuario(), TipoDestinatario.EMAIL_TO));
				}
			}
			// Coloca o(s) responsável(is) da área
			for(Integer idChefia : getIdsChefiaArea(correspondencia.getIdAreaResposta())) {
				destinatarios.put(idChefia, new EmailDestinatario(empresa.getId(), idChefia, TipoDestinatario.EMAIL_TO));
			}
		}
		
		if(correspondencia.getIdArea() != null) {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosAreaByEmailModulo(idEmpresa, correspondencia.getIdArea(), TipoModulo.CORRESPONDENCIAS);
			if(usuariosArea != null) {
				for(UsuarioArea usu : usuariosArea) {
					if(!destinatarios.containsKey(usu.getId().getIdUsuario())) {
						destinatarios.put(usu.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_TO));
					}
				}
			}
		}
		List<UsuarioEmailEmpresa> usuariosEmpresa = cadastroService.findUsuariosEmailByEmpresa(idEmpresa, "C");
		if(usuariosEmpresa != null) {
			for(UsuarioEmailEmpresa usrMail : usuariosEmpresa) {
				if(!destinatarios.containsKey(usrMail.getId().getIdUsuario())) {
					destinatarios.put(usrMail.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(), usrMail.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
				}
			}
		}

		// TreeMap rejects a null key, so this fallback requires getIdUsuarioIns() to be non-null.
		if(destinatarios.isEmpty()) {
			// Adicionar ao menos o "quem criou" para evitar e-mail sem destinatário
			destinatarios.put(correspondencia.getIdUsuarioIns(), 
				new EmailDestinatario(empresa.getId(), correspondencia.getIdUsuarioIns(), TipoDestinatario.EMAIL_TO));
		} else {
			// Possui destinatários definidos, deve considerar regra do WorkFlow quanto ao
			// ENVIO ao responsável da área
			Integer idRespArea = correspondencia.getIdResponsavelArea();
			if(idRespArea != null) {
				// Verifica workflow conforme a classe da correspondência
				boolean wrkFlowRecebidas = (boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_RESPONSAVEL_AREA_RECEBIDAS) 
						&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
				boolean wrkFlowEnviadas = (boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_RESPONSAVEL_AREA_ENVIADAS) 
						&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
				if(!wrkFlowRecebidas && !wrkFlowEnviadas) {
					// Está desativado o recebimento de mensagens ao responsável da área,
					// portanto removemos da lista de destinatários ele!!
					for(Integer idDest : destinatarios.keySet()) {
						if(idDest.equals(idRespArea)) {
							destinatarios.remove(idDest);
							break;
						}
					}
				}
			}
		}
		
		// Verifica se cada destinatário está ACTIVO,
		// remove aquele que não estiver ativo (devido ao tempo entre criação do e-mail
		// e o seu disparo, um usuário pode estar nessa lista em uma circunstância e ao
		// momento de remover ele está inativo!
		ArrayList<EmailDestinatario> destLst = new ArrayList<>();
		// A recipient is kept only if its id appears in this user list. The ascending id order of
		// the map is preserved.
		List<Usuario> usuarios = segurancaService.findUsuarios(null, false);
		for(Integer idUser: destinatarios.keySet()) {
			EmailDestinatario destinatario = destinatarios.get(idUser);
			for(Usuario user : usuarios) {
				if(user.getId().equals(idUser)) {
					destLst.add(destinatario);
					break;
				}
			}
		}
		// Verifica se houve remoção, para inserir um log
		for(Integer idUser : destinatarios.keySet()) {
			boolean found = false;
			for(EmailDestinatario dest : destLst) {
				if(dest.getId().getIdUsuarioDestino().equals(idUser)) {
					found = true;
					break;
				}
			}
			if(!found) {
				logger.debug("Usuário '{}' removido dos emails, está INATIVO ou BLOQUEADO.", idUser);
			}
		}
		
		// ------------------------------------------------------------------------------------------
		// Particiona os destinatários pela visibilidade do prazo fatal:
		// vê o prazo fatal => [COM], demais => [SEM].
		// ------------------------------------------------------------------------------------------
		if(dividirPorVisao) {
			ArrayList<Integer> idsDest = new ArrayList<>();
			for(EmailDestinatario dest : destLst) {
				idsDest.add(dest.getId().getIdUsuarioDestino());
			}
			Set<Integer> idsComVisao = filtrarUsuariosVisaoPrazoFatal(idEmpresa, idsDest);
			ArrayList<EmailDestinatario> comVisao = new ArrayList<>();
			ArrayList<EmailDestinatario> semVisao = new ArrayList<>();
			for(EmailDestinatario dest : destLst) {
				// Nova instância sem vínculo com o e-mail anterior
				EmailDestinatario novo = new EmailDestinatario(idEmpresa, dest.getId().getIdUsuarioDestino(), null);
				novo.setTipo(dest.getTipo());
				if(idsComVisao.contains(dest.getId().getIdUsuarioDestino())) {
					comVisao.add(novo);
				} else {
					semVisao.add(novo);
				}
			}
			// A single e-mail is sent when everyone can see the prazo fatal, or when nobody can
			// and no restricted variant is queued. The last argument carries the prazo fatal only
			// if someone can see it. If semVisao is empty, an already queued restricted variant is
			// left untouched.
			if(semVisao.isEmpty() || (comVisao.isEmpty() && emailRestritoDb.isEmpty())) {
				// Nada a restringir: envio único, com o prazo fatal apenas se alguém puder enxergá-lo
				salvarEmailVariante(email, destLst, assunto, tplName, tplData, !comVisao.isEmpty());
				return true;
			}
			// Obtém a variante restrita do banco ou cria uma nova
			Email emailRestrito = emailRestritoDb.orElseGet(() -> {
				Email mailData = new Email();
				mailData.getId().setIdEmpresa(empresa.getId());
				mailData.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
				mailData.setChaveAcesso(chaveRestrita);
				mailData.setStatus(TipoStatusEmail.CACHE.getCode());
				return mailData;
			});
			// The main e-mail is saved even with no visible-deadline recipients when it already
			// has an id, so an existing record is updated rather than left stale.
			if(!comVisao.isEmpty() || email.getId().getIdEmail() != null) {
				// A variante "com" só é gravada se houver destinatários com visão ou se já existir em banco
				salvarEmailVariante(email, comVisao, assunto, tplName, tplData, true);
			}
			if(restritoJaEnviado) {
				logger.debug("Chave={}, e-mail restrito já enviado, não foi gerado.", chaveRestrita);
			} else {
				// A restrita reaproveita os mesmos anexos
				emailRestrito.setAnexos(email.getAnexos());
				salvarEmailVariante(emailRestrito, semVisao, assunto, tplName, tplData, false);
			}
			return true;
		}
		
		salvarEmailVariante(email, destLst, assunto, tplName, tplData, true);
		return true;
	}

    private void salvarEmailVariante(Email email, List<EmailDestinatario> destinatarios,
            String assunto, String tplName, Map<String, Object> tplData, boolean exibirPrazoFatal) {
        HashMap<String, Object> tplVariante = new HashMap<>(tplData);
        tplVariante.put("exibirPrazoFatal", exibirPrazoFatal);

        String emailContent = coreService.processTemplate(
                email.getId().getIdEmpresa(), 
                tplName, 
                tplVariante
        );

        email.setDestinatarios(destinatarios);
        email.setAssunto(assunto);
        coreService.saveEmail(email, emailContent);
    }

    @Override
    @Transactional
    public Correspondencia removeNumeroMinuta(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario, String ipExterno) throws BusinessException {
        logger.debug("Removendo número da minuta, empresa={}, corresp={}", idEmpresa, idCorrespondencia);
        Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
        String nroMinuta = corresp.getNroMinuta();

        CorrespondenciaNumero numero = correspondenciaNumeroDAO.getByNumeroMinuta(idEmpresa, nroMinuta);
        if (numero != null) {
            correspondenciaNumeroDAO.delete(numero);
        }

        // Atualiza correspondência
        corresp.setNroMinuta(null);
        correspondenciaDAO.saveNumeroMinuta(idCorrespondencia, idEmpresa, corresp.getNroMinuta());

        this.criarHistorico(
                idEmpresa, 
                idCorrespondencia, 
                String.format("Remoção do número da minuta '%s'", nroMinuta), 
                null,
                idUsuario
        );

        segurancaService.registraAuditoria(
                idEmpresa, 
                "Numeração Correspondência excluída - " + idCorrespondencia + "(" + nroMinuta + ")", 
                idUsuario, 
                TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode(),
                ipExterno
        );

        return corresp;
    }

    @Override
    @Transactional
    public Boolean removeNumeroMinuta(Integer idEmpresa, String nroMinuta, 
            Integer idUsuario) throws BusinessException {
        logger.debug("Removendo número da minuta, nova correspondencia, empresa={}, nroMinuta={}",
                idEmpresa, nroMinuta);

        CorrespondenciaNumero numero = correspondenciaNumeroDAO.getByNumeroMinuta(idEmpresa, nroMinuta);
        if (numero != null) {
            correspondenciaNumeroDAO.delete(numero);
        }

        return true;
    }

    @Override
    @Transactional
    public boolean saveArea(Correspondencia correspondencia, Integer idUsuario) {
        if (correspondencia == null || correspondencia.getId().getIdCorrespondencia() == null) {
            throw new BusinessException("Identificador da corresponência não informado.");
        }
        
        Integer idArea = correspondencia.getIdArea();
        if (idArea == null) {
            throw new BusinessException("Área não selecionada.");
        }
        
        logger.debug("Salvando área correspondência");
        
        Correspondencia correspCache = this.getCorrespondenciaById(
                correspondencia.getId().getIdCorrespondencia(),
                correspondencia.getId().getIdEmpresa()
        );
        
        if (correspCache.getIdArea() != null) {
            if (!correspCache.getIdArea().equals(idArea)) {
                int update = correspondenciaDAO.saveArea(
                        correspondencia.getId().getIdEmpresa(),
                        correspondencia.getId().getIdCorrespondencia(),
                        correspondencia.getIdArea()
                );
                if (update > 0) {
                    StringBuilder output = new StringBuilder();
                    
                    output.append("Área alterada ");
                    if (correspCache.getArea() != null) {
                        output.append(" (")
                            .append(correspCache.getArea().getDescricao())
                            .append(")");
                    }
                    
                    this.criarHistorico(
                            correspondencia.getId().getIdEmpresa(), 
                            correspondencia.getId().getIdCorrespondencia(), 
                            output.toString(), 
                            null,
                            idUsuario
                    );
                    
                    return true;
                }
            }
        } else {
            if (correspCache.getIdArea() == null && correspondencia.getIdArea() != null) {
                int update = correspondenciaDAO.saveArea(
                        correspondencia.getId().getIdEmpresa(),
                        correspondencia.getId().getIdCorrespondencia(),
                        correspondencia.getIdArea()
                );
                if (update > 0) {
                    StringBuilder output = new StringBuilder();
                    output.append("Área Criada ");
                    
                    this.criarHistorico(
                            correspondencia.getId().getIdEmpresa(), 
                            correspondencia.getId().getIdCorrespondencia(), 
                            output.toString(), 
                            null,
                            idUsuario
                    );
                    
                    return true;
                }
            }
        }
        
        return false;
    }

    @Override
    @Transactional
    public boolean saveResponsavelArea(Correspondencia correspondencia, Integer idUsuario) {
        if (correspondencia == null || correspondencia.getId().getIdCorrespondencia() == null) {
            throw new BusinessException("Identificador da corresponência não informado.");
        }
        
        Integer idRespArea = correspondencia.getIdResponsavelArea();
        if (idRespArea == null) {
            throw new BusinessException("Responsável da área não selecionado.");
        }
        
        logger.debug("Salvando novo responsável área");
        int update = correspondenciaDAO.saveResponsavelArea(
                correspondencia.getId().getIdEmpresa(),
                correspondencia.getId().getIdCorrespondencia(),
                correspondencia.getIdResponsavelArea()
        );
        if (update > 0) {
            Usuario respArea = segurancaService.getUsuarioById(correspondencia.getIdResponsavelArea());
            this.criarHistorico(
                    correspondencia.getId().getIdEmpresa(), 
                    correspondencia.getId().getIdCorrespondencia(), 
                    String.format("Responsável Área alterado ('%s')", respArea.getNome()), 
                    null,
                    idUsuario
            );
            return true;
        }
        
        return false;
    }

    @Override
    public Correspondencia getCorrespondenciaByNroCarta(String nroCarta, Integer idEmpresa) {
        if (nroCarta == null) {
            throw new BusinessException("Número carta da correspondência não informado.");
        }
        
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        
        return correspondenciaDAO.getByNroCarta(nroCarta, idEmpresa);
    }

    @Override
    public List<String> findResumoPeriodos(String empresa, Integer ano) {
        Empresa emp = coreService.getEmpresaBySigla(empresa);
        if (emp == null) {
            throw new BusinessException(String.format("Empresa '%s' não foi encontrada.", empresa));
        }
        
        List<String> result = new ArrayList<>();
        List<Object[]> dataList = correspondenciaDAO.findResumoPeriodos(emp.getId(), ano);
        
        for (Object[] rawData : dataList) {
            if (rawData == null || rawData.length != 2) {
                continue;
            }
            result.add(String.format("%d-%d", rawData[0], rawData[1]));
        }
        
        return result;
    }

    @Override
    public KeyValue[] findResumoStatusCorrespondencias(
            String usuario,
            Integer anoCorresp,
            Integer mesCorresp,
            String empresaCorresp,
            List<Integer> areas,
            String classeDocto,
            List<Integer> tiposDocumento,
            List<Integer> statusAprovacao) {
        final int PROTO = 0;
        final int PROTO_PRAZO = 1;
        final int PROTO_FORA = 2;
        final int SEM_PROTOCOLO = 3;
        final int ANDAM = 4;
        final int ANDAM_PRAZO = 5;
        final int ANDAM_ATENCAO = 6;
        final int ANDAM_FORA = 7;

        Integer[] statusValues = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0};

        List<Integer> empresasId = new ArrayList<>();
        PublicUser usr = segurancaService.getUsuarioByLogin(usuario);
        if (usr == null) {
            throw new BusinessException("Usuário não encontrado.");
        }

        if (empresaCorresp == null) {
            List<UsuarioEmpresa> usrEmp = segurancaService.findEmpresasByUsuario(usr.getId());
            for (UsuarioEmpresa emp : usrEmp) {
                empresasId.add(emp.getId().getIdEmpresa());
            }
        } else {
            Empresa empDB = coreService.getEmpresaBySigla(empresaCorresp);
            empresasId.add(empDB.getId());
        }

        List<KeyValue> resumos = resumoStatusCorrespDAO.findAll(
                empresasId,
                anoCorresp,
                mesCorresp,
                areas,
                classeDocto,
                tiposDocumento,
                statusAprovacao
        );

        for (KeyValue resumo : resumos) {
            String status = resumo.getKey().toString();
            Object rawQtd = resumo.getRawValue();
            Integer qtde = 0;
            if (rawQtd instanceof Long) {
                qtde = ((Long) rawQtd).intValue();
            } else if (rawQtd instanceof Integer) {
                qtde = (Integer) rawQtd;
            }
            
            if (status.equalsIgnoreCase("ANDAMENTO_ATENCAO")) {
                statusValues[ANDAM] = statusValues[ANDAM] + qtde;
                statusValues[ANDAM_ATENCAO] = statusValues[ANDAM_ATENCAO] + qtde;
            } else {
                if (status.equalsIgnoreCase("ANDAMENTO_PRAZO")) {
                    statusValues[ANDAM] = statusValues[ANDAM] + qtde;
                    statusValues[ANDAM_PRAZO] = statusValues[ANDAM_PRAZO] + qtde;
                } else {
                    if (status.equalsIgnoreCase("ANDAMENTO_FORA")) {
                        statusValues[ANDAM] = statusValues[ANDAM] + qtde;
                        statusValues[ANDAM_FORA] = statusValues[ANDAM_FORA] + qtde;
                    } else {
                        if (status.equalsIgnoreCase("PROTOCOLO_PRAZO")) {
                            statusValues[PROTO] = statusValues[PROTO] + qtde;
                            statusValues[PROTO_PRAZO] = statusValues[PROTO_PRAZO] + qtde;
                        } else {
                            if (status.equalsIgnoreCase("PROTOCOLO_FORA")) {
                                statusValues[PROTO] = statusValues[PROTO] + qtde;
                                statusValues[PROTO_FORA] = statusValues[PROTO_FORA] + qtde;
                            } else {
                                if (status.equalsIgnoreCase("NAO_PROTOCOLADO") || status.equalsIgnoreCase("SEM_PROTOCOLO")) {
                                    statusValues[SEM_PROTOCOLO] = statusValues[SEM_PROTOCOLO] + qtde;
                                }
                            }
                        }
                    }
                }
            }
        }

        return new KeyValue[]{
            new KeyValue("PROTOCOLADO", statusValues[PROTO]),
            new KeyValue("PROTOCOLADO_PRAZO", statusValues[PROTO_PRAZO]),
            new KeyValue("PROTOCOLADO_FORA", statusValues[PROTO_FORA]),
            new KeyValue("SEM_PROTOCOLO", statusValues[SEM_PROTOCOLO]),
            new KeyValue("ANDAMENTO", statusValues[ANDAM]),
            new KeyValue("ANDAMENTO_PRAZO", statusValues[ANDAM_PRAZO]),
            new KeyValue("ANDAMENTO_ATENCAO", statusValues[ANDAM_ATENCAO]),
            new KeyValue("ANDAMENTO_FORA", statusValues[ANDAM_FORA])
        };
    }

    @Override
    public List<Object[]> findItensResumoByStatusPrazo(
            String usuario,
            Integer anoCorresp,
            Integer mesCorresp,
            String empresaCorresp,
            List<Integer> areas,
            String classeDocto,
            List<Integer> tiposDocumento,
            List<Integer> statusAprovacao,
            String statusPrazo) {

        if (statusPrazo == null || statusPrazo.isEmpty()) {
            throw new BusinessException("Parâmetro 'statusPrazo' é obrigatório.");
        }

        PublicUser usr = segurancaService.getUsuarioByLogin(usuario);
        if (usr == null) {
            throw new BusinessException("Usuário não encontrado.");
        }

        List<Integer> empresasId = new ArrayList<>();
        if (empresaCorresp == null) {
            List<UsuarioEmpresa> usrEmp = segurancaService.findEmpresasByUsuario(usr.getId());
            for (UsuarioEmpresa emp : usrEmp) {
                empresasId.add(emp.getId().getIdEmpresa());
            }
        } else {
            Empresa empDB = coreService.getEmpresaBySigla(empresaCorresp);
            empresasId.add(empDB.getId());
        }

        // Expande chave agrupada ("ANDAMENTO") nas chaves individuais
        List<String> statusPrazos = expandStatusPrazoKeys(statusPrazo);
        if (statusPrazos.isEmpty()) {
            return new ArrayList<>();
        }

        return resumoStatusCorrespDAO.findItensResumoByStatusPrazo(
                empresasId, anoCorresp, mesCorresp, areas, classeDocto, tiposDocumento,
                statusAprovacao, statusPrazos);
    }

    private List<String> expandStatusPrazoKeys(String statusPrazo) {
        List<String> TODAS = List.of(
                "PROTOCOLADO_PRAZO", "PROTOCOLADO_FORA",
                "SEM_PROTOCOLO",
                "ANDAMENTO_PRAZO", "ANDAMENTO_ATENCAO", "ANDAMENTO_FORA"
        );
        List<String> result = new ArrayList<>();
        for (String chave : TODAS) {
            if (chave.equals(statusPrazo) || chave.startsWith(statusPrazo)) {
                result.add(chave);
            }
        }
        return result;
    }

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
		
		// findAll clears the session, so it runs before the pending rows are loaded: their VOs keep
		// entities that must stay attached until the answer is written.
		List<Integer> status = new ArrayList<>();
		status.add(TipoStatusCorrespondencia.ANDAMENTO.getCode());

		List<Correspondencia> dataCorresp = findCorrespondencias(empresasId, null, tiposDocumento, classeDocto, null, null, status, statusAprovacao, null, null, null, null, null,
				anoCorresp, mesCorresp, null, null, false, usr.getIdPoderConcedente(), null, null, null, null);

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
				// situação do prazo, lida pelas categorias da exportação
				corresp.classificarStatusPrazo();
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

	@Override
	@Transactional
	public ModeloMinuta saveModeloMinuta(ModeloMinuta modelo, Integer idUsuario, File arquivo, String nomeArquivo) {
		if (modelo == null)
			throw new BusinessException("Modelo de minuta não informado.");

		// A new model needs a file. An existing model can be saved without one and keeps its
		// current file and extension.
		if (arquivo == null && modelo.getId() == null)
			throw new BusinessException("Selecione o arquivo .docx do modelo.");

		// Read before setExtensao() overwrites it, so the file stored under the previous extension
		// can be found and removed after the new one is copied.
		String extensaoAnterior = modelo.getExtensao();
		if (arquivo != null) {
			if (!arquivo.exists() || arquivo.length() == 0L)
				throw new BusinessException("O arquivo do modelo está vazio. Selecione o arquivo novamente.");

			// A null name yields an empty extension and is rejected below, so nome is never null
			// past this check.
			String extensao = nomeArquivo == null ? "" : FilenameUtils.getExtension(nomeArquivo).toLowerCase();
			if (!"docx".equals(extensao))
				throw new BusinessException("O modelo deve ser um arquivo Word .docx.");

			String nome = nomeArquivo;
			// Keeps the stored name within 80 characters, extension included. For "docx" the base
			// name is cut to 80 - 4 - 1 = 75 characters, plus ".docx", giving 80.
			if (nome.length() > 80)
				nome = FilenameUtils.getBaseName(nome).substring(0, 80 - extensao.length() - 1) + "." + extensao;

			modelo.setNome(nome);
			modelo.setExtensao(extensao);
		}

		// The repository file is named after the record id, so the record is saved before the file
		// is copied. A new model has no id until this call.
		ModeloMinuta salvo = saveModeloMinuta(modelo, idUsuario);

		if (arquivo != null) {
			File destino = new File(getPathModeloMinuta(salvo.getIdEmpresa(), salvo.getId(), salvo.getExtensao()));
			try {
				File outputDir = destino.getParentFile();
				// mkdirs() also returns false when another request creates the same directory at
				// the same moment, so existence is checked again before treating it as a failure.
				if (!outputDir.exists() && !outputDir.mkdirs() && !outputDir.exists())
					throw new IOException(String.format("Diretório '%s' não existe ou está inacessível.", outputDir));

				Files.copy(arquivo.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);

				logger.debug("{} bytes copiados no upload, arquivo '{}'.", destino.length(), destino.getAbsolutePath());
			} catch (IOException ioExc) {
				logger.error("Erro copiando o arquivo do modelo de minuta", ioExc);
				throw new BusinessException("Não foi possível gravar o arquivo do modelo no repositório. O modelo não foi salvo.");
			}

			// The old file is removed only after the new copy succeeded. With the same extension,
			// REPLACE_EXISTING has already overwritten it at the same path.
			if (extensaoAnterior != null && !extensaoAnterior.equalsIgnoreCase(salvo.getExtensao()))
				apagarArquivoModeloMinuta(salvo.getIdEmpresa(), salvo.getId(), extensaoAnterior);
		}

		// Reloads the saved state from the database before returning it.
		modeloMinutaDAO.refresh(salvo);
		return salvo;
	}

	/**
	 * Layout is <repo of the company>/<module sigla>/MIN/<id>.<ext>. For example, model 12 with
	 * "docx" ends in ".../MIN/12.docx".
	 */
	private String getPathModeloMinuta(Integer idEmpresa, Integer idModelo, String extensao) {
		StringBuilder path = new StringBuilder();

		path.append(coreService.getRepoPath(idEmpresa)).append(File.separator);
		path.append(TipoModulo.CORRESPONDENCIAS.getSigla()).append(File.separator);
		path.append("MIN").append(File.separator);
		path.append(idModelo).append(".").append(extensao);

		return path.toString();
	}

	/**
	 * File removal is best effort. Failures are only logged so they never undo the database change
	 * that came before.
	 */
	private void apagarArquivoModeloMinuta(Integer idEmpresa, Integer idModelo, String extensao) {
		try {
			Files.deleteIfExists(Paths.get(getPathModeloMinuta(idEmpresa, idModelo, extensao)));
		} catch (IOException | RuntimeException exc) {
			logger.warn("Não foi possível remover o arquivo do modelo de minuta {} ({}).", idModelo, extensao, exc);
		}
	}

	@Override
	public ModeloMinuta getModeloById(Integer idModelo) {
		if (idModelo == null)
			throw new BusinessException("Identificador do modelo não informado.");

		return modeloMinutaDAO.getReferenceById(idModelo);
	}

	@Override
	@Transactional
	public Boolean deleteModeloMinuta(Integer idModelo) {
		ModeloMinuta modelo = getModeloById(idModelo);
		if (modelo == null)
			throw new BusinessException("Modelo de minuta não encontrado.");

		// Deletion is refused while any correspondence still points to this model.
		if (coreService.getCountTable("correspondencia", "oid_modelo_minuta", idModelo).intValue() > 0)
			throw new BusinessException("O modelo de minuta selecionado possui relação com correspondências, impossível prosseguir.");

		// Read before the delete, because the file path is built from these values.
		Integer idEmpresa = modelo.getIdEmpresa();
		String extensao = modelo.getExtensao();

		try {
			modeloMinutaDAO.delete(modelo);
			// Flushing runs the delete now, so constraint errors surface here as
			// DataAccessException. The file is then removed only after the database delete went
			// through.
			modeloMinutaDAO.flush();
		} catch (DataAccessException daoExc) {
			// DAO failures reach the caller as BusinessException carrying the DAO message.
			throw new BusinessException(daoExc.getMessage());
		}

		if (extensao != null)
			apagarArquivoModeloMinuta(idEmpresa, idModelo, extensao);

		return true;
	}

	@Override
	@Transactional
	public CorrespondenciaAnexo executeGerarMinuta(Integer idEmpresa, Integer idCorrespondencia, Integer idModelo, Integer idUsuario)
				throws FileNotFoundException, IOException {
		// Obtem informações
		ModeloMinuta modelo = getModeloById(idModelo);
		if (modelo == null)
			throw new BusinessException("Modelo de minuta não encontrado.");

		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if (corresp == null)
			throw new BusinessException("Correspondência não foi encontrada.");

		String origemPath = getPathModeloMinuta(idEmpresa, modelo.getId(), modelo.getExtensao());
		File modeloFile = new File(origemPath.toString());
		if (!modeloFile.exists())
			throw new BusinessException(String.format("Modelo de minuta '%s' não foi encontrado no repositório.", modelo.getDescricao()));

		// The sequence is taken before generation so the attachment and the correspondence record
		// both use it.
		Integer seqAnexo = getSequenciaAnexo(corresp.getId().getIdCorrespondencia(), corresp.getId().getIdEmpresa(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA, corresp.getIdUsuarioResposta());

		StringBuilder destinoPath = new StringBuilder();
		// The working copy goes to the system temp directory. For correspondence 42 it is
		// "Minuta-<sigla>-42.docx".
		destinoPath.append(System.getProperty("java.io.tmpdir")).append(File.separator);
		destinoPath.append("Minuta-").append(corresp.getEmpresa().getSigla()).append("-").append(String.format("%d", idCorrespondencia)).append(".docx");

		// One timestamp is passed to the helper and stored on the correspondence, so the document
		// and the record carry the same value.
		LocalDateTime datHorMinuta = LocalDateTime.now();
		// Executa a geração do documento de saída
		if (criarMinutaHelper.execute(modelo, corresp, datHorMinuta, origemPath.toString(), destinoPath.toString())) {
			// Cria o anexo
			CorrespondenciaAnexo anexo = new CorrespondenciaAnexo();
			anexo.getId().setIdEmpresa(idEmpresa);
			anexo.getId().setIdCorrespondencia(idCorrespondencia);
			anexo.getId().setSequencia(seqAnexo);
			anexo.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
			anexo.setIdResponsavel(corresp.getIdUsuarioResposta());
			anexo.setDatHorCadastro(LocalDateTime.now());
			anexo.setIdUsuarioIns(idUsuario);
			// registra anexo
			File docxFile = new File(destinoPath.toString());
			// The stream is closed when this block ends, so registraUploadAnexo must read it fully
			// before returning.
			try (FileInputStream istream = new FileInputStream(docxFile)) {
				UploadedFileInfo fileInfo = new UploadedFileInfo(
						String.format("Minuta-ID-%d.docx", anexo.getId().getIdCorrespondencia()),
						"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
						docxFile.length(), 
						istream);
				registraUploadAnexo(anexo, fileInfo, corresp.getIdArea(), idUsuario);
			}
			// Atualiza a correspondencia
			try {
				corresp.setIdModeloMinuta(idModelo);
				corresp.setSeqAnexoMinuta(seqAnexo);
				corresp.setDatHorMinuta(datHorMinuta);
				correspondenciaDAO.updateGeracaoMinuta(
						corresp.getId().getIdEmpresa(),
						corresp.getId().getIdCorrespondencia(),
						corresp.getDatHorMinuta(),
						corresp.getSeqAnexoMinuta());

				return anexo;
			} catch (DataAccessException daoExc) {
				throw new BusinessException(daoExc.getMessage());
			}
		}

		// Reached only when the helper reports that generation failed.
		throw new BusinessException("Impossível gerar a minuta, ocorreram erros.");
	}

	@Override
	@Transactional
	public Integer updateAnexoResponsavel(Integer idCorrespondencia, Integer idEmpresa) {
		if (idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if (idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
			
		return correspondenciaDAO.updateAnexoResponsavel(idCorrespondencia, idEmpresa);
	}

	@Override
	@Transactional
	public Integer updatePleito(Integer idCorrespondencia, Integer idEmpresa) {
		if (idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if (idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
			
		return correspondenciaDAO.updatePleito(idCorrespondencia, idEmpresa);
	}

	@Override
	@Transactional
	public Integer updateProcessoInterno(Integer idEmpresa, Integer idCorrespondencia, Integer idProcessoInterno, String processoInterno) {
		if (idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if (idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
			
		return correspondenciaDAO.updateProcessoInterno(idEmpresa, idCorrespondencia, idProcessoInterno, processoInterno);
	}

	/**
	 * The DAO takes seqAnexo before status, so keep that argument order when changing this call.
	 */
	@Transactional
	public Integer updateStatusMinuta(Integer idCorrespondencia, Integer idEmpresa, Integer status, Integer seqAnexo) {
		if (idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if (idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
		if (status == null)
			throw new BusinessException("Status da minuta não informado.");

		return correspondenciaDAO.updateStatusMinuta(idCorrespondencia, idEmpresa, seqAnexo, status);
	}

	@Override
	@Transactional
	public Integer saveAssinatura(AssinaturaDigital assinatura, Correspondencia correspondencia, Integer idUsuario) {
		// Validações básicas
		if (assinatura == null)
			throw new BusinessException("Assinatura digital não informada.");

		if (correspondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");

		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não informado.");

		// Carrega correspondência do DB
		Correspondencia correspDB = getCorrespondenciaById(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());

		// Cria histórico no documento 
		criarHistorico(correspDB.getId().getIdEmpresa(), correspDB.getId().getIdCorrespondencia(), "Minuta Assinada digitalmente", null, idUsuario);

		// Obtém IDs dos destinatários padrão para envio do e-mail
		List<Integer> usuariosEnvio = getIdsDefaultDestinatarios(correspDB, correspDB.getIdAreaResposta(), correspDB.getIdUsuarioResposta(), correspDB.getIdResponsavelArea());

		// Se a workflow for configurada para tipo de evento INCLUSÃO DE MINUTA ASSINADA envia o e-mail
		String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
		// Mail is sent only when the workflow setting for the class of the correspondence lists
		// INCLUSAO_MINUTA_ASSINADA. "COE" uses the sent-items setting and "COR" the received-items
		// setting.
		boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("INCLUSAO_MINUTA_ASSINADA") && correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("INCLUSAO_MINUTA_ASSINADA") && correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
		// O e-mail é gerado sem uso do cache
		boolean useCacheMail = true;
		if (workflowRecebidas || workflowEnviadas) {
			useCacheMail = false;
			generateMail(correspDB, usuariosEnvio, idUsuario, "Minuta assinada digitalmente", null, useCacheMail, "INCLUSAO_MINUTA_ASSINADA");
		}

		// Callers always receive null.
		return null;
	}

	@Override
	public CorrespondenciaAnexo getAnexoCorrespondenciaByAssinatura(Integer idAssinatura, Integer idEmpresa) {
		if (idAssinatura == null)
			throw new BusinessException("Identificador da assinatura não foi informado.");
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não foi informado.");
			
		return correspondenciaAnexoDAO.getAnexoByAssinatura(idAssinatura, idEmpresa);
	}

	@Override
	public Correspondencia getCorrespondenciaByLicenca(Integer idLicenca) {
		if (idLicenca == null)
			throw new BusinessException("Identificador da licença não informado.");
		
		return correspondenciaDAO.getByLicenca(idLicenca);
	}

	@Override
	public List<CorrespondenciaReferencia> findReferenciasByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");

		return correspondenciaDAO.findReferenciasByCorrespondencia(idEmpresa, idCorrespondencia);
	}

	@Override
	public List<CorrespondenciaReferencia> findReferenciasCruzadas(Integer idEmpresa, Integer idCorrespondencia) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");

		return correspondenciaDAO.findReferenciasCruzadas(idEmpresa, idCorrespondencia);
	}

	@Override
	@Transactional
	public Boolean associarCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, Correspondencia referencia, Integer idUsuario) throws BusinessException {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");

		Correspondencia correspDB = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if (correspDB == null)
			throw new BusinessException("Correspondência informada não foi encontrada.");

		// References can be added only to correspondences that are still open.
		if (correspDB.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode()) || correspDB.getStatus().equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode()))
			throw new BusinessException("Correspondência não se encontra em aberto.");

		if (referencia == null)
			throw new BusinessException("Correspondência à associar não informada.");

		// Compares the full composite ids (company and correspondence).
		if (correspDB.getId().equals(referencia.getId()))
			throw new BusinessException("Não é permitido associar a mesma correspondência à seu ID.");
		
		// Itera recursivamente os filhos do elemento não permitindo associar a um ID que já tem associação (folha)
		CorrespondenciaReferencia refItemFilho = internalIterateChildRefs(idEmpresa, idCorrespondencia, referencia.getId().getIdCorrespondencia());
		if (refItemFilho != null)
			throw new BusinessException(String.format("ID '%d' já está associado com outro item na árvore ('ID %s').", 
					referencia.getId().getIdCorrespondencia(), refItemFilho.getIdCorrespReferencia()));

		// Itera recursivamente os pais do elemento não permitindo associar a um ID que já esta associado
		CorrespondenciaReferencia refItemPai = internalIterateParentRefs(idEmpresa, idCorrespondencia , referencia.getId().getIdCorrespondencia());
		if (refItemPai != null)
			throw new BusinessException(String.format("ID '%d' já está associado com outro item na árvore ('ID %s').", 
							referencia.getId().getIdCorrespondencia(), refItemPai.getIdCorrespReferencia()));

		// Associa a referência
		CorrespondenciaReferencia refCorresp = new CorrespondenciaReferencia();
		refCorresp.getId().setIdEmpresa(idEmpresa);
		refCorresp.getId().setIdCorrespondencia(idCorrespondencia);
		refCorresp.setIdCorrespReferencia(referencia.getId().getIdCorrespondencia());
		refCorresp.setReferencia(referencia);
		correspondenciaDAO.saveReferencia(refCorresp, idUsuario);

		return true;
	}

	/**
	 * Walks down the references starting at idCorrespRef. It returns the first link that points
	 * back to idCorrespRef or to idCorrespondencia, since adding the new link would close a loop.
	 * It runs one query per visited node and ends only because the saved links contain no cycle.
	 */
	private CorrespondenciaReferencia internalIterateChildRefs(Integer idEmpresa, Integer idCorrespondencia, Integer idCorrespRef) {
		List<CorrespondenciaReferencia> refsItem = correspondenciaDAO.findReferenciasByCorrespondencia(idEmpresa, idCorrespRef);
		for (CorrespondenciaReferencia refItem : refsItem) {
			Integer idRefCrp = refItem.getIdCorrespReferencia();
			if (idRefCrp.equals(idCorrespRef) || idRefCrp.equals(idCorrespondencia))
				return refItem;

			CorrespondenciaReferencia childFound = internalIterateChildRefs(idEmpresa, idCorrespondencia, idRefCrp);
			if (childFound != null)
				return childFound;
		}

		return null;
	}

	/**
	 * Same walk upwards: follows the correspondences that reference idCorrespRef and stops at the
	 * first one that is idCorrespRef itself or idCorrespondencia.
	 */
	private CorrespondenciaReferencia internalIterateParentRefs(Integer idEmpresa, Integer idCorrespondencia, Integer idCorrespRef) {
		List<CorrespondenciaReferencia> refsItem = correspondenciaDAO.findReferenciasByCorrespReferencia(idEmpresa, idCorrespRef);
		for (CorrespondenciaReferencia refItem : refsItem) {
			Integer idRefCrp = refItem.getId().getIdCorrespondencia();
			if (idRefCrp.equals(idCorrespRef) || idRefCrp.equals(idCorrespondencia))
				return refItem;

			CorrespondenciaReferencia childFound = internalIterateParentRefs(idEmpresa, idCorrespondencia, idRefCrp);
			if (childFound != null)
				return childFound;
		}

		return null;
	}

	private CorrespondenciaReferencia getReferenciaById(Integer idCorrespondencia, Integer idEmpresa, Integer sequencia) {
		if (idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não foi encontrado.");
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não foi encontrado.");
		if (sequencia == null)
			throw new BusinessException("Sequência não foi encontrada.");

		return correspondenciaDAO.getReferenciaById(idCorrespondencia, idEmpresa, sequencia);
	}

	@Override
	@Transactional
	public void deleteReferencia(Integer idCorrespondencia, Integer idEmpresa, Integer sequencia) throws BusinessException {
		CorrespondenciaReferencia referencia = getReferenciaById(idCorrespondencia, idEmpresa, sequencia);
		if (referencia == null)
			throw new BusinessException("Referencia para exclusão não foi encontrada.");

		try {
			correspondenciaDAO.deleteReferencia(referencia);
		} catch (DataAccessException daoExc) {
			// DAO failures reach the caller as BusinessException carrying the DAO message.
			throw new BusinessException(daoExc.getMessage());
		}
	}

    /**
     * Overrides the class-wide read-only transaction, because this method writes.
     */
    @Transactional
    @Override
    public void saveCorrespondenciaImportacao(Integer idEmpresa, List<Correspondencia> lancamentos, Integer idUsuario) {
        if (lancamentos==null || lancamentos.isEmpty()) {
            throw new BusinessException("Lançamentos não informados.");
        } else {
            logger.debug("Iniciando salvar correspondencias.size={}", lancamentos.size());

            // The sort groups rows by year and month so that getNextId below runs once per period
            // and ids stay consecutive within it. When both years are set, month, receipt date and
            // subject must also be non-null, or the comparison fails. A row with a null year
            // compares equal to every other row.
            lancamentos.sort(new Comparator<Correspondencia>() {
                @Override
                public int compare(Correspondencia cpObj, Correspondencia cpOther) {
                    if (cpObj.getAnoReferencia()!=null && cpOther.getAnoReferencia()!=null) {
                        // ATENÇÃO: garantir os campos na ordem mais abrangente
                        int iCmp = cpObj.getAnoReferencia().compareTo(cpOther.getAnoReferencia());
                        if (iCmp==0) {
                            iCmp = cpObj.getMesReferencia().compareTo(cpOther.getMesReferencia());
                        }
                        if (iCmp==0) {
                            iCmp = cpObj.getDatRecebimento().compareTo(cpOther.getDatRecebimento());
                        }
                        if (iCmp==0) {
                            iCmp = cpObj.getAssunto().compareTo(cpOther.getAssunto());
                        }
                        return iCmp;
                    } else {
                        return 0;
                    }
                }
            });

            Integer anoCorresp = 0;
            Integer mesCorresp = 0;

            int nextIdCorresp = 0;
            List<Correspondencia> cachedDB = new ArrayList<>();
            List<CorrespondenciaHistorico> cachedHist = new ArrayList<>();
            List<Correspondencia> correspDB = correspondenciaDAO.findCorrespondenciasLegado(idEmpresa);

            CopyOnWriteArrayList<Correspondencia> syncList = new CopyOnWriteArrayList<>();
            syncList.addAll(correspDB);
            int rowCount = 0;
            int rowIdx = 0;
            int idxHist = 0;
            for (Correspondencia lctoItem: lancamentos) {
                boolean newCorresp;
                newCorresp = lctoItem.getId().getIdCorrespondencia()==null;
                // This runs for every row, including rows that the duplicate checks below then
                // skip. newCorresp is read before idCorrespondencia is overwritten further down.
                prepareSaveCorrespondencia(newCorresp, lctoItem, null);
                boolean found = false;
                if (lctoItem.getNroSeqInterna()!=null) {
                    // syncList holds the legacy rows plus every row already accepted in this
                    // import. Duplicates are therefore skipped whether they match the database or
                    // an earlier row of the same file.
                    for (Correspondencia item : syncList) {
                        if (item.getNroSeqInterna()!=null &&
                                item.getNroSeqInterna().equals(lctoItem.getNroSeqInterna())) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        logger.debug("ID Legado ({}) existente, pulando para o próximo item",
                                lctoItem.getNroSeqInterna());
                        continue;
                    }
                }
                // found is still false here, because a match above already skipped the row. A row
                // is skipped when either its internal sequence number or its non-empty draft
                // number is already known.
                if (lctoItem.getNroMinuta()!=null && !lctoItem.getNroMinuta().isEmpty()) {
                    for (Correspondencia item : syncList) {
                        if (item.getNroMinuta()!=null &&
                                item.getNroMinuta().equals(lctoItem.getNroMinuta())) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        logger.debug("Número Minuta ('{}') existente, pulando para o próximo item",
                                lctoItem.getNroMinuta());
                        continue;
                    }
                }
                // anoCorresp and mesCorresp start at 0, so the first row always fetches a starting
                // id unless its period is 0/0. Every later change of period fetches a new one.
                // Because rows arrive sorted, each period is visited in one run.
                if (!anoCorresp.equals(lctoItem.getAnoReferencia()) || !mesCorresp.equals(lctoItem.getMesReferencia())) {
                    anoCorresp = lctoItem.getAnoReferencia();
                    mesCorresp = lctoItem.getMesReferencia();
                    nextIdCorresp = correspondenciaDAO.getNextId(idEmpresa, anoCorresp, mesCorresp);
                    logger.debug("Novo Ano/Mês: {}/{}, count:{}", anoCorresp, mesCorresp, rowCount);
                }
                // Any id the row arrived with is replaced by the next id for its period.
                lctoItem.getId().setIdCorrespondencia(nextIdCorresp);
                lctoItem.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
                // A row is closed when its protocol number is present but empty, or when it has a
                // closing date and time. Otherwise it stays in progress.
                if ((lctoItem.getNroProtocolo()!=null && lctoItem.getNroProtocolo().isEmpty())
                    || lctoItem.getDatHorEncerramento()!=null) {
                    lctoItem.setStatus(TipoStatusCorrespondencia.ENCERRADO.getCode());
                }
                nextIdCorresp++;
                rowIdx++;
                rowCount++;
                syncList.addIfAbsent(lctoItem);
                cachedDB.add(lctoItem);
                // History sequence numbers restart at 1 for each row. "criada" takes 1 when the
                // creating user and date are known, and "importada" then takes 2. Otherwise
                // "importada" takes 1.
                idxHist = 0;
                if (lctoItem.getIdUsuarioIns()!=null && lctoItem.getDatHorCadastro()!=null) {
                    cachedHist.add(new CorrespondenciaHistorico(
                            lctoItem.getId().getIdEmpresa(),
                            lctoItem.getId().getIdCorrespondencia(),
                            ++idxHist,
                            "Correspondência criada.",
                            lctoItem.getDatHorCadastro(),
                            lctoItem.getIdUsuarioIns()
                    ));
                }
                cachedHist.add(new CorrespondenciaHistorico(
                        lctoItem.getId().getIdEmpresa(),
                        lctoItem.getId().getIdCorrespondencia(),
                        ++idxHist,
                        "Correspondência importada.",
                        LocalDateTime.now(),
                        idUsuario
                ));
                // Rows and their history are flushed every 1000 accepted rows. For example, 2500
                // accepted rows are saved as 1000, 1000 and then 500 by the final flush below.
                if (rowIdx >= 1000) {
                    logger.debug("Salvando registro {} de {}", rowCount, lancamentos.size());
                    correspondenciaDAO.saveAll(cachedDB);
                    correspondenciaHistoricoDAO.saveHistoricos(cachedHist);
                    rowIdx = 0;
                    cachedDB.clear();
                    cachedHist.clear();
                }
            }
            // Flushes the remainder, which is fewer than 1000 rows.
            if (cachedDB.size()>0) {
                logger.debug("Salvando registro {} de {}", rowCount, lancamentos.size());
                correspondenciaDAO.saveAll(cachedDB);
                correspondenciaHistoricoDAO.saveHistoricos(cachedHist);
                rowIdx = 0;
                cachedDB.clear();
                cachedHist.clear();
            }
        }
    }

    /**
     * Splits a format string into single characters and whole "{...}" tokens. For example, "A{x}B"
     * gives ["A", "{x}", "B"]. An unclosed brace takes the rest of the string as one token, so
     * "{ab" gives ["{ab"].
     */
    private List<String> processaFormato(String formato) {
        List<String> vars = new ArrayList<>();
        char item;
        for (int i=0 ;i<formato.length();i++) {
            item = formato.charAt(i);
            if (item =='{') {
                StringBuilder variavel = new StringBuilder();
                variavel.append(item);
                while (item!='}') {
                    i++;
                    if (i >= formato.length()) {
                        vars.add(variavel.toString());
                        break;
                    }
                    item = formato.charAt(i);
                    variavel.append(item);
                }
                if (item=='}') {
                    vars.add(variavel.toString());
                }
            } else {
                vars.add(String.valueOf(item));
            }
        }
        return vars;
    }

    @Override
    public AssinaturaDigital getAssinaturaById(Integer idAssinatura) {
        if (idAssinatura==null) {
            throw new BusinessException("Identificador da assinatura não informado.");
        } else {
            return assinaturaDigitalDAO.getById(idAssinatura);
        }
    }

    @Override
    public List<CorrespondenciaObrigacao> findObrigacoes(Integer idEmpresa, Integer idCorrespondencia) {
        if (idEmpresa==null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia==null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        CorrespondenciaObrigacao correspObriga = new CorrespondenciaObrigacao();
        correspObriga.getId().setIdEmpresa(idEmpresa);
        correspObriga.getId().setIdCorrespondencia(idCorrespondencia);
        // Example matching ignores null properties, so rows are selected by company and
        // correspondence id.
        Example<CorrespondenciaObrigacao> example = Example.of(correspObriga);
        List<CorrespondenciaObrigacao> rows = correspondenciaObrigacaoDAO.findAll(example);
        // One extra launch lookup is made for each returned row.
        for (CorrespondenciaObrigacao row : rows) {
            row.setLancamento(correspondenciaObrigacaoDAO.getObrigacaoLancamentoById(
                    row.getId().getIdEmpresa(), row.getId().getIdObrigacao(), row.getId().getSeqObrigacao()));
        }
        return rows;
    }

    @Override
    @Transactional
    public Boolean saveObrigacao(CorrespondenciaObrigacao correspObrigacao, Integer idUsuario) throws BusinessException {

        if (correspObrigacao==null) {
            throw new BusinessException("Estrutura da corresp./obrigação não informada.");
        }
        Integer idEmpresa = correspObrigacao.getId().getIdEmpresa();
        Integer idCorrespondencia = correspObrigacao.getId().getIdCorrespondencia();
        Integer idObrigacao = correspObrigacao.getId().getIdObrigacao();

        ObrigacaoLancamento obrigacao = obrigacaoService.getLancamentoById(
                idEmpresa, idObrigacao, correspObrigacao.getId().getSeqObrigacao()
        );
        if (obrigacao==null) {
            throw new BusinessException("Obrigação contratual não foi encontrada.");
        }

        // Obriga PENDENTE
        if (!obrigacao.getStatus().equals(
                TipoStatusLancamentoObrigacao.PENDENTE.getCode()
        )) {
            throw new BusinessException("Obrigação contratual deve estar pendente para ser associada.");
        }
        // Salva histórico
        String nomeObrigacao = obrigacao.getObrigacao().getNome();
        // The name is cut to 120 characters so the history text stays bounded.
        if (nomeObrigacao.length()>120) {
            nomeObrigacao = nomeObrigacao.substring(0, 120);
        }
        criarHistorico(idEmpresa, idCorrespondencia,String.format("Obrigação '%s' incluída", nomeObrigacao),
                null, idUsuario);
        // atualiza obrigação
        correspondenciaObrigacaoDAO.save(correspObrigacao, idUsuario);

        obrigacaoService.associarCorrespondencia(idEmpresa, idObrigacao, correspObrigacao.getId().getSeqObrigacao(),
                idCorrespondencia, correspObrigacao.getIdUsuarioIns());

        // PROTOCOLADO, ENCERRADO
        Correspondencia corresp = correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
        // When the correspondence is already protocoled or closed, the new link is closed at once.
        // The closing date is the date sent to the concessionaire when present, and otherwise the
        // response date.
        if (corresp.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode()) ||
                corresp.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode())
        ) {
            LocalDate datProtocolo = corresp.getDatResposta();
            LocalDate datProtocoloLdt = datProtocolo;
            LocalDate datEncerrarLdt = null;
            LocalDate datEnvio = corresp.getDatEnvioConcessionaria();
            if (datEnvio!=null) {
                datEncerrarLdt = datEnvio;
            } else {
                datEncerrarLdt = datProtocoloLdt;
            }
            // Only launches that are pending or integrated are considered for closing.
            encerrarObrigacoes(idEmpresa, idCorrespondencia, corresp.getNroProtocolo(), datProtocoloLdt, datEncerrarLdt,
                    EnumSet.of(TipoStatusLancamentoObrigacao.PENDENTE, TipoStatusLancamentoObrigacao.INTEGRADO)
            );

        }
        return true;
    }

    @Override
    @Transactional
    public void deleteObrigacao(Integer idEmpresa, Integer idCorrespondencia, Integer idObrigacao, Integer seqObrigacao,
                                Integer idUsuario)
            throws BusinessException {

        // Zero counts as "not informed", the same as null.
        if (idEmpresa==null || idEmpresa.equals(0)) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia==null || idCorrespondencia.equals(0)) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        if (idObrigacao==null || idObrigacao.equals(0)) {
            throw new BusinessException("Identificador da obrigação não informado.");
        }
        if (seqObrigacao==null || seqObrigacao.equals(0)) {
            throw new BusinessException("Sequência da obrigação não informada.");
        }

        Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);

        // Links can only be removed while the correspondence is in progress.
        if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
            throw new BusinessException("Esta operação só deve ser realizada em correspondências em andamento.");
        }

        CorrespondenciaObrigacaoPK correspObrigaPk = new CorrespondenciaObrigacaoPK();
        correspObrigaPk.setIdEmpresa(idEmpresa);
        correspObrigaPk.setIdCorrespondencia(idCorrespondencia);
        correspObrigaPk.setIdObrigacao(idObrigacao);
        correspObrigaPk.setSeqObrigacao(seqObrigacao);
        CorrespondenciaObrigacao correspObriga = correspondenciaObrigacaoDAO.getReferenceById(correspObrigaPk);
        correspondenciaObrigacaoDAO.delete(correspObriga);
        // atualiza obrigações
        obrigacaoService.deleteCorrespondencia(
                idEmpresa, idObrigacao, seqObrigacao, idUsuario
        );

        // Salva histórico
        ObrigacaoLancamento obrigacao = obrigacaoService.getLancamentoById(
                idEmpresa, idObrigacao, seqObrigacao
        );
        String nomeObrigacao = obrigacao.getObrigacao().getNome();
        // The name is cut to 120 characters, as in saveObrigacao.
        if (nomeObrigacao.length()>120) {
            nomeObrigacao = nomeObrigacao.substring(0, 120);
        }
        criarHistorico(idEmpresa, idCorrespondencia,String.format("Obrigação '%s' removida", nomeObrigacao),
                null, idUsuario);

    }

    /**
     * Remove todos os vínculos de uma obrigação (por correspondência e relações),
     * preservando as correspondências, e desfaz a associação do lançamento da obrigação
     * quando este estiver integrado.
     *
     * Exige que as correspondências vinculadas estejam em andamento; do contrário lança
     * uma BusinessException relacionando-as, para que sejam reabertas previamente.
     */
    @Override
    @Transactional
    public Integer desvinculaObrigacao(Integer idEmpresa, Integer idObrigacao, Integer idUsuario)
            throws BusinessException {

        if (idEmpresa==null || idObrigacao==null) {
            throw new BusinessException("Identificador da empresa ou da obrigação não informado.");
        }

        List<VinculoObrigacaoVO> vinculos = correspondenciaObrigacaoDAO.findVinculosByObrigacao(idEmpresa, idObrigacao);

        // This check runs before anything is removed, so a single linked correspondence that needs
        // reopening leaves every link in place.
        String encerradas = correspondenciasAReabrir(vinculos);
        if (encerradas!=null) {
            throw new BusinessException(MENSAGEM_REABRIR
                    + encerradas + ".");
        }

        int removidos = 0;
        if (vinculos!=null) {
            for (VinculoObrigacaoVO vinculo : vinculos) {
                CorrespondenciaObrigacaoPK correspObriga = new CorrespondenciaObrigacaoPK();
                correspObriga.setIdEmpresa(idEmpresa);
                correspObriga.setIdCorrespondencia(vinculo.getIdCorrespondencia());
                correspObriga.setIdObrigacao(idObrigacao);
                correspObriga.setSeqObrigacao(vinculo.getSeqObrigacao());
                correspondenciaObrigacaoDAO.delete(correspondenciaObrigacaoDAO.getReferenceById(correspObriga));

                ObrigacaoLancamento lcto = obrigacaoService.getLancamentoById(idEmpresa,
                        idObrigacao, vinculo.getSeqObrigacao());
                // The launch is only detached when it still points at this correspondence and is
                // in an integrated state. A launch now tied to another correspondence keeps that
                // association.
                if (lcto!=null
                        && vinculo.getIdCorrespondencia().equals(lcto.getIdCorrespondencia())
                        && isLancamentoIntegrado(lcto.getStatus())) {
                    obrigacaoService.deleteCorrespondencia(idEmpresa, idObrigacao, vinculo.getSeqObrigacao(), idUsuario);
                }

                criarHistorico(idEmpresa, vinculo.getIdCorrespondencia(),
                        "Vínculo removido na exclusão da obrigação contratual", null, idUsuario);
                removidos++;
            }
        }

        // também remove as relações de correspondência (aba Vínculos), quando houver
        List<CorrespondenciaRelacao> relacoes = correspondenciaRelacaoDAO.findByObrigacao(idEmpresa, idObrigacao);
        if (relacoes!=null) {
            for (CorrespondenciaRelacao relacao : relacoes) {
                correspondenciaRelacaoDAO.delete(relacao);
                criarHistorico(idEmpresa, relacao.getId().getIdCorrespondencia(),
                        "Vínculo (aba Vínculos) removido na exclusão da obrigação contratual", null, idUsuario);
                removidos++;
            }
        }

        return removidos;
    }

    /**
     * Texto com os identificadores das correspondências que devem ser reabertas
     * antes do desvínculo/exclusão da obrigação, ou {@code null} quando não há nenhuma.
     */
    static String correspondenciasAReabrir(List<VinculoObrigacaoVO> vinculos) {
        if (vinculos==null) {
            return null;
        }
        // A correspondence linked through several sequences appears once per sequence, so the
        // identifiers are made distinct. For example, [A, A, B] gives "A, B".
        List<String> identificacoes = vinculos.stream()
                .filter(VinculoObrigacaoVO::isExigeReabrir)
                .map(VinculoObrigacaoVO::getIdentificacao)
                .distinct()
                .toList();
        return identificacoes.isEmpty() ? null : String.join(", ", identificacoes);
    }

    /**
     * Lançamento integrado a uma correspondência (integrado/encerrado/protocolado), ou seja,
     * cujo vínculo deva ser revertido junto com a remoção do vínculo por correspondência.
     */
    static boolean isLancamentoIntegrado(Integer status) {
        return TipoStatusLancamentoObrigacao.INTEGRADO.getCode().equals(status)
                || TipoStatusLancamentoObrigacao.ENCERRADO.getCode().equals(status)
                || TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode().equals(status);
    }

    /**
     * Exclui definitivamente uma obrigação, junto com seus vínculos.
     */
    @Override
    @Transactional
    public Integer excluiObrigacaoComVinculos(Integer idEmpresa, Integer idObrigacao, Integer idUsuario)
            throws BusinessException {
        // Links are removed before the obligation itself, and both steps run in this method's
        // transaction.
        Integer removidos = desvinculaObrigacao(idEmpresa, idObrigacao, idUsuario);
        obrigacaoService.delete(idEmpresa, idObrigacao);
        return removidos;
    }

    @Override
    @Transactional
    public Integer confirmaLeitura(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
        if (idEmpresa==null)
            throw new BusinessException("Empresa não informada.");
        if (idCorrespondencia==null)
            throw new BusinessException("Correspondência não informada.");
        if (sequencia==null)
            throw new BusinessException("Sequência não informada.");
        // Returns whatever count the DAO reports.
        return correspondenciaDAO.confirmaLeitura(idEmpresa, idCorrespondencia, sequencia);
    }

    // Permite definir em que circunstância uma Correspondência pode ser assinada digitalmente
    @Override
    public Boolean allowAssinaturaDigital(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario) throws BusinessException {
        // The three checks below throw instead of returning false, so the caller receives the
        // reason. Signing is only considered for a Correspondência that is in ANDAMENTO and
        // AGUARDANDO_PROTOCOLO.
        Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
        if (corresp == null) {
            throw new BusinessException("Correspondência não foi encontrada para o ID informado.");
        }
        if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
            throw new BusinessException("Correspondência não está em andamento, para permitir Assinatura.");
        }
        if (!corresp.getStatusAprovacao().equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode())) {
            throw new BusinessException("Correspondência não está disponível para Assinatura.");
        }
        // Se a Correspondência está em Andamento E Aguardando Protocolo, permite assinatura digital se alguma das condições abaixo for aderente
        List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
        // 1/ O usuário é o responsável pela área vinculada
        if ( idUsuario.equals(corresp.getIdResponsavelArea()) ) {
            return true;
        }
        // 2/ O usuário é o responsável pela resposta da Correspondência
        if ( idUsuario.equals(corresp.getIdUsuarioResposta()) ) {
            return true;
        }
        // 3/ O usuário está cadastrado como responsável pela Correspondência
        for (CorrespondenciaResponsavel resp: responsaveis) {
            // Every responsavel must carry a non-null ID, because equals is called on it.
            if ( resp.getIdResponsavel().equals(idUsuario) ) {
                return true;
            }
        }
        // 4/ O usuário é um "Assinador" para a Correspondência
        if ( this.isAssinador(idEmpresa, idCorrespondencia, idUsuario) ) {
            return true;
        }
        // 5/ O usuário possui a permissão "Assinar" em algum dos submódulos do módulo pai informado
        int ID_CRP = 40; // ID do módulo pai (hard coded)
        Set<ModuloAcesso> modulos = segurancaService.findPermissoesByUsuario(idUsuario);
        for (ModuloAcesso modulo: modulos) {
            // Any submodule of that parent whose description contains "assinar" in any case grants
            // signing, for example "Assinar Carta". Descriptions must be non-null.
            if ( modulo.getIdModuloPai().equals(ID_CRP) && modulo.getDescricao().toLowerCase().contains("assinar") ) {
                return true;
            }
        }
        // Por default, opção NÃO
        return false;
    }

    @Override
    public void rebuildIndexes() {
        try {
            // Correspondências are rebuilt before attachments. If the first rebuild is
            // interrupted, the attachment rebuild does not run.
            logger.debug("Iniciando rebuildIndexes Correspondências...");
            correspondenciaDAO.rebuildIndexes();
            correspondenciaAnexoDAO.rebuildIndexes();
        } catch (InterruptedException itrExc) {
            logger.error("BizExc", itrExc);
            // The interruption reaches callers as a BusinessException that keeps only the message.
            throw new BusinessException(itrExc.getMessage());
        }
    }

    @Override
    // Métodos relativos à tabela de controle de Integração para APIs
    public List<CorrespondenciaApiIntegracao> findIntegracoes(Integer idEmpresa, Integer idCorrespondencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        // Recupera a lista atual de integrações externas ativas
        List<CorrespondenciaApiIntegracao> integracoes =
                correspondenciaApiIntegraDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
        return integracoes;
    }

    @Override
    @Transactional
    public void saveIntegracoesExternas(Integer idEmpresa, Integer idCorrespondencia,
                                        List<CorrespondenciaApiIntegracao> integracoesExternas) throws BusinessException {
        // A null list is rejected, but an empty list is accepted and clears all integrations.
        if (integracoesExternas == null) {
            throw new BusinessException("Integrações externas não definidas.");
        }
        // Recupera a lista atual de integrações externas preexistentes
        List<CorrespondenciaApiIntegracao> integracoesDB =
                correspondenciaApiIntegraDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
        // Exclui para regravar selecionados
        for (CorrespondenciaApiIntegracao integraItem : integracoesDB) {
            correspondenciaApiIntegraDAO.deleteById(integraItem.getId());
        }
        // Regrava todos que estão vindo marcados para integração
        int idxApi = 0; // Sequência da integração externa específica
        for (CorrespondenciaApiIntegracao integraItem : integracoesExternas) {
            if (integraItem.getIntegrar() != null) {
                if (integraItem.getIntegrar()) {
                    CorrespondenciaApiIntegracaoPK id = integraItem.getId();
                    idxApi++;
                    // The sequence is written into the key object of the item passed in, so the
                    // caller's list is changed in place.
                    id.setSequencia(idxApi);
                    correspondenciaApiIntegraDAO.save(integraItem);
                }
            }
        }
    }

    // Recupera lista de Correspondências em lote para as chaves de integração informadas
    @Override
    public List<Correspondencia> findIntegracoesCorrespondencias(List<Integer> empresas, String sistema, String chaveIntegracao,
            String descricao, String classeDocumento,
            List<Integer> status, Date datInicial, Date datFinal, Integer tipoData, String nomeUsuario) {
        if ((sistema == null) || sistema.isEmpty()) {
            throw new BusinessException("Sistema da integração não foi informado.");
        } else {
            // Identificador composto da chave de integração
            String referenciaIntegracao =
            String.format("%s:%s:%s",
                    TipoModulo.CORRESPONDENCIAS.getSigla(), sistema.trim().toUpperCase(), chaveIntegracao.trim().toUpperCase());
            // 1. Recupera a lista de referências das integrações na API
            List<CorrespondenciaApiIntegracao> integracoes =
                    correspondenciaApiIntegraDAO.findAll(
                            empresas,
                            referenciaIntegracao, descricao, classeDocumento, status, datInicial, datFinal, tipoData, nomeUsuario
                    );
            // 2. Varre a lista de recuperadas e coleta as respectivas Correspondências
            if (integracoes != null) {
                // Each integration row adds its Correspondência in the order the DAO returns them.
                // Nothing is removed as a duplicate, so two rows pointing at the same
                // Correspondência yield it twice.
                ArrayList<Correspondencia> correspondencias = new ArrayList<>();
                for (CorrespondenciaApiIntegracao integra : integracoes) {
                    correspondencias.add(integra.getCorrespondencia());
                }
                return correspondencias;
            } else {
                // A null result from the DAO is passed on as null, not as an empty list.
                return null;
            }
        }
    }

    @Override
    public List<CorrespondenciaRelacao> findRelacoesByCondicionante(Integer idEmpresa, Integer idCorrespondencia, Integer idCondicionante) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCondicionante == null) {
            throw new BusinessException("Identificador da condicionante não informado.");
        }
        return correspondenciaRelacaoDAO.findRelacoesByCondicionante(idEmpresa, idCorrespondencia, idCondicionante);
    }

    @Override
    public List<CorrespondenciaRelacao> findRelacoesByLicenca(Integer idEmpresa, Integer idCorrespondencia, Integer idLicenca) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idLicenca == null) {
            throw new BusinessException("Identificador da licença não informado.");
        }
        return correspondenciaRelacaoDAO.findRelacoesByLicenca(idEmpresa, idCorrespondencia, idLicenca);
    }

    @Override
    public List<CorrespondenciaRelacao> findRelacoesByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        return correspondenciaRelacaoDAO.findRelacoesByCorrespondencia(idEmpresa, idCorrespondencia);
    }

    @Override
    public List<CorrespondenciaRelacao> findRelacoesByNotificacao(Integer idEmpresa, Integer idCorrespondencia, Integer idNotificacao) {
        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }
        if (idNotificacao == null) {
            throw new BusinessException("ID da condicionante não informado.");
        }
        return correspondenciaRelacaoDAO.findRelacoesByNotificacao(idEmpresa, idCorrespondencia, idNotificacao);
    }

    @Override
    public CorrespondenciaRelacao getRelacaoById(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        if (sequencia == null) {
            throw new BusinessException("Sequência não informada.");
        }
        return correspondenciaRelacaoDAO.getById(idEmpresa, idCorrespondencia, sequencia);
    }

    @Override
    @Transactional
    public CorrespondenciaRelacao saveRelacao(CorrespondenciaRelacao relacao, Integer idUsuario) throws BusinessException {
        if (relacao == null) {
            throw new BusinessException("Estrutura para relação não foi informada.");
        }
        if (idUsuario == null) {
            throw new BusinessException("Identificador do usuário não foi informado.");
        }
        // When a demand is linked, its current version always overwrites any version set by the
        // caller. Without a demand, a version set by the caller is kept and only a null one
        // becomes 0.
        if (relacao.getDemanda() != null) {
            relacao.setVersao(relacao.getDemanda().getVersaoAtual());
        } else {
            // Define o numero da versao atual como "0", quando NÃO informada
            if (relacao.getVersao() == null) {
                relacao.setVersao(0);
            }
        }
        return correspondenciaRelacaoDAO.save(relacao, idUsuario);
    }

    @Override
    @Transactional
    public void deleteRelacao(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) throws BusinessException {
        // The lookup goes through getRelacaoById, so a null key part fails with a validation
        // message before anything is deleted.
        CorrespondenciaRelacao relacao = this.getRelacaoById(idEmpresa, idCorrespondencia, sequencia);
        if (relacao == null) {
            throw new BusinessException("Relação para exclusão não foi encontrada.");
        }
        correspondenciaRelacaoDAO.delete(relacao);
    }

    @Override
    public List<CorrespondenciaRelacao> findVinculosCruzados(Integer idEmpresa, Integer idCorrespondencia) {
        if ((idEmpresa == null) || (idCorrespondencia == null)) {
            throw new BusinessException("Identificador da empresa ou da correspondência não informado.");
        }
        return correspondenciaRelacaoDAO.findVinculosCruzados(idEmpresa, idCorrespondencia);
    }

    // Remove Correspondência com vínculos entre si
    @Override
    @Transactional
    public boolean removeCorrespondenciaComVinculos(Integer idCorrespondencia, Integer idEmpresa, String resourcePath, String siglaEmpresa, Integer idUsuario, String ipExterno) throws BusinessException {
        // Inclui a remoção de todos os vínculos para a Correspondência também
        this.removeVinculosCruzados(idEmpresa, idCorrespondencia, idUsuario);
        // Chama a remoção da Correspondência correspondida pelo ID
        return this.removeCorrespondencia(idCorrespondencia, idEmpresa, resourcePath, siglaEmpresa, idUsuario, ipExterno);
    }

    // Remove Vínculos Cruzados com a Correspondência informada - Chamado pelo método de remoção com vínculos
    @Override
    @Transactional
    public Integer removeVinculosCruzados(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario) throws BusinessException {

        // A returned row may be owned by this Correspondência or by another one. History is
        // written only on the other owners.
        List<CorrespondenciaRelacao> vinculos = this.findVinculosCruzados(idEmpresa, idCorrespondencia);
        if ( (vinculos != null) && (!vinculos.isEmpty()) ) {
            String identificacao = null;
            for (CorrespondenciaRelacao vinculo: vinculos) {
                correspondenciaRelacaoDAO.delete(vinculo);
                // Recupera o ID da correspondência dona da relação
                Integer idOutra = vinculo.getId().getIdCorrespondencia();
                // Se o ID recuperado for DIFERENTE do corrente, registra histórico na outra Correspondência
                if (!idOutra.equals(idCorrespondencia)) {
                    // The identification is looked up at most once, and only when at least one row
                    // belongs to another Correspondência.
                    if (identificacao == null) {
                        // Define a identificação para exibição de histórico apenas uma vez
                        identificacao = this.identificaCorrespondencia(idEmpresa, idCorrespondencia);
                    }
                    // Insere registro de histórico na outra Correspondência, informando remoção do vínculo
                    this.criarHistorico(idEmpresa, idOutra, "Vínculo com a correspondência " + identificacao + " removido na exclusão dela", null, idUsuario);
                }
            }
            // The count includes rows owned by this Correspondência itself. A null or empty result
            // returns 0.
            return vinculos.size();
        }
        return 0;
    }

    // Recupera e devolve a identificação da Correspondência informada, sendo o número da Minuta ou seu ID
    private String identificaCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
        Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
        // A missing or blank minuta number falls back to the ID, so ID 123 is shown as "123".
        if ( (corresp == null) || (corresp.getNroMinuta() == null) || (corresp.getNroMinuta().isBlank()) ) {
            return String.valueOf(idCorrespondencia);
        }
        return corresp.getNroMinuta();
    }

    @Override
    public List<VinculoObrigacaoVO> findVinculosByObrigacao(Integer idEmpresa, Integer idObrigacao) {
        if ((idEmpresa == null) || (idObrigacao == null)) {
            throw new BusinessException("Identificador da empresa ou da obrigação não informado.");
        }
        // Obligation links come first, followed by relation links. No de-duplication is done
        // between the two sources.
        ArrayList<VinculoObrigacaoVO> vinculos = new ArrayList<VinculoObrigacaoVO>(correspondenciaObrigacaoDAO.findVinculosByObrigacao(idEmpresa, idObrigacao));
        vinculos.addAll(correspondenciaRelacaoDAO.findVinculosByObrigacao(idEmpresa, idObrigacao));
        return vinculos;
    }

    @Override
    public ModeloNumeracao getModeloNumeracaoById(Integer idModelo) {
        if (idModelo == null) {
            throw new BusinessException("Identificador do modelo não informado.");
        }
        return modeloNumeracaoDAO.getReferenceById(idModelo);
    }

    @Override
    public List<ModeloNumeracao> findModelosNumeracao(Integer idEmpresa, Integer idArea, Integer idEntidade) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        return modeloNumeracaoDAO.findAll(idEmpresa, idArea, idEntidade);
    }

    @Override
    @Transactional
    public ModeloNumeracao saveModeloNumeracao(ModeloNumeracao modelo, Integer idUsuario) throws BusinessException {
        if (modelo == null) {
            throw new BusinessException("Modelo de assinatura não foi informado.");
        }
        if ((modelo.getDescricao() == null) || (modelo.getDescricao().isEmpty())) {
            throw new BusinessException("Descrição do Modelo de assinatura não informado.");
        }
        if (modelo.getIdEmpresa() == null) {
            throw new BusinessException("Empresa não foi informada.");
        }
        if (idUsuario == null) {
            throw new BusinessException("Identificador do usuário não informado.");
        }
        // The instance returned by the DAO replaces the argument and is the one handed back to the
        // caller.
        modelo = modeloNumeracaoDAO.save(modelo, idUsuario);
        return modelo;
    }

    @Override
    @Transactional
    public void deleteModeloNumeracao(Integer idModelo) throws BusinessException {
        ModeloNumeracao modelo = this.getModeloNumeracaoById(idModelo);
        if (modelo == null) {
            throw new BusinessException("Modelo de assinatura não encontrado.");
        }
        try {
            modeloNumeracaoDAO.delete(modelo);
        } catch (DataAccessException daoExc) {
            // Only the message of the data access error is kept in the BusinessException.
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<CorrespondenciaRevisao> findRevisoes(Integer idEmpresa, Integer idCorrespondencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        return correspondenciaRevisaoDAO.findAll(idEmpresa, idCorrespondencia, null);
    }

    @Override
    public CorrespondenciaRevisao getRevisaoById(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        if (sequencia == null) {
            throw new BusinessException("Sequência da Revisão não foi informada.");
        }
        return correspondenciaRevisaoDAO.getById(idEmpresa, idCorrespondencia, sequencia);
    }

    @Transactional
    @Override
    public CorrespondenciaRevisao saveRevisao(CorrespondenciaRevisao revisao, Integer idUsuario) throws BusinessException {
        logger.debug("Salvando revisão");
        if (revisao == null) {
            throw new BusinessException("Revisão não informada.");
        }
        if ((revisao.getDescricao() == null) || (revisao.getDescricao().isEmpty())) {
            throw new BusinessException("Descrição não foi informada.");
        }
        return correspondenciaRevisaoDAO.save(revisao, idUsuario);
    }

    @Transactional
    @Override
    public void deleteRevisao(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) throws BusinessException {
        CorrespondenciaRevisao revisao = this.getRevisaoById(idEmpresa, idCorrespondencia, sequencia);
        if (revisao == null) {
            throw new BusinessException("Revisão informada não foi encontrada.");
        }
        try {
            correspondenciaRevisaoDAO.delete(revisao);
        }catch (DataAccessException daoExc) {
            // Only the message of the data access error is kept in the BusinessException.
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<Correspondencia> findRelatorioTerceiros(List<Integer> selectedEmp, String searchTxt, LocalDate datInicial, LocalDate datFinal, List<Integer> selectedAreas, List<Integer> ignoredEntidades) {
        if ( (selectedEmp == null) || (selectedEmp.isEmpty()) ) {
            throw new BusinessException("Empresa(s) para filtro n\u00c3\u00a3o informada(s).");
        }
        // Both dates are turned into the first instant of their day, so the final date arrives at
        // the DAO as midnight of that day. datInicial and datFinal must be non-null.
        LocalDateTime datInicialDateTime = datInicial.atStartOfDay();
        LocalDateTime datFinalDateTime = datFinal.atStartOfDay();
        return correspondenciaDAO.findRelatorioTerceiros(selectedEmp, searchTxt, datInicialDateTime, datFinalDateTime, selectedAreas, ignoredEntidades);
    }

    /*
     * Job para atualizar correspondências em andamento para verificar prioridade
     *
     * (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.CorrespondenciaService#updatePrazoCorrespondencias()
     */
    @Override
    @Transactional(propagation= Propagation.NOT_SUPPORTED)
    public Boolean updatePrazoCorrespondencias() throws BusinessException {

        //Verificar se job de Correspondencia está liberado
        Object updateConfig = coreService.getRefValueByName(null, TipoRefCode.SCHEDULER_PRAZOS_CORRESPONDENCIA);
        // The job runs only when the reference value reads "true", in any letter case. A missing
        // value or any other text skips the run and returns true.
        if ((updateConfig == null) || (!Boolean.valueOf(updateConfig.toString()))) {
            logger.debug("Atualização de prazos desligado, prosseguindo próximo Timeout...");
            return true;
        }

        logger.debug("Executando atualização correspondências...");

        Set<Integer> status = new HashSet<>();
        status.add(TipoStatusCorrespondencia.ANDAMENTO.getCode());
        status.add(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode());

        List<Empresa> empresas = coreService.findEmpresas(null, null);
        // Taken once, so every company and batch measures deadlines against the same day even if
        // the run crosses midnight.
        LocalDate sysLocalDate = LocalDate.now();
        
        // The method runs outside a transaction, so each batch below commits on its own. A failure
        // in a batch rolls back only that batch; earlier batches stay committed and the exception
        // stops the rest.
        TransactionTemplate txTemplate = new TransactionTemplate(transactionManager);

        for (Empresa empresa: empresas) {

            int count = 0;

            String prioridadePadrao = (String) coreService.getRefValueByName(empresa.getId(),
                TipoRefCode.CORRESPONDENCIA_PRIORIDADE_PADRAO);

            List<Correspondencia> correspondencias = findCorrespondenciasByStatus(empresa.getId(), status, 3);
            if ((correspondencias != null) && (!correspondencias.isEmpty())) {

                // Batches of 200 over subList views. For 450 rows the ranges are 0-200, 200-400
                // and 400-450.
                for (int inicio = 0; inicio < correspondencias.size(); inicio += LOTE_PRAZO_CORRESPONDENCIA) {

                    int fim = Math.min(inicio + LOTE_PRAZO_CORRESPONDENCIA, correspondencias.size());
                    final List<Correspondencia> finalList = correspondencias.subList(inicio, fim);

                    txTemplate.executeWithoutResult(txStatus -> {

                        for (Correspondencia item: finalList) {
                            internalUpdatePrazoCorrespondencia(item, sysLocalDate, true, prioridadePadrao);
                        }

                        // The whole batch is saved, including closed rows and rows without a final
                        // date that the helper left unchanged.
                        correspondenciaDAO.saveAll(finalList);

                    });

                }
                // Counts every row fetched for the company, not only the rows whose deadline
                // changed.
                count = correspondencias.size();
            }
            logger.debug("Correspondências atualizadas: [{}, {}]", empresa.getSigla(), count);
        }
        return null;
    }

    /**
     * Recomputes days left and priority in place. Returns null without touching the row when it is
     * closed, has no final protocol date, or is PROTOCOLADO while calculaProtocolado is not true.
     */
    private Correspondencia internalUpdatePrazoCorrespondencia(Correspondencia correspondencia,
        LocalDate sysDate, Boolean calculaProtocolado, String prioridadePadrao)  {

        if (((calculaProtocolado != null) && (calculaProtocolado)) ||
            (!correspondencia.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode()))) {

            if (correspondencia.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode())) {
                //Correspondencia já finalizada, então não é preciso atualizar
                return null;
            }

            if (correspondencia.getDatFinalProtocolo() == null) {
                //Não estão calculadas as datas para essa correspondência, então não é possível atualizar a prioridade
                return null;
            }

            LocalDate protocoloDate = correspondencia.getDatFinalProtocolo();
            LocalDate fimProto = protocoloDate;
            // This is negative once the final date has passed, which always falls in the critical
            // band. For example, today the 10th and a final date on the 15th gives 5.
            Long prazo = ChronoUnit.DAYS.between(sysDate,fimProto);
            correspondencia.setPrazo(prazo.intValue());

            //Priorizar DIAS de EXECUÇAO da Correspondência de Acordo com REF da empresa
            int critico=2, alto=7, medio=15;
            // Entries are separated by ";" and matched, after trimming, by the prefix CRI, ALT or
            // MED in any case. Other entries are ignored, and a band that is not given keeps its
            // default of 2, 7 or 15 days.
            if ((prioridadePadrao != null) && (!prioridadePadrao.isEmpty())) {
                String[] prioridadesRaw = prioridadePadrao.split(";");
                for (String row: prioridadesRaw) {

                    String rowUpper = row.trim().toUpperCase();
                    if (rowUpper.startsWith("CRI")) {
                        String dataTxt = RegExpUtil.onlyNumbers(row);
                        if ((dataTxt != null) && (!dataTxt.isEmpty())) {
                            critico = Integer.valueOf(dataTxt);
                        }
                    } else if (rowUpper.startsWith("ALT")) {
                        String dataTxt = RegExpUtil.onlyNumbers(row);
                        if ((dataTxt != null) && (!dataTxt.isEmpty())) {
                            alto = Integer.valueOf(dataTxt);
                        }
                    } else if (rowUpper.startsWith("MED")) {
                        String dataTxt = RegExpUtil.onlyNumbers(row);
                        if ((dataTxt != null) && (!dataTxt.isEmpty())) {
                            medio = Integer.valueOf(dataTxt);
                        }
                    }
                }
            }

            // Bands are tested from critical upward, so the limits must ascend. With the defaults,
            // 5 days left gives ALTA, 10 gives MEDIA and 16 gives BAIXA. If critico were set above
            // alto, ALTA could never be chosen.
            correspondencia.setPrioridade(TipoPrioridadeCorrespondencia.BAIXA.getCode());
            if (prazo <= critico) {
                correspondencia.setPrioridade(TipoPrioridadeCorrespondencia.CRITICA.getCode());
            } else if (prazo <= alto) {
                correspondencia.setPrioridade(TipoPrioridadeCorrespondencia.ALTA.getCode());
            } else if (prazo <= medio) {
                correspondencia.setPrioridade(TipoPrioridadeCorrespondencia.MEDIA.getCode());
            }

            correspondencia.setDatHorAlteracao(LocalDateTime.now());

            return correspondencia;
        }

        return null;
    }

    @Override
    public LocalDate calcularDataPrazoInterno(Integer idEmpresa, LocalDate datRecebimento, Integer prazoInterno, String tipoPrazo)  {
        //Calcular a data do prazo interno
        if ((datRecebimento == null) || (prazoInterno == null) || (prazoInterno <= 0)) {
            // A missing receipt date or term, or a term of zero or less, gives no date.
            return null;
        }

        return calcularDataFinalPorPrazo(idEmpresa ,datRecebimento, prazoInterno, tipoPrazo);
    };

    /**
     * Parses the company's restricted-area setting as ";"-separated area ids, silently skipping
     * blank and non-numeric entries. An empty set, also returned for a null company, means no
     * restriction is configured.
     */
    @Override
    public Set<Integer> findAreasVisaoPrazoFatal(Integer idEmpresa) {
        HashSet<Integer> areasRestricao = new HashSet<>();
        if (idEmpresa == null) {
            return areasRestricao;
        }
        Object restricao = coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_RESTRINGIR_PRAZO_AREAS);
        if (restricao == null || restricao.toString().trim().isEmpty()) {
            return areasRestricao;
        }
        for (String idTxt : restricao.toString().split(";")) {
            if (idTxt == null || idTxt.trim().isEmpty()) {
                continue;
            }
            try {
                areasRestricao.add(Integer.valueOf(idTxt.trim()));
            } catch (NumberFormatException ignore) {
            }
        }
        return areasRestricao;
    }

    /**
     * True only when a restriction list exists, the creator has at least one area in the company,
     * and none of those areas is on the list. With no list configured this returns false, whereas
     * filtrarUsuariosVisaoPrazoFatal then returns every user.
     */
    @Override
    public boolean isPrazoFatalLiberadoPelaOrigem(Correspondencia correspondencia) {
        if (correspondencia == null || correspondencia.getId() == null
                || correspondencia.getId().getIdEmpresa() == null || correspondencia.getIdUsuarioIns() == null) {
            return false;
        }
        Set<Integer> areasRestricao = findAreasVisaoPrazoFatal(correspondencia.getId().getIdEmpresa());
        if (areasRestricao.isEmpty()) {
            return false;
        }
        List<UsuarioArea> areasCriador = segurancaService
            .findAreasByUsuario(correspondencia.getIdUsuarioIns(), correspondencia.getId().getIdEmpresa());
        if (areasCriador == null || areasCriador.isEmpty()) {
            return false;
        }
        for (UsuarioArea usuarioArea : areasCriador) {
            if (areasRestricao.contains(usuarioArea.getId().getIdArea())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Set<Integer> filtrarUsuariosVisaoPrazoFatal(Integer idEmpresa, Collection<Integer> idsUsuarios) {
        HashSet<Integer> comVisao = new HashSet<>();
        if (idsUsuarios == null || idsUsuarios.isEmpty()) {
            return comVisao;
        }
        Set<Integer> areasRestricao = findAreasVisaoPrazoFatal(idEmpresa);
        if (areasRestricao.isEmpty()) {
            // With no restriction configured, every given id is returned as is, null included.
            comVisao.addAll(idsUsuarios);
            return comVisao;
        }
        List<UsuarioArea> usuariosAreas = segurancaService.findUsuariosByAreas(new ArrayList<>(areasRestricao));
        if (usuariosAreas != null) {
            for (UsuarioArea usuarioArea : usuariosAreas) {
                if (idsUsuarios.contains(usuarioArea.getId().getIdUsuario())) {
                    comVisao.add(usuarioArea.getId().getIdUsuario());
                }
            }
        }
        //Usuários fora das áreas com visão só são elegíveis se forem administradores
        List<Integer> semArea = new ArrayList<>();
        for (Integer idUsuario : idsUsuarios) {
            // Null ids are dropped here, so they never reach the administrator lookup.
            if (idUsuario != null && !comVisao.contains(idUsuario)) {
                semArea.add(idUsuario);
            }
        }
        if (!semArea.isEmpty()) {
            comVisao.addAll(segurancaService.findIdsAdministradores(semArea));
        }
        return comVisao;
    }

    /**
     * This method writes, so it opens a read-write transaction over the class-wide read-only
     * default.
     */
    @Override
    @Transactional
    public Boolean prorrogarPrazo(Integer idEmpresa, Integer idCorrespondencia, String tipoProrrogacao, Integer diasSolicitacao,
        LocalDate data, String motivo, Integer idUsuario) throws BusinessException {

        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }

        if (idCorrespondencia == null) {
            throw new BusinessException("ID da correspondência não informado.");
        }

        // Either a number of days or a date is enough to pass this check.
        if ((diasSolicitacao == null) && (data == null)) {
            throw new BusinessException("Dias para Prorrogação não informados.");
        }

        if (motivo == null || motivo.isEmpty()) {
            throw new BusinessException("Motivo da Solicitação de prorrogação não foi informado.");
        }

        if (idUsuario == null) {
            throw new BusinessException("Usuário da Solicitação de prorrogação não informado.");
        }

        Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
        if (corresp == null)  {
            throw new BusinessException("Correspondência não encontrada.");
        }

        //Criar a prorrogação
        CorrespondenciaProrrogacao prorroga = new CorrespondenciaProrrogacao();
        prorroga.setTipo(tipoProrrogacao);
        prorroga.setDatHorProrrogar(LocalDateTime.now());
        prorroga.setData(data);
        prorroga.setDias(diasSolicitacao);

        // For type "F" the stored days are the requested total minus the office term. For example,
        // 30 requested with prazoOficio 20 stores 10. Both values are unboxed here, so neither may
        // be null for this type.
        if ((tipoProrrogacao != null) && (tipoProrrogacao.equals("F"))) {
            prorroga.setDias(diasSolicitacao - corresp.getPrazoOficio());
        }
        
        prorroga.setIdUsuarioSolicitacao(idUsuario);
        prorroga.setMotivo(motivo);
        prorroga.setStatus(TipoStatusProrrogacao.PENDENTE.getCode());

        // The sequence is per company and correspondence and completes the composite key, so it is
        // fetched right before the save.
        Integer nextId = correspondenciaProrrogacaoDAO.getNextSequencia(idEmpresa, idCorrespondencia);
        prorroga.getId().setIdEmpresa(idEmpresa);
        prorroga.getId().setIdCorrespondencia(idCorrespondencia);
        prorroga.getId().setSequencia(nextId);
        correspondenciaProrrogacaoDAO.save(prorroga);

        //Criar o Historico
        criarHistorico(corresp.getId().getIdEmpresa(), corresp.getId().getIdCorrespondencia(),
            String.format("Solicitar prorrogação prazo - Inclusão: %d dia(s) - Motivo: %s ", diasSolicitacao, motivo), null, idUsuario);

        //Definir os usuários a serem notificados
        List<Integer> toIds = new ArrayList<>();
        
        //Definir deRef os usuários padrões da prorrogação
        String usuariosPostergacao = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_USUARIOS_PRORROGACAO);
        // Logins here are separated by ",", unlike the ";" lists above. An unknown login throws
        // after the extension and history were already written in this transaction.
        if ((usuariosPostergacao != null) && (!usuariosPostergacao.isEmpty())) {
            for (String usuario: usuariosPostergacao.split(",")) {
                String userTxt = usuario.trim();
                if ((userTxt == null) || (userTxt.isEmpty())) {
                    continue;
                }
                PublicUser user = segurancaService.getUsuarioByLogin(userTxt.trim());
                if (user == null) {
                    throw new BusinessException(String.format("Usuário '%s', não foi encontrado, verifique.", usuario));
                }
                toIds.add(user.getId());
            }
        }
        // Ids are appended without removing duplicates, so a user may appear both from the
        // reference list and as a default recipient.
        toIds.addAll(getIdsDefaultDestinatarios(corresp, corresp.getIdAreaResposta(), corresp.getIdUsuarioResposta(), corresp.getIdResponsavelArea()));        

        //Definir o evento
        StringBuilder eventoTxt = new StringBuilder();
        eventoTxt.append(corresp.getId().getIdCorrespondencia());
        if (corresp.getIdEntidade() != null) {
            // The entity is loaded onto the correspondence only to put its name in the event text.
            corresp.setEntidade(cadastroService.getEntidadeById(corresp.getIdEntidade()));
            eventoTxt.append(" - ").append(corresp.getEntidade().getNome());
        }
        eventoTxt.append(" - ").append(" Solicitação de prorrogação de prazo");

        String workflowAndamentoRecebidas = (String)coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
        String workflowAndamentoEnviadas = (String)coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

        // contains is a substring test on the configured workflow text. Sent correspondence (COE)
        // follows the ENVIADAS setting and received correspondence (COR) follows the RECEBIDAS
        // setting.
        boolean workflowEnviadas = ((workflowAndamentoEnviadas != null) &&
                (workflowAndamentoEnviadas.contains("SOLICITACAO_PRORROGACAO_PRAZO")) && corresp.getTipoCorrespondencia().getClasse().equals("COE"));

        boolean workflowRecebidas = ((workflowAndamentoRecebidas != null) &&
                (workflowAndamentoRecebidas.contains("SOLICITACAO_PRORROGACAO_PRAZO")) && corresp.getTipoCorrespondencia().getClasse().equals("COR"));

        boolean useCacheMail = true;

        // Mail goes out only when the matching workflow lists this event, and then it always
        // bypasses the mail cache. Otherwise no mail is generated.
        if ((workflowRecebidas) || (workflowEnviadas)) {
            useCacheMail = false;
            generateMail(corresp, toIds, idUsuario, eventoTxt.toString(), null, useCacheMail, "SOLICITACAO_PRORROGACAO_PRAZO");
        }

        return true;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Boolean aprovarProrrogacaoPrazo(Integer idEmpresa, Integer idCorrespondencia, Boolean aprovarReprovar, String motivoAprovarReprovar, Integer idUsuario) throws BusinessException {

		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (idCorrespondencia == null) {
			throw new BusinessException("ID da correspondência não informado.");
		}

		if (aprovarReprovar == null) {
			throw new BusinessException("Indicador de aprovação/reprovação não informado.");
		}

		if (idUsuario == null) {
			throw new BusinessException("Usuário da Aprovação de Prorrogação não foi informado.");
		}

		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Correspondência não foi encontrada.");
		}

		String classeCorresp = getClasseCorrespondencia(corresp);

		// The permission depends on the class of the correspondence, so the same user can be
		// allowed for one class and refused for another.
		Boolean permissao = segurancaService.hasPermissaoByUsuario(idUsuario, PermissaoCorrespondencia.resolve("APROVAR_SOLICITACAO_EXTENSAO_PRAZOS", classeCorresp));
		if (permissao == null || !permissao) {
			throw new BusinessException("Usuário não possui permissão para Aprovar a Prorrogação de prazo.");
		}

		Entidade entidade = cadastroService.getEntidadeById(corresp.getIdEntidade());
		if (entidade == null) {
			throw new BusinessException("Entidade não foi encontrada.");
		}

		// Entities classified as "PDC" need a second permission on top of the general one. A user
		// must hold both to approve or reject.
		if (entidade.getClassificacao().equals(TipoEntidade.PODER_CONCEDENTE.getCode())) {
			permissao = segurancaService.hasPermissaoByUsuario(idUsuario, PermissaoCorrespondencia.resolve("APROVAR_EXTENSAO_PRAZOS_PODER_CONC", classeCorresp));
			if (permissao == null || !permissao) {
				throw new BusinessException("Usuário não possui permissão para Aprovar a Prorrogação de prazo.");
			}
		}

		List<CorrespondenciaProrrogacao> postergacaoLst = correspondenciaProrrogacaoDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
		CorrespondenciaProrrogacao postergaData = null;
		// Only the first request in DAO order that is pending or has no status is handled.
		// Requests already decided are skipped, and any later pending ones are left untouched.
		for (CorrespondenciaProrrogacao item : postergacaoLst) {

			if (item.getStatus() == null || item.getStatus().equals(TipoStatusProrrogacao.PENDENTE.getCode())) {
				postergaData = item;
				break;
			}
		}

		if (postergaData == null) {
			throw new BusinessException("Solicitação de prorrogação não foi encontrada, verifique.");
		}

		if (postergaData.getDatHorProrrogar() == null || postergaData.getIdUsuarioSolicitacao() == null) {
			throw new BusinessException("Solicitação de prorrogação não foi encontrada.");

		} else {

			if (postergaData.getStatus() != null && postergaData.getStatus().equals(TipoStatusProrrogacao.APROVADA.getCode())) {
				throw new BusinessException("Solicitação de prorrogação não está pendente, verifique.");
			}
		}

		postergaData.setDatHorAprovacao(LocalDateTime.now());
		postergaData.setIdUsuarioResponsavel(idUsuario);
		// A rejection is recorded on the request the same way an approval is; only the flag
		// decides the final status.
		postergaData.setStatus(aprovarReprovar ? TipoStatusProrrogacao.APROVADA.getCode() : TipoStatusProrrogacao.REPROVADA.getCode());
		postergaData.setMotivoAprovaReprova(motivoAprovarReprovar);

		// Taken before the deadline changes, so the history shows the old and new deadlines side
		// by side. On rejection both values are the same.
		Integer prazoAnterior = corresp.getPrazoOficio();

		if (aprovarReprovar) {
			if (prazoAnterior == null) {
				// A missing deadline counts as zero days, e.g. null plus a 10-day extension gives
				// a 10-day deadline.
				prazoAnterior = 0;
			}

			corresp.setPrazoOficio(prazoAnterior + postergaData.getDias());

			TipoDocumento tipo = cadastroService.getTipoDocumentoById(idEmpresa, corresp.getIdTipoCorrespondencia());
			if (tipo == null) {
				throw new BusinessException("Tipo de correspondência não encontrado.");
			}

			boolean newCorresp = corresp.getId().getIdCorrespondencia() == null;
			prepareSaveCorrespondencia(newCorresp, corresp, tipo);
		}

		correspondenciaDAO.update(corresp, idUsuario);

		criarHistorico(corresp.getId().getIdEmpresa(), corresp.getId().getIdCorrespondencia(),
				String.format("Prorrogação prazo %s - Inclusão: %d dia(s), Prazo atual: %d dia(s), Novo prazo: %d dia(s), Motivo: %s ", aprovarReprovar ? "aprovada" : "reprovada",
						postergaData.getDias(), prazoAnterior, corresp.getPrazoOficio(), motivoAprovarReprovar),
				null, idUsuario);

		// Runs after the deadline update so dependent entries follow the correspondence's current
		// final date.
		updateDataFinalLancamentosCorresp(corresp, corresp.getDatFinalProtocolo(), idUsuario);

		// Obter destinatários do e-mail
		List<Integer> toIds = getIdsDefaultDestinatarios(corresp, corresp.getIdAreaResposta(), corresp.getIdUsuarioResposta(), corresp.getIdResponsavelArea());

		// Texto do evento do envio de e-mail (protocolo / entidade / evento)
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(corresp.getId().getIdCorrespondencia());

		if (corresp.getIdEntidade() != null) {
			corresp.setEntidade(cadastroService.getEntidadeById(corresp.getIdEntidade()));
			eventoTxt.append(" - ").append(corresp.getEntidade().getNome());
		}
		String aprovaReprova = aprovarReprovar ? "aprovada" : "reprovada";
		eventoTxt.append(" - ").append(" Prorrogação de prazos ").append(aprovaReprova);

		// Workflow de mudança de status - Correspondências Recebidas/Enviadas
		String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

		// The company setting is matched as a substring, so a code inside a longer name also
		// counts. The flag only applies when the correspondence class matches, "COE" for sent and
		// "COR" for received.
		boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("PRORROGACAO_PRAZO_" + aprovaReprova.toUpperCase())
				&& corresp.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("PRORROGACAO_PRAZO_" + aprovaReprova.toUpperCase())
				&& corresp.getTipoCorrespondencia().getClasse().equals("COR");
		boolean useCacheMail = true;

		// An e-mail is sent only when the company's workflow lists this event. Otherwise the
		// change is saved and logged in the history with no notification.
		if (workflowRecebidas || workflowEnviadas) {
			useCacheMail = false;
			generateMail(corresp, toIds, idUsuario, eventoTxt.toString(), null, useCacheMail, "PRORROGACAO_PRAZO_" + aprovaReprova.toUpperCase());
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModeloAssinatura getModeloAssinaturaById(Integer idModelo) {

		if (idModelo == null) {
			throw new BusinessException("Identificador do modelo não informado.");
		}

		// Items are loaded in a separate query and attached only when the model exists. A missing
		// id returns null rather than throwing.
		ModeloAssinatura modelo = modeloAssinaturaDAO.getById(idModelo);
		if (modelo != null) {
			List<ModeloAssinaturaItem> itens = modeloAssinaturaItemDAO.findByModelo(idModelo);
			modelo.setItens(itens);
		}

		return modelo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ModeloAssinatura> findModelosAssinatura(Integer idEmpresa) {

		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return modeloAssinaturaDAO.findAll(idEmpresa);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ModeloAssinatura saveModeloAssinatura(ModeloAssinatura modelo, Integer idUsuario) throws BusinessException {

		if (modelo == null) {
			throw new BusinessException("Modelo de assinatura não foi informado.");
		}

		if (modelo.getDescricao() == null || modelo.getDescricao().isEmpty()) {
			throw new BusinessException("Descrição do Modelo de assinatura não informado.");
		}

		if (modelo.getIdEmpresa() == null) {
			throw new BusinessException("Empresa não foi informada.");
		}

		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}

		// Default of one signature, used only when the caller sends no item list.
		if (modelo.getQtdAssinaturas() == null) {
			modelo.setQtdAssinaturas(1);
		}

		// Obter os dados da tela
		List<ModeloAssinaturaItem> itensView = modelo.getItens();

		// Se existir dados, obtem a qtd de assinatura ignorando os outros itens
		if (itensView != null) {
			// When items are sent, the quantity is recounted from the "ASN" items and any value
			// sent is replaced, e.g. [ASN, other, ASN] gives 2. An empty list gives 0, so no
			// default items are created below.
			int qtdAssinatura = 0;

			for (ModeloAssinaturaItem itemDB : itensView) {
				if (itemDB.getTipo().equals("ASN")) {
					qtdAssinatura++;
				}
			}

			modelo.setQtdAssinaturas(qtdAssinatura);
		}

		// Salvar dados do Modelo de Assinatura
		modelo = modeloAssinaturaDAO.save(modelo, idUsuario);

		// Excluir os Itens que estavam no banco para salvar os dados da tela
		List<ModeloAssinaturaItem> itensDB = modeloAssinaturaItemDAO.findByModelo(modelo.getId());
		// Items are replaced, not merged. Every stored row is deleted and the list sent is
		// recreated, so anything left out of the list is lost.
		if (itensDB != null && !itensDB.isEmpty()) {
			modeloAssinaturaItemDAO.deleteAll(itensDB);
		}

		// Recriar os itens do modelo
		if (itensView != null && !itensView.isEmpty()) {

			ArrayList<ModeloAssinaturaItem> itens = new ArrayList<>();

			// Sequences are renumbered from 1 in list order, whatever sequence the incoming items
			// had.
			int sequencia = 1;
			for (ModeloAssinaturaItem itemDB : itensView) {

				ModeloAssinaturaItem item = new ModeloAssinaturaItem();
				item.setDatHorCadastro(LocalDateTime.now());
				item.setIdUsuarioIns(idUsuario);

				// A sequence on the incoming item marks it as previously stored, so it also gets
				// change metadata besides the new insertion data.
				if (itemDB.getId().getSequencia() != null) {
					item.setDatHorAlteracao(LocalDateTime.now());
					item.setIdUsuarioUpd(idUsuario);
				}

				item.getId().setIdModelo(modelo.getId());
				item.getId().setSequencia(sequencia);
				item.setTipo(itemDB.getTipo());
				item.setOrdem(itemDB.getOrdem());
				item.setNome(itemDB.getNome());
				item.setCargo(itemDB.getCargo());
				item.setPosicaoVertical(itemDB.getPosicaoVertical());
				item.setPosicaoHorizontal(itemDB.getPosicaoHorizontal());

				itens.add(item);
				sequencia++;
			}

			modelo.setItens(itens);
			modeloAssinaturaItemDAO.saveAll(itens);
		} else {

			ArrayList<ModeloAssinaturaItem> itens = new ArrayList<>();

			int sequencia = 1;
			// With no items sent, placeholder signatures are generated, e.g. a quantity of 3 gives
			// "Assinatura 1" to "Assinatura 3" with order equal to the sequence.
			for (int idxAssina = 0; idxAssina < modelo.getQtdAssinaturas(); idxAssina++) {
				ModeloAssinaturaItem item = new ModeloAssinaturaItem();
				item.getId().setIdModelo(modelo.getId());
				item.getId().setSequencia(sequencia);
				item.setTipo("ASN");
				item.setNome("Assinatura " + sequencia);
				item.setOrdem(sequencia);
				item.setPosicaoVertical("10cm");
				item.setPosicaoHorizontal("4cm");
				item.setDatHorCadastro(LocalDateTime.now());
				item.setIdUsuarioIns(idUsuario);

				itens.add(item);
				sequencia++;
			}

			modelo.setItens(itens);
			modeloAssinaturaItemDAO.saveAll(itens);
		}

		return modelo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Boolean deleteModeloAssinatura(Integer idModelo) throws BusinessException {

		// Goes through the getter, so a null id raises the same "not informed" error before
		// anything is deleted.
		ModeloAssinatura modelo = getModeloAssinaturaById(idModelo);
		if (modelo == null) {
			throw new BusinessException("Modelo de assinatura não encontrado.");
		}

		try {

			modeloAssinaturaDAO.delete(modelo);

		} catch (DataAccessException daoExc) {
			// Persistence errors reach the caller as BusinessException, carrying the database
			// message.
			throw new BusinessException(daoExc.getMessage());
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Correspondencia removeNumeroProtocoloInterno(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario) throws BusinessException {
		logger.debug("Removendo número do protocolo interno, empresa={}, corresp={}", idEmpresa, idCorrespondencia);

		// Obter a correspondencia
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);

		// Nro do protocolo interno, utilizado na mensagem de log
		String nroProtocoloInterno = corresp.getNroProtocoloInterno();

		// When there is no number, nothing is saved and no history is written, but the
		// correspondence is still returned.
		if (corresp.getNroProtocoloInterno() != null) {

			// Resetar o número do protocolo interno
			corresp.setNroProtocoloInterno(null);

			// Salvar a correspondência sem o número do protocolo interno
			correspondenciaDAO.update(corresp, idUsuario);

			// Criar o histórico
			criarHistorico(idEmpresa, idCorrespondencia, String.format("Remoção do número do protocolo interno '%s'", nroProtocoloInterno), null, idUsuario);
		}

		return corresp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Boolean saveMinutaResposta(Integer idEmpresa, Integer idCorrespondencia, Integer seqAnexo, Integer idUsuario) throws BusinessException {

		// Looking up the attachment first ensures the sequence belongs to this correspondence
		// before it is set as the draft reply.
		CorrespondenciaAnexo anexo = getAnexoBySeq(idCorrespondencia, idEmpresa, seqAnexo);
		if (anexo == null) {
			throw new BusinessException("Anexo não foi encontrado, verifique os dados informados.");
		}

		if (idUsuario == null) {
			throw new BusinessException("Usuário não foi informado.");
		}

		// Obter a correspondencia
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);

		// Atualizar a minuta da carta resposta
		corresp.setSeqAnexoMinuta(seqAnexo);

		// Salvar a correspondência
		correspondenciaDAO.update(corresp, idUsuario);

		// Obter destinatários do e-mail
		List<Integer> toIds = getIdsDefaultDestinatarios(corresp, corresp.getIdAreaResposta(), corresp.getIdUsuarioResposta(), corresp.getIdResponsavelArea());

		// Criar o histórico
		criarHistorico(idEmpresa, idCorrespondencia, "Mudança de Minuta/Carta Resposta.", null, idUsuario);

		// Assunto do e-mail a ser enviado
		String assuntoEml = createAssuntoEmail(corresp, true, false);

		// Workflow de mudança de status - Correspondências Recebidas/Enviadas
		String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

		boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("MUDANCA_MINUTA_RESPOSTA")
				&& corresp.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("MUDANCA_MINUTA_RESPOSTA")
				&& corresp.getTipoCorrespondencia().getClasse().equals("COR");
		boolean useCacheMail = true;

		// Broadcast da notificação por e-mail
		if (workflowRecebidas || workflowEnviadas) {
			useCacheMail = false;
			// The cache flag is always false here, since this call is only reached when the
			// workflow condition holds.
			generateMail(corresp, toIds, idUsuario, assuntoEml, null, useCacheMail, "MUDANCA_MINUTA_RESPOSTA");
		}

		return true;
	}

  /**
   * Builds and stores a notification email for a correspondence, to be sent to emailFxa with
   * internal users on BCC, and always returns true.
   */
  @Override
  @Transactional
  public Boolean generateMailFaixa(final Integer idEmpresa, final Integer idCorrespondencia,
      final Integer idArea, final String nroCarta, final String nroDocumento,
      final String assunto, final String emailFxa, final String observacoes,
      final Integer idUsuario) {
    Empresa empresa = coreService.getEmpresaById(idEmpresa);

    String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
    // The external link cannot be built without the webapp context, so the method fails before any
    // template or email work.
    if (webAppCtx == null || webAppCtx.isEmpty()) {
      throw new BusinessException("Application Context URL não informada.");
    }

    final String eventoTxt = "Solicitação recebida";

    // Gera conteúdo do email
    HashMap<String, Object> tplData = new HashMap<String, Object>();
    tplData.put("evento", eventoTxt);
    tplData.put("documento", nroDocumento);
    tplData.put("nroCarta", nroCarta);
    tplData.put("assunto", assunto);
    tplData.put("observacoes", observacoes);
    tplData.put("empresa", empresa);
    if (idUsuario != null) {
      tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
    }
    tplData.put("sysDate", new Date(System.currentTimeMillis()));

    // The internal edit page path, e.g.
    // "/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=3&idCorrespondencia=1542", is
    // encoded whole and passed as fwId. The mailed link then points to the forward endpoint under
    // the webapp context.
    StringBuilder outLink = new StringBuilder();
    outLink.append("/pages/correspondencias/correspondenciaEdit.faces");
    outLink.append("?idEmpresa=").append(idEmpresa);
    outLink.append("&idCorrespondencia=").append(idCorrespondencia);
    String encodedURL = new EncodeDecodeURL().encode(outLink.toString());

    outLink = new StringBuilder();
    outLink.append(webAppCtx);
    outLink.append("/forwardUrl?fwId=").append(encodedURL);
    tplData.put("externalLink", outLink.toString());

    String emailContent = coreService.processTemplate(empresa.getId(), "emailLindeiro.tpl", tplData);

    // Cria chave para cache dos emails de envio
    StringBuilder chave = new StringBuilder();
    chave.append(idEmpresa).append(":");
    chave.append(idCorrespondencia).append(":");
    chave.append("FXD");
    Boolean useCache = true;

    if (useCache != null && !useCache) {
      // refaz envio do email
      chave.append(":");
      chave.append(System.currentTimeMillis());
    }

    // Recupera email por chave de acesso
    Optional<Email> emailDb = Optional.empty();
    if (useCache == null || useCache) {
      // Both CACHE and PENDENTE emails are reused, so a call made before a pending email goes out
      // rewrites its recipients and content.
      emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(),
          List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE));
    }
    Email email = emailDb.orElseGet(() -> {
      Email mailData = new Email();
      mailData.getId().setIdEmpresa(empresa.getId());
      mailData.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
      // New emails get a subject capped at 200 characters; the origin is the correspondence module
      // and the status starts as CACHE.
      if (eventoTxt.length() >= 200) {
        mailData.setAssunto(eventoTxt.substring(0, 200));
      } else {
        mailData.setAssunto(eventoTxt);
      }
      mailData.setChaveAcesso(chave.toString());
      mailData.setStatus(TipoStatusEmail.CACHE.getCode());
      return mailData;
    });

    // Resolve destinatarios
    TreeMap<Integer, EmailDestinatario> destinatarios = new TreeMap<Integer, EmailDestinatario>();

    List<CorrespondenciaDestinatario> destinaCorresp =
        findDestinatarios(idEmpresa, idCorrespondencia);
    if (destinaCorresp != null) {
      for (CorrespondenciaDestinatario correspDest : destinaCorresp) {
        if (!destinatarios.containsKey(correspDest.getIdUsuario())) {
          destinatarios.put(correspDest.getIdUsuario(), new EmailDestinatario(empresa.getId(),
              correspDest.getIdUsuario(), TipoDestinatario.EMAIL_BCC));
        }
      }
    }
    // Itera pelos destinatarios existentes
    if (email.getId().getIdEmail() != null) {
      // recupera destinatarios por email...
      List<EmailDestinatario> destinatariosMail = coreService
          .findDestinatariosByEmail(email.getId().getIdEmail(), email.getId().getIdEmpresa());
      for (EmailDestinatario emailDestino : destinatariosMail) {
        destinatarios.put(emailDestino.getId().getIdUsuarioDestino(), emailDestino);
      }
    }

    // inclui todos usuarios que recebem notificacoes de e-mail
    List<UsuarioEmailEmpresa> usuariosEmpresa =
        cadastroService.findUsuariosEmailByEmpresa(idEmpresa, "C");
    if (usuariosEmpresa != null) {
      for (UsuarioEmailEmpresa usrMail : usuariosEmpresa) {
        if (!destinatarios.containsKey(usrMail.getId().getIdUsuario())) {
          destinatarios.put(usrMail.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(),
              usrMail.getId().getIdUsuario(), TipoDestinatario.EMAIL_BCC));
        }
      }
    }

    // inclui todos no BCC
    if (idArea != null) {
      // inclui todos os usuarios da area.
      List<UsuarioArea> usuariosArea =
          segurancaService.findUsuariosAreaByEmailModulo(idEmpresa, idArea, TipoModulo.CORRESPONDENCIAS);
      if (usuariosArea != null) {
        for (UsuarioArea usu : usuariosArea) {
          destinatarios.put(usu.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(),
              usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_BCC));
        }
      }
    }

   
    // Se não houve destinatário... coloca usuario TO
    if (destinatarios.isEmpty()) {
      destinatarios.put(idUsuario, new EmailDestinatario(empresa.getId(), idUsuario, TipoDestinatario.EMAIL_TO));
    }
    
    // The external address is the only TO recipient whenever internal users were found. It is
    // stored as given, with no check for null or empty.
    EmailExterno emailExterno =
        new EmailExterno(new EmailExternoPK(), TipoDestinatario.EMAIL_TO.getCode(), emailFxa);
    ArrayList<EmailExterno> externos = new ArrayList<EmailExterno>();
    externos.add(emailExterno);

    // Cria Objetos de Persistencia do Email
    email.setDestinatarios(new ArrayList<EmailDestinatario>(destinatarios.values()));
    email.setExternos(externos);

    // atualiza assunto..
    email.setAssunto(eventoTxt);
    coreService.saveEmail(email, emailContent);

    return true;

  }

  /**
   * Like generateMailFaixa, but addressed to a supplier entity through its contact e-mail, with
   * internal users on CC.
   */
  @Transactional
  public Boolean generateMailFornecedor(final Integer idEmpresa, final Integer idCorrespondencia,
      final Integer idArea, final String nroCarta, final String nroDocumento,
      final String assunto, final Integer idEntidade, final String contrato,
      final String observacoes, final Integer idUsuario) {
    Empresa empresa = coreService.getEmpresaById(idEmpresa);

    String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
    if (webAppCtx == null || webAppCtx.isEmpty()) {
      throw new BusinessException("Application Context URL não informada.");
    }

    // The supplier must exist and have a contact e-mail before any content is built, because that
    // address is the external TO.
    Entidade entidade = cadastroService.getEntidadeById(idEntidade);
    if (entidade == null) {
      throw new BusinessException("Fornecedor não encontrado.");
    }
    if (entidade.getContatoEmail() == null || entidade.getContatoEmail().isEmpty()) {
      throw new BusinessException("E-mail do fornecedor não foi informado.");
    }

    final String eventoTxt =
        "Você possui um novo registro de comunicação, acesse o Portal para maiores informações";

    // Gera conteúdo do email
    HashMap<String, Object> tplData = new HashMap<String, Object>();
    tplData.put("fornecedor", entidade);
    tplData.put("contrato", contrato);
    tplData.put("evento", eventoTxt);
    tplData.put("documento", nroDocumento);
    tplData.put("nroCarta", nroCarta);
    tplData.put("assunto", assunto);
    tplData.put("observacoes", observacoes);
    tplData.put("empresa", empresa);
    if (idUsuario != null) {
      tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
    }
    tplData.put("sysDate", new Date(System.currentTimeMillis()));

    StringBuilder outLink = new StringBuilder();
    outLink.append("/pages/correspondencias/correspondenciaEdit.faces");
    outLink.append("?idEmpresa=").append(idEmpresa);
    outLink.append("&idCorrespondencia=").append(idCorrespondencia);
    String encodedURL = new EncodeDecodeURL().encode(outLink.toString());

    outLink = new StringBuilder();
    outLink.append(webAppCtx);
    outLink.append("/forwardUrl?fwId=").append(encodedURL);
    tplData.put("externalLink", outLink.toString());

    String emailContent = coreService.processTemplate(empresa.getId(), "emailFornecedor.tpl", tplData);

    // Cria chave para cache dos emails de envio
    StringBuilder chave = new StringBuilder();
    chave.append(idCorrespondencia).append(":");
    chave.append(idEntidade).append(":");
    chave.append(contrato);
    Boolean useCache = true;
    if (useCache != null && !useCache) {
      // refaz envio do email
      chave.append(":");
      chave.append(System.currentTimeMillis());
    }

    // Recupera email por chave de acesso
    Optional<Email> emailDb = Optional.empty();
    if (useCache == null || useCache) {
      // Only CACHE emails are reused here, unlike the PENDENTE-inclusive lookup used for the other
      // recipient kind.
      emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.CACHE));
    }
    Email email = emailDb.orElseGet(() -> {
      Email mailData = new Email();
      mailData.getId().setIdEmpresa(empresa.getId());
      mailData.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
      if (eventoTxt.length() >= 200) {
        mailData.setAssunto(eventoTxt.substring(0, 200));
      } else {
        mailData.setAssunto(eventoTxt);
      }
      mailData.setChaveAcesso(chave.toString());
      mailData.setStatus(TipoStatusEmail.CACHE.getCode());
      return mailData;
    });

    // Resolve destinatarios
    TreeMap<Integer, EmailDestinatario> destinatarios = new TreeMap<Integer, EmailDestinatario>();

    List<CorrespondenciaDestinatario> destinaCorresp =
        findDestinatarios(idEmpresa, idCorrespondencia);
    if (destinaCorresp != null) {
      for (CorrespondenciaDestinatario correspDest : destinaCorresp) {
        if (!destinatarios.containsKey(correspDest.getIdUsuario())) {
          destinatarios.put(correspDest.getIdUsuario(), new EmailDestinatario(empresa.getId(),
              correspDest.getIdUsuario(), TipoDestinatario.EMAIL_CC));
        }
      }
    }
    // Itera pelos destinatarios existentes
    if (email.getId().getIdEmail() != null) {
      // recupera destinatarios por email...
      List<EmailDestinatario> destinatariosMail = coreService
          .findDestinatariosByEmail(email.getId().getIdEmail(), email.getId().getIdEmpresa());
      for (EmailDestinatario emailDestino : destinatariosMail) {
        destinatarios.put(emailDestino.getId().getIdUsuarioDestino(), emailDestino);
      }
    }

    // inclui todos usuarios que recebem notificacoes de e-mail
    List<UsuarioEmailEmpresa> usuariosEmpresa =
        cadastroService.findUsuariosEmailByEmpresa(idEmpresa, "C");
    if (usuariosEmpresa != null) {
      for (UsuarioEmailEmpresa usrMail : usuariosEmpresa) {
        if (!destinatarios.containsKey(usrMail.getId().getIdUsuario())) {
          destinatarios.put(usrMail.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(),
              usrMail.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
        }
      }
    }

    if (idArea != null) {
      // inclui todos os usuarios da area.
      List<UsuarioArea> usuariosArea =
          segurancaService.findUsuariosAreaByEmailModulo(idEmpresa, idArea, TipoModulo.CORRESPONDENCIAS);
      if (usuariosArea != null) {
        for (UsuarioArea usu : usuariosArea) {
          destinatarios.put(usu.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(),
              usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
        }
      }
    }

    // Se não houve destinatário... coloca usuario TO
    if (destinatarios.isEmpty()) {
      destinatarios.put(idUsuario, new EmailDestinatario(empresa.getId(), idUsuario, TipoDestinatario.EMAIL_TO));
    }

    EmailExterno emailExterno = new EmailExterno(new EmailExternoPK(), TipoDestinatario.EMAIL_TO.getCode(),
        entidade.getContatoEmail());
    ArrayList<EmailExterno> externos = new ArrayList<EmailExterno>();
    externos.add(emailExterno);

    // Cria Objetos de Persistencia do Email
    email.setDestinatarios(new ArrayList<EmailDestinatario>(destinatarios.values()));
    email.setExternos(externos);

    // atualiza assunto..
    email.setAssunto(eventoTxt);
    coreService.saveEmail(email, emailContent);

    return true;

  }

  @Override
  @Transactional
  public Integer fillResumoCorrespondencias() {

    logger.debug("Removendo Status anteriores...");

    // Every stored summary is removed first and rebuilt inside this one transaction. If any
    // company fails, the whole rebuild rolls back.
    resumoStatusCorrespDAO.deleteAll();
    List<ResumoStatusCorrespondencia> resumos = new ArrayList<ResumoStatusCorrespondencia>();
    int count = 0;

    List<Empresa> empresas = coreService.findEmpresas(null, null);
    for (Empresa emp : empresas) {

      List<TipoDocumento> tiposDocto = cadastroService.findTiposDocumentos(emp.getId(), null);
      HashMap<Integer, TipoDocumento> tiposMap = new HashMap<Integer, TipoDocumento>();
      for (TipoDocumento tipDoc : tiposDocto) {
        tiposMap.put(tipDoc.getId().getIdTipoDocumento(), tipDoc);
      }

      List<EmpresaArea> areas = cadastroService.findAreasByEmpresa(emp.getId(), false);
      HashMap<Integer, EmpresaArea> areasMap = new HashMap<Integer, EmpresaArea>();
      for (EmpresaArea area : areas) {
        areasMap.put(area.getId(), area);
      }

      logger.debug("Calculando Resumo, empresa={}", emp.getSigla());
      List<Object[]> dataCorresp = resumoStatusCorrespDAO.findSummaryResumo(emp.getId());

      // The sequence restarts at 1 for each company; the key is (company id, sequence).
      int sequencia = 1;
      // One list is reused for every company, so it is cleared before each company's rows are
      // collected.
      resumos.clear();
      // Expected columns: year, month, area id, document type id, approval status, status, count.
      for (Object[] row : dataCorresp) {
        ResumoStatusCorrespondenciaPK resumoPk = new ResumoStatusCorrespondenciaPK(emp.getId(), sequencia++);
        ResumoStatusCorrespondencia resumo = new ResumoStatusCorrespondencia();
        resumo.setId(resumoPk);
        resumo.setAno((Integer) row[0]);
        resumo.setMes((Integer) row[1]);

        resumo.setIdArea((Integer) row[2]);
        if (resumo.getIdArea() != null) {
          EmpresaArea areaResumo = areasMap.get(resumo.getIdArea());
          if (areaResumo != null) {
            resumo.setSiglaArea(areaResumo.getSigla());
          }
        }

        resumo.setIdTipoDocumento((Integer) row[3]);
        if (resumo.getIdTipoDocumento() != null) {
          TipoDocumento tipoResumo = tiposMap.get(resumo.getIdTipoDocumento());
          if (tipoResumo != null) {
            resumo.setClasseDocumento(tipoResumo.getClasse());
          }
        }

        resumo.setStatusAprovacao((Integer) row[4]);
        resumo.setStatus((String) row[5]);

        // The count arrives as Integer, BigInteger or Long depending on the query result, and null
        // becomes 0. intValue keeps only the low 32 bits of values beyond int range.
        Object qtde = row[6];
        if (qtde == null) {
          qtde = Integer.valueOf(0);
        }
        if (qtde instanceof Integer) {
          resumo.setQuantidade((Integer) qtde);
        } else if (qtde instanceof BigInteger) {
          BigInteger qtdBigint = (BigInteger) qtde;
          if (qtdBigint != null) {
            resumo.setQuantidade(qtdBigint.intValue());
          }
        } else if (qtde instanceof Long) {
          Long qtdLong = (Long) qtde;
          if (qtdLong != null) {
            resumo.setQuantidade(qtdLong.intValue());
          }
        }
        // Covers count types not handled above, so quantity is never null.
        if (resumo.getQuantidade() == null) {
          resumo.setQuantidade(0);
        }

        resumos.add(resumo);
      }
      count += resumos.size();

      if (resumos.size() > 0) {
        resumoStatusCorrespDAO.saveAll(resumos);
      }

    }

    // Total number of summary rows written across all companies.
    return count;
  }

  @Override
  @Transactional
  public Boolean saveAssinador(final Integer idEmpresa, final Integer idCorrespondencia,
      final Integer idAssinador, final Integer idUsuario) throws BusinessException {
    Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
    // Only correspondence in ANDAMENTO status may have its signer changed.
    if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
      throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
    }
    // Captured before the update so the previous signer can still be notified.
    Integer idAssinadorAnterior = corresp.getIdAssinador();

    // A null idAssinador never counts as a change, so the signer cannot be cleared here and the
    // method returns false. Setting the current signer again also returns false, without a
    // permission check.
    boolean isAssinadorChanged = (idAssinador != null)
        && (corresp.getIdAssinador() == null || !corresp.getIdAssinador().equals(idAssinador));
    if (isAssinadorChanged) {
      // The required permission depends on the correspondence class.
      String permissaoAssinador =
          PermissaoCorrespondencia.resolve("ALTERAR_ASSINADOR", getClasseCorrespondencia(corresp));
      if (!segurancaService.hasPermissaoByUsuario(idUsuario, permissaoAssinador)) {
        throw new BusinessException("Você não tem permissão para atribuir o Assinador.");
      }

      correspondenciaDAO.saveAssinador(idEmpresa, idCorrespondencia, idAssinador);

      corresp.setIdAssinador(idAssinador);

      // Grava histórico
      StringBuilder respostaTxt = new StringBuilder();

      if (idAssinador != null) {
        Usuario responsavelResposta = segurancaService.getUsuarioById(idAssinador);
        respostaTxt.append(responsavelResposta.getNome());
        corresp.setAssinador(responsavelResposta);
      }

      criarHistorico(idEmpresa, idCorrespondencia, String.format("Assinador alterado: '%s' ", respostaTxt.toString()),
          null, idUsuario);

      StringBuilder eventoTxt = new StringBuilder();
      eventoTxt.append(corresp.getId().getIdCorrespondencia()).append(" - ");

      if (corresp.getEntidade() != null) {
        eventoTxt.append(corresp.getEntidade().getNome()).append(" - ");
      }

      eventoTxt.append(" novo assinador ").append(" - ");
      eventoTxt.append(respostaTxt);

      if (corresp.getNroDocumento() != null) {
        eventoTxt.append(" - ").append(corresp.getNroDocumento());
      }
      if (corresp.getNroProtocolo() != null) {
        eventoTxt.append(" - ").append(corresp.getNroProtocolo());
      }

      // Notified users are the area manager, the previous signer, the new signer and all users of
      // the correspondence area. The creator is used only when none of these exist.
      ArrayList<Integer> usuariosEnvio = new ArrayList<Integer>();
      
      if (corresp.getIdResponsavelArea() != null) {
        // verifica responsavel area
        usuariosEnvio.add(corresp.getIdResponsavelArea());
      }
      if (idAssinadorAnterior != null) {
        usuariosEnvio.add(idAssinadorAnterior);
      }
      if (idAssinador != null) {
        usuariosEnvio.add(idAssinador);
      }
     
      
      // Inclui os usuarios da Area desta Correspondência
      if (corresp.getIdArea() != null) {
        for (UsuarioArea usuarioArea : segurancaService
            .findUsuariosByArea(corresp.getIdArea())) {
          usuariosEnvio.add(usuarioArea.getId().getIdUsuario());
        }
      }
      
      if (usuariosEnvio.isEmpty() ) {
        usuariosEnvio.add(corresp.getIdUsuarioIns());
      }
      
      String assuntoEml = createAssuntoEmail(corresp, true, false);

      String workflowAndamentoRecebidas =
          (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(),
              TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
      String workflowAndamentoEnviadas =
          (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(),
              TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

      // The mail goes out only when the company's workflow setting contains
      // "MUDANCA_ASSINADOR_CARTA" and the class matches, COE for sent and COR for received. Either
      // way the change is saved and true is returned.
      boolean workflowEnviadas = workflowAndamentoEnviadas != null
          && workflowAndamentoEnviadas.contains("MUDANCA_ASSINADOR_CARTA")
          && corresp.getTipoCorrespondencia().getClasse().equals("COE");
      boolean workflowRecebidas = workflowAndamentoRecebidas != null
          && workflowAndamentoRecebidas.contains("MUDANCA_ASSINADOR_CARTA")
          && corresp.getTipoCorrespondencia().getClasse().equals("COR");

      boolean useCacheMail = true;
      
      if (workflowRecebidas || workflowEnviadas) {
        // The cache is not used, so each signer change produces its own email.
        useCacheMail = false;
        generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml, null, useCacheMail,
            "MUDANCA_ASSINADOR_CARTA");
      }

      return true;
    } else {
      return false;
    }

  }

	
	
	@Override
	public List<CorrespondenciaAssinador> findAssinadores(Integer idEmpresa, Integer idCorrespondencia) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		return correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
	}

	
	@Override
	public List<CorrespondenciaAssinador> findAssinadoresByCorrespondencias(Integer idEmpresa, List<Integer> idsCorrespondencia) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return correspondenciaAssinadorDAO.findByCorrespondencias(idEmpresa, idsCorrespondencia);
	}

	
	@Override
	public Boolean isAssinador(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario) {
		if (idEmpresa == null || idCorrespondencia == null || idUsuario == null) {
			return false;
		}
		return correspondenciaAssinadorDAO.getByAssinador(idEmpresa, idCorrespondencia, idUsuario) != null;
	}

	
	@Override
	@Transactional
	public Integer addAssinadores(Integer idEmpresa, Integer idCorrespondencia, List<Integer> idsAssinadores,
				Integer idUsuario) throws BusinessException {

		if (idsAssinadores == null || idsAssinadores.isEmpty()) {
			throw new BusinessException("Assinador não informado.");
		}

		// Validation runs before the loop, so a closed correspondence or missing permission adds
		// no signer at all.
		Correspondencia corresp = validaEdicaoAssinadores(idEmpresa, idCorrespondencia, idUsuario);
		
		StringBuilder incluidos = new StringBuilder();
		int qtdIncluidos = 0;
		for (Integer idAssinador : idsAssinadores) {
			if (idAssinador == null) {
				continue;
			}
			// Signers already on the correspondence are skipped; a repeated id in the same list is
			// caught only if this lookup sees the row saved earlier in the same transaction.
			if (correspondenciaAssinadorDAO.getByAssinador(idEmpresa, idCorrespondencia, idAssinador) != null) {
				continue;
			}
			Usuario usuario = segurancaService.getUsuarioById(idAssinador);
			CorrespondenciaAssinador assinador = new CorrespondenciaAssinador();
			assinador.getId().setIdEmpresa(idEmpresa);
			assinador.getId().setIdCorrespondencia(idCorrespondencia);
			// Sequence and ordem are read again on every insert, so each depends on the previous
			// save being visible to the DAO.
			assinador.getId().setSequencia(correspondenciaAssinadorDAO.getNextSequencia(idEmpresa, idCorrespondencia));
			assinador.setIdAssinador(idAssinador);
			assinador.setOrdem(correspondenciaAssinadorDAO.getNextOrdem(idEmpresa, idCorrespondencia));
			assinador.setDatHorCadastro(LocalDateTime.now());
			assinador.setIdUsuarioIns(idUsuario);
			assinador.setAssinador(usuario);
			CorrespondenciaAssinador assinadorDB = correspondenciaAssinadorDAO.save(assinador);
			assinadorDB.setAssinador(usuario);
			// A user the lookup does not return is still saved and counted, but left out of the
			// names in the history text.
			if (usuario != null) {
				if (!incluidos.isEmpty()) {
					incluidos.append(", ");
				}
				incluidos.append(usuario.getNome());
			}
			qtdIncluidos++;
		}
		// When nothing new was added, no history is written and the main signer is not
		// resynchronised.
		if (qtdIncluidos == 0) {
			return 0;
		}

		// Registra histórico
		criarHistorico(idEmpresa, idCorrespondencia,
						String.format("Assinador(es) incluído(s): '%s' ", incluidos.toString()), null, idUsuario);

		// Sincroniza 'correspondencia.id_assinador' com o primeiro assinador da lista.
		sincronizaAssinadorPrincipal(idEmpresa, idCorrespondencia, corresp);

		return qtdIncluidos;
	}

	
	@Override
	@Transactional
	public Boolean removeAssinador(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia,
				Integer idUsuario) throws BusinessException {

		if (sequencia == null) {
			throw new BusinessException("Sequência do assinador não informada.");
		}

		Correspondencia corresp = validaEdicaoAssinadores(idEmpresa, idCorrespondencia, idUsuario);
		
		// Localiza o registro a ser removido
		List<CorrespondenciaAssinador> assinadores = correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
		CorrespondenciaAssinador remover = null;
		for (CorrespondenciaAssinador item : assinadores) {
			// The sequence is matched in memory against this correspondence's rows only, so a
			// sequence from another correspondence is reported as not found.
			if (item.getId().getSequencia().equals(sequencia)) {
				remover = item;
				break;
			}
		}
		if (remover == null) {
			throw new BusinessException("Assinador não encontrado para remoção.");
		}

		// Falls back to the numeric user id when the signer entity is not loaded, so the history
		// text never holds null.
		String nomeAssinador = remover.getAssinador() != null
					? remover.getAssinador().getNome() : String.valueOf(remover.getIdAssinador());

		correspondenciaAssinadorDAO.delete(remover);

		// Registra histórico
		criarHistorico(idEmpresa, idCorrespondencia,
						String.format("Assinador removido: '%s' ", nomeAssinador), null, idUsuario);

		// Sincroniza o assinador principal da correspondência
		sincronizaAssinadorPrincipal(idEmpresa, idCorrespondencia, corresp);

		return true;
	}

		/**
		 * Throws unless the correspondence exists, is in ANDAMENTO status and the user holds
		 * ALTERAR_ASSINADOR for its class; callers rely on this before any change.
		 */
		private Correspondencia validaEdicaoAssinadores(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario) {
			Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);		
			
			if (corresp == null) {
				throw new BusinessException("Correspondência não foi encontrada para o ID informado.");
			}
			if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
					throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
			}

			String permissaoAssinador = PermissaoCorrespondencia.resolve("ALTERAR_ASSINADOR", getClasseCorrespondencia(corresp));
			if (!segurancaService.hasPermissaoByUsuario(idUsuario, permissaoAssinador)) {
				throw new BusinessException("Você não tem permissão para atribuir o Assinador.");
			}
			
			return corresp;
		}

		
		/**
		 * Atualiza o campo 'correspondencia.id_assinador' com o primeiro assinador da
		 * lista em correspondencia_assinador (ou null, se não houver assinadores).
		 */
		private void sincronizaAssinadorPrincipal(Integer idEmpresa, Integer idCorrespondencia, Correspondencia corresp) {
			List<CorrespondenciaAssinador> assinadores = correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
			// The main signer is whichever row the DAO returns first; with no rows it becomes
			// null, and the loaded entity is updated too so callers see the same value.
			Integer idPrincipal = assinadores.isEmpty() ? null : assinadores.get(0).getIdAssinador();
			correspondenciaDAO.saveAssinador(idEmpresa, idCorrespondencia, idPrincipal);
			if (corresp != null) {
				corresp.setIdAssinador(idPrincipal);
			}
		}

		@Override
		public void notificaAssinadores(Integer idEmpresa, Integer idCorrespondencia,
					Integer idUsuario, List<Integer> idsRemovidos) {
			Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
			if (corresp == null) {
				return;
			}
			// The subject includes the assunto but not the minuta number.
			String assuntoEml = createAssuntoEmail(corresp, true, false);
			// Workflow configurável: CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS contém MUDANCA_ASSINADOR_CARTA
			String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
			String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
			// Mail goes out only when the matching workflow setting lists MUDANCA_ASSINADOR_CARTA
			// and the class is "COR" for received or "COE" for sent correspondence.
			boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas
					.contains("MUDANCA_ASSINADOR_CARTA") && corresp.getTipoCorrespondencia().getClasse().equals("COR");
			boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas
					.contains("MUDANCA_ASSINADOR_CARTA") && corresp.getTipoCorrespondencia().getClasse().equals("COE");

			if (workflowRecebidas || workflowEnviadas) {
				// Ids are collected without removing repeats, so one user can appear more than
				// once.
				ArrayList<Integer> usuariosEnvio  = new ArrayList<>();
				if (corresp.getIdResponsavelArea() != null) {
					usuariosEnvio.add(corresp.getIdResponsavelArea());
				}
				List<CorrespondenciaAssinador> assinadores = correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
				for (CorrespondenciaAssinador assinador : assinadores) {
					usuariosEnvio.add(assinador.getIdAssinador());
				}
				if (idsRemovidos != null) {
					// Removed signers are included so they are told they no longer sign.
					usuariosEnvio.addAll(idsRemovidos);
				}
				
				if (corresp.getIdArea() != null) {
						for (UsuarioArea usuarioArea : segurancaService.findUsuariosByArea(corresp.getIdArea())) {
						usuariosEnvio.add(usuarioArea.getId().getIdUsuario());
					}
				}
				
				// The creator is the recipient of last resort when nobody else was found.
				if (usuariosEnvio.isEmpty()) {
					usuariosEnvio.add(corresp.getIdUsuarioIns());
				}
		
				generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml, null, false, "MUDANCA_ASSINADOR_CARTA");
			}
		}

		

		@Override
		public List<Correspondencia> findCorrespondenciasByProcessoOrCarta(Integer idEmpresa, String processo, String documento) {
			if (idEmpresa == null) {
				throw new BusinessException("Identificador da empresa não informado.");
			}
			// At least one of the two numbers is required; both may be given.
			if (processo == null && documento == null) {
				throw new BusinessException("Número processo ou Número do documento devem ser informados.");
			}

			return correspondenciaDAO.findCorrespondenciasByProcessoOrCarta(idEmpresa, processo, documento);
		}

		@Override
		public List<Correspondencia> findCorrespondenciasByItemContratual(Integer idEmpresa, Integer idItemContrato) {
			if (idEmpresa == null) {
				throw new BusinessException("Identificador da empresa não informado.");
			}
			if (idItemContrato == null) {
				throw new BusinessException("Item contratual não foi informado.");
			}
			List<CorrespondenciaRelacao> relacoes = correspondenciaRelacaoDAO.findRelacoesByItemContrato(idEmpresa, idItemContrato);
			ArrayList<Correspondencia> itens = new ArrayList<>();
			for (CorrespondenciaRelacao rel: relacoes) {
				itens.add(rel.getCorrespondencia());
			}
			
			return itens;
		}

		
		
		@Override
		public Page<CorrespondenciaAnexo> findCorrespondenciasAnexosFullText(FiltroCorrespondenciaVO filtro,
					Integer offset, Integer pageSize, String sortFields) {
			// A page size of 0 is raised to 1 so the division below cannot divide by zero.
			if (pageSize.equals(0)) {
				pageSize = 1;
			}
			// The offset becomes a zero-based page index by integer division, so offset 45 with
			// page size 20 gives page 2 (rows 40–59); an offset off a page boundary is rounded
			// down to its page.
			PageRequest pageRequest = PageRequest.of(offset == null ? 0 : offset / pageSize, pageSize);
			return correspondenciaAnexoDAO.fullText(filtro, pageRequest, sortFields);
		}

		@Override
		public ProcessoInterno getProcessoInternoById(Integer idEmpresa, Integer idProcessoInterno) {
			if (idEmpresa == null) {
				throw new BusinessException("Identificador da empresa não informado.");
			}
			return processoInternoDAO.getById(idEmpresa, idProcessoInterno);
		}

		@Override
		public List<ProcessoInterno> findProcessosInternos(Integer idEmpresa, String search, String nroProcesso,
					Integer processoInterno) {
			if (idEmpresa == null) {
				throw new BusinessException("Identificador da empresa não informado.");
			}

			return processoInternoDAO.findAll(idEmpresa, search, nroProcesso, processoInterno);
		}

		
		
		@Override
		@Transactional
		public ProcessoInterno saveProcessoInterno(ProcessoInterno processoInterno, String usuario) throws BusinessException {
			if (processoInterno == null) {
				throw new BusinessException("Processo interno não foi informado.");
			}
			
			PublicUser user = segurancaService.getUsuarioByLogin(usuario);
			Integer idEmpresa = processoInterno.getId().getIdEmpresa();
			// A new id is drawn from the company's sequence only when none is set, so saving an
			// existing record keeps its id.
			if (processoInterno.getId().getIdProcessoInterno() == null) {
				Integer nextId = processoInternoDAO.getNextSeq(idEmpresa);
				processoInterno.getId().setIdProcessoInterno(nextId++);
			}
			
			// Registration time and inserting user are set only on first save, so later edits keep
			// the originals.
			if (processoInterno.getDatHorCadastro() == null) {
				processoInterno.setDatHorCadastro(LocalDateTime.now());
				processoInterno.setIdUsuarioIns(user.getId());
			}
		
			return processoInternoDAO.save(processoInterno);
		}

		@Override
		@Transactional
		public Integer updateMetadata(Integer idEmpresa, Integer idAnexo) throws BusinessException {
			// Returns 1 when the attachment was found and reindexed, 0 when no attachment matches.
			CorrespondenciaAnexo correspAnexo = correspondenciaAnexoDAO.getByAnexo(idEmpresa, idAnexo);
			if (correspAnexo != null) {
				CorrespondenciaAnexoPK correspAnxId = correspAnexo.getId();
				correspondenciaAnexoDAO.manualIndex(idEmpresa, correspAnxId.getIdCorrespondencia(), correspAnxId.getSequencia());
				
				return 1;
			}
			
			return 0;
		}

		
		
		@Override
		public List<CorrespondenciaProrrogacao> findProrrogacoes(Integer idEmpresa, Integer idCorrespondencia) {
			return correspondenciaProrrogacaoDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
		}

		
		@Override
		public CorrespondenciaProrrogacao getLastProrrogacao(Integer idEmpresa, Integer idCorrespondencia) {
			if (idCorrespondencia == null) {
				throw new BusinessException("ID da correspondência não informado.");
			}
			if (idEmpresa == null) {
				throw new BusinessException("ID da empresa não informado.");
			}

			return correspondenciaProrrogacaoDAO.getLastProrrogracao(idEmpresa, idCorrespondencia);
		}

		




		/**
		 * Builds "id - sigla[ - nroDocumento][ - nroMinuta][ - assunto]"; id 123, sigla "XYZ", no
		 * document and assunto "Reunião" give "123 - XYZ - Reunião".
		 */
		private String createAssuntoEmail(Correspondencia correspondencia, Boolean incluirAssunto, Boolean incluirNroMinuta) {
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(correspondencia.getId().getIdCorrespondencia()); 
			
			Empresa empresa   = coreService.getEmpresaById(correspondencia.getId().getIdEmpresa());
			eventoTxt.append(" - ").append(empresa.getSigla());
			
			if (correspondencia.getNroDocumento() != null) {
				eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
			}
			if (incluirNroMinuta) {
				eventoTxt.append(" - ").append(correspondencia.getNroMinuta());
			}
			if (incluirAssunto) {
				eventoTxt.append(" - ").append(correspondencia.getAssunto());
			}			
			return eventoTxt.toString();
		}

		@Override
		public List<CorrespondenciaAprovacaoTema> findAprovacoesByTema(Integer idEmpresa, Integer idTema) {
			return correspondenciaAprovacaoTemaDAO.findAllByTema(idEmpresa, idTema);
		}

		@Override
		@Transactional
		public CorrespondenciaAprovacaoTema saveAprovacaoTema(CorrespondenciaAprovacaoTema aprovacaoTema, Integer idUsuario) {
			// The new ordem is one more than the highest ordem returned for this company with a
			// null tema; existing ordens 1, 3 and 2 give 4, and no rows give 1.
			List<CorrespondenciaAprovacaoTema> aprovacoesDB = findAprovacoesByTema(aprovacaoTema.getIdEmpresa(), null);
			int ordem = 0;
			for (CorrespondenciaAprovacaoTema aprova: aprovacoesDB) {
				if (ordem < aprova.getOrdem()) {
					ordem = aprova.getOrdem();
				}
			}
			
			ordem++;
			aprovacaoTema.setOrdem(ordem);
			
			// These checks run after the ordem is computed, but they throw before anything is
			// saved.
			if (aprovacaoTema.getIdArea() == null) {
				throw new BusinessException("Área não foi encontrada.");
			}
			if (aprovacaoTema.getIdAprovador() == null) {
				throw new BusinessException("Aprovador não foi encontrado.");
			}
			
			EmpresaArea area = cadastroService.getAreaById(aprovacaoTema.getIdArea());
			aprovacaoTema.setArea(area);
			
			Usuario aprovador = segurancaService.getUsuarioById(aprovacaoTema.getIdAprovador());
			aprovacaoTema.setAprovador(aprovador);
			
			return correspondenciaAprovacaoTemaDAO.save(aprovacaoTema, idUsuario);
		}

		@Override
		public CorrespondenciaAprovacaoTema getAprovacaoTemaById(Integer idAprovacao) {
			return correspondenciaAprovacaoTemaDAO.getById(idAprovacao);
		}

		@Override
		@Transactional
		public Boolean deleteAprovacaoTema(Integer idAprovacao) {
			// Returns false instead of throwing when the approval does not exist.
			CorrespondenciaAprovacaoTema aprovacaoTema = correspondenciaAprovacaoTemaDAO.getById(idAprovacao);
			if (aprovacaoTema != null) {
				correspondenciaAprovacaoTemaDAO.delete(aprovacaoTema);
				return true;
			}
			return false;
		}

		@Override
		@Transactional
		public void updateTemaAprovacao(Integer idEmpresa, Integer idCorrespondencia, Integer idTema) throws BusinessException {
			correspondenciaDAO.updateTemaAprovacao(idEmpresa, idCorrespondencia, idTema);
		}

		
		private void calcularDatFinalOrPrazo(Integer idEmpresa, Correspondencia corresp, Integer prazoPadraoOficio) {
			LocalDate datRecebLdt = corresp.getDatRecebimento();

			String calculaPrazo = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_CALCULO_PRAZO);
			// A missing CORRESPONDENCIA_CALCULO_PRAZO value behaves like "DFP": the final date is
			// always recomputed from the reception date and the prazo, replacing any final date
			// already set.
			if (calculaPrazo == null || calculaPrazo.equals("DFP")) { // calcula prazo final a partir da data de recebimento
				Integer prazoOficio = corresp.getPrazoOficio();
				if (prazoOficio == null) {
					prazoOficio = prazoPadraoOficio;
				}
				// The default prazo is stored only when the correspondence had none, so an
				// explicit prazo is never replaced.
				if (corresp.getPrazoOficio() == null) {
					corresp.setPrazoOficio(prazoOficio);
				}
				corresp.setDatFinalProtocolo(
					calcularDataFinalPorPrazo(idEmpresa, datRecebLdt, prazoOficio, corresp.getTipoPrazo()));
			}
			else if (calculaPrazo.equals("PZD")) { // calcula prazo a partir da data final
				// In "PZD" mode an existing final date is kept and the prazo is derived from it;
				// only when the final date is absent does this fall back to the "DFP" calculation.
				LocalDate dataFinal = corresp.getDatFinalProtocolo();
				if (dataFinal == null) {
					Integer prazoOficio = corresp.getPrazoOficio();
					if (prazoOficio == null) {
						prazoOficio = prazoPadraoOficio;
					}
					corresp.setPrazoOficio(prazoOficio);
					corresp.setDatFinalProtocolo(
						calcularDataFinalPorPrazo(idEmpresa, datRecebLdt, prazoOficio, corresp.getTipoPrazo()));
				}
				else {
					LocalDate dataRecebimento = corresp.getDatRecebimento();
					if (dataRecebimento == null) {
						// Without a reception date the prazo is counted from today.
						dataRecebimento = LocalDate.now();
					}
					// The day count is absolute, so the prazo comes out the same whichever date is
					// earlier; a reception on the 1st and a final date on the 11th of the same
					// month give 10 either way.
					Long prazoOficio = Math.abs(ChronoUnit.DAYS.between(dataRecebimento, dataFinal));
					corresp.setPrazoOficio(prazoOficio.intValue());
				}
			}
			else if (calculaPrazo.equals("AMB")) {
				// "AMB" hands the whole calculation to calcularPrazoBidirecional; any other
				// configured value leaves both the prazo and the final date unchanged.
				calcularPrazoBidirecional(idEmpresa, corresp, prazoPadraoOficio);
			}
		}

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
		ObrigacaoContratual obrigacao = lancamentos.get(0).getObrigacao();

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
		novaCorresp.setTipoCorrespondencia(tiposDocumentos.get(0));
		novaCorresp.setIdEntidade(idEntidade);
		novaCorresp.setIdTipoCorrespondencia(tiposDocumentos.get(0).getId().getIdTipoDocumento());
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

	/** Date bounds from the screens become LocalDate in the JVM zone; null stays null. */
	private static LocalDate paraLocalDate(Date data) {
		if (data instanceof java.sql.Date dataSql) {
			return dataSql.toLocalDate();
		}
		return data != null ? LocalDate.ofInstant(data.toInstant(), java.time.ZoneId.systemDefault()) : null;
	}
}
