package br.com.galmetec.gesconsys.business.helper.integracao;

/**
 * Máscara de documentos pessoais (CPF/CNPJ) na integração de demandas: só os dígitos do meio ficam visíveis.
 */
public final class MascaraPiiUtils {

	private MascaraPiiUtils() {
	}

	/** {@code 123.456.789-01} vira {@code ***.456.789-**}. Nulo ou sem 11 dígitos: nulo ou tudo mascarado. */
	public static String mascararCpf(String cpf) {
		String digitos = digitos(cpf);
		if (digitos == null) {
			return null;
		}
		if (digitos.length() != 11) {
			return "*".repeat(digitos.length());
		}
		return "***." + digitos.substring(3, 6) + "." + digitos.substring(6, 9) + "-**";
	}

	/** {@code 12.345.678/0001-90} vira {@code **.345.678/****-**}. Nulo ou sem 14 dígitos: nulo ou tudo mascarado. */
	public static String mascararCnpj(String cnpj) {
		String digitos = digitos(cnpj);
		if (digitos == null) {
			return null;
		}
		if (digitos.length() != 14) {
			return "*".repeat(digitos.length());
		}
		return "**." + digitos.substring(2, 5) + "." + digitos.substring(5, 8) + "/****-**";
	}

	private static String digitos(String valor) {
		return valor == null || valor.isBlank() ? null : valor.replaceAll("\\D", "");
	}
}
