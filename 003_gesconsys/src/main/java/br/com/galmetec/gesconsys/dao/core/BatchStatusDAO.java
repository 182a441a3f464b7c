package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.BatchStatus;
import br.com.galmetec.gesconsys.beans.core.BatchStatusPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 
 * Acesso a dados do repositório de Status de Jobs {@code BatchStatus}.
 *
 * <p>Responsável por consultar e salvar status de execução de jobs em lote,
 * com controle de sequência por job.</p>
 *
 * <ul>
 *   <li>Geração automática de sequência por job</li>
 *   <li>Recuperação do último status por job</li>
 *   <li>Persistência de novos status</li>
 * </ul>
 *
 * @see BatchStatus
 * @see BatchStatusPK
 *
 */
@Repository
public class BatchStatusDAO extends SimpleJpaRepository<BatchStatus, BatchStatusPK> {

	/**
	 * Holds the same EntityManager passed to super, so the custom JPQL queries in this class can
	 * be built on it.
	 */
	private EntityManager em;

	 /**
	  * Construtor padrão que injeta o {@link EntityManager}.
	  *
	  * @param entityManager instância do gerenciador de entidades
	  */
	public BatchStatusDAO(final EntityManager entityManager) {
        // The superclass needs the entity class and the EntityManager to provide the inherited
        // CRUD operations.
        super(BatchStatus.class, entityManager);
        em = entityManager;
    }

	/**
	 * Gera o próximo número sequencial para um determinado job.
	 *
	 * @param jobId identificador do job
	 * @return próxima sequência disponível
	 */
	public Integer getNextId(final Integer jobId) {
		StringBuilder sqlMax= new StringBuilder();
		// MAX without GROUP BY always yields one row, whose value is null when the job has no
		// status yet. The null test below covers that case. Example: existing sequences 1, 2, 5
		// give 6; no rows give 1. Gaps are never reused.
		sqlMax.append(" SELECT MAX(id.sequencia) ");
		sqlMax.append(" FROM BatchStatus stat ");
		sqlMax.append(" WHERE stat.id.jobId = :jobId ");

		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("jobId", jobId);
		
		Integer lastSeq = null;
		try {
			lastSeq = (Integer)qryMax.getSingleResult();
		}
		catch(NoResultException nreExc) {
			lastSeq = null;
		}
		return lastSeq == null ? 1 : ++lastSeq;
	}
	
	
	/**
	 * Recupera o último status registrado para um job.
	 *
	 * @param jobId identificador do job
	 * @return último status ou {@code null} se não houver
	 */
	public BatchStatus getLastStatus(final Long jobId) {
		StringBuilder sqlLast= new StringBuilder();
		sqlLast.append(" FROM BatchStatus stat1 ");
		sqlLast.append(" WHERE stat1.id.jobId = :jobId ");
		// The subquery picks the highest sequence of the same job, so at most one row of that job
		// can match.
		sqlLast.append("   AND stat1.id.sequencia = ( ");
		sqlLast.append("  SELECT MAX(stat2.id.sequencia) ");
		sqlLast.append("  FROM BatchStatus stat2 ");
		sqlLast.append("  WHERE stat2.id.jobId = :jobId ");
		sqlLast.append(" ) ");

		Query qryLast = em.createQuery(sqlLast.toString());
		// jobId is bound as an int, the same type getNextId receives from the key. A null jobId
		// throws NullPointerException on intValue().
		qryLast.setParameter("jobId", jobId.intValue());
		
		try {
			return (BatchStatus)qryLast.getSingleResult();
		}
		catch(NoResultException nreExc) {
			// A job with no status rows yields null rather than an exception.
			return null;
		}
	}
	
	
	/**
	 * Salva um novo status de job e define sua sequência, se não estiver preenchida.
	 *
	 * @param status objeto com status do job a ser salvo
	 * @return entidade persistida com informações atualizadas
	 */
	public BatchStatus saveStatus(final BatchStatus status) {
		// A sequence is generated only when the caller left it null. An explicit sequence is kept,
		// and the merge then targets that row.
		if(status.getId().getSequencia() == null) {
			status.getId().setSequencia(getNextId(status.getId().getJobId()));
		}
		// merge returns the managed copy and leaves the argument unmanaged, so callers must use
		// the returned entity.
		BatchStatus statusDB = em.merge(status);
		// Flushing sends the write immediately, so constraint violations surface in this call
		// rather than at commit.
		em.flush();
		return statusDB;
	}
	
}
