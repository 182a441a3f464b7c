/*
 * Immutable Hibernate Search projection of a company area: id, descricao and sigla.
 */
package br.com.galmetec.gesconsys.vos;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.ProjectionConstructor;

public record EmpresaAreaProjection(
        Integer id,
        String descricao,
        String sigla) {

    @ProjectionConstructor
    public EmpresaAreaProjection {
    }
}
