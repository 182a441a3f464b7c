/*
 * JPA entity for the pleito statuses of each company. Each row belongs to one company through
 * idEmpresa, takes its id from the shared seq_table row "pleitoStatus.oid_status", and keeps
 * insert and update audit columns.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Classe de mapeamento da tabela {@code PLEITO_STATUS}
 * que contém os status dos pleitos de cada empresa.
 */
@Entity
@Table(name = "pleito_status")
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PleitoStatus implements Serializable {

	private static final long serialVersionUID = -2390152872736196641L;

	/**
	 * allocationSize 1 makes every insert read and advance the seq_table row for a single id.
	 */
	@Id
	@Column(name = "oid_status", nullable = false)
	@TableGenerator(name = "statPleitoSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "pleitoStatus.oid_status", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "statPleitoSeq")
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/**
	 * The column is required and limited to 150 characters, so a missing or longer description
	 * fails when flushed.
	 */
	@Column(name = "des_status", length = 150, nullable = false)
	private String descricao;

	/**
	 * Código do status, copiado para o pleito ({@code Pleito.status}); "E" marca o pleito encerrado.
	 */
	@Column(name = "ind_status", length = 1)
	private String status;

	/**
	 * The insert time and user are required; the alteration time and user may be null.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

}
