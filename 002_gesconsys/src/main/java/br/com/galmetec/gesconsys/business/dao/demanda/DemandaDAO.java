/*
 * Stores and queries Demanda rows, each keyed by company, demand id and version, through one
 * EntityManager that every method shares. Writes assign the next id and the audit fields before
 * merging. saveWithCoord also fills in the road and the coordinates through a chain of lookups
 * over road points, sections and cities, built on findCoordLatLog, calcularKmCidade and haversine.
 * The listing methods build JPQL text clause by clause and must bind exactly the parameters whose
 * clauses they appended; the paged right-of-way and integrated listings share one WHERE builder
 * and one binder, so page and count agree. Other methods keep versaoAtual in step after a revision
 * is deleted, derive the next protocol number from a format pattern, and turn a latitude/longitude
 * into road, section, city, km and direction.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.federacao.FiltroFaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.utils.RegExpUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring repository that inherits the generic CRUD operations of SimpleJpaRepository for Demanda
 * and adds hand-written JPQL for listing, versioning, protocol numbering and geographic lookups;
 * delete is overridden to call remove directly.
 */
@Repository
public class DemandaDAO extends SimpleJpaRepository<Demanda, Integer>
{
	/**
	 * The same EntityManager passed to the superclass, kept so custom queries, bulk updates,
	 * merges and flushes all run in the same persistence context and transaction as the inherited
	 * operations.
	 */
	private EntityManager em;
	private static final Logger logger = LoggerFactory.getLogger(DemandaDAO.class);

	/**
	 * Accepts one ORDER BY term: a dotted identifier path, then optionally ASC or DESC, then
	 * optionally NULLS FIRST or NULLS LAST, with surrounding spaces and any letter case. For
	 * example "dem.titulo desc nulls last" matches, while "ABS(dem.kmInicial)" or "1col" do not,
	 * because parentheses and a leading digit are outside the pattern.
	 */
	private static final Pattern CAMPO_ORDENACAO = Pattern.compile(
			"^\\s*[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*(\\s+(ASC|DESC))?(\\s+NULLS\\s+(FIRST|LAST))?\\s*$",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Tests each comma-separated piece of orderFields on its own against CAMPO_ORDENACAO; pieces
	 * that fail are dropped without error and passing pieces keep their order. If orderFields is
	 * null or empty, or every piece is rejected, it falls back to solicitation date ascending.
	 * Example: "dem.titulo DESC,1abc" gives "ORDER BY dem.titulo DESC". It appends to the end of
	 * sql, so callers must finish the WHERE clause first.
	 */
	private static void montarOrderBy(StringBuilder sql, String orderFields)
	{
		List<String> colunas = new ArrayList<>();
		if (orderFields != null && !orderFields.isEmpty())
		{
			for (String orderCol : orderFields.split(","))
			{
				if (CAMPO_ORDENACAO.matcher(orderCol).matches())
				{
					colunas.add(orderCol);
				}
			}
		}
		if (colunas.isEmpty())
		{
			sql.append(" ORDER BY dem.datHorSolicitacao ");
		}
		else
		{
			// Passing pieces are joined back exactly as received, so the caller's casing and inner
			// spacing reach the query unchanged; no alias mapping happens here, unlike
			// montarOrderByFaixaDominio.
			sql.append("ORDER BY ").append(String.join(",", colunas));
		}
	}

	/**
	 * SimpleJpaRepository needs the domain class and the EntityManager; the same manager is also
	 * stored in em for the custom queries below.
	 */
	public DemandaDAO(EntityManager entityManager)
	{
		super(Demanda.class, entityManager);
		em = entityManager;
	}

	public EntityManager getEntityManager()
	{
		return em;
	}

	/**
	 * A null idDemanda marks a new record: it gets the company's next id, a creation timestamp and
	 * the inserting user; otherwise only the update timestamp and user are set. The version part
	 * of the id is not touched here. merge returns the managed instance, so callers should keep
	 * using the returned object rather than the argument.
	 */
	public Demanda save(Demanda demanda, Integer idUsuario)
	{
		if (demanda.getId().getIdDemanda() == null)
		{
			// The id is part of the key, so it must be assigned before merge; getNextId reads the
			// current MAX for the company at this moment.
			demanda.getId().setIdDemanda(getNextId(demanda.getId().getIdEmpresa()));
			demanda.setDatHorCadastro(LocalDateTime.now());
			demanda.setIdUsuarioIns(idUsuario);
		}
		else
		{
			demanda.setDatHorAlteracao(LocalDateTime.now());
			demanda.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(demanda);
	}

	/**
	 * Runs the same new-versus-update audit step as save, then fills idRodovia and the start/end
	 * coordinates when they are missing. All lookups are reads; the only write is the final merge,
	 * so a demand whose coordinates could not be resolved is still saved with null coordinates.
	 */
	public Demanda saveWithCoord(Demanda demanda, Integer idUsuario)
	{
		if (demanda.getId().getIdDemanda() == null)
		{
			demanda.getId().setIdDemanda(getNextId(demanda.getId().getIdEmpresa()));
			demanda.setDatHorCadastro(LocalDateTime.now());
			demanda.setIdUsuarioIns(idUsuario);
		}
		else
		{
			demanda.setDatHorAlteracao(LocalDateTime.now());
			demanda.setIdUsuarioUpd(idUsuario);
		}

		// Definir idRodovia a partir do idTrecho quando não informado
		if (demanda.getIdRodovia() == null && demanda.getIdTrecho() != null)
		{
			logger.debug("Buscando rodovia para trecho {}", demanda.getIdTrecho());
			// The road is looked up only when it is missing and a section is given. If the section
			// has no row, the warning is logged and idRodovia stays null, which sends the
			// coordinate search below into its no-road branch.
			Query qryTrecho = em.createQuery("SELECT t.idRodovia FROM Trecho t WHERE t.id = :idTrecho");
			qryTrecho.setParameter("idTrecho", demanda.getIdTrecho());

			try
			{
				Integer idRodovia = (Integer) qryTrecho.getSingleResult();
				demanda.setIdRodovia(idRodovia);
				logger.debug("Rodovia encontrada para trecho: {}", idRodovia);
			}
			catch (NoResultException e)
			{
				logger.warn("Nenhuma rodovia encontrada para trecho {}", demanda.getIdTrecho());
			}
		}

		// Buscar coordenadas baseadas em KM ou usar as coordenadas enviadas
		// Verificar se o frontend enviou coordenadas - se sim, usar diretamente
		boolean coordenadasEnviadas = (demanda.getLatitudeInicial() != null && demanda.getLongitudeInicial() != null);

		logger.debug("Coordenadas enviadas pelo frontend: {}", coordenadasEnviadas);

		// The client's position counts as sent only when both initial latitude and longitude are
		// non-null. A single value alone does not count, so the search below runs and may
		// overwrite it.
		if (coordenadasEnviadas)
		{
			logger.debug("Coordenadas enviadas pelo frontend preservadas: lat={}, lng={}",
					demanda.getLatitudeInicial(), demanda.getLongitudeInicial());

			// Sincronizar campos finais com iniciais se necessário
			if (demanda.getLatitudeFinal() == null && demanda.getLatitudeInicial() != null)
			{
				// A point demand gets its end equal to its start when the client sent only the
				// initial pair.
				demanda.setLatitudeFinal(demanda.getLatitudeInicial());
			}
			if (demanda.getLongitudeFinal() == null && demanda.getLongitudeInicial() != null)
			{
				demanda.setLongitudeFinal(demanda.getLongitudeInicial());
			}
			// COORDENADAS ENVIADAS PELO FRONTEND - JÁ DEFINIDAS
		}
		else
		{
			// SÓ BUSCA SE NÃO FORAM ENVIADAS

			// PRIMEIRA TENTATIVA: Buscar coordenadas baseadas no KM informado ou cidade
			if (demanda.getIdRodovia() != null)
			{
				logger.debug("Buscando coordenadas da rodovia para criação manual");

				// Se tiver cidade, calcular KM preciso baseado na cidade
				if (demanda.getIdCidade() != null)
				{
					// First attempt: read the city's coordinates, pick the km of the road point
					// nearest to the city, fill in kmInicial/kmFinal only where they are null, and
					// set both ends to the coordinate resolved for that computed km.
					logger.debug("Buscando KM preciso baseado nas coordenadas da cidade");

					// Buscar coordenadas da cidade
					Query qryCidade = em.createQuery("SELECT c.latitude, c.longitude FROM Cidade c WHERE c.id = :idCidade");
					qryCidade.setParameter("idCidade", demanda.getIdCidade());

					try
					{
						Object[] coordsCidade = (Object[]) qryCidade.getSingleResult();
						// A city stored with zero in either latitude or longitude is treated as
						// having no position, so the whole first attempt is skipped and the
						// km-based attempt takes over.
						if (coordsCidade != null && coordsCidade[0] != null && coordsCidade[1] != null)
						{
							BigDecimal latCidade = (BigDecimal) coordsCidade[0];
							BigDecimal lngCidade = (BigDecimal) coordsCidade[1];

							// Verificar se não são coordenadas inválidas
							if (latCidade.compareTo(BigDecimal.ZERO) != 0 && lngCidade.compareTo(BigDecimal.ZERO) != 0)
							{
								// Calcular KM preciso baseado nas coordenadas da cidade
								BigDecimal kmPreciso = calcularKmCidade(demanda.getIdRodovia(), latCidade, lngCidade);

								if (kmPreciso != null)
								{
									logger.debug("KM preciso encontrado: {}", kmPreciso);

									// Atualizar KM da demanda se não informado
									if (demanda.getKmInicial() == null)
									{
										// Any km the user already supplied is kept, yet the
										// coordinates set just below come from the computed km, so
										// start and end collapse onto one point near the city.
										demanda.setKmInicial(kmPreciso);
									}
									if (demanda.getKmFinal() == null)
									{
										demanda.setKmFinal(kmPreciso);
									}

									// Buscar coordenadas precisas baseadas no KM calculado
									RodoviaCoordenada coord = findCoordLatLog(demanda.getIdRodovia(), kmPreciso);
									if (coord != null)
									{
										demanda.setLatitudeInicial(coord.getLatitude());
										demanda.setLongitudeInicial(coord.getLongitude());
										demanda.setLatitudeFinal(coord.getLatitude());
										demanda.setLongitudeFinal(coord.getLongitude());
									}
								}
							}
						}
					}
					catch (NoResultException e)
					{
						logger.debug("Cidade não encontrada para cálculo de KM preciso");
					}
				}

				// SEGUNDA TENTATIVA: Usar KMs se cidade não funcionou
				if ((demanda.getLatitudeInicial() == null || demanda.getLongitudeInicial() == null)
						&& demanda.getKmInicial() != null && demanda.getKmFinal() != null)
				{
					// Second attempt: runs only while the start position is still missing and both
					// km values are present. Each end is resolved separately through
					// findCoordLatLog; if only the start resolves, the end copies it, and if
					// neither resolves the third attempt follows.
					logger.debug("Usando KMs fornecidos para cálculo de coordenadas");

					RodoviaCoordenada coordInicial = findCoordLatLog(demanda.getIdRodovia(), demanda.getKmInicial());
					RodoviaCoordenada coordFinal = findCoordLatLog(demanda.getIdRodovia(), demanda.getKmFinal());

					if (coordInicial != null)
					{
						demanda.setLatitudeInicial(coordInicial.getLatitude());
						demanda.setLongitudeInicial(coordInicial.getLongitude());
					}

					if (coordFinal != null)
					{
						demanda.setLatitudeFinal(coordFinal.getLatitude());
						demanda.setLongitudeFinal(coordFinal.getLongitude());
					}
					else if (coordInicial != null)
					{
						// Se não tiver KM final, usar o inicial
						demanda.setLatitudeFinal(coordInicial.getLatitude());
						demanda.setLongitudeFinal(coordInicial.getLongitude());
					}
				}

				// TERCEIRA TENTATIVA: Ponto mais próximo
				if (demanda.getLatitudeInicial() == null || demanda.getLongitudeInicial() == null)
				{
					// Third attempt: loads every point of the road sorted by km. With a usable
					// city it picks the point nearest the city by haversine; because the
					// comparison is strict, a tie keeps the earlier, lower-km point.
					logger.debug("Terceira tentativa: Buscando ponto mais próximo da rodovia");

					Query qryTodasCoords = em.createQuery(
							"SELECT rc FROM RodoviaCoordenada rc " +
									"WHERE rc.id.idRodovia = :idRodovia " +
									"ORDER BY rc.kilometro");
					qryTodasCoords.setParameter("idRodovia", demanda.getIdRodovia());
					List<RodoviaCoordenada> todasCoords = qryTodasCoords.getResultList();

					if (!todasCoords.isEmpty())
					{
						if (demanda.getIdCidade() != null)
						{
							Query qryCidade = em.createQuery("SELECT c.latitude, c.longitude FROM Cidade c WHERE c.id = :idCidade");
							qryCidade.setParameter("idCidade", demanda.getIdCidade());

							try
							{
								Object[] coordsCidade = (Object[]) qryCidade.getSingleResult();
								// As in the first attempt, zero coordinates on the city count as
								// unknown, leaving the midpoint fallback below to decide.
								if (coordsCidade[0] != null && coordsCidade[1] != null)
								{
									BigDecimal latCidade = (BigDecimal) coordsCidade[0];
									BigDecimal lngCidade = (BigDecimal) coordsCidade[1];

									if (latCidade.compareTo(BigDecimal.ZERO) != 0 && lngCidade.compareTo(BigDecimal.ZERO) != 0)
									{
										RodoviaCoordenada coordMaisProxima = null;
										double distanciaMinima = Double.MAX_VALUE;

										for (RodoviaCoordenada coord : todasCoords)
										{
											double distancia = haversine(
													coord.getLatitude().doubleValue(),
													coord.getLongitude().doubleValue(),
													latCidade.doubleValue(),
													lngCidade.doubleValue());

											if (distancia < distanciaMinima)
											{
												distanciaMinima = distancia;
												coordMaisProxima = coord;
											}
										}

										if (coordMaisProxima != null)
										{
											demanda.setLatitudeInicial(coordMaisProxima.getLatitude());
											demanda.setLongitudeInicial(coordMaisProxima.getLongitude());
											demanda.setLatitudeFinal(coordMaisProxima.getLatitude());
											demanda.setLongitudeFinal(coordMaisProxima.getLongitude());

											logger.debug("Coordenadas definidas usando ponto mais próximo da rodovia: lat={}, lng={}, KM={}, distância={}km",
													coordMaisProxima.getLatitude(), coordMaisProxima.getLongitude(),
													coordMaisProxima.getKilometro(), distanciaMinima);
										}
									}
								}
							}
							catch (NoResultException e)
							{
								logger.debug("Cidade não encontrada para terceira tentativa");
							}
						}

						// Fallback final
						if (demanda.getLatitudeInicial() == null || demanda.getLongitudeInicial() == null)
						{
							// Last resort: the middle element of the km-sorted list, for example
							// index 2 for 5 points and also index 2 for 4 points (the upper of the
							// two middle ones). It runs whether or not a city was given, and only
							// when the road has at least one stored point.
							int meio = todasCoords.size() / 2;
							RodoviaCoordenada coordMeio = todasCoords.get(meio);

							demanda.setLatitudeInicial(coordMeio.getLatitude());
							demanda.setLongitudeInicial(coordMeio.getLongitude());
							demanda.setLatitudeFinal(coordMeio.getLatitude());
							demanda.setLongitudeFinal(coordMeio.getLongitude());

							logger.debug("Coordenadas definidas usando ponto médio da rodovia: lat={}, lng={}, KM={}",
									coordMeio.getLatitude(), coordMeio.getLongitude(), coordMeio.getKilometro());
						}
					}
				}
			}
			else
			{
				// Without a road none of the attempts can run, so the demand keeps null
				// coordinates unless the mirroring below finds a start value.
				logger.warn("Nenhuma rodovia informada para buscar coordenadas");
			}

			// Garantir que coordenadas finais existam (espelho das iniciais)
			if (demanda.getLatitudeFinal() == null && demanda.getLatitudeInicial() != null)
			{
				// The same start-to-end mirroring as the client branch, so any route that produced
				// only a start position still yields a point demand.
				demanda.setLatitudeFinal(demanda.getLatitudeInicial());
			}
			if (demanda.getLongitudeFinal() == null && demanda.getLongitudeInicial() != null)
			{
				demanda.setLongitudeFinal(demanda.getLongitudeInicial());
			}
		}

		logger.debug("Coordenadas finais da demanda: inicial=({}, {}), final=({}, {})",
				demanda.getLatitudeInicial(), demanda.getLongitudeInicial(),
				demanda.getLatitudeFinal(), demanda.getLongitudeFinal());

		// All derived fields are set on the argument before merging, so the returned managed copy
		// carries them too.
		return em.merge(demanda);
	}

	@Override
	public void delete(Demanda demanda)
	{
		// JPA remove needs a managed instance; passing a detached Demanda makes remove throw
		// IllegalArgumentException. Unlike deleteVersao, this removes no history or attachment
		// rows.
		em.remove(demanda);
	}

	/**
	 * Loads one exact version with its area, type, objective, status, user, city, area responsible
	 * and section in a single query; LEFT joins keep demands whose associations are empty. Returns
	 * null when that company/id/version does not exist; no public flag is checked.
	 */
	public Demanda getById(Integer idDemanda, Integer idEmpresa, Integer versao)
	{
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" FROM Demanda dem                                  ");
		sqlDem.append("   LEFT JOIN FETCH dem.area AS area                ");
		sqlDem.append("   LEFT JOIN FETCH dem.tipo AS tipo                ");
		sqlDem.append("   LEFT JOIN FETCH dem.objetivo AS obj             ");
		sqlDem.append("   LEFT JOIN FETCH dem.statusInfo AS stat          ");
		sqlDem.append("   LEFT JOIN FETCH dem.usuario AS usr              ");
		sqlDem.append("   LEFT JOIN FETCH dem.cidade AS cid               ");
		sqlDem.append("   LEFT JOIN FETCH dem.responsavelArea AS resp     ");
		sqlDem.append("   LEFT JOIN FETCH dem.trecho AS tre               ");
		sqlDem.append(" WHERE dem.id.idDemanda = :idDemanda  			  ");
		sqlDem.append("   AND dem.id.idEmpresa = :idEmpresa  			  ");
		sqlDem.append("   AND dem.id.versao = :nroVersao     			  ");
		Query qryDem = em.createQuery(sqlDem.toString());
		qryDem.setParameter("idDemanda", idDemanda);
		qryDem.setParameter("idEmpresa", idEmpresa);
		qryDem.setParameter("nroVersao", versao);

		try
		{
			return (Demanda) qryDem.getSingleResult();
		}
		catch (NoResultException nreExc)
		{
			return null;
		}
	}

	/**
	 * Returns the grupo of the demand from any of its versions. With DISTINCT and a one-row limit,
	 * versions that disagree on grupo yield one of the values with no defined order. Null ids or
	 * no rows give null.
	 */
	public Integer getGrupoById(Integer idEmpresa, Integer idDemanda)
	{
		if (idEmpresa == null || idDemanda == null)
		{
			return null;
		}

		Query qryGrupo = em.createQuery(
				"SELECT DISTINCT dem.grupo FROM Demanda dem " +
						"WHERE dem.id.idDemanda = :idDemanda AND dem.id.idEmpresa = :idEmpresa");
		qryGrupo.setParameter("idDemanda", idDemanda);
		qryGrupo.setParameter("idEmpresa", idEmpresa);
		qryGrupo.setMaxResults(1);

		try
		{
			return (Integer) qryGrupo.getSingleResult();
		}
		catch (NoResultException nreExc)
		{
			return null;
		}
	}

	/**
	 * Same fetch as getById, plus demandaPublica = 1, so a version that exists but is not public
	 * returns null just like a missing one.
	 */
	public Demanda getByIdPublic(Integer idEmpresa, Integer idDemanda, Integer versao)
	{
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" FROM Demanda dem                                 ");
		sqlDem.append("   LEFT JOIN FETCH dem.area AS area               ");
		sqlDem.append("   LEFT JOIN FETCH dem.tipo AS tipo               ");
		sqlDem.append("   LEFT JOIN FETCH dem.objetivo AS obj            ");
		sqlDem.append("   LEFT JOIN FETCH dem.statusInfo AS stat         ");
		sqlDem.append("   LEFT JOIN FETCH dem.usuario AS usr             ");
		sqlDem.append("   LEFT JOIN FETCH dem.cidade AS cid              ");
		sqlDem.append("   LEFT JOIN FETCH dem.responsavelArea AS resp     ");
		sqlDem.append("   LEFT JOIN FETCH dem.trecho AS tre              ");
		sqlDem.append(" WHERE dem.id.idEmpresa = :idEmpresa ");
		sqlDem.append("   AND dem.id.idDemanda = :idDemanda ");
		sqlDem.append("   AND dem.id.versao = :nroVersao    ");
		sqlDem.append("   AND dem.demandaPublica = 1        ");
		Query qryDem = em.createQuery(sqlDem.toString());
		qryDem.setParameter("idEmpresa", idEmpresa);
		qryDem.setParameter("idDemanda", idDemanda);
		qryDem.setParameter("nroVersao", versao);
		try
		{
			return (Demanda) qryDem.getSingleResult();
		}
		catch (NoResultException nreExc)
		{
			return null;
		}
	}

