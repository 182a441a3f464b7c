/*
 * Maps one row of table pleito_estudo as a JPA entity, recording a named study of a pleito with
 * its date, present-value and rate figures, a term in years, months and days, and audit stamps.
 * Lombok @Data generates the accessors, equals, hashCode and toString from the fields. Company and
 * pleito are written through the plain id fields, and the two lazy associations reuse those same
 * columns read-only.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.geral.Empresa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "pleito_estudo")
@Data
public class PleitoEstudo implements Serializable {
	
	private static final long serialVersionUID = -570057381309812531L;

	/**
	 * Ids come from the seq_table row whose oid_sequencia is "pleito_estudo.oid_estudo";
	 * allocationSize 1 makes each new entity take the next nro_sequencia value from that row
	 * without preallocating a block.
	 */
	@Id    
    @Column(name = "oid_estudo")
    @TableGenerator(name = "estudoSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "pleito_estudo.oid_estudo", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "estudoSeq")
    private Integer id;
    
    @Column(name="oid_pleito",nullable=false)
    private Integer idPleito;
    
    @Column(name="oid_empresa",nullable=false)
    private Integer idEmpresa;
    
    @Column(name="dat_estudo",nullable=false)
    private LocalDate dataEstudo;
    
    @Column(name="des_nome",length=60,nullable=false)
    private String nome;
    
    @Column(name="des_estudo")
    private String descricao;
    
    /**
     * Precision 10 with scale 2 leaves eight digits before the decimal point; valTir keeps four
     * decimals instead.
     */
    @Column(name="val_vpl_contratual",precision = 10, scale = 2)
    private BigDecimal valVplContratual;
    
    @Column(name="val_vpl_atual",precision = 10, scale = 2)
    private BigDecimal valVplAtual;
    
    @Column(name="val_tir",precision = 10, scale = 4)
    private BigDecimal valTir;    
    
    @Column(name="val_prazo_anos")
    private Integer tipoPrazoAnos;
    
    @Column(name="val_prazo_meses")
    private Integer tipoPrazoMeses;
    
    @Column(name="val_prazo_dias")
    private Integer tipoPrazoDias;
    
    @Column(name="dat_hor_cadastro",nullable = false)
    private LocalDateTime datHorCadastro;
    
    @Column(name="oid_usuario_ins",nullable = false)
    private Integer idUsuarioIns;
    
    @Column(name="dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;
    
    @Column(name="oid_usuario_upd")
    private Integer idUsuarioUpd;
    
    /**
     * Marked insertable and updatable false because oid_empresa is already written by idEmpresa;
     * assigning only this object does not change the stored company id.
     */
    @ManyToOne(fetch=FetchType.LAZY )
    @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Empresa empresa;
    
    /**
     * Joins on both oid_pleito and oid_empresa, the pleito key pair; the exclusions keep equals,
     * hashCode and toString from touching the lazy reference.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumns({
	    @JoinColumn(name="oid_pleito",referencedColumnName="oid_pleito",insertable = false, updatable = false),
	    @JoinColumn(name="oid_empresa",referencedColumnName="oid_empresa",insertable = false, updatable = false)
    })
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Pleito pleito;    
    
}
