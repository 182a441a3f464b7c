/*
 * JPA entity for the trecho table: a named stretch of a road with kilometre bounds, lane data, the
 * owning road, an optional group and insert/update audit columns. Foreign keys are written through
 * the plain integer id fields, while the lazy associations over the same columns are read-only.
 * Two helpers derive direction and a display label from the kilometre bounds.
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
import java.text.NumberFormat;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Tabela para Controle de Trechos de Rodovia.
 * 
 */
@Entity
@Table(name = "trecho")
@Data
public class Trecho implements Serializable {
	
	private static final long serialVersionUID = -3559591313234785894L;

	/**
	 * Ids come from the seq_table row keyed "trecho.oid_trecho"; allocationSize 1 means that row
	 * is read and advanced once per insert.
	 */
	@Id
	@Column(name = "oid_trecho", nullable = false)
	@TableGenerator(name = "trechoSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "trecho.oid_trecho", valueColumnName = "nro_sequencia", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "trechoSeq")
	private Integer id;

	@Column(name = "des_trecho", length = 80, nullable = false)
	private String descricao;

	@Column(name = "nro_km_inicial", precision = 10, scale = 3)
	private BigDecimal kmInicial;

	@Column(name = "nro_km_final", precision = 10, scale = 3)
	private BigDecimal kmFinal;

	@Column(name = "ind_pista", length = 1)
	private Character pista;

	@Column(name = "nro_faixas")
	private Integer faixas;

	/**
	 * This field is what persists the road key; setting only the rodovia association below does
	 * not change the column.
	 */
	@Column(name = "oid_rodovia", nullable = false)
	private Integer idRodovia;

	@Column(name = "oid_grupo_trecho")
	private Integer idGrupo;

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Kept out of Lombok's toString, equals and hashCode so those methods never touch the lazy
	 * proxy.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_rodovia", referencedColumnName = "oid_rodovia", insertable = false, updatable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private Rodovia rodovia;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_grupo_trecho", referencedColumnName = "oid_grupo_trecho", insertable = false, updatable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private TrechoGrupo trechoGrupo;
	
	/**
	 * Returns null when either bound is missing; equal bounds count as ascending, e.g. 12.5 to
	 * 12.5 gives true, 20 to 10 gives false.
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
	
	public String getDescricaoFmt() {

		StringBuilder output = new StringBuilder();
		output.append(descricao);
		
		if (kmInicial != null && kmFinal != null) {

	        // Uses the default locale, so under pt-BR 1234.500 prints as "1.234,5", with trailing
	        // zeros dropped and at most the three stored decimals kept.
	        NumberFormat nmf = NumberFormat.getInstance();
	        nmf.setGroupingUsed(true);
	        nmf.setMaximumFractionDigits(3);
	        nmf.setMinimumFractionDigits(0);
			
			// The suffix is added only when both bounds are set, e.g. "Serra - [KM 10 ao KM
			// 25,3]".
			output.append(" - [KM " ).append(nmf.format(kmInicial)).append(" ao KM ").append(nmf.format(kmFinal)).append("]");
		} 
		
		return output.toString();
	}
	
	
}
