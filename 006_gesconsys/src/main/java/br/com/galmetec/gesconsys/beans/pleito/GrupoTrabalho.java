/*
 * Maps one row of the grupo_trabalho table to a JPA entity. Each row belongs to an company id and
 * holds a required description of up to 150 characters, plus the user and time of its creation and
 * of its last change. The id is assigned by the persistence provider from a shared sequence table.
 * The hand-written equals and hashCode compare every field, the id included, so an instance counts
 * as equal to another only when all seven values match.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name = "grupo_trabalho")
public class GrupoTrabalho implements Serializable {

	private static final long serialVersionUID = -3630294231347603506L;

	/**
	 * The id comes from the seq_table row keyed "grupoTrabalho.oid_grupo_trabalho". With
	 * allocationSize 1, each insert advances that row by one, and the first id is 1. The id stays
	 * null until the entity is persisted.
	 */
	@Id
	@Column(name = "oid_grupo_trabalho", nullable = false)
	@TableGenerator(name = "grpTrabSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "grupoTrabalho.oid_grupo_trabalho", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "grpTrabSeq")
	private Integer id;
	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "des_grupo_trabalho", length = 150, nullable = false)
	private String descricao;
		
	/**
	 * Unlike FinalidadePleito, the creation columns here are not marked updatable=false. Whatever
	 * values they hold are written again on each update, so a changed or cleared value reaches the
	 * database (a null one fails the NOT NULL column).
	 */
	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins",nullable = false)
	private Integer idUsuarioIns;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd",nullable = true)
	private Integer idUsuarioUpd;

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the idEmpresa
	 */
	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	/**
	 * @param idEmpresa the idEmpresa to set
	 */
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	/**
	 * @return the descricao
	 */
	public String getDescricao() {
		return descricao;
	}

	/**
	 * @param descricao the descricao to set
	 */
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	/**
	 * @return the datHorCadastro
	 */
	public LocalDateTime getDatHorCadastro() {
		return datHorCadastro;
	}

	/**
	 * @param datHorCadastro the datHorCadastro to set
	 */
	public void setDatHorCadastro(LocalDateTime datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	/**
	 * @return the idUsuarioIns
	 */
	public Integer getIdUsuarioIns() {
		return idUsuarioIns;
	}

	/**
	 * @param idUsuarioIns the idUsuarioIns to set
	 */
	public void setIdUsuarioIns(Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	/**
	 * @return the datHorAlteracao
	 */
	public LocalDateTime getDatHorAlteracao() {
		return datHorAlteracao;
	}

	/**
	 * @param datHorAlteracao the datHorAlteracao to set
	 */
	public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {
		this.datHorAlteracao = datHorAlteracao;
	}

	/**
	 * @return the idUsuarioUpd
	 */
	public Integer getIdUsuarioUpd() {
		return idUsuarioUpd;
	}

	/**
	 * @param idUsuarioUpd the idUsuarioUpd to set
	 */
	public void setIdUsuarioUpd(Integer idUsuarioUpd) {
		this.idUsuarioUpd = idUsuarioUpd;
	}

	/**
	 * Folds every field into the result with the usual 31-multiplier scheme, using 0 for a null
	 * field. With all seven fields null, the result is 31^7 = 27512614111, which wraps in int
	 * arithmetic to 1742810335. The value changes whenever any field changes, the id included once
	 * it is assigned.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GrupoTrabalho other = (GrupoTrabalho) obj;
		// Each field is compared null-safely: two nulls count as a match, and a null against a
		// non-null value fails at once.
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
		// The id is compared like any other field. Two unsaved instances with the same data are
		// equal, while a saved copy and an unsaved copy of it are not.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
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
		// Plain string concatenation, so null fields print as "null".
		return "StatusPleito [id=" + id + ", idEmpresa=" + idEmpresa + ", descricao=" + descricao + ", datHorCadastro="
				+ datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao
				+ ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}

	

	
}
