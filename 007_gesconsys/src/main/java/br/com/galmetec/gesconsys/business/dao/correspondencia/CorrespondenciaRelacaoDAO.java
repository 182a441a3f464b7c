/*
 * Stores the links between a correspondence and other records (conditions, licences, pleas,
 * obligations, demands, notifications, contract items or other correspondences), keyed by company,
 * correspondence and sequence. save numbers new links through getNextId before merging. The find
 * methods build JPQL that starts from the company and narrows by one linked record. Several of
 * them fetch-join the linked entities so the results can be read without a further load. Where a
 * filter is optional, the clause is appended and its parameter bound under the same null check.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacaoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.vos.VinculoObrigacaoVO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CorrespondenciaRelacaoDAO extends SimpleJpaRepository<CorrespondenciaRelacao, CorrespondenciaRelacaoPK> {
	
	private EntityManager em;

	public CorrespondenciaRelacaoDAO( EntityManager entityManager  ) {
	
		super(CorrespondenciaRelacao.class, entityManager);
		em = entityManager;
		
	}
	
	/**
	 * A null sequence marks a new link. Only then are the next sequence, creation time and
	 * inserting user set. An existing link keeps its stamps and is merged as given.
	 */
	public CorrespondenciaRelacao save( CorrespondenciaRelacao relacao, Integer idUsuario ) {
		
		if ( relacao.getId().getSequencia() == null ) {
			relacao.getId().setSequencia( getNextId(relacao.getId().getIdEmpresa(), relacao.getId().getIdCorrespondencia()));
			relacao.setDatHorCadastro(LocalDateTime.now());
			relacao.setIdUsuarioIns(idUsuario);
		}
		
		// merge returns the managed copy, and the argument stays detached, so callers must use the
		// returned instance.
		return em.merge(relacao);
		
	}
	
	/**
	 * Returns MAX(sequencia)+1 for the correspondence. With links 1 to 3 stored it returns 4. With
	 * none, MAX is null and the result is 1.
	 */
	public Integer getNextId( Integer idEmpresa, Integer idCorrespondencia ) {
		
		StringBuilder seqRel = new StringBuilder();
		seqRel.append(" SELECT MAX(rel.id.sequencia) ");
		seqRel.append(" FROM CorrespondenciaRelacao rel ");
		seqRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
		seqRel.append(" AND rel.id.idCorrespondencia = :idCorrespondencia ");
		
		Query qrySeqInv = em.createQuery(seqRel.toString());
		qrySeqInv.setParameter("idEmpresa", idEmpresa);
		qrySeqInv.setParameter("idCorrespondencia", idCorrespondencia);
		
		Integer maxSeq = null;
		try {
			
			maxSeq = (Integer) qrySeqInv.getSingleResult();
			
		}catch(NoResultException nreExc) {
			maxSeq = null;
		}
		// A null or zero maximum is reset to 0 so the increment below gives 1 instead of unboxing
		// null.
		if (maxSeq == null || maxSeq.equals(0)) {
			maxSeq = 0;
		}
		
        return ++maxSeq;
		
	}

	/**
	 * em.remove accepts only an instance managed by this EntityManager, so a detached row (kept by a
	 * page) is removed through its managed copy.
	 */
	@Override
	public void delete(CorrespondenciaRelacao relacao) {
		
		em.remove(em.contains(relacao) ? relacao : em.merge(relacao));
		
	}
	
    /**
     * The full composite key is given, so at most one row matches. No match returns null.
     */
    public CorrespondenciaRelacao getById(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
    	
    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	sqlRel.append(" AND rel.id.idCorrespondencia = :idCorrespondencia ");
    	sqlRel.append(" AND rel.id.sequencia = :sequencia ");
    	
    	Query qryRel = em.createQuery(sqlRel.toString());
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	qryRel.setParameter("idCorrespondencia", idCorrespondencia);
    	qryRel.setParameter("sequencia", sequencia);
    	
    	try {
    		
    		return (CorrespondenciaRelacao) qryRel.getSingleResult();
    		
    	}catch(NoResultException nreExc) {}
    	
    	return null;
    	
    }
    
    /**
     * A null idCorrespondencia drops that clause, so links to the condition from any
     * correspondence of the company are returned. The condition entity is fetched with each link.
     */
    public List<CorrespondenciaRelacao> findRelacoesByCondicionante( Integer idEmpresa, Integer idCorrespondencia, Integer idCondicionante ) {
    	
    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append("   LEFT JOIN FETCH rel.condicionante AS condicionante ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	if( idCorrespondencia != null ) {
        	sqlRel.append(" AND rel.id.idCorrespondencia = :idCorrespondencia ");    		
    	}
    	sqlRel.append(" AND rel.idCondicionante = :idCondicionante ");
    	
    	Query qryRel = em.createQuery(sqlRel.toString());
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	// The bind must follow the same null check as the appended clause. Binding a name that is
    	// not in the query makes setParameter throw IllegalArgumentException.
    	if( idCorrespondencia != null ) {
        	qryRel.setParameter("idCorrespondencia", idCorrespondencia);
    	} 
    	qryRel.setParameter("idCondicionante", idCondicionante);
    	
    	return qryRel.getResultList();
    	
    }
    
    /**
     * Works the same way as the condition search, but also fetches the owning correspondence so
     * the caller can show which correspondence each licence link belongs to.
     */
    public List<CorrespondenciaRelacao> findRelacoesByLicenca( Integer idEmpresa, Integer idCorrespondencia, Integer idLicenca ) {
    	
    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append("   LEFT JOIN FETCH rel.licenca AS licenca ");
    	sqlRel.append("   LEFT JOIN FETCH rel.correspondencia AS correspondencia ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	if( idCorrespondencia != null ) {
        	sqlRel.append(" AND rel.id.idCorrespondencia = :idCorrespondencia ");    		
    	}
    	sqlRel.append(" AND rel.idLicenca = :idLicenca ");
    	
    	Query qryRel = em.createQuery(sqlRel.toString());
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	if( idCorrespondencia != null ) {
        	qryRel.setParameter("idCorrespondencia", idCorrespondencia);
    	} 
    	qryRel.setParameter("idLicenca", idLicenca);
    	
    	return qryRel.getResultList();
    	
    }
    
    /**
     * Loads every link of one correspondence with its correspondence, condition, licence, plea and
     * obligation fetched. Left joins keep links whose related records are absent.
     */
    public List<CorrespondenciaRelacao> findRelacoesByCorrespondencia( Integer idEmpresa, Integer idCorrespondencia ) {
    	
    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append("   LEFT JOIN FETCH rel.correspondencia AS crp ");
    	sqlRel.append("   LEFT JOIN FETCH rel.condicionante AS cnd ");
    	sqlRel.append("   LEFT JOIN FETCH rel.licenca AS lic ");
    	sqlRel.append("   LEFT JOIN FETCH rel.pleito AS plt ");
    	sqlRel.append("   LEFT JOIN FETCH rel.obrigacao AS obr ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	sqlRel.append("   AND rel.id.idCorrespondencia = :idCorrespondencia ");
    	
    	Query qryRel = em.createQuery(sqlRel.toString());
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	qryRel.setParameter("idCorrespondencia", idCorrespondencia);
    	
    	return qryRel.getResultList();
    	
    }
    
    /**
     * Searches by contract item across all correspondences of the company. No correspondence
     * filter is offered.
     */
    public List<CorrespondenciaRelacao> findRelacoesByItemContrato( Integer idEmpresa, Integer idItemContrato ) {
    	
    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append("   LEFT JOIN FETCH rel.correspondencia AS corresp ");
    	sqlRel.append("   LEFT JOIN FETCH rel.itemContrato AS contrato ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	sqlRel.append(" AND rel.idItemContrato = :idItemContrato ");
    	
    	TypedQuery<CorrespondenciaRelacao> qryRel = em.createQuery(sqlRel.toString(), CorrespondenciaRelacao.class);
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	qryRel.setParameter("idItemContrato", idItemContrato);
    	
    	return qryRel.getResultList();
    	
    }
    
    /**
     * A null idCorrespondencia widens the search to the whole company. The notification is fetched
     * with each link.
     */
    public List<CorrespondenciaRelacao> findRelacoesByNotificacao( Integer idEmpresa, Integer idCorrespondencia, Integer idNotificacao ) {
    	
    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append("   LEFT JOIN FETCH rel.notificacao AS notifica ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	if( idCorrespondencia != null ) {
        	sqlRel.append(" AND rel.id.idCorrespondencia = :idCorrespondencia "); 
    	}
    	sqlRel.append(" AND rel.idNotificacao = :idNotificacao ");
    	
    	TypedQuery<CorrespondenciaRelacao> qryRel = em.createQuery(sqlRel.toString(), CorrespondenciaRelacao.class);
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	if( idCorrespondencia != null ) {
        	qryRel.setParameter("idCorrespondencia", idCorrespondencia);
    	}
    	qryRel.setParameter("idNotificacao", idNotificacao);
    	
    	return qryRel.getResultList();
    	
    }
	
    /**
     * Correspondence-to-correspondence links of the company (tipo CRP).
     */
    public List<CorrespondenciaRelacao> findAllRelacoesCRP( Integer idEmpresa ) {

    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	sqlRel.append("   AND rel.tipo = :tipo ");

    	TypedQuery<CorrespondenciaRelacao> qryRel = em.createQuery(sqlRel.toString(), CorrespondenciaRelacao.class);
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	// The link type is compared against the enum's sigla, so the column holds that short code
    	// and not the enum name.
    	qryRel.setParameter("tipo", TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());

    	return qryRel.getResultList();
    }

    /**
     * Links of any correspondence of the company to any entry of the obligation (tipo OBR).
     */
    public List<CorrespondenciaRelacao> findByObrigacao( Integer idEmpresa, Integer idObrigacao ) {

    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	sqlRel.append("   AND rel.tipo = :tipo ");
    	sqlRel.append("   AND rel.idObrigacao = :idObrigacao ");

    	TypedQuery<CorrespondenciaRelacao> qryRel = em.createQuery(sqlRel.toString(), CorrespondenciaRelacao.class);
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	// Uses the OBRIGACOES sigla, so links of other types that happen to carry this idObrigacao
    	// are not returned.
    	qryRel.setParameter("tipo", TipoRelacaoCorrespondencia.OBRIGACOES.getSigla());
    	qryRel.setParameter("idObrigacao", idObrigacao);

    	return qryRel.getResultList();
    }

    /**
     * Correspondences tied to the obligation through the links tab, flagged as such, ordered by
     * correspondence id.
     */
    public List<VinculoObrigacaoVO> findVinculosByObrigacao( Integer idEmpresa, Integer idObrigacao ) {

    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" SELECT crp.id.idCorrespondencia, rel.seqObrigacao, crp.nroMinuta, crp.assunto, crp.status ");
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	// An inner join, so a link without a matching correspondence row is left out of the
    	// result.
    	sqlRel.append("   JOIN rel.correspondencia AS crp ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	sqlRel.append("   AND rel.tipo = :tipo ");
    	sqlRel.append("   AND rel.idObrigacao = :idObrigacao ");
    	sqlRel.append(" ORDER BY crp.id.idCorrespondencia ");

    	// Each row holds the five selected columns in SELECT order. The index casts below depend
    	// on that order and on those column types.
    	TypedQuery<Object[]> qryRel = em.createQuery(sqlRel.toString(), Object[].class);
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	qryRel.setParameter("tipo", TipoRelacaoCorrespondencia.OBRIGACOES.getSigla());
    	qryRel.setParameter("idObrigacao", idObrigacao);

    	List<VinculoObrigacaoVO> vinculos = new ArrayList<>();
    	for (Object[] row : qryRel.getResultList()) {
    		// Every VO is built with the last flag true, because these rows come only from
    		// explicit obligation links.
    		vinculos.add(new VinculoObrigacaoVO((Integer) row[0], (Integer) row[1], (String) row[2], (String) row[3],
    				(Integer) row[4], true));
    	}
    	return vinculos;
    }

    /**
     * Links owned by the correspondence plus the links of other correspondences that point at it.
     * Every related record is fetched, since callers read it outside the transaction.
     */
    public List<CorrespondenciaRelacao> findVinculosCruzados( Integer idEmpresa, Integer idCorrespondencia ) {

    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append("   LEFT JOIN FETCH rel.correspondencia AS crp ");
    	sqlRel.append("   LEFT JOIN FETCH rel.correspondenciaRelacao AS crr ");
    	sqlRel.append("   LEFT JOIN FETCH rel.condicionante AS cnd ");
    	sqlRel.append("   LEFT JOIN FETCH rel.licenca AS lic ");
    	sqlRel.append("   LEFT JOIN FETCH rel.pleito AS plt ");
    	sqlRel.append("   LEFT JOIN FETCH rel.demanda AS dem ");
    	sqlRel.append("   LEFT JOIN FETCH rel.notificacao AS ntf ");
    	sqlRel.append("   LEFT JOIN FETCH rel.obrigacao AS obr ");
    	// A nested fetch that loads the obligation reached through the link's obligation, so both
    	// levels can be read after the transaction ends.
    	sqlRel.append("   LEFT JOIN FETCH obr.obrigacao AS obc ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	sqlRel.append("   AND (rel.id.idCorrespondencia = :idCorrespondencia ");
    	// The second branch is limited to the CRP type so that only
    	// correspondence-to-correspondence links are matched, because idCorrespondenciaRelacao
    	// points at a correspondence. With correspondence 10, this returns 10's own links plus any
    	// CRP link of correspondence 7 whose target is 10.
    	sqlRel.append("    OR (rel.tipo = :tipo AND rel.idCorrespondenciaRelacao = :idCorrespondencia)) ");

    	TypedQuery<CorrespondenciaRelacao> qryRel = em.createQuery(sqlRel.toString(), CorrespondenciaRelacao.class);
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	qryRel.setParameter("idCorrespondencia", idCorrespondencia);
    	qryRel.setParameter("tipo", TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());

    	return qryRel.getResultList();
    }

    /**
     * Links to the demanda. A null idCorrespondencia searches the whole company, and a null
     * tipoDemanda takes demandas of every group.
     */
    public List<CorrespondenciaRelacao> findRelacoesByDemanda( Integer idEmpresa, Integer idCorrespondencia, Integer idDemanda, TipoDemanda tipoDemanda ) {

    	StringBuilder sqlRel = new StringBuilder();
    	sqlRel.append(" FROM CorrespondenciaRelacao rel ");
    	sqlRel.append("   LEFT JOIN FETCH rel.correspondencia AS crp ");
    	sqlRel.append("   LEFT JOIN FETCH rel.demanda AS dem ");
    	sqlRel.append(" WHERE rel.id.idEmpresa = :idEmpresa ");
    	if( idCorrespondencia != null ) {
    		sqlRel.append(" AND rel.id.idCorrespondencia = :idCorrespondencia ");
    	}
    	sqlRel.append(" AND rel.idDemanda = :idDemanda ");
    	if( tipoDemanda != null ) {
    		// The group filter uses the fetched demanda alias and compares it with the TipoDemanda
    		// code. The bind below must follow the same null check.
    		sqlRel.append(" AND dem.grupo = :grupo ");
    	}

    	TypedQuery<CorrespondenciaRelacao> qryRel = em.createQuery(sqlRel.toString(), CorrespondenciaRelacao.class);
    	qryRel.setParameter("idEmpresa", idEmpresa);
    	if( idCorrespondencia != null ) {
    		qryRel.setParameter("idCorrespondencia", idCorrespondencia);
    	}
    	qryRel.setParameter("idDemanda", idDemanda);
    	if( tipoDemanda != null ) {
    		qryRel.setParameter("grupo", tipoDemanda.getCode());
    	}

    	return qryRel.getResultList();
    }

}
