/*
 * Response record of a document type. It flattens the entity's composite key into idEmpresa and
 * idTipoDocumento and copies parent type, description, class, entity, modules, response, colour
 * hash and status unchanged.
 */
package br.com.galmetec.gesconsys.dto;

import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

public record TipoDocumentoResponseDTO(Integer idEmpresa, Integer idTipoDocumento, Integer idTipoDocumentoPai,
                                       String descricao, String classe, Integer idEntidade, String modulos,
                                       Integer resposta, String hashCor, String status) {

    /**
     * tipo must not be null; a null key gives null for both key fields.
     */
    public static TipoDocumentoResponseDTO from(TipoDocumento tipo) {
        // getId() is checked separately for each key field, so a type without a key still
        // converts, with both key fields null.
        return new TipoDocumentoResponseDTO(
                tipo.getId() != null ? tipo.getId().getIdEmpresa() : null,
                tipo.getId() != null ? tipo.getId().getIdTipoDocumento() : null,
                tipo.getIdTipoDocumentoPai(),
                tipo.getDescricao(),
                tipo.getClasse(),
                tipo.getIdEntidade(),
                tipo.getModulos(),
                tipo.getResposta(),
                tipo.getHashCor(),
                tipo.getStatus());
    }
}
