/*
 * Manages the links between users and companies held in UsuarioEmpresa, keyed by a composite id of
 * company and user. It looks up a single link, stamps and merges batches of links, and lists a
 * user's companies with their company data fetched. It also filters users across companies by
 * text, activity, blocking, groups, type and change time, and bulk-deletes a user's links. The
 * filter query is assembled from optional pieces, and each named parameter is bound under the same
 * condition that added it to the text.
 */
package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class UsuarioEmpresaDAO
		extends
			SimpleJpaRepository<UsuarioEmpresa, UsuarioEmpresaPK> {
	private EntityManager em;

	public UsuarioEmpresaDAO(EntityManager entityManager) {
		super(UsuarioEmpresa.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Both ids are compared against the composite key; a pair with no link returns null instead of
	 * throwing.
	 */
	public UsuarioEmpresa getUsuarioEmpresa(Integer idEmpresa,
			Integer idUsuario) {
		StringBuilder sqlUsr = new StringBuilder();
		sqlUsr.append(" FROM UsuarioEmpresa uep ");

		sqlUsr.append(" WHERE uep.id.idEmpresa = :idEmpresa ");
		sqlUsr.append("   AND uep.id.idUsuario = :idUsuario ");

		Query qryUsr = this.em.createQuery(sqlUsr.toString());
		qryUsr.setParameter("idEmpresa", idEmpresa);
		qryUsr.setParameter("idUsuario", idUsuario);

		try {
			return (UsuarioEmpresa) qryUsr.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public List<UsuarioEmpresa> saveUsuariosEmpresa(
			final List<UsuarioEmpresa> usuarios,
			final Integer idUsuario) {
		// Every entry is stamped with the current time and the given inserting user, overwriting
		// any earlier values.
		for (final UsuarioEmpresa usuario : usuarios) {
			usuario.setDatHorCadastro(LocalDateTime.now());
			usuario.setIdUsuarioIns(idUsuario);

			// The managed copy returned by merge is dropped, so the returned list holds the
			// caller's own objects.
			this.em.merge(usuario);
		}

		return usuarios;
	}

	@SuppressWarnings("unchecked")
	public List<UsuarioEmpresa> findEmpresasByUsuario(Integer idUsuario) {
		StringBuilder sqlUsrEmp = new StringBuilder();

		sqlUsrEmp.append(" FROM UsuarioEmpresa use ");
		// Left fetch joins keep links whose company or readjustment index is missing and load both
		// in the same query; ordering puts higher tipoEmpresa first, then company name.
		sqlUsrEmp.append("   LEFT JOIN FETCH use.empresa AS emp ");
		sqlUsrEmp.append("   LEFT JOIN FETCH emp.indiceReajuste AS idxIrt ");

		sqlUsrEmp.append(" WHERE use.id.idUsuario = :idUsuario ");
		sqlUsrEmp.append(" ORDER BY emp.tipoEmpresa DESC, emp.razaoSocial ");

		Query qryUsrEmp = this.em.createQuery(sqlUsrEmp.toString());
		qryUsrEmp.setParameter("idUsuario", idUsuario);

		return qryUsrEmp.getResultList();
	}

	@SuppressWarnings("unchecked")
	public List<UsuarioEmpresa> findUsuariosByEmpresasAndGrupos(
			List<Integer> empresas, String search,
			List<String> gruposUsuarios, String tipo, Boolean inativos,
			Boolean bloqueados,
			LocalDateTime lastUpdate) {
		StringBuilder sqlUsrEmp = new StringBuilder();

		sqlUsrEmp.append(" FROM UsuarioEmpresa use ");
		sqlUsrEmp.append("   LEFT JOIN FETCH use.empresa AS emp ");
		sqlUsrEmp.append("   LEFT JOIN FETCH use.usuario AS usr ");
		// The profile is joined only when one of its filters is requested, since the prf alias is
		// referenced nowhere else.
		if (inativos != null || bloqueados != null) {
			sqlUsrEmp.append("  LEFT JOIN FETCH use.perfil AS prf ");
		}

		// An absent or empty company list means all companies; WHERE 1 = 1 lets each later filter
		// begin with AND.
		if (empresas != null && !empresas.isEmpty())
			sqlUsrEmp.append(" WHERE use.id.idEmpresa IN :empresas ");
		else
			sqlUsrEmp.append(" WHERE 1 = 1 ");

		if (search != null && !search.isEmpty())
			sqlUsrEmp.append(
					" AND ( UPPER(usr.nome) LIKE :search OR UPPER(usr.login) LIKE :search OR UPPER(usr.email) LIKE :search ) ");

		// Keeps users created or changed at or after lastUpdate.
		if (lastUpdate != null) {
			sqlUsrEmp.append(
					" AND (usr.datHorCadastro >= :lastUpdate OR usr.datHorAlteracao >= :lastUpdate) ");
		}

		if (inativos != null) {
			// Not inactive also accepts profiles whose inactive flag is null; the blocked filter
			// below has no such null case.
			if (!inativos) {
				sqlUsrEmp.append(
						" AND (prf.inativo = 0 OR prf.inativo IS NULL) ");
			} else {
				sqlUsrEmp.append(" AND prf.inativo = 1 ");
			}
		}
		if (bloqueados != null) {
			if (!bloqueados) {
				sqlUsrEmp.append(" AND prf.bloqueado = 0 ");
			} else {
				sqlUsrEmp.append(" AND prf.bloqueado = 1 ");
			}
		}

		// Keeps users who belong to at least one group whose description is in the list.
		if (gruposUsuarios != null && !gruposUsuarios.isEmpty()) {
			sqlUsrEmp.append(
					" AND EXISTS (SELECT 1 FROM UsuarioGrupo ugu LEFT JOIN ugu.grupoAcesso gpa WHERE gpa.descricao IN (:gruposUsuario) ");

			sqlUsrEmp.append("   AND ugu.id.idUsuario = usr.id) ");
		}

		if (tipo != null && !tipo.isEmpty())
			sqlUsrEmp.append(" AND usr.tipo = :tipoUsr ");

		sqlUsrEmp.append(" ORDER BY usr.nome ");

		TypedQuery<UsuarioEmpresa> qryUsrEmp = this.em
				.createQuery(sqlUsrEmp.toString(), UsuarioEmpresa.class);

		if (empresas != null && !empresas.isEmpty())
			qryUsrEmp.setParameter("empresas", empresas);

		// The presence check uses the raw text but the bound value is trimmed, so a search made
		// only of blanks becomes %% and matches every user.
		if (search != null && !search.isEmpty())
			qryUsrEmp.setParameter("search",
					"%" + search.trim().toUpperCase() + "%");

		if (gruposUsuarios != null && !gruposUsuarios.isEmpty())
			qryUsrEmp.setParameter("gruposUsuario", gruposUsuarios);

		if (tipo != null && !tipo.isEmpty())
			qryUsrEmp.setParameter("tipoUsr", tipo);

		if (lastUpdate != null)
			qryUsrEmp.setParameter("lastUpdate", lastUpdate);

		return qryUsrEmp.getResultList();
	}

	public void deleteEmpresasByUsuario(Integer idUsuario, Integer idEmpresa) {
		StringBuilder sqlDelGrp = new StringBuilder();

		sqlDelGrp.append(" DELETE FROM UsuarioEmpresa ");

		sqlDelGrp.append(" WHERE id.idUsuario = :idUsuario ");
		// Without a company id, every company link of the user is deleted.
		if (idEmpresa != null)
			sqlDelGrp.append(" AND id.idEmpresa = :idEmpresa ");

		Query qryDelGrp = this.em.createQuery(sqlDelGrp.toString());

		qryDelGrp.setParameter("idUsuario", idUsuario);
		if (idEmpresa != null)
			qryDelGrp.setParameter("idEmpresa", idEmpresa);

		qryDelGrp.executeUpdate();
		// flush then writes any changes still pending in the persistence context.
		this.em.flush();
	}
}
