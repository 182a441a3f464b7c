/*
 * Data access for StatusPlanoAcao records scoped by company (idEmpresa), built on Spring Data's
 * SimpleJpaRepository, with extra JPQL queries run through the same EntityManager. findAll filters
 * by company and an optional case-insensitive substring of descricao, sorted by descricao. getById
 * returns one record or null. save picks the next idStatus from the company's current maximum,
 * stamps audit fields, then merges.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class StatusPlanoAcaoDAO extends SimpleJpaRepository<StatusPlanoAcao, StatusPlanoAcaoPK> {

    /**
     * Kept alongside the superclass so the custom JPQL queries and merge/remove share its
     * persistence context.
     */
    private EntityManager em;

    public StatusPlanoAcaoDAO(EntityManager entityManager) {
        super(StatusPlanoAcao.class, entityManager);

        em = entityManager;
    }

    @SuppressWarnings("unchecked")
	public List<StatusPlanoAcao> findAll(Integer idEmpresa, String search) {
        StringBuilder sqlStatus = new StringBuilder();
        sqlStatus.append(" FROM StatusPlanoAcao sts ");
        sqlStatus.append(" WHERE id.idEmpresa = :idEmpresa ");

        // The same null/empty check guards the setParameter call below; the two must match, or JPA
        // rejects binding a parameter the query lacks.
        if (search != null && !search.equals("")) {
            sqlStatus.append(" AND UPPER(sts.descricao) LIKE :search ");
        }

        sqlStatus.append(" ORDER BY sts.descricao ");

        Query qryStatus = em.createQuery(sqlStatus.toString());

        if (search != null && !search.equals("")) {
            // Upper-casing both sides makes the match case-insensitive; "abe" becomes "%ABE%" and
            // matches "Aberto".
            qryStatus.setParameter("search", "%" + search.toUpperCase() + "%");
        }
        qryStatus.setParameter("idEmpresa", idEmpresa);

        return (List<StatusPlanoAcao>) qryStatus.getResultList();
    }

    public StatusPlanoAcao getById(Integer idEmpresa, Integer idStatus) {
        StringBuilder sqlSts = new StringBuilder();
        sqlSts.append(" FROM StatusPlanoAcao ");
        sqlSts.append(" WHERE id.idEmpresa = :idEmpresa ");
        sqlSts.append(" AND id.idStatus = :idStatus ");

        Query qrySts = em.createQuery(sqlSts.toString());
        qrySts.setParameter("idEmpresa", idEmpresa);
        qrySts.setParameter("idStatus", idStatus);

        try {
            // A missing record is reported as null instead of an exception.
            return (StatusPlanoAcao) qrySts.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    private Integer getNextId(Integer idEmpresa) {
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(id.idStatus) ");
        sqlMax.append(" FROM StatusPlanoAcao ppa ");
        sqlMax.append(" WHERE ppa.id.idEmpresa = :idEmpresa ");

        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idEmpresa", idEmpresa);

        Integer lastId = null;

        try {
            lastId = (Integer) qryMax.getSingleResult();
        } catch (NoResultException nreExc) {
            lastId = null;
        }

        // MAX over no rows yields null, so a company's first status gets 1; a maximum of 4 gives
        // 5.
        if (lastId == null) {
            return 1;
        } else {
            return ++lastId;
        }
    }

    public StatusPlanoAcao save(StatusPlanoAcao status, Integer idUsuario) {
        // A null idStatus marks a new record, which gets a generated id and insert audit fields.
        if (status.getId().getIdStatus() == null) {
            status.getId().setIdStatus(getNextId(status.getId().getIdEmpresa()));
            status.setDatHorCadastro(LocalDateTime.now());
            status.setIdUsuarioIns(idUsuario);
        } else {
            status.setDatHorAlteracao(LocalDateTime.now());
            status.setIdUsuarioUpd(idUsuario);
        }

        // merge returns the managed instance, so callers should use the returned object.
        status = em.merge(status);
        return status;
    }

    @Override
    public void delete(StatusPlanoAcao status) {
        // remove expects an entity managed by this EntityManager.
        em.remove(status);
    }

}
