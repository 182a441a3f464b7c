/*
 * Reads and writes EventoCronogramaPer rows with hand-built JPQL over one injected EntityManager,
 * which every method shares. Single-row lookups go by id or by company, revision, item, event type
 * and year, and turn an empty result into null. findAll adds a WHERE clause for each filter that
 * is non-null and then binds parameters under the same tests. save stamps audit fields before
 * merging; remove deletes through the persistence context and deleteCronogramaPer deletes with a
 * bulk statement.
 */
package br.com.galmetec.gesconsys.business.dao.per;

import br.com.galmetec.gesconsys.beans.per.EventoCronogramaPer;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class EventoCronogramaPerDAO extends SimpleJpaRepository<EventoCronogramaPer, Integer> 
{
    /**
     * The same EntityManager given to the superclass, kept so the custom methods can build
     * queries.
     */
    private EntityManager em;

    public EventoCronogramaPerDAO(EntityManager entityManager) 
    {
        super(EventoCronogramaPer.class, entityManager);
        this.em = entityManager;
    }

    /**
     * Replaces the inherited lookup with a JPQL query, so a missing id gives null.
     */
    @Override
    public EventoCronogramaPer getById(Integer idEvento)
    {
        StringBuilder sqlEvt = new StringBuilder();
        
        sqlEvt.append(" FROM EventoCronogramaPer per ");
        sqlEvt.append(" WHERE id = :idEvento ");
        
        Query qryEvt = this.em.createQuery(sqlEvt.toString());
        qryEvt.setParameter("idEvento", idEvento);
        
        try
        {
            return (EventoCronogramaPer) qryEvt.getSingleResult();
        }
        catch(NoResultException nreExc)
        {
            return null;
        }
    }
    
    /**
     * Finds one event only when all five values match; nroItemPer is compared as text against
     * itemPer.
     */
    public EventoCronogramaPer getByCronograma(Integer idEmpresa, 
                                               Integer idRevisao,
                                               String nroItemPer,
                                               Integer tipoEvento,
                                               Integer nroAno)
    {
        StringBuilder sqlEvt = new StringBuilder();
        
        sqlEvt.append(" FROM EventoCronogramaPer per ");
        sqlEvt.append(" WHERE idEmpresa = :idEmpresa ");
        sqlEvt.append(" AND idRevisao = :idRevisao ");
        sqlEvt.append(" AND itemPer = :nroItemPer ");
        sqlEvt.append(" AND idTipoEvento = :tipoEvento ");
        sqlEvt.append(" AND anoEvento = :nroAno ");
        
        Query qryEvt = this.em.createQuery(sqlEvt.toString());
        qryEvt.setParameter("idEmpresa", idEmpresa);
        qryEvt.setParameter("idRevisao", idRevisao);
        qryEvt.setParameter("nroItemPer", nroItemPer);
        qryEvt.setParameter("tipoEvento", tipoEvento);
        qryEvt.setParameter("nroAno", nroAno);
        
        try
        {
            // Only the empty case becomes null; if more than one row matches, getSingleResult
            // throws NonUniqueResultException.
            return (EventoCronogramaPer) qryEvt.getSingleResult();
        }
        catch(NoResultException nreExc)
        {
            return null;
        }
    }
		
    public List<EventoCronogramaPer> findAll(Integer idEmpresa,
                                             Integer idRevisao,
                                             Integer idTipoFluxoCaixa,
                                             Integer idTipoEvento, 
                                             Boolean restrictRevisao)
    {
        StringBuilder sqlEvt = new StringBuilder();
        
        sqlEvt.append(" FROM EventoCronogramaPer per ");
        // The event type is loaded in the same query, and events without a type are still
        // returned.
        sqlEvt.append("   LEFT JOIN FETCH per.tipoEvento AS tip ");
        sqlEvt.append(" WHERE per.idEmpresa = :idEmpresa ");
        
        // If restrictRevisao is true, only that exact revision matches; false or null widens the
        // filter to earlier revisions. For example, idRevisao 3 gives revision 3 alone, or else
        // every revision numbered 3 or less.
        if(idRevisao != null)
        {
            if(restrictRevisao != null && restrictRevisao)
            {
                sqlEvt.append(" AND per.idRevisao = :idRevisao ");
            }
            else
            {
                sqlEvt.append(" AND per.idRevisao <= :idRevisao ");
            }
        }
        
        if(idTipoFluxoCaixa != null)
        {
            sqlEvt.append(" AND per.idTipoFluxoCaixa = :idTipoFluxoCxa ");
        }
        
        if(idTipoEvento != null)
        {
            sqlEvt.append(" AND per.idTipoEvento = :idTipoEvento ");
        }
        
        // Each parameter below is bound under the same null test that added its clause; binding a
        // name the query lacks, or leaving one unbound, makes JPA throw.
        Query qryEvt = this.em.createQuery(sqlEvt.toString());
        qryEvt.setParameter("idEmpresa", idEmpresa);
        
        if(idRevisao != null)
        {
            qryEvt.setParameter("idRevisao", idRevisao);
        }
        
        if(idTipoFluxoCaixa != null)
        {
            qryEvt.setParameter("idTipoFluxoCxa", idTipoFluxoCaixa);
        }
        
        if(idTipoEvento != null)
        {
            qryEvt.setParameter("idTipoEvento", idTipoEvento);
        }
        
        return qryEvt.getResultList();
    }
		
    /**
     * Insert or update is chosen by whether datHorCadastro is already set, not by id. Callers
     * should keep the instance that merge returns, which is the managed one.
     */
    public EventoCronogramaPer save(EventoCronogramaPer evento,
                                    Integer idUsuario)
    {
        if(evento.getDatHorCadastro() == null)
        {
            evento.setDatHorCadastro(LocalDateTime.now());
            evento.setIdUsuarioIns(idUsuario);
        }
        else
        {
            evento.setDatHorAlteracao(LocalDateTime.now());
            evento.setIdUsuarioUpd(idUsuario);
        }
        
        return this.em.merge(evento);
    }
		
    /**
     * em.remove throws IllegalArgumentException for a detached entity, so true is returned only
     * when the call succeeds.
     */
    public Boolean remove(EventoCronogramaPer evento)
    {
        this.em.remove(evento);
        return true;
    }
		
    /**
     * Deletes in bulk and returns the row count, 0 for an unknown id; an instance already loaded
     * in the persistence context is left as it is.
     */
    public Integer deleteCronogramaPer(Integer idEvento)
    {
        StringBuilder sqlDelete = new StringBuilder();
        
        sqlDelete.append(" DELETE FROM EventoCronogramaPer ");
        sqlDelete.append(" WHERE id = :idEvento ");
        
        Query qry = this.em.createQuery(sqlDelete.toString());
        qry.setParameter("idEvento", idEvento);
        return qry.executeUpdate();
    }
}
