/*
 * Stores and reads the links between a pleito of a company and its highways, keyed by the
 * composite PleitoRodoviaPK. Reads and bulk deletes are JPQL built on the injected EntityManager
 * and filter on both key parts, idEmpresa and idPleito. Saves go through merge and stamp creation
 * data only once.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.PleitoRodovia;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodoviaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PleitoRodoviaDAO extends SimpleJpaRepository<PleitoRodovia, PleitoRodoviaPK> {

	private EntityManager em;
	
	public PleitoRodoviaDAO(final EntityManager entityManager) {
		super(PleitoRodovia.class , entityManager);
		this.em = entityManager;
	}

	public List<PleitoRodovia> findByPleito(final Integer idEmpresa, final Integer idPleito) {
		final StringBuilder sqlRdv = new StringBuilder();
		sqlRdv.append(" FROM PleitoRodovia plr");
		// JOIN FETCH loads each row's rodovia together with the list, so reading it later needs no
		// extra query; as an inner join it drops rows that have no rodovia.
		sqlRdv.append("   JOIN FETCH plr.rodovia ");
		sqlRdv.append(" WHERE plr.id.idEmpresa = :idEmpresa ");
		sqlRdv.append("   AND plr.id.idPleito = :idPleito ");
		final Query qryRdv = this.em.createQuery(sqlRdv.toString());
		qryRdv.setParameter("idEmpresa", idEmpresa);
		qryRdv.setParameter("idPleito", idPleito);
		return qryRdv.getResultList();
	}
	
	public PleitoRodovia save(final PleitoRodovia rodovia, final Integer idUsuario) {
		// The key is composite and set by the caller, so a null creation time is what marks a new
		// row; it is stamped once and never touched again, and no alteration stamp is written
		// here.
		if (rodovia.getDatHorCadastro() == null) {
			rodovia.setDatHorCadastro(LocalDateTime.now());
			rodovia.setIdUsuarioIns(idUsuario);
		}
		return this.em.merge(rodovia);
	}
	
	/**
	 * Bulk JPQL delete runs straight in the database and does not update entities already loaded
	 * in the persistence context; returns the number of rows removed, 0 when none match.
	 */
	public Integer deleteRodovias(final Integer idEmpresa, final Integer idPleito) {
		final StringBuilder sqlDelete = new StringBuilder();
		sqlDelete.append(" DELETE FROM PleitoRodovia ");
		sqlDelete.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelete.append("   AND id.idPleito = :idPleito ");
		final Query qryDelete = em.createQuery(sqlDelete.toString());
		qryDelete.setParameter("idEmpresa", idEmpresa);
		qryDelete.setParameter("idPleito", idPleito);
		return qryDelete.executeUpdate();
	}
	
}
