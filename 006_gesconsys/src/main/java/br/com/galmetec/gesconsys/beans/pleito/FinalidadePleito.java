/*
 * Maps one row of the finalidade_pleito table to a JPA entity, with a required description and the
 * user and time of its creation and last change. Lombok's @Data supplies the getters, setters,
 * equals, hashCode and toString over all the fields.
 */
package br.com.galmetec.gesconsys.beans.pleito;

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

@Data
@Entity
@Table(name = "finalidade_pleito")
public class FinalidadePleito implements Serializable  {

	private static final long serialVersionUID = 7775969383827923821L;

	/**
	 * Ids are taken from the seq_table row keyed "finalidPleito.oid_finalidade_pleito", one value
	 * per allocation, starting at 1.
	 */
	@Id
	@Column(name="oid_finalidade_pleito")
	@TableGenerator(name = "finalidSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "finalidPleito.oid_finalidade_pleito", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "finalidSeq")
	private Integer id;
	
	@Column(name="des_finalidade_pleito",length = 40, nullable = false)
	private String descricao;

	/**
	 * updatable=false keeps the creation time and user out of every UPDATE, so they must be set
	 * before the first persist.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false,updatable=false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins",nullable = false,updatable=false)
	private Integer idUsuarioIns;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd",nullable = true)
	private Integer idUsuarioUpd;

	
}
