/*
 * Reads and writes UsuarioArea rows, which link a user to an area under the composite
 * UsuarioAreaPK and carry the company in idEmpresa. Every query is JPQL built in a StringBuilder
 * and run on the em field. Where a filter is optional, the WHERE text and its parameter binding
 * are added under the same null or empty check, so the query text and its bindings stay in step.
 * Most finders LEFT JOIN FETCH the company, user and area, so each returned row arrives with those
 * loaded.
 */
package br.com.galmetec.gesconsys.dao.seguranca;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAreaPK;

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
@SuppressWarnings("unchecked")
public class UsuarioAreaDAO extends SimpleJpaRepository<UsuarioArea, UsuarioAreaPK> {
	
	@PersistenceContext
	private EntityManager em;
	
	/**
	 * The EntityManager passed in goes both to the base repository and to em, so the inherited
	 * CRUD methods and the queries here share one persistence context.
	 */
	public UsuarioAreaDAO(@SuppressWarnings("rawtypes") EntityManager entityManager) {
		super(UsuarioArea.class, entityManager);
		em = entityManager;
	}
	
	/**
	 * Stamps the creation time and the acting user on every call, whether or not the row is new,
	 * then merges. The managed copy that is returned, not the argument, is the one to change
	 * afterwards. The flush sends the write at once, so constraint errors are raised inside this
	 * call.
	 */
	public UsuarioArea saveArea(UsuarioArea usuarioArea, Integer idUsuario) {
		usuarioArea.setDatHorCadastro(LocalDateTime.now());
		usuarioArea.setIdUsuarioIns(idUsuario);
		
		UsuarioArea user = em.merge(usuarioArea);
		em.flush();
		
		return user;
	}
	
	/**
	 * getSingleResult throws NoResultException when the pair has no link, whereas getAreaUsuario
	 * returns null in that case.
	 */
	public UsuarioArea getById(Integer idUsuario, Integer idArea) {
		StringBuilder sqlUsuario = new StringBuilder();
		
		sqlUsuario.append(" FROM UsuarioArea ugr ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.empresa AS emp ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.usuario AS usu ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.area AS area ");
		sqlUsuario.append(" WHERE ugr.id.idUsuario = :idUsuario ");
		sqlUsuario.append("   AND ugr.id.idArea = :idArea ");

		TypedQuery<UsuarioArea> qryUsuario = em.createQuery(sqlUsuario.toString(), UsuarioArea.class);
		qryUsuario.setParameter("idUsuario", idUsuario);
		qryUsuario.setParameter("idArea", idArea);

		return qryUsuario.getSingleResult();
	}
	
	/**
	 * For example, idEmpresa 5 adds the company condition and binds 5. A null idEmpresa leaves the
	 * filter out and returns the user's links in every company. Rows are sorted by area acronym,
	 * then by description.
	 */
	public List<UsuarioArea> findAreasByUsuario(Integer idUsuario, Integer idEmpresa) {
		StringBuilder sqlUsuario = new StringBuilder();
		
		sqlUsuario.append(" FROM UsuarioArea ugr ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.empresa AS emp ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.usuario AS usu ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.area AS area ");
		sqlUsuario.append(" WHERE ugr.id.idUsuario = :idUsuario ");
		
		if(idEmpresa != null) {
			sqlUsuario.append(" AND ugr.idEmpresa = :idEmpresa ");
		}

		sqlUsuario.append(" ORDER BY area.sigla, area.descricao ");

		Query qryUsuario = em.createQuery(sqlUsuario.toString());
		qryUsuario.setParameter("idUsuario", idUsuario);
		
		if(idEmpresa != null) {
			qryUsuario.setParameter("idEmpresa", idEmpresa);
	    }
		
		return qryUsuario.getResultList();
		
	}
	
