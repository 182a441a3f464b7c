/*
 * Spring repository for Notificacao records keyed by company and notification id, combining the
 * generic CRUD inherited from SimpleJpaRepository with hand-built JPQL. Reads either fetch one
 * record with its related entities joined in, filter lists through optional criteria that each add
 * a clause and a matching parameter binding, or aggregate counts into ResumoGeralTroVO rows for
 * reports. Writes go through bulk UPDATE and DELETE statements that touch only the named columns,
 * all but the delete followed by a flush. New records get their id from getNextId inside insert,
 * so the yearly numbering depends on reading the current maximum first.
 */
package br.com.galmetec.gesconsys.dao.notificacao;

import br.com.galmetec.gesconsys.beans.notificacao.ResumoGeralTroVO;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository bean built on SimpleJpaRepository, so the standard findById, save and delete methods
 * for the composite NotificacaoPK key sit beside the custom queries below.
 */
@Repository
public class NotificacaoDAO extends SimpleJpaRepository<Notificacao, NotificacaoPK> {

	/**
	 * Same EntityManager handed to the superclass, kept here because every custom query is created
	 * on it directly.
	 */
	private EntityManager em;
	
	public NotificacaoDAO(EntityManager entityManager) {
		super(Notificacao.class, entityManager);
		this.em = entityManager;
	}
	
