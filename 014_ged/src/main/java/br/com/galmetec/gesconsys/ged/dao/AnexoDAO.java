/*
 * Provides database access and full-text indexing for Anexo records, which are keyed by company
 * and attachment id, and for their AnexoTema rows. Spring passes one EntityManager to
 * SimpleJpaRepository for the inherited CRUD methods and keeps it in em for the JPQL, native SQL
 * and Hibernate Search calls written here. New attachment ids and tema sequences come from
 * MAX-plus-one queries run just before merge. Status queries and bulk updates move attachments
 * between TipoStatusGed codes. JPQL and native bulk updates skip the persistence context, so
 * entities already loaded may hold old values until they are reloaded.
 */
package br.com.galmetec.gesconsys.ged.dao;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoPK;
import br.com.galmetec.gesconsys.ged.beans.AnexoTema;
import br.com.galmetec.gesconsys.ged.beans.TipoStatusGed;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.hibernate.CacheMode;
import org.hibernate.search.engine.search.aggregation.AggregationKey;
import org.hibernate.search.engine.search.common.ValueConvert;
import org.hibernate.search.engine.search.query.SearchResult;
import org.hibernate.search.mapper.orm.Search;
import org.hibernate.search.mapper.orm.massindexing.MassIndexer;
import org.hibernate.search.mapper.orm.session.SearchSession;
import org.hibernate.search.mapper.orm.work.SearchIndexingPlan;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring repository whose constructor receives the EntityManager that both the inherited
 * repository methods and the custom queries below use.
 */
@Repository
public class AnexoDAO extends SimpleJpaRepository<Anexo, AnexoPK> {

  /**
   * Assigned in the constructor and also marked for container injection; every custom method reads
   * this field, not the superclass's manager.
   */
  @PersistenceContext
  private EntityManager em;
  
  public AnexoDAO(EntityManager entityManager) {
    super(Anexo.class, entityManager);
    
    this.em = entityManager;    
  }

  /**
   * Returns the largest idAnexo of the company plus one; an aggregate query returns one row
   * holding null when the company has no rows, which becomes 1. Example: ids 1, 2 and 7 give 8, so
   * gaps are never filled.
   */
  public Integer getNextId(Integer idEmpresa) {

    StringBuilder sqlMax = new StringBuilder();
    sqlMax.append(" SELECT MAX(id.idAnexo) ");
    sqlMax.append(" FROM Anexo plt ");
    sqlMax.append(" WHERE id.idEmpresa = :idEmpresa ");
    
    Query qryMax = this.em.createQuery(sqlMax.toString());    
    
    qryMax.setParameter("idEmpresa", idEmpresa);
    
    Integer lastId = null;
    try {
      // MAX returns the attribute's own type, so this cast holds only while idAnexo is mapped as
      // Integer.
      lastId = (Integer) qryMax.getSingleResult();
    }
    catch (NoResultException nreExc) {
      lastId = null;
    }
    
    if (lastId == null) {
      lastId = 1;
    }
    else {
      lastId++;
    }    
    
    return lastId; 
  }  
  
  /**
   * Finds an attachment of the company by uuid, returning null when nothing matches; getResultList
   * means duplicate uuids do not throw, and with no ORDER BY which duplicate comes first is up to
   * the database.
   */
  public Anexo getAnexoByNodeId(Integer idEmpresa, String nodeUuid) {
    
    StringBuilder sqlAnx = new StringBuilder();
    sqlAnx.append(" FROM Anexo anx ");
    sqlAnx.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
    sqlAnx.append("   AND anx.uuid = :uuid ");
        
    Query qryAnexo = this.em.createQuery(sqlAnx.toString());    
    qryAnexo.setParameter("idEmpresa", idEmpresa);
    qryAnexo.setParameter("uuid", nodeUuid);
    
    @SuppressWarnings("unchecked")
    List<Anexo> anexos = (List<Anexo>) qryAnexo.getResultList();
    
    if (anexos == null || anexos.isEmpty()) {
      return null;
    }
    
    return anexos.get(0);
  }
  
