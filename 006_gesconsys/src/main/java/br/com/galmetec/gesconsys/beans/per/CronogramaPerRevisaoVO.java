/*
 * Holds one row of a year-by-year schedule: identifying keys, text labels, aggregate values and a
 * list of per-year CronogramaPerAnoVO cells indexed by year position. The two-argument constructor
 * pre-sizes that list. The array setter then writes into the existing cells, so the list must
 * exist before it is called. Boolean helpers classify the row from origem, idRevisao, eventos and
 * idTipoEventoPer, and getId builds a composite key string. clone makes a new list that shares the
 * same cell objects, and equals, hashCode and toString cover every field except estruturaPer.
 */
package br.com.galmetec.gesconsys.beans.per;

import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CronogramaPerRevisaoVO implements Serializable {

	private static final long serialVersionUID = 6954779496862791827L;

	private Integer idEmpresa;
	private Integer idPleito;
	private String itemPrincipal;
	private Integer idItemPer;
	private String itemAberto;
	private String itemSearch;
	private Integer nivel;
	private String descricaoPleito;
	private String descricao;
	private String origem; // pode ser o item per ("PER") ou o tipo de revisão
	private String eventos;
	private String fluxoCaixa;
	private String tipoCaracteristica;

	private Integer idRevisao;
	private Integer idTipoFluxoCaixa;
	private Integer idTipoEventoPer;
	private Boolean agregarPai;
	private BigDecimal valor;
	private BigDecimal valorTir;
	private BigDecimal valorVpl;
	/**
	 * Position in the list is the year index; the two-argument constructor fills positions 0
	 * through anos, so callers address cells by index rather than by a year value.
	 */
	private List<CronogramaPerAnoVO> valoresAno;
	/**
	 * Starts at ZERO only through the two-argument constructor and is null otherwise; nothing in
	 * this class recomputes it from valoresAno, so callers must keep it in step.
	 */
	private BigDecimal totalValoresAnos;
	
	/**
	 * Left out of equals, hashCode and toString, and clone copies only the reference, so two rows
	 * differing only here compare equal.
	 */
	private EstruturaPer estruturaPer;

	/**
	 * Leaves valoresAno null, so setValoresAno(BigDecimal[]) does nothing and getValorAno returns
	 * null until a list is supplied.
	 */
	public CronogramaPerRevisaoVO() {
		super();
	}

	/**
	 * Builds anos + 1 cells, each from its index and two nulls; for example, anos = 3 gives cells
	 * 0, 1, 2 and 3. A null anos throws NullPointerException on intValue, and a negative value
	 * leaves the list empty.
	 */
	public CronogramaPerRevisaoVO(Integer anos, Boolean agregarPai) {
		this();
		this.agregarPai = agregarPai;
		this.valoresAno = new ArrayList<>();
		for (int i = 0; i <= anos.intValue(); ++i) {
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

	public String getItemPrincipal() {
		return itemPrincipal;
	}

	public void setItemPrincipal(String itemPrincipal) {
		this.itemPrincipal = itemPrincipal;
	}

	public Integer getIdItemPer() {
		return idItemPer;
	}

	public void setIdItemPer(Integer idItemPer) {
		this.idItemPer = idItemPer;
	}

	public String getItemAberto() {
		return itemAberto;
	}

	public void setItemAberto(String itemAberto) {
		this.itemAberto = itemAberto;
	}

	public String getItemSearch() {
		return itemSearch;
	}

	public void setItemSearch(String itemSearch) {
		this.itemSearch = itemSearch;
	}

	public Integer getNivel() {
		return nivel;
	}

	public void setNivel(Integer nivel) {
		this.nivel = nivel;
	}

	public String getDescricaoPleito() {
		return descricaoPleito;
	}

	public void setDescricaoPleito(String descricaoPleito) {
		this.descricaoPleito = descricaoPleito;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getOrigem() {
		return origem;
	}

	public void setOrigem(String origem) {
		this.origem = origem;
	}

	public String getEventos() {
		return eventos;
	}

	public void setEventos(String eventos) {
		this.eventos = eventos;
	}

	public String getFluxoCaixa() {
		return fluxoCaixa;
	}

	public void setFluxoCaixa(String fluxoCaixa) {
		this.fluxoCaixa = fluxoCaixa;
	}
	
	public String getTipoCaracteristica() {
		return tipoCaracteristica;
	}

	public void setTipoCaracteristica(String tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}

	public Integer getIdRevisao() {
		return idRevisao;
	}

	public void setIdRevisao(Integer idRevisao) {
		this.idRevisao = idRevisao;
	}

	public Integer getIdTipoFluxoCaixa() {
		return idTipoFluxoCaixa;
	}

	public void setIdTipoFluxoCaixa(Integer idTipoFluxoCaixa) {
		this.idTipoFluxoCaixa = idTipoFluxoCaixa;
	}

	public Integer getIdTipoEventoPer() {
		return idTipoEventoPer;
	}

	public void setIdTipoEventoPer(Integer idTipoEventoPer) {
		this.idTipoEventoPer = idTipoEventoPer;
	}

	public Boolean getAgregarPai() {
		return agregarPai;
	}

	public void setAgregarPai(Boolean agregarPai) {
		this.agregarPai = agregarPai;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public BigDecimal getValorTir() {
		return valorTir;
	}

	public void setValorTir(BigDecimal valorTir) {
		this.valorTir = valorTir;
	}

	public BigDecimal getValorVpl() {
		return valorVpl;
	}

	public void setValorVpl(BigDecimal valorVpl) {
		this.valorVpl = valorVpl;
	}

	public List<CronogramaPerAnoVO> getValoresAno() {
		return valoresAno;
	}

	public void setValoresAno(List<CronogramaPerAnoVO> valoresAno) {
		this.valoresAno = valoresAno;
	}

	/**
	 * Updates the values of the existing cells in place instead of replacing the list, walking
	 * only up to the shorter of the array and the list. Extra array entries are dropped, and extra
	 * cells keep what they had. A null valores array throws NullPointerException on length.
	 */
	public void setValoresAno(BigDecimal[] valores) {
		if (this.valoresAno == null) {
			return;
		}
		for (int idx = 0; idx < valores.length && idx < this.valoresAno.size(); ++idx) {
			// Null cells are skipped and stay null.
			if (this.valoresAno.get(idx) != null) {
				BigDecimal valor = this.valoresAno.get(idx).getValor();
				// A null array entry keeps the cell's current value but turns a null into zero.
				// For example, a cell holding null with valores[0] = null ends as 0, while
				// valores[1] = 5 replaces whatever cell 1 held.
				if (valor == null) {
					valor = BigDecimal.ZERO;
				}
				if (valores[idx] != null) {
					valor = valores[idx];
				}
				this.valoresAno.get(idx).setValor(valor);
			}
		}
	}

	public BigDecimal getTotalValoresAnos() {
		return totalValoresAnos;
	}

	public void setTotalValoresAnos(BigDecimal totalValoresAnos) {
		this.totalValoresAnos = totalValoresAnos;
	}

	public EstruturaPer getEstruturaPer() {
		return estruturaPer;
	}

	public void setEstruturaPer(EstruturaPer estruturaPer) {
		this.estruturaPer = estruturaPer;
	}

	/**
	 * Appends idEmpresa, idPleito, idRevisao and itemSearch, in that order, each followed by a
	 * comma and skipped when null. For example, 1, 2, null, "A" gives "1,2,A,". The result always
	 * ends with a comma unless all four are null, in which case it is empty.
	 */
	public String getId() {
		StringBuilder outputId = new StringBuilder();
		if (this.idEmpresa != null) {
			outputId.append(this.idEmpresa).append(",");
		}
		if (this.idPleito != null) {
			outputId.append(this.idPleito).append(",");
		}
		if (this.idRevisao != null) {
			outputId.append(this.idRevisao).append(",");
		}
		if (this.itemSearch != null) {
			outputId.append(this.itemSearch).append(",");
		}
		return outputId.toString();
	}

	/**
	 * Returns the cell at position idxAno, or null when the index is null, the list is missing or
	 * empty, or the index is not below the list size.
	 */
	public CronogramaPerAnoVO getValorAno(Integer idxAno) {
		if (idxAno == null || this.valoresAno == null || this.valoresAno.isEmpty()) {
			return null;
		}
		if (this.valoresAno.size() > idxAno) {
			return this.valoresAno.get(idxAno);
		}
		return null;
	}
	
	/**
	 * Exact, case-sensitive match on the literal "PER".
	 */
	public Boolean isItemPER() {
		return this.origem != null && this.origem.equals("PER");
	}
	
	/**
	 * Needs a revision id, a non-null origem other than "PER", and no eventos. Because origem
	 * "PER" fails this test, a row is never both isItemPER and isItemRevisao.
	 */
	public Boolean isItemRevisao() {
		return this.idRevisao != null && this.origem != null && !this.origem.equals("PER") && this.eventos == null;
	}
	
	/**
	 * Looks only at idRevisao and idTipoEventoPer, ignoring origem and eventos. It can therefore
	 * be true alongside isItemPER or isItemRevisao.
	 */
	public Boolean isEventoPer() {
		return this.idRevisao != null && this.idTipoEventoPer != null;
	}
	
	/**
	 * A null agregarPai counts as false.
	 */
	public Boolean isAgregado() {
		return this.agregarPai != null && this.agregarPai == Boolean.TRUE;
	}

	/**
	 * Builds the copy through the no-argument constructor and setters, not through Object.clone.
	 * The new list holds the same CronogramaPerAnoVO objects, so changing a cell's value through
	 * either row, including via setValoresAno(BigDecimal[]), shows in both.
	 */
	@Override
	public CronogramaPerRevisaoVO clone() {
		CronogramaPerRevisaoVO cloned = new CronogramaPerRevisaoVO();
		
		cloned.setIdEmpresa(this.idEmpresa);
		cloned.setIdPleito(this.idPleito);
		cloned.setItemPrincipal(this.itemPrincipal);
		cloned.setIdItemPer(this.idItemPer);
		cloned.setItemAberto(this.itemAberto);
		cloned.setItemSearch(this.itemSearch);
		cloned.setNivel(this.nivel);
		cloned.setDescricaoPleito(this.descricaoPleito);
		cloned.setDescricao(this.descricao);
		cloned.setOrigem(this.origem);
		cloned.setEventos(this.eventos);
		cloned.setFluxoCaixa(this.fluxoCaixa);
		cloned.setIdTipoFluxoCaixa(this.idTipoFluxoCaixa);
		cloned.setIdTipoEventoPer(this.idTipoEventoPer);
		cloned.setTipoCaracteristica(this.tipoCaracteristica);
		cloned.setIdRevisao(this.idRevisao);
		cloned.setAgregarPai(this.agregarPai);		
		cloned.setValor(this.valor);		
		cloned.setValorTir(this.valorTir);		
		cloned.setValorVpl(this.valorVpl);
		cloned.setTotalValoresAnos(this.totalValoresAnos);
		cloned.setEstruturaPer(this.estruturaPer);		
		// A null list stays null in the copy, so the copy's array setter will also do nothing.
		if (this.valoresAno != null) {
			cloned.setValoresAno(new ArrayList<>());
			for (CronogramaPerAnoVO valorAno : this.valoresAno) {
				cloned.valoresAno.add(valorAno);				
			}			
		}	
		
		return cloned;
	}
	
	/**
	 * Combines every field except estruturaPer with the usual multiply-by-31 scheme, using the
	 * same fields as equals so that equal rows hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((agregarPai == null) ? 0 : agregarPai.hashCode());
		result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result + ((descricaoPleito == null) ? 0 : descricaoPleito.hashCode());
		result = prime * result + ((eventos == null) ? 0 : eventos.hashCode());
		result = prime * result + ((fluxoCaixa == null) ? 0 : fluxoCaixa.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idItemPer == null) ? 0 : idItemPer.hashCode());
		result = prime * result + ((idPleito == null) ? 0 : idPleito.hashCode());
		result = prime * result + ((idRevisao == null) ? 0 : idRevisao.hashCode());
		result = prime * result + ((idTipoEventoPer == null) ? 0 : idTipoEventoPer.hashCode());
		result = prime * result + ((idTipoFluxoCaixa == null) ? 0 : idTipoFluxoCaixa.hashCode());
		result = prime * result + ((itemAberto == null) ? 0 : itemAberto.hashCode());
		result = prime * result + ((itemPrincipal == null) ? 0 : itemPrincipal.hashCode());
		result = prime * result + ((itemSearch == null) ? 0 : itemSearch.hashCode());
		result = prime * result + ((nivel == null) ? 0 : nivel.hashCode());
		result = prime * result + ((origem == null) ? 0 : origem.hashCode());
		result = prime * result + ((tipoCaracteristica == null) ? 0 : tipoCaracteristica.hashCode());
		result = prime * result + ((totalValoresAnos == null) ? 0 : totalValoresAnos.hashCode());
		result = prime * result + ((valor == null) ? 0 : valor.hashCode());
		result = prime * result + ((valorTir == null) ? 0 : valorTir.hashCode());
		result = prime * result + ((valorVpl == null) ? 0 : valorVpl.hashCode());
		result = prime * result + ((valoresAno == null) ? 0 : valoresAno.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance is never equal. The BigDecimal
	 * fields use BigDecimal.equals, which is scale-sensitive, so 1.0 and 1.00 count as different.
	 * valoresAno is compared element by element through List.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CronogramaPerRevisaoVO other = (CronogramaPerRevisaoVO) obj;
		if (agregarPai == null) {
			if (other.agregarPai != null)
				return false;
		} else if (!agregarPai.equals(other.agregarPai))
			return false;
		if (descricao == null) {
			if (other.descricao != null)
				return false;
		} else if (!descricao.equals(other.descricao))
			return false;
		if (descricaoPleito == null) {
			if (other.descricaoPleito != null)
				return false;
		} else if (!descricaoPleito.equals(other.descricaoPleito))
			return false;
		if (eventos == null) {
			if (other.eventos != null)
				return false;
		} else if (!eventos.equals(other.eventos))
			return false;
		if (fluxoCaixa == null) {
			if (other.fluxoCaixa != null)
				return false;
		} else if (!fluxoCaixa.equals(other.fluxoCaixa))
			return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (idItemPer == null) {
			if (other.idItemPer != null)
				return false;
		} else if (!idItemPer.equals(other.idItemPer))
			return false;
		if (idPleito == null) {
			if (other.idPleito != null)
				return false;
		} else if (!idPleito.equals(other.idPleito))
			return false;
		if (idRevisao == null) {
			if (other.idRevisao != null)
				return false;
		} else if (!idRevisao.equals(other.idRevisao))
			return false;
		if (idTipoEventoPer == null) {
			if (other.idTipoEventoPer != null)
				return false;
		} else if (!idTipoEventoPer.equals(other.idTipoEventoPer))
			return false;
		if (idTipoFluxoCaixa == null) {
			if (other.idTipoFluxoCaixa != null)
				return false;
		} else if (!idTipoFluxoCaixa.equals(other.idTipoFluxoCaixa))
			return false;
		if (itemAberto == null) {
			if (other.itemAberto != null)
				return false;
		} else if (!itemAberto.equals(other.itemAberto))
			return false;
		if (itemPrincipal == null) {
			if (other.itemPrincipal != null)
				return false;
		} else if (!itemPrincipal.equals(other.itemPrincipal))
			return false;
		if (itemSearch == null) {
			if (other.itemSearch != null)
				return false;
		} else if (!itemSearch.equals(other.itemSearch))
			return false;
		if (nivel == null) {
			if (other.nivel != null)
				return false;
		} else if (!nivel.equals(other.nivel))
			return false;
		if (origem == null) {
			if (other.origem != null)
				return false;
		} else if (!origem.equals(other.origem))
			return false;
		if (tipoCaracteristica == null) {
			if (other.tipoCaracteristica != null)
				return false;
		} else if (!tipoCaracteristica.equals(other.tipoCaracteristica))
			return false;
		if (totalValoresAnos == null) {
			if (other.totalValoresAnos != null)
				return false;
		} else if (!totalValoresAnos.equals(other.totalValoresAnos))
			return false;
		if (valor == null) {
			if (other.valor != null)
				return false;
		} else if (!valor.equals(other.valor))
			return false;
		if (valorTir == null) {
			if (other.valorTir != null)
				return false;
		} else if (!valorTir.equals(other.valorTir))
			return false;
		if (valorVpl == null) {
			if (other.valorVpl != null)
				return false;
		} else if (!valorVpl.equals(other.valorVpl))
			return false;
		if (valoresAno == null) {
			if (other.valoresAno != null)
				return false;
		} else if (!valoresAno.equals(other.valoresAno))
			return false;
		return true;
	}

	/**
	 * The list appears through its own toString, which in turn relies on each cell's toString.
	 */
	@Override
	public String toString() {
		return "CronogramaPerRevisaoVO [idEmpresa=" + idEmpresa + ", idPleito=" + idPleito + ", itemPrincipal="
				+ itemPrincipal + ", idItemPer=" + idItemPer + ", itemAberto=" + itemAberto + ", itemSearch="
				+ itemSearch + ", nivel=" + nivel + ", descricaoPleito=" + descricaoPleito + ", descricao=" + descricao
				+ ", origem=" + origem + ", eventos=" + eventos + ", fluxoCaixa=" + fluxoCaixa + ", tipoCaracteristica=" + tipoCaracteristica
				+ ", idRevisao=" + idRevisao + ", idTipoFluxoCaixa=" + idTipoFluxoCaixa + ", idTipoEventoPer="
				+ idTipoEventoPer + ", agregarPai=" + agregarPai + ", valor=" + valor + ", valorTir=" + valorTir
				+ ", valorVpl=" + valorVpl + ", valoresAno=" + valoresAno + ", totalValoresAnos=" + totalValoresAnos
				+ "]";
	}

	
}
