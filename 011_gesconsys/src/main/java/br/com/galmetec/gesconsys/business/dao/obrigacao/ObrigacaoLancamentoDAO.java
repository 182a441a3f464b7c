/*
 * Data access for obligation lancamentos, which are entries keyed by company, obligation and a
 * per-obligation sequence number. Reads build JPQL text step by step. Each optional filter is
 * appended only when its argument is present, and its parameter is then bound under the same test.
 * Most reads fetch-join the obligation and its lookups so callers get them in one query. Writes go
 * through saveLancamento, which numbers a new entry before merging it, or through bulk JPQL UPDATE
 * statements for closing, reassignment and document type.
 */
package br.com.galmetec.gesconsys.business.dao.obrigacao;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoPK;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.utils.RegExpUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * The unchecked suppression covers raw Query results returned as typed lists, as in
 * findByObrigacao, whose untyped getResultList is returned as List<ObrigacaoLancamento>.
 */
@Repository
@SuppressWarnings("unchecked")
public class ObrigacaoLancamentoDAO extends SimpleJpaRepository<ObrigacaoLancamento, ObrigacaoLancamentoPK> {

	/**
	 * The same EntityManager is handed to the superclass, so the inherited repository methods and
	 * the custom queries below share one persistence context.
	 */
	private EntityManager em;

