/*
 * Holds one row of the PER report schedule: key fields, descriptive text, a characteristic type
 * and status code, and a list of amounts with one slot per year, sized at construction.
 * getTipoCaracteristica and getStatusCaracteristica turn the stored single-character codes into
 * display labels. getValorAno reads one year's amount with bounds checks, so a missing year yields
 * null rather than an exception. getId joins whichever key fields are set into a comma-terminated
 * string. equals and hashCode use the same fields, leaving out descricaoPleito and
 * totalValoresAnos.
 */
package br.com.galmetec.gesconsys.vo.relatorio;

import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoStatusCaracteristicaPleito;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Representa os dados de cronograma do relatório PER.
 */
public class CronogramaPerVO implements Serializable {

	private static final long serialVersionUID = 3750522004544043350L;

	private Integer idEmpresa;
	private Integer idPleito;
	private Integer seqCaracteristica;
	private String itemPrincipalPer;
	private String itemAbertoPer;
	private String descricao;
	private String descricaoPleito;
	private String localizacao;
	/**
	 * Raw code compared against TipoCaracteristicaPleito codes; the setter takes this Character,
	 * but the getter returns a derived label, so the two accessors have different types.
	 */
	private Character tipoCaracteristica;
	private Integer depreciacao;
	private Integer nroRevisaoRelacionada;
	private Integer nroAno;
	private BigDecimal valor;
	/**
	 * One slot per year index, filled with nulls by the constructor; setValoresAno replaces the
	 * whole list, so its size may then differ from the constructor's count.
	 */
	private List<BigDecimal> valoresAno = new ArrayList<>();
	/**
	 * Raw status code compared against TipoStatusCaracteristicaPleito codes; the getter returns a
	 * label, not this Character.
	 */
	private Character statusCaracteristica;
	/**
	 * Starts at zero rather than null; it plays no part in equals or hashCode.
	 */
	private BigDecimal totalValoresAnos;
	
