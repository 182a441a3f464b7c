/*
 * JPA entity for one row of the email table, identified by an embedded composite key and carrying
 * creation, send and event timestamps, status, priority, error text and attachment references. Its
 * body, recipients and external entries are lazy associations joined on oid_empresa and oid_email.
 * Those joins are neither insertable nor updatable, so each related row must be saved through its
 * own entity. Lombok generates accessors, equals, hashCode and toString.
 */
package br.com.galmetec.gesconsys.beans.core.mail;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity
@Table(name = "email")
public class Email implements Serializable {

    private static final long serialVersionUID = -2371478474194543098L;

    @EmbeddedId
    private EmailPK id = new EmailPK();

    @Column(name = "dat_hor_email", nullable = false)
    private LocalDateTime datHorEmail;

    /**
     * Fixed-width, required three-character code.
     */
    @Column(name = "ind_origem", length = 3, nullable = false, columnDefinition = "CHAR(3)")
    private String origem;

    @Column(name = "des_assunto", length = 600)
    private String assunto;

    @Column(name = "dat_hor_envio")
    private  LocalDateTime datHorEnvio;

    @Column(name = "des_erro", length = 200)
    private String erro;

    @Column(name = "dat_hor_evento")
    private LocalDateTime datHorEvento;

    @Column(name = "des_evento", length = 200)
    private String evento;

    @Column(name = "oid_usuario_evento")
    private Integer idUsuarioEvento;

    @Column(name = "ind_status")
    private Integer status;

    @Column(name = "des_chave_acesso", length = 60)
    private String chaveAcesso;

    @Column(name = "ind_prioridade")
    private Integer prioridade;

    @Column(name = "nro_oid_anexos", length = 255)
    private String anexos;

    /**
     * 1 when the body must not stay stored once the e-mail is sent (it carries a one-time link).
     */
    @Column(name = "ind_expurgar_corpo")
    private Integer expurgarCorpo;

    /**
     * Left out of toString, equals and hashCode so that the Lombok methods never touch the lazy
     * proxy and force it to load.
     */
    @ToString.Exclude @EqualsAndHashCode.Exclude
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            // Both columns are also the primary-key columns held in id, so this side is read-only
            // to keep the key mapped only once.
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
            @JoinColumn(name = "oid_email", referencedColumnName = "oid_email", insertable = false, updatable = false)
    })
    private EmailConteudo corpoEmail;

    @ToString.Exclude @EqualsAndHashCode.Exclude
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumns({
            // For a one-to-many these columns sit in the recipient table, and Email never writes
            // them, so each recipient must carry the key itself.
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
            @JoinColumn(name = "oid_email", referencedColumnName = "oid_email", insertable = false, updatable = false)
    })
    private List<EmailDestinatario> destinatarios;

    @ToString.Exclude @EqualsAndHashCode.Exclude
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumns({
            // Same read-only join as the recipients: external rows must hold the e-mail's key
            // themselves.
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
            @JoinColumn(name = "oid_email", referencedColumnName = "oid_email", insertable = false, updatable = false)
    })
    private List<EmailExterno> externos;

}
