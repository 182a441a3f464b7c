/*
 * Embeddable composite key made of company, notification and attachment sequence, all non-null.
 * The Lombok equals and hashCode compare all three fields, which JPA relies on to match keys.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Embeddable
public class NotificacaoAnexoPK implements Serializable {

	private static final long serialVersionUID = -1746672715165540917L;

	@Column(name="oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name="oid_notificacao", nullable = false)
	private Integer idNotificacao;
	
	@Column(name="seq_anexo", nullable = false)
	private Integer sequencia;

}
