/*
 * Maps a signature envelope row in the corresp schema, tied to a company and a document number,
 * with creation, sending and conclusion timestamps and a status. Company, UUID, creation time,
 * status and document are required, while the sending and conclusion times may stay null.
 */
package br.com.galmetec.gesconsys.beans.documentos;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Entity
@Table(name="assinatura_envelope", schema = "corresp")
@Data
public class AssinaturaEnvelope implements Serializable{

	private static final long serialVersionUID = -694001940772923203L;

	/**
	 * The persistence provider assigns ids from the seq_table row whose key is
	 * assinatura_envelope.oid_envelope, reading the counter from nro_sequencia when the entity is
	 * persisted.
	 */
	@Id @Column(name = "oid_envelope", nullable = false)
	@TableGenerator(name = "envelopeSeq", 
					table = "seq_table",
					pkColumnName = "oid_sequencia", 
					pkColumnValue = "assinatura_envelope.oid_envelope",
					valueColumnName = "nro_sequencia")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "envelopeSeq")
	private Integer id;
	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "nro_uuid_envelope", length = 50, nullable = false)
	private String uuidEnvelope;
	
	@Column(name = "dat_hor_criacao", nullable = false)
	private LocalDateTime datHorCriacao;
	
	@Column(name = "dat_hor_envio")
	private LocalDateTime datHorEnvio;
	
	@Column(name = "dat_hor_conclusao")
	private LocalDateTime datHorConclusao;
	
	@Column(name = "ind_status", length = 1, nullable = false)
	private String status;
	
	@Column(name = "nro_documento", nullable = false)
	private Integer documento;

}
