package br.com.galmetec.gesconsys.beans.core.mail;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * Class que modela entidades de {@link EmailDestinatario}
 *
 */
@Entity
@Table(name = "email_destinatario")
public class EmailDestinatario implements Serializable {

    /** Necessário para serialization */
    private static final long serialVersionUID = -2212228033422429438L;

    /** Id do {@link EmailDestinatario} */
    @EmbeddedId
    private EmailDestinatarioPK id = new EmailDestinatarioPK();

    /** Tipo de Destinatário. */
    @Column(name = "ind_tipo", length = 2, nullable = false)
    private String tipo;

    /** Usuário destino, ou seja, o destinatário */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_usuario_destino",
                referencedColumnName = "oid_usuario",
                insertable = false, updatable = false)
    private Usuario usuarioDestino;

    /**
     * No-arg constructor required by JPA; id is still created by its field initialiser.
     */
    public EmailDestinatario() {
    }

    /**
     * {@link EmailDestinatario} Convenience Constructor
     * @param idEmpresa Id da empresa
     * @param idUsuario Id do Destinatario({@link Usuario})
     * @param tipoDestinatario Tipo do Destinatario
     */
    public EmailDestinatario(Integer idEmpresa, Integer idUsuario, TipoDestinatario tipoDestinatario) {
        // Delegating here leaves id created by its initialiser, so the getId() calls below never
        // see null.
        this();

        // A própria empresa contido no Objeto
        this.getId().setIdEmpresa(idEmpresa);

        // O destinatário do e-mail
        this.getId().setIdUsuarioDestino(idUsuario);

        // O Tipo do Destinatário
        if (tipoDestinatario != null) {
            // With a null type, tipo stays null and must be set before saving, as ind_tipo is not
            // nullable.
            this.tipo = tipoDestinatario.getCode();
        }
    }

    /**
     * {@value #id}
     * @return {@value #id}
     */
    public EmailDestinatarioPK getId() {
        return id;
    }

    /**
     * Define {@value #id}
     * @param id {@value #id}
     */
    public void setId(EmailDestinatarioPK id) {
        this.id = id;
    }

    /**
     * {@value #tipo}
     * @return {@value #tipo}
     */
    public String getTipo() {
        return tipo;
    }

    /**
     * Define {@value #tipo}
     * @param tipo {@value #tipo}
     */
    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * {@value #usuarioDestino}
     * @return {@value #usuarioDestino}
     */
    public Usuario getUsuarioDestino() {
        return usuarioDestino;
    }

    /**
     * Define {@value #usuarioDestino}
     * @param usuarioDestino {@value #usuarioDestino}
     */
    public void setUsuarioDestino(Usuario usuarioDestino) {
        // Does not change the stored recipient: this join column is read-only, so the recipient is
        // written through the user id in the key.
        this.usuarioDestino = usuarioDestino;
    }

    /*
     *                               M E T O D O S   padrão
     */

    @Override
    public String toString() {
        // Leaves out usuarioDestino, so printing does not load the lazy user.
        return "EmailDestinatario [id=" + id + ", tipo=" + tipo + "]";
    }

}
