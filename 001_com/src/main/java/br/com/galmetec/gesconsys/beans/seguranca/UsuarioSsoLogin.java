/*
 * JPA entity for usuario_sso_login holding a login id, its date and time, and token data as text.
 * The id has no generator, so it must be assigned before persisting.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "usuario_sso_login")
public class UsuarioSsoLogin implements Serializable {

	private static final long serialVersionUID = -6374364742231124758L;
	
	@Id
	@Column(name = "oid_login")
	private Integer id;
	
	@Column(name = "dat_hor_login")
	private LocalDateTime dataHora;
	
	@Column(name = "des_token_data")
	private String tokenData;
	
}
