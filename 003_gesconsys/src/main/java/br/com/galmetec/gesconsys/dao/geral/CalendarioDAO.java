/*
 * Reads and deletes calendar rows whose composite id pairs a company with a date. The queries
 * filter by company and an optional inclusive start date or an inclusive date range, and sort by
 * date in either direction. findCalendario returns the rows as a map keyed by date for direct
 * lookup. deleteByEmpresaAndPeriodo is a bulk JPQL delete rather than a removal through the
 * managed entities.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.CalendarioPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CalendarioDAO extends SimpleJpaRepository<Calendario, CalendarioPK> {

    private EntityManager em;

    public CalendarioDAO(EntityManager entityManager) {
        super(Calendario.class, entityManager);
        this.em = entityManager;
    }

    /**
     * Exact company and date match. getSingleResult throws NoResultException when the day has no
     * row, so unlike the null-returning lookups in the other DAOs, callers must handle that
     * exception.
     */
    public Calendario getById(Integer idEmpresa, LocalDate dataInicial){
        StringBuilder sqlCal = new StringBuilder();
        sqlCal.append(" FROM Calendario cal ");
        sqlCal.append(" WHERE cal.id.idEmpresa = :idEmpresa ");
        sqlCal.append("   AND cal.id.data = :data ");

        TypedQuery<Calendario> qryCal = this.em.createQuery(sqlCal.toString(), Calendario.class);
        qryCal.setParameter("idEmpresa", idEmpresa);
        qryCal.setParameter("data", dataInicial);

        return qryCal.getSingleResult();
    }

    /**
     * Returns rows for one company in ascending date order. A null dataInicial returns every date;
     * otherwise the start date itself is included (>=).
     */
    public List<Calendario> findAll(Integer idEmpresa, LocalDate dataInicial) {
        StringBuilder sqlCal = new StringBuilder();
        sqlCal.append(" FROM Calendario cal ");
        sqlCal.append(" WHERE cal.id.idEmpresa = :idEmpresa ");
        if (dataInicial != null) {
            sqlCal.append(" AND cal.id.data >= :dataIni ");
        }
        sqlCal.append(" ORDER BY cal.id.data ");

        Query qryCal = this.em.createQuery(sqlCal.toString());
        qryCal.setParameter("idEmpresa", idEmpresa);
        if (dataInicial != null) {
            qryCal.setParameter("dataIni", dataInicial);
        }

        return qryCal.getResultList();
    }

    /**
     * Keeps the same inclusive lower bound as findAll and only reverses the order, so the list
     * runs from the latest date down to dataInicial.
     */
    public List<Calendario> findAllDescending(Integer idEmpresa, LocalDate dataInicial) {
        StringBuilder sqlCal = new StringBuilder();
        sqlCal.append(" FROM Calendario cal ");
        sqlCal.append(" WHERE cal.id.idEmpresa = :idEmpresa ");
        if (dataInicial != null) {
            sqlCal.append(" AND cal.id.data >= :dataIni ");
        }
        sqlCal.append(" ORDER BY cal.id.data DESC");

        Query qryCal = this.em.createQuery(sqlCal.toString());
        qryCal.setParameter("idEmpresa", idEmpresa);
        if (dataInicial != null) {
            qryCal.setParameter("dataIni", dataInicial);
        }

        return qryCal.getResultList();
    }

    /**
     * BETWEEN includes both end dates, and a start after the end deletes nothing. Returns the
     * number of rows deleted. As a bulk JPQL delete, it needs an active transaction and leaves
     * Calendario instances already loaded in the persistence context untouched.
     */
    public int deleteByEmpresaAndPeriodo(Integer idEmpresa, LocalDate datIni, LocalDate datFim) {
        StringBuilder sqlCal = new StringBuilder();
        sqlCal.append(" DELETE FROM Calendario cal ");
        sqlCal.append(" WHERE cal.id.idEmpresa = :idEmpresa ");
        sqlCal.append("   AND cal.id.data BETWEEN :datIni AND :datFim ");

        Query qryCal = this.em.createQuery(sqlCal.toString());
        qryCal.setParameter("idEmpresa", idEmpresa);
        qryCal.setParameter("datIni", datIni);
        qryCal.setParameter("datFim", datFim);

        return qryCal.executeUpdate();
    }

    /**
     * Both ends of the range are included. For example, the 1st to the 3rd returns up to three
     * rows, in ascending date order.
     */
    public List<Calendario> findByIntervalo(Integer idEmpresa, LocalDate dataIni, LocalDate dataFim) {
        StringBuilder sqlCal = new StringBuilder();
        sqlCal.append(" FROM Calendario cal ");
        sqlCal.append(" WHERE cal.id.idEmpresa = :idEmpresa ");
        sqlCal.append("   AND cal.id.data BETWEEN :dataIni AND :dataFim ");
        sqlCal.append(" ORDER BY cal.id.data ");

        Query qryCal = this.em.createQuery(sqlCal.toString());
        qryCal.setParameter("idEmpresa", idEmpresa);
        qryCal.setParameter("dataIni", dataIni);
        qryCal.setParameter("dataFim", dataFim);

        return qryCal.getResultList();
    }

    /**
     * Each date maps to that day's row. Because the id pairs a company with a date, a single
     * company has at most one row per date, so no entry is overwritten. The HashMap does not keep
     * the ORDER BY order.
     */
    public Map<LocalDate, Calendario> findCalendario(Integer idEmpresa, LocalDate dataInicial) {
        StringBuilder sqlCal = new StringBuilder();
        sqlCal.append(" FROM Calendario cal ");
        sqlCal.append(" WHERE cal.id.idEmpresa = :idEmpresa ");
        if (dataInicial != null) {
            sqlCal.append(" AND cal.id.data >= :dataIni ");
        }
        sqlCal.append(" ORDER BY cal.id.data ");

        TypedQuery<Calendario> qryCal = this.em.createQuery(sqlCal.toString(), Calendario.class);
        qryCal.setParameter("idEmpresa", idEmpresa);
        if (dataInicial != null) {
            qryCal.setParameter("dataIni", dataInicial);
        }

        List<Calendario> rows = qryCal.getResultList();
        HashMap<LocalDate, Calendario> calendario = new HashMap<>();
        for (Calendario row : rows) {
            calendario.put(row.getId().getData(), row);
        }

        return calendario;
    }

}
