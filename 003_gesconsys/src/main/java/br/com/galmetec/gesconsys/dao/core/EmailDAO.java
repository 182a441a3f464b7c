/*
 * Data access for the e-mail queue, built on Spring Data JPA with custom JPQL run through the same
 * EntityManager. save assigns a per-company id and default priority before merging, while the
 * update methods change send status, error details or stored body in bulk by the (idEmpresa,
 * idEmail) key. Finder methods serve listing screens and a sender loop: findEmailsPendentes picks
 * aged unsent or failed messages, and updateEnvio/updateMailError record the outcome. Recipients,
 * external addresses and body content are child rows keyed by the same e-mail id;
 * getNextSeqExterno numbers the external rows within one e-mail.
 */
package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailConteudo;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.EmailExterno;
import br.com.galmetec.gesconsys.beans.core.mail.EmailPK;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class EmailDAO extends SimpleJpaRepository<Email, EmailPK> {

    /**
     * Same EntityManager handed to the superclass, kept so the custom JPQL and merges share its
     * persistence context.
     */
    private EntityManager em;

    public EmailDAO(final EntityManager entityManager) {
        super(Email.class, entityManager);
        this.em = entityManager;
    }
    
    @Override
    public Email save(Email email) {
    	// A null idEmail marks a new e-mail; existing ids are kept, so merge updates the row
    	// instead of inserting.
    	if (email.getId().getIdEmail() == null) {
    		email.getId().setIdEmail(getNextId(email.getId().getIdEmpresa()));
    	}
    	if (email.getPrioridade() == null) {
    		// Default priority 2 when the caller sets none.
    		email.setPrioridade(2);
    	}
    	// The timestamp is overwritten on every save, updates included, and findEmailsPendentes
    	// measures age from it.
    	email.setDatHorEmail(LocalDateTime.now());
        // merge returns the managed copy; callers must use the returned instance, not the
        // argument.
        return em.merge(email);
    }
    
    /**
     * Ids are numbered per company as MAX + 1, e.g. highest idEmail 41 for the company gives 42.
     */
    private Integer getNextId(Integer idEmpresa) {
    	
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(eml.id.idEmail) ");
		sqlMax.append(" FROM Email eml ");
		sqlMax.append(" WHERE eml.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		
		// MAX over no rows yields null rather than throwing, so the catch and the null check both
		// lead to id 1 for a company's first e-mail.
		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		}
		catch (NoResultException nreExc) {
			lastId = null;
		}
		return (lastId == null) ? 1 : ++lastId;
    }

    public Email getById(Integer idEmail, Integer idEmpresa) {
        
    	StringBuilder sqlEmail = new StringBuilder();
    	
        sqlEmail.append(" FROM Email eml ");
        // Fetching corpoEmail in the same query loads the body with the e-mail; returns null when
        // the key has no row.
        sqlEmail.append("   LEFT JOIN FETCH eml.corpoEmail crp ");
        sqlEmail.append(" WHERE eml.id.idEmail = :idEmail ");
        sqlEmail.append("   AND eml.id.idEmpresa = :idEmpresa ");

        Query qryEmail = em.createQuery(sqlEmail.toString());
        qryEmail.setParameter("idEmail", idEmail);
        qryEmail.setParameter("idEmpresa", idEmpresa);
        try {
        	return (Email) qryEmail.getSingleResult();
        }
        catch (NoResultException nreExc) {
        	return null;
        }
    }
    
    public Email getByAssunto(Integer idEmpresa, String assunto) {
        
    	StringBuilder sqlEmail = new StringBuilder();
    	
        // Exact, case-sensitive match on assunto; without ORDER BY the first of several matches is
        // whichever the database returns first.
        sqlEmail.append(" FROM Email eml ");
        sqlEmail.append("   LEFT JOIN FETCH eml.remetente AS rmt ");
        sqlEmail.append(" WHERE eml.id.idEmpresa = :idEmpresa ");
        sqlEmail.append("   AND eml.assunto = :assunto ");

        Query qryEmail = em.createQuery(sqlEmail.toString());
        qryEmail.setParameter("idEmpresa", idEmpresa);
        qryEmail.setParameter("assunto", assunto);
        
    	List<Email> emails = qryEmail.getResultList();
    	if (emails != null && !emails.isEmpty()) {
    		return emails.get(0);
    	}
    	return null;
    }

    /**
     * Each optional filter is appended to the JPQL and its parameter bound only under the same
     * condition; changing one check without the other leaves an unbound or unknown parameter and
     * the query fails.
     */
    public List<Email> findAll(String search, String destinatario,
    		LocalDate datInicial, LocalDate datFinal, 
    		TipoStatusEmail statusEmail, Integer rowsLimit, TipoModulo modulo) {
        
    	StringBuilder sqlEmail = new StringBuilder();
    	
        // DISTINCT is needed because fetch-joining destinatarios returns one row per recipient for
        // each e-mail.
        sqlEmail.append(" SELECT DISTINCT eml ");
        sqlEmail.append(" FROM Email eml ");
        sqlEmail.append("   LEFT JOIN FETCH eml.destinatarios AS dst ");
        sqlEmail.append("   LEFT JOIN FETCH dst.usuarioDestino AS usud ");
        if (search != null && !search.isEmpty()) {
            // The body join is added only when searching, since only the search clause refers to
            // bdy.
            sqlEmail.append("   LEFT JOIN eml.corpoEmail AS bdy ");
        }
    	sqlEmail.append(" WHERE 1=1 ");
    	if (search != null && !search.isEmpty()) {
    		sqlEmail.append(" AND ( ");
    		sqlEmail.append("     UPPER(eml.assunto) LIKE :search ");
    		// Search is a case-insensitive substring match on subject or body: "abc" is bound as
    		// "%ABC%" against upper-cased columns.
    		sqlEmail.append("  OR UPPER(bdy.conteudo) LIKE :search ");
    	    sqlEmail.append(" ) ");
        }
        if (destinatario != null && !destinatario.isEmpty()) {
            sqlEmail.append(" AND (UPPER(usud.login) LIKE :destinatario ");
            sqlEmail.append("  OR UPPER(usud.nome) LIKE :destinatario ) ");
        }
        // Dates filter only when both are given; one null bound applies no date filter at all.
        if (datInicial != null && datFinal != null) {
            sqlEmail.append(" AND eml.datHorEmail BETWEEN :datInicial AND :datFinal ");
        }
        if (statusEmail != null) {
            sqlEmail.append(" AND eml.status = :status ");
        }
        if (modulo != null) {
            sqlEmail.append(" AND eml.origem = :modulo ");
        }
        sqlEmail.append(" ORDER BY eml.datHorEmail ");

        Query qryEmail = em.createQuery(sqlEmail.toString());
        if (search != null && !search.equals("")) {
            qryEmail.setParameter("search", "%"+search.toUpperCase()+"%");
        }
        if (destinatario != null && !destinatario.equals("")) {
            qryEmail.setParameter("destinatario", "%"+destinatario.toUpperCase()+"%");
        }
        if (datInicial != null && datFinal != null) {
            qryEmail.setParameter("datInicial", datInicial.atStartOfDay());
            // The range covers whole days: datInicial from 00:00 and datFinal through
            // LocalTime.MAX (23:59:59.999999999).
            qryEmail.setParameter("datFinal", datFinal.atTime(LocalTime.MAX));
        }
        if (statusEmail != null) {
            qryEmail.setParameter("status", statusEmail.getCode());
        }
        if (modulo != null) {
            qryEmail.setParameter("modulo", modulo.getSigla());
        }
        if (rowsLimit != null) {
        	// rowsLimit is passed only as the Hibernate fetch-size hint, which sets how many rows
        	// are fetched per round trip.
        	qryEmail.setHint("org.hibernate.fetchSize", rowsLimit);
        }

        return qryEmail.getResultList();
    }
    
    /**
     * Bulk JPQL update: it returns the number of rows changed (0 when the key does not exist), and
     * managed Email instances already loaded in this persistence context keep their old values.
     */
    public int updateEnvio(Integer idEmpresa, Integer idEmail,
    		LocalDateTime datHorEnvio, TipoStatusEmail statusEnvio) {
    	
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Email SET     \t\t ");
		sqlUpd.append("   datHorEnvio = :datHorEnvio ");
		sqlUpd.append("  ,status = :statusCode       ");
		sqlUpd.append(" WHERE id.idEmail = :idEmail     ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("datHorEnvio", datHorEnvio);
		// statusEnvio is dereferenced here, so it must not be null.
		qryUpd.setParameter("statusCode", statusEnvio.getCode());
		qryUpd.setParameter("idEmail", idEmail);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		
		return qryUpd.executeUpdate();
    }

    /**
     * Clears the stored body of the e-mail when the e-mail is flagged expurgarCorpo = 1.
     */
    public int expurgarCorpo(Integer idEmpresa, Integer idEmail) {
		// Returns the number of content rows cleared: 0 when the flag is not 1 or no content row
		// exists.
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE EmailConteudo cnt SET cnt.conteudo = NULL ");
		sqlUpd.append(" WHERE cnt.id.idEmail = :idEmail ");
		sqlUpd.append("   AND cnt.id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND EXISTS (SELECT 1 FROM Email eml ");
		sqlUpd.append("                WHERE eml.id.idEmail = :idEmail AND eml.id.idEmpresa = :idEmpresa ");
		sqlUpd.append("                  AND eml.expurgarCorpo = 1) ");

		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idEmail", idEmail);
		qryUpd.setParameter("idEmpresa", idEmpresa);

		return qryUpd.executeUpdate();
    }

    /**
     * Always sets status ERRO with the event time and message, whatever status the row had before.
     */
    public int updateMailError(Integer idEmpresa, Integer idEmail,
    		LocalDateTime datHorEvento, String errorMsg) {
    	
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Email SET     \t\t ");
		sqlUpd.append("   datHorEvento = :datHorEvt  ");
		sqlUpd.append("  ,erro = :errorMsg           ");
		sqlUpd.append("  ,status = :statusCode       ");
		sqlUpd.append(" WHERE id.idEmail = :idEmail     ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("datHorEvt", datHorEvento);
		qryUpd.setParameter("errorMsg", errorMsg);
		qryUpd.setParameter("statusCode", TipoStatusEmail.ERRO.getCode());
		qryUpd.setParameter("idEmail", idEmail);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		
		return qryUpd.executeUpdate();
    }

    /**
     * Both savers merge and return the managed copy, leaving the id, including sequencia for
     * external rows, to the caller.
     */
    public EmailDestinatario saveDestinatario(EmailDestinatario email) {
        return em.merge(email);
    }
    
    public EmailExterno saveExterno(EmailExterno externo) {
        return em.merge(externo);
    }
    
    public List<EmailDestinatario> findDestinatarios(Integer idEmail, Integer idEmpresa) {
    	
    	StringBuilder sqlEmail = new StringBuilder();
    	
        sqlEmail.append(" FROM EmailDestinatario eml ");
        // usuarioDestino is fetched with each recipient so callers can read user data without
        // further queries.
        sqlEmail.append("   LEFT JOIN FETCH eml.usuarioDestino usr ");
        sqlEmail.append(" WHERE eml.id.idEmail = :idEmail ");
        sqlEmail.append("   AND eml.id.idEmpresa = :idEmpresa ");

        Query qryEmail = em.createQuery(sqlEmail.toString());
        qryEmail.setParameter("idEmail", idEmail);
        qryEmail.setParameter("idEmpresa", idEmpresa);
        
        return qryEmail.getResultList();
    }

    public List<EmailExterno> findExternos(Integer idEmail, Integer idEmpresa) {
    	
    	StringBuilder sqlEmail = new StringBuilder();
    	
        sqlEmail.append(" FROM EmailExterno eml ");
        sqlEmail.append(" WHERE eml.id.idEmail = :idEmail ");
        sqlEmail.append("   AND eml.id.idEmpresa = :idEmpresa ");

        TypedQuery<EmailExterno> qryEmail = em.createQuery(sqlEmail.toString(), EmailExterno.class);
        qryEmail.setParameter("idEmail", idEmail);
        qryEmail.setParameter("idEmpresa", idEmpresa);
        
        return qryEmail.getResultList();
    }
    
    /**
     * Sequence of external addresses within one e-mail, MAX + 1 with 1 for the first, e.g. rows
     * with sequencia 1 and 2 give 3.
     */
    public Integer getNextSeqExterno(Integer idEmpresa, Integer idEmail) {
    	
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(eml.id.sequencia) ");
		sqlMax.append(" FROM EmailExterno eml ");
		sqlMax.append(" WHERE eml.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND eml.id.idEmail = :idEmail ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idEmail", idEmail);
		
		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		}
		catch (NoResultException nreExc) {
			lastId = null;
		}
		return (lastId == null) ? 1 : ++lastId;
    }

    public void saveConteudo(EmailConteudo emlTxt) {
    	// The merged copy is discarded, so the caller's object stays unmanaged.
    	em.merge(emlTxt);
    }

	/**
	 * Bulk delete of only the listed recipient user ids for one e-mail; returns how many rows were
	 * removed.
	 */
	public int deleteDestinatarios(Integer idEmpresa, Integer idEmail, List<Integer> usuariosDelete) {
		StringBuilder sqlEmail = new StringBuilder();
    	
        sqlEmail.append(" DELETE FROM EmailDestinatario ");
        sqlEmail.append(" WHERE id.idEmpresa = :idEmpresa ");
        sqlEmail.append("   AND id.idEmail = :idEmail ");
        sqlEmail.append("   AND id.idUsuarioDestino IN (:usuariosId) ");

        Query qryEmail = em.createQuery(sqlEmail.toString());
        qryEmail.setParameter("idEmpresa", idEmpresa);
        qryEmail.setParameter("idEmail", idEmail);
        qryEmail.setParameter("usuariosId", usuariosDelete);
        
        return qryEmail.executeUpdate();
	}

	/**
	 * Picks e-mails at least minutos old that were never sent or are PENDENTE/ERRO; with minutos 5
	 * and now 10:00, only those created at or before 09:55 qualify. minutos is unboxed, so null
	 * fails.
	 */
	public List<Email> findEmailsPendentes(Integer idEmpresa, Long minutos) {
		
		StringBuilder sqlEmail = new StringBuilder();
    	
        sqlEmail.append(" FROM Email eml");
        sqlEmail.append(" WHERE eml.id.idEmpresa = :idEmpresa ");
        sqlEmail.append("   AND eml.datHorEmail <= :datHorEmail ");
        sqlEmail.append("   AND (eml.datHorEnvio IS NULL  OR eml.status IN (:status)) ");
        
        List<Integer> statusList = new ArrayList<>();
        statusList.add(TipoStatusEmail.PENDENTE.getCode());
        statusList.add(TipoStatusEmail.ERRO.getCode());

        TypedQuery<Email> qryEmail = em.createQuery(sqlEmail.toString(), Email.class);
        qryEmail.setParameter("idEmpresa", idEmpresa);
        qryEmail.setParameter("datHorEmail", LocalDateTime.now().minus(minutos, ChronoUnit.MINUTES));
        qryEmail.setParameter("status", statusList);
        
        return qryEmail.getResultList();
	}
	
	/**
	 * Counts every ERRO row, sent or not, so it can exceed the size of findEmailsErro, which also
	 * requires datHorEnvio to be null.
	 */
	public Long getTotalEmailsErro(Integer idEmpresa) {
		
		StringBuilder sqlCount = new StringBuilder();
		sqlCount.append(" SELECT COUNT(*) ");
		sqlCount.append(" FROM Email eml");
		sqlCount.append(" WHERE eml.id.idEmpresa = :idEmpresa ");
		sqlCount.append("   AND eml.status IN (:status) ");
		
		List<Integer> statusList = new ArrayList<>();
		statusList.add(TipoStatusEmail.ERRO.getCode());

		TypedQuery<Long> qryEmail = em.createQuery(sqlCount.toString(), Long.class);
		qryEmail.setParameter("idEmpresa", idEmpresa);
		qryEmail.setParameter("status", statusList);

		return qryEmail.getSingleResult();
	}

	public List<Email> findEmailsErro(Integer idEmpresa) {
		
		StringBuilder sqlEmail = new StringBuilder();
    	
        sqlEmail.append(" FROM Email eml ");
        sqlEmail.append(" WHERE eml.id.idEmpresa = :idEmpresa ");
        sqlEmail.append("   AND eml.datHorEnvio IS NULL ");
        sqlEmail.append("   AND eml.status IN :status   ");
        
        TypedQuery<Email> qryEmail = em.createQuery(sqlEmail.toString(), Email.class);
        qryEmail.setParameter("idEmpresa", idEmpresa);
        qryEmail.setParameter("status", List.of(TipoStatusEmail.ERRO.getCode()));
        
        return qryEmail.getResultList();
	}

	public List<Email> findEmailsByChaveAcesso(Integer idEmpresa, String chaveAcesso,
			List<TipoStatusEmail> statusList) {
		
		StringBuilder sqlEmail = new StringBuilder();
    	
        sqlEmail.append(" FROM Email eml");
        sqlEmail.append(" WHERE eml.id.idEmpresa = :idEmpresa ");
        sqlEmail.append("   AND eml.chaveAcesso = :chaveAcesso ");
        // A null or empty statusList means no status filter; otherwise enum values are converted
        // to their stored codes.
        if (statusList != null && !statusList.isEmpty()) {
            sqlEmail.append("   AND eml.status IN (:status) ");
        }

        TypedQuery<Email> qryEmail = em.createQuery(sqlEmail.toString(), Email.class);
        qryEmail.setParameter("idEmpresa", idEmpresa);
        qryEmail.setParameter("chaveAcesso", chaveAcesso);
        if (statusList != null && !statusList.isEmpty()) {
        	List<Integer> statusDB = new ArrayList<>();
        	for (TipoStatusEmail status : statusList) {
        		statusDB.add(status.getCode());
        	}
            qryEmail.setParameter("status", statusDB);
        }
        return qryEmail.getResultList();
	}

}
