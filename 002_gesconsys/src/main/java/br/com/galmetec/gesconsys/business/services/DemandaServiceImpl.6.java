package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaHistoricoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.NullAwareBeanUtilsBean;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {
	private static Logger logger = LoggerFactory.getLogger(DemandaServiceImpl.class);
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private GedService gedService;
	@Autowired
	private DemandaDAO demandaDAO;	
	@Autowired
	private DemandaHistoricoDAO demandaHistoricoDAO;

	BeanUtilsBean notNull = new NullAwareBeanUtilsBean();

	@Override
	@Transactional
	public String updateDemandaParcial(Map<String, Object> camposDemanda, Integer demandaId, Integer idEmpresa, Integer idUsuario) throws BusinessException, InvocationTargetException, IllegalAccessException {
	    // Buscar demanda existente
	    Demanda demanda = getDemandaById(demandaId,idEmpresa, 0);
	    if (demanda == null) {
	        throw new BusinessException("Demanda não encontrada");
	    }

	    Map<String, Object> camposFiltrados = camposDemanda.entrySet()
	    		.stream()
	    		.filter(entry -> {
	    			Object valor = entry.getValue();
	    			return valor != null && (!(valor instanceof String) || !((String) valor).trim().isEmpty());
	    		})
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

	    // Campos específicos
	    String kmInicial = (String) camposFiltrados.get("kmInicial");
	    String kmFinal = (String) camposFiltrados.get("kmFinal");

	    if (kmInicial != null)
	        camposFiltrados.put("kmInicial", new BigDecimal(kmInicial.replace(",", ".")));

	    if (kmFinal != null)
	        camposFiltrados.put("kmFinal", new BigDecimal(kmFinal.replace(",", ".")));

	    // Atualizar demanda com campos filtrados
	    notNull.copyProperties(demanda, camposFiltrados);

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


    @SuppressWarnings("unused")
	private Demanda validateKmsDemanda(Demanda demanda, Trecho trecho) {
		BigDecimal KILOMETRO = BigDecimal.ONE;
		BigDecimal kmMedio = demanda.getKmInicial().add(demanda.getKmFinal()).divide(KILOMETRO.add(KILOMETRO), 3, RoundingMode.HALF_EVEN);
		Boolean flgCid = false;
		TrechoCidade cidFound = null;
		
		List<TrechoCidade> cidades = cadastroService.findCidadesByTrecho(demanda.getIdTrecho());
		Integer idCidade = demanda.getIdCidade();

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

		if (kmInicial != null && kmFinal != null) {

			//Valida as kms passadas, se estiverem inválidas lançar exception
			cadastroService.validateKmRodovia(demanda.getIdRodovia(), kmInicial, kmFinal);
			
			BigDecimal DOIS =  new  BigDecimal("2.00");
			kmMedio = demanda.getKmInicial().add(demanda.getKmFinal()).divide(DOIS, 8, RoundingMode.HALF_EVEN);
			
			Integer faixa=1;
			if ((demanda.getFaixa() != null) && !(demanda.getFaixa().equals(""))) {
				if (demanda.getFaixa().equals("1") || demanda.getFaixa().equals("2")) {
					faixa = Integer.valueOf(demanda.getFaixa().trim());
				}
				else {
					faixa = 1;
				}
			}
			else {
				faixa = 1;
			}
			List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(trecho.getId(), faixa, null, null);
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
						if (metrosInicial.compareTo(BigDecimal.ZERO)>0) {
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
						if (metrosInicial.compareTo(BigDecimal.ZERO)>0) {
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
				if (kmIni.doubleValue() > kmFim.doubleValue()) {
					kmIni = kmFinal;
					kmFim = kmInicial;
				}
				//Valida a media
				if ((kmMedio.compareTo(kmIni) < 0) || (kmMedio.compareTo(kmFim) > 0)) {
					DecimalFormat nmfParser = new  DecimalFormat("",  new  DecimalFormatSymbols(Locale.ENGLISH));
					nmfParser.setParseBigDecimal( true );
					throw new BusinessException(String.format("KM Inicial e Final devem estar compreendidos conforme a Rodovia (KM %s ao KM %s)."
							, nmfParser.format(kmInicial), nmfParser.format(kmFinal)));
				}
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
	
}
