/*
 * JPA entity linking a notification, keyed by company, notification and sequence, to a
 * correspondence record and a notification status, with document, deadline, decision and
 * observation details. Foreign keys are written through the plain Integer columns. The two lazy
 * many-to-one associations reuse those same columns read-only, so changing a link means setting
 * the id field, not the association.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "notificacao_corresp", schema = "notificacao")
@Data
@EqualsAndHashCode(of = {"idCorrespondencia", "idStatusNotificacao", "prazo", "id", "documento", "datDocumento", "datPrazo", "decisao",
    "vistasProcesso", "observacao", "datHorCadastro", "idUsuarioIns"})
@ToString(exclude = {"correspondencia", "status"})
public class NotificacaoCorrespondencia implements Serializable {

   @Serial
   private static final long serialVersionUID = 5891366317483445933L;

   @EmbeddedId
   private NotificacaoCorrespondenciaPK id = new NotificacaoCorrespondenciaPK();

   // This field is the only one here that writes oid_correspondencia; the correspondencia join
   // reads it together with oid_empresa from the embedded key.
   @Column(name = "oid_correspondencia", nullable = false)
   private Integer idCorrespondencia;

   // This field is the only one here that writes oid_status_notificacao, which the status
   // association then reads.
   @Column(name = "oid_status_notificacao", nullable = false)
   private Integer idStatusNotificacao;

   @Column(name = "nro_documento", length = 40)
   private String documento;

   @Column(name = "dat_documento")
   private LocalDate datDocumento;

   @Column(name = "nro_prazo")
   private Integer prazo;

   @Column(name = "dat_prazo")
   private LocalDate datPrazo;

   @Column(name = "des_decisao", length = 500)
   private String decisao;

   @Column(name = "des_vistas_processo", length = 500)
   private String vistasProcesso;

   @Column(name = "des_observacao", length = 500)
   private String observacao;

   // Must be set before the first insert, because the column is not null and updates never change
   // it; it is also left out of JSON output.
   @Column(name = "dat_hor_cadastro",
           nullable = false, updatable = false)
   @JsonIgnore
   private LocalDateTime datHorCadastro;

   @Column(name = "oid_usuario_ins",
           nullable = false,
           updatable = false)
   @JsonIgnore
   private Integer idUsuarioIns;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumns({
      @JoinColumn(name = "oid_empresa",
              referencedColumnName = "oid_empresa",
              insertable = false, updatable = false),
      @JoinColumn(name = "oid_correspondencia",
              referencedColumnName = "oid_correspondencia",
              insertable = false, updatable = false)
   })
   private Correspondencia correspondencia;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "oid_status_notificacao",
           referencedColumnName = "oid_notificacao_status",
           insertable = false, updatable = false)
   private NotificacaoStatus status;
}
