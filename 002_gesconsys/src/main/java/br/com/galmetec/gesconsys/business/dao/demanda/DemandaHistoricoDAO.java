/*
 * Data access for demand history entries (DemandaHistorico), keyed by company, demand, sequence
 * and version. New sequence numbers come from a counter row per company and demand
 * (DemandaHistoricoSeq) that is read under a pessimistic write lock. The list queries can restrict
 * entries by access level, where each level also sees the less restrictive ones. One variant
 * resolves each entry's user separately and hides it for anonymous entries. Further queries check
 * whether a version already holds a file with a given name and size, list the file-type sequences
 * used in a version, and clear seqHistoricoOrigem across a version.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistoricoSeq;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaHistoricoDAO extends SimpleJpaRepository<DemandaHistorico, Integer> {

    /**
     * The same EntityManager given to the superclass, used for every custom query below.
     */
    private EntityManager em;

    /**
     * Construtor padrão.
     *
     * @param em
     */
    public DemandaHistoricoDAO(EntityManager em) {
        super(DemandaHistorico.class, em);
        this.em = em;
    }

    /**
     * Salva (inserir/alterar) os dados do histórico da demanda
     *
     * @param historico
     * @param idUsuario
     */
    public DemandaHistorico save(DemandaHistorico historico, Integer idUsuario) {
        // A null creation timestamp marks a new entry, which gets creation stamps. Otherwise only
        // the alteration stamps are refreshed.
        if (historico.getDatHorCadastro() == null) {
            historico.setDatHorCadastro(LocalDateTime.now());
            historico.setIdUsuarioIns(idUsuario);
        } else {
            historico.setDatHorAlteracao(LocalDateTime.now());
            historico.setIdUsuarioUpd(idUsuario);
        }
        return em.merge(historico);
    }

    /**
     * Exclui o histórico da demanda
     *
     * @param demandaHistorico
     */
    @Override
    public void delete(DemandaHistorico demandaHistorico) {
        // The first flush writes pending changes before the removal. The second pushes the DELETE
        // to the database right away, so a constraint failure is raised in this call rather than
        // at commit.
        em.flush();
        em.remove(demandaHistorico);
        em.flush();

    }

    /**
     * Arguments are ordered demand, company, sequence, version, unlike getNextSeq, which takes the
     * company first.
     */
    public DemandaHistorico getById(Integer idDemanda, Integer idEmpresa, Integer seqHist, Integer versao) {
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaHistorico dem ");
        sqlDem.append(" WHERE id.idDemanda = :idDemanda ");
        sqlDem.append("   AND id.idEmpresa = :idEmpresa ");
        sqlDem.append("   AND id.sequencia = :seqHist ");
        sqlDem.append("   AND id.versao = :versao ");

        TypedQuery<DemandaHistorico> qryDem = em.createQuery(sqlDem.toString(), DemandaHistorico.class);

        qryDem.setParameter("idDemanda", idDemanda);
        qryDem.setParameter("idEmpresa", idEmpresa);
        qryDem.setParameter("seqHist", seqHist);
        qryDem.setParameter("versao", versao);

        try {
            return qryDem.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * Returns every entry of one version of a demand; getResultList gives an empty list when
     * nothing matches.
     */
    public List<DemandaHistorico> getByVersao(Integer idDemanda, Integer idEmpresa, Integer versao) {
        StringBuilder sqlDem = new StringBuilder();
        sqlDem.append(" FROM DemandaHistorico dem ");
        sqlDem.append(" WHERE id.idDemanda = :idDemanda ");
        sqlDem.append("   AND id.idEmpresa = :idEmpresa ");
        sqlDem.append("   AND id.versao = :versao ");

        TypedQuery<DemandaHistorico> qryDem = em.createQuery(sqlDem.toString(), DemandaHistorico.class);

        qryDem.setParameter("idDemanda", idDemanda);
        qryDem.setParameter("idEmpresa", idEmpresa);
        qryDem.setParameter("versao", versao);

        try {
            return qryDem.getResultList();
        } catch (NoResultException nreExc) {
            return null;
        }
    }


    /**
     * Retorna os históricos da demanda, filtrados pelo tipo de acesso quando informado
     *
     * @param idDemanda
     * @param idEmpresa
     * @param acessoHistorico
     * @return
     */
    public List<DemandaHistorico> findAll(
            Integer idDemanda,
            Integer idEmpresa,
            TipoAcessoHistorico acessoHistorico) {
        StringBuilder sqlDemanda = new StringBuilder();
        sqlDemanda.append(" FROM DemandaHistorico dmh ");
        // Fetches anexo and usuario together with the entries. The LEFT joins keep entries that
        // have neither.
        sqlDemanda.append("   LEFT JOIN FETCH dmh.anexo AS anx ");
        sqlDemanda.append("   LEFT JOIN FETCH dmh.usuario AS usr ");
        sqlDemanda.append(" WHERE dmh.id.idEmpresa = :idEmpresa ");
        sqlDemanda.append("   AND dmh.id.idDemanda = :idDemanda ");

        // A null access level adds no filter, so entries of every access type are returned.
        if (acessoHistorico != null) {
            sqlDemanda.append("   AND dmh.tipoAcesso IN :tiposAcesso ");
        }

        // Entries come back in order of their history timestamp.
        sqlDemanda.append(" ORDER BY dmh.datHorHistorico ");

        TypedQuery<DemandaHistorico> qryDemandas = em.createQuery(sqlDemanda.toString(), DemandaHistorico.class);

        qryDemandas.setParameter("idEmpresa", idEmpresa);
        qryDemandas.setParameter("idDemanda", idDemanda);

        if (acessoHistorico != null) {
            List<Character> tiposAcesso = new ArrayList<>();
            // Access levels nest. PUBLICO sees only public entries, EXTERNO sees external and
            // public ones, and INTERNO sees all three. For example, EXTERNO binds the list
            // [EXTERNO code, PUBLICO code].
            if (acessoHistorico.equals(TipoAcessoHistorico.PUBLICO)) {
                tiposAcesso.add(TipoAcessoHistorico.PUBLICO.getCode());
            } else if (acessoHistorico.equals(TipoAcessoHistorico.EXTERNO)) {
                tiposAcesso.add(TipoAcessoHistorico.EXTERNO.getCode());
                tiposAcesso.add(TipoAcessoHistorico.PUBLICO.getCode());
            } else if (acessoHistorico.equals(TipoAcessoHistorico.INTERNO)) {
                tiposAcesso.add(TipoAcessoHistorico.INTERNO.getCode());
                tiposAcesso.add(TipoAcessoHistorico.EXTERNO.getCode());
                tiposAcesso.add(TipoAcessoHistorico.PUBLICO.getCode());
            }

            qryDemandas.setParameter("tiposAcesso", tiposAcesso);
        }

        return qryDemandas.getResultList();

    }

    /**
     * Retorna os históricos da demanda, carregando o usuário de cada histórico.
     * Caso o histórico seja anônimo, o usuário fica null
     *
     * @param idDemanda
     * @param idEmpresa
     * @param acessoHistorico
     * @return
     */
    public List<DemandaHistorico> findAllWithAnonymousUser(
            Integer idDemanda,
            Integer idEmpresa,
            TipoAcessoHistorico acessoHistorico) {

        // Unlike findAll, acessoHistorico must not be null here, because equals is called on it
        // directly. usuario is not fetched; it is set per entry after the query.
        StringBuilder sqlDemanda = new StringBuilder();
        sqlDemanda.append(" FROM DemandaHistorico dmh ");
        sqlDemanda.append("   LEFT JOIN FETCH dmh.anexo AS anx ");
        sqlDemanda.append(" WHERE dmh.id.idEmpresa = :idEmpresa ");
        sqlDemanda.append("   AND dmh.id.idDemanda = :idDemanda ");
        sqlDemanda.append("   AND dmh.tipoAcesso IN :tiposAcesso ");
        sqlDemanda.append(" ORDER BY dmh.datHorHistorico ");

        Query qryDemandas = em.createQuery(sqlDemanda.toString());

        qryDemandas.setParameter("idEmpresa", idEmpresa);
        qryDemandas.setParameter("idDemanda", idDemanda);

        List<Character> tiposAcesso = new ArrayList<>();
        if (acessoHistorico.equals(TipoAcessoHistorico.PUBLICO)) {
            tiposAcesso.add(TipoAcessoHistorico.PUBLICO.getCode());
        } else if (acessoHistorico.equals(TipoAcessoHistorico.EXTERNO)) {
            tiposAcesso.add(TipoAcessoHistorico.EXTERNO.getCode());
            tiposAcesso.add(TipoAcessoHistorico.PUBLICO.getCode());
        } else if (acessoHistorico.equals(TipoAcessoHistorico.INTERNO)) {
            tiposAcesso.add(TipoAcessoHistorico.INTERNO.getCode());
            tiposAcesso.add(TipoAcessoHistorico.EXTERNO.getCode());
            tiposAcesso.add(TipoAcessoHistorico.PUBLICO.getCode());
        }

        qryDemandas.setParameter("tiposAcesso", tiposAcesso);

        List<DemandaHistorico> historicos = qryDemandas.getResultList();

        // An indAnonimo of anything other than '0' clears the user. A null or '0' value with a
        // user id runs one extra query per entry to load that Usuario.
        for (DemandaHistorico hist : historicos) {
            if (hist.getIndAnonimo() != null && !hist.getIndAnonimo().equals('0')) {
                hist.setUsuario(null);
            } else if (hist.getIdUsuarioHistorico() != null) {
                StringBuilder sqlUsuario = new StringBuilder();
                sqlUsuario.append(" FROM Usuario usr ");
                sqlUsuario.append(" WHERE usr.id = :idUsuario ");

                Query qryUsuario = em.createQuery(sqlUsuario.toString());

                qryUsuario.setParameter("idUsuario", hist.getIdUsuarioHistorico());

                try {
                    Usuario usuario = (Usuario) qryUsuario.getSingleResult();
                    hist.setUsuario(usuario);
                } catch (NoResultException nreExc) {

                }
            }
        }

        return historicos;

    }

    /**
     * PESSIMISTIC_WRITE locks the counter row, so concurrent callers for the same company and
     * demand wait for the holder's transaction and get distinct numbers. The lock requires an
     * active transaction.
     */
    public Integer getNextSeq(Integer idEmpresa, Integer idDemanda) {
        DemandaHistoricoSeq controle = em.createQuery(
                        "SELECT s FROM DemandaHistoricoSeq s\n" +
                                "WHERE s.id.idEmpresa = :idEmpresa\n" +
                                "AND s.id.idDemanda = :idDemanda\n",
                        DemandaHistoricoSeq.class)
                .setParameter("idEmpresa", idEmpresa)
                .setParameter("idDemanda", idDemanda)
                .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                .getResultStream()
                .findFirst()
                .orElse(null);


        // When no counter exists yet, one is created at 1 and persisted, so the first entry of a
        // demand gets sequence 1.
        if (controle == null) {
            controle = new DemandaHistoricoSeq();
            controle.getId().setIdEmpresa(idEmpresa);
            controle.getId().setIdDemanda(idDemanda);
            controle.setSeqHistorico(1);

            em.persist(controle);

            return 1;
        } else {
            // The counter is managed, so the increment is written at the next flush or commit
            // without a merge. A counter at 4 becomes 5, and 5 is returned.
            controle.setSeqHistorico(controle.getSeqHistorico() + 1);

            return controle.getSeqHistorico();
        }
    }


    public boolean existeAnexoNaRevisao(Integer idEmpresa, Integer idDemanda, Integer versao,
                                        String nomeArquivo, Long tamanho) {
        // The history entries are joined to Anexo through company and idAnexo. The method is true
        // when any entry of that version carries an attachment with the same name and size. COUNT
        // always yields one row, so getSingleResult does not throw for an empty match here.
        StringBuilder jpql = new StringBuilder(
                "SELECT COUNT(h) FROM DemandaHistorico h, Anexo a ");
        jpql.append("WHERE a.id.idEmpresa = h.id.idEmpresa ");
        jpql.append("  AND a.id.idAnexo = h.idAnexo ");
        jpql.append("  AND h.id.idEmpresa = :idEmpresa ");
        jpql.append("  AND h.id.idDemanda = :idDemanda ");
        jpql.append("  AND h.id.versao = :versao ");
        jpql.append("  AND a.nome = :nome ");
        jpql.append("  AND a.tamanho = :tamanho ");

        TypedQuery<Long> qry = em.createQuery(jpql.toString(), Long.class);
        qry.setParameter("idEmpresa", idEmpresa);
        qry.setParameter("idDemanda", idDemanda);
        qry.setParameter("versao", versao);
        qry.setParameter("nome", nomeArquivo);
        qry.setParameter("tamanho", tamanho);

        Long total = qry.getSingleResult();
        return total != null && total > 0;
    }

    /**
     * Returns the distinct non-null seqTipoArquivo values of entries in that version that carry an
     * attachment, in no declared order.
     */
    public List<Integer> findSeqTiposArquivoNaRevisao(Integer idEmpresa, Integer idDemanda,
                                                       Integer versao) {
        StringBuilder jpql = new StringBuilder(
                "SELECT DISTINCT h.seqTipoArquivo FROM DemandaHistorico h ");
        jpql.append("WHERE h.id.idEmpresa = :idEmpresa ");
        jpql.append("  AND h.id.idDemanda = :idDemanda ");
        jpql.append("  AND h.id.versao = :versao ");
        jpql.append("  AND h.seqTipoArquivo IS NOT NULL ");
        jpql.append("  AND h.idAnexo IS NOT NULL ");

        TypedQuery<Integer> qry = em.createQuery(jpql.toString(), Integer.class);
        qry.setParameter("idEmpresa", idEmpresa);
        qry.setParameter("idDemanda", idDemanda);
        qry.setParameter("versao", versao);

        return qry.getResultList();
    }


    /**
     * A bulk update that clears seqHistoricoOrigem for every entry sharing the given entry's
     * demand, company and version, not only that entry. Bulk JPQL bypasses the persistence
     * context, so entities already loaded keep their old value. The method returns the number of
     * rows changed.
     */
    public int updateSeqHistoricoOrigem(DemandaHistorico demandaHistorico){
        StringBuilder sqlUpd = new StringBuilder();
        sqlUpd.append(" UPDATE DemandaHistorico SET ");
        sqlUpd.append("   seqHistoricoOrigem = NULL ");
        sqlUpd.append("   WHERE id.idDemanda = : idDemanda");
        sqlUpd.append("     AND id.idEmpresa = : idEmpresa");
        sqlUpd.append("     AND id.versao = :versao ");

        Query qryUpd = em.createQuery(sqlUpd.toString());

        qryUpd.setParameter("idDemanda", demandaHistorico.getId().getIdDemanda());
        qryUpd.setParameter("idEmpresa", demandaHistorico.getId().getIdEmpresa());
        qryUpd.setParameter("versao", demandaHistorico.getId().getVersao());

        // executeUpdate runs the statement at once and requires an active transaction.
        int rowsUpd = qryUpd.executeUpdate();

        em.flush();

        return rowsUpd;
    }

}
