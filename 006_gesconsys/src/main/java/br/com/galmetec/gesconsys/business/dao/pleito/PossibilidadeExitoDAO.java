/*
 * Looks up, lists, saves and removes success-possibility entries, each loaded together with its
 * optional usuario. These entries are not scoped by company. Listing combines an optional text
 * filter and an optional type, and builds the WHERE clause only when at least one of them is
 * present.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPossibilidadeExito;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PossibilidadeExitoDAO extends SimpleJpaRepository<PossibilidadeExito, Integer> {

	private EntityManager em;

	public PossibilidadeExitoDAO(EntityManager entityManager) {
		super(PossibilidadeExito.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * LEFT JOIN FETCH keeps entries with no usuario and loads the user in the same query; a
	 * missing id returns null.
	 */
	@Override
	public PossibilidadeExito getById(Integer idPossibilidade) {
		final StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM PossibilidadeExito pde ");
		sqlId.append("   LEFT JOIN FETCH pde.usuario AS usr ");
		sqlId.append(" WHERE pde.id = :idPossibilidade ");
		final Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idPossibilidade", idPossibilidade);
		try {
			return (PossibilidadeExito) qryId.getSingleResult();
		} catch (final NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * With both filters the clause reads "UPPER(pde.descricao) LIKE :search AND pde.tipo = :tipo".
	 * With neither, no WHERE is appended and every entry is returned.
	 */
	public List<PossibilidadeExito> findAll(final String search, final TipoPossibilidadeExito tipo) {
		final StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM PossibilidadeExito pde ");
		sqlFind.append("   LEFT JOIN FETCH pde.usuario AS usr ");
		final StringBuilder sqlWhe = new StringBuilder();
		if (search != null && !search.trim().equals("")) {
			sqlWhe.append(" UPPER(pde.descricao) LIKE :search");	
		}
		if (tipo != null) {
			// AND is inserted only when the text clause is already there, so the type filter alone
			// yields a valid WHERE.
			if (sqlWhe.length() > 0) {
				sqlWhe.append(" AND ");
			}
			sqlWhe.append(" pde.tipo = :tipo ");
		}
		if (sqlWhe.length() > 0) {
			sqlFind.append(" WHERE ").append(sqlWhe);
		}
		final Query qryFind = em.createQuery(sqlFind.toString());
		if (search != null && !search.trim().equals("")) {
			qryFind.setParameter("search" , "%" + search.toUpperCase() + "%");
		}
		if (tipo != null) {
			// The persistent tipo field is compared with the enum's code, not with the enum
			// itself; the value must match what is stored.
			qryFind.setParameter("tipo" , tipo.getCode());
		}
		return qryFind.getResultList();
	}
	
	/**
	 * Null id selects insert stamps (creation time and user). Otherwise update stamps (alteration
	 * time and user) are set and the creation stamps are left alone. Use the returned merged
	 * instance afterwards.
	 */
	public PossibilidadeExito save(final PossibilidadeExito possibilidade, final Integer idUsuario) {
		if (possibilidade.getId() == null) {
			possibilidade.setDatHorCadastro(LocalDateTime.now());
			possibilidade.setIdUsuarioIns(idUsuario);
		} else {
			possibilidade.setDatHorAlteracao(LocalDateTime.now());
			possibilidade.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(possibilidade);
	}

	/**
	 * The instance passed must be managed; a detached one is rejected by EntityManager.remove.
	 */
	@Override
	public void delete(final PossibilidadeExito possibilidade) {
		this.em.remove(possibilidade);
	}
}
