/*
 * Stores and searches user audit records through JPA. The save override stamps a new record with
 * the current time before merging it. findAll builds a JPQL query from whichever filters are
 * present, then binds only the parameters that query text contains. The clause-building block and
 * the parameter-binding block test the same conditions, so they must stay in step: a named
 * parameter that is bound but absent from the query, or present but unbound, makes the query fail.
 */
package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.TipoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAuditoria;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class UsuarioAuditoriaDAO
		extends
			SimpleJpaRepository<UsuarioAuditoria, Integer> {
	/**
	 * The constructor sets this to the same EntityManager it passes to the base repository.
	 */
	@PersistenceContext
	private EntityManager em;

	public UsuarioAuditoriaDAO(EntityManager entityManager) {
		super(UsuarioAuditoria.class, entityManager);
		this.em = entityManager;
	}

	@Override
	public UsuarioAuditoria save(UsuarioAuditoria usuarioAud) {
		// Only a record without an id, one not yet stored, gets its timestamp here; an update
		// keeps the time it already carries.
		if (usuarioAud.getId() == null)
			usuarioAud.setDatHorAuditoria(LocalDateTime.now());

		// merge returns the managed instance, which need not be the argument, so callers must use
		// the returned object.
		usuarioAud = em.merge(usuarioAud);

		return usuarioAud;
	}

	public List<UsuarioAuditoria> findAll(Integer idEmpresa, String search,
			LocalDate datInicio, LocalDate datFim, Integer idUsuario,
			String nomeUsuario, TipoAuditoria tipoAuditoria,
			Integer tipoEvento) {
		// With no SELECT the query returns the FROM entity; the fetch join loads each record's
		// user in the same query, so the user name can be filtered on and read.
		StringBuilder sqlAuditoria = new StringBuilder();
		sqlAuditoria.append(" FROM UsuarioAuditoria aud ");
		sqlAuditoria.append("\tINNER JOIN FETCH aud.usuario AS usr ");

		StringBuilder sqlWhere = new StringBuilder();

		if (idEmpresa != null)
			sqlWhere.append(" aud.idEmpresa = :idEmpresa ");

		// The free-text filter matches the description, and also the user name unless nomeUsuario
		// is given, because the user filter below then covers the name.
		if (search != null && search.trim().length() > 0) {
			if (sqlWhere.length() > 0)
				sqlWhere.append(" AND ");

			sqlWhere.append(" (UPPER(aud.descricao) LIKE :search ");
			if (nomeUsuario == null || nomeUsuario.isEmpty())
				sqlWhere.append("    OR UPPER(usr.nome) LIKE :search");

			sqlWhere.append("  ) ");
		}

		// A positive idUsuario wins over nomeUsuario; the name filter is a case-insensitive
		// substring match on either name or login.
		if (idUsuario != null && idUsuario > 0) {
			if (sqlWhere.length() > 0)
				sqlWhere.append(" AND ");

			sqlWhere.append(" aud.idUsuario = :idUsuario");
		} else if (nomeUsuario != null && !nomeUsuario.isEmpty()) {
			if (sqlWhere.length() > 0)
				sqlWhere.append(" AND ");

			sqlWhere.append(
					" ( UPPER(usr.nome) LIKE :usuario OR UPPER(usr.login) LIKE :usuario ) ");
		}

		// A positive tipoEvento selects that single event code; otherwise a given tipoAuditoria
		// selects every event code of its type; a zero or negative tipoEvento with no
		// tipoAuditoria adds no type filter.
		if (tipoEvento != null || tipoAuditoria != null)
			if ((tipoEvento != null && tipoEvento > 0) || tipoAuditoria != null) {
				if (tipoEvento != null && tipoEvento > 0) {
					if (sqlWhere.length() > 0)
						sqlWhere.append(" AND ");

					sqlWhere.append(" aud.tipo = :tipoEvento");
				} else {
					if (sqlWhere.length() > 0)
						sqlWhere.append(" AND ");

					sqlWhere.append(" aud.tipo IN (:tiposEvento) ");
				}
			}

		// The range applies only when both ends are given; a single end is ignored.
		if (datInicio != null && datFim != null) {
			if (sqlWhere.length() > 0)
				sqlWhere.append(" AND ");

			sqlWhere.append(
					" aud.datHorAuditoria BETWEEN :datInicio AND :datFim ");
		}

		if (sqlWhere.length() > 0)
			sqlAuditoria.append(" WHERE ").append(sqlWhere);

		sqlAuditoria.append(
				" ORDER BY  aud.datHorAuditoria , aud.descricao ASC ");

		Query qryAudit = this.em.createQuery(sqlAuditoria.toString());
		if (idEmpresa != null)
			qryAudit.setParameter("idEmpresa", idEmpresa);

		// Wrapping in % gives a contains match, and upper-casing matches the UPPER() applied to
		// the columns.
		if (search != null && search.trim().length() > 0)
			qryAudit.setParameter("search",
					"%" + search.toUpperCase() + "%");

		if (datInicio != null && datFim != null) {
			// Whole days are covered: start day D begins at D 00:00, and LocalTime.MAX cut to
			// microseconds makes end day E close at E 23:59:59.999999.
			qryAudit.setParameter("datInicio", datInicio.atStartOfDay());
			qryAudit.setParameter("datFim", datFim.atTime(LocalTime.MAX.truncatedTo(ChronoUnit.MICROS)));
		}

		if (idUsuario != null && idUsuario > 0) {
			qryAudit.setParameter("idUsuario", idUsuario);
		} else if (nomeUsuario != null && !nomeUsuario.isEmpty()) {
			qryAudit.setParameter("usuario",
					"%" + nomeUsuario.toUpperCase() + "%");
		}

		if ((tipoEvento != null && tipoEvento > 0) || tipoAuditoria != null) {
			if (tipoEvento == null || tipoEvento <= 0) {
				// all event codes belonging to the given audit type
				final TipoEventoAuditoria[] tipos = TipoEventoAuditoria
						.values();
				final List<Integer> tipoSearch = new ArrayList<>();
				for (TipoEventoAuditoria tipo : tipos) {
					// This branch runs only when tipoEvento is not positive, so the enclosing
					// condition guarantees tipoAuditoria is non-null here; every enum constant
					// whose type equals it contributes its code.
					if (tipo.getTipo().equals(tipoAuditoria.getTipo())) {
						tipoSearch.add(tipo.getCode());
					}
				}

				qryAudit.setParameter("tiposEvento", tipoSearch);
			} else {
				qryAudit.setParameter("tipoEvento", tipoEvento);
			}
		}

		@SuppressWarnings("unchecked")
		List<UsuarioAuditoria> result = qryAudit.getResultList();

		return result;
	}
}
