/*
 * Maps one responsible person assigned to a demand in demanda_responsavel, with an order, an
 * optional deadline, an area and a note. Foreign keys are held as plain Integer columns that the
 * code writes. The lazy responsavel, area and demanda associations only read those columns.
 * Insert-only fields record creation time and user, and nullable ones record the last change.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The three associations are left out of toString, equals and hashCode, so printing or comparing
 * an instance does not trigger lazy loading of related rows.
 */
@Data
@ToString(exclude = { "responsavel", "area", "demanda" })
@EqualsAndHashCode(exclude = { "responsavel", "area", "demanda" })
@Entity
@Table(name = "demanda_responsavel")
public class DemandaResponsavel implements Serializable {
	private static final long serialVersionUID = -7328422276657577416L;

	@EmbeddedId
	private DemandaResponsavelPK id = new DemandaResponsavelPK();
	@Column(name = "nro_ordem", nullable = false)
	private Integer ordem;
	@Column(name = "oid_responsavel", nullable = false)
	private Integer idResponsavel;
	@Column(name = "nro_prazo")
	private Integer prazo;
	@Column(name = "oid_area", nullable = false)
	private Integer idArea;
	@Column(name = "des_observacao", length = 60)
	private String observacao;
	// Fixed at insert and never part of an UPDATE, as is idUsuarioIns. The alteration pair below
	// may be null for rows never changed.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	// Relacionamentos
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavel;	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	private EmpresaArea area;	
	// Joined on three columns, so the linked Demanda depends on the version number as well as
	// company and demand. None of these columns is written through this association.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_demanda", referencedColumnName = "oid_demanda", insertable = false, updatable = false),
		@JoinColumn(name = "nro_versao", referencedColumnName = "nro_versao", insertable = false, updatable = false)
	})
	private Demanda demanda;	
}
