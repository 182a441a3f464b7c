/*
 * JPA entity for the ged.anexo_conteudo row that holds the searchable text of an attachment, and
 * also a Hibernate Search document. The metadata, content and observation columns are analyzed as
 * full text, while the themes column is indexed whole as a generic field. The composite key
 * becomes the document id through AnexoConteudoIdBridge. A lazy one-to-one link reuses the key
 * columns to embed the owning Anexo in the same index document.
 */
package br.com.galmetec.gesconsys.beans.ged;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.search.mapper.pojo.automaticindexing.ReindexOnUpdate;
import org.hibernate.search.mapper.pojo.bridge.mapping.annotation.IdentifierBridgeRef;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.DocumentId;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexedEmbedded;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexingDependency;

@Entity
@Table(name = "anexo_conteudo", schema = "ged")
@Indexed
@Data
@AllArgsConstructor
public class AnexoConteudo implements Serializable {

    private static final long serialVersionUID = 4589751096523652744L;

    /**
     * The key fields are also embedded into the index, so they can be filtered on, not only used
     * as the document identifier.
     */
    @EmbeddedId
    @DocumentId(identifierBridge = @IdentifierBridgeRef(type = AnexoConteudoIdBridge.class))
    @IndexedEmbedded
    private AnexoConteudoPK id;

    @Column(name = "des_metadata", columnDefinition = "text")
    @FullTextField
    private String metadata;

    @Column(name = "des_conteudo", columnDefinition = "text")
    @FullTextField
    private String conteudo;

    @Column(name = "des_temas", columnDefinition = "text")
    @GenericField
    private String temas;

    @Column(name = "des_observacao", columnDefinition = "text")
    @FullTextField
    private String observacao;

    public AnexoConteudo() {
        id = new AnexoConteudoPK();
    }

    /**
     * SHALLOW reindexes this document when the link itself changes, but not when Anexo's own
     * fields are edited.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumns({
        // The join columns are the same columns as the embedded key, so they are read-only here;
        // setting anexo never changes the stored key.
        @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
        @JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false)
    })
    @IndexedEmbedded
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Anexo anexo;

}
