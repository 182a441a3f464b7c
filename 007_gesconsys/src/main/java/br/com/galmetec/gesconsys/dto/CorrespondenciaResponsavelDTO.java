/*
 * Copies a CorrespondenciaResponsavel entity into an immutable record. Its composite id is split
 * into separate idEmpresa and idCorrespondencia components, and every other value is passed
 * through unchanged.
 */
package br.com.galmetec.gesconsys.dto;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;

import java.time.LocalDate;
import java.time.LocalDateTime;

public record CorrespondenciaResponsavelDTO(Integer idEmpresa, Integer idCorrespondencia, Integer idResponsavel, Integer ordem,
                                            Integer status, Integer prazo, LocalDate datPrevisaoResposta,
                                            Integer seqAnexo, String aprovacao, String reprovacao,
                                            LocalDateTime datHorAprovacao, LocalDateTime datHorReprovacao,
                                            Integer idUsuarioAprovacao, Integer idUsuarioReprovacao,
                                            LocalDateTime datHorCadastro) {

    public static CorrespondenciaResponsavelDTO from(CorrespondenciaResponsavel c) {
        // A null entity maps to a null DTO instead of raising an exception.
        if (c == null) return null;
        // When the entity has no id, both key components become null while the remaining fields
        // are still copied. For example, an entity with a null id and status 2 gives a DTO with
        // idEmpresa null, idCorrespondencia null and status 2.
        return new CorrespondenciaResponsavelDTO(
                c.getId() != null ? c.getId().getIdEmpresa() : null,
                c.getId() != null ? c.getId().getIdCorrespondencia() : null,
                c.getIdResponsavel(),
                c.getOrdem(),
                c.getStatus(),
                c.getPrazo(),
                c.getDatPrevisaoResposta(),
                c.getSeqAnexo(),
                c.getAprovacao(),
                c.getReprovacao(),
                c.getDatHorAprovacao(),
                c.getDatHorReprovacao(),
                c.getIdUsuarioAprovacao(),
                c.getIdUsuarioReprovacao(),
                c.getDatHorCadastro());
    }
}
