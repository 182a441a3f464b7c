/*
 * Stores history index records with audit stamps, removes them and reads them by id or by
 * reference text. save sets creation time and inserting user when datHorCadastro is empty, and
 * alteration time and updating user otherwise, then merges and returns the managed copy. The
 * finders cover all records, with no company filter.
 */
package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.IndiceHistorico;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class IndiceHistoricoDAO extends SimpleJpaRepository<IndiceHistorico, Integer> {

    private EntityManager em;

    public IndiceHistoricoDAO(final EntityManager entityManager) {
        super(IndiceHistorico.class, entityManager);
        this.em = entityManager;
    }

    public IndiceHistorico save(IndiceHistorico indice, Integer idUsuario) {
    	
    	// A missing creation stamp is what marks the record as new; later saves keep it and touch
    	// only the alteration fields.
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

    public void deleteIndiceHistorico(IndiceHistorico indice) {
        // JPA remove accepts only a managed instance; a detached object, such as one kept from an
        // earlier transaction, must be reloaded or merged first.
        em.remove(indice);
    }
    
    public List<IndiceHistorico> findAll(String searchContent) {
    	
    	StringBuilder sqlIndice = new StringBuilder();
    	
        sqlIndice.append(" FROM IndiceHistorico crc ");
        // Without search text every record is returned; otherwise a case-insensitive substring
        // match on referencia.
        if (searchContent != null && !searchContent.isEmpty()) {
            sqlIndice.append(" WHERE UPPER(crc.referencia) LIKE :search ");
        }

        Query qryIndice = em.createQuery(sqlIndice.toString());
        if (searchContent != null && !searchContent.isEmpty()) {
        	qryIndice.setParameter("search", "%"+searchContent.toUpperCase()+"%");
        }

        return qryIndice.getResultList();
    }
    
    /**
     * Overrides the repository's getById to run a query and return null when nothing matches,
     * instead of a lazy reference.
     */
    @Override
    public IndiceHistorico getById(Integer idIndice) {
        
    	StringBuilder sqlIndice = new StringBuilder();
    	
        sqlIndice.append(" FROM IndiceHistorico crc ");
        sqlIndice.append(" WHERE crc.id = :idIndice ");

        Query qryIndice = em.createQuery(sqlIndice.toString());
        qryIndice.setParameter("idIndice", idIndice);
        
        try {
        	return (IndiceHistorico) qryIndice.getSingleResult();
        }
        catch (NoResultException nreExc) {
        	return null;
        }
    }
    
}
