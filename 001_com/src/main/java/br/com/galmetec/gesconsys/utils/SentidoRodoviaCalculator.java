/*
 * Infers a road's direction, C or D, from its coordinates. The public method drops null entries
 * and entries without kilometre, latitude or longitude, then sorts the rest by kilometre. It turns
 * each consecutive step into metres east (x) and north (y) and adds the steps into one vector. The
 * larger axis of that vector decides the result, or the longest step's axis when the sum nearly
 * cancels out.
 */
package br.com.galmetec.gesconsys.utils;

import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SentidoRodoviaCalculator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SentidoRodoviaCalculator.class);

	/**
	 * Steps below this in both degrees, about 1 cm of latitude, are treated as repeated points and
	 * skipped.
	 */
	private static final double MIN_DELTA_LAT_LNG = 1e-7d;

	private static final double METERS_PER_DEGREE_LAT = 111_320d;

	/**
	 * Net vector length below which the sum is not used; a tenth of it, 0.2 m, is the minimum
	 * length for a single step.
	 */
	private static final double MIN_VECTOR_METERS = 2d;

	private SentidoRodoviaCalculator() {

	}

	/**
	 * Infere o sentido crescente (C) ou decrescente (D) com base no deslocamento
	 * predominante (latitude ou longitude) das coordenadas, ordenadas por
	 * quilômetro.
	 *
	 * @param coordenadas lista com coordenadas da rodovia; coordenadas sem
	 *                    quilômetro, latitude ou longitude são descartadas.
	 * @return "C" para sentido crescente, "D" para decrescente ou null quando não
	 *         houver dados suficientes.
	 */
	public static String inferirSentidoCrescenteOuDecrescente(List<RodoviaCoordenada> coordenadas) {
		if (coordenadas == null || coordenadas.size() < 2) {
			return null;
		}

		List<RodoviaCoordenada> coordenadasOrdenadas = filtrarCoordenadasValidas(coordenadas);
		if (coordenadasOrdenadas.size() < 2) {
			return null;
		}

		double vetorX = 0d;
		double vetorY = 0d;
		double maiorModuloSegmento = 0d;
		double vetorSegmentoX = 0d;
		double vetorSegmentoY = 0d;

		for (int i = 1; i < coordenadasOrdenadas.size(); i++) {
			RodoviaCoordenada anterior = coordenadasOrdenadas.get(i - 1);
			RodoviaCoordenada atual = coordenadasOrdenadas.get(i);

			double deltaLat = atual.getLatitude().doubleValue() - anterior.getLatitude().doubleValue();
			double deltaLng = atual.getLongitude().doubleValue() - anterior.getLongitude().doubleValue();

			double absLat = Math.abs(deltaLat);
			double absLng = Math.abs(deltaLng);

			if (absLat < MIN_DELTA_LAT_LNG && absLng < MIN_DELTA_LAT_LNG) {
				continue;
			}

			// A degree of longitude shrinks with latitude, so it is scaled by the cosine of the
			// step's mid-latitude.
			double metrosLng = metersPerDegreeLongitude(
					(anterior.getLatitude().doubleValue() + atual.getLatitude().doubleValue()) / 2d);

			// Example at the equator: a step of +0.001 latitude and +0.0005 longitude gives dy =
			// 111.32 m and dx = 55.66 m.
			double dx = deltaLng * metrosLng;
			double dy = deltaLat * METERS_PER_DEGREE_LAT;

			double modulo = Math.hypot(dx, dy);
			if (modulo < (MIN_VECTOR_METERS / 10d)) {
				continue;
			}

			vetorX += dx;
			vetorY += dy;

			if (modulo > maiorModuloSegmento) {
				maiorModuloSegmento = modulo;
				vetorSegmentoX = dx;
				vetorSegmentoY = dy;
			}
		}

		double moduloVetor = Math.hypot(vetorX, vetorY);
		// A sum under 2 m means the steps cancelled each other, as on a road that returns to its
		// start, so the longest single step is used instead.
		if (moduloVetor < MIN_VECTOR_METERS) {
			// fallback para o segmento com maior deslocamento
			if (maiorModuloSegmento < (MIN_VECTOR_METERS / 10d)) {
				LOGGER.debug("Não foi possível determinar sentido predominante (rodovia {}).",
						coordenadasOrdenadas.get(0).getId().getIdRodovia());
				return null;
			}
			vetorX = vetorSegmentoX;
			vetorY = vetorSegmentoY;
		}

		double absVectorY = Math.abs(vetorY);
		double absVectorX = Math.abs(vetorX);
		// A fallback step between 0.2 and 2 m passes the earlier check but is rejected here,
		// because both of its components are still under 2 m.
		if (absVectorY < MIN_VECTOR_METERS && absVectorX < MIN_VECTOR_METERS) {
			LOGGER.debug("Variação vetorial insuficiente para determinar sentido (rodovia {}).",
					coordenadasOrdenadas.get(0).getId().getIdRodovia());
			return null;
		}

		// The larger axis wins, and a tie goes to north-south; a positive north or east component
		// gives C, so the example above yields C.
		return absVectorY >= absVectorX ? (vetorY >= 0d ? "C" : "D") : (vetorX >= 0d ? "C" : "D");
	}

	private static List<RodoviaCoordenada> filtrarCoordenadasValidas(List<RodoviaCoordenada> coordenadas) {
		List<RodoviaCoordenada> filtradas = new ArrayList<>();
		for (RodoviaCoordenada coord : coordenadas) {
			if (coord == null) {
				continue;
			}
			BigDecimal km = coord.getKilometro();
			BigDecimal lat = coord.getLatitude();
			BigDecimal lng = coord.getLongitude();
			if (km == null || lat == null || lng == null) {
				continue;
			}
			filtradas.add(coord);
		}

		// BigDecimal.compareTo ignores scale, so 10 and 10.0 compare equal and keep their input
		// order under the stable List.sort.
		filtradas.sort((a, b) -> a.getKilometro().compareTo(b.getKilometro()));
		return filtradas;
	}

	private static double metersPerDegreeLongitude(double latitude) {
		double cos = Math.cos(Math.toRadians(latitude));
		// Clamps the cosine near the poles so the longitude scale never drops to zero.
		double safeCos = Math.abs(cos) < 1e-6d ? 1e-6d : cos;
		return METERS_PER_DEGREE_LAT * safeCos;
	}
}
