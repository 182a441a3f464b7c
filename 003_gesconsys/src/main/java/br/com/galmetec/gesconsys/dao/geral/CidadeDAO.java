/*
 * Persists cities with audit stamps and a default ISS percentage, and queries them by id, by a
 * name fragment and change time, by missing economic data, or by exact name and state. save
 * chooses creation or update stamps from whether the id is set, then merges. The lookups by id and
 * by name and state return null when no row matches, and findAll builds its WHERE clause from
 * whichever filters are present.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.Cidade;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CidadeDAO extends SimpleJpaRepository<Cidade, Integer> {

    private EntityManager em;

    public CidadeDAO(EntityManager entityManager) {
        super(Cidade.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A null id marks a new city, which gets its creation time and inserting user; otherwise the
     * alteration time and updating user are set. Returns the managed instance from merge.
     */
    public Cidade save(Cidade cidade, Integer idUsuario) {
        if (cidade.getId() == null) {
            cidade.setDatHorCadastro(LocalDateTime.now());
            cidade.setIdUsuarioIns(idUsuario);
        } else {
            cidade.setDatHorAlteracao(LocalDateTime.now());
            cidade.setIdUsuarioUpd(idUsuario);
        }

        if ((cidade.getPercentualIss() == null) || (cidade.getPercentualIss().toString().equals(""))) {
            // A missing percentage becomes zero with scale 4, stored as 0.0000.
            cidade.setPercentualIss(new BigDecimal("0.00").setScale(4, RoundingMode.HALF_UP));
        }

        return this.em.merge(cidade);
    }

    /**
     * Passes the entity straight to remove, which needs a managed instance; JPA throws
     * IllegalArgumentException for a detached one.
     */
    @Override
    public void delete(Cidade cidade) {
        this.em.remove(cidade);
    }

    /**
     * Returns null instead of throwing when no city has this id.
     */
    @Override
    public Cidade getById(Integer idCidade) {
        StringBuilder sqlCid = new StringBuilder();
        sqlCid.append(" FROM Cidade cid ");
        sqlCid.append(" WHERE id = :idCidade ");

        Query qryCid = this.em.createQuery(sqlCid.toString());
        qryCid.setParameter("idCidade", idCidade);
        try {
            return (Cidade) qryCid.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * search is a case-insensitive substring: "rio" is bound as "%RIO%". lastUpdate keeps cities
     * created or altered at or after that moment. The second condition starts with AND or WHERE
     * depending on whether the search clause was added. Results are ordered by descricao.
     */
    public List<Cidade> findAll(String search, LocalDateTime lastUpdate) {
        StringBuilder sqlCidade = new StringBuilder();
        sqlCidade.append(" FROM Cidade cid ");
        if ((search != null) && (!search.trim().equals(""))) {
            sqlCidade.append(" WHERE UPPER(cid.descricao) LIKE :search ");
        }
        if (lastUpdate != null) {
            if ((search != null) && (!search.trim().equals(""))) {
                sqlCidade.append(" AND ");
            } else {
                sqlCidade.append(" WHERE ");
            }
            sqlCidade.append(" (cid.datHorCadastro >= :lastUpdate OR cid.datHorAlteracao >= :lastUpdate) ");
        }
        sqlCidade.append(" ORDER BY cid.descricao ");

        Query qryCidades = em.createQuery(sqlCidade.toString());
        if ((search != null) && (!search.trim().equals(""))) {
            qryCidades.setParameter("search", "%" + search.toUpperCase() + "%");
        }
        if (lastUpdate != null) {
            qryCidades.setParameter("lastUpdate", lastUpdate);
        }

        return qryCidades.getResultList();
    }

    public List<Cidade> findByPibPopulacaoEmpty() {
        StringBuilder sqlFind = new StringBuilder();
        sqlFind.append(" FROM Cidade cid ");
        // A city is returned when either pib or habitantes is missing, not only when both are.
        sqlFind.append(" WHERE cid.pib IS NULL or cid.habitantes IS NULL ");

        Query qryCidades = em.createQuery(sqlFind.toString());

        return qryCidades.getResultList();
    }

    /**
     * Compares name and state ignoring case on both sides. Returns null when nothing matches;
     * several matches raise NonUniqueResultException, which is not caught here.
     */
    public Cidade findByDescricaoAndUf(String descricao, String uf) {
        StringBuilder sql = new StringBuilder();
        sql.append(" FROM Cidade cid ");
        sql.append(" WHERE UPPER(cid.descricao) = UPPER(:descricao) ");
        sql.append(" AND UPPER(cid.uf) = UPPER(:uf) ");

        Query qry = this.em.createQuery(sql.toString());
        qry.setParameter("descricao", descricao);
        qry.setParameter("uf", uf);
        try {
            return (Cidade) qry.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

}
