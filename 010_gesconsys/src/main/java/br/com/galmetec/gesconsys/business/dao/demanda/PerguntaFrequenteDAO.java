/*
 * Spring Data repository for PerguntaFrequente records that adds three custom operations: a save
 * that stamps audit time and user before merging, an id lookup that returns null when nothing
 * matches, and a company-scoped listing with optional case-insensitive text search over question
 * and answer.
 */
package br.com.galmetec.gesconsys.business.dao.demanda;

import br.com.galmetec.gesconsys.beans.demanda.PerguntaFrequente;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PerguntaFrequenteDAO extends SimpleJpaRepository<PerguntaFrequente, Integer> {
	/**
	 * Same entity manager given to the superclass, kept for the custom queries and merge below.
	 */
	private EntityManager em;

	public PerguntaFrequenteDAO(EntityManager entityManager) {
		super(PerguntaFrequente.class, entityManager);
		
		this.em = entityManager;
	}

	/**
	 * A null registration timestamp marks a new record, which gets creation time and inserting
	 * user; otherwise update time and user are set; callers should use the merged instance
	 * returned.
	 */
	public PerguntaFrequente save(PerguntaFrequente perguntaFrequente, Integer idUsuario) {
		if (perguntaFrequente.getDatHorCadastro() == null) {
			perguntaFrequente.setDatHorCadastro(LocalDateTime.now());
			perguntaFrequente.setIdUsuarioIns(idUsuario);
		} else {
			perguntaFrequente.setDatHorAlteracao(LocalDateTime.now());
			perguntaFrequente.setIdUsuarioUpd(idUsuario);
		}
		
		return em.merge(perguntaFrequente);
	}
	
	@Override
	public PerguntaFrequente getById(Integer idPerguntaFrequente) {
		StringBuilder sqlPerg = new StringBuilder();
		sqlPerg.append(" FROM PerguntaFrequente pef ");
		sqlPerg.append(" WHERE pef.id = :idPerguntaFrequente ");
		
		TypedQuery<PerguntaFrequente> qryFaq = this.em.createQuery(sqlPerg.toString(), PerguntaFrequente.class);
		qryFaq.setParameter("idPerguntaFrequente", idPerguntaFrequente);
		
		// getSingleResult throws NoResultException on no match; that case becomes null.
		try {
			return qryFaq.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public List<PerguntaFrequente> findAll(Integer idEmpresa, String search) {
		StringBuilder sqlFaq = new StringBuilder();
		sqlFaq.append(" FROM PerguntaFrequente pef ");
		sqlFaq.append(" WHERE pef.idEmpresa = :idEmpresa ");
		// These two appends open and close one parenthesised OR group, keeping the company filter
		// ANDed with both text conditions, so they must run together.
		if (search != null && !search.trim().equals("")) {
			sqlFaq.append(" AND (UPPER(pef.pergunta) LIKE :search ");
		}
		if (search != null && !search.trim().equals("")) {
			sqlFaq.append(" OR UPPER(pef.resposta) LIKE :search) ");
		}
		
		TypedQuery<PerguntaFrequente> qryFaq = this.em.createQuery(sqlFaq.toString(), PerguntaFrequente.class);
		qryFaq.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			// A search of "senha" becomes "%SENHA%", matching anywhere in the upper-cased question
			// or answer; a null or blank search lists every record for the company.
			qryFaq.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		
		return qryFaq.getResultList();
	}
	
}