  /**
   * Both key columns are matched, so at most one row comes back; getSingleResult's
   * NoResultException is turned into null for callers.
   */
  public Anexo getById(Integer idEmpresa, Integer idAnexo) {
    
    StringBuilder sqlAnexo = new StringBuilder();    
    sqlAnexo.append(" FROM Anexo anx ");
    sqlAnexo.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
    sqlAnexo.append("   AND anx.id.idAnexo = :idAnexo ");
    
    Query qryAnexo = this.em.createQuery(sqlAnexo.toString());    
    qryAnexo.setParameter("idEmpresa", idEmpresa);
    qryAnexo.setParameter("idAnexo", idAnexo);
    
    try {
      return (Anexo) qryAnexo.getSingleResult();
    }
    catch(NoResultException nreExc) {
      return null;
    }
  }
  
  /**
   * Assigns an id through getNextId when the key has none, so merge runs with a complete composite
   * key; merge returns the managed instance, and later changes must go to that return value, not
   * to the argument.
   */
  @Transactional(readOnly=false)
  public Anexo saveAnexo(Anexo anexo) {
    
    if (anexo.getId().getIdAnexo() == null) {      
      anexo.getId().setIdAnexo(this.getNextId(anexo.getId().getIdEmpresa()));      
    }    
  
    return em.merge(anexo);
  }
    
  /**
   * Queues one attachment for reindexing and does nothing when either key part is null;
   * getReference gives a proxy without loading the row, and the queued work runs through the
   * session's Hibernate Search indexing plan.
   */
  public void manualIndex(Integer idEmpresa, Integer idAnexo) {
    
    if (idEmpresa != null && idAnexo !=null) {
      
      // Get session
      SearchSession searchSession = Search.session(em);
 
      // Get (or create) the indexing plan of the session
      SearchIndexingPlan indexingPlan = searchSession.indexingPlan();
      
      try {
        // Add the entity to the indexing plan
        Anexo anexo = em.getReference(Anexo.class, new AnexoPK (idEmpresa, idAnexo));
        indexingPlan.addOrUpdate(anexo);
        
        // Flush database changes
        em.flush();
      }
      catch (RuntimeException e) {
        throw e;
      }
    }
  }

  /**
   * Index all objects in the database using a MassIndexer.
   * @throws InterruptedException
   */
  public void rebuildIndexes() throws InterruptedException {
    
    // Get session
    SearchSession searchSession = Search.session(em);
    
    // Loads 25 entities per batch on 12 loading threads and reads ids 150 at a time; the timeout
    // is 60 * 30 = 1800 seconds per transaction, and CacheMode.NORMAL lets loading read and fill
    // the second-level cache.
    MassIndexer indexer = searchSession.massIndexer(Anexo.class)
          .batchSizeToLoadObjects(25)
          .cacheMode(CacheMode.NORMAL)
          .threadsToLoadObjects(12)
          .idFetchSize(150)
          .transactionTimeout(60*30);
    
    // Blocks the calling thread until the whole index is rebuilt; an interrupt while waiting ends
    // it with InterruptedException.
    indexer.startAndWait();    
    
  }  

  /**
   * Busca anexo por módulo do sistema
   * @param idEmpresa
   * @param tipoModulo
   * @return List<Anexo>
   */
  public List<Anexo> findAnexosByModulo(Integer idEmpresa, TipoModulo tipoModulo, 
      String moduloItem, String search, String hierarquia) {
    
    // Builds the JPQL from optional filters; the parameter bindings below must match these appends
    // exactly, because JPA throws both for a bound name missing from the query and for a query
    // name left unbound.
    StringBuilder sqlAnexo = new StringBuilder();
    sqlAnexo.append(" FROM Anexo anx ");
    sqlAnexo.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
    sqlAnexo.append("   AND anx.modulo = :modulo ");
    
    // moduloItem filters whenever it is non-null, even if empty, while search and hierarquia are
    // ignored when empty.
    if (moduloItem != null) {
      sqlAnexo.append(" AND anx.itemModulo = :itemModulo ");  
    }
    // Matches the text anywhere in descricao, categoria or nome regardless of case; search "nf"
    // becomes the pattern "%nf%".
    if (search != null && !search.isEmpty()) {
      sqlAnexo.append("   AND (UPPER(anx.descricao) LIKE UPPER(:search) ");
      sqlAnexo.append("    OR UPPER(anx.categoria) LIKE UPPER(:search) ");
      sqlAnexo.append("    OR UPPER(anx.nome) LIKE UPPER(:search)) ");  
    }
    if (hierarquia != null && !hierarquia.isEmpty()) {
      // The hierarquia value is bound unchanged, so the caller supplies any wildcards; without a
      // percent sign this is an exact match.
      sqlAnexo.append("   AND anx.hierarquia LIKE :hierarquia ");  
    }
    
    sqlAnexo.append(" ORDER BY anx.id.idAnexo ");
    
    Query qryAnexo = this.em.createQuery(sqlAnexo.toString());
    qryAnexo.setParameter("idEmpresa", idEmpresa);
    // tipoModulo must be non-null; the module column holds its sigla.
    qryAnexo.setParameter("modulo", tipoModulo.getSigla());
    
    if (moduloItem != null) {
      qryAnexo.setParameter("itemModulo", moduloItem);  
    }    
    if (search != null && !search.isEmpty()) {
      qryAnexo.setParameter("search", "%" + search + "%");  
    }
    if (hierarquia != null && !hierarquia.isEmpty()) {
      qryAnexo.setParameter("hierarquia", hierarquia);  
    }
    
    @SuppressWarnings("unchecked")
    List<Anexo> anexosArr = qryAnexo.getResultList();
        
    return anexosArr;
  }  
  
