package br.com.galmetec.gesconsys.validators;

/**
 * Check of a CPF given as 11 digits: both check digits must match the modulo-11 rule and the
 * number must not be one digit repeated.
 */
public class CPFValidator {

	private CPFValidator() {
	}

	/**
	 * "52998224725" is valid; "52998224726" and "11111111111" are not.
	 */
	public static boolean isValid(String cpf) {
		if (cpf == null || !cpf.matches("\\d{11}") || cpf.chars().distinct().count() == 1) {
			return false;
		}
		return digito(cpf, 9) == cpf.charAt(9) - '0' && digito(cpf, 10) == cpf.charAt(10) - '0';
	}

	/**
	 * Check digit over the first {@code tamanho} digits, weighted from tamanho + 1 down to 2.
	 */
	private static int digito(String cpf, int tamanho) {
		int soma = 0;
		for (int i = 0; i < tamanho; i++) {
			soma += (cpf.charAt(i) - '0') * (tamanho + 1 - i);
		}
		int resto = (soma * 10) % 11;
		return resto == 10 ? 0 : resto;
	}
}
