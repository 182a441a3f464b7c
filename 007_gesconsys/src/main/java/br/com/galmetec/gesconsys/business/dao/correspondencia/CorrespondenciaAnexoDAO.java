/*
 * Reads and writes correspondence attachments (CorrespondenciaAnexo), keyed by company,
 * correspondence id and a sequence within that correspondence. Most methods build JPQL text in a
 * StringBuilder, add a clause only when its argument is present, and then bind parameters under
 * the same conditions, so the text and the bindings must always change together. Writes use
 * em.merge or bulk UPDATE statements, and two of the updates flush and then call manualIndex so
 * the full-text index sees the changed row. fullText searches that index instead of the database
 * and returns a Spring Data page, while rebuildIndexes reindexes the whole entity.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.utils.RegExpUtil;

import jakarta.persistence.EntityGraph;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.CacheMode;
import org.hibernate.graph.GraphSemantic;
import org.hibernate.search.engine.search.common.BooleanOperator;
import org.hibernate.search.engine.search.common.NonStaticMetamodelScope;
import org.hibernate.search.engine.search.predicate.dsl.BooleanPredicateClausesStep;
import org.hibernate.search.engine.search.query.SearchResult;
import org.hibernate.search.engine.search.sort.dsl.CompositeSortComponentsStep;
import org.hibernate.search.mapper.orm.Search;
import org.hibernate.search.mapper.orm.session.SearchSession;
import org.hibernate.search.mapper.orm.work.SearchIndexingPlan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Inherits the standard SimpleJpaRepository operations for the composite key
 * CorrespondenciaAnexoPK. The methods below add custom queries on the same EntityManager.
 */
@Repository
public class CorrespondenciaAnexoDAO extends SimpleJpaRepository<CorrespondenciaAnexo,CorrespondenciaAnexoPK>{

	/**
	 * Used only by manualIndex, to record indexing failures that are otherwise swallowed.
	 */
	private static Logger LOG = LoggerFactory.getLogger(CorrespondenciaAnexoDAO.class);

	/**
	 * Assigned in the constructor, and the same instance is given to the parent repository, so
	 * inherited and custom methods work against one persistence context.
	 */
	@PersistenceContext
    private EntityManager em;
    
	/**
	 * The entity class and manager go to SimpleJpaRepository first, and em then keeps the same
	 * manager for the hand-written queries below.
	 */
	public CorrespondenciaAnexoDAO(EntityManager entityManager) { 
		super(CorrespondenciaAnexo.class,entityManager); 
		em = entityManager;
	}

