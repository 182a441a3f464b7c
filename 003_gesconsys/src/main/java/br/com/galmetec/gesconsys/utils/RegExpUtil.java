package br.com.galmetec.gesconsys.utils;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex-based helpers for digit extraction, Brazilian document formatting and label normalisation.
 */
public class RegExpUtil {

	private static String ONLY_DIGITS = "\\D";
	private static String DIGITS_DECIMALS = "-?\\d+(,\\d+)*(\\.\\d+(,\\d+)?)?";
	private static String CEP_PATTERN = "(\\d{2,2})(\\d{3,3})(\\d{2,2})";
	private static String CPF_PATTERN = "(\\d{3,3})(\\d{3,3})(\\d{3,3})(\\d{2,2})";
	private static String CNPJ_PATTERN = "(\\d{2,3})(\\d{3,3})(\\d{3,3})(\\d{4,4})(\\d{2,2})";

	/**
	 * Returns only numbers present in a string.
	 * 
	 * @param sourceString
	 * @return {@code String}
	 */
	public static String onlyNumbers(String sourceString) {
		// Removes every non-digit character, so "12.345-678" becomes "12345678". Null input
		// throws.
		return sourceString.replaceAll(ONLY_DIGITS, "");
	}

	/**
	 * 
	 * Returns only numbers with decimals present in a string.
	 * 
	 * @param sourceString
	 * @return {@code String}
	 */
	public static String onlyNumbersWithDecimals(String sourceString) {
		Pattern pattern = Pattern.compile(DIGITS_DECIMALS, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(sourceString);
		// Only the first match is returned. "R$ -1,234.56" yields "-1,234.56", and text with no
		// digit yields null.
		if (matcher.find()) {
			return matcher.group(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns a formatted CEP ({@code String}).
	 * 
	 * @param cepNumber
	 * @return {@code String}
	 */
	public static String formatCEP(String cepNumber) {
		Pattern cpfPattern = Pattern.compile(CEP_PATTERN);
		Matcher matcher = cpfPattern.matcher(cepNumber);
		if (matcher.groupCount() == 3) {
			// "12345678" becomes "12.345-678". If nothing matches, the input comes back unchanged.
			return matcher.replaceAll("$1.$2-$3");
		} else {
			return "";
		}
	}

	/**
	 * Returns a formatted CPF ({@code String}).
	 * 
	 * @param cpfNumber
	 * @return {@code String}
	 */
	public static String formatCPF(String cpfNumber) {
		Pattern cpfPattern = Pattern.compile(CPF_PATTERN);
		Matcher matcher = cpfPattern.matcher(cpfNumber);
		if (matcher.groupCount() == 4) {
			// "12345678901" becomes "123.456.789-01".
			return matcher.replaceAll("$1.$2.$3-$4");
		} else {
			return "";
		}
	}

	/**
	 * Returns a formatted CNPJ ({@code String}).
	 * 
	 * @param cnpjNumber
	 * @return {@code String}
	 */
	public static String formatCNPJ(String cnpjNumber) {
		Pattern cpfPattern = Pattern.compile(CNPJ_PATTERN);
		Matcher matcher = cpfPattern.matcher(cnpjNumber);
		if (matcher.groupCount() == 5) {
			// The first group takes 2 or 3 digits, so 14 digits such as "11222333000181" become
			// "11.222.333/0001-81".
			return matcher.replaceAll("$1.$2.$3/$4-$5");
		} else {
			return "";
		}
	}

	/**
	 * Removes accents and some other chars.
	 * 
	 * @param sourceString
	 *            Source string.
	 * @return {@code String} Refactored String.
	 */
	@Deprecated
	private static String removeAccents(String sourceString) {

		final String[] fromChars = { "áàãâä", "éèêë", "íìîï", "óòõôö", "úùûü", "ç",
				"ÁÀÃÂÄ", "ÉÈÊË", "ÍÌÎÏ", "ÓÒÕÔÖ", "ÚÙÛÜ", "Ç", "?!()º" };

		final String[] rawString = { "a", "e", "i", "o", "u", "c",
				"A", "E", "I", "O", "U", "C", "" };

		String resultStr = sourceString;

		// fromChars and rawString are paired by index. Every character in fromChars[i] becomes
		// rawString[i]. The last set maps to the empty string, which deletes those characters.
		for (int i = 0; i < rawString.length; i++) {
			resultStr = resultStr.replaceAll("[" + fromChars[i] + "]",
					rawString[i]);
		}

		return resultStr;
	}

	/**
	 * Remove acentos de uma letra
	 * 
	 * @param acentuada
	 * @return
	 */
	public static String removerAcentos(String acentuada) {
		CharSequence cs = new StringBuilder(acentuada);
		// NFKD splits each accented letter into a base letter plus combining marks, and the marks
		// are then stripped.
		return Normalizer.normalize(cs, Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Create a {@code String} with short and refactored name. Ex: Petróleo Brasileiro S/A -> PETROLEO_BRASILEIRO_SA
	 * 
	 * @param label
	 *            The long Label to be refactored.
	 * @return The refactored label as {@code String}
	 */
	public static String makeRefCode(String label) {
		String output = label;

		// Remove acentos e caracteres especiais.
		output = removeAccents(output);

		// Remove conjunções.
		output = output.replaceAll(" d[aeo] ", " ").replaceAll(" com ", " ").replaceAll(" para ", " ");

		// Remove espaços por underline '_' e o que não for letras e dígitos..
		output = output.replaceAll(" ", "_").replaceAll("\\W", "");

		// Formata para upper case.
		return output.toUpperCase();
	}

}
