/*
 * JPA entity whose four jsonb columns are held as plain strings, alongside creation and
 * last-change audit fields. Its key pairs a company with a page and a flow type.
 */
package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Representa a tabela configuracao_interface.
 *
 * Mantém as configurações de UI por página/tipo de fluxo.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "configuracao_interface")
public class ConfiguracaoInterface implements Serializable {

	private static final long serialVersionUID = -1396629435115140115L;

	/**
	 * This key has no initializer, so it stays null until assigned and must be set before
	 * persisting.
	 */
	@EmbeddedId
	private ConfiguracaoInterfacePK id;
	
	/**
	 * This column and the three below are typed jsonb in the database but kept as raw text here.
	 * Nothing in this class parses them, so callers build and read the JSON themselves.
	 */
	@Column(name = "txt_ignore_fields", columnDefinition = "jsonb")
	private String ignoreFields;

	@Column(name = "txt_mask_fields", columnDefinition = "jsonb")
	private String maskFields;

	@Column(name = "txt_rename_fields", columnDefinition = "jsonb")
	private String renameFields;

	@Column(name = "txt_disable_fields", columnDefinition = "jsonb")
	private String disableFields;

	/**
	 * Because updatable=false, JPA leaves these two columns out of UPDATE statements. Later
	 * changes are recorded only in the nullable alteracao/upd pair.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

}
