package br.com.galmetec.gesconsys.business.dao.correspondencia;

import java.util.List;

import org.hibernate.search.engine.search.predicate.dsl.PredicateFinalStep;
import org.hibernate.search.engine.search.predicate.dsl.SearchPredicateFactory;

/**
 * Helper compartilhado dos predicados Hibernate Search sobre Correspondencia.
 *
 * <p>O filtro de usuario por {@code protocolo} aceita o campo
 * {@code idUsuarioProtocolo} diretamente, ou {@code idUsuarioEncerramento}
 * com a guarda {@code datHorProtocolo is not null and idUsuarioProtocolo is null}.
 */
final class CorrespondenciaPredicateHelper {

    private CorrespondenciaPredicateHelper() {}

    /**
     * Predicado do usuario de protocolo.
     * Equivale a:
     * {@code idUsuarioProtocolo IN (ids)
     *   OR (idUsuarioEncerramento IN (ids) AND datHorProtocolo is not null
     *       AND idUsuarioProtocolo is null)}.
     *
     * @param f       factory de predicados da SearchSession corrente
     * @param prefixo prefixo dos nomes de campo
     * @param ids     ids de usuario aceitos
     * @return predicado booleano resultante
     */
    static PredicateFinalStep usuarioProtocolo(SearchPredicateFactory f,
                                               String prefixo,
                                               List<Integer> ids) {
        // With only should clauses at this level, at least one of the two branches must match.
        return f.bool(b -> {
            // prefixo is concatenated as is, so it must carry its own separator: "x." gives
            // "x.idUsuarioProtocolo".
            b.should(f.terms().field(prefixo + "idUsuarioProtocolo").matchingAny(ids));
            b.should(f.bool(b2 -> {
                b2.must(f.terms().field(prefixo + "idUsuarioEncerramento").matchingAny(ids));
                b2.must(f.exists().field(prefixo + "datHorProtocolo"));
                // A record with idUsuarioProtocolo set matches only through that field.
                // idUsuarioEncerramento counts only when a protocol date exists but no protocol
                // user.
                b2.mustNot(f.exists().field(prefixo + "idUsuarioProtocolo"));
            }));
        });
    }
}
