/*
 * Manages adjustment index records for one company, with audit stamps on save and revisao loaded
 * together with each index. save stamps creation time and user when datHorCadastro is empty, and
 * alteration time and user otherwise, then merges. findAll is scoped to idEmpresa with an optional
 * description search, and getById looks up a single record across companies.
 */
package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class IndiceReajusteDAO extends SimpleJpaRepository<IndiceReajuste, Integer> {

    private EntityManager em;

    public IndiceReajusteDAO(final EntityManager entityManager) {
        super(IndiceReajuste.class, entityManager);
        this.em = entityManager;
    }

    public IndiceReajuste save(IndiceReajuste indice, Integer idUsuario) {
    	
    	// The empty creation stamp marks a new record; once set, later saves record only the
    	// alteration time and user.
    	if (indice.getDatHorCadastro() == null) {
    		indice.setDatHorCadastro(LocalDateTime.now());
    		indice.setIdUsuarioIns(idUsuario);
    	}
    	else {
    		indice.setDatHorAlteracao(LocalDateTime.now());
    		indice.setIdUsuarioUpd(idUsuario);
    	}
        return em.merge(indice);
    }

    public void deleteIndiceReajuste(IndiceReajuste indice) {
        // remove needs a managed instance; a detached one has to be loaded in the current
        // persistence context first.
        em.remove(indice);
    }
    
    public List<IndiceReajuste> findAll(String searchContent, Integer idEmpresa) {
    	
    	StringBuilder sqlIndice = new StringBuilder();
    	
        sqlIndice.append(" FROM IndiceReajuste crc ");
        // revisao is fetched in the same query so each returned index carries it without further
        // loads.
        sqlIndice.append("   LEFT JOIN FETCH crc.revisao AS rvs ");
        sqlIndice.append(" WHERE crc.idEmpresa = :idEmpresa ");
        // Optional case-insensitive substring filter on descricao, e.g. "ipc" becomes "%IPC%".
        if (searchContent != null && !searchContent.isEmpty()) {
            sqlIndice.append(" AND UPPER(crc.descricao) LIKE :search ");
        }

        Query qryIndice = em.createQuery(sqlIndice.toString());
        if (searchContent != null && !searchContent.isEmpty()) {
        	qryIndice.setParameter("search", "%"+searchContent.toUpperCase()+"%");
        }
        // idEmpresa is always bound because the company filter is unconditional in the query text.
        qryIndice.setParameter("idEmpresa", idEmpresa);

        return qryIndice.getResultList();
    }
    
    /**
     * Unlike the repository's getById, returns null when the id is absent and loads revisao
     * eagerly.
     */
    @Override
    public IndiceReajuste getById(Integer idIndice) {
        
    	StringBuilder sqlIndice = new StringBuilder();
    	
        sqlIndice.append(" FROM IndiceReajuste crc ");
        sqlIndice.append("   LEFT JOIN FETCH crc.revisao AS revisao ");
        sqlIndice.append(" WHERE crc.id = :idIndice ");

        Query qryIndice = em.createQuery(sqlIndice.toString());
        qryIndice.setParameter("idIndice", idIndice);
        
        try {
        	return (IndiceReajuste) qryIndice.getSingleResult();
        }
        catch (NoResultException nreExc) {
        	return null;
        }
    }
    
}
