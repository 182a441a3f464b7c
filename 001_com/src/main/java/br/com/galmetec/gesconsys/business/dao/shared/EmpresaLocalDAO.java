/*
 * Stores and reads EmpresaLocal records as a Spring repository, adding JPQL lookups and an audited
 * save to the inherited SimpleJpaRepository methods. The constructor hands the same EntityManager
 * to the superclass and keeps it, so custom and inherited calls share one persistence context.
 */
package br.com.galmetec.gesconsys.business.dao.shared;

import br.com.galmetec.gesconsys.beans.core.EmpresaLocal;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class EmpresaLocalDAO extends SimpleJpaRepository<EmpresaLocal, Integer> {

	private EntityManager em;
	
	public EmpresaLocalDAO(EntityManager entityManager) {
		super(EmpresaLocal.class, entityManager);
		this.em = entityManager;
	}
	
	@Override
	public EmpresaLocal getById(Integer idLocal) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM EmpresaLocal loc ");
		sqlId.append(" WHERE loc.id = :idLocal ");
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idLocal", idLocal);
		
		// A missing id yields null instead of a NoResultException, so callers must check for null.
		try {
			return (EmpresaLocal) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public List<EmpresaLocal> findLocais(Integer idEmpresa) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM EmpresaLocal loc ");
		// LEFT joins keep locals that have no city or highway, while FETCH loads both in this one
		// query.
		sqlFind.append("   LEFT JOIN FETCH loc.cidade AS cid ");
		sqlFind.append("   LEFT JOIN FETCH loc.rodovia AS rdv ");
		// With a null idEmpresa the filter is dropped and locals of every company are listed, so
		// the parameter is bound only under the same test.
		if (idEmpresa != null) {
			sqlFind.append(" WHERE loc.idEmpresa = :idEmpresa ");
		}
		sqlFind.append(" ORDER BY loc.sigla ");
		Query qryFind = em.createQuery(sqlFind.toString());
		if (idEmpresa != null) {
			qryFind.setParameter("idEmpresa", idEmpresa);
		}
		return qryFind.getResultList();
	}

	public EmpresaLocal saveLocal(EmpresaLocal local, Integer idUsuario) {
		LocalDateTime datHorAtual = LocalDateTime.now();
		// A null id marks an insert and gets the creation stamp and inserting user; any other id
		// gets the alteration stamp and updating user.
		if (local.getId() == null) {
			local.setDatHorCadastro(datHorAtual);
			local.setIdUsuarioIns(idUsuario);
		} else {
			local.setDatHorAlteracao(datHorAtual);
			local.setIdUsuarioUpd(idUsuario);
		}
		// merge returns the managed copy, so callers should use the returned instance.
		return em.merge(local);
	}
	
	public void delete(Integer idLocal) {
		// An unknown id makes find return null, so the delete quietly does nothing.
		EmpresaLocal local = em.find(EmpresaLocal.class, idLocal);
		if (local != null) {
			em.remove(local);
		}
	}
}
