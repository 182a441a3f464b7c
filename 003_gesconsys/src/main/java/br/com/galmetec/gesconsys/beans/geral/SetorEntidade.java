/*
 * Maps one row of setor_entidade as a JPA entity that Hibernate Search also indexes, with Lombok
 * generating the accessors, equals, hashCode and toString. The owning Entidade is held twice over
 * the same column: as the writable key idEntidade, and as a read-only lazy association. The key,
 * not the association, decides what is stored.
 */
package br.com.galmetec.gesconsys.beans.geral;

import com.fasterxml.jackson.annotation.JsonBackReference;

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
import lombok.ToString;

import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.engine.backend.types.Sortable;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.KeywordField;

@Data
@Entity
@Table(name = "setor_entidade")
@Indexed
public class SetorEntidade implements Serializable {

	private static final long serialVersionUID = 3611628590430628611L;

	/**
	 * Each new id comes from the seq_table row whose oid_sequencia is setorEntidade.oid_setor.
	 * With allocationSize 1, every insert reads nro_sequencia and bumps it by one, starting at 1.
	 */
	@Id
	@TableGenerator(name = "setorEntSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "setorEntidade.oid_setor", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "setorEntSeq")
	@Column(name = "oid_setor", nullable = false)
	@GenericField(projectable = Projectable.YES)
	private Integer id;

	/**
	 * Indexed as a single keyword through the normalizer named lowercase, so "RH" and "rh" match
	 * and sort alike. Projectable lets searches return the value without loading the entity.
	 */
	@Column(name = "des_sigla", length = 10, nullable = false)
	@KeywordField(normalizer = "lowercase", sortable = Sortable.YES, projectable = Projectable.YES)
	private String sigla;

	@Column(name = "des_setor", length = 100, nullable = false)
	@KeywordField(normalizer = "lowercase", sortable = Sortable.YES, projectable = Projectable.YES)
	private String descricao;

	@Column(name = "des_categoria", length = 60)
	private String categoria;

	@Column(name = "oid_entidade", nullable = false)
	private Integer idEntidade;

	@Column(name = "oid_responsavel_padrao")
	private Integer idResponsavelPadrao;

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Insertable and updatable are false, so assigning this field changes no column; set
	 * idEntidade to change the stored owner. The field is left out of JSON output and of equals,
	 * hashCode and toString, so none of these walk into the lazy parent.
	 */
	@JsonBackReference
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_entidade", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Entidade entidade;
}
