/*
 * Repository for ModeloMinuta that adds a filtered listing and an audited save to the inherited
 * Spring Data methods. Both use the same EntityManager that is passed to the superclass. findAll
 * builds a JPQL string one piece at a time and binds only the parameters whose filters were
 * appended. save stamps the insert or update audit fields, then merges and flushes.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ModeloMinutaDAO extends SimpleJpaRepository<ModeloMinuta, Integer> {
	
	private EntityManager em;
	
	public ModeloMinutaDAO(final EntityManager entityManager) {
		
		super(ModeloMinuta.class, entityManager);
		
		this.em = entityManager;
		
	}
	
	/**
	 * A null argument drops its filter. The area and entidade filters also accept rows where that
	 * column is null, so with idArea 4 a model that has no area still matches. LEFT JOIN FETCH
	 * loads area and entidade in the same query and keeps models that lack them.
	 */
	public List<ModeloMinuta> findAll(final Integer idEmpresa, final Integer idArea, final Integer idEntidade) {
		
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM ModeloMinuta tpp ");
		sqlTipo.append("   LEFT JOIN FETCH tpp.area AS area ");
		sqlTipo.append("   LEFT JOIN FETCH tpp.entidade AS etd ");
		// With 1=1 in place, every optional filter can start with AND.
		sqlTipo.append(" WHERE 1=1 ");
		
		if (idEmpresa != null) {
			sqlTipo.append(" AND tpp.idEmpresa = :idEmpresa ");
		}
		
		if (idArea != null) {
			sqlTipo.append(" AND (tpp.idArea = :idArea ");
			sqlTipo.append(" OR tpp.idArea IS NULL)");
		}
		
		if (idEntidade != null) {
			sqlTipo.append(" AND (tpp.idEntidade = :idEntidade ");
			sqlTipo.append(" OR tpp.idEntidade IS NULL)");
		}
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		if (idEmpresa != null) {
			qryTipo.setParameter("idEmpresa", idEmpresa);
		}
		
		if (idArea != null) {
			qryTipo.setParameter("idArea", idArea);
		}
		
		if (idEntidade != null) {
			qryTipo.setParameter("idEntidade", idEntidade);
		}
		
		return qryTipo.getResultList();
		
	}
	
	/**
	 * A null id means a new row, so only the insert date and user are set; otherwise only the
	 * change date and user are set. The caller must use the returned managed copy from merge, not
	 * the argument. flush sends the SQL now, so database errors surface inside this call.
	 */
	public ModeloMinuta save(ModeloMinuta modelo, final Integer idUsuario) {
		
		if (modelo.getId() == null) {
			modelo.setDatHorCadastro(LocalDateTime.now());
			modelo.setIdUsuarioIns(idUsuario);
		} else {
			modelo.setDatHorAlteracao(LocalDateTime.now());
			modelo.setIdUsuarioUpd(idUsuario);
		}
		
		modelo = em.merge(modelo);
		em.flush();
		
		return modelo;
		
	}
	

	/**
	 * Reloads the managed model from the database, overwriting unsaved changes.
	 */
	public void refresh(ModeloMinuta modelo) {
		em.refresh(modelo);
	}
}