	/**
	 * Loads one notificação by its two key parts with its related entities fetched in the same
	 * query, so reading them afterwards needs no extra queries; returns null instead of throwing
	 * when nothing matches.
	 */
	public Notificacao getById(Integer idEmpresa, Integer idNotificacao) {
		
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM Notificacao ntf ");
		// empresa and tipoNotificacao are inner fetch joins, so a record lacking either is
		// filtered out and the method returns null for it; every other association is a LEFT join
		// and may be absent.
		sqlId.append("   JOIN FETCH ntf.empresa AS emp ");
		sqlId.append("   LEFT JOIN FETCH ntf.area AS area ");
		// The area's responsavel and substituto are reached through the area alias, so they are
		// loaded only when the notificação has an area; a null area leaves them empty without
		// dropping the row.
		sqlId.append("   LEFT JOIN FETCH area.responsavel AS rspArea ");
		sqlId.append("   LEFT JOIN FETCH area.substituto AS subsArea ");
		sqlId.append("   LEFT JOIN FETCH ntf.setor AS str ");
		sqlId.append("   LEFT JOIN FETCH ntf.responsavelSetor AS rss ");
		sqlId.append("   JOIN FETCH ntf.tipoNotificacao AS tpc ");
		sqlId.append("   LEFT JOIN FETCH ntf.responsavelArea AS rsa ");
		sqlId.append("   LEFT JOIN FETCH ntf.entidade AS ent ");
		sqlId.append("   LEFT JOIN FETCH ntf.responsavelAtendimento AS rat ");
		sqlId.append("   LEFT JOIN FETCH ntf.statusNotificacao AS nst ");
		sqlId.append("   LEFT JOIN FETCH ntf.classe AS cnt ");
		sqlId.append("   LEFT JOIN FETCH ntf.subClasse AS sce ");
		sqlId.append("   LEFT JOIN FETCH ntf.statusProcesso AS nsp ");
		sqlId.append("   LEFT JOIN FETCH ntf.grupo AS ngp ");
		sqlId.append("   LEFT JOIN FETCH ntf.nivel AS nnv ");
		sqlId.append(" WHERE ntf.id.idNotificacao = :idNotificacao ");
		sqlId.append("   AND ntf.id.idEmpresa = :idEmpresa ");
		
		// Untyped query, hence the cast on the single result.
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idNotificacao", idNotificacao);
		
		try {
			// getSingleResult throws NoResultException when the key matches nothing; that becomes
			// null here, so callers must null-check.
			return (Notificacao) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	
	/**
	 * empresas is the only mandatory filter; every other argument narrows the result only when
	 * non-null and, for strings and lists, non-empty. Clauses are appended in one pass and
	 * parameters bound in a second pass guarded by the same conditions, which must stay identical:
	 * a bound name missing from the query, or a named parameter left unbound, makes the query
	 * fail.
	 */
	public List<Notificacao> findAll(List<Integer> empresas, String search, List<Integer> tiposNotificacao, 
			String nroProcesso, List<Integer> status, LocalDate datInicial, LocalDate datFinal, 
			Integer idNotificacao, String nomeUsuario, List<Integer> anosNotifica, Integer mesCorresp, 
			LocalDateTime lastUpdate, String siglaArea, List<Integer> entidades, Integer idItemContrato, 
			String nroDocumento, Integer classe, List<Integer> rodovias, Integer idTrecho, 
			Integer idTrechoEquipe) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM Notificacao ntf ");
		// All associations are LEFT fetch joins here, unlike getById, so a record without area,
		// setor, entidade or a responsible still appears; the aliases are reused by the text
		// filters below.
		sqlFind.append("   LEFT JOIN FETCH ntf.empresa AS emp ");
		sqlFind.append("   LEFT JOIN FETCH ntf.area AS area ");
		sqlFind.append("   LEFT JOIN FETCH ntf.setor AS str ");
		sqlFind.append("   LEFT JOIN FETCH ntf.entidade AS etd ");
		sqlFind.append("   LEFT JOIN FETCH ntf.itemContrato AS ctr ");
		sqlFind.append("   LEFT JOIN FETCH ntf.responsavelSetor AS rsp ");
		sqlFind.append("   LEFT JOIN FETCH ntf.responsavelArea AS asp ");
		sqlFind.append("   LEFT JOIN FETCH ntf.statusNotificacao AS nst ");
		sqlFind.append("   LEFT JOIN FETCH ntf.classe AS cnt ");
		sqlFind.append("   LEFT JOIN FETCH ntf.subClasse AS sce ");
		sqlFind.append("   LEFT JOIN FETCH ntf.statusProcesso AS nsp ");
		sqlFind.append("   LEFT JOIN FETCH ntf.grupo AS ngp ");
		sqlFind.append("   LEFT JOIN FETCH ntf.nivel AS nnv ");
		sqlFind.append("   LEFT JOIN FETCH ntf.tipoNotificacao AS tpn ");
		sqlFind.append("   LEFT JOIN FETCH ntf.responsavelAtendimento AS rat ");
		// empresas is bound unconditionally, so callers must always pass the companies to search.
		sqlFind.append(" WHERE ntf.id.idEmpresa IN (:empresas) ");
		
		// Whitespace-only search text is skipped by this trim check, but the binding below
		// uppercases the untrimmed text.
		if (search != null && !search.trim().equals(""))
		{
			// One :search pattern is matched case-insensitively against seven columns of the
			// notificação, entidade, setor and area; a row matches if any one contains the text.
			// Where a joined entity is null its column is null and that alternative simply does
			// not match.
			sqlFind.append(" AND (UPPER(ntf.descricao) LIKE :search ");
			sqlFind.append("   OR UPPER(ntf.nroDocumento) LIKE :search ");
			sqlFind.append("   OR UPPER(ntf.observacao) LIKE :search  ");
			sqlFind.append("   OR UPPER(etd.nome) LIKE :search  ");
			sqlFind.append("   OR UPPER(str.descricao) LIKE :search  ");
			sqlFind.append("   OR UPPER(str.sigla) LIKE :search  ");
			sqlFind.append("   OR UPPER(area.descricao) LIKE :search  ");
			sqlFind.append(" ) ");
		}
		
		if (siglaArea != null && !siglaArea.isEmpty()) {
			// Partial match on the area sigla; for example "ab" is bound as "%AB%".
			sqlFind.append("   AND UPPER(area.sigla) LIKE :siglaArea  ");
		}
		
		// The user name matches the sector, area or service responsible.
		if (nomeUsuario != null && !nomeUsuario.isEmpty()) {
			sqlFind.append(" AND (UPPER(rsp.nome) LIKE :nomeUsr ");
			sqlFind.append("   OR UPPER(asp.nome) LIKE :nomeUsr ");
			sqlFind.append("   OR UPPER(rat.nome) LIKE :nomeUsr ");
			sqlFind.append(" ) ");
		}
		
		if (idItemContrato != null) {
			sqlFind.append("   AND ntf.idItemContrato = :idItemContrato ");
		}
		
		// The date range applies only when both ends are given, so a single date is ignored;
		// BETWEEN includes both datInicial and datFinal.
		if ((datInicial != null) && (datFinal != null))
		{
			sqlFind.append(" AND ntf.datRecebimento BETWEEN :datInicial AND :datFinal ");
		}
		
		if ((tiposNotificacao != null) && !tiposNotificacao.isEmpty())
			sqlFind.append(" AND ntf.idTipoNotificacao IN (:tipos) ");
		
		if ((nroProcesso != null) && !nroProcesso.isEmpty()) {
			sqlFind.append(" AND (UPPER(ntf.nroProcesso) LIKE :processo ");
			sqlFind.append(" ) ");
		}
		if ((nroDocumento != null) && !nroDocumento.isEmpty()) {
			sqlFind.append(" AND (UPPER(ntf.nroDocumento) LIKE :nroDocumento ");
			sqlFind.append(" ) ");
		}
		
		if (idNotificacao != null)
			sqlFind.append(" AND ntf.id.idNotificacao = :idNotificacao ");
		
		// Filters on the status column, which is separate from the idStatus column written by
		// update.
		if ((status != null) && !status.isEmpty())
			sqlFind.append(" AND ntf.status IN (:status) ");
		
		if ((anosNotifica != null) && !anosNotifica.isEmpty())
			sqlFind.append(" AND ntf.anoReferencia IN (:anosNotifica) ");
		
		if (mesCorresp != null)
			sqlFind.append(" AND ntf.mesReferencia = :mesCorresp ");
		
		// Inclusive lower bound, so a record changed exactly at lastUpdate is returned again.
		if (lastUpdate != null)
			sqlFind.append(" AND ntf.datHorAlteracao >= :lastUpdate ");
		
		if (entidades != null && !entidades.isEmpty())
			sqlFind.append(" AND ntf.idEntidade IN (:entidades) ");
		
		// Compares the tipoNotificacao's classe; the integer argument is turned into a code string
		// at binding time.
		if (classe != null)
			sqlFind.append(" AND tpn.classe = :classe ");
		
		// The road filters share one EXISTS subquery on NotificacaoRodovia, so a notificação
		// matches only if a single road row satisfies every given road filter at once, not if
		// different rows each satisfy one of them.
		if (idTrecho != null || idTrechoEquipe != null || (rodovias != null && !rodovias.isEmpty())) {
			sqlFind.append(" AND EXISTS ( ");
			sqlFind.append("   SELECT 1 FROM NotificacaoRodovia rdv ");
			sqlFind.append("   WHERE rdv.id.idEmpresa = ntf.id.idEmpresa ");
			sqlFind.append("     AND rdv.id.idNotificacao = ntf.id.idNotificacao ");
			if (idTrecho != null)
				sqlFind.append(" AND rdv.idTrecho = :idTrecho ");
			if (rodovias != null && !rodovias.isEmpty())
				sqlFind.append(" AND rdv.idRodovia IN (:rodovias) ");
			if (idTrechoEquipe != null)
				sqlFind.append(" AND rdv.idTrechoEquipe = :idTrechoEqp ");
			sqlFind.append(" ) ");
		}
			
		// Ascending by notification id, which with getNextId's numbering groups results by
		// reference year.
		sqlFind.append(" ORDER BY ntf.id.idNotificacao ");
		
		TypedQuery<Notificacao> qryFind = em.createQuery(sqlFind.toString(), Notificacao.class);
		qryFind.setParameter("empresas", empresas);
		
		if (search != null && !search.trim().equals(""))
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		if (siglaArea != null && !siglaArea.isEmpty())
			qryFind.setParameter("siglaArea", "%" + siglaArea.toUpperCase() + "%");
		if (nomeUsuario != null && !nomeUsuario.isEmpty()) {
			qryFind.setParameter("nomeUsr", "%" + nomeUsuario.toUpperCase() + "%");
		}
		if ((datInicial != null) && (datFinal != null)) {
			qryFind.setParameter("datInicial", datInicial);
			qryFind.setParameter("datFinal", datFinal);
		}
		if ((tiposNotificacao != null) && !tiposNotificacao.isEmpty())
			qryFind.setParameter("tipos", tiposNotificacao);
		
		if ((nroProcesso != null) && !nroProcesso.isEmpty())
			qryFind.setParameter("processo", "%" + nroProcesso.toUpperCase() + "%");
		if ((nroDocumento != null) && !nroDocumento.isEmpty()) {
			qryFind.setParameter("nroDocumento", "%" + nroDocumento.toUpperCase() + "%");
		}
		
		if ((status != null) && !status.isEmpty())
			qryFind.setParameter("status", status);
		
		if (idNotificacao != null)
			qryFind.setParameter("idNotificacao", idNotificacao);
		
		if ((anosNotifica != null) && !anosNotifica.isEmpty())
			qryFind.setParameter("anosNotifica", anosNotifica);
		
		if (mesCorresp != null)
			qryFind.setParameter("mesCorresp", mesCorresp);
		
		if (lastUpdate != null)
			qryFind.setParameter("lastUpdate", lastUpdate);
		
		if (entidades != null && !entidades.isEmpty())
			qryFind.setParameter("entidades", entidades);
		
		if (idItemContrato != null)
			qryFind.setParameter("idItemContrato", idItemContrato);
		
		if (classe != null) {
			// classe 0 binds "TRO" and classe 1 binds "NTF" for the tpn.classe comparison.
			if (classe.equals(0))
				qryFind.setParameter("classe", "TRO");
			if (classe.equals(1))
				qryFind.setParameter("classe", "NTF");
		}
			
		if (rodovias != null && !rodovias.isEmpty())
			qryFind.setParameter("rodovias", rodovias);
		
		if (idTrecho != null)
			qryFind.setParameter("idTrecho", idTrecho);
		
		if (idTrechoEquipe != null)
			qryFind.setParameter("idTrechoEqp", idTrechoEquipe);
		
		return qryFind.getResultList();
	}
	
	/**
	 * Moves the notificação to another area and, in the same statement, sets idResponsavelArea to
	 * null, so an area responsible assigned earlier is dropped; assigning a new one takes a later
	 * saveResponsavelArea call. Returns the number of rows changed, 0 when the key matches
	 * nothing.
	 */
	public int saveArea(Integer idEmpresa, Integer idNotificacao, Integer idArea) {
		
		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE Notificacao SET        ");
		updResp.append("   idArea = :idArea                ");
		updResp.append("  ,idResponsavelArea = :idRespArea ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa   ");
		updResp.append("   AND id.idNotificacao = :idNotif ");
		
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("idArea", idArea);
		// Binding null explicitly is what clears the column.
		qryResp.setParameter("idRespArea", null);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idNotif", idNotificacao);
		// A JPQL bulk update runs directly against the database and bypasses the persistence
		// context, so a Notificacao already loaded in it keeps its old area until refreshed.
		int rowsUpd = qryResp.executeUpdate();
		em.flush();

		return rowsUpd;
	}
	
	/**
	 * Sets only the area responsible, leaving idArea as it is; returns the updated row count.
	 */
	public int saveResponsavelArea(Integer idEmpresa, Integer idNotificacao, Integer idResponsavel) {
		
		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE Notificacao SET         ");
		updResp.append("   idResponsavelArea = :idResp      ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa    ");
		updResp.append("   AND id.idNotificacao = :idNotifica ");
		
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("idResp", idResponsavel);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idNotifica", idNotificacao);
		int rowsUpd = qryResp.executeUpdate();
		em.flush();

		return rowsUpd;
	}
	
	/**
	 * Assigns a key only when idNotificacao is null: the id then comes from getNextId for the
	 * company and anoReferencia, and the creation timestamp and inserting user are set. A
	 * notificação that already carries an id is persisted as it is, with idUsuario unused.
	 */
	public Notificacao insert(Notificacao notificacao, Integer idUsuario) {
		if (notificacao.getId().getIdNotificacao() == null) {
			// anoReferencia must be set before insert, since getNextId calls toString on it.
			notificacao.getId().setIdNotificacao(getNextId(notificacao.getId().getIdEmpresa(), notificacao.getAnoReferencia()));
			notificacao.setDatHorCadastro(LocalDateTime.now());
			notificacao.setIdUsuarioIns(idUsuario);
		}
		em.persist(notificacao);
		// flush sends the INSERT now, so duplicate-key or constraint errors surface inside this
		// call rather than at commit.
		em.flush();
		
		return notificacao;
	}

	// Ids are numbered per reference year: last two digits of the year followed by a 4-digit sequence
	public Integer getNextId(Integer idEmpresa, Integer anoReferencia) {
		
		StringBuilder sqlMax = new StringBuilder();
		
		// MAX over no matching rows yields null rather than no row, which the null check after the
		// query handles.
		sqlMax.append(" SELECT MAX(csp.id.idNotificacao) ");
		sqlMax.append(" FROM Notificacao csp ");
		sqlMax.append(" WHERE csp.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND csp.id.idNotificacao > :seqBase1 ");
		sqlMax.append("   AND csp.id.idNotificacao <= :seqBase2 ");
		
		StringBuilder seqBase1 = new StringBuilder();
		// Bounds come from the year's last two digits: for 2024, substring(2) gives "24", so
		// seqBase1 is 240000 and seqBase2 is 249999, and only ids in (240000, 249999] are
		// considered. The scheme relies on a four-digit year.
		seqBase1.append(anoReferencia.toString().substring(2));
		seqBase1.append("0000");
		
		StringBuilder seqBase2 = new StringBuilder();
		seqBase2.append(anoReferencia.toString().substring(2));
		seqBase2.append("9999");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("seqBase1", Integer.valueOf(seqBase1.toString()));
		qryMax.setParameter("seqBase2", Integer.valueOf(seqBase2.toString()));
		
		Integer lastId = null;
		
		try 
		{
			// MAX returns the type of the id field, hence the cast to Integer.
			lastId = (Integer) qryMax.getSingleResult();
		}
		catch (NoResultException nreExc) 
		{
			lastId = null;
		}
		
		if (lastId == null)
			return Integer.valueOf(seqBase1.deleteCharAt(seqBase1.length()-1).append("1").toString());
		
		// Otherwise the next id is the maximum plus one; 240057 becomes 240058.
		return lastId += 1;
	}
	
	/**
	 * Overwrites every listed column with the entity's current values, nulls included, so callers
	 * must pass a fully populated notificação; status, idArea, idResponsavelArea, the creation
	 * fields and the closing fields are not in the SET list and keep their stored values.
	 * datHorAlteracao is stamped with the current time and idUsuarioUpd with idUsuario instead of
	 * being taken from the entity.
	 */
	public int update(Notificacao notificacao, Integer idUsuario) {
		
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Notificacao SET ");
		sqlUpd.append("   datRegistro = :datRegistro ");
		sqlUpd.append("  ,horRegistro = :horRegistro ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append("   ,anoReferencia = :anoReferencia ");
		sqlUpd.append("   ,mesReferencia = :mesReferencia ");
		sqlUpd.append("   ,idTipoNotificacao = :idTipoNotificacao ");
		sqlUpd.append("   ,idSetor = :idSetor ");
		sqlUpd.append("   ,idResponsavelSetor = :idResponsavelSetor ");
		sqlUpd.append("   ,idEntidade = :idEntidade ");
		sqlUpd.append("   ,nroDocumento = :nroDocumento ");
		sqlUpd.append("   ,nroProcesso = :nroProcesso ");
		sqlUpd.append("   ,descricao = :descricao ");
		sqlUpd.append("   ,datRecebimento = :datRecebimento ");
		sqlUpd.append("   ,observacao = :observacao ");
		sqlUpd.append("   ,idItemContrato = :idItemContrato ");
		sqlUpd.append("   ,idGrupo = :idGrupo ");
		sqlUpd.append("   ,idNivel = :idNivel ");
		sqlUpd.append("   ,idStatus = :idStatus ");
		sqlUpd.append("   ,idStatusProcesso = :idStatusProcesso ");
		sqlUpd.append("   ,idClasse = :idClasse ");
		sqlUpd.append("   ,idSubclasse = :idSubclasse ");
		sqlUpd.append("   ,valor = :valor ");
		sqlUpd.append("   ,valorAtual = :valorAtual ");
		sqlUpd.append("   ,idIndiceReajuste = :idIndiceReajuste ");
		sqlUpd.append("   ,valorAgravante= :valorAgravante ");
		sqlUpd.append("   ,valorAtenuante= :valorAtenuante ");
		sqlUpd.append("   ,multiplicador = :multiplicador ");
		sqlUpd.append("   ,diasNotificacao = :diasNotificacao ");
		sqlUpd.append("   ,solucao = :solucao ");
		sqlUpd.append("   ,datAtendimento = :datAtendimento ");
		sqlUpd.append("   ,idResponsavelAtendimento = :idResponsavelAtendimento ");
		sqlUpd.append("   ,diasVencimento = :diasVencimento ");
		sqlUpd.append("   ,horasVencimento = :horasVencimento ");
		sqlUpd.append("   ,datHorVencimento = :datHorVencimento ");

		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idNotificacao = :idNotificacao ");
				
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idEmpresa", notificacao.getId().getIdEmpresa());
		qryUpd.setParameter("idNotificacao", notificacao.getId().getIdNotificacao());
		
		qryUpd.setParameter("datRegistro", notificacao.getDatRegistro());
		qryUpd.setParameter("horRegistro", notificacao.getHorRegistro());
		qryUpd.setParameter("datHorAlteracao", LocalDateTime.now());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("anoReferencia", notificacao.getAnoReferencia());
		qryUpd.setParameter("mesReferencia", notificacao.getMesReferencia());
		qryUpd.setParameter("idTipoNotificacao", notificacao.getIdTipoNotificacao());
		qryUpd.setParameter("idSetor", notificacao.getIdSetor());
		qryUpd.setParameter("idResponsavelSetor", notificacao.getIdResponsavelSetor());
		qryUpd.setParameter("idEntidade", notificacao.getIdEntidade());
		qryUpd.setParameter("nroDocumento", notificacao.getNroDocumento());
		qryUpd.setParameter("nroProcesso", notificacao.getNroProcesso());
		qryUpd.setParameter("descricao", notificacao.getDescricao());
		qryUpd.setParameter("datRecebimento", notificacao.getDatRecebimento());
		qryUpd.setParameter("observacao", notificacao.getObservacao());
		qryUpd.setParameter("idItemContrato", notificacao.getIdItemContrato());
		qryUpd.setParameter("idGrupo", notificacao.getIdGrupo());
		qryUpd.setParameter("idNivel", notificacao.getIdNivel());
		qryUpd.setParameter("idStatus", notificacao.getIdStatus());
		qryUpd.setParameter("idStatusProcesso", notificacao.getIdStatusProcesso());
		qryUpd.setParameter("idClasse", notificacao.getIdClasse());
		qryUpd.setParameter("idSubclasse", notificacao.getIdSubclasse());
		qryUpd.setParameter("valor", notificacao.getValor());
		qryUpd.setParameter("valorAtual", notificacao.getValorAtual());
		qryUpd.setParameter("idIndiceReajuste", notificacao.getIdIndiceReajuste());
		qryUpd.setParameter("valorAgravante", notificacao.getValorAgravante());
		qryUpd.setParameter("valorAtenuante", notificacao.getValorAtenuante());
		qryUpd.setParameter("multiplicador", notificacao.getMultiplicador());
		qryUpd.setParameter("diasNotificacao", notificacao.getDiasNotificacao());
		qryUpd.setParameter("solucao", notificacao.getSolucao());
		qryUpd.setParameter("datAtendimento", notificacao.getDatAtendimento());
		qryUpd.setParameter("idResponsavelAtendimento", notificacao.getIdResponsavelAtendimento());
		qryUpd.setParameter("diasVencimento", notificacao.getDiasVencimento());
		qryUpd.setParameter("horasVencimento", notificacao.getHorasVencimento());
		qryUpd.setParameter("datHorVencimento", notificacao.getDatHorVencimento());

		// As with the other bulk updates, a managed copy of this notificação in the persistence
		// context keeps its previous state.
		int rowsUpd = qryUpd.executeUpdate();
		em.flush();
		
		return rowsUpd;
	}

	/**
	 * Returns the distinct year and month pairs that have notificações for a company, optionally
	 * limited to one year, each as an Object[] of anoReferencia and mesReferencia. There is no
	 * ORDER BY, so the pair order is whatever the database produces.
	 */
	public List<Object[]> findResumoPeriodos(Integer idEmpresa, Integer ano) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" SELECT ntf.anoReferencia, ntf.mesReferencia ");
		sqlFind.append(" FROM Notificacao ntf ");
		sqlFind.append(" WHERE ntf.id.idEmpresa = :idEmpresa");
		
		if (ano != null)
			sqlFind.append(" AND ntf.anoReferencia = :anoRef");

		sqlFind.append(" GROUP BY ntf.anoReferencia, ntf.mesReferencia ");
		
		Query qryId = em.createQuery(sqlFind.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		if (ano != null)
			qryId.setParameter("anoRef", ano);

		return qryId.getResultList();
	}
	
	/**
	 * Counts grouped by trecho group description, tipo description and reference month, built
	 * straight into ResumoGeralTroVO through a constructor expression whose argument order must
	 * match a constructor of that class.
	 */
	public List<ResumoGeralTroVO> findRelatorioTroRecebidos(Integer idEmpresa, List<Integer> anos, Integer mes, String area) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" SELECT new br.com.galmetec.gesconsys.beans.notificacao.ResumoGeralTroVO(")
			.append("trg.descricao, nvl.descricao, ntf.mesReferencia, COUNT(*))");
		// Counting starts from NotificacaoRodovia, so COUNT(*) counts road rows: a notificação
		// linked to three trechos adds three to its group.
		sqlFind.append(" FROM NotificacaoRodovia rdv ");
		sqlFind.append("   LEFT JOIN rdv.notificacao AS ntf ");
		sqlFind.append("   LEFT JOIN ntf.area AS area ");
		sqlFind.append("   LEFT JOIN rdv.trecho AS trc ");
		sqlFind.append("   LEFT JOIN trc.trechoGrupo AS trg ");
		sqlFind.append("   LEFT JOIN ntf.tipoNotificacao AS nvl ");
		sqlFind.append(" WHERE ntf.id.idEmpresa = :idEmpresa");
		
