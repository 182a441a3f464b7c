/*
 * Stores notification classes by a single Integer id within a company: JPQL lookup and text
 * search, saving with audit stamps through merge, and removal through the EntityManager.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoClasseDAO extends SimpleJpaRepository<NotificacaoClasse, Integer>
{
    private EntityManager em;


    public NotificacaoClasseDAO(EntityManager entityManager) 
    {
        super(NotificacaoClasse.class, entityManager);
        this.em = entityManager;
    }

    /**
     * Overrides the inherited lookup so an unknown id yields null instead of an exception.
     */
    @Override
    public NotificacaoClasse getById(Integer idClasse)
    {
        StringBuilder sqlId = new StringBuilder();
        sqlId.append(" FROM NotificacaoClasse stp ");
        sqlId.append(" WHERE stp.id = :idClasse ");

        Query qryId = em.createQuery(sqlId.toString());
        qryId.setParameter("idClasse", idClasse);
        try 
        {
            return (NotificacaoClasse)qryId.getSingleResult();
        }
        catch(NoResultException nreExc)
        {
            return null;
        }
    }

    /**
     * Ordered by descricao. A non-blank search adds a case-insensitive contains filter, since both
     * sides are upper-cased and wrapped in %: "ab" becomes "%AB%". The parameter is bound under
     * the same test that added it.
     */
    public List<NotificacaoClasse> findAll(Integer idEmpresa, String search) 
    {
        StringBuilder sqlFind = new StringBuilder();
        sqlFind.append(" FROM NotificacaoClasse stp ");
        sqlFind.append(" WHERE stp.idEmpresa = :idEmpresa ");
        if(search != null && !search.trim().equals(""))
            sqlFind.append("  AND UPPER(stp.descricao) LIKE :search");
        sqlFind.append(" ORDER BY stp.descricao ");

        Query qryFind = em.createQuery(sqlFind.toString());
        qryFind.setParameter("idEmpresa", idEmpresa);

        if(search != null && !search.trim().equals(""))
            qryFind.setParameter("search", "%" + search.toUpperCase() + "%");

        return qryFind.getResultList();
    }

    /**
     * A null id marks a new record and stamps the insert fields; otherwise the alteration fields
     * are stamped. Callers should keep the returned managed instance.
     */
    public NotificacaoClasse save(NotificacaoClasse classe, Integer idUsuario) 
    {
        if (classe.getId() == null) 
        {
            classe.setDatHorCadastro(LocalDateTime.now());
            classe.setIdUsuarioIns(idUsuario);
        }
        else 
        {
            classe.setDatHorAlteracao(LocalDateTime.now());
            classe.setIdUsuarioUpd(idUsuario);
        }
        return em.merge(classe);
    }

    /**
     * em.remove accepts only an instance managed in the current persistence context, so a detached
     * one must be loaded or merged first.
     */
    @Override
    public void delete(NotificacaoClasse classe) 
    {
        em.remove(classe);
    }

}
