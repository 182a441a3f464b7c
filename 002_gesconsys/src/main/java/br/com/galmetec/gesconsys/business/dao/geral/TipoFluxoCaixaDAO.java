/*
 * Lists, saves, removes and looks up TipoFluxoCaixa rows keyed by a single Integer id. The list
 * can be filtered by text and is ordered by id, saves stamp audit fields before merging, and the
 * single-row lookup returns null when nothing matches.
 */
package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TipoFluxoCaixaDAO extends SimpleJpaRepository<TipoFluxoCaixa, Integer> {
	private EntityManager em;
	
	public TipoFluxoCaixaDAO(EntityManager entityManager) {
		super(TipoFluxoCaixa.class, entityManager);
		em = entityManager;
	}
	
	/**
	 * Without search text every row is returned. Otherwise "abc" becomes "%ABC%" and is matched
	 * against the upper-cased descricao.
	 */
	public List<TipoFluxoCaixa> findAll(String searchTxt) {
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM TipoFluxoCaixa fcx ");
		if (searchTxt != null && !searchTxt.isEmpty()) {
			sqlTipo.append(" WHERE UPPER(fcx.descricao) LIKE :search ");
		}
		sqlTipo.append(" ORDER BY id ");
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		if (searchTxt != null && !searchTxt.isEmpty()) {
			qryTipo.setParameter("search", "%" + searchTxt.toUpperCase() + "%");
		}
		
		return qryTipo.getResultList();
	}
	
	/**
	 * A null id means a new row, which gets the creation stamp and inserting user; otherwise the
	 * alteration stamp and updating user are set. Use the returned merged instance.
	 */
	public TipoFluxoCaixa save(TipoFluxoCaixa tipoFluxo, Integer idUsuario) {
		if (tipoFluxo.getId() == null) {
			tipoFluxo.setDatHorCadastro(new Date(System.currentTimeMillis()));
			tipoFluxo.setIdUsuarioIns(idUsuario);
		} else {
			tipoFluxo.setDatHorAlteracao(new Date(System.currentTimeMillis()));
			tipoFluxo.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(tipoFluxo);
	}
	
	@Override
	public void delete(TipoFluxoCaixa tipoFluxo) {
		em.remove(tipoFluxo);
	}
	
	/**
	 * Runs a query for the id and returns null when no row has it.
	 */
	@Override
	public TipoFluxoCaixa getById(Integer idTipoFluxo) {
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM TipoFluxoCaixa cid ");
		sqlTipo.append(" WHERE id = :idTipoFluxo ");
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		qryTipo.setParameter("idTipoFluxo", idTipoFluxo);
		
		try {
			return (TipoFluxoCaixa)qryTipo.getSingleResult();
		} catch(NoResultException nreExc) {
			return null;
		}
	}
}
