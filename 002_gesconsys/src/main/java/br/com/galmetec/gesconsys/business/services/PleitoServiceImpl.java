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

@Service
@Transactional(readOnly = true)
public class PleitoServiceImpl implements PleitoService {

	/**
	 * The divisor used by divide1000. It has scale 0, so it adds no decimal places beyond those
	 * the exact quotient needs.
	 */
	private final static BigDecimal HUM_MIL = new BigDecimal("1000");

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
	 * Scales the five money totals down by a thousand in place and returns the same object it was
	 * given, so the caller's instance is changed too. Null totals are left null, and other fields
	 * are not touched.
	 */
	private ResumoGeralVO divide1000(ResumoGeralVO resumoBase) {
		// No copy is made, so calling this twice on one object divides by a million.
		ResumoGeralVO result = resumoBase;
		if (result.getValPerOriginal() != null) {
			// divide without a MathContext returns an exact quotient and would throw
			// ArithmeticException for a non-terminating result. Dividing by 1000 always
			// terminates, so this cannot throw. For example, 2500000 becomes 2500 and 1500 becomes
			// 1.5.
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

		// The company id is checked before the pleito id. When both are missing, the company
		// message is the one thrown.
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

		// All five keys must be present. The lookup is only attempted with a full key, and a
		// missing part is reported as a BusinessException.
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

		// Unlike the other parameters, an empty string is rejected here as well as null.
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

		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		// Only the company id is required. searchTxt is passed on unchanged, so it may be null or
		// empty.
		return pleitoDAO.findAll(idEmpresa, searchTxt);
	}

}
