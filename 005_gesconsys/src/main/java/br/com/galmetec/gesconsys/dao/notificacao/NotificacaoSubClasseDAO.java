/*
 * Manages NotificacaoSubClasse records per company through JPQL on the shared EntityManager. It
 * offers lookup by id returning null when absent, a company-scoped list ordered by description
 * with an optional search, an audited save through merge, and removal.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoSubClasseDAO extends SimpleJpaRepository<NotificacaoSubClasse, Integer> {
	private EntityManager em;

	public NotificacaoSubClasseDAO(EntityManager em) {
		super(NotificacaoSubClasse.class, em);
		this.em = em;
	}

	@Override
	public NotificacaoSubClasse getById(Integer idClasse) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM NotificacaoSubClasse stp ");
		sqlId.append(" WHERE stp.id = :idClasse ");

		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idClasse", idClasse);
		try {
			return (NotificacaoSubClasse) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Company-scoped list; with a non-blank search only descriptions containing the term
	 * regardless of case are kept, e.g. "Ab" is bound as "%AB%". The blank check trims the term,
	 * but the bound value is not trimmed.
	 */
	public List<NotificacaoSubClasse> findAll(Integer idEmpresa, String search) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM NotificacaoSubClasse stp ");
		sqlFind.append(" WHERE stp.idEmpresa = :idEmpresa ");
		if (search != null && !search.trim().equals("")) {
			sqlFind.append("  AND UPPER(stp.descricao) LIKE :search");
		}
		sqlFind.append(" ORDER BY stp.descricao ");

		Query qryFind = this.em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		return (List<NotificacaoSubClasse>) qryFind.getResultList();
	}

	/**
	 * Picks insert or update audit fields by whether the id is null, stamps the current time, and
	 * returns the managed copy produced by merge.
	 */
	public NotificacaoSubClasse save(NotificacaoSubClasse classe, Integer idUsuario) {
		if (classe.getId() == null) {
			classe.setDatHorCadastro(LocalDateTime.now());
			classe.setIdUsuarioIns(idUsuario);
		} else {
			classe.setDatHorAlteracao(LocalDateTime.now());
			classe.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(classe);
	}

	/**
	 * Removal goes straight to em.remove, so the argument must be managed in the current
	 * persistence context.
	 */
	@Override
	public void delete(NotificacaoSubClasse classe) {
		this.em.remove(classe);
	}
}
