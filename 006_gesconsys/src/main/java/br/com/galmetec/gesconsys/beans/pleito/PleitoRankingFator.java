package br.com.galmetec.gesconsys.beans.pleito;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Classe de mapeamento da tabela {@code PLEITO_RANKING_FATOR}
 * que contém todos fatores de avaliação dos pleitos para serem
 * transportados em um REQUEST, RESPONSE ou funcionar como tabela
 * de domínio para mapeamento dos fatores avaliativos dos pleitos
 * para geração do ranking.
 * 
 * 
 * @see Serializable
 * @see PleitoRankingFatorPK
 * 
 * 
 * @category entity
 * @category table <b>PLEITO_RANKING_FATOR</b>
 */
@Entity
@Table(name = "pleito_ranking_fator")
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PleitoRankingFator implements Serializable {

	/**
	 * ID serial para identificar unicamente tipo de objeto
	 * para transporte.
	 */
	private static final long serialVersionUID = 4675384070023168061L;

	/**
	 * Atributo chave primária embutida para identificação única
	 * do fator.
	 */
	@EmbeddedId
	private PleitoRankingFatorPK id;
	
	/**
	 * Atributo que mapeia a coluna {@code VAL_FATOR} tipo NUMERIC(5,2)
	 * não nulo.
	 */
	@Column(name = "val_fator", precision = 5, scale = 2, nullable = false)
	private BigDecimal fator;
	
	/**
	 * Atributo que mapeia a coluna {@code DAT_HOR_CADASTRO}
	 * não nulo.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	/**
	 * Atributo que mapeia a coluna {@code OID_USUARIO_INS}
	 * não nulo.
	 */
	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	/**
	 * Atributo que mapeia a coluna {@code DAT_HOR_ALTERACAO}
	 * ou nulo.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	/**
	 * Atributo que mapeia a coluna {@code OID_USUARIO_UPD}
	 * ou nulo.
	 */
	@JsonIgnore
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
}
