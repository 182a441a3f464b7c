/*
 * Manages AssinaturaDigitalItem rows, whose composite key pairs a signature id with a sequence
 * number. Items are listed per signature with their usuario loaded. An item whose key has no
 * sequence is saved with one computed from the current maximum. Items can also be found by CRC
 * code plus signature id, together with the parent signature and its model. Every query runs on
 * the injected EntityManager.
 */
package br.com.galmetec.gesconsys.business.dao.documento;

import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItemPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class AssinaturaDigitalItemDAO extends SimpleJpaRepository<AssinaturaDigitalItem, AssinaturaDigitalItemPK> {

    private EntityManager em;

    public AssinaturaDigitalItemDAO(EntityManager entityManager) {
        super(AssinaturaDigitalItem.class, entityManager);
        this.em = entityManager;
    }

    public List<AssinaturaDigitalItem> findByAssinatura(Integer idAssinatura) {
        StringBuilder sqlSign = new StringBuilder();
        sqlSign.append(" FROM AssinaturaDigitalItem adi ");
        // This is an inner fetch join, so an item without a usuario is left out of the list, and
        // each returned item already has its usuario loaded. No match gives an empty list.
        sqlSign.append("   JOIN FETCH adi.usuario AS usr ");
        sqlSign.append(" WHERE adi.id.idAssinatura = :idAssinatura ");

        Query qrySign = em.createQuery(sqlSign.toString());
        qrySign.setParameter("idAssinatura", idAssinatura);

        return qrySign.getResultList();
    }

    public AssinaturaDigitalItem saveItem(AssinaturaDigitalItem item) {
        // Only a null sequence is filled in, from getNextSequencia for the same signature. A key
        // that already carries a sequence is merged unchanged.
        if (item.getId().getSequencia() == null) {
            item.getId().setSequencia(this.getNextSequencia(item.getId().getIdAssinatura()));
        }

        // merge returns the managed instance, which callers should use instead of the argument
        // they passed in.
        return em.merge(item);
    }

    public Integer getNextSequencia(Integer idAssinatura) {
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(adi.id.sequencia)");
        sqlMax.append(" FROM AssinaturaDigitalItem adi ");
        sqlMax.append(" WHERE adi.id.idAssinatura = :idAssinatura ");

        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idAssinatura", idAssinatura);

        Integer lastArq = null;
        try {
            lastArq = (Integer)qryMax.getSingleResult();
        } catch (NoResultException nreExc) {
            // se ainda não existe, coloca null mesmo
            lastArq = null;
        }
        // MAX over no rows yields null, so the first item of a signature gets 1. Otherwise the
        // result is one more than the highest, for example a maximum of 4 gives 5. Gaps left by
        // removed items are never reused.
        return lastArq == null ? 1 : ++lastArq;
    }

    public AssinaturaDigitalItem getByCrc(Integer codigoVerificador, String codigoCrc) {
        StringBuilder sqlSign = new StringBuilder();
        sqlSign.append(" FROM AssinaturaDigitalItem adi ");
        sqlSign.append("   LEFT JOIN FETCH adi.assinatura AS ass ");
        sqlSign.append("   LEFT JOIN FETCH ass.modeloAssinatura AS mdl ");
        sqlSign.append(" WHERE adi.codigoCrc = :codigoCrc ");
        // The codigoVerificador argument is compared with the signature-id part of the item key,
        // so both the CRC and that id must match. If several rows match, the first row of a
        // repeated list query is returned.
        sqlSign.append("   AND adi.id.idAssinatura = :codigoVerificador ");

        Query qrySign = em.createQuery(sqlSign.toString());
        qrySign.setParameter("codigoVerificador", codigoVerificador);
        qrySign.setParameter("codigoCrc", codigoCrc);

        try {
            return (AssinaturaDigitalItem)qrySign.getSingleResult();
        } catch(NoResultException nreExc) {
            return null;
        } catch(NonUniqueResultException nreExc) {
            return (AssinaturaDigitalItem)qrySign.getResultList().get(0);
        }
    }
}
