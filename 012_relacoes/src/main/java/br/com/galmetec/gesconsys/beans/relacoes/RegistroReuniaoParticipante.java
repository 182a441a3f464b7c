/*
 * Stores one participant of a meeting record. The name, email, role, area and company are kept as
 * text, and optional ids point to a system user, a company area and an entity sector. The company
 * comes from the key rather than from a separate column. Each optional id is a writable column
 * read back through a read-only lazy association.
 */
package br.com.galmetec.gesconsys.beans.relacoes;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Participante de um registro de reunião. Tipo: 'C' colaborador (usuário do sistema), 'E' responsável de setor
 * de entidade, 'T' terceiro.
 */
@Data
@Entity
@Table(name = "registro_reuniao_participante")
@ToString(exclude = { "usuario", "area", "setor" })
@EqualsAndHashCode(exclude = { "usuario", "area", "setor" })
public class RegistroReuniaoParticipante implements Serializable {

	private static final long serialVersionUID = 1L;

	// A new instance starts with an empty key holding company, record and sequence, so getId()
	// returns an object that can be filled in.
	@EmbeddedId
	private RegistroReuniaoParticipantePK id = new RegistroReuniaoParticipantePK();

	@Column(name = "ind_tipo", length = 1, nullable = false)
	private Character tipo;

	@Column(name = "des_nome", length = 100, nullable = false)
	private String nome;

	@Column(name = "des_email", length = 100)
	private String email;

	@Column(name = "des_cargo", length = 100)
	private String cargo;

	@Column(name = "des_area", length = 100)
	private String descricaoArea;

	@Column(name = "des_empresa", length = 100)
	private String nomeEmpresa;

	// Nullable, like idArea and idSetor, so a participant may reference none of them.
	@Column(name = "oid_usuario")
	private Integer idUsuario;

	@Column(name = "oid_area")
	private Integer idArea;

	@Column(name = "oid_setor")
	private Integer idSetor;

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	// All three associations are excluded from toString, equals and hashCode, so those methods do
	// not initialise the lazy proxies.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	private EmpresaArea area;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_setor", referencedColumnName = "oid_setor", insertable = false, updatable = false)
	private SetorEntidade setor;

}
