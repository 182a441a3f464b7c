/*
 * JPA entity for rows of the condicionante table, with Lombok generating accessors, a no-argument
 * constructor, equals, hashCode and toString. Each foreign key is stored twice: once as a plain
 * Integer column that is written, and once as a lazy many-to-one association mapped read-only over
 * the same column. To change a relation, set the id field. The associations are left out of
 * equals, hashCode and toString, so those methods never touch the lazy proxies.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Entidade;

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
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(exclude = { "carater", "statusCondicionante", "orgao", "licenca", "empresa" })
@ToString(exclude = { "carater", "statusCondicionante", "orgao", "licenca", "empresa" })
@NoArgsConstructor
@Entity
@Table(name = "condicionante")
public class Condicionante implements Serializable {

	private static final long serialVersionUID = -8509849893049498649L;

	// Each new row takes its key from the seq_table row keyed "condicionante.oid_condicionante".
	// With allocationSize 1, no block of ids is reserved, so every insert reads and bumps that
	// row.
	@Id
	@TableGenerator(name = "condicionaSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "condicionante.oid_condicionante", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "condicionaSeq")
	@Column(name = "oid_condicionante", unique = true, nullable = false, updatable = false)
	private Integer id;

	@Column(name = "nro_condicionante", nullable = false, length = 20)
	private String numero;

	// This column is the one actually persisted; the empresa association at the end only reads it.
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_licenca", nullable = false)
	private Integer idLicenca;

	@Column(name = "des_condicionante", length = 400)
	private String descricao;

	@Column(name = "des_especificacao")
	private String especificacao;

	@Column(name = "nro_dias_prazo")
	private Integer prazoPrevisto;

	@Column(name = "ind_tipo_prazo")
	private Integer tipoPrazo;

	@Column(name = "ind_tipo")
	private Integer tipo;

	@Column(name = "des_complementar", length = 150)
	private String descricaoComplementar;

	@Column(name = "des_nota_condicionante", length = 150)
	private String notaCondicionante;

	// This id shares the oid_status_cond column with statusCondicionante, and only this field is
	// written.
	@Column(name = "oid_status_cond")
	private Integer status;

	@Column(name = "ind_periodo_cumprimento")
	private Integer periodoCumprimento;

	@Column(name = "dat_limite")
	private LocalDate dataLimite;

	@Column(name = "dat_conclusao")
	private LocalDate dataConclusao;

	@Column(name = "des_observacao")
	private String observacao;

	// This is written to oid_orgao, which the orgao association joins against the oid_entidade key
	// of Entidade.
	@Column(name = "oid_orgao")
	private Integer idOrgao;

	@Column(name = "dat_emissao")
	private LocalDate dataEmissao;

	@Column(name = "dat_inicial", nullable = false)
	private LocalDate dataInicial;

	@Column(name = "dat_validade")
	private LocalDate dataValidade;

	@Column(name = "nro_gap")
	private String gap;

	// This value alone decides the stored carater. Setting the carater association without it
	// leaves the column unchanged.
	@Column(name = "oid_carater_cond")
	private Integer idCarater;

	// Being updatable = false, the creation timestamp and the inserting user below are written
	// once on insert. Changes to them are not included in later updates.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	@Column(name = "dat_hor_importacao")
	private LocalDateTime datHorImportacao;

	@Column(name = "oid_usuario_importacao")
	private Integer idUsuarioImportacao;

	// With insertable and updatable false, this association and the four below it are loaded from
	// their id columns but never saved through.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_carater_cond", referencedColumnName = "oid_carater_cond", insertable = false, updatable = false)
	private CaraterCondicionante carater;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_status_cond", referencedColumnName = "oid_status_cond", insertable = false, updatable = false)
	private StatusCondicionante statusCondicionante;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_orgao", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
	private Entidade orgao;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_licenca", referencedColumnName = "oid_licenca", insertable = false, updatable = false)
	private Licenca licenca;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	private Empresa empresa;

}
