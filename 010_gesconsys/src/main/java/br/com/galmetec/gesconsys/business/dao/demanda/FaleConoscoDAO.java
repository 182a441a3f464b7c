/*
 * Stores and queries the FaleConosco contact records of a company. save picks insert or update by
 * whether the id is still null, and stamps the time and user to match. getById returns null
 * instead of throwing for a missing id. findAll filters by company and an optional subject search.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.FaleConosco;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class FaleConoscoDAO extends SimpleJpaRepository<FaleConosco, Integer> {
	private EntityManager em;

	public FaleConoscoDAO(EntityManager entityManager) {
		super(FaleConosco.class, entityManager);
		
		this.em = entityManager;
	}
	
	@Override
	public FaleConosco getById(Integer idFaleConosco) {
		StringBuilder sqlFale = new StringBuilder();
		sqlFale.append(" FROM FaleConosco flc ");
		sqlFale.append(" WHERE flc.id = :idFaleConosco ");
		
		TypedQuery<FaleConosco> qryFale = this.em.createQuery(sqlFale.toString(), FaleConosco.class);
		qryFale.setParameter("idFaleConosco", idFaleConosco);
		
		try {
			return qryFale.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public List<FaleConosco> findAll(Integer idEmpresa, String search) {
		StringBuilder sqlFale = new StringBuilder();
		sqlFale.append(" FROM FaleConosco flc ");
		// LEFT JOIN FETCH loads the cidade in the same query and still returns records that have
		// none.
		sqlFale.append("   LEFT JOIN FETCH flc.cidade ");
		sqlFale.append(" WHERE flc.idEmpresa = :idEmpresa ");
		if (search != null && !search.trim().equals("")) {
			sqlFale.append(" AND UPPER(flc.assunto) LIKE :search ");
		}
		sqlFale.append(" ORDER BY flc.motivoContato ");
		
		TypedQuery<FaleConosco> qryFale = this.em.createQuery(sqlFale.toString(), FaleConosco.class);
		qryFale.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			// The search is upper-cased and wrapped in wildcards, so "luz" matches any subject
			// containing LUZ. A blank or whitespace-only search adds no filter.
			qryFale.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		
		return qryFale.getResultList();
	}

	public FaleConosco save(FaleConosco faleConosco, Integer idUsuario) {
		if (faleConosco.getId() == null) {
			faleConosco.setDatHorCadastro(LocalDateTime.now());
			faleConosco.setIdUsuarioIns(idUsuario);
		} else {
			faleConosco.setDatHorAlteracao(LocalDateTime.now());
			faleConosco.setIdUsuarioUpd(idUsuario);
		}
		
		return em.merge(faleConosco);
	}
	
	@Override
	public void delete(FaleConosco faleConosco) {
		// remove works only on an instance managed by this EntityManager, and JPA rejects a
		// detached one with IllegalArgumentException.
		em.remove(faleConosco);
	}
	
}
