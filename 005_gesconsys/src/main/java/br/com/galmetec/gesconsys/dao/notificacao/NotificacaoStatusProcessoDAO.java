/*
 * Manages NotificacaoStatusProcesso records per company with JPQL on the shared EntityManager and
 * no joins. getById returns one record or null. findAll lists a company's records ordered by
 * description, with an optional case-insensitive contains search. save sets insert or update audit
 * fields depending on whether the id is set, then merges.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoStatusProcessoDAO extends SimpleJpaRepository<NotificacaoStatusProcesso, Integer> {
	private EntityManager em;

	public NotificacaoStatusProcessoDAO(EntityManager em) {
		super(NotificacaoStatusProcesso.class, em);
		this.em = em;
	}

	@Override
	public NotificacaoStatusProcesso getById(Integer idStatus) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM NotificacaoStatusProcesso stp ");
		sqlId.append(" WHERE stp.id = :idStatus ");

		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idStatus", idStatus);
		try {
			return (NotificacaoStatusProcesso) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * A null or blank search lists every record of the company; otherwise the upper-cased term,
	 * wrapped in %, matches anywhere in the upper-cased description, e.g. "pend" is bound as
	 * "%PEND%".
	 */
	public List<NotificacaoStatusProcesso> findAll(Integer idEmpresa, String search) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM NotificacaoStatusProcesso spn ");
		sqlFind.append(" WHERE spn.idEmpresa = :idEmpresa ");
		if (search != null && !search.trim().equals("")) {
			sqlFind.append("  AND UPPER(spn.descricao) LIKE :search");
		}
		sqlFind.append(" ORDER BY spn.descricao ");

		Query qryFind = this.em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		return (List<NotificacaoStatusProcesso>) qryFind.getResultList();
	}

	/**
	 * A null id means a new record, so creation time and inserting user are set; otherwise only
	 * alteration time and updating user change. Callers should keep the returned managed instance.
	 */
	public NotificacaoStatusProcesso save(NotificacaoStatusProcesso status, Integer idUsuario) {
		if (status.getId() == null) {
			status.setDatHorCadastro(LocalDateTime.now());
			status.setIdUsuarioIns(idUsuario);
		} else {
			status.setDatHorAlteracao(LocalDateTime.now());
			status.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(status);
	}

	/**
	 * em.remove needs an instance managed by the current persistence context, such as one returned
	 * by save or a query.
	 */
	@Override
	public void delete(NotificacaoStatusProcesso status) {
		this.em.remove(status);
	}
}
