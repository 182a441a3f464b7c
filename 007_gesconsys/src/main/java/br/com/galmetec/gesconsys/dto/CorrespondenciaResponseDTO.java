/*
 * Builds a response record from a Correspondencia. It nests summaries of the company, the document
 * type and each responsible party, and turns the numeric restriction flag into a Boolean.
 */
package br.com.galmetec.gesconsys.dto;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.dto.geral.EmpresaResumoDTO;

import java.util.List;

public record CorrespondenciaResponseDTO(Integer idCorrespondencia, EmpresaResumoDTO empresa,
                                         String nroDocumento, String nroCarta,
                                         String nroProtocolo, String nroProtocoloInterno,
                                         TipoDocumentoResumoDTO tipoCorrespondencia,
                                         Integer anoReferencia, Integer mesReferencia, String nroProcesso,
                                         Boolean restrita, String assunto, Integer idEntidade,
                                         Integer idSetorEntidade, List<CorrespondenciaResponsavelDTO> responsaveis) {

    public static CorrespondenciaResponseDTO from(Correspondencia c) {
        // c and its getResponsaveis collection are dereferenced without a check, so neither may be
        // null. Only an Integer equal to 1 makes restrita true; 0, 2 or null all give false, so
        // that component is never null. getIdSetor fills idSetorEntidade. The responsible parties
        // are mapped in iteration order into an unmodifiable list, and a null element becomes a
        // null entry.
        return new CorrespondenciaResponseDTO(
                c.getId() != null ? c.getId().getIdCorrespondencia() : null,
                c.getEmpresa() != null ? EmpresaResumoDTO.from(c.getEmpresa()) : null,
                c.getNroDocumento(),
                c.getNroCarta(),
                c.getNroProtocolo(),
                c.getNroProtocoloInterno(),
                TipoDocumentoResumoDTO.from(c.getTipoCorrespondencia()),
                c.getAnoReferencia(),
                c.getMesReferencia(),
                c.getNroProcesso(),
                Integer.valueOf(1).equals(c.getRestrita()),
                c.getAssunto(),
                c.getIdEntidade(),
                c.getIdSetor(),
                c.getResponsaveis().stream().map(CorrespondenciaResponsavelDTO::from).toList()
        );
    }
}