		if (anos != null && !anos.isEmpty())
			sqlFind.append(" AND ntf.anoReferencia IN (:anos) ");
		
		if (mes != null)
			sqlFind.append(" AND ntf.mesReferencia = :mes");
		
		// area is compared to the sigla by exact equality, unlike the LIKE filter in findAll.
		if (area != null)
			sqlFind.append(" AND area.sigla = :area");

		sqlFind.append(" GROUP BY trg.descricao, nvl.descricao, ntf.mesReferencia ");
		// Sorted by group and tipo only; the order of months within each pair is not fixed by the
		// query.
		sqlFind.append(" ORDER BY trg.descricao, nvl.descricao ");
		
		Query qryId = em.createQuery(sqlFind.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		
		if (anos != null && !anos.isEmpty())
			qryId.setParameter("anos", anos);
		
		if (mes != null)
			qryId.setParameter("mes", mes);
		
		if (area != null)
			qryId.setParameter("area", area);

		return qryId.getResultList();
	}
	
	/**
	 * Same result shape as findRelatorioTroRecebidos, but the third value passed to
	 * ResumoGeralTroVO is the road row's kmInicial instead of the month, so each result counts
	 * road rows per trecho group, tipo and starting kilometre. Filters by one year and by tipo ids
	 * in categorias when given.
	 */
	public List<ResumoGeralTroVO> findRelatorioTotalizadorKm(Integer idEmpresa, Integer ano, List<Integer> categorias) {
		
		StringBuilder sqlTro = new StringBuilder();
		sqlTro.append(" SELECT new br.com.galmetec.gesconsys.beans.notificacao.ResumoGeralTroVO(")
			.append("   trg.descricao, nvl.descricao, rdv.kmInicial, count(*))");
		sqlTro.append(" FROM NotificacaoRodovia rdv ");
		sqlTro.append("   LEFT JOIN rdv.notificacao AS ntf ");
		sqlTro.append("   LEFT JOIN rdv.trecho AS trc ");
		sqlTro.append("   LEFT JOIN trc.trechoGrupo AS trg ");
		sqlTro.append("   LEFT JOIN ntf.tipoNotificacao AS nvl ");
		sqlTro.append(" WHERE ntf.id.idEmpresa = :idEmpresa");

		if (ano != null)
			sqlTro.append(" AND ntf.anoReferencia = :ano");
		
		if (categorias != null && !categorias.isEmpty())
			sqlTro.append(" AND ntf.idTipoNotificacao IN :categorias");
		
		sqlTro.append(" GROUP BY trg.descricao, nvl.descricao, rdv.kmInicial ");
		sqlTro.append(" ORDER BY trg.descricao, nvl.descricao, rdv.kmInicial ");

		Query qryTro = em.createQuery(sqlTro.toString());
		qryTro.setParameter("idEmpresa", idEmpresa);
		
		if (ano != null)
			qryTro.setParameter("ano", ano);
		
		if (categorias != null && !categorias.isEmpty())
			qryTro.setParameter("categorias", categorias);

		return qryTro.getResultList();
	}
	
