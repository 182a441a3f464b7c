package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.per.TipoEventoPer;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;
import br.com.galmetec.gesconsys.beans.pleito.FinalidadePleito;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRankingFator;
import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geral.TipoFluxoCaixaDAO;
import br.com.galmetec.gesconsys.business.dao.per.TipoEventoPerDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.FaixaValorDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.FinalidadePleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.NivelAgenciaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRankingFatorDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRevisaoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PrioridadePleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.TipoPleitoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço de CRUD das entidades relacionadas aos Pleitos
 */
@Service
@Transactional(readOnly = true)
public class PleitoServiceImpl implements PleitoService {
	
	private Logger logger = LoggerFactory.getLogger( PleitoServiceImpl.class );
	
	@Autowired
	private CoreService coreService;
	@Autowired
	private FaixaValorDAO faixaValorDAO;
	@Autowired
	private PleitoDAO pleitoDAO;
	@Autowired
	private PleitoRevisaoDAO pleitoRevisaoDAO;
	@Autowired
	private PleitoRankingFatorDAO pleitoRankingFatorDAO;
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

	/**
	 * Registra a revisão orçada (revisão 0) do pleito quando a visão básica está ativa
	 */
	private void addRevisaoOrcamento( Pleito pleito, Boolean visaoBasica, Integer idUsuario ) {
		// A null flag counts as false, and then no revision is written.
		if ( visaoBasica != null && visaoBasica.equals(true) ) {
			RevisaoPleito revisao = new RevisaoPleito();
			revisao.getId().setIdEmpresa( pleito.getId().getIdEmpresa() );
			revisao.getId().setIdPleito( pleito.getId().getIdPleito() );
			// The budgeted revision is always number 0. Its date is the claim's registration
			// timestamp.
			revisao.getId().setRevisao( 0 );
			revisao.setTipoRevisao( TipoRevisao.REVISAO_ORCADA.getCode() );
			revisao.setDatRevisao( pleito.getDatHorCadastro() );
			revisao.setDescricao( "Revisão orçada" );
			pleitoRevisaoDAO.saveRevisao(revisao, idUsuario);
		}
	}
	/**
	 * Registra a revisão aprovada (revisão 1) do pleito e a marca no pleito, quando a visão básica está ativa
	 */
	private void addRevisaoAprovada( Pleito pleito, Boolean visaoBasica, Integer idUsuario ) {
		if ( visaoBasica != null && visaoBasica.equals(true) ) {
			RevisaoPleito revisao = new RevisaoPleito();
			revisao.getId().setIdEmpresa( pleito.getId().getIdEmpresa() );
			revisao.getId().setIdPleito( pleito.getId().getIdPleito() );
			// The approved revision is always number 1. It is saved before the claim is marked, so
			// the claim never points at an approved revision that was not written.
			revisao.getId().setRevisao( 1 );
			revisao.setTipoRevisao( TipoRevisao.REVISAO_APROVADA.getCode() );
			revisao.setDatRevisao( pleito.getDatHorCadastro() );
			revisao.setDescricao( "Revisão aprovada" );
			pleitoRevisaoDAO.saveRevisao(revisao, idUsuario);
			
			pleito.setRevisaoAprovada( 1 );
			// The claim is saved again only to persist the approved-revision number set just
			// above.
			pleitoDAO.save( pleito );
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<FaixaValor> findFaixasValores( String searchTxt ) {
		return faixaValorDAO.findAll( searchTxt );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FaixaValor getFaixaValorById( Integer idFaixa ) {
		// Null and 0 both mean "not informed" and are rejected before reaching the DAO.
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
		// The id is passed to the DAO unchecked. Only a null result is turned into a business
		// error.
		FaixaValor faixa = faixaValorDAO.getById( idFaixa );
		if ( faixa == null ) {
			throw new BusinessException( "Faixa de valor para exclusão não encontrada." );
		}
		// Persistence errors on delete, such as rows still referencing this one, reach the caller
		// as a BusinessException carrying the same message.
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
		// These keys must match the factor names stored per company. A factor with no stored row
		// stays 0 and adds nothing to the sum.
		fatoresMap.put("nivel_agencia", new BigDecimal(0) );
		fatoresMap.put("prioridade", new BigDecimal(0) );
		fatoresMap.put("faixa_valor", new BigDecimal(0) );
		fatoresMap.put("disponibilidade_dados", new BigDecimal(0) );
		fatoresMap.put("exito_juridico", new BigDecimal(0) );
		fatoresMap.put("exito_administrativo", new BigDecimal(0) );
		fatoresMap.put("complexidade_elaboracao", new BigDecimal(0) );

		List<PleitoRankingFator> fatores = pleitoRankingFatorDAO.findByEmpresa(idEmpresa);
		if ( fatores != null ) {
			for ( PleitoRankingFator fator: fatores ) {
				// Stored rows override the defaults. A name outside the seven keys is kept in the
				// map but never read.
				fatoresMap.put(fator.getId().getNomeFator(), fator.getFator());
			}
		}
		BigDecimal somatoria = new BigDecimal(0);
		// A null id skips the item. An id of 0 is not skipped: the lookup methods reject 0 with a
		// BusinessException.
		if ( idNivelAgencia != null ) {
			NivelAgencia nivelAgencia = this.getNivelAgenciaById(idNivelAgencia, idEmpresa);
			// A null or zero grade adds nothing. BigDecimal.equals also compares scale, so 0.00
			// passes the check, but its product is still zero.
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
			// Data availability, judicial success, administrative success and complexity all come
			// from the same possibility lookup. Only the factor key differs.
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

	/**
	 * Result is base × (1 + TIR/100)^contract year × index. Example: base 1000, TIR 10, contract
	 * year 3, index 1.05 gives 1000 × 1.331 × 1.05 = 1397.55. A null base or a null index yields
	 * 0.
	 */
	@Override 
	public Double calculaVPLAtual( String empresa, BigDecimal valorBase, 
								 	 BigDecimal valorTir, 
								 	 BigDecimal valorIrt, 
								 	 Integer idIndiceReajuste ) {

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
		LocalDate dataBaseCalc = LocalDate.now(); 
		if ( indiceDb != null ) {
			// The index base date is split on "/" as month/year, and day 1 is used. Without an
			// index, today's date is the base.
			String[] rawBase = indiceDb.getDatabaseAtual().split("/");
			dataBaseCalc = LocalDate.of( Integer.valueOf(rawBase[1]),Integer.valueOf(rawBase[0]), 1 );
		}
		Empresa empresaFicha = coreService.getEmpresaBySigla(empresa);
		long anoContratual = 0;
		// With no contract start date the exponent stays 0, so the growth factor is 1.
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
		int mesAtual = baseAtual.getMonthValue();
		int anoAtual = baseAtual.getYear();
		int mesIni = inicioContrato.getMonthValue();
		int anoIni = inicioContrato.getYear();
		
		int mesAux = mesIni;
		int anoAux = anoIni;
		
		int anoCtr = 1;
		// This is a do-while, so at least one month is always advanced. The loop stops once the
		// count exceeds 100, so the result is never above 101.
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
		// All four key parts identify one characteristic, and a missing one is rejected before the
		// delete.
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
		return pleitoDAO.findPleitosByItemContrato( idEmpresa, itemContrato );
	}

	/** {@inheritDoc} */
	@Override
	public List<TipoPleito> findTiposPleitos(String searchTxt, Boolean orderNumero){
		return tipoPleitoDAO.findAll(searchTxt, orderNumero);
	}

	/** {@inheritDoc} */
	@Override
	public TipoPleito getTipoPleitoById(Integer idTipoPleito) {
		if ( idTipoPleito == null || idTipoPleito.equals(0) ) {
			throw new BusinessException("Identificador do tipo de pleito não informado.");
		}
		return tipoPleitoDAO.getById(idTipoPleito);
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public TipoPleito saveTipoPleito(TipoPleito tipoPleito, Integer idUsuario) throws BusinessException {

		// The user is checked before the entity, so when both are missing the user message wins.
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
		return finalidadePleitoDAO.findAll(searchTxt);
	}

	/** {@inheritDoc} */
	@Override
	public FinalidadePleito getFinalidadePleitoById( Integer idFinalidade ) {
		if ( idFinalidade == null || idFinalidade.equals(0) ) {
			throw new BusinessException("Identificador da finalidade de pleito não informado.");
		} 
		return finalidadePleitoDAO.getById(idFinalidade);
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void saveFinalidadePleito( FinalidadePleito finalidade, Integer idUsuario ) throws BusinessException {
		// No argument check is made here, so null input goes straight to the DAO.
		finalidadePleitoDAO.save(finalidade, idUsuario);
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void deleteFinalidadePleito( Integer idFinalidade ) throws BusinessException {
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
		return nivelAgenciaDAO.findAll( idEmpresa, searchTxt );
	}

	/** {@inheritDoc} */
	@Override
	public NivelAgencia getNivelAgenciaById( Integer idNivel, Integer idEmpresa ) {
		// Agency levels are keyed per company, so both the level and the company must be informed
		// and non-zero.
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
		return tipoEventoPerDAO.findAll( searchTxt );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TipoEventoPer getTipoEventoPerById( Integer idTipoEvento ) {
		// Only null is rejected here. An id of 0 still goes to the DAO.
		if ( idTipoEvento == null ) {
			throw new BusinessException( "Identificador do tipo de evento não informado.");
		}
		return tipoEventoPerDAO.getById( idTipoEvento );
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void saveTipoEventoPer( TipoEventoPer tipoEvento, Integer idUsuario ) throws BusinessException {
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
		// Unlike the other deletes, this goes through the service lookup, so a null id fails with
		// the "not informed" message before any DAO call.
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
		return tipoFluxoCaixaDAO.findAll(searchTxt);
	}

	@Override
	public TipoFluxoCaixa getTipoFluxoCaixaById( Integer idTipoFluxo ) {
		// Null and 0 both count as not informed.
		if ( idTipoFluxo == null || idTipoFluxo.equals(0) ) {
			throw new BusinessException("Identificador do tipo de fluxo caixa não foi informado.");
		}
		return tipoFluxoCaixaDAO.getById( idTipoFluxo );
	}

	@Override
	@Transactional
	public TipoFluxoCaixa saveTipoFluxoCaixa( TipoFluxoCaixa tipoFluxo, Integer idUsuario ) throws BusinessException {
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
		// The id is passed to the DAO unchecked, and a missing row is reported as not found.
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
		// Priorities are listed per company, and a missing or zero company id is refused.
		if ( idEmpresa == null || idEmpresa.equals(0) ) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return prioridadePleitoDAO.findAll( idEmpresa, searchTxt );
	}

	/** {@inheritDoc} */
	@Override
	public PrioridadePleito getPrioridadePleitoById( Integer idPrioridade ) {
		if ( idPrioridade == null || idPrioridade.equals(0) ) {
			throw new BusinessException("Identificador da prioridade do pleito não informado.");
		}
		return prioridadePleitoDAO.getById( idPrioridade );
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public PrioridadePleito savePrioridadePleito( PrioridadePleito prioridade, Integer idUsuario ) throws BusinessException {
		// No argument check is made here, so null input goes straight to the DAO.
		return prioridadePleitoDAO.save( prioridade, idUsuario );
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void deletePrioridadePleito( Integer idPrioridade ) throws BusinessException {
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

}
