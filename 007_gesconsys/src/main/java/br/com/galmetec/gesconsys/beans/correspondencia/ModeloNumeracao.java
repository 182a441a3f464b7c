/*
 * Maps one row of corresp.modelo_numeracao to a JPA entity describing a numbering model. It holds
 * the owning company, a type indicator, a description, an optional area, entity and document type,
 * and two text columns for a number format and a sequence. Lombok generates accessors, equals,
 * hashCode and toString. The associations are lazily loaded, read-only views of columns that the
 * Integer fields write.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "modelo_numeracao", schema="corresp")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ModeloNumeracao implements Serializable {

	private static final long serialVersionUID = 618946078934827435L;

	/**
	 * Keys come from the seq_table row "modelo_numeracao.oid_modelo", advanced by one per insert
	 * since allocationSize is 1.
	 */
	@Id
	@TableGenerator(name="mdlNroSeq", table="seq_table", pkColumnName="oid_sequencia", 
	pkColumnValue="modelo_numeracao.oid_modelo", valueColumnName="nro_sequencia",
	initialValue=1, allocationSize=1)
	@GeneratedValue(generator="mdlNroSeq", strategy=GenerationType.TABLE)
	@Column(name = "oid_modelo", nullable = false)
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "ind_modelo", nullable = false)
	private Integer tipo;
	
	@Column(name = "des_modelo", length = 60, nullable = false)
	private String descricao;		
	
	@Column(name = "oid_area")
	private Integer idArea;
	
	@Column(name = "oid_entidade")
	private Integer idEntidade;

	@Column(name = "oid_tipo_documento")
	private Integer idTipoDocumento;

	@Column(name = "des_nro_formato", length = 120)
	private String numeroCartaFormato;

	@Column(name = "des_nro_sequencia", length = 120)
	private String numeroCartaSequencia;
		
	/**
	 * The audit fields are skipped by Jackson when serializing and deserializing, so JSON clients
	 * can neither see nor set them. Creation values are also written on insert only.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	@JsonIgnore
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;	

	@JsonIgnore
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;		

	/**
	 * The associations are excluded from the generated equals, hashCode and toString. Those
	 * methods then never trigger lazy loading and depend only on column values.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	private EmpresaArea area;	
	
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_entidade", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
	private Entidade entidade;

	/**
	 * Joins on the pair of company and document type, so the document type lookup is scoped to
	 * this row's company. oid_empresa is shared with idEmpresa, so both join columns must stay
	 * read-only to avoid two writable mappings of one column.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_tipo_documento", referencedColumnName = "oid_tipo_documento", insertable = false, updatable = false)
	})
	private TipoDocumento tipoDocumento;

	/**
	 * JPA needs a no-argument constructor to instantiate the entity when loading rows.
	 */
	public ModeloNumeracao() {
		super();
	}

}
