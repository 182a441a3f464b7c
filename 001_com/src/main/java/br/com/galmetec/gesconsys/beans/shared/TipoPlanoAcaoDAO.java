/*
 * Repository for TipoPlanoAcao that scopes every query to one company. It lists and fetches types
 * with JPQL and numbers new types per company as the company's highest number plus one. save
 * chooses between insert and update by checking whether the key already has a type number.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TipoPlanoAcaoDAO extends SimpleJpaRepository<TipoPlanoAcao, Integer> {
	
	private EntityManager em;
	
	public TipoPlanoAcaoDAO(EntityManager entityManager) {
		super(TipoPlanoAcao.class, entityManager);
		em = entityManager;
	}
	
	public List<TipoPlanoAcao> findAll(Integer idEmpresa, String search) {
		StringBuilder 	sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM TipoPlanoAcao tpo ");
		sqlTipo.append(" WHERE id.idEmpresa = :idEmpresa ");
		// Null or empty search skips the filter; for example "ab" becomes "%AB%" and matches
		// descriptions containing ab in any case.
		if (search != null && !search.equals("")) {
			sqlTipo.append(" AND UPPER(tpo.descricao) LIKE :search ");
		}
		sqlTipo.append(" ORDER BY tpo.descricao ");
		Query qryTpo = em.createQuery(sqlTipo.toString());
		// Must use the same test as the clause above, because JPA rejects a parameter that the
		// query does not declare.
		if (search != null && !search.equals("")) {
			qryTpo.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		qryTpo.setParameter("idEmpresa", idEmpresa);
		return qryTpo.getResultList();
	}

	/**
	 * Returns null rather than throwing when the company has no type with that number.
	 */
	public TipoPlanoAcao getById(Integer idEmpresa, Integer idTipo) {
		StringBuilder 	sqlTpo = new StringBuilder();
		sqlTpo.append(" FROM TipoPlanoAcao ");
		sqlTpo.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlTpo.append(" AND id.idTipo = :idTipo ");
		Query qryTpo = em.createQuery(sqlTpo.toString());
		qryTpo.setParameter("idEmpresa", idEmpresa);
		qryTpo.setParameter("idTipo", idTipo);
		try {
			return (TipoPlanoAcao) qryTpo.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * MAX over no rows gives null, so a company's first type gets 1; if the highest is 4, the next
	 * is 5.
	 */
	private Integer getNextId(Integer idEmpresa) {
		StringBuilder 	sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.idTipo) ");
		sqlMax.append(" FROM TipoPlanoAcao ppa ");
		sqlMax.append(" WHERE ppa.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		return lastId == null ? 1 : ++lastId;
	}

	/**
	 * A null idTipo means a new row: it gets the next number and insert stamps. Otherwise only the
	 * update stamps are set. Callers must use the returned managed copy from merge.
	 */
	public TipoPlanoAcao save(TipoPlanoAcao tipo, Integer idUsuario) {
		if (tipo.getId().getIdTipo() == null) {
			tipo.getId().setIdTipo(getNextId(tipo.getId().getIdEmpresa()));
			tipo.setDatHorCadastro(LocalDateTime.now());
			tipo.setIdUsuarioIns(idUsuario);
		} else {
			tipo.setDatHorAlteracao(LocalDateTime.now());
			tipo.setIdUsuarioUpd(idUsuario);
		}
		tipo = em.merge(tipo);
		return tipo;
	}
	
	

	@Override
	public void delete(TipoPlanoAcao tipo) {
		em.remove(tipo);
	}

	
}
