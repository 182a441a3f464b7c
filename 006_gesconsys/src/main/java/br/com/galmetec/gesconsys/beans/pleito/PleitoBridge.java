/*
 * Maps one row of the pleito_bridge table as a JPA entity keyed by the embedded PleitoBridgePK,
 * with insert and update audit columns and a bridge revision number. The user and pleito relations
 * are lazy and read-only, so oid_usuario_ins is written only through idUsuarioIns. The accessors
 * are written by hand. equals and hashCode compare every scalar column plus the key and leave out
 * both relations.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name="pleito_bridge")
public class PleitoBridge implements Serializable{

	private static final long serialVersionUID = 8624909694543180088L;

	/**
	 * Starts as an empty key object, so getId returns a non-null key until setId replaces it;
	 * setId accepts null.
	 */
	@EmbeddedId
	private PleitoBridgePK id = new PleitoBridgePK();

	@Column(name = "des_documento", length = 80)
	private String desDocumento;

	/**
	 * Declared not null, so every insert needs a revision value.
	 */
	@Column(name = "nro_revisao_bridge", nullable = false)
	private Integer revisaoBridge;
	
	@Column(name = "dat_hor_cadastro", nullable = false)	
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)	
	private Integer idUsuarioIns;
	
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name = "oid_usuario_upd", nullable = false)
	private Integer idUsuarioUpd;
	
	/* Relacionamentos */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;	

	/**
	 * Joins on both oid_pleito and oid_empresa, so a pleito is matched by its two-column key; this
	 * relation is also read-only.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({@JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false)
		,@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)})
	private Pleito pleito;	
	
	

	public PleitoBridgePK getId() {
		return id;
	}
	public void setId(PleitoBridgePK id) {
		this.id = id;
	}
	public String getDesDocumento() {
		return desDocumento;
	}
	public void setDesDocumento(String desDocumento) {
		this.desDocumento = desDocumento;
	}

	public Integer getRevisaoBridge() {
		return revisaoBridge;
	}

	public void setRevisaoBridge(Integer revisaoBridge) {
		this.revisaoBridge = revisaoBridge;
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
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((desDocumento == null) ? 0 : desDocumento.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((revisaoBridge == null) ? 0 : revisaoBridge.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of any subclass never equals a
		// PleitoBridge, even with the same column values.
		if (getClass() != obj.getClass())
			return false;
		PleitoBridge other = (PleitoBridge) obj;
		// Each field check below treats two nulls as equal and a null against a value as
		// different.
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
		if (desDocumento == null) {
			if (other.desDocumento != null)
				return false;
		} else if (!desDocumento.equals(other.desDocumento))
			return false;
		// Key equality is delegated to PleitoBridgePK.equals.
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
		if (revisaoBridge == null) {
			if (other.revisaoBridge != null)
				return false;
		} else if (!revisaoBridge.equals(other.revisaoBridge))
			return false;
		return true;
	}

	/**
	 * Like equals, this leaves out usuario and pleito, so printing never touches the lazy relations.
	 */
	@Override
	public String toString() {
		// The key appears through PleitoBridgePK's own toString, and null fields print as "null".
		return "PleitoBridge [id=" + id + ", desDocumento=" + desDocumento + ", revisaoBridge=" + revisaoBridge
				+ ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao="
				+ datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}


	
}
