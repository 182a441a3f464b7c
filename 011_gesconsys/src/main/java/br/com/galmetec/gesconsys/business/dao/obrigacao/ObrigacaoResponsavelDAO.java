/*
 * Manages the responsibles assigned to an obligation as a whole, keyed by company, obligation and
 * a sequence, with a type code and an ordem on each row. On first save, saveResponsavel fills in
 * creation audit fields and the next sequence, then merges and flushes. Lookups and single deletes
 * address rows by the same three-part key. findResponsaveisByObrigacao builds its filter from
 * whichever of type and obligation are given, and a two-argument overload leaves the type open.
 */
package br.com.galmetec.gesconsys.business.dao.obrigacao;

import br.com.galmetec.gesconsys.beans.obrigacao.TipoResponsavelObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;

import java.time.LocalDateTime;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ObrigacaoResponsavelDAO extends SimpleJpaRepository<ObrigacaoResponsavel, Integer> {

	private EntityManager em;
	
	public ObrigacaoResponsavelDAO(EntityManager entityManager) {
		super(ObrigacaoResponsavel.class, entityManager);
		this.em = entityManager;
	}
	
	/**
	 * Computes the next sequence within the obligation as MAX+1: 1 for the first responsible, and
	 * 3 after sequences 1 and 2. The obligation id is bound under the parameter name idCorresp.
	 */
	public Integer getNextResponsavel(Integer idObrigacao, Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(rsp.id.sequencia)");
		sqlMax.append(" FROM ObrigacaoResponsavel rsp ");
		sqlMax.append(" WHERE rsp.id.idObrigacao = :idCorresp ");
		sqlMax.append("   AND rsp.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = this.em.createQuery(sqlMax.toString());
		qryMax.setParameter("idCorresp", idObrigacao);
		qryMax.setParameter("idEmpresa", idEmpresa);
		
		Integer lastResp = null;
		try{
			lastResp =(Integer) qryMax.getSingleResult();
		}catch(NoResultException nreExc) {
			lastResp = null;
		}
		return (lastResp == null) ? 1 : ++lastResp;
	}
	
	/**
	 * Removes the managed entity and flushes immediately, so the row is gone from the database
	 * when the call returns.
	 */
	public void deleteResponsavel(ObrigacaoResponsavel responsavel) {
		this.em.remove(responsavel);
		this.em.flush();
	}

	/**
	 * Creation time and user are set only while no creation time exists, so saving again keeps the
	 * original audit data. A missing sequence is assigned before the merge because it is part of
	 * the key. The method returns the argument it received, which is not the instance that merge
	 * manages.
	 */
	public ObrigacaoResponsavel saveResponsavel(ObrigacaoResponsavel responsavel, Integer idUsuario) {
		if(responsavel.getDatHorCadastro() == null) {
			responsavel.setDatHorCadastro(LocalDateTime.now());
			responsavel.setIdUsuarioIns(idUsuario);
		}
		if(responsavel.getId().getSequencia() == null) {
			responsavel.getId().setSequencia(getNextResponsavel(responsavel.getId().getIdObrigacao(), responsavel.getId().getIdEmpresa()));
		}
		this.em.merge(responsavel);
		this.em.flush();
		return responsavel;
	}

	/**
	 * Returns the row with the given three-part key, or null when there is none. The obligation id
	 * is bound under the name idCorresp.
	 */
	public ObrigacaoResponsavel getResponsavelBySeq(Integer idObrigacao, Integer idEmpresa, Integer seqResponsavel) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM ObrigacaoResponsavel corRsp ");
		sqlId.append(" WHERE corRsp.id.idObrigacao = :idCorresp ");
		sqlId.append("   AND corRsp.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND corRsp.id.sequencia = :seqRespo ");
		
		Query qryId = this.em.createQuery(sqlId.toString());
		qryId.setParameter("idCorresp", idObrigacao);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("seqRespo", seqResponsavel);
		
		try {
			return (ObrigacaoResponsavel) qryId.getSingleResult();
		}catch(NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Bulk delete by the full key that returns the affected row count after a flush. Entities
	 * already loaded into the persistence context are not detached by it.
	 */
	public int deleteResponsavel(Integer idEmpresa, Integer idObrigacao, Integer sequencia) {
		StringBuilder sqlDelGrp = new StringBuilder();
		sqlDelGrp.append(" DELETE FROM ObrigacaoResponsavel ");
		sqlDelGrp.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelGrp.append("   AND id.idObrigacao = :idObrigacao ");
		sqlDelGrp.append("   AND id.sequencia = :sequencia ");
		
		Query qryDelGrp = this.em.createQuery(sqlDelGrp.toString());
		qryDelGrp.setParameter("idEmpresa", idEmpresa);
		qryDelGrp.setParameter("idObrigacao", idObrigacao);
		qryDelGrp.setParameter("sequencia", sequencia);
		int rowsDel = qryDelGrp.executeUpdate();
		this.em.flush();
		return rowsDel;
	}

	/**
	 * The inner JOIN FETCH on the user leaves out responsibles without a user, while the LEFT JOIN
	 * FETCH keeps those with no linked obligation. A null type or null obligation drops that
	 * filter, so passing both as null returns every responsible of the company, ordered by ordem.
	 * The type is bound as its code.
	 */
	public List<ObrigacaoResponsavel> findResponsaveisByObrigacao(Integer idEmpresa, Integer idObrigacao, TipoResponsavelObrigacao tipoResponsavel) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM ObrigacaoResponsavel resp ");
		sqlId.append("   JOIN FETCH resp.responsavel AS user ");
		sqlId.append("   LEFT JOIN FETCH resp.obrigacao AS obr ");
		sqlId.append(" WHERE resp.id.idEmpresa = :idEmpresa ");
		if(tipoResponsavel != null) {
			sqlId.append("   AND resp.tipo = :tipoResponsavel ");
		}
		if(idObrigacao != null) {
			sqlId.append("   AND resp.id.idObrigacao = :idObrigacao ");
		}
		sqlId.append(" ORDER BY resp.ordem ");
		
		Query qryId = this.em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		if(tipoResponsavel != null) {
			qryId.setParameter("tipoResponsavel", tipoResponsavel.getCode());
		}
		if(idObrigacao != null) {
			qryId.setParameter("idObrigacao", idObrigacao);
		}
		return qryId.getResultList();
	}

	/**
	 * Every responsible of the obligation, whatever its type.
	 */
	public List<ObrigacaoResponsavel> findResponsaveisByObrigacao(Integer idEmpresa, Integer idObrigacao) {
		return findResponsaveisByObrigacao(idEmpresa, idObrigacao, null);
	}
}
