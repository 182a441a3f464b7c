/*
 * Saves and queries TrechoEquipe records by trecho id, by a single rodovia id or by a list of
 * rodovias. save stamps the audit fields before merging, and the lookup by id returns null when
 * nothing matches. The rodovia-based searches fetch the related trecho in the same query, and the
 * list search also fetches that trecho's rodovia.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.TrechoEquipe;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TrechoEquipeDAO extends SimpleJpaRepository<TrechoEquipe, Integer> {
	private EntityManager em;
	
	public TrechoEquipeDAO(EntityManager entityManager) {
		super(TrechoEquipe.class, entityManager);
		this.em = entityManager;
	}
	
	public TrechoEquipe save(TrechoEquipe trechoEqp, Integer idUsuario) {
		// A null creation timestamp marks a new record, which gets the creation time and the
		// inserting user. An existing record gets only the change time and the updating user.
		if (trechoEqp.getDatHorCadastro() == null) {
			trechoEqp.setDatHorCadastro(LocalDateTime.now());
			trechoEqp.setIdUsuarioIns(idUsuario);
		} else {
			trechoEqp.setDatHorAlteracao(LocalDateTime.now());
			trechoEqp.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(trechoEqp);
	}

	/**
	 * There is no fetch join and no ORDER BY here, so the trecho is not preloaded and the order is
	 * whatever the database returns.
	 */
	public List<TrechoEquipe> findTrechosEquipe(Integer idTrecho) {
		// Montar query de pesquisa de trechos
		StringBuilder sqlTrecho = new StringBuilder();
		sqlTrecho.append(" FROM TrechoEquipe trc ");
		sqlTrecho.append(" WHERE trc.idTrecho = :idTrecho ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
		qryTrecho.setParameter("idTrecho", idTrecho);
		
		// Executar query JPA
		return qryTrecho.getResultList();
	}

	public TrechoEquipe getTrechoEquipeById(Integer idTrechoEquipe) {
		// Montar query
		StringBuilder sqlTrc = new StringBuilder();
		sqlTrc.append(" FROM TrechoEquipe trc ");
		sqlTrc.append(" WHERE trc.id = :idTrechoEqp ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrc.toString());
		qryTrecho.setParameter("idTrechoEqp", idTrechoEquipe);
		
		// Executar query JPA
		try {
			// A missing row raises NoResultException, and this method returns it as null.
			return (TrechoEquipe) qryTrecho.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public List<TrechoEquipe> findEquipesByRodovia(Integer idRodovia) {
		// Montar query de pesquisa de equipes por rodovia
		StringBuilder sqlTrecho = new StringBuilder();
		sqlTrecho.append(" FROM TrechoEquipe teq ");
		sqlTrecho.append("   LEFT JOIN FETCH teq.trecho AS tre ");
		// The filter uses the record's own idRodovia column, not the rodovia of its trecho.
		sqlTrecho.append(" WHERE teq.idRodovia = :idRodovia ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
		qryTrecho.setParameter("idRodovia", idRodovia);
		
		// Executar query JPA
		return qryTrecho.getResultList();
	}

	public List<TrechoEquipe> findEquipesByEmpresa(List<Rodovia> rodovias) {
		// Montar query
		StringBuilder sqlTrc = new StringBuilder();
		sqlTrc.append(" FROM TrechoEquipe trc ");
		sqlTrc.append("   LEFT JOIN FETCH trc.trecho AS tre ");
		sqlTrc.append("   LEFT JOIN FETCH tre.rodovia AS rdv ");
		// When the list is null or empty, no WHERE clause is added and every TrechoEquipe is
		// returned. In contrast, TrechoDAO.findByRodovias returns an empty list for the same
		// input.
		if (rodovias != null && !rodovias.isEmpty()) {
			sqlTrc.append(" WHERE trc.idRodovia IN (:rodovias) ");
		}

		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrc.toString());
		// This repeats the WHERE test exactly, so the parameter is bound only when the query has
		// the placeholder. Otherwise JPA throws.
		if (rodovias != null && !rodovias.isEmpty()) {			
			// Only the ids go into the IN list; for rodovias 3 and 7 the filter becomes idRodovia
			// IN (3, 7).
			List<Integer> rodoviasInt = new ArrayList<Integer>();
			for(Rodovia rdv:rodovias) {
				rodoviasInt.add(rdv.getId());
			}
			qryTrecho.setParameter("rodovias", rodoviasInt);
		}
		
		// Executar query JPA
		return qryTrecho.getResultList();
	}

}
