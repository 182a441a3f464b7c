/*
 * Holds one row of a contract rebalancing report, with company and claim identifiers, base and
 * current claimed and approved amounts, present-value amounts, percentages and a status. The
 * difference getters compute approved minus claimed from those amounts on each call, treating a
 * single missing side as zero. getId joins the identifying fields into one colon-separated key.
 * clone copies only the year, the percentages and the monetary amounts into a fresh instance built
 * with the no-arg constructor.
 */
package br.com.galmetec.gesconsys.vo.relatorio;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReequilibrioContratualVO implements Serializable, Cloneable {

	private static final long serialVersionUID = 2646394114143494229L;
	
	private Integer idEmpresa;
	private String nomeEmpresa;
	private Integer idPleito;
	private String nroPleito;
	private Integer anoAprovado;
	private String tipoCaracteristica;
	private String descricaoPleito;
	private String tipoPleito;
	private String nroItemPer;
	/**
	 * Each Base/Atual pair of claimed and approved amounts is read by getValDiferencaBase or
	 * getValDiferencaAtual, so a null here changes those results as described there.
	 */
	private BigDecimal valPleitoBase;
	private BigDecimal valAprovadoBase;
	private BigDecimal valPleitoAtual;
	private BigDecimal valAprovadoAtual;
	private BigDecimal valVplAprovadoBase;
	private BigDecimal valVplAprovadoAtual;
	private String fluxoCaixa;
	private BigDecimal valTir;
	private BigDecimal perAprovado;
	private BigDecimal perPendente;
	private String statusPleito;
	/**
	 * Held only through its getter and setter; clone does not copy it and toString leaves it out.
	 */
	private IndiceReajuste indiceReajuste;
	
	public ReequilibrioContratualVO() {
		super();
	}
	
	/**
	 * Sets the claimed and present-value amounts to BigDecimal.ZERO rather than leaving them null,
	 * so the difference getters always take the non-null path and return the approved amount. All
	 * other fields, such as idPleito and tipoCaracteristica, stay null.
	 */
	public ReequilibrioContratualVO(Integer idEmpresa, String empresa, Integer anoAprovacao, String descricao,
			BigDecimal valorAprovado, BigDecimal valorAprovadoAtual) {
		this();
		this.idEmpresa = idEmpresa;
		this.nomeEmpresa = empresa;
		this.anoAprovado = anoAprovacao;
		this.descricaoPleito = descricao;
		this.valAprovadoBase = valorAprovado;
		this.valAprovadoAtual = valorAprovadoAtual;
		this.valPleitoBase = BigDecimal.ZERO;
		this.valPleitoAtual = BigDecimal.ZERO;
		this.valVplAprovadoBase = BigDecimal.ZERO;
		this.valVplAprovadoAtual = BigDecimal.ZERO;		
	}
	
	/**
	 * The copy is built field by field from the no-arg constructor instead of super.clone.
	 * Identifiers, names, description, types, status, fluxoCaixa, valTir and indiceReajuste are
	 * left null in it. The copied Integer and BigDecimal references are shared, and both types are
	 * immutable.
	 */
	@Override
	public ReequilibrioContratualVO clone() {
		ReequilibrioContratualVO reequilibrio = new ReequilibrioContratualVO();
		reequilibrio.setAnoAprovado(anoAprovado);
		reequilibrio.setPerAprovado(perAprovado);
		reequilibrio.setPerPendente(perPendente);
		reequilibrio.setValAprovadoAtual(valAprovadoAtual);
		reequilibrio.setValAprovadoBase(valAprovadoBase);
		reequilibrio.setValPleitoAtual(valPleitoAtual);
		reequilibrio.setValPleitoBase(valPleitoBase);
		reequilibrio.setValVplAprovadoBase(valVplAprovadoBase);
		reequilibrio.setValVplAprovadoAtual(valVplAprovadoAtual);
		return reequilibrio;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getNomeEmpresa() {
		return nomeEmpresa;
	}

	public void setNomeEmpresa(String nomeEmpresa) {
		this.nomeEmpresa = nomeEmpresa;
	}

	public Integer getIdPleito() {
		return idPleito;
	}

	public void setIdPleito(Integer idPleito) {
		this.idPleito = idPleito;
	}

	public String getNroPleito() {
		return nroPleito;
	}

	public void setNroPleito(String nroPleito) {
		this.nroPleito = nroPleito;
	}

	public Integer getAnoAprovado() {
		return anoAprovado;
	}

	public void setAnoAprovado(Integer anoAprovado) {
		this.anoAprovado = anoAprovado;
	}

	public String getTipoCaracteristica() {
		return tipoCaracteristica;
	}

	public void setTipoCaracteristica(String tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}

	public String getDescricaoPleito() {
		return descricaoPleito;
	}

	public void setDescricaoPleito(String descricaoPleito) {
		this.descricaoPleito = descricaoPleito;
	}

	public String getTipoPleito() {
		return tipoPleito;
	}

	public void setTipoPleito(String tipoPleito) {
		this.tipoPleito = tipoPleito;
	}

	public String getNroItemPer() {
		return nroItemPer;
	}

	public void setNroItemPer(String nroItemPer) {
		this.nroItemPer = nroItemPer;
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

	/**
	 * The local named valAprovado holds the claimed base and valPleito holds the approved base, so
	 * the result is approved minus claimed. It is null only when both are null; one null counts as
	 * zero. Example: claimed 100 and approved 80 give -20, while claimed null and approved 50 give
	 * 50.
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
	
	/**
	 * Same rule as getValDiferencaBase, applied to the current amounts. Example: claimed 30 and
	 * approved 45 give 15; if both are null, the result is null.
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
	
	public String getFluxoCaixa() {
		return fluxoCaixa;
	}

	public void setFluxoCaixa(String fluxoCaixa) {
		this.fluxoCaixa = fluxoCaixa;
	}

	public BigDecimal getValTir() {
		return valTir;
	}

	public void setValTir(BigDecimal valTir) {
		this.valTir = valTir;
	}

	public BigDecimal getPerAprovado() {
		return perAprovado;
	}

	public void setPerAprovado(BigDecimal perAprovado) {
		this.perAprovado = perAprovado;
	}

	public BigDecimal getPerPendente() {
		return perPendente;
	}

	public void setPerPendente(BigDecimal perPendente) {
		this.perPendente = perPendente;
	}

	public String getStatusPleito() {
		return statusPleito;
	}

	public void setStatusPleito(String statusPleito) {
		this.statusPleito = statusPleito;
	}

	/**
	 * StringBuilder.append(Object) writes null fields as the text "null", so the key keeps five
	 * parts even when some are missing. Example: 3, 12, "A-1", 2020 and "I" give
	 * "3:12:A-1:2020:I".
	 */
	public String getId() {
		StringBuilder outTxt = new StringBuilder();
		outTxt.append(this.getIdEmpresa()).append(":");
		outTxt.append(this.getIdPleito()).append(":");
		outTxt.append(this.getNroPleito()).append(":");
		outTxt.append(this.getAnoAprovado()).append(":");
		outTxt.append(this.getTipoCaracteristica());
		return outTxt.toString();
	}

	/**
	 * The match is case-sensitive: "I" gives "INV" and "C" gives "COP". Any other non-null code,
	 * including "i", gives "---", and null gives null.
	 */
	public String getTipoCaracteristicaDesc() {
		if (tipoCaracteristica == null)
			return null;
		if (tipoCaracteristica.equals("I"))
			return "INV";
		else if (tipoCaracteristica.equals("C"))
			return "COP";
		else
			return "---";
	}

	public IndiceReajuste getIndiceReajuste() {
		return indiceReajuste;
	}

	public void setIndiceReajuste(IndiceReajuste indiceReajuste) {
		this.indiceReajuste = indiceReajuste;
	}

	/**
	 * Lists every field except indiceReajuste.
	 */
	@Override
	public String toString() {
		return "ReequilibrioContratualVO [idEmpresa=" + idEmpresa + ", nomeEmpresa=" + nomeEmpresa + ", idPleito="
				+ idPleito + ", nroPleito=" + nroPleito + ", anoAprovado=" + anoAprovado + ", tipoCaracteristica="
				+ tipoCaracteristica + ", descricaoPleito=" + descricaoPleito + ", tipoPleito=" + tipoPleito
				+ ", nroItemPer=" + nroItemPer + ", valPleitoBase=" + valPleitoBase + ", valAprovadoBase="
				+ valAprovadoBase + ", valPleitoAtual=" + valPleitoAtual + ", valAprovadoAtual=" + valAprovadoAtual
				+ ", valVplAprovadoBase=" + valVplAprovadoBase + ", valVplAprovadoAtual=" + valVplAprovadoAtual
				+ ", fluxoCaixa=" + fluxoCaixa + ", valTir=" + valTir + ", perAprovado=" + perAprovado + ", perPendente="
				+ perPendente + ", statusPleito=" + statusPleito + "]";
	}
	
}
