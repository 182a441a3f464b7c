/*
 * Manages NotificacaoStatus records per company through JPQL on the shared EntityManager. save
 * stamps insert or update audit fields depending on whether the id is set, then merges. findAll
 * and getById fetch-join each status's statusPai so the parent loads with it. Searches match the
 * description regardless of case, and lists come ordered by description.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoStatusDAO extends SimpleJpaRepository<NotificacaoStatus, Integer> {
	private EntityManager em;

	public NotificacaoStatusDAO(EntityManager em) {
		super(NotificacaoStatus.class, em);
		this.em = em;
	}

	/**
	 * A null id marks a new record, which gets creation time and inserting user; otherwise the
	 * alteration time and updating user are set. Returns the merged, managed instance.
	 */
	public NotificacaoStatus save(NotificacaoStatus status, Integer idUsuario) {
		if (status.getId() == null) {
			status.setDatHorCadastro(LocalDateTime.now());
			status.setIdUsuarioIns(idUsuario);
		} else {
			status.setDatHorAlteracao(LocalDateTime.now());
			status.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(status);
	}

	@Override
	public void delete(NotificacaoStatus status) {
		this.em.remove(status);
	}

	/**
	 * Lists one company's statuses; a null or blank search returns them all, otherwise only those
	 * whose upper-cased description contains the upper-cased term.
	 */
	public List<NotificacaoStatus> findAll(Integer idEmpresa, String search) {
		StringBuilder sqlStat = new StringBuilder();
		sqlStat.append(" FROM NotificacaoStatus tpp ");
		sqlStat.append("   LEFT JOIN FETCH tpp.statusPai AS stp ");
		sqlStat.append(" WHERE tpp.idEmpresa = :idEmpresa ");
		if (search != null && !search.trim().equals("")) {
			sqlStat.append(" AND UPPER(tpp.descricao) LIKE :search ");
		}
		sqlStat.append(" ORDER BY tpp.descricao ");
		TypedQuery<NotificacaoStatus> qryStatus = this.em.createQuery(sqlStat.toString(), NotificacaoStatus.class);
		qryStatus.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			// The term is wrapped in % for a contains-match and is not trimmed, so "abc " is bound
			// as "%ABC %" with its trailing space.
			qryStatus.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		return qryStatus.getResultList();
	}

	@Override
	public NotificacaoStatus getById(Integer idStatus) {
		StringBuilder sqlStat = new StringBuilder();
		sqlStat.append(" FROM NotificacaoStatus nts ");
		sqlStat.append("   LEFT JOIN FETCH nts.statusPai AS stp ");
		sqlStat.append(" WHERE nts.id = :idStatus ");

		TypedQuery<NotificacaoStatus> qryStatus = em.createQuery(sqlStat.toString(), NotificacaoStatus.class);
		qryStatus.setParameter("idStatus", idStatus);

		try {
			return qryStatus.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
}