	public ObrigacaoLancamentoDAO(EntityManager entityManager) {
		super(ObrigacaoLancamento.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * A sequencia is assigned only when the key has none; a caller that already set one keeps it,
	 * and merge then updates or inserts the row with that key. The flush sends the SQL at once, so
	 * database errors surface in this call. The method returns its argument, now carrying the new
	 * sequencia, not the managed instance that merge returns.
	 */
	public	ObrigacaoLancamento	saveLancamento(ObrigacaoLancamento lancamento)	{
		if (lancamento.getId().getSequencia() == null)	{
			lancamento.getId().setSequencia(this.getNextSequencia(lancamento.getId().getIdObrigacao(), lancamento.getId().getIdEmpresa())	);
		}
		em.merge(lancamento);
		em.flush();
		return lancamento;
	}

	/**
	 * Gives the next free sequence for one obligation within one company, which is the highest
	 * existing value plus one. For example, sequences 1, 2 and 5 give a MAX of 5 and a result of
	 * 6, and gaps are not reused. Note that the argument order is idObrigacao then idEmpresa, the
	 * reverse of getById.
	 */
	public Integer getNextSequencia(Integer idObrigacao, Integer idEmpresa)	{
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(arq.id.sequencia)");
		sqlMax.append(" FROM ObrigacaoLancamento arq ");
		sqlMax.append(" WHERE arq.id.idObrigacao = :idObrigacao ");
		sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idObrigacao", idObrigacao);
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastArq = null;
		// An aggregate over no matching rows still returns one row holding null, so the null test
		// on return handles the first lancamento; the catch covers only a query yielding no row at
		// all.
		try	{
			lastArq = (Integer)	qryMax.getSingleResult();
		}	catch (NoResultException nreExc)	{
			lastArq	=	null;
		}
		// With no earlier lancamento the result is 1; otherwise it is MAX plus one.
		return (lastArq	== null) ?	1	:	++lastArq;
	}

	@Override
	public void delete(final ObrigacaoLancamento obrigacao) {
		// em.remove needs a managed instance; the EntityManager throws IllegalArgumentException
		// for a detached one.
		em.remove(obrigacao);
	}	

	/**
	 * Looks up one lancamento by its full composite key, loading in the same query its obligation,
	 * that obligation's entidade, setor and responsavelSetor, the company, the correspondence and
	 * the delivery responsible. Returns null, instead of letting NoResultException escape, when
	 * the key matches nothing.
	 */
	public ObrigacaoLancamento getById(Integer idEmpresa, Integer idObrigacao, Integer sequencia)	{
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append( " FROM ObrigacaoLancamento cla ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.obrigacao AS obr ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.entidade AS ett ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.setor AS setor ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.responsavelSetor AS rpset ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.empresa AS emp ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.correspondencia AS corresp ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.responsavelEntrega AS responsavelEntrega ");
		sqlLcto.append( " WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlLcto.append( "   AND cla.id.idObrigacao = :idObrigacao ");
		sqlLcto.append( "   AND cla.id.sequencia = :sequencia ");
		sqlLcto.append( " ORDER BY cla.datObrigacao ");
		Query   qryLcto	=	em.createQuery(sqlLcto.toString());
		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idObrigacao", idObrigacao);
		qryLcto.setParameter("sequencia", sequencia);
		try	{
			return (ObrigacaoLancamento) qryLcto.getSingleResult();
		}	catch (NoResultException nreExc)	{
			return null;
		}
	}

	/**
	 * Returns the lancamentos of one obligation in datObrigacao order, optionally limited to the
	 * status codes in the list.
	 */
	public List<ObrigacaoLancamento> findByObrigacao(Integer idEmpresa, Integer idObrigacao, List<Integer> status)	{
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append( " FROM ObrigacaoLancamento cla");
		sqlLcto.append( "   LEFT JOIN FETCH cla.obrigacao AS obr ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.empresa AS emp ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.correspondencia AS corresp ");
		sqlLcto.append( " WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlLcto.append( "   AND cla.id.idObrigacao = :idObrigacao ");
		// The status filter is skipped for a null or empty list, so either returns lancamentos of
		// every status. The statusCode binding below must use the same test.
		if (status	!=	null	&&	!status.isEmpty())	{
			sqlLcto.append( "   AND cla.status IN (:statusCode) ");
		}
		sqlLcto.append( " ORDER BY cla.datObrigacao ");
		Query   qryObrigacao	=	em.createQuery(sqlLcto.toString());
		qryObrigacao.setParameter("idEmpresa", idEmpresa);
		qryObrigacao.setParameter("idObrigacao", idObrigacao);
		if (status	!=	null	&&	!status.isEmpty())	{
			qryObrigacao.setParameter("statusCode", status);
		}
		return qryObrigacao.getResultList();
	}

	/**
	 * Returns the company's lancamentos whose datObrigacao falls between the two dates, both ends
	 * included, with the obligation and its lookups fetched. Unlike in findAll, both dates are
	 * bound unconditionally. A null idClassificacao drops the document type filter; a non-null one
	 * is compared with obr.idTipoDocumento.
	 */
	public List<ObrigacaoLancamento> findByPeriodo(Integer idEmpresa, LocalDate datInicio, LocalDate datFim, Integer idClassificacao)	{
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append( " FROM ObrigacaoLancamento cla");
		sqlLcto.append( "   LEFT JOIN FETCH cla.obrigacao AS obr ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.classificacao AS clf ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.entidade AS entd ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.area AS area ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.responsavelArea AS rsare ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.setor AS setor ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.responsavelSetor AS rset ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.correspondencia AS corresp ");
		sqlLcto.append( " WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlLcto.append( "   AND cla.datObrigacao BETWEEN :datIni AND :datFim ");
		if	(idClassificacao	!=	null)	{			
			sqlLcto.append( "   AND obr.idTipoDocumento = :idClassificacao ");
		}
		sqlLcto.append( " ORDER BY cla.datObrigacao ");
		Query   qryLcto	=	em.createQuery(sqlLcto.toString());
		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("datIni", datInicio);
		qryLcto.setParameter("datFim", datFim);	
		if	(idClassificacao	!=	null)	{			
			qryLcto.setParameter("idClassificacao", idClassificacao);
		}
		return qryLcto.getResultList();
	}

	/**
	 * Search behind a filterable listing. Each non-null, non-empty argument adds one condition,
	 * and an absent one leaves that column unfiltered. Only empresas is applied every time. The
	 * two Boolean flags add fetch joins for the obligation's additional responsibles and its
	 * contract items, and a null flag counts as false.
	 */
	public List<ObrigacaoLancamento> findAll(List<Integer> empresas, String searchTxt, LocalDate dataInicio, LocalDate dataFim, List<Integer> areas,	Integer idClassificacao, 
			Integer status, Integer statusObrigacao, Boolean integraCorresp, String periodicidade, String nroCarta, String responsavelEntrega, Boolean fetchResponsaveis,
			Boolean fetchItensContrato) {
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append( " FROM ObrigacaoLancamento cla");
		sqlLcto.append( "   LEFT JOIN FETCH cla.obrigacao AS obr ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.correspondencia AS corresp ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.classificacao AS tpd ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.entidade AS entd ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.area AS area ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.setor AS setor ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.responsavelSetor AS rset ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.responsavelArea AS rsare ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.responsavelEntrega AS rsent ");
		if	(fetchResponsaveis	!=	null	&&	fetchResponsaveis)	{
			sqlLcto.append( "   LEFT JOIN FETCH obr.responsaveis AS respAdc ");
			sqlLcto.append( "   LEFT JOIN FETCH respAdc.responsavel AS respoAdic ");
		}
		if	(fetchItensContrato	!=	null	&&	fetchItensContrato)	{
			sqlLcto.append( "   LEFT JOIN FETCH obr.itensContratuais AS ite ");
			sqlLcto.append( "   LEFT JOIN FETCH ite.itemContrato AS iteCtr ");
		}
		sqlLcto.append( " WHERE cla.id.idEmpresa IN :empresas ");
		// Case-insensitive contains match on the obligation's description or name; the pattern
		// itself is built in the binding section.
		if ( searchTxt != null && ! searchTxt.isEmpty() )	{
			sqlLcto.append( " AND (UPPER(cla.obrigacao.descricao) LIKE :searchTxt OR UPPER(cla.obrigacao.nome) LIKE :searchTxt) ");
		}
		// The date range applies only when both ends are given; a single date alone is ignored.
		if (dataInicio	!=	null	&&	dataFim	!=	null)	{
			sqlLcto.append( " AND cla.datObrigacao BETWEEN :datIni AND :datFim ");
		}
		// An obligation matches when its own area is listed or when any of its
		// ObrigacaoResponsavel rows has a listed area.
		if	(areas	!=	null	&&	!areas.isEmpty())	{
			sqlLcto.append( " AND ( obr.idArea IN :areas OR ");
			sqlLcto.append( "   EXISTS(SELECT 1 ");
			sqlLcto.append("     FROM ObrigacaoResponsavel respo ");
			sqlLcto.append("     WHERE respo.id.idEmpresa = obr.id.idEmpresa ");
			sqlLcto.append("       AND respo.id.idObrigacao = obr.id.idObrigacao ");
			sqlLcto.append("       AND respo.idArea IN (:areas)) ");
			sqlLcto.append(" ) ");
		}
		if	(idClassificacao	!=	null)	{
			sqlLcto.append("  AND obr.idTipoDocumento = :idTipoDocto ");
		}
		// status filters the lancamento itself, while statusObrigacao filters its obligation.
		if	(status	!=	null)	{
			sqlLcto.append("  AND cla.status = :status ");
		}
		if	(statusObrigacao	!=	null)	{
			sqlLcto.append("  AND obr.status = :statusObriga ");
		}
		if	(integraCorresp	!=	null)	{
			sqlLcto.append("  AND obr.integraCorrespondencia = :integraCorresp ");
		}
		if	(periodicidade	!=	null	&&	!periodicidade.isEmpty())	{
			sqlLcto.append("  AND obr.periodicidade = :periodicidade ");
		}
		// Matches a correspondence whose nroMinuta contains the text, or one whose id equals the
		// number derived from it. A lancamento without a correspondence has null columns here, so
		// under SQL null comparison it never matches once this filter is on.
		if ( nroCarta != null && ! nroCarta.isEmpty() )	{
			sqlLcto.append(" AND (UPPER(corresp.nroMinuta) LIKE :nroCarta  ");
			sqlLcto.append(" 	OR  corresp.id.idCorrespondencia = :idCorresp) ");
		}
		if ( responsavelEntrega != null && ! responsavelEntrega.isEmpty() )	{
			// rsent is the obligation's responsavelEntrega, not the lancamento's own, so this
			// compares the name of the obligation's delivery responsible.
			sqlLcto.append(" AND UPPER(rsent.nome) LIKE :respEntrega  ");
		}
		sqlLcto.append( " ORDER BY cla.datObrigacao ");
		// Each setParameter below must stay under the same test as its condition above. Binding a
		// name that is absent from the query, or leaving a named parameter unbound, makes the
		// provider throw.
		Query   qryLcto	=	em.createQuery(sqlLcto.toString());
		qryLcto.setParameter("empresas", empresas);
		if ( searchTxt != null && ! searchTxt.isEmpty() )	{
			// Example: searchTxt "folha" binds "%FOLHA%". The uppercasing uses the default locale.
			qryLcto.setParameter("searchTxt", '%'	+	searchTxt.toUpperCase()	+	'%');
		}
		if (dataInicio	!=	null	&&	dataFim	!=	null)	{
			qryLcto.setParameter("datIni", dataInicio);
			qryLcto.setParameter("datFim", dataFim);	
		}
		if	(areas	!=	null	&&	!areas.isEmpty())	{
			qryLcto.setParameter("areas", areas);
		}
		if	(idClassificacao	!=	null)	{
			qryLcto.setParameter("idTipoDocto", idClassificacao);
		}
		if	(status	!=	null)	{
			qryLcto.setParameter("status", status);
		}
		if	(statusObrigacao	!=	null)	{
			qryLcto.setParameter("statusObriga", statusObrigacao);
		}
		if	(integraCorresp	!=	null)	{
			// true binds 1 and false binds 0, so the column is compared with a number rather than
			// a boolean.
			qryLcto.setParameter("integraCorresp", integraCorresp	? 1	:	0);
		}
		if	(periodicidade	!=	null	&&	!periodicidade.isEmpty())	{
			// Only the first character is bound, so "MENSAL" and "M" both filter on 'M'.
			qryLcto.setParameter("periodicidade", periodicidade.charAt(0));
		}
		if ( nroCarta != null && ! nroCarta.isEmpty() )	{
			// The text is trimmed before it is wrapped, so "  ab12 " binds "%AB12%".
			qryLcto.setParameter("nroCarta", '%'	+	nroCarta.toUpperCase().trim()	+	'%');
			String idCorresp	=	RegExpUtil.onlyNumbers(nroCarta.trim());
			// Integer.valueOf throws NumberFormatException on an empty string or a digit run too
			// long for an int, so 0 is bound instead.
			try	{
				qryLcto.setParameter("idCorresp", Integer.valueOf(idCorresp));
			} catch (NumberFormatException nfeExc) {
				qryLcto.setParameter("idCorresp", 0);
			}
		}
		if ( responsavelEntrega != null && ! responsavelEntrega.isEmpty() )	{
			// Same contains pattern as searchTxt, trimmed first and uppercased.
			qryLcto.setParameter("respEntrega", '%'	+	responsavelEntrega.trim().toUpperCase()	+	'%');
		}
		return qryLcto.getResultList();
	}

	/**
	 * Returns the lancamentos of the obligation still in PENDENTE status, in datObrigacao order.
	 * The enum's code is bound, so the comparison is against the stored status code.
	 */
	public List<ObrigacaoLancamento> findLancamentosPendentes(Integer idEmpresa, Integer idObrigacao)	{
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append(" FROM ObrigacaoLancamento cla");
		sqlLcto.append("   LEFT JOIN FETCH cla.obrigacao AS obr ");
		sqlLcto.append("   LEFT JOIN FETCH cla.empresa AS emp ");
		sqlLcto.append("   LEFT JOIN FETCH cla.correspondencia AS corresp ");
		sqlLcto.append(" WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlLcto.append("   AND cla.id.idObrigacao = :idObrigacao ");
		sqlLcto.append("   AND cla.status = :status ");
		sqlLcto.append(" ORDER BY cla.datObrigacao ");
		Query   qryObrigacao	=	em.createQuery(sqlLcto.toString());
		qryObrigacao.setParameter("idEmpresa", idEmpresa);
		qryObrigacao.setParameter("idObrigacao", idObrigacao);
		qryObrigacao.setParameter("status", TipoStatusLancamentoObrigacao.PENDENTE.getCode());
		return qryObrigacao.getResultList();
	}

	/**
	 * Closes one lancamento with a bulk UPDATE on its full key, setting the status, execution
	 * date, closing note and closing timestamp. Returns 0 when the key matches nothing.
	 * executeUpdate needs an active transaction. A copy of that lancamento already loaded in the
	 * persistence context keeps its old field values, because bulk updates bypass it.
	 */
	public	int	executeEncerrar(Integer	idEmpresa, Integer idObrigacao, Integer sequencia, LocalDate datExecucao, LocalDate datEncerramento, String observacao, Integer status)	{
		StringBuilder	sqlUpd	= new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoLancamento SET ");
		sqlUpd.append("   status	=	:status ");
		sqlUpd.append("  ,datExecucao	=	:datExecucao ");
		sqlUpd.append("  ,observacaoEncerramento	=	:obsEncerrar ");
		sqlUpd.append("  ,datEncerramento	=	:datEncerrar ");
		sqlUpd.append(" WHERE	id.idEmpresa	=	:idEmpresa ");
		sqlUpd.append(" AND	id.idObrigacao	=	:idObrigacao ");
		sqlUpd.append(" AND	id.sequencia	=	:sequencia ");
		Query qryUpd	=	em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idEmpresa",	idEmpresa);
		qryUpd.setParameter("idObrigacao",	idObrigacao);
		qryUpd.setParameter("sequencia",	sequencia);
		qryUpd.setParameter("datExecucao",	datExecucao);
		// datEncerramento must be non-null because atStartOfDay is called on it. It is stored as
		// that day at 00:00, while datExecucao is bound as a plain date.
		qryUpd.setParameter("datEncerrar",	datEncerramento.atStartOfDay());
		qryUpd.setParameter("obsEncerrar",	observacao);
		qryUpd.setParameter("status",	status);
		int rowsUpd	=	qryUpd.executeUpdate();
		em.flush();
		return rowsUpd;
	}	

	/**
	 * Returns the company's lancamentos linked to one correspondence, matched on the
	 * idCorrespondencia column, with no fetch joins and no ordering.
	 */
	public List<ObrigacaoLancamento> findByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append(" FROM ObrigacaoLancamento cla");
		sqlLcto.append(" WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlLcto.append("   AND cla.idCorrespondencia = :idCorrespondencia ");
		Query   qryObrigacao	=	em.createQuery(sqlLcto.toString());
		qryObrigacao.setParameter("idEmpresa",	idEmpresa);
		qryObrigacao.setParameter("idCorrespondencia",	idCorrespondencia);
		return qryObrigacao.getResultList();
	}

	/**
	 * Changes the obligation itself, not its lancamentos: it sets the document type on the
	 * ObrigacaoContratual row keyed by the given obligation, whose id must be non-null. As with
	 * executeEncerrar, instances already loaded in this context are not refreshed by the bulk
	 * update.
	 */
	public Integer updateTipoDocumento(ObrigacaoContratual obrigacao, Integer idTipoDocumento) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoContratual SET ");
		sqlUpd.append(" 	idTipoDocumento	=	:idTipoDocumento ");
		sqlUpd.append(" WHERE id.idObrigacao = :idObrigacao ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idTipoDocumento", idTipoDocumento);
		qryUpd.setParameter("idObrigacao", obrigacao.getId().getIdObrigacao());
		qryUpd.setParameter("idEmpresa", obrigacao.getId().getIdEmpresa());
		int rowsUpd = qryUpd.executeUpdate();
		em.flush();	
		return rowsUpd;
	}

	/**
	 * Matches through obr.idItemContrato, the single contract item held on the obligation, and
	 * checks the company on the obligation's key; findObrigacoesByItensContrato searches the
	 * ObrigacaoItem link rows instead. Because the WHERE tests obr, lancamentos without an
	 * obligation are excluded despite the left join. There is no ORDER BY, so rows come back in
	 * whatever order the database returns them.
	 */
	public List<ObrigacaoLancamento> findObrigacoesByItemContrato(Integer idEmpresa, Integer idItemContrato) {
		StringBuilder sqlItem = new StringBuilder();
		sqlItem.append( " FROM ObrigacaoLancamento lcto ");
		sqlItem.append( "   LEFT JOIN FETCH lcto.obrigacao AS obr ");
		sqlItem.append( "   LEFT JOIN FETCH obr.area AS area ");
		sqlItem.append( "   LEFT JOIN FETCH obr.entidade AS ett ");
		sqlItem.append( "   LEFT JOIN FETCH obr.classificacao AS tpd ");
		sqlItem.append( " WHERE obr.id.idEmpresa = :empresa ");
		sqlItem.append( "   AND obr.idItemContrato = :idItemContrato ");
		TypedQuery<ObrigacaoLancamento>	qryItem	=	em.createQuery(sqlItem.toString(), ObrigacaoLancamento.class);
		qryItem.setParameter("empresa",	idEmpresa);
		qryItem.setParameter("idItemContrato",	idItemContrato);
		return	qryItem.getResultList();
	}

	/**
	 * Lancamentos of every obligation of the company linked to one of the contract items.
	 */
	public List<ObrigacaoLancamento> findObrigacoesByItensContrato(Integer idEmpresa, List<Integer> idItens) {
		StringBuilder sqlItem = new StringBuilder();
		sqlItem.append( " FROM ObrigacaoLancamento lcto ");
		sqlItem.append( "   LEFT JOIN FETCH lcto.obrigacao AS obr ");
		sqlItem.append( "   LEFT JOIN FETCH obr.area AS area ");
		sqlItem.append( "   LEFT JOIN FETCH obr.entidade AS ett ");
		sqlItem.append( "   LEFT JOIN FETCH obr.classificacao AS tpd ");
		sqlItem.append( " WHERE lcto.id.idEmpresa = :empresa ");
		// EXISTS keeps one result per lancamento even when several of its linked items are listed,
		// where a join would repeat it.
		sqlItem.append( "   AND EXISTS (SELECT 1 FROM ObrigacaoItem itm ");
		sqlItem.append( "     WHERE itm.id.idEmpresa = lcto.id.idEmpresa ");
		sqlItem.append( "       AND itm.id.idObrigacao = lcto.id.idObrigacao ");
		sqlItem.append( "       AND itm.idItemContrato IN :idItens) ");
		sqlItem.append( " ORDER BY lcto.datObrigacao ");
		TypedQuery<ObrigacaoLancamento>	qryItem	=	em.createQuery(sqlItem.toString(), ObrigacaoLancamento.class);
		qryItem.setParameter("empresa",	idEmpresa);
		qryItem.setParameter("idItens",	idItens);
		return	qryItem.getResultList();
	}

	/**
	 * Every lancamento of the obligation, whatever its status.
	 */
	public List<ObrigacaoLancamento> findLancamentosByObrigacao(Integer idEmpresa, Integer idObrigacao) {
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append(" FROM ObrigacaoLancamento cla");
		sqlLcto.append(" WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlLcto.append("   AND cla.id.idObrigacao = :idObrigacao ");
		// Sorted by sequence number rather than by datObrigacao, unlike the other lists in this
		// class.
		sqlLcto.append(" ORDER BY cla.id.sequencia ");
		TypedQuery<ObrigacaoLancamento> qryLcto = em.createQuery(sqlLcto.toString(), ObrigacaoLancamento.class);
		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idObrigacao", idObrigacao);
		return qryLcto.getResultList();
	}

	/**
	 * Distinct obligations of the company having a lancamento, with one of the statuses, whose
	 * delivery responsible is the user; only among idsObrigacao when that list is given.
	 */
	public List<Integer> findObrigacaoIdsByResponsavelEntrega(Integer idEmpresa, Integer idResponsavel,
			List<Integer> status) {
		// Passing null for idsObrigacao skips the obligation filter, so this overload covers every
		// obligation of the company.
		return findObrigacaoIdsByResponsavelEntrega(idEmpresa, idResponsavel, status, null);
	}

	/**
	 * Compares the lancamento's own idResponsavelEntrega column. Only null skips the obligation
	 * filter; an empty idsObrigacao list still adds the IN clause. The status list is bound every
	 * time.
	 */
	public List<Integer> findObrigacaoIdsByResponsavelEntrega(Integer idEmpresa, Integer idResponsavel,
			List<Integer> status, List<Integer> idsObrigacao) {
		StringBuilder sqlIds = new StringBuilder();
		// DISTINCT collapses several matching lancamentos of one obligation into one id; for
		// example, three pending lancamentos of obligation 12 yield a single 12.
		sqlIds.append(" SELECT DISTINCT cla.id.idObrigacao FROM ObrigacaoLancamento cla ");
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
	 * Number of lancamentos (not obligations) with one of the statuses whose delivery responsible
	 * is the user.
	 */
	public long countByResponsavelEntrega(Integer idEmpresa, Integer idResponsavel, List<Integer> status) {
		StringBuilder sqlCnt = new StringBuilder();
		sqlCnt.append(" SELECT COUNT(cla) FROM ObrigacaoLancamento cla ");
		sqlCnt.append(" WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlCnt.append("   AND cla.idResponsavelEntrega = :idResponsavel ");
		sqlCnt.append("   AND cla.status IN :status ");
		TypedQuery<Long> qryCnt = em.createQuery(sqlCnt.toString(), Long.class);
		qryCnt.setParameter("idEmpresa", idEmpresa);
		qryCnt.setParameter("idResponsavel", idResponsavel);
		qryCnt.setParameter("status", status);
		// COUNT yields exactly one row, holding 0 when nothing matches, so getSingleResult does
		// not throw here and the unboxing to long never meets null.
		return qryCnt.getSingleResult();
	}

	/**
	 * Moves to the destination user the lancamentos of the listed obligations that the origin user
	 * still delivers with one of the statuses. Returns the rows changed.
	 */
	public int substituirResponsavelEntrega(Integer idEmpresa, List<Integer> idsObrigacao, Integer idResponsavelOrigem,
			Integer idResponsavelDestino, List<Integer> status) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoLancamento SET ");
		sqlUpd.append("   idResponsavelEntrega = :idDestino ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idObrigacao IN :ids ");
		// Requiring the origin user leaves untouched the lancamentos held by anyone else, so a
		// repeated call changes nothing. For example, with obligations 10 and 11, origin 5 and
		// destination 7, only their lancamentos still held by 5 with a listed status move to 7.
		sqlUpd.append("   AND idResponsavelEntrega = :idOrigem ");
		sqlUpd.append("   AND status IN :status ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idDestino", idResponsavelDestino);
		// The timestamp is taken once, when it is bound, so every row changed by this call gets
		// the same datHorAlteracao.
		qryUpd.setParameter("datHorAlteracao", LocalDateTime.now());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("ids", idsObrigacao);
		qryUpd.setParameter("idOrigem", idResponsavelOrigem);
		qryUpd.setParameter("status", status);
		return qryUpd.executeUpdate();
	}
}
