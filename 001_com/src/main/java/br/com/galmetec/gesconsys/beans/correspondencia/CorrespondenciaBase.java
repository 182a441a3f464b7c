/*
 * JPA entity for the correspondencia table, with a composite key, subject, document/protocol/draft
 * numbers and two integer status codes. Two derived getters turn those codes into Portuguese
 * display labels. Lombok generates accessors, equals, hashCode and toString, but leaves the lazily
 * loaded approver out of the last three.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString(exclude = { "responsavelAprovacaoCarta" })
@EqualsAndHashCode(exclude = { "responsavelAprovacaoCarta" })
@NoArgsConstructor
@Entity
@Table(name = "correspondencia")
public class CorrespondenciaBase implements Serializable {

    private static final long serialVersionUID = 6695109949388704281L;

    @EmbeddedId
    private CorrespondenciaPK id;

    @Column(name = "des_assunto", length = 400)
    private String assunto;

    @Column(name = "des_nro_documento", length = 60)
    private String nroDocumento;

    @Column(name = "des_nro_protocolo", length = 60)
    private String nroProtocolo;

    @Column(name = "des_nro_minuta", length = 30)
    private String nroMinuta;

    @Column(name = "ind_status", nullable = false)
    private Integer status;

    @Column(name = "ind_status_aprovacao")
    private Integer statusAprovacao;


    // Read-only association: insertable and updatable are false, so assigning this field never
    // changes the stored oid_resp_aprova_carta column.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_resp_aprova_carta", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    private Usuario responsavelAprovacaoCarta;



    // Compares status with the TipoStatusCorrespondencia codes in order. A null status gives
    // "Indefinido"; an unmatched code gives an empty string.
    public String getStatusDesc() {
        if(this.getStatus() == null){
            return "Indefinido";
        }
        if(this.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())){
            return "Em Andamento";
        }
        if(this.getStatus().equals(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode())){
            return "Revisão das respostas";
        }
        if(this.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode())){
            return "Protocolado";
        }
        if(this.getStatus().equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode())){
            return "Encerrado sem protocolo";
        }

        // ENCERRADO counts as "Protocolado" when a protocol number exists. For example,
        // nroProtocolo "123" gives "Protocolado", while null or "" gives "Encerrado".
        if(this.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode())){
            if(nroProtocolo != null && !nroProtocolo.isEmpty()){
                return "Protocolado";
            }else{
                return "Encerrado";
            }
        }

        return "";
    }

    // A null statusAprovacao means approval has not started. An unmatched code returns null,
    // unlike getStatusDesc, which returns "".
    public String getStatusAprovacaoDesc() {
        if(statusAprovacao == null){
            return "Não Iniciada";
        }
        if(statusAprovacao.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode())){
            return "Aguardando Minuta";
        }
        if(statusAprovacao.equals(TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA.getCode())){
            return "Minuta incluída, aguardando aprovadores";
        }
        if(statusAprovacao.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode())){
            StringBuilder outAprova = new StringBuilder();
            outAprova.append("Aguardando aprovação");
            // Reading the approver's name goes through the lazy association. Without an approver,
            // the label is just "Aguardando aprovação".
            if(responsavelAprovacaoCarta != null){
                outAprova.append(" - ").append(responsavelAprovacaoCarta.getNome());
            }
            return outAprova.toString();
        }

        if(statusAprovacao.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode())){
            return "Aguardando Protocolo";
        }

        return null;
    }


}
