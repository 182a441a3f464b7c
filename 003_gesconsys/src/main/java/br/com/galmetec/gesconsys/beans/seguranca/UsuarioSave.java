/*
 * Serializable holder that groups a Usuario with its perfil, grupos and empresas lists and the
 * login, novaSenha, confirmaSenha and modulo strings; Lombok @Data generates its accessors.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import java.io.Serializable;

import lombok.Data;

@Data
public class UsuarioSave implements Serializable {

	private static final long serialVersionUID = 1153346169935582763L;

	private Integer idUsuario;
	private Usuario usuario;
	private UsuarioPerfil perfil;
	private java.util.List<UsuarioGrupo> grupos;
	private java.util.List<UsuarioEmpresa> empresas;
	private String login;
	private String novaSenha;
	private String confirmaSenha;
	private String modulo;

}
