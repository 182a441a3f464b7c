/*
 * JPA entity for one row of notificacao.notificacao_historico: a history entry with an embedded
 * composite key, the user id, two description texts and a timestamp. The user id column is mapped
 * twice, as a writable integer and as a read-only lazy Usuario link.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hashCode leave out the lazy usuario association, and toString does not show it.
 */
@Entity
@Table(name = "notificacao_historico", schema = "notificacao")
@Data
@EqualsAndHashCode(of = {"idUsuario", "id", "descricaoHistorico",
   "descricaoComplementar", "datHorHistorico"})
public class NotificacaoHistorico implements Serializable {

   @Serial
   private static final long serialVersionUID = -1407208414278968803L;

   // Starts as an empty key object, so callers can fill in its parts without a null check.
   @EmbeddedId
   private NotificacaoHistoricoPK id = new NotificacaoHistoricoPK();

   // The only writable mapping of oid_usuario: assigning usuario alone does not change the stored
   // user.
   @Column(name = "oid_usuario")
   private Integer idUsuario;

   @Column(name = "des_historico", length = 150)
   private String descricaoHistorico;

   @Column(name = "des_historico_complemento")
   private String descricaoComplementar;

   // Must be set before the first persist; later changes are left out of UPDATE statements.
   @Column(name = "dat_hor_historico", nullable = false, updatable = false)
   private LocalDateTime datHorHistorico;

   // Reads whatever user oid_usuario points to.
   @ToString.Exclude
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "oid_usuario",
           referencedColumnName = "oid_usuario",
           insertable = false, updatable = false)
   private Usuario usuario;

}
