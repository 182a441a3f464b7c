/*
 * Maps the entidade_empresa table, where each row links a company to an entity, and indexes it for
 * Hibernate Search. The composite key holds both ids and is turned into a search document id by
 * EntidadeEmpresaIdBridge. The two associations read the same key columns but never write them, so
 * a link is created or changed only through the embedded key.
 */
package br.com.galmetec.gesconsys.beans.geral;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.search.mapper.pojo.automaticindexing.ReindexOnUpdate;
import org.hibernate.search.mapper.pojo.bridge.mapping.annotation.IdentifierBridgeRef;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.DocumentId;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexedEmbedded;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexingDependency;

@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@Entity
@Indexed
@Table(name = "entidade_empresa")
public class EntidadeEmpresa implements Serializable {

	private static final long serialVersionUID = 7071263253176097055L;

	@EmbeddedId
	@DocumentId(identifierBridge = @IdentifierBridgeRef(type = EntidadeEmpresaIdBridge.class))
	@IndexedEmbedded
	@EqualsAndHashCode.Include
	private EntidadeEmpresaPK id = new EntidadeEmpresaPK();

	/**
	 * Both audit columns are hidden from JSON yet still take part in equals and hashCode together
	 * with the key.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false)
	@EqualsAndHashCode.Include
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false)
	@EqualsAndHashCode.Include
	private Integer idUsuarioIns;

	// Relations
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	@IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
	@ToString.Exclude
	private Empresa empresa;

	/**
	 * Like the company link, this is read-only over a key column and left out of toString to avoid
	 * loading it; SHALLOW reindexes only when the link itself changes, not the associated record's
	 * fields.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_entidade", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
	@IndexedEmbedded
	@IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
	@ToString.Exclude
	private Entidade entidade;

}
