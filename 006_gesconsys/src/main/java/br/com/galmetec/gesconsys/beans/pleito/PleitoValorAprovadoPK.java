/*
 * Composite key for an approved-value row, made of company, pleito, concession year,
 * characteristic type and cash-flow type. Equality and hashing use all five fields, with two nulls
 * counting as equal, so keys built from the same values match in hash-based collections and as
 * entity identity. getKeyTxt and getTipoCaracteristicaDesc give text forms of the key and of the
 * characteristic.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * Classe de "chave" composta (e anotada como Embed para Jpa), para as
 * características dos valores aprovados dos Pleitos de Reequilíbrios.
 */
@Embeddable
public class PleitoValorAprovadoPK implements Serializable {

	private static final long serialVersionUID = 8731823676140380588L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_pleito", nullable = false)
	private Integer idPleito;

	/**
	 * Holds the concession year, which is one of the five fields that identify the row.
	 */
	@Column(name = "nro_ano_concessao", nullable = false)
	private Integer anoConcessao;

	/**
	 * Utilizado para caracterizar o valor aprovado.
	 */
	@Column(name = "ind_tipo_caracteristica", nullable = false)
	private Character tipoCaracteristica;

	/**
	 * Tipo do fluxo de caixa do pleito.
	 */
	@Column(name = "ind_tipo_fluxo", length = 2)
	private String tipoFluxoCaixa;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdPleito() {
		return idPleito;
	}

	public void setIdPleito(Integer idPleito) {
		this.idPleito = idPleito;
	}

	public Integer getAnoConcessao() {
		return anoConcessao;
	}

	public void setAnoConcessao(Integer anoConcessao) {
		this.anoConcessao = anoConcessao;
	}

	public Character getTipoCaracteristica() {
		return tipoCaracteristica;
	}

	public void setTipoCaracteristica(Character tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}

	/**
	 * Retorna o tipo de característica como texto (String).
	 * 
	 * @return String - tipo Característica como texto
	 */
	public String getTipoCaracteristicaDesc() {
		// Returns a real null, not the text "null", when no characteristic is set, so callers can
		// tell that the value is absent.
		if (tipoCaracteristica != null) {
			return tipoCaracteristica.toString();
		}
		return null;
	}

	public String getTipoFluxoCaixa() {
		return tipoFluxoCaixa;
	}

	public void setTipoFluxoCaixa(String tipoFluxoCaixa) {
		this.tipoFluxoCaixa = tipoFluxoCaixa;
	}

	/**
	 * Retorna a concatenação da chave em um formato de <b>String</b>.<br/>
	 * idEmpresa:idPleito:anoConcessaotipoCaracteristicatipoFluxoCaixa
	 * 
	 * @return String - chave em formato de String
	 */
	public String getKeyTxt() {
		// For example, company 3, pleito 17, year 2, characteristic 'A' and flow "FC" give
		// "3:17:2AFC". Only company and pleito are followed by a colon, and year, characteristic
		// and flow are joined with no separator. A null part is left out together with its colon,
		// and a key with all fields null gives an empty string.
		StringBuilder keyId = new StringBuilder();
		if (idEmpresa != null) {
			keyId.append(idEmpresa).append(":");
		}
		if (idPleito != null) {
			keyId.append(idPleito).append(":");
		}
		if (anoConcessao != null) {
			keyId.append(anoConcessao);
		}
		if (tipoCaracteristica != null) {
			keyId.append(tipoCaracteristica);
		}
		if (tipoFluxoCaixa != null) {
			keyId.append(tipoFluxoCaixa);
		}
		return keyId.toString();
	}

	@Override
	public int hashCode() {
		// Mixes the same five fields that equals compares, multiplying by 31 at each step, and a
		// null field adds 0. Any field added to equals must also be added here, or equal keys
		// could hash differently.
		final int prime = 31;
		int result = 1;
		result = prime * result	+ ((anoConcessao == null) ? 0 : anoConcessao.hashCode());
		result = prime * result	+ ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result	+ ((idPleito == null) ? 0 : idPleito.hashCode());
		result = prime * result	+ ((tipoCaracteristica == null) ? 0 : tipoCaracteristica.hashCode());
		result = prime * result	+ ((tipoFluxoCaixa == null) ? 0 : tipoFluxoCaixa.hashCode());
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
		// Compares exact classes, so an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Each field check below returns false at the first field that differs and treats null on
		// both sides as a match.
		PleitoValorAprovadoPK other = (PleitoValorAprovadoPK) obj;
		if (anoConcessao == null) {
			if (other.anoConcessao != null) {
				return false;
			}
		} else if (!anoConcessao.equals(other.anoConcessao)) {
			return false;
		}
		if (idEmpresa == null) {
			if (other.idEmpresa != null) {
				return false;
			}
		} else if (!idEmpresa.equals(other.idEmpresa)) {
			return false;
		}
		if (idPleito == null) {
			if (other.idPleito != null) {
				return false;
			}
		} else if (!idPleito.equals(other.idPleito)) {
			return false;
		}
		if (tipoCaracteristica == null) {
			if (other.tipoCaracteristica != null) {
				return false;
			}
		} else if (!tipoCaracteristica.equals(other.tipoCaracteristica)) {
			return false;
		}
		if (tipoFluxoCaixa == null) {
			if (other.tipoFluxoCaixa != null) {
				return false;
			}
		} else if (!tipoFluxoCaixa.equals(other.tipoFluxoCaixa)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "PleitoValorAprovadoPK [idEmpresa=" + idEmpresa + ", idPleito=" + idPleito
				+ ", anoConcessao=" + anoConcessao	+ ", tipoCaracteristica=" + tipoCaracteristica
				+ ", tipoFluxoCaixa=" + tipoFluxoCaixa + "]";
	}

}
