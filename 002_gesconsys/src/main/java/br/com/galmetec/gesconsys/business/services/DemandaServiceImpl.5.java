package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.TipoFaixa;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaHistoricoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.BeanDiffUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Methods are read-only by default. The two write methods here open their own read-write
 * transaction, so a BusinessException thrown inside them ends the whole operation.
 */
@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {
	
	private static Logger logger = LoggerFactory.getLogger(DemandaServiceImpl.class);

	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private GedService gedService;
	
	@Autowired
	private DemandaDAO demandaDAO;
	
	@Autowired
	private DemandaHistoricoDAO demandaHistoricoDAO;
	
	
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
		// A sequence already set by the caller is kept. Only a null one gets the next value for
		// this empresa and demanda. historico.getId() must be non-null.
		if (historico.getId().getSequencia() == null) {
			historico.getId().setSequencia(this.demandaHistoricoDAO.getNextSeq(idEmpresa, historico.getId().getIdDemanda()));
		}

		// The demanda is looked up before the file is stored, so a missing demanda leaves no anexo
		// behind.
		Demanda demanda = this.getDemandaById(historico.getId().getIdDemanda(), idEmpresa, null);
		if (demanda == null) {
			throw new BusinessException("Demanda não foi encontrada.");
		}
		// The anexo is filed under the demanda's area in the GED module for demands, stamped with
		// the current time.
		Anexo anexoBase = gedService.createAnexo(idEmpresa, TipoModulo.DEMANDAS.getSigla(), "Histórico", null, "Demandas\\Históricos", demanda.getIdAreaEmpresa(), file, idUsuario, LocalDateTime.now());
		historico.setIdAnexo(anexoBase.getId().getIdAnexo());
		historico.setAnexo(anexoBase);
		
		historico = this.demandaHistoricoDAO.save(historico, idUsuario);
		return historico;
	}

	
	@Override
	@Transactional
	public Demanda updateDemanda(Demanda demanda, Integer idUsuario) throws BusinessException {
		if (demanda == null) {
			throw new BusinessException("Dados da demanda não informados.");
		}
		// A failed validation returns null without an exception, so callers must handle a null
		// result.
		if (!validateDemanda(demanda)) {
			return null;
		}
		
		// The protocol check runs only after validateDemanda has accepted the bean.
		if ((demanda.getNroProtocolo() == null) || (demanda.getNroProtocolo().isEmpty())) {
			throw new BusinessException("Número do protocolo não informado.");
		}

		if (demanda.getIdObjetivo() == null) {
			throw new BusinessException("Objetivo não foi informado.");
		}
		
		Demanda demandaDB = null;
		// The stored row is fetched by id, empresa and the incoming version, so the caller must
		// send the version it is editing.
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
		
		// Midpoint of the requested stretch, kept to three decimals with banker's rounding. For
		// example, KM 10.5 to 11.2 gives 10.850, and 0.000 to 0.003 gives 0.0015, which rounds to
		// 0.002. Both KM values must be non-null here, or the addition throws before any city
		// check.
		BigDecimal kmAux = demanda.getKmInicial().add(demanda.getKmFinal()).divide((BigDecimal.ONE.add(BigDecimal.ONE)), 3, RoundingMode.HALF_EVEN);
		
		Boolean flgCid = false;
		TrechoCidade cidFound = null;
		List<TrechoCidade> cidades = this.cadastroService.findCidadesByTrecho(demanda.getIdTrecho());
		Integer idCidade = demanda.getIdCidade();
		// A city can appear more than once for the same trecho. The loop keeps looking until the
		// midpoint falls inside one of its ranges, so cidFound ends up as the last matching entry
		// checked. Both bounds are inclusive.
		for (TrechoCidade cid : cidades) {
			if (cid.getIdCidade().equals(idCidade)) {
				cidFound = cid;
				if (cid.isKmCrescente()) {				
					if ((kmAux.compareTo(cid.getKmInicial()) >= 0) && (kmAux.compareTo(cid.getKmFinal()) <= 0)) {
						flgCid = true;
						break;
					}
				} else {
					// On a descending stretch kmInicial is the larger end, so the comparisons are
					// reversed. For example, a range from 120 to 80 accepts a midpoint of 100.
					if ((kmAux.compareTo(cid.getKmInicial()) <= 0) && (kmAux.compareTo(cid.getKmFinal()) >= 0)) {
						flgCid = true;
						break;
					}
				}
			}
		}
		
		// If the city was found but no range held the midpoint, the message shows the last range
		// checked, formatted with six decimals by %f. An empty list, or a city not on the trecho,
		// gives the generic message.
		if (!flgCid) {
			if (cidFound != null) {
				throw new BusinessException(String.format("KM inicial/final da demanda não pertencem à cidade (KM %f ao KM %f).", cidFound.getKmInicial(), cidFound.getKmFinal()));
			} else {
				throw new BusinessException("KM inicial/final da demanda não pertencem à cidade, ou cidade inválida.");
			}
		}
		
		// Coordinates are filled only when both latitude and longitude of that end are null. If
		// only one of them is set, nothing is filled. "I" selects the start point and "F" the end
		// point.
		if ((demanda.getLatitudeInicial() == null) && (demanda.getLongitudeInicial() == null)) 
			updateLatLng(demanda, demanda.getIdRodovia(), demanda.getIdTrecho(), "I");
		if ((demanda.getLatitudeFinal() == null) && (demanda.getLongitudeFinal() == null)) 
			updateLatLng(demanda, demanda.getIdRodovia(), demanda.getIdTrecho(), "F");
		
		Map<String, String> labels = new HashMap<String, String>();
		labels.put("idResponsavelArea", "Responsável Área");
		// The diff is taken before the version default and before related entities are attached
		// below, so it compares the bean as received against the stored one. A null result skips
		// both the internal mail and the versaoAtual update.
		String diffProps = BeanDiffUtils.generateBeanDiff(demanda, demandaDB, null, null);
		Integer versao = demanda.getId().getVersao();
		// A missing version is stored as 0. The same value is later copied to versaoAtual on every
		// row of the demanda.
		if (versao == null) {
			versao = 0;
		}
		demanda.getId().setVersao(versao);
		
		// ##### ADICIONA LOG DE ALTERAÇÃO ANTES DE SALVAR - RECEBE VALOR ANTERIOR
		try {
			logger.debug("Iniciando verificação de logs de alteração para demanda ID: {}", demanda.getId().getIdDemanda());
			
			// Carregar entidades para garantir que as descrições estejam disponíveis
			if (demandaDB.getCidade() == null && demandaDB.getIdCidade() != null) {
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
			// BigDecimal equality also compares scale, so 10.5 against 10.50 counts as a change
			// and writes a log entry.
			if (!Objects.equals(kmInicialAntigo, demanda.getKmInicial())) {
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
			// The stored faixa is looked up through TipoFaixa.valueOf to log its code. If the
			// lookup rejects the value, the raw string is logged instead.
			if (!Objects.equals(faixaAntiga, demanda.getFaixa())) {
				String faixaAntigaDesc = faixaAntiga;
				String faixaNovaDesc = demanda.getFaixa();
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
			// Days and deadline type share one entry, so a change in either one logs both, old and
			// new.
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
			// Only city, road, area and type are loaded above, so the objective descriptions come
			// from whatever is already attached and may read "Não informado" even when an id is
			// set.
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
			// Only the value 1 reads as "Isento". Null and any other value read as "Não isento",
			// so a change from null to 0 logs the same text on both sides.
			if (!Objects.equals(isentoPagamentoAntigo, demanda.isentoPagamento())) {
				String isentoAntigo = (isentoPagamentoAntigo != null && isentoPagamentoAntigo == 1) ? "Isento" : "Não isento";
				String isentoNovo = (demanda.isentoPagamento() != null && demanda.isentoPagamento() == 1) ? "Isento" : "Não isento";
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), "Isenção de pagamento alterada", "De: "+isentoAntigo+" Para: "+isentoNovo, idUsuario);
			}
			if (!Objects.equals(demandanteAntigo, demanda.getIdUsuarioDemanda())) {
				String demandanteAntigoDesc = "Não informado";
				String demandanteNovoDesc = "Não informado";
				// A failed name lookup is caught here and does not reach the outer catch. The
				// entry is still written, with "Não informado" for any name not resolved.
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
		
		// The internal mail is generated before the save, and only when the diff found
		// differences.
		if (diffProps != null) generateMailInterno(demanda, idUsuario, "Demanda Alterada", null);
		
		// The returned entity, not the input bean, is the one passed to the priority calculation
		// and returned to the caller.
		Demanda demanda2 = this.demandaDAO.save(demanda, idUsuario);
		calculaIndicePriorizacao(demanda2);
		if (diffProps != null) {
			// Atualiza versão na tabela
			List<Demanda> demandasDB = this.demandaDAO.findByDemanda(demanda.getId().getIdDemanda(), demanda.getId().getIdEmpresa());
			for (Demanda itemDB : demandasDB) {
				itemDB.setVersaoAtual(versao);
			}
		}
		return demanda2;
	}
}
