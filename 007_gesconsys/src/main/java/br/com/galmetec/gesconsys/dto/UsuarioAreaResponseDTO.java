/*
 * Flattens a UsuarioArea entity into an immutable response record. The composite key supplies the
 * user and area ids, the user becomes a UsuarioResumoDTO summary, and the area contributes only
 * its sigla and description.
 */
package br.com.galmetec.gesconsys.dto;

import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.dto.geral.UsuarioResumoDTO;

public record UsuarioAreaResponseDTO(Integer idUsuario, Integer idArea, Integer idEmpresa, String modulos,
                                     UsuarioResumoDTO usuario, String siglaArea, String descricaoArea) {

    /**
     * usuarioArea and its key must not be null. A missing area leaves its sigla and description
     * null.
     */
    public static UsuarioAreaResponseDTO from(UsuarioArea usuarioArea) {
        // idEmpresa and modulos are copied as they are, so either can be null. The area is checked
        // separately for each of its two fields. The user summary comes from
        // UsuarioResumoDTO.from.
        return new UsuarioAreaResponseDTO(
                usuarioArea.getId().getIdUsuario(),
                usuarioArea.getId().getIdArea(),
                usuarioArea.getIdEmpresa(),
                usuarioArea.getModulos(),
                UsuarioResumoDTO.from(usuarioArea.getUsuario()),
                usuarioArea.getArea() != null ? usuarioArea.getArea().getSigla() : null,
                usuarioArea.getArea() != null ? usuarioArea.getArea().getDescricao() : null);
    }
}
