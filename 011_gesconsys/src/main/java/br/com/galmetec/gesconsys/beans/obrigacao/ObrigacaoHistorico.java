/*
 * Maps one history line of an obligation: a description and timestamp together with the user who
 * recorded it. The user is stored as a plain id and read back through a lazy association over the
 * same column.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import java.io.Serializable;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Entity for table obrigacao_historico: one history entry of an obligation, keyed by company,
 * obligation and sequence.
 */
@Entity
@Table(name = "obrigacao_historico")
@Data
public class ObrigacaoHistorico implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty key, so callers can fill its parts through getId() without creating the
	 * key first.
	 */
	@EmbeddedId
	private ObrigacaoHistoricoPK id = new ObrigacaoHistoricoPK();

	@Column(name = "des_historico", length = 100)
	private String descricao;

	@Column(name = "des_complemento")
	private String complemento;

	@Column(name = "dat_hor_historico", nullable = false)
	private LocalDateTime datHorHistorico;

	/**
	 * The writable mapping of oid_usuario; usuario reads the same column.
	 */
	@Column(name = "oid_usuario", nullable = false)
	private Integer idUsuario;

	/**
	 * Left out of toString, equals and hashCode, so printing or comparing an entry does not load
	 * the lazy user.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

}
