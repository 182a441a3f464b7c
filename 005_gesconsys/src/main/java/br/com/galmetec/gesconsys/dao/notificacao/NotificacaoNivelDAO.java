/*
 * Stores notification levels by a single Integer id within a company: save with audit stamps
 * through merge, removal through the EntityManager, and JPQL search and lookup.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoNivelDAO extends SimpleJpaRepository<NotificacaoNivel, Integer>
{
    private EntityManager em;


    public NotificacaoNivelDAO(EntityManager entityManager) 
    {
        super(NotificacaoNivel.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A null id means insert, so the insert time and user are stamped; otherwise the alteration
     * pair is. Use the returned managed instance, not the argument.
     */
    public NotificacaoNivel save(NotificacaoNivel nivel, Integer idUsuario) 
    {
        if (nivel.getId() == null) 
        {
            nivel.setDatHorCadastro(LocalDateTime.now());
            nivel.setIdUsuarioIns(idUsuario);
        }
        else 
        {
            nivel.setDatHorAlteracao(LocalDateTime.now());
            nivel.setIdUsuarioUpd(idUsuario);
        }
        return em.merge(nivel);
    }

    /**
     * Needs an instance managed in the current persistence context; em.remove rejects a detached
     * one.
     */
    @Override
    public void delete(NotificacaoNivel nivel) 
    {
        em.remove(nivel);
    }

    /**
     * Ordered by nivel. A non-blank search adds a case-insensitive contains filter: "ab" is bound
     * as "%AB%" and compared with UPPER(nvl.nivel). The search parameter is bound under the same
     * test that added it.
     */
    public List<NotificacaoNivel> findAll(Integer idEmpresa, String search) 
    {
        StringBuilder sqlNivel = new StringBuilder();
        sqlNivel.append(" FROM NotificacaoNivel nvl ");
        sqlNivel.append(" WHERE nvl.idEmpresa = :idEmpresa ");
        if(search != null && !search.trim().equals(""))
            sqlNivel.append(" AND UPPER(nvl.nivel) LIKE :search ");
        sqlNivel.append(" ORDER BY nvl.nivel ");

        Query qryNivel = em.createQuery(sqlNivel.toString());
        qryNivel.setParameter("idEmpresa", idEmpresa);
        if(search != null && !search.trim().equals(""))
            qryNivel.setParameter("search", "%" + search.toUpperCase() + "%");

        return qryNivel.getResultList();
    }

    /**
     * Overrides the inherited lookup so an unknown id yields null instead of an exception.
     */
    @Override
    public NotificacaoNivel getById(Integer idNivel)
    {
        StringBuilder sqlNivel = new StringBuilder();
        sqlNivel.append(" FROM NotificacaoNivel cid ");
        sqlNivel.append(" WHERE id = :idNivel ");

        Query qryNivel = em.createQuery(sqlNivel.toString());
        qryNivel.setParameter("idNivel", idNivel);
        try 
        {
            return (NotificacaoNivel)qryNivel.getSingleResult();
        }
        catch(NoResultException nreExc)
        {
            return null;
        }
    }

}
