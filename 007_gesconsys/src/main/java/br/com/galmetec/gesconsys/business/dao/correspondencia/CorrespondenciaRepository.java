/*
 * Spring Data repository for correspondences by company and correspondence id. One derived finder
 * loads a correspondence together with a named set of associations in a single query. A locked
 * query reads the highest correspondence id inside a numeric range, for use in picking the next
 * id.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CorrespondenciaRepository extends JpaRepository<Correspondencia, CorrespondenciaPK>{
	
	/**
	 * The entity graph fetches these associations, including the area's holder and deputy, along
	 * with the correspondence. An empty Optional means no correspondence has that id in the
	 * company.
	 */
	@EntityGraph(attributePaths = {"empresa", "area", "area.responsavel", "area.substituto",
								   "setor", "responsavelSetor", "tipoCorrespondencia", "responsavel",
								   "responsavelArea", "usuarioEncerramento", "entidade", "responsavelAprovacaoCarta"})
	Optional<Correspondencia> findByIdIdCorrespondenciaAndIdIdEmpresa( Integer idCorrespondencia, Integer idEmpresa );
	
	/**
	 * The range excludes seqBase1 and includes seqBase2. For example, bounds 1000 and 1999
	 * consider ids 1001 to 1999. The result is null when none exist. The pessimistic lock needs an
	 * active transaction.
	 */
	@Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("""
    	    SELECT MAX(c.id.idCorrespondencia)
    	    FROM Correspondencia c
    	    WHERE c.id.idEmpresa = :idEmpresa
    	      AND c.id.idCorrespondencia > :seqBase1
    	      AND c.id.idCorrespondencia <= :seqBase2
    	""")
    Integer findMaxIdInRangeForUpdate(Integer idEmpresa,
                                      Integer seqBase1,
                                      Integer seqBase2);
	
}
