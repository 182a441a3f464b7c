package br.com.galmetec.gesconsys.dto;

/**
 * Request body naming the document type to set on a correspondence.
 */
public record TipoDocumentoRequestDTO(Integer idTipoDocumento) {
}
