/*
 * Persists a user's preference rows with audit stamps and lists them by type and user. save
 * decides between creation and update stamps from whether a creation time is already set, then
 * merges. findByRef filters on type and user, and also on description when one is given.
 */
package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class UsuarioPreferenciaDAO extends SimpleJpaRepository<UsuarioPreferencia, Integer> {

    private EntityManager em;

    public UsuarioPreferenciaDAO(EntityManager entityManager) {
        super(UsuarioPreferencia.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A null datHorCadastro marks a new row, which gets its creation time and inserting user.
     * Otherwise only the alteration time and updating user change, and the creation fields keep
     * their values. Returns the managed copy from merge.
     */
    public UsuarioPreferencia save(UsuarioPreferencia preferencia, Integer idUsuario) {
        if (preferencia.getDatHorCadastro() == null) {
            preferencia.setDatHorCadastro(LocalDateTime.now());
            preferencia.setIdUsuarioIns(idUsuario);
        } else {
            preferencia.setDatHorAlteracao(LocalDateTime.now());
            preferencia.setIdUsuarioUpd(idUsuario);
        }
        return em.merge(preferencia);
    }

    /**
     * Type and user always filter the rows. The description is an exact-match filter that is
     * skipped when it is null or empty, so "" returns all of the user's rows of that type.
     */
    public List<UsuarioPreferencia> findByRef(Integer idUsuario, String refTipo, String descricao) {
        StringBuilder sqlDest = new StringBuilder();
        sqlDest.append(" FROM UsuarioPreferencia usr ");
        sqlDest.append(" WHERE usr.tipo = :refTipo ");
        sqlDest.append("   AND usr.idUsuario = :idUsuario ");
        if ((descricao != null) && (!descricao.isEmpty())) {
            sqlDest.append("   AND usr.descricao = :descricao ");
        }

        Query qryId = this.em.createQuery(sqlDest.toString());

        qryId.setParameter("refTipo", refTipo);
        qryId.setParameter("idUsuario", idUsuario);
        if ((descricao != null) && (!descricao.isEmpty())) {
            qryId.setParameter("descricao", descricao);
        }

        return qryId.getResultList();
    }

}
