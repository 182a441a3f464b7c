package br.com.galmetec.gesconsys.beans.core.mail;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of an e-mail, one row per email and keyed the same way.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "email_conteudo")
public class EmailConteudo implements Serializable {

    private static final long serialVersionUID = 4185823340367720471L;

    @EmbeddedId
    private EmailPK id = new EmailPK();

    @Column(name = "des_conteudo", columnDefinition = "TEXT")
    private String conteudo;

}
