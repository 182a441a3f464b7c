package br.com.galmetec.gesconsys.validators;

/**
 * Check of a CNPJ given as 14 digits: both check digits must match the modulo-11 rule and the
 * number must not be one digit repeated.
 */
public class CNPJValidator {

	private static final int[] PESOS_1 = { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
	private static final int[] PESOS_2 = { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

	private CNPJValidator() {
	}

	/**
	 * "11222333000181" is valid; "11222333000182" and "00000000000000" are not.
	 */
	public static boolean isValid(String cnpj) {
		if (cnpj == null || !cnpj.matches("\\d{14}") || cnpj.chars().distinct().count() == 1) {
			return false;
		}
		return digito(cnpj, PESOS_1) == cnpj.charAt(12) - '0' && digito(cnpj, PESOS_2) == cnpj.charAt(13) - '0';
	}

	private static int digito(String cnpj, int[] pesos) {
		int soma = 0;
		for (int i = 0; i < pesos.length; i++) {
			soma += (cnpj.charAt(i) - '0') * pesos[i];
		}
		int resto = soma % 11;
		return resto < 2 ? 0 : 11 - resto;
	}
}