	public List<UsuarioArea> findAreasUsuarioByEmpresas(Integer idUsuario, List<Integer> empresas) {
		StringBuilder sqlUsrEmp = new StringBuilder();
		
		sqlUsrEmp.append(" FROM UsuarioArea ugr ");
		sqlUsrEmp.append("   LEFT JOIN FETCH ugr.empresa AS emp ");
		sqlUsrEmp.append("   LEFT JOIN FETCH ugr.usuario AS usu ");
		sqlUsrEmp.append("   LEFT JOIN FETCH ugr.area AS area ");
		sqlUsrEmp.append(" WHERE ugr.id.idUsuario = :idUsuario ");
		// The whole empresas list is bound as one collection parameter to expand the IN list.
		sqlUsrEmp.append(" AND ugr.idEmpresa IN (:empresas) ");
		sqlUsrEmp.append(" ORDER BY area.sigla, area.descricao ");
		
		TypedQuery<UsuarioArea> qryUsrEmp = em.createQuery(sqlUsrEmp.toString(), UsuarioArea.class);
		qryUsrEmp.setParameter("idUsuario", idUsuario);
		
		if(empresas != null) {
			qryUsrEmp.setParameter("empresas", empresas);
	    }
		
		return qryUsrEmp.getResultList();
		
	}

	/**
	 * Same filtering as findAreasByUsuario but without ORDER BY, so row order is whatever the
	 * database returns.
	 */
	public List<UsuarioArea> findAreasByEmpresaAndUsuario(Integer idEmpresaArea, Integer idUsuario) {
		StringBuilder sqlUsuario = new StringBuilder();

		sqlUsuario.append(" FROM UsuarioArea ugr ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.empresa AS emp ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.area AS emparea ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.usuario AS usu ");
		sqlUsuario.append(" WHERE ugr.id.idUsuario = :idUsuario ");
		if(idEmpresaArea != null) {
			sqlUsuario.append(" AND ugr.idEmpresa = :idEmpresaArea ");
		}

		Query qryUsuario = em.createQuery(sqlUsuario.toString());
		qryUsuario.setParameter("idUsuario", idUsuario);
		if(idEmpresaArea != null) {
			qryUsuario.setParameter("idEmpresaArea", idEmpresaArea);
		}
		
		return qryUsuario.getResultList();
		
	}
	
	/**
	 * Returns every link to one area across all companies, each with its company, user and area
	 * fetched.
	 */
	public List<UsuarioArea> findUsuariosByArea(Integer idArea) {
		StringBuilder sqlUsuario = new StringBuilder();
		
		sqlUsuario.append(" FROM UsuarioArea ugr ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.empresa AS emp ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.usuario AS usu ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.area AS emparea ");
		sqlUsuario.append(" WHERE ugr.id.idArea = :idArea ");

		Query qryUsuario = em.createQuery(sqlUsuario.toString());
		qryUsuario.setParameter("idArea", idArea);
		
		return qryUsuario.getResultList();
		
	}
	
	/**
	 * The users of all the given areas, one row per user and area.
	 */
	public List<UsuarioArea> findUsuariosByAreas(List<Integer> areas) {
		StringBuilder sqlUsuario = new StringBuilder();

		sqlUsuario.append(" FROM UsuarioArea ugr ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.usuario AS usu ");
		sqlUsuario.append(" WHERE ugr.id.idArea IN (:areas) ");

		Query qryUsuario = em.createQuery(sqlUsuario.toString());
		qryUsuario.setParameter("areas", areas);

		return qryUsuario.getResultList();
	}

