/*
 * JPA entity for a demand type row in demanda_tipo, owned by a company and tied to a demand
 * objective by id, with an optional attachment id, a classification code and audit columns. The
 * objective is written through the plain idObjetivo column, while the objetivo association only
 * reads that row lazily. A list of type files travels with the entity as a non-persistent field
 * used for JSON.
 */
package br.com.galmetec.gesconsys.beans.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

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

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "demanda_tipo")
public class DemandaTipo implements Serializable {

    @Serial
    private static final long serialVersionUID = 6808566131848540135L;

    /**
     * Ids come from the seq_table row keyed "demandaTipo.oid_tipo_demanda", incremented once per
     * insert because allocationSize is 1.
     */
    @Id
    @Column(name = "oid_tipo_demanda")
    @TableGenerator(name = "demandaTipoSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "demandaTipo.oid_tipo_demanda", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "demandaTipoSeq")
    private Integer id;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "des_tipo_demanda", length = 255, nullable = false)
    private String descricao;

    /**
     * This field is the only writable mapping of oid_objetivo_demanda; setting objetivo alone does
     * not change the stored column.
     */
    @Column(name = "oid_objetivo_demanda", nullable = false)
    private Integer idObjetivo;

    @Column(name = "oid_anexo")
    private Integer idAnexo;

    /**
     * Written only on insert and non-null, so creation time and user must be filled before the
     * first persist.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;
    
    /**
     * Single-character classification code held as a String, capped at length 1 by the column
     * definition.
     */
    @Column(name = "ind_classificacao", length = 1)
    private String classificacao;

    /**
     * Maps the same column as idObjetivo, so it is non-insertable and non-updatable to leave one
     * writable mapping; excluded from the Lombok equals, hashCode and toString so those methods
     * never touch the lazy proxy or trigger a load.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_objetivo_demanda", referencedColumnName = "oid_objetivo_demanda", insertable = false, updatable = false)
    private DemandaObjetivo objetivo;
    
    /**
     * Not a column: JPA neither loads nor saves this list, so it stays null unless code fills it,
     * while Jackson still reads and writes it as a normal JSON property.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonProperty(access = JsonProperty.Access.AUTO)
    @Transient
    private List<DemandaTipoArquivo> arquivos;
    
}
