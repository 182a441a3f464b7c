/*
 * Checks that a string is an e-mail address by matching its trimmed text against one precompiled
 * pattern.
 */
package br.com.galmetec.gesconsys.validators;

import java.util.regex.Pattern;

/**
 * Check of an e-mail address in the form usuario@dominio.tld.
 */
public class EmailValidator {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
					+ "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	private EmailValidator() {
	}

	public static boolean isValid(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
