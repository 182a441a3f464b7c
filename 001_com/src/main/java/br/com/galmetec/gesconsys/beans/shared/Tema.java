/*
 * JPA entity for the "tema" table: a theme owned by a company, optionally nested under a parent
 * theme, with insert and update audit columns. The parent is mapped twice over one column, as the
 * writable idTemaPai and as the read-only lazy temaPai association.
 */
package br.com.galmetec.gesconsys.beans.shared;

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

@Data
@Entity
@NoArgsConstructor
@Table(name = "tema")
public class Tema implements Serializable {

	private static final long serialVersionUID = -8517928320074816019L;

	/**
	 * Each new id comes from the seq_table row keyed "tema.oid_tema"; allocationSize 1 reads one
	 * value per insert.
	 */
	@Id
	@Column(name = "oid_tema")
	@TableGenerator(name = "temaSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "tema.oid_tema", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "temaSeq")
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
		
	@Column(name = "des_tema", nullable = false, length = 50)
	private String descricao;
	
	/**
	 * Null means a top-level theme.
	 */
	@Column(name = "oid_tema_pai")
	private Integer idTemaPai;
	
	/**
	 * Set only on insert; updates never write these audit columns.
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
	 * Only idTemaPai writes the parent column, so setting temaPai alone does not change it.
	 * Leaving it out of toString, equals and hashCode avoids loading the lazy parent.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_tema_pai", referencedColumnName = "oid_tema", insertable = false, updatable = false)
	private Tema temaPai;

}
