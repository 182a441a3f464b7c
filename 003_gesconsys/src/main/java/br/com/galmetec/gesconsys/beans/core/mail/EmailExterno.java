package br.com.galmetec.gesconsys.beans.core.mail;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Recipient of an e-mail who is not a user: an address with its {@link TipoDestinatario} code.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "email_externo")
public class EmailExterno implements Serializable {

    private static final long serialVersionUID = -3319067146905914382L;

    @EmbeddedId
    private EmailExternoPK id = new EmailExternoPK();

    @Column(name = "ind_tipo", length = 2, nullable = false)
    private String tipo;

    @Column(name = "des_email", length = 120, nullable = false)
    private String email;

}
