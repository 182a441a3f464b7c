package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResumoIA;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResumoIAPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.hibernate.search.mapper.orm.Search;
import org.hibernate.search.mapper.orm.session.SearchSession;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for AI summaries keyed by CorrespondenciaResumoIAPK. The same EntityManager also
 * serves the JPQL lookups on attachments and the Hibernate Search queries over Correspondencia.
 */
@Repository
public class CorrespondenciaIADAO extends SimpleJpaRepository<CorrespondenciaResumoIA, CorrespondenciaResumoIAPK> {

    private final EntityManager em;

    public CorrespondenciaIADAO(EntityManager entityManager) {
        super(CorrespondenciaResumoIA.class, entityManager);
        // Kept in its own field so the custom queries and search sessions run on the EntityManager
        // given to the base repository, sharing its persistence context and transaction.
        this.em = entityManager;
    }

    /**
     * Extrai o conteudo do oficio principal de uma correspondencia para uso no enriquecimento por IA.
     * Seleciona o primeiro anexo do tipo oficio do modulo de correspondencias cuja coluna {@code conteudo}
     * esteja preenchida, ordenado por sequencia. Retorna null se nao houver oficio texto extraido.
     *
     * @param idEmpresa       id da empresa dona da correspondencia
     * @param idCorrespondencia id da correspondencia
     * @return string com o texto do oficio, ou {@code null} se nao houver
     */
    public String getConteudoOficio(Integer idEmpresa, Integer idCorrespondencia) {
        StringBuilder jpql = new StringBuilder();
        jpql.append(" SELECT ca.conteudo.conteudo FROM CorrespondenciaAnexo ca ");
        jpql.append(" WHERE ca.id.idEmpresa = :idEmpresa ");
        jpql.append("   AND ca.id.idCorrespondencia = :idCorresp ");
        jpql.append("   AND ca.anexo.modulo = :modulo ");
        jpql.append("   AND ca.anexo.itemModulo = :itemModulo ");
        jpql.append("   AND ca.conteudo.conteudo IS NOT NULL ");
        // Whitespace-only content counts as absent, so a blank extraction yields null instead of
        // an empty text.
        jpql.append("   AND TRIM(ca.conteudo.conteudo) <> '' ");
        jpql.append(" ORDER BY ca.id.sequencia ");

        TypedQuery<String> query = em.createQuery(jpql.toString(), String.class);
        query.setParameter("idEmpresa", idEmpresa);
        query.setParameter("idCorresp", idCorrespondencia);
        query.setParameter("modulo", TipoModulo.CORRESPONDENCIAS.getSigla());
        query.setParameter("itemModulo", TipoAnexoCorrespondencia.TIPO_OFICIO.getSigla());
        // Only the lowest sequencia is wanted. Reading a one-row list instead of calling
        // getSingleResult avoids NoResultException when no oficio qualifies.
        query.setMaxResults(1);

        List<String> list = query.getResultList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Lista chaves de correspondencias com conteudo textual extraido pendente de enriquecimento IA.
     *
     * @param idEmpresa  id da empresa (filtro opcional). Quando {@code null}, processa qualquer tenant
     * @param dataInicio data minima de upload do oficio (inclusive). Quando {@code null},
     *                   sem filtro temporal
     * @param limite     maximo de chaves a retornar
     * @return chaves das correspondencias pendentes de enriquecimento
     */
    public List<CorrespondenciaPK> findPendentesEnriquecimento(Integer idEmpresa,
                                                                LocalDateTime dataInicio,
                                                                int limite) {
        StringBuilder jpql = new StringBuilder();
        jpql.append(" SELECT NEW br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK(");
        jpql.append("   c.id.idEmpresa, c.id.idCorrespondencia) ");
        jpql.append(" FROM Correspondencia c ");
        // The LEFT JOIN keeps correspondences that have no summary row yet; the "ria.id IS NULL"
        // test further down selects exactly those.
        jpql.append("   LEFT JOIN CorrespondenciaResumoIA ria ");
        jpql.append("     ON ria.id.idEmpresa = c.id.idEmpresa ");
        jpql.append("    AND ria.id.idCorrespondencia = c.id.idCorrespondencia ");
        jpql.append(" WHERE EXISTS ( ");
        jpql.append("   SELECT 1 FROM CorrespondenciaAnexo ca ");
        jpql.append("   WHERE ca.id.idEmpresa = c.id.idEmpresa ");
        jpql.append("     AND ca.id.idCorrespondencia = c.id.idCorrespondencia ");
        jpql.append("     AND ca.anexo.modulo = :modulo ");
        jpql.append("     AND ca.anexo.itemModulo = :itemModulo ");
        jpql.append("     AND ca.conteudo.conteudo IS NOT NULL ");
        // These conditions must stay identical to getConteudoOficio, otherwise a key returned here
        // could yield null content there.
        jpql.append("     AND TRIM(ca.conteudo.conteudo) <> '' ");
        // Filtro temporal pela data de upload do anexo oficio.
        if (dataInicio != null) {
            jpql.append("     AND ca.anexo.datHorUpload >= :dataInicio ");
        }
        jpql.append(" ) ");
        // Besides never-summarized correspondences, only summary rows whose status equals "P" are
        // picked again; any other status keeps the correspondence out.
        jpql.append("   AND (ria.id IS NULL OR ria.status = :pendente) ");
        if (idEmpresa != null) {
            jpql.append("   AND c.id.idEmpresa = :idEmpresa ");
        }
        // Processa primeiro as correspondencias mais recentes.
        jpql.append(" ORDER BY c.id.idCorrespondencia DESC ");

        TypedQuery<CorrespondenciaPK> query = em.createQuery(jpql.toString(), CorrespondenciaPK.class);
        query.setParameter("modulo", TipoModulo.CORRESPONDENCIAS.getSigla());
        query.setParameter("itemModulo", TipoAnexoCorrespondencia.TIPO_OFICIO.getSigla());
        query.setParameter("pendente", CorrespondenciaResumoIA.STATUS_PENDENTE);
        // Parameters are bound only when their clause was appended; binding a name the query does
        // not contain makes JPA throw IllegalArgumentException.
        if (dataInicio != null) {
            query.setParameter("dataInicio", dataInicio);
        }
        if (idEmpresa != null) {
            query.setParameter("idEmpresa", idEmpresa);
        }
        // limite must not be negative; setMaxResults rejects it with IllegalArgumentException.
        query.setMaxResults(limite);
        return query.getResultList();
    }

    /**
     * Busca similares combinando kNN vetorial (principal) com bonus por
     * similaridade textual (assunto, entidade, nroProcesso) via ShouldClauses.
     * O filtro por tenant e aplicado dentro do predicado kNN, restringindo
     * os candidatos a mesma empresa.
     *
     * @param idEmpresa          id da empresa
     * @param idCorrespondencia  id da correspondencia de origem (excluida do resultado)
     * @param queryVector        vetor de embedding da correspondencia de origem
     * @param assunto            assunto da origem (bonus textual opcional)
     * @param idEntidade         entidade da origem (bonus opcional)
     * @param nroProcesso        numero do processo da origem (bonus textual opcional)
     * @param limite             numero maximo de candidatos a retornar
     * @return lista de similares, vazia se a origem nao tiver embedding
     */
    public List<Correspondencia> findSimilares(Integer idEmpresa,
                                               Integer idCorrespondencia,
                                               float[] queryVector,
                                               String assunto,
                                               Integer idEntidade,
                                               String nroProcesso,
                                               int limite) {
        // The early return is an immutable empty list; callers must not add to it.
        if (queryVector == null || queryVector.length == 0) {
            // Origem sem embedding
            return java.util.List.of();
        }

        SearchSession session = Search.session(em);

        return session.search(Correspondencia.class)
                .where(f -> f.bool(b -> {
                    // Principal: kNN vetorial
                    b.must(f.knn(limite)
                            .field("resumoIa.embedding")
                            .matching(queryVector)
                            .filter(pf -> pf.match()
                                    .field("id.idEmpresa")
                                    .matching(idEmpresa)));
                    // Excluir a propria correspondencia de origem
                    b.mustNot(f.match().field("id.idCorrespondencia").matching(idCorrespondencia));
                    // Bonus textual: assunto (peso induz ranqueamento; nao filtra)
                    if (assunto != null && !assunto.isBlank()) {
                        // Because a must clause is present, these should clauses are optional:
                        // they only raise the score and never remove a kNN hit. Processo weighs
                        // most (0.5), then assunto (0.3), then entidade (0.2).
                        b.should(f.match().field("assunto").matching(assunto).boost(0.3f));
                    }
                    if (idEntidade != null) {
                        b.should(f.match().field("idEntidade").matching(idEntidade).boost(0.2f));
                    }
                    if (nroProcesso != null && !nroProcesso.isBlank()) {
                        b.should(f.match().field("nroProcesso").matching(nroProcesso).boost(0.5f));
                    }
                }))
                .fetchHits(limite);
    }

    /**
     * Busca similares por similaridade textual pura (assunto, entidade, nroProcesso).
     * Exige ao menos um dos criterios; sem nenhum, retorna lista vazia.
     */
    public List<Correspondencia> findSimilaresTextual(Integer idEmpresa,
                                                       Integer idCorrespondencia,
                                                       String assunto,
                                                       Integer idEntidade,
                                                       String nroProcesso,
                                                       int limite) {
        // Returning early keeps the query from running with no criteria, since
        // minimumShouldMatchNumber(1) below needs at least one should clause to match.
        boolean temSinal = (assunto != null && !assunto.isBlank())
                || idEntidade != null
                || (nroProcesso != null && !nroProcesso.isBlank());
        if (!temSinal) return java.util.List.of();

        SearchSession session = Search.session(em);
        return session.search(Correspondencia.class)
                .where(f -> f.bool(b -> {
                    // Here the tenant is a plain must clause, unlike the kNN variant, where it
                    // filters the vector candidates.
                    b.must(f.match().field("id.idEmpresa").matching(idEmpresa));
                    b.mustNot(f.match().field("id.idCorrespondencia").matching(idCorrespondencia));
                    // With a must clause present, should clauses would be optional; requiring one
                    // makes the criteria filter the hits instead of only ranking them.
                    b.minimumShouldMatchNumber(1);
                    if (assunto != null && !assunto.isBlank()) {
                        b.should(f.match().field("assunto").matching(assunto));
                    }
                    if (idEntidade != null) {
                        b.should(f.match().field("idEntidade").matching(idEntidade));
                    }
                    if (nroProcesso != null && !nroProcesso.isBlank()) {
                        b.should(f.match().field("nroProcesso").matching(nroProcesso));
                    }
                }))
                .fetchHits(limite);
    }

    /**
     * Reindexo manual da correspondencia apos gravacao do resumo IA.
     * Garante que o indice reflita o embedding recem-persistido sem depender
     * apenas do ciclo de eventos de lifecycle do Hibernate Search.
     *
     * @param idEmpresa         id da empresa (parte da PK composta)
     * @param idCorrespondencia id da correspondencia a re-indexar
     */
    public void reindexCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
        SearchSession session = Search.session(em);
        // getReference avoids a SELECT here. If the key has no row, EntityNotFoundException may
        // surface later, when the proxy is first read.
        Correspondencia ref = em.getReference(Correspondencia.class,
                new CorrespondenciaPK(idEmpresa, idCorrespondencia));
        // This only queues the entity in the session's indexing plan; the index work runs when the
        // plan is executed with the transaction, not at this call.
        session.indexingPlan().addOrUpdate(ref);
    }

    /**
     * Salva o resumo IA e dispara reindexo da correspondencia.
     *
     * @param resumoIa entidade do resumo IA a gravar
     */
    @Transactional
    public void salvarResumo(CorrespondenciaResumoIA resumoIa) {
        // Saving first puts the summary in the persistence context before the reindex is queued.
        // Both steps share this transaction, so the index picks up the new embedding at commit.
        // The id must already be set on resumoIa, because it is read after save.
        save(resumoIa);
        reindexCorrespondencia(resumoIa.getId().getIdEmpresa(), resumoIa.getId().getIdCorrespondencia());
    }
}
