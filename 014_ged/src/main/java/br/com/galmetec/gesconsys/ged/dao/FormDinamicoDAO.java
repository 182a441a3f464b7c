/*
 * Persists dynamic form headers for a company and records who created or last changed each one.
 * save tells new forms from existing ones by whether a registration time is set, then merges.
 */
package br.com.galmetec.gesconsys.ged.dao;

import br.com.galmetec.gesconsys.ged.beans.FormDinamico;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class FormDinamicoDAO extends SimpleJpaRepository<FormDinamico, Integer> {

	private EntityManager em;
	
	public FormDinamicoDAO(EntityManager entityManager) {
		super(FormDinamico.class, entityManager);
		em = entityManager;
	}
	
	/**
	 * Overrides the inherited getById to query directly, returning null instead of throwing when
	 * the id is unknown.
	 */
	@Override
	public FormDinamico getById(final Integer idForm) {

		StringBuilder sqlId = new StringBuilder();
		sqlId.append( " FROM FormDinamico frm ");
		sqlId.append( " WHERE frm.id = :idForm ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idForm", idForm);
		
		try {
			return (FormDinamico) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public List<FormDinamico> findAll(Integer idEmpresa, String search) {
		
		StringBuilder sqlFnd = new StringBuilder();
		sqlFnd.append(" FROM FormDinamico frm ");
		sqlFnd.append(" WHERE frm.idEmpresa = :idEmpresa ");
				
		Query qryFnd = em.createQuery(sqlFnd.toString());
		qryFnd.setParameter("idEmpresa", idEmpresa);
			
		return qryFnd.getResultList();
	}
	
	public FormDinamico save(FormDinamico form, Integer idUsuario) {
		
		// A missing registration time marks a new form, which gets the creation time and inserting
		// user; otherwise only the alteration time and updating user change.
		if (form.getDatHorCadastro() == null) {
			form.setDatHorCadastro(LocalDateTime.now());
			form.setIdUsuarioIns(idUsuario);
		} else {
			form.setDatHorAlteracao(LocalDateTime.now());
			form.setIdUsuarioUpd(idUsuario);
		}
		
		form = em.merge(form);
		
		return form;
	}
	
	@Override
	public void delete(FormDinamico form) {
		// Requires a managed form; a detached one makes remove throw IllegalArgumentException.
		em.remove(form);
	}
}
