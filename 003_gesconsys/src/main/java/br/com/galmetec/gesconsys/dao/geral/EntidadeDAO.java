/*
 * Provides data access for Entidade records, their sectors (SetorEntidade) and each sector's
 * responsible people (SetorEntidadeResponsavel). It extends Spring Data's SimpleJpaRepository and
 * adds hand-written JPQL, all run through one shared EntityManager. The save methods stamp the
 * creation or change time and user before merging. Single-row lookups return null instead of
 * throwing when nothing matches. List queries add an optional filter only when an argument is
 * given, and bind the parameter under the same test. Two bulk updates repoint stored entity ids
 * from one entity to another, and rebuildIndexes reruns Hibernate Search mass indexing for
 * entities and sectors.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.search.mapper.orm.Search;
import org.hibernate.search.mapper.orm.session.SearchSession;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class EntidadeDAO extends SimpleJpaRepository<Entidade, Integer> {

    /**
     * Holds the same EntityManager given to the superclass, because the constructor assigns it.
     * Every custom query, merge and remove below goes through it.
     */
    @PersistenceContext
    private EntityManager em;

    public EntidadeDAO(EntityManager entityManager) {
        super(Entidade.class, entityManager);
        this.em = entityManager;
    }

    /**
     * A null id marks a new row, so only the creation time and user are set. Otherwise only the
     * alteration stamp changes, and the creation fields keep whatever the passed object holds.
     * Callers should use the returned instance, since merge returns the managed copy.
     */
    public Entidade save(Entidade entidade, Integer idUsuario) {
        LocalDateTime datHorAtual = LocalDateTime.now();
        if (entidade.getId() == null) {
            entidade.setDatHorCadastro(datHorAtual);
            entidade.setIdUsuarioIns(idUsuario);
        }else {
            entidade.setDatHorAlteracao(datHorAtual);
            entidade.setIdUsuarioUpd(idUsuario);
        }
        return em.merge(entidade);
    }

    @Override
    public void delete(Entidade entidade) {
        // JPA's remove only accepts a managed instance; passing a detached one raises
        // IllegalArgumentException.
        em.remove(entidade);
    }

    @Override
    public Entidade getById(Integer idEntidade) {

        StringBuilder sqlPod = new StringBuilder();
        sqlPod.append(" FROM Entidade ent ");
        sqlPod.append(" WHERE id = :idEntidade ");

        Query qryPod = em.createQuery(sqlPod.toString());
        qryPod.setParameter("idEntidade", idEntidade);

        try {
            // Only NoResultException is caught; more than one match would raise
            // NonUniqueResultException.
            return (Entidade) qryPod.getSingleResult();
        }catch(NoResultException nreExc) {
            return null;
        }
    }

    /**
     * If two entities share the exact name, getSingleResult fails with NonUniqueResultException
     * instead of returning null.
     */
    public Entidade getByNome(final String nome) {
        StringBuilder sqlEmp = new StringBuilder();
        sqlEmp.append(" FROM Entidade ent ");
        sqlEmp.append(" WHERE ent.nome = :nome ");

        Query qryEmp = em.createQuery(sqlEmp.toString());
        qryEmp.setParameter("nome", nome);

        try {
            return (Entidade) qryEmp.getSingleResult();
        }catch(NoResultException nreExc) {
            return null;
        }
    }

    public List<Entidade> findAll(String searchContent, Boolean exactSearch) {
        StringBuilder sqlFind = new StringBuilder();
        sqlFind.append(" FROM Entidade ent ");
        // With a null or empty search, no WHERE clause is added and every entity comes back sorted
        // by name.
        if(searchContent != null && !searchContent.isEmpty()) {
            sqlFind.append(" WHERE UPPER(ent.nome) LIKE :search ");
        }
        sqlFind.append(" ORDER BY ent.nome ");

        Query qryEntidades = em.createQuery(sqlFind.toString());
        if(searchContent != null && !searchContent.isEmpty()) {
            // A null exactSearch counts as false. Exact mode binds the uppercased text without
            // wildcards, so LIKE must match the whole name. Otherwise "agua" becomes "%AGUA%" and
            // matches it anywhere.
            if(exactSearch != null && exactSearch) {
                qryEntidades.setParameter("search", searchContent.toUpperCase());
            }else {
                qryEntidades.setParameter("search", "%"+searchContent.toUpperCase()+"%");
            }
        }
        return qryEntidades.getResultList();
    }

    /**
     * Returns an entity's sectors ordered by sigla, or an empty list when it has none.
     */
    @SuppressWarnings("unchecked")
    public List<SetorEntidade> findSetores(Integer idEntidade) {
        StringBuilder sqlSetor = new StringBuilder();
        sqlSetor.append(" FROM SetorEntidade ste ");
        sqlSetor.append(" WHERE ste.idEntidade = :idEntidade ");
        sqlSetor.append(" ORDER BY ste.sigla ");

        Query qrySetor = em.createQuery(sqlSetor.toString());
        qrySetor.setParameter("idEntidade", idEntidade);

        return qrySetor.getResultList();
    }

    public List<SetorEntidade> findAllSetores(String search) {
        StringBuilder sqlSetor = new StringBuilder();
        sqlSetor.append(" FROM SetorEntidade ste ");
        // The same parameter is tested against both description and sigla. No wildcards are added,
        // so the text must match a whole value unless it contains its own % or _. A string of only
        // spaces passes this test and is then bound as an empty pattern after trim.
        if(search != null && !search.isEmpty()) {
            sqlSetor.append(" WHERE UPPER(ste.descricao) LIKE :search ");
            sqlSetor.append("    OR UPPER(ste.sigla) LIKE :search ");
        }
        sqlSetor.append(" ORDER BY ste.idEntidade, ste.sigla ");

        TypedQuery<SetorEntidade> qrySetor = em.createQuery(sqlSetor.toString(), SetorEntidade.class);
        if(search != null && !search.isEmpty()) {
            qrySetor.setParameter("search", search.trim().toUpperCase());
        }

        return qrySetor.getResultList();
    }

    public SetorEntidade getSetorById(Integer idSetor) {

        StringBuilder sqlSet = new StringBuilder();
        sqlSet.append(" FROM SetorEntidade ste ");
        sqlSet.append(" WHERE ste.id = :idSetor ");

        Query qrySet = em.createQuery(sqlSet.toString());
        qrySet.setParameter("idSetor", idSetor);

        try {
            return (SetorEntidade) qrySet.getSingleResult();
        }catch(NoResultException nreExc) {
            return null;
        }
    }

    /**
     * The responsible person's key is composite: sector id plus a per-sector sequence number.
     */
    public SetorEntidadeResponsavel getResponsavelById(Integer idSetor, Integer sequencia) {

        StringBuilder sqlSet = new StringBuilder();
        sqlSet.append(" FROM SetorEntidadeResponsavel ste ");
        sqlSet.append(" WHERE ste.id.idSetor = :idSetor ");
        sqlSet.append(" AND ste.id.sequencia = :sequencia ");

        Query qrySet = em.createQuery(sqlSet.toString());
        qrySet.setParameter("idSetor", idSetor);
        qrySet.setParameter("sequencia", sequencia);

        try {
            return (SetorEntidadeResponsavel) qrySet.getSingleResult();
        }catch(NoResultException nreExc) {
            return null;
        }
    }

    public SetorEntidade saveSetor(SetorEntidade setor, Integer idUsuario) {
        LocalDateTime datHorAtual = LocalDateTime.now();
        if (setor.getId() == null) {
            setor.setDatHorCadastro(datHorAtual);
            setor.setIdUsuarioIns(idUsuario);
        }else {
            setor.setDatHorAlteracao(datHorAtual);
            setor.setIdUsuarioUpd(idUsuario);
        }
        return em.merge(setor);
    }

    public void deleteSetor(SetorEntidade setor) {
        em.remove(setor);
    }

    public void deleteResponsavel(SetorEntidadeResponsavel responsavel) {
        em.remove(responsavel);
    }

    /**
     * A null id means a new row and gets only the creation stamp.
     */
    public SetorEntidadeResponsavel saveResponsavel(SetorEntidadeResponsavel responsavel, Integer idUsuario) {
        LocalDateTime datHorAtual = LocalDateTime.now();
        if (responsavel.getId() == null) {
            responsavel.setDatHorCadastro(datHorAtual);
            responsavel.setIdUsuarioIns(idUsuario);
        }else {
            // An object that already has an id can still lack a creation stamp, so the stamp is
            // filled in here before the alteration fields are set.
            if(responsavel.getDatHorCadastro() == null) {
                responsavel.setDatHorCadastro(datHorAtual);
                responsavel.setIdUsuarioIns(idUsuario);
            }
            responsavel.setDatHorAlteracao(datHorAtual);
            responsavel.setIdUsuarioUpd(idUsuario);
        }
        // A missing sequence is taken as the next free number for the sector, so the merge inserts
        // under that key.
        if(responsavel.getId().getSequencia() == null) {
            responsavel.getId().setSequencia(getNextSequencia(responsavel.getId().getIdSetor()));
        }

        return em.merge(responsavel);
    }

    /**
     * Computes MAX plus one for the sector. For example, existing sequences 1, 2 and 5 yield 6.
     */
    public Integer getNextSequencia(Integer idSetor) {
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(seq.id.sequencia)");
        sqlMax.append(" FROM SetorEntidadeResponsavel seq ");
        sqlMax.append(" WHERE seq.id.idSetor = :idSetor ");

        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idSetor", idSetor);

        Integer lastArq = null;
        try {
            lastArq = (Integer) qryMax.getSingleResult();

        }catch(NoResultException nreExc) {
            lastArq = null;
        }

        // MAX over no rows returns null rather than throwing, so a sector with no responsible
        // people starts at 1.
        return (lastArq == null ? 1 : ++lastArq);
    }

    public List<SetorEntidadeResponsavel> findResponsaveis(Integer idEntidade, Integer idSetor) {
        StringBuilder sqlEntidade = new StringBuilder();
        sqlEntidade.append(" FROM SetorEntidadeResponsavel ent ");
        // The fetch join loads each row's sector in the same query. A null idSetor lists the
        // responsible people of every sector of the entity, ordered by name.
        sqlEntidade.append(" LEFT JOIN FETCH ent.setor ");
        sqlEntidade.append(" WHERE ent.idEntidade = :idEntidade ");
        if(idSetor != null) {
            sqlEntidade.append("   AND ent.id.idSetor = :idSetor ");
        }
        sqlEntidade.append(" ORDER BY ent.nome ");

        Query qryEntidades = em.createQuery(sqlEntidade.toString());
        qryEntidades.setParameter("idEntidade", idEntidade);
        if(idSetor != null) {
            qryEntidades.setParameter("idSetor", idSetor);
        }

        return qryEntidades.getResultList();
    }


    /**
     * Same fetch join as findResponsaveis, without a sector filter or ordering.
     */
    public List<SetorEntidadeResponsavel> findUsuariosByEntidade(Integer idEntidade) {
        StringBuilder sqlUsuario = new StringBuilder();
        sqlUsuario.append(" FROM SetorEntidadeResponsavel ugr ");
        sqlUsuario.append("   LEFT JOIN FETCH ugr.setor AS str ");
        sqlUsuario.append(" WHERE ugr.idEntidade = :idEntidade ");

        Query qryUsuario = em.createQuery(sqlUsuario.toString());
        qryUsuario.setParameter("idEntidade", idEntidade);

        return qryUsuario.getResultList();
    }

    /**
     * Each startAndWait blocks until its type is fully reindexed: entities first, then sectors. An
     * interrupt while waiting surfaces as InterruptedException.
     */
    public void rebuildIndexes() throws InterruptedException {
        SearchSession searchSession = Search.session(em);

        // Loads 30 objects per batch on 8 threads, fetches ids 150 at a time, and allows a
        // 1800-second transaction timeout.
        searchSession.massIndexer(Entidade.class)
        .batchSizeToLoadObjects(30)
        .cacheMode(CacheMode.NORMAL)
        .threadsToLoadObjects(8)
        .idFetchSize(150)
        .transactionTimeout(1800)
        .startAndWait();

        searchSession.massIndexer(SetorEntidade.class)
        .batchSizeToLoadObjects(30)
        .cacheMode(CacheMode.NORMAL)
        .threadsToLoadObjects(8)
        .idFetchSize(150)
        .transactionTimeout(1800)
        .startAndWait();
    }

    /**
     * Each pair names an entity and the attribute that stores an entity id. One bulk UPDATE per
     * pair moves every reference from idEntidadeAtual to idEntidadeSubstituir. For example, 3
     * sectors and 2 notifications pointing to id 10, called with (10, 20), return 5.
     */
    public int updateEntidadeAtual(Integer idEntidadeAtual, Integer idEntidadeSubstituir) {
        String defs[][] = {
                { "SetorEntidade", "idEntidade" },
                { "RegistroInformacao", "idEntidade" },
                { "RegistroReuniao", "idEntidade" },
                { "ObrigacaoContratual", "idEntidade" },
                { "Notificacao", "idEntidade" },
                { "ModeloNumeracao", "idEntidade" },
                { "Licenca", "idOrgaoEmissor" },
                { "Correspondencia", "idEntidade" },
                { "ModeloMinuta", "idEntidade" },
                { "Condicionante", "idOrgao" },
                { "SetorEntidadeResponsavel", "idEntidade" },
        };
        int rowsUpd = 0;
        for (String[] def : defs) {
            // The names come from the fixed table above, not from callers. Bulk JPQL updates need
            // an active transaction and bypass the persistence context, so entities already loaded
            // keep their old ids.
            Query qryUpdate = em.createQuery(String.format(" UPDATE %s SET %s = :idSubstituir WHERE %s = :idAtual ", def[0], def[1], def[1]));
            qryUpdate.setParameter("idSubstituir", idEntidadeSubstituir);
            qryUpdate.setParameter("idAtual", idEntidadeAtual);
            rowsUpd += qryUpdate.executeUpdate();
        }

        return rowsUpd;
    }

    /**
     * Changes only the link rows of one company, replacing the entity part of their composite key.
     */
    public int updateEntidadeEmpresa(Integer idEntidadeAtual, Integer idEntidadeSubstituir, Integer idEmpresa) {
        StringBuilder sqlUpd = new StringBuilder(); 
        sqlUpd.append(" UPDATE EntidadeEmpresa SET ");
        sqlUpd.append("    id.idEntidade = :idEntidadeSubstituir ");
        sqlUpd.append(" WHERE id.idEntidade = :idEntidadeAtual ");
        sqlUpd.append(" AND id.idEmpresa = :idEmpresa ");
        Query qryUpd = em.createQuery(sqlUpd.toString());
        qryUpd.setParameter("idEntidadeSubstituir", idEntidadeSubstituir);
        qryUpd.setParameter("idEntidadeAtual", idEntidadeAtual);
        qryUpd.setParameter("idEmpresa", idEmpresa);
        int rowsUpd = qryUpd.executeUpdate();
        // Pushes any other pending changes of the persistence context to the database before
        // returning the count.
        em.flush();
        
        return rowsUpd;
    }

}
