/*
 * Composite primary key for a JPA entity, embedded in it, made of company, notification and plan
 * sequence columns, all non-null. Lombok's generated equals and hashCode compare all three fields,
 * as key identity requires.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

@Embeddable
@Data
public class NotificacaoPlanoAcaoPK implements Serializable {
	
	private static final long serialVersionUID = -1266982112348113163L;

		
	@Column(name="oid_empresa", nullable = false)
	private Integer idEmpresa;	

	
	@Column(name="oid_notificacao", nullable = false)
	private Integer idNotificacao;

	
	@Column(name="seq_plano", nullable = false)
	private Integer sequencia;

}
