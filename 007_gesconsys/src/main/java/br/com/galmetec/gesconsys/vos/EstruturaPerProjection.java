/*
 * Immutable Hibernate Search projection with its composite key nested as EstruturaPerIdProjection,
 * plus itemPer and descricao.
 */
package br.com.galmetec.gesconsys.vos;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.ProjectionConstructor;

public record EstruturaPerProjection(
        EstruturaPerIdProjection id,
        String itemPer,
        String descricao) {

    @ProjectionConstructor
    public EstruturaPerProjection {
    }
}
