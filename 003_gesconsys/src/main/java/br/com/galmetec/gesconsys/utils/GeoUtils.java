/*
 * Converts coordinates from two text or grid forms into decimal degrees. One method parses a
 * degree-minute-second string into a signed decimal value. Two methods turn a UTM easting and
 * northing in a numbered zone into a Coordenada built from latitude and then longitude. Both UTM
 * methods use the inverse transverse Mercator series with scale 0.9996, a 500,000 m false easting
 * and a 10,000,000 m southern false northing. utmToLatLngOld logs out-of-range input, returns null
 * and truncates its output to six decimals. utmToLatLng throws on bad input and relies on
 * toDegrees and zoneNumberToCentralLongitude. Every method is static, and only the logger is
 * shared.
 */
package br.com.galmetec.gesconsys.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoUtils {

	/**
	 * Only utmToLatLngOld writes to this logger, each time just before it returns null for
	 * rejected input.
	 */
	private static Logger logger = LoggerFactory.getLogger(GeoUtils.class);

	/**
	 * Converte coordenada grau para decimal.
	 * 
	 * @param coordenadaGraus
	 * @return
	 */
	public static Double convertGrausToDec(String coordenadaGraus) {
		// Null or empty input gives null rather than zero. A part that is present but not numeric
		// makes Double.valueOf throw NumberFormatException.
		if (coordenadaGraus == null || coordenadaGraus.isEmpty()) {
			return null;
		} else {
			// Each part starts at zero, so a missing degree, minute or second mark drops that
			// term.
			Double graus = 0D;
			Double minutos = 0D;
			Double segundos = 0D;

			int idxGraus = coordenadaGraus.indexOf("°");
			if (idxGraus != -1)
				graus = Double.valueOf(coordenadaGraus.substring(0, idxGraus));

			// Minutes run from just after the degree sign to the first apostrophe; with no degree
			// sign idxGraus is -1, so the substring starts at index 0.
			int idxMin = coordenadaGraus.indexOf('\'');
			if (idxMin != -1)
				minutos = Double.valueOf(coordenadaGraus.substring(idxGraus + 1, idxMin));

			// Seconds may end in a double quote or in two apostrophes; the second search runs only
			// when the first is absent, and both reads need the minutes apostrophe.
			int idxSeg = coordenadaGraus.indexOf("\"");
			if (idxMin != -1 && idxSeg != -1)
				segundos = Double.valueOf(coordenadaGraus.substring(idxMin + 1, idxSeg));
			else
				idxSeg = coordenadaGraus.indexOf("''");
			if (idxMin != -1 && idxSeg != -1)
				segundos = Double.valueOf(coordenadaGraus.substring(idxMin + 1, idxSeg));

			// For "23°30'15\"S" this is 23 + 30/60 + 15/3600 = 23.504166..., and the trailing S
			// then makes it -23.504166....
			double converted = (graus + (minutos / 60) + (segundos / 3600));

			// Only the last character sets the sign: O, W or S negate the value, and any other
			// ending leaves it positive.
			if ((coordenadaGraus.charAt(coordenadaGraus.length() - 1) == 'O')
					|| (coordenadaGraus.charAt(coordenadaGraus.length() - 1) == 'W')
					|| (coordenadaGraus.charAt(coordenadaGraus.length() - 1) == 'S')) {
				return converted * (-1);
			} else {
				return converted;
			}
		}
	}

	/**
	 * Zones are 6 degrees wide starting at -180, so zone 23 gives 22*6 - 180 + 3 = -45, the middle
	 * of its band; no range check is made.
	 */
	public static Integer zoneNumberToCentralLongitude(Integer zoneNum) {
		return (((zoneNum - 1) * 6) - 180) + 3;
	}

	public static Coordenada utmToLatLngOld(double x, double y, double utmz, boolean north) {
		// utm never changes, so only the first entry of each datum table is ever read.
		int utm = 0;
		double[] datumEqRad = { 6378137.0D, 6378137.0D, 6378137.0D, 6378135.0D, 6378160.0D, 6378245.0D, 6378206.4D,
				6378388.0D, 6378388.0D, 6378249.1D, 6378206.4D, 6377563.4D, 6377397.2D, 6377276.3D };

		double[] datumFlat = { 298.2572236D, 298.2572236D, 298.2572215D, 298.2597208D, 298.2497323D, 298.2997381D,
				294.9786982D, 296.9993621D, 296.9993621D, 293.4660167D, 294.9786982D, 299.3247788D, 299.1527052D,
				300.8021499D };

		double a = datumEqRad[utm];
		// The table holds inverse flattening, so f is its reciprocal; b is then the polar radius
		// and e the first eccentricity.
		double f = 1 / datumFlat[utm];
		double drad = 2 * Math.PI / 360.0D;
		double k0 = 0.9996D;
		double b = a * (1 - f);
		double e = Math.sqrt(1 - b / a * (b / a));

		// Square of the eccentricity
		double e1sq = 1 - b / a * (b / a);

		// Second eccentricity squared
		double e0sq = e * e / (1 - e * e);

		// Easting must lie in 160,000 to 840,000 m, a narrower band than utmToLatLng accepts.
		if (x < 160000 || x > 840000) {
			logger.error("Outside permissible range of easting values.");
			return null;
		}

		else if (y < 0) {
			logger.error("Negative values are not allowed for northing.");
			return null;
		}

		else if (y > 10000000) {
			logger.error("Northing may not exceed 10,000,000.");
			return null;
		}

		else {
			// Central meridian of the zone
			double zcm = 3 + 6 * (utmz - 1) - 180;

			double e1 = (1 - Math.sqrt(1 - e * e)) / (1 + Math.sqrt(1 - e * e));
			int M0 = 0;
			double M = 0;

			// For the southern hemisphere the false northing is removed, so M is zero or negative;
			// M0 is zero and adds nothing.
			if (!north) {
				M = M0 + (y - 10000000) / k0;
			} else {
				M = M0 + y / k0;
			}

			double mu = M / (a * (1.0D - e1sq * (1.0D / 4 + e1sq * (3.0D / 64 + 5.0D * e1sq / 256.0D))));

			// phi1 is the footpoint latitude in radians, recovered from mu by a series in e1.
			double phi1 = mu + e1 * (3.0D / 2 - 27.0D * e1 * e1 / 32.0D) * Math.sin(2.0D * mu)
					+ e1 * e1 * (21.0D / 16 - 55 * e1 * e1 / 32) * Math.sin(4 * mu) + (e1 * e1 * e1)
					* (Math.sin(6 * mu) * 151 / 96 + e1 * Math.sin(8 * mu) * 1097 / 512);

			double C1 = e0sq * Math.pow(Math.cos(phi1), 2);
			double T1 = Math.pow(Math.tan(phi1), 2);
			double N1 = a / Math.sqrt(1 - Math.pow((e * Math.sin(phi1)), 2));
			double R1 = N1 * (1 - e * e) / (1 - Math.pow((e * Math.sin(phi1)), 2));
			// D1 is the offset from the central meridian scaled by N1 and k0; at easting 500,000
			// it is 0, so phi equals phi1 and the longitude equals zcm.
			double D1 = (x - 500000) / (N1 * k0);

			// phi holds only the correction series in D1 here; it becomes the latitude once it is
			// subtracted from phi1.
			double phi = D1 * D1 * (0.5D - D1 * D1 * (5.0D + 3.0D * T1 + 10 * C1 - 4.0D * C1 * C1 - 9 * e0sq) / 24.0D);

			phi = phi
					+ Math.pow(D1, 6)
					* (61.0D + 90.0D * T1 + 298.0D * C1 + 45.0D * T1 * T1 - 252.0D * e0sq - 3.0D * C1 * C1) / 720.0D;

			phi = phi1 - N1 * Math.tan(phi1) / R1 * phi;

			// phi is in radians; convert to degrees, truncated to 6 decimal places
			double outLat = Math.floor(1000000.0D * phi / drad) / 1000000.0D;

			double lng = D1 * (1.0D + D1 * D1 * ((-1.0D - 2 * T1 - C1) / 6.0D + D1 * D1 * (5.0D - 2.0D * C1 + 28.0D * T1
					- 3.0D * C1 * C1 + 8.0D * e0sq + 24.0D * T1 * T1) / 120.0D))
					/ Math.cos(phi1);

			double lngd = zcm + lng / drad;

			// Math.floor rounds toward negative infinity, so negative results move away from zero:
			// -45.1234567 becomes -45.123457.
			double outLon = Math.floor(1000000.0D * lngd) / 1000000.0D;

			return new Coordenada(outLat, outLon);
		}

	}

	public static Double toDegrees(Double rad) {
		return rad / Math.PI * 180;
	}

	public static Coordenada utmToLatLng(Double easting, Double northing, Integer zoneNum, String zoneLetter,
			Boolean northern) {

		// strict never changes, so the easting and northing checks always run.
		boolean strict = true;

		// java.lang.Error is thrown here, which a catch of Exception does not intercept.
		if (zoneLetter == null && northern == null)
			throw new Error("either zoneLetter or northern needs to be set");

		else if (zoneLetter != null && northern != null)
			throw new Error("set either zoneLetter or northern, but not both");

		if (strict) {
			if (easting < 100000 || easting >= 1000000)
				throw new RuntimeException("easting out of range (must be between 100 000 m and 999 999 m)");
			if (northing < 0 || northing > 10000000)
				throw new RuntimeException("northing out of range (must be between 0 m and 10 000 000 m)");
		}

		if (!(zoneNum >= 1 && zoneNum <= 60))
			throw new RuntimeException("zone number out of range (must be between 1 and 60)");

		String ZONE_LETTERS = "CDEFGHJKLMNPQRSTUVWXX";

		if (zoneLetter != null) {
			zoneLetter = zoneLetter.toUpperCase();

			if (zoneLetter.length() != 1 || ZONE_LETTERS.indexOf(zoneLetter) == -1)
				throw new RuntimeException("zone letter out of range (must be between C and X)");

			// Letters from N onwards are in the northern hemisphere
			northern = zoneLetter.charAt(0) >= 'N';
		}

		// Constants:
		double K0 = 0.9996; // UTM scale on the central meridian
		// E is the first eccentricity squared; M1 scales the meridian arc into mu, and P2 to P5
		// are footpoint-latitude series terms in powers of _E.
		double E = 0.00669438; // eccentricity squared
		double E2 = Math.pow(E, 2);
		double E3 = Math.pow(E, 3);
		double E_P2 = E / (1.0 - E); // eccentricity prime squared
		double SQRT_E = Math.sqrt(1 - E);
		double _E = (1 - SQRT_E) / (1 + SQRT_E);
		double _E2 = Math.pow(_E, 2);
		double _E3 = Math.pow(_E, 3);
		double _E4 = Math.pow(_E, 4);
		double _E5 = Math.pow(_E, 5);
		double M1 = (1 - E / 4 - 3 * E2 / 64 - 5 * E3 / 256);
		double P2 = (3 * _E / 2 - 27 * _E3 / 32 + 269 * _E5 / 512);
		double P3 = (21 * _E2 / 16 - 55 * _E4 / 32);
		double P4 = (151 * _E3 / 96 - 417 * _E5 / 128);
		double P5 = (1097 * _E4 / 512);
		int R = 6378137; // earth radius

		double x = easting - 500000; // remove 500,000 meter offset for longitude

		Double y = northing;
		// Past the letter check, northern cannot be null, because either the caller set it or it
		// was derived from the letter.
		if (!northern) {
			y = y - 10000000; // remove 10,000,000 meter offset used for southern
								// hemisphere
		}

		// Southern example: a northing of 10,000,000 gives y = 0, so mu, pRad and the latitude are
		// all 0.
		double m = y / K0;
		double mu = m / (R * M1);

		double pRad = (mu + P2 * Math.sin(2 * mu) + P3 * Math.sin(4 * mu) + P4 * Math.sin(6 * mu) + P5
				* Math.sin(8 * mu));

		double pSin = Math.sin(pRad);
		double pSin2 = Math.pow(pSin, 2);

		double pCos = Math.cos(pRad);

		double pTan = Math.tan(pRad);
		double pTan2 = Math.pow(pTan, 2);
		double pTan4 = Math.pow(pTan, 4);

		double epSin = 1 - E * pSin2;
		double epSinSqrt = Math.sqrt(epSin);

		double n = R / epSinSqrt;
		// r equals the ratio of the meridian radius to n, so pTan / r below is n·tan / meridian
		// radius.
		double r = (1 - E) / epSin;

		double c = E_P2 * pCos * pCos;
		double c2 = c * c;

		// At easting 500,000, d is 0, so the longitude term vanishes and the result is the central
		// meridian, for example -45 for zone 23.
		double d = x / (n * K0);
		double d2 = Math.pow(d, 2);
		double d3 = Math.pow(d, 3);
		double d4 = Math.pow(d, 4);
		double d5 = Math.pow(d, 5);
		double d6 = Math.pow(d, 6);

		double latitude = (pRad - (pTan / r) * (d2 / 2 - d4 / 24.0D * (5 + 3 * pTan2 + 10 * c - 4 * c2 - 9 * E_P2))
				+ d6 / 720 * (61 + 90 * pTan2 + 298 * c + 45 * pTan4 - 252 * E_P2 - 3 * c2));

		double longitude = (d - d3 / 6.0D * (1 + 2 * pTan2 + c) + d5 / 120.0D * (5 - 2 * c + 28 * pTan2 - 3 * c2 + 8
				* E_P2 + 24 * pTan4))
				/ pCos;

		// Both values come out in unrounded degrees, and the zone's central longitude is added to
		// the offset longitude.
		return new Coordenada(toDegrees(latitude), (toDegrees(longitude) + zoneNumberToCentralLongitude(zoneNum)));

	}
}