  /**
   * Busca nome de anexos por modulo
   * @param tipoModulo
   * @return List<Object[]>
   */
  public List<Object[]> findNomesAnexosByModulo(TipoModulo tipoModulo, Integer statusGed) {
    
    // Spans all companies; each row is [idEmpresa, idAnexo, nome, extensao], and the status filter
    // is added only when statusGed is non-null.
    StringBuilder sqlAnexo = new StringBuilder();
    sqlAnexo.append(" SELECT anx.id.idEmpresa, anx.id.idAnexo, anx.nome, anx.extensao ");
    sqlAnexo.append(" FROM Anexo anx ");
    sqlAnexo.append(" WHERE anx.modulo = :modulo ");
    
    if (statusGed != null) {
      sqlAnexo.append("   AND anx.statusGed = :status");
    }
    
    sqlAnexo.append(" ORDER BY anx.id.idAnexo ");
    
    Query qryAnexo = this.em.createQuery(sqlAnexo.toString());
    qryAnexo.setParameter("modulo", tipoModulo.getSigla());
    
    if (statusGed != null) {
      qryAnexo.setParameter("status", statusGed);
    }
    
    return qryAnexo.getResultList();
  }  

  /**
   * Retorna todos os anexos com status PENDENTE ou NULO e Uuid fora do formato com hifens
   * @return List<Anexo>
   */
  public List<Anexo> findAnexosGenerate() {    
    
    // Picks rows with no status or PENDENTE whose uuid lacks two hyphens; "%-%-%" matches any text
    // with at least two hyphens, and a null uuid makes NOT LIKE unknown, so those rows are left
    // out too.
    StringBuilder sqlAnx = new StringBuilder();
    sqlAnx.append(" FROM Anexo anx ");
    sqlAnx.append(" WHERE (anx.statusGed IS NULL OR anx.statusGed = :statusGed) ");
    sqlAnx.append("   AND anx.uuid NOT LIKE :uuidTxt ");
    
    Query qryAnx = this.em.createQuery(sqlAnx.toString());
    
    qryAnx.setParameter("statusGed", TipoStatusGed.PENDENTE.getCode());
    qryAnx.setParameter("uuidTxt", "%-%-%");
    
    @SuppressWarnings("unchecked")
    List<Anexo> anexos = qryAnx.getResultList();
    
    return anexos;    
  }  
  
  /**
   * Retorna sigla da empresa e id dos anexos com status NULO ou PENDENTE
   * (ou ERRO_PROCESSAMENTO, se reprocessar)
   * @param reprocessar
   * @return List<Object[]>
   */
  public List<Object[]> findAnexosProcessar(Boolean reprocessar) {    
    
    // Each row is [empresa sigla, idAnexo], oldest upload first, with company and id as
    // tie-breakers.
    StringBuilder sqlAnx = new StringBuilder();
    sqlAnx.append(" SELECT anx.empresa.sigla, anx.id.idAnexo ");
    sqlAnx.append(" FROM Anexo anx ");
    sqlAnx.append("   LEFT JOIN anx.empresa AS emp ");
    sqlAnx.append(" WHERE (anx.statusGed IS NULL OR anx.statusGed = :statusGed) ");
    sqlAnx.append(" ORDER BY anx.datHorUpload, anx.id.idEmpresa, anx.id.idAnexo ");
    
    Query qryAnx = this.em.createQuery(sqlAnx.toString());
    // A null reprocessar counts as false; rows with no status match in either mode, since only the
    // second status test changes.
    if (reprocessar != null && reprocessar) {
      qryAnx.setParameter("statusGed", TipoStatusGed.ERRO_PROCESSAMENTO.getCode());  
    }    
    else {
      qryAnx.setParameter("statusGed", TipoStatusGed.PENDENTE.getCode());  
    }
    
    // At most 75 rows per call, so callers working through a backlog call again until the list
    // comes back empty.
    qryAnx.setMaxResults(75);
    
    @SuppressWarnings("unchecked")
    List<Object[]> anexos = qryAnx.getResultList();
    
    return anexos;    
  }    
  
