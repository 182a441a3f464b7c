package br.com.galmetec.gesconsys.dto;

import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

public record TipoDocumentoResumoDTO(Integer idTipoDocumento, String descricao, String classe) {

    /**
     * A missing type maps to null, so optional relations can be passed.
     */
    public static TipoDocumentoResumoDTO from(TipoDocumento tipo) {
        if (tipo == null) {
            return null;
        }
        return new TipoDocumentoResumoDTO(
                tipo.getId() != null ? tipo.getId().getIdTipoDocumento() : null,
                tipo.getDescricao(),
                tipo.getClasse());
    }
}
