/*
 * Spring Data repository for rows linking a correspondence to its attachments. The rows are keyed
 * by a composite id, and the repository offers derived finders and specification-based queries.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexoPK;

import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface CorrespondenciaAnexoRepository extends JpaRepository<CorrespondenciaAnexo, CorrespondenciaAnexoPK>, JpaSpecificationExecutor<CorrespondenciaAnexo> {
	
	/**
	 * The entity graph loads each row's anexo and correspondencia in the same query instead of one
	 * select per row. The method name resolves to the embedded id's idCorrespondencia and
	 * idEmpresa fields.
	 */
	@EntityGraph(attributePaths = { "anexo", "correspondencia" })
	List<CorrespondenciaAnexo> findByIdIdCorrespondenciaAndIdIdEmpresa(Integer idCorrespondencia, Integer idEmpresa);

}
