/*
 * Defines the three view modes, each with a string code and a display label. Codes are matched
 * case-insensitively, and an unknown or null code gives either an exception or null, depending on
 * the method used.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Visao {

	PADRAO("1", "Padrão"),
	LISTA("2", "Lista"),
	DOCUMENTOS("3", "Documentos");

	private String code;

	private String name;

	/**
	 * Returns the first constant whose code equals the argument ignoring case. A null argument
	 * matches nothing, so the result is empty.
	 */
	public static Optional<Visao> fromString(String code) {
		return Arrays.stream(Visao.values()).filter(v -> v.code.equalsIgnoreCase(code)).findFirst();
	}

	@JsonCreator
    public static Visao fromValue(String value) {
        return fromString(value).orElseThrow(() -> new IllegalArgumentException("Visão inválida: " + value));
    }
	
	public static Visao fromStringOrNull(String code) {
		return fromString(code).orElse(null);
	}

}
