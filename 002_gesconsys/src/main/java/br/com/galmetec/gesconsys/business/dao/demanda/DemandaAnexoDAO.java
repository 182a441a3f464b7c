/*
 * Data access for demand attachments (DemandaAnexo), keyed by company, demand and sequence. It
 * builds on Spring Data's SimpleJpaRepository and keeps the same EntityManager for hand-written
 * JPQL. save stamps the creation time and the inserting user only when no creation time is set,
 * then merges. getNextId computes the next sequence for a company and demand as MAX plus one.
 * Single lookups return null instead of throwing when nothing matches, and the list queries fetch
 * the related attachment or demand in the same query.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaAnexoDAO extends SimpleJpaRepository<DemandaAnexo, DemandaAnexoPK> {

    /**
     * Same EntityManager passed to the superclass, so the custom queries, merge and remove run in
     * the same persistence context as the inherited methods.
     */
    private EntityManager em;

    /**
     * Construtor padrão.
     *
     * @param em
     */
    public DemandaAnexoDAO(EntityManager em) {
        super(DemandaAnexo.class, em);
        this.em = em;
    }

    /**
     * Salva (inserir/alterar) os dados do anexo da demanda
     *
     * @param demanda
     * @param idUsuario
     */
    public DemandaAnexo save(DemandaAnexo demanda, Integer idUsuario) {
        // A null creation timestamp marks a record not yet stamped. An existing record keeps its
        // original timestamp and inserting user, and no update audit fields are set here.
        if (demanda.getDatHorCadastro() == null) {
            demanda.setDatHorCadastro(LocalDateTime.now());
            demanda.setIdUsuarioIns(idUsuario);
        }
        // merge returns the managed instance, so callers should keep the returned object rather
        // than the argument.
        return em.merge(demanda);
    }

    /**
     * Exclui o anexo da demanda
     *
     * @param demanda
     */
    @Override
    public void delete(DemandaAnexo demanda) {
        // em.remove needs a managed entity; passing a detached instance makes it throw
        // IllegalArgumentException.
        em.remove(demanda);
    }

    /**
     * Retorna a demanda de anexo pelo seu id
     *
     * @param idEmpresa
     * @param idDemanda
     * @param seqAnexo
     * @return
     */
    public DemandaAnexo getById(Integer idEmpresa, Integer idDemanda, Integer seqAnexo) {
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaAnexo dem ");
        sqlDem.append(" WHERE dem.id.idEmpresa = :idEmpresa ");
        sqlDem.append("   AND dem.id.idDemanda = :idDemanda ");
        sqlDem.append("   AND dem.id.sequencia = :seqAnexo ");

        Query qryDem = em.createQuery(sqlDem.toString());

        qryDem.setParameter("idEmpresa", idEmpresa);
        qryDem.setParameter("idDemanda", idDemanda);
        qryDem.setParameter("seqAnexo", seqAnexo);

        try {
            // The filter covers every key column, so at most one row matches; NoResultException is
            // turned into a null return.
            return (DemandaAnexo) qryDem.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * Retorna todos os anexos de uma demanda
     *
     * @param idEmpresa
     * @param idDemanda
     * @return
     */
    public List<DemandaAnexo> findByDemanda(
            Integer idEmpresa,
            Integer idDemanda) {
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaAnexo dem ");
        // LEFT JOIN FETCH loads the anexo association in the same query and still returns
        // attachments whose anexo is absent.
        sqlDem.append("   LEFT JOIN FETCH dem.anexo ");
        sqlDem.append(" WHERE dem.id.idEmpresa = :idEmpresa ");
        sqlDem.append("   AND dem.id.idDemanda = :idDemanda ");
        sqlDem.append(" ORDER BY dem.id.sequencia ");

        TypedQuery<DemandaAnexo> qryDem = em.createQuery(sqlDem.toString(), DemandaAnexo.class);

        qryDem.setParameter("idEmpresa", idEmpresa);
        qryDem.setParameter("idDemanda", idDemanda);

        return qryDem.getResultList();
    }

    /**
     * <p>Pega o próximo id para a nova demanda de anexo.</p>
     * Antes de executar, sugiro que seja chamado o contexto para obter o id da empresa logada
     */
    public Integer getNextId(Integer idEmpresa, Integer idObrigacao) {
        StringBuilder sqlMax = new StringBuilder();
        // The new sequence is derived from the highest sequence already in use. With sequences 1,
        // 2 and 5 the query yields 5 and the method returns 6, so gaps are never reused. With no
        // rows MAX yields null, which the branch below turns into 1.
        sqlMax.append(" SELECT MAX(id.sequencia) ");
        sqlMax.append(" FROM DemandaAnexo anx ");
        sqlMax.append(" WHERE id.idEmpresa = :idEmpresa ");
        sqlMax.append("   AND id.idDemanda = :idDemanda ");

        TypedQuery<Integer> qryMax = em.createQuery(sqlMax.toString(), Integer.class);

        qryMax.setParameter("idEmpresa", idEmpresa);
        // The idObrigacao argument is bound to the idDemanda filter.
        qryMax.setParameter("idDemanda", idObrigacao);

        Integer lastId = null;
        try {
            lastId = qryMax.getSingleResult();
        } catch (NoResultException nreExc) {
            lastId = null;
        }

        if (lastId == null) {
            return 1;
        } else {
            lastId = lastId + 1;
            return lastId;
        }
    }

    /**
     * Returns the attachments of any of the listed companies whose tipoAnexo is in the given list,
     * with their demanda fetched and ordered by sequence.
     */
    public List<DemandaAnexo> findAllByTipo(List<Integer> empresas, List<String> tiposAnexo){

        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaAnexo dem ");
        sqlDem.append("   LEFT JOIN FETCH dem.demanda ");
        sqlDem.append(" WHERE dem.id.idEmpresa IN (:empresas) ");
        sqlDem.append("   AND dem.tipoAnexo IN (:tiposAnexo) ");
        sqlDem.append(" ORDER BY dem.id.sequencia ");

        TypedQuery<DemandaAnexo> qryDem = em.createQuery(sqlDem.toString(), DemandaAnexo.class);

        qryDem.setParameter("empresas", empresas);
        qryDem.setParameter("tiposAnexo", tiposAnexo);

        return qryDem.getResultList();
    }

}
