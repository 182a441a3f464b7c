/*
 * Persists one score band of a prioritization index for a company, with an id drawn from a shared
 * counter table and audit columns for who created and who last changed the row. The creation
 * columns are written on insert only, while the change columns can stay null until an update fills
 * them.
 */
package br.com.galmetec.gesconsys.beans.demanda;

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
 * Faixa de um índice de priorização das demandas da empresa: um valor do tipo (PIB, POP, VDM ou
 * ACI) entre faixaInicial e faixaFinal, inclusive, recebe a nota {@code peso}.
 */
@Data
@Entity
@Table(name = "indice_priorizacao")
@NoArgsConstructor
public class IndicePriorizacao implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each insert reads the seq_table row keyed by indicePriorizacao.oid_indice and adds one to
	 * it, because allocationSize is 1. Ids therefore start at 1 and no block of ids is cached.
	 */
	@Id
	@Column(name = "oid_indice")
	@TableGenerator(name = "indicePriorizacaoSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "indicePriorizacao.oid_indice", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "indicePriorizacaoSeq")
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "des_indice", length = 150)
	private String descricao;

	@Column(name = "ind_tipo", length = 5, nullable = false)
	private String tipo;

	@Column(name = "val_faixa_inicial")
	private BigDecimal faixaInicial;

	@Column(name = "val_faixa_final")
	private BigDecimal faixaFinal;

	@Column(name = "val_peso")
	private BigDecimal peso;

	/**
	 * Because the column is updatable=false, a later merge keeps the stored creation time even if
	 * this field is changed in memory.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
}
