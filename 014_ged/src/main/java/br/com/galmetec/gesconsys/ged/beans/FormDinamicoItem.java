/*
 * JPA entity for one field of a dynamic form, keyed by the form id plus an item sequence. It
 * carries a display position, reference, label, type code and mandatory flag, and uses the same
 * JSON-hidden audit columns as FormDinamico.
 */
package br.com.galmetec.gesconsys.ged.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Define os itens de um formulário dinâmico.
 *
 * @see FormDinamico
 */
@Entity
@Table(name = "form_dinamico_item", schema = "ged")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class FormDinamicoItem implements Serializable {

	private static final long serialVersionUID = -5067551259326378023L;

	@EmbeddedId
	private FormDinamicoItemPK id;

	/**
	 * The display position is stored apart from the key's sequence, so items can be reordered
	 * without changing their identity.
	 */
	@Column(name = "nro_ordem", nullable = false)
	private Integer ordem;

	@Column(name = "des_referencia", length = 60, nullable = false)
	private String referencia;

	@Column(name = "des_descricao", length = 80, nullable = false)
	private String descricao;

	@Column(name = "ind_tipo", nullable = false)
	private Integer tipo;

	@Column(name = "ind_obrigatorio", nullable = false)
	private Integer obrigatorio;

	/**
	 * Must be set before the insert, because the column is declared non-null and excluded from
	 * updates. JSON output omits it.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@JsonIgnore
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@JsonIgnore
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

}
