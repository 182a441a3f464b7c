/*
 * Flattens a user's company-membership data into one serializable value object for transfer and
 * display. Instances come from either constructor or from fromUsuario, which copies user fields
 * and the profile's inactive flag from a UsuarioEmpresa. Lombok generates accessors, equality over
 * every field and toString. getStatus derives a one-letter status from inativo and is exposed in
 * JSON output only.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UsuarioEmpresaAreaVO implements Serializable {
  private static final long serialVersionUID = -1945406176148414057L;

  private Integer id;
  private Integer idUsuario;
  private Integer idArea;
  private String nome;
  private String login;
  private String email;
  private String tipo;
  private String cargo;
  private String empresa;
  private Integer inativo;
  private LocalDateTime ultimoLogin;
  private String areas;
  private LocalDate prazoSenha;

  /**
   * Fills only the user and area ids, leaving every other field null.
   */
  public UsuarioEmpresaAreaVO(Integer idUsuario, Integer idArea) {
    this.idUsuario = idUsuario;
    this.idArea = idArea;
  }

  /**
   * The first argument goes into idUsuario, not id, and area is stored in areas; id, idArea,
   * empresa and prazoSenha stay null.
   */
  public UsuarioEmpresaAreaVO(Integer id, String nome, String login, String email, Integer inativo, String tipo, String cargo, String area, LocalDateTime ultimoLogin) {
    this.idUsuario = id;
    this.nome = nome;
    this.login = login;
    this.email = email;
    this.inativo = inativo;
    this.tipo = tipo;
    this.cargo = cargo;
    this.areas = area;
    this.ultimoLogin = ultimoLogin;
  }

  /**
   * Requires userEmp and both its user and profile to be non-null, since each is dereferenced
   * without checks.
   */
  public static UsuarioEmpresaAreaVO fromUsuario(UsuarioEmpresa userEmp) {
    UsuarioEmpresaAreaVO usuArea = new UsuarioEmpresaAreaVO();
    Usuario usuario = userEmp.getUsuario();
    UsuarioPerfil perfil = userEmp.getPerfil();

    // id and idUsuario both get the user's id, so they match for objects built here.
    usuArea.setId(usuario.getId());
    usuArea.setIdUsuario(usuario.getId());
    usuArea.setLogin(usuario.getLogin());
    usuArea.setNome(usuario.getNome());
    usuArea.setEmail(usuario.getEmail());
    usuArea.setTipo(usuario.getTipo());
    if (usuario.getDatHorUltimoLogin() != null) {
      usuArea.setUltimoLogin(usuario.getDatHorUltimoLogin());
    }
    usuArea.setInativo(perfil.getInativo());
    
    return usuArea;
  }

  /**
   * READ_ONLY makes Jackson write status when serializing but ignore it on input, as there is no
   * setter.
   */
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  public String getStatus() {
    String status = "A";
    // Only an inativo of exactly 1 yields "I"; null, 0 or any other number gives "A".
    if ((this.inativo != null) && (this.inativo.equals(Integer.valueOf(1)))) {
      status = "I";
    }
    return status;
  }
}
