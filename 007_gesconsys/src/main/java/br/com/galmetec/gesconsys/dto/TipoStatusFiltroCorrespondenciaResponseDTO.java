/*
 * Immutable pair of a code and a display name, returned as one response item.
 */
package br.com.galmetec.gesconsys.dto;

public record TipoStatusFiltroCorrespondenciaResponseDTO(String code, String name) {
}
