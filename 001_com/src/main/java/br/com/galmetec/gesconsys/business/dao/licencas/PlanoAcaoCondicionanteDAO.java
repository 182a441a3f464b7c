/*
 * Data access for action plans tied to environmental conditions (PlanoAcaoCondicionante), keyed by
 * company plus plan number. All queries are JPQL built by hand and run through the EntityManager
 * passed to the constructor. New plans get their plan number from getNextId inside save, which
 * also stamps creation or change audit fields. Other methods look up plans, clear a plan's
 * evidence attachment, or list attachments by filters.
 */
package br.com.galmetec.gesconsys.business.dao.licencas;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.licencas.PlanoAcaoCondicionante;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PlanoAcaoCondicionanteDAO extends SimpleJpaRepository<PlanoAcaoCondicionante, Integer>{

	/**
	 * Same EntityManager that is handed to the base repository, so custom queries and inherited
	 * methods share one persistence context.
	 */
	private EntityManager em;

	public PlanoAcaoCondicionanteDAO(EntityManager entityManager) {
		super(PlanoAcaoCondicionante.class, entityManager);
		this.em = entityManager;
	}
	
	/**
	 * The fetch join loads each plan's area in the same query, and LEFT keeps plans that have no
	 * area. A null idCondicionante leaves that filter out, so every plan of the company is
	 * returned.
	 */
	public List<PlanoAcaoCondicionante> findAll(final Integer idEmpresa, final Integer idCondicionante) {
		StringBuilder sqlPlano = new StringBuilder();
		sqlPlano.append(" FROM PlanoAcaoCondicionante pln ");
        sqlPlano.append("  LEFT JOIN FETCH pln.area AS are ");
		sqlPlano.append(" WHERE pln.id.idEmpresa = :idEmpresa ");
		if (idCondicionante!=null)
			sqlPlano.append(" AND pln.idCondicionante = :idCondicionante ");
		Query qryPlano = em.createQuery(sqlPlano.toString());
		if (idCondicionante!=null)				
			qryPlano.setParameter("idCondicionante", idCondicionante);
		qryPlano.setParameter("idEmpresa", idEmpresa);
		return (List<PlanoAcaoCondicionante>)qryPlano.getResultList();
	}
	
	public PlanoAcaoCondicionante getById(final Integer idEmpresa, final Integer idPlanoAcao) {
		StringBuilder sqlPlano = new StringBuilder();
		sqlPlano.append(" FROM PlanoAcaoCondicionante ");
		sqlPlano.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlPlano.append(" AND id.idPlanoAcao = :idPlanoAcao ");

		Query qryPlano = em.createQuery(sqlPlano.toString());
		qryPlano.setParameter("idEmpresa"  , idEmpresa);
		qryPlano.setParameter("idPlanoAcao", idPlanoAcao);
		// Returns null instead of letting NoResultException reach the caller when the company has
		// no plan with that number.
		try {					
			return (PlanoAcaoCondicionante) qryPlano.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	/*
	 * Metodo para pegar o proximo codigo na capa do plano de acao condicionante.
	 */
	private Integer getNextId(Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.idPlanoAcao) ");
		sqlMax.append(" FROM PlanoAcaoCondicionante ppa ");
		sqlMax.append(" WHERE ppa.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastId = null;
		try {
			lastId = (Integer)qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		return ((lastId==null) ? 1 : ++lastId);		
	}
	
	public PlanoAcaoCondicionante save(final PlanoAcaoCondicionante plano, final Integer idUsuario) {
		// A null plan number marks a new plan: it gets the next number for its company plus
		// creation date and inserting user. Otherwise only the change date and updating user are
		// set.
		if (plano.getId().getIdPlanoAcao()==null) {
			plano.getId().setIdPlanoAcao(getNextId(plano.getId().getIdEmpresa()));
			plano.setDatHorCadastro(LocalDateTime.now());
			plano.setIdUsuarioIns(idUsuario);
		} else {
			plano.setDatHorAlteracao(LocalDateTime.now());
			plano.setIdUsuarioUpd(idUsuario);
		}
		// merge returns the managed instance, so callers should keep the returned object, not the
		// argument.
		return em.merge(plano);
	}
	
	@Override
	public void delete(PlanoAcaoCondicionante plano) {
		em.remove(plano);
	}
	
	/**
	 * Despite the name, this binds idAnexo to null, so it clears the evidence attachment of the
	 * one matching plan. It flushes at once and returns the number of rows changed (0 if no such
	 * plan).
	 */
	public int updateAnexo(final Integer idEmpresa, final Integer idPlanoAcao) {
		StringBuilder updStat = new StringBuilder();
		updStat.append(" UPDATE PlanoAcaoCondicionante SET           ");
		updStat.append("    idAnexoEvidencia = :idAnexo ");
		updStat.append(" WHERE id.idEmpresa = :idEmpresa      ");
		updStat.append("   AND id.idPlanoAcao = :idPlanoAcao ");
		Query qryUpd = em.createQuery(updStat.toString());
		qryUpd.setParameter("idEmpresa"  , idEmpresa);
		qryUpd.setParameter("idPlanoAcao", idPlanoAcao);
		qryUpd.setParameter("idAnexo"    , null);
		int rowsUpd =  qryUpd.executeUpdate();
		em.flush();
		return rowsUpd;
	}
	
	/**
	 * Retorna a lista de anexos filtrada pelas areas do usuario.
	 */
	public List<Anexo> findAnexos(final Integer idEmpresa,
			final LocalDate dataInicial,
			final LocalDate dataFinal,
			final String area,
			final String descricao,
			final String descricaoArquivo,
			final List<Integer> areas){
		
		StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append(" SELECT ann FROM "+PlanoAcaoCondicionante.class.getSimpleName()+" anx ");			
		sqlAnexo.append(" LEFT JOIN anx.condicionante AS cond ");
		sqlAnexo.append(" JOIN anx.anexo AS ann ");
		sqlAnexo.append(" WHERE cond.idEmpresa = :idEmpresa ");
					
		// The date filter applies only when both ends are given; with just one, no date filter is
		// used.
		if(dataInicial != null && dataFinal != null)
			sqlAnexo.append(" AND anx.datHorCadastro BETWEEN :dataInicial AND :dataFinal ");
		// areas must not be null; an empty list turns the area filter off, not into "no rows".
		if(!areas.isEmpty()) 
			sqlAnexo.append(" AND anx.idArea IN (:areas) ");
		if(descricao != null)
			sqlAnexo.append(" AND UPPER(anx.descricaoEvidencia) LIKE :descricao");
		if(descricaoArquivo != null) {
			sqlAnexo.append(" AND (UPPER(ann.descricao) LIKE :descricaoArquivo  ");
			sqlAnexo.append(" OR UPPER(ann.nome) LIKE :descricaoArquivo  ");
			sqlAnexo.append(" )");
		}
			
		
		Query qryAnexo = em.createQuery(sqlAnexo.toString());
		qryAnexo.setParameter("idEmpresa", idEmpresa);
		
		if(dataInicial != null && dataFinal != null)
			qryAnexo.setParameter("dataInicial", dataInicial);
		if(dataInicial != null && dataFinal != null)
			qryAnexo.setParameter("dataFinal", dataFinal);
		// Both text values are bound unchanged, so wildcards and upper case must come from the
		// caller to match against the UPPER(...) columns.
		if(descricao != null)
			qryAnexo.setParameter("descricao", descricao);
		if(descricaoArquivo != null)
			qryAnexo.setParameter("descricaoArquivo", descricaoArquivo);
		if(!areas.isEmpty())
			qryAnexo.setParameter("areas", areas);
		
		return qryAnexo.getResultList();
	}

	/**
	 * Filters only by plan number, so plans of different companies sharing that number all come
	 * back, each with its attachment fetched.
	 */
	public List<PlanoAcaoCondicionante> findDocumentos(Integer idPlanoAcao) {
		 StringBuilder sqlPlan = new StringBuilder();
		 sqlPlan.append(" FROM PlanoAcaoCondicionante pc ");
		 sqlPlan.append(" LEFT JOIN FETCH pc.anexo anx ");
		 sqlPlan.append(" WHERE pc.id.idPlanoAcao = :idPlanoAcao ");
		 
		 TypedQuery<PlanoAcaoCondicionante> qryPlan = em.createQuery(sqlPlan.toString(), PlanoAcaoCondicionante.class);
		 qryPlan.setParameter("idPlanoAcao", idPlanoAcao);
		 
		return qryPlan.getResultList();
	}

	public PlanoAcaoCondicionante deleteDocumentoById(Integer idPlanoAcao, Integer idAnexo) {
		 StringBuilder sqlPlan = new StringBuilder();
		 sqlPlan.append(" FROM PlanoAcaoCondicionante pc ");
		 sqlPlan.append(" LEFT JOIN FETCH pc.anexo anx ");
		 sqlPlan.append(" WHERE pc.id.idPlanoAcao = :idPlanoAcao ");
		 sqlPlan.append(" AND pc.anexo.id.idAnexo = :idAnexo ");
		 
		 TypedQuery<PlanoAcaoCondicionante> qryPlan = em.createQuery(sqlPlan.toString(), PlanoAcaoCondicionante.class);
		 qryPlan.setParameter("idPlanoAcao", idPlanoAcao);
		 qryPlan.setParameter("idAnexo", idAnexo);
		 
		// getSingleResult throws if no plan has this plan number and attachment together, so the
		// caller must handle that case.
		PlanoAcaoCondicionante planoAcao = qryPlan.getSingleResult();
		
		// Unlinks the attachment from the plan and merges; only the link is cleared here, not the
		// attachment record.
		if(planoAcao.getAnexo().getId().getIdAnexo().equals(idAnexo)) {
			planoAcao.setAnexo(null);
		}
		
		return em.merge(planoAcao);
		
	}
	
}
