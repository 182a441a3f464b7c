/*
 * JPA entity for anexo_tema, keyed by an embedded composite key. It holds a required theme id,
 * which is also exposed as a read-only lazy Tema association.
 */
package br.com.galmetec.gesconsys.ged.beans;

import br.com.galmetec.gesconsys.beans.shared.Tema;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(exclude = { "tema" })
@EqualsAndHashCode(exclude = { "tema" })
@Entity
@Table(name = "anexo_tema")
public class AnexoTema implements Serializable {

    private static final long serialVersionUID = 3481895266911594218L;

    @EmbeddedId
    private AnexoTemaPK id;
    @Column(name = "oid_tema", nullable = false)
    private Integer idTema;

    // The theme is changed through idTema; this association only reads that same column.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_tema", referencedColumnName = "oid_tema", insertable = false, updatable = false)
    private Tema tema;

    // Starts with an empty key so its parts can be set directly.
    public AnexoTema() {
	id = new AnexoTemaPK();
    }
}
