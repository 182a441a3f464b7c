/*
 * Reads and writes contractual obligations, their references to other obligations and their
 * scheduled entries through one JPA EntityManager, on top of the generic repository operations it
 * inherits. Keys are per company: new obligation ids and reference sequences are the current
 * maximum for that company plus one, so each company's numbering starts at 1. Lookups build JPQL
 * text step by step and add a filter clause, and bind its parameter, only when the matching
 * argument is set, fetching associations in the same query so callers get populated objects.
 * Writes either merge whole entities or run bulk UPDATE and DELETE statements that skip the
 * persistence context and stamp the change time and user.
 */
package br.com.galmetec.gesconsys.business.dao.obrigacao;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoHistorico;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoReferencia;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratualPK;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean whose constructor hands the entity class and the EntityManager to
 * SimpleJpaRepository, so the inherited CRUD methods work on ObrigacaoContratual with its
 * composite key ObrigacaoContratualPK.
 */
@Repository
public class ObrigacaoContratualDAO extends SimpleJpaRepository<ObrigacaoContratual,ObrigacaoContratualPK> {
	/**
	 * Same EntityManager given to the parent, kept so the custom queries below share the
	 * persistence context of the inherited operations.
	 */
	private EntityManager em;
	
	public ObrigacaoContratualDAO(EntityManager em) {
		super(ObrigacaoContratual.class,em);
		this.em = em;
	}
	
	/**
	 * A null idObrigacao marks a new record, which gets the next id of its company and the insert
	 * audit fields; any other value gets only the update audit fields. getId() is dereferenced, so
	 * the key object must be set even for a new record.
	 */
	public ObrigacaoContratual save(ObrigacaoContratual obrigacao,Integer idUsuario) {
		if(obrigacao.getId().getIdObrigacao() == null) {
			// The key has to be complete before merge. Example: if company 5 has ids up to 12, the
			// new obligation becomes 13.
			obrigacao.getId().setIdObrigacao(getNextId(obrigacao.getId().getIdEmpresa()));
			obrigacao.setDatHorCadastro(LocalDateTime.now());
			obrigacao.setIdUsuarioIns(idUsuario);
		} else {
			obrigacao.setDatHorAlteracao(LocalDateTime.now());
			obrigacao.setIdUsuarioUpd(idUsuario);
		}
		// merge returns the managed instance, which is what callers must keep using; the flush
		// sends the SQL now, so constraint errors are raised inside this call rather than at
		// commit.
		obrigacao = em.merge(obrigacao);
		em.flush();
		return obrigacao;
	}

