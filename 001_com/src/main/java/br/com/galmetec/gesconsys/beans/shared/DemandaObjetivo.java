/*
 * JPA entity for the demanda_objetivo table: a short and optional long description per company, a
 * required group number, a one-character payment column, and audit columns. Unlike DemandaArea it
 * has only the no-argument constructor; equals and hashCode still cover every field, so the hash
 * changes once the generated id is set.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@Entity
@Table(name="demanda_objetivo")
public class DemandaObjetivo implements Serializable {

	private static final long serialVersionUID = 5745621685186227749L;
	
	/**
	 * Same sequence table as DemandaArea but its own row, demandaObjetivo.oid_objetivo_demanda, so
	 * the two id series count independently.
	 */
	@Id
	@Column(name="oid_objetivo_demanda")
	@TableGenerator(name="demandaObjSeq", table="seq_table", pkColumnName="oid_sequencia", pkColumnValue="demandaObjetivo.oid_objetivo_demanda", valueColumnName="nro_sequencia", initialValue=1, allocationSize=1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator="demandaObjSeq")
    private Integer id;
	
	@Column(name="oid_empresa", nullable=false)
	private Integer idEmpresa;
	
	@Column(name="des_objetivo_demanda", length=100, nullable=false)
	private String descricao;
	
	@Column(name="des_detalhada", length=500)
	private String descricaoDetalhada;
	
	@Column(name="ind_grupo_objetivo", nullable=false)
	private Integer grupo;
	
	@Column(name="ind_pagamento", length=1)
	private String pagamento;
	
	/**
	 * Written only on INSERT, like idUsuarioIns; unlike the alteracao pair below, both are
	 * required.
	 */
	@Column(name="dat_hor_cadastro", nullable=false, updatable=false)
	private LocalDateTime datHorCadastro;
	
	@Column(name="oid_usuario_ins", nullable=false, updatable=false)
	private Integer idUsuarioIns;
	
	@Column(name="dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name="oid_usuario_upd")
	private Integer idUsuarioUpd;
	
}
