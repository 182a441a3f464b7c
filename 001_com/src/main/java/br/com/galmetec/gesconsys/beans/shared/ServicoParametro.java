/*
 * Maps the servico_parametro table, whose rows each link one service to one parameter, with
 * creation audit data. Rows are created and compared through the embedded key, and both
 * associations are read-only, lazy views of columns shared with that key. Because Servico skips
 * parametros and this class skips servico, equals, hashCode and toString cannot recurse between
 * the two entities.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "servico_parametro")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ServicoParametro {
	/**
	 * The key must be populated before persisting, because neither association writes the shared
	 * columns.
	 */
	@EmbeddedId
	private ServicoParametroPK id = new ServicoParametroPK();

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * The empresa and servico pair must match Servico's key columns, which are the same columns
	 * the parent joins on.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(value = { @JoinColumn(name = "oid_empresa", updatable = false, insertable = false, referencedColumnName = "oid_empresa"),
			@JoinColumn(name = "oid_servico", updatable = false, insertable = false, referencedColumnName = "oid_servico") })
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Servico servico;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_parametro", updatable = false, insertable = false, referencedColumnName = "oid_parametro")
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Parametro parametro;
}
