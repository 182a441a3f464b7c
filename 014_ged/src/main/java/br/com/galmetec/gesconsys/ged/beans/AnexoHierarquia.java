/*
 * JPA entity for a row of anexo_hierarquia, forming a tree through its own parent column and
 * optionally linked to a company area. Each link is kept twice: as a writable Integer column and
 * as a read-only lazy association over that same column. The audit columns are hidden from JSON.
 */
package br.com.galmetec.gesconsys.ged.beans;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(exclude = { "hierarquiaPai", "area" })
@EqualsAndHashCode(exclude = { "hierarquiaPai", "area" })
@Entity
@Table(name = "anexo_hierarquia")
public class AnexoHierarquia implements Serializable {

    private static final long serialVersionUID = 2567058723726423269L;

    // The id comes from the anxHierarqSeq row in seq_table. With allocationSize 1, each insert
    // reads and advances that row once, with no block of ids cached in memory.
    @Id
    @TableGenerator(name = "anxHierarqSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "anexo_hierarquia.oid_hierarquia", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "anxHierarqSeq")
    @Column(name = "oid_hierarquia")
    private Integer id;
    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;
    @Column(name = "ind_modulo", columnDefinition = "CHAR(3)", nullable = false)
    private String modulo;
    @Column(name = "des_hierarquia", length = 100, nullable = false)
    private String descricao;
    // Setting this column is the only way to change the parent. The hierarquiaPai association
    // below is mapped read-only over the same column, so it reflects the new parent only after a
    // reload.
    @Column(name = "oid_hierarquia_pai")
    private Integer idHierarquiaPai;
    @Column(name = "oid_area")
    private Integer idArea;

    // Insert audit values must be set before the first persist. They are nullable = false and
    // updatable = false, so later merges never overwrite them.
    @JsonIgnore
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;
    @JsonIgnore
    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    @JsonIgnore
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;
    @JsonIgnore
    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

    // Both associations are lazy and excluded from toString and equals/hashCode. Printing or
    // comparing an entity therefore neither loads proxies nor walks up the parent chain.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_hierarquia_pai", referencedColumnName = "oid_hierarquia", insertable = false, updatable = false)
    private AnexoHierarquia hierarquiaPai;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
    private EmpresaArea area;

    // Exposes descricao under a second property name and is not persisted.
    @Transient
    public String getNome() {
	return descricao;
    }
}
