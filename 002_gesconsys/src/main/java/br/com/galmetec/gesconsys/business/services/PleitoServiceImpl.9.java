package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.GrupoTrabalho;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoResumoVO;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodovia;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodoviaPK;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.pleito.GrupoTrabalhoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoEstudoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRodoviaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.TipoCaracteristicaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PleitoServiceImpl implements PleitoService {

	private Logger logger = LoggerFactory.getLogger(PleitoServiceImpl.class);
	
	@Autowired
	private CoreService coreService;

	@Autowired 
	private GedService gedService;
	
	@Autowired
	private GrupoTrabalhoDAO grupoTrabalhoDAO;
	
	@Autowired
	private PleitoDAO pleitoDAO;

	@Autowired
	private PleitoEstudoDAO pleitoEstudoDAO;

	@Autowired
	private PleitoRodoviaDAO pleitoRodoviaDAO;

	@Autowired
	private TipoCaracteristicaDAO tipoCaracteristicaDAO;

	/**
	 * Recalcula o VPL do pleito e das suas características (visão orçada e aprovada)
	 * @param idEmpresa
	 * @param idPleito
	 * @param valorIRT
	 * @param visaoBasica
	 * @throws BusinessException
	 */
	private void recalculaVPLPleito(Integer idEmpresa, Integer idPleito, BigDecimal valorIRT, Boolean visaoBasica, Integer idUsuario) throws BusinessException {

		Pleito pleito = getPleitoById(idPleito, idEmpresa);
		Integer revisaoOrcada = pleito.getRevisaoOrcada();
		if (revisaoOrcada == null) {
			revisaoOrcada = 0;
		}
		
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		Boolean calcularVPL = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.PLEITO_CALCULAR_VPL);
		
		logger.debug("recalculaVPLPleito, calcularVPL.auto={}", calcularVPL);
		
		double irtOrcado = 0;
		double irtAprovado = 0;
		double tirOrcado = 0;
		double tirAprovado = 0;
		// Ten significant digits with half-even rounding, applied only to the two current VPL
		// values.
		MathContext ctx = new MathContext(10, RoundingMode.HALF_EVEN);
		List<CaracteristicaPleito> itensOrcados = findCaracteristicasPleito(idPleito, idEmpresa, revisaoOrcada, null);
		
		BigDecimal valorVPL = null; 
		if (itensOrcados != null && !itensOrcados.isEmpty()) {
			
			valorVPL = BigDecimal.ZERO;
			for (CaracteristicaPleito itemCaract : itensOrcados) {
				
				// valTir is a percentage, so 8 becomes 0.08. An item without it keeps the rate of
				// the previous item.
				if (itemCaract.getValTir() != null) {
					tirOrcado = itemCaract.getValTir().doubleValue() / 100;  
				}
				// An item without an index keeps the IRT of the previous item. Before any index is
				// found, the IRT is 0.
				if (itemCaract.getIdIndice() != null) {
					IndiceReajuste idx = coreService.getIndiceReajusteById(itemCaract.getIdIndice());
					irtOrcado = idx.getIndiceIrt().doubleValue(); 
				}
				// When automatic calculation is off, the stored valVpl of each item is summed
				// unchanged.
				if (calcularVPL) {
					// calcula o valor do VPL da característica relacionado a tir e irt
					itemCaract.setValVpl(
							new BigDecimal(calculaVPLAtual(
									empresa.getSigla(), itemCaract.getOrcamento(), 
									new BigDecimal(tirOrcado), new BigDecimal(irtOrcado), 
									itemCaract.getIdIndice()).doubleValue()));
				}
				
				// The basic view totals the raw budget amounts instead of the item VPLs.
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
						valorVPL);
				
			}
			
		}

		// An empty or missing revision leaves the stored contract VPL untouched rather than
		// setting it to zero.
		if (valorVPL != null) {
			pleito.setValVplPleitoContrato(valorVPL);
		}
		
		if (pleito.getRevisaoAprovada() != null) {
			
			// recupera as características aprovadas e calcula 
			// o VPL a partir do VPL aprovado
			List<CaracteristicaPleito> itensAprovados = findCaracteristicasPleito(idPleito, idEmpresa, pleito.getRevisaoAprovada(), null);

			// This is reset so the budgeted total is not carried into the approved total.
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
										empresa.getSigla(), itemCaract.getOrcamento(), 
										new BigDecimal(tirAprovado), new BigDecimal(irtAprovado),
										itemCaract.getIdIndice()).doubleValue()));
					}

					// The basic view totals the approved amounts instead of the item VPLs.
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
							valorVPL);
					
				}
				
			}
			if (valorVPL != null) {
				pleito.setValVplAprovadoContrato(valorVPL);
			}
			
		}
		
		// With no contract start date the exponent stays 0, so the current VPL becomes just the
		// contract VPL times the IRT.
		long anoContratual = 0;
		if (empresa.getDatInicioContrato() != null) {
			
			LocalDate dataCtr = empresa.getDatInicioContrato();
			LocalDate dataAtual = LocalDate.now();
			
			// The arguments run from today to the contract start, so a start in the past gives a
			// negative period, which is then made positive. Only whole years count, so 4 years and
			// 11 months gives 4.
			Period  result = Period.between(dataAtual, dataCtr);
			anoContratual = result.getYears();
			if (anoContratual < 0) {
				anoContratual = anoContratual * -1; 
			}
		}
		
		// calculando o VPL atual com base no VPL contrato
		if (pleito.getValVplPleitoContrato() != null) {
			double vplCtr = pleito.getValVplPleitoContrato().doubleValue();
			// This uses the TIR and IRT of the last budgeted item that had them. Example: contract
			// VPL 1000, valTir 8 (0.08), 2 years and IRT 1.1 give 1000 × 1.1664 × 1.1 = 1283.04.
			// If no item had an index, irtOrcado stays 0 and the result is 0.
			pleito.setValVplPleitoAtual(
					new BigDecimal(vplCtr * Math.pow(1 + tirOrcado, anoContratual) * irtOrcado, ctx));
		}
		
		// calculando o VPL aprovado atual com base no VPL aprovado contrato
		if (pleito.getValVplAprovadoContrato() != null) {
			double vplCtr = pleito.getValVplAprovadoContrato().doubleValue();
			// The approved TIR and IRT stay 0 unless an approved revision with TIR and index
			// exists. Otherwise any approved contract VPL already stored becomes 0 here.
			pleito.setValVplAprovadoAtual(
					new BigDecimal(vplCtr * Math.pow(1 + tirAprovado, anoContratual) * irtAprovado, ctx));
		}

		pleitoDAO.updateVplPleito(idPleito, idEmpresa, 
				pleito.getValVplPleitoContrato(), pleito.getValVplPleitoAtual(), 
				pleito.getValVplAprovadoContrato(), pleito.getValVplAprovadoAtual());

	}

	@Override
	public List<Object[]> findVplOrcadoAprovado(Integer idPleito, Integer idEmpresa, Integer revisaoOrcada, Integer revisaoAprovada) {
		
		return pleitoDAO.findVplOrcadoAprovado(idPleito, idEmpresa, revisaoOrcada, revisaoAprovada);
	}

	@Override
	public List<PleitoResumoVO> findAnalisePleitos(List<Integer> empresas, Integer tipoRelatorio, List<Integer> tiposPleito) {
		
		// Unboxing a null tipoRelatorio throws NullPointerException before the default branch can
		// throw BusinessException.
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
				// The stored value is made positive and multiplied by 100, so -12.5 becomes 1250.
				// A null value is passed through.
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
		
		List<Object[]> resumo = pleitoDAO.findPleitosByStatus(empresas, tiposPleito);
		List<PleitoResumoVO> pleitos = new ArrayList<>();
		
		/*
        0 = STATUS:String, 
        1 = QTD:Long
		 */
		for (Object[] itemResumo : resumo) {
			PleitoResumoVO resumoVO = new PleitoResumoVO();
			resumoVO.setStatusPleito(itemResumo[0].toString());
			// The cast must match the type the query returns for this column, Long here and
			// BigInteger in the imbalance query. Any other type throws ClassCastException.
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
		
		List<Object[]> resumo = pleitoDAO.findPleitosByDesequilibrioQtd(empresas, tiposPleito);
		List<PleitoResumoVO> pleitos = new ArrayList<>();
		
		/*
        0 = DESEQUILIBRIO:String, 
        1 = QTD:BigInteger
		 */
		for (Object[] itemResumo : resumo) {
			PleitoResumoVO resumoVO = new PleitoResumoVO();
			resumoVO.setTipoDesequilibrio(itemResumo[0].toString());
			// BigInteger.intValue keeps only the low 32 bits, so counts above Integer.MAX_VALUE
			// wrap around.
			BigInteger qtde = (BigInteger) itemResumo[1];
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
		
		List<Object[]> resumo = pleitoDAO.findPleitosByDesequilibrioValor(empresas, tiposPleito);
		List<PleitoResumoVO> pleitos = new ArrayList<>();
		
		/*
        0 = DESEQUILIBRIO:String 
        1 = VAL_APROVADO_BASE_ANTERIOR:BigDecimal
		 */
		for (Object[] itemResumo : resumo) {
			PleitoResumoVO resumoVO = new PleitoResumoVO();
			resumoVO.setTipoDesequilibrio(itemResumo[0].toString());
			// The value is passed through as it is, without the abs and ×100 scaling used in the
			// ranking.
			resumoVO.setValAprovadoBaseAnterior((BigDecimal)itemResumo[1]);
			pleitos.add(resumoVO);
		}

		return pleitos;
						
	}

	@Override
	public List<PleitoRodovia> findRodovias(Integer idEmpresa, Integer idPleito) {
		
		// valida os parâmetros de pesquisa
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idPleito == null) {
			throw new BusinessException("Identificador do pleito não informado.");
		}
		
		List<PleitoRodovia> rodovias = pleitoRodoviaDAO.findByPleito(idEmpresa, idPleito);
		return rodovias;
	}

	@Transactional
	@Override
	public PleitoRodovia saveRodovia(PleitoRodovia rodovia, Integer idUsuario) throws BusinessException {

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
		
		PleitoRodovia rodovia = pleitoRodoviaDAO.getReferenceById(new PleitoRodoviaPK(idEmpresa, idPleito, idRodovia));
		if (rodovia == null) {
			throw new BusinessException("Não foi encontrado esta rodovia para exclusão.");
		}
		try {
			pleitoRodoviaDAO.delete(rodovia);
		} catch (DataAccessException daoExc) {
			// The DAO exception is rethrown as a business error that keeps only its message.
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	@Override
	public List<TipoCaracteristica> findTiposCaracteristica(String search, Integer idEmpresa) {

		// valida os parâmetros de pesquisa
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		
		List<TipoCaracteristica> caracteristicas = tipoCaracteristicaDAO.findAll(search, idEmpresa);
		return caracteristicas;			
	}

	@Override
	public TipoCaracteristica getTipoCaracteristicaById(Integer idCaracteristica, Integer idEmpresa) {
		
		if (idCaracteristica == null) {
			throw new BusinessException("Identificador da característica não informado.");
		}
		return tipoCaracteristicaDAO.getById(idCaracteristica, idEmpresa);
	}

	@Transactional
	@Override
	public TipoCaracteristica saveTipoCaracteristica(TipoCaracteristica caracteristica, Integer idUsuario) throws BusinessException {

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

		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return pleitoEstudoDAO.findEstudos(idPleito, idEmpresa, true);
	}

	@Override
	public PleitoEstudo getEstudoById(Integer idEstudo) {
		
		if (idEstudo == null) {
			throw new BusinessException("Identificador do estudo não informado.");
		}
		return pleitoEstudoDAO.getById(idEstudo);
	}
	
	@Transactional
	@Override
	public PleitoEstudo saveEstudo(PleitoEstudo estudo, Integer idUsuario) throws BusinessException {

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

		// getEstudoById throws on a null id, so the not-found error below covers only ids that
		// don't exist.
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
		return pleitoEstudoDAO.findAnexos(idEstudo, idEmpresa, descricao, descricaoArquivo, joinWithPleito);
	}

	@Override
	public PleitoEstudoAnexo getAnexoEstudoById(Integer idEstudo, Integer idAnexo) {
		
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
		// The pleito is loaded even when no file is sent. Its interested area is used only when
		// the GED record is created.
		Pleito pleito = getPleitoById(anexo.getIdPleito(), anexo.getIdEmpresa());
		if (fileInfo != null) {
			
			// The GED record must be created first, because its generated idAnexo becomes part of
			// the link's key before the link is saved.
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

		// A null id for either the study or the attachment is rejected by getAnexoEstudoById
		// before the lookup.
		PleitoEstudoAnexo estudo = getAnexoEstudoById(idEstudo, idAnexo);
		if (estudo == null) {
			throw new BusinessException("Não foi encontrado o estudo de pleito para exclusão.");
		}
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
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return grupoTrabalhoDAO.findAll(idEmpresa, search);
	}

	@Override
	public GrupoTrabalho getGrupoTrabalhoById(Integer idGrupoTrabalho) {
		if (idGrupoTrabalho == null) {
			throw new BusinessException("Identificador do grupo de trabalho não informado.");
		}
		return grupoTrabalhoDAO.getById(idGrupoTrabalho);
	}

	@Override
	@Transactional
	public GrupoTrabalho saveGrupoTrabalho(GrupoTrabalho grupoTrabalho, Integer idUsuario) throws BusinessException {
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
		// A null id is rejected by getGrupoTrabalhoById before the lookup.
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
}
