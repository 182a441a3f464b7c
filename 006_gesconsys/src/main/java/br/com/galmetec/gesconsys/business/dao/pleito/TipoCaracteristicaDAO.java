/*
 * Stores and queries TipoCaracteristica rows one company at a time: listing and lookup both filter
 * on idEmpresa and eagerly fetch the linked empresa. Saving stamps insert or update audit data and
 * then merges, and deleting removes a managed instance.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TipoCaracteristicaDAO extends SimpleJpaRepository<TipoCaracteristica, Integer> {

	private EntityManager em;
	
	public TipoCaracteristicaDAO(EntityManager entityManager) {
		super(TipoCaracteristica.class, entityManager);
        this.em = entityManager;
	}
	
	public TipoCaracteristica saveTipoCaracteristica(TipoCaracteristica caracteristica, Integer idUsuario) {
		// New versus existing is decided by the creation timestamp, not the id, so an entity with
		// an id but no datHorCadastro is stamped as an insert.
		if (caracteristica.getDatHorCadastro() == null) {
			caracteristica.setDatHorCadastro(LocalDateTime.now());
			caracteristica.setIdUsuarioIns(idUsuario);
		} else {
			caracteristica.setDatHorAlteracao(LocalDateTime.now());
			caracteristica.setIdUsuarioUpd(idUsuario);
		}
		
		// The merged, managed copy is returned; the argument itself does not become managed.
		return em.merge(caracteristica);
	}
	
	public void deleteTipoCaracteristica(TipoCaracteristica caracteristica) {
		// Needs an instance managed by the current persistence context, otherwise remove throws
		// IllegalArgumentException.
		em.remove(caracteristica);
	}
	
	public List<TipoCaracteristica> findAll(String searchContent, Integer idEmpresa) {
        StringBuilder sqlTipoCarac = new StringBuilder();
        sqlTipoCarac.append(" FROM TipoCaracteristica crc ");
        sqlTipoCarac.append("   LEFT JOIN FETCH crc.empresa AS empresa ");
        sqlTipoCarac.append(" WHERE crc.idEmpresa = :idEmpresa ");
        // Only null or empty text skips the filter; a blank such as " " still adds it and binds "%
        // %". Case is ignored by uppercasing both sides.
        if (searchContent != null && !searchContent.isEmpty()) {
        	sqlTipoCarac.append(" AND UPPER(crc.descricao) LIKE :search ");
        }
        
        Query qryCarac = em.createQuery(sqlTipoCarac.toString());
        if (searchContent != null && !searchContent.isEmpty()) {
        	qryCarac.setParameter("search", "%" + searchContent.toUpperCase() + "%");
        }
        // Always bound, so a null idEmpresa matches no rows rather than all of them.
        qryCarac.setParameter("idEmpresa", idEmpresa);
        
        return qryCarac.getResultList();
	}
	
	public TipoCaracteristica getById(Integer idCaracteristica, Integer idEmpresa) {
		StringBuilder sqlCarac = new StringBuilder();
		sqlCarac.append(" FROM TipoCaracteristica crc ");
		sqlCarac.append("   LEFT JOIN FETCH crc.empresa AS empresa ");
		sqlCarac.append(" WHERE crc.idEmpresa = :idEmpresa ");
		sqlCarac.append(" AND crc.id = :idTipo ");
		
		Query qryCarac = em.createQuery(sqlCarac.toString());
		qryCarac.setParameter("idEmpresa", idEmpresa);
		qryCarac.setParameter("idTipo", idCaracteristica);
		
		// A row with the right id but another company is not found, and any miss returns null.
		try {
			return (TipoCaracteristica) qryCarac.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
}
