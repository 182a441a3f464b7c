/*
 * Provides JPA data access for condicionantes, their carater and status lookup tables and their
 * attached documents. It extends Spring Data's SimpleJpaRepository but runs its own JPQL through
 * the same EntityManager. Queries are built in StringBuilders with optional filters, and each
 * filter clause is appended under the same test that later binds its named parameter. The two
 * tests must stay identical, or the query fails with an unbound or undeclared parameter. Save
 * methods stamp insert or update audit fields, then merge. Document saves take their sequence
 * number from getNextDocCond.
 */
package br.com.galmetec.gesconsys.business.dao.licencas;

import br.com.galmetec.gesconsys.beans.licencas.CondicionanteDocumento;
import br.com.galmetec.gesconsys.beans.shared.CaraterCondicionante;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.StatusCondicionante;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CondicionanteDAO extends SimpleJpaRepository<Condicionante, Integer> {

	/**
	 * Same EntityManager handed to the superclass, kept here so the hand-written queries and
	 * merges share its persistence context.
	 */
	private EntityManager em;
	
	public CondicionanteDAO(EntityManager entityManager) {
		super(Condicionante.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Runs a query instead of returning a lazy reference, fetch-joining orgao, carater and status
	 * so they load in the same query. Returns null rather than throwing when no row has the id.
	 */
	@Override
	public Condicionante getById(final Integer idCondicionante) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM Condicionante cond ");
			sqlCond.append(" LEFT JOIN FETCH cond.orgao AS ent ");
			sqlCond.append(" LEFT JOIN FETCH cond.carater AS crt ");
			sqlCond.append(" LEFT JOIN FETCH cond.statusCondicionante AS cnd ");
		sqlCond.append(" WHERE cond.id = :idCondicionante");
		Query qryCond = em.createQuery(sqlCond.toString());
		qryCond.setParameter("idCondicionante", idCondicionante);
		
		// Only an absent row is turned into null; any other persistence exception reaches the
		// caller.
		try {
			return (Condicionante)qryCond.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * Lists condicionantes whose licence belongs to any company in empresas, ordered by licence
	 * number. The inner join on licenca leaves out condicionantes without a licence, and the fetch
	 * joins load the licence's related entities in the same query.
	 */
	public List<Condicionante> findAllByLicenca(List<Integer> empresas, String search,
			Integer idEntidade, String nroProcesso, Integer tipoLicenca, 
			LocalDate datInicial, LocalDate datFinal, Integer tipoIntervalo) {
		
		StringBuilder sqlCnd = new StringBuilder();
		sqlCnd.append(" FROM Condicionante cnd ");
		sqlCnd.append("   JOIN FETCH cnd.licenca AS lic     ");
		sqlCnd.append("   LEFT JOIN FETCH cnd.statusCondicionante AS sttc ");
		sqlCnd.append("   LEFT JOIN FETCH cnd.carater AS carat   ");
		sqlCnd.append("   LEFT JOIN FETCH lic.entidade AS ent    ");
		sqlCnd.append("   LEFT JOIN FETCH lic.empresa AS emp     ");
		sqlCnd.append("   LEFT JOIN FETCH lic.obra AS obr        ");
		sqlCnd.append("   LEFT JOIN FETCH lic.status AS sta      ");
		sqlCnd.append("   LEFT JOIN FETCH lic.tipoCorrespondencia AS tcp ");
		sqlCnd.append("   LEFT JOIN FETCH lic.area AS area       ");
		sqlCnd.append("   LEFT JOIN FETCH lic.responsavelArea AS resp ");
		sqlCnd.append(" WHERE lic.idEmpresa IN (:empresas)       ");
		// Keeps only condicionantes recorded under the same company as their licence.
		sqlCnd.append("   AND cnd.idEmpresa = lic.idEmpresa      ");
		// A null or blank search adds no clause. Otherwise observacao or nroLicenca must contain
		// it, ignoring case. The bound value is untrimmed and upper-cased, so " abc" binds "%
		// ABC%".
		if (search != null && ! search.trim().equals("")) {
			sqlCnd.append(" AND (UPPER(lic.observacao) LIKE :search");
			sqlCnd.append("   OR UPPER(lic.nroLicenca) LIKE :search");
			sqlCnd.append(" ) ");
		}
		
		// The range applies only when both dates are given. tipoIntervalo 0 filters on expiry
		// date, 1 on issue date, and any other value adds no date clause. When both dates are set,
		// tipoIntervalo must not be null, because unboxing it throws NullPointerException.
		if (datInicial != null && datFinal != null) {
			if (tipoIntervalo == 0)
				sqlCnd.append(" AND lic.dataVencimento BETWEEN :dataInicial AND :dataFinal ");
			else if (tipoIntervalo == 1)
				sqlCnd.append(" AND lic.dataEmissao BETWEEN :dataInicial AND :dataFinal ");
		}
		
		// Contains-match on the process number, case ignored, bound below as %VALUE%.
		if (nroProcesso != null && ! nroProcesso.trim().equals("")) {
			sqlCnd.append(" AND (UPPER (lic.nroProcesso) LIKE :nroProcesso");
			sqlCnd.append(" ) ");
		}
		
		// tipoLicenca is compared with the licence class id, and idEntidade with the issuing body
		// id.
		if (tipoLicenca != null)
			sqlCnd.append(" AND lic.idClasseLicenca = :tipoLicenca");
		
		if (idEntidade != null)
			sqlCnd.append(" AND lic.idOrgaoEmissor = :idEntidade");
		
		sqlCnd.append(" ORDER BY lic.nroLicenca ");
		
		Query qryCnd = em.createQuery(sqlCnd.toString());
		qryCnd.setParameter("empresas", empresas);
		
		if (search != null && ! search.trim().equals(""))
			qryCnd.setParameter("search", "%" + search.toUpperCase() + "%");
		
		// Repeats the clause's test, including the 0-or-1 check, so a date parameter is bound only
		// when the query declares it.
		if (datInicial != null && datFinal != null && (tipoIntervalo == 0 || tipoIntervalo == 1))
			qryCnd.setParameter("dataInicial", datInicial);
		
		if (datInicial != null && datFinal != null && (tipoIntervalo == 0 || tipoIntervalo == 1))
			qryCnd.setParameter("dataFinal", datFinal);
		
		if (idEntidade != null)
			qryCnd.setParameter("idEntidade", idEntidade);
		
		if (nroProcesso != null && ! nroProcesso.trim().equals(""))
			qryCnd.setParameter("nroProcesso", "%" + nroProcesso.toUpperCase() + "%");
		
		if (tipoLicenca != null)
			qryCnd.setParameter("tipoLicenca", tipoLicenca);
		
		return qryCnd.getResultList();
	}
	
	/**
	 * A null id marks a new record, which gets the creation time and inserting user. Otherwise the
	 * alteration time and updating user are set. merge may return a different, managed instance,
	 * so callers must keep the returned object.
	 */
	public Condicionante save(Condicionante condicionante, Integer idUsuario) {
		if (condicionante.getId() == null) {
			condicionante.setDatHorCadastro(LocalDateTime.now());
			condicionante.setIdUsuarioIns(idUsuario);
		}
		else {
			condicionante.setDatHorAlteracao(LocalDateTime.now());
			condicionante.setIdUsuarioUpd(idUsuario);
		}
		condicionante = em.merge(condicionante);
		return condicionante;
	}
	
	/**
	 * em.remove accepts only a managed entity; a detached one raises IllegalArgumentException.
	 */
	@Override
	public void delete(Condicionante condicionante) {
		em.remove(condicionante);
	}
	
	/**
	 * Plain lookup by id that returns null when nothing matches.
	 */
	public CaraterCondicionante getCaraterById(final Integer idCarater) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM CaraterCondicionante cond ");
		sqlCond.append(" WHERE cond.id = :idCarater");
		Query qryCond = em.createQuery(sqlCond.toString());
		qryCond.setParameter("idCarater", idCarater);
		
		try {
			return (CaraterCondicionante)qryCond.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * A null or blank search returns every carater. Otherwise it matches descriptions containing
	 * the text, case ignored, e.g. "lic" binds "%LIC%".
	 */
	public List<CaraterCondicionante> findCaraters(String search) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM CaraterCondicionante car ");
		if (search != null && ! search.trim().equals("")) {
			sqlCond.append(" WHERE (UPPER(car.descricao) LIKE :search )");
		}
		
		Query qryCond = em.createQuery(sqlCond.toString());
		if (search != null && ! search.trim().equals("")) {
			qryCond.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		
		return qryCond.getResultList();
	}
	
	/**
	 * Same audit-stamp-then-merge rule as save; use the returned instance.
	 */
	public CaraterCondicionante saveCarater(final CaraterCondicionante carater,
			final Integer idUsuario) {
		if (carater.getId() == null) {
			carater.setDatHorCadastro(LocalDateTime.now());
			carater.setIdUsuarioIns(idUsuario);
		}
		else {
			carater.setDatHorAlteracao(LocalDateTime.now());
			carater.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(carater);
	}
	
	public void deleteCarater(CaraterCondicionante carater) {
		em.remove(carater);
	}
	
	/**
	 * Plain lookup by id that returns null when nothing matches.
	 */
	public StatusCondicionante getStatusById(final Integer idStatus) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM StatusCondicionante sta ");
		sqlCond.append(" WHERE sta.id = :idStatus");
		Query qryCond = em.createQuery(sqlCond.toString());
		qryCond.setParameter("idStatus", idStatus);
		
		try {
			return (StatusCondicionante)qryCond.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * Like findCaraters: all rows for a blank search, otherwise a case-insensitive contains-match
	 * on descricao.
	 */
	public List<StatusCondicionante> findStatus(String search) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM StatusCondicionante sta ");
		if (search != null && ! search.trim().equals("")) {
			sqlCond.append(" WHERE UPPER(sta.descricao) LIKE :search ");
		}
		
		Query qryCond = em.createQuery(sqlCond.toString());
		if (search != null && ! search.trim().equals("")) {
			qryCond.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		
		return qryCond.getResultList();
	}
	
	/**
	 * Same audit-stamp-then-merge rule as save; use the returned instance.
	 */
	public StatusCondicionante saveStatus(final StatusCondicionante status,
			final Integer idUsuario) {
		if (status.getId() == null) {
			status.setDatHorCadastro(LocalDateTime.now());
			status.setIdUsuarioIns(idUsuario);
		}
		else {
			status.setDatHorAlteracao(LocalDateTime.now());
			status.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(status);
	}
	
	public void deleteStatus(StatusCondicionante status) {
		em.remove(status);
	}
	
	/**
	 * Documents are keyed by a composite id of condicionante and sequence. Each anexo is fetched
	 * with its document.
	 */
	public List<CondicionanteDocumento> findDocumentos(Integer idCondicionante) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM CondicionanteDocumento car ");
		sqlCond.append(" LEFT JOIN FETCH car.anexo anx ");
		sqlCond.append(" WHERE car.id.idCondicionante = :idCondicionante ");
		
		TypedQuery<CondicionanteDocumento> qryCond = em.createQuery(sqlCond.toString(), CondicionanteDocumento.class);
		qryCond.setParameter("idCondicionante", idCondicionante);
		
		return qryCond.getResultList();
	}
	
	/**
	 * MAX over no rows yields null, so a condicionante's first document gets 1. Otherwise the
	 * result is the highest sequence plus one, e.g. existing 1, 2 and 5 give 6, and gaps are not
	 * reused. The cast assumes sequencia is mapped as Integer.
	 */
	public Integer getNextDocCond(Integer idCondicionante) {
		StringBuilder sqlMax = new StringBuilder(); 
		sqlMax.append(" SELECT MAX(arq.id.sequencia)");
		sqlMax.append(" FROM CondicionanteDocumento arq ");
		sqlMax.append(" WHERE arq.id.idCondicionante = :idCondicionante ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idCondicionante", idCondicionante);
		
		Integer lastArq = null;
		try {
			lastArq = (Integer)qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}
		
		return lastArq == null ? 1 : ++lastArq;
	}
	
	/**
	 * A missing creation time, not a missing id, marks a new document, and no update stamp is ever
	 * set. The sequence is filled only when absent, which needs a non-null id carrying
	 * idCondicionante, or a NullPointerException is thrown.
	 */
	public CondicionanteDocumento saveDocumento(CondicionanteDocumento arquivo, 
			Integer idUsuario) {
		if (arquivo.getDatHorCadastro() == null) {
			arquivo.setDatHorCadastro(LocalDateTime.now());
			arquivo.setIdUsuarioIns(idUsuario);
		}
		
		if (arquivo.getId().getSequencia() == null)
			arquivo.getId().setSequencia(getNextDocCond(arquivo.getId().getIdCondicionante()));
		
		return em.merge(arquivo);
	}
	
	/**
	 * Matches both parts of the composite key and returns null when absent.
	 */
	public CondicionanteDocumento getDocumentoBySeq(Integer idCondicionante, Integer seqArquivo) {
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM CondicionanteDocumento cond ");
		sqlCond.append(" LEFT JOIN FETCH cond.anexo AS anx ");
		sqlCond.append(" WHERE cond.id.idCondicionante = :idCondicionante");
		sqlCond.append(" AND cond.id.sequencia = :seqArquivo");
		Query qryCond = em.createQuery(sqlCond.toString());
		qryCond.setParameter("idCondicionante", idCondicionante);
		qryCond.setParameter("seqArquivo", seqArquivo);
		
		try {
			return (CondicionanteDocumento)qryCond.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	public void deleteDocumento(CondicionanteDocumento doc) {
		em.remove(doc);
	}
	
	/**
	 * Recupera as Condicionantes associadas a uma Correspondência
	 * 
	 * @param idEmpresa
	 * @param idCorrespondencia
	 * @return List<Condicionante>
	 */
	public List<Condicionante> findByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		// No fetch joins here, so associations load as their mappings dictate.
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM Condicionante cond ");
		sqlCond.append(" WHERE cond.idEmpresa = :idEmpresa ");
		sqlCond.append("   AND cond.idCorrespondencia = :idCorresp ");
		
		Query qryCond = em.createQuery(sqlCond.toString());
		qryCond.setParameter("idEmpresa", idEmpresa);
		qryCond.setParameter("idCorresp", idCorrespondencia);
		
		return qryCond.getResultList();
	}
	
	/**
	 * Recupera as Condicionantes associados a uma Licença
	 * 
	 * @param idEmpresa
	 * @param idLicenca
	 * @return List<Condicionante>
	 */
	public List<Condicionante> findByLicenca(Integer idEmpresa, List<Integer> idLicenca, String descricao) {
		// Returns condicionantes of the company whose licence id is in the given list, with orgao,
		// carater, status and licence fetched. descricao is bound exactly as passed, with no
		// wildcards or upper-casing. Since the columns are upper-cased, a caller wanting a
		// contains-match must pass something like "%ABC%". An all-space string still adds the
		// filter, because only isEmpty is checked.
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM Condicionante cond ");
		sqlCond.append("   LEFT JOIN FETCH cond.orgao AS ent ");
		sqlCond.append("   LEFT JOIN FETCH cond.carater AS crt ");
		sqlCond.append("   LEFT JOIN FETCH cond.statusCondicionante AS cnd ");
		sqlCond.append("   LEFT JOIN FETCH cond.licenca AS lic ");
		sqlCond.append(" WHERE cond.idEmpresa = :idEmpresa ");
		sqlCond.append("   AND cond.idLicenca IN (:idLicenca) ");
		
		if (descricao != null && ! descricao.isEmpty()) {
			sqlCond.append(" AND (UPPER(cond.descricao) LIKE :descricao  ");
			sqlCond.append(" OR UPPER(cond.numero) LIKE :descricao  ");
			sqlCond.append(" )");
		}
		
		Query qryCond = em.createQuery(sqlCond.toString());
		qryCond.setParameter("idEmpresa", idEmpresa);
		qryCond.setParameter("idLicenca", idLicenca);
		
		if (descricao != null && ! descricao.isEmpty()) {
			qryCond.setParameter("descricao", descricao);
		}
		
		return qryCond.getResultList();
	}
	
	/**
	 * Bulk JPQL update: it bypasses the persistence context, so loaded Condicionante instances
	 * keep their old idCorrespondencia until refreshed. It needs an active transaction and returns
	 * the number of rows changed.
	 */
	public Integer removeCorrespondenciaCondicionante(Integer idCondicionante) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Condicionante SET ");
		sqlUpd.append("   idCorrespondencia = NULL ");
		sqlUpd.append(" WHERE id = :idCondicionante ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idCondicionante", idCondicionante);
		
		return qryUpd.executeUpdate();
	}
	
	/**
	 * Retorna os anexos dos condicionantes conforme os filtros passados
	 * 
	 * @param idEmpresa
	 * @param dataInicial
	 * @param dataFinal
	 * @param area
	 * @param descricao
	 * @param descricaoArquivo
	 * @return List<CondicionanteDocumento>
	 */
	public List<CondicionanteDocumento> findAnexos(Integer idEmpresa,
			LocalDate dataInicial, LocalDate dataFinal, String area, 
			String descricao, String descricaoArquivo, List<Integer> areas) {
		
		// areas must not be null, since isEmpty is called on it. The WHERE test on cond.idEmpresa
		// drops documents without a condicionante despite the LEFT JOIN. descricao and
		// descricaoArquivo are bound as given, so callers supply their own wildcards and upper
		// case.
		StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append(" FROM CondicionanteDocumento anx ");
		sqlAnexo.append(" LEFT JOIN FETCH anx.condicionante AS cond ");
		sqlAnexo.append(" LEFT JOIN FETCH cond.licenca AS lic ");
		sqlAnexo.append(" LEFT JOIN FETCH anx.anexo AS ann ");
		sqlAnexo.append(" WHERE cond.idEmpresa = :idEmpresa ");
		
		if (dataInicial != null && dataFinal != null) {
			sqlAnexo.append(" AND anx.datHorCadastro BETWEEN :dataInicial AND :dataFinal ");
		}
		
		// An empty areas list means no area filter. Otherwise the licence's area must be in the
		// list.
		if (! areas.isEmpty()) {
			sqlAnexo.append(" AND lic.idArea IN (:areas) ");
		}
		
		if (descricao != null) {
			sqlAnexo.append(" AND UPPER(cond.descricao) LIKE :descricao");
		}
		
		if (descricaoArquivo != null) {
			sqlAnexo.append(" AND (UPPER(ann.descricao) LIKE :descricaoArquivo  ");
			sqlAnexo.append(" OR UPPER(ann.nome) LIKE :descricaoArquivo  ");
			sqlAnexo.append(" )");
		}
		
		Query qryAnexo = em.createQuery(sqlAnexo.toString());
		qryAnexo.setParameter("idEmpresa", idEmpresa);
		
		if (dataInicial != null && dataFinal != null)
			qryAnexo.setParameter("dataInicial", dataInicial);
		
		if (dataInicial != null && dataFinal != null)
			qryAnexo.setParameter("dataFinal", dataFinal);
		
		if (descricao != null)
			qryAnexo.setParameter("descricao", descricao);
		
		if (descricaoArquivo != null)
			qryAnexo.setParameter("descricaoArquivo", descricaoArquivo);
		
		if (! areas.isEmpty()) {
			qryAnexo.setParameter("areas", areas);
		}
		
		return qryAnexo.getResultList();
	}
	
	/**
	 * Left-joins the licence, so condicionantes without one are listed when search is blank. A
	 * non-blank search tests licence columns, which are null there, so those rows drop out. The
	 * search is bound as %TEXT%, upper-cased.
	 */
	public List<Condicionante> findCondicionantesAndLicencas(Integer idEmpresa, String search) {
		
		StringBuilder sqlCnd = new StringBuilder();
		sqlCnd.append(" FROM Condicionante cnd ");
		sqlCnd.append("   LEFT JOIN FETCH cnd.licenca AS lic ");
		sqlCnd.append(" WHERE cnd.idEmpresa = :empresa       ");
		if (search != null && ! search.trim().equals("")) {
			sqlCnd.append(" AND (UPPER(lic.observacao) LIKE :search");
			sqlCnd.append("   OR UPPER(lic.nroLicenca) LIKE :search");
			sqlCnd.append(" ) ");
		}
		
		Query qryCnd = em.createQuery(sqlCnd.toString());
		qryCnd.setParameter("empresa", idEmpresa);
		
		if (search != null && ! search.trim().equals(""))
			qryCnd.setParameter("search", "%" + search.toUpperCase() + "%");
		
		return qryCnd.getResultList();
	}
	
}
