/*
 * Maps one row of the notificacao_grupo table as a JPA entity holding a group name, a fine amount,
 * an owning company id and insert/update audit fields. It also has a lazily loaded link to the
 * inserting user, which reuses the inserter id column.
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
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Data
@Table(name = "notificacao_grupo")
public class NotificacaoGrupo implements Serializable {
	private static final long serialVersionUID = 1405556418742769504L;
	
	/**
	 * With allocationSize 1, each new id takes one increment of this row's counter in seq_table,
	 * with no ids reserved ahead.
	 */
	@Id
	@TableGenerator(
			name = "notifGrpSeq",
			table = "seq_table",
			pkColumnName = "oid_sequencia",
			pkColumnValue = "notificacao_grupo.oid_notificacao_grupo",
			valueColumnName = "nro_sequencia",
			initialValue = 1,
			allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "notifGrpSeq")
	@Column(name = "oid_notificacao_grupo", nullable = false)
	private Integer id;
	
	@Column(name = "des_grupo", length = 50, nullable = false)
	private String grupo;
	
	/**
	 * Precision 14 with scale 2 allows up to 12 integer digits, for example 999999999999.99.
	 */
	@Column(name = "val_multa ", precision = 14, scale = 2, nullable = false)
	private BigDecimal multa;
	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	/**
	 * Not updatable, so this and idUsuarioIns are written on insert only and later updates leave
	 * them unchanged.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	/**
	 * Set idUsuarioIns to change the stored user, since this mapping is read-only on the shared
	 * column. Lombok's toString, equals and hashCode skip it, so they do not load the lazy user.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;
	
	
}
