/*
 * Persists and queries document types scoped by company (idEmpresa), extending Spring Data's
 * SimpleJpaRepository with HQL built in StringBuilders. save treats a null type number in the
 * composite key as an insert, numbering it through getNextId as the company's highest existing
 * number plus one; any other value is an update. The finders each filter on the company,
 * optionally narrow by a case-insensitive substring or a parent id, and fetch-join an association
 * so it arrives loaded with each row.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

import java.time.LocalDateTime;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

// Named apart from the TipoDocumentoDAO of business.dao.geral, which scanning also finds.
@Repository("tipoDocumentoCorrespondenciaDAO")
public class TipoDocumentoDAO extends SimpleJpaRepository<TipoDocumento, Integer> {
	
    /**
     * The same EntityManager instance handed to the superclass; every custom query and write here
     * goes through it.
     */
    private EntityManager em;
	
	public TipoDocumentoDAO(EntityManager entityManager) {
		super(TipoDocumento.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Requires tipo.getId() to be non-null. On insert the same instance is persisted and returned
	 * after creation stamps are set; on update the update stamps are set and merge's managed copy
	 * is returned, which callers should use instead of the argument.
	 */
	public TipoDocumento save(TipoDocumento tipo, Integer idUsuario) {
		if(tipo.getId().getIdTipoDocumento() == null) {
			tipo.getId().setIdTipoDocumento(this.getNextId(tipo.getId().getIdEmpresa()));
			tipo.setDatHorCadastro(LocalDateTime.now());
			tipo.setIdUsuarioIns(idUsuario);
			em.persist(tipo);
			return tipo;
		} else {
			tipo.setDatHorAlteracao(LocalDateTime.now());
			tipo.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(tipo);
	}
	
	@Override
	public void delete(TipoDocumento tipo) {
		// The entity must be managed in the current persistence context, since JPA remove rejects
		// detached instances.
		em.remove(tipo);
	}
	
	public List<TipoDocumento> findAll(Integer idEmpresa, String search) {
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM TipoDocumento tpp ");
		sqlTipo.append("   LEFT JOIN FETCH tpp.entidade AS ett ");
		sqlTipo.append(" WHERE tpp.id.idEmpresa = :idEmpresa ");
		// The same blank check guards setParameter below; both must change together or the query
		// gets an unbound or undeclared :search parameter.
		if(search != null && !search.trim().equals("")) {
			sqlTipo.append(" AND UPPER(tpp.descricao) LIKE :search ");
		}
		sqlTipo.append(" ORDER BY tpp.descricao ");
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		qryTipo.setParameter("idEmpresa", idEmpresa);
		if(search != null && !search.trim().equals("")) {
			// Uppercased and wrapped in wildcards to match UPPER(descricao) as a substring, e.g.
			// "nota" binds "%NOTA%".
			qryTipo.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		
		return qryTipo.getResultList();
	}
	
	public TipoDocumento getById(Integer idEmpresa, Integer idTipo) {
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM TipoDocumento tpd ");
		sqlTipo.append("   LEFT JOIN FETCH tpd.tipoDocumento AS tpp ");
		sqlTipo.append(" WHERE tpd.id.idEmpresa = :idEmpresa ");
		sqlTipo.append("   AND tpd.id.idTipoDocumento = :idTipo ");
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		qryTipo.setParameter("idEmpresa", idEmpresa);
		qryTipo.setParameter("idTipo", idTipo);
		
		// NoResultException becomes null, so callers test for null instead of catching.
		try {
			return (TipoDocumento) qryTipo.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public List<TipoDocumento> findByClasse(Integer idEmpresa, String classe) {
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM TipoDocumento tpp ");
		sqlTipo.append("   LEFT JOIN FETCH tpp.tipoDocumento AS tpd ");
		sqlTipo.append(" WHERE tpp.id.idEmpresa = :idEmpresa ");
		// As in findAll, a blank or null classe skips both the condition and its binding,
		// returning every type of the company.
		if(classe != null && !classe.trim().equals("")) {
			sqlTipo.append(" AND UPPER(tpp.classe) LIKE :classe ");
		}
		sqlTipo.append(" ORDER BY tpp.descricao ");
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		qryTipo.setParameter("idEmpresa", idEmpresa);
		if(classe != null && !classe.trim().equals("")) {
			qryTipo.setParameter("classe", "%" + classe.toUpperCase() + "%");
		}
		
		return qryTipo.getResultList();
	}
	
	public List<TipoDocumento> findByItemPrincipal(Integer idEmpresa, Integer idItemPrincipal) {
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM TipoDocumento tpp ");
		sqlTipo.append("   LEFT JOIN FETCH tpp.tipoDocumento AS tpd ");
		sqlTipo.append(" WHERE tpp.id.idEmpresa = :idEmpresa ");
		// Only direct children of the given parent id, in no set order since there is no ORDER BY.
		sqlTipo.append("   AND tpp.idTipoDocumentoPai = :idItemPai ");
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		qryTipo.setParameter("idEmpresa", idEmpresa);
		qryTipo.setParameter("idItemPai", idItemPrincipal);
		
		return qryTipo.getResultList();
	}
	
	public List<TipoDocumento> findItensPai(Integer idEmpresa) {
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM TipoDocumento tpd ");
		sqlTipo.append(" LEFT JOIN FETCH tpd.tipoDocumento AS tpp ");
		sqlTipo.append(" WHERE tpd.id.idEmpresa = :idEmpresa ");
		// Keeps only types that have a parent set; those without one are left out.
		sqlTipo.append("   AND tpd.idTipoDocumentoPai IS NOT NULL");
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		qryTipo.setParameter("idEmpresa", idEmpresa);
		
		return qryTipo.getResultList();
	}
	
	private Integer getNextId(Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.idTipoDocumento) ");
		sqlMax.append(" FROM TipoDocumento tpd ");
		sqlMax.append(" WHERE tpd.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		
		// MAX yields null when the company has no types yet, giving 1; a maximum of 7 gives 8.
		return lastId==null ? 1 : ++lastId;
	}

}
