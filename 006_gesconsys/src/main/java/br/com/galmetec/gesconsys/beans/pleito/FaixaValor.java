/*
 * Maps a value band of the faixa_valor table: a description, an optional score and audit columns,
 * tied to one company. Lombok @Data generates the accessors, equals, hashCode and toString.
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
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name="faixa_valor")
public class FaixaValor implements Serializable {

	private static final long serialVersionUID = 4014808420806391605L;

	@Id
	@Column(name="oid_faixa")
	@TableGenerator(name="fxaValSeq", table="seq_table", pkColumnName="oid_sequencia", pkColumnValue="fxaVal.oid_faixa", valueColumnName="nro_sequencia", initialValue=1, allocationSize=1)
	@GeneratedValue(strategy=GenerationType.TABLE, generator="fxaValSeq")
	private Integer id;

	@Column(name="des_faixa", length=80, nullable=false)
	private String descricao;

	/**
	 * updatable=false leaves the company, creation time and inserting user fixed after the first
	 * insert, even when a setter changes them.
	 */
	@Column(name="oid_empresa", updatable=false, nullable=false)
	private Integer idEmpresa;
	
	/**
	 * Precision 5 and scale 2 allow at most three integer digits, for example 999.99.
	 */
	@Column(name="val_nota", precision=5, scale=2)
	private BigDecimal nota;

	@Column(name="dat_hor_cadastro", updatable=false, nullable=false)
	private LocalDateTime datHorCadastro;
	
	@Column(name="oid_usuario_ins", updatable=false, nullable=false)
	private Integer idUsuarioIns;

	@Column(name="dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name="oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	public FaixaValor() {
		super();
	}

}
