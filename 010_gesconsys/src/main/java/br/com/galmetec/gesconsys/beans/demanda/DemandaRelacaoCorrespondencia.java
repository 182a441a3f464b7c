/*
 * Maps one row linking a demand version to a correspondence. Only the embedded key and
 * idCorrespondencia are written; the two associations reuse those columns with insert and update
 * turned off, so the JPA provider reads through them but never writes them. toString, equals and
 * hashCode leave the associations out, so none of them touches the lazy relations.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.shared.Demanda;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Relação de uma versão da demanda com uma correspondência (tabela
 * {@code demanda_relacao_correspondencia}). As colunas são gravadas pela chave e por
 * idCorrespondencia; as associações são somente leitura.
 */
@Entity
@Table(name = "demanda_relacao_correspondencia")
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = { "demanda", "correspondencia" })
@EqualsAndHashCode(exclude = { "demanda", "correspondencia" })
public class DemandaRelacaoCorrespondencia implements Serializable {

	private static final long				serialVersionUID	= 1L;

	@EmbeddedId
	private DemandaRelacaoCorrespondenciaPK	id					= new DemandaRelacaoCorrespondenciaPK();

	// Also a join column of correspondencia; this field, not the association, decides the stored
	// value.
	@Column(name = "oid_correspondencia", nullable = false)
	private Integer							idCorrespondencia;

	// Required on insert and left out of updates, so the row keeps the first value stored.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime					datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer							idUsuarioIns;

	// Lazy, so the demand is loaded only on first access.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_demanda", referencedColumnName = "oid_demanda", insertable = false, updatable = false),
			@JoinColumn(name = "nro_versao", referencedColumnName = "nro_versao", insertable = false, updatable = false) })
	private Demanda							demanda;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_correspondencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false) })
	private Correspondencia					correspondencia;

	// Sets only the association; because its columns are read-only, the key and idCorrespondencia,
	// a not-null column, still have to be set before the entity is persisted.
	public DemandaRelacaoCorrespondencia(Correspondencia correspondencia) {
		this.correspondencia = correspondencia;
	}

}
