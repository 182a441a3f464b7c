/*
 * Reads and writes the DemandaControleTerceiro rows of a demanda, keyed by company, demanda and a
 * per-demanda sequence number. getNextSeq supplies the next sequence for a new row, and save
 * stamps insert data before merging. All queries and merges go through the EntityManager that is
 * also handed to the Spring repository base.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.DemandaControleTerceiro;
import br.com.galmetec.gesconsys.beans.demanda.DemandaControleTerceiroPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaControleTerceiroDAO extends SimpleJpaRepository<DemandaControleTerceiro, DemandaControleTerceiroPK> {
	private EntityManager em;
	
	public DemandaControleTerceiroDAO(EntityManager entityManager) {
		super(DemandaControleTerceiro.class, entityManager);
		
		this.em = entityManager;
	}

	/**
	 * A null idDemanda drops both the filter and its parameter binding, returning every row of the
	 * company ordered by sequence alone.
	 */
	public List<DemandaControleTerceiro> findAllByDemanda(Integer idEmpresa, Integer idDemanda) {
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" FROM DemandaControleTerceiro dct ");
		sqlDem.append(" WHERE dct.id.idEmpresa = :idEmpresa ");
		if (idDemanda != null) {
			sqlDem.append("   AND dct.id.idDemanda = :idDemanda ");
		}
		sqlDem.append(" ORDER BY dct.id.sequencia ");
		
		TypedQuery<DemandaControleTerceiro> qryDem = this.em.createQuery(sqlDem.toString(), DemandaControleTerceiro.class);
		qryDem.setParameter("idEmpresa", idEmpresa);
		if (idDemanda != null) {
			qryDem.setParameter("idDemanda", idDemanda);
		}
		
		return qryDem.getResultList();
	}
	
	public Integer getNextSeq(Integer idEmpresa, Integer idDemanda) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(dct.id.sequencia) ");
		sqlMax.append(" FROM DemandaControleTerceiro dct ");
		sqlMax.append(" WHERE dct.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND dct.id.idDemanda = :idDemanda ");
		
		Query qryMax = this.em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idDemanda", idDemanda);
		
		Integer lastId = null;
		try {
			// MAX over no rows yields null rather than NoResultException, so the null check below
			// covers an empty demanda. The catch maps the exception case to the same result.
			lastId = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		
		// Example: a highest sequence of 4 gives 5, and no rows gives 1.
		return lastId == null ? 1 : ++lastId;
	}
	
	public DemandaControleTerceiro save(DemandaControleTerceiro demanda, Integer idUsuario) {
		// Only a row without a registration time gets the insert stamp. Rows that already have one
		// are merged with no change stamp.
		if (demanda.getDatHorCadastro() == null) {
			demanda.setDatHorCadastro(LocalDateTime.now());
			demanda.setIdUsuarioIns(idUsuario);
		}
		
		return this.em.merge(demanda);
	}
	
}
