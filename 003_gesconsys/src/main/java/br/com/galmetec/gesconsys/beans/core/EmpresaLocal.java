/*
 * Maps a company place to the empresa_local table. Its id comes from a shared counter table. The
 * company, sigla, description and type are required columns, and the city and highway are optional
 * ids. The cidade and rodovia relations are lazily loaded views of those same columns. They are
 * kept out of toString, equals and hashCode, so printing or comparing a place loads neither of
 * them.
 */
package br.com.galmetec.gesconsys.beans.core;

import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;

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
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Entity for empresa_local: a place of a company (office, base, toll plaza...) by sigla,
 * description and type, optionally in a city and on a highway.
 */
@Entity
@Table(name = "empresa_local")
@Data
@NoArgsConstructor
public class EmpresaLocal implements Serializable {

	private static final long serialVersionUID = 7305381624873305124L;

	/**
	 * Ids come from the seq_table row whose oid_sequencia is "empresa_local.oid_local". With
	 * allocationSize 1, each new place reads and advances nro_sequencia once instead of reserving
	 * a block.
	 */
	@Id
	@Column(name = "oid_local", nullable = false)
	@TableGenerator(name = "empresaLocalSeq", table = "seq_table", pkColumnName = "oid_sequencia",
		pkColumnValue = "empresa_local.oid_local", valueColumnName = "nro_sequencia", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "empresaLocalSeq")
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "sig_local", length = 20, nullable = false)
	private String sigla;

	@Column(name = "des_local", length = 100, nullable = false)
	private String descricao;

	@Column(name = "ind_tipo", length = 20, nullable = false)
	private String tipo;

	@Column(name = "oid_cidade")
	private Integer idCidade;

	@Column(name = "oid_rodovia")
	private Integer idRodovia;

	/**
	 * Written once, on insert. updatable = false leaves this column and idUsuarioIns out of every
	 * UPDATE, so changing them on a loaded place is not saved. Later changes go to the alteration
	 * columns.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Read-only: idCidade writes oid_cidade.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_cidade", referencedColumnName = "oid_cidade", insertable = false, updatable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private Cidade cidade;

	/**
	 * Read-only: idRodovia writes oid_rodovia.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_rodovia", referencedColumnName = "oid_rodovia", insertable = false, updatable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private Rodovia rodovia;

}
