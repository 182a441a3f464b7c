/*
 * Spring service behind PleitoService for claims ("pleitos") and their lookup tables. It checks
 * input, hands persistence to one DAO per table, and keeps a claim's revisions, characteristics,
 * bases, schedules, approved values, histories and attached GED files consistent with one another.
 * It recomputes ranking and NPV (VPL) values and builds report objects from positional Object[]
 * query rows. savePleito is the main write path: it validates and saves the claim, ensures its
 * revisions exist, then syncs the bridge, histories, new characteristics and approved values,
 * recalculates VPL and records one audit entry. The instance holds only injected collaborators and
 * a logger, so calls share no mutable state apart from the database.
 */
package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geral.TipoFluxoCaixaDAO;
import br.com.galmetec.gesconsys.business.dao.per.EventoCronogramaPerDAO;
import br.com.galmetec.gesconsys.business.dao.per.TipoEventoPerDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.CaracteristicaCronogramaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.FaixaValorDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.FinalidadePleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.GrupoTrabalhoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.NivelAgenciaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoEstudoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRankingFatorDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRevisaoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRodoviaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoStatusDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoStatusExecucaoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoTipoDesequilibrioDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoValorAprovadoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PossibilidadeExitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PrioridadePleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.StatusAgenciaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.TipoCaracteristicaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.TipoPleitoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.FichaPleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoAcaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import java.util.ArrayList;
import java.util.Date;
import org.springframework.dao.DataAccessException;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleitoBase;
import br.com.galmetec.gesconsys.beans.pleito.TipoStatusCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.PleitoResumoVO;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import br.com.galmetec.gesconsys.beans.pleito.GrupoResumoVO;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoStatusExecucao;
import java.util.LinkedHashMap;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import java.io.File;
import br.com.galmetec.gesconsys.beans.per.EventoCronogramaPer;
import br.com.galmetec.gesconsys.vo.relatorio.ReequilibrioContratualVO;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatusExecucao;
import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;
import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;
import br.com.galmetec.gesconsys.beans.pleito.TipoPossibilidadeExito;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.pleito.GrupoTrabalho;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodovia;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodoviaPK;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import java.time.LocalDateTime;
import java.time.Period;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.per.TipoEventoPer;
import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;
import br.com.galmetec.gesconsys.beans.pleito.FinalidadePleito;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRankingFator;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;

@Service
@Transactional(readOnly = true)
public class PleitoServiceImpl implements PleitoService {

	/**
	 * Divisor that turns currency values into thousands for the general summary. BigDecimal.divide
	 * without a MathContext is exact here because dividing by a power of ten always terminates:
	 * for example 12345.67 becomes 12.34567.
	 */
	private final static BigDecimal HUM_MIL = new BigDecimal("1000");

	/**
	 * Collaborating services: company, index, template and e-mail data; PER structures and e-mail
	 * user lists; GED attachment storage; users and audit records. The DAO fields below each serve
	 * one table or query family.
	 */
	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private GedService gedService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private FaixaValorDAO faixaValorDAO;

	@Autowired
	private GrupoTrabalhoDAO grupoTrabalhoDAO;

	@Autowired
	private PleitoDAO pleitoDAO;

	@Autowired
	private PleitoRevisaoDAO pleitoRevisaoDAO;

	@Autowired
	private PleitoEstudoDAO pleitoEstudoDAO;

	@Autowired
	private PleitoRodoviaDAO pleitoRodoviaDAO;

	@Autowired
	private PleitoValorAprovadoDAO pleitoValorAprovadoDAO;

	@Autowired
	private CaracteristicaCronogramaDAO caracteristicaCronogramaDAO;

	@Autowired
	private EventoCronogramaPerDAO eventoCronogramaPerDAO;

	@Autowired
	private StatusAgenciaDAO statusAgenciaDAO;

	@Autowired
	private PossibilidadeExitoDAO possibilidadeExitoDAO;

	/**
	 * The field name statusPleitoDAO holds a PleitoStatusDAO, and statusExecucaoPleitoDAO below
	 * holds a PleitoStatusExecucaoDAO.
	 */
	@Autowired
	private PleitoStatusDAO statusPleitoDAO;

	@Autowired
	private PleitoStatusExecucaoDAO statusExecucaoPleitoDAO;

	@Autowired
	private PleitoTipoDesequilibrioDAO pleitoTipoDesequilibrioDAO;

	@Autowired
	private PleitoRankingFatorDAO pleitoRankingFatorDAO;

	@Autowired
	private TipoCaracteristicaDAO tipoCaracteristicaDAO;

	@Autowired
	private TipoPleitoDAO tipoPleitoDAO;

	@Autowired
	private FinalidadePleitoDAO finalidadePleitoDAO;

	@Autowired
	private NivelAgenciaDAO nivelAgenciaDAO;

	@Autowired
	private TipoEventoPerDAO tipoEventoPerDAO;

	@Autowired
	private PrioridadePleitoDAO prioridadePleitoDAO;

	@Autowired
	private TipoFluxoCaixaDAO tipoFluxoCaixaDAO;

	private Logger logger = LoggerFactory.getLogger(PleitoServiceImpl.class);

