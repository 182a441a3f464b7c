/*
 * Manages the DemandaTipoArquivo rows that belong to a demanda type, listed in their ordem order.
 * Both delete methods first clear the matching seq_tipo_arquivo references in demanda_historico
 * with native SQL, and only then remove the rows with a bulk JPQL delete. This order means history
 * entries never keep a sequence that is gone. Their return value counts only the deleted
 * DemandaTipoArquivo rows.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class DemandaTipoArquivoDAO extends SimpleJpaRepository<DemandaTipoArquivo, DemandaTipoArquivoPK> {
	private EntityManager em;

	public DemandaTipoArquivoDAO(EntityManager entityManager) {
		super(DemandaTipoArquivo.class, entityManager);
		
		this.em = entityManager;
	}
	
	public List<DemandaTipoArquivo> findAllByTipo(Integer idTipo) {
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" FROM DemandaTipoArquivo dta ");
		sqlDem.append(" WHERE dta.id.idTipo = :idTipo ");
		sqlDem.append(" ORDER BY dta.ordem ");
		
		TypedQuery<DemandaTipoArquivo> qryDem = this.em.createQuery(sqlDem.toString(), DemandaTipoArquivo.class);
		qryDem.setParameter("idTipo", idTipo);
		
		return qryDem.getResultList();
	}
	
	public int deleteByTipo(Integer idTipo) {
		// exclui possíveis associações com demandas
		StringBuilder sqlUpdate = new StringBuilder();
		// Keeps the history rows but detaches them from any file sequence of this type. The IS NOT
		// NULL test limits the update to rows that point somewhere.
		sqlUpdate.append(" UPDATE demanda_historico ");
		sqlUpdate.append(" SET seq_tipo_arquivo = NULL ");
		sqlUpdate.append(" WHERE oid_tipo_demanda = :idTipo ");
		sqlUpdate.append(" AND seq_tipo_arquivo IS NOT NULL ");
		
		Query qryUpdate = this.em.createNativeQuery(sqlUpdate.toString());
		qryUpdate.setParameter("idTipo", idTipo);
		qryUpdate.executeUpdate();
		
		// exclui o tipo de arquivo de demanda selecionado
		StringBuilder sqlDem = new StringBuilder();
		// This bulk JPQL delete runs directly in the database and does not update entities already
		// loaded in the persistence context.
		sqlDem.append(" DELETE FROM DemandaTipoArquivo ");
		sqlDem.append(" WHERE id.idTipo = :idTipo ");
		
		Query qryDem = this.em.createQuery(sqlDem.toString());
		qryDem.setParameter("idTipo", idTipo);
		
		return qryDem.executeUpdate();
	}
	
	public int deleteByTipoAndSequencias(Integer idTipo, List<Integer> sequenciasToKeep) {
		// With nothing to keep, every sequence of the type goes, which is exactly what
		// deleteByTipo does.
		if (sequenciasToKeep == null || sequenciasToKeep.isEmpty()) {
			return this.deleteByTipo(idTipo);
		}
		
		// exclui dados de demandas que estejam associadas a arquivos não persistidos
		StringBuilder sqlUpdate = new StringBuilder();
		sqlUpdate.append(" UPDATE demanda_historico ");
		sqlUpdate.append(" SET seq_tipo_arquivo = NULL ");
		sqlUpdate.append(" WHERE oid_tipo_demanda = :idTipo ");
		sqlUpdate.append(" AND seq_tipo_arquivo IS NOT NULL ");
		// Example: idTipo 3 has sequences 1 to 4 and sequenciasToKeep is [1, 2]. History rows
		// pointing at 3 or 4 are nulled here, then sequences 3 and 4 are deleted below.
		sqlUpdate.append(" AND seq_tipo_arquivo NOT IN (:sequenciasToKeep) ");
		
		Query qryUpdate = this.em.createNativeQuery(sqlUpdate.toString());
		qryUpdate.setParameter("idTipo", idTipo);
		qryUpdate.setParameter("sequenciasToKeep", sequenciasToKeep);
		qryUpdate.executeUpdate();
		
		// deleta os arquivos de demanda associados a sequencias não persistidas
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" DELETE FROM DemandaTipoArquivo ");
		sqlDem.append(" WHERE id.idTipo = :idTipo ");
		sqlDem.append(" AND id.sequencia NOT IN (:sequenciasToKeep) ");
		
		Query qryDem = this.em.createQuery(sqlDem.toString());
		qryDem.setParameter("idTipo", idTipo);
		qryDem.setParameter("sequenciasToKeep", sequenciasToKeep);
		
		return qryDem.executeUpdate();
	}
	
}
