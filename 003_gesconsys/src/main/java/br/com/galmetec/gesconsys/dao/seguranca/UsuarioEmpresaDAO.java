/*
 * Reads and writes the links between users and companies (UsuarioEmpresa, keyed by
 * UsuarioEmailEmpresaPK) through JPA, adding a JPQL bulk delete, merge-based saves and filtered
 * fetch-join lookups to the inherited repository methods. Every custom method works on the one
 * EntityManager given to the constructor. The delete and the flush need an active transaction from
 * the caller.
 */
package br.com.galmetec.gesconsys.dao.seguranca;

import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresaPK;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository("usuarioEmpresaCoreDAO")
public class UsuarioEmpresaDAO extends SimpleJpaRepository<UsuarioEmpresa, UsuarioEmailEmpresaPK> {

    /**
     * Same instance handed to the superclass; every custom query and save below uses it.
     */
    private EntityManager em;

    public UsuarioEmpresaDAO(EntityManager entityManager) {
        super(UsuarioEmpresa.class, entityManager);

        this.em = entityManager;
    }

	/**
	 * A bulk JPQL delete skips the persistence context: link entities already loaded stay in
	 * memory and no lifecycle callbacks run. Matching zero rows is not an error.
	 */
	public void deleteEmpresasByUsuario(Integer idUsuario) {
		StringBuilder sqlDelGrp = new StringBuilder();

		sqlDelGrp.append(" DELETE FROM UsuarioEmpresa ");
		sqlDelGrp.append(" WHERE id.idUsuario = :idUsuario ");

		Query qryDelGrp = em.createQuery(sqlDelGrp.toString());
		qryDelGrp.setParameter("idUsuario", idUsuario);
		qryDelGrp.executeUpdate();
	}

    public UsuarioEmpresa saveEmpresa(UsuarioEmpresa empresa){
        // merge returns a managed copy while the argument stays detached, so callers must use the
        // returned object; flush sends the SQL now so constraint errors surface here instead of at
        // commit.
        empresa = em.merge(empresa);
        em.flush();
        return empresa;
    }

    /**
     * Each item is stamped with the current time and the inserting user's id. The original objects
     * are returned rather than the managed copies, and nothing is flushed, so the writes reach the
     * database at the next flush or commit.
     */
    public List<UsuarioEmpresa> saveUsuariosEmpresa(List<UsuarioEmpresa> usuarios, Integer idUsuario){

        for (UsuarioEmpresa usuario : usuarios) {
            usuario.setDatHorCadastro(LocalDateTime.now());
            usuario.setIdUsuarioIns(idUsuario);
			em.merge(usuario);
		}

        return usuarios;
    }

    public List<UsuarioEmpresa> findEmpresasByUsuario(Integer idUsuario) {
		StringBuilder sqlUsrEmp = new StringBuilder();

		sqlUsrEmp.append(" FROM UsuarioEmpresa use ");
		// Fetch joins load the company and its index in the same query; LEFT keeps links whose
		// company has no index.
		sqlUsrEmp.append("   LEFT JOIN FETCH use.empresa AS emp ");
		sqlUsrEmp.append("   LEFT JOIN FETCH emp.indiceReajuste AS idxIrt ");
		sqlUsrEmp.append(" WHERE use.id.idUsuario = :idUsuario ");
		sqlUsrEmp.append(" ORDER BY emp.tipoEmpresa DESC, emp.razaoSocial ");

		Query qryUsrEmp = em.createQuery(sqlUsrEmp.toString());
		qryUsrEmp.setParameter("idUsuario", idUsuario);
		return qryUsrEmp.getResultList();
    }

