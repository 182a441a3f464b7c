/*
 * Maps a revision record of a correspondence, holding the registration time, the registering user
 * and a free-text description, keyed by CorrespondenciaRevisaoPK. Lombok generates the accessors
 * field by field. The key is final and has no setter, so the key object is fixed at construction
 * and only its parts can change.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates a constructor taking the final id; the hand-written no-argument constructor
 * below supplies an empty key, which JPA needs in order to instantiate the entity.
 */
@Entity
@Table(name = "correspondencia_revisao")
@RequiredArgsConstructor
public class CorrespondenciaRevisao implements Serializable {

    private static final long serialVersionUID = 4299339086030099301L;

    @EmbeddedId
    @Getter
    private final CorrespondenciaRevisaoPK id;

    @Column(name = "dat_hor_registro", nullable = false)
    @Getter
    @Setter
    private LocalDateTime datHorRevisao;

    @Column(name = "oid_usuario_registro", nullable = false)
    @Getter
    @Setter
    private Integer idUsuarioRevisao;
    
    @Column(name = "txt_revisao")
    @Getter
    @Setter
    private String descricao;

    @OneToOne(fetch = FetchType.LAZY)
    @JsonIgnore
    @JoinColumn(name = "oid_usuario_registro", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    @Getter
    @Setter
    private Usuario usuario;

    public CorrespondenciaRevisao() {
        this.id = new CorrespondenciaRevisaoPK();
    }
}
