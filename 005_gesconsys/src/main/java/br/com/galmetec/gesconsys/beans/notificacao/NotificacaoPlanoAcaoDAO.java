/*
 * Repository for action plans that adds JPQL queries to the standard SimpleJpaRepository methods,
 * all sharing the injected EntityManager. findPlanos and getById fetch-join every lazy association
 * in one query, so the results can be read without further loads. savePlanoAcao treats a plan with
 * a null sequencia as new and numbers it through getNextId. It fills the matching audit fields and
 * then merges.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class NotificacaoPlanoAcaoDAO extends SimpleJpaRepository<NotificacaoPlanoAcao, NotificacaoPlanoAcaoPK> {

	private EntityManager em;

	public NotificacaoPlanoAcaoDAO(EntityManager entityManager) {
		super(NotificacaoPlanoAcao.class, entityManager);
		// Kept here for the custom queries below.
		this.em = entityManager;
	}

	/**
	 * Returns an empty list if none match. LEFT joins keep plans that lack an area, responsible
	 * user, type, status or priority. Rows are sorted by start date, then sequence, so plans on
	 * the same date follow numbering order.
	 */
	public List<NotificacaoPlanoAcao> findPlanos(Integer idEmpresa, Integer idNotificacao) {

		StringBuilder sqlHist = new StringBuilder();
		sqlHist.append(" FROM NotificacaoPlanoAcao pla ");
		sqlHist.append("   LEFT JOIN FETCH pla.area AS area ");
		sqlHist.append("   LEFT JOIN FETCH pla.responsavel AS resp ");
		sqlHist.append("   LEFT JOIN FETCH pla.tipo AS tipo ");
		sqlHist.append("   LEFT JOIN FETCH pla.status AS status ");
		sqlHist.append("   LEFT JOIN FETCH pla.prioridade AS prior ");
		sqlHist.append(" WHERE pla.id.idEmpresa = :idEmpresa ");
		sqlHist.append("   AND pla.id.idNotificacao = :idNotificacao ");
		sqlHist.append(" ORDER BY pla.datInicial, pla.id.sequencia");

		Query qryPlanos = em.createQuery(sqlHist.toString());
		qryPlanos.setParameter("idEmpresa", idEmpresa);
		qryPlanos.setParameter("idNotificacao", idNotificacao);

		return qryPlanos.getResultList();
	}

	/**
	 * Returns null instead of throwing when no plan has this company, notification and sequence.
	 */
	public NotificacaoPlanoAcao getById(Integer idEmpresa, Integer idNotificacao, Integer seqPlano) {

		StringBuilder sqlHist = new StringBuilder();
		sqlHist.append(" FROM NotificacaoPlanoAcao pla ");
		sqlHist.append("   LEFT JOIN FETCH pla.area AS area ");
		sqlHist.append("   LEFT JOIN FETCH pla.responsavel AS resp ");
		sqlHist.append("   LEFT JOIN FETCH pla.tipo AS tipo ");
		sqlHist.append("   LEFT JOIN FETCH pla.status AS status ");
		sqlHist.append("   LEFT JOIN FETCH pla.prioridade AS prior ");
		sqlHist.append(" WHERE pla.id.idEmpresa = :idEmpresa ");
		sqlHist.append("   AND pla.id.idNotificacao = :idNotificacao ");
		sqlHist.append("   AND pla.id.sequencia = :seqPlano ");

		Query qryPlanos = em.createQuery(sqlHist.toString());
		qryPlanos.setParameter("idEmpresa", idEmpresa);
		qryPlanos.setParameter("idNotificacao", idNotificacao);
		qryPlanos.setParameter("seqPlano", seqPlano);

		try {
			return (NotificacaoPlanoAcao) qryPlanos.getSingleResult();
		} catch (NoResultException norExc) {
			return null;
		}
	}

	/**
	 * The caller should use the returned instance, because merge gives back the managed copy
	 * rather than the argument.
	 */
	public NotificacaoPlanoAcao savePlanoAcao(NotificacaoPlanoAcao planoAcao, Integer idUsuario) {
		
		if(planoAcao.getId().getSequencia() == null) {
			planoAcao.getId().setSequencia(getNextId(planoAcao.getId().getIdEmpresa(), planoAcao.getId().getIdNotificacao()));
			planoAcao.setDatHorCadastro(LocalDateTime.now());
			planoAcao.setIdUsuarioIns(idUsuario);
		} else {
			planoAcao.setDatHorAlteracao(LocalDateTime.now());
			planoAcao.setIdUsuarioUpd(idUsuario);
		}
		
		// On update the creation fields are not overwritten, since those columns are mapped with
		// updatable = false.
		return em.merge(planoAcao);
	}
	
	/**
	 * Numbers plans per company and notification, so sequences restart at 1 for each notification.
	 */
	private Integer getNextId(Integer idEmpresa, Integer idNotificacao) {
		
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.sequencia)                ");
		sqlMax.append(" FROM NotificacaoPlanoAcao pla           ");
		sqlMax.append(" WHERE id.idEmpresa = :idEmpresa         ");
		sqlMax.append("   AND id.idNotificacao = :idNotificacao ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idNotificacao", idNotificacao);
		
		Integer lastId = null;
		try {
			// MAX over no rows yields null rather than NoResultException, so the null check below
			// covers the first plan.
			lastId = (Integer) qryMax.getSingleResult();
		}
		catch (NoResultException nreExc) {
			lastId = null;
		}
		
		// With existing sequences 1, 2 and 5, MAX is 5 and the result is 6; with none it is 1.
		return  (lastId == null) ? 1 : ++lastId;
	}
}
