/*
 * Data access for NivelAgencia rows, whose composite key pairs a per-company level number
 * (idNivel) with idEmpresa. On insert, save asks getNextId for the next number within that company
 * and persists; on update it stamps the change and merges. getById and findAll always restrict by
 * company through hand-built JPQL on the same EntityManager.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NivelAgenciaDAO extends SimpleJpaRepository<NivelAgencia, Integer> {

	/**
	 * Same EntityManager handed to the superclass; kept here so the custom JPQL and the
	 * persist/merge/remove calls share its persistence context.
	 */
	private EntityManager em;
	
	public NivelAgenciaDAO(EntityManager entityManager) {
		super(NivelAgencia.class, entityManager);
		this.em = entityManager;
	}
	
	
	/**
	 * getId() must be non-null with idEmpresa set. A null idNivel means insert: the next number
	 * for that company is assigned before persist, so it is part of the key written. Otherwise only
	 * alteration stamps change.
	 */
	public NivelAgencia save(NivelAgencia nivelAgencia, Integer idUsuario) {
		if (nivelAgencia.getId().getIdNivel() == null) {
			// Must run before persist, because idNivel becomes part of the primary key and cannot
			// be filled in later.
			nivelAgencia.getId().setIdNivel(getNextId(nivelAgencia.getId().getIdEmpresa()));
			nivelAgencia.setDatHorCadastro(LocalDateTime.now());
			nivelAgencia.setIdUsuarioIns(idUsuario);
			em.persist(nivelAgencia);
			return nivelAgencia;
		}
		else {
			nivelAgencia.setDatHorAlteracao(LocalDateTime.now());
			nivelAgencia.setIdUsuarioUpd(idUsuario);
		}
		// merge returns the managed instance, which may not be the argument, so callers should
		// keep the returned object.
		return em.merge(nivelAgencia);
	}
	
	
	public Integer getNextId(Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.idNivel) ");
		sqlMax.append(" FROM NivelAgencia nvl ");
		sqlMax.append(" WHERE nvl.id.idEmpresa = :idEmpresa ");

		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);

		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		}
		catch (NoResultException nreExc) {
			lastId = null;
		}

		// MAX over no rows yields null rather than throwing, so a company's first level gets 1; if
		// the highest existing idNivel is 4, the result is 5.
		return (lastId == null ? 1 : (lastId += 1));
	}

	@Override
	public void delete(NivelAgencia nivelAgencia) {
		em.remove(nivelAgencia);
	}
	
	
	public NivelAgencia getById(Integer idNivelAgencia, Integer idEmpresa) {
		StringBuilder sqlGet = new StringBuilder();
		sqlGet.append(" FROM NivelAgencia nivl ");
		sqlGet.append(" WHERE id.idNivel = :idNivelAgencia ");
		sqlGet.append(" AND id.idEmpresa = :idEmpresa ");
		
		Query qryGet = em.createQuery(sqlGet.toString());
		qryGet.setParameter("idNivelAgencia", idNivelAgencia);
		qryGet.setParameter("idEmpresa", idEmpresa);
		
		try {
			// Both key parts are bound, so at most one row can match and NonUniqueResultException
			// cannot arise from duplicates.
			return (NivelAgencia) qryGet.getSingleResult();
		}
		catch (NoResultException nreExc) {
			return null;
		}
	}
	
	
	
	public List<NivelAgencia> findAll(Integer idEmpresa, String search) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM NivelAgencia nivl ");
		sqlFind.append(" WHERE nivl.id.idEmpresa = :idEmpresa ");
		
		// A null, empty or whitespace-only search skips the filter; the same test is repeated when
		// binding, and the two must stay identical or the query will have a missing or unknown
		// parameter.
		if ((search != null) && (!search.trim().equals("")))
			sqlFind.append(" AND UPPER(nivl.descricao) LIKE :search ");
			
		sqlFind.append(" ORDER BY nivl.descricao ");
		
		TypedQuery<NivelAgencia> qryFind = em.createQuery(sqlFind.toString(), NivelAgencia.class);
		qryFind.setParameter("idEmpresa", idEmpresa);

		if ((search!= null) && (!search.trim().equals("")))
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		
		return qryFind.getResultList();
	}
}
