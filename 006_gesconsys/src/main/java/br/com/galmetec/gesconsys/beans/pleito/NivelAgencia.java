/*
 * Maps one row of the nivel_agencia table as a JPA entity keyed by the embedded NivelAgenciaPK,
 * holding a description, an optional score and audit columns; Lombok generates the accessors,
 * equals, hashCode and toString from all fields.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name="nivel_agencia")
@Data
@ToString
@EqualsAndHashCode
public class NivelAgencia implements Serializable {


	private static final long serialVersionUID = 6044735743659259766L;

	/**
	 * Created eagerly so callers can set the key parts through getId() without building a key
	 * first.
	 */
	@EmbeddedId
	private NivelAgenciaPK id = new NivelAgenciaPK();

	@Column(name = "des_nivel_agencia", length = 50, nullable = false)
	private String descricao;
	
	@Column(name = "val_nota", precision = 5, scale = 2)
	private BigDecimal nota;	

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)	
	private LocalDateTime datHorCadastro;


	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
}
