/*
 * Spring Data JPA repository for the links between a demand version and correspondences, keyed by
 * company, demand, version and sequence. Its JPQL queries test whether a link exists, find the
 * last sequence of a version and list links from either side.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.DemandaRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.demanda.DemandaRelacaoCorrespondenciaPK;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository das relações entre uma versão da demanda e correspondências.
 */
@Repository
public interface DemandaRelacaoCorrespondenciaDAO extends JpaRepository<DemandaRelacaoCorrespondencia, DemandaRelacaoCorrespondenciaPK> {

	/**
	 * Counts the matching links and turns any count above zero into true; it matches company,
	 * demand, version and correspondence, whatever the sequence.
	 */
	@Query("""
			SELECT CASE WHEN COUNT(rel) > 0 THEN true ELSE false END
			FROM DemandaRelacaoCorrespondencia rel
			WHERE rel.id.idEmpresa = :idEmpresa
			AND rel.id.idDemanda = :idDemanda
			AND rel.id.versao = :versao
			AND rel.idCorrespondencia = :idCorrespondencia
			""")
	boolean existsRelacao(@Param("idEmpresa") Integer idEmpresa, @Param("idDemanda") Integer idDemanda,
			@Param("versao") Integer versao, @Param("idCorrespondencia") Integer idCorrespondencia);

	/**
	 * Highest sequence of one demand version. MAX over no rows gives null, so a caller deriving
	 * the next sequence must treat null as no link yet.
	 */
	@Query("""
			SELECT MAX(rel.id.sequencia)
			FROM DemandaRelacaoCorrespondencia rel
			WHERE rel.id.idEmpresa = :idEmpresa
			AND rel.id.idDemanda = :idDemanda
			AND rel.id.versao = :versao
			""")
	Integer findMaxSequencia(@Param("idEmpresa") Integer idEmpresa, @Param("idDemanda") Integer idDemanda,
			@Param("versao") Integer versao);

	/**
	 * Links of one demand version in sequence order.
	 */
	@Query("""
			SELECT rel
			FROM DemandaRelacaoCorrespondencia rel
			WHERE rel.id.idEmpresa = :idEmpresa
			AND rel.id.idDemanda = :idDemanda
			AND rel.id.versao = :versao
			ORDER BY rel.id.sequencia
			""")
	List<DemandaRelacaoCorrespondencia> findByDemanda(@Param("idEmpresa") Integer idEmpresa,
			@Param("idDemanda") Integer idDemanda, @Param("versao") Integer versao);

	/**
	 * Every link of one correspondence within the company, across demands, sorted by demand, then
	 * version, then sequence.
	 */
	@Query("""
			SELECT rel
			FROM DemandaRelacaoCorrespondencia rel
			WHERE rel.id.idEmpresa = :idEmpresa
			AND rel.idCorrespondencia = :idCorrespondencia
			ORDER BY rel.id.idDemanda, rel.id.versao, rel.id.sequencia
			""")
	List<DemandaRelacaoCorrespondencia> findByCorrespondencia(@Param("idEmpresa") Integer idEmpresa,
			@Param("idCorrespondencia") Integer idCorrespondencia);
}
