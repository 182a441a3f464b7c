/*
 * JPA entity for one row of assinatura_digital_item, identified by an embedded composite key. It
 * records the responsible user's id, a hash, send and signature timestamps, a page number and a
 * one-character status, plus lazy read-only links to the user and to the parent signature.
 */
package br.com.galmetec.gesconsys.beans.documentos;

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

@Entity
@Table(name="assinatura_digital_item")
@Data
@ToString(exclude = { "usuario", "assinatura" })
@EqualsAndHashCode(exclude = { "usuario", "assinatura" })
public class AssinaturaDigitalItem implements Serializable{

	private static final long serialVersionUID = -7812174065634697906L;

	@EmbeddedId
	private AssinaturaDigitalItemPK id = new AssinaturaDigitalItemPK();
	
	@Column(name="oid_responsavel", nullable = false)
	private Integer idResponsavel;
	
	@Column(name="des_hash_code", length=255)
	private String codigoCrc;
	
	// Set on insert and never rewritten by updates.
	@Column(name="dat_hor_envio", nullable = false, updatable = false)
	private LocalDateTime datHorEnvio;
	
	@Column(name="dat_hor_assinatura")
	private LocalDateTime datHorAssinatura;
	
	@Column(name="nro_pagina")
	private Integer pagina;
	
	@Column(name="ind_status", length = 1, nullable = false)
	private String status;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_assinatura", referencedColumnName = "oid_assinatura", insertable = false, updatable = false)
	private AssinaturaDigital assinatura;

}
