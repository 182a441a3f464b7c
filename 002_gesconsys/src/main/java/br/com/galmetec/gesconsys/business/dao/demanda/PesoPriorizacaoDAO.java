/*
 * Applies the same audit-stamped persistence and JPQL lookups as the priority indexes, here for
 * PesoPriorizacao weights. save fills the insert or update audit fields depending on whether an id
 * is present, then merges. getById returns null on no match, and findAll lists a company's
 * weights, optionally narrowed by tipo.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.PesoPriorizacao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PesoPriorizacaoDAO extends SimpleJpaRepository<PesoPriorizacao, Integer> {

    private EntityManager em;

    public PesoPriorizacaoDAO(EntityManager entityManager) {
        super(PesoPriorizacao.class, entityManager);
        this.em = entityManager;
    }

    /**
     * Only one audit pair is written per call: creation time and inserting user when the id is
     * null, alteration time and updating user otherwise. The merged, managed copy is what gets
     * returned.
     */
    public PesoPriorizacao save(PesoPriorizacao peso, Integer idUsuario) {
        if (peso.getId() == null) {
            peso.setDatHorCadastro(LocalDateTime.now());
            peso.setIdUsuarioIns(idUsuario);
        } else {
            peso.setDatHorAlteracao(LocalDateTime.now());
            peso.setIdUsuarioUpd(idUsuario);
        }

        peso = em.merge(peso);

        return peso;
    }

    @Override
    public void delete(PesoPriorizacao indice) {
        em.remove(indice);
    }

    @Override
    public PesoPriorizacao getById(Integer idPeso) {
        StringBuilder sqlInd = new StringBuilder();
        sqlInd.append(" FROM PesoPriorizacao psp ");
        sqlInd.append(" WHERE psp.id = :idPeso ");

        Query qryInd = em.createQuery(sqlInd.toString());
        qryInd.setParameter("idPeso", idPeso);

        try {
            return (PesoPriorizacao) qryInd.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    public List<PesoPriorizacao> findAll(Integer idEmpresa, String tipo) {
        StringBuilder sqlInd = new StringBuilder();
        sqlInd.append(" FROM PesoPriorizacao psp ");
        sqlInd.append(" WHERE psp.idEmpresa = :idEmpresa ");

        // The tipo clause and its parameter binding sit under the same null test, so the query
        // never has a parameter left unbound. No ORDER BY is applied, so rows come back in
        // whatever order the database returns them.
        if (tipo != null) {
            sqlInd.append(" AND psp.tipo = :tipo ");
        }

        Query qryInd = em.createQuery(sqlInd.toString());
        qryInd.setParameter("idEmpresa", idEmpresa);

        if (tipo != null) {
            qryInd.setParameter("tipo", tipo);
        }

        return qryInd.getResultList();
    }

}
