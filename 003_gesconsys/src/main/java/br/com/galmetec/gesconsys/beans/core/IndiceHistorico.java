/*
 * Maps one row of the indice_historico table as a JPA entity: a type code, a ten-character
 * reference, four decimal values, and audit fields recording who inserted or last changed the row
 * and when. The primary key comes from the shared seq_table through a table generator, so id stays
 * null until the provider persists the object. Equality, hashing and the text form all use every
 * mapped column, including id and the audit fields, and no other state is involved.
 */
package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
@Table(name="indice_historico")
public class IndiceHistorico implements Serializable {

	private static final long serialVersionUID = -903966032102014096L;

	/**
	 * Ids come from the seq_table row whose oid_sequencia is "indice_historico.oid_indice", read
	 * from nro_sequencia. allocationSize=1 makes the provider go to that table for every new id
	 * instead of reserving a block in memory.
	 */
	@Id
	@Column(name="oid_indice",nullable=false)
	@TableGenerator(name="indiceHistSeq",table="seq_table", pkColumnName="oid_sequencia", pkColumnValue="indice_historico.oid_indice", valueColumnName="nro_sequencia"
	,initialValue=1, allocationSize=1)
	@GeneratedValue(strategy=GenerationType.TABLE, generator="indiceHistSeq")
	private Integer id;
	
	/**
	 * Plain integer code with no enumeration bound here, so any non-null value is accepted.
	 */
	@Column(name="ind_tipo_indice",nullable=false)
	private Integer tipoIndice;
		
	/**
	 * Up to 10 characters, and the column rejects null.
	 */
	@Column(name="des_referencia",nullable=false, length=10)
	private String referencia;
	
	/**
	 * precision=8 with scale=2 declares six digits before the point and two after, so the largest
	 * value the column fits is 999999.99. val_acumulado_ano uses the same range.
	 */
	@Column(name="val_indice_mes",nullable=false, precision=8,scale=2)
	private BigDecimal indiceMes;
	
	@Column(name="val_acumulado_ano",nullable=false, precision=8,scale=2)
	private BigDecimal acumuladoAno;
	
	/**
	 * Stored in val_acumulado_anual even though the field is named acumuladoDozeMeses. JPQL
	 * queries must use the field name, while native SQL must use the column name.
	 */
	@Column(name="val_acumulado_anual",nullable=false, precision=8,scale=2)
	private BigDecimal acumuladoDozeMeses;
	
	/**
	 * Wider than the other values: precision=12 and scale=2 leave ten integer digits, up to
	 * 9999999999.99.
	 */
	@Column(name="val_indice",nullable=false, precision=12,scale=2)
	private BigDecimal indice;
	
	/**
	 * Insert audit: this timestamp and idUsuarioIns are non-null columns. Nothing in the entity
	 * fills them, so they must be set before persisting.
	 */
	@Column(name="dat_hor_cadastro", nullable=false)
	private LocalDateTime datHorCadastro;
	
	@Column(name="oid_usuario_ins", nullable=false)
	private Integer idUsuarioIns;
	