	/**
	 * Scales the five summary values to thousands in place and returns the same object, so the
	 * instance already held in the grouping map or item list changes too. Null values are left
	 * alone. Calling it twice on one object divides by a million.
	 */
	private ResumoGeralVO divide1000(ResumoGeralVO resumoBase) {
		ResumoGeralVO result = resumoBase;
		if (result.getValPerOriginal() != null) {
			result.setValPerOriginal(result.getValPerOriginal().divide(PleitoServiceImpl.HUM_MIL));
		}
		if (result.getValPleitoAprovado() != null) {
			result.setValPleitoAprovado(result.getValPleitoAprovado().divide(PleitoServiceImpl.HUM_MIL));
		}

		if (result.getValPerAtual() != null) {
			result.setValPerAtual(result.getValPerAtual().divide(PleitoServiceImpl.HUM_MIL));
		}

		if (result.getValPleitoPendente() != null) {
			result.setValPleitoPendente(result.getValPleitoPendente().divide(PleitoServiceImpl.HUM_MIL));
		}

		if (result.getValPleitoAtualPendente() != null) {
			result.setValPleitoAtualPendente(result.getValPleitoAtualPendente().divide(PleitoServiceImpl.HUM_MIL));
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Pleito getPleitoById(Integer idPleito, Integer idEmpresa) {

		// The company id is checked before the claim id. The DAO result may be null; callers such
		// as removePleito and saveArquivo's counterparts treat null as "not found".
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (idPleito == null) {
			throw new BusinessException("Identificador do pleito não informado.");
		}

		return pleitoDAO.getById(idPleito, idEmpresa);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PleitoValorAprovado getValorAprovadoById(Integer idPleito, Integer idEmpresa, Integer anoConcessao,
			Character tipoCaracteristica, String tipoFluxoCxa) {

		// Approved values have a five-part key: claim, company, concession year, characteristic
		// type and cash-flow type. The cash-flow type must also be non-empty. The lookup goes
		// through pleitoDAO, not pleitoValorAprovadoDAO.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (idPleito == null) {
			throw new BusinessException("Identificador do Pleito não informado.");
		}
		if (anoConcessao == null) {
			throw new BusinessException("Identificador do ano Aprovado não informado.");
		}

		if (tipoCaracteristica == null) {
			throw new BusinessException("Identificador do tipoCaracteristica não informado.");
		}

		if (tipoFluxoCxa == null || tipoFluxoCxa.isEmpty()) {
			throw new BusinessException("Tipo do fluxo de caixa não informado.");
		}

		return pleitoDAO.getPleitoAprovadoById(idPleito, idEmpresa, anoConcessao, tipoCaracteristica, tipoFluxoCxa);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HistoricoPleito getPleitoHistoricoBySeq(Integer idPleito, Integer idEmpresa, Integer seqHistorico) {

		// All three key parts are required before the DAO is asked for one history entry.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (idPleito == null) {
			throw new BusinessException("Identificador do pleito não informado.");
		}

		if (seqHistorico == null) {
			throw new BusinessException("Sequência do histórico não informada.");
		}

		return pleitoDAO.getHistoricoBySeq(idPleito, idEmpresa, seqHistorico);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PleitoArquivo getPleitoArquivoBySeq(Integer idPleito, Integer idEmpresa, Integer seqArquivo) {

		// Same three-part key check as for histories, for one claim file.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (idPleito == null) {
			throw new BusinessException("Identificador do pleito não informado.");
		}

		if (seqArquivo == null) {
			throw new BusinessException("Identificador da sequência  não informado.");
		}

		return pleitoDAO.getArquivoBySeq(idPleito, idEmpresa, seqArquivo);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Pleito> findPleitos(Integer idEmpresa, String searchTxt) {

		// searchTxt goes to the DAO unchanged and may be null; findReequilibrioContratual calls
		// this with null to list every claim of a company.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return pleitoDAO.findAll(idEmpresa, searchTxt);
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#savePleito(br.com.galmetec.gesconsys.beans.pleito.Pleito, java.util.List, java.util.List, java.util.List, br.com.galmetec.gesconsys.beans.pleito.PleitoBridge, java.lang.Boolean, java.lang.Integer, java.lang.String)
	 */
	@Override
	@Transactional
	public FichaPleito savePleito(Pleito pleito
			, List<HistoricoPleito> historico
			, List<CaracteristicaPleito> caracteristicas
			, List<PleitoValorAprovado> valoresAprovados
			, PleitoBridge pleitoBridge
			, Boolean visaoBasica
			, Integer idUsuario
			, String ipExterno) throws BusinessException {
		// Required fields are checked before anything is read or written, so an incomplete claim
		// fails before any row changes.
		if (pleito.getDescricao() == null || pleito.getDescricao().length() == 0)
			throw new BusinessException("Descrição do pleito não informada.");
		if (pleito.getIdTipoPleito() == null)
			throw new BusinessException("Tipo de pleito não informado.");
		if (pleito.getIdStatusPleito() == null)
			throw new BusinessException("Status do Pleito não informado.");

		// The status record is loaded so that its status code can be copied onto the claim as an
		// Integer. An id that resolves to nothing is rejected.
		PleitoStatus statusPleito = getStatusPleitoById(pleito.getIdStatusPleito());
		if (statusPleito == null)
			throw new BusinessException("Status do pleito não encontrado.");
		pleito.setStatus(Integer.valueOf(statusPleito.getStatus()));

		// The claim type is loaded only to prove it exists. getTipoPleitoById also rejects id 0.
		TipoPleito tipoPleito = getTipoPleitoById(pleito.getIdTipoPleito());
		if (tipoPleito == null)
			throw new BusinessException("Tipo de pleito não encontrado.");

		// Collects every kind of change made during this call. It is returned inside the
		// FichaPleito and decides which single audit entry is written at the end.
		Pleito pleitoDB = null;
		List<TipoAcaoPleito> acoes = new ArrayList<TipoAcaoPleito>();

		// Se não possuir o valor atualizado do índice IRT, usar zero.
		IndiceReajuste idxReajuste = coreService.getEmpresaById(pleito.getId().getIdEmpresa()).getIndiceReajuste();
		// The company's readjustment index gives the IRT value passed on to saveCaracteristica and
		// recalculaVPLPleito. A company without an index falls back to zero.
		BigDecimal valorIRT = null;
		if (idxReajuste == null)
			valorIRT = BigDecimal.ZERO;
		else
			valorIRT = idxReajuste.getIndiceIrt();

		// The ranking is recomputed from the claim's current factor ids on every save, before the
		// claim is persisted, so the stored row always carries a ranking consistent with those
		// ids.
		pleito.setRanking(calculaRankingPleito(pleito.getId().getIdEmpresa()
				, pleito.getIdNivelAgencia()
				, pleito.getIdPrioridade()
				, pleito.getIdFaixa()
				, pleito.getIdDisponibilidade()
				, pleito.getIdPossibilidadeJur()
				, pleito.getIdPossibilidadeAdm()
				, pleito.getIdComplexidade()));

		// For an existing id, the stored row is reloaded and saved again only when it is missing
		// or differs by equals. An unchanged claim causes no write and no PLEITO_MODIFICAR flag.
		if (pleito.getId().getIdPleito() != null){
			pleitoDB = pleitoDAO.getById(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
			if (pleitoDB == null || !pleito.equals(pleitoDB)){
				pleito = pleitoDAO.save(pleito, idUsuario);
				acoes.add(TipoAcaoPleito.PLEITO_MODIFICAR);
			}
		} else {
			// New claim: the instance returned by save replaces the local one, because every later
			// step reads the claim id from it.
			pleito = pleitoDAO.save(pleito, idUsuario);
			//Incluir a primeira revisão do pleito, caso ainda não possua uma.
			if (pleito.getRevisaoAtual() == null){
				RevisaoPleito revisao = new RevisaoPleito();
				revisao.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
				revisao.getId().setIdPleito(pleito.getId().getIdPleito());
				revisao.getId().setRevisao(0);
				revisao.setTipoRevisao(TipoRevisao.REVISAO_ORCADA.getCode());
				revisao.setDatRevisao(pleito.getDatHorCadastro().toLocalDate());
				revisao.setDescricao("Revisão inicial");
				pleitoRevisaoDAO.saveRevisao(revisao, idUsuario);
				pleito.setRevisaoAtual(0);
				pleito = pleitoDAO.save(pleito, idUsuario);
			}
			acoes.add(TipoAcaoPleito.PLEITO_INCLUIR);
		}

		// Validar se existe dois registros de tipo 'ORCAR' e 'APROVAR'
		// em caso de requerer, incluir.
		List<RevisaoPleito> revisoes = findRevisoesPleito(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), visaoBasica, null);
		int idxOrc = 0;
		int idxApv = 0;
		for (RevisaoPleito revisao : revisoes) {
			if (revisao.getTipoRevisao().equals(TipoRevisao.REVISAO_ORCADA.getCode())){
				idxOrc++;
			} else if (revisao.getTipoRevisao().equals(TipoRevisao.REVISAO_APROVADA.getCode())){
				idxApv++;
			}
		}
		// In the basic view, revision 0 (orçada) and revision 1 (aprovada) are created when
		// missing; a null visaoBasica counts as false. For a new claim, revision 0 was just
		// created above, so idxOrc is 1 and only the approved revision is added.
		if (visaoBasica != null && visaoBasica){
			if (idxOrc == 0){
				addRevisaoOrcamento(pleito, visaoBasica, idUsuario);
			}
			if (idxApv == 0){
				addRevisaoAprovada(pleito, visaoBasica, idUsuario);
			}
		}

		// A bridge is stored only when it and its revisaoBridge are present. It takes the claim's
		// key and is saved only when the stored copy is missing or differs. Otherwise any stored
		// bridge for the claim is deleted.
		if (pleitoBridge != null && pleitoBridge.getRevisaoBridge() != null){
			if (pleitoBridge.getDesDocumento() != null || pleitoBridge.getRevisaoBridge() != null){
				pleitoBridge.getId().setIdPleito(pleito.getId().getIdPleito());
				pleitoBridge.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
				PleitoBridge bridgeDB = pleitoDAO.getBridgeById(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
				if (bridgeDB == null || !bridgeDB.equals(pleitoBridge)){
					pleitoDAO.saveBridge(pleitoBridge, idUsuario);
					acoes.add(TipoAcaoPleito.PLEITO_BRIDGE_ATUALIZAR);
				}
			}
		} else {
			pleitoDAO.deleteBridge(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito());
		}

		// A null list leaves histories untouched. A non-null list is treated as the complete set,
		// so an empty list deletes every stored, non-external-filtered history of the claim.
		if (historico != null){
			// Remover cada um dos itens não incluídos na lista de históricos.
			List<HistoricoPleito> histDB = pleitoDAO.findHistorico(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), false);
			// Walks the stored rows from the end and deletes each one whose id is absent from the
			// incoming list. The HISTORICO_REMOVER flag is added at most once.
			for (int idx = histDB.size() - 1; idx >= 0; idx--) {
				Boolean found = false;
				for (HistoricoPleito itemHst : historico) {
					if (itemHst.getId().equals(histDB.get(idx).getId())){
						found = true;
						break;
					}
				}
				if (!found){
					pleitoDAO.deleteHistorico(histDB.get(idx));
					if (!acoes.contains(TipoAcaoPleito.HISTORICO_REMOVER))
						acoes.add(TipoAcaoPleito.HISTORICO_REMOVER);
				}
			}

			// idx is 1-based and is used only in error messages, so the second entry without a
			// description reports "Histórico '2'".
			int idx = 0;
			Integer seqUltData = null;
			LocalDate datUltHist = null;
			for (HistoricoPleito iteHist : historico) {

				// Keeps the sequence of the entry with the latest history date. isBefore is
				// strict, so on equal dates the first entry seen wins. For example, sequences 4, 7
				// and 9 on days d1 < d2 = d2 give 7.
				if (datUltHist == null || datUltHist.isBefore(iteHist.getDatHistorico())){
					datUltHist = iteHist.getDatHistorico();
					seqUltData = iteHist.getId().getSequencia();
				}

				idx++;
				if (iteHist.getDescricao() == null || iteHist.getDescricao().length() == 0)
					throw new BusinessException(String.format("Histórico '%d': Descrição do histórico não informada.", idx));

				// A non-null registration timestamp marks an entry that is already persisted. It
				// is reloaded by key and saved only if changed. New entries first take the claim
				// id, which a claim created in this call did not have yet.
				if (iteHist.getDatHorCadastro() != null){
					HistoricoPleito itemDB = pleitoDAO.getHistoricoBySeq(iteHist.getId().getIdPleito(), iteHist.getId().getIdEmpresa(), iteHist.getId().getSequencia());
					if (itemDB == null || !itemDB.equals(iteHist)){
						pleitoDAO.saveHistorico(iteHist, idUsuario);
						if (!acoes.contains(TipoAcaoPleito.HISTORICO_MODIFICAR))
							acoes.add(TipoAcaoPleito.HISTORICO_MODIFICAR);
					}
				} else {
					iteHist.getId().setIdPleito(pleito.getId().getIdPleito());
					pleitoDAO.saveHistorico(iteHist, idUsuario);
					if (!acoes.contains(TipoAcaoPleito.HISTORICO_INCLUIR))
						acoes.add(TipoAcaoPleito.HISTORICO_INCLUIR);
				}
				// Runs once per entry, each time with the running latest sequence, so the final
				// call stores the overall latest. The entry's own key and external flag are used.
				updatePleitoHistorico(iteHist.getId().getIdPleito()
						, iteHist.getId().getIdEmpresa()
						, seqUltData
						, iteHist.isExternoFlag());
			}
		}

		// Only characteristics without a claim id, meaning new ones, are saved here. Their errors
		// are prefixed with the 1-based position, for example "Característica '2':" followed by
		// the original message. Each saveCaracteristica call also recalculates VPL and writes its
		// own audit entry.
		if (caracteristicas != null){

			int idx = 0;
			for (CaracteristicaPleito carPlt : caracteristicas) {
				idx++;
				if (carPlt.getId().getIdPleito() == null){
					try {
						saveCaracteristica(pleito, carPlt, idUsuario, valorIRT, visaoBasica, null);
					} catch (BusinessException bizExc){
						throw new BusinessException(String.format("Característica '%d':%s", idx, bizExc.getMessage()));
					}
				}
			}
		}
		// Recalculated after the characteristics loop, so the claim's VPL values reflect its
		// stored characteristics even when this call added none.
		recalculaVPLPleito(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito(), valorIRT, visaoBasica, idUsuario);

		// Remover os valores aprovados gravados que não constam na lista informada.
		List<PleitoValorAprovado> pva = pleitoValorAprovadoDAO.findValoresAprovados(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito());
		for (int idx = pva.size() - 1; valoresAprovados != null && idx >= 0; idx--) {
			Boolean foundVl = false;
			for (PleitoValorAprovado itemAprovado : valoresAprovados) {
				if (itemAprovado.getId().equals(pva.get(idx).getId())){
					foundVl = true;
				}
			}

			if (!foundVl){
				pleitoValorAprovadoDAO.deleteValorAprovado(pva.get(idx));
				if (!acoes.contains(TipoAcaoPleito.PLEITO_VALOR_APROVADO_INCLUIR))
					acoes.add(TipoAcaoPleito.PLEITO_VALOR_APROVADO_INCLUIR);
			}
		}

		// Ajustar a identificação do pleito em cada item de valor.
		if (valoresAprovados != null){
			int idx = 0;
			for (PleitoValorAprovado itemApr : valoresAprovados) {
				if (itemApr.getDatHorCadastro() != null){
					PleitoValorAprovado itemDB = pleitoDAO.getPleitoAprovadoById(itemApr.getId().getIdPleito()
							, itemApr.getId().getIdEmpresa()
							, itemApr.getId().getAnoConcessao()
							, itemApr.getId().getTipoCaracteristica()
							, itemApr.getId().getTipoFluxoCaixa());
					if (itemDB == null || !itemDB.equals(itemApr)){
						pleitoValorAprovadoDAO.savePleitoAprovado(itemApr, idUsuario);
						if (!acoes.contains(TipoAcaoPleito.PLEITO_VALOR_APROVADO_MODIFICAR))
							acoes.add(TipoAcaoPleito.PLEITO_VALOR_APROVADO_MODIFICAR);
					}
				} else {
					itemApr.getId().setIdPleito(pleito.getId().getIdPleito());
					itemApr.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
					pleitoValorAprovadoDAO.savePleitoAprovado(itemApr, idUsuario);
					if (!acoes.contains(TipoAcaoPleito.PLEITO_VALOR_APROVADO_INCLUIR))
						acoes.add(TipoAcaoPleito.PLEITO_VALOR_APROVADO_INCLUIR);

				}
			}
		}

		// The returned FichaPleito wraps the claim as saved in this call, together with the
		// collected action flags.
		FichaPleito ficha = new FichaPleito(pleito);
		ficha.setAcoesPleito(acoes);

		// Registrar na auditoria as principais ações realizadas.
		if (acoes.contains(TipoAcaoPleito.PLEITO_INCLUIR)){
			// Only one audit entry is written, chosen in this priority order: inclusion,
			// modification, history include, modify and remove, then characteristic remove and
			// modify. Bridge and approved-value flags produce no entry here. A new claim saved
			// with new histories therefore logs only "Incluir Pleito - <id>".
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Incluir Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.PLEITO_INCLUIR.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.PLEITO_MODIFICAR)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Modificar Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.PLEITO_MODIFICAR.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.HISTORICO_INCLUIR)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Incluir Histórico, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_INCLUIR.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.HISTORICO_MODIFICAR)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Modificar Histórico, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_MODIFICAR.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.HISTORICO_REMOVER)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Remover Histórico, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_REMOVER.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.CARACTERISTICA_REMOVER)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					, "Remover Característica, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.CARACTERISTICA_REMOVER.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.CARACTERISTICA_MODIFICAR)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					, "Modificar Característica, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.CARACTERISTICA_MODIFICAR.getCode()
					, ipExterno);
		}

		return ficha;
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#savePleitoExterno(br.com.galmetec.gesconsys.beans.pleito.Pleito, java.util.List, java.lang.Integer, java.lang.String)
	 */
	@Override
	@Transactional
	public FichaPleito savePleitoExterno(Pleito pleito
			, List<HistoricoPleito> historicos
			, Integer idUsuario
			, String ipExterno) throws BusinessException {

		// The claim must already have an id. Only histories are written: the claim row is not
		// saved, no audit entry is recorded, and the returned ficha wraps the claim as received.
		if (pleito == null || pleito.getId().getIdPleito() == null)
			throw new BusinessException("Estrutura do Pleito inválida.");

		if (historicos != null){
			int idx = 0;
			for (HistoricoPleito iteHist : historicos) {
				// 1-based position used in the error message, as in savePleito.
				idx++;
				if (iteHist.getDescricao() == null || iteHist.getDescricao().length() == 0)
					throw new BusinessException(String.format("Histórico '%d': Descrição do histórico não informada.", idx));

				// Entries without a sequence are new and only need the claim id; the DAO handles
				// the rest of the key on save.
				if (iteHist.getId().getSequencia() == null){
					iteHist.getId().setIdPleito(pleito.getId().getIdPleito());
				}

				// Todo histórico gravado por esta via é marcado como externo.
				if (!iteHist.isExternoFlag())
					iteHist.setExterno('S');
				pleitoDAO.saveHistorico(iteHist, idUsuario);
			}
		}

		return new FichaPleito(pleito);
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#removePleito(java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String, java.lang.Integer, java.lang.String)
	 */
	@Override
	@Transactional
	public Boolean removePleito(Integer idPleito
			, Integer idEmpresa
			, String resourcePath
			, String siglaEmpresa
			, Integer idUsuario
			, String ipExterno
		) throws BusinessException {
		// The claim must exist. Its pointers to the last internal and external history are cleared
		// and saved first, so the claim no longer refers to the history rows deleted next. This
		// save uses the DAO overload without a user id.
		Pleito pleito = getPleitoById(idPleito, idEmpresa);
		if (pleito == null)
			throw new BusinessException("O pleito informado não foi encontrado.");

		pleito.setSeqUltimoHistorico(null);
		pleito.setSeqUltimoHistoricoExterno(null);
		pleitoDAO.save(pleito);

		// Files are listed using the claim's own external flag as the access filter, while
		// histories are listed with false.
		List<PleitoArquivo> arquivos = findArquivosByPleito(idPleito, idEmpresa, pleito.isExternoFlag());
		List<HistoricoPleito> historicos = findHistoricosPleito(idPleito, idEmpresa, false);
		// For a history with an attachment, the row is deleted before its GED file. A
		// DataAccessException from either step becomes a BusinessException carrying the same
		// message. Histories without an attachment are deleted outside that try.
		for (HistoricoPleito historico : historicos){
			if (historico.getIdAnexo() != null){
				try {
					pleitoDAO.deleteHistorico(historico);
					gedService.removeAnexo(historico.getId().getIdEmpresa(), historico.getIdAnexo());
				} catch (DataAccessException daoExc){
					throw new BusinessException(daoExc.getMessage());
				}
			} else
				pleitoDAO.deleteHistorico(historico);
		}

		// Each claim file row is deleted and then its GED attachment is removed.
		for (PleitoArquivo arquivo : arquivos){
			try {
				pleitoDAO.deleteArquivo(arquivo);
				gedService.removeAnexo(arquivo.getId().getIdEmpresa(), arquivo.getIdAnexo());
			} catch (DataAccessException daoExc){
				throw new BusinessException(daoExc.getMessage());
			}
		}

		// For each study, every attachment link is deleted together with its GED file, and then
		// the study itself is deleted.
		List<PleitoEstudo> estudos = pleitoEstudoDAO.findEstudos(idPleito, idEmpresa, false);
		for (PleitoEstudo estudo : estudos){
			try {
				List<PleitoEstudoAnexo> anexos = pleitoEstudoDAO.findAnexos(estudo.getId(), null, null, null, false);
				for (PleitoEstudoAnexo anexo : anexos){
					pleitoEstudoDAO.deleteArquivo(anexo);
					gedService.removeAnexo(estudo.getIdEmpresa(), anexo.getId().getIdAnexo());
				}
				pleitoEstudoDAO.delete(estudo);
			} catch (DataAccessException daoExc){
				throw new BusinessException(daoExc.getMessage());
			}
		}

		// Dependent rows are deleted child-first: approved values, schedules, characteristics,
		// characteristic bases, revisions, roads and bridge, then the claim row. The audit entry
		// is written last, inside the same try.
		try {
			pleitoValorAprovadoDAO.deleteValoresAprovados(idEmpresa, idPleito);
			caracteristicaCronogramaDAO.deleteCronogramas(idEmpresa, idPleito);
			pleitoDAO.deleteCaracteristicas(idEmpresa, idPleito);
			pleitoDAO.deleteCaracteristicasBase(idEmpresa, idPleito);
			pleitoRevisaoDAO.deleteRevisoes(idEmpresa, idPleito);
			pleitoRodoviaDAO.deleteRodovias(idEmpresa, idPleito);
			pleitoDAO.deleteBridge(idEmpresa, idPleito);
			pleitoDAO.delete(pleito);
			segurancaService.registraAuditoria(idEmpresa
					, "Remover Pleito - " + idPleito
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_REMOVER.getCode()
					, ipExterno);
		} catch (DataAccessException daoExc){
			throw new BusinessException(daoExc.getMessage());
		}

		// Always true on return; every failure surfaces as an exception.
		return true;
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#removeHistorico(java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String)
	 */
	@Override
	@Transactional
	public Boolean removeHistorico(Integer idPleito
			, Integer idEmpresa
			, Integer seqHistorico
			, Integer idUsuario
			, String ipExterno) throws BusinessException {
		// The lookup validates all three ids. A missing entry is reported before anything is
		// deleted. Only the history row is deleted here.
		HistoricoPleito historico = getPleitoHistoricoBySeq(idPleito, idEmpresa, seqHistorico);
		if (historico == null)
			throw new BusinessException("O histórico não foi encontrado.");

		try {
			pleitoDAO.deleteHistorico(historico);
			segurancaService.registraAuditoria(idEmpresa
					, "Remover Histórico, Pleito - " + idPleito
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_REMOVER.getCode()
					, ipExterno);
		} catch (DataAccessException daoExc){
			throw new BusinessException(daoExc.getMessage());
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#removeValoreAprovado(java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Character, java.lang.String)
	 */
	@Override
	@Transactional
	public Boolean removeValoreAprovado(Integer idPleito, Integer idEmpresa, Integer anoConcessao
			, Character tipoCaracteristica, String tipoFluxoCxa) {
		// The five-part lookup validates every argument. The value is deleted without an audit
		// entry.
		PleitoValorAprovado pleitoValorAprovado = getValorAprovadoById(idPleito
				, idEmpresa
				, anoConcessao
				, tipoCaracteristica
				, tipoFluxoCxa);
		if (pleitoValorAprovado == null)
			throw new BusinessException("O Valor Aprovado não foi informado.");
		try {
			pleitoValorAprovadoDAO.deleteValorAprovado(pleitoValorAprovado);
		} catch (DataAccessException daoExc){
			throw new BusinessException(daoExc.getMessage());
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#findHistoricosPleito(java.lang.Integer, java.lang.Integer, java.lang.Boolean)
	 */
	@Override
	public List<HistoricoPleito> findHistoricosPleito(Integer idPleito, Integer idEmpresa, Boolean acessoExterno) {
		// The claim id is not validated and goes to the DAO as is. seqView mirrors the sequence
		// for display.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		List<HistoricoPleito> historicos = pleitoDAO.findHistorico(idPleito, idEmpresa, acessoExterno);
		for (HistoricoPleito hist : historicos){
			hist.setSeqView(hist.getId().getSequencia());
		}
		return historicos;
	}

	
		
	/**
	 * Both ids are required. nroRevisao and seqCaracteristica are optional filters passed straight
	 * to the DAO.
	 */
	@Override
	public List<CaracteristicaPleito> findCaracteristicasPleito(Integer idPleito,
			Integer idEmpresa, Integer nroRevisao, Integer seqCaracteristica) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoDAO.findCaracteristicaPleito(idPleito, idEmpresa, nroRevisao, seqCaracteristica);
	}

	@Override
	public List<CaracteristicaPleito> findCaracteristicasPleitoByEmpresa(Integer idEmpresa) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		return pleitoDAO.findCaracteristicaPleitoByEmpresa(idEmpresa);
	}

	/**
	 * Returns raw rows. findResumoPleitos reads columns 18, 19, 26 and 27 of the first row, and
	 * findReequilibrioContratual sums column 13, so the DAO's column order is a contract with
	 * both.
	 */
	@Override
	public List<Object[]> findCaracteristicasInicioAtual(Integer idPleito,
			Integer idEmpresa, Integer nroRevisaoAtual, Boolean visaoBasica) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoDAO.findCaracteristicaInicioAtual(idPleito, idEmpresa, nroRevisaoAtual, visaoBasica);
	}

	@Override
	public List<CaracteristicaPleitoBase> findCaracteristicasByItemPer(
			Integer idEmpresa, Integer idItemPer) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idItemPer==null)
			throw new BusinessException("Identificador do item PER não foi informado.");
		return pleitoDAO.findCaracteristicasByItemPer(idEmpresa, idItemPer);
	}

	@Override
	public List<Object[]> findSummaryCaracteristicasUltimaRevisao(	Integer idPleito, Integer idEmpresa) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoDAO.findSummaryCaracteristicaUltimaRevisao(idPleito, idEmpresa);
	}

	/**
	 * orderDesc and acessoExterno go to the DAO unchanged; savePleito passes visaoBasica in the
	 * orderDesc slot.
	 */
	@Override
	public List<RevisaoPleito> findRevisoesPleito(Integer idPleito, Integer idEmpresa, Boolean orderDesc, Boolean acessoExterno) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoRevisaoDAO.findRevisoes(idPleito, idEmpresa, orderDesc, acessoExterno);
	}

	
	@Override
	@Transactional
	public Boolean saveRevisao(Integer idEmpresa, Integer idPleito,	RevisaoPleito revisao, List<CaracteristicaPleito> itens, Integer idUsuario) throws BusinessException {
		// Every argument and the revision's date, type and description must be present, and at
		// least one characteristic is required.
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		if(itens==null || itens.isEmpty())
			throw new BusinessException("Características não informadas.");
		if(idUsuario==null)
			throw new BusinessException("Usuário não informado.");
		if(revisao==null)
			throw new BusinessException("Informe os dados da revisão.");
		if(revisao.getDatRevisao()==null)
			throw new BusinessException("Informe a data da revisão.");
		if(revisao.getTipoRevisao()==null)
			throw new BusinessException("Informe o Tipo  da revisão.");
		if(revisao.getDescricao()==null || revisao.getDescricao().length()==0)
			throw new BusinessException("Informe a descrição da revisão.");
		
		// Closed claims, whose status record has code "E", cannot get new revisions.
		Pleito pleito = getPleitoById(idPleito, idEmpresa);
		if(pleito.getStatusPleito().getStatus().equals("E"))
			throw new BusinessException("Não é possível modificar um pleito já encerrado.");
		
		LocalDateTime sysDate = LocalDateTime.now();
		// The DAO supplies the next revision number. It becomes the key of the new revision and
		// then the claim's current revision, saved before the characteristics are copied.
		Integer nextRevisao = pleitoRevisaoDAO.getNextRevisao(idEmpresa, idPleito);
		//Criando a revisão
		revisao.getId().setIdEmpresa(idEmpresa);
		revisao.getId().setIdPleito(idPleito);
		revisao.getId().setRevisao(nextRevisao);
		revisao.setIdUsuarioIns(idUsuario);
		revisao.setDatHorCadastro(sysDate);
		logger.debug("Criando revisão");
		pleitoRevisaoDAO.saveRevisao(revisao, idUsuario);
		//Atualiza o pleito
		logger.debug("Atualizando revisão no pleito");
		pleito.setRevisaoAtual(nextRevisao);
		pleitoDAO.save(pleito, idUsuario);
		
		//Adiciona as dependentes a revisão atual
		logger.debug("Adicionando características da revisão...");
		// Each supplied characteristic is saved again under the new revision number while keeping
		// its base sequence, so the base links all revisions of one item.
		for(CaracteristicaPleito itemRevisao : itens) {
			//Mantém ID da base
			itemRevisao.getId().setRevisao(nextRevisao);;
			pleitoDAO.saveCaracteristicaPleito(itemRevisao, idUsuario);
			//Cronograma da revisão (definido somente pela revisão)
			CaracteristicaCronograma cronograma = new CaracteristicaCronograma();
			cronograma.getId().setIdEmpresa(itemRevisao.getId().getIdEmpresa());
			cronograma.getId().setIdPleito( itemRevisao.getId().getIdPleito());
			cronograma.getId().setRevisao(nextRevisao);
			cronograma.getId().setSequencia(itemRevisao.getId().getSequencia());
			cronograma.getId().setAno(0);
			if(revisao.getTipoRevisao().equals(TipoRevisao.REVISAO_ORCADA.getCode()))
				cronograma.setValor(itemRevisao.getOrcamento());
			else
				cronograma.setValor(itemRevisao.getAprovado());
			//Salva
			caracteristicaCronogramaDAO.saveCronograma(cronograma, idUsuario);
		}
		return true;
	}

	
	
	@Override
	@Transactional
	public Boolean removeRevisao(Integer idEmpresa, Integer idPleito, Integer revisao, Integer idUsuario) throws BusinessException {
		// All four ids are required before the revision is checked.
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		if(revisao==null)
			throw new BusinessException("Número da revisão do pleito não foi informada.");
		if(idUsuario==null)
			throw new BusinessException("Identificador do usuário que realizou a ação não foi informado.");
		
		/* Verifica se a revisao é válida para ser removida, ou seja é a última */
		Integer ultimaRevisao = pleitoRevisaoDAO.getLastNroRevisaoPleito(idPleito, idEmpresa);
		// Only the highest revision number reported by the DAO may be removed. Any other number
		// fails before anything changes.
		if(!revisao.equals(ultimaRevisao)) {
			throw new BusinessException("Esta revisão não é a última para ser removida.");
		}
		/* Desvincula a revisao das revisões orçada e aprovada do pleito */
		Pleito pleito = pleitoDAO.getById(idPleito, idEmpresa);
		// References to the removed revision as the claim's "orçada" or "aprovada" revision are
		// cleared.
		if(pleito.getRevisaoOrcada()!=null && pleito.getRevisaoOrcada().equals(revisao))
			pleito.setRevisaoOrcada(null);
		if(pleito.getRevisaoAprovada()!=null && pleito.getRevisaoAprovada().equals(revisao))
			pleito.setRevisaoAprovada(null);
		
		// Revisions come in descending order, so the first one below the last becomes the current
		// revision. For revisions 3, 2, 1 and 0, removing 3 makes 2 current. If no lower revision
		// exists, the current revision is left as it was.
		List<RevisaoPleito> revisoes = pleitoRevisaoDAO.findRevisoes(idPleito, idEmpresa, true, null);
		for(RevisaoPleito revisaoLoop : revisoes) {
			if(revisaoLoop.getId().getRevisao().compareTo(ultimaRevisao)<0) {
				pleito.setRevisaoAtual(revisaoLoop.getId().getRevisao());;
				break;
			}
		}
		
		// The claim is saved without the references before the revision rows are deleted. The
		// characteristics of that revision go first, along with the bases the DAO ties to that
		// revision, and the revision row goes last.
		try{
			/* Atualiza o pleito removendo as referências de revisão */
			pleitoDAO.save(pleito, idUsuario);
			
			/* Remove revisao */
			RevisaoPleito revisaoDB = pleitoRevisaoDAO.getRevisaoById(idPleito, idEmpresa, revisao);
			if(revisaoDB!=null) {
				logger.debug("Removendo revisão ({},{},{}", idEmpresa, idPleito, revisao);
				
				//Remove características da revisão
				for(CaracteristicaPleito caracteristicaRevisao : pleitoDAO.findCaracteristicaByRevisao(idEmpresa, idPleito, revisao)) {
					pleitoDAO.deleteCaracteristica(caracteristicaRevisao);
					//Verifica e remove das caracteristicas base
					pleitoDAO.deleteCaracteristicaBaseByRevisao(idEmpresa, idPleito, revisao);
				}
				//Remove revisão
				pleitoRevisaoDAO.deleteRevisao(revisaoDB);
			}
		}catch(DataAccessException daoExc){
			throw new BusinessException(daoExc.getMessage());
		}
		return true;
	}

	
	
	@Override
	@Transactional
	public CaracteristicaPleito saveCaracteristica(Pleito pleito, CaracteristicaPleito caracteristica, Integer idUsuario, BigDecimal valorIRT, Boolean visaoBasica, String ipExterno) throws BusinessException {
		// Shared by savePleito for new items and by direct callers. The claim passed in must
		// already have an id and, outside the basic view, a current revision.
		logger.debug("Salvando característica");
		if(idUsuario==null)
			throw new BusinessException("Usuário não informado.");
		//Valida dados
		validateCaracteristica(pleito, caracteristica);
				
		//Atualiza revisões e itemPer
		CaracteristicaPleitoBase base = caracteristica.getBase();
		if(base.getId().getIdPleito()==null) {
			base.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
			base.getId().setIdPleito(pleito.getId().getIdPleito());
			base.getId().setSequencia(pleitoDAO.getNextSeqCaract(
					pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa()));
			base.setRevisao(caracteristica.getId().getRevisao());
		}
		// A characteristic is keyed by company, claim, base sequence and revision, so it always
		// shares the sequence of its base.
		caracteristica.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		caracteristica.getId().setIdPleito(pleito.getId().getIdPleito());
		caracteristica.getId().setSequencia(caracteristica.getBase().getId().getSequencia());
		//Ajuste revisões
		if(base.getRevisao()==null){
			if(base.getTipo()!=null && !base.getTipo().equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
				if(base.getTipo().equals(TipoRevisao.REVISAO_APROVADA.getCode()))
					base.setRevisao(1);
			} else
				base.setRevisao(0);
		}
		// The characteristic's own revision gets the same defaults, derived from the base's type.
		if(caracteristica.getId().getRevisao()==null){
			if(base.getTipo()!=null && !base.getTipo().equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
				if(base.getTipo().equals(TipoRevisao.REVISAO_APROVADA.getCode()))
					caracteristica.getId().setRevisao(1);
			} else
				caracteristica.getId().setRevisao(0);
		}
		//Valida itemPer
		base.setIdItemPer(null);;
		String itemCtr = base.getItemPer();
		if(itemCtr!=null && !itemCtr.isEmpty() && !itemCtr.equalsIgnoreCase("novo")) {
			EstruturaPer per = cadastroService.getEstruturaPerByItem(pleito.getId().getIdEmpresa(), itemCtr);
			//Caso não encontre estrutura
			if(per==null)
				throw new BusinessException(
						String.format("Item Contrato '%s' não foi encontrado no cadastro do Contrato.", itemCtr));
			base.setIdItemPer(per.getId().getIdEstrutura());
		}
		
		//Verifica revisaoAprovada
		addRevisaoAprovada(pleito, visaoBasica, idUsuario);
		
		//Salva base
		base = pleitoDAO.saveCaracteristicaBase(caracteristica.getBase(), idUsuario);		
		
		//Guarda cronograma
		List<CaracteristicaCronograma> cronograma = caracteristica.getCronograma();
		//Salva característica
		caracteristica = pleitoDAO.saveCaracteristicaPleito(caracteristica, idUsuario);
		caracteristica.setBase(base);
		
		//Replica a caracteristica nas revisões do mesmo tipo da revisão atual
		if(visaoBasica==null || !visaoBasica) {
			for(int nroRevisao = caracteristica.getId().getRevisao(); nroRevisao<=pleito.getRevisaoAtual(); nroRevisao++) {
				RevisaoPleito revCaracteristica = getRevisao(
						caracteristica.getId().getIdPleito(), caracteristica.getId().getIdEmpresa(), nroRevisao);
				RevisaoPleito revPleitoAtual = getRevisao(
						caracteristica.getId().getIdPleito(), caracteristica.getId().getIdEmpresa(), pleito.getRevisaoAtual());
				if(revCaracteristica!=null && revPleitoAtual!=null) {
					//Cria uma característica para cada revisão anterior
					if(revCaracteristica.getTipoRevisao().equals(revPleitoAtual.getTipoRevisao())) {
						// A copy takes date, status, budget, approved value, index, cash-flow type
						// and the same schedule list. Its key differs only in the revision number.
						CaracteristicaPleito caracteristicaDB = new CaracteristicaPleito();
						caracteristicaDB.getId().setIdEmpresa(caracteristica.getId().getIdEmpresa());
						caracteristicaDB.getId().setIdPleito(caracteristica.getId().getIdPleito());
						caracteristicaDB.getId().setSequencia(caracteristica.getId().getSequencia());
						caracteristicaDB.getId().setRevisao(nroRevisao);
						caracteristicaDB.setDataCaracteristica(caracteristica.getDataCaracteristica());
						caracteristicaDB.setStatus(caracteristica.getStatus());
						caracteristicaDB.setOrcamento(caracteristica.getOrcamento());
						caracteristicaDB.setAprovado(caracteristica.getAprovado());
						caracteristicaDB.setIdIndice(caracteristica.getIdIndice());
						caracteristicaDB.setIdTipoFluxoCaixa(caracteristica.getIdTipoFluxoCaixa());
						caracteristicaDB.setCronograma(cronograma);
						pleitoDAO.saveCaracteristicaPleito(caracteristicaDB, idUsuario);
					}
				}
			}
		}
	
		//Salva cronograma
		if(cronograma!=null && !cronograma.isEmpty()) {
			// Each schedule entry is keyed to the characteristic. An entry without a revision
			// takes the characteristic's revision, so entries may target other revisions
			// explicitly.
			for(CaracteristicaCronograma iteCrono : cronograma) {
				//Definir chaves
				iteCrono.getId().setIdEmpresa(caracteristica.getId().getIdEmpresa());
				iteCrono.getId().setIdPleito(caracteristica.getId().getIdPleito());
				iteCrono.getId().setSequencia(caracteristica.getId().getSequencia());
				if(iteCrono.getId().getRevisao()==null)
					iteCrono.getId().setRevisao(caracteristica.getId().getRevisao());
				iteCrono.setCaracteristica(caracteristica);
				iteCrono = caracteristicaCronogramaDAO.saveCronograma(iteCrono, idUsuario);
			}
			caracteristica.setCronograma(cronograma);
		}
			
		// VPL is recalculated after the characteristic and its schedule are stored. The audit
		// entry is always CARACTERISTICA_INCLUIR, even when the base already existed.
		recalculaVPLPleito(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito(), valorIRT, visaoBasica, idUsuario);
		
		//Registra na auditoria
		segurancaService.registraAuditoria(pleito.getId().getIdEmpresa(), "Incluir Característica, Pleito - "+pleito.getId().getIdPleito(), idUsuario, TipoEventoAuditoria.CARACTERISTICA_INCLUIR.getCode(), ipExterno);
		
		return caracteristica;
	}

		
	/**
	 * Either returns true or throws. Every rule is checked on the objects in memory, without a
	 * database call.
	 */
	private Boolean validateCaracteristica(Pleito pleito, CaracteristicaPleito caracteristica) {
		if(pleito.getId().getIdEmpresa()==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(pleito.getId().getIdPleito()==null)
			throw new BusinessException("Identificador do pleito não informado.");
		if(caracteristica==null)
			throw new BusinessException("Característica não informada.");
		CaracteristicaPleitoBase base = caracteristica.getBase();
		if(base==null)
			throw new BusinessException("Estrutura base da Característica não informada.");
		if(base.getLocalizacao()==null && base.getDescricao()==null)
			throw new BusinessException("É necessário informar Localização e/ou Descrição da característica.");
		// Once the claim is past revision 0, the base must state the revision it starts in.
		if(pleito.getRevisaoAtual()!=null && pleito.getRevisaoAtual().compareTo(0)>0 && base.getRevisao()==null)
			throw new BusinessException("Revisão inicial da característica, não informada.");
		
		if(caracteristica.getOrcamento()==null && caracteristica.getAprovado()==null)
			throw new BusinessException("É necessário informar o valor do orçamento e/ou valor aprovado.");
		if(caracteristica.getDataCaracteristica()==null)
			throw new BusinessException("É necessário informar a data da característica.");
		// A null status is accepted. Otherwise it must be one of the three execution codes: not
		// started, in progress or concluded.
		if(caracteristica.getStatus()!=null && 
				!caracteristica.getStatus().equals(TipoStatusCaracteristicaPleito.NAO_INICIADA.getCode()) && 	
				!caracteristica.getStatus().equals(TipoStatusCaracteristicaPleito.EM_EXECUCAO.getCode()) && 	
				!caracteristica.getStatus().equals(TipoStatusCaracteristicaPleito.CONCLUIDA.getCode())) 	
			throw new BusinessException("Status da característica inválido.");
		return true;
	}

	@Override
	public HistoricoPleito getUltimoHistoricoByPleito(Integer idPleito,	Integer idEmpresa) {
		// Both ids are required; the DAO decides which entry counts as the last.
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoDAO.getLastHistorico(idPleito, idEmpresa);
	}

	@Override
	@Transactional
	public HistoricoPleito updateInfoUploadHistorico(HistoricoPleito historico,	Integer idUsuario) throws BusinessException {
		// Saves the whole history entry, not only its upload fields. removeAnexoHistorico relies
		// on this method to persist its change.
		if(historico==null)
			throw new BusinessException("Histórico não informado.");
		if(idUsuario==null)
			throw new BusinessException("O usuário da operação não foi informado.");
		return pleitoDAO.saveHistorico(historico, idUsuario);
	}

	@Override
	public List<PleitoArquivo> findArquivosByPleito(Integer idPleito, Integer idEmpresa, Boolean acessoExterno) {
		// The claim id is not validated. seqView mirrors the sequence for display, as for
		// histories.
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		List<PleitoArquivo> arquivos = pleitoDAO.findArquivos(idPleito, idEmpresa, acessoExterno);
		for(PleitoArquivo arq : arquivos)
			arq.setSeqView(arq.getId().getSequencia());
		return arquivos;
	}

	
	@Transactional
	@Override
	public Integer updateCaracteristicaBase(CaracteristicaPleitoBase base, Boolean visaoBasica, Integer idUsuario) {
		// The user, the base and either a location or a description are required.
		if(idUsuario==null)
			throw new BusinessException("Usuário não informado para atualizar esta característica.");
		if(base==null)
			throw new BusinessException("Estrutura base da Característica não informada.");
		if(base.getLocalizacao()==null && base.getDescricao()==null)
			throw new BusinessException("É necessário informar Localização e/ou Descrição da característica.");
		
		//Valida itemPer
		if(base.getItemPer()!=null && !base.getItemPer().isEmpty()) {
			// "novo" (any case) is accepted only together with an id. When an id is given and the
			// item text resolves to a structure, both must match; for example structure 12 against
			// id 15 fails with "(ID:12 <> IDBase:15)". Item text that resolves to nothing is not
			// an error here.
			if(base.getItemPer().equalsIgnoreCase("novo") && base.getIdItemPer()==null)
				throw new BusinessException("Item PER selecionado não está completo (ID inválido).");
				
			EstruturaPer estrutura = cadastroService.getEstruturaPerByItem(base.getId().getIdEmpresa(), base.getItemPer());
			if(base.getIdItemPer()!=null && estrutura!=null && !estrutura.getId().getIdEstrutura().equals(base.getIdItemPer())) {
				throw new BusinessException(
						String.format("Item PER selecionado é inválido (ID:%d <> IDBase:%d).", estrutura.getId().getIdEstrutura(), base.getIdItemPer()));
			}
		}
		
		// The claim is loaded so that the basic view can ensure revision 1 exists before the base
		// is updated. The DAO's Integer result is returned unchanged.
		Pleito pleito = getPleitoById(base.getId().getIdPleito(), base.getId().getIdEmpresa());
		
		//Verifica revisaoAprovada
		addRevisaoAprovada(pleito, visaoBasica, idUsuario);
		
		return pleitoDAO.updateCaracteristicaBase(base, idUsuario);
	}

	@Transactional
	@Override
	public Integer updateCaracteristica(CaracteristicaPleito caracteristica,
			Boolean visaoBasica, Integer idUsuario) {
		
		if (idUsuario == null)
			throw new BusinessException("Usuário não informado para atualizar esta característica.");
		
		if (caracteristica == null)
			throw new BusinessException("Estrutura da Característica não informada.");
	
		// A characteristic without an index takes the company's default readjustment index. A
		// company without one causes an error.
		if (caracteristica.getIdIndice() == null) {
			
			Empresa empresa = coreService.getEmpresaById(caracteristica.getId().getIdEmpresa());
			
			if (empresa.getIdIndiceReajuste() == null)
				throw new BusinessException("Não há configuração de Índices de Reajuste, necessário ao menos na empresa.");

			IndiceReajuste indiceReajuste = coreService.getIndiceReajusteById(empresa.getIdIndiceReajuste());

			caracteristica.setIdIndice(indiceReajuste.getId());
		}
		
		int caract = pleitoDAO.updateCaracteristica(caracteristica, idUsuario);
		
		// VPL is recalculated only outside the basic view, after the characteristic update.
		if (!visaoBasica) {
			
			IndiceReajuste idxReaj = coreService.getIndiceReajusteById(caracteristica.getIdIndice());
					
			recalculaVPLPleito(caracteristica.getId().getIdEmpresa(), 
					caracteristica.getId().getIdPleito(), idxReaj.getIndiceIrt(), visaoBasica, idUsuario);
		}
		
		return caract;
	}

	@Transactional
	@Override
	public void updateTipoStatusCaracteristica(CaracteristicaRevisaoVO carac,
			Integer idEmpresa, Integer idPleito, Integer seqCaractestica,
			Integer revisao, Integer tipoCaracteristica, Character statusCaracteristica, 
			Integer idUsuario) throws BusinessException {
		
		// At least one of type and status must be given. Only a non-null status is written, keyed
		// by company, claim and characteristic sequence.
		if (tipoCaracteristica == null && statusCaracteristica == null)
			throw new BusinessException("Informe o tipo e/ou o status para modificar.");

		if (statusCaracteristica != null)
			pleitoDAO.saveStatusCaracteristica(idEmpresa, idPleito, seqCaractestica, statusCaracteristica);
	}

	@Transactional
	@Override
	public PleitoValorAprovado updateValorAprovado(PleitoValorAprovado valorAprovado, Integer idUsuario) 
			throws BusinessException {
		
		// Returns the instance it was given, not an object returned by the DAO.
		if (valorAprovado == null)
			throw new BusinessException("Valor aprovado não encontrado.");
		
		pleitoDAO.saveValorAprovado(valorAprovado, idUsuario);
		
		return valorAprovado;
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public List<PleitoResumoVO> findResumoPleitos(List<Integer> idEmpresa, String searchTxt, Date datInicial, Date datFinal, 
			String statusPleito, List<Integer> tipoPleito, List<Integer> nivelAgencia, 
			List<Integer> prioridades, List<Character> tipoCaracteristica, List<Character> statusExecucaoCarac, 
			Integer indPleitoAprovado, Boolean exibirTodos, Integer nroPleitos, Integer idResponsavel, 
			Boolean visaoBasica, Boolean acessoExterno) {
		
		ArrayList<PleitoResumoVO> resumos = new ArrayList<>();
		
		// Null entries are removed from the caller's list in place. idx is stepped back after each
		// removal so that the element shifted into that slot is checked: [3, null, null, 5]
		// becomes [3, 5].
		if(prioridades != null && !prioridades.isEmpty()) {
			
			for (int idx=0;idx < prioridades.size(); idx++) {
				if (prioridades.get(idx) == null) {
					prioridades.remove(idx);
					idx--;
				}
			}
			
		}

		// The date bounds are not sent to the query; they are applied row by row below. The code
		// reads the row columns strictly by position.
		List<Object[]> resumo = pleitoDAO.findResumoPleito(idEmpresa, searchTxt, statusPleito, 
				tipoPleito, nivelAgencia, prioridades, tipoCaracteristica, 
				indPleitoAprovado, exibirTodos, nroPleitos, idResponsavel, acessoExterno);
		
		Integer seqResumo = 0;
		
		Map<String, PleitoResumoVO> mapResumo = new HashMap<>();
		
		for (Object[] itemResumo : resumo) {
			
			// Column 15 can arrive as a LocalDate or a java.util.Date. It is normalised to Date so
			// the date bounds can be compared.
			Date datHistorico = itemResumo[15] instanceof LocalDate dataHist ? java.sql.Date.valueOf(dataHist) : (Date) itemResumo[15];			
			String historico = (String) itemResumo[16];

			// The date filter applies only when both bounds are given, and both bounds are
			// inclusive. A row without a history date is dropped whenever the filter is active.
			if (datInicial != null && datFinal != null 
					&& (datHistorico == null || datHistorico.compareTo(datInicial) < 0 
						|| datHistorico.compareTo(datFinal) > 0))
					continue;

			Integer idEmpResumo = (Integer) itemResumo[0];
			Integer idPleito = (Integer) itemResumo[1];
			Character tipoCarac = null;
			
			// A missing characteristic type in column 8 counts as 'I'. Otherwise the first
			// character of the column's text is used.
			if (itemResumo[8] == null)
				tipoCarac = 'I';
			else
				tipoCarac = itemResumo[8].toString().charAt(0);
			
			Character statusExecucao = (Character) itemResumo[14];
			
			// With a status filter, a row is kept only when its execution status is in the list. A
			// null status never matches, because equals(null) is false.
			if (statusExecucaoCarac != null && !statusExecucaoCarac.isEmpty()) {
				Boolean statusFound = false;

				for (Character loopStatExec : statusExecucaoCarac) {
					if (loopStatExec.equals(statusExecucao)) {
						statusFound = true;
						break;
					}
				}
				
				if (!statusFound)
					continue;
			}
			
			String keyResumo = String.format("%d:%d:%c:%c", idEmpResumo, idPleito, tipoCarac, statusExecucao);
			
			PleitoResumoVO resumoVO;
			
			// The first row of a key creates the summary, numbers it from 1 in the order of first
			// appearance and fills the fixed columns. The description in column 5 must be
			// non-null, and a missing IRT value (column 12) or sigla (column 13) aborts the whole
			// listing.
			if (!mapResumo.containsKey(keyResumo)) {
				resumoVO = new PleitoResumoVO();
				
				mapResumo.put(keyResumo, resumoVO);
				
				resumos.add(resumoVO);
				
				resumoVO.setSequencia(++seqResumo);
			
				resumoVO.setIdEmpresa(idEmpResumo);
				resumoVO.setIdPleito(idPleito);
				
				if (itemResumo[2] != null)
					resumoVO.setPrioridade((String) itemResumo[2]);
				
				if (itemResumo[3] != null)
					resumoVO.setStatusPleito(itemResumo[3].toString());
				
				if (itemResumo[4] != null)
					resumoVO.setNivelAgencia((Integer) itemResumo[4]);
				
				resumoVO.setDescricao(itemResumo[5].toString());
				
				if (itemResumo[6] != null) 
					resumoVO.setItemPER(itemResumo[6].toString());
				
				if (itemResumo[7] != null) 
					resumoVO.setProtocolo(itemResumo[7].toString());
				
				resumoVO.setTipoFinalidade(tipoCarac.toString());
				
				if (itemResumo[9] != null) 
					resumoVO.setTipoPleito(itemResumo[9].toString());

				if (itemResumo[10] != null)
					resumoVO.setResponsavelHolding(itemResumo[10].toString());
				
				if (itemResumo[11] != null)
					resumoVO.setResponsavelConcessao(itemResumo[11].toString());
				
				resumoVO.setValIRT((BigDecimal) itemResumo[12]);
				
				if (resumoVO.getValIRT() == null)
					throw new BusinessException("Verifique a database da empresa.");
				
				if (itemResumo[13] == null)
					throw new BusinessException("Sigla da Ficha não informada.");
				
				resumoVO.setSigla(itemResumo[13].toString()); 
				
				if (statusExecucao != null)
					resumoVO.setStatusExecucao(statusExecucao.toString());
				
			} else {
				resumoVO = mapResumo.get(keyResumo);
			}
			
			// Later rows of the same key overwrite the history date and text, so the last row in
			// query order wins.
			resumoVO.setDataUltimoHistorico(paraLocalDate(datHistorico));
			resumoVO.setUltimoHistorico(historico);
				
			// Budget values add up across the rows of a key, and the current value is the running
			// total times IRT. Rows with 100 and 50 and an IRT of 1.2 give 150 and 180.
			BigDecimal valOrcado = (BigDecimal) itemResumo[17];

			if (valOrcado != null) {
			
				if (resumoVO.getValPleitoBaseAnterior() != null)
					valOrcado = resumoVO.getValPleitoBaseAnterior().add(valOrcado);
				
				resumoVO.setValPleitoBaseAnterior(valOrcado);
				resumoVO.setValPleitoBaseAtual(valOrcado.multiply(resumoVO.getValIRT()));
			}
			
			// Approved values accumulate the same way and are scaled by the same IRT.
			BigDecimal valAprovado = (BigDecimal) itemResumo[18];

			if (valAprovado != null) {
			
				if (resumoVO.getValAprovadoBaseAnterior() != null)
					valAprovado = resumoVO.getValAprovadoBaseAnterior().add(valAprovado);
				
				resumoVO.setValAprovadoBaseAnterior(valAprovado);
				resumoVO.setValAprovadoBaseAtual(valAprovado.multiply(resumoVO.getValIRT()));
			}

			// Columns 19 to 36 are set only when non-null, so a later row with a value replaces an
			// earlier one and a later null keeps it.
			if (itemResumo[19] != null) 
				resumoVO.setValVplPleitoContrato((BigDecimal) itemResumo[19]);

			if (itemResumo[20] != null) 
				resumoVO.setValVplPleitoAtual((BigDecimal) itemResumo[20]);
			
			if (itemResumo[21] != null)
				resumoVO.setValVplAprovadoContrato((BigDecimal) itemResumo[21]);
			
			if (itemResumo[22] != null)
				resumoVO.setValVplAprovadoAtual((BigDecimal) itemResumo[22]);
			
			if (itemResumo[23] != null)
				resumoVO.setPerImpactoTarifa((BigDecimal) itemResumo[23]);
			
			if (itemResumo[24] != null)
				resumoVO.setValImpactoTarifa((BigDecimal) itemResumo[24]);
			
			if (itemResumo[25] != null)
				resumoVO.setAnoBaseTarifa((Integer) itemResumo[25]);
			
			if (itemResumo[26] != null)
				resumoVO.setDiasConcessao((Integer) itemResumo[26]);
			
			if (itemResumo[27] != null) 
				resumoVO.setStatusAgencia(itemResumo[27].toString());
			
			if (itemResumo[28] != null) 
				resumoVO.setPossibilidadeExitoAdm(itemResumo[28].toString());
				
			if (itemResumo[29] != null) 
				resumoVO.setPossibilidadeExitoJur(itemResumo[29].toString());
			
			if (itemResumo[30] != null) 
				resumoVO.setAreaInteressada(itemResumo[30].toString());
				
			if (itemResumo[31] != null) 
				resumoVO.setNroAreaResponsavel(itemResumo[31].toString()); 
			
			// Column 32 may come as a LocalDate or a Date. The other date columns below are cast
			// to java.sql.Date.
			if (itemResumo[32] != null) 
				resumoVO.setDataInicial(itemResumo[32] instanceof LocalDate dataIni ? dataIni : paraLocalDate((Date) itemResumo[32]));
				
			if (itemResumo[33] != null)
				resumoVO.setTipoDesequilibrio(itemResumo[33].toString());

			if (itemResumo[35] != null) 
				resumoVO.setNivelAgenciaDesc(itemResumo[35].toString());
			
			if (itemResumo[36] != null) 
				resumoVO.setProcesso(itemResumo[36].toString());
			
			// In the basic view, the first characteristic row for the claim's revision in column
			// 34 supplies the contract and current TIR values (columns 18 and 19) and the index
			// labels (columns 26 and 27). This runs one query per kept row.
			if (visaoBasica) {
				
				List<Object[]> caracteristicas = findCaracteristicasInicioAtual(idPleito, 
			    		idEmpResumo, (Integer) itemResumo[34], true);
			
				if (caracteristicas != null && !caracteristicas.isEmpty()) {
					Object[] caract = caracteristicas.get(0);
					
					resumoVO.setValTirContrato((BigDecimal) caract[18]);
					resumoVO.setValTirAtual((BigDecimal) caract[19]);
					resumoVO.setIndiceContrato((String) caract[26]);
					resumoVO.setIndiceAtual((String) caract[27]);
				}
			}
			
			if (itemResumo[37] != null)
				resumoVO.setDocumentoFatoGerador(itemResumo[37].toString());
			
			// Date columns are converted through epoch milliseconds in the JVM's default zone.
			if (itemResumo[38] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[38];

				if (data != null)
					resumoVO.setDataFatoGerador(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[39] != null) 
				resumoVO.setFormalizacaoDesequilibrio(itemResumo[39].toString());
			
			if (itemResumo[40] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[40];

				if (data != null)
					resumoVO.setDatFormalizacaoDesequilibrio(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[41] != null) 
				resumoVO.setProcessoAdministrativo(itemResumo[41].toString());
			
			if (itemResumo[42] != null) 
				resumoVO.setDeliberacaoDiretoria(itemResumo[42].toString());
			
			if (itemResumo[43] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[43];

				if (data != null)
					resumoVO.setDataDeliberacaoDiretoria(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[44] != null) 
				resumoVO.setDocumentoPedidoRecurso(itemResumo[44].toString());
			
			if (itemResumo[45] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[45];

				if (data != null)
					resumoVO.setDataPedidoRecurso(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[46] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[46];

				if (data != null)
					resumoVO.setDataDeliberacaoFinalDiretoria(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[47] != null) 
				resumoVO.setProcessoJudicialArbitragem(itemResumo[47].toString());
			
			if (itemResumo[48] != null) 
				resumoVO.setValTir((BigDecimal) itemResumo[48]);
			
			if (itemResumo[49] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[49];

				if (data != null)
					resumoVO.setDataBaseContrato(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[50] != null) 
				resumoVO.setValorEnvolvido((BigDecimal) itemResumo[50]);
			
			if (itemResumo[51] != null) 
				resumoVO.setPassivoAtivo(itemResumo[51].toString());
			
			if (itemResumo[52] != null) 
				resumoVO.setExpectativaConclusao(itemResumo[52].toString());
		}
		
		// Summaries come back in the order their keys first appeared.
		return resumos;		
	}

    /* (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.PleitoService#findResumoGeralPleito(java.lang.Integer, java.lang.Boolean)
     */
    @Override
    public ResumoGeralPleitoVO findResumoGeralPleito(Integer idEmpresa, Boolean divisaoScala) {
        ResumoGeralPleitoVO resumo = new ResumoGeralPleitoVO();

        // Row columns by position: 0 is "A" for an approved row, 1 the claim type, 2 the
        // characteristic type, 3 the status, 5 the approved value and 6 the budget value.
        List<Object[]> data = pleitoDAO.findResumoGeral(idEmpresa);

        List<GrupoResumoVO> grupoVO = new ArrayList<GrupoResumoVO>();

        if (data != null && !data.isEmpty()) {

            String tipoPleito = "";
            String tipoCaracteristica = "";
            String statusCaracteristica = "";
            GrupoResumoVO itemGrupo = null;

            for (Object[] rawData : data) {
                // A new group starts whenever type, characteristic or status differs from the
                // previous row, so grouping relies on the query returning equal keys next to each
                // other. A null status is compared as the text "null".
                if (!rawData[1].toString().equals(tipoPleito)
                        || !rawData[2].toString().equals(tipoCaracteristica)
                        || !String.valueOf(rawData[3]).equals(statusCaracteristica)) {
                    tipoPleito = rawData[1].toString();
                    tipoCaracteristica = rawData[2].toString();
                    statusCaracteristica = String.valueOf(rawData[3]);
                    itemGrupo = new GrupoResumoVO();
                    itemGrupo.setTipoPleito(tipoPleito);
                    itemGrupo.setTipoCaracteristica(tipoCaracteristica);
                    itemGrupo.setStatusCaracteristica(statusCaracteristica);
                    grupoVO.add(itemGrupo);
                }

                // Within a group, the value is set rather than added, so the last "A" row and the
                // last other row win.
                if (rawData[0].equals("A")) {
                    itemGrupo.setValAprovado((BigDecimal) rawData[5]);
                } else {
                    itemGrupo.setValOrcado((BigDecimal) rawData[6]);
                }
            }
        }

        // Inicializa os agrupadores de tipo de pleito
        Map<String, ResumoGeralVO> grupoTipo = new LinkedHashMap<String, ResumoGeralVO>();
        // Inicializa os agrupadores de status de execução
        Map<Character, ResumoGeralVO> grupoStatus = new LinkedHashMap<Character, ResumoGeralVO>();

        // Each summarised claim type (indResumo not 0) gets a zeroed header, keyed by its
        // description in list order, and two zeroed detail rows: operating cost and investment.
        // Types sharing a description share one header.
        List<TipoPleito> tipos = findTiposPleitos(null, true);
        ResumoGeralVO itemResumo = null;
        for (TipoPleito itemTipo : tipos) {
            if (itemTipo.getIndResumo() == 0) {
                continue;
            }

            itemResumo = new ResumoGeralVO();
            itemResumo.setAgrupador(true);
            itemResumo.setTipoResumo(itemTipo.getDescricao());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            grupoTipo.put(itemTipo.getDescricao(), itemResumo);

            itemResumo = new ResumoGeralVO();
            itemResumo.setAgrupador(false);
            itemResumo.setGrupo(itemTipo.getDescricao());
            itemResumo.setTipoResumo(TipoCaracteristicaPleito.CUSTO_OPERACIONAL.getReferencia());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            resumo.getItensTipo().add(itemResumo);

            itemResumo = new ResumoGeralVO();
            itemResumo.setAgrupador(false);
            itemResumo.setGrupo(itemTipo.getDescricao());
            itemResumo.setTipoResumo(TipoCaracteristicaPleito.INVESTIMENTO.getReferencia());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            resumo.getItensTipo().add(itemResumo);

        }

        // Each execution status gets a zeroed header, keyed by its reference character, and the
        // same two detail rows labelled with the status's full description.
        for (TipoStatusExecucao tipoStatus : TipoStatusExecucao.values()) {

            itemResumo = new ResumoGeralVO();
            itemResumo.setAgrupador(true);
            itemResumo.setTipoResumo(TipoStatusExecucao.getFullDescription(tipoStatus.getCode()));
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            grupoStatus.put(tipoStatus.getReferencia(), itemResumo);
            // Segunda parte (custo operacional)
            itemResumo = new ResumoGeralVO();
            itemResumo.setGrupo(TipoStatusExecucao.getFullDescription(tipoStatus.getCode()));
            itemResumo.setAgrupador(false);
            itemResumo.setTipoResumo(TipoCaracteristicaPleito.CUSTO_OPERACIONAL.getReferencia());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            resumo.getItensStatus().add(itemResumo);
            // Terceira parte (investimento)
            itemResumo = new ResumoGeralVO();
            itemResumo.setGrupo(TipoStatusExecucao.getFullDescription(tipoStatus.getCode()));
            itemResumo.setAgrupador(false);
            itemResumo.setTipoResumo(TipoCaracteristicaPleito.INVESTIMENTO.getReferencia());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            resumo.getItensStatus().add(itemResumo);
        }

        // Preenche os agrupadores por tipos de pleitos
        for (GrupoResumoVO itemData : grupoVO) {
            String tipo = itemData.getTipoPleito().toString();
            itemResumo = grupoTipo.get(tipo);
            if (itemResumo == null) {
                continue;
            }

            // Approved values add up, and pending grows by budget minus approved, with a missing
            // approved value counting as zero. Budget 1000 with approved 600 adds 400 to pending.
            if (itemData.getValAprovado() != null) {
                itemResumo.setValPleitoAprovado(itemResumo.getValPleitoAprovado().add(itemData.getValAprovado()));
            }

            if (itemData.getValOrcado() != null) {
                BigDecimal valAprovado = itemData.getValAprovado();
                if (valAprovado == null) {
                    valAprovado = BigDecimal.ZERO;
                }
                itemResumo.setValPleitoPendente(
                        itemResumo.getValPleitoPendente().add(itemData.getValOrcado().subtract(valAprovado)));
            }

            // The header's current value is approved plus original PER; the original is still zero
            // at this point. Current-plus-pending is then current plus pending.
            BigDecimal valAprovado = itemResumo.getValPleitoAprovado().add(itemResumo.getValPerOriginal());
            itemResumo.setValPerAtual(valAprovado);
            itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(itemResumo.getValPleitoPendente()));

            // Recupera o grupo atual
            itemResumo = null;
            // Finds the type's detail row for the group's characteristic type, comparing with the
            // reference of the type code's first character. Status totals are updated only when
            // such a row exists.
            for (ResumoGeralVO listVO : resumo.getItensTipo()) {
                if (listVO.getGrupo() != null && listVO.getGrupo().equals(tipo)
                        && listVO.getTipoResumo().equals(
                                TipoCaracteristicaPleito.getReferenciaFromCode(itemData.getTipoCaracteristica()
                                        .charAt(0)))) {
                    itemResumo = listVO;
                    break;
                }
            }
            if (itemResumo != null) {
                // Preenche o resumo
                if (itemData.getValAprovado() != null) {
                    itemResumo.setValPleitoAprovado(itemResumo.getValPleitoAprovado().add(itemData.getValAprovado()));
                }

                if (itemData.getValOrcado() != null) {
                    valAprovado = itemData.getValAprovado();
                    if (valAprovado == null) {
                        valAprovado = BigDecimal.ZERO;
                    }
                    itemResumo.setValPleitoPendente(
                            itemResumo.getValPleitoPendente().add(itemData.getValOrcado().subtract(valAprovado)));
                }

                valAprovado = itemResumo.getValPleitoAprovado();
                valAprovado = valAprovado.add(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(valAprovado);
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));

                // The status header is found by the first character of the status text. A group
                // without a matching header skips the rest of its status work.
                Character status = itemData.getStatusCaracteristica().charAt(0);
                itemResumo = grupoStatus.get(status);
                if (itemResumo == null) {
                    continue;
                }

                if (itemData.getValAprovado() != null) {
                    itemResumo.setValPleitoAprovado(itemResumo.getValPleitoAprovado().add(itemData.getValAprovado()));
                }

                if (itemData.getValOrcado() != null) {
                    valAprovado = itemData.getValAprovado();
                    if (valAprovado == null) {
                        valAprovado = BigDecimal.ZERO;
                    }
                    itemResumo.setValPleitoPendente(
                            itemResumo.getValPleitoPendente().add(itemData.getValOrcado().subtract(valAprovado)));
                }

                valAprovado = itemResumo.getValPleitoAprovado();
                valAprovado = valAprovado.add(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(valAprovado);
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));

                // Recupera o grupo atual
                itemResumo = null;
                // The status detail row is matched, ignoring case, by the status's full
                // description and by the characteristic-type reference. It gets the same approved,
                // pending and current arithmetic.
                if (resumo.getItensStatus() != null) {
                    for (ResumoGeralVO listVO : resumo.getItensStatus()) {
                        if (listVO.getGrupo() != null
                                && listVO.getGrupo().equalsIgnoreCase(
                                        TipoStatusCaracteristicaPleito.getFullDescription(status))
                                && listVO.getTipoResumo().equals(
                                        TipoCaracteristicaPleito.getReferenciaFromCode(itemData
                                                .getTipoCaracteristica().charAt(0)))) {
                            itemResumo = listVO;
                            break;
                        }
                    }
                }
                if (itemResumo != null) {
                    // Preenche o resumo
                    if (itemData.getValAprovado() != null) {
                        itemResumo.setValPleitoAprovado(itemResumo.getValPleitoAprovado().add(
                                itemData.getValAprovado()));
                    }

                    if (itemData.getValOrcado() != null) {
                        valAprovado = itemData.getValAprovado();
                        if (valAprovado == null) {
                            valAprovado = BigDecimal.ZERO;
                        }
                        itemResumo.setValPleitoPendente(
                                itemResumo.getValPleitoPendente().add(itemData.getValOrcado().subtract(valAprovado)));
                    }

                    valAprovado = itemResumo.getValPleitoAprovado();
                    valAprovado = valAprovado.add(itemResumo.getValPerOriginal());
                    itemResumo.setValPerAtual(valAprovado);
                    itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                            itemResumo.getValPleitoPendente()));
                }
            }

        }

        // Three total rows (investment, operating cost and overall) start at zero. fillTotaisTipos
        // later finds them by these exact labels.
        List<ResumoGeralVO> totais = resumo.getTotais();

        ResumoGeralVO resumoInvest = new ResumoGeralVO();
        resumoInvest.setTipoResumo("Investimento");
        resumoInvest.setValPerAtual(BigDecimal.ZERO);
        resumoInvest.setValPerOriginal(BigDecimal.ZERO);
        resumoInvest.setValPleitoAprovado(BigDecimal.ZERO);
        resumoInvest.setValPleitoAtualPendente(BigDecimal.ZERO);
        resumoInvest.setValPleitoPendente(BigDecimal.ZERO);
        totais.add(resumoInvest);

        ResumoGeralVO resumoCustoOp = new ResumoGeralVO();
        resumoCustoOp.setTipoResumo("CustoOperacional");
        resumoCustoOp.setValPerAtual(BigDecimal.ZERO);
        resumoCustoOp.setValPerOriginal(BigDecimal.ZERO);
        resumoCustoOp.setValPleitoAprovado(BigDecimal.ZERO);
        resumoCustoOp.setValPleitoAtualPendente(BigDecimal.ZERO);
        resumoCustoOp.setValPleitoPendente(BigDecimal.ZERO);
        totais.add(resumoCustoOp);

        ResumoGeralVO resumoTotal = new ResumoGeralVO();
        resumoTotal.setTipoResumo("Total");
        resumoTotal.setValPerAtual(BigDecimal.ZERO);
        resumoTotal.setValPerOriginal(BigDecimal.ZERO);
        resumoTotal.setValPleitoAprovado(BigDecimal.ZERO);
        resumoTotal.setValPleitoAtualPendente(BigDecimal.ZERO);
        resumoTotal.setValPleitoPendente(BigDecimal.ZERO);
        totais.add(resumoTotal);

        // Preenche os valores de tipos
        for (String tipoGrupo : grupoTipo.keySet()) {
            itemResumo = grupoTipo.get(tipoGrupo);
            if (divisaoScala) {
                itemResumo = divide1000(itemResumo);
            }
            resumo.getTipos().add(itemResumo);

            for (ResumoGeralVO resumoVO : resumo.getItensTipo()) {
                if (resumoVO.getGrupo() != null && resumoVO.getGrupo().equals(tipoGrupo)) {
                    if (divisaoScala) {
                        resumoVO = divide1000(resumoVO);
                    }
                    resumo.getTipos().add(resumoVO);
                }
            }

            fillTotaisTipos(totais, "Total", itemResumo);
        }

        // Preenche os valores de status
        for (Character statusGrupo : grupoStatus.keySet()) {
            itemResumo = grupoStatus.get(statusGrupo);
            if (divisaoScala) {
                itemResumo = divide1000(itemResumo);
            }
            resumo.getStatus().add(itemResumo);

            for (ResumoGeralVO resumoVO : resumo.getItensStatus()) {
                if (resumoVO.getGrupo() != null
                        && resumoVO.getGrupo().equalsIgnoreCase(
                                TipoStatusCaracteristicaPleito.getFullDescription(statusGrupo))) {
                    if (divisaoScala) {
                        resumoVO = divide1000(resumoVO);
                    }
                    resumo.getStatus().add(resumoVO);

                    if (resumoVO.getTipoResumo().equals("Investimento")) {
                        fillTotaisTipos(totais, "Investimento", resumoVO);
                    }

                    if (resumoVO.getTipoResumo().equals("CustoOperacional")) {
                        fillTotaisTipos(totais, "CustoOperacional", resumoVO);
                    }
                }
            }
        }

        // Totais dos valores originais
        BigDecimal valPerOrig;
        // Element 0 is the original investment PER and element 1 the original operating-cost PER.
        // Each is scaled only when positive.
        Object[] totPerOriginal = findSumPerOriginal(idEmpresa);
        if (totPerOriginal != null) {
            if (totPerOriginal.length > 0 && totPerOriginal[0] != null) {
                // The investment total and the overall total both take element 0 as their original
                // value; the overall total's zero start is replaced.
                itemResumo = resumoInvest;

                valPerOrig = (BigDecimal) totPerOriginal[0];
                if (divisaoScala && valPerOrig != null && valPerOrig.compareTo(BigDecimal.ZERO) > 0) {
                    valPerOrig = valPerOrig.divide(HUM_MIL);
                }

                itemResumo.setValPerOriginal(valPerOrig);
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(itemResumo.getValPerAtual().add(itemResumo.getValPleitoAprovado()));
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));

                itemResumo = resumoTotal;

                valPerOrig = (BigDecimal) totPerOriginal[0];
                if (divisaoScala && valPerOrig != null && valPerOrig.compareTo(BigDecimal.ZERO) > 0) {
                    valPerOrig = valPerOrig.divide(HUM_MIL);
                }

                itemResumo.setValPerOriginal(valPerOrig);
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal().add(itemResumo.getValPleitoAprovado()));
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));
            }
            // The operating-cost total takes element 1, and the overall total adds it on top.
            // Scaled values of 2000 and 500 give an overall original of 2500; with no element 0
            // the overall original is 0 + 500.
            if (totPerOriginal.length > 1 && totPerOriginal[1] != null) {

                itemResumo = resumoCustoOp;

                valPerOrig = (BigDecimal) totPerOriginal[1];
                if (divisaoScala && valPerOrig != null && valPerOrig.compareTo(BigDecimal.ZERO) > 0) {
                    valPerOrig = valPerOrig.divide(HUM_MIL);
                }

                itemResumo.setValPerOriginal(valPerOrig);
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal().add(itemResumo.getValPleitoAprovado()));
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));

                itemResumo = resumoTotal;
                itemResumo.setValPerOriginal(itemResumo.getValPerOriginal().add(valPerOrig));
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal().add(itemResumo.getValPleitoAprovado()));
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));
            }
        }

        return resumo;
    }

    /**
     * Adds approved and pending to every total row whose label matches, ignoring case. Original
     * and current values are not touched.
     */
    private void fillTotaisTipos(List<ResumoGeralVO> totais, String tipoResumo, ResumoGeralVO itemData) {
        if (totais == null) {
            return;
        }

        for (ResumoGeralVO iteLoop : totais) {
            if (iteLoop.getTipoResumo().equalsIgnoreCase(tipoResumo)) {
                iteLoop.setValPleitoAprovado(iteLoop.getValPleitoAprovado().add(itemData.getValPleitoAprovado()));
                iteLoop.setValPleitoPendente(iteLoop.getValPleitoPendente().add(itemData.getValPleitoPendente()));
            }
        }
    }

    /* (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.PleitoService#findSumPerOriginal(java.lang.Integer)
     */
    @Override
    public Object[] findSumPerOriginal(Integer idEmpresa) {
        // Returns the DAO's raw array; findResumoGeralPleito reads indexes 0 and 1.
        return pleitoDAO.findSumPerOriginalByEmpresa(idEmpresa);
    }

    /* (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.PleitoService#getCaracteristicaById(java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer)
     */
    @Override
    public CaracteristicaPleito getCaracteristicaById(Integer idEmpresa, Integer idPleito, Integer seqCaracteristica,
            Integer revisao) {
        // Argument order here is company, claim, sequence, revision, unlike most finders in this
        // class.
        return pleitoDAO.getCaracteristicaById(idEmpresa, idPleito, seqCaracteristica, revisao);
    }

    /* (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.PleitoService#removeCaracteristica(java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.Integer)
     */
    @Override
    @Transactional
    public Boolean removeCaracteristica(Integer idPleito, Integer idEmpresa, Integer seqCaracteristica,
            Integer nroRevisao, String ipExterno, Integer idUsuario) throws BusinessException {
        // Company, claim and sequence are required. A null revision is passed through to the DAO.
        if (idEmpresa == null) {
            throw new BusinessException("Empresa não informado.");
        }

        if (idPleito == null) {
            throw new BusinessException("Pleito não informado.");
        }

        if (seqCaracteristica == null) {
            throw new BusinessException("Sequência da característica não informada");
        }

        List<CaracteristicaPleito> caracteristicas =
                pleitoDAO.findCaracteristicaPleito(idPleito, idEmpresa, nroRevisao, seqCaracteristica);
        if (caracteristicas != null && !caracteristicas.isEmpty()) {
            try {
                // The base is taken from the first row found before any rows are deleted.
                CaracteristicaPleitoBase base = caracteristicas.get(0).getBase();
                // Remove todos as características encontradas
                for (CaracteristicaPleito itemCaracteristica : caracteristicas) {
                    pleitoDAO.deleteCaracteristica(itemCaracteristica);

                    // Schedule entries are deleted one by one, and each in-memory list is then
                    // cleared.
                    if (itemCaracteristica.getCronograma() != null && !itemCaracteristica.getCronograma().isEmpty()) {
                        // Remove os cronogramas da característica
                        for (CaracteristicaCronograma itemCro : itemCaracteristica.getCronograma()) {
                            caracteristicaCronogramaDAO.deleteCaracteristicaCronograma(itemCro);
                        }
                        itemCaracteristica.getCronograma().clear();
                    }
                }
                // Verifica se a característica base terá mais items
                caracteristicas = pleitoDAO.findCaracteristicaPleito(idPleito, idEmpresa, null, seqCaracteristica);

                if (caracteristicas == null || caracteristicas.isEmpty()) {
                    pleitoDAO.deleteCaracteristicaBase(base);
                }

                // Registra a ação de auditoria
                segurancaService.registraAuditoria(idEmpresa, "Remover Característica - Pleito - " + idPleito,
                        idUsuario, TipoEventoAuditoria.CARACTERISTICA_REMOVER.getCode(), ipExterno);
            } catch (DataAccessException daoExc) {
                throw new BusinessException(daoExc.getMessage());
            }
        } else {
            // The key is shown in the order claim, company, sequence, revision; a null revision
            // prints as "null".
            throw new BusinessException(String.format(
                    "Características não encontradas para o pleito e sequência informados. Chave=(%d, %d, %d, %d)",
                    idPleito, idEmpresa, seqCaracteristica, nroRevisao));
        }

        return true;
    }

	@Override
	public List<LocalizarAnexoVO> findAnexos(Integer idEmpresa, String documento, String nroProtocolo, Date dataInicial,
			Date dataFinal, List<String> listTipoArq, List<Integer> listEmp, String ficha, String descricaoPleito, String descricaoArquivo) {
		// Repository roots are resolved per company: one per entry of listEmp, or only idEmpresa
		// when that list is missing or empty.
		List<LocalizarAnexoVO> anexos = new ArrayList<>();
		Map<Integer, String> resourcesPath = new HashMap<>();
		if (listEmp != null && !listEmp.isEmpty()) {
			for (Integer idEmpLst : listEmp) {
				resourcesPath.put(idEmpLst, coreService.getRepoPath(idEmpLst));
			}
		} else {
			resourcesPath.put(idEmpresa, coreService.getRepoPath(idEmpresa));
		}
		List<HistoricoPleito> anexoHistorico = pleitoDAO.findAnexosHistoricos(idEmpresa, documento, nroProtocolo, paraLocalDate(dataInicial), paraLocalDate(dataFinal), listTipoArq, listEmp, descricaoPleito, descricaoArquivo);
		for (HistoricoPleito itemHist : anexoHistorico) {
			if (itemHist.getIdAnexo() == null) {
				continue;
			}
			StringBuilder fichaHist = new StringBuilder();
			// The ficha filter compares the claim id as text, ignoring case, so "17" matches claim
			// 17 while "017" does not.
			if (ficha != null && ficha.length() > 0) {
				fichaHist.append(itemHist.getId().getIdPleito());
				if (!fichaHist.toString().toUpperCase().equals(ficha.toUpperCase())) {
					continue;
				}
			}
			LocalizarAnexoVO anexoVO = new LocalizarAnexoVO();
			anexoVO.setTipoAnexo("H");
			anexoVO.setSequencia(itemHist.getId().getSequencia());
			anexoVO.setIdEmpresa(itemHist.getId().getIdEmpresa());
			anexoVO.setIdPleito(itemHist.getId().getIdPleito());
			anexoVO.setSeqArquivo(itemHist.getSeqArquivo());
			anexoVO.setTipoArquivo(itemHist.getAnexo().getTipo());
			anexoVO.setNomeArquivo(itemHist.getAnexo().getNome());
			anexoVO.setDescricaoArquivo(itemHist.getAnexo().getDescricao());
			anexoVO.setTamanho(itemHist.getAnexo().getTamanho());
			anexoVO.setDataUpload(itemHist.getAnexo().getDatHorUpload());
			anexoVO.setUsuario(itemHist.getResponsavel().getNome());
			anexoVO.setSiglaPleito(itemHist.getEmpresa().getSigla());
			anexoVO.setExtensao(itemHist.getAnexo().getExtensao());
			anexoVO.setUuid(itemHist.getAnexo().getUuid());
			anexoVO.setNroDocumento(itemHist.getNroDocumento());
			anexoVO.setNroProtocolo(itemHist.getNroProtocolo());
			anexoVO.setRemetente(itemHist.getRemetente());
			anexoVO.setDestinatario(itemHist.getDestinatario());
			anexoVO.setDescricao(itemHist.getPleito().getDescricao());
			anexoVO.setModulo(TipoModulo.PLEITOS.getSigla());
			
			// Path layout: <repo>/<sigla>-<idPleito>/H-<seqArquivo>.<extensao>
			StringBuilder arqOut = new StringBuilder();
			
			arqOut.append(resourcesPath.get(anexoVO.getIdEmpresa())).append(File.separator);
			arqOut.append(anexoVO.getSiglaPleito()).append("-");
			// The claim id is padded to two digits: 7 becomes "07", while 123 stays "123".
			arqOut.append(String.format("%02d", anexoVO.getIdPleito())).append(File.separator);
			arqOut.append("H-").append(anexoVO.getSeqArquivo()).append(".").append(anexoVO.getExtensao());
			
			anexoVO.setPathFile(arqOut.toString());
			
			anexos.add(anexoVO);
		}
		// Pleito files are added only when nroProtocolo and documento are both null. They carry no
		// protocol or document number and get no pathFile, seqArquivo or remetente.
		if (nroProtocolo == null && documento == null) {
			// Date bounds are converted in the JVM's zone before reaching the DAO.
			List<PleitoArquivo> anexo = pleitoDAO.findAnexosArquivos(idEmpresa, paraLocalDate(dataInicial), paraLocalDate(dataFinal), listTipoArq, listEmp, descricaoPleito, descricaoArquivo);
			if (anexo != null) {
				for (PleitoArquivo itemArq : anexo) {
					if (itemArq.getIdAnexo() == null) {
						continue;
					}
					StringBuilder fichaAnexo = new StringBuilder();
					if (ficha != null && ficha.length() > 0) {
						fichaAnexo.append(itemArq.getId().getIdPleito());
						if (!fichaAnexo.toString().toUpperCase().equals(ficha.toUpperCase())) {
							continue;
						}
					}
					LocalizarAnexoVO anexoVO = new LocalizarAnexoVO();												
					anexoVO.setTipoAnexo("A");
					anexoVO.setSequencia(itemArq.getId().getSequencia());
					anexoVO.setIdEmpresa(itemArq.getId().getIdEmpresa());
					anexoVO.setIdPleito(itemArq.getId().getIdPleito());
					anexoVO.setTipoArquivo(itemArq.getAnexo().getTipo());
					// For claim files the upload date comes from the file row's registration
					// timestamp, not from the GED record.
					anexoVO.setDataUpload(itemArq.getDatHorCadastro());
					anexoVO.setNomeArquivo(itemArq.getAnexo().getNome());
					anexoVO.setDescricaoArquivo(itemArq.getAnexo().getDescricao());
					anexoVO.setTamanho(itemArq.getAnexo().getTamanho());
					anexoVO.setExtensao(itemArq.getAnexo().getExtensao());
					anexoVO.setUuid(itemArq.getAnexo().getUuid());
					anexoVO.setUsuario(itemArq.getUsuario().getNome());
					anexoVO.setSiglaPleito(itemArq.getEmpresa().getSigla());
					anexoVO.setDescricao(itemArq.getPleito().getDescricao());
					
					anexos.add(anexoVO);
				}
			}
		}
		return anexos;
	}

	@Override
	public List<PleitoValorAprovado> findValoresAprovados(Integer idPleito, Integer idEmpresa) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}		
		// Arguments go to the DAO in the order company, claim.
		return pleitoValorAprovadoDAO.findValoresAprovados(idEmpresa, idPleito);
	}

    @Override
    public Map<String, List<ReequilibrioContratualVO>> findReequilibrioContratual(List<Integer> empresas,
            Integer anoAprovacaoIni, Integer anoAprovacaoFim, Boolean indicador, Integer anoPlp) {
        List<PleitoValorAprovado> valoresAprovados = null;
        Map<String, List<ReequilibrioContratualVO>> reequilibrios = new LinkedHashMap<>();

        // CEM has scale 2. ctx, with 22 significant digits and HALF_UP, is used only for the
        // percentages of the second pass.
        final BigDecimal CEM = new BigDecimal("100.00");
        final MathContext ctx = new MathContext(22, RoundingMode.HALF_UP);
        final String ENCERRADO = "Encerrado";
        final String ANDAMENTO = "Em Andamento";
        final String FLUXO_FCO = "FCO";
        final String FLUXO_FM1 = "FCM-1";
        final String FLUXO_FM2 = "FCM-2";
        final String FLUXO_FM3 = "FCM-3";
        final String FLUXO_FM4 = "FCM-4";
        final String FLUXO_FM5 = "FCM-5";
        final String FLUXO_FM6 = "FCM-6";

        // Both years are required, and the start must not be after the end.
        if (anoAprovacaoIni == null) {
            throw new BusinessException("Ano de aprovação inicial não informado.");
        }

        if (anoAprovacaoFim == null) {
            throw new BusinessException("Ano de aprovação final não informado.");
        }

        if (anoAprovacaoIni.compareTo(anoAprovacaoFim) > 0) {
            throw new BusinessException("O ano final deve ser superior ou igual ao ano inicial.");
        }

        // Values approved in anoAprovacaoFim are reported under that year. Every earlier year in
        // the range is reported under anoAprovacaoFim − 1: with an end year of N, values from N
        // stay under N and all others go under N − 1.
        final Integer anoBase = (anoAprovacaoFim - 1);
        final Integer anoFim = anoAprovacaoFim;

        // Sorts the caller's list in place. A null compares as equal to anything.
        Collections.sort(empresas, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                if ((o1 != null) && (o2 != null)) {
                    return o1.compareTo(o2);
                }

                return 0;
            }
        });

        // Claim types indexed by id, so the filters and labels below need no further queries.
        List<TipoPleito> tiposPleito = this.findTiposPleitos(null, true);
        Map<Integer, TipoPleito> mapTiposPleito = new HashMap<>();
        for (TipoPleito tipo : tiposPleito) {
            mapTiposPleito.put(tipo.getId(), tipo);
        }

        for (Integer idEmpresa : empresas) {
            Empresa empresa = coreService.getEmpresaById(idEmpresa);
            // Budget totals for the company, keyed as described below, for example "7:I".
            Map<String, BigDecimal> totOrcadoPleito = pleitoDAO.findSumValoresOrcados(idEmpresa);

            // Companies with the same trade name share one list.
            List<ReequilibrioContratualVO> reeqData = reequilibrios.get(empresa.getNomeFantasia());
            if (reeqData == null) {
                reeqData = new ArrayList<>();
            }

            IndiceReajuste idxIrt = empresa.getIndiceReajuste();
            // Index for the year anoPlp, used instead of the company's IRT when indicador is true
            // and the index exists.
            IndiceReajuste idxPlp = coreService.getIndiceReajusteByAno(idEmpresa, anoPlp);

            valoresAprovados = pleitoValorAprovadoDAO.findValoresAprovadosEmpresa(idEmpresa,
                    anoAprovacaoIni, anoAprovacaoFim);
            for (PleitoValorAprovado valAprovado : valoresAprovados) {
                Pleito pleito = valAprovado.getPleito();

                // Sums column 13 over the characteristic rows of the claim's current revision. The
                // total stays null when no row has a value.
                List<Object[]> valoresPleito = pleitoDAO.findCaracteristicaInicioAtual(pleito.getId().getIdPleito(),
                        pleito.getId().getIdEmpresa(), pleito.getRevisaoAtual(), false);
                BigDecimal valorPleito = null;
                for (Object[] item : valoresPleito) {
                    if (item[13] != null) {
                        if (valorPleito == null) {
                            valorPleito = BigDecimal.ZERO;
                        }

                        valorPleito = valorPleito.add((BigDecimal) item[13]);
                    }
                }

                // retira tipos diferentes de I(Investimento) e C(careamento)
                // retira pleitos sem tipo especificado ou do tipo (ZERO)
                // retira pleitos com indicação de resumo 0
                if ((valAprovado.getId().getTipoCaracteristica().equals(TipoCaracteristicaPleito.INVESTIMENTO.getCode())
                        || valAprovado.getId().getTipoCaracteristica().equals(TipoCaracteristicaPleito.CUSTO_OPERACIONAL.getCode()))
                        && (valAprovado.getPleito().getIdTipoPleito() != null)
                        && (!valAprovado.getPleito().getIdTipoPleito().equals(0))) {
                    // Types that are unknown or not summarised are skipped.
                    TipoPleito tipoPleito = mapTiposPleito.get(valAprovado.getPleito().getIdTipoPleito());
                    if(tipoPleito == null || tipoPleito.getIndResumo().equals(0)) {
                        continue;
                    }

                    // Keys have the form "idPleito:tipoCaracteristica", such as "7:I". They must
                    // match the keys returned by findSumValoresOrcados and the split of keyOrcado below.
                    BigDecimal totalOrcado = totOrcadoPleito.get(String.format("%d:%s", pleito.getId().getIdPleito(),
                            valAprovado.getId().getTipoCaracteristica()));

                    // se ano do aprovado é igual ao ano final do filtro passado..
                    // então têm prioridade e ficará no cálculo do ano mais ecente, caso contrário vai para o ano base.
                    Integer anoCalc = anoBase;
                    if (valAprovado.getId().getAnoConcessao().equals(anoFim)) {
                        anoCalc = anoFim;
                    }

                    // extrai os fluxo de caixa
                    // FCO (Ordinário)
                    // FCM-1 (Extraordinário 1)
                    // FCM-2 (Extraordinário 2)
                    String tipoFcxa = null;
                    // Maps the cash-flow code to its report label: OG is FCO, and M1 to M6 are
                    // FCM-1 to FCM-6. Any other code leaves the label null.
                    if (valAprovado.getId().getTipoFluxoCaixa().equals("OG")) {
                        tipoFcxa = FLUXO_FCO;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M1")) {
                        tipoFcxa = FLUXO_FM1;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M2")) {
                        tipoFcxa = FLUXO_FM2;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M3")) {
                        tipoFcxa = FLUXO_FM3;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M4")) {
                        tipoFcxa = FLUXO_FM4;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M5")) {
                        tipoFcxa = FLUXO_FM5;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M6")) {
                        tipoFcxa = FLUXO_FM6;
                    }

                    // compara se já existe o registro do pleito
                    ReequilibrioContratualVO reequilibrio = null;
                    // A report row is identified by bucket year, claim, cash-flow label and
                    // characteristic type.
                    for (ReequilibrioContratualVO reeqCalc : reeqData) {
                        if (reeqCalc.getAnoAprovado().equals(anoCalc)
                                && reeqCalc.getIdPleito().equals(valAprovado.getId().getIdPleito())
                                && reeqCalc.getFluxoCaixa().equals(tipoFcxa) && reeqCalc.getTipoCaracteristica()
                                        .equals(valAprovado.getId().getTipoCaracteristica().toString())) {
                            reequilibrio = reeqCalc;
                            break;
                        }
                    }

                    // reequilíbrio (VO) não existe então cria
                    if (reequilibrio == null) {
                        // New rows start at zero. nroPleito joins the company sigla and the
                        // two-digit claim id, so sigla SG and claim 7 give "SG 07".
                        reequilibrio = new ReequilibrioContratualVO();
                        reequilibrio.setAnoAprovado(anoCalc);
                        reequilibrio.setIdEmpresa(empresa.getId());
                        reequilibrio.setNomeEmpresa(empresa.getRazaoSocial());
                        reequilibrio.setIdPleito(valAprovado.getId().getIdPleito());
                        reequilibrio.setNroPleito(String.format("%s %02d", empresa.getSigla(),
                                valAprovado.getId().getIdPleito()));
                        reequilibrio.setNroItemPer(valAprovado.getPleito().getItemPER());
                        reequilibrio.setTipoPleito(tipoPleito.getDescricao());
                        reequilibrio.setDescricaoPleito(valAprovado.getPleito().getDescricao());
                        reequilibrio.setTipoCaracteristica(valAprovado.getId().getTipoCaracteristica().toString());
                        reequilibrio.setFluxoCaixa(tipoFcxa);
                        reequilibrio.setValPleitoBase(BigDecimal.ZERO);
                        reequilibrio.setValAprovadoBase(BigDecimal.ZERO);
                        reequilibrio.setIndiceReajuste(empresa.getIndiceReajuste());
                        reequilibrio.setValVplAprovadoBase(BigDecimal.ZERO);
                        reequilibrio.setValVplAprovadoAtual(BigDecimal.ZERO);

                        reeqData.add(reequilibrio);
                        reequilibrios.put(empresa.getNomeFantasia(), reeqData);
                    }

                    // reajuste anual
                    reequilibrio.setIndiceReajuste(empresa.getIndiceReajuste());

                    // acumulando valores
                    if (valorPleito != null) {
                        // Each approved value that lands on a row adds the claim's summed value,
                        // its approved value and, when present, its VPL.
                        reequilibrio.setValPleitoBase(reequilibrio.getValPleitoBase().add(valorPleito));
                    }
                    reequilibrio
                            .setValAprovadoBase(reequilibrio.getValAprovadoBase().add(valAprovado.getValorAprovado()));
                    if (valAprovado.getValorVpl() != null) {
                        reequilibrio.setValVplAprovadoBase(
                                reequilibrio.getValVplAprovadoBase().add(valAprovado.getValorVpl()));
                    }

                    // Valores atuais só preenche quando existe o IRT na empresa
                    // acumula no valor atual o reajuste
                    if ((idxIrt != null) && (idxIrt.getIndiceIrt() != null) && (valAprovado != null)) {
                        if (reequilibrio.getValAprovadoAtual() == null) {
                            reequilibrio.setValAprovadoAtual(BigDecimal.ZERO);
                        }

                        if (reequilibrio.getValVplAprovadoAtual() == null) {
                            reequilibrio.setValVplAprovadoAtual(BigDecimal.ZERO);
                        }

                        if (indicador && (idxPlp != null)) {
                            reequilibrio.setValAprovadoAtual(
                                    reequilibrio.getValAprovadoBase().multiply(idxPlp.getIndiceIrt()));
                            reequilibrio.setValPleitoAtual(
                                    reequilibrio.getValAprovadoBase().multiply(idxPlp.getIndiceIrt()));
                            reequilibrio.setValVplAprovadoAtual(
                                    reequilibrio.getValVplAprovadoBase().multiply(idxPlp.getIndiceIrt()));
                        } else {
                            reequilibrio.setValAprovadoAtual(
                                    reequilibrio.getValAprovadoBase().multiply(idxIrt.getIndiceIrt()));
                            reequilibrio.setValPleitoAtual(
                                    reequilibrio.getValAprovadoBase().multiply(idxIrt.getIndiceIrt()));
                            reequilibrio.setValVplAprovadoAtual(
                                    reequilibrio.getValVplAprovadoBase().multiply(idxIrt.getIndiceIrt()));
                        }
                    }

                    // The latest non-null TIR wins.
                    if (valAprovado.getValorTIR() != null) {
                        reequilibrio.setValTir(valAprovado.getValorTIR());
                    }

                    // calcula os percentuais sobre o total do orçado
                    if ((totalOrcado != null) && (totalOrcado.compareTo(BigDecimal.ZERO) > 0)) {
                        reequilibrio.setPerAprovado(
                                reequilibrio.getValAprovadoBase().multiply(CEM).divide(totalOrcado, 4, RoundingMode.HALF_EVEN));
                        reequilibrio.setPerPendente(CEM.subtract(reequilibrio.getPerAprovado()));

                        // trata para não ficar menor que ZERO ou maior que 100
                        if (reequilibrio.getPerAprovado().compareTo(CEM) > 0) {
                            reequilibrio.setPerAprovado(CEM);
                        } else if (reequilibrio.getPerAprovado().compareTo(BigDecimal.ZERO) < 0) {
                            reequilibrio.setPerAprovado(BigDecimal.ZERO);
                        }

                        if (reequilibrio.getPerPendente().compareTo(CEM) > 0) {
                            reequilibrio.setPerPendente(CEM);
                        } else if (reequilibrio.getPerPendente().compareTo(BigDecimal.ZERO) < 0) {
                            reequilibrio.setPerPendente(BigDecimal.ZERO);
                        }
                    } else {
                        reequilibrio.setPerAprovado(BigDecimal.ZERO);
                        reequilibrio.setPerPendente(BigDecimal.ZERO);
                    }

                    // compareTo ignores scale, so 100.0000 counts as closed.
                    if (reequilibrio.getPerAprovado().compareTo(CEM) == 0) {
                        reequilibrio.setStatusPleito(ENCERRADO);
                    } else {
                        reequilibrio.setStatusPleito(ANDAMENTO);
                    }

                }
            }

            // recalcula verificar se não faltou algo que não apareceu..
            Map<String, BigDecimal> sumAprovadoPleitos = pleitoValorAprovadoDAO.findSumValoresAprovados(idEmpresa);
            List<Pleito> pleitos = this.findPleitos(idEmpresa, null);

            for (String keyOrcado : totOrcadoPleito.keySet()) {
                BigDecimal totalOrcado = totOrcadoPleito.get(keyOrcado);
                BigDecimal totalAprovado = sumAprovadoPleitos.get(keyOrcado);
                String[] rawData = keyOrcado.split(":");

                // sem orçado e com aprovado negativo, o orçado passa a ser zero
                if (((totalOrcado == null) || (totalOrcado.compareTo(BigDecimal.ZERO) == 0))
                        && ((totalAprovado != null) && (totalAprovado.compareTo(BigDecimal.ZERO) < 0))) {
                    totalOrcado = BigDecimal.ZERO;
                }

                if (totalOrcado != null) {
                    if (totalAprovado == null) {
                        totalAprovado = BigDecimal.ZERO;
                    }

                    // Equal totals produce no row. Budget 1000 with approved 600 gives a remainder
                    // of 400, 60% approved and 40% pending.
                    if (totalOrcado.compareTo(totalAprovado) != 0) {
                        BigDecimal calculado = totalOrcado;
                        if (totalAprovado != null) {
                            calculado = totalOrcado.subtract(totalAprovado);
                        }

                        ReequilibrioContratualVO reequilibrio = new ReequilibrioContratualVO();
                        reequilibrio.setAnoAprovado(9999); // superior ao ano final
                        reequilibrio.setIdEmpresa(empresa.getId());
                        reequilibrio.setNomeEmpresa(empresa.getRazaoSocial());
                        reequilibrio.setStatusPleito(ANDAMENTO);
                        reequilibrio.setIndiceReajuste(idxIrt);
                        reequilibrio.setIdPleito(Integer.parseInt(rawData[0]));
                        reequilibrio.setTipoCaracteristica(rawData[1]);
                        reequilibrio.setNroPleito(String.format("%s %02d", empresa.getSigla(),
                                reequilibrio.getIdPleito()));
                        // Description, PER item and type label come from the company's claim list.
                        for (Pleito pleitoDB : pleitos) {
                            if (pleitoDB.getId().getIdPleito().equals(reequilibrio.getIdPleito())) {
                                reequilibrio.setDescricaoPleito(pleitoDB.getDescricao());
                                reequilibrio.setNroItemPer(pleitoDB.getItemPER());

                                // complementa tipo pleito
                                if (mapTiposPleito.containsKey(pleitoDB.getIdTipoPleito())) {
                                    reequilibrio
                                            .setTipoPleito(mapTiposPleito.get(pleitoDB.getIdTipoPleito()).getDescricao());
                                }
                            }
                        }

                        reequilibrio.setValPleitoBase(calculado);
                        if (indicador && (idxPlp != null)) {
                            reequilibrio.setValPleitoAtual(calculado.multiply(idxPlp.getIndiceIrt()));
                        } else {
                            reequilibrio.setValPleitoAtual(calculado.multiply(idxIrt.getIndiceIrt()));
                        }

                        // calcula os percentuais sobre o total do orçado
                        if ((totalOrcado != null) && totalOrcado.compareTo(BigDecimal.ZERO) > 0
                                && (totalAprovado != null)) {
                            // totalAprovado / totalOrcado => ctx = Contexto com quantidade de digitos e como deve
                            // arredonadar.(calcula em percentual)
                            reequilibrio.setPerAprovado(totalAprovado.divide(totalOrcado, ctx).multiply(CEM, ctx));
                            reequilibrio.setPerPendente(CEM.subtract(reequilibrio.getPerAprovado()));

                            // trata para não ficar menor que ZERO ou maior que 100
                            if (reequilibrio.getPerAprovado().compareTo(CEM) > 0) {
                                reequilibrio.setPerAprovado(CEM);
                            } else if (reequilibrio.getPerAprovado().compareTo(BigDecimal.ZERO) < 0) {
                                reequilibrio.setPerAprovado(BigDecimal.ZERO);
                            }

                            if (reequilibrio.getPerPendente().compareTo(CEM) > 0) {
                                reequilibrio.setPerPendente(CEM);
                            } else if (reequilibrio.getPerPendente().compareTo(BigDecimal.ZERO) < 0) {
                                reequilibrio.setPerPendente(BigDecimal.ZERO);
                            }
                        } else {
                            reequilibrio.setPerAprovado(BigDecimal.ZERO);
                            reequilibrio.setPerPendente(BigDecimal.ZERO);
                        }

                        // buscando somente tipos Investimento e Carregamento
                        if ((reequilibrio.getTipoCaracteristica().equals("I")
                                || reequilibrio.getTipoCaracteristica().equals("C"))) {
                            reeqData.add(reequilibrio);
                        }
                    }
                }
            }

            // Rows are ordered by claim id and then characteristic type; a null row compares as
            // equal.
            Collections.sort(reeqData, new Comparator<ReequilibrioContratualVO>() {
                @Override
                public int compare(ReequilibrioContratualVO o1, ReequilibrioContratualVO o2) {
                    if ((o1 != null) && (o2 != null)) {
                        int cmp = o1.getIdPleito().compareTo(o2.getIdPleito());
                        if (cmp == 0) {
                            cmp = o1.getTipoCaracteristica().compareTo(o2.getTipoCaracteristica());
                        }

                        return cmp;
                    }
                    return 0;
                }
            });

            // tentar melhor esta comparação..
            if (reequilibrios.containsKey(empresa.getNomeFantasia())) {
                // soma os percentuais aprovados do mesmo pleito e mantém os que não atingiram 100%
                reeqData = new ArrayList<>(reeqData);
                List<ReequilibrioContratualVO> reeqInfo = new ArrayList<>();

                // Sums the approved percentages of all rows with the same claim number, and keeps
                // a row only while that sum, rounded to 2 places, is below 100. Rows of "SG 07"
                // with 60 and 40 are both dropped, while a lone row with 30 is kept.
                for (int idx = 0; idx < reeqData.size(); idx++) {
                    BigDecimal totAprovado = reeqData.get(idx).getPerAprovado();

                    for (int j = 0; j < reeqData.size(); j++) {
                        if ((j == idx) || (!reeqData.get(j).getNroPleito().equals(reeqData.get(idx).getNroPleito()))) {
                            continue;
                        }

                        totAprovado = totAprovado.add(reeqData.get(j).getPerAprovado());
                    }

                    if (totAprovado.setScale(2, RoundingMode.HALF_UP).compareTo(CEM) < 0) {
                        reeqInfo.add(reeqData.get(idx));
                    }
                }

                // The company's list is replaced by the kept rows.
                reequilibrios.put(empresa.getNomeFantasia(), reeqInfo);
            }
        }

        return reequilibrios;
    }

    @Override
    public PleitoBridge getPleitoBridge(Integer idPleito, Integer idEmpresa) {
        // Both ids are required; the DAO may return null when the claim has no bridge.
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idPleito == null) {
            throw new BusinessException("Identificador do pleito não informado.");
        }

        return pleitoDAO.getBridgeById(idPleito, idEmpresa);
    }

    @Override
    public List<CaracteristicaCronograma> findCronograma(Integer idEmpresa, Integer idPleito,
            Integer seqCaracteristica, Integer nroRevisao) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idPleito == null) {
            throw new BusinessException("Identificador do pleito não informado.");
        }

        // Arguments go to the DAO in the order claim, company.
        return caracteristicaCronogramaDAO.findCronograma(idPleito, idEmpresa, seqCaracteristica, nroRevisao);
    }

    @Override
    @Transactional
    public void updateCronograma(List<CaracteristicaCronograma> cronogramas, Integer idUsuario)
            throws BusinessException {
        // The user and the list are required. Each entry is saved as given, and an empty list
        // writes nothing.
        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado para atualizar esta característica.");
        }

        if (cronogramas == null) {
            throw new BusinessException("Estrutura dos cronomas não informado.");
        }

        for (CaracteristicaCronograma crono : cronogramas) {
            caracteristicaCronogramaDAO.saveCronograma(crono, idUsuario);
        }
    }

    @Override
    public RevisaoPleito getRevisao(Integer idPleito, Integer idEmpresa, Integer nroRevisao) {
        // All three key parts are required. saveCaracteristica calls this twice per loop step.
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idPleito == null) {
            throw new BusinessException("Identificador do pleito não informado.");
        }

        if (nroRevisao == null) {
            throw new BusinessException("Número da revisão não informado.");
        }

        return pleitoRevisaoDAO.getRevisaoById(idPleito, idEmpresa, nroRevisao);
    }

    @Override
    @Transactional
    public Boolean removeAnexoHistorico(HistoricoPleito historico, Integer idUsuario) {
        // The GED file is removed first. The entry's change timestamp is then set and it is saved
        // through updateInfoUploadHistorico, which also requires idUsuario.
        if (historico == null) {
            throw new BusinessException("É necessário selecionar um histórico para esta operação.");
        }

        if (historico.getIdAnexo() != null) {
            gedService.removeAnexo(historico.getId().getIdEmpresa(), historico.getIdAnexo());
        }

        historico.setDatHorAlteracao(LocalDateTime.now());
        this.updateInfoUploadHistorico(historico, idUsuario);

        return true;
    }

    @Override
    public EventoCronogramaPer getEventoCronogramaById(Integer idEvento) {
        // Looks up one event by its generated id.
        if (idEvento == null) {
            throw new BusinessException("Identificador do evento não informado.");
        }

        return eventoCronogramaPerDAO.getById(idEvento);
    }

	@Override
	@Transactional
	public EventoCronogramaPer saveEventoCronograma(EventoCronogramaPer evento, Integer idUsuario) {
		
		// Company, revision, event type and PER item are required; the cash-flow type is not
		// checked on this single-event path.
		if (evento == null)
			throw new BusinessException("Estrutura do Evento de Cronograma não informada.");
		if (evento.getIdEmpresa() == null)
			throw new BusinessException("Empresa do Evento Cronograma não informada.");
		if (evento.getIdRevisao() == null)
			throw new BusinessException("Revisão do Evento Cronograma não informada.");
		if (evento.getIdTipoEvento() == null)
			throw new BusinessException("Tipo do Evento Cronograma não informado.");
		if (evento.getItemPer() == null)
			throw new BusinessException("Item PER do Cronograma não informado.");
		
		return eventoCronogramaPerDAO.save(evento, idUsuario);
	}

	@Override
	@Transactional
	public Boolean saveEventosCronograma(List<EventoCronogramaPer> eventos, Integer idUsuario) {

		logger.debug("Salvando eventos do Cronograma...");
		
		EventoCronogramaPer eventoDB = null;
		
		// Each event replaces any stored event with the same company, revision, PER item, type and
		// year. The stored one is deleted before the new one is saved. Validation happens per
		// item, so items before a failing one are already written.
		for (EventoCronogramaPer evento : eventos) {
		
			if (evento == null)
				throw new BusinessException("Estrutura do Evento de Cronograma não informada.");
			if (evento.getIdEmpresa() == null)
				throw new BusinessException("Empresa do Evento Cronograma não informada.");
			if (evento.getIdRevisao() == null)
				throw new BusinessException("Revisão do Evento Cronograma não informada.");
			if (evento.getIdTipoEvento() == null)
				throw new BusinessException("Tipo do Evento Cronograma não informado.");
			if (evento.getItemPer() == null)
				throw new BusinessException("Item PER do Cronograma não informado.");
			if (evento.getIdTipoFluxoCaixa() == null)
				throw new BusinessException("Tipo de fluxo de caixa não informado.");
			
			// The five-argument lookup also requires the event year.
			eventoDB = this.getEventoCronogramaById(evento.getIdEmpresa(), evento.getIdRevisao(), 
					evento.getItemPer(), evento.getIdTipoEvento(), evento.getAnoEvento());
			
			if (eventoDB != null) {
				eventoCronogramaPerDAO.deleteCronogramaPer(eventoDB.getId());
			}
			
			eventoCronogramaPerDAO.save(evento, idUsuario);
		}
		
		return true;
	}

	@Override
	@Transactional
	public Boolean removeEventoCronograma(Integer idEvento) {
		
		// getEventoCronogramaById rejects a null id. A missing event returns false, otherwise the
		// DAO's result is returned.
		EventoCronogramaPer evento = this.getEventoCronogramaById(idEvento);
		
		if (evento != null) {
			try {
				return eventoCronogramaPerDAO.remove(evento);
			}
			catch (DataAccessException daoExc) {
				throw new BusinessException(daoExc.getMessage());
			}
		}
		
		return false;
	}

	@Override
	public List<EventoCronogramaPer> findEventosCronograma(Integer idEmpresa, Integer idRevisao, 
			Integer idTipoFluxoCaixa, Integer idTipoEvento, Boolean restrictRevisao) {
		
		// Only the company is required; the other filters go to the DAO as given.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		return eventoCronogramaPerDAO.findAll(idEmpresa, idRevisao, idTipoFluxoCaixa, idTipoEvento, restrictRevisao);
	}

	@Override
	public Integer getNextSeqArquivoHistorico(Integer idEmpresa, Integer idPleito) {
		
		// Both ids are required; the DAO computes the next file sequence for a history attachment.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idPleito == null)
			throw new BusinessException("Identificador do pleito não informado.");
		
		return pleitoDAO.getNextSeqArquivoHistorico(idEmpresa, idPleito);
	}

	@Override
	public Integer getNextSeqArquivo(Integer idEmpresa, Integer idPleito) {
		
		// Both ids are required; the DAO computes the next file sequence for a claim file.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idPleito == null)
			throw new BusinessException("Identificador do pleito não informado.");
		
		return pleitoDAO.getNextArquivo(idEmpresa, idPleito);
	}

	
	@Override
	@Transactional
	public Integer updateRevisao(RevisaoPleito revisao, Integer idUsuario) throws BusinessException {

		// All key parts, the description, the external flag and the user are required before the
		// DAO update.
		if (revisao == null) {
			throw new BusinessException("Histórico não informado.");
		}
		if (idUsuario == null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		if (revisao.getDescricao() == null) {
			throw new BusinessException("Descrição da revisão não foi informada.");
		}
		if (revisao.getId().getIdPleito() == null) {
			throw new BusinessException("Id do Pleito na revisão não foi informado.");
		}
		if (revisao.getId().getIdEmpresa() == null) {
			throw new BusinessException("Id da Empresa na revisão não foi informado.");
		}
		if (revisao.getId().getRevisao() == null) {
			throw new BusinessException("Id da revisão  não foi informado.");
		}
		if (revisao.getExterno() == null) {
			throw new BusinessException("Indicador Externo não foi informado.");
		}
		
		return pleitoRevisaoDAO.updateRevisao(revisao, idUsuario);
	}

	@Override
	public EventoCronogramaPer getEventoCronogramaById(Integer idEmpresa, Integer idRevisao, String nroItemPer,
			Integer tipoEvento, Integer nroAno) {
		
		// All five parts of the event key are required, and the PER item must also be non-empty.
		if (idEmpresa == null)
			throw new BusinessException("Id da empresa não informado.");
		
		if (idRevisao == null)
			throw new BusinessException("Id da revisão não informado.");
		
		if (nroItemPer == null || nroItemPer.isEmpty())
			throw new BusinessException("Item Per não informado.");
		
		if (tipoEvento == null)
			throw new BusinessException("Tipo do evento não informado.");
		
		if (nroAno == null)
			throw new BusinessException("Ano não informado.");
		
		return eventoCronogramaPerDAO.getByCronograma(idEmpresa, idRevisao, nroItemPer, tipoEvento, nroAno);
	}

	
	@Override
	@Transactional
	public Boolean generateMail(Pleito pleito, Integer idUsuario, String evento, String conteudo, 
			Map<String, String> params, String ipExterno) {
		
		Email email = new Email();
		
		Empresa empresa 			= coreService.getEmpresaById(pleito.getId().getIdEmpresa());
		Usuario usuario 			= segurancaService.getUsuarioById(idUsuario);
		
		// Template data always holds event, company, claim, user, current time and client IP.
		// Extra params are added afterwards, so a param with the same name overrides a built-in
		// entry.
		Map<String, Object> tplData = new HashMap<>();
		tplData.put("evento", evento);
		tplData.put("empresa", empresa);
		tplData.put("pleito", pleito);
		tplData.put("usuario", usuario);
		tplData.put("sysDate", new Date(System.currentTimeMillis()));
		tplData.put("ipAddress", ipExterno);
		
		if (params != null && params.size() > 0) {
			for (String key:params.keySet()) {
				tplData.put(key, params.get(key));
			}
		}
		
		// The body is rendered from the company's "pleitos.tpl" template.
		String emailContent = coreService.processTemplate(empresa.getId(), "pleitos.tpl" , tplData);
		
		Usuario userConcessao = null;
		Usuario userHolding   = null;
		
		// Users responsible on the concession and holding sides are added as direct recipients
		// without an e-mail check.
		if (pleito.getIdResponsavelConcessao() != null) {
			userConcessao = segurancaService.getUsuarioById(pleito.getIdResponsavelConcessao());
		}
		if (pleito.getIdResponsavelHolding() != null) {
			userHolding = segurancaService.getUsuarioById(pleito.getIdResponsavelHolding());
		}
		
		ArrayList<EmailDestinatario> destinatarios = new ArrayList<>();
		
		if (userConcessao != null)
			destinatarios.add(new EmailDestinatario(empresa.getId(), userConcessao.getId(), TipoDestinatario.EMAIL_TO));
		
		if (userHolding != null)
			destinatarios.add(new EmailDestinatario(empresa.getId(), userHolding.getId(), TipoDestinatario.EMAIL_TO));
		
		// Users registered for module "P" are copied in, but only when they have a non-empty
		// e-mail.
		List<UsuarioEmailEmpresa> usuarios = cadastroService.findUsuariosEmailByEmpresa(
				pleito.getId().getIdEmpresa(), "P");
		
		for (UsuarioEmailEmpresa usuarioEmp : usuarios) {
			Usuario userMail = usuarioEmp.getUsuario();
			
			if (userMail != null && userMail.getEmail() != null && !userMail.getEmail().isEmpty()) {
				destinatarios.add(new EmailDestinatario(usuarioEmp.getId().getIdEmpresa(), 
						usuarioEmp.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
			}
		}
		
		// With no recipient found, the mail goes to the user who created the claim.
		if (destinatarios.isEmpty())
			destinatarios.add(new EmailDestinatario(empresa.getId(), pleito.getIdUsuarioIns(), TipoDestinatario.EMAIL_TO));
		
		email.setDestinatarios(destinatarios);
		
		email.setAssunto(evento);
		email.getId().setIdEmpresa(empresa.getId());
		
		email.setOrigem(TipoModulo.PLEITOS.getSigla());
		
		// The message is stored through coreService together with its rendered body; the method
		// always returns true.
		coreService.saveEmail(email, emailContent);
		
		return true;
	}

	@Override
	public void updatePleitoHistorico(Integer idPleito, Integer idEmpresa, Integer seqUltData, Boolean isExterno) {
		
		// Both ids are required. seqUltData and isExterno go to the DAO as given.
		if (idPleito == null)
			throw new BusinessException("Identificador do pleito não informado.");
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		pleitoDAO.updatePleitoHistorico(idPleito, idEmpresa, seqUltData, isExterno);
	}

	@Override
	public List<StatusAgencia> findStatusAgencia(String searchTxt) {
		// No validation; the search text is passed through.
		return statusAgenciaDAO.findAll(searchTxt);
	}

	@Override
	public StatusAgencia getStatusAgenciaById(Integer idStatus) {
		
		// A null id is rejected.
		if (idStatus == null)
			throw new BusinessException("Identificador do status não informado.");
		
		return statusAgenciaDAO.getById(idStatus);
	}

	@Override
	@Transactional
	public StatusAgencia saveStatusAgencia(StatusAgencia statusAgencia, Integer idUsuario) throws BusinessException {
		
		// The record and the user are required.
		if (statusAgencia == null)
			throw new BusinessException("Estrutura do status de agência não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return statusAgenciaDAO.save(statusAgencia, idUsuario);
	}

	@Override
	@Transactional
	public void deleteStatusAgencia(Integer idStatus) throws BusinessException {
		
		// The lookup rejects a null id, and an unknown id is reported before the delete.
		// Data-access failures are re-thrown as BusinessException with their message, as in every
		// delete below.
		StatusAgencia stsAgencia = this.getStatusAgenciaById(idStatus);
		
		if (stsAgencia == null)
			throw new BusinessException("Não foi encontrado esse status de agência para exclusão.");
		
		try {
			statusAgenciaDAO.delete(stsAgencia);
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<PossibilidadeExito> findPossibilidades(String searchTxt, TipoPossibilidadeExito tipo) {
		// Both filters are passed to the DAO unchanged.
		return possibilidadeExitoDAO.findAll(searchTxt, tipo);
	}

	@Override
	public PossibilidadeExito getPossibilidadeById(Integer idPossibilidade) {
		
		// A null id is rejected.
		if (idPossibilidade == null)
			throw new BusinessException("Identificador da possibilidade não foi informado.");
		
		return possibilidadeExitoDAO.getById(idPossibilidade);
	}

	@Override
	@Transactional
	public PossibilidadeExito savePossibilidade(PossibilidadeExito possibilidadeExito, Integer idUsuario)
			throws BusinessException {
		
		// The record and the user are required.
		if (possibilidadeExito == null)
			throw new BusinessException("Estrutura de possbilidade não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return possibilidadeExitoDAO.save(possibilidadeExito, idUsuario);
	}

	@Override
	@Transactional
	public void deletePossibilidade(Integer idPossibilidade) throws BusinessException {
		
		// Same lookup-then-delete pattern as for agency statuses.
		PossibilidadeExito possibilidade = this.getPossibilidadeById(idPossibilidade);
		
		if (possibilidade == null)
			throw new BusinessException("Possibilidade para exclusão não foi encontrada.");
		
		try {
			possibilidadeExitoDAO.delete(possibilidade);
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}	
	}

 

	@Override
	@Transactional
	public PleitoArquivo saveArquivo(PleitoArquivo arquivo, Integer idUsuario, String ipExterno) throws BusinessException {
		
		// The audit entry uses the key of the instance returned by the DAO, so it names the claim
		// as saved.
		if (arquivo == null)
			throw new BusinessException("Arquivo à salvar não foi informado.");

		try {
			arquivo = pleitoDAO.saveArquivo(arquivo, idUsuario);
			
			segurancaService.registraAuditoria(arquivo.getId().getIdEmpresa(), 
										       "Incluir Arquivo, Pleito - " + arquivo.getId().getIdPleito(),
										       idUsuario, 
										       TipoEventoAuditoria.ARQUIVO_INCLUIR.getCode(),
										       ipExterno);
			
			return arquivo;
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	@Transactional
	public Boolean removeArquivo(Integer idPleito, Integer idEmpresa, Integer seqArquivo, Integer idUsuario,
			String ipExterno) throws BusinessException {
		
		// The lookup validates all three ids. The row is deleted before the GED file.
		PleitoArquivo arquivoPleito = this.getPleitoArquivoBySeq(idPleito, idEmpresa, seqArquivo);
		
		if (arquivoPleito == null)
			throw new BusinessException("O Arquivo informado não foi encontrado.");
		
		try {
			pleitoDAO.deleteArquivo(arquivoPleito);
			
			// An audit entry is written and true returned only when GED removal reports success;
			// otherwise false is returned after the row delete.
			if (gedService.removeAnexo(idEmpresa, arquivoPleito.getIdAnexo())) {
				
				segurancaService.registraAuditoria(idEmpresa, 
											       "Remover Arquivo, Pleito - " + idPleito, 
											       idUsuario, 
											       TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(),
											       ipExterno);
				
				return true;
			}
			
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
		return false;
	}

	@Override
	public List<PleitoStatus> findStatusPleito(Integer idEmpresa, String search) {
		
		// The company id is required.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		return statusPleitoDAO.findAll(idEmpresa, search);
	}

	@Override
	public PleitoStatus getStatusPleitoById(Integer idStatus) {
		
		// A null id is rejected.
		if (idStatus == null)
			throw new BusinessException("Identificador do status não informado.");
		
		return statusPleitoDAO.getById(idStatus);
	}

	@Override
	@Transactional
	public PleitoStatus saveStatusPleito(PleitoStatus status, Integer idUsuario) throws BusinessException {
		
		// The record and the user are required.
		if (status == null)
			throw new BusinessException("Estrutura do status do pleito não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return statusPleitoDAO.save(status, idUsuario);
	}

	@Override
	@Transactional
	public void deleteStatusExecucaoPleito(Integer idStatus) throws BusinessException {
		
		// Same lookup-then-delete pattern, for execution statuses.
		final PleitoStatusExecucao status = this.getStatusExecucaoPleitoById(idStatus);
		
		if (status == null)
			throw new BusinessException("Não foi encontrado o status da agência para exclusão.");
		
		try {
			statusExecucaoPleitoDAO.delete(status);
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<PleitoStatusExecucao> findStatusExecucaoPleito(Integer idEmpresa, String search) {
		
		// The company id is required.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		return statusExecucaoPleitoDAO.findAll(idEmpresa, search);
	}

	@Override
	public PleitoStatusExecucao getStatusExecucaoPleitoById(Integer idStatus) {
		
		// A null id is rejected.
		if (idStatus == null)
			throw new BusinessException("Identificador do status não informado.");
		
		return statusExecucaoPleitoDAO.getById(idStatus);
	}

	@Override
	@Transactional
	public PleitoStatusExecucao saveStatusExecucaoPleito(PleitoStatusExecucao status, Integer idUsuario) throws BusinessException {
		
		// The record and the user are required.
		if (status == null)
			throw new BusinessException("Estrutura do status do pleito não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return statusExecucaoPleitoDAO.save(status, idUsuario);
	}

	
	@Override
	@Transactional
	public void deleteStatusPleito(Integer idStatus) throws BusinessException {
		
		// Same lookup-then-delete pattern, for claim statuses.
		final PleitoStatus status = this.getStatusPleitoById(idStatus);
		
		if (status == null)
			throw new BusinessException("Não foi encontrado o status da agência para exclusão.");
		
		try {
			statusPleitoDAO.delete(status);
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<PleitoTipoDesequilibrio> findTiposDesequilibrio(Integer idEmpresa, String search) {
		// No validation; both filters are passed through.
		return pleitoTipoDesequilibrioDAO.findAll(idEmpresa, search);
	}

	@Override
	public PleitoTipoDesequilibrio getTipoDesequilibrioById(Integer idTipo) {
		
		// A null id is rejected.
		if (idTipo == null)
			throw new BusinessException("Identificador do tipo não informado.");
		
		return pleitoTipoDesequilibrioDAO.getById(idTipo);
	}

	@Override
	@Transactional
	public PleitoTipoDesequilibrio saveTipoDesequilibrio(PleitoTipoDesequilibrio tipo, Integer idUsuario)
			throws BusinessException {
		
		// The record and the user are required.
		if (tipo == null)
			throw new BusinessException("Estrutura do status do pleito não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return pleitoTipoDesequilibrioDAO.save(tipo, idUsuario);
	}

	@Override
	@Transactional
	public void deleteTipoDesequilibrio(Integer idTipo) throws BusinessException {
		
		// Same lookup-then-delete pattern, for imbalance types.
		PleitoTipoDesequilibrio tipo = this.getTipoDesequilibrioById(idTipo);
		
		if (tipo == null)
			throw new BusinessException("Não foi encontrado o tipo de desequilíbrio para exclusão.");
		
		try {
			pleitoTipoDesequilibrioDAO.delete(tipo);
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * Recalcula o VPL do pleito e das suas características (visão orçada e aprovada)
	 * @param idEmpresa
	 * @param idPleito
	 * @param valorIRT
	 * @param visaoBasica
	 * @throws BusinessException
	 */
	private void recalculaVPLPleito(Integer idEmpresa, Integer idPleito, BigDecimal valorIRT, Boolean visaoBasica, Integer idUsuario) throws BusinessException {

		// A claim without an "orçada" revision is recalculated from revision 0.
		Pleito pleito = getPleitoById(idPleito, idEmpresa);
		Integer revisaoOrcada = pleito.getRevisaoOrcada();
		if (revisaoOrcada == null) {
			revisaoOrcada = 0;
		}
		
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		// Company setting that decides whether each characteristic's VPL is recomputed or the
		// stored value is reused.
		Boolean calcularVPL = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.PLEITO_CALCULAR_VPL);
		
		logger.debug("recalculaVPLPleito, calcularVPL.auto={}", calcularVPL);
		
		// TIR and IRT persist across loop steps. An item without its own TIR or index reuses the
		// previous item's value, and the last item's values drive the claim-level current values
		// below.
		double irtOrcado = 0;
		double irtAprovado = 0;
		double tirOrcado = 0;
		double tirAprovado = 0;
		MathContext ctx = new MathContext(10, RoundingMode.HALF_EVEN);
		List<CaracteristicaPleito> itensOrcados = findCaracteristicasPleito(idPleito, idEmpresa, revisaoOrcada, null);
		
		BigDecimal valorVPL = null; 
		if (itensOrcados != null && !itensOrcados.isEmpty()) {
			
			valorVPL = BigDecimal.ZERO;
			for (CaracteristicaPleito itemCaract : itensOrcados) {
				
				if (itemCaract.getValTir() != null) {
					// The percentage is stored as a fraction: a TIR of 8 becomes 0.08. It is
					// multiplied back by 100 when passed to calculaVPLAtual, which divides it
					// again.
					tirOrcado = itemCaract.getValTir().doubleValue() / 100;  
				}
				if (itemCaract.getIdIndice() != null) {
					IndiceReajuste idx = coreService.getIndiceReajusteById(itemCaract.getIdIndice());
					irtOrcado = idx.getIndiceIrt().doubleValue(); 
				}
				if (calcularVPL) {
					// calcula o valor do VPL da característica relacionado a tir e irt
					itemCaract.setValVpl(
							new BigDecimal(calculaVPLAtual(
									empresa.getSigla(), itemCaract.getOrcamento(), 
									new BigDecimal(tirOrcado * 100), new BigDecimal(irtOrcado), 
									itemCaract.getIdIndice()).doubleValue()));
				}
				
				// The basic view totals budgets, while the full view totals characteristic VPLs.
				// Each characteristic's VPL is written back either way.
				if (visaoBasica != null && visaoBasica.booleanValue()) {
					if (itemCaract.getOrcamento() != null) {
						valorVPL = valorVPL.add(itemCaract.getOrcamento());
					}
				} else {
					if (itemCaract.getValVpl() != null) {
						valorVPL = valorVPL.add(itemCaract.getValVpl());
					}					
				}
				
				pleitoDAO.updateVplCaracteristica(idPleito, idEmpresa, 
						itemCaract.getId().getSequencia(), itemCaract.getId().getRevisao(), 
						itemCaract.getValVpl());
				
			}
			
		}

		// With no budget characteristics, the stored contract VPL is kept.
		if (valorVPL != null) {
			pleito.setValVplPleitoContrato(valorVPL);
		}
		
		// Approved values are recalculated only when the claim has an approved revision, using
		// approved amounts in place of budgets.
		if (pleito.getRevisaoAprovada() != null) {
			
			// recupera as características aprovadas e calcula 
			// o VPL a partir do VPL aprovado
			List<CaracteristicaPleito> itensAprovados = findCaracteristicasPleito(idPleito, idEmpresa, pleito.getRevisaoAprovada(), null);

			valorVPL = null;
			if (itensAprovados != null && !itensAprovados.isEmpty()) {
				
				valorVPL = BigDecimal.ZERO;
				for (CaracteristicaPleito itemCaract : itensAprovados) {
					
					if (itemCaract.getValTir() != null) {
						tirAprovado = itemCaract.getValTir().doubleValue() / 100;  
					}
					if (itemCaract.getIdIndice() != null) {
						IndiceReajuste idx = coreService.getIndiceReajusteById(itemCaract.getIdIndice());
						irtAprovado = idx.getIndiceIrt().doubleValue(); 
					}
					if (calcularVPL) {
						itemCaract.setValVpl(
								new BigDecimal(calculaVPLAtual(
										empresa.getSigla(), itemCaract.getAprovado(), 
										new BigDecimal(tirAprovado * 100), new BigDecimal(irtAprovado),
										itemCaract.getIdIndice()).doubleValue()));
					}

					if (visaoBasica != null && visaoBasica.booleanValue()) {
						if (itemCaract.getAprovado() != null) {
							valorVPL = valorVPL.add(itemCaract.getAprovado());
						}
					} else {
						if (itemCaract.getValVpl() != null) {
							valorVPL = valorVPL.add(itemCaract.getValVpl());
						}					
					}

					pleitoDAO.updateVplCaracteristica(idPleito, idEmpresa, 
							itemCaract.getId().getSequencia(), itemCaract.getId().getRevisao(), 
							itemCaract.getValVpl());
					
				}
				
			}
			if (valorVPL != null) {
				pleito.setValVplAprovadoContrato(valorVPL);
			}
			
		}
		
		// Whole years between today and the contract start, made positive. A contract that started
		// 7 years and 5 months ago gives 7.
		long anoContratual = 0;
		if (empresa.getDatInicioContrato() != null) {
			
			LocalDate dataCtr = empresa.getDatInicioContrato();
			LocalDate dataAtual = LocalDate.now();
			
			Period  result = Period.between(dataAtual, dataCtr);
			anoContratual = result.getYears();
			if (anoContratual < 0) {
				anoContratual = anoContratual * -1; 
			}
		}
		
		// calculando o VPL atual com base no VPL contrato
		if (pleito.getValVplPleitoContrato() != null) {
			double vplCtr = pleito.getValVplPleitoContrato().doubleValue();
			pleito.setValVplPleitoAtual(
					new BigDecimal(vplCtr * Math.pow(1 + tirOrcado, anoContratual) * irtOrcado, ctx));
		}
		
		// calculando o VPL aprovado atual com base no VPL aprovado contrato
		if (pleito.getValVplAprovadoContrato() != null) {
			double vplCtr = pleito.getValVplAprovadoContrato().doubleValue();
			pleito.setValVplAprovadoAtual(
					new BigDecimal(vplCtr * Math.pow(1 + tirAprovado, anoContratual) * irtAprovado, ctx));
		}

		// Only the four VPL columns are written. Values not recalculated keep what the loaded
		// claim held.
		pleitoDAO.updateVplPleito(idPleito, idEmpresa, 
				pleito.getValVplPleitoContrato(), pleito.getValVplPleitoAtual(), 
				pleito.getValVplAprovadoContrato(), pleito.getValVplAprovadoAtual());

	}

	@Override
	public List<Object[]> findVplOrcadoAprovado(Integer idPleito, Integer idEmpresa, Integer revisaoOrcada, Integer revisaoAprovada) {
		
		// Passes the two revision numbers to the DAO unchanged.
		return pleitoDAO.findVplOrcadoAprovado(idPleito, idEmpresa, revisaoOrcada, revisaoAprovada);
	}

	@Override
	public List<PleitoResumoVO> findAnalisePleitos(List<Integer> empresas, Integer tipoRelatorio, List<Integer> tiposPleito) {
		
		// Report types 1 to 4 choose ranking, status count, imbalance count or imbalance value;
		// any other number is rejected.
		switch (tipoRelatorio) 
		{
			case 1:
				return findRankingPleitos(empresas, tiposPleito);
			
			case 2:
				return findPleitosByStatus(empresas, tiposPleito);

			case 3:
				return findPleitosByQtdeDesequilibrio(empresas, tiposPleito);

			case 4:
				return findPleitosByValorDesequilibrio(empresas, tiposPleito);

			default:	
				throw new BusinessException(String.
						format("Tipo de relatório '%d' não suportado.", tipoRelatorio));
		}
	}

	
	/**
	 * Retorna os maiores pleitos por valor de pleito base 
	 * @param empresas Lista de empresas a ser considerada na pesquisa de pleitos
	 * @param tiposPleito Lista de tipos de pleitos a ser considerada na pesquisa
	 * @return Lista contendo os maiores pleitos
	 */
	private List<PleitoResumoVO> findRankingPleitos(List<Integer> empresas, List<Integer> tiposPleito) {
		
		// Each returned row becomes one summary with description, claim id and value.
		List<Object[]> resumo = pleitoDAO.findMaioresPleitos(empresas, tiposPleito);
		ArrayList<PleitoResumoVO> pleitos = new ArrayList<>();
		
		/*
        0 = PPT.DISPLAY_PLEITO:String, 
        1 = PPT.ID_PLEITO:Integer, 
        2 = PPT.VAL_PLEITO_BASE_ANTERIOR:BigDecimal
		 */
		for (Object[] itemResumo : resumo) {
			PleitoResumoVO resumoVO = new PleitoResumoVO();
			resumoVO.setDescricao(itemResumo[0].toString());
			resumoVO.setIdPleito((Integer) itemResumo[1]);
			BigDecimal valor = (BigDecimal) itemResumo[2];
			if (valor != null) {
				// The value is made positive and multiplied by 100: −12.5 becomes 1250.0. A null
				// value stays null.
				valor = valor.abs().multiply(BigDecimal.TEN.multiply(BigDecimal.TEN));
			}
			resumoVO.setValPleitoBaseAnterior(valor);
			pleitos.add(resumoVO);
		}
		
		return pleitos;
						
	}

	/**
	 * Retorna a quantidade de pleitos por status
	 * @param empresas Lista de empresas a ser considerada na pesquisa de pleitos
	 * @param tiposPleito Lista de tipos de pleitos a ser considerada na pesquisa
	 * @return Lista com status e quantidade de pleitos
	 */
	private List<PleitoResumoVO> findPleitosByStatus(List<Integer> empresas, List<Integer> tiposPleito) {
		
		// One summary per status row, carrying the status text and the claim count.
		List<Object[]> resumo = pleitoDAO.findPleitosByStatus(empresas, tiposPleito);
		List<PleitoResumoVO> pleitos = new ArrayList<>();
		
		/*
        0 = STATUS:String, 
        1 = QTD:Long
		 */
		for (Object[] itemResumo : resumo) {
			PleitoResumoVO resumoVO = new PleitoResumoVO();
			resumoVO.setStatusPleito(itemResumo[0].toString());
			// The cast must match the type the query returns for this column (Long).
			// intValue keeps only the low 32 bits.
			Long qtde = (Long) itemResumo[1];
			resumoVO.setQtdPleitos(qtde.intValue());
			pleitos.add(resumoVO);
		}

		return pleitos;
						
	}

	/**
	 * Retorna a quantidade de pleitos por tipo de desequilíbrio
	 * @param empresas Lista de empresas a ser considerada na pesquisa de pleitos
	 * @param tiposPleito Lista de tipos de pleitos a ser considerada na pesquisa
	 * @return Lista com tipo de desequilíbrio e quantidade de pleitos
	 */
	private List<PleitoResumoVO> findPleitosByQtdeDesequilibrio(List<Integer> empresas, List<Integer> tiposPleito) {
		
		// One summary per imbalance-type row, carrying the type text and the claim count.
		List<Object[]> resumo = pleitoDAO.findPleitosByDesequilibrioQtd(empresas, tiposPleito);
		List<PleitoResumoVO> pleitos = new ArrayList<>();
		
		/*
        0 = DESEQUILIBRIO:String, 
        1 = QTD:Long (native COUNT)
		 */
		for (Object[] itemResumo : resumo) {
			PleitoResumoVO resumoVO = new PleitoResumoVO();
			resumoVO.setTipoDesequilibrio(itemResumo[0].toString());
			// intValue keeps only the low 32 bits, so counts above Integer.MAX_VALUE wrap around.
			Long qtde = (Long) itemResumo[1];
			resumoVO.setQtdPleitos(qtde.intValue());
			pleitos.add(resumoVO);
		}

		return pleitos;
						
	}

	/**
	 * Retorna o total de pleitos por valor total estimado de desequilibrio
	 * @param empresas Lista de empresas a ser considerada na pesquisa de pleitos
	 * @param tiposPleito Lista de tipos de pleitos a ser considerada na pesquisa
	 * @return Lista com o tipo do desequilibrio e valor total estimado
	 */
	private List<PleitoResumoVO> findPleitosByValorDesequilibrio(List<Integer> empresas, List<Integer> tiposPleito) {
		
		// One summary per imbalance type, carrying its approved total unchanged.
		List<Object[]> resumo = pleitoDAO.findPleitosByDesequilibrioValor(empresas, tiposPleito);
		List<PleitoResumoVO> pleitos = new ArrayList<>();
		
		/*
        0 = DESEQUILIBRIO:String 
        1 = VAL_APROVADO_BASE_ANTERIOR:BigDecimal
		 */
		for (Object[] itemResumo : resumo) {
			PleitoResumoVO resumoVO = new PleitoResumoVO();
			resumoVO.setTipoDesequilibrio(itemResumo[0].toString());
			resumoVO.setValAprovadoBaseAnterior((BigDecimal)itemResumo[1]);
			pleitos.add(resumoVO);
		}

		return pleitos;
						
	}

	@Override
	public List<PleitoRodovia> findRodovias(Integer idEmpresa, Integer idPleito) {
		
		// valida os parâmetros de pesquisa
		if (idEmpresa == null) {
			// Both ids are required before the roads of a claim are listed.
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idPleito == null) {
			throw new BusinessException("Identificador do pleito não informado.");
		}
		
		return pleitoRodoviaDAO.findByPleito(idEmpresa, idPleito);
	}

	@Transactional
	@Override
	public PleitoRodovia saveRodovia(PleitoRodovia rodovia, Integer idUsuario) throws BusinessException {

		// The road and the user are required.
		if (rodovia == null) {
			throw new BusinessException("Estrutura da rodovia não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não foi informado.");
		}

		return pleitoRodoviaDAO.save(rodovia, idUsuario);
	}

	@Transactional
	@Override
	public void deleteRodovia(Integer idEmpresa, Integer idPleito, Integer idRodovia) throws BusinessException {
		
		// The three ids form the composite key for the lookup.
		PleitoRodovia rodovia = pleitoRodoviaDAO.getReferenceById(new PleitoRodoviaPK(idEmpresa, idPleito, idRodovia));
		if (rodovia == null) {
			throw new BusinessException("Não foi encontrado esta rodovia para exclusão.");
		}
		try {
			pleitoRodoviaDAO.delete(rodovia);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	@Override
	public List<TipoCaracteristica> findTiposCaracteristica(String search, Integer idEmpresa) {

		// valida os parâmetros de pesquisa
		if (idEmpresa == null) {
			// The company id is required.
			throw new BusinessException("Identificador da empresa não informado.");
		}
		
		return tipoCaracteristicaDAO.findAll(search, idEmpresa);
	}

	@Override
	public TipoCaracteristica getTipoCaracteristicaById(Integer idCaracteristica, Integer idEmpresa) {
		
		// Only the characteristic id is checked; the company id goes to the DAO as given.
		if (idCaracteristica == null) {
			throw new BusinessException("Identificador da característica não informado.");
		}
		return tipoCaracteristicaDAO.getById(idCaracteristica, idEmpresa);
	}

	@Transactional
	@Override
	public TipoCaracteristica saveTipoCaracteristica(TipoCaracteristica caracteristica, Integer idUsuario) throws BusinessException {

		// The record and the user are required.
		if (caracteristica == null) {
			throw new BusinessException("Estrutura da característica não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não foi informado.");
		}
		return tipoCaracteristicaDAO.saveTipoCaracteristica(caracteristica, idUsuario);
	}

	@Transactional
	@Override
	public void deleteTipoCaracteristica(Integer idCaracteristica, Integer idEmpresa) throws BusinessException {

		// Looked up directly through the DAO, then deleted with the usual exception conversion.
		TipoCaracteristica caracteristica = tipoCaracteristicaDAO.getById(idCaracteristica, idEmpresa);
		if (caracteristica == null) {
			throw new BusinessException("Não foi encontrado esta característica para exclusão.");
		}
		try {
			tipoCaracteristicaDAO.delete(caracteristica);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	@Override
	public List<PleitoEstudo> findEstudos(Integer idPleito, Integer idEmpresa) {

		// Only the company is checked. The third DAO argument is fixed to true here, while
		// removePleito passes false.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return pleitoEstudoDAO.findEstudos(idPleito, idEmpresa, true);
	}

	@Override
	public PleitoEstudo getEstudoById(Integer idEstudo) {
		
		// A null id is rejected.
		if (idEstudo == null) {
			throw new BusinessException("Identificador do estudo não informado.");
		}
		return pleitoEstudoDAO.getById(idEstudo);
	}

	
	@Transactional
	@Override
	public PleitoEstudo saveEstudo(PleitoEstudo estudo, Integer idUsuario) throws BusinessException {

		// The study and the user are required.
		if (estudo == null) {
			throw new BusinessException("Estrutura do estudo do pleito não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não foi informado.");
		}

		return pleitoEstudoDAO.saveEstudo(estudo, idUsuario);
	}

	@Transactional
	@Override
	public void deleteEstudo(Integer idEstudo) throws BusinessException {

		// Uses the same lookup, so a null id is rejected before the delete.
		PleitoEstudo estudo = getEstudoById(idEstudo);
		if (estudo == null) {
			throw new BusinessException("Não foi encontrado o estudo de pleito para exclusão.");
		}
		try {
			pleitoEstudoDAO.delete(estudo);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	@Override
	public List<PleitoEstudoAnexo> findAnexosEstudos(Integer idEstudo, Integer idEmpresa, String descricao, String descricaoArquivo, Boolean joinWithPleito) {
		// No validation; all filters go to the DAO as given.
		return pleitoEstudoDAO.findAnexos(idEstudo, idEmpresa, descricao, descricaoArquivo, joinWithPleito);
	}

	@Override
	public PleitoEstudoAnexo getAnexoEstudoById(Integer idEstudo, Integer idAnexo) {
		
		// Both parts of the link key are required.
		if (idEstudo == null) {
			throw new BusinessException("Identificador do estudo não informado.");
		}
		if (idAnexo == null) {
			throw new BusinessException("Identificador do anexo não informado.");
		}
		
		return pleitoEstudoDAO.getAnexoById(idEstudo, idAnexo);
	}

	
	@Transactional
	@Override
	public PleitoEstudoAnexo saveAnexoEstudo(PleitoEstudoAnexo anexo, UploadedFileInfo fileInfo, Integer idUsuario) throws BusinessException {

		if (anexo == null) {
			throw new BusinessException("Estrutura do estudo do pleito não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não foi informado.");
		}
		// The claim is loaded to supply its interested area to the new GED record.
		Pleito pleito = getPleitoById(anexo.getIdPleito(), anexo.getIdEmpresa());
		// With an uploaded file, a GED record is created under the claims module in folder
		// "Estudos\\Anexos", and its id becomes part of the link key before the link is saved.
		// Without a file, the link is saved with the attachment it already carries.
		if (fileInfo != null) {
			
			Anexo anexoGed = gedService.createAnexo(anexo.getIdEmpresa(), 
					TipoModulo.PLEITOS.getSigla(), "Estudos", null, "Estudos\\Anexos", 
					null, pleito.getIdAreaInteressada(), fileInfo, idUsuario, LocalDateTime.now(), 
					null, null);
			anexo.getId().setIdAnexo(anexoGed.getId().getIdAnexo());
			anexo.setAnexo(anexoGed);
		}
		
		return pleitoEstudoDAO.saveAnexo(anexo, idUsuario);
	}

	/**
	 * Exclui o vínculo do estudo com o anexo do pleito.
	 * O anexo do GED só é removido fisicamente quando este vínculo era o último 
	 * a referenciá-lo.
	 */
	@Transactional
	@Override
	public void deleteAnexoEstudo(Integer idEstudo, Integer idAnexo) throws BusinessException {

		PleitoEstudoAnexo estudo = getAnexoEstudoById(idEstudo, idAnexo);
		if (estudo == null) {
			throw new BusinessException("Não foi encontrado o estudo de pleito para exclusão.");
		}
		// The link count is taken before the link is deleted, so it includes this link: a count of
		// 1 means nothing else uses the file.
		Anexo anexo = estudo.getAnexo();

		// conta os vínculos do anexo (com o estudo e demais referências) 
		// para decidir se o arquivo ainda é utilizado
		boolean removerAnexo = anexo != null && gedService.contarVinculosAnexo(
				anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo()) <= 1;

		try {

			// remove o vínculo do anexo com o estudo (banco)
			pleitoEstudoDAO.deleteArquivo(estudo);

			// remove o anexo do GED somente quando este vínculo era o último a referenciá-lo
			if (removerAnexo) {
				// Removed only after the link row is deleted in the same transaction. A null
				// attachment touches neither GED nor the log.
				gedService.removeAnexo(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
			} else if (anexo != null) {
				logger.info("REG-823 anexo {}/{} do estudo {} é referenciado por outro vínculo: só o vínculo saiu",
						anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo(), idEstudo);
			}

		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	@Override
	public List<GrupoTrabalho> findGruposTrabalho(Integer idEmpresa, String search) {

		// valida os parâmetros de pesquisa
		if (idEmpresa == null) {
			// The company id is required.
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return grupoTrabalhoDAO.findAll(idEmpresa, search);
	}

	@Override
	public GrupoTrabalho getGrupoTrabalhoById(Integer idGrupoTrabalho) {
		// A null id is rejected.
		if (idGrupoTrabalho == null) {
			throw new BusinessException("Identificador do grupo de trabalho não informado.");
		}
		return grupoTrabalhoDAO.getById(idGrupoTrabalho);
	}

	@Override
	@Transactional
	public GrupoTrabalho saveGrupoTrabalho(GrupoTrabalho grupoTrabalho, Integer idUsuario) throws BusinessException {
		// The record and the user are required.
		if (grupoTrabalho == null) {
			throw new BusinessException("Estrutura do grupo de trabalho não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não foi informado.");
		}
		return grupoTrabalhoDAO.save(grupoTrabalho, idUsuario);
	}

	@Override
	@Transactional
	public void deleteGrupoTrabalho(Integer idGrupoTrabalho) throws BusinessException {
		// Same lookup-then-delete pattern, for working groups.
		GrupoTrabalho grupoTrabalho = getGrupoTrabalhoById(idGrupoTrabalho);
		if (grupoTrabalho == null) {
			throw new BusinessException("Não foi encontrado o grupo de trabalho para exclusão.");
		}
		try {
			grupoTrabalhoDAO.delete(grupoTrabalho);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

 

	/**
	 * Registra a revisão orçada (revisão 0) do pleito quando a visão básica está ativa
	 */
	private void addRevisaoOrcamento( Pleito pleito, Boolean visaoBasica, Integer idUsuario ) {
		// Does nothing outside the basic view. Each call writes the same key (revision 0), dated
		// from the claim's registration timestamp, and leaves the claim unchanged.
		if ( visaoBasica != null && visaoBasica.equals(true) ) {
			RevisaoPleito revisao = new RevisaoPleito();
			revisao.getId().setIdEmpresa( pleito.getId().getIdEmpresa() );
			revisao.getId().setIdPleito( pleito.getId().getIdPleito() );
			revisao.getId().setRevisao( 0 );
			revisao.setTipoRevisao( TipoRevisao.REVISAO_ORCADA.getCode() );
			revisao.setDatRevisao( pleito.getDatHorCadastro().toLocalDate() );
			revisao.setDescricao( "Revisão orçada" );
			pleitoRevisaoDAO.saveRevisao(revisao, idUsuario);
		}
	}

	/**
	 * Registra a revisão aprovada (revisão 1) do pleito e a marca no pleito, quando a visão básica está ativa
	 */
	private void addRevisaoAprovada( Pleito pleito, Boolean visaoBasica, Integer idUsuario ) {
		// Each call in the basic view writes revision 1 and saves the claim with revisaoAprovada =
		// 1. saveCaracteristica and updateCaracteristicaBase call it every time, so it must stay
		// safe to repeat.
		if ( visaoBasica != null && visaoBasica.equals(true) ) {
			RevisaoPleito revisao = new RevisaoPleito();
			revisao.getId().setIdEmpresa( pleito.getId().getIdEmpresa() );
			revisao.getId().setIdPleito( pleito.getId().getIdPleito() );
			revisao.getId().setRevisao( 1 );
			revisao.setTipoRevisao( TipoRevisao.REVISAO_APROVADA.getCode() );
			revisao.setDatRevisao( pleito.getDatHorCadastro().toLocalDate() );
			revisao.setDescricao( "Revisão aprovada" );
			pleitoRevisaoDAO.saveRevisao(revisao, idUsuario);
			
			pleito.setRevisaoAprovada( 1 );
			pleitoDAO.save( pleito );
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<FaixaValor> findFaixasValores( String searchTxt ) {
		// The search text is passed to the DAO unchanged.
		return faixaValorDAO.findAll( searchTxt );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FaixaValor getFaixaValorById( Integer idFaixa ) {
		// Both null and 0 are rejected, so the ranking calculation fails when a claim's range id
		// is 0.
		if ( idFaixa == null || idFaixa.equals(0) ) {
			throw new BusinessException( "Identificador da faixa de valor não informado." );	
		}
		return faixaValorDAO.getById( idFaixa );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public FaixaValor saveFaixaValor( FaixaValor faixa, Integer idUsuario ) throws BusinessException {
		// Only the record is required; the user id is not checked.
		if ( faixa == null ) {
			throw new BusinessException( "Estrutura da faixa de valor não disponível." );
		}
		return faixaValorDAO.save( faixa, idUsuario );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void deleteFaixaValor( Integer idFaixa ) throws BusinessException {
		// Looked up directly through the DAO, then deleted with the usual exception conversion.
		FaixaValor faixa = faixaValorDAO.getById( idFaixa );
		if ( faixa == null ) {
			throw new BusinessException( "Faixa de valor para exclusão não encontrada." );
		}
		try {
			faixaValorDAO.delete( faixa );
		} catch ( DataAccessException daoExc ) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	
	/**
	 * Metodo reposável pelo calculo do ranking dos pleitos
	 */
	private BigDecimal calculaRankingPleito(Integer idEmpresa, 
											Integer idNivelAgencia, 
											Integer idPrioridade, 
											Integer idFaixaValor, 
											Integer idDisponibilidadeDados, 
											Integer idExitoJudicial,
											Integer idExitoAdministrativo, 
											Integer idComplexidade ) {
		// Faz o carregamento dos fatores do ranking existente para cada empresa. 
		// É importante ressaltar que caso não exista uma linha de fator cadastrada o fator será esse a análise
		// será o valor default, ou seja, 0
		HashMap<String, BigDecimal> fatoresMap = new HashMap<String, BigDecimal>();
		fatoresMap.put("nivel_agencia", new BigDecimal(0) );
		fatoresMap.put("prioridade", new BigDecimal(0) );
		fatoresMap.put("faixa_valor", new BigDecimal(0) );
		fatoresMap.put("disponibilidade_dados", new BigDecimal(0) );
		fatoresMap.put("exito_juridico", new BigDecimal(0) );
		fatoresMap.put("exito_administrativo", new BigDecimal(0) );
		fatoresMap.put("complexidade_elaboracao", new BigDecimal(0) );

		// Company-specific factors replace the defaults by name. Names outside the seven keys are
		// stored but never read.
		List<PleitoRankingFator> fatores = pleitoRankingFatorDAO.findByEmpresa(idEmpresa);
		if ( fatores != null ) {
			for ( PleitoRankingFator fator: fatores ) {
				fatoresMap.put(fator.getId().getNomeFator(), fator.getFator());
			}
		}
		// Sum of score × factor over each criterion the claim sets. A score equal to ZERO is
		// skipped. Level score 3 × factor 0.5 plus priority score 2 × factor 1 gives 3.5.
		BigDecimal somatoria = new BigDecimal(0);
		if ( idNivelAgencia != null ) {
			// Lookup getters reject id 0 for level, priority and value range, so a 0 there fails
			// the save. The other four criteria are all read as success possibilities, whose
			// getter rejects only null.
			NivelAgencia nivelAgencia = this.getNivelAgenciaById(idNivelAgencia, idEmpresa);
			if ( nivelAgencia.getNota() != null && !nivelAgencia.getNota().equals(BigDecimal.ZERO) ) {
				somatoria = somatoria.add( nivelAgencia.getNota().multiply(fatoresMap.get("nivel_agencia")) );
			}
		}
		if ( idPrioridade != null ) {
			PrioridadePleito prioridade = this.getPrioridadePleitoById(idPrioridade);
			if ( prioridade.getNota() != null && !prioridade.getNota().equals(BigDecimal.ZERO) ) {
				somatoria = somatoria.add( prioridade.getNota().multiply(fatoresMap.get("prioridade")) );
			}
		}
		if ( idFaixaValor != null ) {
			FaixaValor faixaValor = this.getFaixaValorById(idFaixaValor);
			if ( faixaValor.getNota() != null && !faixaValor.getNota().equals(BigDecimal.ZERO) ) {
				somatoria = somatoria.add( faixaValor.getNota().multiply(fatoresMap.get("faixa_valor")) );
			}
		}
		if ( idDisponibilidadeDados != null ) {
			PossibilidadeExito disponibilidade = this.getPossibilidadeById(idDisponibilidadeDados);
			if ( disponibilidade.getNota() != null && !disponibilidade.getNota().equals(BigDecimal.ZERO) ) {
				somatoria = somatoria.add( disponibilidade.getNota().multiply(fatoresMap.get("disponibilidade_dados")) );
			}
		}
		if ( idExitoJudicial != null ) {
			PossibilidadeExito exitoJudicial = this.getPossibilidadeById(idExitoJudicial);
			if ( exitoJudicial.getNota() != null && !exitoJudicial.getNota().equals(BigDecimal.ZERO) ) {
				somatoria = somatoria.add( exitoJudicial.getNota().multiply(fatoresMap.get("exito_juridico")) );
			}
		}
		if ( idExitoAdministrativo != null ) {
			PossibilidadeExito exitoAdmin = this.getPossibilidadeById(idExitoAdministrativo);
			if ( exitoAdmin.getNota() != null && !exitoAdmin.getNota().equals(BigDecimal.ZERO) ) {
				somatoria = somatoria.add( exitoAdmin.getNota().multiply(fatoresMap.get("exito_administrativo")) );
			}
		}
		if ( idComplexidade != null ) {
			PossibilidadeExito complexidade = this.getPossibilidadeById(idComplexidade);
			if ( complexidade.getNota() != null && !complexidade.getNota().equals(BigDecimal.ZERO) ) {
				somatoria = somatoria.add( complexidade.getNota().multiply(fatoresMap.get("complexidade_elaboracao")) );
			}
		}
		return somatoria;
	}

	@Override 
	public Double calculaVPLAtual( String empresa, BigDecimal valorBase, 
								 	 BigDecimal valorTir, 
								 	 BigDecimal valorIrt, 
								 	 Integer idIndiceReajuste ) {

		// VPL = base × (1 + TIR/100)^contract years × IRT. A null base or IRT gives 0. Base 1000,
		// TIR 10, 3 years and IRT 1.2 give 1000 × 1.331 × 1.2 = 1597.2.
		double vplCtr = 0;
		if ( valorBase != null ) { 
			vplCtr = valorBase.doubleValue(); 
		}
		double tir = 0;
		if ( valorTir != null ) { 
			tir = valorTir.doubleValue() / 100; 
		}
		IndiceReajuste indiceDb = null;
		if ( idIndiceReajuste != null ) {
			indiceDb = coreService.getIndiceReajusteById( idIndiceReajuste );
		}
		// The reference month comes from the index's current base, read as "month/year" and taken
		// as the first day of that month. Without an index, today is used.
		LocalDate dataBaseCalc = LocalDate.now(); 
		if ( indiceDb != null ) {
			String[] rawBase = indiceDb.getDatabaseAtual().split("/");
			dataBaseCalc = LocalDate.of( Integer.valueOf(rawBase[1]),Integer.valueOf(rawBase[0]), 1 );
		}
		// The company is found by its sigla. Without a contract start date the exponent stays 0,
		// so the result is base × IRT.
		Empresa empresaFicha = coreService.getEmpresaBySigla(empresa);
		long anoContratual = 0;
		if ( empresaFicha.getDatInicioContrato() != null ) {
			LocalDate dataCtr = empresaFicha.getDatInicioContrato();
			anoContratual = this.calculaAnoContratual(dataBaseCalc, dataCtr).intValue();
		}
		double indice = 0;
		if ( valorIrt != null ) {
			indice = valorIrt.doubleValue();
		} 
		logger.debug("cálculo VPL: vplCtr:{}, tir:{}, anoCtr:{}, indice:{}", vplCtr, tir, anoContratual, indice);
		return ( (vplCtr * Math.pow( 1 + tir, anoContratual)) * indice );
	}

		
	/**
	 * Conta o ano contratual, avançando mês a mês desde o início do contrato até a base atual
	 * (limitado a 100 anos)
	 */
	public Integer calculaAnoContratual(LocalDate baseAtual, LocalDate inicioContrato ) {
		// Counts contract years from 1, stepping one month at a time from the start month. Each
		// return to the start month adds a year, and the loop stops at the reference year and
		// month or once the count passes 100. From month 3 of year Y to month 5 of year Y+2 it
		// counts 2 at Y+1/3, 3 at Y+2/3, and stops at Y+2/5 returning 3.
		int mesAtual = baseAtual.getMonthValue();
		int anoAtual = baseAtual.getYear();
		int mesIni = inicioContrato.getMonthValue();
		int anoIni = inicioContrato.getYear();
		
		int mesAux = mesIni;
		int anoAux = anoIni;
		
		int anoCtr = 1;
		// A do-while always takes at least one step, so even the start month itself yields at
		// least 1.
		do {
			mesAux = mesAux + 1;
			if ( mesAux > 12 ) {
				mesAux = 1;
				anoAux = anoAux + 1;
			}
			if ( mesAux == mesIni ) {
				anoCtr = anoCtr + 1;
			}
		} while ( (anoAux < anoAtual || mesAux < mesAtual) && anoCtr <= 100 );
		return anoCtr;
	}

	  
	/** {@inheritDoc} */
	@Override
	@Transactional
	public void deleteCaracteristicaPleito( Integer idPleito, Integer idEmpresa, Integer sequencia, Integer revisao ) throws BusinessException {
		// Removes exactly one revision's row. The base and schedule entries are not touched here.
		CaracteristicaPleito caracteristica = pleitoDAO.getCaracteristicaById(idEmpresa, idPleito, sequencia, revisao);
		if ( caracteristica == null ) {
			throw new BusinessException("Característica para exclusão não informada.");
		}
		try {
			pleitoDAO.deleteCaracteristica(caracteristica);
		} catch ( DataAccessException daoExc ) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	 
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Pleito> findPleitosByItemContratual( Integer idEmpresa, String itemContrato ) {
		// No validation; both arguments go to the DAO.
		return pleitoDAO.findPleitosByItemContrato( idEmpresa, itemContrato );
	}

	/** {@inheritDoc} */
	@Override
	public List<TipoPleito> findTiposPleitos(String searchTxt, Boolean orderNumero){
		// orderNumero is passed through; the summary and report code call this with true.
		return tipoPleitoDAO.findAll(searchTxt, orderNumero);
	}

	/** {@inheritDoc} */
	@Override
	public TipoPleito getTipoPleitoById(Integer idTipoPleito) {
		// Both null and 0 are rejected, so savePleito refuses a claim with type 0.
		if ( idTipoPleito == null || idTipoPleito.equals(0) ) {
			throw new BusinessException("Identificador do tipo de pleito não informado.");
		}
		return tipoPleitoDAO.getById(idTipoPleito);
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public TipoPleito saveTipoPleito(TipoPleito tipoPleito, Integer idUsuario) throws BusinessException {

		// The user and the type are required, and the DAO's returned instance is handed back.
		if ( idUsuario == null ) {
			throw new BusinessException("Usuário não informado");
		}
		if ( tipoPleito == null ) {
			throw new BusinessException("Tipo de pleito não informado.");
		}		
		tipoPleito = tipoPleitoDAO.save(tipoPleito, idUsuario);
		return tipoPleito;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void deleteTipoPleito(Integer idTipoPleito) throws BusinessException {
		// Looked up directly through the DAO, then deleted with the usual exception conversion.
		TipoPleito tipoPleito = tipoPleitoDAO.getById(idTipoPleito);
		if ( tipoPleito == null ) {
			throw new BusinessException("Rodovia para exclusão não informada.");
		}
		try {
			
			tipoPleitoDAO.delete(tipoPleito);
		} catch ( DataAccessException daoExc ) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	/** {@inheritDoc} */
	@Override
	public List<FinalidadePleito> findFinalidadesPleitos(String searchTxt) {
		// The search text is passed through.
		return finalidadePleitoDAO.findAll(searchTxt);
	}

	/** {@inheritDoc} */
	@Override
	public FinalidadePleito getFinalidadePleitoById( Integer idFinalidade ) {
		// Both null and 0 are rejected.
		if ( idFinalidade == null || idFinalidade.equals(0) ) {
			throw new BusinessException("Identificador da finalidade de pleito não informado.");
		} 
		return finalidadePleitoDAO.getById(idFinalidade);
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void saveFinalidadePleito( FinalidadePleito finalidade, Integer idUsuario ) throws BusinessException {
		// No validation; the DAO receives the record as given.
		finalidadePleitoDAO.save(finalidade, idUsuario);
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void deleteFinalidadePleito( Integer idFinalidade ) throws BusinessException {
		// Looked up directly through the DAO, then deleted with the usual exception conversion.
		FinalidadePleito finalidade = finalidadePleitoDAO.getById(idFinalidade);
		if ( finalidade == null ) {
			throw new BusinessException("Finalidade para exclusão não encontrada.");
		}
		try {
			finalidadePleitoDAO.delete(finalidade);
		} catch ( DataAccessException daoExc ) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<NivelAgencia> findNiveisAgencia( Integer idEmpresa, String searchTxt ) {
		// Both filters are passed through.
		return nivelAgenciaDAO.findAll( idEmpresa, searchTxt );
	}

	/** {@inheritDoc} */
	@Override
	public NivelAgencia getNivelAgenciaById( Integer idNivel, Integer idEmpresa ) {
		// Both ids must be non-null and non-zero; the ranking calculation relies on this lookup.
		if ( idNivel == null || idNivel.equals(0) ) {
			throw new BusinessException( "Identificador do nível na agência não informado." );
		}
		if ( idEmpresa == null || idEmpresa.equals(0) ) {
			throw new BusinessException( "Identificador da empresa na agência não informado." );
		}
		return nivelAgenciaDAO.getById( idNivel, idEmpresa );
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public NivelAgencia saveNivelAgencia( NivelAgencia nivel, Integer idUsuario ) throws BusinessException {

		// The user and the level are required, and the DAO's returned instance is handed back.
		if ( idUsuario == null ) {
			throw new BusinessException("Usuário não informado");
		}
		if ( nivel == null ) {
			throw new BusinessException("Nível de Agência não informado.");
		}		
		nivel = nivelAgenciaDAO.save(nivel, idUsuario);
		return nivel;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void deleteNivelAgencia(Integer idNivel, Integer idEmpresa) throws BusinessException {
		// Looked up directly through the DAO by its two-part key, then deleted.
		NivelAgencia nivel = nivelAgenciaDAO.getById(idNivel, idEmpresa);
		if (nivel == null ) {
			throw new BusinessException("Nível da agência, para exclusão, não foi encontrado.");
		}
		try {
			nivelAgenciaDAO.delete(nivel);
		} catch ( DataAccessException daoExc ) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<TipoEventoPer> findTiposEventosPer( String searchTxt ) {
		// The search text is passed through.
		return tipoEventoPerDAO.findAll( searchTxt );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TipoEventoPer getTipoEventoPerById( Integer idTipoEvento ) {
		// A null id is rejected.
		if ( idTipoEvento == null ) {
			throw new BusinessException( "Identificador do tipo de evento não informado.");
		}
		return tipoEventoPerDAO.getById( idTipoEvento );
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void saveTipoEventoPer( TipoEventoPer tipoEvento, Integer idUsuario ) throws BusinessException {
		// The type and the user are required.
		if ( tipoEvento == null ) {
			throw new BusinessException( "Tipo de Evento não informado" );
		}
		if ( idUsuario == null ) {
			throw new BusinessException("Usuário não informado");
		}
		tipoEventoPerDAO.save( tipoEvento, idUsuario );
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void deleteTipoEventoPer( Integer idTipoEvento ) throws BusinessException {
		// The lookup rejects a null id before the delete.
		TipoEventoPer eventoPer = this.getTipoEventoPerById( idTipoEvento );
		if ( eventoPer == null ) {
			throw new BusinessException( "Tipo de evento não informado para exclusão" );
		}
		try {
			tipoEventoPerDAO.delete( eventoPer );
		} catch ( DataAccessException daoExc ) {
			throw new BusinessException(daoExc.getMessage());
		}
	 
	}

	@Override
	public List<TipoFluxoCaixa> findTiposFluxosCaixa( String searchTxt ) {
		// The search text is passed through.
		return tipoFluxoCaixaDAO.findAll(searchTxt);
	}

	@Override
	public TipoFluxoCaixa getTipoFluxoCaixaById( Integer idTipoFluxo ) {
		// Both null and 0 are rejected.
		if ( idTipoFluxo == null || idTipoFluxo.equals(0) ) {
			throw new BusinessException("Identificador do tipo de fluxo caixa não foi informado.");
		}
		return tipoFluxoCaixaDAO.getById( idTipoFluxo );
	}

	@Override
	@Transactional
	public TipoFluxoCaixa saveTipoFluxoCaixa( TipoFluxoCaixa tipoFluxo, Integer idUsuario ) throws BusinessException {
		// The user and the type are required, and the DAO's returned instance is handed back.
		if ( idUsuario == null ) {
			throw new BusinessException("Usuário não foi informado");
		}
		if ( tipoFluxo == null ) {
			throw new BusinessException("Tipo de fluxo caixa não foi informado.");
		}		
		tipoFluxo = tipoFluxoCaixaDAO.save(tipoFluxo, idUsuario);
		return tipoFluxo;
	}

	@Override
	@Transactional
	public void deleteTipoFluxoCaixa( Integer idTipoFluxo ) throws BusinessException {
		// Looked up directly through the DAO, then deleted with the usual exception conversion.
		TipoFluxoCaixa tipoFluxo = tipoFluxoCaixaDAO.getById(idTipoFluxo);
		if ( tipoFluxo == null ) {
			throw new BusinessException("Tipo de fluxo de caixa não foi encontrado.");
		}
		try {
			
			tipoFluxoCaixaDAO.delete(tipoFluxo);
		} catch ( DataAccessException daoExc ) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	/** {@inheritDoc} */
	@Override
	public List<PrioridadePleito> findPrioridadesPleitos( Integer idEmpresa, String searchTxt ) {
		// The company must be non-null and non-zero.
		if ( idEmpresa == null || idEmpresa.equals(0) ) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return prioridadePleitoDAO.findAll( idEmpresa, searchTxt );
	}

	/** {@inheritDoc} */
	@Override
	public PrioridadePleito getPrioridadePleitoById( Integer idPrioridade ) {
		// Both null and 0 are rejected, so the ranking calculation fails for priority 0.
		if ( idPrioridade == null || idPrioridade.equals(0) ) {
			throw new BusinessException("Identificador da prioridade do pleito não informado.");
		}
		return prioridadePleitoDAO.getById( idPrioridade );
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public PrioridadePleito savePrioridadePleito( PrioridadePleito prioridade, Integer idUsuario ) throws BusinessException {
		// No validation; the DAO receives the record as given.
		return prioridadePleitoDAO.save( prioridade, idUsuario );
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void deletePrioridadePleito( Integer idPrioridade ) throws BusinessException {
		// Looked up directly through the DAO, then deleted with the usual exception conversion.
		PrioridadePleito prioridade = prioridadePleitoDAO.getById(idPrioridade);
		if ( prioridade == null ) {
			throw new BusinessException("Prioridade para exclusão não encontrada.");
		}
		try {
			prioridadePleitoDAO.delete( prioridade );
		} catch ( DataAccessException daoExc ) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/** Date bounds from the screens become LocalDate in the JVM zone; null stays null. */
	private static LocalDate paraLocalDate(Date data) {
		// java.sql.Date is converted with toLocalDate because its toInstant throws
		// UnsupportedOperationException. Other Date values go through their instant in the JVM's
		// zone.
		if (data instanceof java.sql.Date dataSql) {
			return dataSql.toLocalDate();
		}
		return data != null ? LocalDate.ofInstant(data.toInstant(), ZoneId.systemDefault()) : null;
	}
}
