/*
 * Records and lists the correspondence a user has opened recently within a company. upsertRecente
 * first runs a native UPDATE that stamps the access time on an existing (user, company,
 * correspondence) row, and runs a native INSERT only when that update touched no row; both
 * statements share one transaction. findRecentes joins the access rows to CorrespondenciaBase on
 * company and correspondence id and maps the newest five to value objects. Standard CRUD keyed by
 * UsuarioRecentePK is inherited from SimpleJpaRepository.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRecenteVO;
import br.com.galmetec.gesconsys.beans.correspondencia.UsuarioRecente;
import br.com.galmetec.gesconsys.beans.correspondencia.UsuarioRecentePK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class UsuarioRecenteDAO extends SimpleJpaRepository<UsuarioRecente, UsuarioRecentePK> {

	/**
	 * Kept so the class can run its own native and JPQL queries alongside the inherited repository
	 * methods.
	 */
	private final EntityManager em;

	public UsuarioRecenteDAO(EntityManager entityManager) {
		super(UsuarioRecente.class, entityManager);
		this.em = entityManager;
	}

	@Transactional
	public void upsertRecente(Integer idUsuario, Integer idEmpresa, Integer idCorrespondencia) {
		// One timestamp is taken up front so that the update path and the insert path store the
		// same value.
		LocalDateTime datHorAcesso = LocalDateTime.now();

		int linhasAtualizadas = em.createNativeQuery(
				"UPDATE usuario_recente\n" +
				"   SET dat_hor_acesso = :datHorAcesso\n" +
				" WHERE oid_usuario = :idUsuario\n" +
				"   AND oid_empresa = :idEmpresa\n" +
				"   AND oid_correspondencia = :idCorrespondencia\n")
				.setParameter("datHorAcesso", datHorAcesso)
				.setParameter("idUsuario", idUsuario)
				.setParameter("idEmpresa", idEmpresa)
				.setParameter("idCorrespondencia", idCorrespondencia)
				.executeUpdate();

		// A zero count means no row exists yet for this key; for example, user 3 opening
		// correspondence 10 in company 1 for the first time updates 0 rows and falls through to
		// the insert.
		if (linhasAtualizadas == 0) {
			em.createNativeQuery(
					"INSERT INTO usuario_recente (oid_usuario, oid_empresa, oid_correspondencia, dat_hor_acesso)\n" +
					"VALUES (:idUsuario, :idEmpresa, :idCorrespondencia, :datHorAcesso)\n")
					.setParameter("idUsuario", idUsuario)
					.setParameter("idEmpresa", idEmpresa)
					.setParameter("idCorrespondencia", idCorrespondencia)
					.setParameter("datHorAcesso", datHorAcesso)
					.executeUpdate();
		}
	}

	@SuppressWarnings("unchecked")
	public List<CorrespondenciaRecenteVO> findRecentes(Integer idUsuario, Integer idEmpresa) {
		try {
			Query query = em.createQuery(
					"SELECT ur.id.idCorrespondencia, ur.id.idEmpresa, cb.assunto, cb.nroDocumento, ur.datHorAcesso " +
					"FROM UsuarioRecente ur, CorrespondenciaBase cb " +
					"WHERE ur.id.idUsuario = :idUsuario " +
					"AND ur.id.idEmpresa = :idEmpresa " +
					"AND cb.id.idEmpresa = ur.id.idEmpresa " +
					"AND cb.id.idCorrespondencia = ur.id.idCorrespondencia " +
					"ORDER BY ur.datHorAcesso DESC");

			query.setParameter("idUsuario", idUsuario);
			query.setParameter("idEmpresa", idEmpresa);
			// Combined with the descending order by access time, this keeps the five most recent
			// accesses.
			query.setMaxResults(5);

			List<Object[]> rows = query.getResultList();
			List<CorrespondenciaRecenteVO> result = new ArrayList<>();
			// Array positions follow the SELECT list: correspondence id, company id, subject,
			// document number, access time.
			for (Object[] row : rows) {
				result.add(new CorrespondenciaRecenteVO(
						(Integer) row[0],
						(Integer) row[1],
						(String) row[2],
						(String) row[3],
						(LocalDateTime) row[4]));
			}
			return result;
		} catch (NoResultException nre) {
			return new ArrayList<>();
		}
	}
}