  /**
   * Lista todas as hierarquias para montagem da TreeView
   * @param idEmpresa
   * @return Map<String, Long>
   */
  public Map<String, Long> findHierarquias(Integer idEmpresa) {
    
    // Obtain the search session.
    SearchSession fullTxtSession = Search.session(this.em);
    
    // Counts indexed attachments per hierarquia value through a terms aggregation; ValueConvert.NO
    // returns the raw indexed strings as map keys without applying any converter.
    AggregationKey<Map<String, Long>> countsHierarqKey = 
        AggregationKey.of("countsByHierarquia");
    
    // Only the Anexos of idEmpresa are counted. Only the aggregation is used; the fetched hits
    // are discarded.
    SearchResult<Anexo> result = fullTxtSession.search( Anexo.class )
            .where( f -> f.match().field( "id.idEmpresa" ).matching( idEmpresa ) )
            .aggregation( countsHierarqKey, f -> f.terms()
                    .field( "hierarquia", String.class, ValueConvert.NO ) )
            .fetch( 100 );

    // The aggregation result is available using the key 
    // that was returned by the factory method:
    Map<String, Long> countsByHierarquia = result.aggregation( countsHierarqKey );
    
    // Holds one entry per distinct hierarquia value found among the company's attachments, with
    // its count.
    return countsByHierarquia;
  }

  /**
   * Atualiza dados fc (UUID e tamanho do arquivo)
   * @param idEmpresa
   * @param idAnexo
   * @param nroUuid
   * @param fileSize
   * @return
   */
  public int updateUuidInfo(Integer idEmpresa, Integer idAnexo, String nroUuid, Long fileSize) {
    
    // Native SQL against the anexo table's column names, so renames in the entity mapping do not
    // reach it; returns the rows changed, 0 when the key matches nothing, and JPA throws if no
    // transaction is active.
    StringBuilder sqlUpd = new StringBuilder();
    sqlUpd.append(" UPDATE anexo SET      ");
    sqlUpd.append("   nro_uuid = :uuid    ");
    sqlUpd.append("  ,nro_tamanho_arquivo = :fcSize ");    
    sqlUpd.append(" WHERE oid_empresa = :idEmp ");
    sqlUpd.append("   AND oid_anexo = :idAnexo ");
    
    Query qryUpd = this.em.createNativeQuery(sqlUpd.toString());
    
    qryUpd.setParameter("uuid", nroUuid);
    qryUpd.setParameter("fcSize", fileSize);
    qryUpd.setParameter("idEmp", idEmpresa);
    qryUpd.setParameter("idAnexo", idAnexo);
    
    return qryUpd.executeUpdate();
  }  

  /**
   * Atualiza erros de geração do Ged
   * @param idEmpresa
   * @param idAnexo
   * @param erroGed
   * @param nroErrosGed
   * @param statusGed
   * @return
   */
  public int updateErroGed(Integer idEmpresa, Integer idAnexo, String erroGed, Integer nroErrosGed, Integer statusGed) {
    
    // Writes the error text, error count and raw integer status directly; statusGed is stored as
    // given, so callers pass a TipoStatusGed code.
    StringBuilder sqlUpd = new StringBuilder();
    sqlUpd.append(" UPDATE anexo SET      ");
    sqlUpd.append("   des_erro_ged = :erroGed      ");
    sqlUpd.append("  ,nro_erros_ged = :nroErros    ");
    sqlUpd.append("  ,ind_status_ged = :statusGed  ");
    sqlUpd.append(" WHERE oid_empresa = :idEmpresa ");
    sqlUpd.append("   AND oid_anexo = :idAnexo     ");
    
    Query qryUpd = this.em.createNativeQuery(sqlUpd.toString());
    
    qryUpd.setParameter("erroGed", erroGed);
    qryUpd.setParameter("nroErros", nroErrosGed);
    qryUpd.setParameter("statusGed", statusGed);
    
    qryUpd.setParameter("idEmpresa", idEmpresa);
    qryUpd.setParameter("idAnexo", idAnexo);
    
    return qryUpd.executeUpdate();
  }  
  