	/**
	 * Update audit pair. Both columns allow null, so a row that has never been changed keeps them
	 * empty.
	 */
	@Column(name="dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name="oid_usuario_upd")
	private Integer idUsuarioUpd;

	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getTipoIndice() {
		return tipoIndice;
	}

	public void setTipoIndice(Integer tipoIndice) {
		this.tipoIndice = tipoIndice;
	}

	public String getReferencia() {
		return referencia;
	}

	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	public BigDecimal getIndiceMes() {
		return indiceMes;
	}

	public void setIndiceMes(BigDecimal indiceMes) {
		this.indiceMes = indiceMes;
	}

	public BigDecimal getAcumuladoAno() {
		return acumuladoAno;
	}

	public void setAcumuladoAno(BigDecimal acumuladoAno) {
		this.acumuladoAno = acumuladoAno;
	}

	public BigDecimal getAcumuladoDozeMeses() {
		return acumuladoDozeMeses;
	}

	public void setAcumuladoDozeMeses(BigDecimal acumuladoDozeMeses) {
		this.acumuladoDozeMeses = acumuladoDozeMeses;
	}

	public BigDecimal getIndice() {
		return indice;
	}

	public void setIndice(BigDecimal indice) {
		this.indice = indice;
	}

	public LocalDateTime getDatHorCadastro() {
		return datHorCadastro;
	}

	public void setDatHorCadastro(LocalDateTime datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	public Integer getIdUsuarioIns() {
		return idUsuarioIns;
	}

	public void setIdUsuarioIns(Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	public LocalDateTime getDatHorAlteracao() {
		return datHorAlteracao;
	}

	public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {
		this.datHorAlteracao = datHorAlteracao;
	}

	public Integer getIdUsuarioUpd() {
		return idUsuarioUpd;
	}

	public void setIdUsuarioUpd(Integer idUsuarioUpd) {
		this.idUsuarioUpd = idUsuarioUpd;
	}

	/**
	 * Folds the eleven fields with multiplier 31, starting from 1, and a null field adds 0.
	 * Because id takes part, an object hashed before persisting hashes differently once the
	 * provider assigns its id. Keep this method and equals on the same fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((acumuladoAno == null) ? 0 : acumuladoAno.hashCode());
		result = prime * result + ((acumuladoDozeMeses == null) ? 0 : acumuladoDozeMeses.hashCode());
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((indice == null) ? 0 : indice.hashCode());
		result = prime * result + ((indiceMes == null) ? 0 : indiceMes.hashCode());
		result = prime * result + ((referencia == null) ? 0 : referencia.hashCode());
		result = prime * result + ((tipoIndice == null) ? 0 : tipoIndice.hashCode());
		return result;
	}

	/**
	 * Equal only when the other object is exactly the same class and every field matches, with
	 * null matching null. BigDecimal.equals also compares scale, so 1.5 and 1.50 count as
	 * different.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// An instance of any subclass never equals an instance of this class, because the classes
		// must be identical.
		if (getClass() != obj.getClass()) return false;
		IndiceHistorico other = (IndiceHistorico) obj;
		if (acumuladoAno == null) {
			if (other.acumuladoAno != null) return false;
		} else if (!acumuladoAno.equals(other.acumuladoAno)) return false;
		if (acumuladoDozeMeses == null) {
			if (other.acumuladoDozeMeses != null) return false;
		} else if (!acumuladoDozeMeses.equals(other.acumuladoDozeMeses)) return false;
		if (datHorAlteracao == null) {
			if (other.datHorAlteracao != null) return false;
		} else if (!datHorAlteracao.equals(other.datHorAlteracao)) return false;
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null) return false;
		} else if (!datHorCadastro.equals(other.datHorCadastro)) return false;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null) return false;
		} else if (!idUsuarioIns.equals(other.idUsuarioIns)) return false;
		if (idUsuarioUpd == null) {
			if (other.idUsuarioUpd != null) return false;
		} else if (!idUsuarioUpd.equals(other.idUsuarioUpd)) return false;
		if (indice == null) {
			if (other.indice != null) return false;
		} else if (!indice.equals(other.indice)) return false;
		if (indiceMes == null) {
			if (other.indiceMes != null) return false;
		} else if (!indiceMes.equals(other.indiceMes)) return false;
		if (referencia == null) {
			if (other.referencia != null) return false;
		} else if (!referencia.equals(other.referencia)) return false;
		if (tipoIndice == null) {
			if (other.tipoIndice != null) return false;
		} else if (!tipoIndice.equals(other.tipoIndice)) return false;
		return true;
	}
	
	/**
	 * Lists every field in declaration order and reads only plain columns.
	 */
	@Override
	public String toString() {
		return "IndiceHistorico [id=" + id + ", tipoIndice=" + tipoIndice + ", referencia=" + referencia
				+ ", indiceMes=" + indiceMes + ", acumuladoAno=" + acumuladoAno + ", acumuladoDozeMeses="
				+ acumuladoDozeMeses + ", indice=" + indice + ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns="
				+ idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}	
}
