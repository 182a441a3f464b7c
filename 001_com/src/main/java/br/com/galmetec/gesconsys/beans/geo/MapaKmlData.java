/*
 * JPA entity holding a named KML map document for a company, together with columns for the insert
 * and the last update.
 */
package br.com.galmetec.gesconsys.beans.geo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "mapa_kml_data")
public class MapaKmlData implements Serializable {
	private static final long serialVersionUID = -8629540831407671073L;

	@Id
	@Column(name = "oid_mapa", nullable = false)
	@TableGenerator(name = "mapKmlSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "mapaKmlData.oid_mapa", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "mapKmlSeq")
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "des_nome_mapa", length = 50, nullable = false)
	private String descricao;

	/**
	 * Declared as a text column rather than a sized varchar, so the 50-character limit on the name
	 * does not apply here.
	 */
	@Column(name = "txt_kml_data", columnDefinition = "text")
	private String kmlData;

	/**
	 * Not updatable, so the creation time and user are written on insert only and later merges
	 * leave them unchanged.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
}
