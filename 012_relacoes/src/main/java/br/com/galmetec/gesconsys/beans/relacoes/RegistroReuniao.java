/*
 * JPA entity for the registro_reuniao table, with accessors, equals, hashCode and toString
 * generated by Lombok. Each link to another table is held twice: as an Integer id column that JPA
 * writes, and as a lazy read-only association over the same column. The associations are left out
 * of equals, hashCode and toString, so those methods never load them. The participantes list is
 * not persisted and is only written to JSON, never read from it.
 */
package br.com.galmetec.gesconsys.beans.relacoes;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Entidade de persistência para a tabela REGISTRO_REUNIAO.<br>
 * <br>
 */
@Data
@ToString(exclude = { "empresa", "area", "entidade", "usuario", "usuarioAgendamento" })
@EqualsAndHashCode(exclude = { "empresa", "area", "entidade", "usuario", "usuarioAgendamento" })
@Entity
@Table(name = "registro_reuniao")
public class RegistroReuniao implements Serializable {
	
	private static final long serialVersionUID = -5654630147884165971L;

	// Created eagerly, so the key parts of a new instance can be set without a null check.
	@EmbeddedId
	private RegistroReuniaoPK id = new RegistroReuniaoPK();

	// The only writable mapping of oid_usuario; the usuario association reads the same column but
	// never writes it.
	@Column(name = "oid_usuario", nullable = false)
	private Integer idUsuario;

	// May be null, and then area also resolves to null.
	@Column(name = "oid_area")
	private Integer idArea;

	@Column(name = "oid_entidade")
	private Integer idEntidade;

	@Column(name = "dat_interacao", nullable = false)
	private LocalDate dataInteracao;

	@Column(name = "des_local", length = 50)
	private String local;

	// Stored as free text up to 10 characters, so no time format is checked at this level.
	@Column(name = "hora_inicio", length = 10)
	private String inicio;

	@Column(name = "hora_termino", length = 10)
	private String termino;

	@Column(name = "des_assunto", nullable = false)
	private String assunto;

	@Column(name = "des_observacao")
	private String observacao;

	@Column(name = "ind_declaracao", nullable = false)
	private Integer declaracao;

	@Column(name = "ind_status", nullable = false)
	private Integer status;

	@Column(name = "des_complemento_txt")
	private String complementoTxt;

	@Column(name = "des_complemento_html")
	private String complementoHtml;

	@Column(name = "oid_usuario_agendamento")
	private Integer idUsuarioAgendamento;

	@Column(name = "dat_hor_agendamento")
	private LocalDateTime datHorAgendamento;

	@Column(name = "oid_usuario_cancelamento")
	private Integer idUsuarioCancelamento;

	@Column(name = "dat_hor_cancelamento")
	private LocalDateTime datHorCancelamento;

	// Written on insert only; changing it on a loaded entity has no effect in the database.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	// Like datHorCadastro, this is fixed once the row exists.
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	// ---------------------------------------- Vinculações
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	private Empresa empresa;

	// Setting area alone does not change oid_area; set idArea instead. Once idArea changes, area
	// may show the old value until the entity is reloaded.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	private EmpresaArea area;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_entidade", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
	private Entidade entidade;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

	// Joins oid_usuario_agendamento to Usuario's oid_usuario; the value written comes from
	// idUsuarioAgendamento.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_agendamento", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuarioAgendamento;

	// ---------------------------------------- Não persistentes
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@Transient
	private List<RegistroReuniaoParticipante> participantes;

}
