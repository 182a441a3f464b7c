/*
 * JPA entity for the estrutura_contrato_obra table, linking a structure to a work within a
 * company. All three ids live in the composite key, plus insert-time audit columns and a read-only
 * lazy link to the work.
 */
package br.com.galmetec.gesconsys.beans.geral;

import br.com.galmetec.gesconsys.beans.shared.Obra;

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

@Entity
@Table(name = "estrutura_contrato_obra")
@Getter
@Setter
@EqualsAndHashCode @ToString
@NoArgsConstructor
public class EstruturaContratoObra implements Serializable {

	private static final long serialVersionUID = 5621908838581281489L;

	/**
	 * Unlike the other entities, the id starts as null, so a key must be set before the entity is
	 * persisted.
	 */
	@EmbeddedId
	private EstruturaContratoObraPK id;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * The link reuses the oid_obra column from the key; it is not insertable or updatable, so
	 * changing idObra in the key is what moves the row.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_obra", referencedColumnName = "oid_obra", insertable = false, updatable = false)
	})
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Obra obra;

}