	/**
	 * Lists the starting kilometres of one rodovia's segments in ascending order, each as an
	 * Object[] holding the raw kmInicial and the same value truncated to 2 decimal places, for
	 * example 12.3456 and 12.34.
	 */
	public List<Object[]> findTrechos(Integer idRodovia) {
		
		StringBuilder sqlFind = new StringBuilder();
		
		sqlFind.append(" SELECT trc.kmInicial, trunc(trc.kmInicial, 2)");
		sqlFind.append(" FROM TrechoSegmento trc ");
		sqlFind.append("   LEFT JOIN trc.rodovia AS rdv  ");
		sqlFind.append(" WHERE trc.idRodovia = :idRodovia");
		// Grouping on kmInicial collapses segments that start at the same kilometre into a single
		// row.
		sqlFind.append(" GROUP BY rdv.id, trc.kmInicial ");
		sqlFind.append(" ORDER BY trc.kmInicial");
		
		Query qryId = em.createQuery(sqlFind.toString());
		qryId.setParameter("idRodovia", idRodovia);

		return qryId.getResultList();
	}
	
	/**
	 * Assigns the service responsible; unlike the other updates the row count is discarded, so a
	 * key that matches nothing goes unnoticed by the caller.
	 */
	public void saveResponsavelAtendimento(Integer idEmpresa, Integer idNotificacao, Integer idUsuario) {
		
		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE Notificacao SET         ");
		updResp.append("   idResponsavelAtendimento = :idResp  ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa    ");
		updResp.append("   AND id.idNotificacao = :idNotificacao ");
		
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("idResp", idUsuario);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idNotificacao", idNotificacao);
		qryResp.executeUpdate();
		em.flush();
	}
	