  /**
   * Atualiza erro de processamento do GED e marca o anexo como PROCESSADO
   *
   * @param anexo
   * @return
   */
  @Transactional(readOnly=false)
  public Integer updateStatusGed(Anexo anexo) {    
  
    // Sets the status to PROCESSADO whatever the argument's own status is, copying only erroGed
    // and datHorExtracao from it.
    StringBuilder sqlUpd = new StringBuilder();
    sqlUpd.append(" UPDATE Anexo SET       ");
    sqlUpd.append("   erroGed = :erroGed   ");
    sqlUpd.append("  ,statusGed = :statusGed  ");
    sqlUpd.append("  ,datHorExtracao = :datHorExtracao  ");
    sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
    sqlUpd.append("   AND id.idAnexo = :idAnexo     ");
  
    Query qryUpd = this.em.createQuery(sqlUpd.toString());
  
    qryUpd.setParameter("erroGed", anexo.getErroGed());
    qryUpd.setParameter("statusGed", TipoStatusGed.PROCESSADO.getCode());
    qryUpd.setParameter("datHorExtracao", anexo.getDatHorExtracao());
  
    qryUpd.setParameter("idEmpresa", anexo.getId().getIdEmpresa());
    qryUpd.setParameter("idAnexo", anexo.getId().getIdAnexo());
    
    return qryUpd.executeUpdate();
  }
  
  /**
   * Same MAX-plus-one rule as getNextId but counted per attachment: temas with sequences 1 and 2
   * give 3, and an attachment without temas starts at 1.
   */
  public Integer getNextSeqTema(Integer idEmpresa, Integer idAnexo) {

    StringBuilder sqlMax = new StringBuilder();
    sqlMax.append(" SELECT MAX(id.sequencia) ");
    sqlMax.append(" FROM AnexoTema ant ");
    sqlMax.append(" WHERE ant.id.idEmpresa = :idEmpresa ");
    sqlMax.append("   AND ant.id.idAnexo = :idAnexo ");
    
    Query qryMax = this.em.createQuery(sqlMax.toString());    
    
    qryMax.setParameter("idEmpresa", idEmpresa);
    qryMax.setParameter("idAnexo", idAnexo);
    
    Integer lastId = null;
    try {
      lastId = (Integer) qryMax.getSingleResult();
    }
    catch (NoResultException nreExc) {
      lastId = null;
    }
    
    if (lastId == null) {
      lastId = 1;
    }
    else {
      lastId++;
    }    
    
    return lastId; 
  }  
  
  /**
   * Salva Tema do anexo
   * @param tema
   */
  public void saveTema(AnexoTema tema) {

    // Fills a missing sequence before merging; the merge result is discarded, so the tema passed
    // in stays unmanaged, and with no transactional annotation here the caller must supply the
    // transaction.
    if (tema.getId().getSequencia() == null) {      
      tema.getId().setSequencia(this.getNextSeqTema(tema.getId().getIdEmpresa(), tema.getId().getIdAnexo()));      
    }    
    
    this.em.merge(tema);
  }
  
  /**
   * Retorna todos os temas do Anexo
   * @param idEmpresa
   * @param idAnexo
   * @return List<AnexoTema>
   */
  public List<AnexoTema> findTemas(Integer idEmpresa, Integer idAnexo) { 
    
    // Fetch-joins tema so each AnexoTema arrives with its tema in one query; the left join keeps
    // rows with no tema, which sort wherever the database places nulls.
    StringBuilder sqlAnx = new StringBuilder();
    sqlAnx.append(" FROM AnexoTema ant ");
    sqlAnx.append("   LEFT JOIN FETCH ant.tema AS tema ");
    sqlAnx.append(" WHERE ant.id.idEmpresa = :idEmpresa ");
    sqlAnx.append("   AND ant.id.idAnexo = :idAnexo ");
    sqlAnx.append(" ORDER BY tema.descricao ");
    
    Query qryAnx = this.em.createQuery(sqlAnx.toString());
    qryAnx.setParameter("idEmpresa", idEmpresa);
    qryAnx.setParameter("idAnexo", idAnexo);
    
    @SuppressWarnings("unchecked")
    List<AnexoTema> temas = (List<AnexoTema>) qryAnx.getResultList();
    
    return temas;
  }  

