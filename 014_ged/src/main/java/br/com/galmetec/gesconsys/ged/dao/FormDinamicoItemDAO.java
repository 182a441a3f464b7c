/*
 * Persists the items of a dynamic form, each keyed by form id and a sequence number local to that
 * form. Listings can narrow items by a case-insensitive text match on reference or description.
 * save assigns the next sequence through getNextSeq for new items and stamps insert or update
 * audit fields, then merges.
 */
package br.com.galmetec.gesconsys.ged.dao;

import br.com.galmetec.gesconsys.ged.beans.FormDinamicoItem;
import br.com.galmetec.gesconsys.ged.beans.FormDinamicoItemPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class FormDinamicoItemDAO extends SimpleJpaRepository<FormDinamicoItem, FormDinamicoItemPK> {

	private EntityManager em;
	
	public FormDinamicoItemDAO(EntityManager entityManager) {
		super(FormDinamicoItem.class, entityManager);
		em = entityManager;
	}
	
	public FormDinamicoItem getById(final Integer idForm, final Integer seqItem) {
		
		StringBuilder sqlId = new StringBuilder();
		sqlId.append( " FROM FormDinamicoItem frm ");
		sqlId.append( " WHERE frm.id.idForm = :idForm ");
		sqlId.append( "   AND frm.id.sequencia = :seqItem ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idForm", idForm);
		qryId.setParameter("seqItem", seqItem);
		
		try {
			return (FormDinamicoItem) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public List<FormDinamicoItem> findAllByForm(Integer idForm, String search) {
		
		StringBuilder sqlFnd = new StringBuilder();
		sqlFnd.append(" FROM FormDinamicoItem frm ");
		sqlFnd.append(" WHERE frm.id.idForm = :idForm ");
		
		// Blank or whitespace-only text adds no filter; the same test guards the binding below so
		// the query and its parameters match.
		if (search != null && !search.trim().equals("")) {
			sqlFnd.append(" AND (UPPER(frm.referencia) LIKE :search ");
			sqlFnd.append("   OR UPPER(frm.descricao) LIKE :search ");
			sqlFnd.append(" ) ");
		}
		
		Query qryFnd = em.createQuery(sqlFnd.toString());
		qryFnd.setParameter("idForm", idForm);
		
		if (search != null && !search.trim().equals(""))
			qryFnd.setParameter("search", "%" + search.toUpperCase() + "%");
		
		return qryFnd.getResultList();
	}
	
	public FormDinamicoItem save(FormDinamicoItem lcto, Integer idUsuario) {
		
		// A null sequence marks a new item: with items 1 and 2 stored it becomes 3, and the insert
		// time and user are set.
		if (lcto.getId().getSequencia() == null) {
			lcto.getId().setSequencia(getNextSeq(lcto.getId().getIdForm()));
			lcto.setDatHorCadastro(LocalDateTime.now());
			lcto.setIdUsuarioIns(idUsuario);
		} else {
			lcto.setDatHorAlteracao(LocalDateTime.now());
			lcto.setIdUsuarioUpd(idUsuario);
		}
		
		lcto = em.merge(lcto);
		
		return lcto;
	}
	
	@Override
	public void delete(FormDinamicoItem lcto) {
		em.remove(lcto);
	}

	public Integer getNextSeq(Integer idForm) {

		final StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append( " SELECT MAX(frm.id.sequencia) ");
		sqlLcto.append( " FROM FormDinamicoItem frm ");
		sqlLcto.append( " WHERE frm.id.idForm = :idForm ");
		
		final Query qryLcto = em.createQuery(sqlLcto.toString());
		qryLcto.setParameter("idForm", idForm);

		Integer lastArq = null;
		try {
			lastArq = (Integer) qryLcto.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}
		
		// MAX returns null for a form with no items, so the first item gets 1; otherwise the
		// result is one above the highest sequence.
		return lastArq == null ? 1 : ++lastArq;
	}
}
