/*
 * Stores and reads RegistroReuniao records along with their participants and attachments. Every
 * row is keyed by a company id plus a record id, and participants and attachments add a sequence
 * number. Each save method stamps the current time and user, fills in a missing key part as MAX of
 * the existing values plus one, then merges through the shared EntityManager. Lookups build JPQL
 * text with LEFT JOIN FETCH so related entities come back loaded. Single-row lookups return null
 * instead of throwing when nothing matches. Child sequences are counted within one company and
 * record, so a child's key must already carry both ids.
 */
package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoPK;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoParticipante;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class RegistroReuniaoDAO extends SimpleJpaRepository<RegistroReuniao, RegistroReuniaoPK> {
	/**
	 * The same EntityManager given to the superclass, kept so the custom queries, merge and remove
	 * all use one persistence context.
	 */
	private EntityManager em;
	
	public RegistroReuniaoDAO(EntityManager entityManager) {
		super(RegistroReuniao.class, entityManager);
		em = entityManager;
	}
	
	/**
	 * Builds the JPQL in pieces. The company filter is always in the WHERE clause and always
	 * bound. Every other filter is added only when its argument is non-null (and non-empty for
	 * text and lists). The same conditions are checked again when binding, so every placeholder in
	 * the final text gets exactly one value; changing one condition without the other breaks the
	 * query.
	 */
	public List<RegistroReuniao> findAll(String searchContent, List<Integer> empresas, Integer idArea,
			List<Integer> entidades, Integer status, LocalDateTime datInicial, LocalDateTime datFinal, Integer idUsuario) {
		StringBuilder sqlRegistro = new StringBuilder();
		sqlRegistro.append(" FROM RegistroReuniao reg ");
		sqlRegistro.append("   LEFT JOIN FETCH reg.empresa AS empresa ");
		sqlRegistro.append("   LEFT JOIN FETCH reg.area AS area ");
		sqlRegistro.append("   LEFT JOIN FETCH reg.entidade AS entidade ");
		sqlRegistro.append("   LEFT JOIN FETCH reg.usuario AS usuario ");
		sqlRegistro.append("   LEFT JOIN FETCH reg.usuarioAgendamento AS usuarioAgenda ");
		sqlRegistro.append(" WHERE reg.id.idEmpresa IN (:empresas) ");
		// Case-insensitive contains match: the search "abc" becomes the pattern "%ABC%" and is
		// compared with the upper-cased assunto.
		if (searchContent != null && !searchContent.isEmpty()) {
			sqlRegistro.append(" AND UPPER(reg.assunto) LIKE :search ");
		}
		if (idArea != null) {
			sqlRegistro.append(" AND reg.idArea = :idArea ");
		}
		if (entidades != null && !entidades.isEmpty()) {
			sqlRegistro.append(" AND reg.idEntidade IN (:entidades) ");
		}
		if (status != null) {
			sqlRegistro.append(" AND reg.status = :status");
		}
		// Applies only when both ends are given. A row matches if either its scheduling timestamp
		// or its interaction date falls inside the range.
		if (datInicial != null && datFinal != null) {
			sqlRegistro.append(" AND ( ");
			sqlRegistro.append("   reg.datHorAgendamento BETWEEN :datInicial AND :datFinal ");
			sqlRegistro.append(" OR ");
			sqlRegistro.append("   reg.dataInteracao BETWEEN :datInicialLdt AND :datFinalLdt");
			sqlRegistro.append(" ) ");
		}
		if (idUsuario != null) {
			sqlRegistro.append(" AND reg.idUsuario = :idUsuario ");
		}
		
		// A typed query, so the result list needs no cast.
		TypedQuery<RegistroReuniao> qryRegistro = em.createQuery(sqlRegistro.toString(), RegistroReuniao.class); 
		if (searchContent != null && !searchContent.isEmpty()) {
			qryRegistro.setParameter("search", "%" + searchContent.toUpperCase() + "%");
		}
		qryRegistro.setParameter("empresas", empresas);
		if (idArea != null) {
			qryRegistro.setParameter("idArea", idArea);
		}
		if (entidades != null && !entidades.isEmpty()) {
			qryRegistro.setParameter("entidades", entidades);
		}
		if (status != null) {
			qryRegistro.setParameter("status", status);
		}
		if (datInicial != null && datFinal != null) {
			qryRegistro.setParameter("datInicial", datInicial);
			qryRegistro.setParameter("datFinal", datFinal);
			// The interaction date is compared as a LocalDate, so a datFinal of 18:30 on some day
			// becomes just that day, and interactions on the whole final day are included.
			qryRegistro.setParameter("datInicialLdt", datInicial.toLocalDate());
			qryRegistro.setParameter("datFinalLdt", datFinal.toLocalDate());
		}
		if (idUsuario != null){
			qryRegistro.setParameter("idUsuario", idUsuario);
		}
		return qryRegistro.getResultList();
	}
	
	/**
	 * Company plus record id form the full key, so at most one row matches. This fetches fewer
	 * associations than findAll does (not usuarioAgendamento).
	 */
	public RegistroReuniao getById(Integer idEmpresa, Integer idRegistro) {
		StringBuilder sqlReg = new StringBuilder();
		sqlReg.append(" FROM RegistroReuniao reg ");
		sqlReg.append("   LEFT JOIN FETCH reg.entidade AS entidade ");
		sqlReg.append("   LEFT JOIN FETCH reg.area AS area ");
		sqlReg.append("   LEFT JOIN FETCH reg.usuario AS usuario ");
		sqlReg.append("   LEFT JOIN FETCH reg.empresa AS empresa ");
		sqlReg.append(" WHERE reg.id.idEmpresa = :idEmpresa ");
		sqlReg.append(" AND reg.id.idRegistro = :idRegistro ");
		
		Query qryReg = em.createQuery(sqlReg.toString());
		qryReg.setParameter("idEmpresa", idEmpresa);
		qryReg.setParameter("idRegistro", idRegistro);
		try {
			return (RegistroReuniao)qryReg.getSingleResult();
		} catch(NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * A null idRegistro marks a new record: it gets the next id for its company plus the creation
	 * stamp and inserting user. Otherwise only the alteration stamp and updating user change.
	 * Callers must keep the returned instance, because merge returns the managed copy rather than
	 * the argument.
	 */
	public RegistroReuniao save(RegistroReuniao registro, Integer idUsuario) {
		LocalDateTime datHorAtual = LocalDateTime.now();
		if (registro.getId().getIdRegistro() == null) {
			// Ids are counted per company: if a company already has records 1 to 7, the new one
			// gets 8.
			registro.getId().setIdRegistro(getNextRegistro(registro.getId().getIdEmpresa()));
			registro.setDatHorCadastro(datHorAtual);
			registro.setIdUsuarioIns(idUsuario);
		} else {
			registro.setDatHorAlteracao(datHorAtual);
			registro.setIdUsuarioUpd(idUsuario);
		}
		registro = em.merge(registro);
		return registro;
	}
	
	/**
	 * Calls remove directly, which requires an entity managed by this EntityManager. A detached
	 * instance has to be loaded first, for example through getById.
	 */
	@Override
	public void delete(RegistroReuniao registro) {
		em.remove(registro);
	}
	
	/**
	 * MAX over no rows gives null rather than no result, so a company's first record gets 1. The
	 * catch also maps NoResultException to the same case.
	 */
	public Integer getNextRegistro(Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(arq.id.idRegistro)");
		sqlMax.append(" FROM RegistroReuniao arq ");
		sqlMax.append(" WHERE arq.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		
		Integer lastReg = null;
		try {
			lastReg = (Integer)qryMax.getSingleResult();
		} catch(NoResultException nreExc) {
			lastReg = null;
		}
		return lastReg == null ? 1 : ++lastReg;
	}
	
	/**
	 * Returns every participant of one record, loading area, usuario and setor in the same query.
	 * There is no ORDER BY, so the order is whatever the database returns.
	 */
	public List<RegistroReuniaoParticipante> findParticipantes(Integer idEmpresa, Integer idRegistro) {
		StringBuilder sqlRegistro = new StringBuilder();
		sqlRegistro.append(" FROM RegistroReuniaoParticipante reg ");
		sqlRegistro.append("   LEFT JOIN FETCH reg.area AS area ");
		sqlRegistro.append("   LEFT JOIN FETCH reg.usuario AS user ");
		sqlRegistro.append("   LEFT JOIN FETCH reg.setor AS setor ");
		sqlRegistro.append(" WHERE reg.id.idRegistro = :idRegistro ");
		sqlRegistro.append("   AND reg.id.idEmpresa = :idEmpresa ");
		
		Query qryRegistro = em.createQuery(sqlRegistro.toString());
		qryRegistro.setParameter("idEmpresa", idEmpresa);
		qryRegistro.setParameter("idRegistro", idRegistro);
		return qryRegistro.getResultList();
	}
	
	public RegistroReuniaoParticipante getParticipanteById(Integer idEmpresa, Integer idRegistro, Integer sequencia) {
		StringBuilder sqlReg = new StringBuilder();
		sqlReg.append(" FROM RegistroReuniaoParticipante reg ");
		sqlReg.append(" WHERE reg.id.idRegistro = :idRegistro ");
		sqlReg.append("   AND reg.id.idEmpresa = :idEmpresa ");
		sqlReg.append("   AND reg.id.sequencia = :sequencia ");
		
		Query qryReg = em.createQuery(sqlReg.toString());
		qryReg.setParameter("idEmpresa", idEmpresa);
		qryReg.setParameter("idRegistro", idRegistro);
		qryReg.setParameter("sequencia", sequencia);
		try {
			return (RegistroReuniaoParticipante)qryReg.getSingleResult();
		} catch(NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * Unlike save, this always writes the creation stamp and inserting user, even when the
	 * sequence is already set. Saving an existing participant again therefore replaces those
	 * values and sets no alteration fields.
	 */
	public RegistroReuniaoParticipante saveParticipante(RegistroReuniaoParticipante registro, Integer idUsuario) {
		LocalDateTime datHorAtual = LocalDateTime.now();
		registro.setDatHorCadastro(datHorAtual);
		registro.setIdUsuarioIns(idUsuario);
		if (registro.getId().getSequencia() == null) {
			// Numbered within company and record: a record with participants 1, 2 and 3 gives 4,
			// and the first participant of a record gets 1.
			registro.getId().setSequencia(getNextParticipante(registro.getId().getIdEmpresa(), registro.getId().getIdRegistro()));
		}
		return em.merge(registro);
	}
	
	public void deleteParticipante(RegistroReuniaoParticipante registro) {
		em.remove(registro);
	}
	
	/**
	 * Same MAX-plus-one rule as getNextRegistro, but scoped to one record inside one company.
	 */
	public Integer getNextParticipante(Integer idEmpresa, Integer idRegistro) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(rrp.id.sequencia)");
		sqlMax.append(" FROM RegistroReuniaoParticipante rrp ");
		sqlMax.append(" WHERE rrp.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND rrp.id.idRegistro = :idRegistro ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idRegistro", idRegistro);
		
		Integer lastReg = null;
		try {
			lastReg = (Integer)qryMax.getSingleResult();
		} catch(NoResultException nreExc) {
			lastReg = null;
		}
		return lastReg == null ? 1 : ++lastReg;
	}
	
	/**
	 * Unlike findParticipantes, this loads no associations eagerly and applies no ordering.
	 */
	public List<RegistroReuniaoAnexo> findAnexos(Integer idEmpresa, Integer idRegistro) {
		StringBuilder sqlRegistro = new StringBuilder();
		sqlRegistro.append(" FROM RegistroReuniaoAnexo reg ");
		sqlRegistro.append(" WHERE reg.id.idRegistro = :idRegistro ");
		sqlRegistro.append("   AND reg.id.idEmpresa = :idEmpresa ");
		
		Query qryRegistro = em.createQuery(sqlRegistro.toString());
		qryRegistro.setParameter("idRegistro", idRegistro);
		qryRegistro.setParameter("idEmpresa", idEmpresa);
		return qryRegistro.getResultList();
	}
	
	public RegistroReuniaoAnexo getAnexoById(Integer idEmpresa, Integer idRegistro, Integer sequencia) {
		StringBuilder sqlReg = new StringBuilder();
		sqlReg.append(" FROM RegistroReuniaoAnexo reg ");
		sqlReg.append(" WHERE reg.id.idRegistro = :idRegistro ");
		sqlReg.append(" AND reg.id.idEmpresa = :idEmpresa ");
		sqlReg.append(" AND reg.id.sequencia = :sequencia ");
		
		Query qryReg = em.createQuery(sqlReg.toString());
		qryReg.setParameter("idRegistro", idRegistro);
		qryReg.setParameter("idEmpresa", idEmpresa);
		qryReg.setParameter("sequencia", sequencia);
		try {
			return (RegistroReuniaoAnexo)qryReg.getSingleResult();
		} catch(NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * Follows saveParticipante: the creation stamp is always overwritten, and a sequence is
	 * assigned only when it is missing.
	 */
	public RegistroReuniaoAnexo saveAnexo(RegistroReuniaoAnexo registro, Integer idUsuario) {
		LocalDateTime datHorAtual = LocalDateTime.now();
		registro.setDatHorCadastro(datHorAtual);
		registro.setIdUsuarioIns(idUsuario);
		if (registro.getId().getSequencia() == null) {
			registro.getId().setSequencia(getNextAnexo(registro.getId().getIdEmpresa(), registro.getId().getIdRegistro()));
		}
		return em.merge(registro);
	}
	
	public void deleteAnexo(RegistroReuniaoAnexo registro) {
		em.remove(registro);
	}
	
	/**
	 * Returns MAX(sequencia)+1 within one record of one company, or 1 when the record has no
	 * attachments yet.
	 */
	public Integer getNextAnexo(Integer idEmpresa, Integer idRegistro) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(arq.id.sequencia)");
		sqlMax.append(" FROM RegistroReuniaoAnexo arq ");
		sqlMax.append(" WHERE arq.id.idRegistro = :idRegistro ");
		sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idRegistro", idRegistro);
		qryMax.setParameter("idEmpresa", idEmpresa);
		
		Integer lastArq = null;
		try {
			lastArq = (Integer)qryMax.getSingleResult();
		} catch(NoResultException nreExc) {
			lastArq = null;
		}
		return lastArq == null ? 1 : ++lastArq;
	}
}
