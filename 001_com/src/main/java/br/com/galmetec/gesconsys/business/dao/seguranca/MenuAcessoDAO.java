/*
 * Loads menu entries ordered by id, parent id and position, filtering by the restrito column for
 * callers without admin access.
 */
package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.MenuAcesso;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unchecked")
public class MenuAcessoDAO extends SimpleJpaRepository<MenuAcesso, Integer>{

	private EntityManager em;
	
	public MenuAcessoDAO(EntityManager entityManager) {
		super(MenuAcesso.class, entityManager);
		this.em = entityManager;
	}
	
	public List<MenuAcesso> findAll(Boolean acessoAdmin) {
		StringBuilder sqlMenu = new StringBuilder();
		sqlMenu.append(" FROM MenuAcesso mnu ");
		// A null flag counts as non-admin, so those callers see only entries whose restrito equals
		// 0, while admins get every entry.
		if (acessoAdmin==null || !acessoAdmin) 
			sqlMenu.append(" WHERE mnu.restrito = :statusFalse ");
		sqlMenu.append(" ORDER BY mnu.id, mnu.idMenuPai, mnu.ordem");

		Query qryMenu = em.createQuery(sqlMenu.toString());
		if (acessoAdmin==null || !acessoAdmin) 
			qryMenu.setParameter("statusFalse", 0);
		
		return qryMenu.getResultList();
	}

}
