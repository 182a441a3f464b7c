/*
 * Immutable Hibernate Search projection holding a correspondence's company id, correspondence id
 * and keyTxt.
 */
package br.com.galmetec.gesconsys.vos;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.ProjectionConstructor;

public record CorrespondenciaIdProjection(
        Integer idEmpresa,
        Integer idCorrespondencia,
        String keyTxt) {

    @ProjectionConstructor
    public CorrespondenciaIdProjection {
    }
}
