/*
 * Data access for licences and the records around them: their statuses, their links to works
 * (LicencaObra) and their documents (LicencaDocumento). Reads build JPQL strings, often with LEFT
 * JOIN FETCH so related objects arrive already loaded and rows with missing associations still
 * match. Saves stamp audit time and user before persisting or merging. Sequence numbers for new
 * rows are computed as the current maximum plus one, with 1 when nothing exists yet.
 */
package br.com.galmetec.gesconsys.business.dao.licencas;

import br.com.galmetec.gesconsys.beans.licencas.LicencaDocumento;
import br.com.galmetec.gesconsys.beans.licencas.LicencaObra;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.StatusLicenca;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Besides the inherited CRUD keyed by Integer, getById and delete are overridden to go through the
 * EntityManager directly.
 */
@Repository
public class LicencaDAO extends SimpleJpaRepository<Licenca, Integer> {

	/**
	 * The same EntityManager handed to the superclass; every query and write in this class goes
	 * through it.
	 */
	private EntityManager em;

	public LicencaDAO( EntityManager entityManager ) {
		super( Licenca.class, entityManager );
		em = entityManager;
	}

	/**
	 * Unlike the inherited lookup, returns null when no licence has this id instead of failing.
	 */
	@Override
	public Licenca getById( final Integer idLicenca ) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append( " FROM Licenca lic " );
		// LEFT JOIN FETCH keeps licences whose entity, company, work, substitute or correspondence
		// type is absent, and loads those that exist in the same query.
		sqlCond.append( " LEFT JOIN FETCH lic.entidade AS ent " );
		sqlCond.append( " LEFT JOIN FETCH lic.empresa AS emp " );
		sqlCond.append( " LEFT JOIN FETCH lic.obra AS obr " );
		sqlCond.append( " LEFT JOIN FETCH lic.substituta AS sub " );
		sqlCond.append( " LEFT JOIN FETCH lic.tipoCorrespondencia AS tcp " );
		sqlCond.append( " WHERE lic.id = :idLicenca" );

		Query qryCond = em.createQuery( sqlCond.toString() );
		qryCond.setParameter( "idLicenca", idLicenca );

