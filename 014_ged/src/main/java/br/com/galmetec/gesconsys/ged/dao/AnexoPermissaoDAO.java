/*
 * Manages per-user access grants on attachments, keyed by company, attachment and a sequence
 * number unique within the attachment. Lookups list the grants of one attachment with their users,
 * of one user with the attachment and its area, or of one area. saveAnexoPermissao draws a new
 * sequence from getNextSequencia and stamps the registration time only for grants without a
 * sequence; existing grants are merged as they are.
 */
package br.com.galmetec.gesconsys.ged.dao;

import br.com.galmetec.gesconsys.beans.ged.AnexoPermissao;
import br.com.galmetec.gesconsys.beans.ged.AnexoPermissaoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class AnexoPermissaoDAO extends SimpleJpaRepository<AnexoPermissao, AnexoPermissaoPK> {

    @PersistenceContext
    private EntityManager em;
	
	public AnexoPermissaoDAO(EntityManager entityManager) {
		super(AnexoPermissao.class, entityManager);
		em = entityManager;
	}
	
	public List<AnexoPermissao> findPermissoesAnexo(Integer idEmpresa, Integer idAnexo) {
		
		final StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append(" FROM AnexoPermissao anx ");
		// The left fetch join keeps grants whose user is missing and loads the users in the same
		// query.
		sqlAnexo.append("   LEFT JOIN FETCH anx.usuario AS usu ");
		sqlAnexo.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
		sqlAnexo.append("   AND anx.id.idAnexo = :idAnexo ");

		Query qryAnexo = em.createQuery(sqlAnexo.toString());
		qryAnexo.setParameter("idEmpresa", idEmpresa);
		qryAnexo.setParameter("idAnexo", idAnexo);
		
		return qryAnexo.getResultList();
	}
	
	public List<AnexoPermissao> findAnexosByUsuario(Integer idEmpresa, Integer idUsuario) {
		
		final StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append(" FROM AnexoPermissao anp ");
		// Inner fetch joins drop grants whose attachment or area is absent and load both for the
		// caller; the newest grants come first.
		sqlAnexo.append(" JOIN FETCH anp.anexo AS anx ");
		sqlAnexo.append(" JOIN FETCH anx.area AS area ");
		sqlAnexo.append(" WHERE anp.id.idEmpresa = :idEmpresa ");
		sqlAnexo.append("   AND anp.idUsuario = :idUsuario ");
		sqlAnexo.append(" ORDER BY anp.datHorCadastro DESC ");

		TypedQuery<AnexoPermissao> qryAnexo = em.createQuery(sqlAnexo.toString(), AnexoPermissao.class);
		qryAnexo.setParameter("idEmpresa", idEmpresa);
		qryAnexo.setParameter("idUsuario", idUsuario);
		
		return qryAnexo.getResultList();
	}
	
	public List<AnexoPermissao> findPermissoesByArea(Integer idEmpresa, Integer idArea) {
		
		final StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append(" FROM AnexoPermissao anx ");
		sqlAnexo.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
		// Filters on the grant's own idArea field, not on the attachment's area.
		sqlAnexo.append("   AND anx.idArea = :idArea ");

		final Query qryAnexo = em.createQuery(sqlAnexo.toString());
		qryAnexo.setParameter("idEmpresa", idEmpresa);
		qryAnexo.setParameter("idArea", idArea);
		
		return qryAnexo.getResultList();
	}
	
	public Integer getNextSequencia(Integer idEmpresa, Integer idAnexo) {
		
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append( " SELECT MAX(id.sequencia) ");
		sqlMax.append( " FROM AnexoPermissao anx ");
		sqlMax.append( " WHERE id.idEmpresa = :idEmpresa ");
		sqlMax.append( " AND id.idAnexo = :idAnexo ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idAnexo", idAnexo);

		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		
		// MAX yields null for an attachment with no grants, so the first grant gets 1; with grants
		// 1, 2 and 5 the next is 6, because gaps are not refilled.
		return lastId == null ? 1 : ++lastId;
	}
	
	public AnexoPermissao getPermissaoById(Integer idEmpresa, Integer idAnexo, Integer sequencia) {

		final StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append(" FROM AnexoPermissao anx ");
		sqlAnexo.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
		sqlAnexo.append("   AND anx.id.idAnexo = :idAnexo ");
		sqlAnexo.append("   AND anx.id.sequencia = :sequencia ");

		final Query qryAnexo = em.createQuery(sqlAnexo.toString());
		qryAnexo.setParameter("idEmpresa", idEmpresa);
		qryAnexo.setParameter("idAnexo", idAnexo);
		qryAnexo.setParameter("sequencia", sequencia);
		
		try {
			// Returns null when no grant matches the full key.
			return (AnexoPermissao) qryAnexo.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public AnexoPermissao saveAnexoPermissao(AnexoPermissao anexo) {
		
		// Only new grants reach this branch, so an existing grant keeps its original sequence and
		// registration time.
		if (anexo.getId().getSequencia() == null) {
			anexo.getId().setSequencia(getNextSequencia(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo()));
			anexo.setDatHorCadastro(LocalDateTime.now());
		}
		
		// The returned managed instance carries the assigned key; the argument itself stays
		// detached.
		return em.merge(anexo);
	}
	
	public void deleteAnexoPermissao(AnexoPermissao anexo) {
		// The grant must be managed in the current persistence context, or JPA rejects the removal
		// with IllegalArgumentException.
		em.remove(anexo);
	}
}