    /*
     * @Param listEmp = Empresas Selecionadas - Por Projetos.
     */
    @SuppressWarnings("unchecked")
	public List<CorrespondenciaAnexo> findAnexos(Integer idCorrespondencia, Integer idEmpresa, String documento, String nroProtocolo, LocalDate dataInicial, LocalDate dataFinal, List<String> listExtensao, List<Integer> listEmp, Integer ficha, String descricaoPleito, String descricaoArquivo, Boolean joinWithCorresp) {
    	// The FROM part grows here and conditions collect in sqlWhere. Each condition gets an AND
    	// prefix only when sqlWhere already holds text, so whichever condition comes first needs
    	// no connector.
    	StringBuilder sqlId = new StringBuilder();
    	sqlId.append(" FROM CorrespondenciaAnexo anx ");
    	// ged is a LEFT join, so attachments with no linked file are still returned. The
    	// descricaoArquivo and listExtensao filters compare against ged.
    	sqlId.append(" 	LEFT JOIN FETCH anx.anexo AS ged ");
    	// The corresp alias exists only when joinWithCorresp is TRUE. The documento, nroProtocolo,
    	// descricaoPleito and ficha conditions all refer to corresp, so callers that pass any of
    	// them must also pass TRUE here.
    	if (joinWithCorresp != null && joinWithCorresp) {
    		sqlId.append(" JOIN FETCH anx.correspondencia AS corresp ");
    	}
    	// The pleito join is reached through corresp and is added when a pleito description or a
    	// ficha number is given.
    	if ((descricaoPleito != null && !descricaoPleito.isEmpty()) || ficha != null) {
    		sqlId.append(" JOIN FETCH corresp.pleito AS pleito ");
    	}
		
		// This only fetches the company entity. The actual company filter below uses the key
		// column anx.id.idEmpresa.
		if (idEmpresa != null) {
			sqlId.append(" 	LEFT JOIN FETCH anx.empresa AS empresa ");
		}
		StringBuilder sqlWhere = new StringBuilder();
		if (idCorrespondencia != null) {
			sqlWhere.append(" anx.id.idCorrespondencia = :idCorrespondencia ");
		}
		// The date range applies only when both bounds are set. A single bound on its own is
		// ignored.
		if ((dataInicial != null && dataFinal != null)) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND "); 
			}
			sqlWhere.append(" anx.datHorCadastro BETWEEN :dataInicial AND :dataFinal ");
		}
		// The LIKE filters compare the upper-cased column with a parameter that is upper-cased and
		// wrapped in % further down. This gives a case-insensitive contains match: "ab" matches
		// "XABY".
		if (documento != null && !documento.isEmpty()) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND "); 
			}
			sqlWhere.append("  (UPPER(corresp.nroDocumento) LIKE :documento )");
		}
		if (descricaoArquivo != null && !descricaoArquivo.isEmpty()) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND "); 
			}
			sqlWhere.append("  (UPPER(ged.descricao) LIKE :descricaoArquivo )");
		}
		if (descricaoPleito != null && !descricaoPleito.isEmpty()) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND "); 
			}
			sqlWhere.append("  (UPPER(pleito.descricao) LIKE :descricaoPleito )");
		}	
		if (ficha != null && ficha != null) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND "); 
			}
			sqlWhere.append(" pleito.id.idPleito = :ficha");
		}	
		if (nroProtocolo != null && !nroProtocolo.isEmpty()) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND "); 
			}
			sqlWhere.append("  (UPPER(corresp.nroProtocolo) LIKE :nroProtocolo )");
		}	
		if (listExtensao != null && !listExtensao.isEmpty()) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND "); 
			}
			// The extension column is lower-cased, but list values are bound exactly as given, so
			// they must already be lower case to match.
			sqlWhere.append(" LOWER(ged.extensao) IN (:listExtensao) ");
		}
		// Se Projetos Filhos Selecionados Desprezar Empresa Selecionada
		if (listEmp != null && !listEmp.isEmpty()) {
			// With ids in listEmp the company condition is that list, and idEmpresa only matters
			// for the optional empresa fetch. Otherwise an equality on idEmpresa is appended, so
			// sqlWhere is never empty by this point.
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND "); 
			}
			sqlWhere.append(" anx.id.idEmpresa IN (:listEmp) ");
		}else {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND "); 
			}
			sqlWhere.append(" anx.id.idEmpresa = :idEmpresa ");
		}
		/**
		* Carregar Anexos'.
		*/
		if (sqlWhere.length() > 0) {
			sqlId.append("WHERE ").append(sqlWhere);
		}		
		// Each parameter is bound under the same test that appended its placeholder. JPA rejects a
		// parameter name that is absent from the query text, so any new filter needs both halves.
		Query qryId = em.createQuery(sqlId.toString());
		// Se Projetos Filhos Selecionados Desprezar Empresa Selecionada
		if (listEmp != null && !listEmp.isEmpty()) {
    		qryId.setParameter("listEmp", listEmp);
    	} else {
    		qryId.setParameter("idEmpresa", idEmpresa);
    	}
		if (idCorrespondencia != null) {
			qryId.setParameter("idCorrespondencia", idCorrespondencia);
        }
		if (descricaoPleito != null && !descricaoPleito.isEmpty()) {
    		qryId.setParameter("descricaoPleito", "%" + descricaoPleito.toUpperCase() + "%");
        }
		if (ficha != null) {
			qryId.setParameter("ficha", ficha);
        }
        if (descricaoArquivo != null && !descricaoArquivo.isEmpty()) {
    		qryId.setParameter("descricaoArquivo", "%" + descricaoArquivo.toUpperCase() + "%");
        }
	    if(dataInicial != null && dataFinal != null) {
	    		// The range covers whole days. dataInicial becomes the start of its day, and
	    		// dataFinal becomes LocalTime.MAX (23:59:59.999999999) cut to microseconds, that
	    		// is 23:59:59.999999. BETWEEN therefore includes records from the last second of
	    		// the final day.
	    		qryId.setParameter("dataInicial", dataInicial.atStartOfDay());
		        qryId.setParameter("dataFinal", dataFinal.atTime(LocalTime.MAX.truncatedTo(ChronoUnit.MICROS)));
	    }	
	    if (nroProtocolo != null && !nroProtocolo.isEmpty()) {
			qryId.setParameter("nroProtocolo", "%" + nroProtocolo.toUpperCase() + "%");
        }
	    if (documento != null && !documento.isEmpty()) {
			qryId.setParameter("documento","%" + documento.toUpperCase() + "%");
        }	    
	    if (listExtensao != null && !listExtensao.isEmpty()) {
			qryId.setParameter("listExtensao", listExtensao);
        }
	    // Returns the entities with anexo, and corresp or empresa when joined, already loaded by
	    // the fetch joins.
	    return qryId.getResultList();
    }

    /** Salvar Anexo da Correspondencia
     * @param arquivo
     * @return anexo salvo
     */
    public CorrespondenciaAnexo saveAnexo(CorrespondenciaAnexo arquivo, Integer idUsuario) {
		// A null registration time marks a new record, which is stamped with the current time and
		// the inserting user. An existing record keeps both values, and idUsuario is then not
		// used.
		if (arquivo.getDatHorCadastro() == null) {
			arquivo.setDatHorCadastro(LocalDateTime.now());
			arquivo.setIdUsuarioIns(idUsuario);
		}
		// A null sequence is filled with the next one for this correspondence and company: if the
		// highest existing sequence is 3, the record gets 4.
		if (arquivo.getId().getSequencia() == null) {
			arquivo.getId().setSequencia(getNextAnexoCorresp(arquivo.getId().getIdCorrespondencia(), arquivo.getId().getIdEmpresa()));
		}	
		// The argument is returned rather than merge's managed copy. It carries the sequence and
		// timestamps set above, but unless it was already managed it is not the instance the
		// persistence context tracks.
		em.merge(arquivo);
    	return arquivo;
    }

    /**
     * Obter anexo apenas pela sequencia, empresa e id da correspondencia
     * @param idCorrespondencia
     * @param idEmpresa
     * @param seqArquivo
     */
    public CorrespondenciaAnexo getAnexoBySeq(Integer idCorrespondencia, Integer idEmpresa, Integer seqArquivo) {
    	// Selects by all three key parts, so at most one row can match. A missing row becomes null
    	// instead of an exception.
    	StringBuilder sqlId = new StringBuilder();
    	sqlId.append(" FROM CorrespondenciaAnexo corAnx ");
		sqlId.append(" WHERE corAnx.id.idCorrespondencia = :idCorresp ");
		sqlId.append("   AND corAnx.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND corAnx.id.sequencia = :seqArquivo ");

	    Query qryId = em.createQuery(sqlId.toString());
        qryId.setParameter("idCorresp",idCorrespondencia);
        qryId.setParameter("idEmpresa",idEmpresa);
        qryId.setParameter("seqArquivo",seqArquivo);
        
        try {
        	return (CorrespondenciaAnexo) qryId.getSingleResult();
        }catch(NoResultException nreExc) {
        	return null;
        }
    }

    /**
     * Obter anexo onde o preenchedor da resposta seja o usuario informado
     * @param idCorrespondencia
     * @param idEmpresa
     * @param idResponsavel
     * @param tipo
     */
    public CorrespondenciaAnexo getAnexoByResponsavel(Integer idCorrespondencia, Integer idEmpresa, Integer idResponsavel, String tipo){
    	// The inner JOIN FETCH on empresa, correspondencia and usuario leaves out attachments
    	// lacking any of those links.
    	StringBuilder sqlId = new StringBuilder();
    	sqlId.append(" FROM CorrespondenciaAnexo csp ");
		sqlId.append("   JOIN FETCH csp.empresa AS emp ");
		sqlId.append("   JOIN FETCH csp.correspondencia AS crp ");
		sqlId.append("   JOIN FETCH csp.usuario AS usu ");
		sqlId.append(" WHERE csp.id.idCorrespondencia = :idCorrespondencia ");
		sqlId.append("   AND csp.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND csp.idResponsavel = :idResponsavel ");
		sqlId.append("   AND csp.tipoAnexo = :tipo ");
	    Query qryId = em.createQuery(sqlId.toString());
        qryId.setParameter("idCorrespondencia",idCorrespondencia);
        qryId.setParameter("idEmpresa",idEmpresa);
        qryId.setParameter("idResponsavel",idResponsavel);
        qryId.setParameter("tipo",tipo);
        // Only NoResultException is turned into null. If more than one attachment of that type has
        // the same responsible user, getSingleResult throws NonUniqueResultException to the
        // caller.
        try {
        	return (CorrespondenciaAnexo) qryId.getSingleResult();
        }catch(NoResultException nreExc){
        	return null;
        }
    }
    
	/**
     * Pesquisar anexos de outras correspondencias por processo, protocolo, protocolo referência, documento e documento referencia.
     * @param idCorrespondencia
     * @param idEmpresa
     * @param processo
     * @param protocolo
     * @param documento
     * @param protocoloRef
     * @param documentoRef
     */
    public List<CorrespondenciaAnexo> findAnexosByProcesso(Integer idCorrespondencia, Integer idEmpresa, 
    													   String processo, String protocolo, String documento,
    													   String protocoloRef, String documentoRef){
    	
    	// Base filter: same company, and any correspondence except the given one. The optional
    	// numbers below are ORed together in one parenthesised group appended after it.
    	StringBuilder sqlFind = new StringBuilder();
    	sqlFind.append(" FROM CorrespondenciaAnexo csp ");
		sqlFind.append("   JOIN FETCH csp.correspondencia AS crp ");
		sqlFind.append(" WHERE csp.id.idEmpresa = :idEmpresa");
		sqlFind.append("   AND crp.id.idCorrespondencia != :idCorrespondencia ");

		StringBuilder sqlWhere = new StringBuilder();
		// Blank checks use trim, so whitespace-only values are skipped. Values that pass are bound
		// untrimmed and compared by exact equality.
		if (processo != null && !processo.trim().isEmpty()) {
			sqlWhere.append(" crp.nroProcesso = :processo ");
		}		
		// The names cross over. protocolo is compared with nroProtocoloReferencia and protocoloRef
		// with nroProtocolo, and documento and documentoRef pair the same way. A correspondence is
		// therefore found when it references the given number or its own number equals the given
		// reference.
		if (protocolo != null && !protocolo.trim().isEmpty()) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" OR "); 
			}
			sqlWhere.append("  crp.nroProtocoloReferencia = :protocolo ");
		}		
		if (protocoloRef != null && !protocoloRef.trim().isEmpty()) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" OR"); 
			}
			sqlWhere.append("  crp.nroProtocolo = :protocoloRef ");
		}
		if (documento != null && !documento.trim().isEmpty()) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" OR "); 
			}
			sqlWhere.append("  crp.nroDocumentoReferencia = :documento ");
		}
		if (documentoRef != null && !documentoRef.trim().isEmpty()) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" OR "); 
			}
			sqlWhere.append("  crp.nroDocumento = :documentoRef ");
		}		
		// With no optional value the group is omitted, and every attachment of every other
		// correspondence in the company is returned.
		if (sqlWhere.length() > 0) {
			sqlFind.append("AND ( ").append(sqlWhere).append(" ) ");
		}
		// The results are ordered by the correspondence's receipt date, ascending.
		sqlFind.append(" ORDER BY crp.datRecebimento ");

	    Query qryFind = em.createQuery(sqlFind.toString());
	    qryFind.setParameter("idEmpresa",idEmpresa);
 		qryFind.setParameter("idCorrespondencia",idCorrespondencia);
 	    		
 		if (processo != null && !processo.trim().isEmpty()) {
	    	qryFind.setParameter("processo",processo);
	    }
	    if (protocolo != null && !protocolo.trim().isEmpty()) {
	    	qryFind.setParameter("protocolo",protocolo);
	    }
	    if (protocoloRef != null && !protocoloRef.trim().isEmpty()) {
	    	qryFind.setParameter("protocoloRef",protocoloRef);
	    }
	    if (documento != null && !documento.trim().isEmpty()) {
	    	qryFind.setParameter("documento",documento);
	    }
	    if (documentoRef != null && !documentoRef.trim().isEmpty()) {
	    	qryFind.setParameter("documentoRef",documentoRef);
	    }
        return qryFind.getResultList();
    }	

    /**
     * Obter ultimo anexo pela referencia e tipo
     * @param idCorrespondencia
     * @param idEmpresa
     * @param tipoAnexo
     * @param idResponsavel
     * @return o anexo
     */
    public CorrespondenciaAnexo getLastAnexoByRef(Integer idCorrespondencia, Integer idEmpresa, TipoAnexoCorrespondencia tipoAnexo, Integer idResponsavel) {
    	// Ordering by sequence descending puts the attachment with the highest sequence first. The
    	// whole matching list is fetched, and only its first element is used.
    	StringBuilder sqlLast = new StringBuilder();
    	sqlLast.append(" FROM CorrespondenciaAnexo anx ");
		sqlLast.append(" WHERE anx.id.idCorrespondencia = :idCorresp ");
		sqlLast.append("   AND anx.id.idEmpresa = :idEmpresa ");
		sqlLast.append("   AND anx.tipoAnexo = :tipoAnx ");
		// When idResponsavel is given, only attachments of that responsible user are considered.
		// When it is null, any user's attachment can be the result.
		if (idResponsavel != null) {
			sqlLast.append("   AND anx.idResponsavel = :idResponsavel ");
		}
		sqlLast.append(" ORDER BY anx.id.sequencia DESC ");

	    Query qryLast = em.createQuery(sqlLast.toString());
        qryLast.setParameter("idCorresp",idCorrespondencia);
        qryLast.setParameter("idEmpresa",idEmpresa);
        // The enum's code is what is stored in and compared with tipoAnexo, so a null tipoAnexo
        // fails here with NullPointerException.
        qryLast.setParameter("tipoAnx",tipoAnexo.getCode());
        if (idResponsavel != null) {
        	qryLast.setParameter("idResponsavel",idResponsavel);
        }
        
        @SuppressWarnings("unchecked")
		List<CorrespondenciaAnexo> data = qryLast.getResultList();
        // This returns the row with the highest sequence, or null when nothing matches.
        if (data != null && data.size() > 0) {
        	return data.get(0);
        }else {
        	return null;
        }
    }

	/**
     * Obter anexos pelo tipo
     * @param idCorrespondencia
     * @param idEmpresa
     * @param tipoAnexo
     * @return lista de anexos
     */
    public List<CorrespondenciaAnexo> findAnexosByTipo(Integer idCorrespondencia, Integer idEmpresa, String tipoAnexo) {
    	// Unlike getLastAnexoByRef, the type arrives as the raw code string and is compared as is.
    	// The inner fetch joins drop attachments that have no correspondence or no company.
    	StringBuilder sqlFind = new StringBuilder();
			sqlFind.append(" FROM CorrespondenciaAnexo csp ");
			sqlFind.append("   JOIN FETCH csp.correspondencia AS crp ");
			sqlFind.append("   JOIN FETCH csp.empresa AS emp ");
			sqlFind.append(" WHERE csp.id.idEmpresa = :idEmpresa");
			sqlFind.append("   AND csp.id.idCorrespondencia = :idCorrespondencia ");
			sqlFind.append("   AND csp.tipoAnexo = :tipoAnexo ");
			
			Query qryId = em.createQuery(sqlFind.toString());
	        qryId.setParameter("idCorrespondencia",idCorrespondencia);
	        qryId.setParameter("idEmpresa",idEmpresa);
	        qryId.setParameter("tipoAnexo",tipoAnexo);

			@SuppressWarnings("unchecked")
			List<CorrespondenciaAnexo> anexos = qryId.getResultList();
			return anexos;
    }

    /**
     * Vincular tipo de anexo relacionado à correspondencia: Arquivo digitalizado ou decreto gerado, etc
     * @param idEmpresa
     * @param idCorrespondencia
     * @param sequencia
     * @param tipoAnexo - tipo do anexo
     */
    public void updateCorrespondenciaAnexoTipoAnexo(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia, TipoAnexoCorrespondencia tipoAnexo) {
    	// A bulk JPQL UPDATE goes straight to the database and bypasses the persistence context.
    	// CorrespondenciaAnexo instances already loaded in the session keep their old tipoAnexo.
    	StringBuilder updResp = new StringBuilder();
	    updResp.append(" UPDATE CorrespondenciaAnexo SET    ");
	    updResp.append("   tipoAnexo = :tipoanexo     ");
	    updResp.append("");
	    updResp.append(" WHERE id.idEmpresa = :idEmpresa    ");
	    updResp.append("   AND id.idCorrespondencia = :idCorrespondencia ");
	    updResp.append("   AND id.sequencia = :sequencia ");
	    
	    Query qryResp = em.createQuery(updResp.toString());
        qryResp.setParameter("tipoanexo",tipoAnexo.getCode());
	    qryResp.setParameter("idEmpresa",idEmpresa);
	    qryResp.setParameter("idCorrespondencia",idCorrespondencia);
	    qryResp.setParameter("sequencia",sequencia);
	    // executeUpdate requires an active transaction. The flush that follows pushes any pending
	    // entity changes before the row is queued for indexing.
	    qryResp.executeUpdate();
	    em.flush();
	    // Automatic full-text indexing reacts to entity changes, not to bulk JPQL updates, so the
	    // updated row is queued explicitly.
	    manualIndex(idEmpresa, idCorrespondencia, sequencia);
    }

    /**
     * Obter anexo por tipo
     * @param idCorrespondencia
     * @param idEmpresa
     * @param tipoAnexo
     * @param seqAnexo
     * @return anexo
     */
    public CorrespondenciaAnexo getAnexoByTipo(Integer idCorrespondencia, Integer idEmpresa, String tipoAnexo, Integer seqAnexo) {
    	// When seqAnexo is null the filter is company, correspondence and type only. If several
    	// attachments match, the first row of this unordered result is returned.
    	StringBuilder sqlId = new StringBuilder();
    	sqlId.append(" FROM CorrespondenciaAnexo corAnx ");
    	// The LEFT join keeps attachments without a linked file and loads the file when there is
    	// one.
    	sqlId.append("   LEFT JOIN FETCH corAnx.anexo AS anx ");
		sqlId.append(" WHERE corAnx.id.idCorrespondencia = :idCorresp ");
		sqlId.append("   AND corAnx.id.idEmpresa = :idEmpresa ");
		if (seqAnexo != null) {
			sqlId.append("   AND corAnx.id.sequencia = :seqAnexo ");
		}
		sqlId.append("   AND corAnx.tipoAnexo = :tipoAnexo ");
		
	    Query qryId = em.createQuery(sqlId.toString());
        qryId.setParameter("idCorresp",idCorrespondencia);
        qryId.setParameter("idEmpresa",idEmpresa);
        if (seqAnexo != null) {
        	qryId.setParameter("seqAnexo",seqAnexo);
        }
        qryId.setParameter("tipoAnexo",tipoAnexo);
        
        @SuppressWarnings("unchecked")
		List<CorrespondenciaAnexo> anexos = qryId.getResultList();
        if (anexos != null && !anexos.isEmpty()) {
        	return anexos.get(0);
        }else {
        	return null;
        }
    }

    /**
     * Obter anexo pela assinatura
     * @param idAssinatura
     * @param idEmpresa
     * @return anexo
     */
    public CorrespondenciaAnexo getAnexoByAssinatura(Integer idAssinatura, Integer idEmpresa) {
    	// The correspondence is found through a subquery on AssinaturaDigital by the signature id.
    	// The attachment of type TIPO_ASSINATURA_DIGITAL for that correspondence and company is
    	// then loaded. An unknown signature id leaves the subquery empty, the comparison matches
    	// nothing, and the method returns null.
    	StringBuilder sqlId = new StringBuilder();
    	sqlId.append(" FROM CorrespondenciaAnexo csa ");
    	sqlId.append("   JOIN FETCH csa.anexo anx ");
    	sqlId.append("   JOIN FETCH csa.correspondencia crp ");
		sqlId.append(" WHERE csa.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND csa.tipoAnexo = :tipo ");
		sqlId.append("   AND crp.id.idCorrespondencia = (SELECT ass.idCorrespondencia FROM AssinaturaDigital ass WHERE ass.id = :idAssinatura) ");

	    Query qryId = em.createQuery(sqlId.toString());
	    qryId.setParameter("idAssinatura",idAssinatura);
	    qryId.setParameter("idEmpresa",idEmpresa);
	    qryId.setParameter("tipo",TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode());
	    try {
	    	return (CorrespondenciaAnexo) qryId.getSingleResult();
	    }catch (NoResultException nreExc) {
	    	return null;
	    }
    }
    	
    /**
     * Procura proxima sequencia de anexo para a correspondencia
     * @param idCorrespondencia
     * @param idEmpresa
     * @return proxima sequencia
     */
    public Integer getNextAnexoCorresp(Integer idCorrespondencia, Integer idEmpresa) {
    	// MAX over no rows yields one row holding null, not a NoResultException. The null check on
    	// the result is what handles a correspondence with no attachments yet.
    	StringBuilder sqlMax = new StringBuilder();
    	sqlMax.append(" SELECT MAX(arq.id.sequencia)");
    	sqlMax.append(" FROM CorrespondenciaAnexo arq ");
		sqlMax.append(" WHERE arq.id.idCorrespondencia = :idCorresp ");
		sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");

	    Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idCorresp",idCorrespondencia);
        qryMax.setParameter("idEmpresa",idEmpresa);
        
        Integer lastArq = null;
        try {
        	// The cast relies on MAX keeping the Integer type of id.sequencia.
        	lastArq = (Integer) qryMax.getSingleResult();
        }catch (NoResultException nreExc) {
        	lastArq = null;
        }
        // For example, with sequences 1, 2 and 5 the maximum is 5 and 6 is returned; with no rows
        // the result is 1. Gaps in the sequence are never reused.
        return lastArq == null? 1 : ++lastArq;
    }
    
    /**
     * Confirmar envio de resposta para uma das areas da correspondencia
     * @param idEmpresa
     * @param idCorrespondencia
     * @param sequencia
     * @param idAreaResposta
     * @param idResponsavelResposta
     */
    public void updateCorrespondenciaAnexo(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia, Integer idAreaResposta, Integer idResponsavelResposta) {
    	// Sets both the answer area and the responsible user on the attachment with this full key.
    	// A null argument writes null into its column.
    	StringBuilder updResp = new StringBuilder();
	    updResp.append(" UPDATE CorrespondenciaAnexo SET    ");
	    updResp.append("   idAreaResposta = :idAreaResp     ");
	    updResp.append("  ,idResponsavel = :idResponsavel   ");
	    updResp.append(" WHERE id.idEmpresa = :idEmpresa    ");
	    updResp.append("   AND id.idCorrespondencia = :idCorrespondencia ");
	    updResp.append("   AND id.sequencia = :sequencia ");
	    
	    Query qryResp = em.createQuery(updResp.toString());
        qryResp.setParameter("idAreaResp",idAreaResposta);
        qryResp.setParameter("idResponsavel",idResponsavelResposta);
	    qryResp.setParameter("idEmpresa",idEmpresa);
	    qryResp.setParameter("idCorrespondencia",idCorrespondencia);
	    qryResp.setParameter("sequencia",sequencia);
	    // Same order as the type update: execute, flush, then queue the row for reindexing,
	    // because the bulk update is invisible to automatic indexing.
	    qryResp.executeUpdate();
	    em.flush();
	    manualIndex(idEmpresa, idCorrespondencia, sequencia);
    }    

    /**
     * Salvar usuario responsavel listado para editar outro anexo
     */
    public void saveResponsavelMinuta(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia, Integer idUsuario) {
    	// Same bulk-update pattern, but only idResponsavel changes. No manualIndex call follows,
    	// so the row is not queued for reindexing here.
    	StringBuilder updResp = new StringBuilder();
	    updResp.append(" UPDATE CorrespondenciaAnexo SET         ");
	    updResp.append("   idResponsavel = :idResp  ");
	    updResp.append(" WHERE id.idEmpresa = :idEmpresa    ");
	    updResp.append("   AND id.idCorrespondencia = :idCorresp ");
	    updResp.append("   AND id.sequencia = :sequencia ");
	    Query qryResp = em.createQuery(updResp.toString());
        qryResp.setParameter("idResp",idUsuario);
	    qryResp.setParameter("idEmpresa",idEmpresa);
	    qryResp.setParameter("idCorresp",idCorrespondencia);
	    qryResp.setParameter("sequencia",sequencia);
	    qryResp.executeUpdate();
	    // The flush sends pending entity changes to the database. Like every bulk update, it
	    // leaves already loaded instances with their old idResponsavel.
	    em.flush();
    }    
    
    
    
    /**
     * Carregar total de anexo/modificados a partir da data informada
     * @param idCorrespondencia
     * @param idEmpresa
     * @param dataAtualizacao
     * @return total de anexos atualizados
     */
    public Long getCountUpdateAnexo(Integer idEmpresa, Integer idCorrespondencia, LocalDateTime dataAtualizacao) {
		// Counts attachments registered strictly after dataAtualizacao, so a record with exactly
		// that time is not counted. Only the registration time is compared, so later edits to
		// older attachments do not raise the count.
		StringBuilder sqlCount = new StringBuilder();
		sqlCount.append(" SELECT COUNT(*) ");
		sqlCount.append(" FROM CorrespondenciaAnexo anx ");
		sqlCount.append(" WHERE anx.id.idCorrespondencia = :idCorresp ");
		sqlCount.append("   AND anx.id.idEmpresa = :idEmpresa ");
		sqlCount.append("   AND anx.datHorCadastro > :dataAtualizacao ");

	    Query qryCount = em.createQuery(sqlCount.toString());
        qryCount.setParameter("idCorresp",idCorrespondencia);
        qryCount.setParameter("idEmpresa",idEmpresa);
        qryCount.setParameter("dataAtualizacao",dataAtualizacao);
        
        // COUNT always returns one row, so no NoResultException can occur, and JPQL COUNT yields a
        // Long.
        return (Long) qryCount.getSingleResult();
	}
    /**
     * Builds a boolean predicate from the filter, loads the hits with anexo and correspondencia,
     * sorts them by the sortFields spec, and returns the requested page along with the total hit
     * count.
     */
    public Page<CorrespondenciaAnexo> fullText(final FiltroCorrespondenciaVO filtro, Pageable pageable, String sortFields) {
		SearchSession fullTxtSession = Search.session(em);

		// Pageable gives a long offset, which is narrowed to int for fetch below, so usable
		// offsets are limited to the int range.
		Long offset = pageable.getOffset();
		// With FETCH semantics the graph loads anexo and correspondencia together with each hit,
		// so reading them from the page does not trigger one lazy load per row.
		EntityGraph<CorrespondenciaAnexo> graph = em.createEntityGraph(CorrespondenciaAnexo.class);
		graph.addAttributeNodes("anexo");
		graph.addAttributeNodes("correspondencia");
		
	    SearchResult<CorrespondenciaAnexo> result = fullTxtSession.search(CorrespondenciaAnexo.class)
				.where(f -> {
					BooleanPredicateClausesStep<NonStaticMetamodelScope, ?> predicate = f.bool();
					// Company restriction: a must clause that holds one should per selected
					// company, so each hit belongs to at least one selected company.
					predicate.must(f.bool(b -> {
						for (Integer idEmp : filtro.getSelectedEmp() ) {
							b.should(f.match().field("id.idEmpresa").matching(idEmp));
						}						
					}));
					if (filtro.getDescricao() != null && !filtro.getDescricao().isEmpty()) {
						// The count of space-separated tokens picks the query type. Two or more,
						// such as "alpha beta", run a phrase query, so the words must appear
						// adjacent and in that order in one field. A single token runs a simple
						// query string with AND as its default operator.
						int desc = filtro.getDescricao().split(" ").length;
						if (desc > 1) {
							predicate.must(f.phrase()
									.fields("correspondencia.assunto", "correspondencia.observacao", "correspondencia.observacaoEncerramento",
											"correspondencia.observacaoProtocolo", "correspondencia.descricaoHistorico","correspondencia.historicoProtocolo", "correspondencia.observacaoResposta",
											"correspondencia.remetente", "correspondencia.destinatario", "anexo.nome", "anexo.descricao")
									.matching(filtro.getDescricao())
							);
						}else {
							// AND applies when analysis splits the single token into several
							// terms: every term must then be present, though not necessarily in
							// the same field.
							predicate.must(f.simpleQueryString().fields("correspondencia.assunto", "correspondencia.observacao", "correspondencia.observacaoEncerramento",
											"correspondencia.observacaoProtocolo", "correspondencia.descricaoHistorico", "correspondencia.historicoProtocolo", "correspondencia.observacaoResposta",
											"correspondencia.remetente", "correspondencia.destinatario", "anexo.nome", "anexo.descricao")
									.matching(filtro.getDescricao())
									.defaultOperator(BooleanOperator.AND)
							);
						}
					}
					// The content filter is a plain match on the indexed field conteudo.conteudo
					// and is ANDed with the description filter when both are given.
					if (filtro.getConteudo() != null && !filtro.getConteudo().isEmpty()) {
						predicate.must(f.match()
								.field("conteudo.conteudo")
								.matching(filtro.getConteudo())
						);
					}	
					// A correspondence or carta number switches off the whole else branch below.
					// Dates, types, attachment types, deadlines, entity, class, areas, contract
					// item, document, protocol and process are then ignored. Company, description,
					// content, status and approval status still apply.
					if (filtro.getNroCartaIdCorresp() != null && !filtro.getNroCartaIdCorresp().isEmpty()) {
						// The input is compared with RegExpUtil.onlyNumbers of itself. When the
						// two are equal, the id-or-minuta branch runs; otherwise the quoted-phrase
						// branch runs.
						String idCorresp = RegExpUtil.onlyNumbers(filtro.getNroCartaIdCorresp());
						// An input made only of digits matches either the correspondence id or the
						// minuta number. An all-digit value past the int range matches only the
						// minuta number.
						if (filtro.getNroCartaIdCorresp().equals(idCorresp)) {
							predicate.must(f.bool(b -> {
								try {
									b.should(f.match().field("id.idCorrespondencia")
												.matching(Integer.valueOf(idCorresp))
									);
								} catch (NumberFormatException nfeExc) {
									// fora da faixa de int: nao pode ser id da correspondencia
								}
								b.should(f.simpleQueryString().field("correspondencia.nroMinuta")
										.matching(idCorresp.toString())	
								);
							}));							
						} else {
							// Dots and slashes become spaces, and the whole value is wrapped in
							// double quotes, which simple query string treats as a phrase. For
							// example, "AB.12/7" becomes "\"AB 12 7\"", and the three parts must
							// appear in that order in nroMinuta.
							String cartaTxt = "\"" + filtro.getNroCartaIdCorresp().replaceAll("\\.", " ").replaceAll("/", " ") + "\"";
							predicate.must(f.simpleQueryString().field("correspondencia.nroMinuta")
									.matching(cartaTxt)	
							);
						}
					}
					else {
						if (filtro.getDatInicial() != null && filtro.getDatFinal() != null) {
							// Both dates must be set. tipoData then selects the field: null or 0
							// uses datRecebimento, 1 datFinalProtocolo, 2 datProtocoloReferencia,
							// 3 datResposta and 4 datHorEncerramento. Any other value adds no date
							// clause at all.
							if (filtro.getTipoData() != null && !filtro.getTipoData().equals(0)) {
								if (filtro.getTipoData().equals(1)) {
									predicate.must(f.range().field("correspondencia.datFinalProtocolo")
											.between(filtro.getDatInicial(), filtro.getDatFinal()));
								}
								else if (filtro.getTipoData().equals(2)) {
									predicate.must(f.range().field("correspondencia.datProtocoloReferencia")
											.between(filtro.getDatInicial(), filtro.getDatFinal()));
								}
								else if (filtro.getTipoData().equals(3)) {
									predicate.must(f.range().field("correspondencia.datResposta")
											.between(filtro.getDatInicial(), filtro.getDatFinal()));
								}
								else if (filtro.getTipoData().equals(4)) {
									predicate.must(f.range().field("correspondencia.datHorEncerramento")
											.between(filtro.getDatInicial(), filtro.getDatFinal()));
								}
							}else {
								predicate.must(f.range().field("correspondencia.datRecebimento")
										.between(filtro.getDatInicial(), filtro.getDatFinal()));							
							}
						}
						// Each multi-value filter here is a must around several should clauses, so
						// a hit has to match at least one of the listed values.
						if (filtro.getSelectedTipos() != null && !filtro.getSelectedTipos().isEmpty()) {
							predicate.must(f.bool(b -> {
								for (Integer idTipo : filtro.getSelectedTipos() ) {
									b.should(f.match().field("correspondencia.idTipoCorrespondencia").matching(idTipo));
								}						
							}));
						}	
						if (filtro.getSelectedTiposAnexo() != null && !filtro.getSelectedTiposAnexo().isEmpty()) {
							predicate.must(f.bool(b -> {
								for (String tipoAnx : filtro.getSelectedTiposAnexo() ) {
									b.should(f.match().field("tipoAnexo").matching(tipoAnx));
								}						
							}));
						}
						// Each deadline entry is reduced with RegExpUtil.onlyNumbers. Entries that
						// become empty are skipped, and the rest are matched as integers against
						// correspondencia.prazo.
						if (filtro.getDiasPrazo() != null && !filtro.getDiasPrazo().isEmpty()) {
							predicate.must(f.bool(b -> {
								for (String prazo : filtro.getDiasPrazo() ) {
									String prazoInt = RegExpUtil.onlyNumbers(prazo); 
									if (!prazoInt.isEmpty()) {										
										b.should(f.match()
												.field("correspondencia.prazo")
												.matching(Integer.valueOf(prazoInt))
										);
									}
								}						
							}));
						}			
						if (filtro.getIdEntidade() != null) {
							predicate.must(f.match().field("correspondencia.idEntidade")
									.matching(filtro.getIdEntidade())
							);
						}
						if (filtro.getClasseDocto() != null &&  !filtro.getClasseDocto().isEmpty()) {
							predicate.must(f.match().field("correspondencia.tipoCorrespondencia.classe")
									.matching(filtro.getClasseDocto())
							);	
						}
						if (filtro.getAreasFiltro() != null && !filtro.getAreasFiltro().isEmpty()) {
							predicate.must(f.bool(b -> {
								for (Integer idArea : filtro.getAreasFiltro() ) {
									b.should(f.match().field("correspondencia.idArea").matching(idArea));
								}						
							}));	
						}
						// The contract item text matches either the work's itemPer or its
						// description.
						if (filtro.getItemContrato() != null && !filtro.getItemContrato().isEmpty()) {
							predicate.must(f.bool(b -> {
									b.should(f.match().field("correspondencia.obra.itemPer").matching(filtro.getItemContrato()));
									b.should(f.match().field("correspondencia.obra.descricao").matching(filtro.getItemContrato()));
							}));
						}
						// Same quoting as the carta number: dots and slashes become spaces inside
						// a quoted phrase. The phrase is matched against the correspondence's own
						// document number or its reference document number.
						if (filtro.getNroDocumento() != null && !filtro.getNroDocumento().isEmpty()) {
							String doctoTxt = "\"" + filtro.getNroDocumento().replaceAll("\\.", " ").replaceAll("/", " ") + "\"";							
							predicate.must(f.bool(b -> {
									b.should(f.simpleQueryString().field("correspondencia.nroDocumento").matching(doctoTxt));
									b.should(f.simpleQueryString().field("correspondencia.nroDocumentoReferencia").matching(doctoTxt));
							}));
						}	
						// The protocol value may match any of three fields: the external, internal
						// or reference protocol number.
						if (filtro.getProtocolo() != null && !filtro.getProtocolo().isEmpty()) {
							predicate.must(f.bool(b -> {
								b.should(f.match().field("correspondencia.nroProtocolo").matching(filtro.getProtocolo()));
								b.should(f.match().field("correspondencia.nroProtocoloInterno").matching(filtro.getProtocolo()));
								b.should(f.match().field("correspondencia.nroProtocoloReferencia").matching(filtro.getProtocolo()));
							}));							
						}	
						if (filtro.getProcesso() != null && !filtro.getProcesso().isEmpty()) {								
							predicate.must(f.bool(b -> {
								b.should(f.match().field("correspondencia.nroProcesso").matching(filtro.getProcesso()));
							}));
						}
					}
					// Status and approval status sit outside the else branch, so they apply even
					// when a carta number is searched. A hit must carry one of the listed codes.
					if (filtro.getStatus() != null && !filtro.getStatus().isEmpty()) {
						predicate.must(f.bool(b -> {
							for (Integer idStatus : filtro.getStatus() ) {
								b.should(f.match().field("correspondencia.status").matching(idStatus));
							}						
						}));						
					}	
					if (filtro.getStatusAprovacao() != null && !filtro.getStatusAprovacao().isEmpty()) {
						predicate.must(f.bool(b -> {
							for (Integer statusAprova : filtro.getStatusAprovacao() ) {
								b.should(f.match().field("correspondencia.statusAprovacao").matching(statusAprova));
							}						
						}));						
					}
					return predicate;
				})
				.loading(o -> o.graph(graph, GraphSemantic.FETCH))
				.sort(f -> {
					// sortFields is a semicolon-separated list of "field" or "field=direction"
					// entries. A direction containing DESC sorts descending, any other direction
					// ascending, and a bare field uses the default order. For example, "a=DESC;b"
					// sorts by a descending, then by b. Null, empty or "{}" falls back to
					// id.idCorrespondencia.
					if (sortFields != null && !sortFields.isEmpty() && !sortFields.equals("{}")) {
						String[] fields = sortFields.split(";");
						CompositeSortComponentsStep<NonStaticMetamodelScope, ?> comp = f.composite();
						for (String field : fields) {
							if (field.contains("=")) {
								String[]  ordFields = field.split("=");
								if (ordFields[1].contains("DESC")) {
									comp.add(f.field(ordFields[0]).desc());
								}else {
									comp.add(f.field(ordFields[0]).asc());
								}
							}else {
								comp.add(f.field(field));
							}
						}
						return comp;
					}else {
						return f.field("id.idCorrespondencia");
					}						
				})
				.fetch(offset.intValue(), pageable.getPageSize());
		
		// PageImpl works out the page count from the total hit count, not from the size of the hit
		// list.
		return new PageImpl<>(result.hits(), pageable, result.total().hitCount());
	}
    
    /**
     * Reindexar registros Full Text Search.
     * 
     * @throws InterruptedException
     */
    public void rebuildIndexes() throws InterruptedException {
		// Reindexes every CorrespondenciaAnexo with 3 loading threads and batches of 30 entities.
		// It ignores the second-level cache and uses an 1800-second transaction timeout.
		// startAndWait blocks until indexing ends and throws InterruptedException if the thread is
		// interrupted.
		SearchSession searchSession = Search.session(em);
		searchSession.massIndexer(CorrespondenciaAnexo.class)
				.batchSizeToLoadObjects(30).cacheMode(CacheMode.IGNORE).threadsToLoadObjects(3)
				.transactionTimeout(1800).startAndWait();
	}
    
    /**
     * Indexar conteudo do anexo da correspondencia
     * @param idEmpresa
     * @param idCorrespondencia
     * @param seqAnexo
     */
    public void manualIndex(Integer idEmpresa, Integer idCorrespondencia, Integer seqAnexo) {
 	   	// getReference builds the key from its three parts without querying the row. addOrUpdate
 	   	// then queues that entity in this session's indexing plan rather than indexing it during
 	   	// this call.
 	   	SearchSession searchSession = Search.session(em);
 	   	SearchIndexingPlan indexingPlan = searchSession.indexingPlan();
 	   	try {
 		   	CorrespondenciaAnexo correspAnexo = em.getReference(CorrespondenciaAnexo.class,
 		   			new CorrespondenciaAnexoPK(idEmpresa, idCorrespondencia, seqAnexo));
 		   indexingPlan.addOrUpdate(correspAnexo);
 	   } catch (RuntimeException exc) {
 		   // Runtime failures are logged and swallowed, so the database updates made by the caller
 		   // are kept even when queuing for the index fails.
 		   LOG.error("runExc", exc);
 	   }
    }

    /**
     * Obter registro pelo anexo
     * @param idEmpresa
     * @param idAnexo
     * @return registro de anexo
     */
	public CorrespondenciaAnexo getByAnexo(Integer idEmpresa, Integer idAnexo) {
    	// Finds the attachment row that links a stored file id to a company. More than one such
    	// row in the company raises NonUniqueResultException.
    	StringBuilder sqlId = new StringBuilder();
    	sqlId.append(" FROM CorrespondenciaAnexo corAnx ");
		sqlId.append(" WHERE corAnx.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND corAnx.idAnexo = :idAnexo ");
		
		Query qryId = em.createQuery(sqlId.toString());
	    qryId.setParameter("idEmpresa",idEmpresa);
        qryId.setParameter("idAnexo", idAnexo);
        
        try {
        	return (CorrespondenciaAnexo) qryId.getSingleResult();
        }catch (NoResultException nreExc) {
        	return null;
        }
    }
	
	/**
	 * Unlike saveAnexo, this neither sets the registration time or user nor assigns a sequence.
	 * The immediate flush makes database errors surface here rather than at commit, and the
	 * argument is returned instead of the merged copy.
	 */
	public CorrespondenciaAnexo update(CorrespondenciaAnexo correspondenciaAnexo) {
		em.merge(correspondenciaAnexo);
		em.flush();
		return correspondenciaAnexo;
	}
	

	/**
	 * Clears the after-closing mark of every attachment of the correspondence.
	 */
	public void zerarMarcaPosEncerramento(Integer idEmpresa, Integer idCorrespondencia) {
		// Only rows where posEncerramento is 1 are touched; other values are left as they are. No
		// flush or reindex follows, and instances already loaded keep their old value.
		Query qryUpd = em.createQuery(" UPDATE CorrespondenciaAnexo SET posEncerramento = 0 "
				+ " WHERE id.idEmpresa = :idEmpresa AND id.idCorrespondencia = :idCorrespondencia "
				+ "   AND posEncerramento = 1 ");
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorrespondencia", idCorrespondencia);
		qryUpd.executeUpdate();
	}

	/**
	 * Key texts (CorrespondenciaPK.getKeyTxt) of the given correspondences that have an active
	 * minuta, that is an attachment of type TIPO_CARTA_RESPOSTA. Null keys are skipped.
	 */
	public Set<String> findChavesComMinutaAtiva(List<CorrespondenciaPK> chavesCorrespondencia) {
		// A null or empty key list returns an empty set without running any query.
		Set<String> chaves = new HashSet<String>();
		if (chavesCorrespondencia == null || chavesCorrespondencia.isEmpty()) {
			return chaves;
		}
		// Ids are grouped by company so each query binds a single company. Duplicate ids stay in
		// the lists, but the DISTINCT select and the Set collapse any duplicate results.
		Map<Integer, List<Integer>> idsPorEmpresa = new HashMap<Integer, List<Integer>>();
		for (CorrespondenciaPK chave : chavesCorrespondencia) {
			if (chave != null && chave.getIdEmpresa() != null && chave.getIdCorrespondencia() != null) {
				idsPorEmpresa.computeIfAbsent(chave.getIdEmpresa(), id -> new ArrayList<Integer>()).add(chave.getIdCorrespondencia());
			}
		}
		// The query text is built once and reused for every company and batch.
		StringBuilder sqlMin = new StringBuilder();
		sqlMin.append(" SELECT DISTINCT ca.id.idEmpresa, ca.id.idCorrespondencia ");
		sqlMin.append(" FROM CorrespondenciaAnexo ca ");
		sqlMin.append(" WHERE ca.id.idEmpresa = :idEmpresa ");
		sqlMin.append("   AND ca.id.idCorrespondencia IN :idsCorrespondencia ");
		sqlMin.append("   AND ca.tipoAnexo = :tipoAnexo ");
		// The IN list is cut into batches of 1000 ids.
		for (Map.Entry<Integer, List<Integer>> idsEmpresa : idsPorEmpresa.entrySet()) {
			List<Integer> ids = idsEmpresa.getValue();
			// For example, 2500 ids for one company run three queries over the sublists 0–999,
			// 1000–1999 and 2000–2499.
			for (int i = 0; i < ids.size(); i += 1000) {
				Query qryMin = em.createQuery(sqlMin.toString());
				qryMin.setParameter("idEmpresa", idsEmpresa.getKey());
				qryMin.setParameter("idsCorrespondencia", ids.subList(i, Math.min(i + 1000, ids.size())));
				qryMin.setParameter("tipoAnexo", TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
				// Each row holds idEmpresa and idCorrespondencia in that order. They are rebuilt
				// into a CorrespondenciaPK so the text matches getKeyTxt of the caller's own keys.
				for (Object[] row : (List<Object[]>) qryMin.getResultList()) {
					chaves.add(new CorrespondenciaPK((Integer) row[0], (Integer) row[1]).getKeyTxt());
				}
			}
		}
		return chaves;
	}
}
