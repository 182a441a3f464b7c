/*
 * Manages homogeneous subsegments of a road within a company. Queries fetch the related rodovia
 * through a left join, so segments without a road still appear. save picks insert or update audit
 * stamps depending on whether datHorCadastro is already set.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.SubtrechoHomogeneo;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class SubtrechoHomogeneoDAO extends SimpleJpaRepository<SubtrechoHomogeneo, Integer> {

	private EntityManager em;

	public SubtrechoHomogeneoDAO(EntityManager entityManager) {
		super(SubtrechoHomogeneo.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * idRodovia is optional: null lists every subsegment of the company. Results run by kmInicial,
	 * then kmFinal.
	 */
	public List<SubtrechoHomogeneo> findAll(Integer idRodovia, Integer idEmpresa) {
		StringBuilder sqlTrecho = new StringBuilder();
		sqlTrecho.append(" FROM SubtrechoHomogeneo sth ");
		sqlTrecho.append("   LEFT JOIN FETCH sth.rodovia AS rdv ");
		sqlTrecho.append(" WHERE sth.idEmpresa = :idEmpresa ");
		if (idRodovia != null) 
			sqlTrecho.append(" AND sth.idRodovia = :idRodovia ");
		sqlTrecho.append(" ORDER BY sth.kmInicial, sth.kmFinal ");
		
		Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
		qryTrecho.setParameter("idEmpresa", idEmpresa);
		// Guarded by the same test as the clause above, because binding idRodovia without that
		// clause makes setParameter fail.
		if (idRodovia != null) 
			qryTrecho.setParameter("idRodovia", idRodovia);
		
		return qryTrecho.getResultList();
		
	}

	@Override
	public SubtrechoHomogeneo getById(Integer idSth) {
		
		StringBuilder sqlTrc = new StringBuilder();
		sqlTrc.append(" FROM SubtrechoHomogeneo sth");
		sqlTrc.append("   LEFT JOIN FETCH sth.rodovia AS rdv ");
		sqlTrc.append(" WHERE sth.id = :idSth ");
		
		Query qryTrecho = this.em.createQuery(sqlTrc.toString());
		qryTrecho.setParameter("idSth", idSth);
		
		try {
			return (SubtrechoHomogeneo) qryTrecho.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Unlike PoderConcedenteDAO, the new-record test looks at datHorCadastro rather than id. An
	 * entity with an id but no creation time therefore gets insert stamps.
	 */
	public SubtrechoHomogeneo save(SubtrechoHomogeneo sth, Integer idUsuario) {
		if (sth.getDatHorCadastro() == null) {
			sth.setDatHorCadastro(LocalDateTime.now());
			sth.setIdUsuarioIns(idUsuario);
		} else {
			sth.setDatHorAlteracao(LocalDateTime.now());
			sth.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(sth);
	}

	@Override
	public void delete(SubtrechoHomogeneo sth) {
		this.em.remove(sth);
	}

}
