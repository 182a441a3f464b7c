/*
 * Immutable Hibernate Search projection of a company with id, sigla, razaoSocial and nomeFantasia.
 */
package br.com.galmetec.gesconsys.vos;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.ProjectionConstructor;

public record EmpresaProjection(
        Integer id,
        String sigla,
        String razaoSocial,
        String nomeFantasia) {

    @ProjectionConstructor
    public EmpresaProjection {
    }
}
