/*
 * Data access for ProcessoInterno records, keyed by a composite of company id and process id.
 * Lookup by key, free-text search and next-id generation each run within a single company.
 * getNextSeq reads the current maximum process id of a company to supply the id part of a new
 * record.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInternoPK;
import br.com.galmetec.gesconsys.utils.RegExpUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ProcessoInternoDAO extends SimpleJpaRepository<ProcessoInterno, ProcessoInternoPK> {
	
	private EntityManager em;
	
	public ProcessoInternoDAO(final EntityManager entityManager) {
		
		super(ProcessoInterno.class, entityManager);
		
		this.em = entityManager;
		
	}
	
	/**
	 * Both key parts are bound, so at most one row can match. When none does, null is returned
	 * instead of the NoResultException.
	 */
	public ProcessoInterno getById(final Integer idEmpresa, final Integer idProcesso) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM ProcessoInterno pri ");
		sqlFind.append("   LEFT JOIN pri.tema AS tema ");
		sqlFind.append(" WHERE pri.id.idEmpresa = :idEmpresa ");
		sqlFind.append("   AND pri.id.idProcessoInterno = :idProcesso ");
		sqlFind.append(" ORDER BY pri.nroProcessoInterno ");
		
		TypedQuery<ProcessoInterno> qryFind = em.createQuery(sqlFind.toString(), ProcessoInterno.class);
		qryFind.setParameter("idEmpresa", idEmpresa);
		qryFind.setParameter("idProcesso", idProcesso);
		
		try {
			return qryFind.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
		
	}
	
	/**
	 * Results are always limited to one company. A non-empty search is upper-cased, wrapped in %,
	 * and OR-matched against pleito, the tema description and, only when nroProcesso is absent,
	 * nroProcesso. When processoInterno is absent and the text from RegExpUtil.onlyNumbers parses
	 * as an Integer, an exact match on nroProcessoInterno is also OR-ed in.
	 */
	public List<ProcessoInterno> findAll(final Integer idEmpresa, final String search, final String nroProcesso, final Integer processoInterno) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM ProcessoInterno pri ");
		sqlFind.append("   LEFT JOIN FETCH pri.tema AS tema ");
		sqlFind.append(" WHERE pri.id.idEmpresa = :idEmpresa ");
		// This is set only when the nroProcessoInterno clause is appended, so the binding below
		// matches the query text.
		Integer procInt = null;
		
		if (search != null && !search.isEmpty()) {
			sqlFind.append(" AND ( ");
			sqlFind.append(" UPPER(pri.pleito) LIKE :search ");
			sqlFind.append(" OR UPPER(pri.tema.descricao) LIKE :search  ");
			if (nroProcesso == null || nroProcesso.isEmpty()) {
				sqlFind.append(" OR UPPER(pri.nroProcesso) LIKE :search ");
			}
			if (processoInterno == null) {
				String searchInt = RegExpUtil.onlyNumbers(search);
				if (searchInt != null && !searchInt.isEmpty()) {
					// valueOf runs before the append, so a value beyond Integer range, such as
					// 99999999999, leaves both the clause and procInt out.
					try {
						procInt = Integer.valueOf(searchInt);
						sqlFind.append(" OR pri.nroProcessoInterno = :procInterno ");
					} catch (NumberFormatException nfeExc) {
						// Números grandes demais para Integer não filtram pelo processo interno
						procInt = null;
					}
				}
			}
			sqlFind.append(") ");
		}
		
		// nroProcesso is bound exactly as passed. Unlike search, it is neither upper-cased nor
		// wrapped in %, while the column it is compared with is upper-cased.
		if (nroProcesso != null && !nroProcesso.isEmpty()) {
			sqlFind.append(" AND UPPER(pri.nroProcesso) LIKE :nroProcesso ");
		}
		
		if (processoInterno != null) {
			sqlFind.append(" AND pri.nroProcessoInterno = :nroProcessoInterno ");
		}
		
		sqlFind.append(" ORDER BY pri.nroProcessoInterno ");
		
		TypedQuery<ProcessoInterno> qryFind = em.createQuery(sqlFind.toString(), ProcessoInterno.class);
		qryFind.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.isEmpty()) {
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		if (procInt != null) {
			qryFind.setParameter("procInterno", procInt);
		}
		
		if (nroProcesso != null && !nroProcesso.isEmpty()) {
			qryFind.setParameter("nroProcesso", nroProcesso);
		}
		if (processoInterno != null) {
			qryFind.setParameter("nroProcessoInterno", processoInterno);
		}
		return qryFind.getResultList();
		
	}
	
	/**
	 * Método para pegar próximo Id (sequencial) do Processo Interno
	 * 
	 * @param idEmpresa
	 *            Id da Empresa logada no sistema
	 * @return Retorna o próximo Id
	 */
	public Integer getNextSeq(final Integer idEmpresa) {
		
		// Procura último Id criado
		StringBuilder sqlNextId = new StringBuilder();
		// MAX returns one row even for a company with no processes, with a null value, so the null
		// check below handles that case. For example, a maximum of 41 gives 42 and no rows gives
		// 1.
		sqlNextId.append(" SELECT MAX(pri.id.idProcessoInterno) ");
		sqlNextId.append(" FROM ProcessoInterno pri ");
		sqlNextId.append(" WHERE pri.id.idEmpresa = :idEmpresa ");
		Query qryNextId = em.createQuery(sqlNextId.toString());
		qryNextId.setParameter("idEmpresa", idEmpresa);
		
		Integer lastArq = null;
		try {
			lastArq = (Integer) qryNextId.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}
		return lastArq == null ? 1 : ++lastArq;
		
	}
	
}
