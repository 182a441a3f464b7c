/*
 * Reads and writes the documents attached to a licence, keyed by licence id plus a per-licence
 * sequence, using JPQL on the injected EntityManager. save stamps the creation time and user only
 * once. When the sequence is unset, save numbers the document through getNextDocto before merging.
 * getById returns null when nothing matches. findDocumentos builds its filter text and binds its
 * parameters under matching conditions, so the two blocks have to change together.
 */
package br.com.galmetec.gesconsys.business.dao.licencas;

import br.com.galmetec.gesconsys.beans.licencas.LicencaDocumento;
import br.com.galmetec.gesconsys.beans.licencas.LicencaDocumentoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class LicencaDocumentoDAO extends SimpleJpaRepository<LicencaDocumento, LicencaDocumentoPK> {

	private EntityManager em;

	public LicencaDocumentoDAO( EntityManager entityManager ) {
		super( LicencaDocumento.class, entityManager );
		em = entityManager;
	}

	/**
	 * Returns all documents of a licence, with each attachment fetched.
	 */
	public List<LicencaDocumento> findDocumentosByLicenca( Integer idLicenca ) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append( " FROM LicencaDocumento car " );
		sqlCond.append( " LEFT JOIN FETCH car.anexo AS anx " );
		sqlCond.append( " WHERE car.id.idLicenca = :idLicenca" );

		Query qryCond = em.createQuery( sqlCond.toString() );
		qryCond.setParameter( "idLicenca", idLicenca );
		return qryCond.getResultList();
	}

	/**
	 * MAX over no rows gives null, which becomes 1. Otherwise the result is the highest sequence
	 * plus one, so 4 gives 5.
	 */
	public Integer getNextDocto( Integer idLicenca ) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append( " SELECT MAX(arq.id.sequencia)" );
		sqlMax.append( " FROM LicencaDocumento arq " );
		sqlMax.append( " WHERE arq.id.idLicenca = :idLicenca " );

		Integer lastArq = null;
		Query qryMax = em.createQuery( sqlMax.toString() );
		qryMax.setParameter( "idLicenca", idLicenca );
		try {
			lastArq = (Integer) qryMax.getSingleResult();
		} catch ( NoResultException nreExc ) {
			lastArq = null;
		}
		return ( lastArq == null ) ? 1 : ++lastArq;
	}

	/**
	 * Creation time and user are set only while the creation time is empty. The merged, managed
	 * copy is returned, and the caller should keep that one.
	 */
	public LicencaDocumento save( LicencaDocumento arquivo, Integer idUsuario ) {
		if ( arquivo.getDatHorCadastro() == null ) {
			arquivo.setDatHorCadastro( LocalDateTime.now() );
			arquivo.setIdUsuarioIns( idUsuario );
		}
		if ( arquivo.getId().getSequencia() == null ) {
			arquivo.getId().setSequencia( getNextDocto( arquivo.getId().getIdLicenca() ) );
		}
		return em.merge( arquivo );
	}

	/**
	 * Looks up a document by licence and sequence with its attachment fetched, and returns null if
	 * it is absent.
	 */
	public LicencaDocumento getById( Integer idLicenca, Integer seqArquivo ) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append( " FROM LicencaDocumento cond " );
		sqlCond.append( " LEFT JOIN FETCH cond.anexo AS anx " );
		sqlCond.append( " WHERE cond.id.idLicenca = :idLicenca" );
		sqlCond.append( " AND cond.id.sequencia = :seqArquivo" );

		Query qryCond = em.createQuery( sqlCond.toString() );
		qryCond.setParameter( "idLicenca", idLicenca );
		qryCond.setParameter( "seqArquivo", seqArquivo );
		try {
			return (LicencaDocumento) qryCond.getSingleResult();
		} catch ( NoResultException nreExc ) {
			return null;
		}
	}

	/**
	 * em.remove accepts only a managed instance, for example one loaded by getById in the same
	 * persistence context.
	 */
	public void deleteDocumento( LicencaDocumento doc ) {
		em.remove( doc );
	}

	/**
	 * Lists documents of one company's licences. Each optional filter applies only when its
	 * argument is non-null, and areas must not be null because isEmpty is called on it. descricao
	 * and descricaoArquivo are bound as given but compared with upper-cased columns. The caller
	 * therefore supplies upper case and any % wildcards.
	 */
	public List<LicencaDocumento> findDocumentos( Integer idEmpresa, LocalDate dataInicial, LocalDate dataFinal, String area, String descricao, String descricaoArquivo, List<Integer> areas ) {
		StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append( " FROM LicencaDocumento anx " );
		sqlAnexo.append( " LEFT JOIN FETCH anx.licenca AS lic " );
		sqlAnexo.append( " LEFT JOIN FETCH anx.anexo AS ann " );
		sqlAnexo.append( " WHERE lic.idEmpresa = :idEmpresa " );
		if ( dataInicial != null && dataFinal != null ) {
			sqlAnexo.append( " AND anx.datHorCadastro BETWEEN :dataInicial AND :dataFinal " );
		}
		if ( descricao != null ) {
			sqlAnexo.append( " AND (UPPER(lic.descricao) LIKE :descricao)" );
		}
		if ( !areas.isEmpty() ) {
			sqlAnexo.append( " AND lic.idArea IN (:areas) " );
		}
		if ( descricaoArquivo != null ) {
			// The same pattern is tried against the attachment's description and against its file
			// name.
			sqlAnexo.append( " AND (UPPER(ann.descricao) LIKE :descricaoArquivo  " );
			sqlAnexo.append( " OR UPPER(ann.nome) LIKE :descricaoArquivo  " );
			sqlAnexo.append( " )" );
		}
		Query qryAnexo = em.createQuery( sqlAnexo.toString() );
		qryAnexo.setParameter( "idEmpresa", idEmpresa );
		if ( dataInicial != null && dataFinal != null ) {
			qryAnexo.setParameter( "dataInicial", dataInicial );
			qryAnexo.setParameter( "dataFinal", dataFinal );
		}
		if ( descricao != null ) {
			qryAnexo.setParameter( "descricao", descricao );
		}
		if ( descricaoArquivo != null ) {
			qryAnexo.setParameter( "descricaoArquivo", descricaoArquivo );
		}
		if ( !areas.isEmpty() ) {
			qryAnexo.setParameter( "areas", areas );
		}

		return qryAnexo.getResultList();
	}

}
