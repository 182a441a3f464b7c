/*
 * Immutable Hibernate Search projection of a correspondence, built through its projection
 * constructor from indexed fields. Company, entity, area, setor, document type, users and obra are
 * nested projection records. Status values stay as integer codes, and three methods turn prazo and
 * those codes into Portuguese display labels.
 */
package br.com.galmetec.gesconsys.vos;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.ProjectionConstructor;

public record CorrespondenciaProjection(
        CorrespondenciaPK id,
        Integer anoReferencia,
        Integer mesReferencia,
        String assunto,
        String nroDocumento,
        EmpresaProjection empresa,
        EntidadeProjection entidade,
        EmpresaAreaProjection area,
        LocalDate datElaboracao,
        LocalDate datRecebimento,
        SetorProjection setor,
        EntidadeProjection entidade2,
        String nroProcesso,
        Integer prazo,
        Integer prazoOficio,
        LocalDate datPrazoExterno,
        LocalDate datFinalProtocolo,
        TipoDocumentoProjection tipoCorrespondencia,
        String nroProtocoloInterno,
        Integer status,
        Integer statusAprovacao,
        Integer statusMinuta,
        Integer idAreaResposta,
        Integer idUsuarioResposta,
        Integer idAssinador,
        String nroMinuta,
        String nroCarta,
        LocalDate datEnvioConcessionaria,
        String nroVia,
        String nroProtocolo,
        UsuarioProjection responsavelAprovacaoCarta,
        EstruturaPerProjection obra,
        UsuarioProjection responsavel,
        UsuarioProjection responsavelArea,
        Integer envioProtocolo,
        Integer prioridade,
        String observacao,
        LocalDate datResposta,
        String observacaoEncerramento,
        LocalDateTime datHorCadastro) {

    @ProjectionConstructor
    public CorrespondenciaProjection {
    }

    /**
     * Zero counts as on time: prazo 0 gives "No prazo", -3 gives "Em atraso", and a missing prazo
     * gives null.
     */
    public String getPrazoAtualDesc() {

        if (this.prazo == null)
            return null;

        if (this.prazo >= 0)
            return "No prazo";

        return "Em atraso";
    }

    public String getStatusDesc() {

        if (this.status == null)
            return "Indefinido";

        TipoStatusCorrespondencia tipo = TipoStatusCorrespondencia.fromCode(this.status);
        // A code that fromCode does not map gives an empty string, unlike the "Indefinido" for a
        // missing status.
        if (tipo == null)
            return "";

        // A closed correspondence reads "Protocolado" once nroProtocolo holds text, otherwise
        // "Encerrado".
        if (tipo == TipoStatusCorrespondencia.ENCERRADO)
            return this.nroProtocolo == null || this.nroProtocolo.isEmpty() ? "Encerrado" : "Protocolado";

        return tipo.getDescricao();
    }

    /* Retorna a descrição do status de aprovação */
    public String getStatusAprovacaoDesc() {

        if (statusAprovacao == null)
            return "Não iniciada";

        // While a draft is awaited, a rejected earlier minuta changes the label; a null
        // statusMinuta reads as plain waiting.
        if (statusAprovacao.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode())) {
            if (statusMinuta != null && statusMinuta.equals(TipoStatusMinuta.MINUTA_REPROVADA.getCode())) {
                return "Minuta reprovada - aguardando nova minuta";
            } else {
                return "Aguardando minuta";
            }
        }

        if (statusAprovacao.equals(TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA.getCode()))
            return "Minuta incluída, aguardando aprovadores";

        if (statusAprovacao.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode())) {
            StringBuilder outAprova = new StringBuilder();
            outAprova.append("Aguardando aprovação");
            // With an approver set, the label becomes "Aguardando aprovação - " followed by that
            // user's nome.
            if (responsavelAprovacaoCarta != null) {
                outAprova.append(" - ").append(responsavelAprovacaoCarta.nome());
            }
            return outAprova.toString();
        }

        if (statusAprovacao.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()))
            return "Aguardando protocolo";

        // Any other code gets null, unlike the "Não iniciada" returned when no approval status
        // exists.
        return null;
    }

}
