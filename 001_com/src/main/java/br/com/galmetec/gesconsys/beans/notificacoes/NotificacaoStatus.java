/*
 * Maps a row of notificacao_status: a company-scoped notification status that may sit under a
 * parent status and carries insert and update audit stamps. Foreign keys are written through the
 * plain Integer fields, while the lazy usuario and statusPai links only read the rows those keys
 * point to.
 */
package br.com.galmetec.gesconsys.beans.notificacoes;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok's equals, hashCode and toString leave out the lazy usuario and statusPai links, so
 * calling them loads no rows.
 */
@Entity
@Table(name = "notificacao_status")
@Data
@EqualsAndHashCode(exclude = { "usuario", "statusPai" })
@ToString(exclude = { "usuario", "statusPai" })
@NoArgsConstructor
public class NotificacaoStatus implements Serializable {

	private static final long serialVersionUID = -2945457034421234196L;

	// With allocationSize 1, each insert takes its next key from the seq_table row keyed by this
	// entity's pkColumnValue.
	@Id
	@TableGenerator(name = "notifStatSeq",
			table = "seq_table",
			pkColumnName = "oid_sequencia",
			pkColumnValue = "notificacao_status.oid_notificacao_status",
			valueColumnName = "nro_sequencia",
			initialValue = 1,
			allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE,generator = "notifStatSeq")
	@Column(name = "oid_notificacao_status", nullable = false)
	private Integer id;
	
	@Column(name = "des_status", length = 255, nullable = false)
	private String descricao;
	
	@Column(name = "oid_empresa",  nullable = false)
    private Integer idEmpresa;
	
	@Column(name = "des_classe", length = 3, nullable = false)
	private String classe;
		
	@Column(name = "ind_status", length = 1, nullable = false)
	private String status;
	
	// Null when the status has no parent; set this field, not statusPai, to change the stored
	// parent.
	@Column(name = "oid_notificacao_status_pai")
	private Integer idStatusPai;
	
	// Because the column is not updatable, the value set before the first persist is kept and
	// later changes are ignored on update.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	// Nullable, so these stay empty until the row is first changed.
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	// Read-only view of idUsuarioIns; assigning a Usuario here does not change the stored column.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_notificacao_status_pai ", referencedColumnName = "oid_notificacao_status", insertable = false, updatable = false)
	private NotificacaoStatus statusPai;
}
