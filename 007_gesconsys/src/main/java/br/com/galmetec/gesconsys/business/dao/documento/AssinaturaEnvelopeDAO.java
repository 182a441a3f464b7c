/*
 * Loads AssinaturaEnvelope entities with JPQL on the injected EntityManager, adding lookups by
 * numeric id, by company and by uuidEnvelope to the inherited CRUD. The single-result lookups
 * return null when nothing matches. When several rows match, they run the query again as a list
 * and return its first row, whose order the query does not fix.
 */
package br.com.galmetec.gesconsys.business.dao.documento;

import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class AssinaturaEnvelopeDAO extends SimpleJpaRepository<AssinaturaEnvelope, Integer> {

    private EntityManager em;

    public AssinaturaEnvelopeDAO(EntityManager entityManager) {
        super(AssinaturaEnvelope.class, entityManager);
        this.em = entityManager;
    }

    /**
     * Runs a real query, so the result is a loaded entity or null, never an uninitialised
     * reference.
     */
    @Override
    public AssinaturaEnvelope getById(Integer idEnvelope) {
        StringBuilder sqlSign = new StringBuilder();
        sqlSign.append(" FROM AssinaturaEnvelope evl ");
        sqlSign.append(" WHERE evl.id = :idEnvelope ");

        Query qrySign = em.createQuery(sqlSign.toString());
        qrySign.setParameter("idEnvelope", idEnvelope);

        try {
            return (AssinaturaEnvelope)qrySign.getSingleResult();
        } catch(NoResultException nreExc) {
            return null;
        } catch(NonUniqueResultException nreExc) {
            return (AssinaturaEnvelope)qrySign.getResultList().get(0);
        }
    }

    public List<AssinaturaEnvelope> findByEmpresa(Integer idEmpresa) {
        StringBuilder sqlSign = new StringBuilder();
        sqlSign.append(" FROM AssinaturaEnvelope evl ");
        sqlSign.append(" WHERE evl.idEmpresa = :idEmpresa ");

        // A typed query, so the list needs no cast. No match gives an empty list, not null.
        TypedQuery<AssinaturaEnvelope> qrySign = em.createQuery(sqlSign.toString(), AssinaturaEnvelope.class);
        qrySign.setParameter("idEmpresa", idEmpresa);
        return qrySign.getResultList();
    }

    public AssinaturaEnvelope getByUuidEnvelope(String idEnvelope) {
        StringBuilder sqlSign = new StringBuilder();
        sqlSign.append(" FROM AssinaturaEnvelope evl ");
        // The String argument is compared with uuidEnvelope, not with the numeric id used by
        // getById.
        sqlSign.append(" WHERE evl.uuidEnvelope = :idEnvelope ");

        Query qrySign = em.createQuery(sqlSign.toString());
        qrySign.setParameter("idEnvelope", idEnvelope);

        try {
            return (AssinaturaEnvelope)qrySign.getSingleResult();
        } catch(NoResultException nreExc) {
            return null;
        } catch(NonUniqueResultException nreExc) {
            return (AssinaturaEnvelope)qrySign.getResultList().get(0);
        }
    }
}
