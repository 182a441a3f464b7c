/*
 * Composite primary key of company, notification and item sequence. The Lombok-generated equals
 * and hashCode over all three fields give the value-based identity that an embedded id needs.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

@Data
@Embeddable
public class NotificacaoRodoviaPK implements Serializable
{
    private static final long serialVersionUID = -6686631642352010856L;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "oid_notificacao", nullable = false)
    private Integer idNotificacao;

    @Column(name = "seq_item", nullable = false)
    private Integer sequencia;
}
