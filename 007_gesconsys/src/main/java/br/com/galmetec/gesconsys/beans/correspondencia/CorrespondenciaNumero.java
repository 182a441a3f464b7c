/*
 * Maps one numbering record of correspondence to table correspondencia_numero. The key holds the
 * company and a numbering sequence. The columns cover the type, company and area initials, date
 * parts, two extra initials, the letter sequence and a draft number. Insert-audit columns cannot
 * be updated, while the update-audit columns are nullable.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "correspondencia_numero")
public class CorrespondenciaNumero implements Serializable {

	private static final long serialVersionUID = -5716858897120066L;
	

	/**
	 * The key is created together with the entity, so callers can set its company and sequence
	 * right away.
	 */
	@EmbeddedId
	private CorrespondenciaNumeroPK id = new CorrespondenciaNumeroPK();
	
	
	@Column(name = "ind_tipo", nullable = false)
	private Integer tipo;
	
	@Column(name = "des_sigla_emp", length = 10, nullable = false)
	private String siglaEmpresa;
	
	@Column(name = "des_sigla_area", length = 10)
	private String siglaArea;
	
	@Column(name = "nro_ano")
	private Integer ano;
	
	@Column(name = "nro_mes")
	private Integer mes;
	
	@Column(name = "nro_dia")
	private Integer dia;
	
	@Column(name = "des_sigla_1", length = 10)
	private String sigla1;
	
	@Column(name = "des_sigla_2", length = 10)
	private String sigla2;
	
	/**
	 * Required, and stored in column seq_carta.
	 */
	@Column(name = "seq_carta", nullable = false)
	private Integer sequencia;
	
	@Column(name = "nro_minuta", length = 30)
	private String nroMinuta;
	
	/**
	 * This and idUsuarioIns are written only on insert, because JPA leaves updatable=false columns
	 * out of its UPDATE statements.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	/**
	 * This and idUsuarioUpd are nullable, so they stay null until the first change.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	/**
	 * Not stored in the table. It only travels with the object in memory.
	 */
	@Transient
	private Integer idModeloNumeracao;


}
