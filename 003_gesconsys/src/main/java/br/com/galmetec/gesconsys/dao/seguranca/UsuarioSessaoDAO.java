/*
 * Stores and queries user login sessions, each keyed by a user id plus a per-user sequence number.
 * saveSessao numbers a new session through getNextId, which locks that user's rows before reading
 * the highest sequence, so callers must run it inside a transaction. A session counts as open
 * while its logout time is null; the finders filter on that, and updateLogout closes one by
 * stamping the current time. deleteSessoesByUsuario removes all of one user's sessions in a single
 * bulk statement.
 */
package br.com.galmetec.gesconsys.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessaoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class UsuarioSessaoDAO extends SimpleJpaRepository<UsuarioSessao, UsuarioSessaoPK> {
	
	@PersistenceContext
	private EntityManager em;

	public UsuarioSessaoDAO(EntityManager entityManager) {
		super(UsuarioSessao.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * A null sequence marks a new session, which gets the next number for its user. An existing
	 * key is kept, and merge inserts or updates by it. The result is the managed copy, not the
	 * argument.
	 */
	public UsuarioSessao saveSessao(UsuarioSessao sessao, Integer idUsuario) {
		if (sessao.getId().getSequencia() == null) {
			sessao.getId().setSequencia(getNextId(sessao.getId().getIdUsuario()));
		}
		return em.merge(sessao);
	}
	
	/**
	 * tipo 1 keeps only open sessions and 0 only closed ones. Null or any other value returns
	 * every session that has a login time.
	 */
	public List<UsuarioSessao> findUsuariosSessao(Integer tipo) {
		StringBuilder sqlUsrOn = new StringBuilder();
		sqlUsrOn.append(" FROM UsuarioSessao use ");
		// The fetch join loads each session's user in the same query.
		sqlUsrOn.append("   LEFT JOIN FETCH use.usuario AS usr ");
		sqlUsrOn.append(" WHERE use.datHorLogin IS NOT NULL");
		if (tipo != null) {
			if (tipo.equals(1)) {
				sqlUsrOn.append(" AND use.datHorLogout IS NULL");
			}
			if (tipo.equals(0)) {
				sqlUsrOn.append(" AND use.datHorLogout IS NOT NULL");
			}
		} 
		
		Query qryUsrOn = em.createQuery(sqlUsrOn.toString());
		return qryUsrOn.getResultList();		
	}

	public List<UsuarioSessao> findSessoesByUsuario(Integer idUsuario, Boolean ativas) {
		StringBuilder sqlUsrOn = new StringBuilder();
		sqlUsrOn.append(" FROM UsuarioSessao use ");
		sqlUsrOn.append("   LEFT JOIN FETCH use.usuario AS usr ");
		sqlUsrOn.append(" WHERE use.id.idUsuario = :idUsuario");
		// Null and false both return all of the user's sessions.
		if (ativas != null && ativas) {
			sqlUsrOn.append(" AND use.datHorLogout IS NULL ");
		}
		Query qryUsrOn = em.createQuery(sqlUsrOn.toString());
		qryUsrOn.setParameter("idUsuario", idUsuario);
		List<UsuarioSessao> sessoes =  qryUsrOn.getResultList();
		
		return sessoes;		
	}

	public List<UsuarioSessao> findSessoesAtivas() {
		StringBuilder sqlUsrOn = new StringBuilder();
		sqlUsrOn.append(" FROM UsuarioSessao use ");
		sqlUsrOn.append(" WHERE use.datHorLogout IS NULL ");
		TypedQuery<UsuarioSessao> qryUsrOn = em.createQuery(sqlUsrOn.toString(), UsuarioSessao.class);
		return qryUsrOn.getResultList();
	}

	public void updateLogout(Integer idUsuario, Integer sequencia) {
		// The reference can be an unloaded proxy, so a missing key can fail at the setter rather
		// than here.
		UsuarioSessao sessao = getReferenceById(new UsuarioSessaoPK(idUsuario, sequencia));
		sessao.setDatHorLogout(LocalDateTime.now());
		em.merge(sessao);
	}

	private Integer getNextId(Integer idUsuario) {
		// locks the user's existing sessions so that concurrent saves read the maximum one at a time
		em.createQuery(" SELECT tpd FROM UsuarioSessao tpd WHERE tpd.id.idUsuario = :idUsuario ", UsuarioSessao.class)
				.setParameter("idUsuario", idUsuario)
				.setLockMode(LockModeType.PESSIMISTIC_WRITE)
				.getResultList();
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.sequencia) ");
		sqlMax.append(" FROM UsuarioSessao tpd ");
		sqlMax.append(" WHERE tpd.id.idUsuario = :idUsuario ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idUsuario", idUsuario);
		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		// For example, a highest sequence of 4 gives 5. A user with no sessions yields null and
		// starts at 1.
		return (lastId == null ? 1 : lastId + 1);
	}

	public void deleteSessoesByUsuario(Integer idUsuario) {
		StringBuilder sqlDelGrp = new StringBuilder();
		sqlDelGrp.append(" DELETE FROM UsuarioSessao ");
		sqlDelGrp.append(" WHERE id.idUsuario = :idUsuario ");
		Query qryDelGrp = em.createQuery(sqlDelGrp.toString());
		qryDelGrp.setParameter("idUsuario", idUsuario);
		// The bulk delete runs directly in the database, so sessions already loaded in this
		// persistence context are not updated by it.
		qryDelGrp.executeUpdate();
		
	}
}
