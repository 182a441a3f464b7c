/*
 * JPA entity for one row of ged.anexo_aprovacao: one approval step for an attachment, identified
 * by the embedded company/attachment/sequence key. Scalar columns hold the step's order, status,
 * approver, deadline, approval or rejection text, timestamps and the users who acted. The two lazy
 * associations reuse existing columns read-only, so writes go through the scalar fields and the
 * key. Lombok generates accessors, equals/hashCode and toString, with both associations excluded
 * so those methods never read them.
 */
package br.com.galmetec.gesconsys.ged.beans;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "anexo_aprovacao", schema = "ged")
@Data
@EqualsAndHashCode
@ToString
public class AnexoAprovacao implements Serializable {
	private static final long serialVersionUID = 8606245656189977752L;

	@EmbeddedId
	private AnexoAprovacaoPK id = new AnexoAprovacaoPK();
	
	@Column(name = "nro_ordem", nullable = false)
	private Integer ordem;

	@Column(name = "ind_status", nullable = false)
	private Integer status;

	@Column(name = "oid_aprovador", nullable = false)
	private Integer idAprovador;

	@Column(name = "nro_prazo")
	private Integer prazo;

	@Column(name = "dat_prev_resposta")
	private LocalDate datPrevisaoResposta;

	@Column(name = "des_reprovacao", length = 200)
	private String reprovacao;

	@Column(name = "des_aprovacao", length = 200)
	private String aprovacao;

	@Column(name = "dat_hor_aprovacao")
	private LocalDateTime datHorAprovacao;

	@Column(name = "dat_hor_reprovacao")
	private LocalDateTime datHorReprovacao;
	
	@Column(name = "oid_usuario_aprovacao")
	private Integer idUsuarioAprovacao;

	@Column(name = "oid_usuario_reprovacao")
	private Integer idUsuarioReprovacao;
	
	/**
	 * updatable = false means the value written at insert is kept on later updates; the same holds
	 * for idUsuarioIns.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * Read-only view of oid_aprovador; which user approves is changed through idAprovador, because
	 * insert and update ignore this field.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_aprovador", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario aprovador;

	/**
	 * Joins on oid_empresa and oid_anexo, which are also key columns, so the embedded key alone
	 * decides which attachment the row belongs to.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false)
	})
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Anexo anexo;

}
