/*
 * JPA entity for one row of the obrigacao_responsavel table, linking a contractual obligation to a
 * responsible user and, optionally, a company area, with an order number, a type flag and an
 * optional deadline. The scalar id fields are what JPA writes for those links. The three lazy
 * associations only read the same columns back as objects. They are left out of toString, equals
 * and hashCode, so those methods do not touch the lazily loaded objects.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The persistent class for the obrigacao_responsavel database table.
 * 
 */
@Getter
@Setter
@ToString(exclude = {"responsavel", "area", "obrigacao"})
@EqualsAndHashCode(exclude = {"responsavel", "area", "obrigacao"})
@Entity
@Table(name="obrigacao_responsavel")
public class ObrigacaoResponsavel implements Serializable {
	private static final long serialVersionUID = 8045859531816263835L;

	// Starts as an empty key instance, so callers can fill its parts through getId() before
	// persisting without checking for null.
	@EmbeddedId
	private ObrigacaoResponsavelPK id = new ObrigacaoResponsavelPK();
	
	@Column(name="ind_tipo_responsavel", nullable = false)
	private Character tipo;
	
	@Column(name="nro_ordem", nullable = false)
	private Integer ordem;
	
	@Column(name="oid_area")
	private Integer idArea;

	@Column(name="oid_responsavel", nullable = false)
	private Integer idResponsavel;
	
	@Column(name="nro_prazo")
	private Integer prazo;
	
	// Insert-only: JPA leaves this column and idUsuarioIns out of UPDATE statements, so changing
	// them on an existing row is never written.
	@Column(name="dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name="oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	// Read-only view of the oid_responsavel column, which idResponsavel owns; to change who is
	// responsible, set idResponsavel, because assigning this object is not persisted.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_responsavel", insertable = false, updatable = false, referencedColumnName="oid_usuario")
    private Usuario responsavel;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_area", insertable = false, updatable = false, referencedColumnName="oid_area")
    private EmpresaArea area;
	
	// Joins through the two columns oid_empresa and oid_obrigacao, both mapped read-only here, so
	// the obligation is read from the row's own values and assigning this object writes nothing.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name="oid_empresa", insertable = false, updatable = false, referencedColumnName="oid_empresa"),
		@JoinColumn(name="oid_obrigacao", insertable = false, updatable = false, referencedColumnName="oid_obrigacao")
	})
    private ObrigacaoContratual obrigacao;
}
