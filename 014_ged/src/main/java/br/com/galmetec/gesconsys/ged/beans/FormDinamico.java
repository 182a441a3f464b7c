/*
 * JPA entity for one dynamic form header, owned by a company and labelled by a short description,
 * with audit columns for who created and last changed it. Its items live in FormDinamicoItem,
 * whose key points back to this form through the same oid_form id.
 */
package br.com.galmetec.gesconsys.ged.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Dados do formulário dinâmico. Nesta tabela são definidos os formulários.
 */
@Entity
@Table(name = "form_dinamico", schema = "ged")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class FormDinamico implements Serializable {

	private static final long serialVersionUID = 1124055771684772892L;

	/**
	 * Ids come from a counter row in seq_table keyed by form_dinamico.oid_form. With
	 * allocationSize 1, the provider reads and increments that row for each new form instead of
	 * reserving a block of ids.
	 */
	@Id
	@TableGenerator(
			name = "formDynSeq",
			table = "seq_table",
			pkColumnName = "oid_sequencia",
			pkColumnValue = "form_dinamico.oid_form",
			valueColumnName = "nro_sequencia",
			initialValue = 1,
			allocationSize = 1
			)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "formDynSeq")
	@Column(name = "oid_form", nullable = false)
	private Integer idForm;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "des_form", length = 50, nullable = false)
	private String descricao;

	/**
	 * The creation stamp and user are hidden from JSON and marked non-updatable, so they must be
	 * filled before the insert and later updates never rewrite them.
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
