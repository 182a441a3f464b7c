/*
 * Reads and writes EstruturaPer rows through JPQL strings assembled with StringBuilder and run on
 * one shared EntityManager, most of them scoped to a company through the id.idEmpresa part of the
 * composite key. Optional filters are appended only for non-empty arguments, and the matching
 * parameters are bound afterwards under the same tests. save gives a new row the next per-company
 * idEstrutura from getNextIdEstrutura, stamps audit fields and merges it. Rows form a tree through
 * idEstruturaPerPai: top-level rows have it null, and children are listed by parent id.
 * rebuildIndexes refreshes the Hibernate Search index for the entity.
 */
package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPerPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.search.mapper.orm.Search;
import org.hibernate.search.mapper.orm.session.SearchSession;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class EstruturaContratoDAO extends SimpleJpaRepository<EstruturaPer, EstruturaPerPK> {

  /**
   * Same EntityManager passed to the superclass, kept here so the custom queries and remove/merge
   * run in the same persistence context.
   */
  private EntityManager em;

  public EstruturaContratoDAO(EntityManager entityManager) {
    super(EstruturaPer.class, entityManager);
    this.em = entityManager;
  }

  /**
   * Executa a busca de todos os registros cadastrados de acordo com o filtro.
   * 
   * @param idEmpresa seleciona apenas as estruturas da mesma empresa.
   * @param itemPer   qualquer parte da chave ou descricao da estrutura.
   * @param itemPep   qualquer parte da chave ou descricao da estrutura.
   * @return uma lista de estruturas conforme solicitado.
   */
  public List<EstruturaPer> findAll(Integer idEmpresa, String itemPer, String itemPep, String tipoEstrutura) {
    StringBuilder sqlPer = new StringBuilder();
    sqlPer.append(" FROM EstruturaPer per ");

    sqlPer.append(" WHERE per.id.idEmpresa = :idEmpresa ");

    // The append and setParameter blocks below must use identical conditions: JPA rejects binding
    // a parameter absent from the query, and running a query with an unbound one fails.
    if (itemPer != null && !itemPer.isEmpty()) {
      // Case-insensitive substring match on code or description; itemPer "ab" is bound as "%AB%".
      sqlPer.append(" AND (UPPER(per.itemPer) LIKE :itemPer ");
      sqlPer.append("   OR UPPER(per.descricao) LIKE :itemPer) ");
    }

    // itemPep searches the PEP element number and description as well as the item code and
    // description, so one term can hit any of the four columns.
    if (itemPep != null && !itemPep.isEmpty()) {
      sqlPer.append(" AND (UPPER(per.nroElementoPep) LIKE :itemPep ");
      sqlPer.append("   OR UPPER(per.descricaoElementoPep) LIKE :itemPep ");
      sqlPer.append("   OR UPPER(per.itemPer) LIKE :itemPep ");
      sqlPer.append("   OR UPPER(per.descricao) LIKE :itemPep) ");
    }

    if (tipoEstrutura != null && !tipoEstrutura.isEmpty()) {
      // Exact match, case-insensitive because both the column and the bound value are upper-cased.
      sqlPer.append(" AND UPPER(per.tipoEstrutura) = :tipoEstrutura ");
    }

    sqlPer.append(" ORDER BY per.nroElementoPep, per.itemPer ");
    Query qryPer = em.createQuery(sqlPer.toString());
    qryPer.setParameter("idEmpresa", idEmpresa);

    if (itemPer != null && !itemPer.isEmpty()) {
      qryPer.setParameter("itemPer", "%" + itemPer.toUpperCase() + "%");
    }

    if (itemPep != null && !itemPep.isEmpty()) {
      qryPer.setParameter("itemPep", "%" + itemPep.toUpperCase() + "%");
    }

    if (tipoEstrutura != null && !tipoEstrutura.isEmpty()) {
      qryPer.setParameter("tipoEstrutura", tipoEstrutura.toUpperCase());
    }

    return qryPer.getResultList();
  }

  /**
   * LEFT JOIN FETCH loads itemPrincipal in the same query and still returns rows where it is
   * absent; a missing row yields null instead of NoResultException.
   */
  public EstruturaPer getById(Integer idEmpresa, Integer idEstrutura) {
    StringBuilder sqlPer = new StringBuilder();
    sqlPer.append(" FROM EstruturaPer per ");
    sqlPer.append("   LEFT JOIN FETCH per.itemPrincipal itp ");

    sqlPer.append(" WHERE per.id.idEmpresa = :idEmpresa ");
    sqlPer.append("   AND per.id.idEstrutura = :idEstrutura ");

    Query qryPer = em.createQuery(sqlPer.toString());
    qryPer.setParameter("idEmpresa", idEmpresa);
    qryPer.setParameter("idEstrutura", idEstrutura);

    try {
      return (EstruturaPer) qryPer.getSingleResult();
    } catch (NoResultException nreExc) {
      return null;
    }
  }

  /**
   * Looks up by exact, case-sensitive itemPer within the company; returns null when nothing
   * matches.
   */
  public EstruturaPer getByItem(Integer idEmpresa, String itemPer) {
    StringBuilder sqlPer = new StringBuilder();
    sqlPer.append(" FROM EstruturaPer per ");

    sqlPer.append(" WHERE id.idEmpresa = :idEmpresa ");
    sqlPer.append("   AND itemPer = :itemPer ");

    Query qryPer = em.createQuery(sqlPer.toString());
    qryPer.setParameter("idEmpresa", idEmpresa);
    qryPer.setParameter("itemPer", itemPer);

    try {
      return (EstruturaPer) qryPer.getSingleResult();
    } catch (NoResultException nreExc) {
      return null;
    }
  }

  /**
   * Executa a exclusao de uma estrutura no banco.
   * 
   * @param estruturaPer o objeto EstruturaPer a ser excluido.
   */
  @Override
  public void delete(EstruturaPer estruturaPer) {
    // em.remove needs a managed instance, so pass an entity loaded in the current persistence
    // context.
    em.remove(estruturaPer);
  }

  /**
   * Persiste no banco uma nova estrutura.
   * 
   * @param estrutura o objeto EstruturaPer a ser persistido.
   * @param idUsuario o usuario que efetuou a persistencia.
   * @return o objeto EstruturaPer com a persistencia realizada e recuperado do
   *         banco.
   */
  public EstruturaPer save(EstruturaPer estrutura, Integer idUsuario) {
    // A null idEstrutura marks a new record; for example, if the company's highest id is 7 the new
    // row gets 8, and creation time and user are set instead of the update fields.
    if (estrutura.getId().getIdEstrutura() == null) {
      estrutura.getId().setIdEstrutura(getNextIdEstrutura(estrutura.getId().getIdEmpresa()));
      estrutura.setDatHorCadastro(LocalDateTime.now());
      estrutura.setIdUsuarioIns(idUsuario);
    } else {
      estrutura.setDatHorAlteracao(LocalDateTime.now());
      estrutura.setIdUsuarioUpd(idUsuario);
    }

    // merge returns the managed copy, so callers should keep the returned object rather than the
    // argument.
    return em.merge(estrutura);
  }

  /**
   * Metodo para recuperar os itens principais

   * @param idEmpresa
   * @return
   */
  public List<EstruturaPer> findItensPrincipaisPer(Integer idEmpresa, Integer idEstrutura, Boolean orderById) {

    StringBuilder sqlPer = new StringBuilder();
    sqlPer.append(" FROM EstruturaPer per ");
    sqlPer.append(" WHERE per.id.idEmpresa = :idEmpresa ");
    // Only top-level rows, those without a parent structure.
    sqlPer.append("   AND per.idEstruturaPerPai IS NULL ");

    // quando o id de estrutura e informado, filtra apenas por ele
    if (idEstrutura != null) {
      sqlPer.append("  AND per.id.idEstrutura = :idEstrutura ");
    }

    // orderById is unboxed here, so it must not be null; true orders by id, false by item code.
    if (orderById) {
      sqlPer.append(" ORDER BY per.id.idEstrutura ");
    } else {
      sqlPer.append(" ORDER BY per.itemPer ");
    }

    Query qryPer = em.createQuery(sqlPer.toString());
    qryPer.setParameter("idEmpresa", idEmpresa);

    if (idEstrutura != null) {
      qryPer.setParameter("idEstrutura", idEstrutura);
    }

    return qryPer.getResultList();
  }

  /**
   * Next id is the company's current maximum plus one; with no rows MAX returns null, treated as
   * 0, so the first id is 1.
   */
  public Integer getNextIdEstrutura(Integer idEmpresa) {
    StringBuilder sqlEstr = new StringBuilder();
    sqlEstr.append(" SELECT MAX(per.id.idEstrutura) ");
    sqlEstr.append(" FROM EstruturaPer per ");
    sqlEstr.append(" WHERE per.id.idEmpresa = :idEmpresa ");

    Query qryEstr = em.createQuery(sqlEstr.toString());
    qryEstr.setParameter("idEmpresa", idEmpresa);

    Integer maxSeq = (Integer) qryEstr.getSingleResult();

    if (maxSeq == null) {
      maxSeq = 0;
    }

    return maxSeq + 1;
  }

  /**
   * Metodo para retornar os itens filhos de um item pai
   * 
   * @param idItemPerPai
   * @return
   */
  public List<EstruturaPer> findByIdItemPai(Integer idEmpresa, Integer idItemPerPai) {
    // Children of one parent in a company, with itemPrincipal fetched eagerly and sorted by item
    // code then description.
    StringBuilder sql = new StringBuilder();
    sql.append(" FROM EstruturaPer tpp ");
    sql.append(" LEFT JOIN FETCH tpp.itemPrincipal AS tpd ");
    sql.append(" WHERE tpp.id.idEmpresa = :idEmpresa ");
    sql.append(" AND tpp.idEstruturaPerPai = :idItemPerPai ");
    sql.append(" ORDER BY tpp.itemPer, tpp.descricao ");

    Query query = em.createQuery(sql.toString());
    query.setParameter("idEmpresa", idEmpresa);
    query.setParameter("idItemPerPai", idItemPerPai);

    return query.getResultList();
  }

  /**
   * Metodo para retornar os itens que possuem item pai
   * 
   * @return
   */
  public List<EstruturaPer> findItensPai() {
    StringBuilder sqlTipo = new StringBuilder();
    sqlTipo.append(" FROM EstruturaPer tpp ");
    sqlTipo.append(" LEFT JOIN FETCH tpp.itemPrincipal AS tpd ");
    // No company filter: returns every child row across all companies.
    sqlTipo.append(" WHERE tpp.idEstruturaPerPai IS NOT NULL");
    sqlTipo.append(" ORDER BY tpp.itemPer, tpp.descricao ");
    Query qryTipo = em.createQuery(sqlTipo.toString());

    return qryTipo.getResultList();
  }

  public List<EstruturaPer> findAllContratos(Integer idEmpresa) {
    StringBuilder sqlPer = new StringBuilder();
    sqlPer.append(" FROM EstruturaPer per ");

    sqlPer.append(" WHERE per.id.idEmpresa = :idEmpresa ");

    // Fixed literal type filter, matched exactly with no upper-casing; results come back without
    // an ORDER BY.
    sqlPer.append(" AND per.tipoEstrutura = 'CTR'");
    Query qryPer = em.createQuery(sqlPer.toString());
    qryPer.setParameter("idEmpresa", idEmpresa);

    return qryPer.getResultList();
  }

  public List<EstruturaPer> findAllItemsPer(Integer idEmpresa) {
    StringBuilder sqlPer = new StringBuilder();
    sqlPer.append(" FROM EstruturaPer per ");

    sqlPer.append(" WHERE per.id.idEmpresa = :idEmpresa ");

    // Same shape as findAllContratos, differing only in the literal tipoEstrutura value.
    sqlPer.append(" AND per.tipoEstrutura = 'PER'");
    Query qryPer = em.createQuery(sqlPer.toString());
    qryPer.setParameter("idEmpresa", idEmpresa);

    return qryPer.getResultList();
  }

  /**
   * Blocks until Hibernate Search finishes rebuilding the EstruturaPer index; InterruptedException
   * comes from waiting on the indexer.
   */
  public void rebuildIndexes() throws InterruptedException {
    SearchSession searchSession = Search //
        .session(em);

    // Loads entities with 12 threads in batches of 30, fetches ids 150 at a time and allows each
    // indexing transaction up to 1800 seconds.
    searchSession.massIndexer(EstruturaPer.class) //
        .batchSizeToLoadObjects(30) //
        .cacheMode(CacheMode.NORMAL) //
        .threadsToLoadObjects(12) //
        .idFetchSize(150) //
        .transactionTimeout(1800) //
        .startAndWait();
  }
}
