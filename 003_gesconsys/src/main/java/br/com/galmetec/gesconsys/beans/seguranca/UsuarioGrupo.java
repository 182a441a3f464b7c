/*
 * Maps a row of usuario_grupo, linking a user to an access group under an embedded composite key.
 * Creation time and inserting-user id are stored once, and both related entities load lazily as
 * read-only associations.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import com.fasterxml.jackson.annotation.JsonBackReference;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "usuario_grupo")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class UsuarioGrupo implements Serializable {
	
	private static final long serialVersionUID = -2510068884816167699L;

  @EmbeddedId
  private UsuarioGrupoPK id;

  /**
   * updatable false means later merges leave this value and the inserting-user id as first saved.
   */
  @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
  private LocalDateTime datHorCadastro;

  @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
  private Integer idUsuarioIns;

  /**
   * With insertable and updatable false, setting this association alone never changes the stored
   * column; exclusions keep equals, hashCode and toString from touching the lazy proxy.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "oid_grupo_usuario", insertable = false, updatable = false)
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private GrupoAcessoUsuario grupoAcesso;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "oid_usuario", insertable = false, updatable = false)
  @JsonBackReference	//Evitar StackOverFlowError em loop entre classes relacionadas
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private Usuario usuario;

  /**
   * Starts with an empty key object so callers can fill its fields through getId() before
   * persisting.
   */
  public UsuarioGrupo() {
    this.setId(new UsuarioGrupoPK());
  }
}
