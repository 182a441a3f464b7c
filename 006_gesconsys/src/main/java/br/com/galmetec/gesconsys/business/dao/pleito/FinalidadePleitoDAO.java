/*
 * Handles FinalidadePleito records through one EntityManager. It offers a merge-based save that
 * records who created or last changed a record and when, removal of a managed instance, a lookup
 * by id that returns null when absent, and a description search.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.FinalidadePleito;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class FinalidadePleitoDAO extends SimpleJpaRepository<FinalidadePleito, Integer>
{
    private EntityManager em;

    /**
     * Spring supplies the EntityManager; it is passed to the superclass and also kept for the
     * hand-written queries.
     */
    public FinalidadePleitoDAO(EntityManager entityManager)
    {
        super(FinalidadePleito.class, entityManager);
        this.em = entityManager;
    }
    
    /**
     * A null id stamps datHorCadastro and idUsuarioIns; otherwise datHorAlteracao and idUsuarioUpd
     * are stamped. Callers should go on with the returned instance, since merge may return a
     * managed copy rather than the argument.
     */
    public FinalidadePleito save(FinalidadePleito finalidadePleito,
                                 Integer idUsuario)
    {
        if(finalidadePleito.getId() == null)
        {
            finalidadePleito.setDatHorCadastro(LocalDateTime.now());
            finalidadePleito.setIdUsuarioIns(idUsuario);
        }
        else
        {
            finalidadePleito.setDatHorAlteracao(LocalDateTime.now());
            finalidadePleito.setIdUsuarioUpd(idUsuario);
        }
        
        return this.em.merge(finalidadePleito);
    }

    /**
     * em.remove accepts only a managed entity, so callers must pass one loaded in the current
     * persistence context.
     */
    @Override
    public void delete(FinalidadePleito finalidadePleito)
    {
        this.em.remove(finalidadePleito);
    }

    @Override
    public FinalidadePleito getById(Integer idFinalidadePleito)
    {
        StringBuilder sqlFinal = new StringBuilder();
        
        sqlFinal.append(" FROM FinalidadePleito fpp ");
        sqlFinal.append(" WHERE id = :idFinalidadePleito ");
        
        Query qryFinal = this.em.createQuery(sqlFinal.toString());
        qryFinal.setParameter("idFinalidadePleito", idFinalidadePleito);
        
        try
        {
            return ((FinalidadePleito) qryFinal.getSingleResult());
        }
        catch(NoResultException nreExc)
        {
            return null;
        }
    }
		
    /**
     * Lists purposes alphabetically by descricao, either all of them or those whose upper-cased
     * description contains the search, e.g. "obra" bound as "%OBRA%". A search of only spaces
     * counts as none.
     */
    public List<FinalidadePleito> findAll(String search)
    {
        StringBuilder sqlFinalidadePleito = new StringBuilder();
        
        sqlFinalidadePleito.append(" FROM FinalidadePleito fpp ");
        
        if(search != null && !search.trim().equals(""))
        {
            sqlFinalidadePleito.append(" WHERE UPPER(fpp.descricao) LIKE :search ");
        }
        
        sqlFinalidadePleito.append(" ORDER BY fpp.descricao ");
        
        Query qryFinalidadePleitos = this.em.createQuery(sqlFinalidadePleito.toString());
        
        if(search != null && !search.trim().equals(""))
        {
            qryFinalidadePleitos.setParameter("search", "%" + search.toUpperCase() + "%");
        }
        
        return qryFinalidadePleitos.getResultList();
    }
}
