/*
 * Maps a row of subtrecho_homogeneo: a numbered stretch of a highway for a company, bounded by
 * start and end km, with creation and change audit fields. Lombok @Data supplies accessors,
 * equals, hashCode and toString. The highway id is written through idRodovia, while the lazy
 * Rodovia association only reads that same column.
 */
package br.com.galmetec.gesconsys.beans.geral;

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
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Tabela para Controle de Subtrecho Homogêneo (STH).
 * 
 */
@Entity
@Table(name = "subtrecho_homogeneo")
@Data
public class SubtrechoHomogeneo implements Serializable {

	private static final long serialVersionUID = 994625181835890565L;

	/**
	 * Ids come from the seq_table row keyed sth.oid_sth. With allocationSize 1, each insert reads
	 * and advances that row instead of caching a block of ids.
	 */
	@Id
	@Column(name = "oid_sth")
	@TableGenerator(name = "sthSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "sth.oid_sth", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sthSeq")
	private Integer id;

	@Column(name = "nro_sth", nullable = false)
	private String numeroSth;

	@Column(name = "oid_rodovia", nullable = false)
	private Integer idRodovia;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "nro_km_inicial", nullable = false)
	private BigDecimal kmInicial;

	@Column(name = "nro_km_final", nullable = false)
	private BigDecimal kmFinal;

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Left out of equals, hashCode and toString so that comparing, hashing or printing the entity
	 * never touches the lazy association.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_rodovia", referencedColumnName = "oid_rodovia", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Rodovia rodovia;

	/**
	 * Gives null when either km is missing, and otherwise true when the range does not decrease.
	 * For example, 5.0 to 5.00 gives true because compareTo ignores scale, and 12 to 10.5 gives
	 * false.
	 */
	public Boolean isKmCrescente() {
		
		if (kmInicial != null && kmFinal != null) {

			if (kmInicial.compareTo(kmFinal) <= 0) {
				return true;
			} else {
				return false;
			}
			
		} else {
			
			return null;
		}
			
	}
}
