/*
 * Reads and writes TipoPleito records with hand-built JPQL over the EntityManager given at
 * construction. save stamps creation or change audit data before merging, getById turns a missing
 * row into null, and findAll filters by description and picks one of two sort orders.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TipoPleitoDAO extends SimpleJpaRepository<TipoPleito, Integer> {

	private EntityManager em;
	
	public TipoPleitoDAO(EntityManager entityManager) {
		super(TipoPleito.class, entityManager);
        this.em = entityManager;
	}
	
	public TipoPleito save(TipoPleito tipoPleito, Integer idUsuario) {
		// A null id means a new record and gets creation stamps; otherwise only the change stamps
		// are set.
		if (tipoPleito.getId() == null) {
			tipoPleito.setDatHorCadastro(LocalDateTime.now());
			tipoPleito.setIdUsuarioIns(idUsuario);
		} else {
			tipoPleito.setDatHorAlteracao(LocalDateTime.now());
			tipoPleito.setIdUsuarioUpd(idUsuario);
		}
		
		return em.merge(tipoPleito);
	}
	
	@Override
	public void delete(TipoPleito tipoPleito) {
		// The entity must be managed in the current persistence context for remove to accept it.
		em.remove(tipoPleito);
	}
	
	@Override
	public TipoPleito getById(Integer idTipoPleito) {
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM TipoPleito cid ");
		sqlTipo.append(" WHERE id = :idTipoPleito ");
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		qryTipo.setParameter("idTipoPleito", idTipoPleito);
		
		// No match returns null; several matches would still throw.
		try {
			return (TipoPleito) qryTipo.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public List<TipoPleito> findAll(String search, Boolean orderNumero) {
        StringBuilder sqlTipoPleito = new StringBuilder();
        sqlTipoPleito.append(" FROM TipoPleito tpp ");
        // Only the blank test trims; the pattern uses the raw text uppercased, so "ab " binds "%AB
        // %".
        if (search != null && !search.trim().equals("")) {
        	sqlTipoPleito.append(" WHERE UPPER(tpp.descricao) LIKE :search ");
        }
        // True sorts by ordem; false or null falls back to descricao.
        if (orderNumero != null && orderNumero) {
        	sqlTipoPleito.append(" ORDER BY tpp.ordem ");
        } else {
        	sqlTipoPleito.append(" ORDER BY tpp.descricao ");
        }
        
        Query qryTipoPleitos = em.createQuery(sqlTipoPleito.toString());
        if (search != null && !search.trim().equals("")) {
        	qryTipoPleitos.setParameter("search", "%" + search.toUpperCase() + "%");
        }
        
        return qryTipoPleitos.getResultList();
	}
	
}