	/**
	 * Records the closing: closing time, status and closing user come from the entity, while
	 * idUsuario is written as the last updater. datHorAlteracao is also taken from the entity
	 * rather than stamped here, so the caller must set it first. Returns the updated row count.
	 */
	public int saveEncerrar(Notificacao notificacao, Integer idUsuario) {
		
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Notificacao SET ");
		sqlUpd.append("   datHorEncerramento = :datHorEncerra ");
		sqlUpd.append("  ,status = :status ");
		sqlUpd.append("  ,idUsuarioEncerramento = :idUsrEncerra ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");

		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idNotificacao = :idNotificacao ");
				
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("datHorEncerra", notificacao.getDatHorEncerramento());
		qryUpd.setParameter("status", notificacao.getStatus());
		qryUpd.setParameter("idUsrEncerra", notificacao.getIdUsuarioEncerramento());
		qryUpd.setParameter("datHorAlteracao", notificacao.getDatHorAlteracao());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("idEmpresa", notificacao.getId().getIdEmpresa());
		qryUpd.setParameter("idNotificacao", notificacao.getId().getIdNotificacao());

		int rowsUpd = qryUpd.executeUpdate();
		em.flush();
		
		return rowsUpd;
	}
	
	/**
	 * Rewrites only status and the change audit fields; datHorEncerramento and
	 * idUsuarioEncerramento keep the values saveEncerrar wrote. As in saveEncerrar,
	 * datHorAlteracao comes from the entity.
	 */
	public int saveReabertura(Notificacao notificacao, Integer idUsuario) {
		
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Notificacao SET ");
		sqlUpd.append("   status = :status ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");

		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idNotificacao = :idNotificacao ");
				
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("status", notificacao.getStatus());
		qryUpd.setParameter("datHorAlteracao", notificacao.getDatHorAlteracao());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("idEmpresa", notificacao.getId().getIdEmpresa());
		qryUpd.setParameter("idNotificacao", notificacao.getId().getIdNotificacao());

		int rowsUpd = qryUpd.executeUpdate();
		em.flush();
		
		return rowsUpd;
	}
	
