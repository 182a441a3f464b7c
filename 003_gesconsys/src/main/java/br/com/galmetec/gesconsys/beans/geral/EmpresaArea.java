/*
 * JPA entity for table empresa_area, a company area with its name, acronym, deadlines and status.
 * Lombok's @Data generates the accessors, equals, hashCode and toString. Hibernate Search indexes
 * the entity for text search, and Hibernate keeps it in a read-write second-level cache. Each user
 * link is stored twice: as an Integer id that is written to the table, and as a lazy, read-only
 * Usuario association mapped onto the same column.
 */
package br.com.galmetec.gesconsys.beans.geral;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Cacheable;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.engine.backend.types.Sortable;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;

/**
 * Classe que representa a entidade EmpresaArea
 * 
 *
 */
@Data
@Entity
@Table(name = "empresa_area")
@Indexed
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class EmpresaArea implements Serializable {

	private static final long serialVersionUID = 5915220346475804218L;

	/**
	 * Ids come from the row of seq_table keyed "empresaArea.oid_area". With allocationSize 1 the
	 * counter in nro_sequencia advances by one for every insert, starting from initialValue 1.
	 */
	@Id
	@Column(name = "oid_area")
	@TableGenerator(name = "areaEmpSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "empresaArea.oid_area", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "areaEmpSeq")
	@GenericField(projectable = Projectable.YES)
	private Integer id;

	/**
	 * The analyzer name ptBR must match an analyzer registered with the search backend.
	 * Projectable lets the description be read from search hits without loading the entity.
	 */
	@Column(name = "des_area", length = 60, nullable = false)
	@FullTextField(analyzer = "ptBR", projectable = Projectable.YES)
	private String descricao;

	/**
	 * Sortable lets search results be ordered by the acronym.
	 */
	@Column(name = "des_sigla", length = 5, nullable = false)
	@GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
	private String sigla;

	@Column(name = "des_classificacao", length = 60)
	@FullTextField(analyzer = "ptBR")
	private String classificacao;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/**
	 * The responsible user can only be changed through this id, because the responsavel
	 * association on the same column is not insertable or updatable.
	 */
	@Column(name = "oid_responsavel", nullable = false)
	private Integer idResponsavel;

	@Column(name = "oid_gerente")
	private Integer idGerente;

	@Column(name = "oid_substituto")
	private Integer idSubstituto;

	@Column(name = "ind_restrita")
	private Integer restrita;

	@Column(name = "nro_prazo_interno")
	private Integer prazoInterno;

	@Column(name = "nro_prazo_aprovacao")
	private Integer prazoAprovacao;

	@Column(name = "ind_status", length = 1, nullable = false)
	private String status;

	/**
	 * Hidden from JSON output, and updatable = false keeps the insert timestamp from being
	 * overwritten by later updates; idUsuarioIns below follows the same rule.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@JsonIgnore
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * The associations are excluded from the Lombok equals, hashCode and toString so that those
	 * methods do not trigger lazy loading of the users.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavel;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_gerente", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario gerente;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_substituto", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario substituto;
	
}
