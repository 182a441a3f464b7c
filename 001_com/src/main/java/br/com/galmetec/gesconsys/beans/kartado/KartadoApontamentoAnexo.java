/*
 * JPA entity mapping one row of kartado_apontamento_anexo, which pairs an apontamento and an anexo
 * by both numeric id and 36-character UUID. It also records a status, an attempt counter with the
 * last attempt time and last error, a send time, and audit columns for creation and change.
 */
package br.com.galmetec.gesconsys.beans.kartado;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

import org.hibernate.annotations.DynamicUpdate;

/**
 * With dynamic updates, Hibernate writes only the columns that changed in each UPDATE.
 */
@Entity
@Table(name = "kartado_apontamento_anexo")
@DynamicUpdate
@Data
public class KartadoApontamentoAnexo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With allocationSize 1, every insert reads and increments the seq_table row keyed by
	 * pkColumnValue.
	 */
	@Id
	@Column(name = "oid_kartado_apontamento_anexo")
	@TableGenerator(name = "kartadoApontAnexoSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "kartadoApontamentoAnexo.oid_kartado_apontamento_anexo", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "kartadoApontAnexoSeq")
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_kartado_apontamento", nullable = false)
	private Integer idApontamento;

	@Column(name = "cod_uuid_apontamento", length = 36, nullable = false)
	private String uuidApontamento;

	@Column(name = "oid_anexo", nullable = false)
	private Integer idAnexo;

	@Column(name = "cod_uuid_anexo", length = 36, nullable = false)
	private String uuidAnexo;

	@Column(name = "ind_status", nullable = false)
	private Integer status;

	@Column(name = "cod_uuid_reporting_file", length = 36)
	private String uuidReportingFile;

	/**
	 * Starts at 0 so that an insert which never sets it still meets the non-null column.
	 */
	@Column(name = "num_tentativas", nullable = false)
	private Integer numTentativas = 0;

	@Column(name = "dat_hor_ultima_tentativa")
	private LocalDateTime datHorUltimaTentativa;

	@Column(name = "dat_hor_envio")
	private LocalDateTime datHorEnvio;

	@Column(name = "des_ultimo_erro", length = 800)
	private String desUltimoErro;

	/**
	 * Must be set before the first persist; because the column is not updatable, later changes to
	 * it or to idUsuarioIns are never written.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
}
