/*
 * Composite key of a notification correspondence row, made of company, notification and sequence
 * ids; getKeyTxt renders it as text.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
public class NotificacaoCorrespondenciaPK implements Serializable {
    
    @Serial
    private static final long serialVersionUID = 1740629891871516405L;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "oid_notificacao", nullable = false)
    private Integer idNotificacao;

    @Column(name = "seq_corresp", nullable = false)
    private Integer sequencia;
    
    /**
     * Appends each non-null part followed by a colon, in the order company, notification,
     * sequence. For example 1, 20 and 3 give "1:20:3:", with the notification null it gives
     * "1:3:", and all null gives an empty string.
     */
    public String getKeyTxt() {

        StringBuilder keyId = new StringBuilder();

        if (this.idEmpresa != null) {
            keyId.append(this.idEmpresa).append(":");
        }
        if (this.idNotificacao != null) {
            keyId.append(this.idNotificacao).append(":");
        }

        if (this.sequencia != null) {
            keyId.append(this.sequencia).append(":");
        }

        return keyId.toString();
    }
}
