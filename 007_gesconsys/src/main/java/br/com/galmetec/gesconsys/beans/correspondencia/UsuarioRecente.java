package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Registra os acessos recentes de um usuário às correspondências de uma empresa.
 */
@Entity
@Table(name = "usuario_recente")
public class UsuarioRecente implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@EmbeddedId
	private UsuarioRecentePK id;

	/** Data e hora do último acesso a esta correspondência por este usuário. */
	@Column(name = "dat_hor_acesso", nullable = false)
	private LocalDateTime datHorAcesso;

	/**
	 * Needed by JPA; the key starts empty rather than null so its fields can be filled in.
	 */
	public UsuarioRecente() {
		this.id = new UsuarioRecentePK();
	}

	public UsuarioRecente(Integer idUsuario, Integer idEmpresa,
			Integer idCorrespondencia) {
		this.id = new UsuarioRecentePK(idUsuario, idEmpresa, idCorrespondencia);
		// Stamps the access with the system clock at creation; a repeat access to the same key
		// must update this field on the existing row.
		this.datHorAcesso = LocalDateTime.now();
	}

	/** Chave primária composta (usuário + empresa + correspondência). */
	public UsuarioRecentePK getId() {
		return id;
	}

	public void setId(UsuarioRecentePK id) {
		this.id = id;
	}

	/** Data e hora do último acesso. */
	public LocalDateTime getDatHorAcesso() {
		return datHorAcesso;
	}

	public void setDatHorAcesso(LocalDateTime datHorAcesso) {
		this.datHorAcesso = datHorAcesso;
	}
}
