/*
 * Carries the data for a new correspondence and turns it into a Correspondencia entity. Lombok's
 * @Data generates the accessors that the static toCorrespondencia reads. That method fills in the
 * entity's key company, its reference period, a single correspondence type chosen from a
 * parent/child pair, and the scalar fields. The anexos and destinatarios lists travel alongside in
 * the VO and are left for the caller to handle.
 */
package br.com.galmetec.gesconsys.vos;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import lombok.Data;

/**
 * DTO for a new {@link Correspondencia}, with its {@link CorrespondenciaAnexo} and
 * {@link CorrespondenciaDestinatario} lists.
 * 
 */
@Data
public class NovaCorrespondenciaVO implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after recompilation,
     * as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = -4144675784057910193L;


    /**
     * Copies the fields of the VO into a new {@link Correspondencia}; anexos and destinatarios are not copied.
     */
    public static final Correspondencia toCorrespondencia(final NovaCorrespondenciaVO corresp) {
        Correspondencia correspData = new Correspondencia();
        // idEmpresa is copied only when present, so a null in the VO leaves whatever key value the
        // new entity already holds.
        if (corresp.getIdEmpresa() != null) {
            correspData.getId().setIdEmpresa(corresp.getIdEmpresa());
        }
        correspData.setAnoReferencia(corresp.getAnoReferencia());
        correspData.setMesReferencia(corresp.getMesReferencia());
        /*
         * se o tipo filho estiver preenchido, valerá ele, se estiver vazio, vale o tipo pai.
         */
        if (corresp.getIdTipoCorrespondenciaFilho() != null) {
            // Child wins over parent: filho=5 with pai=3 gives 5, and filho=null with pai=3 gives
            // 3. When both are null the setter is never called and the entity keeps its default
            // type.
            correspData.setIdTipoCorrespondencia(corresp.idTipoCorrespondenciaFilho);
        } else if (corresp.getIdTipoCorrespondenciaPai() != null) {
            correspData.setIdTipoCorrespondencia(corresp.idTipoCorrespondenciaPai);
        }
        // Everything from here on is copied as-is, nulls included; no validation or defaulting
        // happens in this method.
        correspData.setRestrita(corresp.getRestrita());
        // Several VO names differ from the entity's: numeroDocumento, numeroProcesso and
        // numeroProtocoloInterno go to Nro setters, and idSetorEntidade goes to setIdSetor.
        // Renaming either side means updating these pairs.
        correspData.setNroDocumento(corresp.getNumeroDocumento());
        correspData.setNroProcesso(corresp.getNumeroProcesso());
        correspData.setIdArea(corresp.getIdArea());
        correspData.setIdResponsavelArea(corresp.getIdResponsavelArea());
        correspData.setAssunto(corresp.getAssunto());
        correspData.setIdEntidade(corresp.getIdEntidade());
        correspData.setIdEntidade2(corresp.getIdEntidade2());
        correspData.setIdEntidade3(corresp.getIdEntidade3());
        correspData.setIdEntidade4(corresp.getIdEntidade4());
        correspData.setIdSetor(corresp.getIdSetorEntidade());
        correspData.setIdResponsavelSetor(corresp.getIdResponsavelSetor());
        correspData.setDatElaboracao(corresp.getDatElaboracao());
        correspData.setDatRecebimento(corresp.getDatRecebimento());
        correspData.setTipoPrazo(corresp.getTipoPrazo());
        correspData.setPrazoOficio(corresp.getPrazoOficio());
        correspData.setPrazoInterno(corresp.getPrazoInterno());
        correspData.setDatFinalProtocolo(corresp.getDatFinalProtocolo());
        correspData.setNroProtocoloInterno(corresp.getNumeroProtocoloInterno());
        correspData.setDescricaoHistorico(corresp.getDescricaoHistorico());
        return correspData;
    }


    /**
     * Chave primária composta.
     */
    private Integer idEmpresa;

    private Integer anoReferencia;

    private Integer mesReferencia;

    private String classeDocumento;

    /**
     * Tipo de correspondência usado quando idTipoCorrespondenciaFilho está vazio.
     */
    private Integer idTipoCorrespondenciaPai;

    /**
     * Tipo de correspondência que, quando preenchido, prevalece sobre idTipoCorrespondenciaPai.
     */
    private Integer idTipoCorrespondenciaFilho;

    private Integer restrita;

    private String numeroDocumento;

    private String numeroProcesso;

    private Integer idArea;

    private Integer idResponsavelArea;

    private String assunto;

    private Integer idEntidade;

    private Integer idEntidade2;

    private Integer idEntidade3;

    private Integer idEntidade4;

    private Integer idSetorEntidade;

    private Integer idResponsavelSetor;

    /**
     * Dates are LocalDate values with no time or zone, and they reach the entity unchanged.
     */
    private LocalDate datElaboracao;

    private LocalDate datRecebimento;

    private String tipoPrazo;

    private Integer prazoOficio;

    private Integer prazoInterno;

    private LocalDate datFinalProtocolo;

    private String numeroProtocoloInterno;

    private String descricaoHistorico;

    /**
     * lista de anexos
     */
    private List<CorrespondenciaAnexo> anexos;

    /**
     * Lista de destinatários
     */
    private List<CorrespondenciaDestinatario> destinatarios;
}
