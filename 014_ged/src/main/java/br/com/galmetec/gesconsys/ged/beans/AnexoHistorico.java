/*
 * JPA entity for one history entry of the ged.anexo_historico table. It is keyed by an embedded
 * composite key and records a timestamp, a description of up to 150 characters and the acting
 * user's id. The user is also mapped as a read-only lazy association.
 */
package br.com.galmetec.gesconsys.ged.beans;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(exclude = { "usuario" })
@EqualsAndHashCode(exclude = { "usuario" })
@Entity
@Table(name = "anexo_historico", schema = "ged")
public class AnexoHistorico implements Serializable {

    private static final long serialVersionUID = -8485253147226802861L;

    @EmbeddedId
    private AnexoHistoricoPK id;
    @Column(name = "oid_usuario")
    private Integer idUsuario;
    @Column(name = "dat_hor_historico", nullable = false)
    private LocalDateTime datHorHistorico;
    @Column(name = "des_historico", length = 150)
    private String descricao;

    // The user reference is read-only; set idUsuario to change it. It is kept out of toString and
    // equals/hashCode so that neither one triggers a lazy load.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    private Usuario usuario;

    // Creates an empty key up front, so callers can fill in its parts without a null check.
    public AnexoHistorico() {
	this.id = new AnexoHistoricoPK();
    }
}
