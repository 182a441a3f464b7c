/*
 * Holds one row of data keyed by company, claim and event type, with descriptive fields and a
 * per-year list of values plus a total. The Integer constructor pre-fills the year list so that
 * callers can look up each year by index through getValorAno. Nothing here recomputes
 * totalValoresAnos from the year list, so callers must keep the two consistent themselves.
 */
package br.com.galmetec.gesconsys.beans.per;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ApuracaoInexecucaoVO implements Serializable {

	private static final long serialVersionUID = 1054083731409383346L;
	
	private Integer idEmpresa;
	private Integer idPleito;
	private Integer idTipoEvento;
	private String descricao;
	private String fluxoCaixa;
	private Character tipoCaracteristica;
	private Integer depreciacao;
	private Integer nroRevisaoRelacionada;
	private String eventos;
	private BigDecimal totalValoresAnos;
	private List<CronogramaPerAnoVO> valoresAno;
	
	public ApuracaoInexecucaoVO() {

	}
	
	/**
	 * Builds anos + 1 empty year entries, numbered 0 to anos inclusive, so anos = 3 gives four
	 * entries at indexes 0..3. The total starts at zero. A null anos throws on intValue().
	 */
	public ApuracaoInexecucaoVO(Integer anos) {
		this();
		this.valoresAno = new ArrayList<CronogramaPerAnoVO>();
		for(int i = 0; i <= anos.intValue(); i++){
			this.valoresAno.add(new CronogramaPerAnoVO(i, null, null));
		}
		this.totalValoresAnos = BigDecimal.ZERO;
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


	public Integer getIdTipoEvento() {
		return idTipoEvento;
	}


	public void setIdTipoEvento(Integer idTipoEvento) {
		this.idTipoEvento = idTipoEvento;
	}


	public String getDescricao() {
		return descricao;
	}


	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}


	public String getFluxoCaixa() {
		return fluxoCaixa;
	}


	public void setFluxoCaixa(String fluxoCaixa) {
		this.fluxoCaixa = fluxoCaixa;
	}


	public Character getTipoCaracteristica() {
		return tipoCaracteristica;
	}


	public void setTipoCaracteristica(Character tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}


	public Integer getDepreciacao() {
		return depreciacao;
	}


	public void setDepreciacao(Integer depreciacao) {
		this.depreciacao = depreciacao;
	}


	public Integer getNroRevisaoRelacionada() {
		return nroRevisaoRelacionada;
	}


	public void setNroRevisaoRelacionada(Integer nroRevisaoRelacionada) {
		this.nroRevisaoRelacionada = nroRevisaoRelacionada;
	}


	public String getEventos() {
		return eventos;
	}


	public void setEventos(String eventos) {
		this.eventos = eventos;
	}


	public BigDecimal getTotalValoresAnos() {
		return totalValoresAnos;
	}


	public void setTotalValoresAnos(BigDecimal totalValoresAnos) {
		this.totalValoresAnos = totalValoresAnos;
	}


	public List<CronogramaPerAnoVO> getValoresAno() {
		return valoresAno;
	}


	public void setValoresAno(List<CronogramaPerAnoVO> valoresAno) {
		this.valoresAno = valoresAno;
	}
	
	/**
	 * Returns the entry at that list position, or null when the index is null, the list is null or
	 * empty, or the index is at or past the list size. The index is a list position, not a
	 * calendar year.
	 */
	public CronogramaPerAnoVO getValorAno(Integer idxAno){
		if(idxAno == null || this.valoresAno == null || this.valoresAno.isEmpty()) return null;
		if(this.valoresAno.size() > idxAno){
			return this.valoresAno.get(idxAno);
		}
		return null;
	}
	
	/**
	 * Joins the non-null ids, each followed by a comma. For idEmpresa = 5 and idTipoEvento = 12
	 * this gives "5,12,". With only idTipoEvento = 12 it gives "12,", and with both null it gives
	 * an empty string.
	 */
	public String getId(){
		StringBuilder outputId = new StringBuilder();
		if(this.idEmpresa != null) outputId.append(this.idEmpresa).append(",");
		if(this.idTipoEvento != null) outputId.append(this.idTipoEvento).append(",");
		return outputId.toString();
	}
	
	/**
	 * True when descricao is null, or when its upper-cased text contains "PER" followed by a space
	 * anywhere in it. "Item per 2" matches, but "ITEM PER" at the very end of the text does not.
	 */
	public Boolean isItemPER(){
		return ((this.descricao == null) || (this.descricao.toUpperCase().indexOf("PER ") != -1));
	}

	@Override
	public String toString() {
		return "ApuracaoInexecucaoVO [idEmpresa=" + idEmpresa + ", idPleito="
				+ idPleito + ", idTipoEvento=" + idTipoEvento + ", descricao="
				+ descricao + ", fluxoCaixa=" + fluxoCaixa
				+ ", tipoCaracteristica=" + tipoCaracteristica
				+ ", depreciacao=" + depreciacao + ", nroRevisaoRelacionada="
				+ nroRevisaoRelacionada + ", eventos=" + eventos
				+ ", totalValoresAnos=" + totalValoresAnos + ", valoresAno="
				+ valoresAno + "]";
	}
	

	
}