		try {
			return (Licenca) qryCond.getSingleResult();
		} catch ( NoResultException nreExc ) {
			return null;
		}
	}

	/**
	 * Only the company list is mandatory; each other filter is appended only when its argument is
	 * present, and the binding block below repeats the same tests so that every bound name exists
	 * in the query text.
	 */
	public List<Licenca> findAll( List<Integer> empresas, String search, Integer idEntidade, String nroProcesso, Integer tipoLicenca, LocalDate datInicial, LocalDate datFinal, Integer tipoIntervalo, Integer status, List<Integer> tipoLicencaId ) {
		StringBuilder sqlLic = new StringBuilder();
		sqlLic.append( " FROM Licenca lic " );
		sqlLic.append( "   LEFT JOIN FETCH lic.entidade AS ent " );
		sqlLic.append( "   LEFT JOIN FETCH lic.empresa AS emp " );
		sqlLic.append( "   LEFT JOIN FETCH lic.obra AS obr " );
		sqlLic.append( "   LEFT JOIN FETCH lic.status AS sta " );
		sqlLic.append( "   LEFT JOIN FETCH lic.tipoCorrespondencia AS tcp " );
		sqlLic.append( " WHERE lic.idEmpresa IN (:empresas) " );

		// A null or whitespace-only search adds no text filter; otherwise observation and licence
		// number are matched case-insensitively.
		if ( search != null && !search.trim().isEmpty() ) {
			sqlLic.append( " AND (UPPER(lic.observacao) LIKE :search" );
			sqlLic.append( "   OR UPPER(lic.nroLicenca) LIKE :search" );
			sqlLic.append( " ) " );
		}
		if ( datInicial != null && datFinal != null ) {
			// tipoIntervalo null or 0 filters on due date, 1 on issue date; any other value, e.g.
			// 2, adds no date condition even when both dates are given.
			if ( tipoIntervalo == null || tipoIntervalo.intValue() == 0 ) {
				sqlLic.append( " AND lic.dataVencimento BETWEEN :dataInicial AND :dataFinal " );
			} else if ( tipoIntervalo.intValue() == 1 ) {
				sqlLic.append( " AND lic.dataEmissao BETWEEN :dataInicial AND :dataFinal " );
			}
		}

		if ( nroProcesso != null && !nroProcesso.trim().isEmpty() ) {
		    sqlLic.append( " AND (UPPER (lic.nroProcesso) LIKE :nroProcesso) " );
        }
		if ( tipoLicenca != null ) {
			sqlLic.append( " AND lic.idClasseLicenca = :tipoLicenca" );
		}
		if ( idEntidade != null ) {
			sqlLic.append( " AND lic.idOrgaoEmissor = :idEntidade" );
		}
		if ( status != null ) {
			sqlLic.append( " AND lic.idStatusLicenca = :status" );
		}
		// An empty type list is treated like null, so no type condition is added.
		if ( tipoLicencaId != null && !tipoLicencaId.isEmpty() ) {
			sqlLic.append( " AND lic.tipoCorrespondencia.id.idTipoDocumento IN (:tipoLicencaId)" );
		}


		sqlLic.append( " ORDER BY lic.nroLicenca " );

		Query qryCond = em.createQuery( sqlLic.toString() );
		qryCond.setParameter( "empresas", empresas );

		if ( search != null && !search.trim().isEmpty() ) {
			// The term is uppercased and wrapped in wildcards but not trimmed: "abc" becomes
			// "%ABC%", while " ab" becomes "% AB%".
			qryCond.setParameter( "search", "%" + search.toUpperCase() + "%" );
		}
		// the period parameters exist in the query only when the period filter was appended above
		if ( datInicial != null && datFinal != null
				&& ( tipoIntervalo == null || tipoIntervalo.intValue() == 0 || tipoIntervalo.intValue() == 1 ) ) {
			qryCond.setParameter( "dataInicial", datInicial );
			qryCond.setParameter( "dataFinal", datFinal );
		}
		if ( idEntidade != null ) {
			qryCond.setParameter( "idEntidade", idEntidade );
		}
		if ( nroProcesso != null && !nroProcesso.trim().isEmpty() ) {
            qryCond.setParameter( "nroProcesso", "%" + nroProcesso.toUpperCase() + "%" );
        }
		if ( tipoLicenca != null ) {
			qryCond.setParameter( "tipoLicenca", tipoLicenca );
		}
		if ( status != null ) {
			qryCond.setParameter( "status", status );
		}
		if ( tipoLicencaId != null && !tipoLicencaId.isEmpty() ) {
			qryCond.setParameter( "tipoLicencaId", tipoLicencaId );
		}

		return qryCond.getResultList();
	}

	/**
	 * A null id means a new licence, which is persisted and returned as the same instance; an
	 * existing one is merged, so callers must use the returned managed copy rather than the
	 * argument.
	 */
	public Licenca save( Licenca licenca, Integer idUsuario ) {
		if ( licenca.getId() == null ) {
			// The id comes from the entity's table generator: merging a new licence with an id
			// set by hand is taken as a stale update of a row that does not exist.
			licenca.setDatHorCadastro( LocalDateTime.now() );
			licenca.setIdUsuarioIns( idUsuario );
			em.persist( licenca );
			return licenca;
		} else {
			licenca.setDatHorAlteracao( LocalDateTime.now() );
			licenca.setIdUsuarioUpd( idUsuario );
		}
        return em.merge( licenca );
	}

	/**
	 * Returns the highest licence id among this company's licences plus one, e.g. 41 gives 42.
	 */
	public Integer getNextSeq( Integer idEmpresa ) {
		StringBuilder sqlLic = new StringBuilder();
		sqlLic.append( " SELECT MAX(lic.id) " );
		sqlLic.append( " FROM Licenca lic " );
		sqlLic.append( " WHERE lic.idEmpresa = :idEmpresa " );

		Integer lastArq;
		Query qryLic = em.createQuery( sqlLic.toString() );
		qryLic.setParameter( "idEmpresa", idEmpresa );
		try {
			// An aggregate query yields one row even with no matching licences, holding null,
			// which the ternary below turns into 1.
			lastArq = (Integer) qryLic.getSingleResult();
		} catch ( NoResultException nreExc ) {
			lastArq = null;
		}
		return ((lastArq == null) ? 1 : ++lastArq);
	}

	/**
	 * em.remove needs a managed entity; a detached licence must be reloaded or merged first.
	 */
	@Override
	public void delete( Licenca licenca ) {
		em.remove( licenca );
	}

	/**
	 * Returns null when no status has this id.
	 */
	public StatusLicenca getStatusById( final Integer idStatus ) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append( " FROM StatusLicenca sta " );
		sqlCond.append( " WHERE sta.id = :idStatus" );

		Query qryCond = em.createQuery( sqlCond.toString() );
		qryCond.setParameter( "idStatus", idStatus );

		try {
			return (StatusLicenca) qryCond.getSingleResult();
		} catch ( NoResultException nreExc ) {
			return null;
		}
	}

	/**
	 * Without a search term every status is returned, in no set order; with one, descriptions are
	 * matched uppercased with wildcards on both sides.
	 */
	public List<StatusLicenca> findStatus(	String search) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append( " FROM StatusLicenca sta " );

		if ( search != null && !search.trim().equals( "" ) ) {
			sqlCond.append( " WHERE UPPER(sta.descricao) LIKE :search " );
		}

		Query qryCond = em.createQuery( sqlCond.toString() );

		if ( search != null && !search.trim().equals( "" ) ) {
			qryCond.setParameter( "search", "%" + search.toUpperCase() + "%" );
		}

		return qryCond.getResultList();
	}

	/**
	 * Unlike save, new and existing statuses both go through merge; the returned instance is the
	 * managed one.
	 */
	public StatusLicenca saveStatus( StatusLicenca status, Integer idUsuario ) {
		if ( status.getId() == null ) {
			status.setDatHorCadastro( LocalDateTime.now() );
			status.setIdUsuarioIns( idUsuario );
		} else {
			status.setDatHorAlteracao( LocalDateTime.now() );
			status.setIdUsuarioUpd( idUsuario );
		}
		status =  em.merge( status );
		return status;
	}

	public void deleteStatus( StatusLicenca status ) {
		em.remove( status );
	}

	/**
	 * Matches the licence number exactly within one company.
	 */
	public Licenca getByNro( Integer idEmpresa, String nroLicenca ) {
		StringBuilder sqlByNro = new StringBuilder();
		sqlByNro.append( " FROM Licenca lic " );
		sqlByNro.append( "   LEFT JOIN FETCH lic.entidade AS ent " );
		sqlByNro.append( "   LEFT JOIN FETCH lic.empresa AS emp " );
		sqlByNro.append( "   LEFT JOIN FETCH lic.tipoCorrespondencia AS tcp " );
		sqlByNro.append( " WHERE lic.idEmpresa = :idEmpresa AND lic.nroLicenca = :nroLicenca" );

		Query qryCond = em.createQuery( sqlByNro.toString() );
		qryCond.setParameter( "idEmpresa", idEmpresa );
		qryCond.setParameter( "nroLicenca", nroLicenca );

		try {
			return (Licenca) qryCond.getSingleResult();
		} catch ( NonUniqueResultException nurExc ) {
			// When several licences share the number, the query runs again and the first row is
			// returned; with no ORDER BY, which one comes first is left to the database.
			return (Licenca) qryCond.getResultList().get( 0 );
		} catch ( NoResultException nreExc ) {
			return null;
		}
	}



	/**
	 * Returns every work link of the licence, with its work, contract and licence loaded.
	 */
	public List<LicencaObra> findObrasByLicenca( Integer idLicenca ) {
		StringBuilder sqlLic = new StringBuilder();
		sqlLic.append( " FROM LicencaObra lic " );
		sqlLic.append( "   LEFT JOIN FETCH lic.obra AS obr " );
		sqlLic.append( "   LEFT JOIN FETCH lic.contrato AS ctr " );
		sqlLic.append( "   LEFT JOIN FETCH lic.licenca AS lca " );
		sqlLic.append( " WHERE lic.id.idLicenca = :idLicenca" );

		Query qryLic = em.createQuery( sqlLic.toString() );
		qryLic.setParameter( "idLicenca", idLicenca );

		return qryLic.getResultList();
	}

	/**
	 * All three parts of the composite key must match; null when no link does.
	 */
	public LicencaObra getLicencaObraById( Integer idLicenca, Integer seqObra, Integer idEmpresa ) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append( " FROM LicencaObra lic " );
		sqlCond.append( "   LEFT JOIN FETCH lic.obra AS obr " );
		sqlCond.append( "   LEFT JOIN FETCH lic.licenca AS linc " );
		sqlCond.append( "   LEFT JOIN FETCH lic.contrato AS ctr " );
		sqlCond.append( " WHERE lic.id.idLicenca = :idLicenca " );
		sqlCond.append( "   AND lic.id.idEmpresa = :idEmpresa " );
		sqlCond.append( "   AND lic.id.sequencia = :seqObra " );

		Query qryCond = em.createQuery( sqlCond.toString() );
		qryCond.setParameter( "idLicenca", idLicenca );
		qryCond.setParameter( "seqObra", seqObra );
		qryCond.setParameter( "idEmpresa", idEmpresa );

		try {
			return (LicencaObra) qryCond.getSingleResult();
		} catch ( NoResultException nreExc ) {
			return null;
		}
	}

	/**
	 * getId() must be set before calling. Creation stamps are written only once, when the creation
	 * time is still empty; no alteration stamp is kept.
	 */
	public LicencaObra saveLicencaObra( LicencaObra licencaObra, Integer idUsuario ) {
		if( licencaObra.getDatHorCadastro() == null ) {
			licencaObra.setDatHorCadastro( LocalDateTime.now() );
			licencaObra.setIdUsuarioIns( idUsuario );
		}
		// Both null and 1 count as unassigned: with links numbered 1 and 2 already stored, a link
		// passed with sequence 1 is renumbered to 3, while the first link of a licence gets 1 and
		// keeps it.
		if( licencaObra.getId().getSequencia() == null || licencaObra.getId().getSequencia().intValue() == 1 ) {
			licencaObra.getId().setSequencia( getNextLicObra( licencaObra.getId().getIdLicenca() ) );
		}
		return em.merge( licencaObra );
	}

	/**
	 * Highest link sequence of the licence plus one, or 1 when it has none; the typed query
	 * removes the cast used elsewhere.
	 */
	public Integer getNextLicObra( Integer idLicenca ) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append( " SELECT MAX(licOb.id.sequencia)" );
		sqlMax.append( " FROM LicencaObra licOb " );
		sqlMax.append( " WHERE licOb.id.idLicenca = :idLicenca " );

		Integer lastArq;

		TypedQuery<Integer> qryMax = em.createQuery( sqlMax.toString(), Integer.class );
		qryMax.setParameter( "idLicenca", idLicenca );
		try {
			lastArq = qryMax.getSingleResult();
		} catch ( NoResultException nreExc ) {
			lastArq = null;
		}
		return ( lastArq == null ) ? 1 : ++lastArq;
	}

	public void deleteLicencaObra( LicencaObra lic ) {
		em.remove( lic );
	}

	/**
	 * Returns the company's licences whose idObra equals the given item id, without fetch joins,
	 * so associations load on access.
	 */
	public List<Licenca> findLicencasByItemContrato( Integer idEmpresa, Integer idItemContrato ) {
		StringBuilder sqlLic = new StringBuilder();
		sqlLic.append( " FROM Licenca lic " );
		sqlLic.append( " WHERE lic.idEmpresa = :idEmpresa");
		sqlLic.append( "   AND lic.idObra = :idItemContrato " );

		TypedQuery<Licenca> qryLic = em.createQuery( sqlLic.toString(), Licenca.class );
		qryLic.setParameter( "idEmpresa", idEmpresa );
		qryLic.setParameter( "idItemContrato", idItemContrato );

		return qryLic.getResultList();
	}

	/**
	 * Same audit rule as saveLicencaObra, but only a null sequence is numbered, so a document with
	 * sequence 1 keeps it.
	 */
	public LicencaDocumento saveDocumento( LicencaDocumento arquivo, Integer idUsuario ) {
		if ( arquivo.getDatHorCadastro() == null ) {
			arquivo.setDatHorCadastro( LocalDateTime.now() );
			arquivo.setIdUsuarioIns( idUsuario );
		}
		if ( arquivo.getId().getSequencia() == null ) {
			arquivo.getId().setSequencia( getNextDocCond( arquivo.getId().getIdLicenca() ) );
		}
		return em.merge( arquivo );
	}

	/**
	 * Highest document sequence of the licence plus one, e.g. documents 1 to 3 give 4; none gives
	 * 1.
	 */
	public Integer getNextDocCond( Integer idLicenca ) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append( " SELECT MAX(lic.id.sequencia)" );
		sqlMax.append( " FROM LicencaDocumento lic " );
		sqlMax.append( " WHERE lic.id.idLicenca = :idLicenca " );

		Integer lastArq;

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
	 * Returns the work links of the given companies, each with its licence and work loaded; a null
	 * idObra returns the links of all works.
	 */
	public List<LicencaObra> findLicencasByObra( Integer idObra, List<Integer> empresas ) {
		StringBuilder sqlLic = new StringBuilder();
		sqlLic.append( " FROM LicencaObra lob " );
		sqlLic.append( " LEFT JOIN FETCH lob.licenca as lic " );
		sqlLic.append( " LEFT JOIN FETCH lob.obra as obr " );
		sqlLic.append( " WHERE lob.id.idEmpresa IN (:empresas) " );
		if( idObra != null ) {
			sqlLic.append( "  AND lob.idObra = :idObra " );
		}

		TypedQuery<LicencaObra> qryLic = em.createQuery( sqlLic.toString(), LicencaObra.class );
		qryLic.setParameter( "empresas", empresas );
		if( idObra != null ) {
			qryLic.setParameter( "idObra", idObra );
		}
		return qryLic.getResultList();
	}

}