	/**
	 * Adds nroAnos + 1 null slots, for indexes 0 through nroAnos; for example, 3 gives 4 slots and
	 * 0 gives 1. A negative count leaves the list empty. nroAnos must not be null, because it is
	 * unboxed in the loop bound.
	 */
	public CronogramaPerVO(Integer nroAnos) {
		for (int i = 0; i <= nroAnos; i++) {
			this.valoresAno.add(null);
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
	public Integer getSeqCaracteristica() {
		return seqCaracteristica;
	}
	public void setSeqCaracteristica(Integer seqCaracteristica) {
		this.seqCaracteristica = seqCaracteristica;
	}
	public String getItemPrincipalPer() {
		return itemPrincipalPer;
	}
	public void setItemPrincipalPer(String itemPrincipalPer) {
		this.itemPrincipalPer = itemPrincipalPer;
	}
	public String getItemAbertoPer() {
		return itemAbertoPer;
	}
	public void setItemAbertoPer(String itemAbertoPer) {
		this.itemAbertoPer = itemAbertoPer;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public String getDescricaoPleito() {
		return descricaoPleito;
	}
	public void setDescricaoPleito(String descricaoPleito) {
		this.descricaoPleito = descricaoPleito;
	}
	public String getLocalizacao() {
		return localizacao;
	}
	public void setLocalizacao(String localizacao) {
		this.localizacao = localizacao;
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
	public Integer getNroAno() {
		return nroAno;
	}
	public void setNroAno(Integer nroAno) {
		this.nroAno = nroAno;
	}
	
	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public BigDecimal getTotalValoresAnos() {
		return totalValoresAnos;
	}

	public void setTotalValoresAnos(BigDecimal totalValoresAnos) {
		this.totalValoresAnos = totalValoresAnos;
	}

	public void setTipoCaracteristica(Character tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}

	/**
	 * Returns "INV" for the investment code and "COP" for the operational cost code, "---" for any
	 * other non-null code, and null when no code is set.
	 */
	public String getTipoCaracteristica() {
		if (this.tipoCaracteristica == null) {
			return null;
		}
		if (this.tipoCaracteristica.equals(TipoCaracteristicaPleito.INVESTIMENTO.getCode())) {
			return "INV";
		} else if (this.tipoCaracteristica.equals(TipoCaracteristicaPleito.CUSTO_OPERACIONAL.getCode())) {
			return "COP";
		} else {
			return "---";
		}
	}
	
	/**
	 * Appends idEmpresa, idPleito, nroRevisaoRelacionada and nroAno in that order, each followed
	 * by a comma and skipped when null; for example, 5, 12, null, 2 gives "5,12,2,". With all four
	 * null the result is an empty string. Because nulls leave no placeholder, only idEmpresa = 1
	 * and only nroAno = 1 both give "1,".
	 */
	public String getId() {
		StringBuilder outputId = new StringBuilder();
		if (this.idEmpresa != null) {
			outputId.append(this.idEmpresa).append(",");
		}
		if (this.idPleito != null) {
			outputId.append(this.idPleito).append(",");
		}
		if (this.nroRevisaoRelacionada != null) {
			outputId.append(this.nroRevisaoRelacionada).append(",");
		}
		if (this.nroAno != null) {
			outputId.append(this.nroAno).append(",");
		}
		return outputId.toString();
	}
	
	/**
	 * Returns the stored list itself, so changes a caller makes also change this object's
	 * getValorAno, equals and hashCode results.
	 */
	public List<BigDecimal> getValoresAno() {
		return valoresAno;
	}

	public void setValoresAno(List<BigDecimal> valoresAno) {
		this.valoresAno = valoresAno;
	}
	
	/**
	 * Maps the three known status codes to the Portuguese labels for in progress, not started and
	 * completed. Any other code comes back as its own character as a string, and an unset code
	 * gives null.
	 */
	public String getStatusCaracteristica() {
		if (this.statusCaracteristica == null) {
			return null;
		}
		
		if (this.statusCaracteristica.equals(TipoStatusCaracteristicaPleito.EM_EXECUCAO.getCode())) {
			return "Em Andamento";
		} else if (this.statusCaracteristica.equals(TipoStatusCaracteristicaPleito.NAO_INICIADA.getCode())) {
			return "Não Iniciada";
		} else if (this.statusCaracteristica.equals(TipoStatusCaracteristicaPleito.CONCLUIDA.getCode())) {
			return "Concluída";
		} else {
			return this.statusCaracteristica.toString();
		}
	}

	public void setStatusCaracteristica(Character statusCaracteristica) {
		this.statusCaracteristica = statusCaracteristica;
	}

	/**
	 * Returns null when the index is null or the list is null or empty, or when the index is not
	 * below the list size. For example, after new CronogramaPerVO(3) the size is 4, so
	 * getValorAno(3) reads the last slot and getValorAno(4) gives null. A slot that was never
	 * filled also gives null.
	 */
	public BigDecimal getValorAno(Integer anoCronograma) {
		if (anoCronograma == null || valoresAno == null || valoresAno.isEmpty()) {
			return null;
		}
		if (valoresAno.size() > anoCronograma) {
			return valoresAno.get(anoCronograma);
		} else {
			return null;
		}
	}

	/**
	 * Folds the same 14 fields that equals compares, using the multiply-by-31 pattern with 0 for
	 * null. Rows that differ only in descricaoPleito or totalValoresAnos therefore hash and
	 * compare alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((depreciacao == null) ? 0 : depreciacao.hashCode());
		result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idPleito == null) ? 0 : idPleito.hashCode());
		result = prime * result + ((itemAbertoPer == null) ? 0 : itemAbertoPer.hashCode());
		result = prime * result + ((itemPrincipalPer == null) ? 0 : itemPrincipalPer.hashCode());
		result = prime * result + ((localizacao == null) ? 0 : localizacao.hashCode());
		result = prime * result + ((nroAno == null) ? 0 : nroAno.hashCode());
		result = prime * result + ((nroRevisaoRelacionada == null) ? 0 : nroRevisaoRelacionada.hashCode());
		result = prime * result + ((seqCaracteristica == null) ? 0 : seqCaracteristica.hashCode());
		result = prime * result + ((statusCaracteristica == null) ? 0 : statusCaracteristica.hashCode());
		result = prime * result + ((tipoCaracteristica == null) ? 0 : tipoCaracteristica.hashCode());
		result = prime * result + ((valor == null) ? 0 : valor.hashCode());
		result = prime * result + ((valoresAno == null) ? 0 : valoresAno.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance is never equal to this one.
	 * Each field is then compared with a null-aware check. valor uses BigDecimal.equals, which
	 * counts scale, so 1.0 and 1.00 differ. valoresAno is compared element by element in order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CronogramaPerVO other = (CronogramaPerVO) obj;
		if (depreciacao == null) {
			if (other.depreciacao != null)
				return false;
		} else if (!depreciacao.equals(other.depreciacao))
			return false;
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
		if (idPleito == null) {
			if (other.idPleito != null)
				return false;
		} else if (!idPleito.equals(other.idPleito))
			return false;
		if (itemAbertoPer == null) {
			if (other.itemAbertoPer != null)
				return false;
		} else if (!itemAbertoPer.equals(other.itemAbertoPer))
			return false;
		if (itemPrincipalPer == null) {
			if (other.itemPrincipalPer != null)
				return false;
		} else if (!itemPrincipalPer.equals(other.itemPrincipalPer))
			return false;
		if (localizacao == null) {
			if (other.localizacao != null)
				return false;
		} else if (!localizacao.equals(other.localizacao))
			return false;
		if (nroAno == null) {
			if (other.nroAno != null)
				return false;
		} else if (!nroAno.equals(other.nroAno))
			return false;
		if (nroRevisaoRelacionada == null) {
			if (other.nroRevisaoRelacionada != null)
				return false;
		} else if (!nroRevisaoRelacionada.equals(other.nroRevisaoRelacionada))
			return false;
		if (seqCaracteristica == null) {
			if (other.seqCaracteristica != null)
				return false;
		} else if (!seqCaracteristica.equals(other.seqCaracteristica))
			return false;
		if (statusCaracteristica == null) {
			if (other.statusCaracteristica != null)
				return false;
		} else if (!statusCaracteristica.equals(other.statusCaracteristica))
			return false;
		if (tipoCaracteristica == null) {
			if (other.tipoCaracteristica != null)
				return false;
		} else if (!tipoCaracteristica.equals(other.tipoCaracteristica))
			return false;
		if (valor == null) {
			if (other.valor != null)
				return false;
		} else if (!valor.equals(other.valor))
			return false;
		if (valoresAno == null) {
			if (other.valoresAno != null)
				return false;
		} else if (!valoresAno.equals(other.valoresAno))
			return false;
		return true;
	}

	/**
	 * Lists every field, including descricaoPleito and totalValoresAnos, which equals ignores, and
	 * shows the raw type and status characters, not the labels the getters return.
	 */
	@Override
	public String toString() {
		return "CronogramaPerVO [idEmpresa=" + idEmpresa + ", idPleito=" + idPleito + ", seqCaracteristica="
				+ seqCaracteristica + ", itemPrincipalPer=" + itemPrincipalPer + ", itemAbertoPer=" + itemAbertoPer
				+ ", descricao=" + descricao + ", descricaoPleito=" + descricaoPleito + ", localizacao=" + localizacao
				+ ", tipoCaracteristica=" + tipoCaracteristica + ", depreciacao=" + depreciacao
				+ ", nroRevisaoRelacionada=" + nroRevisaoRelacionada + ", nroAno=" + nroAno + ", valor=" + valor
				+ ", valoresAno=" + valoresAno + ", statusCaracteristica=" + statusCaracteristica
				+ ", totalValoresAnos=" + totalValoresAnos + "]";
	}

}
