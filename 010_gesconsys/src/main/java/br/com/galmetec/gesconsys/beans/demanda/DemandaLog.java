/*
 * Maps one history entry of a demand to the demanda.demanda_log table, keyed by company, demand
 * and sequence through DemandaLogPK. The user is stored as the plain oid_usuario value. The lazy
 * Usuario association reads that same column but never writes it, so callers must set idUsuario.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(exclude = { "usuario" })
@EqualsAndHashCode(exclude = { "usuario" })
@Entity
@Table(name = "demanda_log", schema = "demanda")
public class DemandaLog implements Serializable {
	private static final long serialVersionUID = -5089956527709367771L;

	// Created eagerly so the constructor and callers can fill the key parts without a null check.
	@EmbeddedId
	private DemandaLogPK id = new DemandaLogPK();	
	@Column(name = "oid_usuario")
	private Integer idUsuario;
	@Column(name = "des_log", length = 100)
	private String descricaoHistorico;	
	@Column(name = "des_log_complemento")
	private String descricaoComplementar;	
	// Set once on insert, and JPA leaves it out of every UPDATE.
	@Column(name = "dat_hor_log", nullable = false, updatable = false)
	private LocalDateTime datHorHistorico;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;
	
	public DemandaLog() {
	}

	// Leaves descricaoComplementar null, so it must be set separately.
	public DemandaLog(Integer idEmpresa, Integer idDemanda, Integer seqHistorico,
			String descricao, LocalDateTime datHorHistorico,
			Integer idUsuario) {
		this();
		this.id.setIdEmpresa(idEmpresa);
		this.id.setIdDemanda(idDemanda);
		this.id.setSequencia(seqHistorico);
		this.descricaoHistorico = descricao;
		this.datHorHistorico = datHorHistorico;
		this.idUsuario = idUsuario;
	}
	
}
