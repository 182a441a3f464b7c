/*
 * JPA entity for table bloqueio_modulo, keyed by a company id plus a key id, holding module, user,
 * session text and two timestamps. Its company and user links are read-only views of columns that
 * other fields write.
 */
package br.com.galmetec.gesconsys.beans.core;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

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

@Data
@Entity
@Table(name = "bloqueio_modulo")
public class BloqueioModulo implements Serializable {

	private static final long serialVersionUID = -1240691778273909385L;

	/**
	 * Created up front so callers can set idEmpresa and idChave through getId() without a null
	 * check.
	 */
	@EmbeddedId
	private BloqueioModuloPK id = new BloqueioModuloPK();

	@Column(name = "oid_modulo", nullable = false)
	private Integer idModulo;

	@Column(name = "oid_usuario", nullable = false)
	private Integer idUsuario;

	@Column(name = "des_sessao", nullable = false, length = 200)
	private String sessao;
	
	@Column(name = "dat_hor_bloqueio", nullable = false)
	private LocalDateTime datHorBloqueio;

	@Column(name = "dat_hor_sincronizado")
	private LocalDateTime datHorSincronizado;

	
	/**
	 * The oid_empresa column is written only through the embedded key, so this link is marked not
	 * insertable or updatable and serves reads only.
	 */
	@ManyToOne
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Empresa empresa;
	
	/**
	 * The oid_usuario column is written from idUsuario. Leaving both links out of equals, hashCode
	 * and toString keeps those methods from reaching into the related entities.
	 */
	@ManyToOne
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario usuario;

}
