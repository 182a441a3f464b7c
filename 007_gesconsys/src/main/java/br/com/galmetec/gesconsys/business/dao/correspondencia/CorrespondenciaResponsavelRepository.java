/*
 * Spring Data repository that lists the responsible-person records of a company, either for one
 * correspondence or, when the correspondence id is null, for all of its correspondences.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CorrespondenciaResponsavelRepository extends JpaRepository<CorrespondenciaResponsavel, Integer> {

	/**
	 * The IS NULL test on the parameter makes the correspondence filter optional within a single
	 * fixed query, so no query text is built at runtime.
	 */
	@Query(value = """
						SELECT resp
						FROM CorrespondenciaResponsavel resp
						WHERE resp.id.idEmpresa = :idEmpresa
						AND (:idCorrespondencia IS NULL OR resp.id.idCorrespondencia = :idCorrespondencia)
					""")
	List<CorrespondenciaResponsavel> findByEmpresaAndCorrespondencia( @Param("idEmpresa") Integer idEmpresa, @Param("idCorrespondencia") Integer idCorrespondencia );
	
}
