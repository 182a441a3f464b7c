package br.com.galmetec.gesconsys.business.dao.obrigacao;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoPK;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.utils.RegExpUtil;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unchecked")
public class ObrigacaoLancamentoDAO extends SimpleJpaRepository<ObrigacaoLancamento, ObrigacaoLancamentoPK> {

	private EntityManager em;

	public ObrigacaoLancamentoDAO(EntityManager entityManager) {
		super(ObrigacaoLancamento.class, entityManager);
		this.em = entityManager;
	}

	public	ObrigacaoLancamento	saveLancamento(ObrigacaoLancamento lancamento)	{
		if (lancamento.getId().getSequencia() == null)	{
			lancamento.getId().setSequencia(this.getNextSequencia(lancamento.getId().getIdObrigacao(), lancamento.getId().getIdEmpresa())	);
		}
		// This returns the argument, not the managed copy from merge. Later changes to it are
		// tracked only if it was already managed.
		em.merge(lancamento);
		// Flushing sends the insert or update now, so database errors such as a duplicate key
		// surface inside this call.
		em.flush();
		return lancamento;
	}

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
		try	{
			lastArq = (Integer)	qryMax.getSingleResult();
		}	catch (NoResultException nreExc)	{
			lastArq	=	null;
		}
		// MAX over no rows gives null, so the first lancamento gets 1. Otherwise the highest
		// sequence plus one.
		return (lastArq	== null) ?	1	:	++lastArq;
	}

	@Override
	public void delete(final ObrigacaoLancamento obrigacao) {
		// remove needs an entity managed by the current persistence context. A detached instance
		// makes it throw IllegalArgumentException.
		em.remove(obrigacao);
	}	

	/**
	 * The full composite key is matched, so at most one row comes back. null means it was not
	 * found.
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

	public List<ObrigacaoLancamento> findByObrigacao(Integer idEmpresa, Integer idObrigacao, List<Integer> status)	{
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append( " FROM ObrigacaoLancamento cla");
		sqlLcto.append( "   LEFT JOIN FETCH cla.obrigacao AS obr ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.empresa AS emp ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.correspondencia AS corresp ");
		sqlLcto.append( " WHERE cla.id.idEmpresa = :idEmpresa ");
		sqlLcto.append( "   AND cla.id.idObrigacao = :idObrigacao ");
		// The status filter is skipped for a null or empty list, so either returns lancamentos of
		// every status. The binding at 171 must use the same test.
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
	 * Both dates are inclusive. idClassificacao is compared with the obrigacao's idTipoDocumento.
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
	 * Every optional filter is appended and bound under the same condition. A placeholder without
	 * its parameter, or a parameter without its placeholder, fails when the query runs, so keep
	 * each pair of blocks in step.
	 */
	public List<ObrigacaoLancamento> findAll(List<Integer> empresas, String searchTxt, LocalDate dataInicio, LocalDate dataFim, List<Integer> areas,	Integer idClassificacao, 
			Integer status, Integer statusObrigacao, Boolean integraCorresp, String periodicidade, String nroCarta, String responsavelEntrega, Boolean fetchResponsaveis) {
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append( " FROM ObrigacaoLancamento cla");
		sqlLcto.append( "   LEFT JOIN FETCH cla.obrigacao AS obr ");
		sqlLcto.append( "   LEFT JOIN FETCH cla.correspondencia AS corresp ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.itemContrato AS ite ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.classificacao AS tpd ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.entidade AS entd ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.area AS area ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.setor AS setor ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.responsavelSetor AS rset ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.responsavelArea AS rsare ");
		sqlLcto.append( "   LEFT JOIN FETCH obr.responsavelEntrega AS rsent ");
		// Fetching this collection yields one row per responsavel, so the same lancamento can
		// appear several times in the result list.
		if	(fetchResponsaveis	!=	null	&&	fetchResponsaveis)	{
			sqlLcto.append( "   LEFT JOIN FETCH obr.responsaveis AS respAdc ");
			sqlLcto.append( "   LEFT JOIN FETCH respAdc.responsavel AS respoAdic ");
		}
		// Lancamentos are restricted to the listed empresas. All other filters narrow that set.
		sqlLcto.append( " WHERE cla.id.idEmpresa IN :empresas ");
		if ( searchTxt != null && ! searchTxt.isEmpty() )	{
			// The match is a case-insensitive substring search: both sides are upper-cased and the
			// text is wrapped in '%'.
			sqlLcto.append( " AND (UPPER(cla.obrigacao.descricao) LIKE :searchTxt OR UPPER(cla.obrigacao.nome) LIKE :searchTxt) ");
		}
		// The period filter applies only when both dates are given. A single date is ignored.
		// BETWEEN includes both ends.
		if (dataInicio	!=	null	&&	dataFim	!=	null)	{
			sqlLcto.append( " AND cla.datObrigacao BETWEEN :datIni AND :datFim ");
		}
		if	(areas	!=	null	&&	!areas.isEmpty())	{
			// An area matches when it is the obrigacao's own area or the area of any of its
			// additional responsaveis.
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
		if ( nroCarta != null && ! nroCarta.isEmpty() )	{
			sqlLcto.append(" AND (UPPER(corresp.nroMinuta) LIKE :nroCarta  ");
			sqlLcto.append(" 	OR  corresp.id.idCorrespondencia = :idCorresp) ");
		}
		if ( responsavelEntrega != null && ! responsavelEntrega.isEmpty() )	{
			sqlLcto.append(" AND UPPER(rsent.nome) LIKE :respEntrega  ");
		}
		sqlLcto.append( " ORDER BY cla.datObrigacao ");
		Query   qryLcto	=	em.createQuery(sqlLcto.toString());
		qryLcto.setParameter("empresas", empresas);
		if ( searchTxt != null && ! searchTxt.isEmpty() )	{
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
			// The column is compared to 1 or 0, so the Boolean is converted before binding.
			qryLcto.setParameter("integraCorresp", integraCorresp	? 1	:	0);
		}
		if	(periodicidade	!=	null	&&	!periodicidade.isEmpty())	{
			// Only the first character is bound, so "ABC" is compared as 'A'.
			qryLcto.setParameter("periodicidade", periodicidade.charAt(0));
		}
		// This matches either a minuta number containing the text or a correspondencia whose id
		// equals the digits of the text.
		if ( nroCarta != null && ! nroCarta.isEmpty() )	{
			qryLcto.setParameter("nroCarta", '%'	+	nroCarta.toUpperCase().trim()	+	'%');
			String idCorresp	=	RegExpUtil.onlyNumbers(nroCarta.trim());
			// Integer.valueOf throws NumberFormatException on an empty string, so 0 is bound
			// instead. A digit run too long for an int still throws.
			if	(idCorresp.isEmpty())	{
				idCorresp	=	"0";
			}
			qryLcto.setParameter("idCorresp", Integer.valueOf(idCorresp));		
		}
		if ( responsavelEntrega != null && ! responsavelEntrega.isEmpty() )	{
			qryLcto.setParameter("respEntrega", '%'	+	responsavelEntrega.trim().toUpperCase()	+	'%');
		}
		return qryLcto.getResultList();
	}

	/**
	 * The pending status is fixed here. Results are ordered by date, oldest first.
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
	 * This bulk update goes straight to the database. Lancamentos already loaded in this
	 * persistence context keep their old values. It returns the number of rows changed, 0 when the
	 * key matches nothing.
	 */
	public	int	executeEncerrar(Integer	idEmpresa, Integer idObrigacao, Integer sequencia, LocalDate datExecucao, LocalDate datEncerramento, String observacao, Integer status)	{
		StringBuilder	sqlUpd	= new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoLancamento SET ");
		sqlUpd.append("   status	=	:status ");
		sqlUpd.append("  ,dat_execucao	=	:datExecucao ");
		sqlUpd.append("  ,txt_observacao_encerrar	=	:obsEncerrar ");
		sqlUpd.append("  ,dat_encerramento	=	:datEncerrar ");
		sqlUpd.append(" WHERE	id.idEmpresa	=	:idEmpresa ");
		sqlUpd.append(" AND	id.idObrigacao	=	:idObrigacao ");
		sqlUpd.append(" AND	id.sequencia	=	:sequencia ");
		Query qryUpd	=	em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idEmpresa",	idEmpresa);
		qryUpd.setParameter("idObrigacao",	idObrigacao);
		qryUpd.setParameter("sequencia",	sequencia);
		qryUpd.setParameter("datExecucao",	datExecucao);
		qryUpd.setParameter("datEncerrar",	datEncerramento);
		qryUpd.setParameter("obsEncerrar",	observacao);
		qryUpd.setParameter("status",	status);
		int rowsUpd	=	qryUpd.executeUpdate();
		em.flush();
		return rowsUpd;
	}	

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
	 * This updates the obrigacao, not its lancamentos. Only the id of the argument is read, and
	 * that instance keeps its old idTipoDocumento in memory.
	 */
	public Integer updateTipoDocumento(ObrigacaoContratual obrigacao, Integer idTipoDocumento) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE ObrigacaoContratual SET ");
		sqlUpd.append(" 	oid_tipo_documento	=	:idTipoDocumento ");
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
	 * The filter uses the obrigacao's empresa and item, so every lancamento of a matching
	 * obrigacao is returned.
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
	
}
