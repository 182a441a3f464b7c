/*
 * JPA entity for a construction project ("obra") row in table obra, with Lombok generating
 * accessors, equals, hashCode and toString. It holds the company, an optional project type, a date
 * range, start and end kilometre markers and geographic zone/coordinate pairs, plus audit columns.
 * The project type is mapped twice: as a raw id for writing and as a lazily loaded read-only
 * relation.
 */
package br.com.galmetec.gesconsys.beans.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@Entity
@Table(name = "obra")
public class Obra implements Serializable {

	private static final long serialVersionUID = 2028232470070443918L;

	/**
	 * Each new id is taken from the row keyed "obra.oid_obra" in seq_table, starting at 1;
	 * allocationSize 1 means one table access per insert.
	 */
	@Id
	@TableGenerator(name = "obraSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "obra.oid_obra", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "obraSeq")
	@Column(name = "oid_obra", nullable = false)
	private Integer id;

	@Column(name = "des_obra", length = 80, nullable = false)
	private String descricao;
	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "oid_tipo_obra")
	private Integer idTipoObra;
	
	@Column(name = "dat_inicial")
	private LocalDate datInicial;
	
	@Column(name = "dat_final")
	private LocalDate datFinal;
	
	/**
	 * Kilometre markers and coordinates are kept as text, not numbers, so formatting is preserved
	 * as entered.
	 */
	@Column(name = "nro_km_inicial", length = 30)
	private String kmInicial;
	
	@Column(name = "nro_km_final", length = 30)
	private String kmFinal;
	
	@Column(name = "nro_geo_zona", length = 15)
	private String zonaGeografica;
	
	@Column(name = "nro_geo_coord_norte", length = 20)
	private String coordenadaNorte;
	
	@Column(name = "nro_geo_coord_leste", length = 20)
	private String coordenadaLeste;
	
	
	@Column(name = "nro_geo_zona_final", length = 15)
	private String zonaGeograficaFinal;
	
	@Column(name = "nro_geo_coord_norte_final", length = 20)
	private String coordenadaNorteFinal;
	
	@Column(name = "nro_geo_coord_leste_final", length = 20)
	private String coordenadaLesteFinal;
	
	@Column(name = "ind_status", length = 1)
	private Character status;
	
	/**
	 * Audit fields are hidden from JSON; creation time and user are non-null and updatable=false,
	 * so they must be set before the first persist and are never rewritten by later updates.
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
	 * Shares column oid_tipo_obra with idTipoObra but cannot write it, so changing the type means
	 * setting idTipoObra. Excluding it from equals, hashCode and toString keeps those methods from
	 * touching the lazy proxy.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_tipo_obra", referencedColumnName = "oid_tipo_obra", insertable = false, updatable = false)
	private TipoObra tipoObra;

}
