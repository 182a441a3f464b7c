/*
 * Reads and writes the approval records of an attachment, keyed by company, attachment and a
 * sequence number. save asks getNextSeq for a sequence when the key has none, stamps creation time
 * and inserting user, and persists the record; a record that already carries a sequence is merged
 * instead. getById and findAllByAnexo query the same composite key fields through JPQL on the
 * EntityManager kept from the constructor.
 */
package br.com.galmetec.gesconsys.ged.dao;

import br.com.galmetec.gesconsys.ged.beans.AnexoAprovacao;
import br.com.galmetec.gesconsys.ged.beans.AnexoAprovacaoPK;
import br.com.galmetec.gesconsys.ged.beans.FormDinamicoItem;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class AnexoAprovacaoDAO extends SimpleJpaRepository<AnexoAprovacao, AnexoAprovacaoPK> {

	private EntityManager em;
	
    public AnexoAprovacaoDAO(EntityManager entityManager) {
        super(AnexoAprovacao.class, entityManager);
        this.em = entityManager;
    }
    
	/**
	 * Looks up one approval by the full composite key and returns null, rather than letting
	 * NoResultException escape, when nothing matches.
	 */
	public AnexoAprovacao getById(final Integer idEmpresa, final Integer idAnexo, final Integer seqAprovacao) {

    	StringBuilder sqlId = new StringBuilder();
    	sqlId.append( " FROM AnexoAprovacao apv ");
    	sqlId.append( " WHERE apv.id.idEmpresa = :idEmpresa ");
    	sqlId.append( "   AND apv.id.idAnexo = :idAnexo ");
    	sqlId.append( "   AND apv.id.sequencia = :seqAprovacao ");
		Query qryId = em.createQuery( sqlId.toString() );
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idAnexo", idAnexo);
		qryId.setParameter("seqAprovacao", seqAprovacao);
		
		try {
			return (AnexoAprovacao) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
    }

    public List<AnexoAprovacao> findAllByAnexo(final Integer idEmpresa, final Integer idAnexo) {

    	StringBuilder sqlFnd = new StringBuilder();
    	sqlFnd.append( " FROM AnexoAprovacao apv ");
    	sqlFnd.append( " WHERE apv.id.idEmpresa = :idEmpresa ");
    	sqlFnd.append( "   AND apv.id.idAnexo = :idAnexo ");
    	// Sorted by sequence, so approvals come back in the order they were numbered.
    	sqlFnd.append( " ORDER BY apv.id.sequencia "); 
		Query qryFnd = em.createQuery( sqlFnd.toString() );
		qryFnd.setParameter("idEmpresa", idEmpresa);
		qryFnd.setParameter("idAnexo", idAnexo);
		return qryFnd.getResultList();
    }
    
    public AnexoAprovacao save(AnexoAprovacao lcto, Integer idUsuario) {

		// A null sequence marks a new record: with approvals 1 and 2 already stored for the
		// attachment, the new one gets 3 before persist. Creation time and inserting user are set
		// only on this path, so a merge keeps whatever the passed object already holds.
		if (lcto.getId().getSequencia() == null) {
			lcto.getId().setSequencia( getNextSeq( lcto.getId().getIdEmpresa(), lcto.getId().getIdAnexo() ) );
			lcto.setDatHorCadastro(LocalDateTime.now());
			lcto.setIdUsuarioIns(idUsuario);
			em.persist(lcto);
			return lcto;
		}

		lcto = em.merge(lcto);
		return lcto;		
	}	

	public void delete(FormDinamicoItem lcto) {
		em.remove(lcto);
	}
    
    public Integer getNextSeq(final Integer idEmpresa, final Integer idAnexo) {
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append( " SELECT MAX(apv.id.sequencia) " );
		sqlLcto.append( " FROM AnexoAprovacao apv " );
		sqlLcto.append( " WHERE apv.id.idEmpresa = :idEmpresa " );
		sqlLcto.append( "   AND apv.id.idAnexo = :idAnexo " );
		Query qryLcto = em.createQuery( sqlLcto.toString() );
		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idAnexo", idAnexo);
		
		Integer lastArq = null;
		try {
			lastArq = (Integer) qryLcto.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}
		// MAX over no matching rows gives a single null result rather than NoResultException, so
		// the first approval of an attachment gets 1; otherwise the highest sequence plus one,
		// e.g. 4 becomes 5.
		return (lastArq == null ? 1 : ++lastArq);    	
    }    
}
