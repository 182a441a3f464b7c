/*
 * Reads and writes NotificacaoRodovia rows, keyed by a composite id of company, notification and
 * sequence, through hand-built JPQL on the injected EntityManager. The list queries fetch-join
 * trecho, trechoEquipe, rodovia and notificacao, and findAll also fetches the notification's
 * status, class and subclass, so callers can read these without further loading. save stamps
 * insert audit fields and, while the sequence is still empty, asks getNextSequencia for the next
 * number within the same company and notification before merging. Single-row lookups return null
 * when nothing matches instead of throwing.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodovia;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodoviaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoRodoviaDAO extends SimpleJpaRepository<NotificacaoRodovia, NotificacaoRodoviaPK> {
	/**
	 * Same EntityManager handed to the superclass, kept so the custom queries, merge and remove
	 * run in the same persistence context as the inherited methods.
	 */
	private EntityManager em;

	public NotificacaoRodoviaDAO(EntityManager em) {
		super(NotificacaoRodovia.class, em);
		this.em = em;
	}

	/**
	 * Lists one company's rows, narrowed to one notification when idNotificacao is given; a null
	 * idNotificacao returns every row of the company.
	 */
	public List<NotificacaoRodovia> findAllByNotificacao(Integer idEmpresa, Integer idNotificacao) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM NotificacaoRodovia ntc ");
		sqlId.append(" 	LEFT JOIN FETCH ntc.trecho AS trc ");
		sqlId.append(" 	LEFT JOIN FETCH ntc.trechoEquipe AS teq ");
		sqlId.append(" 	LEFT JOIN FETCH ntc.rodovia AS rdv ");
		sqlId.append(" 	LEFT JOIN FETCH ntc.notificacao AS not ");

		StringBuilder sqlWhere = new StringBuilder();
		if (idNotificacao != null) {
			sqlWhere.append(" ntc.id.idNotificacao = :idNotificacao ");
		}
		// sqlWhere is non-empty here only when the notification filter was written, so the AND
		// links it to the company filter; without it the company condition stands alone.
		if (sqlWhere.length() > 0) {
			sqlWhere.append(" AND ");
		}
		sqlWhere.append(" ntc.id.idEmpresa = :idEmpresa ");

		// The company condition was just appended, so this test always passes and WHERE is always
		// written.
		if (sqlWhere.length() > 0) {
			sqlId.append("WHERE ").append(sqlWhere);
		}

		Query qryId = this.em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		// Binds idNotificacao only when its placeholder was written, since JPA rejects a parameter
		// name the query does not contain.
		if (idNotificacao != null) {
			qryId.setParameter("idNotificacao", idNotificacao);
		}
		return qryId.getResultList();
	}

	/**
	 * Looks up one row by its three key parts and returns null when none matches.
	 */
	public NotificacaoRodovia getById(Integer idEmpresa, Integer idNotificacao, Integer sequencia) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM NotificacaoRodovia corntc ");
		sqlId.append(" WHERE corntc.id.idNotificacao = :idNotifica ");
		sqlId.append("   AND corntc.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND corntc.id.sequencia = :sequencia ");

		Query qryId = this.em.createQuery(sqlId.toString());
		qryId.setParameter("idNotifica", idNotificacao);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("sequencia", sequencia);

		try {
			return (NotificacaoRodovia) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Lists rows of every company in empresas; when both dates are given, only rows whose
	 * notification was received between them, inclusive at both ends as BETWEEN is. If just one
	 * date is given, the period filter is dropped entirely.
	 */
	public List<NotificacaoRodovia> findAll(List<Integer> empresas, LocalDate datInicial, LocalDate datFinal) {
		StringBuilder sqlNotif = new StringBuilder();
		sqlNotif.append(" FROM NotificacaoRodovia ntc ");
		sqlNotif.append(" 	LEFT JOIN FETCH ntc.trecho AS trc ");
		sqlNotif.append(" 	LEFT JOIN FETCH ntc.trechoEquipe AS teq ");
		sqlNotif.append(" 	LEFT JOIN FETCH ntc.rodovia AS rdv ");
		sqlNotif.append(" 	LEFT JOIN FETCH ntc.notificacao AS ntf ");
		sqlNotif.append(" 	LEFT JOIN FETCH ntf.statusNotificacao AS stan ");
		sqlNotif.append(" 	LEFT JOIN FETCH ntf.classe AS cln ");
		sqlNotif.append(" 	LEFT JOIN FETCH ntf.subClasse AS scl ");

		StringBuilder sqlWhere = new StringBuilder();
		sqlWhere.append(" WHERE ntc.id.idEmpresa IN :empresas ");
		if (datInicial != null && datFinal != null) {
			sqlWhere.append("AND ntf.datRecebimento BETWEEN :datIni AND :datFim ");
		}

		if (sqlWhere.length() > 0) {
			sqlNotif.append(sqlWhere);
		}

		Query qryNotif = this.em.createQuery(sqlNotif.toString());
		qryNotif.setParameter("empresas", empresas);
		if (datInicial != null && datFinal != null) {
			qryNotif.setParameter("datIni", datInicial);
			qryNotif.setParameter("datFim", datFinal);
		}
		return qryNotif.getResultList();
	}

	/**
	 * Audit fields are filled only on first save, detected by an empty cadastro timestamp; later
	 * saves keep them and set no update fields. The returned instance is the managed one, which
	 * callers should use instead of the argument.
	 */
	public NotificacaoRodovia save(NotificacaoRodovia notificacao, Integer idUsuario) {
		if (notificacao.getDatHorCadastro() == null) {
			notificacao.setDatHorCadastro(LocalDateTime.now());
			notificacao.setIdUsuarioIns(idUsuario);
		}

		// The sequence is part of the key, so it must be set before merge; e.g. if the highest
		// sequence for company 5 and notification 12 is 3, the new row gets 4.
		if (notificacao.getId().getSequencia() == null) {
			notificacao.getId().setSequencia(
					this.getNextSequencia(notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao()));
		}
		return this.em.merge(notificacao);
	}

	/**
	 * Returns one more than the largest sequence stored for the company and notification pair, or
	 * 1 when that pair has no rows.
	 */
	public Integer getNextSequencia(Integer idEmpresa, Integer idNotificacao) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(ntc.id.sequencia)");
		sqlMax.append(" FROM NotificacaoRodovia ntc ");
		sqlMax.append(" WHERE ntc.id.idNotificacao = :idNotifica ");
		sqlMax.append("   AND ntc.id.idEmpresa = :idEmpresa ");

		Query qryMax = this.em.createQuery(sqlMax.toString());
		qryMax.setParameter("idNotifica", idNotificacao);
		qryMax.setParameter("idEmpresa", idEmpresa);

		Integer lastArq = null;
		try {
			lastArq = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}

		// MAX over no rows yields a null value rather than no result, so the null branch handles a
		// notification's first row; the pre-increment returns max plus one.
		return lastArq == null ? 1 : ++lastArq;
	}

	/**
	 * em.remove needs an instance managed by the current persistence context; JPA rejects a
	 * detached one.
	 */
	@Override
	public void delete(NotificacaoRodovia rdv) {
		this.em.remove(rdv);
	}
}
