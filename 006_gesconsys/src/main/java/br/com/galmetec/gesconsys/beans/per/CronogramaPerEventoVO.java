/*
 * Holds one event line of a schedule for a company and revision, with one value per year, a VPL
 * total and a values total. The constructor sizes the year list up front. The two accumulating
 * methods then add incoming amounts into the existing entries position by position, treating
 * missing values as zero. getKey, equals and hashCode identify a line in different ways, and
 * getKey uses fewer fields.
 */
package br.com.galmetec.gesconsys.beans.per;

import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CronogramaPerEventoVO implements Serializable{

	private static final long serialVersionUID = 102749489821591175L;
	
	private Integer idEmpresa;
	
	private Integer idRevisao;
	
	private Integer idTipoEvento;
	
	private Integer idTipoFluxoCaixa;
	
	private String itemPer;
	
	private String revisao;
	
	private String descricao;
	
	private Boolean itemPerObrigatorio;
	
	/**
	 * Index i holds the entry built for year number i by the constructor. Both the lookup method
	 * and the adding methods rely on this position-to-year match.
	 */
	private List<CronogramaPerAnoVO> valoresAno;
		
	private BigDecimal totalVpl;
	
	private BigDecimal totalValoresAnos;
	
	private EstruturaPer estruturaPer;
	
	/**
	 * anos + 1 entries are created, for years 0 through anos, so anos = 10 gives 11 entries. Both
	 * totals start at zero, and nothing in this class later updates them from the year values. A
	 * null anos throws on intValue().
	 */
	public CronogramaPerEventoVO(Integer anos) {
		this.valoresAno = new ArrayList<CronogramaPerAnoVO>();
		for(int i = 0; i <= anos.intValue(); i++){
			this.valoresAno.add(new CronogramaPerAnoVO(i, null, null));
		}
		this.totalValoresAnos = BigDecimal.ZERO;
		this.totalVpl = BigDecimal.ZERO;
	}
	
	/**
	 * Each non-null part is followed by ':', and null parts are skipped. Company 1, revision 2,
	 * event 3 and item "A" give "1:2:3:A:". Skipping nulls means lines that differ only in which
	 * field is null can produce the same key.
	 */
	public String getKey(){
		StringBuilder key = new StringBuilder();
		if(this.idEmpresa != null) key.append(this.idEmpresa).append(":");
		if(this.idRevisao != null) key.append(this.idRevisao).append(":");
		if(this.idTipoEvento != null) key.append(this.idTipoEvento).append(":");
		if(this.itemPer != null) key.append(this.itemPer).append(":");
		return key.toString();				
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdRevisao() {
		return idRevisao;
	}

	public void setIdRevisao(Integer idRevisao) {
		this.idRevisao = idRevisao;
	}

	public Integer getIdTipoEvento() {
		return idTipoEvento;
	}

	public void setIdTipoEvento(Integer idTipoEvento) {
		this.idTipoEvento = idTipoEvento;
	}

	public Integer getIdTipoFluxoCaixa() {
		return idTipoFluxoCaixa;
	}

	public void setIdTipoFluxoCaixa(Integer idTipoFluxoCaixa) {
		this.idTipoFluxoCaixa = idTipoFluxoCaixa;
	}

	public String getRevisao() {
		return revisao;
	}

	public void setRevisao(String revisao) {
		this.revisao = revisao;
	}

	public String getItemPer() {
		return itemPer;
	}

	public void setItemPer(String itemPer) {
		this.itemPer = itemPer;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Boolean getItemPerObrigatorio() {
		return itemPerObrigatorio;
	}

	public void setItemPerObrigatorio(Boolean itemPerObrigatorio) {
		this.itemPerObrigatorio = itemPerObrigatorio;
	}

	public List<CronogramaPerAnoVO> getValoresAno() {
		return valoresAno;
	}

	public void setValoresAno(List<CronogramaPerAnoVO> valoresAno) {
		this.valoresAno = valoresAno;
	}
	
	/*
	 * Soma os valores informados aos valores já existentes de cada ano
	 */
	public void setValoresAno(BigDecimal[] valores){
		if(this.valoresAno == null) return;
		for(int idx = 0; (idx<valores.length && idx < this.valoresAno.size()); idx++){
			if(this.valoresAno.get(idx) != null) {
				BigDecimal valor = valoresAno.get(idx).getValor();
				if(valor == null) valor = BigDecimal.ZERO;
				if(valores[idx] != null){
					valor = valor.add(valores[idx]);
				}					
				valoresAno.get(idx).setValor(valor);
			}
		}
	}
	
	/**
	 * Returns the value stored for that year position, or null when the index is null, out of
	 * range or the entry is missing.
	 */
	public BigDecimal getValorAno(Integer anoCronograma){
		if(anoCronograma == null || this.valoresAno == null || this.valoresAno.isEmpty()) return null;
		if(this.valoresAno.size() > anoCronograma && this.valoresAno.get(anoCronograma) != null){
			return this.valoresAno.get(anoCronograma).getValor();
		}
		return null;
	}
	
	
	public BigDecimal getTotalValoresAnos() {
		return totalValoresAnos;
	}


	public void setTotalValoresAnos(BigDecimal totalValoresAnos) {
		this.totalValoresAnos = totalValoresAnos;
	}


	public BigDecimal getTotalVpl() {
		return totalVpl;
	}

	public void setTotalVpl(BigDecimal totalVpl) {
		this.totalVpl = totalVpl;
	}
	

	public EstruturaPer getEstruturaPer() {
		return estruturaPer;
	}

	public void setEstruturaPer(EstruturaPer estruturaPer) {
		this.estruturaPer = estruturaPer;
	}

	/**
	 * Treats a null flag as false, so the result is never null.
	 */
	public Boolean isItemObrigatorio(){
		return ((this.itemPerObrigatorio != null) && (this.itemPerObrigatorio.equals(Boolean.TRUE)));
	}
	
	/**
	 * This is true only on an exact, case-sensitive match with the constant.
	 */
	public Boolean isAprovado(){
		return ((this.descricao != null) && (this.descricao.equals(TipoEventoPer.EVENTO_APROVADO)));
	}

	public Boolean isTotal(){
		return ((this.descricao != null) && (this.descricao.equals(TipoEventoPer.EVENTO_TOTAL)));
	}
	
	
	/**
	 * Does nothing unless both lists have the same size. Each position then adds the incoming
	 * value to the current one, skipping null entries and null incoming values and starting a null
	 * current value at zero. For example, current [null, 4] plus [2, null] becomes [2, 4].
	 */
	public void addValoresAnos(List<CronogramaPerAnoVO> valores){
		if(valores == null || valores.isEmpty() || valores.size() != this.valoresAno.size()) return;
		
		for(int idx=0; idx < this.valoresAno.size(); idx++ ){
			CronogramaPerAnoVO anoVO = this.valoresAno.get(idx);
			if(anoVO == null || (valores.size() > idx && valores.get(idx) == null)) continue;
			if(valores.get(idx).getValor() == null) continue;
			if(anoVO.getValor() == null) anoVO.setValor(BigDecimal.ZERO);
			anoVO.setValor(anoVO.getValor().add(valores.get(idx).getValor()));
		}
		
	}

	/**
	 * Covers every field except estruturaPer, including the totals and the year list. Adding
	 * values or changing totals therefore changes the hash, so an instance should not be changed
	 * while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result
				+ ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result
				+ ((idRevisao == null) ? 0 : idRevisao.hashCode());
		result = prime * result
				+ ((idTipoEvento == null) ? 0 : idTipoEvento.hashCode());
		result = prime * result
				+ ((idTipoFluxoCaixa == null) ? 0 : idTipoFluxoCaixa.hashCode());
		result = prime * result + ((itemPer == null) ? 0 : itemPer.hashCode());
		result = prime
				* result
				+ ((itemPerObrigatorio == null) ? 0 : itemPerObrigatorio
						.hashCode());
		result = prime * result + ((revisao == null) ? 0 : revisao.hashCode());
		result = prime
				* result
				+ ((totalValoresAnos == null) ? 0 : totalValoresAnos.hashCode());
		result = prime * result
				+ ((totalVpl == null) ? 0 : totalVpl.hashCode());
		result = prime * result
				+ ((valoresAno == null) ? 0 : valoresAno.hashCode());
		return result;
	}

	/**
	 * Compares the same fields as hashCode, one pair at a time, where two nulls count as equal.
	 * The year lists compare element by element through List.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CronogramaPerEventoVO other = (CronogramaPerEventoVO) obj;
		if (descricao == null) {
			if (other.descricao != null)
				return false;
		} else if (!descricao.equals(other.descricao))
			return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (idRevisao == null) {
			if (other.idRevisao != null)
				return false;
		} else if (!idRevisao.equals(other.idRevisao))
			return false;
		if (idTipoEvento == null) {
			if (other.idTipoEvento != null)
				return false;
		} else if (!idTipoEvento.equals(other.idTipoEvento))
			return false;
		if (idTipoFluxoCaixa == null) {
			if (other.idTipoFluxoCaixa != null)
				return false;
		} else if (!idTipoFluxoCaixa.equals(other.idTipoFluxoCaixa))
			return false;
		if (itemPer == null) {
			if (other.itemPer != null)
				return false;
		} else if (!itemPer.equals(other.itemPer))
			return false;
		if (itemPerObrigatorio == null) {
			if (other.itemPerObrigatorio != null)
				return false;
		} else if (!itemPerObrigatorio.equals(other.itemPerObrigatorio))
			return false;
		if (revisao == null) {
			if (other.revisao != null)
				return false;
		} else if (!revisao.equals(other.revisao))
			return false;
		if (totalValoresAnos == null) {
			if (other.totalValoresAnos != null)
				return false;
		} else if (!totalValoresAnos.equals(other.totalValoresAnos))
			return false;
		if (totalVpl == null) {
			if (other.totalVpl != null)
				return false;
		} else if (!totalVpl.equals(other.totalVpl))
			return false;
		if (valoresAno == null) {
			if (other.valoresAno != null)
				return false;
		} else if (!valoresAno.equals(other.valoresAno))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CronogramaPerEventoVO [idEmpresa=" + idEmpresa
				+ ", idRevisao=" + idRevisao + ", idTipoEvento="
				+ idTipoEvento + ", idTipoFluxoCaixa=" + idTipoFluxoCaixa
				+ ", itemPer=" + itemPer + ", revisao=" + revisao
				+ ", descricao=" + descricao + ", itemPerObrigatorio="
				+ itemPerObrigatorio + ", valoresAno=" + valoresAno
				+ ", totalVpl=" + totalVpl + ", totalValoresAnos="
				+ totalValoresAnos + "]";
	}
	
	
}