	/**
	 * Lists one company's user-area links sorted by user name, narrowed by whichever optional
	 * filters are given. All conditions are combined with AND.
	 */
	public List<UsuarioArea> findUsuariosAreaByEmpresa(Integer idEmpresa, String searchTxt, List<String> areasSiglas, Boolean inativos) {
		StringBuilder sqlUsuario = new StringBuilder();
		
		sqlUsuario.append(" FROM UsuarioArea ugr ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.empresa AS emp ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.usuario AS usu ");
		sqlUsuario.append("   LEFT JOIN FETCH ugr.area AS area ");
		// When inativos is TRUE, the user's profile is joined without being fetched. Users whose
		// profile has inativo 0, a null inativo, or no profile at all are kept. A null or FALSE
		// inativos skips this filter entirely.
		if(inativos != null && inativos.equals(Boolean.TRUE)) {
			sqlUsuario.append("   LEFT JOIN usu.perfil AS perf ");	
		}
		
		sqlUsuario.append(" WHERE ugr.idEmpresa = :idEmpresa ");
		if(inativos != null && inativos.equals(Boolean.TRUE)) {
			sqlUsuario.append(" AND (perf.inativo = 0 or perf.inativo IS NULL) ");
		}
		if(searchTxt != null && !searchTxt.isEmpty()) {
			sqlUsuario.append(" AND (UPPER(usu.nome) LIKE :userName OR UPPER(usu.login) LIKE :userName) ");
		}
		if(areasSiglas != null && !areasSiglas.isEmpty()) {
			// The list entries are compared exactly as given against the upper-cased area acronym.
			sqlUsuario.append(" AND (UPPER(area.sigla) IN (:sigla)) ");
		}
		
		sqlUsuario.append(" ORDER BY usu.nome ");

		Query qryUsuario = em.createQuery(sqlUsuario.toString());
		qryUsuario.setParameter("idEmpresa", idEmpresa);
		
		if(searchTxt != null && !searchTxt.isEmpty()) {
			// Case-insensitive substring match on name or login; for example, "ana" becomes the
			// pattern "%ANA%".
			qryUsuario.setParameter("userName", "%" + searchTxt.toUpperCase().toString() + "%");
		}
		if(areasSiglas != null && !areasSiglas.isEmpty()) {
			qryUsuario.setParameter("sigla", areasSiglas);
		}

		return qryUsuario.getResultList();
		
	}

	/**
	 * There are no fetch joins, so related entities load however their mappings say. A missing
	 * link gives null rather than an exception.
	 */
	public UsuarioArea getAreaUsuario(Integer idArea, Integer idUsuario) {
		StringBuilder sqlUsr = new StringBuilder();
		sqlUsr.append(" FROM UsuarioArea ");
		sqlUsr.append(" WHERE id.idArea = :idArea ");
		sqlUsr.append(" AND id.idUsuario = :idUsuario ");

		Query qryUsr = em.createQuery(sqlUsr.toString());
		qryUsr.setParameter("idArea", idArea);
		qryUsr.setParameter("idUsuario", idUsuario);
		
		try {
			return (UsuarioArea) qryUsr.getSingleResult();
		}
		catch(NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Returns links of one area in one company whose modulos text contains the module's acronym
	 * anywhere, since the acronym is wrapped in % on both sides. Only links with an active or
	 * unset profile flag are returned. tipoModulo must not be null, because its acronym is read to
	 * build the pattern.
	 */
	public List<UsuarioArea> findUsuariosAreaByEmailModulo(Integer idEmpresa, Integer idArea, TipoModulo tipoModulo) {
		StringBuilder sqlUsrArea = new StringBuilder();

		sqlUsrArea.append(" FROM UsuarioArea ugr ");
		sqlUsrArea.append("   LEFT JOIN FETCH ugr.usuario AS usu ");
		sqlUsrArea.append("   LEFT JOIN FETCH ugr.area AS area ");
		sqlUsrArea.append("   LEFT JOIN FETCH ugr.perfil AS perf ");
		sqlUsrArea.append(" WHERE ugr.idEmpresa = :idEmpresa ");
		sqlUsrArea.append("   AND ugr.id.idArea = :idArea ");
		sqlUsrArea.append("   AND ugr.modulos LIKE :modulo ");
		// Because the profile is LEFT JOINed, links with no profile still pass this condition.
		sqlUsrArea.append("   AND (perf.inativo = 0 or perf.inativo IS NULL) ");
		sqlUsrArea.append(" ORDER BY usu.nome ");

		Query qryUsrArea = em.createQuery(sqlUsrArea.toString());
		qryUsrArea.setParameter("idEmpresa", idEmpresa);
		qryUsrArea.setParameter("idArea", idArea);
		qryUsrArea.setParameter("modulo", "%"+tipoModulo.getSigla()+"%");
		
		return qryUsrArea.getResultList();
		
	}

}
