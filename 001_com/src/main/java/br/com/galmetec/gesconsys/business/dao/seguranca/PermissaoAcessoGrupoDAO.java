/*
 * Reads and writes the access permissions that tie user groups to system modules. Lookups by user
 * run in two steps: first the user's group ids from UsuarioGrupo, then the permissions of all
 * those groups at once. Results are returned as whole permission rows, as a set of modules, or as
 * a yes/no answer. Changes go through save, which flushes at once, and deleteByGrupoAndModulo,
 * which loads matching rows before deleting them.
 */
package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PermissaoAcessoGrupoDAO extends SimpleJpaRepository<PermissaoAcessoGrupo, PermissaoAcessoGrupoPK> {
	
	/**
	 * Marked for container injection and also set in the constructor; every custom query in this
	 * class uses it.
	 */
	@PersistenceContext
	private EntityManager em;
	
	public PermissaoAcessoGrupoDAO(EntityManager entityManager) {
		super(PermissaoAcessoGrupo.class, entityManager);
		em = entityManager;
	}
	
	/**
	 * The inner fetch join drops permissions with no module; the left join on the parent module
	 * keeps top-level modules whose parent is null.
	 */
	@SuppressWarnings("unchecked")
	public List<PermissaoAcessoGrupo> findPermissoesByGrupo(final Integer idGrupoUsuario) {
		StringBuilder sqlPerm = new StringBuilder();
		sqlPerm.append(" FROM PermissaoAcessoGrupo pag ");
		sqlPerm.append(" 	JOIN FETCH pag.modulo AS mod ");
		sqlPerm.append(" 	LEFT JOIN FETCH mod.moduloPai AS mdp ");
		sqlPerm.append(" WHERE pag.id.idGrupoUsuario = :idGrupoUsuario ");

		Query qryPerm = em.createQuery(sqlPerm.toString());
		qryPerm.setParameter("idGrupoUsuario", idGrupoUsuario);
		
		return qryPerm.getResultList();
	}
		
	public int deleteByGrupoAndModulo(final Integer idGrupoUsuario, final String modulo) {
		StringBuilder sqlPerm = new StringBuilder();
		sqlPerm.append(" FROM PermissaoAcessoGrupo pag ");
		sqlPerm.append("   LEFT JOIN FETCH pag.modulo AS mdl ");
		sqlPerm.append(" WHERE pag.id.idGrupoUsuario = :idGrupoUsuario ");
		// A null or empty modulo deletes every permission of the group; otherwise the value is
		// trimmed and upper-cased, so it only matches modules stored in upper case.
		if (modulo!=null && !modulo.isEmpty())
			sqlPerm.append(" AND mdl.modulo = :modulo ");
		
		TypedQuery<PermissaoAcessoGrupo> qryPerm = 
				em.createQuery(sqlPerm.toString(), PermissaoAcessoGrupo.class);
		qryPerm.setParameter("idGrupoUsuario", idGrupoUsuario);
		if (modulo!=null && !modulo.isEmpty())
		    qryPerm.setParameter("modulo", modulo.trim().toUpperCase());
		List<PermissaoAcessoGrupo> permissoes = qryPerm.getResultList();
		
		// Rows are loaded first and deleted one by one through the inherited deleteAll; the return
		// value is how many were loaded, e.g. 3 permissions found gives 3.
		this.deleteAll(permissoes);
		
		return permissoes.size();
	}

	@Override
	public PermissaoAcessoGrupo save(final PermissaoAcessoGrupo permissao) {
		// Flushing right after merge makes key or constraint errors show up here rather than at
		// commit.
		PermissaoAcessoGrupo finalPermissao = em.merge(permissao);
		em.flush();
		return finalPermissao;
	}

	public Set<ModuloAcesso> findPermissoesByUsuario(final Integer idUsuario) {
		StringBuilder sqlGrp = new StringBuilder();
		sqlGrp.append(" SELECT ugp.id.idGrupoUsuario ");
		sqlGrp.append(" FROM UsuarioGrupo ugp ");
		sqlGrp.append(" WHERE ugp.id.idUsuario = :idUsuario ");
		
		Query qryGrp = em.createQuery(sqlGrp.toString());
		qryGrp.setParameter("idUsuario", idUsuario);
		
		@SuppressWarnings("unchecked")
		List<Integer> grupos = qryGrp.getResultList();
		// A user with no group gets null rather than an empty set, so callers must check for null.
		if (grupos!=null && !grupos.isEmpty()) {
			StringBuilder sqlPerm = new StringBuilder();
			sqlPerm.append(" FROM PermissaoAcessoGrupo pgr      ");
			sqlPerm.append("   LEFT JOIN FETCH pgr.modulo AS mdl");
			sqlPerm.append(" WHERE pgr.id.idGrupoUsuario IN (:idGrupoUsuario) ");
			sqlPerm.append(" ORDER BY pgr.id.idModulo ");			
			
			Query qryModPerm = em.createQuery(sqlPerm.toString());
			qryModPerm.setParameter("idGrupoUsuario", grupos);
			
			@SuppressWarnings("unchecked")
			List<PermissaoAcessoGrupo> permissoesGrupo = qryModPerm.getResultList();
			// The set keeps a module only once even when several groups grant it, e.g. groups 2
			// and 5 both granting module X give X once, as far as ModuloAcesso's equality treats
			// them as the same. The ORDER BY is not kept in the set's iteration order.
			Set<ModuloAcesso> permissoes = new HashSet<>();
			for (PermissaoAcessoGrupo permissao : permissoesGrupo) {
				if (!permissoes.contains(permissao.getModulo()))
					permissoes.add(permissao.getModulo());
			}
			return permissoes;
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public List<PermissaoAcessoGrupo> findPermissoesGrupoByModulo(final String nomeModulo) {
		StringBuilder sqlPermMod = new StringBuilder();
		sqlPermMod.append(" FROM PermissaoAcessoGrupo pag ");
		sqlPermMod.append("   JOIN FETCH pag.modulo AS mod ");
		sqlPermMod.append(" WHERE (UPPER(mod.nome) LIKE :search OR UPPER(mod.descricao) LIKE :search) ");
		
		Query qryModPerm = em.createQuery(sqlPermMod.toString());
		// Matches anywhere in name or description, ignoring case, e.g. "lic" becomes "%LIC%";
		// nomeModulo must not be null.
		qryModPerm.setParameter("search", "%"+nomeModulo.toUpperCase()+"%");
		
		return qryModPerm.getResultList();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Boolean hasPermissaoByUsuario(final Integer idUsuario, final String permissaoAcesso) {
		// Busca o grupo de usuario do usuario
		StringBuilder sqlGrp = new StringBuilder();
		sqlGrp.append(" SELECT ugp.id.idGrupoUsuario ");
		sqlGrp.append(" FROM UsuarioGrupo ugp ");
		sqlGrp.append(" WHERE ugp.id.idUsuario = :idUsuario ");
		
		Query qryGrp = em.createQuery(sqlGrp.toString());
		qryGrp.setParameter("idUsuario", idUsuario);
		
		List grupos = qryGrp.getResultList();
		// Confere permissao de acordo com o grupo de usuario
		if (grupos!=null && !grupos.isEmpty()) {			
			StringBuilder sqlPerm = new StringBuilder();
			sqlPerm.append(" FROM PermissaoAcessoGrupo pgr      ");
			sqlPerm.append("   LEFT JOIN FETCH pgr.modulo AS mdl");
			sqlPerm.append(" WHERE pgr.id.idGrupoUsuario IN (:idGrupoUsuario) ");
			// Unlike the module search above, this compares exactly and with case, against either
			// the module name or its description.
			sqlPerm.append("   AND (mdl.nome = :nomePermissao OR mdl.descricao = :nomePermissao) ");
			sqlPerm.append(" ORDER BY pgr.id.idModulo ");						
			
			Query qryModPerm = em.createQuery(sqlPerm.toString());
			qryModPerm.setParameter("idGrupoUsuario", grupos);
			qryModPerm.setParameter("nomePermissao", permissaoAcesso);
			
			@SuppressWarnings("unchecked")
			List<PermissaoAcessoGrupo> permissoesGrupo = qryModPerm.getResultList();
			// Three results: true if any of the user's groups grants the module, false if none
			// does, null if the user belongs to no group.
			return (permissoesGrupo!=null && permissoesGrupo.size()>0);
		} else {
			return null;
		}
	}
}