	/**
	 * Every version of one demand in the company, highest version first, with the same
	 * associations fetched; an unknown demand gives an empty list.
	 */
	public List<Demanda> findByDemanda(Integer idDemanda, Integer idEmpresa)
	{
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" FROM Demanda dem                                 ");
		sqlDem.append("   LEFT JOIN FETCH dem.area AS area               ");
		sqlDem.append("   LEFT JOIN FETCH dem.tipo AS tipo               ");
		sqlDem.append("   LEFT JOIN FETCH dem.objetivo AS obj            ");
		sqlDem.append("   LEFT JOIN FETCH dem.statusInfo AS stat         ");
		sqlDem.append("   LEFT JOIN FETCH dem.usuario AS usr             ");
		sqlDem.append("   LEFT JOIN FETCH dem.cidade AS cid              ");
		sqlDem.append("   LEFT JOIN FETCH dem.responsavelArea AS resp     ");
		sqlDem.append("   LEFT JOIN FETCH dem.trecho AS tre              ");
		sqlDem.append(" WHERE dem.id.idDemanda = :idDemanda  ");
		sqlDem.append("   AND dem.id.idEmpresa = :idEmpresa  ");
		sqlDem.append(" ORDER BY dem.id.versao DESC          ");
		TypedQuery<Demanda> qryDem = em.createQuery(sqlDem.toString(), Demanda.class);
		qryDem.setParameter("idDemanda", idDemanda);
		qryDem.setParameter("idEmpresa", idEmpresa);
		return qryDem.getResultList();
	}

	/**
	 * Builds a listing over one or more companies in which every other argument is an optional
	 * filter. Each clause is appended only when its argument is non-null and, for lists,
	 * non-empty, and the bind section below repeats the same tests: JPA throws when a parameter is
	 * bound but absent from the query, and execution fails when a named parameter in the text is
	 * left unbound.
	 */
	public List<Demanda> findAll(
			List<Integer> idEmpresa,
			String search,
			Integer idUsuarioDemanda,
			Date datInicial,
			Date datFinal,
			List<Character> statusCodes,
			String orderFields,
			List<Integer> areasDemanda,
			List<Integer> objetivos,
			List<Integer> status,
			List<Integer> tipos,
			List<Integer> cidades,
			List<Integer> rodovias,
			Integer trecho,
			String usuario,
			Integer grupo,
			Integer publica)
	{
		StringBuilder sqlDemanda = new StringBuilder();
		sqlDemanda.append(" FROM Demanda dem                                 ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.area AS area               ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.tipo AS tipo               ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.cidade AS cdd              ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.rodovia AS rdv             ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.trecho AS trc              ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.statusInfo AS stat         ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.objetivo AS obj            ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.areaEmpresa AS areaEmpresa ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.usuario AS usd             ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.responsavelArea AS usr     ");
		sqlDemanda.append(" WHERE dem.id.idEmpresa IN (:idEmpresa) ");

		// Emptiness is judged on the trimmed text, but the bound pattern uses the untrimmed text
		// upper-cased and wrapped in %, so "  ponte" becomes "%  PONTE%". Columns are upper-cased
		// too, which makes the match case-insensitive.
		if (search != null && !search.trim().equals(""))
		{
			sqlDemanda.append(" AND (");
			sqlDemanda.append("     UPPER(dem.titulo) LIKE :search           ");
			sqlDemanda.append("  OR UPPER(obj.descricao) LIKE :search        ");
			sqlDemanda.append("  OR UPPER(dem.nroProtocolo) LIKE :search     ");
			sqlDemanda.append("  OR UPPER(area.descricao) LIKE :search       ");
			sqlDemanda.append("  OR UPPER(areaEmpresa.descricao) LIKE :search");
			sqlDemanda.append("  ) ");
		}
		if (cidades != null && !cidades.isEmpty()) {sqlDemanda.append(" AND dem.idCidade IN :cidades ");}
		if (rodovias != null && !rodovias.isEmpty()) {sqlDemanda.append(" AND dem.idRodovia IN :rodovias ");}
		if (trecho != null) {sqlDemanda.append(" AND dem.idTrecho = :trecho ");}
		// The user filter keeps demands the user requested or is responsible for; both comparisons
		// share one parameter.
		if (idUsuarioDemanda != null) {
			sqlDemanda.append(" AND ( ");
			sqlDemanda.append("    dem.idUsuarioDemanda = :idUsuario ");
			sqlDemanda.append(" OR dem.idResponsavelArea = :idUsuario ");
			sqlDemanda.append(" ) ");

		}
		// With both dates the range is BETWEEN, inclusive at both ends; with only one date the
		// range is open on the other side.
		if (datInicial != null && datFinal != null) {sqlDemanda.append(" AND dem.datHorSolicitacao BETWEEN :datInicial AND :datFinal ");}
		else if (datInicial != null) {sqlDemanda.append(" AND dem.datHorSolicitacao >= :datInicial ");}
		else if (datFinal != null) {sqlDemanda.append(" AND dem.datHorSolicitacao <= :datFinal ");}
		if (areasDemanda != null && !areasDemanda.isEmpty()) {sqlDemanda.append(" AND dem.idAreaDemanda IN :areas ");}
		if (publica != null) {sqlDemanda.append(" AND dem.demandaPublica = :publica ");}
		if (objetivos != null && !objetivos.isEmpty()) {sqlDemanda.append(" AND dem.idObjetivo IN :objetivos ");}
		if (status != null && !status.isEmpty()) {sqlDemanda.append(" AND dem.status IN :status ");}
		if (tipos != null && !tipos.isEmpty()) {sqlDemanda.append(" AND dem.idTipo IN :tipos ");}
		// grupo is read from the objective, so when a grupo is given, demands without an objective
		// (null obj after the LEFT JOIN) fall out of the result.
		if (grupo != null) {sqlDemanda.append(" AND obj.grupo = (:grupo) ");}
		// statusCodes filters on the status code of the joined status entity, while the status
		// list above filters dem.status directly; callers can combine both.
		if (statusCodes != null && statusCodes.size() > 0) {sqlDemanda.append(" AND stat.status IN (:statusCodes) ");}
		// Matches the text against login, name or email of either the requester (usd) or the area
		// responsible (usr).
		if (usuario != null && !usuario.trim().isEmpty()) {
			sqlDemanda.append(" AND ( ");
			sqlDemanda.append("    UPPER(usd.login) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usd.nome) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usd.email) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usr.login) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usr.nome) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usr.email) LIKE :usuario ");
			sqlDemanda.append(" ) ");
		}
		// ORDER BY has to come last, after every optional condition, because montarOrderBy only
		// appends.
		montarOrderBy(sqlDemanda, orderFields);

		Query qryDemandas = em.createQuery(sqlDemanda.toString());
		// The company list is bound as a collection to satisfy the IN clause.
		qryDemandas.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {qryDemandas.setParameter("search", "%" + search.toUpperCase() + "%");}
		if (areasDemanda != null && !areasDemanda.isEmpty()) {qryDemandas.setParameter("areas", areasDemanda);}
		if (objetivos != null && !objetivos.isEmpty()) {qryDemandas.setParameter("objetivos", objetivos);}
		if (status != null && !status.isEmpty()) {qryDemandas.setParameter("status", status);}
		if (publica != null) {qryDemandas.setParameter("publica", publica);}
		if (tipos != null && !tipos.isEmpty()) {qryDemandas.setParameter("tipos", tipos);}
		if (idUsuarioDemanda != null) {qryDemandas.setParameter("idUsuario", idUsuarioDemanda);}
		if (datInicial != null && datFinal != null) {
			qryDemandas.setParameter("datInicial", datInicial);
			qryDemandas.setParameter("datFinal", datFinal);
		} else if (datInicial != null) {
			qryDemandas.setParameter("datInicial", datInicial);
		} else if (datFinal != null) {
			qryDemandas.setParameter("datFinal", datFinal);
		}
		if (statusCodes != null && statusCodes.size() > 0) {qryDemandas.setParameter("statusCodes", statusCodes);}
		if (cidades != null && !cidades.isEmpty()) {qryDemandas.setParameter("cidades", cidades);}
		if (rodovias != null && !rodovias.isEmpty()) {qryDemandas.setParameter("rodovias", rodovias);}
		if (trecho != null) {qryDemandas.setParameter("trecho", trecho);}
		if (grupo != null) {qryDemandas.setParameter("grupo", grupo);}
		// Unlike search, the user text is trimmed before it becomes the pattern, so "  ana " is
		// bound as "%ANA%".
		if (usuario != null && !usuario.trim().isEmpty()) {qryDemandas.setParameter("usuario", "%" + usuario.trim().toUpperCase() + "%");}
		return qryDemandas.getResultList();
	}

	/**
	 * Translates the public sort keys accepted in filtro.ordenarPor into JPQL paths; the aliases
	 * (cdd, rdv, trc, usd, usr and so on) must match the joins in the paged find methods. For
	 * example "cidade" sorts by cdd.descricao and "demandante" by usd.nome.
	 */
	private static final Map<String, String> ORDENACAO_FAIXA_DOMINIO = Map.ofEntries(
			Map.entry("protocolo", "dem.nroProtocolo"),
			Map.entry("titulo", "dem.titulo"),
			Map.entry("solicitacao", "dem.datHorSolicitacao"),
			Map.entry("encerramento", "dem.datHorEncerramento"),
			Map.entry("km", "dem.kmInicial"),
			Map.entry("prazo", "dem.prazoDemanda"),
			Map.entry("objetivo", "obj.descricao"),
			Map.entry("tipo", "tipo.descricao"),
			Map.entry("area", "area.descricao"),
			Map.entry("status", "stat.descricao"),
			Map.entry("cidade", "cdd.descricao"),
			Map.entry("rodovia", "rdv.descricao"),
			Map.entry("trecho", "trc.descricao"),
			Map.entry("areaEmpresa", "areaEmpresa.descricao"),
			Map.entry("demandante", "usd.nome"),
			Map.entry("responsavel", "usr.nome"));

	/**
	 * Used when ordenarPor is null or is not a key of ORDENACAO_FAIXA_DOMINIO.
	 */
	private static final String ORDENACAO_PADRAO_FAIXA_DOMINIO = "dem.datHorSolicitacao";

	/**
	 * One page of current versions of right-of-way demands (objective grupo equal to the
	 * FAIXA_DOMINIO code) for a single company, restricted to non-public rows because publica is
	 * passed as 0. The offset is page times size, so page 3 of size 25 skips 75 rows and returns
	 * at most 25.
	 */
	public List<Demanda> findFaixasDominioPaginado(Integer idEmpresa, Integer idUsuarioDemanda, FiltroFaixaDominioFederadaDTO filtro)
	{
		StringBuilder hql = new StringBuilder();
		hql.append(" FROM Demanda dem                                 ");
		hql.append("   LEFT JOIN FETCH dem.area AS area               ");
		hql.append("   LEFT JOIN FETCH dem.tipo AS tipo               ");
		hql.append("   LEFT JOIN FETCH dem.cidade AS cdd              ");
		hql.append("   LEFT JOIN FETCH dem.rodovia AS rdv              ");
		hql.append("   LEFT JOIN FETCH dem.trecho AS trc               ");
		hql.append("   LEFT JOIN FETCH dem.statusInfo AS stat         ");
		hql.append("   LEFT JOIN FETCH dem.objetivo AS obj            ");
		hql.append("   LEFT JOIN FETCH dem.areaEmpresa AS areaEmpresa  ");
		hql.append("   LEFT JOIN FETCH dem.usuario AS usd              ");
		hql.append("   LEFT JOIN FETCH dem.responsavelArea AS usr      ");
		hql.append(montarWhereFaixaDominio(idUsuarioDemanda, filtro, 0));
		hql.append(montarOrderByFaixaDominio(filtro));
		TypedQuery<Demanda> qry = em.createQuery(hql.toString(), Demanda.class);
		// The grupo and publica values given to the binder must match those given to
		// montarWhereFaixaDominio, or a clause and its parameter get out of step.
		aplicarParametrosFaixaDominio(qry, idEmpresa, idUsuarioDemanda, filtro, TipoDemanda.FAIXA_DOMINIO.getCode(), 0);
		qry.setFirstResult(filtro.paginaEfetiva() * filtro.tamanhoEfetivo());
		qry.setMaxResults(filtro.tamanhoEfetivo());
		return qry.getResultList();
	}

	/**
	 * Counts the rows that findFaixasDominioPaginado pages over, using the same WHERE and
	 * bindings. It joins without FETCH and omits the aliases used only for sorting, but any alias
	 * referenced by montarWhereFaixaDominio has to be joined here as well.
	 */
	public long countFaixasDominio(Integer idEmpresa, Integer idUsuarioDemanda, FiltroFaixaDominioFederadaDTO filtro)
	{
		StringBuilder hql = new StringBuilder();
		hql.append(" SELECT COUNT(dem) FROM Demanda dem               ");
		hql.append("   LEFT JOIN dem.area AS area                    ");
		hql.append("   LEFT JOIN dem.statusInfo AS stat              ");
		hql.append("   LEFT JOIN dem.objetivo AS obj                 ");
		hql.append("   LEFT JOIN dem.areaEmpresa AS areaEmpresa       ");
		hql.append("   LEFT JOIN dem.usuario AS usd                   ");
		hql.append("   LEFT JOIN dem.responsavelArea AS usr           ");
		hql.append(montarWhereFaixaDominio(idUsuarioDemanda, filtro, 0));
		TypedQuery<Long> qry = em.createQuery(hql.toString(), Long.class);
		aplicarParametrosFaixaDominio(qry, idEmpresa, idUsuarioDemanda, filtro, TipoDemanda.FAIXA_DOMINIO.getCode(), 0);
		return qry.getSingleResult();
	}

	/**
	 * Listagem paginada de demandas (grupo={@link TipoDemanda#DEMANDA}). Reaproveita o mesmo predicado de
	 * {@link #montarWhereFaixaDominio}; quando {@code demandaPublica} do filtro não é nulo, filtra a flag
	 * de publicidade.
	 */
	public List<Demanda> findDemandasIntegradasPaginado(Integer idEmpresa, Integer idUsuarioDemanda,
			FiltroFaixaDominioFederadaDTO filtro)
	{
		StringBuilder hql = new StringBuilder();
		hql.append(" FROM Demanda dem                                 ");
		hql.append("   LEFT JOIN FETCH dem.area AS area               ");
		hql.append("   LEFT JOIN FETCH dem.tipo AS tipo               ");
		hql.append("   LEFT JOIN FETCH dem.cidade AS cdd              ");
		hql.append("   LEFT JOIN FETCH dem.rodovia AS rdv              ");
		hql.append("   LEFT JOIN FETCH dem.trecho AS trc               ");
		hql.append("   LEFT JOIN FETCH dem.statusInfo AS stat         ");
		hql.append("   LEFT JOIN FETCH dem.objetivo AS obj            ");
		hql.append("   LEFT JOIN FETCH dem.areaEmpresa AS areaEmpresa  ");
		hql.append("   LEFT JOIN FETCH dem.usuario AS usd              ");
		hql.append("   LEFT JOIN FETCH dem.responsavelArea AS usr      ");
		// The filter's demandaPublica may be null, in which case the builder adds no public-flag
		// condition, so public and non-public demands are listed together.
		hql.append(montarWhereFaixaDominio(idUsuarioDemanda, filtro, filtro.demandaPublica()));
		hql.append(montarOrderByFaixaDominio(filtro));
		TypedQuery<Demanda> qry = em.createQuery(hql.toString(), Demanda.class);
		aplicarParametrosFaixaDominio(qry, idEmpresa, idUsuarioDemanda, filtro, TipoDemanda.DEMANDA.getCode(), filtro.demandaPublica());
		qry.setFirstResult(filtro.paginaEfetiva() * filtro.tamanhoEfetivo());
		qry.setMaxResults(filtro.tamanhoEfetivo());
		return qry.getResultList();
	}

	/** Total correspondente a {@link #findDemandasIntegradasPaginado} (mesmo filtro e predicado). */
	public long countDemandasIntegradas(Integer idEmpresa, Integer idUsuarioDemanda, FiltroFaixaDominioFederadaDTO filtro)
	{
		// Mirrors findDemandasIntegradasPaginado: same joins as countFaixasDominio, DEMANDA grupo
		// and the filter's public flag.
		StringBuilder hql = new StringBuilder();
		hql.append(" SELECT COUNT(dem) FROM Demanda dem               ");
		hql.append("   LEFT JOIN dem.area AS area                    ");
		hql.append("   LEFT JOIN dem.statusInfo AS stat              ");
		hql.append("   LEFT JOIN dem.objetivo AS obj                 ");
		hql.append("   LEFT JOIN dem.areaEmpresa AS areaEmpresa       ");
		hql.append("   LEFT JOIN dem.usuario AS usd                   ");
		hql.append("   LEFT JOIN dem.responsavelArea AS usr           ");
		hql.append(montarWhereFaixaDominio(idUsuarioDemanda, filtro, filtro.demandaPublica()));
		TypedQuery<Long> qry = em.createQuery(hql.toString(), Long.class);
		aplicarParametrosFaixaDominio(qry, idEmpresa, idUsuarioDemanda, filtro, TipoDemanda.DEMANDA.getCode(), filtro.demandaPublica());
		return qry.getSingleResult();
	}

	/**
	 * Shared predicate for the paged listings and their counts. The company, current-version and
	 * grupo conditions are always present; publica, text, lists, section, dates and the "only
	 * mine" clause are added on demand. aplicarParametrosFaixaDominio must make the same decisions
	 * one by one.
	 */
	private StringBuilder montarWhereFaixaDominio(Integer idUsuarioDemanda, FiltroFaixaDominioFederadaDTO filtro,
			Integer publica)
	{
		StringBuilder hql = new StringBuilder();
		hql.append(" WHERE dem.id.idEmpresa = :idEmpresa                         ");
		// Keeps only the row whose own version equals its versaoAtual, so each demand appears
		// once, as its current revision.
		hql.append(" AND dem.versaoAtual = dem.id.versao                         ");
		hql.append(" AND obj.grupo = :grupo                                       ");
		if (publica != null) {hql.append(" AND dem.demandaPublica = :publica ");}
		if (temTexto(filtro.pesquisa()))
		{
			hql.append(" AND ( ");
			hql.append("     UPPER(dem.titulo) LIKE :pesquisa   ");
			hql.append("  OR UPPER(obj.descricao) LIKE :pesquisa ");
			hql.append("  OR UPPER(dem.nroProtocolo) LIKE :pesquisa ");
			hql.append("  OR UPPER(area.descricao) LIKE :pesquisa ");
			hql.append("  OR UPPER(areaEmpresa.descricao) LIKE :pesquisa ");
			hql.append("  ) ");
		}
		if (temItens(filtro.areas())) {hql.append(" AND dem.idAreaDemanda IN :areas ");}
		if (temItens(filtro.objetivos())) {hql.append(" AND dem.idObjetivo IN :objetivos ");}
		if (temItens(filtro.tipos())) {hql.append(" AND dem.idTipo IN :tipos ");}
		if (temItens(filtro.status())) {hql.append(" AND dem.status IN :status ");}
		if (temItens(filtro.cidades())) {hql.append(" AND dem.idCidade IN :cidades ");}
		if (temItens(filtro.rodovias())) {hql.append(" AND dem.idRodovia IN :rodovias ");}
		if (filtro.trecho() != null) {hql.append(" AND dem.idTrecho = :trecho ");}
		// The two dates are independent bounds; the binder widens them to the start of the first
		// day and the end of the last day.
		if (filtro.datInicial() != null) {hql.append(" AND dem.datHorSolicitacao >= :datInicial ");}
		if (filtro.datFinal() != null) {hql.append(" AND dem.datHorSolicitacao <= :datFinal ");}
		// The "only mine" clause needs both a user id and the filter flag; with either missing,
		// all of the company's demands are listed.
		if (idUsuarioDemanda != null && filtro.isSomenteMinhas())
		{
			hql.append(" AND ( ");
			hql.append("    dem.idUsuarioDemanda = :idUsuarioDemanda ");
			hql.append(" OR dem.idResponsavelArea = :idUsuarioDemanda ");
			hql.append(" ) ");
		}
		return hql;
	}

	/**
	 * Resolves the sort column through the whitelist map, silently falling back to the
	 * solicitation date, and always adds dem.id.idDemanda as a tie-breaker so page boundaries stay
	 * stable when sort values repeat. Descending applies to both columns; for example "prazo"
	 * descending gives ORDER BY dem.prazoDemanda DESC , dem.id.idDemanda DESC.
	 */
	private StringBuilder montarOrderByFaixaDominio(FiltroFaixaDominioFederadaDTO filtro)
	{
		String ordenarPor = filtro.ordenarPor();
		String coluna = ordenarPor == null
				? ORDENACAO_PADRAO_FAIXA_DOMINIO
				: ORDENACAO_FAIXA_DOMINIO.getOrDefault(ordenarPor, ORDENACAO_PADRAO_FAIXA_DOMINIO);
		StringBuilder hql = new StringBuilder(" ORDER BY ").append(coluna);
		if (filtro.isDescendente()) {hql.append(" DESC ");}
		hql.append(", dem.id.idDemanda ");
		if (filtro.isDescendente()) {hql.append(" DESC ");}
		return hql;
	}

	/**
	 * Binds the parameters of montarWhereFaixaDominio using the same conditions in the same cases;
	 * idEmpresa and grupo are always bound because their clauses are unconditional.
	 */
	private void aplicarParametrosFaixaDominio(Query qry, Integer idEmpresa, Integer idUsuarioDemanda,
			FiltroFaixaDominioFederadaDTO filtro, Integer grupo, Integer publica)
	{
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("grupo", grupo);
		if (publica != null) {qry.setParameter("publica", publica);}
		// The search text is trimmed, upper-cased and wrapped in %, so "  Ponte " becomes
		// "%PONTE%".
		if (temTexto(filtro.pesquisa())) {qry.setParameter("pesquisa", "%" + filtro.pesquisa().trim().toUpperCase() + "%");}
		if (temItens(filtro.areas())) {qry.setParameter("areas", filtro.areas());}
		if (temItens(filtro.objetivos())) {qry.setParameter("objetivos", filtro.objetivos());}
		if (temItens(filtro.tipos())) {qry.setParameter("tipos", filtro.tipos());}
		if (temItens(filtro.status())) {qry.setParameter("status", filtro.status());}
		if (temItens(filtro.cidades())) {qry.setParameter("cidades", filtro.cidades());}
		if (temItens(filtro.rodovias())) {qry.setParameter("rodovias", filtro.rodovias());}
		if (filtro.trecho() != null) {qry.setParameter("trecho", filtro.trecho());}
		// atStartOfDay and atTime(LocalTime.MAX) turn the date bounds into 00:00 and
		// 23:59:59.999999999, so a filter whose start and end are the same day covers that whole
		// day.
		if (filtro.datInicial() != null) {qry.setParameter("datInicial", filtro.datInicial().atStartOfDay());}
		if (filtro.datFinal() != null) {qry.setParameter("datFinal", filtro.datFinal().atTime(LocalTime.MAX));}
		if (idUsuarioDemanda != null && filtro.isSomenteMinhas()) {qry.setParameter("idUsuarioDemanda", idUsuarioDemanda);}
	}

	private static boolean temTexto(String valor)
	{
		// Whitespace-only text counts as absent, so its LIKE clause is neither built nor bound.
		return valor != null && !valor.trim().isEmpty();
	}

	private static boolean temItens(List<?> lista)
	{
		return lista != null && !lista.isEmpty();
	}

	/**
	 * Same filters and bindings as findAll, but the dates are LocalDateTime. Here the search is
	 * checked with isEmpty only, so a search of spaces passes and becomes a LIKE pattern of spaces
	 * wrapped in %. Any change to one builder has to be made to the other by hand.
	 */
	public List<Demanda> findAllWithDate(
			List<Integer> idEmpresa,
			String search,
			Integer idUsuarioDemanda,
			LocalDateTime datInicial,
			LocalDateTime datFinal,
			List<Character> statusCodes,
			String orderFields,
			List<Integer> areasDemanda,
			List<Integer> objetivos,
			List<Integer> status,
			List<Integer> tipos,
			List<Integer> cidades,
			List<Integer> rodovias,
			Integer trecho,
			String usuario,
			Integer grupo,
			Integer publica)
	{
		StringBuilder sqlDemanda = new StringBuilder();
		sqlDemanda.append(" FROM Demanda dem                                 ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.area AS area               ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.tipo AS tipo               ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.cidade AS cdd              ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.rodovia AS rdv             ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.trecho AS trc              ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.statusInfo AS stat         ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.objetivo AS obj            ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.areaEmpresa AS areaEmpresa ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.usuario AS usd             ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.responsavelArea AS usr     ");
		sqlDemanda.append(" WHERE dem.id.idEmpresa IN (:idEmpresa) ");

		if (search != null && !search.isEmpty())
		{
			sqlDemanda.append(" AND (");
			sqlDemanda.append("     UPPER(dem.titulo) LIKE :search           ");
			sqlDemanda.append("  OR UPPER(obj.descricao) LIKE :search        ");
			sqlDemanda.append("  OR UPPER(dem.nroProtocolo) LIKE :search     ");
			sqlDemanda.append("  OR UPPER(area.descricao) LIKE :search       ");
			sqlDemanda.append("  OR UPPER(areaEmpresa.descricao) LIKE :search");
			sqlDemanda.append("  ) ");
		}
		if (cidades != null && !cidades.isEmpty()) {sqlDemanda.append(" AND dem.idCidade IN :cidades ");}
		if (rodovias != null && !rodovias.isEmpty()) {sqlDemanda.append(" AND dem.idRodovia IN :rodovias ");}
		if (trecho != null) {sqlDemanda.append(" AND dem.idTrecho = :trecho ");}
		if (idUsuarioDemanda != null) {
			sqlDemanda.append(" AND ( ");
			sqlDemanda.append("    dem.idUsuarioDemanda = :idUsuario ");
			sqlDemanda.append(" OR dem.idResponsavelArea = :idUsuario ");
			sqlDemanda.append(" ) ");
		}
		if (datInicial != null && datFinal != null) {sqlDemanda.append(" AND dem.datHorSolicitacao BETWEEN :datInicial AND :datFinal ");}
		else if (datInicial != null) {sqlDemanda.append(" AND dem.datHorSolicitacao >= :datInicial ");}
		else if (datFinal != null) {sqlDemanda.append(" AND dem.datHorSolicitacao <= :datFinal ");}
		if (areasDemanda != null && !areasDemanda.isEmpty()) {sqlDemanda.append(" AND dem.idAreaDemanda IN :areas ");}
		if (publica != null) {sqlDemanda.append(" AND dem.demandaPublica = :publica ");}
		if (objetivos != null && !objetivos.isEmpty()) {sqlDemanda.append(" AND dem.idObjetivo IN :objetivos ");}
		if (status != null && !status.isEmpty()) {sqlDemanda.append(" AND dem.status IN :status ");}
		if (tipos != null && !tipos.isEmpty()) {sqlDemanda.append(" AND dem.idTipo IN :tipos ");}
		if (grupo != null) {sqlDemanda.append(" AND obj.grupo = (:grupo) ");}
		if (statusCodes != null && statusCodes.size() > 0) {sqlDemanda.append(" AND stat.status IN (:statusCodes) ");}
		if (usuario != null && !usuario.trim().isEmpty()) {
			sqlDemanda.append(" AND ( ");
			sqlDemanda.append("    UPPER(usd.login) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usd.nome) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usd.email) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usr.login) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usr.nome) LIKE :usuario ");
			sqlDemanda.append(" OR UPPER(usr.email) LIKE :usuario ");
			sqlDemanda.append(" ) ");
		}
		montarOrderBy(sqlDemanda, orderFields);

		Query qryDemandas = em.createQuery(sqlDemanda.toString());
		qryDemandas.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.isEmpty()) {qryDemandas.setParameter("search", "%" + search.toUpperCase() + "%");}
		if (areasDemanda != null && !areasDemanda.isEmpty()) {qryDemandas.setParameter("areas", areasDemanda);}
		if (objetivos != null && !objetivos.isEmpty()) {qryDemandas.setParameter("objetivos", objetivos);}
		if (status != null && !status.isEmpty()) {qryDemandas.setParameter("status", status);}
		if (publica != null) {qryDemandas.setParameter("publica", publica);}
		if (tipos != null && !tipos.isEmpty()) {qryDemandas.setParameter("tipos", tipos);}
		if (idUsuarioDemanda != null) {qryDemandas.setParameter("idUsuario", idUsuarioDemanda);}
		if (datInicial != null && datFinal != null) {
			qryDemandas.setParameter("datInicial", datInicial);
			qryDemandas.setParameter("datFinal", datFinal);
		} else if (datInicial != null) {
			qryDemandas.setParameter("datInicial", datInicial);
		} else if (datFinal != null) {
			qryDemandas.setParameter("datFinal", datFinal);
		}
		if (statusCodes != null && statusCodes.size() > 0) {qryDemandas.setParameter("statusCodes", statusCodes);}
		if (cidades != null && !cidades.isEmpty()) {qryDemandas.setParameter("cidades", cidades);}
		if (rodovias != null && !rodovias.isEmpty()) {qryDemandas.setParameter("rodovias", rodovias);}
		if (trecho != null) {qryDemandas.setParameter("trecho", trecho);}
		if (grupo != null) {qryDemandas.setParameter("grupo", grupo);}
		if (usuario != null && !usuario.trim().isEmpty()) {qryDemandas.setParameter("usuario", "%" + usuario.trim().toUpperCase() + "%");}
		return qryDemandas.getResultList();
	}

	/**
	 * Returns MAX(idDemanda)+1 within the company, for example 58 when the highest is 57. With no
	 * rows, MAX yields null and the result is 1; the NoResultException branch gives the same
	 * result. Ids are numbered per company, so two companies can each have demand 1.
	 */
	private Integer getNextId(Integer idEmpresa)
	{
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(dem.id.idDemanda) ");
		sqlMax.append(" FROM Demanda dem             ");
		sqlMax.append(" WHERE dem.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastId = null;
		try
		{
			lastId = (Integer) qryMax.getSingleResult();
		}
		catch (NoResultException nreExc)
		{
			lastId = null;
		}
		return (lastId == null ? 1 : ++lastId);
	}

	/**
	 * Highest version of one demand, or 0 when the demand has no rows; getMaxVersao runs the same
	 * query but returns null in that case.
	 */
	public Integer getLastVersao(Integer idEmpresa, Integer idDemanda)
	{
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(dem.id.versao) ");
		sqlMax.append(" FROM Demanda dem          ");
		sqlMax.append(" WHERE dem.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND dem.id.idDemanda = :idDemanda ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idDemanda", idDemanda);
		Integer maxVersao = null;
		try
		{
			maxVersao = (Integer) qryMax.getSingleResult();
		}
		catch (NoResultException nreExc)
		{
			maxVersao = null;
		}
		return (maxVersao == null ? 0 : maxVersao);
	}

	/**
	 * Highest version among the demand's public rows, or null when none is public; the demand id
	 * is matched without a company condition.
	 */
	public Integer getLastVersaoPublic(Integer idDemanda)
	{
		Query qry = em.createQuery("SELECT MAX(dem.id.versao) FROM Demanda dem WHERE dem.id.idDemanda = :idDemanda AND dem.demandaPublica = 1");
		qry.setParameter("idDemanda", idDemanda);
		try
		{
			return (Integer) qry.getSingleResult();
		}
		catch (NoResultException nreExc)
		{
			return null;
		}
	}

	/**
	 * Bulk JPQL deletes of the history and attachment rows of one version. Bulk statements go
	 * straight to the database, bypassing cascades and already-loaded entities, which is why the
	 * dependents are removed explicitly before the version itself.
	 */
	private void deleteDependentEntities(Integer idEmpresa, Integer idDemanda, Integer versao)
	{
		// Delete históricos
		Query delHist = em.createQuery(
				"DELETE FROM DemandaHistorico h " +
						"WHERE h.id.idEmpresa = :idEmpresa " +
						"  AND h.id.idDemanda = :idDemanda " +
						"  AND h.id.versao = :versao");
		delHist.setParameter("idEmpresa", idEmpresa);
		delHist.setParameter("idDemanda", idDemanda);
		delHist.setParameter("versao", versao);
		delHist.executeUpdate();

		// Delete anexos
		Query delAnexos = em.createQuery(
				"DELETE FROM DemandaAnexo a " +
						"WHERE a.id.idEmpresa = :idEmpresa " +
						"  AND a.id.idDemanda = :idDemanda " +
						"  AND a.id.versao = :versao");
		delAnexos.setParameter("idEmpresa", idEmpresa);
		delAnexos.setParameter("idDemanda", idDemanda);
		delAnexos.setParameter("versao", versao);
		delAnexos.executeUpdate();
	}

	/**
	 * Deletes one revision in dependency order (history and attachments, then the Demanda row),
	 * then points every remaining version's versaoAtual at the new highest version and flushes.
	 */
	public void deleteVersao(Integer idEmpresa, Integer idDemanda, Integer versao)
	{

		deleteDependentEntities(idEmpresa, idDemanda, versao);

		// Then the revision itself is deleted.
		Query revisao = em.createQuery(
				"DELETE FROM Demanda d " +
						"WHERE d.id.idEmpresa = :idEmpresa " +
						"  AND d.id.idDemanda = :idDemanda " +
						"  AND d.id.versao = :versao");
		revisao.setParameter("idEmpresa", idEmpresa);
		revisao.setParameter("idDemanda", idDemanda);
		revisao.setParameter("versao", versao);
		revisao.executeUpdate();

		// Example: versions 1, 2 and 3 with 3 deleted leaves 1 and 2 with versaoAtual 2; deleting
		// 2 instead sets both remaining rows to 3. When the last version is deleted the max is
		// null and there is nothing left to update.
		Integer newMaxVersion = getMaxVersao(idEmpresa, idDemanda);
		if (newMaxVersion != null)
		{
			updateVersaoAtual(idEmpresa, idDemanda, versao, newMaxVersion);
		}

		// Pushes any pending changes of the persistence context to the database after the bulk
		// statements; entities already loaded keep the values they had before those statements.
		em.flush();
	}

	/**
	 * Highest version of one demand, or null when it has no rows.
	 */
	public Integer getMaxVersao(Integer idEmpresa, Integer idDemanda)
	{
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(dem.id.versao) ");
		sqlMax.append(" FROM Demanda dem          ");
		sqlMax.append(" WHERE dem.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND dem.id.idDemanda = :idDemanda ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idDemanda", idDemanda);
		try
		{
			return (Integer) qryMax.getSingleResult();
		}
		catch (NoResultException nreExc)
		{
			return null;
		}
	}

	/**
	 * Consulta agregada (sem carregar entidades) que verifica se já existe uma Faixa de Domínio com o
	 * nº de protocolo informado dentro da empresa. {@code versao}, quando não nula, restringe a
	 * verificação a essa versão.
	 */
	public boolean existeFaixaDominioPorProtocolo(Integer idEmpresa, String nroProtocolo, Integer versao)
	{
		// Blank protocol or null company is answered false without a query. The protocol is
		// compared after trimming and only among rows whose own grupo is the FAIXA_DOMINIO code.
		if (idEmpresa == null || nroProtocolo == null || nroProtocolo.trim().isEmpty()) return false;
		StringBuilder jpql = new StringBuilder();
		jpql.append("SELECT COUNT(d) FROM Demanda d ");
		jpql.append("WHERE d.id.idEmpresa = :idEmpresa ");
		jpql.append("  AND d.grupo = :grupo ");
		jpql.append("  AND d.nroProtocolo = :nroProtocolo ");
		if (versao != null) jpql.append("  AND d.id.versao = :versao ");
		Query qry = em.createQuery(jpql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("grupo", TipoDemanda.FAIXA_DOMINIO.getCode());
		qry.setParameter("nroProtocolo", nroProtocolo.trim());
		if (versao != null) qry.setParameter("versao", versao);
		Long total = (Long) qry.getSingleResult();
		return total != null && total > 0;
	}

	/**
	 * Distinct demand ids, ascending, of right-of-way records carrying the trimmed protocol, over
	 * all their versions; invalid input gives an empty, mutable list.
	 */
	public List<Integer> findIdsFaixaDominioPorProtocolo(Integer idEmpresa, String nroProtocolo)
	{
		if (idEmpresa == null || nroProtocolo == null || nroProtocolo.trim().isEmpty())
		{
			return new ArrayList<Integer>();
		}
		StringBuilder jpql = new StringBuilder();
		jpql.append("SELECT DISTINCT d.id.idDemanda FROM Demanda d ");
		jpql.append("WHERE d.id.idEmpresa = :idEmpresa ");
		jpql.append("  AND d.grupo = :grupo ");
		jpql.append("  AND d.nroProtocolo = :nroProtocolo ");
		jpql.append("ORDER BY d.id.idDemanda ");
		Query qry = em.createQuery(jpql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("grupo", TipoDemanda.FAIXA_DOMINIO.getCode());
		qry.setParameter("nroProtocolo", nroProtocolo.trim());
		return qry.getResultList();
	}

	/**
	 * Each row holds [idDemanda, versao, idTipo, idAreaEmpresa, datHorSolicitacao] for
	 * right-of-way records with that protocol at exactly that version, sorted by id; a null
	 * version or blank protocol returns an empty list.
	 */
	public List<Object[]> findRevisoesFaixaDominio(Integer idEmpresa, String nroProtocolo, Integer versao)
	{
		if (idEmpresa == null || versao == null || nroProtocolo == null || nroProtocolo.trim().isEmpty())
		{
			return new ArrayList<Object[]>();
		}
		StringBuilder jpql = new StringBuilder();
		jpql.append("SELECT d.id.idDemanda, d.id.versao, d.idTipo, d.idAreaEmpresa, d.datHorSolicitacao ");
		jpql.append("FROM Demanda d ");
		jpql.append("WHERE d.id.idEmpresa = :idEmpresa ");
		jpql.append("  AND d.grupo = :grupo ");
		jpql.append("  AND d.nroProtocolo = :nroProtocolo ");
		jpql.append("  AND d.id.versao = :versao ");
		jpql.append("ORDER BY d.id.idDemanda ");
		Query qry = em.createQuery(jpql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("grupo", TipoDemanda.FAIXA_DOMINIO.getCode());
		qry.setParameter("nroProtocolo", nroProtocolo.trim());
		qry.setParameter("versao", versao);
		return qry.getResultList();
	}

	/**
	 * True only when the exact company/id/version row exists; any null key part answers false
	 * without a query.
	 */
	public boolean existeRevisaoNaCadeia(Integer idEmpresa, Integer idDemanda, Integer versao)
	{
		if (idEmpresa == null || idDemanda == null || versao == null) return false;
		StringBuilder jpql = new StringBuilder();
		jpql.append("SELECT COUNT(d) FROM Demanda d ");
		jpql.append("WHERE d.id.idEmpresa = :idEmpresa ");
		jpql.append("  AND d.id.idDemanda = :idDemanda ");
		jpql.append("  AND d.id.versao = :versao ");
		Query qry = em.createQuery(jpql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("idDemanda", idDemanda);
		qry.setParameter("versao", versao);
		Long total = (Long) qry.getSingleResult();
		return total != null && total > 0;
	}

	/**
	 * Indica se uma revisão específica (idDemanda + versao) nasceu de importação
	 * (tem {@code datHorImportacao} preenchida). A verificação é isolada por versão.
	 */
	public boolean revisaoNasceuDeImportacao(Integer idEmpresa, Integer idDemanda, Integer versao)
	{
		// Counts the single row of that key whose import timestamp is set, so other versions of
		// the same demand do not affect the answer.
		if (idEmpresa == null || idDemanda == null || versao == null) return false;
		StringBuilder jpql = new StringBuilder();
		jpql.append("SELECT COUNT(d) FROM Demanda d ");
		jpql.append("WHERE d.id.idEmpresa = :idEmpresa ");
		jpql.append("  AND d.id.idDemanda = :idDemanda ");
		jpql.append("  AND d.id.versao = :versao ");
		jpql.append("  AND d.datHorImportacao IS NOT NULL ");
		Query qry = em.createQuery(jpql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("idDemanda", idDemanda);
		qry.setParameter("versao", versao);
		Long total = (Long) qry.getSingleResult();
		return total != null && total > 0;
	}

	/**
	 * Detaches every managed entity. After the bulk updates above, later finds then read fresh
	 * rows instead of cached instances; changes not yet flushed are discarded.
	 */
	public void limparContexto()
	{
		em.clear();
	}

	/**
	 * Método responsável por retornar um próximo número de protocolo baseado em
	 * um formato pré-determinado e uma sequencia automática, cuja combinação
	 * atende a regra de geração de protocolos
	 *
	 * @param formato
	 * @return String
	 */
	public String getNextProtocolo(Integer idEmpresa, String formato)
	{
		// Se o formato vier nulo forçar um valor padrão para impedir NPE
		if (formato == null || formato.isEmpty())
		{
			// "000" yields a pure three-digit sequence with no date part.
			formato = "000";
		}

		// Pegar a data do sistema...
		Date sysDate = new Date(System.currentTimeMillis());

		// seqBase1 is the lowest protocol for the pattern (sequence all zeros) and seqBase2 the
		// highest (all nines). posIniSeq is the index just before the sequence digits in seqBase1
		// and posFimSeq the index of their last digit. dataFmt keeps the formatted current date of
		// the last token that holds a date pattern.
		String dataFmt = null;
		StringBuilder seqBase1 = new StringBuilder();
		StringBuilder seqBase2 = new StringBuilder();
		int posIniSeq = 0;
		int posFimSeq = 0;

		// Analisar o formato - identificar os tipos / tamanhos dos dados
		RegExpUtil.onlyNumbers(formato);
		String tokNumber;

		// Each dash-separated token becomes one part of the protocol, and the parts are rejoined
		// with dashes in both bases.
		String[] tokens = formato.split("-");
		for (String token : tokens)
		{
			if (seqBase1.length() > 0)
			{
				seqBase1.append("-");
			}
			if (seqBase2.length() > 0)
			{
				seqBase2.append("-");
			}

			SimpleDateFormat sdfData = null;

			// Identificar se o token possuir um apóstrofe de inicio e de fim, o que
			// define
			// um código, que deve ser replicado no tokem base do maior e do menor no
			// protocolo
			int codeIni = token.indexOf('\'');
			int codeFim = token.lastIndexOf('\'');
			String tokData = token;
			// When a token holds two distinct quote positions, the text between them is copied
			// without quotes into both bases and removed from tokData, so its letters are not read
			// as a date pattern. With one quote or none, indexOf equals lastIndexOf and the token
			// is used as is.
			if (codeIni != codeFim)
			{
				seqBase1.append(token.substring(codeIni, codeFim + 1).replace("'", ""));
				seqBase2.append(token.substring(codeIni, codeFim + 1).replace("'", ""));
				tokData = token.substring(0, codeIni) + token.substring(codeFim + 1);
			}

			// A token with y, M, dd or H is formatted with the current time; zeros are removed
			// from the pattern first, so in a token such as yyyy000 the date pattern is yyyy, and
			// the zeros are left for the sequence step below.
			if (tokData.contains("y") || tokData.contains("M") || tokData.contains("dd") || tokData.contains("H"))
			{
				sdfData = new SimpleDateFormat(tokData.trim().replaceAll("-", "").replaceAll("0", ""));
				dataFmt = sdfData.format(sysDate);
				seqBase1.append(dataFmt);
				seqBase2.append(dataFmt);
			}

			// The sequence width is the length of what RegExpUtil.onlyNumbers returns for the
			// token. A later numeric token overwrites posIniSeq and posFimSeq, so the last such
			// token is the one incremented.
			tokNumber = RegExpUtil.onlyNumbers(token);
			if (tokNumber != null && tokNumber.length() > 0)
			{
				// Taken before the zeros are appended. With a four-character date part, "-" then
				// three zeros gives posIniSeq 4 and posFimSeq 7, and the sequence occupies indexes
				// 5 to 7.
				posIniSeq = seqBase1.length() - 1;
				for (int i = 0; i < tokNumber.length(); i++)
				{
					seqBase1.append("0");
				}
				posFimSeq = seqBase1.length() - 1;
			}
			if (tokNumber != null && tokNumber.length() > 0)
			{
				for (int i = 0; i < tokNumber.length(); i++)
				{
					seqBase2.append("9");
				}
			}
		}

		// A partir deste ponto, o protocolo está pronto para ser verificado e
		// reservado

		int sepPosFim = formato.lastIndexOf("-");

		// Gera o novo número de protocolo - diferente do valor base1 e menor ou
		// igual ao valor base2 (DATA SENSÍVEL......)
		StringBuilder sqlDemandaProto = new StringBuilder();
		// Candidates must contain the formatted date text (with no date part the pattern is "%%",
		// which matches any protocol) and lie strictly above seqBase1 and at most seqBase2 as
		// strings. With shared prefixes and equal lengths, this limits the rows to sequence
		// numbers from 1 to all nines.
		sqlDemandaProto.append(" FROM Demanda dem                     ");
		sqlDemandaProto.append(" WHERE dem.id.idEmpresa = :idEmpresa  ");
		sqlDemandaProto.append("   AND dem.nroProtocolo LIKE :protoBaseDatas ");
		sqlDemandaProto.append("   AND dem.nroProtocolo > :seqBase1   ");
		sqlDemandaProto.append("   AND dem.nroProtocolo <= :seqBase2   ");
		sqlDemandaProto.append(" ORDER BY dem.nroProtocolo            ");
		TypedQuery<Demanda> qryMax = em.createQuery(sqlDemandaProto.toString(), Demanda.class);
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("protoBaseDatas", "%" + (dataFmt == null ? "" : dataFmt) + "%");
		qryMax.setParameter("seqBase1", seqBase1.toString());
		qryMax.setParameter("seqBase2", seqBase2.toString());

		Long newId;
		Long lastId = null;
		String rowData;

		List<Demanda> demandasLst = qryMax.getResultList();
		for (Demanda demanda : demandasLst)
		{
			rowData = demanda.getNroProtocolo();
			// Protocols shorter than the base are skipped. The rest have the digits at the
			// sequence position parsed, and the largest value wins whatever the row order.
			if (rowData == null || rowData.length() < seqBase1.length())
			{
				continue;
			}
			newId = Long.valueOf(rowData.substring(posIniSeq + 1, posFimSeq + 1));
			if (lastId == null || newId > lastId)
			{
				lastId = newId;
			}
		}
		// Se não for encontrado o último nro - atribuir 1
		if (lastId == null)
		{
			// No match starts the sequence at 1 by replacing the last zero: with three digits,
			// "<date>-000" becomes "<date>-001".
			seqBase1.deleteCharAt(seqBase1.length() - 1).append("1");
			return seqBase1.toString();
		}
		// Senão incrementar em uma unidade
		else
		{
			lastId = lastId + 1;
			StringBuilder seqTxt = new StringBuilder();
			seqTxt.append(seqBase1);
			String idTxt = lastId.toString();
			// delta is the left padding that keeps the zeros. Example with posIniSeq 4 and
			// posFimSeq 7: lastId 41 becomes 42, delta = 3 - 2 = 1, and indexes 6 to 7 take "42",
			// giving "<date>-042". For 999 + 1 = 1000, delta clamps to 0 and the whole three-digit
			// slot is replaced by four digits.
			int delta = ((posFimSeq - posIniSeq) - idTxt.length());
			if (delta < 0)
			{
				delta = 0;
			}
			seqTxt.replace(posIniSeq + 1 + delta, posFimSeq + 1, idTxt);
			return seqTxt.toString();
		}
	}

	/**
	 * Bulk update over every version of the demand: sets the area and clears the area responsible
	 * in the same statement, so a new area starts without a responsible. Returns the number of
	 * updated rows, which is 0 for an unknown demand.
	 */
	public int saveArea(Integer idEmpresa, Integer idDemanda, Integer idAreaEmpresa)
	{
		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE Demanda SET        ");
		updResp.append("   idAreaEmpresa = :idAreaEmpresa               ");
		updResp.append("  ,idResponsavelArea = :idRespArea ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa   ");
		updResp.append("   AND id.idDemanda = :idDemanda ");
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("idAreaEmpresa", idAreaEmpresa);
		// The responsible is cleared on purpose by binding null instead of keeping the previous
		// user.
		qryResp.setParameter("idRespArea", null);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idDemanda", idDemanda);

		int rowsUpd = qryResp.executeUpdate();
		em.flush();
		return rowsUpd;
	}

	/**
	 * Bulk update of the area responsible on every version of the demand; flush follows and the
	 * updated row count is returned.
	 */
	public int saveResponsavelArea(Integer idEmpresa, Integer idDemanda, Integer idResponsavelArea)
	{
		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE Demanda SET         ");
		updResp.append("   idResponsavelArea = :idResponsavelArea       ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa    ");
		updResp.append("   AND id.idDemanda = :idDemanda ");
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("idResponsavelArea", idResponsavelArea);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idDemanda", idDemanda);

		int rowsUpd = qryResp.executeUpdate();
		em.flush();
		return rowsUpd;
	}

	/**
	 * All demands, every version and every company, tied to one city, with no fetch joins and no
	 * ordering.
	 */
	public List<Demanda> findAllDemandasByCidade(Integer idCidade)
	{
		StringBuilder sqlDemanda = new StringBuilder();
		sqlDemanda.append(" FROM Demanda dem                ");
		sqlDemanda.append(" WHERE dem.idCidade = :idCid ");
		TypedQuery<Demanda> qryDemandas = em.createQuery(sqlDemanda.toString(), Demanda.class);
		qryDemandas.setParameter("idCid", idCidade);
		return qryDemandas.getResultList();
	}

	/**
	 * Every version of every demand in the company, newest solicitation first, with the same
	 * associations fetched as in getById.
	 */
	public List<Demanda> findByEmpresa(Integer idEmpresa)
	{
		StringBuilder sqlDemanda = new StringBuilder();
		sqlDemanda.append(" FROM Demanda dem                                 ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.area AS area               ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.tipo AS tipo               ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.objetivo AS obj            ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.statusInfo AS stat         ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.usuario AS usr             ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.cidade AS cid              ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.responsavelArea AS resp     ");
		sqlDemanda.append("   LEFT JOIN FETCH dem.trecho AS tre              ");
		sqlDemanda.append(" WHERE dem.id.idEmpresa = :idEmpresa                ");
		sqlDemanda.append(" ORDER BY dem.datHorSolicitacao DESC               ");

		TypedQuery<Demanda> qryDemandas = em.createQuery(sqlDemanda.toString(), Demanda.class);
		qryDemandas.setParameter("idEmpresa", idEmpresa);
		return qryDemandas.getResultList();
	}

	/**
	 * Resolves a road km to a position in three stages. First, a stored point within a widening
	 * window of 0, 0.01 and 0.02 km; for km 12.345 the second pass searches 12.335 to 12.355 and
	 * takes the closest point. Second, linear interpolation across the section containing the km.
	 * Third, the nearest stored point overall. It returns null only when the road has no points.
	 */
	public RodoviaCoordenada findCoordLatLog(Integer idRodovia, BigDecimal km)
	{
		// Estratégia 1: Buscar por proximidade exata
		BigDecimal[] decimals = {BigDecimal.ZERO, new BigDecimal("0.01"), new BigDecimal("0.02")};

		for (BigDecimal margem : decimals)
		{
			String sql = "SELECT rc FROM RodoviaCoordenada rc " +
					"WHERE rc.id.idRodovia = :idRodovia " +
					"  AND rc.kilometro BETWEEN :kmMin AND :kmMax " +
					"ORDER BY ABS(rc.kilometro - :km)";

			Query query = em.createQuery(sql);
			query.setParameter("idRodovia", idRodovia);
			query.setParameter("km", km);
			query.setParameter("kmMin", km.subtract(margem));
			query.setParameter("kmMax", km.add(margem));
			// Only the closest point inside the window is read, so getSingleResult succeeds
			// whenever the window has any point and throws NoResultException otherwise.
			query.setMaxResults(1);

			try
			{
				return (RodoviaCoordenada) query.getSingleResult();
			}
			catch (NoResultException e)
			{
				// Continuar para próxima margem
			}
		}

		// Estratégia 2: Interpolação entre os extremos do trecho
		try
		{
			// Buscar dados do trecho para interpolação
			Query qryTrecho = em.createQuery(
					"SELECT t FROM Trecho t " +
							"WHERE t.idRodovia = :idRodovia " +
							"AND :km BETWEEN t.kmInicial AND t.kmFinal");
			qryTrecho.setParameter("idRodovia", idRodovia);
			qryTrecho.setParameter("km", km);
			// Exactly one section must contain the km; none or several make getSingleResult throw,
			// and that exception is logged by the catch below before falling through to stage
			// three.
			Trecho trecho = (Trecho) qryTrecho.getSingleResult();

			// Calcular proporção para interpolação
			BigDecimal diferenca = trecho.getKmFinal().subtract(trecho.getKmInicial());
			if (diferenca.compareTo(BigDecimal.ZERO) == 0)
			{
				// Evitar divisão por zero
				return findNearestCoord(idRodovia, km);
			}

			// Fraction of the way through the section, to 10 decimals. For a section from km 10 to
			// 20 and km 13 it is 0.3, so latitude = start latitude + (end latitude - start
			// latitude) × 0.3, and the same for longitude.
			BigDecimal proporcao = km.subtract(trecho.getKmInicial()).divide(diferenca, 10, RoundingMode.HALF_UP);

			// Buscar coordenadas nos pontos inicial e final do trecho
			RodoviaCoordenada inicio = findNearestCoord(idRodovia, trecho.getKmInicial());
			RodoviaCoordenada fim = findNearestCoord(idRodovia, trecho.getKmFinal());

			if (inicio != null && fim != null)
			{
				// Interpolação
				RodoviaCoordenada interpolada = new RodoviaCoordenada();
				interpolada.setLatitude(inicio.getLatitude().add(
						fim.getLatitude().subtract(inicio.getLatitude()).multiply(proporcao)));
				interpolada.setLongitude(inicio.getLongitude().add(
						fim.getLongitude().subtract(inicio.getLongitude()).multiply(proporcao)));
				return interpolada;
			}
		}
		catch (Exception e)
		{
			logger.error("Erro na interpolação", e);
		}

		// Estratégia 3: Fallback para ponto mais próximo
		return findNearestCoord(idRodovia, km);
	}

	/**
	 * Nearest stored point of the road by absolute km difference, with no window; null only when
	 * the road has no points at all.
	 */
	private RodoviaCoordenada findNearestCoord(Integer idRodovia, BigDecimal km)
	{
		Query qry = em.createQuery(
				"SELECT rc FROM RodoviaCoordenada rc " +
						"WHERE rc.id.idRodovia = :idRodovia " +
						"ORDER BY ABS(rc.kilometro - :km) ASC");
		qry.setParameter("idRodovia", idRodovia);
		qry.setParameter("km", km);
		qry.setMaxResults(1);

		try
		{
			return (RodoviaCoordenada) qry.getSingleResult();
		}
		catch (NoResultException e)
		{
			return null;
		}
	}

	/**
	 * Sets versaoAtual on the demand's versions. With versao given, the row of that version is
	 * excluded, and with versao null every version is updated. Flushes afterwards; entities
	 * already loaded keep their old value.
	 */
	public void updateVersaoAtual(Integer idEmpresa, Integer idDemanda, Integer versao, Integer versaoAtual)
	{
		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE Demanda SET           ");
		updResp.append("   versaoAtual = :versaoAtual ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa  ");
		updResp.append("   AND id.idDemanda = :idDemanda  ");
		if (versao != null)
		{
			updResp.append("   AND id.versao <> :versao  ");
		}
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("versaoAtual", versaoAtual);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idDemanda", idDemanda);
		if (versao != null)
		{
			qryResp.setParameter("versao", versao);
		}
		qryResp.executeUpdate();
		em.flush();
	}

	/**
	 * Localiza rodovia, trecho, cidade, KM e sentido mais próximos das coordenadas informadas.
	 * Retorna null se algum dado não for encontrado ou em caso de erro.
	 */
	public Object[] getMapWithCoord(BigDecimal latitude, BigDecimal longitude)
	{
		// Busca primeiro por cidade, depois rodovia/trecho
		
		try
		{
			// Everything runs inside one try, so a query or cast failure is logged and answered
			// with null, just as when data is missing.
			logger.debug("Buscando localização para coordenadas: lat={}, lng={}", latitude, longitude);

			// PRIMEIRO: Buscar pela cidade mais próxima
			Integer oidCidade = null;
			// The city name and UF found here stay in these variables even when the city is
			// rejected as too far, unless the km fallback below replaces them; they are used only
			// for logging.
			String nomeCidade = null;
			String ufCidade = null;
			BigDecimal latCidade = null;
			BigDecimal lngCidade = null;
			
			// Orders cities by squared difference in degrees, a cheap ranking rather than a
			// distance, and excludes cities with null or zero coordinates; haversine below then
			// measures the winner in km.
			StringBuilder sqlCidade = new StringBuilder();
			sqlCidade.append("SELECT c.id, c.descricao, c.uf, c.latitude, c.longitude, ");
			sqlCidade.append("(c.latitude - :latitude) * (c.latitude - :latitude) + (c.longitude - :longitude) * (c.longitude - :longitude) as distancia ");
			sqlCidade.append("FROM Cidade c ");
			sqlCidade.append("WHERE c.latitude IS NOT NULL AND c.longitude IS NOT NULL ");
			sqlCidade.append("AND c.latitude != 0 AND c.longitude != 0 ");
			sqlCidade.append("ORDER BY distancia ASC");
			
			Query cidadeQuery = em.createQuery(sqlCidade.toString());
			cidadeQuery.setParameter("latitude", latitude);
			cidadeQuery.setParameter("longitude", longitude);
			cidadeQuery.setMaxResults(1);
			
			@SuppressWarnings("unchecked")
			List<Object[]> cidadeResults = cidadeQuery.getResultList();
			
			if (!cidadeResults.isEmpty())
			{
				Object[] cidadeRow = cidadeResults.get(0);
				oidCidade = ((Number) cidadeRow[0]).intValue();
				nomeCidade = (String) cidadeRow[1];
				ufCidade = (String) cidadeRow[2];
				latCidade = (BigDecimal) cidadeRow[3];
				lngCidade = (BigDecimal) cidadeRow[4];
				
				// Verificar se a distância é razoável (máximo 2km)
				double distCidade = haversine(latitude.doubleValue(), longitude.doubleValue(), 
                                             latCidade.doubleValue(), lngCidade.doubleValue());
				// The nearest city is accepted only within 2 km; farther away its id is cleared,
				// so the road is then found by proximity to road points instead.
				if (distCidade <= 2.0)
				{
					logger.debug("Cidade encontrada: {} ({}), distância: {}km", nomeCidade, ufCidade, distCidade);
				}
				else
				{
					oidCidade = null; // Resetar se muito distante
					logger.debug("Cidade muito distante: {} ({}km)", nomeCidade, distCidade);
				}
			}

			// SEGUNDO: Buscar rodovia e trecho
			Integer oidRodovia = null;
			BigDecimal nroKm = null;
			BigDecimal lat = null;
			BigDecimal lng = null;
			
			// Se encontrou cidade, buscar rodovia/trecho por cidade
			if (oidCidade != null)
			{
				// First section-city link for the city; without ORDER BY, a city crossed by
				// several roads yields one of them with no defined order.
				StringBuilder sqlRodoviaCidade = new StringBuilder();
				sqlRodoviaCidade.append("SELECT tc.idRodovia, tc.kmInicial, tc.kmFinal ");
				sqlRodoviaCidade.append("FROM TrechoCidade tc ");
				sqlRodoviaCidade.append("WHERE tc.cidade.id = :oidCidade ");
				
				Query rodoviaCidadeQuery = em.createQuery(sqlRodoviaCidade.toString());
				rodoviaCidadeQuery.setParameter("oidCidade", oidCidade);
				rodoviaCidadeQuery.setMaxResults(1);
				
				@SuppressWarnings("unchecked")
				List<Object[]> rodoviaCidadeResults = rodoviaCidadeQuery.getResultList();
				
				if (!rodoviaCidadeResults.isEmpty())
				{
					Object[] rodoviaRow = rodoviaCidadeResults.get(0);
					oidRodovia = ((Number) rodoviaRow[0]).intValue();
					BigDecimal kmInicial = (BigDecimal) rodoviaRow[1];
					// The km is the midpoint of the city's span, rounded to 3 decimals: 10.000 and
					// 14.500 give 12.250. On this path lat and lng stay null, so the result array
					// carries no coordinates.
					BigDecimal kmFinal = (BigDecimal) rodoviaRow[2];
					
					// Usar o KM médio da cidade
					nroKm = kmInicial.add(kmFinal).divide(new BigDecimal("2"), 3, RoundingMode.HALF_UP);
					
					logger.debug("Rodovia encontrada para cidade {}: ID={}, KM médio={}", nomeCidade, oidRodovia, nroKm);
				}
			}
			
			// Se não encontrou rodovia por cidade, buscar por proximidade
			if (oidRodovia == null)
			{
				logger.debug("Buscando rodovia por proximidade geográfica");
				
				// Without a road from the city, the nearest stored road point by squared degree
				// difference supplies the road, km and the point's own latitude and longitude.
				StringBuilder sqlCoord = new StringBuilder();
				sqlCoord.append("SELECT rc.id.idRodovia, rc.kilometro, rc.latitude, rc.longitude ");
				sqlCoord.append("FROM RodoviaCoordenada rc ");
				sqlCoord.append("WHERE rc.latitude IS NOT NULL AND rc.longitude IS NOT NULL ");
				sqlCoord.append("ORDER BY (rc.latitude - :latitude) * (rc.latitude - :latitude) + (rc.longitude - :longitude) * (rc.longitude - :longitude) ASC");

				Query query = em.createQuery(sqlCoord.toString());
				query.setParameter("latitude", latitude);
				query.setParameter("longitude", longitude);
				query.setMaxResults(1);

				@SuppressWarnings("unchecked")
				List<Object[]> results = query.getResultList();

				if (!results.isEmpty())
				{
					Object[] row = results.get(0);
					oidRodovia = ((Number) row[0]).intValue();
					nroKm = (BigDecimal) row[1];
					lat = (BigDecimal) row[2];
					lng = (BigDecimal) row[3];

					// Verificar distância razoável
					double dist = haversine(latitude.doubleValue(), longitude.doubleValue(),
                                           lat.doubleValue(), lng.doubleValue());
					// A nearest point more than 5 km away, by haversine, ends the lookup with null
					// rather than snapping to a distant road.
					double maxDistKm = 5.0;
					
					if (dist > maxDistKm)
					{
						logger.warn("Coordenada muito distante de qualquer ponto cadastrado: lat={}, lng={}, dist={}km",
								latitude, longitude, dist);
						return null;
					}
					
					logger.debug("Rodovia encontrada por proximidade: ID={}, KM={}, dist={}km", 
						oidRodovia, nroKm, dist);
				}
			}
			
			if (oidRodovia == null)
			{
				logger.warn("Nenhuma rodovia encontrada para as coordenadas: lat={}, lng={}", latitude, longitude);
				return null;
			}

			// Buscar o trecho correspondente à rodovia e km
			StringBuilder sqlTrecho = new StringBuilder();
			// Section of the chosen road whose km range contains the km, ends included; with none,
			// oidTrecho stays null and the completeness check returns null.
			sqlTrecho.append("SELECT t.id, t.kmInicial, t.kmFinal FROM Trecho t ");
			sqlTrecho.append("WHERE t.rodovia.id = :oidRodovia AND t.kmInicial <= :nroKm AND t.kmFinal >= :nroKm");

			Query trechoQuery = em.createQuery(sqlTrecho.toString());
			trechoQuery.setParameter("oidRodovia", oidRodovia);
			trechoQuery.setParameter("nroKm", nroKm);
			trechoQuery.setMaxResults(1);
			
			@SuppressWarnings("unchecked")
			List<Object[]> trechoResults = trechoQuery.getResultList();
			
			Integer oidTrecho = null;
			BigDecimal kmInicial = null;
			BigDecimal kmFinal = null;
			
			if (!trechoResults.isEmpty())
			{
				Object[] trechoRow = trechoResults.get(0);
				oidTrecho = ((Number) trechoRow[0]).intValue();
				kmInicial = (BigDecimal) trechoRow[1];
				kmFinal = (BigDecimal) trechoRow[2];
			}

		// Se não encontrou cidade ainda, buscar por KM (fallback)
		if (oidCidade == null && oidRodovia != null && nroKm != null)
		{
			// When no city was accepted, the city is taken from the section-city link whose km
			// span on this road contains the km.
			StringBuilder sqlCidadeKm = new StringBuilder();
			sqlCidadeKm.append("SELECT tc.cidade.id, tc.cidade.descricao, tc.cidade.uf ");
			sqlCidadeKm.append("FROM TrechoCidade tc ");
			sqlCidadeKm.append("WHERE tc.idRodovia = :oidRodovia ");
			sqlCidadeKm.append("AND tc.kmInicial <= :nroKm AND tc.kmFinal >= :nroKm ");

			Query cidadeKmQuery = em.createQuery(sqlCidadeKm.toString());
			cidadeKmQuery.setParameter("oidRodovia", oidRodovia);
			cidadeKmQuery.setParameter("nroKm", nroKm);
			cidadeKmQuery.setMaxResults(1);
			
			@SuppressWarnings("unchecked")
			List<Object[]> cidadeKmResults = cidadeKmQuery.getResultList();
			
			if (!cidadeKmResults.isEmpty())
			{
				Object[] cidadeRow = cidadeKmResults.get(0);
				oidCidade = ((Number) cidadeRow[0]).intValue();
				nomeCidade = (String) cidadeRow[1];
				ufCidade = (String) cidadeRow[2];
				logger.debug("Cidade encontrada por KM: {} ({})", nomeCidade, ufCidade);
			}
		}

		// Every one of road, section, city, km and both section bounds must be known; latitude,
		// longitude and direction may still be null or defaulted in the result.
		if (oidRodovia == null || oidTrecho == null || oidCidade == null || nroKm == null || 
			kmInicial == null || kmFinal == null)
		{
			logger.warn("Dados incompletos para latitude={}, longitude={}. Rodovia={}, Trecho={}, Cidade={}", 
				latitude, longitude, oidRodovia, oidTrecho, oidCidade);
			return null;
		}

		// Buscar o sentido da rodovia baseado na coordenada mais próxima
		String sentido = null;
		if (oidRodovia != null)
		{
			// Buscar sentido na coordenada mais próxima da rodovia
			StringBuilder sqlSentido = new StringBuilder();
			// Direction comes from the road point nearest the input, counting only points that
			// have a direction.
			sqlSentido.append("SELECT rc.sentido, rc.kilometro, rc.latitude, rc.longitude ");
			sqlSentido.append("FROM RodoviaCoordenada rc ");
			sqlSentido.append("WHERE rc.id.idRodovia = :oidRodovia AND rc.sentido IS NOT NULL ");
			sqlSentido.append("ORDER BY (rc.latitude - :latitude) * (rc.latitude - :latitude) + (rc.longitude - :longitude) * (rc.longitude - :longitude) ASC");
			
			Query sentidoQuery = em.createQuery(sqlSentido.toString());
			sentidoQuery.setParameter("oidRodovia", oidRodovia);
			sentidoQuery.setParameter("latitude", latitude);
			sentidoQuery.setParameter("longitude", longitude);
			sentidoQuery.setMaxResults(1);
			
			@SuppressWarnings("unchecked")
			List<Object[]> sentidoResults = sentidoQuery.getResultList();
			
			if (!sentidoResults.isEmpty())
			{
				Object[] sentidoRow = sentidoResults.get(0);
				sentido = (String) sentidoRow[0];
				logger.debug("Sentido encontrado na coordenada mais próxima da rodovia: {}", sentido);
			}
			else
			{
				// Se não encontrar na coordenada mais próxima, tentar buscar qualquer sentido da rodovia
				StringBuilder sqlSentidoFallback = new StringBuilder();
				sqlSentidoFallback.append("SELECT rc.sentido FROM RodoviaCoordenada rc ");
				sqlSentidoFallback.append("WHERE rc.id.idRodovia = :oidRodovia AND rc.sentido IS NOT NULL ");
				
				Query sentidoFallbackQuery = em.createQuery(sqlSentidoFallback.toString());
				sentidoFallbackQuery.setParameter("oidRodovia", oidRodovia);
				sentidoFallbackQuery.setMaxResults(1);
				
				@SuppressWarnings("unchecked")
				List<String> sentidoFallbackResults = sentidoFallbackQuery.getResultList();
				
				if (!sentidoFallbackResults.isEmpty())
				{
					sentido = sentidoFallbackResults.get(0);
					logger.debug("Sentido encontrado em qualquer coordenada da rodovia: {}", sentido);
				}
				else
				{
					// Se não encontrar nenhum sentido, definir como Crescente por padrão
					sentido = "C";
					logger.debug("Sentido definido como padrão (Crescente): {}", sentido);
				}
			}
		}

		logger.debug("Localização encontrada: Rodovia={}, Trecho={}, Cidade={} ({}), KM={}, Sentido={}", 
			oidRodovia, oidTrecho, nomeCidade, ufCidade, nroKm, sentido);
		
		// Retorno: [Rodovia, Trecho, Cidade, lat, lon, KM, KM trecho inicial, KM trecho final, Sentido]
		return new Object[]
		{
			oidRodovia, oidTrecho, oidCidade, lat, lng, nroKm, kmInicial, kmFinal, sentido
		};
		
		} catch (Exception e) {
			// Any failure, including a cast that does not fit the column type, is logged and
			// reported as null, which callers cannot tell apart from "not found".
			logger.error("Erro ao buscar localização por coordenadas", e);
			return null;
		}
	}

	/**
	 * Método para buscar coordenadas exatas baseadas no trecho e km
	 * @param idTrecho ID do trecho
	 * @param km KM específico
	 * @return Array [idRodovia, km, latitude, longitude] ou null se não encontrado
	 */
	public Object[] getCoordenadasByTrechoKm(Integer idTrecho, BigDecimal km)
	{
		try
		{
			logger.debug("Buscando coordenadas para trecho={}, km={}", idTrecho, km);
			
			// Buscar rodovia do trecho
			Trecho trecho = em.find(Trecho.class, idTrecho);
			// em.find returns null for an unknown id and throws IllegalArgumentException for a
			// null id; the catch below turns that into a null result.
			if (trecho == null || trecho.getRodovia() == null)
			{
				logger.debug("Trecho não encontrado ou sem rodovia");
				return null;
			}

			Integer idRodovia = trecho.getRodovia().getId();
			logger.debug("Rodovia encontrada: id={}", idRodovia);

			// Buscar a coordenada da rodovia com KM mais próximo
			StringBuilder sql = new StringBuilder();
			// Nearest point of the section's road by absolute km difference, ignoring incomplete
			// points; the section's own km range does not limit the search, so a km outside it
			// still gets the closest point of the road.
			sql.append("SELECT rc.id.idRodovia, rc.kilometro, rc.latitude, rc.longitude ");
			sql.append("FROM RodoviaCoordenada rc ");
			sql.append("WHERE rc.id.idRodovia = :idRodovia ");
			sql.append("AND rc.latitude IS NOT NULL AND rc.longitude IS NOT NULL ");
			sql.append("AND rc.kilometro IS NOT NULL ");
			sql.append("ORDER BY ABS(rc.kilometro - :km) ASC");

			Query query = em.createQuery(sql.toString());
			query.setParameter("idRodovia", idRodovia);
			query.setParameter("km", km);
			query.setMaxResults(1);

			@SuppressWarnings("unchecked")
			List<Object[]> results = query.getResultList();

			if (!results.isEmpty())
			{
				Object[] row = results.get(0);
				// Convertendo manualmente todos os valores para garantir compatibilidade
				Integer oidRodovia = ((Number) row[0]).intValue();
				BigDecimal nroKm = (BigDecimal) row[1];
				BigDecimal lat = (BigDecimal) row[2];
				BigDecimal lng = (BigDecimal) row[3];
				// idRodovia, kmComparado, latitude, longitude
				logger.debug("Coordenada encontrada: rodovia={}, km={}, lat={}, lng={}", oidRodovia, nroKm, lat, lng);
				Object[] result = new Object[4];
				result[0] = oidRodovia;
				result[1] = nroKm;
				result[2] = lat;
				result[3] = lng;
				return result;
			}
			
			logger.debug("Nenhuma coordenada encontrada para rodovia {} próxima ao km {}", idRodovia, km);
			return null;
		}
		catch (Exception e)
		{
			logger.error("Erro ao buscar coordenadas por trecho e km", e);
			return null;
		}
	}
	
	/**
	 * Calcula distância entre dois pontos usando fórmula de Haversine
	 * @return distância em KM
	 */
	private double haversine(double lat1, double lon1, double lat2, double lon2) {
		// Great-circle distance with an earth radius of 6371 km; 0.01 degree of latitude comes to
		// about 1.11 km, which is the scale against which the 2 km and 5 km limits above are
		// compared.
		final int R = 6371; // Raio da Terra em KM
		
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		
		// atan2 of the square roots gives the central angle, and multiplying by R turns it into
		// kilometres.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		
		return R * c;
	}

	/**
	 * Retorna o KM da coordenada da rodovia mais próxima das coordenadas da cidade
	 */
	@SuppressWarnings("unchecked")
	private BigDecimal calcularKmCidade(Integer idRodovia, BigDecimal latCidade, BigDecimal lngCidade)
	{
		// Loads every point of the road and scans them in memory; with a strict comparison the
		// first point of equal distance in result order wins. Returns null when the road has no
		// points.
		String sql = "SELECT rc.kilometro, rc.latitude, rc.longitude FROM RodoviaCoordenada rc " +
				"WHERE rc.id.idRodovia = :idRodovia";
		Query query = em.createQuery(sql);
		query.setParameter("idRodovia", idRodovia);

		List<Object[]> results = query.getResultList();
		if (results.isEmpty())
		{
			return null;
		}

		BigDecimal minKm = null;
		double minDist = Double.MAX_VALUE;

		for (Object[] row : results)
		{
			BigDecimal km = (BigDecimal) row[0];
			BigDecimal latRod = (BigDecimal) row[1];
			BigDecimal lngRod = (BigDecimal) row[2];

			double dist = haversine(latCidade.doubleValue(), lngCidade.doubleValue(),
					latRod.doubleValue(), lngRod.doubleValue());
			if (dist < minDist)
			{
				minDist = dist;
				minKm = km;
			}
		}
		return minKm;
	}
	
	/**
	 * Busca demandas pontuais próximas às coordenadas
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> findDemandasByCoordenada(BigDecimal latitude, BigDecimal longitude, Integer idEmpresa)
	{
		// Has two result shapes. With both coordinates: [idDemanda, idEmpresa, titulo,
		// nroProtocolo, city, road, kmInicial, kmFinal, datHorSolicitacao], nearest first. With
		// either coordinate null: [idDemanda, titulo, nroProtocolo, latitudeInicial,
		// longitudeInicial] for every located demand of the company, newest first. Errors give an
		// empty list.
		try
		{
			if (latitude != null && longitude != null) {
				logger.debug("Buscando demandas próximas às coordenadas: lat={}, lng={}", latitude, longitude);
				
				// Raio em graus (aproximadamente 10km)
				double raioKm = 0.10;
				
				StringBuilder sqlDemandas = new StringBuilder();
				sqlDemandas.append("SELECT d.id.idDemanda, d.id.idEmpresa, d.titulo, d.nroProtocolo, ");
				sqlDemandas.append("       c.descricao as cidade, r.descricao as rodovia, ");
				sqlDemandas.append("       d.kmInicial, d.kmFinal, d.datHorSolicitacao ");
				sqlDemandas.append("FROM Demanda d ");
				sqlDemandas.append("LEFT JOIN d.cidade c ");
				sqlDemandas.append("LEFT JOIN d.rodovia r ");
				sqlDemandas.append("WHERE d.id.idEmpresa = :idEmpresa ");
				sqlDemandas.append("  AND d.latitudeInicial IS NOT NULL AND d.longitudeInicial IS NOT NULL ");
				sqlDemandas.append("  AND (d.latitudeInicial - :latitude) * (d.latitudeInicial - :latitude) + ");
				sqlDemandas.append("      (d.longitudeInicial - :longitude) * (d.longitudeInicial - :longitude) <= :raioKm ");
				sqlDemandas.append("ORDER BY (d.latitudeInicial - :latitude) * (d.latitudeInicial - :latitude) + ");
				sqlDemandas.append("         (d.longitudeInicial - :longitude) * (d.longitudeInicial - :longitude) ASC");
				
				Query query = em.createQuery(sqlDemandas.toString());
				query.setParameter("idEmpresa", idEmpresa);
				query.setParameter("latitude", latitude);
				query.setParameter("longitude", longitude);
				// The limit compared is 0.10 squared, that is 0.01, in squared degrees: a demand
				// offset by 0.06 in latitude and 0.08 in longitude gives 0.0036 + 0.0064 = 0.01
				// and is still included.
				query.setParameter("raioKm", raioKm * raioKm); // Quadrado do raio para evitar sqrt()
				
				List<Object[]> results = query.getResultList();
				logger.debug("Encontradas {} demandas próximas", results.size());
				return results;
				
			} else {
				// Busca todas as demandas com coordenadas para a empresa
				logger.debug("Buscando todas as demandas com coordenadas para empresa: {}", idEmpresa);
				
				// Without coordinates nothing limits the result by distance, so every demand of
				// the company that has a start position is returned.
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT d.id.idDemanda, d.titulo, d.nroProtocolo, ");
				sql.append("       d.latitudeInicial, d.longitudeInicial ");
				sql.append("FROM Demanda d ");
				sql.append("WHERE d.id.idEmpresa = :idEmpresa ");
				sql.append("  AND d.latitudeInicial IS NOT NULL ");
				sql.append("  AND d.longitudeInicial IS NOT NULL ");
				sql.append("ORDER BY d.datHorSolicitacao DESC");
				
				Query query = em.createQuery(sql.toString());
				query.setParameter("idEmpresa", idEmpresa);
				
				List<Object[]> results = query.getResultList();
				logger.debug("Encontradas {} demandas com coordenadas", results.size());
				return results;
			}
		}
		catch (Exception e)
		{
			logger.error("Erro ao buscar demandas", e);
			return new ArrayList<>();
		}
	}
	
}
