package br.com.galmetec.gesconsys.beans.core.mail;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One address of an outgoing e-mail: its {@link TipoDestinatario} code, address and display name.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DestinatarioMailVO implements Serializable {

    private static final long serialVersionUID = 2305117283669137541L;

    private String tipo;
    private String email;
    private String nome;

}
