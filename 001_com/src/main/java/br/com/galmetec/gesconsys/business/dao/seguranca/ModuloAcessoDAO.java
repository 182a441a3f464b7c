/*
 * Returns every system module sorted by id, replacing the base class findAll with a JPQL query on
 * the shared EntityManager.
 */
package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unchecked")
public class ModuloAcessoDAO extends SimpleJpaRepository<ModuloAcesso, Integer>{
	
	private EntityManager em;
	
	public ModuloAcessoDAO(EntityManager entityManager) {
		super(ModuloAcesso.class, entityManager);
		em = entityManager;
	}

	/**
	 * No filter is applied, so every module row is returned in ascending id order, and an empty
	 * table yields an empty list.
	 */
	@Override
	public List<ModuloAcesso> findAll() {
		// Busca todos os modulos do sistema
		StringBuilder sqlMod = new StringBuilder();
		sqlMod.append(" FROM ModuloAcesso mac ");		
		sqlMod.append(" ORDER BY mac.id ");
		
		Query qryMod = em.createQuery(sqlMod.toString());
		return qryMod.getResultList();
	}
}
