/*
 * Maps a municipality to the cidade table, with an id drawn from the seq_table counter. The name
 * and state are required columns. The IBGE code, coordinates, ISS rate, GDP and population are
 * optional. The insert audit columns are left out of updates, and the alteration columns record
 * later changes.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entity for cidade: a municipality with its state, IBGE code, coordinates, ISS rate and the
 * economic figures (PIB, population) loaded from IBGE.
 */
@Entity
@Table(name = "cidade")
@Data
@NoArgsConstructor
public class Cidade implements Serializable {

	private static final long serialVersionUID = -6128731250416338745L;

	@Id
	@Column(name = "oid_cidade", nullable = false)
	@TableGenerator(name = "cidadeSeq", table = "seq_table", pkColumnName = "oid_sequencia",
		pkColumnValue = "cidade.oid_cidade", valueColumnName = "nro_sequencia", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "cidadeSeq")
	private Integer id;

	@Column(name = "des_cidade", length = 100, nullable = false)
	private String descricao;

	@Column(name = "sig_uf", length = 2, nullable = false)
	private String uf;

	@Column(name = "cod_ibge")
	private Integer codigoIbge;

	/**
	 * Precision 15 with scale 10 leaves five digits before the point and ten after, enough for any
	 * latitude or longitude in degrees, e.g. -46.6333094.
	 */
	@Column(name = "nro_latitude", precision = 15, scale = 10)
	private BigDecimal latitude;

	@Column(name = "nro_longitude", precision = 15, scale = 10)
	private BigDecimal longitude;

	/**
	 * Scale 4 stores a rate such as 2.5 as 2.5000. With precision 10, six digits remain before the
	 * point.
	 */
	@Column(name = "pct_iss", precision = 10, scale = 4)
	private BigDecimal percentualIss;

	@Column(name = "vlr_pib", precision = 20, scale = 2)
	private BigDecimal pib;

	@Column(name = "nro_habitantes")
	private Integer habitantes;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

}
