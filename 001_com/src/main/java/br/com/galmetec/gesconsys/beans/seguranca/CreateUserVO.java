/*
 * Plain mutable holder for the fields of a user-creation request; Lombok generates its getters,
 * setters, equals, hashCode and toString.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import lombok.Data;

@Data
public class CreateUserVO {

    private String tipo;
    private String login;
    private String nome;
    private String email;
    private Integer idEmpresa;
    private String password;
    private String confirmPassword;
    private String endereco;
    private String cidade;
    private String uf;
    private String subtipo;
    private String contrato;
    private String perfil;

}