  /**
   * Remove todos os temas
   * @param idEmpresa
   * @param idAnexo
   * @return
   */
  public int deleteTemasByAnexo (Integer idEmpresa, Integer idAnexo) {
    
    // Bulk delete that returns the count removed; it skips cascades and leaves AnexoTema instances
    // already loaded in the persistence context.
    StringBuilder sqlDelTem = new StringBuilder();
    sqlDelTem.append(" DELETE FROM AnexoTema ");
    sqlDelTem.append(" WHERE id.idEmpresa = :idEmpresa ");
    sqlDelTem.append("   AND id.idAnexo = :idAnexo ");
    
    Query qryDelTem = this.em.createQuery(sqlDelTem.toString()); 
    qryDelTem.setParameter("idEmpresa", idEmpresa);
    qryDelTem.setParameter("idAnexo", idAnexo);
    
    return qryDelTem.executeUpdate();    
  }

  /**
   * Sets only the dates that are non-null and returns 0 without touching the database when both
   * are null.
   */
  public Integer updateResumo(Integer idEmpresa, Integer idAnexo, 
      LocalDate datRevisao, LocalDate datExpiracao) {    
    
    StringBuilder updPle = new StringBuilder();    
    
    if (datRevisao == null && datExpiracao == null) {
      return 0;
    }
    updPle.append(" UPDATE Anexo SET      ");
    // With only datExpiracao given the statement is "UPDATE Anexo SET datExpiracao = :datExpiracao
    // WHERE ..."; with both, the comma below separates the two assignments.
    if (datRevisao != null) {
      updPle.append("    datRevisao = :datRevisao         ");
    }
    
    if (datExpiracao != null) {
      if (datRevisao != null) {
        updPle.append(",");
      }
      updPle.append("   datExpiracao = :datExpiracao         ");
    }
    updPle.append(" WHERE id.idEmpresa = :idEmpresa ");
    updPle.append("   AND id.idAnexo = :idAnexo");
    
    Query qryPle = this.em.createQuery(updPle.toString());
    
    if (datRevisao != null) {
      // Only parameters present in the built statement are bound, mirroring the appends above.
      qryPle.setParameter("datRevisao", LocalDate.from(datRevisao));
    }
    
    if (datExpiracao != null) {
      qryPle.setParameter("datExpiracao", LocalDate.from(datExpiracao));
    }
    
    qryPle.setParameter("idEmpresa", idEmpresa);
    qryPle.setParameter("idAnexo", idAnexo);
    
    int rowsUpd = qryPle.executeUpdate();

    // Flushes right after the bulk update so the session's pending writes reach the database
    // before the caller continues.
    this.em.flush();
    
    return rowsUpd;
  }  
  
  /**
   * Atualiza informações de anexo original
   * @param anexo
   * @return ind_sucesso
   */
  public Integer updateAnexo(Anexo anexo) {    
  
    // Overwrites these five fields from the argument, nulls included, and leaves every other
    // column as it was.
    StringBuilder sqlUpd = new StringBuilder();
    sqlUpd.append(" UPDATE Anexo SET       ");    
    sqlUpd.append("   descricao = :descricao ");
    sqlUpd.append("  ,hierarquia = :hierarquia ");
    sqlUpd.append("  ,categoria = :categoria ");
    sqlUpd.append("  ,versao = :versao   ");
    sqlUpd.append("  ,datHorUpload = :datHorUpload ");
    sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
    sqlUpd.append("   AND id.idAnexo = :idAnexo     ");
  
    Query qryUpd = this.em.createQuery(sqlUpd.toString());
  
    qryUpd.setParameter("descricao", anexo.getDescricao());
    qryUpd.setParameter("hierarquia", anexo.getHierarquia());
    qryUpd.setParameter("categoria", anexo.getCategoria());
    qryUpd.setParameter("versao", anexo.getVersao());
    qryUpd.setParameter("datHorUpload", anexo.getDatHorUpload());
        
    qryUpd.setParameter("idEmpresa", anexo.getId().getIdEmpresa());
    qryUpd.setParameter("idAnexo", anexo.getId().getIdAnexo());
    
    return qryUpd.executeUpdate();
  }

