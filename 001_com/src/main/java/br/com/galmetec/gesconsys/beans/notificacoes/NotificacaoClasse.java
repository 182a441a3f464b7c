/*
 * Maps one row of the notificacao_classe table as a JPA entity holding a company id, a description
 * of up to 80 characters and insert/update audit columns. The persistence provider fills the id
 * from a shared key table on persist, and callers set every other field through plain accessors.
 * Equality, hashing and the text form are written out by hand and cover all seven mapped fields.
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
@Table(name = "notificacao_classe")
public class NotificacaoClasse implements Serializable {
	
	private static final long serialVersionUID = -3345887675030640158L;
	
	/**
	 * The provider takes each new id from the seq_table row whose oid_sequencia is
	 * notificacaoClasse.oid_classe, reading and advancing nro_sequencia. With allocationSize 1 it
	 * goes to that row once for every inserted entity instead of reserving a block, and the first
	 * id starts from initialValue 1.
	 */
	@Id
	@Column(name = "oid_classe", nullable = false)
	@TableGenerator(
			name = "notClasSeq",
			table = "seq_table",
			pkColumnName = "oid_sequencia",
			pkColumnValue = "notificacaoClasse.oid_classe",
			valueColumnName = "nro_sequencia",
			initialValue = 1,
			allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "notClasSeq")
	private Integer id;
	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "des_classe", length = 80, nullable = false)
	private String descricao;
	
	/**
	 * Together with idUsuarioIns, this pair is not null in the schema, so both must be set before
	 * the entity is flushed.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;
	
	/**
	 * Unlike the insertion pair, this column and oid_usuario_upd accept null, so a row may carry
	 * no change data.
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
	 * Mixes each field's hash in turn as result = 31 * result + h, using 0 for null. With every
	 * field null the result is 31 to the seventh power wrapped into int range, 1742810335, because
	 * overflow silently wraps.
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
	 * Compares field by field in the same order as hashCode and returns false at the first
	 * mismatch. A null matches only a null, and an instance of a subclass never equals a
	 * NotificacaoClasse because getClass must be identical.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NotificacaoClasse other = (NotificacaoClasse) obj;
		if (datHorAlteracao == null) {
			if (other.datHorAlteracao != null)
				return false;
		}
		else if (!datHorAlteracao.equals(other.datHorAlteracao))
			return false;
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null)
				return false;
		}
		else if (!datHorCadastro.equals(other.datHorCadastro))
			return false;
		if (descricao == null) {
			if (other.descricao != null)
				return false;
		}
		else if (!descricao.equals(other.descricao))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		}
		else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null)
				return false;
		}
		else if (!idUsuarioIns.equals(other.idUsuarioIns))
			return false;
		if (idUsuarioUpd == null) {
			if (other.idUsuarioUpd != null)
				return false;
		}
		else if (!idUsuarioUpd.equals(other.idUsuarioUpd))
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
