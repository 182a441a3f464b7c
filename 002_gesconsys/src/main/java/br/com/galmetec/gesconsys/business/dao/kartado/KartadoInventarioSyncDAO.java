package br.com.galmetec.gesconsys.business.dao.kartado;

import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioSync;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for the per-tenant inventory sync control record.
 */
@Repository
public class KartadoInventarioSyncDAO extends SimpleJpaRepository<KartadoInventarioSync, Integer> {

	private EntityManager em;

	public KartadoInventarioSyncDAO(EntityManager entityManager) {
		super(KartadoInventarioSync.class, entityManager);
		em = entityManager;
	}

	/**
	 * Retorna o registro de controle de sync para a empresa informada.
	 * Retorna null se ainda nao houve nenhum sync para este tenant.
	 *
	 * @param idEmpresa tenant.
	 * @return registro de controle, ou null.
	 */
	public KartadoInventarioSync getByEmpresa(Integer idEmpresa) {

		StringBuilder sql = new StringBuilder();
		sql.append(" FROM KartadoInventarioSync kis ");
		sql.append(" WHERE kis.idEmpresa = :idEmpresa ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idEmpresa", idEmpresa);

		// Expects at most one record per idEmpresa. A second record makes getSingleResult throw
		// NonUniqueResultException, which is not caught; only absence becomes null.
		try {
			return (KartadoInventarioSync) qry.getSingleResult();
		}
		catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Fills only the audit dates. Unlike the inventory save, no sync timestamp is set here.
	 */
	@Override
	public KartadoInventarioSync save(KartadoInventarioSync sync) {

		LocalDateTime agora = LocalDateTime.now();

		if (sync.getId() == null) {
			sync.setDatHorCadastro(agora);
		} else {
			sync.setDatHorAlteracao(agora);
		}

		return em.merge(sync);
	}

}
