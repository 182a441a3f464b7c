/*
 * Reads and writes Equipe rows and their EquipeEmail children through the injected EntityManager,
 * on top of SimpleJpaRepository. The save methods stamp insert or update audit fields depending on
 * whether the key is set. saveEmail draws a new sequence from getNextId, which numbers emails per
 * team. The finders build JPQL text from optional filters and bind exactly the parameters whose
 * clauses were added. A status parameter of "I" or "A" selects inactive or active teams.
 */
package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.EquipeEmail;
import br.com.galmetec.gesconsys.beans.shared.Equipe;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class EquipeDAO extends SimpleJpaRepository<Equipe, Integer> {

	private EntityManager em;

	public EquipeDAO(EntityManager entityManager) {
		super(Equipe.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * A null id means insert, so it sets creation time and the inserting user; otherwise it sets
	 * the alteration time and the updating user. Only the fields for that case are touched.
	 */
	public Equipe save(Equipe equipe, Integer idUsuario) {

		if (equipe.getId() == null) {
			equipe.setDatHorCadastro(LocalDateTime.now());
			equipe.setIdUsuarioIns(idUsuario);
		} else {
			equipe.setDatHorAlteracao(LocalDateTime.now());
			equipe.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(equipe);
	}

	/**
	 * em.remove needs an instance managed by the current persistence context, because JPA rejects
	 * a detached one.
	 */
	@Override
	public void delete(Equipe equipe) {
		em.remove(equipe);
	}

	/**
	 * It returns null instead of throwing when no Equipe has the id.
	 */
	@Override
	public Equipe getById(Integer idEquipe) {
		StringBuilder sqlCid = new StringBuilder();
		sqlCid.append(" FROM Equipe cid ");
		sqlCid.append(" WHERE id = :idEquipe ");

		Query qryCid = em.createQuery(sqlCid.toString());
		qryCid.setParameter("idEquipe", idEquipe);

		try {
			return (Equipe) qryCid.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Every filter is optional. A null idEmpresa or inativos, or a blank search or tipoEquipe,
	 * adds no clause. With idEmpresa=3 and tipoEquipe="X" the query filters on company 3 and type
	 * 'X'. The fornecedor association is fetched in the same query.
	 */
	@SuppressWarnings("unchecked")
	public List<Equipe> findAll(Integer idEmpresa, String search, String tipoEquipe, 
			LocalDateTime lastUpdate, Boolean inativos) {
		StringBuilder sqlEquipe = new StringBuilder();
		sqlEquipe.append(" FROM Equipe eqp ");
		sqlEquipe.append("   LEFT JOIN FETCH eqp.fornecedor AS frn ");

		// Clauses collect here without the WHERE keyword. Each one is preceded by AND only when
		// something is already present, so the text never starts with AND.
		StringBuilder sqlWhere = new StringBuilder();
		if (idEmpresa != null) {
			sqlWhere.append(" eqp.idEmpresa = :idEmpresa ");
		}
		if (inativos != null) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND ");
			}
			sqlWhere.append(" eqp.status = :status ");
		}
		if (search != null && !search.trim().equals("")) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND ");
			}
			sqlWhere.append(" UPPER(eqp.descricao) LIKE :search ");
		}
		if (tipoEquipe != null && !tipoEquipe.trim().equals("")) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND ");
			}
			sqlWhere.append(" eqp.tipo = :tipoEquipe ");
		}
		if (lastUpdate != null) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND ");
			}
			sqlWhere.append(" (eqp.datHorCadastro >= :lastUpdate OR eqp.datHorAlteracao >= :lastUpdate) ");
		}
		
		// WHERE is prepended only if at least one filter applied. With no filters the query
		// returns every Equipe, ordered by descricao.
		if (sqlWhere.length() > 0) {
			sqlWhere.insert(0, " WHERE ");
		}
		
		sqlEquipe.append(sqlWhere);
		
		sqlEquipe.append(" ORDER BY eqp.descricao ");
		
		Query qryEquipes = em.createQuery(sqlEquipe.toString());
		if (idEmpresa != null) {
			qryEquipes.setParameter("idEmpresa", idEmpresa);
		}
		if (search != null && !search.trim().equals("")) {
			qryEquipes.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		if (tipoEquipe != null && !tipoEquipe.trim().equals("")) {
			// Only the first character is bound, so "XYZ" filters on 'X'. This means tipo is
			// compared as a single character.
			qryEquipes.setParameter("tipoEquipe", tipoEquipe.charAt(0));
		}
		if (lastUpdate != null) {
			qryEquipes.setParameter("lastUpdate", lastUpdate);
		}
		
		// inativos=true keeps status "I" and false keeps "A". When it is null, the status clause
		// was never added and nothing is bound.
		if (inativos != null) {
			if (inativos) {
				qryEquipes.setParameter("status", "I");
			} else {
				qryEquipes.setParameter("status", "A");
			}
		}
		
		return qryEquipes.getResultList();
	}
	
	/**
	 * The reference is uppercased but gets no wildcards, so it matches descricao or sigla exactly
	 * unless the caller supplies % or _. When several rows match, it returns the first row in
	 * database order. With no match it returns null.
	 */
	@SuppressWarnings("unchecked")
	public Equipe getByReferencia(String referencia) {
		StringBuilder sqlTpo = new StringBuilder();
		sqlTpo.append(" FROM Equipe tpo ");
		sqlTpo.append("   WHERE (UPPER(tpo.descricao) LIKE :search ");
		sqlTpo.append("    OR UPPER(tpo.sigla) LIKE :search) ");
		
		try {
			Query qryTpo = em.createQuery(sqlTpo.toString());
			
			qryTpo.setParameter("search", referencia.toUpperCase());
			List<Equipe> resultado = qryTpo.getResultList();
			if (resultado != null && resultado.size() > 0) {
				return resultado.get(0);
			} else {
				return null;
			}
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * A key with a sequencia is an update. Otherwise the key object must already exist with
	 * idEquipe set, because the else branch reads it and fills in the next sequence.
	 */
	public EquipeEmail saveEmail(EquipeEmail equipe, Integer idUsuario) {
		if (equipe.getId() != null && equipe.getId().getSequencia() != null) {
			equipe.setDatHorAlteracao(LocalDateTime.now());
			equipe.setIdUsuarioUpd(idUsuario);
		} else {
			// The sequence is assigned before merge because it is part of the composite key.
			equipe.getId().setSequencia(getNextId(equipe.getId().getIdEquipe()));
			equipe.setDatHorCadastro(LocalDateTime.now());
			equipe.setIdUsuarioIns(idUsuario);
		}
		return em.merge(equipe);
	}
	
	/**
	 * It computes one more than the highest email sequence for the team. For existing sequences 1,
	 * 2 and 5 it returns 6.
	 */
	public Integer getNextId(Integer idEquipe) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.sequencia) ");
		sqlMax.append(" FROM EquipeEmail erp ");
		sqlMax.append(" WHERE erp.id.idEquipe = :idEquipe ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEquipe", idEquipe);
		
		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		
		// MAX over no rows yields null rather than throwing, so a team's first email gets sequence
		// 1.
		return lastId == null ? 1 : ++lastId;
	}
	
	/**
	 * It lists every email of one team, in no specified order.
	 */
	public List<EquipeEmail> findAll(Integer idEquipe) {
		StringBuilder sqlEquipe = new StringBuilder();
		sqlEquipe.append(" FROM EquipeEmail eqp ");
		sqlEquipe.append(" WHERE eqp.id.idEquipe = :idEquipe ");

		Query qryEquipes = em.createQuery(sqlEquipe.toString());
		qryEquipes.setParameter("idEquipe", idEquipe);
		
		return qryEquipes.getResultList();
	}
	
	/**
	 * It looks up a single email by the full composite key and returns null when none exists.
	 */
	public EquipeEmail getEmailById(Integer idEquipe, Integer sequencia) {
		StringBuilder sqlCid = new StringBuilder();
		sqlCid.append(" FROM EquipeEmail eqp ");
		sqlCid.append(" WHERE eqp.id.idEquipe = :idEquipe ");
		sqlCid.append(" AND eqp.id.sequencia = :sequencia ");

		Query qryCid = em.createQuery(sqlCid.toString());
		qryCid.setParameter("idEquipe", idEquipe);
		qryCid.setParameter("sequencia", sequencia);

		try {
			return (EquipeEmail) qryCid.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public void deleteEmail(EquipeEmail equipe) {
		em.remove(equipe);
	}
	
	/**
	 * Unlike findAll, the company and status filters are always applied, and only teams with an
	 * idFornecedor are returned. Any inativos other than true binds "A". Results are sorted by the
	 * supplier's razaoSocial.
	 */
	public List<Equipe> findFornecedores(Integer idEmpresa, String search, String tipoEquipe, 
			LocalDateTime lastUpdate, Boolean inativos) {
		StringBuilder sqlEquipe = new StringBuilder();
		sqlEquipe.append(" FROM Equipe eqp ");
		sqlEquipe.append( " LEFT JOIN FETCH eqp.fornecedor AS forn ");
		sqlEquipe.append(" WHERE eqp.idEmpresa = :idEmpresa ");
		sqlEquipe.append("   AND eqp.status = :status ");
		sqlEquipe.append("   AND eqp.idFornecedor IS NOT NULL ");
		
		if (search != null && !search.trim().equals("")) {
			sqlEquipe.append(" AND UPPER(eqp.descricao) LIKE :search ");
		}
		if (tipoEquipe != null && !tipoEquipe.trim().equals("")) {
			sqlEquipe.append(" AND eqp.tipo = :tipoEquipe ");
		}
		if (lastUpdate != null) {
			sqlEquipe.append(" AND (eqp.datHorCadastro >= :lastUpdate OR eqp.datHorAlteracao >= :lastUpdate) ");
		}
		sqlEquipe.append(" ORDER BY eqp.fornecedor.razaoSocial ");

		TypedQuery<Equipe> qryEquipes = em.createQuery(sqlEquipe.toString(), Equipe.class);
		qryEquipes.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("")) {
			qryEquipes.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		if (tipoEquipe != null && !tipoEquipe.trim().equals("")) {
			qryEquipes.setParameter("tipoEquipe", tipoEquipe.charAt(0));
		}
		if (lastUpdate != null) {
			qryEquipes.setParameter("lastUpdate", lastUpdate);
		}
		if (inativos != null && inativos) {
			qryEquipes.setParameter("status", "I");
		} else {
			qryEquipes.setParameter("status", "A");
		}
		
		return qryEquipes.getResultList();
	}

	/**
	 * It returns one supplier's teams in the company, ordered by razaoSocial and then contrato. A
	 * null or false inativos selects active teams.
	 */
	public List<Equipe> findByFornecedor(Integer idEmpresa, Integer idFornecedor,
			Boolean inativos) {
		StringBuilder sqlEquipe = new StringBuilder();
		sqlEquipe.append(" FROM Equipe eqp ");
		sqlEquipe.append("   LEFT JOIN FETCH eqp.fornecedor AS forn ");
		sqlEquipe.append(" WHERE eqp.idEmpresa = :idEmpresa ");
		sqlEquipe.append("   AND eqp.status = :status ");
		sqlEquipe.append("   AND eqp.idFornecedor = :idFornecedor ");
		sqlEquipe.append(" ORDER BY eqp.fornecedor.razaoSocial, eqp.contrato ");
		
		TypedQuery<Equipe> qryEquipes = em.createQuery(sqlEquipe.toString(), Equipe.class);
		qryEquipes.setParameter("idEmpresa", idEmpresa);
		qryEquipes.setParameter("idFornecedor", idFornecedor);
		
		if (inativos != null && inativos) {
			qryEquipes.setParameter("status", "I");
		} else {
			qryEquipes.setParameter("status", "A");
		}
		
		return qryEquipes.getResultList();
	}

	/**
	 * The contract is compared in uppercase on both sides, so "ab-1" matches "AB-1". A null
	 * contrato would fail at toUpperCase.
	 */
	public List<Equipe> findByContrato(Integer idEmpresa, String contrato, Boolean inativos) {
		StringBuilder sqlEquipe = new StringBuilder();
		sqlEquipe.append(" FROM Equipe eqp ");
		sqlEquipe.append("   LEFT JOIN FETCH eqp.fornecedor AS forn ");
		sqlEquipe.append(" WHERE eqp.idEmpresa = :idEmpresa ");
		sqlEquipe.append("   AND eqp.status = :status ");
		sqlEquipe.append("   AND UPPER(eqp.contrato) = :contrato ");
		sqlEquipe.append(" ORDER BY eqp.fornecedor.razaoSocial, eqp.contrato ");
		
		TypedQuery<Equipe> qryEquipes = em.createQuery(sqlEquipe.toString(), Equipe.class);
		qryEquipes.setParameter("idEmpresa", idEmpresa);
		qryEquipes.setParameter("contrato", contrato.toUpperCase());
		
		if (inativos != null && inativos) {
			qryEquipes.setParameter("status", "I");
		} else {
			qryEquipes.setParameter("status", "A");
		}
		
		return qryEquipes.getResultList();
	}
}
