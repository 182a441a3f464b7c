/*
 * Stores, updates and searches the extracted content of attachments, keyed by company and
 * attachment id, with full-text search through Hibernate Search. Bulk JPQL updates change
 * metadata, content or observation directly in the database. fullText builds a boolean query whose
 * required clauses come from whichever filters are given. manualIndex pushes one entity into the
 * search index, and rebuildIndexes reindexes everything. All methods work through the one
 * EntityManager field.
 */
package br.com.galmetec.gesconsys.ged.dao;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.search.engine.search.common.NonStaticMetamodelScope;
import org.hibernate.search.engine.search.predicate.dsl.BooleanPredicateClausesStep;
import org.hibernate.search.engine.search.predicate.dsl.PredicateFinalStep;
import org.hibernate.search.mapper.orm.Search;
import org.hibernate.search.mapper.orm.massindexing.MassIndexer;
import org.hibernate.search.mapper.orm.session.SearchSession;
import org.hibernate.search.mapper.orm.work.SearchIndexingPlan;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class AnexoConteudoDAO extends SimpleJpaRepository<AnexoConteudo, AnexoConteudoPK> {

	@PersistenceContext private EntityManager em;
	
    public AnexoConteudoDAO(EntityManager entityManager) {
		super(AnexoConteudo.class, entityManager);
		em = entityManager;
	}

    /**
     * Returns null instead of throwing when no content row exists for the company and attachment.
     */
    public AnexoConteudo getById(Integer idEmpresa , Integer idAnexo) {
    	
    	StringBuilder sqlUpd = new StringBuilder();
    	sqlUpd.append(" FROM AnexoConteudo cnt       ");
    	sqlUpd.append(" WHERE cnt.id.idEmpresa = :idEmpresa ");
    	sqlUpd.append("   AND cnt.id.idAnexo = :idAnexo     ");
    	
    	Query qryUpd = em.createQuery(sqlUpd.toString());
    	qryUpd.setParameter("idEmpresa", idEmpresa);
    	qryUpd.setParameter("idAnexo", idAnexo);
    	
 		try {
 			return (AnexoConteudo) qryUpd.getSingleResult();
 		} catch (NoResultException nreExc) {
 			return null;
 		}    	
    }
   
    /**
     * A bulk JPQL update goes straight to the database and does not refresh an AnexoConteudo
     * already loaded in this persistence context. It returns the number of rows changed, 0 when
     * the key matches nothing.
     */
    public Integer updateMetadata(AnexoConteudo anexo) {    	
    	StringBuilder sqlUpd = new StringBuilder();
    	sqlUpd.append(" UPDATE AnexoConteudo SET       ");
    	sqlUpd.append("   metadata = :metadata ");
    	sqlUpd.append("  ,conteudo = :conteudo ");
    	sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
    	sqlUpd.append("   AND id.idAnexo = :idAnexo     ");
    	
    	Query qryUpd = em.createQuery(sqlUpd.toString());
    	qryUpd.setParameter("metadata", anexo.getMetadata());
    	qryUpd.setParameter("conteudo", anexo.getConteudo());
    	qryUpd.setParameter("idEmpresa", anexo.getId().getIdEmpresa());
    	qryUpd.setParameter("idAnexo", anexo.getId().getIdAnexo());
    	
    	return qryUpd.executeUpdate();
    }    

	public Integer updateObservacao(Integer idEmpresa, Integer idAnexo, String observacao) {
        StringBuilder updPle = new StringBuilder();
        updPle.append( " UPDATE AnexoConteudo SET      ");
        updPle.append( "    observacao = :observacao         ");
        updPle.append( " WHERE id.idEmpresa = :idEmpresa " ); 
        updPle.append( "   AND id.idAnexo = :idAnexo");
        Query qryPle = em.createQuery( updPle.toString() );
        qryPle.setParameter("observacao", observacao);
        qryPle.setParameter("idEmpresa", idEmpresa);
        qryPle.setParameter("idAnexo", idAnexo);
		int rowsUpd = qryPle.executeUpdate();
		// Flush writes any other pending changes of the persistence context before the row count
		// is returned.
		em.flush();
		return rowsUpd;
	}

	public List<AnexoConteudo> fullText(Integer idEmpresa, String searchTxt
			,LocalDateTime dataInicial
			,LocalDateTime dataFinal
			,String modulo
			,Integer fetchHits
			,List<Integer> areas) {

    	SearchSession fullTxtSession = Search.session(em);

    	List<AnexoConteudo> anexos = fullTxtSession.search(AnexoConteudo.class)
        .where( 
        	f -> {

        		BooleanPredicateClausesStep<NonStaticMetamodelScope, ? extends BooleanPredicateClausesStep<NonStaticMetamodelScope, ?>> predicate = f.bool();
        		// The company clause is always required, so hits never cross companies.
        		predicate.must(f.match().fields("id.idEmpresa").matching(idEmpresa));

        		//Se houver alguma palavra-chave para busca, então procura no nome, descrição, metadados, conteúdo, hierarquia e categoria
                if (searchTxt != null && !searchTxt.isEmpty()) {
                	// The text has to match at least one of these fields; a null or empty search
                	// text adds no clause, leaving only the company and the other filters.
                	predicate.must(f.match().fields(
                						 "anexo.nome"
                						,"anexo.descricao"
                						,"metadata"
                						,"conteudo"
                						,"anexo.hierarquia"
                						,"anexo.categoria").matching(searchTxt));
                }
                
                //Se houver datas informadas, então limita a pesquisa as datas informadas
                if (dataInicial != null && dataFinal != null) {
                	// The range includes both ends; if only one of the two dates is given, no date
                	// filter is added at all.
                	predicate.must(f.range().field("anexo.datHorUpload").between(dataInicial, dataFinal));
                }

                //Filtra apenas os anexos do modulo informado
                if (modulo != null && !modulo.isEmpty()) {
                	predicate.must(f.match().field("anexo.modulo").matching(modulo));
                }
                
            	// Each area becomes a should clause inside a nested bool, so the nested clause
            	// matches an attachment in any listed area, e.g. areas [3, 7] keep hits with
            	// idArea 3 or 7, and the outer must requires that match.
            	if (areas != null && !areas.isEmpty()) {
            		predicate.must((PredicateFinalStep) f.bool().with(b-> {
                		for(Integer area : areas) { b.should( f.match().field("anexo.idArea").matching( area ) ); };
	            	}));
            	}
                
                return predicate;
            })        
    		.fetchHits(fetchHits);
        return anexos;
    }

    public void manualIndex(Integer idEmpresa, Integer idAnexo) {
    	// If either id is null, the call does nothing.
    	if (idEmpresa != null && idAnexo != null) {
        	try {
        		
        		// Indexação manual do conteúdo do anexo
                AnexoConteudo anexo = em.getReference(AnexoConteudo.class, new AnexoConteudoPK(idEmpresa, idAnexo));                
                SearchSession searchSession = Search.session( em );
                SearchIndexingPlan indexingPlan = searchSession.indexingPlan();
                indexingPlan.addOrUpdate( anexo );
    			// Flushing the session lets the pending addOrUpdate work be processed along with
    			// it.
    			em.flush();

            } catch (EntityNotFoundException nfnExc) {
            	return;
            } 
    	}
    }    
    
    /**
     * Reindexes all AnexoConteudo and Anexo entities, loading 25 objects per batch on 15 threads,
     * fetching ids 200 at a time, with each transaction limited to 1800 seconds. It blocks until
     * done and throws InterruptedException if the waiting thread is interrupted.
     */
    public void rebuildIndexes() throws InterruptedException { 
    	SearchSession searchSession = Search.session( em );
        MassIndexer indexer = searchSession.massIndexer(AnexoConteudo.class, Anexo.class)
                .batchSizeToLoadObjects( 25 )
                .cacheMode( CacheMode.NORMAL )
                .threadsToLoadObjects( 15 )
                .idFetchSize(200)
                .transactionTimeout(1800);
        indexer.startAndWait(); 
    }

    /**
     * merge copies the given state onto a managed instance, or inserts a new one, and returns that
     * managed instance, so callers must use the returned object rather than the argument.
     */
    @Transactional(readOnly = false)
	public AnexoConteudo saveAnexoConteudo(AnexoConteudo conteudo) {
		return em.merge(conteudo);
	}
    
}
