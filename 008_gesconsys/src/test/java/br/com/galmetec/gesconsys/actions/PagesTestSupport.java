package br.com.galmetec.gesconsys.actions;

import org.springframework.jdbc.core.JdbcTemplate;

import br.com.galmetec.gesconsys.utils.MD5Utils;

/** Settings and seed rows shared by the page tests. */
final class PagesTestSupport {

	private PagesTestSupport() {
	}

	/** A user of group 1 (Administradores) in the given companies, as the user screens would save it. */
	static void criaUsuario(JdbcTemplate jdbc, int id, String login, String senha, int... empresas) {
		jdbc.update("INSERT INTO usuario (oid_usuario, des_login, des_nome, des_email, ind_tipo_usuario, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (?, ?, ?, ?, 'N', now(), 1)", id, login, "Teste " + login, login + "@gescon.local");
		jdbc.update("INSERT INTO usuario_extensao_perfil (oid_usuario, des_senha, ind_bloqueado, ind_admin, ind_inativo) VALUES (?, ?, 0, 1, 0)",
				id, MD5Utils.transformToMD5(senha));
		jdbc.update("INSERT INTO usuario_grupo (oid_grupo_usuario, oid_usuario, dat_hor_cadastro, oid_usuario_ins) VALUES (1, ?, now(), 1)", id);
		for (int empresa : empresas) {
			jdbc.update("INSERT INTO usuario_empresa (oid_empresa, oid_usuario, dat_hor_cadastro, oid_usuario_ins) VALUES (?, ?, now(), 1)", empresa, id);
		}
	}
}
