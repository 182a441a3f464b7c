package br.com.galmetec.gesconsys.beans.kartado;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Tabela local de inventário de itens do Kartado.
 *
 * O ciclo de sincronização é registrado em {@link KartadoInventarioSync}.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Entity
@Table(name = "kartado_inventario")
public class KartadoInventario implements Serializable {

	/**
	 * Serializable with a fixed version 1, so adding or removing fields does not by itself break
	 * reading older serialized forms. Ids come from the seq_table row keyed
	 * kartadoInventario.oid_kartado_inventario, and allocationSize 1 makes each insert advance
	 * that row by one. dat_hor_cadastro is never written by updates, so it must be set before the
	 * first persist. km holds up to 7 integer digits and 3 decimals (e.g. 1234567.123). lat and
	 * lng hold 4 integer digits and 8 decimals (e.g. -23.55052000).
	 */
	private static final long serialVersionUID = 1L;

	/** Chave técnica: OID sequencial local. */
	@Id
	@Column(name = "oid_kartado_inventario")
	@TableGenerator(name = "kartadoInvSeq", table = "seq_table", pkColumnName = "oid_sequencia",
			pkColumnValue = "kartadoInventario.oid_kartado_inventario", valueColumnName = "nro_sequencia",
			initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "kartadoInvSeq")
	private Integer id;

	/** Empresa dona do inventário. */
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/** UUID do item no Kartado. */
	@Column(name = "cod_uuid", length = 36, nullable = false)
	private String uuid;

	/** UUID da classe à qual o item pertence. */
	@Column(name = "cod_uuid_classe", length = 36, nullable = false)
	private String uuidClasse;

	/** Classe do item. */
	@Column(name = "des_classe", length = 100)
	private String classe;

	/** Nome da rodovia. */
	@Column(name = "des_road_name", length = 120)
	private String roadName;

	/** Quilômetro. */
	@Column(name = "num_km", precision = 10, scale = 3)
	private BigDecimal km;

	/** Número do item. */
	@Column(name = "cod_numero", length = 60)
	private String numero;

	/** Identificação do item. */
	@Column(name = "des_identification", length = 400)
	private String identification;

	/** Sentido conforme o Kartado. */
	@Column(name = "cod_direction", length = 10)
	private String direction;

	/** Rótulo do sentido. */
	@Column(name = "des_direction_label", length = 60)
	private String directionLabel;

	/** UUID da vistoria ativa no item. */
	@Column(name = "cod_uuid_active_inspection", length = 36)
	private String activeInspectionId;

	/** Quantidade de imagens. */
	@Column(name = "num_image_count")
	private Integer imageCount;

	/** Latitude. */
	@Column(name = "num_lat", precision = 12, scale = 8)
	private BigDecimal lat;

	/** Longitude. */
	@Column(name = "num_lng", precision = 12, scale = 8)
	private BigDecimal lng;

	/** Link do item no Kartado. */
	@Column(name = "cod_link_kartado", length = 300)
	private String linkKartado;

	/** Momento da sincronização deste item. */
	@Column(name = "dat_hor_sync", nullable = false)
	private LocalDateTime datHorSync;

	/** Data/hora de cadastro. */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	/** Data/hora da última alteração. */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

}
