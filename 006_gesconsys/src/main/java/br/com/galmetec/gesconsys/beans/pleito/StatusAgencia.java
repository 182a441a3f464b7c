/*
 * Maps a row of status_agencia through JPA: a status description plus audit columns recording who
 * created and last changed it, and when. The key comes from a shared sequence table rather than
 * from the database's own identity column. The creating user is reachable as a lazily loaded,
 * read-only association over the same column as idUsuarioIns. Equality, hashing and toString use
 * only the scalar columns.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name = "status_agencia")
public class StatusAgencia implements Serializable {

	private static final long serialVersionUID = -5590813109362224564L;

	/**
	 * The next value is kept in seq_table, in the row whose oid_sequencia is
	 * "status_agencia.oid_status", under the column nro_sequencia. allocationSize 1 means each
	 * insert reads and advances that row once, with no block of ids held in memory. The id stays
	 * null until persist assigns it.
	 */
	@Id
	@Column(name = "oid_status")
	@TableGenerator(name = "statusAgenciaSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "status_agencia.oid_status", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "statusAgenciaSeq")
	private Integer id;

	/**
	 * At most 60 characters per the column definition, but nothing here checks the length.
	 */
	@Column(name = "des_status", nullable = false, length = 60)
	private String descricao;

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	/**
	 * This is the writable mapping of oid_usuario_ins, so set it to record the creator, because
	 * the usuario association cannot write that column.
	 */
	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Fetched on first access rather than together with the status. With insertable=false and
	 * updatable=false, calling setUsuario changes nothing in the database.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

	public StatusAgencia() {
		super();
	}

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
	
	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	/**
	 * Includes id, which is null before persist, so the hash of a new instance changes once it is
	 * saved. usuario is left out, so hashing never triggers the lazy load.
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
	 * Compares the same six columns as hashCode, and a null field equals only a null. The exact
	 * class must match, so an instance of a subclass never equals an instance of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StatusAgencia other = (StatusAgencia) obj;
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

	/**
	 * Omits usuario, so printing never reads the lazy association.
	 */
	@Override
	public String toString() {
		return "StatusAgencia [id=" + id + ", descricao=" + descricao + ", datHorCadastro=" + datHorCadastro
				+ ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd="
				+ idUsuarioUpd + "]";
	}

}
