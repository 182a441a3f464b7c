/*
 * Embedded composite key of company, document type and notification level ids. equals and hashCode
 * both use all three fields and treat null as a value of its own, so keys with the same ids match
 * in the persistence context and in hash collections.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class TipoDoctoClasseNotificacaoPK implements Serializable {

	private static final long serialVersionUID = -5518885867862286432L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_tipo_documento", nullable = false)
	private Integer idTipoDocumento;

	@Column(name = "oid_notificacao_nivel", nullable = false)
	private Integer idNivelNotificacao;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdTipoDocumento() {
		return idTipoDocumento;
	}

	public void setIdTipoDocumento(Integer idTipoDocumento) {
		this.idTipoDocumento = idTipoDocumento;
	}

	public Integer getIdNivelNotificacao() {
		return idNivelNotificacao;
	}

	public void setIdNivelNotificacao(Integer idNivelNotificacao) {
		this.idNivelNotificacao = idNivelNotificacao;
	}

	@Override
	public int hashCode() {
		// Folds the fields with multiplier 31, with null counting as 0; e.g. empresa 1, nivel 2,
		// tipo 3 give ((31*1+1)*31+2)*31+3 = 30817.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idNivelNotificacao == null) ? 0 : idNivelNotificacao.hashCode());
		result = prime * result + ((idTipoDocumento == null) ? 0 : idTipoDocumento.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match rather than instanceof, so an instance of a subclass is never equal
		// to this key, even with the same ids.
		if (getClass() != obj.getClass()) {
			return false;
		}
		TipoDoctoClasseNotificacaoPK other = (TipoDoctoClasseNotificacaoPK) obj;
		// Two fields count as equal when both are null or when both hold equal values; the first
		// mismatch returns false.
		if (idEmpresa == null) {
			if (other.idEmpresa != null) {
				return false;
			}
		} else if (!idEmpresa.equals(other.idEmpresa)) {
			return false;
		}
		if (idNivelNotificacao == null) {
			if (other.idNivelNotificacao != null) {
				return false;
			}
		} else if (!idNivelNotificacao.equals(other.idNivelNotificacao)) {
			return false;
		}
		if (idTipoDocumento == null) {
			if (other.idTipoDocumento != null) {
				return false;
			}
		} else if (!idTipoDocumento.equals(other.idTipoDocumento)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "TipoDoctoClasseNotificacaoPK [idEmpresa=" + idEmpresa + ", idTipoDocumento=" + idTipoDocumento
				+ ", idNivelNotificacao=" + idNivelNotificacao + "]";
	}

}
