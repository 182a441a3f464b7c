/*
 * JPA entity for the demanda_area table holding a description per company, plus insert and update
 * audit columns; Lombok generates accessors, both constructors, toString, and equals and hashCode
 * over every field.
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

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name="demanda_area")
public class DemandaArea implements Serializable {

	private static final long serialVersionUID = -5140605770518455142L;
	
	/**
	 * Ids come from the seq_table row keyed demandaArea.oid_area_demanda; allocationSize=1 caches
	 * no block, so each insert reads and bumps that row once.
	 */
	@Id
	@Column(name="oid_area_demanda")
	@TableGenerator(name="areaDemandaSeq", table="seq_table", pkColumnName="oid_sequencia", pkColumnValue="demandaArea.oid_area_demanda", valueColumnName="nro_sequencia", initialValue=1, allocationSize=1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator="areaDemandaSeq")
	private Integer id;
	
	@Column(name="des_area_demanda", length=60, nullable=false)
	private String descricao;
	
	@Column(name="oid_empresa", nullable=false)
	private Integer idEmpresa;
	
	/**
	 * With updatable=false, this and the inserting user go only into the INSERT; later changes to
	 * them are not written.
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
