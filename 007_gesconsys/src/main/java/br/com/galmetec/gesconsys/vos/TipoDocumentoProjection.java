/*
 * Immutable Hibernate Search projection of a document type, nesting its key record alongside
 * classe and descricao.
 */
package br.com.galmetec.gesconsys.vos;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.ProjectionConstructor;

public record TipoDocumentoProjection(
        TipoDocumentoIdProjection id,
        String classe,
        String descricao) {

    @ProjectionConstructor
    public TipoDocumentoProjection {
    }
}
