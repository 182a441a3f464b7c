/*
 * JPA entity for a row of table usuario, cached in the Hibernate second-level cache with
 * read-write concurrency and indexed by Hibernate Search. In that index, login and email are
 * generic fields and nome is a full-text field. Besides identity, contact and type columns, it
 * keeps audit stamps, a counter of authentication failures and a session id that is never
 * persisted. Its groups are a lazily loaded list joined on oid_usuario that cannot be written from
 * this side. Two copy methods build reduced instances for exposure.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.engine.backend.types.Searchable;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;

@Entity
@Table(name="usuario")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Cacheable
@Data
@NoArgsConstructor
@Indexed 
public class Usuario implements Serializable{

	private static final long serialVersionUID = 3452833708443269981L;

	/**
	 * No generator is declared, so the id must be assigned before the entity is persisted.
	 */
	@Id
	@Column(name="oid_usuario")
	@GenericField(projectable = Projectable.YES)
	private Integer id;
	
	@Column(name="des_login", nullable=false, length=80)
	@GenericField(searchable = Searchable.YES, projectable = Projectable.YES)
	private String login;
	
	@Column(name="des_cargo", length=50)
	private String cargo;
	
	@Column(name="des_email", length=120)
	@GenericField(searchable = Searchable.YES, projectable = Projectable.YES)
	private String email;
	
	@Column(name="des_nome", nullable=false, length=100)
	@FullTextField(searchable = Searchable.YES, projectable = Projectable.YES)
	private String nome;

	@Column(name="oid_poder_concedente")
	private Integer idPoderConcedente;
	
	/**
	 * Jackson skips this field both when writing and when reading JSON.
	 */
	@JsonIgnore
	@Column(name="dat_hor_ultimo_login")
	private LocalDateTime datHorUltimoLogin;
	
	@Column(name="ind_tipo_usuario", length=1) 
	private String tipo;
	
	@Column(name="ind_subtipo_usuario", length=20)
	private String subTipo;

	/**
	 * Requester type of a demand user; when absent, subTipo stands for it.
	 */
	@Column(name="ind_tipo_solicitante", length=5)
	private String tipoSolicitante;
	
	@Column(name="nro_falhas_autenticacao")
	private Integer falhasAutenticacao;

	/**
	 * Date of the latest release note the user has seen; newer notes are shown at login.
	 */
	@Column(name="dat_ultima_novidade_vista")
	private LocalDate datUltimaNovidadeVista;
	
	/**
	 * The creation stamp is left out of UPDATE statements and out of JSON.
	 */
	@JsonIgnore
	@Column(name="dat_hor_cadastro", nullable=false, updatable=false)
	private LocalDateTime datHorCadastro;

	@Column(name="oid_usuario_ins", updatable=false)
	private Integer idUsuarioIns;

	@JsonIgnore
	@Column(name="dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name="oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Not mapped to any column, so the value exists only on the object and is lost on reload.
	 */
	@Transient
	private String sessionUUID;
	
	/**
	 * The join column is not inserted or updated through this list, so group links must be saved
	 * through UsuarioGrupo itself. Leaving the list out of equals, hashCode and toString means
	 * comparing or printing a user does not touch the lazy collection.
	 */
	@JsonManagedReference
	@OneToMany(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_usuario", referencedColumnName="oid_usuario", insertable=false, updatable=false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private List<UsuarioGrupo> grupos;

	
	@JsonIgnore
	public Boolean isExterno() {
		// Depends only on idPoderConcedente; tipo is not consulted, so any user with that id set
		// counts as external.
		return (idPoderConcedente != null);
	}
	
	// Copia apenas login, nome e e-mail
	public Usuario toPublico() {
		// The id, tipo, grupos and all other fields stay null in the returned copy.
		Usuario usuario = new Usuario();
		usuario.setLogin(login);
		usuario.setNome(nome);
		usuario.setEmail(email);
		return usuario;
	}

	// Copia apenas id e nome
	public Usuario toIdentificacaoMinima() {
		// The copy is a new, separate instance, so changing it leaves this entity untouched;
		// grupos and the other fields stay null.
		Usuario usuario = new Usuario();
		usuario.setId(id);
		usuario.setNome(nome);
		return usuario;
	}
}
