/*
 * Reads and writes named settings (RefCode rows), each identified by refName and optionally scoped
 * to a company through idEmpresa, where a null idEmpresa marks a base row. getByName is the
 * single-row lookup that getValueByName, save and remove all build on. Stored text sits in either
 * the value or the extendedValue column depending on its length, and reads take whichever is
 * filled. The list queries return several rows by prefix, and parseRawValue turns a stored string
 * into the Java type a TipoRefCode declares.
 */
package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Query;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Inherits generic CRUD from SimpleJpaRepository, built on the same EntityManager that the
 * hand-written queries below use.
 */
@Repository
public class RefCodeDAO extends SimpleJpaRepository<RefCode, Integer> {

    private Logger logger = LoggerFactory.getLogger(RefCodeDAO.class);
    private EntityManager em;

    public RefCodeDAO(EntityManager entityManager) {
        super(RefCode.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A null idEmpresa matches only base rows (IS NULL), not every company's row. Both no match
     * and several matches return null; only the duplicate case is logged at error level.
     */
    public RefCode getByName(Integer idEmpresa, String refName) {
        StringBuilder sqlRefCode = new StringBuilder();
        sqlRefCode.append(" FROM RefCode ref ");
        sqlRefCode.append(" WHERE ref.refName = :refName");
        if (idEmpresa != null) {
            sqlRefCode.append(" AND ref.idEmpresa = :idEmpresa ");
        } else {
            sqlRefCode.append(" AND ref.idEmpresa IS NULL ");
        }

        Query qryRefCode = em.createQuery(sqlRefCode.toString());
        qryRefCode.setParameter("refName", refName);
        // The parameter is bound only when the WHERE clause contains :idEmpresa, since JPA rejects
        // a parameter name the query does not declare.
        if (idEmpresa != null) {
            qryRefCode.setParameter("idEmpresa", idEmpresa);
        }
        try {
            return (RefCode) qryRefCode.getSingleResult();
        } catch (NoResultException nreExc) {
            this.logger.trace("NoResultExc {}: {}", refName, nreExc);
            return null;
        } catch (NonUniqueResultException nurExc) {
            this.logger.error("NonUniqueExc {}: {}", refName, nurExc);
            return null;
        }
    }

    /**
     * A non-empty value takes precedence over extendedValue, and empty strings count as missing.
     * For example, value "" with extendedValue "abc" returns "abc".
     */
    public String getValueByName(Integer idEmpresa, String refName) {
        RefCode refCodeEmp = this.getByName(idEmpresa, refName);
        if (refCodeEmp != null) {
            if ((refCodeEmp.getValue() != null) && (!refCodeEmp.getValue().equals(""))) {
                return refCodeEmp.getValue();
            }
            if ((refCodeEmp.getExtendedValue() != null) && (!refCodeEmp.getExtendedValue().equals(""))) {
                return refCodeEmp.getExtendedValue();
            }
        }
        return null;
    }

    /**
     * Updates the existing row for this company and name, or creates one if none exists.
     */
    public RefCode save(Integer idEmpresa, String refName, String refValue) {
        RefCode refCodeEmp = this.getByName(idEmpresa, refName);
        if (refCodeEmp == null) {
            refCodeEmp = new RefCode();
            refCodeEmp.setIdEmpresa(idEmpresa);
            refCodeEmp.setRefName(refName);
        }
        // Both columns are cleared first so that a value moving between columns leaves no stale
        // copy behind. A null refValue leaves both empty, so getValueByName then returns null.
        refCodeEmp.setValue(null);
        refCodeEmp.setExtendedValue(null);
        if (refValue != null) {
            // Valores longos vão para o campo estendido
            if (refValue.length() > 80) {
                refCodeEmp.setExtendedValue(refValue);
            } else {
                refCodeEmp.setValue(refValue);
            }
        }

        // merge returns the managed instance, which for a new row is not the object built above.
        return em.merge(refCodeEmp);
    }

    public void remove(Integer idEmpresa, String refName) {
        RefCode refCode = this.getByName(idEmpresa, refName);
        if (refCode != null) {
            em.remove(refCode);
        }
    }

    /**
     * Unlike getByName, a null idEmpresa here drops the company filter entirely, so base and
     * company rows are both returned. The 1 = 1 clause lets each optional filter begin with AND.
     */
    public List<RefCode> findRefCodes(Integer idEmpresa, String pattern) {
        StringBuilder sqlRefCode = new StringBuilder();
        sqlRefCode.append(" FROM RefCode ref ");
        sqlRefCode.append(" WHERE 1 = 1 ");
        if (idEmpresa != null) {
            sqlRefCode.append("   AND ref.idEmpresa = :idEmpresa ");
        }
        if ((pattern != null) && (!pattern.isEmpty())) {
            sqlRefCode.append("   AND UPPER(ref.refName) LIKE :pattern ");
        }

        Query qryRefCode = em.createQuery(sqlRefCode.toString());
        if (idEmpresa != null) {
            qryRefCode.setParameter("idEmpresa", idEmpresa);
        }
        if ((pattern != null) && (!pattern.isEmpty())) {
            // Case-insensitive prefix match: "abc" becomes "ABC%". Any % or _ inside pattern also
            // acts as a wildcard.
            qryRefCode.setParameter("pattern", pattern.toUpperCase() + "%");
        }

        return qryRefCode.getResultList();
    }

    public List<RefCode> findBaseRefCodes(String pattern) {
        StringBuilder sqlRefCode = new StringBuilder();
        sqlRefCode.append(" FROM RefCode ref ");
        sqlRefCode.append(" WHERE ref.idEmpresa IS NULL ");
        if ((pattern != null) && (!pattern.isEmpty())) {
            sqlRefCode.append("   AND UPPER(ref.refName) LIKE :pattern ");
        }

        Query qryRefCode = em.createQuery(sqlRefCode.toString());
        if ((pattern != null) && (!pattern.isEmpty())) {
            qryRefCode.setParameter("pattern", pattern.toUpperCase() + "%");
        }

        return qryRefCode.getResultList();
    }

    /**
     * Blank or whitespace-only input yields the type's default. Other input is not trimmed, so "12
     * " fails the Integer conversion.
     */
    public Object parseRawValue(TipoRefCode refCode, String rawValue) {
        if ((rawValue == null) || (rawValue.trim().equals(""))) {
            return refCode.getDefaultValue();
        }

        try {
            if (refCode.getClassType() == String.class) {
                return rawValue;
            } else if (refCode.getClassType() == Integer.class) {
                return Integer.valueOf(rawValue);
            } else if (refCode.getClassType() == Boolean.class) {
                // Boolean.valueOf never throws; any text other than "true", in any case, gives
                // false.
                return Boolean.valueOf(rawValue);
            } else if (refCode.getClassType() == Double.class) {
                return Double.valueOf(rawValue);
            } else if (refCode.getClassType() == Float.class) {
                return Float.valueOf(rawValue);
            } else {
                // This exception is caught below as well, so callers always receive the message
                // naming the refName and raw value.
                throw new RuntimeException("Tipo de dados inesperado: " + refCode.getClassType().getName());
            }
        } catch (Exception exc) {
            throw new RuntimeException(String.format("Ocorreu um erro ao converter o parâmetro '%s' para o valor '%s'.",
                                                     refCode.getRefName(),
                                                     rawValue));
        }
    }


}
