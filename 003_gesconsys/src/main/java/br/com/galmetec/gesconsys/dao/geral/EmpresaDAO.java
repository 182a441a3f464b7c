/*
 * Reads and writes companies (Empresa) and the links between users and companies
 * (UsuarioEmailEmpresa) through JPQL built in StringBuilders. All of it runs on the one
 * EntityManager passed to the constructor. Single-row lookups turn a missing row into null. List
 * lookups add WHERE clauses and parameters only for the filters that were given. Saves stamp the
 * creation or change date and user before merging. The bulk DELETE methods act directly on the
 * database, so UsuarioEmailEmpresa objects already loaded in the same persistence context do not
 * see those deletes.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;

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
public class EmpresaDAO extends SimpleJpaRepository<Empresa, Integer> {

    @PersistenceContext
    private EntityManager em;

    /**
     * The same manager goes to the superclass and to the field, so the inherited repository
     * methods and the hand-written queries share one persistence context.
     */
    public EmpresaDAO(EntityManager entityManager) {
        super(Empresa.class, entityManager);
        this.em = entityManager;
    }

    @Override
    public Empresa getById(final Integer idEmpresa) {
        StringBuilder sqlEmp = new StringBuilder();
        sqlEmp.append(" FROM Empresa emp ");
        // The fetch joins load the city, the granting authority and the adjustment index in the
        // same query, so callers can use them outside the session without lazy loading; LEFT keeps
        // companies whose associations are null.
        sqlEmp.append("  LEFT JOIN FETCH emp.cidade as cidade ");
        sqlEmp.append("  LEFT JOIN FETCH emp.poderConcedente as poder ");
        sqlEmp.append("  LEFT JOIN FETCH emp.indiceReajuste AS idxIrt ");
        sqlEmp.append(" WHERE emp.id = :idEmpresa ");

        Query qryEmp = em.createQuery(sqlEmp.toString());
        qryEmp.setParameter("idEmpresa", idEmpresa);

        // getSingleResult throws NoResultException for no row, which becomes null here; a second
        // match would still throw NonUniqueResultException.
        try {
            return (Empresa) qryEmp.getSingleResult();
        }catch(NoResultException nreExc) {
            return null;
        }
    }

    public Empresa getBySigla(final String sigla) {
        StringBuilder sqlEmp = new StringBuilder();
        sqlEmp.append(" FROM Empresa emp ");
        sqlEmp.append("   LEFT JOIN FETCH emp.indiceReajuste AS idxIrt ");
        // One value is tested against both the main and the additional sigla, so a company is
        // found by either. If the value matches rows for two companies, getSingleResult throws
        // instead of choosing one.
        sqlEmp.append(" WHERE (emp.sigla = :sigla OR emp.siglaAdicional = :sigla) ");

        Query qryEmp = em.createQuery(sqlEmp.toString());
        qryEmp.setParameter("sigla", sigla);

        try {
            return (Empresa) qryEmp.getSingleResult();
        }catch(NoResultException nreExc) {
            return null;
        }
    }

    /**
     * Método que retorna uma empresa baseado no CNPJ enviado
     * @param cnpj Cnpj da empresa que deverá ser recuperada
     * @return Empresa encontrada, null caso não seja encontrada
     */
    public Empresa getByCnpj(String cnpj) {
        StringBuilder sqlEmp = new StringBuilder();
        sqlEmp.append(" FROM Empresa emp ");
        sqlEmp.append("   LEFT JOIN FETCH emp.indiceReajuste AS idxIrt ");
        sqlEmp.append(" WHERE cnpj = :cnpj ");

        Query qryEmp = em.createQuery(sqlEmp.toString());
        qryEmp.setParameter("cnpj", cnpj);

        try {
            return (Empresa) qryEmp.getSingleResult();
        }catch(NoResultException nreExc) {
            return null;
        }
    }

    public List<Empresa> findAll(String search, TipoEmpresa tipoEmpresa) {
        StringBuilder sqlEmp = new StringBuilder();
        sqlEmp.append(" FROM Empresa emp ");
        sqlEmp.append("   LEFT JOIN FETCH emp.indiceReajuste AS idxIrt ");

        StringBuilder sqlWhe = new StringBuilder();
        // A blank or whitespace-only search adds no filter, so findAll(null, null) returns every
        // company ordered by razaoSocial.
        if (search != null && !search.trim().equals("")) {
            sqlWhe.append("   (UPPER(emp.razaoSocial) LIKE :search ");
            sqlWhe.append(" OR UPPER(emp.nomeFantasia) LIKE :search) ");
        }
        if (tipoEmpresa != null) {
            // AND is written only when the search clause is already present. For example, search
            // "abc" with a type gives "WHERE (UPPER(razaoSocial) LIKE :search OR
            // UPPER(nomeFantasia) LIKE :search) AND emp.tipoEmpresa = :tipoEmpresa".
            if (sqlWhe.length() > 0) {
                sqlWhe.append(" AND ");
            }
            sqlWhe.append(" emp.tipoEmpresa = :tipoEmpresa ");
        }
        if (sqlWhe.length() > 0) {
            sqlEmp.append(" WHERE ").append(sqlWhe);
        }
        sqlEmp.append(" ORDER BY emp.razaoSocial ");

        Query qryEmpresa = em.createQuery(sqlEmp.toString());
        // Parameters must be bound under exactly the same conditions that added their
        // placeholders; binding a name missing from the query fails. "abc" is bound as "%ABC%", a
        // case-insensitive substring match.
        if (search != null && !search.trim().equals("")) {
            qryEmpresa.setParameter("search", "%" + search.toUpperCase() + "%");
        }
        if (tipoEmpresa != null) {
            // The type is compared by its code, not by the enum object.
            qryEmpresa.setParameter("tipoEmpresa", tipoEmpresa.getCode());
        }
        return qryEmpresa.getResultList();
    }

    public List<Empresa> findAllBySiglas(List<String> siglas) {
        StringBuilder sqlEmp = new StringBuilder();
        sqlEmp.append(" FROM Empresa emp ");
        // Only the stored sigla is uppercased, so the list items must already be uppercase to
        // match. The additional sigla is not searched here.
        sqlEmp.append(" WHERE UPPER(emp.sigla) IN (:siglas) ");
        sqlEmp.append(" ORDER BY emp.razaoSocial ");

        TypedQuery<Empresa> qryEmpresa = em.createQuery(sqlEmp.toString(), Empresa.class);
        qryEmpresa.setParameter("siglas", siglas);

        return qryEmpresa.getResultList();
    }

    public Empresa save(Empresa empresa, Integer idUsuario) {
        // A null id marks a new row, so the creation date and user are set; otherwise only the
        // change date and user are touched, leaving the creation stamp as it was.
        if (empresa.getId() == null) {
            empresa.setDatHorCadastro(LocalDateTime.now());
            empresa.setIdUsuarioIns(idUsuario);

        }else {
            empresa.setDatHorAlteracao(LocalDateTime.now());
            empresa.setIdUsuarioUpd(idUsuario);
        }

        // merge returns the managed copy, which has the generated id on insert; callers must use
        // the returned object, not the one they passed in.
        empresa = em.merge(empresa);
        return empresa;
    }

    @Override
    public void delete(Empresa empresa) {
        // remove needs a managed entity; a detached Empresa makes the EntityManager throw
        // IllegalArgumentException.
        em.remove(empresa);
    }


    public UsuarioEmailEmpresa saveUsuario(UsuarioEmailEmpresa usuario) {
        if (usuario.getDatHorCadastro() == null) {
            usuario.setDatHorCadastro(LocalDateTime.now());
        }

        // When no inserting user was given, the linked user from the composite key is recorded as
        // the inserter; the key must therefore be set before saving.
        if (usuario.getIdUsuarioIns() == null) {
            usuario.setIdUsuarioIns(usuario.getId().getIdUsuario());
        }

        usuario = em.merge(usuario);
        // The flush writes the row at once, so constraint errors surface in this call rather than
        // at commit.
        em.flush();
        return usuario;
    }

    public List<UsuarioEmailEmpresa> findUsuariosEmailByEmpresa(Integer idEmpresa, String modulo) {
        StringBuilder sqlUsrEmp = new StringBuilder();
        sqlUsrEmp.append(" FROM UsuarioEmailEmpresa use ");
        sqlUsrEmp.append("   LEFT JOIN FETCH use.usuario AS usu ");
        sqlUsrEmp.append(" WHERE use.id.idEmpresa = :idEmpresa ");
        // The module is a substring match on the modulos text. For example, "contratos" binds
        // "%CONTRATOS%" and matches any row whose modulos contains that text.
        if (modulo != null && !modulo.isEmpty()) {
            sqlUsrEmp.append(" AND use.modulos LIKE :modulos ");
        }
        sqlUsrEmp.append(" ORDER BY usu.nome ");

        Query qryUsrEmp = em.createQuery(sqlUsrEmp.toString());
        qryUsrEmp.setParameter("idEmpresa", idEmpresa);
        if (modulo != null && !modulo.isEmpty()) {
            qryUsrEmp.setParameter("modulos", "%" + modulo.toUpperCase() + "%");
        }
        return qryUsrEmp.getResultList();
    }

    public void deleteUsuariosByEmpresa(Integer idEmpresa) {
        StringBuilder sqlDelGrp = new StringBuilder();
        sqlDelGrp.append(" DELETE FROM UsuarioEmailEmpresa ");
        sqlDelGrp.append(" WHERE id.idEmpresa = :idEmpresa ");

        Query qryDelGrp = em.createQuery(sqlDelGrp.toString());
        qryDelGrp.setParameter("idEmpresa", idEmpresa);

        // executeUpdate needs an active transaction; the count of rows removed is discarded.
        qryDelGrp.executeUpdate();
    }

    public void deleteUsuariosByEmpresa(Integer idEmpresa, Integer idUsuario) {
        StringBuilder sqlDelGrp = new StringBuilder();
        sqlDelGrp.append(" DELETE FROM UsuarioEmailEmpresa ");
        sqlDelGrp.append(" WHERE id.idEmpresa = :idEmpresa");
        sqlDelGrp.append(" AND id.idUsuario = :idUsuario ");

        Query qryDelGrp = em.createQuery(sqlDelGrp.toString());
        qryDelGrp.setParameter("idEmpresa", idEmpresa);
        qryDelGrp.setParameter("idUsuario", idUsuario);

        qryDelGrp.executeUpdate();
    }

    public UsuarioEmailEmpresa getUsuarioEmpresaEmailById(Integer idEmpresa, Integer idUsuario) {
        StringBuilder sqlEmp = new StringBuilder();
        sqlEmp.append(" FROM UsuarioEmailEmpresa emp ");
        sqlEmp.append("  LEFT JOIN FETCH emp.usuario as usr ");
        sqlEmp.append(" WHERE emp.id.idEmpresa = :idEmpresa ");
        sqlEmp.append(" AND emp.id.idUsuario = :idUsuario ");

        Query qryEmp = em.createQuery(sqlEmp.toString());
        qryEmp.setParameter("idEmpresa", idEmpresa);
        qryEmp.setParameter("idUsuario", idUsuario);

        try {
            return (UsuarioEmailEmpresa) qryEmp.getSingleResult();
        }catch(NoResultException nreExc) {
            return null;
        }
    }


    /**
     * Método que recupera todas as empresas de determinada holding
     * @param idHolding Código da holding
     * @return Lista de empresas que pertencem à holding informada
     */
    public List<Empresa> findByHolding(Integer idHolding){
        StringBuilder sqlEmp = new StringBuilder();
        sqlEmp.append(" FROM Empresa emp ");
        sqlEmp.append(" WHERE emp.idHolding = :idHolding ");
        sqlEmp.append(" ORDER BY emp.razaoSocial ");

        TypedQuery<Empresa> qryEmp = em.createQuery(sqlEmp.toString(), Empresa.class);
        qryEmp.setParameter("idHolding", idHolding);

        return qryEmp.getResultList();
    }

}
