/*
 * Stores and queries user-to-access-group links held in UsuarioGrupo, keyed by user and group.
 * Saving fills missing audit fields and flushes at once. Reads fetch the group, and the group
 * listing also fetches each user. Deletion removes a user's links except for the groups named.
 */
package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class UsuarioGrupoDAO
		extends
			SimpleJpaRepository<UsuarioGrupo, UsuarioGrupoPK> {
	private EntityManager em;

	public UsuarioGrupoDAO(EntityManager entityManager) {
		super(UsuarioGrupo.class, entityManager);
		this.em = entityManager;
	}

	public UsuarioGrupo saveGrupo(UsuarioGrupo grupo) {
		// Missing audit fields default to now and to the member's own user id from the composite
		// key; values already set are kept.
		if (grupo.getDatHorCadastro() == null)
			grupo.setDatHorCadastro(LocalDateTime.now());
		if (grupo.getIdUsuarioIns() == null)
			grupo.setIdUsuarioIns(grupo.getId().getIdUsuario());

		grupo = this.em.merge(grupo);

		// Flushing writes the row immediately, so database errors surface here rather than at
		// commit.
		this.em.flush();

		return grupo;
	}

	@SuppressWarnings("unchecked")
	public List<UsuarioGrupo> findUsuarioGruposByUsuario(
			final Integer idUsuario) {
		StringBuilder sqlUsuario = new StringBuilder();
		sqlUsuario.append(" FROM UsuarioGrupo ugr ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.grupoAcesso AS grp ");

		sqlUsuario.append(" WHERE ugr.id.idUsuario = :idUsuario ");

		Query qryUsuario = this.em.createQuery(sqlUsuario.toString());
		qryUsuario.setParameter("idUsuario", idUsuario);

		return qryUsuario.getResultList();
	}

	@SuppressWarnings("unchecked")
	public List<UsuarioGrupo> findUsuariosByGrupo(
			final Integer idGrupoUsuario) {
		StringBuilder sqlUsuario = new StringBuilder();

		sqlUsuario.append(" FROM UsuarioGrupo ugr ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.grupoAcesso AS grp ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.usuario AS usu ");

		sqlUsuario.append(" WHERE ugr.id.idGrupoUsuario = :idGrupoUsuario ");
		// Members come back ordered by user name.
		sqlUsuario.append(" ORDER BY ugr.usuario.nome ");

		Query qryUsuario = this.em.createQuery(sqlUsuario.toString());
		qryUsuario.setParameter("idGrupoUsuario", idGrupoUsuario);

		return qryUsuario.getResultList();
	}

	public int deleteByUsuario(Integer userId, List<Integer> gruposId) {
		StringBuilder sqlDelGrp = new StringBuilder();
		sqlDelGrp.append(" DELETE FROM UsuarioGrupo ugr ");
		sqlDelGrp.append(" WHERE ugr.id.idUsuario = :idUsuario ");
		// The listed groups are kept: a user in groups 1, 2 and 3 with gruposId [2] loses 1 and 3,
		// and the method returns 2. A null or empty list removes every group of the user.
		if (gruposId != null && !gruposId.isEmpty())
			sqlDelGrp.append(
					" AND ugr.id.idGrupoUsuario NOT IN (:gruposId) ");

		Query qryDelGrp = this.em.createQuery(sqlDelGrp.toString());

		qryDelGrp.setParameter("idUsuario", userId);
		if (gruposId != null && !gruposId.isEmpty())
			qryDelGrp.setParameter("gruposId", gruposId);

		return qryDelGrp.executeUpdate();
	}
}
