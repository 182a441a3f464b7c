/*
 * JPA entity for a highway row in the rodovia table, whose getters and setters Lombok generates.
 * Its id comes from a table-based sequence, and its company is stored twice: as the writable
 * idEmpresa column and as a lazy, read-only Empresa link on the same column. Two computed values
 * are exposed to JSON as read-only: whether the km range ascends, and a display label built from
 * the description, state and km bounds.
 */
package br.com.galmetec.gesconsys.beans.geral;

import com.fasterxml.jackson.annotation.JsonProperty;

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

@Data
@Entity
@Table(name = "rodovia")
public class Rodovia implements Serializable{
	
	private static final long serialVersionUID = 1434225663384668654L;
	
	@Id
	@Column(name="oid_rodovia")
	@TableGenerator(name="rdvSeq", table="seq_table", pkColumnName="oid_sequencia", pkColumnValue="rodovia.oid_rodovia", valueColumnName="nro_sequencia", initialValue=1, allocationSize=1)
	@GeneratedValue(strategy=GenerationType.TABLE, generator="rdvSeq")
	private Integer id;

	@Column(name="des_rodovia", length = 50, nullable = false)
	private String descricao;
	
	@Column(name="nro_km_inicial", precision = 10, scale = 3)
	private BigDecimal kmInicial;

	@Column(name="nro_km_final", precision = 10, scale = 3)
	private BigDecimal kmFinal;

	@Column(name="nro_km_extensao", precision = 10, scale = 3)
	private BigDecimal extensao;

	@Column(name="nro_km_equivalente", precision = 10, scale = 3)
	private BigDecimal kmEquivalente;
	
	/**
	 * Only this field writes oid_empresa, because the empresa join below is marked insertable and
	 * updatable false.
	 */
	@Column(name="oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name="des_uf", length = 2)
	private String uf;
	
	@Column(name="nro_latitude_inicial", precision = 10, scale = 6)
	private BigDecimal latitudeInicial;
	
	@Column(name="nro_latitude_final", precision = 10, scale = 6)
	private BigDecimal latitudeFinal;
	
	@Column(name="nro_longitude_inicial", precision = 10, scale = 6)
	private BigDecimal longitudeInicial;
	
	@Column(name="nro_longitude_final", precision = 10, scale = 6)
	private BigDecimal longitudeFinal;
	
	@Column(name="nro_codigo_rodovia")
	private Integer codigoRodovia;

	@Column(name="dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name="oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;
	
	@Column(name="dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name="oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	/**
	 * Keeping the lazy association out of equals, hashCode and toString stops those methods from
	 * loading the company.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	private Empresa empresa;
	
	/**
	 * Gives null unless both bounds are set, and equal bounds count as ascending, so 12.000 to
	 * 12.000 gives true.
	 */
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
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

	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	public String getDescricaoCompleta() {
		StringBuilder conteudo = new StringBuilder();
		// A null or whitespace-only description adds nothing, so the label can start with the
		// state.
		if (descricao != null && !descricao.trim().isEmpty()) {
			conteudo.append(descricao);
		}
		if (uf != null) {
			conteudo.append("/").append(uf).append(" ");
		}
		
		
		if (kmInicial != null) {
			conteudo.append(" [Km ").append(kmInicial.intValue());
			// With 10.500 the integer part is 10 and the fraction 0.5 becomes 500 metres, giving
			// "Km 10+500"; a whole km such as 10.000 shows only "Km 10".
			Double decimais = kmInicial.doubleValue() - kmInicial.intValue(); 
			if (decimais > 0) {
				// fractional km converted to meters, rounded to avoid floating-point truncation
				decimais = decimais * 1000;
				conteudo.append("+").append(Math.round(decimais));
			}
		}
		
		if (kmFinal != null) {
			if (kmInicial != null) {
				conteudo.append(" ao ");
			} else {
				// When only the final km is set, the bracket opens here instead of in the block
				// above.
				conteudo.append(" [");
			}
			conteudo.append("Km ").append(kmFinal.intValue());
			Double decimais = kmFinal.doubleValue() - kmFinal.intValue(); 
			if (decimais > 0) {
				decimais = decimais * 1000;
				conteudo.append("+").append(Math.round(decimais));
			}
		}
		// The bracket is closed only when one of the two blocks above opened it.
		if (kmInicial != null || kmFinal != null) {
			conteudo.append("]");
		}
		
		return conteudo.toString();
	}
}
