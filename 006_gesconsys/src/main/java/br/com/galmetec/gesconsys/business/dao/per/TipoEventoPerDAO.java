/*
 * Reads and writes TipoEventoPer records through the shared EntityManager: a description search, a
 * lookup by id that yields null when absent, an audited save through merge and a delete that
 * removes a managed instance.
 */
package br.com.galmetec.gesconsys.business.dao.per;

import br.com.galmetec.gesconsys.beans.per.TipoEventoPer;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TipoEventoPerDAO extends SimpleJpaRepository<TipoEventoPer, Integer>
{
    private EntityManager em;

    public TipoEventoPerDAO(EntityManager entityManager) 
    {
        super(TipoEventoPer.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A null or empty searchTxt returns every type, ordered by descricao. Otherwise the match is a
     * case-insensitive substring test: "man" is bound as "%MAN%" against the upper-cased
     * description. Any % or _ in the text also act as wildcards.
     */
    public List<TipoEventoPer> findAll(String searchTxt)
    {
        StringBuilder sqlPer = new StringBuilder();
        
        sqlPer.append(" FROM TipoEventoPer per ");
        if(searchTxt != null && !searchTxt.isEmpty())
        {
            sqlPer.append(" WHERE UPPER(per.descricao) LIKE :searchTxt ");
        }
        sqlPer.append(" ORDER BY per.descricao ");
        
        Query qryPer = this.em.createQuery(sqlPer.toString());
        if(searchTxt != null && !searchTxt.isEmpty())
        {
            qryPer.setParameter("searchTxt", "%" + searchTxt.toUpperCase() + "%");
        }
        
        return qryPer.getResultList();
    }
    
    @Override
    public TipoEventoPer getById(Integer idTipoEvento) 
    {
        StringBuilder sqlPer = new StringBuilder();
            
        sqlPer.append(" FROM TipoEventoPer per ");
        sqlPer.append(" WHERE per.id = :idTipoEvento ");
            
        Query qryEventoPer = this.em.createQuery(sqlPer.toString());
        qryEventoPer.setParameter("idTipoEvento", idTipoEvento);
            
        try
        {
            return ((TipoEventoPer) qryEventoPer.getSingleResult());
        }    
        catch(NoResultException nreExc)
        {
            return null;
        }
    }
        
    /**
     * A null id marks a new record, which gets its creation time and the inserting user; otherwise
     * it gets the alteration time and the updating user. The managed copy from merge is returned.
     */
    public TipoEventoPer save(TipoEventoPer eventoPer, 
                            Integer idUsuario)
    {
        if(eventoPer.getId() == null)
        {
            eventoPer.setDatHorCadastro(LocalDateTime.now());
            eventoPer.setIdUsuarioIns(idUsuario);
        }
        else
        {
            eventoPer.setDatHorAlteracao(LocalDateTime.now());
            eventoPer.setIdUsuarioUpd(idUsuario);
        }
        
        eventoPer = this.em.merge(eventoPer);
        return eventoPer;
    }

    /**
     * Calls em.remove directly, so the argument must be managed in the current persistence
     * context.
     */
    @Override
    public void delete(TipoEventoPer eventoPer) 
    {
        this.em.remove(eventoPer);
    }
}
