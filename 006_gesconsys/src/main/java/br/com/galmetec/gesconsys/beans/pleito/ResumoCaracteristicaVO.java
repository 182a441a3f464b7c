/*
 * Holds one summary line of pleito figures, carrying requested and approved values for a previous
 * base and a current base. Besides plain accessors, it derives text forms of its two code
 * characters. For each base it also derives approved minus requested, treating one missing value
 * as zero and returning null when both are missing.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import java.io.Serializable;
import java.math.BigDecimal;

public class ResumoCaracteristicaVO implements Serializable {

	private static final long serialVersionUID = -1563724762278174716L;
	
	private Character tipoResumo;
	private Character status;
	private Integer sequencia;
	private BigDecimal valPleitoBaseAnterior;
	private BigDecimal valAprovadoBaseAnterior;
	private BigDecimal valPleitoBaseAtual;
	private BigDecimal valAprovadoBaseAtual;
	
	public Character getTipoResumo() {
		return tipoResumo;
	}

	public void setTipoResumo(Character tipoResumo) {
		this.tipoResumo = tipoResumo;
	}

	/**
	 * Gives the one-character code as a String, so 'A' becomes "A", or null when tipoResumo is
	 * unset.
	 */
	public String getTipoResumoDesc() {
		String tipo = null;
		if (tipoResumo != null) {
			tipo = tipoResumo.toString();
		}
		return tipo;
	}

	public Character getStatus() {
		return status;
	}

	public void setStatus(Character status) {
		this.status = status;
	}

	/**
	 * Follows the same null rule as getTipoResumoDesc, applied to status.
	 */
	public String getStatusDesc() {
		String tipo = null;
		if (status != null) {
			tipo = status.toString();
		}
		return tipo;
	}

	public Integer getSequencia() {
		return sequencia;
	}

	public void setSequencia(Integer sequencia) {
		this.sequencia = sequencia;
	}

	public BigDecimal getValPleitoBaseAnterior() {
		return valPleitoBaseAnterior;
	}

	public void setValPleitoBaseAnterior(BigDecimal valPleitoBaseAnterior) {
		this.valPleitoBaseAnterior = valPleitoBaseAnterior;
	}

	public BigDecimal getValAprovadoBaseAnterior() {
		return valAprovadoBaseAnterior;
	}

	public void setValAprovadoBaseAnterior(BigDecimal valAprovadoBaseAnterior) {
		this.valAprovadoBaseAnterior = valAprovadoBaseAnterior;
	}

	public BigDecimal getValPleitoBaseAtual() {
		return valPleitoBaseAtual;
	}

	public void setValPleitoBaseAtual(BigDecimal valPleitoBaseAtual) {
		this.valPleitoBaseAtual = valPleitoBaseAtual;
	}

	public BigDecimal getValAprovadoBaseAtual() {
		return valAprovadoBaseAtual;
	}

	public void setValAprovadoBaseAtual(BigDecimal valAprovadoBaseAtual) {
		this.valAprovadoBaseAtual = valAprovadoBaseAtual;
	}

	/**
	 * The result is approved minus requested, whatever the local names say. Requested 100.00 and
	 * approved 80.00 give -20.00. Requested null and approved 50 give 50, and both null give null.
	 */
	public BigDecimal getValDiferencaAnterior() {
		if (valPleitoBaseAnterior == null && valAprovadoBaseAnterior == null) {
			return null;
		}
		BigDecimal valBaseAnterior = BigDecimal.ZERO;
		if (valPleitoBaseAnterior != null) {
			valBaseAnterior = valPleitoBaseAnterior;
		}
		BigDecimal valPleitoAnterior = BigDecimal.ZERO;
		if (valAprovadoBaseAnterior != null) {
			valPleitoAnterior = valAprovadoBaseAnterior;
		}
		return valPleitoAnterior.subtract(valBaseAnterior);
	}

	/**
	 * Applies the same rule to the current base. Requested 200 and approved 250 give 50, while
	 * approved null and requested 30 give -30.
	 */
	public BigDecimal getValDiferencaAtual() {
		if (valPleitoBaseAtual == null && valAprovadoBaseAtual == null) {
			return null;
		}
		BigDecimal valBaseAtual = BigDecimal.ZERO;
		if (valPleitoBaseAtual != null) {
			valBaseAtual = valPleitoBaseAtual;
		}
		BigDecimal valAprovadoAtual = BigDecimal.ZERO;
		if (valAprovadoBaseAtual != null) {
			valAprovadoAtual = valAprovadoBaseAtual;
		}
		return valAprovadoAtual.subtract(valBaseAtual);
	}

	/**
	 * Prints only the stored fields, not the derived descriptions or differences.
	 */
	@Override
	public String toString() {
		return "ResumoCaracteristicaVO [tipoResumo=" + tipoResumo + ", status=" + status + ", sequencia=" + sequencia
				+ ", valPleitoBaseAnterior=" + valPleitoBaseAnterior + ", valAprovadoBaseAnterior="
				+ valAprovadoBaseAnterior + ", valPleitoBaseAtual=" + valPleitoBaseAtual + ", valAprovadoBaseAtual="
				+ valAprovadoBaseAtual + "]";
	}

}
