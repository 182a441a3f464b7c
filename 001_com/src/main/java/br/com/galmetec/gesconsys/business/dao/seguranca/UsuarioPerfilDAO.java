/*
 * Reads and writes user profile records, the entity carrying a user's password, CPF/CNPJ,
 * registration number, administrator and inactive flags, and a link to the user. Queries are JPQL
 * strings built at run time, with optional filters appended and their parameters bound under the
 * same conditions. Each single-record lookup returns null when nothing matches. save relies on
 * getExtensaoPerfilByIdUsuario to keep the stored password when a blank one is given, and two
 * lookups find a profile by login and password, one comparing the password as given and one
 * comparing lowercased values.
 */
package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class UsuarioPerfilDAO
		extends
			SimpleJpaRepository<UsuarioPerfil, Integer> {
	/**
	 * The constructor sets this to the EntityManager it also gives the base repository.
	 */
	private EntityManager em;

	public UsuarioPerfilDAO(EntityManager entityManager) {
		super(UsuarioPerfil.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * The ids, among those given, of users whose profile is administrator.
	 */
	public List<Integer> findIdsAdministradores(List<Integer> idsUsuarios) {
		StringBuilder sqlAdm = new StringBuilder();

		sqlAdm.append(" SELECT perf.idUsuario FROM UsuarioPerfil perf ");
		sqlAdm.append(" WHERE perf.idUsuario IN (:idsUsuarios) ");
		sqlAdm.append("   AND perf.administrador = 1 ");

		// The list is bound as a collection for IN; the result holds one idUsuario value per
		// matching administrator profile row.
		Query qryAdm = this.em.createQuery(sqlAdm.toString());
		qryAdm.setParameter("idsUsuarios", idsUsuarios);

		return qryAdm.getResultList();
	}

	/**
	 * Compares the given value with the profile's own id; returns null when no row matches, while
	 * getSingleResult throws if more than one does.
	 */
	public UsuarioPerfil getExtensaoPerfilByIdUsuario(Integer idUsuario) {
		StringBuilder sqlUsr = new StringBuilder();

		sqlUsr.append(" FROM UsuarioPerfil ");
		sqlUsr.append(" WHERE id = :idUsuario ");

		Query qryUsr = this.em.createQuery(sqlUsr.toString());
		qryUsr.setParameter("idUsuario", idUsuario);

		try {
			return (UsuarioPerfil) qryUsr.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public List<Usuario> findAll(String search, Boolean inativos) {
		StringBuilder sqlUsuario = new StringBuilder();

		sqlUsuario.append(" FROM UsuarioPerfil prf ");
		sqlUsuario.append("   JOIN FETCH prf.usuario AS usr ");

		// 1=1 lets every optional filter start with AND.
		sqlUsuario.append(" WHERE 1=1 ");

		if ((search != null) && (!search.isEmpty())) {
			sqlUsuario.append("  AND UPPER(usr.nome) LIKE :search ");
		}

		// Inactive profiles are left out unless inativos is true; a null inativo counts as active.
		if (inativos == null || !inativos) {
			sqlUsuario.append("  AND (prf.inativo IS NULL OR prf.inativo = 0) ");
		}

		sqlUsuario.append(" ORDER BY usr.nome ");

		Query qryUsuario = this.em.createQuery(sqlUsuario.toString());

		if (search != null && !search.equals(""))
			qryUsuario.setParameter("search",
					"%" + search.toUpperCase() + "%");

		// Profiles are fetched with their users, and only the users are returned, ordered by name.
		List<Usuario> usuarios = new ArrayList<Usuario>();

		List<UsuarioPerfil> usuariosPerfis = qryUsuario.getResultList();
		for (UsuarioPerfil perfil : usuariosPerfis) {
			usuarios.add(perfil.getUsuario());
		}

		return usuarios;
	}

	/**
	 * A null or blank password is replaced by the one stored for perfil.getIdUsuario(); if no
	 * stored profile is found, the blank value is merged as given. The returned managed instance
	 * is the one callers should use.
	 */
	public UsuarioPerfil save(UsuarioPerfil perfil, Integer idUsuario) {
		// keep the stored password when none is given
		if ((perfil.getSenha() == null)
				|| (perfil.getSenha().trim().equals(""))) {
			UsuarioPerfil perfilDB = this
					.getExtensaoPerfilByIdUsuario(perfil.getIdUsuario());
			if (perfilDB != null)
				perfil.setSenha(perfilDB.getSenha());
		}

		return em.merge(perfil);
	}

	@SuppressWarnings("unchecked")
	public UsuarioPerfil getByUserNameAndPassword(String userName,
			String password) {
		StringBuilder sqlUsuario = new StringBuilder();
		sqlUsuario.append(" FROM UsuarioPerfil prf ");
		sqlUsuario.append("   JOIN FETCH prf.usuario AS usr ");

		sqlUsuario.append(" WHERE usr.login = :login ");
		sqlUsuario.append("   AND prf.senha = :senha");

		Query qryUsuario = this.em.createQuery(sqlUsuario.toString());

		qryUsuario.setParameter("login", userName);
		qryUsuario.setParameter("senha", password);

		// A list is read instead of calling getSingleResult, so several matching profiles yield
		// the first one rather than an exception, and no match yields null.
		List<UsuarioPerfil> perfis = qryUsuario.getResultList();

		if ((perfis != null) && (perfis.size() > 0)) {
			return perfis.get(0);
		}

		return null;
	}

	public UsuarioPerfil getExtensaoPerfilByCpfOrMatricula(String cpfCnpj,
			String matricula) {
		StringBuilder sqlUsr = new StringBuilder();
		sqlUsr.append(" FROM UsuarioPerfil ");

		StringBuilder sqlWhere = new StringBuilder();
		// The filters are joined with OR, so a profile matching either value qualifies. If both
		// are empty, no WHERE is added and the query spans every profile. getSingleResult throws
		// when more than one row matches, for example the CPF/CNPJ on one profile and the
		// registration number on another.
		if (cpfCnpj != null && !cpfCnpj.isEmpty()) {
			sqlWhere.append(" cpfCnpj = :cpfCnpj ");
		}
		if (matricula != null && !matricula.isEmpty()) {
			if (sqlWhere.length() > 0)
				sqlWhere.append(" OR ");
			sqlWhere.append(" nroMatricula = :matricula ");
		}

		if (sqlWhere.length() > 0)
			sqlWhere.insert(0, " WHERE ");

		Query qryUsr = this.em
				.createQuery(sqlUsr.append(sqlWhere).toString());

		if (cpfCnpj != null && !cpfCnpj.isEmpty()) {
			qryUsr.setParameter("cpfCnpj", cpfCnpj);
		}
		if (matricula != null && !matricula.isEmpty()) {
			qryUsr.setParameter("matricula", matricula);
		}

		try {
			return (UsuarioPerfil) qryUsr.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public UsuarioPerfil getUsuarioPerfilByCpf(Integer idUsuario,
			String cpfCnpj) {
		StringBuilder sqlUsu = new StringBuilder();
		sqlUsu.append(" FROM UsuarioPerfil ");
		sqlUsu.append(" WHERE cpfCnpj = :cpfCnpj ");
		// A non-null, non-zero idUsuario leaves that profile out by id, so only a different
		// profile holding the CPF/CNPJ is found; null or 0 matches any profile.
		if (idUsuario != null && !idUsuario.equals(0))
			sqlUsu.append(" AND id <> :idUsuario ");

		Query qryUsu = this.em.createQuery(sqlUsu.toString());
		qryUsu.setParameter("cpfCnpj", cpfCnpj);
		if (idUsuario != null && !idUsuario.equals(0))
			qryUsu.setParameter("idUsuario", idUsuario);

		try {
			return (UsuarioPerfil) qryUsu.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public UsuarioPerfil getByAuthentication(String userName,
			String password) {
		StringBuilder sqlPerf = new StringBuilder();
		sqlPerf.append(" FROM UsuarioPerfil AS perf ");
		sqlPerf.append("   JOIN FETCH perf.usuario AS user ");
		sqlPerf.append(" WHERE user.login = :login ");
		// Both sides are lowercased, so the password matches regardless of case; a null password
		// throws NullPointerException at toLowerCase below.
		sqlPerf.append("   AND LOWER(perf.senha) = :passwd ");

		Query qryPerf = this.em.createQuery(sqlPerf.toString());
		qryPerf.setParameter("login", userName);
		qryPerf.setParameter("passwd", password.toLowerCase());

		try {
			return (UsuarioPerfil) qryPerf.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
}
