/*
 * Persists company preferences with audit stamps and lists them by the parts of their composite
 * key. save treats a record without datHorCadastro as new and stamps creation time and user;
 * otherwise it stamps alteration time and user, then merges. findByRef returns every preference of
 * one company whose tipo and modulo match exactly.
 */
package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.EmpresaPreferencia;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class EmpresaPreferenciaDAO extends SimpleJpaRepository<EmpresaPreferencia, Integer> {

    private EntityManager em;

    public EmpresaPreferenciaDAO(final EntityManager entityManager) {
        super(EmpresaPreferencia.class, entityManager);
        this.em = entityManager;
    }

    public EmpresaPreferencia save(EmpresaPreferencia preferencia, 
    		Integer idUsuario) {
    	
    	// datHorCadastro decides new versus existing, so a caller that clears it gets the record
    	// restamped as created.
    	if (preferencia.getDatHorCadastro() == null) {
    		preferencia.setDatHorCadastro(LocalDateTime.now());
    		preferencia.setIdUsuarioIns(idUsuario);
    	}
    	else {
    		preferencia.setDatHorAlteracao(LocalDateTime.now());
    		preferencia.setIdUsuarioUpd(idUsuario);
    	}
        return em.merge(preferencia);
    }

    /**
     * Matching is exact on all three key parts; no rows gives an empty list.
     */
    public List<EmpresaPreferencia> findByRef(Integer idEmpresa, String refTipo, 
    		String modulo) {
        
    	StringBuilder sqlDest = new StringBuilder();
    	
        sqlDest.append(" FROM EmpresaPreferencia usr ");
        sqlDest.append(" WHERE usr.id.tipo = :refTipo ");
        sqlDest.append("   AND usr.id.idEmpresa = :idEmpresa ");
        sqlDest.append("   AND usr.id.modulo = :modulo ");

        Query qryId = em.createQuery(sqlDest.toString());
        qryId.setParameter("refTipo", refTipo);
        qryId.setParameter("idEmpresa", idEmpresa);
        qryId.setParameter("modulo", modulo);
        
        return qryId.getResultList();
    }

}
