/*
 * JPA entity for a process status row per company, holding a description of up to 80 characters
 * plus insert and update audit columns, with hand-written accessors. Its equals, hashCode and
 * toString all cover the same seven fields. As a result, two instances match only when every
 * column is the same, audit data included.
 */
package br.com.galmetec.gesconsys.beans.notificacoes;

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
@Table(name = "notificacao_status_processo")
public class NotificacaoStatusProcesso implements Serializable {
	
	private static final long serialVersionUID = -7302801769901687454L;

	/**
	 * Ids are drawn one at a time from the seq_table row named
	 * notificacaoStatusProcesso.oid_status. The id therefore stays null until the entity is
	 * persisted.
	 */
	@Id
	@Column(name = "oid_status", nullable = false)

	@TableGenerator(name = "notStatProcSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "notificacaoStatusProcesso.oid_status", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "notStatProcSeq")
	private Integer id;
	
	@Column(name = "oid_empresa",  nullable = false)
    private Integer idEmpresa;
	
	@Column(name = "des_status",length = 80, nullable = false)
	private String descricao;
	
	/**
	 * Creation time and inserting user have no updatable=false, so they are written on every
	 * update and must keep their loaded values.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false)	
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins",  nullable = false)
	private Integer idUsuarioIns;
	
	/**
	 * The change columns may hold null, and equals and hashCode treat two nulls as matching.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
		
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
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
	 * Folds the seven fields in a fixed order with multiplier 31, with each null counting as 0. An
	 * all-null instance hashes to 1742810335, which is 31^7 wrapped to int. Because id is included
	 * and is assigned on persist, the hash changes at that moment, so an unsaved instance put in a
	 * hash set will not be found there after saving.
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

	/**
	 * The exact class check rejects subclasses. Each field is then compared null-safely over the
	 * same fields that hashCode uses, so equal objects always share a hash.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		NotificacaoStatusProcesso other = (NotificacaoStatusProcesso) obj;
		
		// Timestamps compare with LocalDateTime.equals, so values that differ only in nanoseconds
		// make the instances unequal.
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
		return "NotificacaoClasse [id=" + id + ", idEmpresa=" + idEmpresa + ", descricao=" + descricao
				+ ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao="
				+ datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}
	
}
