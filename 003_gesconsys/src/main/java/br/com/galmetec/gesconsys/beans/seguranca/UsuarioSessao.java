/*
 * JPA entity for table usuario_sessao, one row per access, with web and API session identifiers,
 * IP, agent, login and logout times and a one-character canal, under an embedded key.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Sessões de acesso do usuário.
 */
@Data
@Entity
@Table(name = "usuario_sessao")
public class UsuarioSessao implements Serializable {

	private static final long serialVersionUID = -7336091296229156685L;

	/**
	 * Created along with the entity, so id is non-null before its parts are set.
	 */
	@EmbeddedId
	private UsuarioSessaoPK id = new UsuarioSessaoPK();
	
	@Column(name = "nro_sessao_web", length = 400)
	private String sessionWeb;
	
	@Column(name = "nro_sessao_api", length = 400)
	private String sessionApi;

	@Column(name = "nro_ip_acesso", length = 100)
	private String ipAcesso;

	@Column(name = "des_agente", length = 200)
	private String userAgent;

	@Column(name = "dat_hor_login", nullable = false)
	private LocalDateTime datHorLogin;
	
	@Column(name = "dat_hor_logout")
	private LocalDateTime datHorLogout;

	@Column(name = "ind_canal", length = 1, nullable = false)
	private String canal;

	/**
	 * Read-only association: oid_usuario is not written through it, and Lombok's equals, hashCode
	 * and toString leave it out.
	 */
	@ManyToOne
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario usuario;

	/**
	 * Returns sessionWeb if non-empty, else sessionApi if non-empty, else null; for example, web
	 * "" and api "x" gives "x".
	 */
	public String getSessionId() {
		if(sessionWeb != null && !sessionWeb.isEmpty())
			return sessionWeb;
		
		if(sessionApi != null && !sessionApi.isEmpty())
			return sessionApi;
			
		return null;
	}
	
}