	/**
	 * Replaces the inherited delete with a direct remove, which in JPA requires a managed entity;
	 * passing a detached one makes remove throw IllegalArgumentException.
	 */
	@Override
	public void delete(ObrigacaoContratual obrigacao) {
		em.remove(obrigacao);
	}
	/**
	 * Loads one obligation by its full composite key, fetching area, entity, sector and the three
	 * responsible users in the same query; with no SELECT clause the FROM entity is the result.
	 * NoResultException is turned into null, so callers test for null instead of catching.
	 */
	@SuppressWarnings("unchecked")
	public ObrigacaoContratual getById(Integer idEmpresa,Integer idObrigacao) {
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" FROM ObrigacaoContratual cla ");
		sqlDem.append("   LEFT JOIN FETCH cla.area AS area ");
		sqlDem.append("   LEFT JOIN FETCH cla.entidade AS entidade ");
		sqlDem.append("   LEFT JOIN FETCH cla.setor AS setor ");
		sqlDem.append("   LEFT JOIN FETCH cla.responsavelSetor AS responsavelSetor ");
		sqlDem.append("   LEFT JOIN FETCH cla.responsavelArea AS responsavelArea ");
		sqlDem.append("   LEFT JOIN FETCH cla.responsavelEntrega AS responsavelEntrega ");
		sqlDem.append(" WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlDem.append(" AND cla.id.idObrigacao = :idObrigacao ");
		Query qryDem = em.createQuery(sqlDem.toString());
		qryDem.setParameter("idEmpresa", idEmpresa);
		qryDem.setParameter("idObrigacao", idObrigacao);
		try {
			return (ObrigacaoContratual)qryDem.getSingleResult();
		} catch(NoResultException nreExc) {
			return null;
		}
	}
	/**
	 * Lists obligations of the given companies; every other filter is applied only when its
	 * argument is non-null, and lists and text must also be non-empty. idClassificacao filters
	 * idTipoDocumento. The delivery responsible is not fetched here, unlike getById.
	 */
	@SuppressWarnings("unchecked")
	public List<ObrigacaoContratual> findAll(List<Integer> empresas,
			                                 String searchTxt,
			                                 LocalDate dataInicio,LocalDate dataFim,
			                                 List<Integer> areas,
			                                 Integer idClassificacao,Integer statusObrigacao,Character periodicidade) {
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" FROM ObrigacaoContratual cla ");
		sqlDem.append("   LEFT JOIN FETCH cla.area AS area ");
		sqlDem.append("   LEFT JOIN FETCH cla.entidade AS entidade ");
		sqlDem.append("   LEFT JOIN FETCH cla.setor AS setor ");
		sqlDem.append("   LEFT JOIN FETCH cla.responsavelSetor AS responsavelSetor ");
		sqlDem.append("   LEFT JOIN FETCH cla.responsavelArea AS responsavelArea ");
		// empresas is the one filter always present, so callers must supply it.
		sqlDem.append(" WHERE cla.id.idEmpresa in :empresas ");
		if(periodicidade != null) {
			sqlDem.append(" AND cla.periodicidade = :periodo ");
		}
		// The date filter needs both ends; a single date is ignored. BETWEEN includes both dates.
		if(dataInicio != null && dataFim != null) {
			sqlDem.append(" AND cla.datObrigacao BETWEEN :datIni AND :datFim ");
		}
		if(areas != null && !areas.isEmpty()) {
			sqlDem.append(" AND cla.idArea IN :areas ");
		}
		if(idClassificacao != null) {
			sqlDem.append(" AND cla.idTipoDocumento = :idTipoDocto ");
		}
		if(statusObrigacao != null) {
			sqlDem.append(" AND cla.status = :statusObriga ");
		}
		// Same case-insensitive substring test against description or name, sharing one parameter
		// for both.
		if(searchTxt != null && !searchTxt.isEmpty()) {
			sqlDem.append(" AND (UPPER(cla.descricao) LIKE :searchTxt OR UPPER(cla.nome) LIKE :searchTxt) ");
		}
		
		// Each binding below mirrors an append condition above; the two tests must stay identical,
		// because JPA throws when a bound name is missing from the query or a named parameter is
		// left unbound.
		Query qryDem = em.createQuery(sqlDem.toString());
		qryDem.setParameter("empresas", empresas);
		if(searchTxt != null && !searchTxt.isEmpty()) {
			// Example: "abc" becomes "%ABC%", matching any text containing abc in any case.
			// Characters % and _ typed by the user are passed through and act as wildcards.
			qryDem.setParameter("searchTxt", "%"+searchTxt.toUpperCase()+"%");
		}
		if(periodicidade != null) {
			qryDem.setParameter("periodo", periodicidade);
		}
		if(dataInicio != null && dataFim != null) {
			qryDem.setParameter("datIni", dataInicio);
			qryDem.setParameter("datFim", dataFim);
		}
		if(areas != null && !areas.isEmpty()) {
			qryDem.setParameter("areas", areas);
		}
		if(idClassificacao != null) {
			qryDem.setParameter("idTipoDocto", idClassificacao);
		}
		if(statusObrigacao != null) {
			qryDem.setParameter("statusObriga", statusObrigacao);
		}
		
