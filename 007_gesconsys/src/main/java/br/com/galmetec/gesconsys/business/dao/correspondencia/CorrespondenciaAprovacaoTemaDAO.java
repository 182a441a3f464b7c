/*
 * Data access for approval rules per theme. Each rule loads its area and approver eagerly with
 * JOIN FETCH. The class lists rules by company and optional theme, replaces the inherited getById
 * with a fetch-joined lookup that returns null, and saves records after stamping insert audit
 * fields.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAprovacaoTema;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CorrespondenciaAprovacaoTemaDAO extends SimpleJpaRepository<CorrespondenciaAprovacaoTema, Integer> {

	private EntityManager em;

	public CorrespondenciaAprovacaoTemaDAO(EntityManager entityManager) {
		super(CorrespondenciaAprovacaoTema.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * A null idTema drops the theme condition, so every approval rule of the company is returned.
	 */
	public List<CorrespondenciaAprovacaoTema> findAllByTema(Integer idEmpresa, Integer idTema) {

		final StringBuilder sqlAprova = new StringBuilder();

		sqlAprova.append(" FROM CorrespondenciaAprovacaoTema capt ");
		sqlAprova.append("   LEFT JOIN FETCH capt.area AS area ");
		sqlAprova.append("   LEFT JOIN FETCH capt.aprovador AS aprova ");
		sqlAprova.append(" WHERE capt.idEmpresa = :idEmpresa ");

		if (idTema != null)
			sqlAprova.append("   AND capt.idTema = :idTema ");

		final TypedQuery<CorrespondenciaAprovacaoTema> qryId = em.createQuery(sqlAprova.toString(),
				CorrespondenciaAprovacaoTema.class);

		qryId.setParameter("idEmpresa", idEmpresa);

		if (idTema != null)
			qryId.setParameter("idTema", idTema);

		return qryId.getResultList();
	}

	/**
	 * This replaces the inherited proxy-returning lookup with a real query that loads area and
	 * aprovador. It returns null instead of throwing when no row matches the id.
	 */
	@Override
	public CorrespondenciaAprovacaoTema getById(Integer idAprovacao) {

		final StringBuilder sqlId = new StringBuilder();

		sqlId.append(" FROM CorrespondenciaAprovacaoTema capt ");
		sqlId.append("   LEFT JOIN FETCH capt.area AS area ");
		sqlId.append("   LEFT JOIN FETCH capt.aprovador AS aprova ");
		sqlId.append(" WHERE capt.id = :idAprovacao ");

		final TypedQuery<CorrespondenciaAprovacaoTema> qryId = em.createQuery(sqlId.toString(),
				CorrespondenciaAprovacaoTema.class);

		qryId.setParameter("idAprovacao", idAprovacao);

		try {
			return qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * A null id marks a new record, so the creation time and inserting user are stamped only once.
	 * Callers must use the returned instance, because merge hands back the managed copy, not the
	 * argument.
	 */
	public CorrespondenciaAprovacaoTema save(CorrespondenciaAprovacaoTema aprovacao, Integer idUsuario) {

		if (aprovacao.getId() == null) {
			aprovacao.setDatHorCadastro(LocalDateTime.now());
			aprovacao.setIdUsuarioIns(idUsuario);
		}

		return em.merge(aprovacao);
	}

}
