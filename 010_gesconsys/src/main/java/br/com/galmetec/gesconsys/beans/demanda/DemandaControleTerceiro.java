/*
 * JPA entity for one row of the demanda.controle_terceiro table, identified by an embedded
 * four-part composite key. Lombok generates the getters, setters, toString, equals and hashCode
 * from the fields. Fields marked @Transient are carried on the object only and never written to
 * the table.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import br.com.galmetec.gesconsys.beans.ged.Anexo;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Entity
@Table(name = "controle_terceiro", schema = "demanda")
public class DemandaControleTerceiro implements Serializable {

	private static final long serialVersionUID = -6989829473823832169L;

	
	/**
	 * Starts as an empty key object so callers can fill its parts through getId() without a null
	 * check; every part is non-null in the table, so all must be set before persisting.
	 */
	@EmbeddedId
	private DemandaControleTerceiroPK id = new DemandaControleTerceiroPK();
	
	
	@Column(name = "dat_hor_envio", nullable = false)
	private LocalDateTime datHorEnvio;
	
	
	/**
	 * Stored as a single text column of at most 255 characters, not as a relation to a user table.
	 */
	@Column(name = "nro_oid_usuarios", length = 255)
	private String usuarios;
	
	
	@Column(name = "nro_oid_anexos", length = 255)
	private String anexos;
	
	
	@Column(name = "dat_previsao_entrega")
	private LocalDate datPrevisaoEntrega;
	
	
	/**
	 * A required one-character status code.
	 */
	@Column(name = "ind_status", length = 1, nullable = false)
	private String status;
	
	
	@Column(name = "txt_observacao_entrega")
	private String observacaoEntrega;
	
	
	@Column(name = "dat_hor_entrega")
	private LocalDateTime datHorEntrega;
	
	
	@Column(name = "oid_anexo_entrega")
	private Integer idAnexoEntrega;
	
	
	@Column(name = "oid_anexo2_entrega")
	private Integer idAnexo2Entrega;
	
	
	@Column(name = "dat_hor_aprova_reprova")
	private LocalDateTime datHorAprovacaoReprovacao;
	
	
	@Column(name = "oid_usuario_aprova_reprova")
	private Integer idUsuarioAprovacaoReprovacao;
	
	
	/**
	 * With updatable = false, this value and idUsuarioIns are written on insert and left out of
	 * every later UPDATE, so changing them on a loaded entity has no effect on the row.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	
	/**
	 * Not mapped, so this and anexosData are null after a load until code fills them.
	 */
	@Transient
	private String usuariosNomes;
	
	
	@Transient
	private List<Anexo> anexosData;
	
}