    public List<UsuarioEmpresa> findUsuariosByEmpresasAndGrupos(List<Integer> empresas, String search,
                                                                 List<String> gruposUsuarios, String tipo,
                                                                 LocalDateTime lastUpdate, Boolean inativos) {
		StringBuilder sqlUsrEmp = new StringBuilder();

		sqlUsrEmp.append(" FROM UsuarioEmpresa use ");
		sqlUsrEmp.append("   LEFT JOIN FETCH use.empresa AS emp ");
		sqlUsrEmp.append("   LEFT JOIN FETCH use.usuario AS usr ");
		// The profile join is added only when the active/inactive filter is requested, because
		// only that filter refers to prf.
		if (inativos != null)
			sqlUsrEmp.append("  LEFT JOIN FETCH use.perfil AS prf ");

		if ((empresas != null) && !empresas.isEmpty()) {
			sqlUsrEmp.append(" WHERE use.id.idEmpresa IN :empresas ");
		} else {
			// Always-true condition lets every later filter start with AND; a null or empty
			// company list means no company restriction.
			sqlUsrEmp.append(" WHERE 1 = 1 ");
		}

		// Case-insensitive substring match: a search of " ana " is bound as "%ANA%".
		if ((search != null) && !search.isEmpty())
			sqlUsrEmp.append(" AND ( UPPER(usr.nome) LIKE :search OR UPPER(usr.login) LIKE :search OR UPPER(usr.email) LIKE :search ) ");

		if (lastUpdate != null)
			sqlUsrEmp.append(" AND (usr.datHorCadastro >= :lastUpdate OR usr.datHorAlteracao >= :lastUpdate) ");

		// A null value applies no filter; false keeps profiles with inativo 0 or null; true keeps
		// only 1.
		if (inativos != null)
			if (!inativos)
				sqlUsrEmp.append(" AND (prf.inativo = 0 OR prf.inativo IS NULL) ");
			else
				sqlUsrEmp.append(" AND prf.inativo = 1 ");

		// A user passes when they belong to at least one group whose description is listed.
		if ((gruposUsuarios != null) && !gruposUsuarios.isEmpty()) {
			sqlUsrEmp.append(" AND EXISTS (SELECT 1 FROM UsuarioGrupo ugu LEFT JOIN ugu.grupoAcesso gpa WHERE gpa.descricao IN (:gruposUsuario) ");
			sqlUsrEmp.append("   AND ugu.id.idUsuario = usr.id) ");
		}

		if ((tipo != null) && !tipo.isEmpty())
			sqlUsrEmp.append(" AND usr.tipo = :tipoUsr ");

		sqlUsrEmp.append(" ORDER BY usr.nome ");

		TypedQuery<UsuarioEmpresa> qryUsrEmp = em.createQuery(sqlUsrEmp.toString(), UsuarioEmpresa.class);

		// Each parameter is bound under exactly the condition that added its clause, since binding
		// a name absent from the query throws IllegalArgumentException.
		if ((empresas != null) && !empresas.isEmpty())
			qryUsrEmp.setParameter("empresas", empresas);

		if ((search != null) && !search.isEmpty())
			qryUsrEmp.setParameter("search", "%" + search.trim().toUpperCase() + "%");

		if ((gruposUsuarios != null) && !gruposUsuarios.isEmpty())
			qryUsrEmp.setParameter("gruposUsuario", gruposUsuarios);

		if ((tipo != null) && !tipo.isEmpty())
			qryUsrEmp.setParameter("tipoUsr", tipo);

		if (lastUpdate != null)
			qryUsrEmp.setParameter("lastUpdate", lastUpdate);

		return qryUsrEmp.getResultList();
	}

	public UsuarioEmpresa getUsuarioEmpresa(Integer idEmpresa, Integer idUsuario) {
		StringBuilder sqlUsr = new StringBuilder();

		sqlUsr.append(" FROM UsuarioEmpresa uep ");
		sqlUsr.append(" WHERE uep.id.idEmpresa = :idEmpresa ");
		sqlUsr.append("   AND uep.id.idUsuario = :idUsuario ");

		Query qryUsr = em.createQuery(sqlUsr.toString());
		qryUsr.setParameter("idEmpresa", idEmpresa);
		qryUsr.setParameter("idUsuario", idUsuario);
		
		// Returns null when the link does not exist; more than one match would throw
		// NonUniqueResultException, which is not caught.
		try {
			return (UsuarioEmpresa) qryUsr.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
}
