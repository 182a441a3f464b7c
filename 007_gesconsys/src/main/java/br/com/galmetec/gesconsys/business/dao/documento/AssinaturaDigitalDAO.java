/*
 * Reads AssinaturaDigital entities through hand-written JPQL on the injected EntityManager, on top
 * of the generic CRUD inherited from SimpleJpaRepository. Each lookup builds a query, binds named
 * parameters and returns null instead of throwing when nothing matches. The id and correspondence
 * lookups load modeloAssinatura in the same query; the envelope lookups do not.
 */
package br.com.galmetec.gesconsys.business.dao.documento;

import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class AssinaturaDigitalDAO extends SimpleJpaRepository<AssinaturaDigital, Integer> {

    /**
     * The same EntityManager is handed to the superclass and also kept here, because the custom
     * queries below need it.
     */
    private EntityManager em;

    public AssinaturaDigitalDAO(EntityManager entityManager) {
        super(AssinaturaDigital.class, entityManager);
        this.em = entityManager;
    }

    /**
     * Replaces the inherited lookup with a query that loads modeloAssinatura through a left join,
     * so a signature without a model still matches. The result is a loaded entity, or null when no
     * row has this id.
     */
    @Override
    public AssinaturaDigital getById(Integer idAssinatura) {
        StringBuilder sqlSign = new StringBuilder();
        sqlSign.append(" FROM AssinaturaDigital ass ");
        sqlSign.append("   LEFT JOIN FETCH ass.modeloAssinatura AS mdl ");
        sqlSign.append(" WHERE ass.id = :idAssinatura ");

        Query qrySign = em.createQuery(sqlSign.toString());
        qrySign.setParameter("idAssinatura", idAssinatura);

        try {
            return (AssinaturaDigital)qrySign.getSingleResult();
        } catch(NoResultException nreExc) {
            return null;
        }
    }

    public AssinaturaDigital getByCorrespondencia(Integer idCorrespondencia, Integer idEmpresa) {
        StringBuilder sqlSign = new StringBuilder();
        sqlSign.append(" FROM AssinaturaDigital ass ");
        sqlSign.append("   LEFT JOIN FETCH ass.modeloAssinatura AS mdl ");
        // The company and the correspondence must both match. Only NoResultException is caught
        // here, so if two signatures share this pair, the NonUniqueResultException reaches the
        // caller.
        sqlSign.append(" WHERE ass.idEmpresa = :idEmpresa ");
        sqlSign.append("   AND ass.idCorrespondencia = :idCorresp ");

        Query qrySign = em.createQuery(sqlSign.toString());
        qrySign.setParameter("idEmpresa", idEmpresa);
        qrySign.setParameter("idCorresp", idCorrespondencia);

        try {
            return (AssinaturaDigital)qrySign.getSingleResult();
        } catch(NoResultException nreExc) {
            return null;
        }
    }

    public AssinaturaDigital getByEnvelope(String idEnvelope) {
        StringBuilder sqlSign = new StringBuilder();
        sqlSign.append(" FROM AssinaturaDigital ass ");
        sqlSign.append(" WHERE ass.idEnvelope = :idEnvelope ");

        Query qrySign = em.createQuery(sqlSign.toString());
        qrySign.setParameter("idEnvelope", idEnvelope);

        try {
            return (AssinaturaDigital)qrySign.getSingleResult();
        } catch(NoResultException nreExc) {
            return null;
        } catch(NonUniqueResultException nreExc) {
            // Several signatures on one envelope are tolerated: the query runs again as a list and
            // the first row is returned. The query has no ORDER BY, so that row is whichever one
            // the database yields first.
            return (AssinaturaDigital)qrySign.getResultList().get(0);
        }
    }

    /**
     * Same lookup by the numeric envelope id.
     */
    public AssinaturaDigital getByEnvelope(Integer idEnvelope) {
        List<AssinaturaDigital> assinaturas = em.createQuery(" FROM AssinaturaDigital ass WHERE ass.idEnvelope = :idEnvelope ",
                AssinaturaDigital.class).setParameter("idEnvelope", idEnvelope).getResultList();
        // Reads the whole list and takes its first element, so duplicates never raise an exception
        // and no match gives null.
        return assinaturas.isEmpty() ? null : assinaturas.get(0);
    }
}