		return qryDem.getResultList();
	}
	
	/**
	 * Changes only idResponsavelArea for one obligation, without touching the audit fields, and
	 * returns the rows changed: 1 when the key exists, 0 otherwise. Being a bulk update, it skips
	 * the persistence context, so an instance already loaded keeps its old value until refreshed.
	 */
	public int saveResponsavelArea(Integer idEmpresa,Integer idObrigacao,Integer idResponsavel) {
		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE ObrigacaoContratual SET         ");
		updResp.append("   idResponsavelArea = :idResp      ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa    ");
		updResp.append("   AND id.idObrigacao = :idObrigacao ");
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("idResp", idResponsavel);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idObrigacao", idObrigacao);
		int rowsUpd = qryResp.executeUpdate();
		// Flushes whatever else is pending in the context after the update has run.
		em.flush();
		return rowsUpd;
	}

	/**
	 * Next obligation id for a company, as maximum plus one. Example: existing ids 1, 2 and 7 give
	 * 8; gaps are never reused.
	 */
	public Integer getNextId(Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(obr.id.idObrigacao) ");
		sqlMax.append(" FROM ObrigacaoContratual obr ");
		sqlMax.append(" WHERE obr.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastId = null;
		try {
			lastId = (Integer)qryMax.getSingleResult();
		} catch(NoResultException nreExc) {
			lastId  = null;
		}
		// MAX over no rows returns one row holding null, so this branch is the usual path for a
		// company's first obligation; the catch above covers a provider that reports no result
		// instead.
		if(lastId == null) {
			return 1;
		} else {
			// Pre-increment on the local, returning lastId plus one.
			return ++lastId;
		}
	}

	/**
	 * Bulk update writing every editable column from the given object, nulls included, so a field
	 * left null in the object is cleared in the row. Key values come from obrigacao.getId();
	 * creation audit fields and status are not touched. The object itself is not merged, so
	 * managed copies keep their old state.
	 */
	public int update(ObrigacaoContratual obrigacao, Integer idUsuario) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoContratual SET ");
		sqlUpd.append("   descricao = :descricao ");
		sqlUpd.append("  ,nome = :nome ");
		sqlUpd.append("  ,idTipoDocumento = :idTipoDocumento ");
		sqlUpd.append("  ,formato = :formato ");
		sqlUpd.append("  ,idArea = :idArea ");
		sqlUpd.append("  ,idResponsavelArea = :idResponsavelArea ");
		
		sqlUpd.append("  ,idEntidade = :idEntidade ");
		sqlUpd.append("  ,idSetorEntidade = :idSetorEntidade ");
		sqlUpd.append("  ,idResponsavelSetor = :idResponsavelSetor ");
		sqlUpd.append("  ,idResponsavelEntrega = :idResponsavelEntrega ");
		sqlUpd.append("  ,integraCorrespondencia = :integraCorrespondencia ");
		sqlUpd.append("  ,periodicidade = :periodicidade ");
		sqlUpd.append("  ,frequencia = :frequencia ");
		sqlUpd.append("  ,diaFixo = :diaFixo ");
		sqlUpd.append("  ,diaUtil = :diaUtil ");
		sqlUpd.append("  ,diasAviso = :diasAviso ");
		sqlUpd.append("  ,mesesUtilizar = :mesesUtilizar ");
		sqlUpd.append("  ,datInicioObrigacao = :datInicioObrigacao ");
		sqlUpd.append("  ,datFinalObrigacao = :datFinalObrigacao ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append(" AND id.idObrigacao = :idObrigacao ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idEmpresa", obrigacao.getId().getIdEmpresa());
		qryUpd.setParameter("idObrigacao", obrigacao.getId().getIdObrigacao());
		// Alteration time is taken here, not from the object, so any value the caller set on
		// datHorAlteracao is ignored.
		qryUpd.setParameter("datHorAlteracao", LocalDateTime.now());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("descricao", obrigacao.getDescricao());
		qryUpd.setParameter("nome", obrigacao.getNome());
		qryUpd.setParameter("idTipoDocumento", obrigacao.getIdTipoDocumento());
		qryUpd.setParameter("formato", obrigacao.getFormato());
		qryUpd.setParameter("idArea", obrigacao.getIdArea());
		qryUpd.setParameter("idResponsavelArea", obrigacao.getIdResponsavelArea());
		
		qryUpd.setParameter("idEntidade", obrigacao.getIdEntidade());
		qryUpd.setParameter("idSetorEntidade", obrigacao.getIdSetorEntidade());
		qryUpd.setParameter("idResponsavelSetor", obrigacao.getIdResponsavelSetor());
		qryUpd.setParameter("idResponsavelEntrega", obrigacao.getIdResponsavelEntrega());
		qryUpd.setParameter("integraCorrespondencia", obrigacao.getIntegraCorrespondencia());
		qryUpd.setParameter("periodicidade", obrigacao.getPeriodicidade());
		qryUpd.setParameter("frequencia", obrigacao.getFrequencia());
		qryUpd.setParameter("diaFixo", obrigacao.getDiaFixo());
		qryUpd.setParameter("diaUtil", obrigacao.getDiaUtil());
		qryUpd.setParameter("diasAviso", obrigacao.getDiasAviso());
		qryUpd.setParameter("mesesUtilizar", obrigacao.getMesesUtilizar());
		qryUpd.setParameter("datInicioObrigacao", obrigacao.getDatInicioObrigacao());
		qryUpd.setParameter("datFinalObrigacao", obrigacao.getDatFinalObrigacao());
		// Returns 0 when no row has that key; the flush pushes other pending changes after the
		// bulk statement.
		int rowsUpd = qryUpd.executeUpdate();
		em.flush();
		return rowsUpd;
	}

	/**
	 * References owned by one obligation, each with its referenced obligation fetched in the same
	 * query.
	 */
	@SuppressWarnings("unchecked")
	public List<ObrigacaoReferencia> findReferencias(Integer idEmpresa, Integer idObrigacao) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM ObrigacaoReferencia ref ");
		sqlId.append("   LEFT JOIN FETCH ref.referencia AS obr ");
		sqlId.append(" WHERE ref.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND ref.id.idObrigacao = :idObrigacao ");
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idObrigacao", idObrigacao);
		return qryId.getResultList();
	}
	/**
	 * Typed query over the company's obligations with no associations fetched, so lazy ones load
	 * when accessed.
	 */
	@SuppressWarnings("unchecked")
	public List<ObrigacaoContratual> findObrigacoesByTipo(Integer idEmpresa, TipoObrigacaoContratual[] tiposObrigacao) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM ObrigacaoContratual obr ");
		sqlId.append(" WHERE obr.id.idEmpresa = :idEmpresa ");
		TypedQuery<ObrigacaoContratual> qryId = em.createQuery(sqlId.toString(),ObrigacaoContratual.class);
		qryId.setParameter("idEmpresa", idEmpresa);
		return qryId.getResultList();
	}
	/**
	 * Entries of the listed companies and statuses due on or before limiteDataRef, ordered by
	 * company and then due date. The IS NULL branch keeps entries never altered. Example: with
	 * lastUpdate at 10:00, an entry last altered at 10:05 is left out, one altered at 09:59 is
	 * kept.
	 */
	@SuppressWarnings("unchecked")
	public List<ObrigacaoLancamento> findObrigacoesByStatus(Set<Integer> empresas,Set<Integer> status,
			                                                LocalDate limiteDataRef,LocalDateTime lastUpdate) {
		StringBuilder sqlObr = new StringBuilder();
		sqlObr.append(" FROM ObrigacaoLancamento lcto ");
		sqlObr.append(" WHERE lcto.id.idEmpresa IN (:empresas) ");
		sqlObr.append("   AND lcto.status IN (:status) ");
		sqlObr.append("   AND lcto.datObrigacao <= :dataReferencia ");
		sqlObr.append("   AND (lcto.datHorAlteracao <= :lastUpdate ");
		sqlObr.append("    OR lcto.datHorAlteracao IS NULL) ");
		sqlObr.append(" ORDER BY lcto.id.idEmpresa, lcto.datObrigacao");
		Query qryObr = em.createQuery(sqlObr.toString());
		qryObr.setParameter("empresas" , empresas);
		qryObr.setParameter("status" , status);
		qryObr.setParameter("dataReferencia" , limiteDataRef);
		qryObr.setParameter("lastUpdate", lastUpdate);
		return qryObr.getResultList();
	}
	/**
	 * Entries of one company due within the inclusive date range, with the obligation and its
	 * area, entity and classification fetched, limited to the three statuses bound below.
	 */
	@SuppressWarnings("unchecked")
	public List<ObrigacaoLancamento> findObrigacoesByIntervalo(Integer idEmpresa, LocalDate dataIni, LocalDate dataFim) {
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append(" FROM ObrigacaoLancamento lcto ");
		sqlLcto.append("   LEFT JOIN FETCH lcto.obrigacao AS obr ");
		sqlLcto.append("   LEFT JOIN FETCH obr.area AS area ");
		sqlLcto.append("   LEFT JOIN FETCH obr.entidade AS ett ");
		sqlLcto.append("   LEFT JOIN FETCH obr.classificacao AS tpd ");
		sqlLcto.append(" WHERE lcto.id.idEmpresa = :empresa ");
		sqlLcto.append("   AND lcto.datObrigacao BETWEEN :dataIni AND :dataFim ");
		sqlLcto.append("   AND lcto.status IN (:status) ");
		Query qryLcto = em.createQuery(sqlLcto.toString());
		qryLcto.setParameter("empresa" , idEmpresa);
		qryLcto.setParameter("dataIni" , dataIni);
		qryLcto.setParameter("dataFim" , dataFim);
		// Fixed status codes built per call: pending, integrated and protocoled; any other status
		// is excluded.
		Set<Integer> status = new HashSet<>();
		status.add(TipoStatusLancamentoObrigacao.PENDENTE.getCode());
		status.add(TipoStatusLancamentoObrigacao.INTEGRADO.getCode());
		status.add(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode());
		qryLcto.setParameter("status", status);
		return qryLcto.getResultList();
	}
	/**
	 * The insert audit fields are set only while datHorCadastro is null, so saving an existing
	 * reference again keeps its original creator. A null sequence is filled with the next one for
	 * that obligation and company. There is no flush here, so the SQL runs at the next flush or
	 * commit.
	 */
	public ObrigacaoReferencia saveReferencia(ObrigacaoReferencia refObrigacao, Integer idUsuario) {
		if(refObrigacao.getDatHorCadastro() == null) {
			refObrigacao.setDatHorCadastro(LocalDateTime.now());
			refObrigacao.setIdUsuarioIns(idUsuario);
		}
		if(refObrigacao.getId().getSequencia() == null) {
			refObrigacao.getId().setSequencia(getNextReferencia(refObrigacao.getId().getIdObrigacao(), refObrigacao.getId().getIdEmpresa()));
		}
		return em.merge(refObrigacao);
	}
	/**
	 * Next reference sequence within one obligation of one company. The argument order is
	 * obligation first, company second, the reverse of the other methods. Example: sequences 1 and
	 * 2 give 3; none gives 1.
	 */
	public Integer getNextReferencia(Integer idObrigacao, Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(ref.id.sequencia)");
		sqlMax.append(" FROM ObrigacaoReferencia ref ");
		sqlMax.append(" WHERE ref.id.idObrigacao = :idObrigacao ");
		sqlMax.append("   AND ref.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idObrigacao", idObrigacao);
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastRef = null;
		try {
			lastRef = (Integer)qryMax.getSingleResult();
		} catch(NoResultException nreExc) {
			lastRef = null;
		}
		// Null covers both an empty MAX and the caught NoResultException.
		return (lastRef == null ? 1 : ++lastRef);
	}
	/**
	 * Like delete, remove needs a managed instance, usually one loaded in the same context.
	 */
	public void deleteReferencia(ObrigacaoReferencia referencia) {
		em.remove(referencia);
	}
	/**
	 * Same rule: the historico passed must be managed by this EntityManager.
	 */
	public void deleteHistorico(ObrigacaoHistorico historico) {
		em.remove(historico);
	}
	/**
	 * Full-key lookup of one reference with nothing fetched; returns null when absent.
	 */
	public ObrigacaoReferencia getReferenciaById(Integer idEmpresa, Integer idObrigacao, Integer sequencia) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM ObrigacaoReferencia obr ");
		sqlId.append(" WHERE obr.id.idObrigacao = :idObrigacao ");
		sqlId.append(" AND obr.id.idEmpresa = :idEmpresa ");
		sqlId.append(" AND obr.id.sequencia = :sequencia ");
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idObrigacao", idObrigacao);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("sequencia", sequencia);
		try {
			return (ObrigacaoReferencia)qryId.getSingleResult();
		} catch(NoResultException nreExc) {
			return null;
		}
	}
	/**
	 * Native SQL on table and column names, so renaming entity fields does not affect it but
	 * renaming columns does. One query object is rebound and run per row; the sum of rows changed
	 * is returned, and an empty list runs nothing and returns 0. No flush and no context refresh
	 * happen here.
	 */
	public int updatePrazoObrigacao(List<ObrigacaoLancamento> rowData) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE obrigacao_lancamento SET ");
		sqlUpd.append("   nro_prazo = :prazo ");
		sqlUpd.append("  ,ind_prioridade = :priorid ");
		sqlUpd.append("  ,dat_hor_alteracao = :lastUpdate ");
		sqlUpd.append(" WHERE oid_empresa = :idEmpresa ");
		sqlUpd.append("   AND oid_obrigacao = :idObriga ");
		sqlUpd.append("   AND seq_lancamento = :seqLcto ");
		int count = 0;
		// One timestamp shared by all rows of the batch, which is also what the debug log reports.
		LocalDateTime sysDate = LocalDateTime.now();
		Query qryUpd = em.createNativeQuery(sqlUpd.toString());
		for(ObrigacaoLancamento row : rowData) {
			qryUpd.setParameter("prazo",row.getPrazo());
			qryUpd.setParameter("priorid", row.getPrioridade());
			qryUpd.setParameter("lastUpdate", sysDate);
			qryUpd.setParameter("idEmpresa", row.getId().getIdEmpresa());
			qryUpd.setParameter("idObriga" , row.getId().getIdObrigacao());
			qryUpd.setParameter("seqLcto", row.getId().getSequencia());
			count += qryUpd.executeUpdate();
		}
		LoggerFactory.getLogger(ObrigacaoContratualDAO.class).debug("UpdatePrazoObrigacao.count={},lastUpdate={}",count,sysDate);
		return count;
	}

	/**
	 * Like getById, also fetching the contract items and the PER item each one points to.
	 */
	public ObrigacaoContratual getByIdWithItemsContratuais(Integer idEmpresa, Integer idObrigacao) {
		// Fetching the itensContratuais collection repeats the root row once per item, and
		// DISTINCT collapses those copies back to one obligation.
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" SELECT DISTINCT cla FROM ObrigacaoContratual cla ");
		sqlDem.append("   LEFT JOIN FETCH cla.area AS area ");
		sqlDem.append("   LEFT JOIN FETCH cla.entidade AS entidade ");
		sqlDem.append("   LEFT JOIN FETCH cla.setor AS setor ");
		sqlDem.append("   LEFT JOIN FETCH cla.responsavelSetor AS responsavelSetor ");
		sqlDem.append("   LEFT JOIN FETCH cla.responsavelArea AS responsavelArea ");
		sqlDem.append("   LEFT JOIN FETCH cla.responsavelEntrega AS responsavelEntrega ");
		sqlDem.append("   LEFT JOIN FETCH cla.itensContratuais AS itens ");
		// Each item's linked contract item is fetched too, so walking items and their contract
		// items needs no further queries.
		sqlDem.append("   LEFT JOIN FETCH itens.itemContrato AS itemContrato ");
		sqlDem.append(" WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlDem.append(" AND cla.id.idObrigacao = :idObrigacao ");
		TypedQuery<ObrigacaoContratual> qryDem = em.createQuery(sqlDem.toString(), ObrigacaoContratual.class);
		qryDem.setParameter("idEmpresa", idEmpresa);
		qryDem.setParameter("idObrigacao", idObrigacao);
		// findFirst on the stream yields null for no match instead of raising NoResultException.
		return qryDem.getResultStream().findFirst().orElse(null);
	}

	/**
	 * Eventual obligations (periodicity EVENTUAL) of the companies, by name or description when
	 * searchTxt is given.
	 */
	public List<ObrigacaoContratual> findObrigacoesEventuais(List<Integer> empresas, String searchTxt) {
		// Fetches classification and delivery responsible rather than sector and the other
		// responsibles, and sorts by name.
		StringBuilder sqlDem = new StringBuilder();
		sqlDem.append(" FROM ObrigacaoContratual cla ");
		sqlDem.append("   LEFT JOIN FETCH cla.area AS area ");
		sqlDem.append("   LEFT JOIN FETCH cla.entidade AS entidade ");
		sqlDem.append("   LEFT JOIN FETCH cla.classificacao AS tpd ");
		sqlDem.append("   LEFT JOIN FETCH cla.responsavelEntrega AS rsent ");
		sqlDem.append(" WHERE cla.id.idEmpresa IN :empresas ");
		sqlDem.append("   AND cla.periodicidade = :periodo ");
		if (searchTxt != null && !searchTxt.isEmpty()) {
			sqlDem.append(" AND (UPPER(cla.descricao) LIKE :searchTxt OR UPPER(cla.nome) LIKE :searchTxt) ");
		}
		sqlDem.append(" ORDER BY cla.nome ");
		TypedQuery<ObrigacaoContratual> qryDem = em.createQuery(sqlDem.toString(), ObrigacaoContratual.class);
		qryDem.setParameter("empresas", empresas);
		// Periodicity is fixed to the EVENTUAL code, never taken from the caller.
		qryDem.setParameter("periodo", TipoPeriodicidade.EVENTUAL.getCode());
		if (searchTxt != null && !searchTxt.isEmpty()) {
			// Same search pattern as findAll: "abc" becomes "%ABC%", compared against upper-cased
			// description and name.
			qryDem.setParameter("searchTxt", "%" + searchTxt.toUpperCase() + "%");
		}
		return qryDem.getResultList();
	}

	/**
	 * Removes the references the obligation holds and the references other obligations hold to
	 * it. Returns the number of rows removed.
	 */
	public int deleteReferenciasCruzadas(Integer idEmpresa, Integer idObrigacao) {
		// One parameter serves both sides of the OR, covering rows owned by the obligation and
		// rows pointing at it. Example: obligation 7 owning a reference to 3, and obligation 4
		// referencing 7, both go. The bulk delete skips the context, so loaded references stay in
		// memory.
		StringBuilder sqlDel = new StringBuilder();
		sqlDel.append(" DELETE FROM ObrigacaoReferencia ");
		sqlDel.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDel.append("   AND (id.idObrigacao = :idObrigacao OR idObrigacaoRef = :idObrigacao) ");
		Query qryDel = em.createQuery(sqlDel.toString());
		qryDel.setParameter("idEmpresa", idEmpresa);
		qryDel.setParameter("idObrigacao", idObrigacao);
		return qryDel.executeUpdate();
	}

	/**
	 * Bulk update of the obligation's start and end dates with the update audit fields. Returns the
	 * number of rows changed.
	 */
	public Integer updateDatasInicioFim(Integer idEmpresa, Integer idObrigacao, LocalDate datInicioObrigacao,
			LocalDate datFinalObrigacao, Integer idUsuario) {
		// Null dates clear the columns. No flush is done; the count comes straight from
		// executeUpdate.
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoContratual SET ");
		sqlUpd.append("   datInicioObrigacao = :datInicio ");
		sqlUpd.append("  ,datFinalObrigacao = :datFinal ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idObrigacao = :idObrigacao ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("datInicio", datInicioObrigacao);
		qryUpd.setParameter("datFinal", datFinalObrigacao);
		qryUpd.setParameter("datHorAlteracao", LocalDateTime.now());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idObrigacao", idObrigacao);
		return qryUpd.executeUpdate();
	}

	/**
	 * Obligations of the company, with one of the statuses, whose delivery responsible is the
	 * user; only among idsObrigacao when that list is given.
	 */
	public List<Integer> findIdsByResponsavelEntrega(Integer idEmpresa, Integer idResponsavel, List<Integer> status) {
		// Passing null for the id list drops that restriction.
		return findIdsByResponsavelEntrega(idEmpresa, idResponsavel, status, null);
	}

	/**
	 * A null idsObrigacao leaves out the id clause and its binding together. Results are ids only,
	 * ascending.
	 */
	public List<Integer> findIdsByResponsavelEntrega(Integer idEmpresa, Integer idResponsavel, List<Integer> status,
			List<Integer> idsObrigacao) {
		StringBuilder sqlIds = new StringBuilder();
		sqlIds.append(" SELECT cla.id.idObrigacao FROM ObrigacaoContratual cla ");
		sqlIds.append(" WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlIds.append("   AND cla.idResponsavelEntrega = :idResponsavel ");
		sqlIds.append("   AND cla.status IN :status ");
		if (idsObrigacao != null) {
			sqlIds.append("   AND cla.id.idObrigacao IN :ids ");
		}
		sqlIds.append(" ORDER BY cla.id.idObrigacao ");
		TypedQuery<Integer> qryIds = em.createQuery(sqlIds.toString(), Integer.class);
		qryIds.setParameter("idEmpresa", idEmpresa);
		qryIds.setParameter("idResponsavel", idResponsavel);
		qryIds.setParameter("status", status);
		if (idsObrigacao != null) {
			qryIds.setParameter("ids", idsObrigacao);
		}
		return qryIds.getResultList();
	}

	/**
	 * Counts by loading the id list and taking its size instead of a COUNT query.
	 */
	public long countByResponsavelEntrega(Integer idEmpresa, Integer idResponsavel, List<Integer> status) {
		return findIdsByResponsavelEntrega(idEmpresa, idResponsavel, status).size();
	}

	/**
	 * Moves the delivery responsibility of the listed obligations from one user to another, only
	 * where the origin user still holds it with one of the statuses. Returns the rows changed.
	 */
	public int substituirResponsavelEntrega(Integer idEmpresa, List<Integer> idsObrigacao, Integer idResponsavelOrigem,
			Integer idResponsavelDestino, Integer idUsuario, List<Integer> status) {
		// Meant to follow findIdsByResponsavelEntrega: callers can pass the ids it returned, and
		// rows whose holder or status changed meanwhile fail the WHERE, so the result can be lower
		// than the list size.
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoContratual SET ");
		sqlUpd.append("   idResponsavelEntrega = :idDestino ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idObrigacao IN :ids ");
		sqlUpd.append("   AND idResponsavelEntrega = :idOrigem ");
		sqlUpd.append("   AND status IN :status ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idDestino", idResponsavelDestino);
		qryUpd.setParameter("datHorAlteracao", LocalDateTime.now());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("ids", idsObrigacao);
		qryUpd.setParameter("idOrigem", idResponsavelOrigem);
		qryUpd.setParameter("status", status);
		return qryUpd.executeUpdate();
	}

	/**
	 * Obligations of the area with one of the statuses whose area responsible is the given user,
	 * or that have none when idResponsavelArea is null; only among idsObrigacao when given.
	 */
	public List<Integer> findIdsByAreaEResponsavelArea(Integer idEmpresa, Integer idArea, Integer idResponsavelArea,
			List<Integer> status) {
		// Delegates with no id restriction.
		return findIdsByAreaEResponsavelArea(idEmpresa, idArea, idResponsavelArea, status, null);
	}

	/**
	 * Ids of obligations in the area, ascending, matching either a given area responsible or an
	 * empty one.
	 */
	public List<Integer> findIdsByAreaEResponsavelArea(Integer idEmpresa, Integer idArea, Integer idResponsavelArea,
			List<Integer> status, List<Integer> idsObrigacao) {
		StringBuilder sqlIds = new StringBuilder();
		sqlIds.append(" SELECT cla.id.idObrigacao FROM ObrigacaoContratual cla ");
		sqlIds.append(" WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlIds.append("   AND cla.idArea = :idArea ");
		// A null responsible switches to IS NULL, since comparing with = to null never matches in
		// SQL. Example: null finds obligations of the area with no area responsible.
		sqlIds.append(idResponsavelArea == null ? "   AND cla.idResponsavelArea IS NULL "
				: "   AND cla.idResponsavelArea = :idResponsavel ");
		sqlIds.append("   AND cla.status IN :status ");
		if (idsObrigacao != null) {
			sqlIds.append("   AND cla.id.idObrigacao IN :ids ");
		}
		sqlIds.append(" ORDER BY cla.id.idObrigacao ");
		TypedQuery<Integer> qryIds = em.createQuery(sqlIds.toString(), Integer.class);
		qryIds.setParameter("idEmpresa", idEmpresa);
		qryIds.setParameter("idArea", idArea);
		// Bound only in the non-null case, matching the clause chosen above.
		if (idResponsavelArea != null) {
			qryIds.setParameter("idResponsavel", idResponsavelArea);
		}
		qryIds.setParameter("status", status);
		if (idsObrigacao != null) {
			qryIds.setParameter("ids", idsObrigacao);
		}
		return qryIds.getResultList();
	}

	/**
	 * Size of the id list, built with the same null handling for the area responsible.
	 */
	public long countByAreaEResponsavelArea(Integer idEmpresa, Integer idArea, Integer idResponsavelArea,
			List<Integer> status) {
		return findIdsByAreaEResponsavelArea(idEmpresa, idArea, idResponsavelArea, status).size();
	}

	/**
	 * Gives the listed obligations of the area the new area responsible, only where the previous
	 * one (or none, when null) still holds it with one of the statuses. Returns the rows changed.
	 */
	public int substituirResponsavelArea(Integer idEmpresa, Integer idArea, List<Integer> idsObrigacao,
			Integer idResponsavelAnterior, Integer idResponsavelNovo, Integer idUsuario, List<Integer> status) {
		// The previous responsible follows the same null rule as findIdsByAreaEResponsavelArea, so
		// the ids it returns can be passed here; idNovo itself may be null, which clears the area
		// responsible.
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoContratual SET ");
		sqlUpd.append("   idResponsavelArea = :idNovo ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND idArea = :idArea ");
		sqlUpd.append("   AND id.idObrigacao IN :ids ");
		sqlUpd.append(idResponsavelAnterior == null ? "   AND idResponsavelArea IS NULL "
				: "   AND idResponsavelArea = :idAnterior ");
		sqlUpd.append("   AND status IN :status ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idNovo", idResponsavelNovo);
		qryUpd.setParameter("datHorAlteracao", LocalDateTime.now());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idArea", idArea);
		qryUpd.setParameter("ids", idsObrigacao);
		// Bound only when the clause compares with a value; binding it in the IS NULL case would
		// make JPA throw.
		if (idResponsavelAnterior != null) {
			qryUpd.setParameter("idAnterior", idResponsavelAnterior);
		}
		qryUpd.setParameter("status", status);
		return qryUpd.executeUpdate();
	}
}
