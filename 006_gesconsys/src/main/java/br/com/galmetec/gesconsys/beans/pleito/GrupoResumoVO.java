package br.com.galmetec.gesconsys.beans.pleito;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable holder with no persistence mapping. It overrides neither equals nor hashCode, so
 * two instances holding the same values are unequal and act as distinct map or set keys.
 */
public class GrupoResumoVO implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -296615320983057569L;
	
	private String tipoRevisao;
	private String tipoPleito;
	private String tipoCaracteristica;
	private String statusCaracteristica;
	private Integer nroOrdem;
	/**
	 * The setters accept null without checks, and toString prints a null amount as "null".
	 */
	private BigDecimal valOrcado;
	private BigDecimal valAprovado;
	
	/**
	 * @return the tipoPleito
	 */
	public String getTipoPleito() {
		return tipoPleito;
	}
	/**
	 * @param tipoPleito the tipoPleito to set
	 */
	public void setTipoPleito(String tipoPleito) {
		this.tipoPleito = tipoPleito;
	}
	/**
	 * @return the tipoCaracteristica
	 */
	public String getTipoCaracteristica() {
		return tipoCaracteristica;
	}
	/**
	 * @param tipoCaracteristica the tipoCaracteristica to set
	 */
	public void setTipoCaracteristica(String tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}
	/**
	 * @return the statusCaracteristica
	 */
	public String getStatusCaracteristica() {
		return statusCaracteristica;
	}
	/**
	 * @param statusCaracteristica the statusCaracteristica to set
	 */
	public void setStatusCaracteristica(String statusCaracteristica) {
		this.statusCaracteristica = statusCaracteristica;
	}
	/**
	 * @return the valOrcado
	 */
	public BigDecimal getValOrcado() {
		return valOrcado;
	}
	/**
	 * @param valOrcado the valOrcado to set
	 */
	public void setValOrcado(BigDecimal valOrcado) {
		this.valOrcado = valOrcado;
	}
	/**
	 * @return the valAprovado
	 */
	public BigDecimal getValAprovado() {
		return valAprovado;
	}
	/**
	 * @param valAprovado the valAprovado to set
	 */
	public void setValAprovado(BigDecimal valAprovado) {
		this.valAprovado = valAprovado;
	}
	/**
	 * @return the tipoRevisao
	 */
	public String getTipoRevisao() {
		return tipoRevisao;
	}
	/**
	 * @param tipoRevisao the tipoRevisao to set
	 */
	public void setTipoRevisao(String tipoRevisao) {
		this.tipoRevisao = tipoRevisao;
	}
	/**
	 * @return the nroOrdem
	 */
	public Integer getNroOrdem() {
		return nroOrdem;
	}
	/**
	 * @param nroOrdem the nroOrdem to set
	 */
	public void setNroOrdem(Integer nroOrdem) {
		this.nroOrdem = nroOrdem;
	}

	@Override
	public String toString() {
		// Every field is concatenated as is, so null fields appear as the text "null".
		return "GrupoResumoVO [tipoRevisao=" + tipoRevisao + ", tipoPleito=" + tipoPleito + ", tipoCaracteristica="
				+ tipoCaracteristica + ", statusCaracteristica=" + statusCaracteristica + ", nroOrdem=" + nroOrdem
				+ ", valOrcado=" + valOrcado + ", valAprovado=" + valAprovado + "]";
	}

	

}
