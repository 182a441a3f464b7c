/*
 * Stores notification groups by a single Integer id within a company: save with audit stamps
 * through merge, removal through the EntityManager, and JPQL search and lookup.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoGrupoDAO extends SimpleJpaRepository<NotificacaoGrupo, Integer>
{
    private EntityManager em;


    public NotificacaoGrupoDAO(EntityManager entityManager) 
    {
        super(NotificacaoGrupo.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A null id marks a new group and stamps the insert fields; otherwise the alteration fields
     * get the current time and user. The managed copy from merge is returned.
     */
    public NotificacaoGrupo save(NotificacaoGrupo grupo, Integer idUsuario) 
    {
        if (grupo.getId() == null) 
        {
            grupo.setDatHorCadastro(LocalDateTime.now());
            grupo.setIdUsuarioIns(idUsuario);
        }
        else 
        {
            grupo.setDatHorAlteracao(LocalDateTime.now());
            grupo.setIdUsuarioUpd(idUsuario);
        }
        return em.merge(grupo);
    }

    /**
     * The group must be managed in the current persistence context; em.remove rejects a detached
     * instance.
     */
    @Override
    public void delete(NotificacaoGrupo grupo) 
    {
        em.remove(grupo);
    }

    /**
     * Ordered by grupo name. A non-blank search adds a case-insensitive contains match: "ab" is
     * bound as "%AB%" against UPPER(grp.grupo). The parameter is bound under the same test that
     * adds the condition.
     */
    public List<NotificacaoGrupo> findAll(Integer idEmpresa, String search) 
    {
        StringBuilder sqlGrupo = new StringBuilder();
        sqlGrupo.append(" FROM NotificacaoGrupo grp ");
        sqlGrupo.append(" WHERE grp.idEmpresa = :idEmpresa ");
        if(search != null && !search.trim().equals(""))
            sqlGrupo.append(" AND UPPER(grp.grupo) LIKE :search ");
        sqlGrupo.append(" ORDER BY grp.grupo ");

        Query qryGrupo = em.createQuery(sqlGrupo.toString());
        qryGrupo.setParameter("idEmpresa", idEmpresa);
        if(search != null && !search.trim().equals(""))
            qryGrupo.setParameter("search", "%" + search.toUpperCase() + "%");

        return qryGrupo.getResultList();
    }

    /**
     * Overrides the inherited lookup so a missing id yields null rather than an exception.
     */
    @Override
    public NotificacaoGrupo getById(Integer idGrupo)
    {
        StringBuilder sqlGrupo = new StringBuilder();
        sqlGrupo.append(" FROM NotificacaoGrupo ");
        sqlGrupo.append(" WHERE id = :idGrupo ");

        Query qryGrupo = em.createQuery(sqlGrupo.toString());
        qryGrupo.setParameter("idGrupo", idGrupo);
        try 
        {
            return (NotificacaoGrupo)qryGrupo.getSingleResult();
        }
        catch(NoResultException nreExc)
        {
            return null;
        }
    }

}
