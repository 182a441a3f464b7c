/*
 * Stores and queries FaixaValor records through the shared EntityManager: an audited save through
 * merge, removal of a managed instance, a lookup by id that returns null when absent, and a
 * description search ordered by descricao.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class FaixaValorDAO extends SimpleJpaRepository<FaixaValor, Integer>
{
    private EntityManager em;

    public FaixaValorDAO(EntityManager entityManager)
    {
        super(FaixaValor.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A null id means a new record, which gets its creation time and the inserting user; otherwise
     * it gets the alteration time and the updating user. Callers should use the returned merged
     * copy.
     */
    public FaixaValor save(FaixaValor faixaValor,
                           Integer idUsuario)
    {
        if(faixaValor.getId() == null)
        {
            faixaValor.setDatHorCadastro(LocalDateTime.now());
            faixaValor.setIdUsuarioIns(idUsuario);
        }
        else
        {
            faixaValor.setDatHorAlteracao(LocalDateTime.now());
            faixaValor.setIdUsuarioUpd(idUsuario);
        }
        
        return this.em.merge(faixaValor);
    }

    @Override
    public void delete(FaixaValor faixaValor) 
    {
        this.em.remove(faixaValor);
    }

    @Override
    public FaixaValor getById(Integer idFaixa)
    {
        StringBuilder sqlFinal = new StringBuilder();
        
        sqlFinal.append(" FROM FaixaValor fpp ");
        sqlFinal.append(" WHERE id = :idFaixa ");
        
        Query qryFinal = this.em.createQuery(sqlFinal.toString());
        qryFinal.setParameter("idFaixa", idFaixa);
        
        try
        {
            // Only NoResultException becomes null; any other query failure propagates to the
            // caller.
            return (FaixaValor) qryFinal.getSingleResult();
        }
        catch(NoResultException nreExc)
        {
            return null;
        }
    }
		
    /**
     * A null or blank search returns every record. The blank test trims the text but the bound
     * value does not, so " ab" is bound as "% AB%" and the leading space must match too.
     */
    public List<FaixaValor> findAll(String search)
    {
        StringBuilder sqlFaixa = new StringBuilder();
        
        sqlFaixa.append(" FROM FaixaValor fpp ");
        
        if(search != null && !search.trim().equals(""))
        {
            sqlFaixa.append(" WHERE UPPER(fpp.descricao) LIKE :search ");
        }
        
        sqlFaixa.append(" ORDER BY fpp.descricao ");
        
        Query qryCpx = this.em.createQuery(sqlFaixa.toString());
        
        if(search != null && !search.trim().equals(""))
        {
            qryCpx.setParameter("search", "%" + search.toUpperCase() + "%");
        }
        
        return qryCpx.getResultList();
    }
}
