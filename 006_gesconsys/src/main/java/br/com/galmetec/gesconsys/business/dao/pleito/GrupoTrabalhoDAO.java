/*
 * Reads and writes GrupoTrabalho rows through the EntityManager, alongside the inherited
 * SimpleJpaRepository operations. Single lookups return null when nothing matches. Listing is
 * limited to one company. Saving stamps audit fields and then merges.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.GrupoTrabalho;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class GrupoTrabalhoDAO extends SimpleJpaRepository<GrupoTrabalho, Integer> {

	private EntityManager em;
	
	public GrupoTrabalhoDAO(EntityManager entityManager) {
		super(GrupoTrabalho.class, entityManager);
		this.em = entityManager;
	}

	@Override
	public GrupoTrabalho getById(Integer idGrupoTrabalho) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM GrupoTrabalho gtb ");
		sqlId.append(" WHERE gtb.id = :idGrupoTrabalho ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idGrupoTrabalho"	, idGrupoTrabalho);
		
		try {
			return (GrupoTrabalho) qryId.getSingleResult();
		}
		catch (NoResultException nreExc) {
			return null;
		}
	}
	
	
	public List<GrupoTrabalho> findAll(Integer idEmpresa, String search) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM GrupoTrabalho gtb ");
		sqlFind.append(" WHERE gtb.idEmpresa = :idEmpresa ");
		
		// A null or whitespace-only search adds no filter. Otherwise "abc" becomes the pattern
		// %ABC%, matched against the upper-cased description.
		if ((search != null) && (!search.trim().equals("")))
			sqlFind.append("  AND UPPER(gtb.descricao) LIKE :search");
			
		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		
		if ((search != null) && (!search.trim().equals(""))) 
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		
		return qryFind.getResultList();
	}

	
	/**
	 * A null id marks a new row, which gets its creation time and inserting user. Otherwise only
	 * the update time and user change. Callers should keep the returned managed copy.
	 */
	public GrupoTrabalho save(GrupoTrabalho grupo, Integer idUsuario) {
		if (grupo.getId() == null) {
			grupo.setDatHorCadastro(LocalDateTime.now());
			grupo.setIdUsuarioIns(idUsuario);
		}
		else {
			grupo.setDatHorAlteracao(LocalDateTime.now());
			grupo.setIdUsuarioUpd(idUsuario);
		}
			
		return em.merge(grupo);
	}


	@Override
	public void delete(GrupoTrabalho grupo) {
		em.remove(grupo);
	}
	
}
