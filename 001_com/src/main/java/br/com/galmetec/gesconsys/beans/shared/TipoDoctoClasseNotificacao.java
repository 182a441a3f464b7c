/*
 * Persisted classification text for a combination of company, document type and notification
 * level, keyed by the embedded TipoDoctoClasseNotificacaoPK, with insert and update audit fields.
 * Its accessors and toString are hand-written rather than generated. equals and hashCode are not
 * overridden here, so instances compare by identity while the key class carries value equality.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name = "tipo_docto_classif_notifica")
public class TipoDoctoClasseNotificacao implements Serializable {

	private static final long serialVersionUID = -1114896514867212715L;
	
	@EmbeddedId
	private TipoDoctoClasseNotificacaoPK id = new TipoDoctoClasseNotificacaoPK();

	@Column(name = "des_classificacao")
	private String classificacao;
	
	/**
	 * updatable=false: the creation timestamp and inserting user are written only on insert and
	 * are ignored by later updates.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	public TipoDoctoClasseNotificacaoPK getId() {
		return id;
	}

	public void setId(TipoDoctoClasseNotificacaoPK id) {
		this.id = id;
	}

	public String getClassificacao() {
		return classificacao;
	}

	public void setClassificacao(String classificacao) {
		this.classificacao = classificacao;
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
	public String toString() {
		// The key is printed through its own toString, which shows its three ids.
		return "TipoDoctoClasseNotificacao [id=" + id + ", classificacao=" + classificacao + ", datHorCadastro="
				+ datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao
				+ ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}

}
