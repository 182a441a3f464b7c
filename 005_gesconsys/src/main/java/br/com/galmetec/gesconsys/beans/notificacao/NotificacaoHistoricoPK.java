/*
 * Composite key of a notification history row: company and notification ids plus a sequence
 * number, mapped as an embedded id.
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
public class NotificacaoHistoricoPK implements Serializable {

    @Serial
    private static final long serialVersionUID = 4820095550828479535L;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "oid_notificacao", nullable = false)
    private Integer idNotificacao;

    /**
     * Separates entries of the same notification within the same company.
     */
    @Column(name = "seq_historico", nullable = false)
    private Integer sequencia;

}
