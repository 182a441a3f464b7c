/*
 * Data access for demand areas (DemandaArea), keyed by an integer id. save decides between insert
 * and update by whether the id is null, sets the creation or alteration audit fields to match, and
 * then merges. getById returns null when the area is absent. findAll lists a company's areas
 * ordered by description, with an optional case-insensitive substring filter.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.shared.DemandaArea;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaAreaDAO extends SimpleJpaRepository<DemandaArea, Integer> {

    private EntityManager em;

    /**
     * Construtor padrão.
     *
     * @param em
     */
    public DemandaAreaDAO(EntityManager em) {
        super(DemandaArea.class, em);
        this.em = em;
    }

    /**
     * Salva (inserir/alterar) os dados da área de demanda
     *
     * @param demandaArea
     * @param idUsuario
     */
    public DemandaArea save(DemandaArea demandaArea, Integer idUsuario) {
        // A null id is treated as an insert. For an existing id, for example 7, only
        // datHorAlteracao and idUsuarioUpd change, and the creation stamps stay as they were.
        if (demandaArea.getId() == null) {
            demandaArea.setDatHorCadastro(LocalDateTime.now());
            demandaArea.setIdUsuarioIns(idUsuario);
        } else {
            demandaArea.setDatHorAlteracao(LocalDateTime.now());
            demandaArea.setIdUsuarioUpd(idUsuario);
        }
        return em.merge(demandaArea);
    }

    /**
     * Exclui a área de demanda
     *
     * @param demandaArea
     */
    @Override
    public void delete(DemandaArea demandaArea) {
        em.remove(demandaArea);
    }

    /**
     * Retorna a área de demanda pelo seu id
     *
     * @param idDemandaArea
     * @return
     */
    @Override
    public DemandaArea getById(Integer idDemandaArea) {
        // Overrides the inherited lookup with a JPQL query, so an absent id yields null instead of
        // an exception.
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaArea dem ");
        sqlDem.append(" WHERE id = :idDemandaArea ");

        Query qryDem = em.createQuery(sqlDem.toString());

        qryDem.setParameter("idDemandaArea", idDemandaArea);

        try {
            return (DemandaArea) qryDem.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * Retorna todas as áreas de demanda da empresa, ordenadas pela descrição
     *
     * @param idEmpresa
     * @param search
     * @return
     */
    public List<DemandaArea> findAll(
            Integer idEmpresa,
            String search) {
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaArea dem ");
        sqlDem.append(" WHERE idEmpresa = :idEmpresa ");

        // The filter is added only when search has non-blank text. A null or blank search lists
        // all areas of the company.
        if (search != null && !search.trim().equals("")) {
            sqlDem.append(" AND UPPER(dem.descricao) LIKE :search ");
        }
        sqlDem.append(" ORDER BY dem.descricao ");

        Query qryDem = em.createQuery(sqlDem.toString());

        qryDem.setParameter("idEmpresa", idEmpresa);
        // The same test as above, so the parameter is bound only when its placeholder exists.
        // Binding a parameter that the query does not declare makes setParameter throw
        // IllegalArgumentException.
        if (search != null && !search.trim().equals("")) {
            // The search is upper-cased and wrapped in wildcards but not trimmed. "ab" becomes
            // "%AB%" and matches any description containing AB, while " ab" keeps its leading
            // space.
            qryDem.setParameter("search", "%" + search.toUpperCase() + "%");
        }

        return qryDem.getResultList();
    }

}
