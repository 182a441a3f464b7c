package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.EquipeEmail;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoEquipe;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.dao.geral.EquipeDAO;
import br.com.galmetec.gesconsys.business.dao.shared.RodoviaCoordenadaDAO;
import br.com.galmetec.gesconsys.business.helper.ImportacaoCidadeHelper;
import br.com.galmetec.gesconsys.dao.geral.CidadeDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoEquipeDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioAreaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CadastroServiceImpl implements CadastroService {
	
	private Logger logger = LoggerFactory.getLogger(CadastroServiceImpl.class);

	@Autowired
	private CidadeDAO cidadeDAO;
	@Autowired
	private RodoviaCoordenadaDAO rodoviaCoordenadaDAO;
	@Autowired
	private TrechoDAO trechoDAO;
	@Autowired
	private TrechoEquipeDAO trechoEquipeDAO;
	@Autowired
	private UsuarioDAO usuarioDAO;
	@Autowired
	private UsuarioAreaDAO usuarioAreaDAO;
	@Autowired
	private EquipeDAO equipeDAO;
	@Autowired
	private ImportacaoCidadeHelper importacaoCidadeHelper;

	@Override
	public Boolean deleteSubtrecho(Integer idSth) throws BusinessException {
		return null;
	}

	@Override
	public List<UsuarioArea> findAreasByUsuario(Integer idUsuario, Integer idEmpresa) {
		List<UsuarioArea> areas = usuarioAreaDAO.findAreasByUsuario(idUsuario, idEmpresa);
		return areas;
	}

	@Override
	public List<EquipeEmail> findEquipeEmails(Integer idEquipe) {
		return equipeDAO.findAll(idEquipe);
	}

	@Transactional
	@Override
	public EquipeEmail saveEquipeEmails(EquipeEmail email, String usuario) throws BusinessException {
		if (usuario == null || usuario.isEmpty()) {
			throw new BusinessException("Usuário não informado");
		}
		if (email == null) {
			throw new BusinessException("Estrutura da equipe (email) não informada.");
		}
		// The login is resolved to a user whose id is passed to saveEmail alongside the email.
		Usuario user = usuarioDAO.getByLogin(usuario);
		return equipeDAO.saveEmail(email, user.getId());
	}

	@Override
	public EquipeEmail getEquipeEmailById(Integer idEquipe, Integer sequencia) {
		// Zero is rejected as if it were a missing id.
		if (idEquipe == null || idEquipe.equals(0)) {
			throw new BusinessException("Identificador da equipe não encontrado.");
		}
		if (sequencia == null || sequencia.equals(0)) {
			throw new BusinessException("Identificador do responsável não encontrado.");
		}
		return equipeDAO.getEmailById(idEquipe, sequencia);
	}

	@Transactional
	@Override
	public Boolean deleteEquipeEmail(Integer idEquipe, Integer sequencia) throws BusinessException {
		// The lookup runs first, and a missing record is reported as a BusinessException rather
		// than passed to deleteEmail.
		EquipeEmail equipe = equipeDAO.getEmailById(idEquipe, sequencia);
		if (equipe == null) {
			throw new BusinessException("Email para exclusão não informado.");
		}
		equipeDAO.deleteEmail(equipe);
		return true;
	}

	@Override
	public TrechoEquipe getTrechoEquipeById(Integer idTrechoEquipe) {
		return trechoEquipeDAO.getReferenceById(idTrechoEquipe);
	}

	@Override
	public List<TrechoEquipe> findTrechosEquipe(Integer idTrecho) {
		return trechoEquipeDAO.findTrechosEquipe(idTrecho);
	}

	@Override
	public List<TrechoEquipe> findEquipesByRodovia(Integer idRodovia) {
		return trechoEquipeDAO.findEquipesByRodovia(idRodovia);
	}

	@Transactional
	@Override
	public TrechoEquipe saveTrechoEquipe(TrechoEquipe equipe, Integer idUsuario) {
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		}
		if (equipe == null) {
			throw new BusinessException("Estrutura de equipe não informada.");
		}
		return trechoEquipeDAO.save(equipe, idUsuario);
	}

	@Transactional
	@Override
	public void deleteTrechoEquipe(Integer idTrechoEquipe) {
		TrechoEquipe equipe = trechoEquipeDAO.getTrechoEquipeById(idTrechoEquipe);
		if (equipe == null) {
			throw new BusinessException("Cidade para exclusão não informada.");
		}

		try {
			trechoEquipeDAO.delete(equipe);
		} catch (DataAccessException daoExc) {
			// Only the message of the data-access error is kept in the BusinessException.
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * Cities are matched by description plus UF. The return value counts new cities plus existing
	 * ones that received coordinates. An empty or null helper result returns 0.
	 */
	@Transactional
	@Override
	public int importarCidadesPorEstado(String estado, Integer idUsuario) throws BusinessException {
		if (estado == null || estado.trim().isEmpty()) {
			throw new BusinessException("Estado não informado");
		}
		
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		}

		logger.info("Iniciando importação de cidades para o estado: {}", estado);

		try {
			// Busca cidades usando o ImportacaoCidadeHelper
			List<Cidade> cidadesImportadas = importacaoCidadeHelper.buscarCidadesPorEstado(estado);

			if (cidadesImportadas == null || cidadesImportadas.isEmpty()) {
				logger.warn("Nenhuma cidade encontrada para o estado: {}", estado);
				return 0;
			}

			logger.info("Encontradas {} cidades para o estado {}", cidadesImportadas.size(), estado);

			int cidadesNovas = 0;
			int cidadesAtualizadas = 0;

			// Processa cada cidade encontrada
			for (Cidade cidade : cidadesImportadas) {
				// Verifica se a cidade já existe
				Cidade cidadeExistente = cidadeDAO.findByDescricaoAndUf(cidade.getDescricao(), cidade.getUf());

				if (cidadeExistente == null) {
					// Nova cidade - salva com coordenadas
					cidadeDAO.save(cidade, idUsuario);
					cidadesNovas++;
					logger.debug("Nova cidade importada: {} - {}", cidade.getDescricao(), cidade.getUf());
				} else {
					// Cidade já existe - verifica se precisa atualizar coordenadas
					boolean coordenadasAtualizadas = false;
					// Atualiza coordenadas se a cidade existente não possui e a importada possui
					if ((cidade.getLatitude() != null && cidade.getLatitude().compareTo(BigDecimal.ZERO) != 0)
							|| (cidade.getLongitude() != null
									&& cidade.getLongitude().compareTo(BigDecimal.ZERO) != 0)) {
						// Coordinates are replaced only when the import has a non-zero latitude or
						// longitude and the stored city lacks either one. Both values are copied
						// together, even if one of the imported values is zero.
						if (cidadeExistente.getLatitude() == null
								|| cidadeExistente.getLatitude().compareTo(BigDecimal.ZERO) == 0
								|| cidadeExistente.getLongitude() == null
								|| cidadeExistente.getLongitude().compareTo(BigDecimal.ZERO) == 0) {
							cidadeExistente.setLatitude(cidade.getLatitude());
							cidadeExistente.setLongitude(cidade.getLongitude());
							cidadeDAO.save(cidadeExistente, idUsuario);
							cidadesAtualizadas++;
							coordenadasAtualizadas = true;
							logger.debug("Coordenadas atualizadas para cidade existente: {} - {} (lat: {}, lon: {})",
									cidadeExistente.getDescricao(), cidadeExistente.getUf(), 
									cidade.getLatitude(), cidade.getLongitude());
						}
					}
					
					if (!coordenadasAtualizadas) {
						logger.debug("Cidade já existe com coordenadas: {} - {}",
								cidadeExistente.getDescricao(), cidadeExistente.getUf());
					}
				}
			}

			logger.info("Importação concluída: {} novas cidades, {} cidades atualizadas com coordenadas", 
					cidadesNovas, cidadesAtualizadas);
			return cidadesNovas + cidadesAtualizadas;

		} catch (Exception e) {
			logger.error("Erro ao importar cidades do estado {}", estado, e);
			// Any failure, including one from the helper lookup, surfaces as a BusinessException
			// carrying the original message.
			throw new BusinessException("Erro ao importar cidades: " + e.getMessage());
		}
	}

	/**
	 * Cria trechos automaticamente baseados nas coordenadas da rodovia e cidades
	 * cadastradas
	 */
	@Transactional
	@Override
	public List<Trecho> criarTrechosECidadesAutomaticamente(Integer idRodovia, Integer idEmpresa, Integer idUsuario) throws BusinessException {
		// Validações
		if (idRodovia == null) {
			throw new BusinessException("ID da rodovia não informado");
		}

		if (idEmpresa == null) {
			throw new BusinessException("ID da empresa não informado");
		}

		if (idUsuario == null) {
			throw new BusinessException("ID do usuário não informado");
		}

		logger.info("Iniciando criação automática de trechos e cidades para rodovia: {}", idRodovia);

		try {
			// Busca a rodovia
			Rodovia rodovia = getRodoviaById(idRodovia);
			if (rodovia == null) {
				throw new BusinessException("Rodovia não encontrada");
			}

			// Busca todas as coordenadas da rodovia
			List<RodoviaCoordenada> coordenadas = findCoordenadas(idRodovia, null, null);
			if (coordenadas == null || coordenadas.isEmpty()) {
				logger.warn("Nenhuma coordenada encontrada para a rodovia {}", idRodovia);
				return new ArrayList<>();
			}

			logger.info("Encontradas {} coordenadas para a rodovia {}", coordenadas.size(), idRodovia);

			// Ordena coordenadas por quilometragem
			coordenadas.sort((c1, c2) -> c1.getKilometro().compareTo(c2.getKilometro()));

			// Busca todas as cidades cadastradas
			List<Cidade> todasCidades = findCidades(null, null);
			if (todasCidades.isEmpty()) {
				logger.warn("Nenhuma cidade cadastrada no sistema");
				return new ArrayList<>();
			}

			// Mapeia cidades com as coordenadas da rodovia num raio de 10km
			Map<Integer, CidadeComCoordenadas> cidadesCoordenadas = new HashMap<>();

			// Every road point is tested against every city, so the cost is points × cities.
			// Cities with a null or zero latitude or longitude are skipped.
			for (RodoviaCoordenada coord : coordenadas) {
				for (Cidade cidade : todasCidades) {
					// Verifica se a cidade tem coordenadas válidas
					if (cidade.getLatitude() == null || cidade.getLongitude() == null
							|| cidade.getLatitude().compareTo(BigDecimal.ZERO) == 0
							|| cidade.getLongitude().compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}

					// Calcula distância entre a coordenada da rodovia e a cidade
					double distancia = calcularDistancia(coord.getLatitude().doubleValue(),
							coord.getLongitude().doubleValue(), cidade.getLatitude().doubleValue(),
							cidade.getLongitude().doubleValue());

					// Se a distância for de até 10km, associa a cidade à coordenada
					if (distancia <= 10.0) {
						// Results are keyed by city id, so one city collects every road point
						// within 10 km, across any distance along the road.
						CidadeComCoordenadas info = cidadesCoordenadas.get(cidade.getId());
						if (info == null) {
							info = new CidadeComCoordenadas();
							info.cidade = cidade;
							info.coordenadas = new ArrayList<>();
							cidadesCoordenadas.put(cidade.getId(), info);
						}
						info.coordenadas.add(coord);
					}
				}
			}

			// Para cada cidade, identifica primeira e última ocorrência em quilometragem
			Map<Integer, CidadeKmInfo> cidadesKm = new HashMap<>();

			for (Map.Entry<Integer, CidadeComCoordenadas> entry : cidadesCoordenadas.entrySet()) {
				CidadeComCoordenadas cidadeCoord = entry.getValue();
				if (!cidadeCoord.coordenadas.isEmpty()) {
					// Ordena as coordenadas da cidade por quilometragem
					cidadeCoord.coordenadas.sort((c1, c2) -> c1.getKilometro().compareTo(c2.getKilometro()));

					// The center is the plain mean of every matched kilometre, at 3 decimals with
					// HALF_UP. For example, points at km 10, 12 and 15 give 37/3 = 12.333. This
					// center, not kmMin, decides city order and the trecho boundaries.
					BigDecimal kmMin = cidadeCoord.coordenadas.get(0).getKilometro();
					BigDecimal kmMax = cidadeCoord.coordenadas.get(cidadeCoord.coordenadas.size() - 1)
							.getKilometro();
					
					// Calcula o centro da cidade - média dos quilômetros das coordenadas
					BigDecimal kmCentral = cidadeCoord.coordenadas.stream()
							.map(RodoviaCoordenada::getKilometro)
							.reduce(BigDecimal.ZERO, BigDecimal::add)
							.divide(new BigDecimal(cidadeCoord.coordenadas.size()), 3, RoundingMode.HALF_UP);

					// Adiciona margem de segurança
					BigDecimal margem = new BigDecimal("0.02"); // 20 metros
					// The 0.02 km margin widens the city's range by 20 m on each side but is
					// clamped to the road's own span. For example, 5.010 becomes 4.990, or 5.000
					// if the road starts at km 5.000. kmCentral is taken before the margin, so it
					// is unaffected.
					kmMin = kmMin.subtract(margem).max(rodovia.getKmInicial());
					kmMax = kmMax.add(margem).min(rodovia.getKmFinal());

					CidadeKmInfo kmInfo = new CidadeKmInfo();
					kmInfo.cidade = cidadeCoord.cidade;
					kmInfo.kmInicial = kmMin;
					kmInfo.kmFinal = kmMax;
					kmInfo.kmCentral = kmCentral;  // Armazena o centro geográfico
					cidadesKm.put(cidadeCoord.cidade.getId(), kmInfo);

					logger.info("Cidade {} mapeada: KM {} ao {} (central: {})", cidadeCoord.cidade.getDescricao(), kmMin,
							kmMax, kmCentral);
				}
			}

			// Agora cria os trechos - uma cidade por trecho
			List<Trecho> trechos = new ArrayList<>();

			// Ordena as cidades pela sua localização geográfica (kmCentral)
			List<CidadeKmInfo> cidadesOrdenadas = new ArrayList<>(cidadesKm.values());
			cidadesOrdenadas.sort((c1, c2) -> c1.kmCentral.compareTo(c2.kmCentral));

			// No city lying within 10 km of any road point falls back to fixed 30 km trechos. An
			// empty city table instead returns an empty list.
			if (cidadesOrdenadas.isEmpty()) {
				// Se não há cidades, cria trechos padrão
				return criarTrechosPadrao(rodovia, idUsuario);
			}

			// Cria um trecho para cada cidade baseado em pontos médios
			BigDecimal kmAtual = rodovia.getKmInicial();

			for (int i = 0; i < cidadesOrdenadas.size(); i++) {
				CidadeKmInfo cidadeAtual = cidadesOrdenadas.get(i);

				// Define o ponto final do trecho baseado no próximo ponto
				BigDecimal kmFinalTrecho;

				if (i < cidadesOrdenadas.size() - 1) {
					// Não é a última cidade
					// Usa o ponto intermediário entre esta cidade e a próxima
					CidadeKmInfo proximaCidade = cidadesOrdenadas.get(i + 1);
					// Boundaries fall halfway between neighbouring city centers. For example,
					// centers 12.333 and 20.000 give 32.333/2 = 16.1665, which rounds to 16.167.
					// The last city's trecho always runs to the road's kmFinal.
					kmFinalTrecho = cidadeAtual.kmCentral.add(proximaCidade.kmCentral)
							.divide(new BigDecimal("2"), 3, RoundingMode.HALF_UP);
				} else {
					// É a última cidade - vai até o final da rodovia
					kmFinalTrecho = rodovia.getKmFinal();
				}

				// Garante que o trecho tenha pelo menos alguns km de extensão
				if (kmFinalTrecho.compareTo(kmAtual) <= 0) {
					// If the computed end does not pass the current start, the trecho is stretched
					// 10 km instead, but never beyond the road's kmFinal.
					kmFinalTrecho = kmAtual.add(new BigDecimal("10.0")).min(rodovia.getKmFinal());
				}

				// Cria o trecho
				Trecho trecho = new Trecho();
				trecho.setIdRodovia(idRodovia);
				// Numbering uses the count of trechos saved so far, so a failed save does not
				// leave a gap in the names.
				trecho.setDescricao(String.format("Trecho %d", trechos.size() + 1));
				trecho.setKmInicial(kmAtual);
				trecho.setKmFinal(kmFinalTrecho);
				trecho.setPista('S'); // Padrão
				trecho.setFaixas(2); // Padrão

				// A failed save is only logged. The loop still advances kmAtual, so that kilometre
				// range gets no trecho and the rest continue.
				try {
					trecho = saveTrecho(trecho, idUsuario);
					trechos.add(trecho);

					// Associa a cidade ao trecho
					TrechoCidade trechoCidade = new TrechoCidade();
					trechoCidade.setIdRodovia(idRodovia);
					trechoCidade.setIdTrecho(trecho.getId());
					trechoCidade.setIdCidade(cidadeAtual.cidade.getId());
					// The association stores the city's own margin-widened range, which can extend
					// past the trecho's boundaries.
					trechoCidade.setKmInicial(cidadeAtual.kmInicial);
					trechoCidade.setKmFinal(cidadeAtual.kmFinal);

					// Salva a associação cidade-trecho
					saveTrechoCidade(trechoCidade, idUsuario);

					logger.info("Trecho {} criado (KM {} ao {}) com cidade {} (KM {} ao {}, central: {})",
							trecho.getDescricao(), trecho.getKmInicial(), trecho.getKmFinal(),
							cidadeAtual.cidade.getDescricao(), cidadeAtual.kmInicial, cidadeAtual.kmFinal,
							cidadeAtual.kmCentral);
				} catch (Exception e) {
					logger.error("Erro ao criar trecho ou associar cidade", e);
				}

				// Próximo trecho começa onde este terminou
				kmAtual = kmFinalTrecho;
			}

			// Se sobrou trecho entre a última cidade e o final da rodovia, cria mais um
			// trecho
			if (kmAtual.compareTo(rodovia.getKmFinal()) < 0) {
				Trecho trecho = new Trecho();
				trecho.setIdRodovia(idRodovia);
				trecho.setDescricao(String.format("Trecho %d", trechos.size() + 1));
				trecho.setKmInicial(kmAtual);
				trecho.setKmFinal(rodovia.getKmFinal());
				trecho.setPista('S');
				trecho.setFaixas(2);

				try {
					trecho = saveTrecho(trecho, idUsuario);
					trechos.add(trecho);
				} catch (Exception e) {
					logger.error("Erro ao criar último trecho", e);
				}
			}

			logger.info("Criação automática concluída: {} trechos criados", trechos.size());
			return trechos;

		} catch (Exception e) {
			// Every failure inside the try, including the "Rodovia não encontrada" check, is
			// rethrown with this prefix added to its message.
			logger.error("Erro ao criar trechos e cidades automaticamente", e);
			throw new BusinessException("Erro ao criar trechos e cidades: " + e.getMessage());
		}
	}

	// Classe auxiliar para armazenar informações sobre cidade e suas coordenadas
	private static class CidadeComCoordenadas {
		Cidade cidade;
		List<RodoviaCoordenada> coordenadas = new ArrayList<>();
	}

	// Classe auxiliar para armazenar cidade com seu range de KM
	private static class CidadeKmInfo {
		Cidade cidade;
		BigDecimal kmInicial;
		BigDecimal kmFinal;
		BigDecimal kmCentral;  // Ponto central geográfico da cidade
	}

	// Método auxiliar para criar trechos padrão quando nenhuma cidade é associada à rodovia
	private List<Trecho> criarTrechosPadrao(Rodovia rodovia, Integer idUsuario) {
		// This splits the road into consecutive 30 km pieces, with the last one shortened. For
		// example, km 0 to 70 gives 0–30, 30–60 and 60–70. It creates none when kmFinal is not
		// greater than kmInicial.
		List<Trecho> trechos = new ArrayList<>();

		// Cria trechos de até 30km cada
		BigDecimal tamanhoTrecho = new BigDecimal("30.0");
		BigDecimal kmAtual = rodovia.getKmInicial();
		int numeroTrecho = 1;

		while (kmAtual.compareTo(rodovia.getKmFinal()) < 0) {
			BigDecimal kmFim = kmAtual.add(tamanhoTrecho).min(rodovia.getKmFinal());

			Trecho trecho = new Trecho();
			trecho.setIdRodovia(rodovia.getId());
			trecho.setDescricao(String.format("Trecho %d", numeroTrecho));
			trecho.setKmInicial(kmAtual);
			trecho.setKmFinal(kmFim);
			trecho.setPista('S');
			trecho.setFaixas(2);

			try {
				trecho = saveTrecho(trecho, idUsuario);
				trechos.add(trecho);
			} catch (Exception e) {
				logger.error("Erro ao criar trecho padrão", e);
			}

			kmAtual = kmFim;
			// The counter advances even after a failed save, so names may skip a number here.
			numeroTrecho++;
		}

		return trechos;
	}

	@Override
	public List<RodoviaCoordenada> findCoordenadasByTrecho(Integer idTrecho) {
		// Primeiro busca o trecho
		Trecho trecho = trechoDAO.getReferenceById(idTrecho);
		// No trecho returns an empty list. Otherwise the trecho's km bounds are passed as doubles
		// to select the road coordinates in that range.
		if (trecho == null) {
			return new ArrayList<>();
		}
		
		// Retorna as coordenadas da rodovia dentro do range de km do trecho
		return rodoviaCoordenadaDAO.findAll(
			trecho.getIdRodovia(),
			trecho.getKmInicial().doubleValue(),
			trecho.getKmFinal().doubleValue()
		);
	}
	
	// Método auxiliar para calcular distância entre coordenadas (fórmula de Haversine)
	private double calcularDistancia(double lat1, double lon1, double lat2, double lon2) {
		// With R in km the result is in km, which matches the 10.0 threshold. For example, 0.09°
		// of latitude gives about 10.01 km, just outside the radius.
		final int R = 6371; // Raio da Terra em km

		double latDistance = Math.toRadians(lat2 - lat1);
		double lonDistance = Math.toRadians(lon2 - lon1);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(lonDistance / 2)
						* Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return R * c;
	}

}
