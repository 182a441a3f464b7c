/*
 * Carries one row of a summary: a type label, a grouping flag, a group name and five monetary
 * amounts held as BigDecimal. Values only go in and out through the getters and setters. clone
 * gives a separate holder with the same values, and toString prints every field.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import java.io.Serializable;
import java.math.BigDecimal;

public class ResumoGeralVO implements Serializable {
	
	private static final long serialVersionUID = -1419722469728398484L;
	private String tipoResumo;
	/**
	 * This is boxed, so it can be null as well as true or false, and nothing here treats null as
	 * false.
	 */
	private Boolean agrupador;
	private String grupo;
	/**
	 * The five amounts start as null and nothing here sets them to zero, so callers must handle
	 * null before doing arithmetic on an unset amount.
	 */
	private BigDecimal valPerOriginal;
	private BigDecimal valPleitoAprovado;
	private BigDecimal valPerAtual;
	private BigDecimal valPleitoPendente;
	private BigDecimal valPleitoAtualPendente;

	public String getTipoResumo() {
		return tipoResumo;
	}

	public void setTipoResumo(String tipoResumo) {
		this.tipoResumo = tipoResumo;
	}

	public Boolean getAgrupador() {
		return agrupador;
	}

	public void setAgrupador(Boolean agrupador) {
		this.agrupador = agrupador;
	}

	public String getGrupo() {
		return grupo;
	}

	public void setGrupo(String grupo) {
		this.grupo = grupo;
	}

	public BigDecimal getValPerOriginal() {
		return valPerOriginal;
	}

	public void setValPerOriginal(BigDecimal valPerOriginal) {
		this.valPerOriginal = valPerOriginal;
	}

	public BigDecimal getValPleitoAprovado() {
		return valPleitoAprovado;
	}

	public void setValPleitoAprovado(BigDecimal valPleitoAprovado) {
		this.valPleitoAprovado = valPleitoAprovado;
	}

	public BigDecimal getValPerAtual() {
		return valPerAtual;
	}

	public void setValPerAtual(BigDecimal valPerAtual) {
		this.valPerAtual = valPerAtual;
	}

	public BigDecimal getValPleitoPendente() {
		return valPleitoPendente;
	}

	public void setValPleitoPendente(BigDecimal valPleitoPendente) {
		this.valPleitoPendente = valPleitoPendente;
	}

	public BigDecimal getValPleitoAtualPendente() {
		return valPleitoAtualPendente;
	}

	public void setValPleitoAtualPendente(BigDecimal valPleitoAtualPendente) {
		this.valPleitoAtualPendente = valPleitoAtualPendente;
	}

	/**
	 * Builds a new instance through the setters instead of calling Object.clone, so no
	 * CloneNotSupportedException can arise. Every field is a String, Boolean or BigDecimal, all
	 * immutable, so sharing the references still gives a copy that later setter calls on either
	 * object leave unaffected.
	 */
	@Override
	public ResumoGeralVO clone() {
		
		ResumoGeralVO resumo = new ResumoGeralVO();
		
		resumo.setTipoResumo(tipoResumo);
		resumo.setAgrupador(agrupador);
		resumo.setGrupo(grupo);
		resumo.setValPerOriginal(valPerOriginal);
		resumo.setValPleitoAprovado(valPleitoAprovado);
		resumo.setValPerAtual(valPerAtual);
		resumo.setValPleitoPendente(valPleitoPendente);
		resumo.setValPleitoAtualPendente(valPleitoAtualPendente);
		
		return resumo;
	}

	@Override
	public String toString() {
		return "ResumoGeralVO [tipoResumo=" + tipoResumo + ", agrupador=" + agrupador + ", grupo=" + grupo
				+ ", valPerOriginal=" + valPerOriginal + ", valPleitoAprovado=" + valPleitoAprovado + ", valPerAtual="
				+ valPerAtual + ", valPleitoPendente=" + valPleitoPendente + ", valPleitoAtualPendente="
				+ valPleitoAtualPendente + "]";
	}

}
