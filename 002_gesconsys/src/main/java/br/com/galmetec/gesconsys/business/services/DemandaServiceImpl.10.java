package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.demanda.FaleConosco;
import br.com.galmetec.gesconsys.beans.demanda.IndicePriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.PerguntaFrequente;
import br.com.galmetec.gesconsys.beans.demanda.PesoPriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.beans.importacao.LinhaCadastroVO;
import br.com.galmetec.gesconsys.business.beans.importacao.PreviewCadastroFaixaDominioVO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaObjetivoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.FaleConoscoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.PerguntaFrequenteDAO;
import br.com.galmetec.gesconsys.business.helper.ImportacaoCadastroFaixaDominioHelper;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {

	@Autowired private CadastroService cadastroService;
	
	@Autowired private CoreService coreService;
	
	@Autowired private SegurancaService segurancaService;
	
	@Autowired private DemandaDAO demandaDAO;
	
	@Autowired private DemandaObjetivoDAO demandaObjetivoDAO;
	
	@Autowired private PerguntaFrequenteDAO perguntaFrequenteDAO;
	
	@Autowired private FaleConoscoDAO faleConoscoDAO;
	
	@Override
	public Map<String, Integer> findResumoDemandasByStatus(Integer idEmpresa, Integer grupo) {
		if (idEmpresa == null)
			throw new BusinessException("ID da empresa não informado.");
		
		ArrayList<Integer> empresasId = new ArrayList<>();
		empresasId.add(idEmpresa);
		
		List<Demanda> demandas = demandaDAO.findAll(empresasId, null, null, null, null, null, null, null, null, null, null, null, null, null, null, grupo, null);
		
		HashMap<String, Integer> resultado = new HashMap<>();
		
		for (Demanda demanda : demandas) {
			// Only the current version of each demanda is counted; older versions share the id and
			// are skipped.
			if (!demanda.getVersaoAtual().equals(demanda.getId().getVersao()))
				continue;
			
			String statusTxt = demanda.getStatusInfo().getDescricao();
			Integer count;
			
			// Each demanda adds 1 to four counters: status alone, status:T:tipo, status:A:area and
			// status:R:rodovia. A demanda "Aberta" with no tipo and no area adds to "Aberta",
			// "Aberta:T:" and "Aberta:A:Não informada".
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

		// Entries are ordered by ascending count, and LinkedHashMap keeps that order for the
		// caller. Keys come from a map, so the merge function never picks between duplicates.
		LinkedHashMap<String, Integer> sortedMap = resultado.entrySet()
				.stream()
				.sorted(Map.Entry.<String, Integer>comparingByValue())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
						(oldValue, newValue) -> oldValue, LinkedHashMap::new));

		return sortedMap;
	}
	
	/**
	 * Orders keys by their count in base. Every compared key must be present in base, or the
	 * unboxing compareTo throws NullPointerException.
	 */
	class RankingComparator implements Comparator<String> {

		Map<String, Integer> base;

		public RankingComparator(Map<String, Integer> base) {
			this.base = base;
		}

		@Override
		public int compare(String key1, String key2) {
			int iCmp = (base.get(key1)).compareTo(base.get(key2));
			return iCmp;
		}
	}

	@Override
	@Transactional
	public PerguntaFrequente savePerguntaFrequente(
			PerguntaFrequente perguntaFrequente, Integer idUsuario) {
		if (perguntaFrequente == null)
			throw new BusinessException("Pergunta frequente não informada.");
		
		// Company is checked before the user, so a request with both wrong reports the company
		// first.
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
		// A null id fails inside getPerguntaFrequenteById with the "not informed" message before
		// the not-found check.
		PerguntaFrequente pergunta = getPerguntaFrequenteById(idPerguntaFrequente);
		if (pergunta == null)
			throw new BusinessException("Pergunta Frequente não foi encontrada.");
		
		perguntaFrequenteDAO.delete(pergunta);
		return true;
	}


	@Override
	@Transactional
	public ProcessoImportacao<Object> importCadastrosFaixaDominio(Integer idEmpresa, Integer idUsuario,
			PreviewCadastroFaixaDominioVO preview) throws BusinessException {
		// Zero is rejected along with null as a company id.
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if (idUsuario == null)
			throw new BusinessException("Usuário não informado.");
		if (preview == null || preview.isVazio())
			throw new BusinessException("Nenhum cadastro para importar.");
		// Any error in the preview blocks the whole import, so nothing is created from a partly
		// invalid sheet.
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
			objetivoIds.put(ImportacaoCadastroFaixaDominioHelper.norm(obj.getDescricao()), obj.getId());
		}
		// Only rows flagged as new are saved and counted. Existing rows are left as they are.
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
				// The correlation key must be normalized the same way as the descriptions above,
				// or the lookup misses and the import stops.
				Integer idObjetivo = objetivoIds.get(linha.getChaveCorrelacao());
				if (idObjetivo == null)
					throw new BusinessException(String.format(
							"Não foi possível vincular o Tipo '%s' ao seu Objetivo.", tipo.getDescricao()));
				tipo.setIdObjetivo(idObjetivo);
			}
			// The objetivo reference is cleared before saving; the idObjetivo set above stays.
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
			// Each FAQ goes through the full validation of savePerguntaFrequente, so company and
			// user are checked again per row.
			savePerguntaFrequente(linha.getEntidade(), idUsuario);
			criados++;
		}

		processo.setHorarioTermino(LocalDateTime.now());
		// criados is the sum over all categories: 2 new objetivos and 3 new tipos give 5.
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
		
		
		// The e-mail goes out only when the company has a responsible area configured, and only
		// after the record is saved. The stored value must be an Integer for the cast.
		Integer areaResponsavel = (Integer)coreService.getRefValueByName(emp.getId(), TipoRefCode.SISDEMANDA_AREA_RESPONSAVEL);
		if (areaResponsavel != null) {
			generateMailFaleConosco(faleConosco, areaResponsavel, idUsuario, "Formulário - Fale conosco", null);
		}
		
		return faleData;
	}
	
	@Override
	@Transactional
	public Boolean deleteFaleConosco(Integer idFaleConosco) {
		// A null id fails inside getFaleConoscoById before the not-found check.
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
        List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(idTrecho, null, null, null);
		
		BigDecimal latIni = null, latFim = null, lngIni = null, lngFim = null;
		// Midpoint keeps the dividend's scale with HALF_EVEN. For kmInicial 10.500 and kmFinal
		// 12.300: 22.800 / 2 = 11.400, so whole km 11.
		Double kmMedio = demanda.getKmInicial().add(demanda.getKmFinal()).divide(new BigDecimal("2.00"), RoundingMode.HALF_EVEN).doubleValue();
		
		if (segmentos != null) {
			Trecho trecho = cadastroService.getTrechoById(idTrecho);
			// remainder(ONE) keeps only the fractional kilometre: 10.500 gives 0.500. A value
			// above zero means the km is not whole.
			BigDecimal metrosInicial = demanda.getKmInicial().remainder(BigDecimal.ONE);
			BigDecimal kmInicialSegmento = demanda.getKmInicial();
			
			BigDecimal metrosFinal = demanda.getKmFinal().remainder(BigDecimal.ONE);
			BigDecimal kmFinalSegmento = demanda.getKmFinal();
			
			// Kilometre direction of the trecho picks which branch matches the segments.
			if (trecho.isKmCrescente()) {
				for (TrechoSegmento seg : segmentos) {
					// BigDecimal.equals also compares scale, so a segment at 10.5 does not match a
					// demanda at 10.50.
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
						demanda.setLongitudeFinal(seg.getNroLongitude());
					} else if (metrosInicial.compareTo(BigDecimal.ZERO) > 0) {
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
						demanda.setLongitudeInicial(seg.getNroLongitude());
					} else if (metrosInicial.compareTo(BigDecimal.ZERO) > 0) {
						kmInicialSegmento = metrosInicial.add(BigDecimal.ONE.subtract(metrosInicial));
						if (seg.getKmInicial().equals(kmInicialSegmento)) {
							latIni = seg.getNroLatitude();
							lngIni = seg.getNroLongitude();
						}
					}
					
					if (seg.getKmFinal().equals(demanda.getKmFinal())) {
						latFim = seg.getNroLatitude();
						demanda.setLongitudeFinal(seg.getNroLongitude());
					} else if (metrosInicial.compareTo(BigDecimal.ZERO) > 0) {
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
			int kmInt = coord.getKilometro().intValue();

			List<RodoviaCoordenada> rows = coordsRdv.get(kmInt);
			
			if (rows == null) {
				rows = new ArrayList<>();
				coordsRdv.put(kmInt, rows);
			}
			rows.add(coord);
		}
		
		
		// Coordinates are grouped by whole kilometre (intValue truncates), and only the group
		// sharing kmMedio's whole part is used. With no such group the method returns before any
		// latitude is written.
		List<RodoviaCoordenada> coordsLoop = coordsRdv.get(kmMedio.intValue());
		
		if (coordsLoop == null)
			return;
		
        coordsLoop.sort((rdc1, rdc2) -> rdc1.getKilometro().compareTo(rdc2.getKilometro()));
		
		Double kmAtual = null;
		RodoviaCoordenada coord = null;
		// kmAtual is set once, to the smallest kilometre after sorting, and never moves. So coord
		// ends as the last entry at that smallest kilometre. For 11.0, 11.0, 11.5 it is the second
		// 11.0.
		for (RodoviaCoordenada iteCoord : coordsLoop) {
			if (kmAtual == null) {
				kmAtual = iteCoord.getKilometro().doubleValue();
				coord = iteCoord;
			}
			if (iteCoord.getKilometro().doubleValue() > kmAtual)
				break;
			
			coord = iteCoord;
		}
		
		
		// A null tipoCoordenada always overwrites the initial point. "I" overwrites it only when
		// the segment lookup left latIni or lngIni null.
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
		
		// Any non-null type other than "I" writes the final point, even when latFim or lngFim is
		// still null.
		if (tipoCoordenada != null && !tipoCoordenada.equals("I")) {
			demanda.setLatitudeFinal(latFim);
			demanda.setLongitudeFinal(lngFim);
		}
	}
}
