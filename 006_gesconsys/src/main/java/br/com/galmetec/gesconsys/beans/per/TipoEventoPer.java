/*
 * JPA entity for the tipo_evento_per table: each row holds one event type description, plus who
 * created and last changed it and when. Its key comes from a shared counter table. Nothing here
 * sets the audit columns, so callers fill them through the setters. Equality and hashing compare
 * every field, the key included.
 */
package br.com.galmetec.gesconsys.beans.per;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

/***
 * Entidade TipoEventoPer. 
 * 
 * Possui os tipos de evento do PER
 *
 */
@Entity
@Table(name = "tipo_evento_per")
public class TipoEventoPer implements Serializable{
	
	private static final long serialVersionUID = 7593421852173589947L;
	
	/**
	 * These labels belong to the class, not to any row. JPA does not map static fields, so they
	 * are never read from or written to the table.
	 */
	public static String EVENTO_APROVADO = "APROVADO";
	public static String EVENTO_VARIACAO = "Variação Total";
	public static String EVENTO_TOTAL = "TOTAL";
	
	/**
	 * Each new id is taken from the seq_table row whose oid_sequencia is
	 * tipoEventoPer.oid_tipo_evento, with nro_sequencia as the counter. allocationSize 1 takes one
	 * value per insert, starting at 1.
	 */
	@Id
	@Column(name = "oid_tipo_evento", nullable = false)
	@TableGenerator(name = "tipEvtPer", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "tipoEventoPer.oid_tipo_evento", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "tipEvtPer")
	private Integer id;
	
	@Column(name = "des_tipo_evento", length = 40, nullable = false)
	private String descricao;
	
	/**
	 * Both creation fields are NOT NULL, so they must be set before the first persist. updatable =
	 * false leaves them out of later UPDATE statements, so changing them afterwards is not saved.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	/**
	 * The alteration pair is nullable, so a row that was only inserted can hold null here.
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
	 * Mixes all six fields with the 31-multiplier scheme, counting null as 0. The id and audit
	 * fields change on persist or update, so an instance stored in a hash-based collection is no
	 * longer found once any of them is set.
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
	 * Two instances match only when their classes are identical and each of the six fields is
	 * equal or null on both sides. A transient copy without an id therefore never equals the
	 * persisted one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TipoEventoPer other = (TipoEventoPer) obj;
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
		return "TipoEventoPer [id=" + id + ", descricao=" + descricao + ", datHorCadastro=" + datHorCadastro
				+ ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd="
				+ idUsuarioUpd + "]";
	}
}
