/*
 * Maps one row of notificacao.notificacao_rodovia, a highway stretch linked to a notification, as
 * a JPA entity keyed by an embedded company, notification and item key. Each foreign key appears
 * twice: once as a writable Integer column and once as a lazy, read-only association on the same
 * column. Writes therefore go through the ids, while reads can navigate to the linked entities.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoEquipe;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "notificacao_rodovia", schema = "notificacao")
public class NotificacaoRodovia implements Serializable
{

    private static final long serialVersionUID = 8376674644943914869L;

    /**
     * Created up front so that callers can fill the key parts through getId() on a new instance
     * without a null check. Its empresa and notificacao parts also drive the notificacao join
     * below.
     */
    @EmbeddedId
    private NotificacaoRodoviaPK id = new NotificacaoRodoviaPK();

    /**
     * Writable copy of the trecho foreign key. The trecho association reuses this column
     * read-only, so changing the link means setting this id, not the association.
     */
    @Column(name = "oid_trecho")
    private Integer idTrecho;

    @Column(name = "oid_rodovia")
    private Integer idRodovia;

    /**
     * Precision 10 with scale 3 allows seven integer and three fractional digits, for example
     * 1234567.125.
     */
    @Column(name = "nro_km_inicial", precision = 10, scale = 3, nullable = false)
    private BigDecimal kmInicial;

    @Column(name = "nro_km_final", precision = 10, scale = 3, nullable = false)
    private BigDecimal kmFinal;

    @Column(name = "des_sentido", length = 10)
    private String sentido;

    @Column(name = "oid_trecho_equipe")
    private Integer idTrechoEquipe;

    /**
     * Scale 6 over precision 10 leaves four integer digits, enough for a coordinate such as
     * -23.550520.
     */
    @Column(name = "nro_latitude_inicial", precision = 10, scale = 6)
    private BigDecimal latitudeInicial;

    @Column(name = "nro_latitude_final", precision = 10, scale = 6)
    private BigDecimal latitudeFinal;

    @Column(name = "nro_longitude_inicial", precision = 10, scale = 6)
    private BigDecimal longitudeInicial;

    @Column(name = "nro_longitude_final", precision = 10, scale = 6)
    private BigDecimal longitudeFinal;

    /**
     * Audit fields are left out of JSON. Creation time and user are not updatable, so they are
     * written only on insert.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    @JsonIgnore
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    @JsonIgnore
    private Integer idUsuarioIns;

    @Column(name = "dat_hor_alteracao")
    @JsonIgnore
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    @JsonIgnore
    private Integer idUsuarioUpd;

    /**
     * Associations are excluded from the Lombok equals, hashCode and toString, so those methods
     * compare and print only column values and never touch the lazy proxies.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_trecho", referencedColumnName = "oid_trecho", insertable = false, updatable = false)
    private Trecho trecho;

    /**
     * Joins the local oid_trecho_equipe column to oid_trechoeqp in TrechoEquipe, where the
     * referenced column has a different name.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_trecho_equipe", referencedColumnName = "oid_trechoeqp", insertable = false, updatable = false)
    private TrechoEquipe trechoEquipe;

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_rodovia", referencedColumnName = "oid_rodovia", insertable = false, updatable = false)
    private Rodovia rodovia;

    /**
     * Composite join over the key columns oid_empresa and oid_notificacao. Because it is
     * read-only, the link always follows whatever values the embedded id holds.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
            @JoinColumn(name = "oid_notificacao", referencedColumnName = "oid_notificacao", insertable = false, updatable = false)
    })
    private Notificacao notificacao;

}
