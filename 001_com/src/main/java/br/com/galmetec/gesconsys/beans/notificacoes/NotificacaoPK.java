/*
 * Composite embeddable key of a company id and a notification id, both mapped to non-null columns.
 * Lombok builds the accessors, equals and hashCode from the pair.
 */
package br.com.galmetec.gesconsys.beans.notificacoes;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Embeddable
@Data
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class NotificacaoPK implements Serializable {

	private static final long serialVersionUID = -6229492205846974539L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_notificacao", nullable = false)
	private Integer idNotificacao;
	
	/**
	 * Appends each non-null id followed by a colon, so ids 5 and 12 give "5:12:" and a key with
	 * both ids null gives an empty string.
	 */
	public String getKeyTxt() {
		StringBuilder keyId = new StringBuilder();

		if (idEmpresa != null) {
			keyId.append(idEmpresa).append(":");
		}

		if (idNotificacao != null) {
			keyId.append(idNotificacao).append(":");
		}

		return keyId.toString();
	}
}
