/*
 * Manages EquipeResponsavel links between a team and a responsible user, keyed by idEquipe plus a
 * per-team sequence. save either stamps update audit fields or assigns the next sequence from
 * getNextId before merging. The finders fetch the responsavel association, and some also fetch
 * equipe, in the same query. Removal works either one entity at a time or as a bulk JPQL delete by
 * user.
 */
package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.EquipeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.EquipeResponsavelPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class EquipeResponsavelDAO extends SimpleJpaRepository<EquipeResponsavel, EquipeResponsavelPK> {

	private EntityManager em;
	
	public EquipeResponsavelDAO(EntityManager entityManager) {
		super(EquipeResponsavel.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * A key that already has a sequencia is treated as an update. Otherwise getId() must be
	 * non-null with idEquipe set, because the sequence is filled into that key object.
	 */
	public EquipeResponsavel save(EquipeResponsavel equipe, Integer idUsuario) {
		if (equipe.getId() != null && equipe.getId().getSequencia() != null) {
			equipe.setDatHorAlteracao(LocalDateTime.now());
			equipe.setIdUsuarioUpd(idUsuario);
		} else {
			equipe.getId().setSequencia(getNextId(equipe.getId().getIdEquipe()));
			equipe.setDatHorCadastro(LocalDateTime.now());
			equipe.setIdUsuarioIns(idUsuario);
		}
		return em.merge(equipe);
	}
	
	/**
	 * It finds the highest sequence among the team's responsible entries and adds one. Existing
	 * sequences 1 and 3 give 4.
	 */
	public Integer getNextId(Integer idEquipe) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.sequencia) ");
		sqlMax.append(" FROM EquipeResponsavel erp ");
		sqlMax.append(" WHERE erp.id.idEquipe = :idEquipe ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEquipe", idEquipe);
		
		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		
		// An empty team makes MAX return null, so numbering starts at 1.
		return lastId == null ? 1 : ++lastId;
	}
	
	/**
	 * A null idEquipe leaves out the WHERE clause, so every responsible entry of every team is
	 * returned.
	 */
	public List<EquipeResponsavel> findAllResponsaveis(Integer idEquipe) {
		StringBuilder sqlEquipe = new StringBuilder();
		sqlEquipe.append(" FROM EquipeResponsavel eqp ");
		sqlEquipe.append( "   LEFT JOIN FETCH eqp.responsavel AS responsavel ");
		if (idEquipe != null) {
			sqlEquipe.append(" WHERE eqp.id.idEquipe = :idEquipe ");
		}
		

		Query qryEquipes = em.createQuery(sqlEquipe.toString());
		
		if (idEquipe != null) {
			qryEquipes.setParameter("idEquipe", idEquipe);
		}
		
		return qryEquipes.getResultList();
	}
	
	/**
	 * It returns null when the idEquipe and sequencia pair has no row.
	 */
	public EquipeResponsavel getById(Integer idEquipe, Integer sequencia) {
		StringBuilder sqlCid = new StringBuilder();
		sqlCid.append(" FROM EquipeResponsavel eqp ");
		sqlCid.append("   LEFT JOIN FETCH eqp.responsavel AS responsavel ");
		sqlCid.append(" WHERE eqp.id.idEquipe = :idEquipe ");
		sqlCid.append(" AND eqp.id.sequencia = :sequencia ");

		Query qryCid = em.createQuery(sqlCid.toString());
		qryCid.setParameter("idEquipe", idEquipe);
		qryCid.setParameter("sequencia", sequencia);

		try {
			return (EquipeResponsavel) qryCid.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * It lists every team link of one user, with both the team and the user fetched eagerly.
	 */
	public List<EquipeResponsavel> findByResponsavel(Integer idUsuario) {
		StringBuilder sqlEquipe = new StringBuilder();
		sqlEquipe.append(" FROM EquipeResponsavel eqr ");
		sqlEquipe.append("   LEFT JOIN FETCH eqr.responsavel AS rsp ");
		sqlEquipe.append("   LEFT JOIN FETCH eqr.equipe AS eqp ");
		sqlEquipe.append(" WHERE eqr.idResponsavel = :idUsuario ");
		
		
		Query qryEquipes = em.createQuery(sqlEquipe.toString());
		
		qryEquipes.setParameter("idUsuario", idUsuario);
		
		return qryEquipes.getResultList();
	}
	
	@Override
	public void delete(EquipeResponsavel equipe) {
		em.remove(equipe);
	}
	
	/**
	 * A bulk JPQL delete removes all of the user's links in one statement. It does not go through
	 * em.remove, so entities already loaded in the persistence context are not updated.
	 */
	public void deleteByResponsavel(Integer idUsuario) {
		StringBuilder sqlEquipe = new StringBuilder();
		sqlEquipe.append(" DELETE FROM EquipeResponsavel ");
		sqlEquipe.append(" WHERE idResponsavel = :idUsuario ");
		
		Query qryEquipes = em.createQuery(sqlEquipe.toString());
		
		qryEquipes.setParameter("idUsuario", idUsuario);
		
		// executeUpdate needs an active transaction, and JPA throws otherwise.
		qryEquipes.executeUpdate();
	}

	/**
	 * This does the same as findByResponsavel but keyed by team, and it returns typed results
	 * without an unchecked cast.
	 */
	public List<EquipeResponsavel> findByEquipe(Integer idEquipe) {
		StringBuilder sqlEquipe = new StringBuilder();
		sqlEquipe.append(" FROM EquipeResponsavel eqr ");
		sqlEquipe.append("   LEFT JOIN FETCH eqr.responsavel AS rsp ");
		sqlEquipe.append("   LEFT JOIN FETCH eqr.equipe AS eqp ");
		sqlEquipe.append(" WHERE eqr.id.idEquipe = :idEquipe ");
		
		TypedQuery<EquipeResponsavel> qryEquipes = em.createQuery(
				sqlEquipe.toString(), EquipeResponsavel.class);
		
		qryEquipes.setParameter("idEquipe", idEquipe);
		
		return qryEquipes.getResultList();
	}
}
