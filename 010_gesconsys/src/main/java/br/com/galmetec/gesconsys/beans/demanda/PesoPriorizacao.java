/*
 * Persists, for each company, the percentage weight that one index type carries in the global
 * prioritization index, with an id from a counter table and audit columns for insert and update.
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
 * Peso, em percentual, de um tipo de índice (MUNIC, TRAF ou ACID) no índice global de
 * priorização das demandas da empresa.
 */
@Data
@Entity
@Table(name = "peso_priorizacao")
@NoArgsConstructor
public class PesoPriorizacao implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from the seq_table row keyed by pesoPriorizacao.oid_peso. That row rises by one per
	 * insert because allocationSize is 1. It is the same counter table the index bands use, but a
	 * separate row.
	 */
	@Id
	@Column(name = "oid_peso")
	@TableGenerator(name = "pesoPriorizacaoSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "pesoPriorizacao.oid_peso", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "pesoPriorizacaoSeq")
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "ind_tipo", length = 5, nullable = false)
	private String tipo;

	@Column(name = "val_percentual")
	private BigDecimal percentual;

	/**
	 * Both creation columns are updatable=false, so updates leave the original time and user in
	 * place.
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
