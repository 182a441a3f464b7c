/*
 * Read-only response record for a company area's responsible person, built by from() out of an
 * EmpresaAreaResponsavel: the embedded key is split into area and sequence fields, and the user is
 * reduced to a summary.
 */
package br.com.galmetec.gesconsys.dto;

import br.com.galmetec.gesconsys.beans.geral.EmpresaAreaResponsavel;
import br.com.galmetec.gesconsys.dto.geral.UsuarioResumoDTO;

public record EmpresaAreaResponsavelResponseDTO(Integer idArea, Integer sequencia, Integer idEmpresa,
                                                Integer idResponsavel, String copiaEmails,
                                                UsuarioResumoDTO responsavel) {

    /**
     * resp and its key must not be null. The responsible user is converted through
     * UsuarioResumoDTO.
     */
    public static EmpresaAreaResponsavelResponseDTO from(EmpresaAreaResponsavel resp) {
        // The key parts come from resp.getId(), while idEmpresa is read from the entity itself.
        return new EmpresaAreaResponsavelResponseDTO(
                resp.getId().getIdArea(),
                resp.getId().getSequencia(),
                resp.getIdEmpresa(),
                resp.getIdResponsavel(),
                resp.getCopiaEmails(),
                UsuarioResumoDTO.from(resp.getResponsavel()));
    }
}
