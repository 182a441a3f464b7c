/*
 * Stores and lists MapaKmlData rows through the injected EntityManager, alongside the generic
 * operations inherited from SimpleJpaRepository. save stamps the audit fields before merging, and
 * findAll filters by company with an optional case-insensitive description match.
 */
package br.com.galmetec.gesconsys.business.dao.geo;

import br.com.galmetec.gesconsys.beans.geo.MapaKmlData;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class MapaKmlDAO extends SimpleJpaRepository<MapaKmlData, Integer> {

	private EntityManager em;
	
	public MapaKmlDAO(EntityManager entityManager) {
		super(MapaKmlData.class, entityManager);
		this.em = entityManager;
	}
	
	/**
	 * A null id marks a new row, so creation time and inserting user are set; otherwise the
	 * alteration pair is set. It returns the managed instance from merge, not necessarily the
	 * argument.
	 */
	public MapaKmlData save(MapaKmlData mapaKml, Integer idUsuario) {
		if (mapaKml.getId() == null) {
			mapaKml.setDatHorCadastro(LocalDateTime.now());
			mapaKml.setIdUsuarioIns(idUsuario);
		} else {
			mapaKml.setDatHorAlteracao(LocalDateTime.now());
			mapaKml.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(mapaKml);
	}
	
	/**
	 * A search of "abc" becomes "%ABC%" and is matched against UPPER(descricao). A null or empty
	 * search drops both the clause and its parameter, so the two checks must stay in step.
	 */
	public List<MapaKmlData> findAll(Integer idEmpresa, String search) {
		StringBuilder sqlMap = new StringBuilder();
		sqlMap.append(" FROM MapaKmlData kml ");
		sqlMap.append(" WHERE idEmpresa = :idEmpresa ");
		
		if (search != null && !search.equals("")) {
			sqlMap.append(" AND UPPER(kml.descricao) LIKE :search ");
		}
		sqlMap.append(" ORDER BY kml.descricao ");
		
		Query qryMap = em.createQuery(sqlMap.toString());
		
		if (search != null && !search.equals("")) {
			qryMap.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		qryMap.setParameter("idEmpresa", idEmpresa);
		
		return qryMap.getResultList();
	}
}
