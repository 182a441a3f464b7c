/*
 * Maps a note attached to a condicionante onto the condicionante_anotacao table as a JPA entity,
 * with Lombok generating accessors, equals, hashCode and toString. Foreign keys are written
 * through the plain Integer fields, while the two lazy associations map the same columns read-only
 * for navigation.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Anotações sobre uma condicionante.
 *
 */
@Entity
@Table(name = "condicionante_anotacao")
@Data
@NoArgsConstructor
public class CondicionanteNota implements Serializable {

	/**
	 * Lets instances be serialized, for example in a session or cache.
	 */
	private static final long serialVersionUID = -3106584585126527315L;

	/**
	 * O ID da anotação
	 */
	@Id
	@TableGenerator(allocationSize = 1, initialValue = 1, name = "condicionaAnotaSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "condicionante_nota.oid_nota", valueColumnName = "nro_sequencia")
	@GeneratedValue(generator = "condicionaAnotaSeq", strategy = GenerationType.TABLE)
	@Column(name = "oid_anotacao", unique = true, nullable = false, updatable = false)
	private Integer id;

	/**
	 * Required, so it must be set before persisting.
	 */
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_condicionante", nullable = false)
	private Integer idCondicionante;

	@Column(name = "des_anotacao", nullable = false)
	private String descricao;

	@Column(name = "dat_anotacao", nullable = false)
	private LocalDate data;

	/**
	 * The writable copy of oid_responsavel; setting responsavel alone does not change the stored
	 * key.
	 */
	@Column(name = "oid_responsavel", nullable = false)
	private Integer idResponsavel;

	/**
	 * Nothing here fills this in, so the caller must set it before the first insert; later updates
	 * leave the stored value untouched.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	/**
	 * Written only on insert, like datHorCadastro.
	 */
	@Column(name = "oid_usuario_ins", updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Excluded from equals, hashCode and toString so those calls do not trigger a lazy load.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavel;

	/**
	 * Read-only view of oid_condicionante; idCondicionante holds the key that is saved.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_condicionante", referencedColumnName = "oid_condicionante", insertable = false, updatable = false)
	private Condicionante condicionante;
}
