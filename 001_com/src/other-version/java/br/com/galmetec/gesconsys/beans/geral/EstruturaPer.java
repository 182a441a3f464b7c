/*
 * Maps one row of the estrutura_per table as a persisted, full-text-indexed entity that forms a
 * tree inside each company. The composite key holds the company and the row's own identifier, and
 * the parent identifier column points to another row of the same company. The parent is written
 * only through the plain integer field and read lazily through the association, and both use the
 * same column. Integer flag columns are also exposed as booleans through paired accessors, where
 * only 1 counts as true.
 */
package br.com.galmetec.gesconsys.beans.geral;

import java.io.Serializable;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.search.engine.backend.types.Searchable;
import org.hibernate.search.engine.backend.types.Sortable;
import org.hibernate.search.mapper.pojo.bridge.mapping.annotation.IdentifierBridgeRef;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.DocumentId;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexedEmbedded;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.KeywordField;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Classe que representa a entidade [estrutura_per] do banco de dados.
 */
@Data
@Entity
@Indexed
@Table(name = "estrutura_per")
public class EstruturaPer implements Serializable {

    private static final long serialVersionUID = -5760422270285432264L;

    @EmbeddedId
    @DocumentId(identifierBridge = @IdentifierBridgeRef(type = EstruturaContratoIdBridge.class))
    @IndexedEmbedded
    private EstruturaPerPK id = new EstruturaPerPK();

    /**
     * This is the writable source of the parent link; itemPrincipal reads the same column but
     * cannot insert or update it, so moving a row to another parent means setting this value.
     */
    @Column(name = "oid_estrutura_per_pai")
    private Integer idEstruturaPerPai;

    /**
     * Indexed twice: analyzed by "ptBR" for text search, and as a single normalized keyword named
     * item_sort for sorting and exact matching.
     */
    @Column(name = "nro_item_per", length = 20, nullable = false)
    @FullTextField(analyzer = "ptBR")
    @KeywordField(name = "item_sort", normalizer = "lowercase", sortable = Sortable.YES, searchable = Searchable.YES)
    private String itemPer;

    @Column(name = "des_estrutura_per", length = 200, nullable = false)
    @FullTextField(analyzer = "ptBR")
    @KeywordField(name = "descricao_sort", normalizer = "lowercase", sortable = Sortable.YES, searchable = Searchable.YES)
    private String descricao;

    @Column(name = "ind_obrigatorio")
    private Integer obrigatorio;

    @Column(name = "ind_cronograma_per")
    private Integer cronogramaPer;

    @Column(name = "des_observacao")
    private String observacao;

    @Column(name = "nro_elemento_pep", length = 30)
    private String nroElementoPep;

    @Column(name = "des_elemento_pep", length = 100)
    private String descricaoElementoPep;

    /**
     * Not updatable, so Hibernate leaves it out of UPDATE statements; it must be filled before the
     * insert, and later changes stay in memory only.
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
     * Joins on the row's own company plus the parent identifier, so the parent is always looked up
     * within the same company. It is excluded from the Lombok equals, hashCode and toString so
     * those never load the lazy parent or walk up the chain.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
        @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
        @JoinColumn(name = "oid_estrutura_per_pai", referencedColumnName = "oid_estrutura_per", insertable = false, updatable = false)
    })
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private EstruturaPer itemPrincipal;

    // Flag inteira (1 = sim) exposta como Boolean
    public Boolean getObrigatorioBoolean() {
        // Only a stored 1 reads as true; null, 0 or any other value, such as 2, reads as false.
        return obrigatorio != null && obrigatorio.equals(1) ? true : false;
    }

    public void setObrigatorioBoolean(Boolean obrigatorio) {
        // Null and false both store 0, so a row holding 2 that is read through the getter and
        // saved back through this setter becomes 0.
        this.obrigatorio = obrigatorio != null && obrigatorio.equals(true) ? 1 : 0;
    }

    public Boolean getCronogramaPerBoolean() {
        return cronogramaPer != null && cronogramaPer.equals(1) ? true : false;
    }

    public void setCronogramaPerBoolean(Boolean cronogramaPer) {
        this.cronogramaPer = cronogramaPer != null && cronogramaPer.equals(true) ? 1 : 0;
    }

    /**
     * Same result as getCronogramaPerBoolean, written with an explicit null check.
     */
    public Boolean isCronogramaPerFlag() {
        if (cronogramaPer == null) {
            return false;
        }
        return cronogramaPer.equals(1);
    }

    public Boolean isObrigatorioFlag() {
        if (obrigatorio == null) {
            return false;
        }
        return obrigatorio.equals(1);
    }
}
