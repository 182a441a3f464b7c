/*
 * JPA entity for table tipo_fluxo_caixa. It stores a required description and four audit columns:
 * the creation timestamp and inserting user, which are set once on insert, and the last-change
 * timestamp and updating user, which are optional. Ids come from a shared sequence table, and
 * equality and hashing compare every persisted field, including the id.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

@Entity
@Table(name="tipo_fluxo_caixa")
public class TipoFluxoCaixa implements Serializable{
	
	private static final long serialVersionUID = 7257249258004122072L;

	public TipoFluxoCaixa() {
		
	}
	
	/**
	 * The id is read from the seq_table row whose oid_sequencia is "tipoFluxo.oid_tipo_fluxo".
	 * With allocationSize=1, each insert advances nro_sequencia by one and no block of ids is
	 * cached. The field stays null until the entity is persisted.
	 */
	@Id @Column(name="oid_tipo_fluxo")
    @TableGenerator(name="tipoFcxSeq",
    table="seq_table",
    pkColumnName="oid_sequencia",
    pkColumnValue="tipoFluxo.oid_tipo_fluxo",
    valueColumnName="nro_sequencia",
    initialValue=1, 
    allocationSize=1)
	@GeneratedValue(strategy=GenerationType.TABLE, generator="tipoFcxSeq")
	private Integer	id;
	
	/**
	 * Required and limited to 40 characters in the column definition.
	 */
	@Column(name="des_tipo_fluxo", length=40, nullable=false) 
	private String descricao;
	
	/**
	 * updatable=false keeps this column and idUsuarioIns out of UPDATE statements, so changing
	 * them on an already stored entity does not reach the database.
	 */
	@Column(name="dat_hor_cadastro", nullable=false, updatable=false)
	@Temporal(TemporalType.TIMESTAMP) 
	private Date datHorCadastro;
	
	@Column(name="oid_usuario_ins", nullable=false, updatable=false)
	private Integer idUsuarioIns;
	
	/**
	 * Nullable, so it stays empty until a change is recorded, together with idUsuarioUpd.
	 */
	@Column(name="dat_hor_alteracao")
	@Temporal(TemporalType.TIMESTAMP) 
	private Date datHorAlteracao;
	
	@Column(name="oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Date getDatHorCadastro() {
		return datHorCadastro;
	}

	public void setDatHorCadastro(Date datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	public Integer getIdUsuarioIns() {
		return idUsuarioIns;
	}

	public void setIdUsuarioIns(Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	public Date getDatHorAlteracao() {
		return datHorAlteracao;
	}

	public void setDatHorAlteracao(Date datHorAlteracao) {
		this.datHorAlteracao = datHorAlteracao;
	}

	public Integer getIdUsuarioUpd() {
		return idUsuarioUpd;
	}

	public void setIdUsuarioUpd(Integer idUsuarioUpd) {
		this.idUsuarioUpd = idUsuarioUpd;
	}

	/**
	 * Combines all six fields with multiplier 31 and uses 0 for each null. Because id is included,
	 * the hash of a new instance changes once the id is assigned at persist.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a base-class
	 * instance. All six fields must then match, and two nulls count as equal, so two unsaved
	 * objects with identical data are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TipoFluxoCaixa other = (TipoFluxoCaixa) obj;
		if (datHorAlteracao == null) {
			if (other.datHorAlteracao != null)
				return false;
		} else if (!datHorAlteracao.equals(other.datHorAlteracao))
			return false;
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null)
				return false;
		} else if (!datHorCadastro.equals(other.datHorCadastro))
			return false;
		if (descricao == null) {
			if (other.descricao != null)
				return false;
		} else if (!descricao.equals(other.descricao))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null)
				return false;
		} else if (!idUsuarioIns.equals(other.idUsuarioIns))
			return false;
		if (idUsuarioUpd == null) {
			if (other.idUsuarioUpd != null)
				return false;
		} else if (!idUsuarioUpd.equals(other.idUsuarioUpd))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists every field, including both audit user ids.
		return "TipoFluxoCaixa [id=" + id + ", descricao=" + descricao + ", datHorCadastro=" + datHorCadastro
				+ ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd
				+ "]";
	}

}
