/*
 * Converts Portuguese "month/year" text into a LocalDate for the first day of that month. It
 * returns null for null, empty, malformed or unknown input.
 */
package br.com.galmetec.gesconsys.utils;

import java.time.LocalDate;
import java.util.HashMap;

public class DateUtils {

	/**
	 *  Dada uma descrição de mês e ano (mês/ano), retorna data em formato LocalDate.
	 * @param monthYear Texto no padrão mês/ano (ex.: jan/2023 ou janeiro/2023)
	 * @return Retorna uma instancia de LocalDate ou null.
	 */
	public static LocalDate parseFromMonthYear(String monthYear) {
		if(monthYear == null || monthYear.isEmpty()) {
			return null;
		}
		
		HashMap<String, Integer> shortMeses = new HashMap<>();
		shortMeses.put("jan", 1);shortMeses.put("fev", 2);
		shortMeses.put("mar", 3);shortMeses.put("abr", 4);
		shortMeses.put("mai", 5);shortMeses.put("jun", 6);
		shortMeses.put("jul", 7);shortMeses.put("ago", 8);
		shortMeses.put("set", 9);shortMeses.put("out", 10);
		shortMeses.put("nov", 11);shortMeses.put("dez", 12);
		
		HashMap<String, Integer> longMeses = new HashMap<>();
		longMeses.put("janeiro", 1);longMeses.put("fevereiro", 2);
		longMeses.put("março", 3);longMeses.put("abril", 4);
		longMeses.put("maio", 5);longMeses.put("junho", 6);
		longMeses.put("julho", 7);longMeses.put("agosto", 8);
		longMeses.put("setembro", 9);longMeses.put("outubro", 10);
		longMeses.put("novembro", 11);longMeses.put("dezembro", 12);
		
		String [] padrao = monthYear.split("/");
		
		// Only the first two parts split on "/" are read, so "jan/2023/x" still parses as January
		// 2023.
		if(padrao.length < 2) {
			return null;
		}
		
		int ano;
		try {
			ano = Integer.valueOf(padrao[1].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		int mes = 0;
		
		String mesTxt = padrao[0].trim();
		
		// The lookup is exact and case-sensitive after trimming: "jan/2023" gives 2023-01-01,
		// while "Jan/2023" yields null.
		if(shortMeses.containsKey(mesTxt)) {
			mes = shortMeses.get(mesTxt);
		}
		else if(longMeses.containsKey(mesTxt)) {
			mes = longMeses.get(mesTxt);
		}
		
		// mes stays 0 when neither map holds the text, and 0 serves as the not-found marker.
		if(mes == 0) {
			return null;
		}
		
		// A year outside LocalDate's range, such as 2000000000, makes this call throw
		// DateTimeException instead of returning null.
		return LocalDate.of(ano, mes, 1);
	}
}