  /**
   * Retorna anexos que precisam ser removidos (status REMOVER)
   * @return List<Anexo>
   */
  public List<Anexo> findAnexosRemover() {

    // Covers all companies, ordered by key and capped at 1000 rows per call.
    StringBuilder sqlAnx = new StringBuilder();
    sqlAnx.append(" FROM Anexo anx ");    
    sqlAnx.append(" WHERE anx.statusGed = :status ");
    sqlAnx.append(" ORDER BY anx.id.idEmpresa, anx.id.idAnexo ");

    TypedQuery<Anexo> qryAnx = this.em.createQuery(sqlAnx.toString(), Anexo.class);    
    qryAnx.setParameter("status", TipoStatusGed.REMOVER.getCode());
    qryAnx.setMaxResults(1000);
    
    return qryAnx.getResultList();
  }

  /**
   * Altera o status dos anexos informados para REMOVER
   * @param idEmpresa
   * @param anexosId
   * @return
   */
  public Integer updateStatusAnexos(Integer idEmpresa, List<Integer> anexosId) {    
    
    // Flushes pending changes and then detaches every entity, so later reads load the new status
    // instead of cached copies; anything loaded before this point is detached afterwards.
    this.em.flush();
    this.em.clear();
        
    StringBuilder sqlUpd = new StringBuilder();
    sqlUpd.append(" UPDATE Anexo SET   ");
    sqlUpd.append("   statusGed = :status ");
    sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
    sqlUpd.append("   AND id.idAnexo IN (:anexosId) ");
  
    Query qryUpd = this.em.createQuery(sqlUpd.toString());
  
    qryUpd.setParameter("status", TipoStatusGed.REMOVER.getCode());  
    qryUpd.setParameter("idEmpresa", idEmpresa);
    qryUpd.setParameter("anexosId", anexosId);
    
    return qryUpd.executeUpdate();
  }

  /**
   * Retorna o numero de Anexos que estão ligados a hierarquia
   * @param idHierarquia
   * @return Long
   */
  public Long getCountByHierarquia(Integer idHierarquia) {

    // COUNT yields one row even with no matches, so the result is 0 in that case.
    StringBuilder sqlCount = new StringBuilder();    
    sqlCount.append(" SELECT COUNT(*) ");
    sqlCount.append(" FROM Anexo anh ");
    sqlCount.append(" WHERE anh.idHierarquia = :idHierarquia ");        
    
    TypedQuery<Long> qryCount = this.em.createQuery(sqlCount.toString(), Long.class);    
    qryCount.setParameter("idHierarquia", idHierarquia);
    
    try {
      return qryCount.getSingleResult();
    }
    catch (NoResultException nreExc) {
      return null;
    }    
  }  
  
  /**
   * Retorna todos os anexos de uma data de validade
   * @param idEmpresa
   * @param datExpiracao
   * @return List<Anexo>
   */
  public List<Anexo> findByDataExpiracao (Integer idEmpresa, LocalDate datExpiracao) {
    
    // Includes every attachment whose expiration is on or before the date, so already expired ones
    // appear too; rows with no expiration date fail the comparison and are left out; at most 1000
    // rows.
    StringBuilder sqlAnx = new StringBuilder();
    sqlAnx.append(" FROM Anexo anx ");    
    sqlAnx.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
    sqlAnx.append("   AND anx.datExpiracao <= :datExpiracao ");
    sqlAnx.append(" ORDER BY anx.id.idEmpresa, anx.datExpiracao ");
    
    TypedQuery<Anexo> qryAnx = this.em.createQuery(sqlAnx.toString(), Anexo.class);
    qryAnx.setParameter("idEmpresa", idEmpresa);
    qryAnx.setParameter("datExpiracao", datExpiracao);
    qryAnx.setMaxResults(1000);
    
    return qryAnx.getResultList();
  }

  /**
   * Retorna todos os anexos de uma data de revisão
   * @param idEmpresa
   * @param datRevisao
   * @return List<Anexo>
   */
  public List<Anexo> findByDataRevisao (Integer idEmpresa, LocalDate datRevisao) {
    
    // Same inclusive rule as findByDataExpiracao but applied to the revision date, also capped at
    // 1000.
    StringBuilder sqlAnx = new StringBuilder();
    sqlAnx.append(" FROM Anexo anx ");    
    sqlAnx.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
    sqlAnx.append("   AND anx.datRevisao <= :datRevisao ");
    sqlAnx.append(" ORDER BY anx.id.idEmpresa, anx.datExpiracao ");
    
    TypedQuery<Anexo> qryAnx = this.em.createQuery(sqlAnx.toString(), Anexo.class);
    qryAnx.setParameter("idEmpresa", idEmpresa);
    qryAnx.setParameter("datRevisao", datRevisao);
    qryAnx.setMaxResults(1000);
    
    return qryAnx.getResultList();
  }  
  