	/**
	 * Bulk delete by key returning the number of rows removed; it removes only Notificacao rows,
	 * since JPA cascade settings do not apply to bulk deletes, and no flush follows.
	 */
	public int deleteNotificacao(Integer idEmpresa, Integer idNotificacao) {
		
		StringBuilder sqlNotificacao = new StringBuilder();
		
		sqlNotificacao.append(" DELETE FROM Notificacao ");
		sqlNotificacao.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlNotificacao.append("   AND id.idNotificacao = :idNotificacao ");
		
		Query qryNotificacao = em.createQuery(sqlNotificacao.toString());
		qryNotificacao.setParameter("idEmpresa", idEmpresa);
		qryNotificacao.setParameter("idNotificacao", idNotificacao);
		
		return qryNotificacao.executeUpdate();
	}
	
	/**
	 * Plain lookup of a company's notificações tied to one contract item, with no fetch joins, so
	 * related entities load as their mappings dictate; an empty list means none match.
	 */
	public List<Notificacao> findByItemContrato(Integer idEmpresa, Integer idItemContrato) {
		
		StringBuilder sqlItem = new StringBuilder();
		sqlItem.append(" FROM Notificacao ntf ");
		sqlItem.append(" WHERE ntf.idItemContrato = :idItemContrato ");
		sqlItem.append("   AND ntf.id.idEmpresa = :idEmpresa ");
		
		TypedQuery<Notificacao> qryItem = em.createQuery(sqlItem.toString(), Notificacao.class);
		qryItem.setParameter("idEmpresa", idEmpresa);
		qryItem.setParameter("idItemContrato", idItemContrato);
		
		return qryItem.getResultList();
	}
}
