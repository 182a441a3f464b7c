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
		Page<Correspondencia> pages = correspondenciaDAO.fullText(empresas, descricao,
				tiposCorrespondencias, classeDocumento, areas, status, statusAprovacao, datInicial, datFinal, prazos,
				tipoData, nroCartaIdCorresp,
				entidades, itemContrato, nroDocumento, nroProtocolo, nroProcesso, nroProcessoInterno, 
				idTema, idFornecedor, idsUsuarioCadastro, idsUsuarioProtocolo, pageRequest, sortFields);
		
		return pages;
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

}
