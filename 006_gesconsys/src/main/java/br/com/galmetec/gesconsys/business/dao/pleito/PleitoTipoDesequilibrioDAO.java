/*
 * Maintains the imbalance types of a company, each keyed by an Integer id. Save stamps audit
 * fields depending on whether the id is set. getById returns null when nothing matches. findAll
 * filters by company and optional text and sorts by description. All queries are JPQL run on the
 * EntityManager passed to the constructor.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PleitoTipoDesequilibrioDAO extends SimpleJpaRepository<PleitoTipoDesequilibrio, Integer> {

	private EntityManager em;

	public PleitoTipoDesequilibrioDAO(final EntityManager entityManager) {
		super(PleitoTipoDesequilibrio.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * New records, with a null id, get creation time and user. Existing ones get alteration time
	 * and user, keeping their creation stamp. The return value of merge is the managed instance;
	 * the argument stays detached.
	 */
	public PleitoTipoDesequilibrio save(final PleitoTipoDesequilibrio tipoPleito, final Integer idUsuario) {
		if (tipoPleito.getId() == null) {
			tipoPleito.setDatHorCadastro(LocalDateTime.now());
			tipoPleito.setIdUsuarioIns(idUsuario);
		} else {
			tipoPleito.setDatHorAlteracao(LocalDateTime.now());
			tipoPleito.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(tipoPleito);
	}

	/**
	 * Remove requires the entity to be managed in the current persistence context.
	 */
	@Override
	public void delete(final PleitoTipoDesequilibrio tipoPleito) {
		this.em.remove(tipoPleito);
	}

	/**
	 * The WHERE uses the bare field id, which resolves against the single entity in FROM even
	 * though the alias cid is declared. No match gives null instead of an exception.
	 */
	@Override
	public PleitoTipoDesequilibrio getById(final Integer idTipo) {
		final StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM PleitoTipoDesequilibrio cid ");
		sqlTipo.append(" WHERE id = :idTipo ");
		final Query qryTipo = em.createQuery(sqlTipo.toString());
		qryTipo.setParameter("idTipo", idTipo);
		try {
			return (PleitoTipoDesequilibrio) qryTipo.getSingleResult();
		} catch (final NoResultException nreExc) {
			return null;
		} 
	}
	
	/**
	 * Blank or null search skips the LIKE clause; otherwise "Obra" is bound as "%OBRA%" against
	 * the upper-cased description. Both blank tests must agree, or the query has a missing or an
	 * extra parameter. Results are sorted by descricao.
	 */
	public List<PleitoTipoDesequilibrio> findAll(final Integer idEmpresa, final String search) {
		final StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM PleitoTipoDesequilibrio tpp ");
		sqlTipo.append(" WHERE tpp.idEmpresa = :idEmpresa ");
		if (search != null && !search.trim().equals("")) {
			sqlTipo.append(" AND UPPER(tpp.descricao) LIKE :search ");
		}
		sqlTipo.append(" ORDER BY tpp.descricao ");
		final Query qryTipo = em.createQuery(sqlTipo.toString());
		qryTipo.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			qryTipo.setParameter("search" , "%" + search.toUpperCase() + "%");
		}
		return qryTipo.getResultList();
	}
}
