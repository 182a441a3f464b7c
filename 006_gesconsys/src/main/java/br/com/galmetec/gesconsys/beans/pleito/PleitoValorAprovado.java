package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Classe Bean para o controle dos valores aprovados, e suas características,
 * para o Pleito, cuja chave está em @EmbededId.
 */
@Entity
@Getter
@Setter
@EqualsAndHashCode(exclude = "pleito")
@ToString(exclude = "pleito")
@Table(name = "pleito_valor_aprovado")
public class PleitoValorAprovado implements Serializable {

	private static final long serialVersionUID = 504330752619033648L;
	
	/**
	 * Holds all key fields. The Lombok equals, hashCode and toString include it but leave out the
	 * lazy pleito relation, so comparing or printing an instance does not load the parent.
	 */
	@EmbeddedId
	private PleitoValorAprovadoPK id;

	/**
	 * Allows up to 10 integer digits and 2 decimals. valorTIR allows 5 integer digits and 5
	 * decimals.
	 */
	@Column(name = "val_aprovado", precision = 12, scale = 2)
	private BigDecimal valorAprovado;
	
	@Column(name = "val_tir", precision = 10, scale = 5)
	private BigDecimal valorTIR;
	
	@Column(name = "val_vpl", precision = 12, scale = 2)
	private BigDecimal valorVpl;
	
	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Read-only link to the parent. oid_pleito and oid_empresa are already written through the
	 * embedded id, so both join columns are insertable=false and updatable=false. Assigning
	 * another Pleito does not change the stored key; set the id fields instead.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_pleito",  referencedColumnName = "oid_pleito",  insertable = false, updatable = false),
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	})
	private Pleito pleito;

	/**
	 * Creates the instance with an empty composite key.
	 */
	public PleitoValorAprovado() {
		// Starts with an empty key so callers can fill its fields through getId() without a null
		// check.
		this.id = new PleitoValorAprovadoPK();
	}

	/**
	 * All Args Constructor.
	 * 
	 * @param id {@link PleitoValorAprovadoPK}
	 * @param valorAprovado {@link BigDecimal}
	 * @param valorTIR {@link BigDecimal}
	 * @param valorVpl {@link BigDecimal}
	 * @param datHorCadastro {@link LocalDateTime}
	 * @param idUsuarioIns {@link Integer}
	 * @param datHorAlteracao {@link LocalDateTime}
	 * @param idUsuarioUpd {@link Integer}
	 * @param pleito {@link Pleito}
	 */
	public PleitoValorAprovado(PleitoValorAprovadoPK id, BigDecimal valorAprovado, BigDecimal valorTIR, BigDecimal valorVpl,
			LocalDateTime datHorCadastro, Integer idUsuarioIns,	LocalDateTime datHorAlteracao, Integer idUsuarioUpd, Pleito pleito) {

		this.id = id;
		this.valorAprovado = valorAprovado;
		this.valorTIR = valorTIR;
		this.valorVpl = valorVpl;
		this.datHorCadastro = datHorCadastro;
		this.idUsuarioIns = idUsuarioIns;
		this.datHorAlteracao = datHorAlteracao;
		this.idUsuarioUpd = idUsuarioUpd;
		this.pleito = pleito;
	}

}
