/*
 * Stores and queries the history entries of a correspondence. saveHistorico assigns a missing
 * sequence through getNextHistorico, stamps the current time and then merges. saveHistoricos
 * writes a batch and then detaches everything in the persistence context. findDatasInsercaoMinuta
 * groups the keys by company through agruparIdsPorEmpresa and queries in chunks, returning the
 * latest matching history time per correspondence. getCountUpdateHistorico counts the entries made
 * after a given time.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistoricoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CorrespondenciaHistoricoDAO extends SimpleJpaRepository<CorrespondenciaHistorico, CorrespondenciaHistoricoPK> {
	
	private EntityManager em;
	
	public CorrespondenciaHistoricoDAO(EntityManager entityManager) { 
        super(CorrespondenciaHistorico.class, entityManager); 
        em = entityManager;
    }
	
	
	public CorrespondenciaHistorico saveHistorico(CorrespondenciaHistorico historico) {
		
		// The sequence is filled only when absent, so a sequence set by the caller is kept and
		// merge acts on whatever row has that key. The history timestamp is overwritten with the
		// current time in both cases.
		if (historico.getId().getSequencia() == null) {
			historico.getId().setSequencia(getNextHistorico(historico.getId().getIdCorrespondencia(), historico.getId().getIdEmpresa()));
		}
		historico.setDatHorHistorico(LocalDateTime.now());
		
		// Returns the managed copy produced by merge, not the object that was passed in.
		return em.merge(historico);
	}
	
	
	public void saveHistoricos(List<CorrespondenciaHistorico> historicos) {
		
		saveAll(historicos);
		// flush writes the batch now. clear then detaches every managed entity in this context,
		// including objects the caller loaded earlier, so later changes to them are not tracked.
		em.flush();
		em.clear();
	}
	
	
	/**
	 * Takes the correspondence id first, then the company, which is the reverse of the signer DAO.
	 * Results are newest first, and LEFT JOIN FETCH keeps entries that have no user while loading
	 * the user in the same query.
	 */
	public List<CorrespondenciaHistorico> findHistoricos(Integer idCorrespondencia, Integer idEmpresa) {
		
		StringBuilder sqlHist = new StringBuilder();
		sqlHist.append(" FROM CorrespondenciaHistorico hist ");
		sqlHist.append("   LEFT JOIN FETCH hist.usuario AS usr ");
		sqlHist.append(" WHERE hist.id.idCorrespondencia = :idCorrespondencia ");
		sqlHist.append(" AND hist.id.idEmpresa = :idEmpresa ");
		sqlHist.append(" ORDER BY hist.datHorHistorico DESC");
		
		Query qryHist = em.createQuery(sqlHist.toString());
		qryHist.setParameter("idCorrespondencia", idCorrespondencia);
		qryHist.setParameter("idEmpresa", idEmpresa);
		
		return qryHist.getResultList();
	}


	public Map<String, LocalDateTime> findDatasInsercaoMinuta(List<CorrespondenciaPK> chavesCorrespondencia) {

		// Used as a LIKE pattern, so it matches descriptions that begin with this text; % is the
		// SQL wildcard.
		final String MINUTA_ANEXADA_HISTORICO = "Anexo da minuta inclu%";
		// Limits each IN list to 1000 ids. For example, 2500 ids for one company run as three
		// queries of 1000, 1000 and 500.
		final int MAX_IN_PARAM_SIZE = 1000;
		
		Map<String, LocalDateTime> dataInsercaoMinuta = new HashMap<String, LocalDateTime>();
		
		if (chavesCorrespondencia == null || chavesCorrespondencia.isEmpty()) {
			return dataInsercaoMinuta;
		}
		
		StringBuilder sqlData = new StringBuilder();
		
		sqlData.append(" SELECT hist.id.idEmpresa, hist.id.idCorrespondencia, MAX(hist.datHorHistorico) ");
		sqlData.append(" FROM CorrespondenciaHistorico hist ");
		sqlData.append(" WHERE hist.id.idEmpresa = :idEmpresa ");
		sqlData.append("   AND hist.id.idCorrespondencia IN :idsCorrespondencia ");
		sqlData.append("   AND hist.descricaoHistorico LIKE '" + MINUTA_ANEXADA_HISTORICO + "' ");
		sqlData.append(" GROUP BY hist.id.idEmpresa, hist.id.idCorrespondencia ");
		
		// Runs one set of queries per company because idEmpresa is bound as a single parameter.
		Map<Integer, List<Integer>> idsPorEmpresa = agruparIdsPorEmpresa(chavesCorrespondencia);
		
		for (Map.Entry<Integer, List<Integer>> idsEmpresa : idsPorEmpresa.entrySet()) {
			
			List<Integer> idsCorrespondencia = idsEmpresa.getValue();
			for (int i = 0; i < idsCorrespondencia.size(); i += MAX_IN_PARAM_SIZE) {
				
				List<Integer> batch = idsCorrespondencia.subList(i, Math.min(i + MAX_IN_PARAM_SIZE, idsCorrespondencia.size()));
				
				Query qryData = em.createQuery(sqlData.toString());
				qryData.setParameter("idEmpresa", idsEmpresa.getKey());
				qryData.setParameter("idsCorrespondencia", batch);
				
				for (Object[] row : (List<Object[]>) qryData.getResultList()) {
					// MAX per group gives the latest matching entry for each correspondence.
					// Correspondences with no matching entry are absent from the map, and the map
					// key is the CorrespondenciaPK text form of company and correspondence.
					dataInsercaoMinuta.put(new CorrespondenciaPK((Integer) row[0], (Integer) row[1]).getKeyTxt(), (LocalDateTime) row[2]);
				}
			}
		}
		
		return dataInsercaoMinuta;
	}
	
	
	private Map<Integer, List<Integer>> agruparIdsPorEmpresa(List<CorrespondenciaPK> chavesCorrespondencia) {
		
		Map<Integer, List<Integer>> idsPorEmpresa = new HashMap<Integer, List<Integer>>();
		
		for (CorrespondenciaPK chave : chavesCorrespondencia) {
			
			// Skips null keys and keys with a null company or correspondence, so they never appear
			// in the result.
			if (chave == null || chave.getIdEmpresa() == null || chave.getIdCorrespondencia() == null) {
				continue;
			}
			
			// Ids keep their input order and duplicates are not removed, so they go into the IN
			// list as given.
			idsPorEmpresa.computeIfAbsent(chave.getIdEmpresa(), idEmpresa -> new ArrayList<Integer>())
				.add(chave.getIdCorrespondencia());
		}
		
		return idsPorEmpresa;
	}
	
	
	/**
	 * Takes the correspondence first, then the company. No entries makes MAX null and gives 1, and
	 * a maximum of 7 gives 8.
	 */
	public Integer getNextHistorico(Integer idCorrespondencia, Integer idEmpresa) {
		
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(arq.id.sequencia)");
		sqlMax.append(" FROM CorrespondenciaHistorico arq ");
		sqlMax.append(" WHERE arq.id.idCorrespondencia = :idCorresp ");
		sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idCorresp", idCorrespondencia);
		qryMax.setParameter("idEmpresa", idEmpresa);
		
		Integer lastArq = null;
		
		try {
			lastArq = (Integer) qryMax.getSingleResult();
		} catch(NoResultException nreExc) {
			lastArq = null;
		}
		return lastArq == null ? 1 : ++lastArq;
	}
	
	
	/**
	 * Counts only entries strictly later than dataAtualizacao, so a result above zero means at
	 * least one entry was recorded after that time.
	 */
	public Long getCountUpdateHistorico(Integer idEmpresa, Integer idCorrespondencia, LocalDateTime dataAtualizacao) {
		
		StringBuilder sqlCount = new StringBuilder();
		sqlCount.append(" SELECT COUNT(*) ");
		sqlCount.append(" FROM CorrespondenciaHistorico crh ");
		sqlCount.append(" WHERE crh.id.idCorrespondencia = :idCorresp ");
		sqlCount.append("   AND crh.id.idEmpresa = :idEmpresa ");
		sqlCount.append("   AND crh.datHorHistorico > :dataAtualizacao ");
		
		Query qryCount = em.createQuery(sqlCount.toString());
		qryCount.setParameter("idCorresp", idCorrespondencia);
		qryCount.setParameter("idEmpresa", idEmpresa);
		qryCount.setParameter("dataAtualizacao", dataAtualizacao);
		
		return (Long) qryCount.getSingleResult();
	}

}
