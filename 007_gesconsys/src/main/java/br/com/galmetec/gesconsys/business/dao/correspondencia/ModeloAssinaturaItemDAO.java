/*
 * Loads the item rows of a signature template. Items are keyed by template id together with
 * further key fields. The only custom method is a lookup by template, and everything else is the
 * inherited SimpleJpaRepository behaviour bound to the same EntityManager.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinaturaItem;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinaturaItemPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ModeloAssinaturaItemDAO extends SimpleJpaRepository<ModeloAssinaturaItem, ModeloAssinaturaItemPK> {

	private EntityManager em;

	public ModeloAssinaturaItemDAO(EntityManager entityManager) {
		super(ModeloAssinaturaItem.class, entityManager);
		this.em = entityManager;
	}
	
	/**
	 * Returns the items whose key carries this template id, in no set order, or an empty list when
	 * the template has none.
	 */
	public List<ModeloAssinaturaItem> findByModelo( Integer idModelo ) {
		
		StringBuilder sqlModel = new StringBuilder();
		sqlModel.append(" FROM ModeloAssinaturaItem mai ");
		sqlModel.append(" WHERE mai.id.idModelo = :idModelo ");
		
		Query qryModel = em.createQuery(sqlModel.toString());
		qryModel.setParameter("idModelo", idModelo);
		
		return (List<ModeloAssinaturaItem>) qryModel.getResultList();
		
	}

}