  /**
   * Retorna indicadores de Expirados, Expirando, Revisar, Revisando e Total
   * @param idEmpresa
   * @return List<Object[]>
   */
  public List<Object[]> findIndicadores (Integer idEmpresa) {
    
    // Five single-row counts joined by UNION; the labels differ, so exactly five [label, count]
    // rows come back, in an order the database chooses because there is no ORDER BY.
    StringBuilder sqlAnx = new StringBuilder();
    sqlAnx.append(" SELECT 'Expirados', count(*) AS contagem FROM anexo anx1 ");
    sqlAnx.append("   WHERE anx1.oid_empresa = :idEmpresa AND anx1.dat_expiracao < :datExpiracao1 ");    
    sqlAnx.append(" UNION ");
    
    sqlAnx.append(" SELECT 'Expirando', count(*) AS contagem FROM anexo anx2 ");
    // With today as D, Expirados counts expiration before D, and Expirando counts D through D plus
    // 30 days, both ends included; Revisar and Revisando split revision dates the same way.
    sqlAnx.append("   WHERE anx2.oid_empresa = :idEmpresa AND anx2.dat_expiracao >= :datExpiracao1 AND anx2.dat_expiracao <= :datExpiracao2 ");    
    sqlAnx.append(" UNION ");    
    
    sqlAnx.append(" SELECT 'Revisar', count(*) AS contagem FROM anexo anx3 ");
    sqlAnx.append("   WHERE anx3.oid_empresa = :idEmpresa AND anx3.dat_revisao < :datRevisao1 ");    
    sqlAnx.append(" UNION ");
    
    sqlAnx.append(" SELECT 'Revisando', count(*) AS contagem FROM anexo anx4 ");
    sqlAnx.append("   WHERE anx4.oid_empresa = :idEmpresa AND anx4.dat_revisao >= :datRevisao1 AND anx4.dat_revisao <= :datRevisao2 ");
    sqlAnx.append(" UNION ");
    
    sqlAnx.append(" SELECT 'Total', count(*) AS contagem FROM anexo anx5 ");
    sqlAnx.append("   WHERE anx5.oid_empresa = :idEmpresa ");

    Query qryAnx = this.em.createNativeQuery(sqlAnx.toString());
    
    qryAnx.setParameter("idEmpresa", idEmpresa);
    // LocalDate.now() uses the JVM's default time zone to decide what today is.
    qryAnx.setParameter("datExpiracao1", LocalDate.now());
    qryAnx.setParameter("datExpiracao2", LocalDate.now().plusDays(30));
    qryAnx.setParameter("datRevisao1", LocalDate.now());
    qryAnx.setParameter("datRevisao2", LocalDate.now().plusDays(30));
    
    qryAnx.setMaxResults(1000);
    
    @SuppressWarnings("unchecked")
    List<Object[]> indicadores = qryAnx.getResultList();

    return indicadores;
  }  

  /**
   * Counts, over every entity outside the GED packages, the rows whose Anexo association points
   * at this Anexo.
   */
  public long countVinculos(Integer idEmpresa, Integer idAnexo) {
    // Sums one COUNT query per matching attribute: two entities with one Anexo attribute each give
    // two queries added together.
    long total = 0;
    for (EntityType<?> entidade : this.em.getMetamodel().getEntities()) {
      // Any package whose name contains ".ged" anywhere is skipped, including the GED packages
      // themselves.
      if (entidade.getJavaType().getPackageName().contains(".ged")) {
        continue;
      }
      for (SingularAttribute<?, ?> attr : entidade.getSingularAttributes()) {
        // Only single-valued attributes declared exactly as Anexo are counted; collections of
        // Anexo are not.
        if (attr.getJavaType() != Anexo.class) {
          continue;
        }
        // Entity and attribute names come from the metamodel, not from callers, and the path goes
        // through the association's composite key parts.
        TypedQuery<Long> qryCount = this.em.createQuery("SELECT COUNT(x) FROM " + entidade.getName() + " x "
            + " WHERE x." + attr.getName() + ".id.idEmpresa = :idEmpresa "
            + "   AND x." + attr.getName() + ".id.idAnexo = :idAnexo ", Long.class);
        qryCount.setParameter("idEmpresa", idEmpresa);
        qryCount.setParameter("idAnexo", idAnexo);
        total += qryCount.getSingleResult();
      }
    }
    return total;
  }
    
}
