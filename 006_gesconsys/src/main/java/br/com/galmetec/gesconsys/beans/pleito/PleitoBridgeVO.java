/*
 * Carries one pleito row for a bridge comparison: the company and pleito ids, the characteristic
 * type, descriptive text and three approved amounts, plus a readjustment index and a bridge
 * number. It is a plain serializable value holder filled through setters, and nothing here loads
 * or saves it. Two values are derived on demand: a comma-separated key from the identifying
 * fields, and the difference between the bridge amount and the current approved amount.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;

import java.io.Serializable;
import java.math.BigDecimal;

public class PleitoBridgeVO implements Serializable {
    private static final long serialVersionUID = -5632943704484105052L;

    private Integer idEmpresa;

    private Integer idPleito;

    private String referenciaPleito;

    private String itemPer;

    private String tipoCaracteristica;

    private String descricao;

    /**
     * Stored and printed only; getValDiferencaBridge does not use it.
     */
    private BigDecimal valAprovadoBridgeIRT;

    private BigDecimal valAprovadoAtual;

    private BigDecimal valAprovadoBridge;

    private String documento;

    private IndiceReajuste infoDataBase;

    private Integer bridge;

    public PleitoBridgeVO() {
    }

    // Composite key built from the non-null identifying fields
    public String getId() {
	// Each present field is followed by a comma, so ids 3 and 17 with type "A" give "3,17,A,".
	// referenciaPleito and itemPer are not part of the key, and with all three fields null the
	// result is empty.
	StringBuilder outputId = new StringBuilder();

	if(idEmpresa != null) {
	    outputId.append(idEmpresa).append(",");
	}

	if(idPleito != null) {
	    outputId.append(idPleito).append(",");
	}

	if(tipoCaracteristica != null) {
	    outputId.append(tipoCaracteristica).append(",");
	}

	return outputId.toString();
    }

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

    public String getReferenciaPleito() {
	return referenciaPleito;
    }

    public void setReferenciaPleito(String referenciaPleito) {
	this.referenciaPleito = referenciaPleito;
    }

    public String getItemPer() {
	return itemPer;
    }

    public void setItemPer(String itemPer) {
	this.itemPer = itemPer;
    }

    public String getTipoCaracteristica() {
	return tipoCaracteristica;
    }

    public void setTipoCaracteristica(String tipoCaracteristica) {
	this.tipoCaracteristica = tipoCaracteristica;
    }

    public String getDescricao() {
	return descricao;
    }

    public void setDescricao(String descricao) {
	this.descricao = descricao;
    }

    public BigDecimal getValAprovadoBridgeIRT() {
	return valAprovadoBridgeIRT;
    }

    public void setValAprovadoBridgeIRT(BigDecimal valAprovadoBridgeIRT) {
	this.valAprovadoBridgeIRT = valAprovadoBridgeIRT;
    }

    public BigDecimal getValAprovadoAtual() {
	return valAprovadoAtual;
    }

    public void setValAprovadoAtual(BigDecimal valAprovadoAtual) {
	this.valAprovadoAtual = valAprovadoAtual;
    }

    public BigDecimal getValAprovadoBridge() {
	return valAprovadoBridge;
    }

    public void setValAprovadoBridge(BigDecimal valAprovadoBridge) {
	this.valAprovadoBridge = valAprovadoBridge;
    }

    public String getDocumento() {
	return documento;
    }

    public void setDocumento(String documento) {
	this.documento = documento;
    }

    public IndiceReajuste getInfoDataBase() {
	return infoDataBase;
    }

    public void setInfoDataBase(IndiceReajuste infoDataBase) {
	this.infoDataBase = infoDataBase;
    }
    
    public Integer getBridge() {
        return bridge;
    }

    public void setBridge(Integer bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns valAprovadoBridge minus valAprovadoAtual, treating a null amount as zero, so it
     * never returns null. Bridge 150.00 and current 100.00 give 50.00, and a null bridge with
     * current 100.00 gives -100.00. The result's scale is the larger of the two scales, as
     * BigDecimal.subtract gives.
     */
    public BigDecimal getValDiferencaBridge() {
	BigDecimal valOrcado = BigDecimal.ZERO;
	if(valAprovadoAtual!=null)
	    valOrcado = valAprovadoAtual;
	
	BigDecimal aprovadoBridge = BigDecimal.ZERO;
	if(valAprovadoBridge!=null)
	    aprovadoBridge = valAprovadoBridge;	

	return aprovadoBridge.subtract(valOrcado);
    }

    /**
     * Returns the stored characteristic text unchanged, or null when it is unset; no lookup or
     * translation happens.
     */
    public String getTipoCaracteristicaDesc() {
	if(tipoCaracteristica != null) {
	    return tipoCaracteristica.toString();
	}

	return null;
    }
    
    @Override
    public String toString() {
	// Lists every field; infoDataBase is printed through its own toString.
	return "PleitoBridgeVO [idEmpresa=" + idEmpresa + ", idPleito=" + idPleito + ", referenciaPleito="
		+ referenciaPleito + ", itemPer=" + itemPer + ", tipoCaracteristica=" + tipoCaracteristica
		+ ", descricao=" + descricao + ", valAprovadoBridgeIRT=" + valAprovadoBridgeIRT + ", valAprovadoAtual="
		+ valAprovadoAtual + ", valAprovadoBridge=" + valAprovadoBridge + ", documento=" + documento
		+ ", infoDataBase=" + infoDataBase + ", bridge=" + bridge + "]";
    }

}
