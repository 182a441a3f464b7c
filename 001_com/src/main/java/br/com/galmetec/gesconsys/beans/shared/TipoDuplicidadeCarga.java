/*
 * Chooses how a load treats duplicate records; fromParam matches a trimmed name
 * case-insensitively, so " permitir " gives PERMITIR.
 */
package br.com.galmetec.gesconsys.beans.shared;

/**
 * Tratamento de registros duplicados na carga.
 */
public enum TipoDuplicidadeCarga {

  IGNORAR,
  PERMITIR;

  public static TipoDuplicidadeCarga fromParam(String value) {
    if (value == null || value.trim().isEmpty()) {
      return IGNORAR;
    }
    for (TipoDuplicidadeCarga tipo : values()) {
      if (tipo.name().equalsIgnoreCase(value.trim())) {
        return tipo;
      }
    }
    // Unknown text falls back to IGNORAR, the same as null or blank input.
    return IGNORAR;
  }
}
