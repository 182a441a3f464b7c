/*
 * Holds a subtotal or total row for one company and approval year, with tipo choosing among the
 * inclusion, exclusion and grand-total constants. The claimed and present-value amounts start at
 * zero through field initializers, while the approved amounts start null. The difference getters
 * and getDescricao derive values from these fields on each call, without storing them.
 */
package br.com.galmetec.gesconsys.vo.relatorio;

import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristicaPleito;

import java.io.Serializable;
import java.math.BigDecimal;

public class TotalReequilibrioVO implements Serializable {

	private static final long serialVersionUID = 5369058835163676634L;
	
	/**
	 * Boxed Integer constants, compared with equals in getTipoDesc, so any Integer equal to 0, 1
	 * or 2 matches whether or not it is the same object.
	 */
	public static final Integer TOTAL_INCLUSAO = 0;
	public static final Integer TOTAL_EXCLUSAO = 1;
	public static final Integer TOTAL_GERAL = 2;
	
	private Integer idEmpresa;
	private Integer anoAprovacao;
	private String empresa;
	/**
	 * This initializer runs in both constructors, so a fresh instance reports a claimed base of
	 * zero rather than null.
	 */
	private BigDecimal valPleitoBase = BigDecimal.ZERO;
	private BigDecimal valAprovadoBase;
	private BigDecimal valPleitoAtual = BigDecimal.ZERO;
	private BigDecimal valAprovadoAtual;
	private BigDecimal valVplAprovadoBase = BigDecimal.ZERO;
	private BigDecimal valVplAprovadoAtual = BigDecimal.ZERO;
	private Integer tipo;
	private TipoCaracteristicaPleito tipoCaracteristica;
	
	public TotalReequilibrioVO() {
		super();
	}

	/**
	 * Field initializers run first, so a new instance has zero claimed and present-value amounts
	 * and null approved amounts until their setters are called.
	 */
	public TotalReequilibrioVO(Integer idEmpresa, String nomeEmpresa, Integer anoAprovacao, Integer tipoTotal, TipoCaracteristicaPleito tipoCaracteristica) {
		this();
		this.idEmpresa = idEmpresa;
		this.empresa = nomeEmpresa;
		this.anoAprovacao = anoAprovacao;
		this.tipo = tipoTotal;
		this.tipoCaracteristica = tipoCaracteristica;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getEmpresa() {
		return empresa;
	}

	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}

	public Integer getAnoAprovacao() {
		return anoAprovacao;
	}

	public void setAnoAprovacao(Integer anoAprovacao) {
		this.anoAprovacao = anoAprovacao;
	}

	public BigDecimal getValPleitoBase() {
		return valPleitoBase;
	}

	public void setValPleitoBase(BigDecimal valPleitoBase) {
		this.valPleitoBase = valPleitoBase;
	}

	public BigDecimal getValAprovadoBase() {
		return valAprovadoBase;
	}

	public void setValAprovadoBase(BigDecimal valAprovadoBase) {
		this.valAprovadoBase = valAprovadoBase;
	}

	public BigDecimal getValPleitoAtual() {
		return valPleitoAtual;
	}

	public void setValPleitoAtual(BigDecimal valPleitoAtual) {
		this.valPleitoAtual = valPleitoAtual;
	}

	public BigDecimal getValAprovadoAtual() {
		return valAprovadoAtual;
	}

	public void setValAprovadoAtual(BigDecimal valAprovadoAtual) {
		this.valAprovadoAtual = valAprovadoAtual;
	}

	public BigDecimal getValVplAprovadoBase() {
		return valVplAprovadoBase;
	}

	public void setValVplAprovadoBase(BigDecimal valVplAprovadoBase) {
		this.valVplAprovadoBase = valVplAprovadoBase;
	}

	public BigDecimal getValVplAprovadoAtual() {
		return valVplAprovadoAtual;
	}

	public void setValVplAprovadoAtual(BigDecimal valVplAprovadoAtual) {
		this.valVplAprovadoAtual = valVplAprovadoAtual;
	}

	public Integer getTipo() {
		return tipo;
	}

	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}

	public TipoCaracteristicaPleito getTipoCaracteristica() {
		return tipoCaracteristica;
	}

	public void setTipoCaracteristica(TipoCaracteristicaPleito tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}
	
	/**
	 * The local valAprovado holds the claimed base and valPleito holds the approved base, so the
	 * result is approved minus claimed, with a single null side counted as zero. Example: with the
	 * default claimed zero and an approved base of 200, the result is 200; with an approved base
	 * left null, it is 0.
	 */
	public BigDecimal getValDiferencaBase() {
		if (valPleitoBase == null && valAprovadoBase == null)
			return null;
		BigDecimal valAprovado = BigDecimal.ZERO;
		if (valPleitoBase != null)
			valAprovado = valPleitoBase;
		BigDecimal valPleito = BigDecimal.ZERO;
		if (valAprovadoBase != null)
			valPleito = valAprovadoBase;
		return valPleito.subtract(valAprovado);		
	}
	
	/**
	 * Same rule for the current amounts; it returns null only if both are set to null. Example:
	 * claimed 50 and approved 20 give -30.
	 */
	public BigDecimal getValDiferencaAtual() {
		if (valPleitoAtual == null && valAprovadoAtual == null)
			return null;
		BigDecimal valAprovado = BigDecimal.ZERO;
		if (valPleitoAtual != null)
			valAprovado = valPleitoAtual;
		BigDecimal valPleito = BigDecimal.ZERO;
		if (valAprovadoAtual != null)
			valPleito = valAprovadoAtual;
		return valPleito.subtract(valAprovado);		
	}

	/**
	 * tipo must be set, because equals is called on it and a null tipo throws
	 * NullPointerException. A value outside the three constants gives "Indefinido".
	 */
	public String getTipoDesc() {
		if (tipo.equals(TOTAL_INCLUSAO))
			return "Subtotal (Inclusões)";
		else if (tipo.equals(TOTAL_EXCLUSAO))
			return "Subtotal (Exclusões)";
		else if (tipo.equals(TOTAL_GERAL))
			return "Total";
		return "Indefinido";
	}
	
	/**
	 * Appends " - " and the characteristic's summary only when tipoCaracteristica is set. Example:
	 * TOTAL_GERAL with no characteristic gives "Total".
	 */
	public String getDescricao() {
		StringBuilder output = new StringBuilder();
		output.append(this.getTipoDesc());
		if (this.tipoCaracteristica != null) {
			output.append(" - ").append(this.tipoCaracteristica.getResumo());
		}
		return output.toString();
	}

	/**
	 * Leaves out tipoCaracteristica, so totals that differ only by characteristic print the same.
	 */
	@Override
	public String toString() {
		return "TotalReequilibrioVO [idEmpresa=" + idEmpresa + ", anoAprovacao=" + anoAprovacao + ", empresa="
				+ empresa + ", valPleitoBase=" + valPleitoBase + ", valAprovadoBase=" + valAprovadoBase
				+ ", valPleitoAtual=" + valPleitoAtual + ", valAprovadoAtual=" + valAprovadoAtual
				+ ", valVplAprovadoBase=" + valVplAprovadoBase + ", valVplAprovadoAtual=" + valVplAprovadoAtual
				+ ", tipo=" + tipo + "]";
	}
	
}
