/*
 * Reads and writes user records and the rows that hang off them, running JPQL through one
 * EntityManager on top of the generic repository for Usuario with Integer keys. Lookups by id,
 * login or e-mail return null instead of throwing when nothing matches; login and e-mail compare
 * trimmed, upper-cased input against upper-cased columns. Removal is spread over separate bulk
 * deletes for groups, areas, sessions and received e-mails, while delete itself removes only the
 * profile rows and the user. save assigns new ids itself from the current maximum and stamps the
 * audit columns.
 */
package br.com.galmetec.gesconsys.dao.seguranca;

import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.seguranca.TipoStatusUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaAreaVO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unchecked")
public class UsuarioDAO extends SimpleJpaRepository<Usuario, Integer> {
	
	/**
	 * Assigned in the constructor from the EntityManager handed to the superclass and also marked
	 * for container injection; every query in this class runs through it.
	 */
	@PersistenceContext
	private EntityManager em;
	
	public UsuarioDAO(@SuppressWarnings("rawtypes") EntityManager entityManager) {
		super(Usuario.class, entityManager);
		em = entityManager;
	}
	
	/**
	 * Runs its own JPQL query instead of the inherited lookup and returns null, not an exception,
	 * when no user has this id; id is the key, so at most one row matches.
	 */
	@Override
	public Usuario getById(Integer idUsuario) {
		StringBuilder sqlUsr = new StringBuilder();
		sqlUsr.append(" FROM Usuario ");
		sqlUsr.append(" WHERE id = :idUsuario ");

		Query qryUsr = em.createQuery(sqlUsr.toString());
		qryUsr.setParameter("idUsuario", idUsuario);
		
		try {
			return (Usuario) qryUsr.getSingleResult();
		}
		catch(NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * Merges the whole entity, so every field the caller changed is written, not just the login
	 * data; the managed copy merge returns is dropped, and a detached argument stays detached.
	 */
	public void registraUltimoLogin(Usuario usuario) {
		em.merge(usuario);
	}
	
	/**
	 * Matching ignores case and surrounding blanks: ' admin ' becomes 'ADMIN' and matches a stored
	 * 'Admin'. A null login throws on trim. When several logins differ only in case, the first row
	 * of a second, unordered query is returned, so which one wins depends on the database.
	 */
	public Usuario getByLogin(String login) {
		StringBuilder sqlUsr = new StringBuilder();
		sqlUsr.append(" FROM Usuario ");
		sqlUsr.append(" WHERE UPPER(login) = :nomeLogin ");

		Query qryUsr = em.createQuery(sqlUsr.toString());
		qryUsr.setParameter("nomeLogin", login.trim().toUpperCase());
		
		try {
			return (Usuario) qryUsr.getSingleResult();
		}
		catch(NoResultException nreExc) {
			return null;
		}
		catch(NonUniqueResultException nurExc) {
			return ((List<Usuario>) qryUsr.getResultList()).get(0);
		}
	}
	
	/**
	 * Uses getResultList rather than getSingleResult, so duplicate addresses never throw; the
	 * first row of an unordered list is returned, or null when there is none.
	 */
	public Usuario getByMail(String email) {
		StringBuilder sqlUsr = new StringBuilder();
		sqlUsr.append(" FROM Usuario ");
		sqlUsr.append(" WHERE UPPER(email) = :email ");

		TypedQuery<Usuario> qryUsr = em.createQuery(sqlUsr.toString(), Usuario.class);
		qryUsr.setParameter("email", email.trim().toUpperCase());

		List<Usuario> users = qryUsr.getResultList();

		if(users != null && !users.isEmpty()) {
			return users.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * idUsuario is the acting user written to the audit columns, not the user being saved. A null
	 * id means a new user, which gets the next id and insert stamps; otherwise only the update
	 * stamps change. The managed copy from merge is returned, and the argument itself is not
	 * attached.
	 */
	public Usuario save(Usuario usuario, Integer idUsuario) {
		if(usuario.getId() == null) {
			// The key comes from getNextId rather than a generator and is set before merge, so
			// merge sees an entity that already carries its id.
			usuario.setId(getNextId());
			
			usuario.setDatHorCadastro(LocalDateTime.now());
			usuario.setIdUsuarioIns(idUsuario);
		}
		else {
			usuario.setDatHorAlteracao(LocalDateTime.now());
			usuario.setIdUsuarioUpd(idUsuario);
		}
		
		return em.merge(usuario);
	}
	
	/**
	 * The profile rows go first, then the user, both through bulk deletes. A bulk delete runs
	 * straight against the database and does not update entities already loaded in this context,
	 * such as the user's UsuarioEmpresa rows that still point at the user.
	 */
	@Override
	public void delete(Usuario usuario) {
		StringBuilder sqlDelUsr = new StringBuilder();
		sqlDelUsr.append(" DELETE FROM UsuarioPerfil ");
		sqlDelUsr.append(" WHERE idUsuario = :idUsuario ");

		Query qryDelUsr = em.createQuery(sqlDelUsr.toString());
		qryDelUsr.setParameter("idUsuario", usuario.getId());
		qryDelUsr.executeUpdate();

		// Both deletes use only the argument's id, so the user need not be managed; a null id
		// matches no row.
		em.createQuery(" DELETE FROM Usuario WHERE id = :idUsuario ").setParameter("idUsuario", usuario.getId()).executeUpdate();
	}
	
	public void deleteGruposByUsuario(Integer idUsuario) {
		// the bulk delete bypasses this context: the user's groups loaded in it are detached first, so that
		// saving one of them again inserts its row instead of merging into the deleted copy
		for (Object grupo : em.createQuery(" FROM UsuarioGrupo WHERE id.idUsuario = :idUsuario ").setParameter("idUsuario", idUsuario).getResultList())
			em.detach(grupo);
		StringBuilder sqlDelGrp = new StringBuilder();
		sqlDelGrp.append(" DELETE FROM UsuarioGrupo ");
		sqlDelGrp.append(" WHERE id.idUsuario = :idUsuario ");

		Query qryDelGrp = em.createQuery(sqlDelGrp.toString());
		qryDelGrp.setParameter("idUsuario", idUsuario);
		qryDelGrp.executeUpdate();
	}
	
	/**
	 * Returns the users linked to the group through UsuarioGrupo, in no set order; an unknown
	 * group gives an empty list.
	 */
	public List<Usuario> findUsuariosByGrupoUsuario(Integer idGrupoUsuario) {
		StringBuilder sqlUsrGrp = new StringBuilder();
		
		sqlUsrGrp.append(" SELECT ugr.usuario ");
		sqlUsrGrp.append(" FROM UsuarioGrupo ugr ");
		sqlUsrGrp.append(" WHERE ugr.id.idGrupoUsuario = :idGrupoUsuario ");

		Query qryUsrGrp = em.createQuery(sqlUsrGrp.toString());
		qryUsrGrp.setParameter("idGrupoUsuario", idGrupoUsuario);

		return qryUsrGrp.getResultList();
		
	}
	
	/**
	 * Reads the authentication type from the profile of the user whose login matches ignoring
	 * case. It returns null when there is no match. Several matches make getSingleResult throw
	 * NonUniqueResultException, which is not caught here.
	 */
	public Integer getTipoAutenticacaoLogin(String login) {
		StringBuilder sqlUsr = new StringBuilder();
		
		sqlUsr.append(" SELECT perf.tipoAutenticacao ");
		sqlUsr.append(" FROM UsuarioPerfil perf ");
		sqlUsr.append("   JOIN perf.usuario AS usr ");
		sqlUsr.append(" WHERE UPPER(usr.login) = :login ");
		
		Query qryUsr = em.createQuery(sqlUsr.toString());
		qryUsr.setParameter("login", login.trim().toUpperCase());

		try {
			return (Integer) qryUsr.getSingleResult();
		}
		catch(NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * Computes the highest id plus one: with ids 1, 2 and 7 the result is 8. On an empty table MAX
	 * yields one null row rather than no row, so it is the null check, not the catch, that returns
	 * 1.
	 */
	private Integer getNextId() {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id) ");
		sqlMax.append(" FROM Usuario usr ");

		Query qryMax = em.createQuery(sqlMax.toString());
		
		Integer lastId = null;
		
		try {
			lastId = (Integer) qryMax.getSingleResult();
		}
		catch(NoResultException nreExc) {
			lastId = null;
		}
		
		if(lastId == null) {
			return 1;
		}
		else {
			return ++lastId;
		}
	}
	
	/**
	 * Bulk-deletes all area links of the user; unlike deleteGruposByUsuario, it does not detach
	 * UsuarioArea entities already loaded in this context.
	 */
	public void deleteAreasByUsuario(Integer idUsuario) {
		StringBuilder sqlDelArea = new StringBuilder();
		sqlDelArea.append(" DELETE FROM UsuarioArea ");
		sqlDelArea.append(" WHERE id.idUsuario = :idUsuario ");

		Query qryDelArea = em.createQuery(sqlDelArea.toString());
		qryDelArea.setParameter("idUsuario", idUsuario);
		qryDelArea.executeUpdate();
	}
	

	/**
	 * Stores the value exactly as given, with no hashing here, on every profile row of the user,
	 * then flushes so pending changes in this context reach the database within the current
	 * transaction.
	 */
	public void saveSenha(Integer idUsuario, String senhaMd5) {
		StringBuilder sqlSenha = new StringBuilder();

		sqlSenha.append(" UPDATE UsuarioPerfil SET ");
		sqlSenha.append("   senha = :novaSenha ");
		sqlSenha.append(" WHERE idUsuario = :idUsuario ");

		Query qrySenha = em.createQuery(sqlSenha.toString());
		qrySenha.setParameter("novaSenha", senhaMd5);
		qrySenha.setParameter("idUsuario", idUsuario);
		qrySenha.executeUpdate();

		em.flush();
	}

	/**
	 * Records the date of the latest release note the user has seen.
	 */
	public void registraNovidadeVista(Integer idUsuario, LocalDate dataVista) {
		StringBuilder sqlNovidade = new StringBuilder();

		sqlNovidade.append(" UPDATE Usuario SET ");
		sqlNovidade.append("   datUltimaNovidadeVista = :dataVista ");
		sqlNovidade.append(" WHERE id = :idUsuario ");

		Query qryNovidade = em.createQuery(sqlNovidade.toString());
		qryNovidade.setParameter("dataVista", dataVista);
		qryNovidade.setParameter("idUsuario", idUsuario);
		// As a bulk update this skips the context, so a Usuario already loaded here keeps its old
		// date until it is reloaded.
		qryNovidade.executeUpdate();
	}

	/**
	 * Builds one JPQL string from the filters that are set, each added as an EXISTS or a
	 * comparison joined by AND; the name/login search is always applied. search must not be null:
	 * 'jo' becomes '%JO%' and matches any user whose upper-cased name or login contains JO. The
	 * last login is the latest session login time, or null for a user with no session.
	 */
	public List<UsuarioEmpresaAreaVO> findUsuariosEmpresaAreas(Integer idEmpresa, String search,
			Integer idArea, String tipoAcesso, TipoStatusUsuario tipoStatus) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" SELECT new br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaAreaVO( ");
		sqlFind.append("   usr.id, usr.nome, usr.login, ");
		sqlFind.append("   usr.email, perf.inativo, usr.tipo, usr.cargo, ");
		// The constructor expression gets the same number of arguments either way; without a
		// company there is no area join, so an empty literal fills the sigla slot.
		if(idEmpresa != null) {
			sqlFind.append(" ear.sigla, ");
		}else {
			sqlFind.append(" '', ");
		}
		sqlFind.append("   (SELECT MAX(datHorLogin) ");
		sqlFind.append("      FROM UsuarioSessao sess ");
		sqlFind.append("      WHERE sess.id.idUsuario = usr.id) ");
		sqlFind.append("  ) ");
		sqlFind.append("  FROM Usuario usr ");
		sqlFind.append("    INNER JOIN UsuarioPerfil perf ON perf.idUsuario = usr.id ");

		StringBuilder sqlWhere = new StringBuilder();

		if(idEmpresa != null) {
			// Left joins give one row per area of the user, with a null sigla for a user who has
			// no area.
			sqlFind.append("  LEFT JOIN UsuarioArea usa ON usr.id = usa.id.idUsuario ");
			sqlFind.append("  LEFT JOIN EmpresaArea ear ON usa.id.idArea = ear.id ");
			
			if(sqlWhere.length() > 0) {
				sqlWhere.append(" AND ");
			}

			sqlWhere.append("  EXISTS (SELECT 1 FROM UsuarioEmpresa emp ");
			sqlWhere.append("    WHERE emp.id.idUsuario = usr.id ");
			sqlWhere.append("      AND emp.id.idEmpresa = :idEmpresa ) ");
		}
		
		if(idArea != null) {
			if(sqlWhere.length() > 0) {
				sqlWhere.append(" AND ");
			}
			sqlWhere.append("  EXISTS (SELECT 1 FROM UsuarioArea uar ");
			sqlWhere.append("    WHERE uar.id.idUsuario = usr.id ");
			sqlWhere.append("      AND uar.id.idArea = :idArea ) ");
		}

		if(tipoAcesso != null && !tipoAcesso.isEmpty()) {
			if(sqlWhere.length() > 0) {
				sqlWhere.append(" AND ");
			}
			sqlWhere.append(" (usr.tipo = :tipoAcesso) ");
		}

		if(tipoStatus != null) {
			if(sqlWhere.length() > 0) {
				sqlWhere.append(" AND ");
			}
            
			// Active treats a null flag as active; inactive needs the flag to be exactly 1.
			if(tipoStatus.equals(TipoStatusUsuario.USUARIO_ATIVO)) {
				sqlWhere.append(" (perf.inativo = 0 or perf.inativo IS NULL) ");
			} else if(tipoStatus.equals(TipoStatusUsuario.USUARIO_INATIVO)) {
				sqlWhere.append(" (perf.inativo = 1) ");
			}
		}

		// This condition is always appended, so the length check below always passes and WHERE is
		// always written.
		if(sqlWhere.length() > 0) {
			sqlWhere.append(" AND ");
		}
		sqlWhere.append(" ( UPPER(usr.nome) LIKE :search OR UPPER(usr.login) LIKE :search ) ");

		if(sqlWhere.length() > 0) {
			sqlFind.append(" WHERE ").append(sqlWhere);
		}

		sqlFind.append(" ORDER BY usr.nome ");
		
		Query qryUsers = em.createQuery(sqlFind.toString());
		qryUsers.setParameter("search", "%" + search.toUpperCase() + "%");

		// Parameters are bound only for conditions that were added, because binding a name the
		// query lacks makes JPA throw IllegalArgumentException.
		if(idEmpresa != null) {
			qryUsers.setParameter("idEmpresa", idEmpresa);
		}
		if(idArea != null) {
			qryUsers.setParameter("idArea", idArea);
		}
		if(tipoAcesso != null && !tipoAcesso.isEmpty()) {
			qryUsers.setParameter("tipoAcesso", tipoAcesso);
		}
		
		return qryUsers.getResultList();
	}

	/**
	 * Removes every e-mail the user received, together with all of its recipients and external
	 * addresses, not only this user's recipient row, so the other recipients lose it too. The
	 * recipient rows are read once up front, and the three delete queries are built once and
	 * rebound for each e-mail.
	 */
	public void deleteEmail(Integer idUsuario) {
		StringBuilder sqlEml = new StringBuilder();
		sqlEml.append(" FROM EmailDestinatario eml ");
		sqlEml.append(" WHERE eml.id.idUsuarioDestino = :idUsuario ");

		TypedQuery<EmailDestinatario> qryEml = em.createQuery(sqlEml.toString(), EmailDestinatario.class);
		qryEml.setParameter("idUsuario", idUsuario);
		
		List<EmailDestinatario> emails = qryEml.getResultList();
		
		StringBuilder sqlDelEml = new StringBuilder();
		
		sqlDelEml.append(" DELETE FROM Email dst ");
		sqlDelEml.append(" WHERE dst.id.idEmpresa = :idEmpresa ");
		sqlDelEml.append("   AND dst.id.idEmail = :idEmail ");

		Query qryDelEml = em.createQuery(sqlDelEml.toString());
		// The recipients and external addresses reference the e-mail, so they go first.
		List<Query> qrysDelFilhos = List.of(
				em.createQuery(" DELETE FROM EmailDestinatario dst WHERE dst.id.idEmpresa = :idEmpresa AND dst.id.idEmail = :idEmail "),
				em.createQuery(" DELETE FROM EmailExterno ext WHERE ext.id.idEmpresa = :idEmpresa AND ext.id.idEmail = :idEmail "));

		for(EmailDestinatario usrEmail : emails) {
			for (Query qryDelFilho : qrysDelFilhos) {
				qryDelFilho.setParameter("idEmpresa", usrEmail.getId().getIdEmpresa());
				qryDelFilho.setParameter("idEmail", usrEmail.getId().getIdEmail());
				qryDelFilho.executeUpdate();
			}
			qryDelEml.setParameter("idEmpresa", usrEmail.getId().getIdEmpresa());
			qryDelEml.setParameter("idEmail", usrEmail.getId().getIdEmail());
			qryDelEml.executeUpdate();
		}
	}

	/**
	 * Bulk-deletes all session rows of the user, which also removes the data
	 * findUsuariosEmpresaAreas uses for its last-login value.
	 */
	public void deleteSessoesByUsuario(Integer idUsuario) {
		StringBuilder sqlDelGrp = new StringBuilder();
		sqlDelGrp.append(" DELETE FROM UsuarioSessao ");
		sqlDelGrp.append(" WHERE id.idUsuario = :idUsuario ");

		Query qryDelGrp = em.createQuery(sqlDelGrp.toString());
		qryDelGrp.setParameter("idUsuario", idUsuario);
		qryDelGrp.executeUpdate();
	}
}
