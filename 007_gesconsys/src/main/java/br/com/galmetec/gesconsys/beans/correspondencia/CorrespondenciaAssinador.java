/*
 * Maps one signer row of a correspondence to the correspondencia_assinador table, keyed by the
 * embedded company, correspondence and sequence key. The signer user id and the company and
 * correspondence columns are written only through the scalar field and the key. The two lazy
 * associations reuse those same columns read-only, so assigning them never changes what is stored.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "correspondencia_assinador")
public class CorrespondenciaAssinador implements Serializable {
	private static final long serialVersionUID = 5522189401778863614L;
	
	@EmbeddedId
	private CorrespondenciaAssinadorPK id = new CorrespondenciaAssinadorPK();

	@Column(name = "oid_assinador", nullable = false)
	private Integer idAssinador;
	
	@Column(name = "nro_ordem", nullable = false)
	private Integer ordem;
	
	/**
	 * Marked not updatable, so a later merge keeps the original insertion timestamp and user even
	 * if these fields change in memory.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;	
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	/**
	 * Left out of the Lombok equals, hashCode and toString so that calling them does not trigger
	 * lazy loading of the related entity.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_assinador", referencedColumnName="oid_usuario", insertable = false, updatable = false)	
	private Usuario assinador;
	
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({ @JoinColumn(name = "oid_empresa", referencedColumnName="oid_empresa", insertable = false, updatable = false), @JoinColumn(name = "oid_correspondencia", referencedColumnName="oid_correspondencia", insertable = false, updatable = false)})
	private Correspondencia correspondencia;
}
