/*
 * Loads, lists, stamps and deletes StatusAgencia entities with JPQL run on the EntityManager kept
 * from construction, the same one handed to the SimpleJpaRepository base. Reads eagerly fetch the
 * linked usuario, and save fills audit fields before merging.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class StatusAgenciaDAO extends SimpleJpaRepository<StatusAgencia, Integer> {
	
	private EntityManager em;
	
	public StatusAgenciaDAO(EntityManager entityManager) {
		super(StatusAgencia.class, entityManager);
        this.em = entityManager;
    }
	
	@Override
	public StatusAgencia getById(Integer idStatus) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM StatusAgencia sts ");
		sqlId.append("   LEFT JOIN FETCH sts.usuario AS usr ");
		sqlId.append(" WHERE sts.id = :idStatus ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idStatus", idStatus);
		
		// A missing id yields null instead of an exception; more than one row would still throw
		// NonUniqueResultException.
		try {
			return (StatusAgencia) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public List<StatusAgencia> findAll(String search) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM StatusAgencia sts ");
		sqlFind.append("   LEFT JOIN FETCH sts.usuario AS usr ");
		// The blank test trims, but the bound pattern keeps the raw text, so " ab" becomes "%
		// AB%". With no filter every row is returned, in no fixed order.
		if (search != null && !search.trim().equals("")) {
			sqlFind.append(" WHERE UPPER(sts.descricao) LIKE :search");
		}
        
		Query qryFind = em.createQuery(sqlFind.toString());
		if (search != null && !search.trim().equals("")) {
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		
		return qryFind.getResultList();
	}
	
	public StatusAgencia save(StatusAgencia status, Integer idUsuario) {
		// A null id marks a new row and gets creation stamps; any other id gets change stamps and
		// leaves the creation ones untouched.
		if (status.getId() == null) {
			status.setDatHorCadastro(LocalDateTime.now());
			status.setIdUsuarioIns(idUsuario);
		} else {
			status.setDatHorAlteracao(LocalDateTime.now());
			status.setIdUsuarioUpd(idUsuario);
		}
		
		// Callers should keep the returned managed copy rather than the passed instance.
		return em.merge(status);
	}
	
	@Override
	public void delete(StatusAgencia status) {
		// remove accepts only an instance managed by the current persistence context; a detached
		// one throws IllegalArgumentException.
		em.remove(status);
	}
	
}
