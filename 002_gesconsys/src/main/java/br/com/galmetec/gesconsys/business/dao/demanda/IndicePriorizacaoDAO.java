/*
 * Persists and reads IndicePriorizacao rows through the shared EntityManager. It builds on Spring
 * Data's SimpleJpaRepository but replaces delete and getById with its own versions and adds a save
 * that takes the acting user. Saving stamps audit fields according to whether the entity already
 * has an id, then merges it. Lookups return null instead of throwing when nothing matches.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.IndicePriorizacao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class IndicePriorizacaoDAO extends SimpleJpaRepository<IndicePriorizacao, Integer> {

    private EntityManager em;

    public IndicePriorizacaoDAO(EntityManager entityManager) {
        super(IndicePriorizacao.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A null id marks a new row, so only the creation time and inserting user are set; otherwise
     * only the alteration pair is set. The merged copy is returned and callers should keep using
     * it, since merge does not make the argument itself managed.
     */
    public IndicePriorizacao save(IndicePriorizacao indice, Integer idUsuario) {
        if (indice.getId() == null) {
            indice.setDatHorCadastro(LocalDateTime.now());
            indice.setIdUsuarioIns(idUsuario);
        } else {
            indice.setDatHorAlteracao(LocalDateTime.now());
            indice.setIdUsuarioUpd(idUsuario);
        }

        indice = em.merge(indice);

        return indice;
    }

    @Override
    public void delete(IndicePriorizacao indice) {
        em.remove(indice);
    }

    @Override
    public IndicePriorizacao getById(Integer idIndice) {
        StringBuilder sqlInd = new StringBuilder();
        sqlInd.append(" FROM IndicePriorizacao ind ");
        sqlInd.append(" WHERE ind.id = :idIndice ");

        Query qryInd = em.createQuery(sqlInd.toString());
        qryInd.setParameter("idIndice", idIndice);

        try {
            return (IndicePriorizacao) qryInd.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    public List<IndicePriorizacao> findAll(Integer idEmpresa, String search) {
        StringBuilder sqlInd = new StringBuilder();
        sqlInd.append(" FROM IndicePriorizacao ind ");
        sqlInd.append(" WHERE ind.idEmpresa = :idEmpresa ");

        // The search is an exact match on descricao, not a partial one. A null search lists every
        // index of the company, sorted by descricao.
        if (search != null) {
            sqlInd.append(" AND ind.descricao = :search ");
        }

        sqlInd.append(" ORDER BY ind.descricao ");

        Query qryInd = em.createQuery(sqlInd.toString());
        qryInd.setParameter("idEmpresa", idEmpresa);

        if (search != null) {
            qryInd.setParameter("search", search);
        }

        return qryInd.getResultList();
    }

}
