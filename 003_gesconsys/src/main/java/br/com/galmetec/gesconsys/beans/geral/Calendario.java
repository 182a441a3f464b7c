/*
 * JPA entity for table calendario, holding one row per company and date under the composite key
 * CalendarioPK. The day's business-day and holiday markers are stored as Integer columns, and the
 * flag methods turn them into Booleans by testing for the value 1. The two-argument constructor
 * builds the key and starts a date as a business day that is not a holiday, and getDataFmt turns a
 * row into a short label.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Classe que representa a entity calendario
 * 
 *
 */
@Entity
@Table(name = "calendario")
public class Calendario implements Serializable {

	private static final long serialVersionUID = -3247638598294454968L;

	@EmbeddedId
	private CalendarioPK id;

	@Column(name = "ind_dia_util", nullable = false)
	private Integer diaUtil;

	@Column(name = "ind_feriado", nullable = false)
	private Integer feriado;

	@Column(name = "des_feriado", length = 100)
	private String descricaoFeriado;

	@Column(name = "dat_prox_dia_util", nullable = false)
	private LocalDate proximoDiaUtil;

	@Column(name = "dat_dia_util_anterior", nullable = false)
	private LocalDate diaUtilAnterior;

	public Calendario() {

	}

	/**
	 * Sets only the key and the two markers, so proximoDiaUtil and diaUtilAnterior stay null; the
	 * caller has to fill them before persisting, because their columns are declared nullable =
	 * false.
	 */
	public Calendario(Integer idEmpresa, LocalDate data) {
		this();
		this.id = new CalendarioPK(idEmpresa, data);
		this.diaUtil = 1;
		this.feriado = 0;
	}

	public CalendarioPK getId() {
		return id;
	}

	public void setId(CalendarioPK id) {
		this.id = id;
	}

	public Integer getDiaUtil() {
		return diaUtil;
	}

	public void setDiaUtil(Integer diaUtil) {
		this.diaUtil = diaUtil;
	}

	public Integer getFeriado() {
		return feriado;
	}

	public void setFeriado(Integer feriado) {
		this.feriado = feriado;
	}

	public String getDescricaoFeriado() {
		return descricaoFeriado;
	}

	public void setDescricaoFeriado(String descricaoFeriado) {
		this.descricaoFeriado = descricaoFeriado;
	}

	public LocalDate getProximoDiaUtil() {
		return proximoDiaUtil;
	}

	public void setProximoDiaUtil(LocalDate proximoDiaUtil) {
		this.proximoDiaUtil = proximoDiaUtil;
	}

	public LocalDate getDiaUtilAnterior() {
		return diaUtilAnterior;
	}

	public void setDiaUtilAnterior(LocalDate diaUtilAnterior) {
		this.diaUtilAnterior = diaUtilAnterior;
	}

	/**
	 * Flag para saber se a data é um feriado
	 * 
	 * @return
	 */
	public Boolean isFeriadoFlag() {
		// Null-safe: a null marker or any value other than 1, such as 0 or 2, gives false.
		return feriado != null && feriado.equals(1);
	}

	/**
	 * Flag para saber se a data é um dia útil
	 * 
	 * @return
	 */
	public Boolean isDiaUtilFlag() {
		return diaUtil != null && diaUtil.equals(1);
	}

	/**
	 * Data no formato dd/MM, seguida da descrição do feriado quando houver
	 */
	public String getDataFmt() {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM");
		StringBuilder dataFmt = new StringBuilder();
		dataFmt.append(id.getData().format(formatter));
		// Unlike the flag methods, this needs id and feriado to be non-null, since both are
		// dereferenced. For example, 25 December with description Natal gives "25/12:Natal", and
		// without a description it gives "25/12: feriado".
		if (feriado.intValue() == 1) {
			if (descricaoFeriado != null) {
				dataFmt.append(":").append(descricaoFeriado);
			} else {
				dataFmt.append(": feriado");
			}
		}
		return dataFmt.toString();
	}

	@Override
	public String toString() {
		return "Calendario [id=" + id + ", diaUtil=" + diaUtil
				+ ", feriado=" + feriado + ", descricaoFeriado="
				+ descricaoFeriado + ", proximoDiaUtil=" + proximoDiaUtil
				+ ", diaUtilAnterior=" + diaUtilAnterior + "]";
	}

}
