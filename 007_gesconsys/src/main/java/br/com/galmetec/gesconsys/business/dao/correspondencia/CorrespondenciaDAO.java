/*
 * Stores and queries correspondence records of a company together with the rows that hang off
 * them: approval entries (CorrespondenciaResponsavel), recipients, history entries and cross
 * references. Reads are JPQL strings assembled with optional clauses, plus a few native SQL
 * queries and Hibernate Search full-text queries. Writes are mostly bulk JPQL UPDATE statements
 * followed by flush. Bulk updates bypass both the persistence context and the search index, so
 * many writers call manualIndex afterwards to queue the changed row for reindexing. The
 * correspondence id and every child sequence are computed as MAX plus one through the same
 * EntityManager the caller's transaction uses, and nearly every query is scoped to a company id.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaMobileVO;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPleitoVO;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import br.com.galmetec.gesconsys.vos.CorrespondenciaProjection;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.CacheMode;
import org.hibernate.Session;
import org.hibernate.graph.GraphSemantic;
import org.hibernate.query.NativeQuery;
import org.hibernate.search.engine.search.common.BooleanOperator;
import org.hibernate.search.engine.search.common.NonStaticMetamodelScope;
import org.hibernate.search.engine.search.predicate.dsl.BooleanPredicateClausesStep;
import org.hibernate.search.engine.search.query.SearchResult;
import org.hibernate.search.engine.search.sort.dsl.CompositeSortComponentsStep;
import org.hibernate.search.mapper.orm.Search;
import org.hibernate.search.mapper.orm.session.SearchSession;
import org.hibernate.search.mapper.orm.work.SearchIndexingPlan;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extends SimpleJpaRepository, so the standard repository operations exist for Correspondencia
 * keyed by CorrespondenciaPK, and adds hand-written queries and updates on top. The composite key
 * pairs a company id with a correspondence id. The child entities used here (approval entries,
 * recipients, history, references) add a sequence to that pair.
 */
@Repository
public class CorrespondenciaDAO extends SimpleJpaRepository<Correspondencia, CorrespondenciaPK> {

	/**
	 * Used only by manualIndex, to record a failure while queueing a reindex.
	 */
	private static Logger logger = LoggerFactory.getLogger(CorrespondenciaDAO.class);
	/**
	 * Container-injected EntityManager that every query and write declared in this class goes
	 * through. The constructor's EntityManager is handed only to SimpleJpaRepository, so inherited
	 * methods such as save or findById use that one instead.
	 */
	@PersistenceContext private EntityManager em;
	
	/**
	 * Passing Correspondencia.class tells the base repository which entity and which metadata its
	 * generic operations work on.
	 */
	public CorrespondenciaDAO(EntityManager entityManager) {
		super(Correspondencia.class, entityManager);
	}
	
	/**
	 * Checks existence with a native COUNT on the table, so the answer comes from the database and
	 * not from an instance already held in memory. REQUIRES_NEW suspends any caller transaction
	 * and runs this check in a separate one.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public boolean existsById(Integer idCorrespondencia, Integer idEmpresa) {

		// Flush sends the pending changes of the persistence context bound to this call to the
		// database. Clear then detaches every entity that context manages, so objects obtained
		// from it earlier are no longer tracked.
		em.flush();
		em.clear();
		
		String sql = "SELECT COUNT(*) FROM correspondencia WHERE oid_correspondencia = ? AND oid_empresa = ?";
		Number count = (Number) em.createNativeQuery(sql)
					.setParameter(1, idCorrespondencia)
					.setParameter(2, idEmpresa)
					.getSingleResult();
		// A native COUNT can come back as Long, BigInteger or BigDecimal depending on the driver.
		// Casting to Number lets any of them be compared with zero.
		return count.intValue() > 0;
	}
	
	/**
	 * Loads one correspondence with its associations fetched in the same query, so callers can
	 * read them without further lazy loading. The inner JOIN FETCH on empresa and on
	 * tipoCorrespondencia means a row lacking either one is not found, and null is returned. The
	 * LEFT joins, including the area's responsavel and substituto, may be absent.
	 */
	public Correspondencia getById(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM Correspondencia csp ");
		sqlId.append("   JOIN FETCH csp.empresa AS emp ");
		sqlId.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlId.append("   LEFT JOIN FETCH area.responsavel AS rspArea ");
		sqlId.append("   LEFT JOIN FETCH area.substituto AS subsArea ");
		sqlId.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlId.append("   LEFT JOIN FETCH csp.responsavelSetor AS rss ");
		sqlId.append("   JOIN FETCH csp.tipoCorrespondencia AS tpc ");
		sqlId.append("   LEFT JOIN FETCH csp.responsavel AS rsp ");
		sqlId.append("   LEFT JOIN FETCH csp.responsavelArea AS rsa ");
		sqlId.append("   LEFT JOIN FETCH csp.usuarioEncerramento AS enc ");
		sqlId.append("   LEFT JOIN FETCH csp.entidade AS ent ");
		sqlId.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS rspApv ");
		sqlId.append(" WHERE csp.id.idCorrespondencia = :idCorrespondencia ");
		sqlId.append("   AND csp.id.idEmpresa = :idEmpresa ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idCorrespondencia", idCorrespondencia);
		qryId.setParameter("idEmpresa", idEmpresa);
		
		// getSingleResult throws NoResultException when no row matches. It is turned into null, so
		// callers test the result for null instead of catching.
		try {
			return (Correspondencia)qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Same lookup by composite key but with no joins. Associations load according to their own
	 * mappings, and a row is found even when getById's inner joins on company or type would
	 * exclude it.
	 */
	public Correspondencia getByIdSingle(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM Correspondencia csp ");
		sqlId.append(" WHERE csp.id.idCorrespondencia = :idCorrespondencia ");
		sqlId.append("   AND csp.id.idEmpresa = :idEmpresa ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idCorrespondencia", idCorrespondencia);
		qryId.setParameter("idEmpresa", idEmpresa);
		
		try {
			return (Correspondencia)qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Filters correspondences of the listed companies by any combination of optional criteria and
	 * returns them ordered by id, with the listed associations fetched. A criterion applies only
	 * when its argument is non-null, and for strings and lists also non-empty. Each clause is
	 * appended in one block and its parameter bound in a matching block further down, and the two
	 * conditions must stay identical. JPA throws IllegalArgumentException when a name is bound
	 * that the query lacks, and the query fails when a named parameter it contains is left
	 * unbound.
	 */
	public List<Correspondencia> findAll(List<Integer> empresas, String search, 
		List<Integer> tiposCorrespondencias, String classeDocumento, String nroProcesso, Integer idPleito,
		List<Integer> status, List<Integer> statusAprovacao, LocalDate datInicial, LocalDate datFinal, 
		Integer tipoData, Integer idCorrespondencia, String nomeUsuario, Integer anoCorresp, 
		Integer mesCorresp, LocalDateTime lastUpdate, String siglaArea, Integer entidade, 
		Integer idPoderConcedente, Integer idObra, String licenca, Integer tipoUsuario) {

		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM Correspondencia csp ");
		sqlFind.append("   LEFT JOIN FETCH csp.empresa AS emp ");
		sqlFind.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlFind.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlFind.append("   LEFT JOIN FETCH csp.entidade AS etd ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavel AS rsr ");
		sqlFind.append("   LEFT JOIN FETCH csp.pleito AS ple ");
		sqlFind.append("   LEFT JOIN FETCH csp.obra AS obr ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavelSetor AS rsp ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavelArea AS asp ");
		sqlFind.append("   LEFT JOIN FETCH csp.usuarioEncerramento AS uer ");
		sqlFind.append("   LEFT JOIN FETCH csp.notificacaoStatus AS nst ");
		sqlFind.append("   LEFT JOIN FETCH csp.notificacaoGrupo AS ngp ");
		sqlFind.append("   LEFT JOIN FETCH csp.notificacaoNivel AS nnv ");
		sqlFind.append("   JOIN FETCH csp.tipoCorrespondencia AS tpc ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS rac ");
		// The company list is the only clause that is always present; every optional clause below
		// is joined to it with AND.
		sqlFind.append(" WHERE csp.id.idEmpresa IN (:empresas) ");

		// Free text is one LIKE pattern tested against the document and protocol numbers, subject,
		// notes, letter and minuta numbers, and the names of entity, sector and area; a match in
		// any single column selects the row. The column is upper-cased in the query and the
		// pattern when bound, so case does not matter.
		if (search != null && !search.trim().equals("")) {
			sqlFind.append(" AND (UPPER(csp.assunto) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroDocumento) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroDocumentoReferencia) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroProtocolo) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroProtocoloReferencia) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroProtocoloInterno) LIKE :search  ");
			sqlFind.append("   OR UPPER(csp.observacao) LIKE :search  ");
			sqlFind.append("   OR UPPER(csp.nroCarta) LIKE :search  ");
			sqlFind.append("   OR UPPER(csp.nroMinuta) LIKE :search  ");
			sqlFind.append("   OR UPPER(etd.nome) LIKE :search  ");
			sqlFind.append("   OR UPPER(str.descricao) LIKE :search  ");
			sqlFind.append("   OR UPPER(str.sigla) LIKE :search  ");
			sqlFind.append("   OR UPPER(area.descricao) LIKE :search  ");
			sqlFind.append(" ) ");
		}
		// Substring match on the area's sigla. Because area is a LEFT JOIN, a correspondence with
		// no area has a null sigla and fails this condition.
		if (siglaArea!=null && !siglaArea.isEmpty()) {
			sqlFind.append("   AND UPPER(area.sigla) LIKE :siglaArea  ");
		}
		if (idObra!=null) {
			sqlFind.append("   AND csp.idObra = :idObra ");
		}

		// tipoUsuario chooses whose name is searched. Null checks the correspondence's responsavel
		// (rsr), its responsavelSetor (rsp), its responsavelArea (asp) and any approver in its
		// approval entries. 1 checks only responsavel, 2 only responsavelArea, 3 only the
		// approvers.
		if (nomeUsuario!=null && !nomeUsuario.isEmpty()) {
			
			if (tipoUsuario==null) {
				sqlFind.append(" AND ( ");
				sqlFind.append("    UPPER(rsr.nome) LIKE :nomeUsr ");
				sqlFind.append(" OR UPPER(rsp.nome) LIKE :nomeUsr   ");
				sqlFind.append(" OR UPPER(asp.nome) LIKE :nomeUsr   ");
				// EXISTS keeps one result row per correspondence even when several approvers
				// match. A plain join on the approval entries would repeat the correspondence once
				// for each match.
				sqlFind.append(" OR EXISTS ( ");
				sqlFind.append("   SELECT 1 FROM CorrespondenciaResponsavel crp ");
				sqlFind.append("     JOIN crp.responsavel AS usrAprova    ");
				sqlFind.append("   WHERE crp.id.idEmpresa = csp.id.idEmpresa    ");
				sqlFind.append("     AND crp.id.idCorrespondencia = csp.id.idCorrespondencia ");
				sqlFind.append("     AND UPPER(usrAprova.nome) LIKE :nomeUsr    ");
				sqlFind.append("   ) ");
				sqlFind.append(" ) ");
			} else if (tipoUsuario.equals(1)) {
				sqlFind.append("   AND UPPER(rsr.nome) LIKE :nomeUsr ");
			} else if (tipoUsuario.equals(2)) {
				sqlFind.append("   AND UPPER(asp.nome) LIKE :nomeUsr ");
			} else if (tipoUsuario.equals(3)) {
				sqlFind.append(" AND EXISTS ( ");
				sqlFind.append("   SELECT 1 FROM CorrespondenciaResponsavel crp ");
				sqlFind.append("     JOIN crp.responsavel AS usrAprova    ");
				sqlFind.append("   WHERE crp.id.idEmpresa = csp.id.idEmpresa    ");
				sqlFind.append("     AND crp.id.idCorrespondencia = csp.id.idCorrespondencia ");
				sqlFind.append("     AND UPPER(usrAprova.nome) LIKE :nomeUsr    ");
				sqlFind.append("   ) ");
			}
		}
		// Dates filter only when both ends are given, and BETWEEN includes both ends. tipoData
		// picks the column: null or 0 uses datRecebimento, 1 datFinalProtocolo, 2
		// datProtocoloReferencia, 3 datResposta, 4 datHorEncerramento.
		if (datInicial != null && datFinal != null) {
			if (tipoData!=null && !tipoData.equals(0)) {
				if (tipoData.equals(1)) {
					sqlFind.append(" AND csp.datFinalProtocolo BETWEEN :datInicial AND :datFinal ");
				} else if (tipoData.equals(2)) {
					sqlFind.append(" AND csp.datProtocoloReferencia BETWEEN :datInicial AND :datFinal ");
				} else if (tipoData.equals(3)) {
					sqlFind.append(" AND csp.datResposta BETWEEN :datInicial AND :datFinal ");
				} else if (tipoData.equals(4)) {
					sqlFind.append(" AND csp.datHorEncerramento BETWEEN :datInicial AND :datFinal ");
				}
			} else {
				sqlFind.append(" AND csp.datRecebimento BETWEEN :datInicial AND :datFinal ");
			}
		}
		// Type ids are compared on the correspondence's own column, not through the fetched tpc
		// alias.
		if (tiposCorrespondencias!=null && !tiposCorrespondencias.isEmpty()) {
			sqlFind.append(" AND csp.idTipoCorrespondencia IN (:tipos) ");
		}
		// Document class is compared for exact equality against the type's classe, without LIKE or
		// case folding.
		if (classeDocumento!=null && !classeDocumento.isEmpty()) {
			sqlFind.append(" AND tpc.classe = :classeDocto ");
		}
		// The process filter also searches nroDocumentoReferencia, so a reference document number
		// containing the text selects the row as well.
		if (nroProcesso!=null && !nroProcesso.isEmpty()) {
			sqlFind.append(" AND (UPPER(csp.nroProcesso) LIKE :processo ");
			sqlFind.append("   OR UPPER(csp.nroDocumentoReferencia) LIKE :processo ");
			sqlFind.append(" ) ");
		}
		if (idPleito!=null) {
			sqlFind.append(" AND csp.idPleito = :idPleito ");
		}
		if (idCorrespondencia!=null) {
			sqlFind.append(" AND csp.id.idCorrespondencia = :idCorrespondencia ");
		}
		// Status is an exact IN list on the correspondence's own status column.
		if (status != null && !status.isEmpty()) {
			sqlFind.append(" AND csp.status IN (:status) ");
		}
		// When -1 is in the list, correspondences whose statusAprovacao is NULL are added with OR.
		// The -1 also stays inside the IN list. Example: [2, -1] selects approval status 2 or no
		// approval status at all.
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			sqlFind.append(" AND ( ");
			sqlFind.append("   csp.statusAprovacao IN (:statusAprovacao) ");
			if (statusAprovacao.contains(-1)) {
				sqlFind.append(" OR csp.statusAprovacao IS NULL ");
			}
			sqlFind.append(" ) ");
		}
		// Year and month are compared against the reference period stored on the correspondence,
		// the same fields getNextId builds the id from.
		if (anoCorresp!=null) {
			sqlFind.append(" AND csp.anoReferencia = :anoCorresp ");
		}
		if (mesCorresp!=null) {
			sqlFind.append(" AND csp.mesReferencia = :mesCorresp ");
		}
		// The lower bound is inclusive, so a row altered exactly at lastUpdate is returned again.
		// A row never altered has a NULL datHorAlteracao and never matches.
		if (lastUpdate!=null) {
			sqlFind.append(" AND csp.datHorAlteracao >= :lastUpdate ");
		}
		if (entidade!=null) {
			sqlFind.append(" AND csp.idEntidade = :entidade ");
		}
		// Ordered by correspondence id only, so rows of different companies with nearby ids come
		// interleaved.
		sqlFind.append(" ORDER BY csp.id.idCorrespondencia ");
		
		// The Hibernate Session is taken from the EntityManager and used both to build this query
		// and to clear the context just before it runs.
		Session session = (Session)em.getDelegate();
		Query qryFind = session.createQuery(sqlFind.toString());
	
		qryFind.setParameter("empresas", empresas);
		
		// Example: search "oficio" is bound as the pattern "%OFICIO%", which matches that word
		// anywhere in any of the listed columns.
		if (search != null && !search.trim().equals("")) {
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		if (siglaArea!=null && !siglaArea.isEmpty()) {
			qryFind.setParameter("siglaArea", "%" + siglaArea.toUpperCase() + "%");
		}
		if (nomeUsuario!=null && !nomeUsuario.isEmpty()) {
			qryFind.setParameter("nomeUsr", "%" + nomeUsuario.toUpperCase() + "%");
		}
		if (datInicial != null && datFinal != null) {
			qryFind.setParameter("datInicial", datInicial);
			qryFind.setParameter("datFinal", datFinal);
		}
		if (tiposCorrespondencias!=null && !tiposCorrespondencias.isEmpty()) {
			qryFind.setParameter("tipos", tiposCorrespondencias);
		}
		if (classeDocumento!=null && !classeDocumento.isEmpty()) {
			qryFind.setParameter("classeDocto", classeDocumento);
		}
		if (nroProcesso!=null && !nroProcesso.isEmpty()) {
			qryFind.setParameter("processo", "%"+nroProcesso.toUpperCase()+"%");
		}
		if (status != null && !status.isEmpty()) {
			qryFind.setParameter("status", status);
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			qryFind.setParameter("statusAprovacao", statusAprovacao);
		}
		if (idPleito!=null) {
			qryFind.setParameter("idPleito", idPleito);
		}
		if (idCorrespondencia!=null) {
			qryFind.setParameter("idCorrespondencia", idCorrespondencia);
		}
		if (anoCorresp!=null) {
			qryFind.setParameter("anoCorresp", anoCorresp);
		}
		if (mesCorresp!=null) {
			qryFind.setParameter("mesCorresp", mesCorresp);
		}
		if (lastUpdate!=null) {
			qryFind.setParameter("lastUpdate", lastUpdate);
		}
		if (entidade!=null) {
			qryFind.setParameter("entidade", entidade);
		}
		if (idObra!=null) {
			qryFind.setParameter("idObra", idObra);
		}
		// Clearing detaches everything the session holds, so the results are built from fresh rows
		// instead of instances already in memory. Changes that were not yet flushed are discarded,
		// so a caller that wrote in this transaction must flush first.
		session.clear();
		
		return qryFind.getResultList();
	}

	/**
	 * Creates a correspondence. When the key has no correspondence id yet, getNextId derives one
	 * from company, year and month, and the creation time and user are stamped. A key that already
	 * carries an id is persisted as given, without those stamps.
	 */
	public Correspondencia insert(Correspondencia correspondencia, Integer idUsuario) {

		if (correspondencia.getId().getIdCorrespondencia()==null) {
			correspondencia.getId().setIdCorrespondencia(
				this.getNextId(correspondencia.getId().getIdEmpresa(), 
					correspondencia.getAnoReferencia(), correspondencia.getMesReferencia()));
			correspondencia.setDatHorCadastro(LocalDateTime.now());
			correspondencia.setIdUsuarioIns(idUsuario);
		}
		// persist followed by flush sends the INSERT now. A duplicate key or constraint violation
		// then surfaces here rather than at commit, and the new row is visible to getNextId for
		// the next insert in the same transaction.
		em.persist(correspondencia);
		em.flush();
		return correspondencia;
	}

	/**
	 * Writes the editable columns of an existing correspondence from the argument in one bulk JPQL
	 * UPDATE, stamping the alteration time with now and the given user. Every listed column takes
	 * the argument's value, nulls included, so the argument must carry the full current state.
	 * Columns not listed, such as status, statusAprovacao, idArea, idResponsavelArea, prioridade,
	 * prazo and the creation stamps, keep their stored values. Returns the number of rows changed,
	 * 0 when the key does not exist.
	 */
	public int update(Correspondencia correspondencia, Integer idUsuario) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append("   ,anoReferencia = :anoReferencia ");
		sqlUpd.append("   ,mesReferencia = :mesReferencia ");
		sqlUpd.append("   ,idTipoCorrespondencia = :idTipoCorrespondencia ");
		sqlUpd.append("   ,idSetor = :idSetor ");
		sqlUpd.append("   ,idResponsavelSetor = :idResponsavelSetor ");
		sqlUpd.append("   ,destinatario = :destinatario ");
		sqlUpd.append("   ,idEntidade = :idEntidade ");
		sqlUpd.append("   ,idEntidade2 = :idEntidade2 ");
		sqlUpd.append("   ,idEntidade3 = :idEntidade3 ");
		sqlUpd.append("   ,idEntidade4 = :idEntidade4 ");
		sqlUpd.append("   ,nroDocumento = :nroDocumento ");
		sqlUpd.append("   ,nroProcesso = :nroProcesso ");
		sqlUpd.append("   ,assunto = :assunto ");
		sqlUpd.append("   ,restrita = :restrita ");
		sqlUpd.append("   ,idProcessoInterno = :idProcessoInterno ");
		sqlUpd.append("   ,nroProtocoloInterno = :nroProtocoloInterno ");
		sqlUpd.append("   ,idPleito = :idPleito ");
		sqlUpd.append("   ,datRecebimento = :datRecebimento ");
		sqlUpd.append("   ,datFinalProtocolo = :datFinalProtocolo ");
		sqlUpd.append("   ,datPrazoExterno = :datPrazoExterno ");
		sqlUpd.append("   ,prazoOficio = :prazoOficio ");
		sqlUpd.append("   ,tipoPrazo = :tipoPrazo ");
		sqlUpd.append("   ,prazoInterno = :prazoInterno ");
		sqlUpd.append("   ,descricaoHistorico = :descricaoHistorico ");
		sqlUpd.append("   ,nroNcAgencia = :nroNcAgencia ");
		sqlUpd.append("   ,remetente = :remetente ");
		sqlUpd.append("   ,observacao = :observacao ");
		sqlUpd.append("   ,idObra = :idObra ");
		sqlUpd.append("   ,idLicenca = :idLicenca ");
		sqlUpd.append("   ,idCondicionante = :idCondicionante ");
		sqlUpd.append("   ,fluxoAprovacao = :fluxoAprovacao ");
		sqlUpd.append("   ,nroDocumentoReferencia = :nroDocumentoReferencia ");
		sqlUpd.append("   ,datProtocoloReferencia = :datProtocoloReferencia ");
		sqlUpd.append("   ,nroProtocoloReferencia = :nroProtocoloReferencia ");
		sqlUpd.append("   ,observacaoResposta = :observacaoResposta ");
		sqlUpd.append("   ,nroMinuta = :nroMinuta ");
		sqlUpd.append("   ,tipoProtocolo = :tipoProtocolo ");
		sqlUpd.append("   ,idTemaAprovacao = :idTemaAprovacao ");
		sqlUpd.append("   ,datEnvioConcessionaria = :datEnvioConcessionaria ");
		sqlUpd.append("   ,nroVia = :nroVia ");
		sqlUpd.append("   ,datResposta = :datResposta ");
		sqlUpd.append("   ,nroProtocolo = :nroProtocolo ");
		sqlUpd.append("   ,grupoDistribuicao = :grupoDistribuicao ");
		sqlUpd.append("   ,historicoProtocolo = :historicoProtocolo ");
		sqlUpd.append("   ,nroCarta = :nroCarta ");
		sqlUpd.append("   ,assuntoProtocolo = :assuntoProtocolo ");
		sqlUpd.append("   ,prazoRetorno = :prazoRetorno ");
		sqlUpd.append("   ,observacaoEncerramento = :observacaoEncerramento ");
		sqlUpd.append("   ,idTrecho = :idTrecho ");
		sqlUpd.append("   ,kmInicial = :kmInicial ");
		sqlUpd.append("   ,kmFinal = :kmFinal ");
		sqlUpd.append("   ,sentido = :sentido ");
		sqlUpd.append("   ,statusInfracao = :statusInfracao ");
		sqlUpd.append("   ,idNotificacaoGrupo = :idGrupoNotificacao ");
		sqlUpd.append("   ,idNotificacaoNivel = :idNivelNotificacao ");
		sqlUpd.append("   ,idNotificacaoStatus = :idStatusNotificacao ");
		sqlUpd.append("   ,idNotificacaoStatusProcesso = :idNotificacaoStatusProcesso ");
		sqlUpd.append("   ,idNotificacaoClasse = :idNotificacaoClasse ");
		sqlUpd.append("   ,idNotificacaoSubclasse = :idNotificacaoSubclasse ");
		sqlUpd.append("   ,valorNotificacao= :valorNotificacao ");
		sqlUpd.append("   ,valorAgravante= :valorAgravante ");
		sqlUpd.append("   ,valorAtenuante= :valorAtenuante ");
		sqlUpd.append("   ,multiplicadorNotificacao= :multiplicadorNotificacao ");
		sqlUpd.append("   ,diasNotificacao= :diasNotificacao ");
		sqlUpd.append("   ,emailFaixaDominio = :emailFaixaDominio ");
		sqlUpd.append("   ,observacaoFaixaDominio = :observacaoFaixaDominio ");
		// The WHERE clause uses the full composite key, so at most one row changes.
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorrespondencia ");
		
		// A bulk UPDATE goes straight to the database. An instance of this row already loaded in
		// the persistence context keeps its old field values until it is refreshed or reloaded.
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idEmpresa", correspondencia.getId().getIdEmpresa());
		qryUpd.setParameter("idCorrespondencia", correspondencia.getId().getIdCorrespondencia());
		qryUpd.setParameter("datHorAlteracao", LocalDateTime.now());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("anoReferencia", correspondencia.getAnoReferencia());
		qryUpd.setParameter("mesReferencia", correspondencia.getMesReferencia());
		qryUpd.setParameter("idTipoCorrespondencia", correspondencia.getIdTipoCorrespondencia());
		qryUpd.setParameter("idSetor", correspondencia.getIdSetor());
		qryUpd.setParameter("idResponsavelSetor", correspondencia.getIdResponsavelSetor());
		qryUpd.setParameter("destinatario", correspondencia.getDestinatario());
		qryUpd.setParameter("idEntidade", correspondencia.getIdEntidade());
		qryUpd.setParameter("idEntidade2", correspondencia.getIdEntidade2());
		qryUpd.setParameter("idEntidade3", correspondencia.getIdEntidade3());
		qryUpd.setParameter("idEntidade4", correspondencia.getIdEntidade4());
		qryUpd.setParameter("nroDocumento", correspondencia.getNroDocumento());
		qryUpd.setParameter("nroProcesso", correspondencia.getNroProcesso());
		qryUpd.setParameter("assunto", correspondencia.getAssunto());
		qryUpd.setParameter("restrita", correspondencia.getRestrita());
		qryUpd.setParameter("idProcessoInterno", correspondencia.getIdProcessoInterno());
		qryUpd.setParameter("nroProtocoloInterno", correspondencia.getNroProtocoloInterno());
		qryUpd.setParameter("grupoDistribuicao", correspondencia.getGrupoDistribuicao());
		qryUpd.setParameter("idPleito", correspondencia.getIdPleito());
		qryUpd.setParameter("datRecebimento", correspondencia.getDatRecebimento());
		qryUpd.setParameter("datFinalProtocolo", correspondencia.getDatFinalProtocolo());
		qryUpd.setParameter("datPrazoExterno", correspondencia.getDatPrazoExterno());
		qryUpd.setParameter("prazoOficio", correspondencia.getPrazoOficio());
		qryUpd.setParameter("tipoPrazo", correspondencia.getTipoPrazo());
		qryUpd.setParameter("prazoInterno", correspondencia.getPrazoInterno());
		qryUpd.setParameter("descricaoHistorico", correspondencia.getDescricaoHistorico());
		qryUpd.setParameter("nroNcAgencia", correspondencia.getNroNcAgencia());
		qryUpd.setParameter("remetente", correspondencia.getRemetente());
		qryUpd.setParameter("observacao", correspondencia.getObservacao());
		qryUpd.setParameter("idObra", correspondencia.getIdObra());
		qryUpd.setParameter("idLicenca", correspondencia.getIdLicenca());
		qryUpd.setParameter("idCondicionante", correspondencia.getIdCondicionante());
		qryUpd.setParameter("fluxoAprovacao", correspondencia.getFluxoAprovacao());
		qryUpd.setParameter("nroDocumentoReferencia", correspondencia.getNroDocumentoReferencia());
		qryUpd.setParameter("datProtocoloReferencia", correspondencia.getDatProtocoloReferencia());
		qryUpd.setParameter("nroProtocoloReferencia", correspondencia.getNroProtocoloReferencia());
		qryUpd.setParameter("observacaoResposta", correspondencia.getObservacaoResposta());
		qryUpd.setParameter("nroMinuta", correspondencia.getNroMinuta());
		qryUpd.setParameter("tipoProtocolo", correspondencia.getTipoProtocolo());
		qryUpd.setParameter("idTemaAprovacao", correspondencia.getIdTemaAprovacao());
		qryUpd.setParameter("datEnvioConcessionaria", correspondencia.getDatEnvioConcessionaria());
		qryUpd.setParameter("nroVia", correspondencia.getNroVia());
		qryUpd.setParameter("datResposta", correspondencia.getDatResposta());
		qryUpd.setParameter("nroProtocolo", correspondencia.getNroProtocolo());
		qryUpd.setParameter("historicoProtocolo", correspondencia.getHistoricoProtocolo());
		qryUpd.setParameter("nroCarta", correspondencia.getNroCarta());
		qryUpd.setParameter("assuntoProtocolo", correspondencia.getAssuntoProtocolo());
		qryUpd.setParameter("prazoRetorno", correspondencia.getPrazoRetorno());
		qryUpd.setParameter("observacaoEncerramento", correspondencia.getObservacaoEncerramento());
		qryUpd.setParameter("idTrecho", correspondencia.getIdTrecho());
		qryUpd.setParameter("kmInicial", correspondencia.getKmInicial());
		qryUpd.setParameter("kmFinal", correspondencia.getKmFinal());
		qryUpd.setParameter("sentido", correspondencia.getSentido());
		qryUpd.setParameter("statusInfracao", correspondencia.getStatusInfracao());
		qryUpd.setParameter("idGrupoNotificacao", correspondencia.getIdNotificacaoGrupo());
		qryUpd.setParameter("idNivelNotificacao", correspondencia.getIdNotificacaoNivel());
		qryUpd.setParameter("idStatusNotificacao", correspondencia.getIdNotificacaoStatus());
		qryUpd.setParameter("idNotificacaoStatusProcesso", correspondencia.getIdNotificacaoStatusProcesso());
		qryUpd.setParameter("idNotificacaoClasse", correspondencia.getIdNotificacaoClasse());
		qryUpd.setParameter("idNotificacaoSubclasse", correspondencia.getIdNotificacaoSubclasse());
		qryUpd.setParameter("valorNotificacao", correspondencia.getValorNotificacao());
		qryUpd.setParameter("valorAgravante", correspondencia.getValorAgravante());
		qryUpd.setParameter("valorAtenuante", correspondencia.getValorAtenuante());
		qryUpd.setParameter("multiplicadorNotificacao", correspondencia.getMultiplicadorNotificacao());
		qryUpd.setParameter("diasNotificacao", correspondencia.getDiasNotificacao());
		qryUpd.setParameter("emailFaixaDominio", correspondencia.getEmailFaixaDominio());
		qryUpd.setParameter("observacaoFaixaDominio", correspondencia.getObservacaoFaixaDominio());

		// Parameters are matched by name, so the order of the setParameter calls above does not
		// matter; grupoDistribuicao is bound out of the SET order and still lines up.
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		return rowsUpd;
	}

	/**
	 * Derives the next correspondence id for a company inside the block reserved for one reference
	 * year and month. The block has the form YYMMNNNN: last two digits of the year, month
	 * zero-padded to two digits, then a four-digit counter. The highest existing id in the block
	 * is read with MAX and incremented. An empty block starts at counter 0001.
	 */
	public Integer getNextId(Integer idEmpresa, Integer anoReferencia, Integer mesReferencia) {
		
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(csp.id.idCorrespondencia) ");
		sqlMax.append(" FROM Correspondencia csp ");
		sqlMax.append(" WHERE csp.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND csp.id.idCorrespondencia > :seqBase1 ");
		sqlMax.append("   AND csp.id.idCorrespondencia <= :seqBase2 ");

		StringBuilder seqBase1 = new StringBuilder();
		// substring(2) keeps everything after the first two characters, so a four-digit year
		// yields its last two digits. A year shorter than three characters throws
		// StringIndexOutOfBoundsException.
		seqBase1.append(anoReferencia.toString().substring(2));
		seqBase1.append(String.format("%02d", mesReferencia));
		seqBase1.append("0000");
		StringBuilder seqBase2 = new StringBuilder();
		seqBase2.append(anoReferencia.toString().substring(2));
		seqBase2.append(String.format("%02d", mesReferencia));
		// Worked example: a year ending in 24 with month 3 gives the bounds 24030000 and 24039999.
		// The query takes ids strictly above the first and up to and including the second.
		seqBase2.append("9999");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		// Integer.valueOf drops leading zeros. A year ending in 07 with month 11 gives "07110000",
		// which is bound as 7110000. Both bounds have at most eight digits and so fit in an int.
		qryMax.setParameter("seqBase1", Integer.valueOf(seqBase1.toString()));
		qryMax.setParameter("seqBase2", Integer.valueOf(seqBase2.toString()));
		
		Integer lastId = null;
		try {
			lastId = (Integer)qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		// MAX over no rows returns one row holding null, so an empty block arrives here as null.
		// Replacing the last character of the lower bound with 1 gives the block's first id:
		// 24030000 becomes 24030001. Otherwise the result is MAX plus one, for example 24030007
		// becomes 24030008.
		if (lastId==null) {
			seqBase1.deleteCharAt(seqBase1.length()-1).append("1");
			return Integer.valueOf(seqBase1.toString());
		} else {
			return ++lastId;
		}
	}

	/**
	 * Removes through em rather than through the base class. em.remove needs an instance managed
	 * by this persistence context and throws IllegalArgumentException for a detached one. The
	 * DELETE itself is sent at the next flush or commit.
	 */
	@Override
	public void delete(Correspondencia correspondencia) {
		em.remove(correspondencia);
	}

	/**
	 * Next recipient sequence within one correspondence: MAX(sequencia) plus one, or 1 when the
	 * correspondence has no recipients yet.
	 */
	public Integer getNextSeqDestinatario(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(arq.id.sequencia)");
		sqlMax.append(" FROM CorrespondenciaDestinatario arq ");
		sqlMax.append(" WHERE arq.id.idCorrespondencia = :idCorresp ");
		sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idCorresp", idCorrespondencia);
		qryMax.setParameter("idEmpresa", idEmpresa);
		
		// An aggregate over zero rows yields a single null row, which the ternary below maps to 1;
		// the catch only covers a query that returns no row at all.
		Integer lastArq = null;
		try {
			lastArq = (Integer)qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}
		return (lastArq==null) ? 1 : ++lastArq;
	}
	
	/**
	 * Approval entries of one correspondence in approval order, each with its user and optional
	 * attachment fetched. The inner JOIN FETCH on responsavel leaves out entries with no user. A
	 * null correspondence id widens the result to every approval entry of the company, still
	 * ordered by ordem alone.
	 */
	public List<CorrespondenciaResponsavel> findResponsaveis(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM CorrespondenciaResponsavel resp ");
		sqlId.append("   JOIN FETCH resp.responsavel AS user ");
		sqlId.append("   LEFT JOIN FETCH resp.anexo AS anx ");
		sqlId.append(" WHERE resp.id.idEmpresa = :idEmpresa ");
		if (idCorrespondencia != null) {
			sqlId.append("  AND resp.id.idCorrespondencia = :idCorresp ");
		}
		// ordem is the approval order; getNextAprovador and getIdProximoAprovador use the same
		// column to pick the first pending approver.
		sqlId.append(" ORDER BY resp.ordem ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		if (idCorrespondencia != null) {		
			qryId.setParameter("idCorresp", idCorrespondencia);
		}
		return qryId.getResultList();
	}

	/**
	 * Same MAX-plus-one rule as the other sequence helpers, applied to approval entries.
	 * saveResponsavel uses it when an entry has no sequence yet.
	 */
	public Integer getNextResponsavel(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(rsp.id.sequencia)");
		sqlMax.append(" FROM CorrespondenciaResponsavel rsp ");
		sqlMax.append(" WHERE rsp.id.idCorrespondencia = :idCorresp ");
		sqlMax.append("   AND rsp.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idCorresp", idCorrespondencia);
		qryMax.setParameter("idEmpresa", idEmpresa);
		
		Integer lastResp = null;
		try {
			lastResp = (Integer)qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastResp = null;
		}
		return (lastResp==null) ? 1 : ++lastResp;
	}

	/**
	 * Removes a managed approval entry and flushes at once, so the DELETE reaches the database
	 * before later queries in this transaction read the approval entries.
	 */
	public void deleteResponsavel(CorrespondenciaResponsavel responsavel) {
		em.remove(responsavel);
		em.flush();
	}
	
	/**
	 * Inserts or updates an approval entry. The creation time and user are stamped only when the
	 * entry has no creation time, so an update keeps the original stamps. A missing sequence is
	 * filled from getNextResponsavel before the merge, because the sequence is part of the key.
	 */
	@Transactional
	public CorrespondenciaResponsavel saveResponsavel(CorrespondenciaResponsavel responsavel, Integer idUsuario) {

		if (responsavel.getDatHorCadastro() == null) {
			responsavel.setDatHorCadastro(LocalDateTime.now());
			responsavel.setIdUsuarioIns(idUsuario);
		}
		if (responsavel.getId().getSequencia() == null) {
			responsavel.getId().setSequencia(
				this.getNextResponsavel(responsavel.getId().getIdCorrespondencia(), 
										responsavel.getId().getIdEmpresa()));
		}
		// merge returns the managed copy. Callers should keep working with the returned object;
		// later changes to the argument are not tracked.
		return em.merge(responsavel);
	}

	/**
	 * One approval entry by its full key, with its user fetched when there is one; null when the
	 * entry does not exist.
	 */
	public CorrespondenciaResponsavel getResponsavelBySeq(Integer idCorrespondencia, Integer idEmpresa, Integer seqResponsavel) {

		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM CorrespondenciaResponsavel corRsp ");
		sqlId.append("   LEFT JOIN FETCH corRsp.responsavel AS usr ");
		sqlId.append(" WHERE corRsp.id.idCorrespondencia = :idCorresp ");
		sqlId.append("   AND corRsp.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND corRsp.id.sequencia = :seqRespo ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idCorresp", idCorrespondencia);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("seqRespo", seqResponsavel);
		
		try {
			return (CorrespondenciaResponsavel)qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Bulk delete of one approval entry by key, for callers that hold no managed instance; returns
	 * 0 or 1. An instance of that entry already loaded stays in the persistence context, unaware
	 * of the delete.
	 */
	public int deleteResponsavel(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
		
		StringBuilder sqlDelGrp = new StringBuilder();
		sqlDelGrp.append(" DELETE FROM CorrespondenciaResponsavel ");
		sqlDelGrp.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelGrp.append("   AND id.idCorrespondencia = :idCorrespondencia ");
		sqlDelGrp.append("   AND id.sequencia = :sequencia ");
		
		Query qryDelGrp = em.createQuery(sqlDelGrp.toString());
		qryDelGrp.setParameter("idEmpresa", idEmpresa);
		qryDelGrp.setParameter("idCorrespondencia", idCorrespondencia);
		qryDelGrp.setParameter("sequencia", sequencia);

		int rowsDel = qryDelGrp.executeUpdate();
		em.flush();
		
		return rowsDel;
	}

	/**
	 * Puts an entry back to PENDENTE and clears who approved it and when. The rejection fields
	 * datHorReprovacao and idUsuarioReprovacao are left as they were. The change is merged but not
	 * flushed here.
	 */
	public CorrespondenciaResponsavel cancelarAprovacao(CorrespondenciaResponsavel responsavel) {

		responsavel.setDatHorAprovacao(null);
		responsavel.setIdUsuarioAprovacao(null);
		responsavel.setStatus(TipoStatusResponsavel.PENDENTE.getCode());
		return em.merge(responsavel);
	}

	/**
	 * Marks an entry APROVADO with the current time and the approving user, then flushes so the
	 * new status is in the database before the next query runs.
	 */
	public void aprovar(CorrespondenciaResponsavel responsavel, Integer idUsuario) {
		
		responsavel.setDatHorAprovacao(LocalDateTime.now());
		responsavel.setIdUsuarioAprovacao(idUsuario);
		responsavel.setStatus(TipoStatusResponsavel.APROVADO.getCode());
		em.merge(responsavel);
		em.flush();
	}

	/**
	 * Marks an entry REPROVADO with the current time and the rejecting user. It does not flush, so
	 * the change reaches the database at the next flush, at commit, or when an automatic flush
	 * runs before a query.
	 */
	public CorrespondenciaResponsavel reprovar(CorrespondenciaResponsavel responsavel, Integer idUsuario) {
		
		responsavel.setDatHorReprovacao(LocalDateTime.now());
		responsavel.setIdUsuarioReprovacao(idUsuario);
		responsavel.setStatus(TipoStatusResponsavel.REPROVADO.getCode());
		return em.merge(responsavel);
	}

	/**
	 * Native SQL listing the correspondences of one pleito with document and protocol data, type,
	 * attachment and creating user's name, sorted by receipt date. The attachment join keeps only
	 * the three listed attachment types. Each matching attachment produces its own row, so a
	 * correspondence with two such attachments appears twice.
	 */
	public List<CorrespondenciaPleitoVO> findHistoricoCorrespondencias(Integer idPleito, Integer idEmpresa) {

		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" SELECT crp.oid_correspondencia AS idCorrespondencia    ");
		sqlFind.append("   ,crp.des_nro_documento AS nroDocumento               ");
		sqlFind.append("   ,crp.dat_recebimento AS datRecebimento               ");
		sqlFind.append("   ,crp.des_historico_pleito AS historico               ");
		sqlFind.append("   ,crp.oid_usuario_ins AS idResponsavel                ");
		sqlFind.append("   ,crp.des_nro_protocolo AS nroProtocolo               ");
		sqlFind.append("   ,crp.dat_resposta AS datResposta                     ");
		sqlFind.append("   ,crp.des_hist_protocolo AS historicoProtocolo        ");
		sqlFind.append("   ,crp.des_nro_minuta AS nroMinuta                     ");
		sqlFind.append("   ,crp.des_nro_carta AS nroCarta                       ");
		sqlFind.append("   ,crp.des_nro_processo AS nroProcesso                 ");
		sqlFind.append("   ,tpc.des_tipo_documento AS tipoCorrespondencia       ");
		sqlFind.append("   ,tpc.ind_classe_documento AS classeDocumento         ");
		sqlFind.append("   ,anx.oid_anexo AS idAnexo                            ");
		sqlFind.append("   ,anx.ind_tipo_anexo AS tipoAnexo                     ");
		sqlFind.append("   ,rsp.des_nome AS nomeResponsavel                     ");
		sqlFind.append("  FROM correspondencia crp                              ");
		sqlFind.append("    LEFT JOIN tipo_documento tpc ON                     ");
		sqlFind.append("          tpc.oid_empresa = crp.oid_empresa             ");
		sqlFind.append("      AND tpc.oid_tipo_documento = crp.oid_tipo_correspondencia ");
		sqlFind.append("    LEFT JOIN correspondencia_anexo anx ON              ");
		sqlFind.append("      anx.oid_correspondencia = crp.oid_correspondencia ");
		sqlFind.append("      AND anx.oid_empresa = crp.oid_empresa             ");
		sqlFind.append("      AND anx.ind_tipo_anexo IN ('OFC', 'RSP', 'CPT')   ");
		// The creating user is joined by oid_usuario_ins, so nomeResponsavel is the name of
		// whoever registered the correspondence; a missing user leaves it null.
		sqlFind.append("    LEFT JOIN usuario rsp ON rsp.oid_usuario = crp.oid_usuario_ins ");
		sqlFind.append("  WHERE crp.oid_empresa = :idEmpresa                    ");
		sqlFind.append("    AND crp.oid_pleito = :idPleito                      ");
		// Testing seq_anexo IS NOT NULL drops the rows where the LEFT JOIN found no attachment.
		// Correspondences without an attachment of a listed type are therefore left out entirely.
		sqlFind.append("    AND anx.seq_anexo IS NOT NULL\t\t\t\t\t\t");
		sqlFind.append("  ORDER BY crp.dat_recebimento                          ");
		
		// The native query is built through the Hibernate Session so that scalar types and a
		// result transformer can be attached to it.
		Session hibSession = (Session)em.getDelegate();
		NativeQuery qryFind = hibSession.createNativeQuery(sqlFind.toString());
		
		// AliasToBeanResultTransformer fills CorrespondenciaPleitoVO by matching each column alias
		// to a property of the same name. Renaming an alias in the SELECT needs a matching
		// property on the view object.
		qryFind.setResultTransformer(new AliasToBeanResultTransformer(CorrespondenciaPleitoVO.class));	
		// addScalar fixes the Java type of each alias independently of the driver. Once scalars
		// are declared, only the declared aliases are returned, so a new column needs its own
		// addScalar.
		qryFind.addScalar("idCorrespondencia", StandardBasicTypes.INTEGER)
			.addScalar("nroDocumento", StandardBasicTypes.STRING)
			.addScalar("nroMinuta", StandardBasicTypes.STRING)
			.addScalar("nroCarta", StandardBasicTypes.STRING)
			.addScalar("nroProcesso", StandardBasicTypes.STRING)			
			.addScalar("datRecebimento", StandardBasicTypes.DATE)
			.addScalar("historico", StandardBasicTypes.STRING)
			.addScalar("idResponsavel", StandardBasicTypes.INTEGER)
			.addScalar("nroProtocolo", StandardBasicTypes.STRING)
			.addScalar("datResposta", StandardBasicTypes.DATE)
			.addScalar("historicoProtocolo", StandardBasicTypes.STRING)
			.addScalar("tipoCorrespondencia", StandardBasicTypes.STRING)
			.addScalar("classeDocumento", StandardBasicTypes.STRING)
			.addScalar("idAnexo", StandardBasicTypes.INTEGER)
			.addScalar("tipoAnexo", StandardBasicTypes.STRING)
			.addScalar("nomeResponsavel", StandardBasicTypes.STRING);
		
		qryFind.setParameter("idEmpresa", idEmpresa);
		qryFind.setParameter("idPleito", idPleito);
		
		return qryFind.list();
	}

	/**
	 * Turns every APROVADO entry of one correspondence into REPROVADO and records the user;
	 * pending or already rejected entries are left alone. This statement does not set
	 * datHorReprovacao. Returns how many entries changed.
	 */
	public int reprovarResponsaveis(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE CorrespondenciaResponsavel SET ");
		sqlUpd.append("    idUsuarioReprovacao = :idUsuario ");
		sqlUpd.append("   ,status = :statusNovo ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorresp ");
		sqlUpd.append("   AND status = :statusAtual ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idUsuario", idUsuario);
		qryUpd.setParameter("statusNovo", TipoStatusResponsavel.REPROVADO.getCode());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		qryUpd.setParameter("statusAtual", TipoStatusResponsavel.APROVADO.getCode());
	
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		return rowsUpd;
	}

	/**
	 * Stamps the manager review time of a correspondence with now. saveResponsavelArea sets it
	 * back to NULL when the area responsible changes.
	 */
	public int revisar(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   datHorRevisaoGestor = :revisaoGestor ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorresp ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("revisaoGestor", LocalDateTime.now());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
	
		int updCount = qryUpd.executeUpdate();
		em.flush();
		
		return updCount;
	}

	/**
	 * Returns one approval entry to PENDENTE by key. Only the status changes: approval and
	 * rejection dates and users stay as stored, while cancelarAprovacao also clears the approval
	 * pair.
	 */
	public int reabrirAprovacao(Integer idCorrespondencia, Integer idEmpresa, Integer sequencia) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE CorrespondenciaResponsavel SET ");
		sqlUpd.append("   status = :statusNovo ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorresp ");
		sqlUpd.append("   AND id.sequencia = :sequencia ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("statusNovo", TipoStatusResponsavel.PENDENTE.getCode());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		qryUpd.setParameter("sequencia", sequencia);
	
		int rowsUpd = qryUpd.executeUpdate();
		em.flush();
		
		return rowsUpd;
	}

	/**
	 * One recipient row by full key, without fetching its user; null when absent.
	 */
	public CorrespondenciaDestinatario getDestinatarioById(Integer idEmpresa, Integer idCorrespondencia, Integer seqDestinatario) {

		StringBuilder sqlDest = new StringBuilder();
		sqlDest.append(" FROM CorrespondenciaDestinatario dest ");
		sqlDest.append(" WHERE dest.id.idCorrespondencia = :idCorresp ");
		sqlDest.append("   AND dest.id.idEmpresa = :idEmpresa ");
		sqlDest.append("   AND dest.id.sequencia = :seqDestino ");

		Query qryId = em.createQuery(sqlDest.toString());
		qryId.setParameter("idCorresp", idCorrespondencia);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("seqDestino", seqDestinatario);
		
		try {
			return (CorrespondenciaDestinatario)qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * All recipients of a correspondence, with their user when one is linked. There is no ORDER
	 * BY, so the database decides the order.
	 */
	public List<CorrespondenciaDestinatario> findDestinatarios(Integer idEmpresa, Integer idCorrespondencia) {

		StringBuilder sqlDest = new StringBuilder();
		sqlDest.append(" FROM CorrespondenciaDestinatario dest ");
		sqlDest.append("   LEFT JOIN FETCH dest.usuario AS usr ");
		sqlDest.append(" WHERE dest.id.idCorrespondencia = :idCorrespondencia ");
		sqlDest.append("   AND dest.id.idEmpresa = :idEmpresa ");

		Query qryDest = em.createQuery(sqlDest.toString());
		qryDest.setParameter("idCorrespondencia", idCorrespondencia);
		qryDest.setParameter("idEmpresa", idEmpresa);
		
		return qryDest.getResultList();
	}

	/**
	 * Same as findDestinatarios, restricted to one recipient tipo compared exactly.
	 */
	public List<CorrespondenciaDestinatario> findDestinatariosByTipo(Integer idEmpresa, Integer idCorrespondencia, Integer tipo) {

		StringBuilder sqlDest = new StringBuilder();
		sqlDest.append(" FROM CorrespondenciaDestinatario dest ");
		sqlDest.append("   LEFT JOIN FETCH dest.usuario AS usr ");
		sqlDest.append(" WHERE dest.id.idCorrespondencia = :idCorrespondencia ");
		sqlDest.append("   AND dest.id.idEmpresa = :idEmpresa ");
		sqlDest.append("   AND dest.tipo = :tipo ");

		Query qryDest = em.createQuery(sqlDest.toString());
		qryDest.setParameter("idCorrespondencia", idCorrespondencia);
		qryDest.setParameter("idEmpresa", idEmpresa);
		qryDest.setParameter("tipo", tipo);
		
		return qryDest.getResultList();
	}

	/**
	 * Inserts or updates a recipient. Creation is stamped only when missing, and the next sequence
	 * is assigned when the key has none. Returns the managed copy from merge.
	 */
	public CorrespondenciaDestinatario saveDestinatario(CorrespondenciaDestinatario destinatario, Integer idUsuario) {

		if (destinatario.getDatHorCadastro() == null) {
			destinatario.setDatHorCadastro(LocalDateTime.now());
			destinatario.setIdUsuarioIns(idUsuario);
		}
		if (destinatario.getId().getSequencia() == null) {
			destinatario.getId().setSequencia(
				this.getNextSeqDestinatario(
						destinatario.getId().getIdCorrespondencia(),
						destinatario.getId().getIdEmpresa()));
		}
		return em.merge(destinatario);
	}

	/**
	 * Merges each recipient in turn. Sequences and creation stamps are not filled here, so every
	 * key must already be complete. Reassigning the loop variable does not touch the list, so the
	 * list returned holds the caller's instances and not the managed copies.
	 */
	public List<CorrespondenciaDestinatario> saveDestinatarios(List<CorrespondenciaDestinatario> destinatarios) {

		for (CorrespondenciaDestinatario dest : destinatarios) {
			dest = em.merge(dest);
		}
		return destinatarios;
	}

	/**
	 * Removes a managed recipient; like the other remove-based deletes, the DELETE is sent at the
	 * next flush.
	 */
	public void deleteDestinatario(CorrespondenciaDestinatario destinatario) {
		em.remove(destinatario);
	}

	/**
	 * Writes only nroMinuta of one correspondence and flushes; returns 0 or 1.
	 */
	public int saveNumeroMinuta(Integer idCorrespondencia, Integer idEmpresa, String numeroMinuta) {

		StringBuilder updMin = new StringBuilder();
		updMin.append(" UPDATE Correspondencia SET      ");
		updMin.append("   nroMinuta = :nroMinuta        ");
		updMin.append(" WHERE id.idEmpresa = :idEmpresa ");
		updMin.append("   AND id.idCorrespondencia = :idCorresp ");
	
		Query qryUpd = em.createQuery(updMin.toString());
		qryUpd.setParameter("nroMinuta", numeroMinuta);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		return rowsUpd;
	}

	/**
	 * Writes only nroProtocoloInterno of one correspondence and flushes. The tab characters inside
	 * the strings are plain whitespace in the JPQL.
	 */
	public int saveNumeroProtocoloInterno(Integer idCorrespondencia, Integer idEmpresa, String numeroProtocolo) {

		StringBuilder updMin = new StringBuilder();
		updMin.append(" UPDATE Correspondencia SET      \t");
		updMin.append("   nroProtocoloInterno = :nroInterno ");
		updMin.append(" WHERE id.idEmpresa = :idEmpresa \t");
		updMin.append("   AND id.idCorrespondencia = :idCorresp ");
	
		Query qryUpd = em.createQuery(updMin.toString());
		qryUpd.setParameter("nroInterno", numeroProtocolo);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		return rowsUpd;
	}

	/**
	 * Inserts or updates a history entry. A missing sequence comes from getNextHistorico. The
	 * history time is overwritten with now every time, even when merging an entry that already
	 * exists.
	 */
	public CorrespondenciaHistorico saveHistorico(CorrespondenciaHistorico historico) {
		
		if (historico.getId().getSequencia()==null) {
			historico.getId().setSequencia(
				this.getNextHistorico(historico.getId().getIdCorrespondencia(),
									  historico.getId().getIdEmpresa()));
		}
		historico.setDatHorHistorico(LocalDateTime.now());
		return em.merge(historico);
	}

	/**
	 * Persists each history entry as it arrives: no sequence or time is filled in, so each entry
	 * needs its full key and timestamp. persist expects new entities; saveHistorico is the path
	 * that merges.
	 */
	public void saveHistoricos(List<CorrespondenciaHistorico> historicos) {
		
		for (CorrespondenciaHistorico hist : historicos) {
			em.persist(hist);
		}
	}

	/**
	 * History of one correspondence, newest first by datHorHistorico, with the user fetched when
	 * present.
	 */
	public List<CorrespondenciaHistorico> findHistoricos(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlHist = new StringBuilder();
		sqlHist.append(" FROM CorrespondenciaHistorico hist ");
		sqlHist.append("   LEFT JOIN FETCH hist.usuario AS usr ");
		sqlHist.append(" WHERE hist.id.idCorrespondencia = :idCorrespondencia ");
		sqlHist.append(" AND hist.id.idEmpresa = :idEmpresa ");
		sqlHist.append(" ORDER BY hist.datHorHistorico DESC");

		Query qryHist = em.createQuery(sqlHist.toString());
		qryHist.setParameter("idCorrespondencia", idCorrespondencia);
		qryHist.setParameter("idEmpresa", idEmpresa);
		
		return qryHist.getResultList();
	}

	/**
	 * MAX-plus-one sequence for history entries, 1 for a correspondence's first entry.
	 */
	public Integer getNextHistorico(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(arq.id.sequencia)");
		sqlMax.append(" FROM CorrespondenciaHistorico arq ");
		sqlMax.append(" WHERE arq.id.idCorrespondencia = :idCorresp ");
		sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idCorresp", idCorrespondencia);
		qryMax.setParameter("idEmpresa", idEmpresa);
		
		Integer lastArq = null;
		try {
			lastArq = (Integer)qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}
		return (lastArq==null) ? 1 : ++lastArq;
	}

	/**
	 * Sets envioProtocolo to 1 on one correspondence, flushes, and then queues a reindex so
	 * full-text searches see the change.
	 */
	public int postarCorrespondencia(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder updMin = new StringBuilder();
		updMin.append(" UPDATE Correspondencia SET      ");
		updMin.append("   envioProtocolo = :envioProtocolo        ");
		updMin.append(" WHERE id.idEmpresa = :idEmpresa ");
		updMin.append("   AND id.idCorrespondencia = :idCorresp ");
	
		Query qryUpd = em.createQuery(updMin.toString());
		qryUpd.setParameter("envioProtocolo", Integer.valueOf(1));
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpd;
	}

	/**
	 * Writes the approval status code of the given enum and the letter-approval responsible,
	 * flushes and reindexes. A null idResponsavel clears idRespAprovacaoCarta. statusMinuta is not
	 * touched; updateStatusAprovacaoAndMinuta writes both.
	 */
	public int updateStatusAprovacao(Integer idEmpresa, Integer idCorrespondencia, 
			TipoAprovacaoCorrespondencia tipoAprovacao, Integer idResponsavel) {

		StringBuilder updStat = new StringBuilder();
		updStat.append(" UPDATE Correspondencia SET           ");
		updStat.append("    statusAprovacao = :statusAprovacao ");
		updStat.append("   ,idRespAprovacaoCarta = :idRespAprovacao ");
		updStat.append(" WHERE id.idEmpresa = :idEmpresa      ");
		updStat.append("   AND id.idCorrespondencia = :idCorresp ");
	
		Query qryUpd = em.createQuery(updStat.toString());
		qryUpd.setParameter("statusAprovacao", tipoAprovacao.getCode());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		qryUpd.setParameter("idRespAprovacao", idResponsavel);
		
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpd;
	}

	/**
	 * Next approver of a correspondence: the pending entry with the lowest ordem, with its user
	 * fetched; null when no entry is pending.
	 */
	public CorrespondenciaResponsavel getNextAprovador(Integer idEmpresa, Integer idCorrespondencia) {
		
		StringBuilder updStat = new StringBuilder();
		updStat.append(" FROM CorrespondenciaResponsavel crp ");
		updStat.append("   LEFT JOIN FETCH crp.responsavel AS resp");
		updStat.append(" WHERE crp.id.idEmpresa = :idEmpresa      ");
		updStat.append("   AND crp.id.idCorrespondencia = :idCorresp ");
		updStat.append("   AND crp.status = :statusPendente ");
		updStat.append(" ORDER BY crp.ordem ");
	
		Query qryResp = em.createQuery(updStat.toString());
		qryResp.setParameter("statusPendente", TipoStatusResponsavel.PENDENTE.getCode());
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idCorresp", idCorrespondencia);
		
		// The flush sends status changes merged by aprovar, reprovar or cancelarAprovacao to the
		// database first. Otherwise an entry just approved could still be read as pending.
		em.flush();
		List<CorrespondenciaResponsavel> responsaveis = qryResp.getResultList();
		if (responsaveis != null && !responsaveis.isEmpty()) {
			return responsaveis.get(0);
		}
		return null;
	}

	/**
	 * Same selection as getNextAprovador, but it returns only the user id of the first pending
	 * entry by ordem and does not flush first.
	 */
	public Integer getIdProximoAprovador(Integer idEmpresa, Integer idCorresp) {
		
		StringBuilder sqlResp = new StringBuilder();
		sqlResp.append(" SELECT crp.idResponsavel ");
		sqlResp.append(" FROM CorrespondenciaResponsavel crp ");
		sqlResp.append(" WHERE crp.id.idEmpresa = :idEmpresa      ");
		sqlResp.append("   AND crp.id.idCorrespondencia = :idCorresp ");
		sqlResp.append("   AND crp.status = :statusPendente ");
		sqlResp.append(" ORDER BY crp.ordem ");
		
		TypedQuery<Integer> qryResp = em.createQuery(sqlResp.toString(), Integer.class);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idCorresp", idCorresp);
		qryResp.setParameter("statusPendente", TipoStatusResponsavel.PENDENTE.getCode());
		
		List<Integer> responsaveis = qryResp.getResultList();
		if (responsaveis != null && !responsaveis.isEmpty()) {
			return responsaveis.get(0);
		}
		return null;
	}

	/**
	 * Links a correspondence to a pleito, or unlinks it when idPleito is null, then flushes and
	 * reindexes. The argument order is company, correspondence, pleito; the two-argument
	 * updatePleito further down takes correspondence first.
	 */
	public int updatePleito(Integer idEmpresa, Integer idCorrespondencia, Integer idPleito) {

		StringBuilder updPle = new StringBuilder();
		updPle.append(" UPDATE Correspondencia SET      ");
		updPle.append("    idPleito = :idPleito         ");
		updPle.append(" WHERE id.idEmpresa = :idEmpresa ");
		updPle.append("   AND id.idCorrespondencia = :idCorresp");
		
		Query qryPle = em.createQuery(updPle.toString());
		qryPle.setParameter("idPleito", idPleito);
		qryPle.setParameter("idEmpresa", idEmpresa);
		qryPle.setParameter("idCorresp", idCorrespondencia);

		int rowsUpd = qryPle.executeUpdate(); 
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpd;
	}

	/**
	 * Writes prioridade from the argument on one correspondence and returns the rows changed; no
	 * flush is issued.
	 */
	public int updatePrioridadeCorrespondencia(Correspondencia rowData) {
		
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   prioridade = :prioridade      ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorresp ");
		
		Query query = em.createQuery(sqlUpd.toString());
		query.setParameter("prioridade", rowData.getPrioridade());
		query.setParameter("idEmpresa", rowData.getId().getIdEmpresa());
		query.setParameter("idCorresp", rowData.getId().getIdCorrespondencia());

		manualIndex(rowData.getId().getIdEmpresa(), rowData.getId().getIdCorrespondencia());
		return query.executeUpdate();
	}

	/**
	 * Writes prazo and prioridade from the argument. datFinalProtocolo is written too only when
	 * updateDataFinal is true; null counts as false. The same flag guards both the SET clause and
	 * its parameter binding.
	 */
	public int updatePrazoCorrespondencia(Correspondencia rowData, Boolean updateDataFinal) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   prazo = :prazo ");
		sqlUpd.append("  ,prioridade = :prioridade      ");
		if (updateDataFinal!=null && updateDataFinal) {
			sqlUpd.append("  ,datFinalProtocolo = :datFinalProtocolo      ");
		}
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorresp ");
		
		Query query = em.createQuery(sqlUpd.toString());
		query.setParameter("prazo", rowData.getPrazo());
		query.setParameter("prioridade", rowData.getPrioridade());
		if (updateDataFinal!=null && updateDataFinal) {
			query.setParameter("datFinalProtocolo", rowData.getDatFinalProtocolo());			
		}
		query.setParameter("idEmpresa", rowData.getId().getIdEmpresa());
		query.setParameter("idCorresp", rowData.getId().getIdCorrespondencia());

		manualIndex(rowData.getId().getIdEmpresa(), rowData.getId().getIdCorrespondencia());
		return query.executeUpdate();
	}

	/**
	 * Moves a correspondence to another area and stores NULL as its area responsible, so no
	 * responsible from the earlier assignment stays attached. Flushes and reindexes.
	 */
	public int saveArea(Integer idEmpresa, Integer idCorrespondencia, Integer idArea) {

		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE Correspondencia SET        ");
		updResp.append("   idArea = :idArea                ");
		updResp.append("  ,idResponsavelArea = :idRespArea ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa   ");
		updResp.append("   AND id.idCorrespondencia = :idCorresp ");
		
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("idArea", idArea);
		qryResp.setParameter("idRespArea", null);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idCorresp", idCorrespondencia);
		
		int rowsUpd = qryResp.executeUpdate();
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpd;
	}

	/**
	 * Sets the signer of one correspondence, flushes and reindexes; the number of rows changed is
	 * not returned.
	 */
	public void saveAssinador(Integer idEmpresa, Integer idCorrespondencia, Integer idAssinador) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET           ");
		sqlUpd.append("   idAssinador = :idAssinador         ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa      ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorresp ");
		
		Query qryAssina = em.createQuery(sqlUpd.toString());
		qryAssina.setParameter("idAssinador", idAssinador);
		qryAssina.setParameter("idEmpresa", idEmpresa);
		qryAssina.setParameter("idCorresp", idCorrespondencia);
		
		qryAssina.executeUpdate();
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
	}

	/**
	 * Assigns the area responsible and resets the manager review time to NULL, so a review stamped
	 * by revisar before the change no longer counts.
	 */
	public int saveResponsavelArea(Integer idEmpresa, Integer idCorrespondencia, Integer idResponsavel) {

		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE Correspondencia SET         ");
		updResp.append("   idResponsavelArea = :idResp      ");
		updResp.append("  ,datHorRevisaoGestor = NULL       ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa    ");
		updResp.append("   AND id.idCorrespondencia = :idCorresp ");
		
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("idResp", idResponsavel);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idCorresp", idCorrespondencia);
		
		int rowsUpd = qryResp.executeUpdate();
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpd;
	}

	/**
	 * Sets the answering area and the answering user together; either may be null to clear it.
	 * Flushes and reindexes.
	 */
	public void saveResponsavelResposta(Integer idEmpresa, Integer idCorrespondencia, 
			Integer idAreaResposta, Integer idResponsavelResposta) {
		
		StringBuilder updResp = new StringBuilder();
		updResp.append(" UPDATE Correspondencia SET         ");
		updResp.append("   idAreaResposta = :idAreaResp     ");
		updResp.append("  ,idUsuarioResposta = :idUsrResp   ");
		updResp.append(" WHERE id.idEmpresa = :idEmpresa    ");
		updResp.append("   AND id.idCorrespondencia = :idCorresp ");
		
		Query qryResp = em.createQuery(updResp.toString());
		qryResp.setParameter("idAreaResp", idAreaResposta);
		qryResp.setParameter("idUsrResp", idResponsavelResposta);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idCorresp", idCorrespondencia);
		
		qryResp.executeUpdate();
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
	}

	/**
	 * Removes a managed history entry; the DELETE is sent at the next flush.
	 */
	public void deleteHistorico(CorrespondenciaHistorico historico) {
		em.remove(historico);
	}

	/**
	 * Sets only tipoProtocolo, then flushes and reindexes.
	 */
	public void saveTipoProtocolo(Integer idEmpresa, Integer idCorrespondencia, Integer tipoProtocolo) {
		
		StringBuilder updProt = new StringBuilder();
		updProt.append(" UPDATE Correspondencia SET      ");
		updProt.append("   tipoProtocolo = :tipoProto    ");
		updProt.append(" WHERE id.idEmpresa = :idEmpresa ");
		updProt.append("   AND id.idCorrespondencia = :idCorresp ");
		
		Query qryProt = em.createQuery(updProt.toString());
		qryProt.setParameter("tipoProto", tipoProtocolo);
		qryProt.setParameter("idEmpresa", idEmpresa);
		qryProt.setParameter("idCorresp", idCorrespondencia);
		
		qryProt.executeUpdate();
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
	}

	/**
	 * Lookup by letter number within a company, with the getById fetch set minus the area's
	 * responsible, the area's substitute and responsavelArea. Returns null when nothing matches.
	 */
	public Correspondencia getByNroCarta(String nroCarta, Integer idEmpresa) {
		
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM Correspondencia csp ");
		sqlId.append("   JOIN FETCH csp.empresa AS emp ");
		sqlId.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlId.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlId.append("   LEFT JOIN FETCH csp.responsavelSetor AS rss ");
		sqlId.append("   JOIN FETCH csp.tipoCorrespondencia AS tpc ");
		sqlId.append("   LEFT JOIN FETCH csp.responsavel AS rsp ");
		sqlId.append("   LEFT JOIN FETCH csp.usuarioEncerramento AS enc ");
		sqlId.append("   LEFT JOIN FETCH csp.entidade AS ent ");
		sqlId.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS rspApv ");
		sqlId.append(" WHERE csp.id.nroCarta = :nroCarta ");
		sqlId.append("   AND csp.id.idEmpresa = :idEmpresa ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("nroCarta", nroCarta);
		qryId.setParameter("idEmpresa", idEmpresa);
		
		try {
			return (Correspondencia)qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Approval entries assigned to one user across companies, each with its correspondence and
	 * that correspondence's main associations fetched, ordered by company then correspondence.
	 * status filters the entry's own status. Class, document types and approval status filter the
	 * correspondence.
	 */
	public List<CorrespondenciaResponsavel> findAprovacoesByResponsavel(List<Integer> empresas, 
		Integer idResponsavel, Integer status, String classeDocumento, List<Integer> tiposDocumento,
		List<Integer> statusAprovacao) {

		StringBuilder sqlResp = new StringBuilder();
		sqlResp.append(" FROM CorrespondenciaResponsavel resp ");
		sqlResp.append("   LEFT JOIN FETCH resp.responsavel AS user ");
		sqlResp.append("   LEFT JOIN FETCH resp.correspondencia AS csp ");
		sqlResp.append("   LEFT JOIN FETCH csp.empresa AS emp ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavel AS rsp ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS usr ");
		sqlResp.append("   LEFT JOIN FETCH csp.tipoCorrespondencia AS tpd ");
		sqlResp.append("   LEFT JOIN FETCH csp.entidade AS ent ");
		sqlResp.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlResp.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelArea AS rsa ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelSetor AS rset ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoStatus AS nst ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoGrupo AS ngp ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoNivel AS nnv ");
		sqlResp.append("   LEFT JOIN FETCH csp.pleito AS ple ");
		sqlResp.append(" WHERE resp.idResponsavel = :idResponsavel ");
		sqlResp.append("   AND resp.id.idEmpresa IN (:empresas) ");

		if (status != null) {
			sqlResp.append("   AND resp.status = :status ");
		}
		if (classeDocumento!=null && !classeDocumento.isEmpty()) {
			sqlResp.append("   AND tpd.classe = :classeDocto ");
		}
		if (tiposDocumento!=null && !tiposDocumento.isEmpty()) {
			// The type filter goes through the fetched tipoCorrespondencia's idTipoDocumento.
			// Because tpd is a LEFT JOIN, correspondences without a type drop out once this filter
			// is used.
			sqlResp.append("   AND tpd.idTipoDocumento IN (:tipoDocto) ");
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			sqlResp.append(" AND ( ");
			sqlResp.append("   csp.statusAprovacao IN (:statusAprovacao) ");
			// -1 in the list also accepts correspondences with no approval status, the same rule
			// as in findAll.
			if (statusAprovacao.contains(-1)) {
				sqlResp.append(" OR csp.statusAprovacao IS NULL ");
			}
			sqlResp.append(" ) ");
		}
		sqlResp.append(" ORDER BY csp.id.idEmpresa, csp.id.idCorrespondencia ");
		
		Query qryResp = em.createQuery(sqlResp.toString());
		qryResp.setParameter("idResponsavel", idResponsavel);
		if (empresas != null && empresas.size() > 0) {
			qryResp.setParameter("empresas", empresas);
		}
		if (status != null) {
			qryResp.setParameter("status", status);
		}
		if (classeDocumento!=null && !classeDocumento.isEmpty()) {
			qryResp.setParameter("classeDocto", classeDocumento);
		}
		if (tiposDocumento!=null && !tiposDocumento.isEmpty()) {
			qryResp.setParameter("tipoDocto", tiposDocumento);
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			qryResp.setParameter("statusAprovacao", statusAprovacao);
		}
		// The session is cleared before the query runs, so the returned entities are loaded fresh.
		// Any unflushed change is lost, so writers must flush beforehand.
		Session session = (Session)em.getDelegate();
		session.clear();		
		return qryResp.getResultList();
	}

	/**
	 * Correspondences of the listed companies where the user is the answering user, the area
	 * responsible or the letter-approval responsible, or where the answering area is in
	 * areasResponsaveis. A null areasResponsaveis drops that last alternative. The remaining
	 * filters apply to the correspondence in the same way as in findAprovacoesByResponsavel.
	 */
	public List<Correspondencia> findCorrespondenciasByResponsavel(List<Integer> empresas, 
		List<Integer> areasResponsaveis, Integer idResponsavel, Integer status, String classeDocto, 
		List<Integer> tiposDocto, List<Integer> statusAprovacao) {

 		StringBuilder sqlResp = new StringBuilder();
 		sqlResp.append(" FROM Correspondencia csp ");
 		sqlResp.append("   LEFT JOIN FETCH csp.empresa AS emp ");
 		sqlResp.append("   LEFT JOIN FETCH csp.responsavel AS rsp ");
 		sqlResp.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS usr ");
		sqlResp.append("   LEFT JOIN FETCH csp.tipoCorrespondencia AS tpd ");
		sqlResp.append("   LEFT JOIN FETCH csp.entidade AS ent ");
		sqlResp.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlResp.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelArea AS rsa ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelSetor AS rset ");
		sqlResp.append("   LEFT JOIN FETCH csp.pleito AS ple ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoStatus AS nst ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoGrupo AS ngp ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoNivel AS nnv ");
 		sqlResp.append(" WHERE csp.id.idEmpresa IN (:empresas) ");

 		// The role alternatives sit in one parenthesised OR group, so each AND filter after it
 		// applies to every alternative.
 		sqlResp.append("   AND ( ");
 		sqlResp.append("       csp.idUsuarioResposta = :idResp ");
 		sqlResp.append("    OR csp.idResponsavelArea = :idResp ");
 		sqlResp.append("    OR csp.idRespAprovacaoCarta = :idResp ");
 		if (areasResponsaveis != null) {	 		
 			sqlResp.append("    OR csp.idAreaResposta IN(:areasResp) ");
 		}
 		sqlResp.append("   ) ");
 		
 		if (status != null) {
 			sqlResp.append("   AND csp.status = :status ");
 		}
		if (classeDocto!=null && !classeDocto.isEmpty()) {
			sqlResp.append("   AND tpd.classe = :classeDocto ");
		}
		if (tiposDocto!=null && !tiposDocto.isEmpty()) {
			sqlResp.append("   AND tpd.idTipoDocumento IN (:tiposDocto) ");
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			sqlResp.append(" AND ( ");
			sqlResp.append("   csp.statusAprovacao IN (:statusAprovacao) ");
			if (statusAprovacao.contains(-1)) {
				sqlResp.append(" OR csp.statusAprovacao IS NULL ");
			}
			sqlResp.append(" ) ");
		}
 		sqlResp.append(" ORDER BY csp.id.idEmpresa, csp.id.idCorrespondencia ");
		
		Query qryResp = em.createQuery(sqlResp.toString());
		qryResp.setParameter("empresas", empresas);
		qryResp.setParameter("idResp", idResponsavel);
		if (areasResponsaveis != null) {
			qryResp.setParameter("areasResp", areasResponsaveis);
		}
 		if (status != null) {
 			qryResp.setParameter("status", status);
 		}
		if (classeDocto!=null && !classeDocto.isEmpty()) {
			qryResp.setParameter("classeDocto", classeDocto);
		}
		if (tiposDocto!=null && !tiposDocto.isEmpty()) {
			qryResp.setParameter("tiposDocto", tiposDocto);
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			qryResp.setParameter("statusAprovacao", statusAprovacao);
		}
		// Clearing before execution has the same effect as in findAll: fresh entities, and
		// unflushed changes discarded.
		Session session = (Session)em.getDelegate();
		session.clear();
		
		return qryResp.getResultList();
	}

	public Integer updateLicenca(Integer idEmpresa, Integer idCorrespondencia, Integer idLicenca) {
		
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   oid_licenca = :idLicenca ");
		sqlUpd.append(" WHERE id.idCorrespondencia = :idCorrespondencia ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idLicenca", idLicenca);
		qryUpd.setParameter("idCorrespondencia", idCorrespondencia);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		return rowsUpd;
	}

	/**
	 * Closing write. Observation, closing time, status, closing user and alteration time all come
	 * from the argument, which the caller fills in beforehand; only the updating user comes from
	 * idUsuario. Flushes and reindexes.
	 */
	public int saveEncerrar(Correspondencia correspondencia, Integer idUsuario) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   observacaoEncerramento = :obsEncerramento ");
		sqlUpd.append("  ,datHorEncerramento = :datHorEncerra ");
		sqlUpd.append("  ,status = :status ");
		sqlUpd.append("  ,idUsuarioEncerramento = :idUsrEncerra ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorrespondencia ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("obsEncerramento", correspondencia.getObservacaoEncerramento());
		qryUpd.setParameter("datHorEncerra", correspondencia.getDatHorEncerramento());
		qryUpd.setParameter("status", correspondencia.getStatus());
		qryUpd.setParameter("idUsrEncerra", correspondencia.getIdUsuarioEncerramento());
		qryUpd.setParameter("datHorAlteracao", correspondencia.getDatHorAlteracao());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("idEmpresa", correspondencia.getId().getIdEmpresa());
		qryUpd.setParameter("idCorrespondencia", correspondencia.getId().getIdCorrespondencia());
		
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		manualIndex(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
		return rowsUpd;
	}

	/**
	 * Protocol write: copies answer date, protocol number, subject and history, letter number,
	 * sending date, route, protocol time, status, return deadline, protocol user, prazo and
	 * alteration time from the argument. Flushes; no reindex is queued here.
	 */
	public int saveProtocolar(Correspondencia correspondencia, Integer idUsuario) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   datResposta = :datResposta ");
		sqlUpd.append("  ,nroProtocolo = :nroProtocolo ");
		sqlUpd.append("  ,assuntoProtocolo = :assuntoProtocolo ");
		sqlUpd.append("  ,historicoProtocolo = :historicoProtocolo ");
		sqlUpd.append("  ,nroCarta = :nroCarta ");
		sqlUpd.append("  ,datEnvioConcessionaria = :datEnvioConcessionaria ");
		sqlUpd.append("  ,nroVia = :nroVia ");
		sqlUpd.append("  ,datHorProtocolo = :datHorProtocolo ");
		sqlUpd.append("  ,observacaoProtocolo = :obsProtocolar ");
		sqlUpd.append("  ,status = :status ");
		sqlUpd.append("  ,prazoRetorno = :prazoRetorno ");
		sqlUpd.append("  ,idUsuarioProtocolo = :idUsuarioProtocolo ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append("  ,prazo = :prazo");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorrespondencia ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("datResposta", correspondencia.getDatResposta());
		qryUpd.setParameter("nroProtocolo", correspondencia.getNroProtocolo());
		qryUpd.setParameter("assuntoProtocolo", correspondencia.getAssuntoProtocolo());
		qryUpd.setParameter("historicoProtocolo", correspondencia.getHistoricoProtocolo());
		qryUpd.setParameter("nroCarta", correspondencia.getNroCarta());
		qryUpd.setParameter("datEnvioConcessionaria", correspondencia.getDatEnvioConcessionaria());
		qryUpd.setParameter("nroVia", correspondencia.getNroVia());
		qryUpd.setParameter("datHorProtocolo", correspondencia.getDatHorProtocolo());
		qryUpd.setParameter("obsProtocolar", correspondencia.getObservacaoEncerramento());
		qryUpd.setParameter("status", correspondencia.getStatus());
		qryUpd.setParameter("prazoRetorno", correspondencia.getPrazoRetorno());
		qryUpd.setParameter("idUsuarioProtocolo", correspondencia.getIdUsuarioProtocolo());
		qryUpd.setParameter("prazo", correspondencia.getPrazo());
		qryUpd.setParameter("datHorAlteracao", correspondencia.getDatHorAlteracao());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("idEmpresa", correspondencia.getId().getIdEmpresa());
		qryUpd.setParameter("idCorrespondencia", correspondencia.getId().getIdCorrespondencia());
		
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		return rowsUpd;
	}

	/**
	 * Reopening write. Status and alteration time come from the argument, but prazo comes from its
	 * own parameter, so the entity's prazo is not used. Flushes and reindexes.
	 */
	public int saveReabertura(Correspondencia correspondencia, Integer idUsuario, Integer prazo) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   status = :status ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append("  ,prazo = :prazo");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorrespondencia ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("status", correspondencia.getStatus());
		qryUpd.setParameter("datHorAlteracao", correspondencia.getDatHorAlteracao());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("prazo", prazo);
		qryUpd.setParameter("idEmpresa", correspondencia.getId().getIdEmpresa());
		qryUpd.setParameter("idCorrespondencia", correspondencia.getId().getIdCorrespondencia());
		
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		manualIndex(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
		return rowsUpd;
	}

	/**
	 * Pending approval entries on correspondences in progress (ANDAMENTO), in approval order. Each
	 * comes with its user and attachment, and its correspondence's company, area, entity and
	 * responsible. Optional filters narrow the result to one approver or to correspondences of the
	 * listed areas. The inner fetches on user and company leave out entries missing either.
	 */
	public List<CorrespondenciaResponsavel> findResponsaveisByCorrespondencia(List<Integer> empresas, 
			List<Integer> areasResponsaveis, Integer idResponsavel) {

		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM CorrespondenciaResponsavel resp ");
		sqlId.append("   JOIN FETCH resp.responsavel AS user ");
		sqlId.append("   LEFT JOIN FETCH resp.anexo AS anx ");
		sqlId.append("   LEFT JOIN FETCH resp.correspondencia AS crp ");
		sqlId.append("   JOIN FETCH crp.empresa AS emp ");
		sqlId.append("   LEFT JOIN FETCH crp.area AS area ");
		sqlId.append("   LEFT JOIN FETCH crp.entidade AS etd ");
		sqlId.append("   LEFT JOIN FETCH crp.responsavel AS rsr ");
		sqlId.append(" WHERE resp.id.idEmpresa IN (:empresas) ");
		sqlId.append("   AND resp.status = :statusAprovacao ");
		sqlId.append("   AND crp.status = :statusCorresp ");

		if (idResponsavel!=null) {
			sqlId.append("   AND resp.idResponsavel = :idResponsavel ");
		}
		if (areasResponsaveis!=null && !areasResponsaveis.isEmpty()) {
			sqlId.append("   AND crp.idArea IN (:areasResp) ");
		}

		sqlId.append(" ORDER BY resp.ordem ");
		
		TypedQuery<CorrespondenciaResponsavel> qryId = em.createQuery(sqlId.toString(), CorrespondenciaResponsavel.class);
		qryId.setParameter("empresas", empresas);
		qryId.setParameter("statusAprovacao", TipoStatusResponsavel.PENDENTE.getCode());
		qryId.setParameter("statusCorresp", TipoStatusCorrespondencia.ANDAMENTO.getCode());
		if (idResponsavel!=null) {
			qryId.setParameter("idResponsavel", idResponsavel);
		}
		if (areasResponsaveis!=null && !areasResponsaveis.isEmpty()) {
			qryId.setParameter("areasResp", areasResponsaveis);
		}
		return qryId.getResultList();
	}
	

	/**
	 * Correspondences of one company whose area has the given sigla, ordered by id. When an
	 * approver is given, the search goes through that approver's approval entries that have no
	 * approval time yet, and each correspondence is returned once. A null statusAprovacao selects
	 * only correspondences with no approval status, not all of them.
	 */
	public List<Correspondencia> findDetalhamento(Integer status, Integer statusAprovacao, String area, 
			Integer idEmpresa, Integer idAprovador) {
		
		StringBuilder sqlId = new StringBuilder();
		if (idAprovador != null) {
			sqlId.append(" FROM CorrespondenciaResponsavel AS crs ");
			sqlId.append("   LEFT JOIN FETCH crs.correspondencia AS crp ");
		} else {
			sqlId.append(" FROM Correspondencia AS crp ");			
		}
		sqlId.append("   LEFT JOIN FETCH crp.area AS area ");
		sqlId.append("   LEFT JOIN FETCH crp.empresa AS emp ");
		sqlId.append(" WHERE crp.id.idEmpresa = :idEmpresa ");
		// Comparing the sigla in the WHERE clause makes the LEFT JOIN on area behave as an inner
		// join, so correspondences with no area are never returned.
		sqlId.append("   AND area.sigla = :area ");
		if (idAprovador != null) {
			sqlId.append(" AND crs.idResponsavel = :responsavel ");
			sqlId.append(" AND crs.datHorAprovacao IS NULL ");
		}
		if (status != null) {
			sqlId.append(" AND crp.status = :status ");
		}
		if (statusAprovacao != null) {
			sqlId.append(" AND crp.statusAprovacao = :statusAprovacao ");
		} else {
			sqlId.append(" AND crp.statusAprovacao IS NULL ");
		}
		sqlId.append(" ORDER BY crp.id.idCorrespondencia ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("area", area);
		if (status!=null) {
			qryId.setParameter("status", status);
		}
		if (statusAprovacao!=null) {
			qryId.setParameter("statusAprovacao", statusAprovacao);
		}
		if (idAprovador != null) {
			qryId.setParameter("responsavel", idAprovador);
		}
		// Without an approver the query already yields Correspondencia rows. With one it yields
		// approval entries, which are reduced to their correspondences below.
		if (idAprovador == null) {
			return qryId.getResultList();
		} else {
			List<Correspondencia> correspList = new ArrayList<>();
			List<CorrespondenciaResponsavel> responsaveis = qryId.getResultList();
			if (responsaveis!=null) {
				for (CorrespondenciaResponsavel responsavel : responsaveis) {
					// contains relies on Correspondencia.equals and scans the list on every entry.
					// The first entry of each correspondence fixes its position, so the query's
					// order is kept. Example: entries on correspondences 5, 5 and 7 give [5, 7].
					if (!correspList.contains(responsavel.getCorrespondencia())) {
						correspList.add(responsavel.getCorrespondencia());						
					}
				}
			}
			return correspList;
		}
	}

	/**
	 * Text search over the correspondences of the listed companies, ordered by id, with no filter
	 * other than the text. Unlike findAll, the text also matches the area sigla and the process
	 * number. A blank search returns every correspondence of those companies.
	 */
	public List<Correspondencia> findCorrespondenciasLicenca(List<Integer> empresas, String search) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM Correspondencia csp ");
		sqlFind.append("   JOIN FETCH csp.empresa AS emp ");
		sqlFind.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlFind.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlFind.append("   LEFT JOIN FETCH csp.entidade AS etd ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavel AS rsr ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavelSetor AS rsp ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavelArea AS asp ");
		sqlFind.append("   JOIN FETCH csp.tipoCorrespondencia AS tpc ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS rac ");
		sqlFind.append(" WHERE csp.id.idEmpresa IN (:empresas) ");
		if (search != null && !search.trim().equals("")) {
			sqlFind.append(" AND (UPPER(csp.assunto) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroDocumento) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroDocumentoReferencia) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroProtocolo) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroProtocoloReferencia) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.observacao) LIKE :search  ");
			sqlFind.append("   OR UPPER(csp.nroCarta) LIKE :search  ");
			sqlFind.append("   OR UPPER(csp.nroProcesso) LIKE :search  ");
			sqlFind.append("   OR UPPER(etd.nome) LIKE :search  ");
			sqlFind.append("   OR UPPER(str.descricao) LIKE :search  ");
			sqlFind.append("   OR UPPER(str.sigla) LIKE :search  ");
			sqlFind.append("   OR UPPER(area.descricao) LIKE :search  ");
			sqlFind.append("   OR UPPER(area.sigla) LIKE :search  ");
			sqlFind.append("   OR UPPER(csp.nroProtocoloInterno) LIKE :search  ");			
			sqlFind.append("   OR UPPER(csp.nroMinuta) LIKE :search  ");
			sqlFind.append(" ) ");
		}
		sqlFind.append(" ORDER BY csp.id.idCorrespondencia ");
		
		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("empresas", empresas);
		if (search != null && !search.trim().equals("")) {
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		return qryFind.getResultList();
	}

	/**
	 * Distinct year and month pairs that have correspondences in one company, optionally within
	 * one year. Each element is an Object[] holding the year and then the month; GROUP BY alone
	 * does not sort them.
	 */
	public List<Object[]> findResumoPeriodos(Integer idEmpresa, Integer ano) {
		
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" SELECT csp.anoReferencia, csp.mesReferencia ");
		sqlFind.append(" FROM Correspondencia csp ");
		sqlFind.append(" WHERE csp.id.idEmpresa = :idEmpresa");
		if (ano != null) {
			sqlFind.append(" AND csp.anoReferencia = :anoRef");
		}
		sqlFind.append(" GROUP BY csp.anoReferencia, csp.mesReferencia ");

		Query qryId = em.createQuery(sqlFind.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		if (ano != null) {
			qryId.setParameter("anoRef", ano);
		}

		return qryId.getResultList();
	}

	/**
	 * Full-text check for whether the indexed copy of a correspondence was altered after the given
	 * time. The count comes from at most five hits, so the value is only good for telling zero
	 * from non-zero.
	 */
	public Integer getCountUpdate(Integer idEmpresa, Integer idCorrespondencia, LocalDateTime dataAtualizacao) {

		SearchSession fullTxtSession = Search.session(em);
		List<Correspondencia> result = fullTxtSession.search(Correspondencia.class)
				.where(f -> {
                	BooleanPredicateClausesStep<NonStaticMetamodelScope, ?> predicate = f.bool();
                	predicate.should(f.match().field("id.idEmpresa").matching(idEmpresa));
            		predicate.must(f.match().field("id.idCorrespondencia").matching(idCorrespondencia));
                	// greaterThan is exclusive: an alteration exactly at dataAtualizacao does not
                	// count.
                	predicate.must(f.range().field("datHorAlteracao").greaterThan(dataAtualizacao));
                	return predicate;
                })
				.fetchHits(5);
		// fetchHits returns a list rather than null, so the result is the hit count, between 0 and
		// 5.
		return (result==null) ? 0 : result.size();
	}

	/**
	 * Database count of the history entries written strictly after the given time for one
	 * correspondence. COUNT returns one Long, zero when nothing matches.
	 */
	public Long getCountUpdateHistorico(Integer idEmpresa, Integer idCorrespondencia, LocalDateTime dataAtualizacao) {
		
		StringBuilder sqlCount = new StringBuilder();
		sqlCount.append(" SELECT COUNT(*) ");
		sqlCount.append(" FROM CorrespondenciaHistorico crh ");
		sqlCount.append(" WHERE crh.id.idCorrespondencia = :idCorresp ");
		sqlCount.append("   AND crh.id.idEmpresa = :idEmpresa ");
		sqlCount.append("   AND crh.datHorHistorico > :dataAtualizacao ");
		
		Query qryCount = em.createQuery(sqlCount.toString());
		qryCount.setParameter("idCorresp", idCorrespondencia);
		qryCount.setParameter("idEmpresa", idEmpresa);
		qryCount.setParameter("dataAtualizacao", dataAtualizacao);
		
		return (Long)qryCount.getSingleResult();
	}

	/**
	 * Records when a minuta was generated and which attachment sequence holds it, then flushes and
	 * reindexes.
	 */
	public int updateGeracaoMinuta(Integer idEmpresa, Integer idCorrespondencia, LocalDateTime dataHoraMinuta, Integer seqAnexo) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   datHorMinuta = :dataHora ");
		sqlUpd.append("  ,seqAnexoMinuta = :seqAnexo ");
		sqlUpd.append(" WHERE id.idCorrespondencia = :idCorresp ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("dataHora", dataHoraMinuta);
		qryUpd.setParameter("seqAnexo", seqAnexo);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpd;
	}

	/**
	 * Clears the attachment sequence on every approval entry of a correspondence, whatever the
	 * entry's status, and returns how many entries were touched.
	 */
	public int updateAnexoResponsavel(Integer idCorrespondencia, Integer idEmpresa) {
		
		StringBuilder sqlUpdate = new StringBuilder();
		sqlUpdate.append("UPDATE CorrespondenciaResponsavel SET ");
		sqlUpdate.append(" seqAnexo = NULL ");
		sqlUpdate.append(" WHERE id.idCorrespondencia =: idCorrespondencia ");
		sqlUpdate.append(" AND id.idEmpresa =: idEmpresa ");
		
		Query qryUpdate = em.createQuery(sqlUpdate.toString());
		qryUpdate.setParameter("idCorrespondencia", idCorrespondencia);
		qryUpdate.setParameter("idEmpresa", idEmpresa);
	
		int rowsUpdate = qryUpdate.executeUpdate();
		em.flush();
		
		return rowsUpdate;
	}

	/**
	 * Unlinks a correspondence from its pleito, then flushes and reindexes. Here the order is
	 * correspondence then company, the reverse of the three-argument updatePleito; swapping them
	 * updates a different row or none.
	 */
	public int updatePleito(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlUpdate = new StringBuilder();
		sqlUpdate.append(" UPDATE Correspondencia SET ");
		sqlUpdate.append("   idPleito = NULL ");
		sqlUpdate.append(" WHERE id.idCorrespondencia =: idCorrespondencia ");
		sqlUpdate.append("   AND id.idEmpresa =: idEmpresa ");
		
		Query qryUpdate = em.createQuery(sqlUpdate.toString());
		qryUpdate.setParameter("idCorrespondencia", idCorrespondencia);
		qryUpdate.setParameter("idEmpresa", idEmpresa);
	
		int rowsUpdate = qryUpdate.executeUpdate();
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpdate;
	}

	/**
	 * Sets the minuta status. seqAnexoMinuta is written only when seqAnexo is non-null, so a null
	 * keeps the stored attachment sequence instead of clearing it. No flush or reindex follows.
	 */
	public int updateStatusMinuta(Integer idCorrespondencia, Integer idEmpresa, Integer seqAnexo, Integer status) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   statusMinuta = :status ");
		if (seqAnexo != null)
			sqlUpd.append("  ,seqAnexoMinuta = :seqAnexo ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorrespondencia ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("status", status);
		if (seqAnexo != null)
			qryUpd.setParameter("seqAnexo", seqAnexo);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorrespondencia", idCorrespondencia);
		
		return qryUpd.executeUpdate();
	}

	/**
	 * First correspondence linked to a license, in any company. There is no ORDER BY, so which one
	 * comes back when several share the license is not fixed. getResultList does not throw
	 * NoResultException; an empty list gives null.
	 */
	public Correspondencia getByLicenca(Integer idLicenca) {
		
		StringBuilder sqlLic = new StringBuilder();
		sqlLic.append(" FROM Correspondencia csp ");
		sqlLic.append(" WHERE csp.idLicenca = :idLicenca ");
		
		Query qryLic = em.createQuery(sqlLic.toString());
		qryLic.setParameter("idLicenca", idLicenca);
		
		try {
			List<Correspondencia> rows = qryLic.getResultList();
			if (rows==null || rows.isEmpty()) {
				return null;
			} else {
				return rows.get(0);
			}
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * MAX-plus-one sequence for the cross references owned by one correspondence.
	 */
	public Integer getNextReferencia(Integer idCorrespondencia, Integer idEmpresa) {

		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(ref.id.sequencia)");
		sqlMax.append(" FROM CorrespondenciaReferencia ref ");
		sqlMax.append(" WHERE ref.id.idCorrespondencia = :idCorresp ");
		sqlMax.append("   AND ref.id.idEmpresa = :idEmpresa ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idCorresp", idCorrespondencia);
		qryMax.setParameter("idEmpresa", idEmpresa);
		
		Integer lastRef = null;
		try {
			lastRef = (Integer)qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastRef = null;
		}
		return (lastRef==null) ? 1 : ++lastRef;
	}

	/**
	 * Inserts or updates a cross reference. Creation is stamped only when missing and the next
	 * sequence assigned when absent; the managed copy is returned.
	 */
	public CorrespondenciaReferencia saveReferencia(CorrespondenciaReferencia refCorresp, Integer idUsuario) {

		if (refCorresp.getDatHorCadastro() == null) {
			refCorresp.setDatHorCadastro(LocalDateTime.now());
			refCorresp.setIdUsuarioIns(idUsuario);
		}
		if (refCorresp.getId().getSequencia() == null) {
			refCorresp.getId().setSequencia(
					this.getNextReferencia(refCorresp.getId().getIdCorrespondencia(), 
										   refCorresp.getId().getIdEmpresa()));
		}
		return em.merge(refCorresp);
	}

	/**
	 * Cross references that touch a correspondence from either side: those it owns
	 * (id.idCorrespondencia) and those pointing at it (idCorrespReferencia). Both ends are
	 * fetched, plus the type of the referenced correspondence.
	 */
	public List<CorrespondenciaReferencia> findReferenciasCruzadas(Integer idEmpresa, Integer idCorrespondencia) {

		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM CorrespondenciaReferencia ref ");
		sqlId.append("   LEFT JOIN FETCH ref.referencia AS crp ");
		sqlId.append("   LEFT JOIN FETCH ref.correspondencia AS crs ");
		sqlId.append("   LEFT JOIN FETCH crp.tipoCorrespondencia AS tpr ");
		sqlId.append(" WHERE ref.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND (ref.id.idCorrespondencia = :idCorresp ");
		sqlId.append("    OR ref.idCorrespReferencia = :idCorresp) ");
		
 		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idCorresp", idCorrespondencia);
		return qryId.getResultList();
	}

	/**
	 * Only the references owned by the correspondence, with the referenced correspondence and its
	 * type.
	 */
	public List<CorrespondenciaReferencia> findReferenciasByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		
		StringBuilder sqlCrp = new StringBuilder();
		sqlCrp.append(" FROM CorrespondenciaReferencia ref ");
		sqlCrp.append("   LEFT JOIN FETCH ref.referencia AS crp ");
		sqlCrp.append("   LEFT JOIN FETCH crp.tipoCorrespondencia AS tpr ");
		sqlCrp.append(" WHERE ref.id.idEmpresa = :idEmpresa ");
		sqlCrp.append("   AND ref.id.idCorrespondencia = :idCorresp ");
		
 		Query qryId = em.createQuery(sqlCrp.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idCorresp", idCorrespondencia);
		return qryId.getResultList();
	}

	/**
	 * Only the references in which other correspondences point at the given one.
	 */
	public List<CorrespondenciaReferencia> findReferenciasByCorrespReferencia(Integer idEmpresa, Integer idCorrespReferencia) {
		
		StringBuilder sqlCrpRef = new StringBuilder();
		sqlCrpRef.append(" FROM CorrespondenciaReferencia ref ");
		sqlCrpRef.append("   LEFT JOIN FETCH ref.referencia AS crp ");
		sqlCrpRef.append("   LEFT JOIN FETCH crp.tipoCorrespondencia AS tpr ");
		sqlCrpRef.append(" WHERE ref.id.idEmpresa = :idEmpresa ");
		sqlCrpRef.append("   AND ref.idCorrespReferencia = :idCorrespRef ");
		
 		Query qryCrpRef = em.createQuery(sqlCrpRef.toString());
		qryCrpRef.setParameter("idEmpresa", idEmpresa);
		qryCrpRef.setParameter("idCorrespRef", idCorrespReferencia);
		return qryCrpRef.getResultList();
	}

	/**
	 * References owned by any of the listed correspondences, each with the referenced
	 * correspondence and most of its associations. The inner fetches on that target's company and
	 * type leave out references whose target lacks either, including references with no target.
	 */
	public List<CorrespondenciaReferencia> findReferenciasByCorrespondencias(Integer idEmpresa, List<Integer> idRefs) {

		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM CorrespondenciaReferencia ref ");
		sqlId.append("   LEFT JOIN FETCH ref.referencia AS crp ");
		sqlId.append("   JOIN FETCH crp.empresa AS emp ");
		sqlId.append("   LEFT JOIN FETCH crp.area AS area ");
		sqlId.append("   LEFT JOIN FETCH crp.setor AS str ");
		sqlId.append("   LEFT JOIN FETCH crp.entidade AS etd ");
		sqlId.append("   LEFT JOIN FETCH crp.responsavel AS rsr ");
		sqlId.append("   LEFT JOIN FETCH crp.obra AS obr ");
		sqlId.append("   LEFT JOIN FETCH crp.responsavelSetor AS rsp ");
		sqlId.append("   LEFT JOIN FETCH crp.responsavelArea AS asp ");
		sqlId.append("   JOIN FETCH crp.tipoCorrespondencia AS tpc ");
		sqlId.append("   LEFT JOIN FETCH crp.responsavelAprovacaoCarta AS rac ");
		sqlId.append(" WHERE ref.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND ref.id.idCorrespondencia IN (:idRefs) ");

		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idRefs", idRefs);
		return qryId.getResultList();
	}

	/**
	 * One cross reference by full key; null when absent.
	 */
	public CorrespondenciaReferencia getReferenciaById(Integer idCorresp, Integer idEmpresa,
			Integer sequencia) {

		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM CorrespondenciaReferencia csp ");
		sqlId.append(" WHERE csp.id.idCorrespondencia = :idCorresp ");
		sqlId.append("   AND csp.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND csp.id.sequencia = :sequencia ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idCorresp", idCorresp);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("sequencia", sequencia);
		
		try {
			return (CorrespondenciaReferencia)qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Removes a managed cross reference; sent at the next flush.
	 */
	public void deleteReferencia(CorrespondenciaReferencia referencia) {
		em.remove(referencia);
	}

	/**
	 * All correspondences of one company linked to a license, with no fetches or order.
	 */
	public List<Correspondencia> findCorrespondenciasByLicenca(final Integer idEmpresa, final Integer idLicenca) {
				
		StringBuilder sqlCond = new StringBuilder();
		sqlCond.append(" FROM Correspondencia crp ");
		sqlCond.append(" WHERE crp.idLicenca = :idLicenca");
		sqlCond.append("   AND crp.id.idEmpresa = :idEmpresa");
 		
		Query qryCorresp = em.createQuery(sqlCond.toString());
		qryCorresp.setParameter("idLicenca", idLicenca);
		qryCorresp.setParameter("idEmpresa", idEmpresa);
		
		return qryCorresp.getResultList();
	}

	/**
	 * Unlinks a license from every correspondence that holds it, across all companies, and returns
	 * how many rows changed. No flush or reindex follows.
	 */
	public Integer removeCorrespondenciasLicenca(Integer idLicenca) {
		
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   idLicenca = NULL ");
		sqlUpd.append(" WHERE idLicenca = :idLicenca ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idLicenca", idLicenca);
		
		return qryUpd.executeUpdate();
	}

	/**
	 * Unlinks the license from one correspondence and deletes its CorrespondenciaRelacao row with
	 * the given sequence, in two statements without a flush.
	 */
	public Integer removeLicencaCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, Integer seqRelacao) {
		
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   idLicenca = NULL ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorrespondencia ");
		
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorrespondencia", idCorrespondencia);
		
		int rowsUpd = qryUpd.executeUpdate();
		
		sqlUpd = new StringBuilder();
		sqlUpd.append(" DELETE FROM CorrespondenciaRelacao ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorresp ");
		sqlUpd.append("   AND id.sequencia = :seqRelacao ");
		
		qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		qryUpd.setParameter("seqRelacao", seqRelacao);
		
		// The result is the sum of both counts: 2 when both statements hit a row, 1 when only one
		// did.
		rowsUpd += qryUpd.executeUpdate();
		
		return rowsUpd;
	}

	/**
	 * Stamps the read time of one recipient with now. A second call overwrites the earlier time,
	 * so the stored value is the latest read.
	 */
	public int confirmaLeitura(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
		
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE CorrespondenciaDestinatario SET ");
		sqlUpd.append("   datHorLeitura = :datHorLeitura ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorrespondencia ");
		sqlUpd.append("   AND id.sequencia = :sequencia ");
	
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idCorrespondencia", idCorrespondencia);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("sequencia", sequencia);
		qryUpd.setParameter("datHorLeitura", LocalDateTime.now());
		
		int rowsUpd = qryUpd.executeUpdate();
		em.flush();
		
		return rowsUpd;
	}

	/**
	 * Rebuilds the full-text index for ProcessoInterno and Correspondencia from the database and
	 * blocks until it ends. Interrupting the waiting thread ends the wait with
	 * InterruptedException.
	 */
	public void rebuildIndexes() throws InterruptedException {

		SearchSession searchSession = Search.session(em);
		// Three loader threads read batches of 30 entities. CacheMode.IGNORE keeps the rebuild
		// from reading the second-level cache or filling it.
		searchSession.massIndexer(ProcessoInterno.class, Correspondencia.class)
			.batchSizeToLoadObjects(30)
			.cacheMode(CacheMode.IGNORE)
			.threadsToLoadObjects(3)
			.transactionTimeout(1800) //tempo em segundos
			.startAndWait();		
	}

	/**
	 * Paged full-text search that returns CorrespondenciaProjection views instead of entities.
	 * Every filter is a must clause of one boolean query, so all given filters have to hold.
	 * Inside a filter that lists values, should clauses make any one value enough. A letter number
	 * or id in nroCartaIdCorresp replaces the field filters. The page reports the total hit count
	 * from the index.
	 */
	public Page<CorrespondenciaProjection> fullTextSpec(List<Integer> empresas, String searchTxt, 
			List<Integer> tiposCorrespondencias, String classeDocto, List<Integer> areas,
			List<Integer> status, List<Integer> statusAprovacao, LocalDate datInicial, LocalDate datFinal, 
			List<String> prazos,
			Integer tipoData, String nroCartaIdCorresp, List<Integer> entidades, String itemContrato, 
			String nroDocumento, String nroProtocolo, String nroProcesso, String nroProcessoInterno, 
			Integer idTema, Integer idFornecedor, List<Integer> idsUsuarioCadastro, List<Integer> idsUsuarioProtocolo,
			Pageable pageable, String sortFields) {

		// Search.session wraps the same EntityManager, so the search and the loading of hits run
		// in the caller's session.
		SearchSession fullTxtSession = Search.session(em);

		ArrayList<CorrespondenciaPK> correspsPk = new ArrayList<CorrespondenciaPK>();
    	// The Pageable derives the offset from page number and size; the fetch at the end receives
    	// it as an int together with the page size.
    	Long offset = pageable.getOffset();

    	for (Integer idEmpresa : empresas) {
    		correspsPk.add(new CorrespondenciaPK(idEmpresa, null));
    	}

		SearchResult<CorrespondenciaProjection> result = fullTxtSession
				.search(Correspondencia.class).select(CorrespondenciaProjection.class) //SETA OS CAMPOS QUE SERÃO EXIBIDOS POR PROJEÇÃO
				.where(f -> { 
                	BooleanPredicateClausesStep<NonStaticMetamodelScope, ?> predicate = f.bool();

                	// Company restriction: terms matches any of the listed ids and is applied on
                	// every search.
                	predicate.must(f.terms().field("id.idEmpresa").matchingAny(empresas));

                	//pesquisa texto
                	if (searchTxt!=null && !searchTxt.isEmpty()) {
                		// Text containing a space is searched as a phrase: its words must appear
                		// adjacent and in order in one of the fields. A single word goes through
                		// simpleQueryString with AND, so if the analyzer splits it into parts,
                		// every part must be present. Example: "contrato aditivo" needs that exact
                		// sequence; "aditivo" needs only the word.
                		if (searchTxt.split(" ").length > 1) {
                			predicate.must(f.phrase().fields("assunto", 
                				"observacao", "observacaoEncerramento", "observacaoProtocolo",
                				"descricaoHistorico", "historicoProtocolo", "observacaoResposta", 
                				"remetente", "destinatario").matching(searchTxt));
                		} else {
                			predicate.must(f.simpleQueryString().fields("assunto", 
                				"observacao", "observacaoEncerramento", "observacaoProtocolo", 
                				"descricaoHistorico", "historicoProtocolo", "observacaoResposta", 
                				"remetente", "destinatario")
                				.matching(searchTxt).defaultOperator(BooleanOperator.AND));
                		}
                	}
                	
                	//pesquisa por campos específicos
                	if (nroCartaIdCorresp != null && !nroCartaIdCorresp.isEmpty()) {

                		// When nroCartaIdCorresp is given, only it and the status filters after
                		// the else branch apply. Dates, types, areas, numbers and the other field
                		// filters are ignored. An all-digit value matches either idCorrespondencia
                		// or nroMinuta; more digits than an Integer holds match only nroMinuta.
                		String idCorresp = RegExpUtil.onlyNumbers(nroCartaIdCorresp);
                    	if (nroCartaIdCorresp.equals(idCorresp)) {
                    		predicate.must(f.bool(b -> {
                    			try {
                    				b.should(f.match().field("id.idCorrespondencia").matching(Integer.valueOf(idCorresp)));
                    			} catch (NumberFormatException nfeExc) {
                    				// fora da faixa de int: nao pode ser id da correspondencia
                    			}
                    			b.should(f.simpleQueryString().field("nroMinuta").matching(idCorresp));
                    		}));
                    	} else {
                    		// A letter number that is not all digits becomes a quoted phrase, with
                    		// dots and slashes turned into spaces. Example: "ABC.12/3" becomes the
                    		// query "ABC 12 3" in quotes, so ABC, 12 and 3 must appear in sequence
                    		// in nroMinuta.
                    		String cartaTxt = "\"" + nroCartaIdCorresp.replaceAll("\\.", " ").replaceAll("/", " ") + "\"";
                    		predicate.must(f.simpleQueryString().field("nroMinuta").matching(cartaTxt));
                    	}

                	} else {
                    	String campoData;
                    	// Date field chosen by tipoData: 1 datFinalProtocolo, 2
                    	// datProtocoloReferencia, 3 datResposta, 4 datHorEncerramento; null or any
                    	// other value uses datRecebimento.
                    	switch (tipoData!=null ? tipoData : 0) {
	                    	case 1 : campoData = "datFinalProtocolo"; break;
	                    	case 2 : campoData = "datProtocoloReferencia"; break;
	                    	case 3 : campoData = "datResposta"; break;
	                    	case 4 : campoData = "datHorEncerramento"; break;
	                    	default : campoData = "datRecebimento"; break;
                    	}
                		// Either end may be missing. Both ends give a closed range, and a single
                		// end gives a range open on the other side.
                		if (datInicial!=null && datFinal!=null) {
                			predicate.must(f.range().field(campoData).between(datInicial, datFinal));
                		} else if (datInicial!=null) {
                			predicate.must(f.range().field(campoData).atLeast(datInicial));
                		} else if (datFinal!=null) {
                			predicate.must(f.range().field(campoData).atMost(datFinal));
                		}
                		
                		// One should per type inside a must, so a correspondence of any listed
                		// type passes.
                		if (tiposCorrespondencias!=null && !tiposCorrespondencias.isEmpty()) {
                			predicate.must(f.bool(b -> {
                				for (Integer idTipo : tiposCorrespondencias) {
                					b.should(f.match().field("idTipoCorrespondencia").matching(idTipo));
                				}
                			}));
                        }

                		// Each prazo string is reduced to its digits and matched as an integer;
                		// entries with no digits are skipped. Example: ["10 dias", "x"] matches
                		// only prazo 10.
                		if (prazos!=null && !prazos.isEmpty()) {
                			predicate.must(f.bool(b -> {
                				for (String prazo : prazos) {
                					String prazoInt = RegExpUtil.onlyNumbers(prazo);
                					if (!prazoInt.isEmpty()) {
                						b.should(f.match().field("prazo").matching(Integer.valueOf(prazoInt)));
                					}
                				}
                			}));
                        }

                		// Entities, registering users and protocol users follow the same rule:
                		// any listed id matches.
                		if (entidades!=null && !entidades.isEmpty()) {
                			predicate.must(f.terms().field("idEntidade").matchingAny(entidades));
                		}
                		if (idsUsuarioCadastro!=null && !idsUsuarioCadastro.isEmpty()) {
                			predicate.must(f.terms().field("idUsuarioIns").matchingAny(idsUsuarioCadastro));
                		}
                		if (idsUsuarioProtocolo!=null && !idsUsuarioProtocolo.isEmpty()) {
                			predicate.must(f.terms().field("idUsuarioProtocolo").matchingAny(idsUsuarioProtocolo));
                		}
                		
                		if (classeDocto!=null && !classeDocto.isEmpty()) {
                			predicate.must(f.match().field("tipoCorrespondencia.classe").matching(classeDocto));
                		}

                		if (areas!=null && !areas.isEmpty()) {
                			predicate.must(f.bool(b -> {
                				for (Integer idArea : areas) {
                					b.should(f.match().field("idArea").matching(idArea));
                				}
                			}));
                        }

                		// The contract item matches either the obra's itemPer or its descricao.
                		if (itemContrato!=null && !itemContrato.isEmpty()) {
                			predicate.must(f.bool(b -> {
                				b.should(f.match().field("obra.itemPer").matching(itemContrato));
                				b.should(f.match().field("obra.descricao").matching(itemContrato));
                			}));
                		}

                		if (nroDocumento!=null && !nroDocumento.isEmpty()) {
                			// Document numbers are normalised like letter numbers and searched as
                			// a phrase in either the document number or the reference number.
                			// Example: "1.234/5" becomes "1 234 5" in quotes.
                			String doctoTxt = "\"" + nroDocumento.replaceAll("\\.", " ").replaceAll("/", " ") + "\"";
                			predicate.must(f.bool(b -> {
                				b.should(f.simpleQueryString().field("nroDocumento").matching(doctoTxt));
                				b.should(f.simpleQueryString().field("nroDocumentoReferencia").matching(doctoTxt));
                			}));
                		}

                		if (nroProtocolo!=null && !nroProtocolo.isEmpty()) {
                			// Protocol numbers are URL-encoded and given a trailing asterisk, so
                			// simpleQueryString treats them as a prefix over the three protocol
                			// fields. Example: "AB 12/3" becomes AB+12%2F3*.
                			String nroProtocoloTxt = URLEncoder.encode(nroProtocolo, StandardCharsets.UTF_8);
                			predicate.must(f.bool(b -> {
                				b.should(f.simpleQueryString().field("nroProtocolo").matching(nroProtocoloTxt+"*"));
                				b.should(f.simpleQueryString().field("nroProtocoloInterno").matching(nroProtocoloTxt+"*"));
                				b.should(f.simpleQueryString().field("nroProtocoloReferencia").matching(nroProtocoloTxt+"*"));
                			}));
                		}

                		if (nroProcesso!=null && !nroProcesso.isEmpty()) {
                			// The process number keeps only its digits and becomes a prefix query.
                			// Example: "12.345-6" becomes 123456*.
                			predicate.must(f.simpleQueryString().field("nroProcesso").matching(RegExpUtil.onlyNumbers(nroProcesso)+"*"));
                		}

                		// nroProcessoInterno is matched against the index field
                		// nroProtocoloInterno.
                		if (nroProcessoInterno!=null && !nroProcessoInterno.isEmpty()) {
							predicate.must(f.match().field("nroProtocoloInterno").matching(nroProcessoInterno));
                		}
                		
                		if (idTema!=null) {
                			// processoInterno.idTema reaches through the indexed processoInterno
                			// association to its theme id.
                			predicate.must(f.match().field("processoInterno.idTema").matching(idTema));
                		}
                		
                		if (idFornecedor!=null) {
                			predicate.must(f.match().field("idFornecedor").matching(idFornecedor));
                		}
                	}

            		if (status!=null && !status.isEmpty()) {
            			predicate.must(f.bool(b -> {
            				for (Integer idStatus : status) {
            					// Any one listed status is enough to pass.
            					b.should(f.match().field("status").matching(idStatus));
            				}
            			}));
                    }

            		if (statusAprovacao!=null && !statusAprovacao.isEmpty()) {
            			predicate.must(f.bool(b -> {
            				for (Integer statusAprova : statusAprovacao) {
            					if (!statusAprova.equals(-1)) {
            						b.should(f.match().field("statusAprovacao").matching(statusAprova));
            					} else {
                					// -1 selects correspondences whose statusAprovacao is absent
                					// from the index document; every other value matches exactly.
                					// Example: [3, -1] passes approval status 3 or none.
                					b.should(f.bool().mustNot(f.exists().field("statusAprovacao")));
            					}
            				}
            			}));
                    }
                	return predicate;
                })
				.sort(f -> { //ordenação
					// sortFields is a ";"-separated list of index fields, each optionally followed
					// by "=" and a direction; a direction containing DESC sorts descending and
					// anything else ascending. Example: "prazo=DESC;status" sorts by prazo
					// descending, then status in default order. Null, empty or "{}" sorts by
					// correspondence id.
					if (sortFields!=null && !sortFields.isEmpty() && !sortFields.equals("{}")) {
						String[] fields = sortFields.split(";");
						CompositeSortComponentsStep<NonStaticMetamodelScope, ?> comp = f.composite();
						for (String field : fields) {
							if (field.contains("=")) {
								String[] ordFields = field.split("=");
								if (ordFields[1].contains("DESC")) {
									comp.add(f.field(ordFields[0]).desc());									
								} else {
									comp.add(f.field(ordFields[0]).asc());																		
								}
							} else {
								// A field without "=" is added with the sort's default direction.
								comp.add(f.field(field));
							}
						}
						return comp;
					} else {
						// The default orders hits by correspondence id, so pages stay stable
						// between requests.
						return f.field("id.idCorrespondencia");
					}
				}).loading(o -> o.graph("correspondencia-with-responsavel", GraphSemantic.FETCH))
				.fetch(offset.intValue(), pageable.getPageSize());

    	// Hits are loaded through the entity graph named correspondencia-with-responsavel with
    	// FETCH semantics, so the associations in that graph are fetched eagerly. PageImpl
    	// receives the hits of this page and the total hit count, so the page count reflects the
    	// whole match.
    	return new PageImpl<CorrespondenciaProjection>(result.hits(), pageable, result.total().hitCount());
	}

	/**
	 * Same search as fullTextSpec, but it returns loaded Correspondencia entities. The predicates
	 * differ in two places. The date filter needs both ends, and a tipoData outside null, 0 and 1
	 * to 4 adds no date filter. Protocol numbers are matched with an analysed match on each field
	 * instead of a URL-encoded prefix. The letter-number branch, status handling and sorting
	 * follow the same rules.
	 */
	public Page<Correspondencia> fullText(List<Integer> empresas, String searchTxt, 
			List<Integer> tiposCorrespondencias, String classeDocto, List<Integer> areas,
			List<Integer> status, List<Integer> statusAprovacao, LocalDate datInicial, LocalDate datFinal, 
			List<String> prazos, Integer tipoData, String nroCartaIdCorresp, List<Integer> entidades, 
			String itemContrato, String nroDocumento, String nroProtocolo, String nroProcesso, 
			String nroProcessoInterno, Integer idTema, Integer idFornecedor, List<Integer> idsUsuarioCadastro,
			List<Integer> idsUsuarioProtocolo, Pageable pageable, String sortFields) {

		SearchSession fullTxtSession = Search.session(em);

		ArrayList<CorrespondenciaPK> correspsPk = new ArrayList<>();
    	Long offset = pageable.getOffset();

    	for (Integer idEmpresa : empresas) {
    		correspsPk.add(new CorrespondenciaPK(idEmpresa, null));
    	}

		SearchResult<Correspondencia> result = fullTxtSession
				.search(Correspondencia.class)
				.where(f -> { 
                	BooleanPredicateClausesStep<NonStaticMetamodelScope, ?> predicate = f.bool();

                	predicate.must(f.terms().field("id.idEmpresa").matchingAny(empresas));

                	//pesquisa texto
                	if (searchTxt!=null && !searchTxt.isEmpty()) {
                		if (searchTxt.split(" ").length > 1) {
                			predicate.must(f.phrase().fields("assunto", 
                				"observacao", "observacaoEncerramento", "observacaoProtocolo",
                				"descricaoHistorico", "historicoProtocolo", "observacaoResposta", 
                				"remetente", "destinatario").matching(searchTxt));
                		} else {
                			predicate.must(f.simpleQueryString().fields("assunto", 
                				"observacao", "observacaoEncerramento", "observacaoProtocolo", 
                				"descricaoHistorico", "historicoProtocolo", "observacaoResposta", 
                				"remetente", "destinatario")
                				.matching(searchTxt).defaultOperator(BooleanOperator.AND));
                		}
                	}
                	
                	//pesquisa por campos específicos
                	if (nroCartaIdCorresp != null && !nroCartaIdCorresp.isEmpty()) {

                		String idCorresp = RegExpUtil.onlyNumbers(nroCartaIdCorresp);
                    	if (nroCartaIdCorresp.equals(idCorresp)) {
                    		predicate.must(f.bool(b -> {
                    			try {
                    				b.should(f.match().field("id.idCorrespondencia").matching(Integer.valueOf(idCorresp)));
                    			} catch (NumberFormatException nfeExc) {
                    				// fora da faixa de int: nao pode ser id da correspondencia
                    			}
                    			// Calling toString on the String returns the same digits;
                    			// nroMinuta is searched with them unchanged.
                    			b.should(f.simpleQueryString().field("nroMinuta").matching(idCorresp.toString()));
                    		}));
                    	} else {
                    		String cartaTxt = "\"" + nroCartaIdCorresp.replaceAll("\\.", " ").replaceAll("/", " ") + "\"";
                    		predicate.must(f.simpleQueryString().field("nroMinuta").matching(cartaTxt));
                    	}

                	} else {
                		// This variant applies a date range only when both ends are given; there
                		// is no open-ended range here.
                		if (datInicial!=null && datFinal!=null) {
                    		if (tipoData!=null && !tipoData.equals(0)) {
                    			if (tipoData.equals(1)) {
                    				predicate.must(f.range().field("datFinalProtocolo").between(datInicial, datFinal));
                    			} else if (tipoData.equals(2)) {
                    				predicate.must(f.range().field("datProtocoloReferencia").between(datInicial, datFinal));
                    			} else if (tipoData.equals(3)) {
                    				predicate.must(f.range().field("datResposta").between(datInicial, datFinal));
                    			} else if (tipoData.equals(4)) {
                    				predicate.must(f.range().field("datHorEncerramento").between(datInicial, datFinal));
                    			}
                    		} else {
                    			predicate.must(f.range().field("datRecebimento").between(datInicial, datFinal));
                    		}
                    	}
                		
                		if (tiposCorrespondencias!=null && !tiposCorrespondencias.isEmpty()) {
                			predicate.must(f.bool(b -> {
                				for (Integer idTipo : tiposCorrespondencias) {
                					b.should(f.match().field("idTipoCorrespondencia").matching(idTipo));
                				}
                			}));
                        }

                		if (prazos!=null && !prazos.isEmpty()) {
                			predicate.must(f.bool(b -> {
                				for (String prazo : prazos) {
                					String prazoInt = RegExpUtil.onlyNumbers(prazo);
                					if (!prazoInt.isEmpty()) {
                						b.should(f.match().field("prazo").matching(Integer.valueOf(prazoInt)));
                					}
                				}
                			}));
                        }

                		// Entities, registering users and protocol users follow the same rule:
                		// any listed id matches.
                		if (entidades!=null && !entidades.isEmpty()) {
                			predicate.must(f.terms().field("idEntidade").matchingAny(entidades));
                		}
                		if (idsUsuarioCadastro!=null && !idsUsuarioCadastro.isEmpty()) {
                			predicate.must(f.terms().field("idUsuarioIns").matchingAny(idsUsuarioCadastro));
                		}
                		if (idsUsuarioProtocolo!=null && !idsUsuarioProtocolo.isEmpty()) {
                			predicate.must(f.terms().field("idUsuarioProtocolo").matchingAny(idsUsuarioProtocolo));
                		}
                		
                		if (classeDocto!=null && !classeDocto.isEmpty()) {
                			predicate.must(f.match().field("tipoCorrespondencia.classe").matching(classeDocto));
                		}

                		if (areas!=null && !areas.isEmpty()) {
                			predicate.must(f.bool(b -> {
                				for (Integer idArea : areas) {
                					b.should(f.match().field("idArea").matching(idArea));
                				}
                			}));
                        }

                		if (itemContrato!=null && !itemContrato.isEmpty()) {
                			predicate.must(f.bool(b -> {
                				b.should(f.match().field("obra.itemPer").matching(itemContrato));
                				b.should(f.match().field("obra.descricao").matching(itemContrato));
                			}));
                		}

                		if (nroDocumento!=null && !nroDocumento.isEmpty()) {
                			String doctoTxt = "\"" + nroDocumento.replaceAll("\\.", " ").replaceAll("/", " ") + "\"";
                			predicate.must(f.bool(b -> {
                				b.should(f.simpleQueryString().field("nroDocumento").matching(doctoTxt));
                				b.should(f.simpleQueryString().field("nroDocumentoReferencia").matching(doctoTxt));
                			}));
                		}

                		// match analyses the protocol number as the field's text is analysed, with
                		// no wildcard or prefix, in any of the three protocol fields.
                		if (nroProtocolo!=null && !nroProtocolo.isEmpty()) {
                			predicate.must(f.bool(b ->{
                				b.should(f.match().field("nroProtocolo").matching(nroProtocolo));
                				b.should(f.match().field("nroProtocoloInterno").matching(nroProtocolo));
                				b.should(f.match().field("nroProtocoloReferencia").matching(nroProtocolo));
                			}));
                		}

                		if (nroProcesso!=null && !nroProcesso.isEmpty()) {
                			predicate.must(f.simpleQueryString().field("nroProcesso").matching(RegExpUtil.onlyNumbers(nroProcesso)+"*"));
                		}

                		if (nroProcessoInterno!=null && !nroProcessoInterno.isEmpty()) {
							predicate.must(f.match().field("nroProtocoloInterno").matching(nroProcessoInterno));
                		}
                		
                		if (idTema!=null) {
                			predicate.must(f.match().field("processoInterno.idTema").matching(idTema));
                		}
                		
                		if (idFornecedor!=null) {
                			predicate.must(f.match().field("idFornecedor").matching(idFornecedor));
                		}
                	}

            		if (status!=null && !status.isEmpty()) {
            			predicate.must(f.bool(b -> {
            				for (Integer idStatus : status) {
            					b.should(f.match().field("status").matching(idStatus));
            				}
            			}));
                    }

            		if (statusAprovacao!=null && !statusAprovacao.isEmpty()) {
            			predicate.must(f.bool(b -> {
            				for (Integer statusAprova : statusAprovacao) {
            					if (!statusAprova.equals(-1)) {
            						b.should(f.match().field("statusAprovacao").matching(statusAprova));
            					} else {
                					b.should(f.bool().mustNot(f.exists().field("statusAprovacao")));
            					}
            				}
            			}));
                    }
                	return predicate;
                })
				.sort(f -> { //ordenação
					if (sortFields!=null && !sortFields.isEmpty() && !sortFields.equals("{}")) {
						String[] fields = sortFields.split(";");
						CompositeSortComponentsStep<NonStaticMetamodelScope, ?> comp = f.composite();
						for (String field : fields) {
							if (field.contains("=")) {
								String[] ordFields = field.split("=");
								if (ordFields[1].contains("DESC")) {
									comp.add(f.field(ordFields[0]).desc());									
								} else {
									comp.add(f.field(ordFields[0]).asc());																		
								}
							} else {
								comp.add(f.field(field));
							}
						}
						return comp;
					} else {
						return f.field("id.idCorrespondencia");
					}
				})
				.loading(o -> o.graph("correspondencia-with-responsavel", GraphSemantic.FETCH))
			    .fetch(offset.intValue(), pageable.getPageSize());

    	// Same paging result as fullTextSpec, with entities as the page content.
    	return new PageImpl<Correspondencia>(result.hits(), pageable, result.total().hitCount());
	}

	/**
	 * Sets the expected answer date of one approval entry identified by the key of the entry
	 * given; its other fields are not written. LocalDate.from on a LocalDate yields an equal date.
	 * Flushes and returns 0 or 1.
	 */
	public Integer updateDataPrevisaoResposta(LocalDate dataPrevisao, CorrespondenciaResponsavel responsavel) {
	
		StringBuilder updPle = new StringBuilder();
		updPle.append(" UPDATE CorrespondenciaResponsavel SET      ");
		updPle.append("    datPrevisaoResposta = :dataPrevisao         ");
		updPle.append(" WHERE id.idEmpresa = :idEmpresa ");
		updPle.append("   AND id.idCorrespondencia = :idCorresp");
		updPle.append("   AND id.sequencia = :sequencia");
		
		Query qryPle = em.createQuery(updPle.toString());
		qryPle.setParameter("dataPrevisao", LocalDate.from(dataPrevisao));
		qryPle.setParameter("idEmpresa", responsavel.getId().getIdEmpresa());
		qryPle.setParameter("idCorresp", responsavel.getId().getIdCorrespondencia());
		qryPle.setParameter("sequencia", responsavel.getId().getSequencia());

		int rowsUpd = qryPle.executeUpdate(); 
		em.flush();
		
		return rowsUpd;
	}

	/**
	 * Third-party report: correspondences whose type class is "COR" and that have a minuta number,
	 * in the chosen companies, ordered by id. Optional filters cover text, a closing or protocol
	 * time range, areas, and entities to exclude.
	 */
	public List<Correspondencia> findRelatorioTerceiros(List<Integer> selectedEmp, String searchTxt, 
			LocalDateTime datInicial, LocalDateTime datFinal, List<Integer> selectedAreas,
			List<Integer> ignoredEntidades) {

		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM Correspondencia csp ");
		sqlFind.append("   LEFT JOIN FETCH csp.empresa AS emp ");
		sqlFind.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlFind.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlFind.append("   LEFT JOIN FETCH csp.entidade AS etd ");
		sqlFind.append("   JOIN FETCH csp.tipoCorrespondencia AS tpc ");
		sqlFind.append(" WHERE csp.id.idEmpresa IN (:empresas) ");
		sqlFind.append("   AND tpc.classe = :classeDocto ");
		sqlFind.append("   AND csp.nroMinuta IS NOT NULL ");
		
		if (searchTxt != null && !searchTxt.trim().equals("")) {
			sqlFind.append(" AND (UPPER(csp.assunto) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroDocumento) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroDocumentoReferencia) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroProtocolo) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroProcesso) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroProtocoloReferencia) LIKE :search ");
			sqlFind.append("   OR UPPER(csp.nroProtocoloInterno) LIKE :search  ");
			sqlFind.append("   OR UPPER(csp.observacao) LIKE :search  ");
			sqlFind.append("   OR UPPER(csp.nroCarta) LIKE :search  ");
			sqlFind.append("   OR UPPER(csp.nroMinuta) LIKE :search  ");
			sqlFind.append("   OR UPPER(etd.nome) LIKE :search  ");
			sqlFind.append("   OR UPPER(str.descricao) LIKE :search  ");
			sqlFind.append("   OR UPPER(str.sigla) LIKE :search  ");
			sqlFind.append("   OR UPPER(area.descricao) LIKE :search  ");
			sqlFind.append(" ) ");
		}
		// A correspondence is in range when either its closing time or its protocol time falls
		// between the two instants, both inclusive.
		if (datInicial!=null && datFinal!=null) {
			sqlFind.append(" AND ( csp.datHorEncerramento BETWEEN :datInicial AND :datFinal ");
			sqlFind.append("    OR csp.datHorProtocolo BETWEEN :datInicial AND :datFinal ) ");
		}
		if (selectedAreas!=null && !selectedAreas.isEmpty()) {
			sqlFind.append(" AND csp.idArea IN (:areas) ");
		}
		// NOT IN follows SQL null rules: a correspondence with no entity yields unknown and is
		// left out whenever an exclusion list is given.
		if (ignoredEntidades!=null && !ignoredEntidades.isEmpty()) {
			sqlFind.append(" AND csp.idEntidade NOT IN (:entidades) ");
		}
		
		sqlFind.append(" ORDER BY csp.id.idCorrespondencia ");
		
		Session session = (Session)em.getDelegate();
		Query qryFind = session.createQuery(sqlFind.toString());
	
		qryFind.setParameter("empresas", selectedEmp);
		qryFind.setParameter("classeDocto", "COR");
		
		if (searchTxt != null && !searchTxt.trim().equals("")) {
			qryFind.setParameter("search", "%" + searchTxt.toUpperCase() + "%");
		}
		if (datInicial != null && datFinal != null) {
			qryFind.setParameter("datInicial", datInicial);
			qryFind.setParameter("datFinal", datFinal);
		}
		if (selectedAreas!=null && !selectedAreas.isEmpty()) {
			qryFind.setParameter("areas", selectedAreas);
		}
		if (ignoredEntidades!=null && !ignoredEntidades.isEmpty()) {
			qryFind.setParameter("entidades", ignoredEntidades);
		}
		// Clearing before execution returns fresh entities and discards unflushed changes, as in
		// findAll.
		session.clear();
		
		return qryFind.getResultList();
	}

	/**
	 * Correspondences of a company in any of the given statuses. With ultimaAtualizacao, only
	 * those whose last touch is at or before it: the alteration time when set, else the creation
	 * time. Example: created before the cutoff and never altered is selected; altered after the
	 * cutoff is not, even when created before it.
	 */
	public List<Correspondencia> findByStatus(Integer idEmpresa, Set<Integer> status, LocalDateTime ultimaAtualizacao) {

		StringBuilder sqlStat = new StringBuilder();
		sqlStat.append(" FROM Correspondencia crp ");
		sqlStat.append(" WHERE crp.id.idEmpresa = :idEmpresa ");
		sqlStat.append("   AND crp.status IN (:status) ");
		if (ultimaAtualizacao != null) {
			sqlStat.append("   AND ((crp.datHorAlteracao IS NULL AND crp.datHorCadastro <= :ultAtualizacao) ");
			sqlStat.append("    OR (crp.datHorAlteracao IS NOT NULL AND crp.datHorAlteracao <= :ultAtualizacao)) ");
		}
		
		Query qryStat = em.createQuery(sqlStat.toString());
		qryStat.setParameter("idEmpresa", idEmpresa);
		qryStat.setParameter("status", status);
		if (ultimaAtualizacao != null) {
			qryStat.setParameter("ultAtualizacao", ultimaAtualizacao);			
		}
		
		return qryStat.getResultList();
	}

	/**
	 * Queues one correspondence for reindexing in the current Hibernate Search session. The index
	 * document is built when the indexing plan is processed, which by default happens at
	 * transaction commit. A RuntimeException raised while queueing is logged and not rethrown, so
	 * the caller's database write is not undone by it.
	 */
	private void manualIndex(Integer idEmpresa, Integer idCorrespondencia) {
		
		SearchSession searchSession = Search.session( em );
		SearchIndexingPlan indexingPlan = searchSession.indexingPlan();
		
		try {
			// getReference returns a reference or proxy without running a query; the key takes the
			// company first and the correspondence id second.
			Correspondencia corresp = em.getReference(Correspondencia.class, new CorrespondenciaPK(idEmpresa, idCorrespondencia));
			indexingPlan.addOrUpdate(corresp);
		} catch (RuntimeException exc) {
			logger.error("runExc", exc);
		}
	}

	/**
	 * Every correspondence of one company, without fetch joins or order.
	 */
	public List<Correspondencia> findCorrespondenciasLegado(Integer idEmpresa) {

		StringBuilder sqlCorresp = new StringBuilder();
		sqlCorresp.append(" FROM Correspondencia crp ");
		sqlCorresp.append(" WHERE crp.id.idEmpresa = :idEmpresa ");
		
		TypedQuery<Correspondencia> qryCorresp = em.createQuery(sqlCorresp.toString(), Correspondencia.class);
		qryCorresp.setParameter("idEmpresa", idEmpresa);
		
		return qryCorresp.getResultList();
	}

	/**
	 * Prefix search on process number and document number, upper-cased on both sides, newest id
	 * first. Example: processo "12a" becomes the pattern "12A%". With both blank, every
	 * correspondence of the company is returned.
	 */
	public List<Correspondencia> findCorrespondenciasByProcessoOrCarta(final Integer idEmpresa, String processo, String documento) {

		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM Correspondencia crp ");
		sqlFind.append(" WHERE crp.id.idEmpresa = :idEmpresa  ");
		if (processo!=null && !processo.isEmpty()) {
			sqlFind.append("   AND UPPER(crp.nroProcesso) LIKE :processo  ");
		}
		if (documento!=null && !documento.isEmpty()) {
			sqlFind.append("   AND UPPER(crp.nroDocumento) LIKE :documento ");
		}
		sqlFind.append(" ORDER BY crp.id.idCorrespondencia DESC ");
		
		TypedQuery<Correspondencia> qryCorresp = em.createQuery(sqlFind.toString(), Correspondencia.class);
		
		qryCorresp.setParameter("idEmpresa", idEmpresa);
		if (processo!=null && !processo.isEmpty()) {
			qryCorresp.setParameter("processo", processo.toUpperCase()+"%");
		}
		if (documento!=null && !documento.isEmpty()) {
			qryCorresp.setParameter("documento", documento.toUpperCase()+"%");
		}
		
		return qryCorresp.getResultList();
	}

	/**
	 * Writes approval status, letter-approval responsible and minuta status in one statement, then
	 * reindexes. The flush before the bulk update sends pending entity changes first, so they
	 * cannot be written afterwards over the new values.
	 */
	public int updateStatusAprovacaoAndMinuta(Integer idEmpresa, Integer idCorrespondencia, 
			TipoAprovacaoCorrespondencia tipoAprovacao, Integer idResponsavel, TipoStatusMinuta status) {
		
		StringBuilder updStat = new StringBuilder();
		updStat.append(" UPDATE Correspondencia SET            ");
		updStat.append("    statusAprovacao = :statusAprovacao ");
		updStat.append("   ,idRespAprovacaoCarta = :idRespAprovacao ");
		updStat.append("   ,statusMinuta = :status ");
		updStat.append(" WHERE id.idEmpresa = :idEmpresa      ");
		updStat.append("   AND id.idCorrespondencia = :idCorresp ");
	
		Query qryUpd = em.createQuery(updStat.toString());
		qryUpd.setParameter("statusAprovacao", tipoAprovacao.getCode());
		qryUpd.setParameter("idRespAprovacao", idResponsavel);
		qryUpd.setParameter("status", status.getCode());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		
		em.flush();
		int rowsUpd = qryUpd.executeUpdate(); 
		// The bulk update bypasses the persistence context: a copy already loaded is read again.
		Correspondencia carregada = em.find(Correspondencia.class, new CorrespondenciaPK(idEmpresa, idCorrespondencia));
		if (carregada != null) em.refresh(carregada);
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpd;
	}

	/**
	 * Sets the internal protocol number and the internal process id together, then flushes and
	 * reindexes.
	 */
	public Integer updateProcessoInterno(Integer idEmpresa, Integer idCorrespondencia, Integer idProcessoInterno, String processoInterno) {

		StringBuilder updPrcInt = new StringBuilder();
		updPrcInt.append(" UPDATE Correspondencia SET      ");
		updPrcInt.append("    nroProtocoloInterno = :protocoloInterno        ");
		updPrcInt.append("   ,idProcessoInterno = :idProcessoInterno         ");
		updPrcInt.append(" WHERE id.idEmpresa = :idEmpresa ");
		updPrcInt.append("   AND id.idCorrespondencia = :idCorresp");
		
		Query qryPrcInt = em.createQuery(updPrcInt.toString());
		qryPrcInt.setParameter("protocoloInterno", processoInterno);
		qryPrcInt.setParameter("idProcessoInterno", idProcessoInterno);
		qryPrcInt.setParameter("idEmpresa", idEmpresa);
		qryPrcInt.setParameter("idCorresp", idCorrespondencia);

		int rowsUpd = qryPrcInt.executeUpdate(); 
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpd;
	}

	/**
	 * Correspondences where the user is the area responsible, or whose area is in
	 * areasResponsaveis; a null list leaves only the user alternative. The other filters, the
	 * ordering and the session clear work as in findCorrespondenciasByResponsavel.
	 */
	public List<Correspondencia> findCorrespondenciasByResponsavelArea(List<Integer> empresas, 
			List<Integer> areasResponsaveis, Integer idResponsavel, Integer status, String classeDocto, 
			List<Integer> tiposDocto, List<Integer> statusAprovacao) {

		StringBuilder sqlResp = new StringBuilder();
		sqlResp.append(" FROM Correspondencia csp ");
		sqlResp.append("   LEFT JOIN FETCH csp.empresa AS emp ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavel AS rsp ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS usr ");
		sqlResp.append("   LEFT JOIN FETCH csp.tipoCorrespondencia AS tpd ");
		sqlResp.append("   LEFT JOIN FETCH csp.entidade AS ent ");
		sqlResp.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlResp.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelArea AS rsa ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelSetor AS rset ");
		sqlResp.append("   LEFT JOIN FETCH csp.pleito AS ple ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoStatus AS nst ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoGrupo AS ngp ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoNivel AS nnv ");
		sqlResp.append(" WHERE csp.id.idEmpresa IN (:empresas) ");

		sqlResp.append("   AND ( csp.idResponsavelArea = :idResp ");
		if (areasResponsaveis != null) {	 		
			sqlResp.append("    OR csp.idArea IN(:areasResp) ");
		}
		sqlResp.append("   ) ");
		
		if (status != null) {
			sqlResp.append("   AND csp.status = :status ");
		}
		if (classeDocto!=null && !classeDocto.isEmpty()) {
			sqlResp.append("   AND tpd.classe = :classeDocto ");
		}
		if (tiposDocto!=null && !tiposDocto.isEmpty()) {
			sqlResp.append("   AND tpd.idTipoDocumento IN (:tiposDocto) ");
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			sqlResp.append(" AND ( ");
			sqlResp.append("   csp.statusAprovacao IN (:statusAprovacao) ");
			if (statusAprovacao.contains(-1)) {
				sqlResp.append(" OR csp.statusAprovacao IS NULL ");
			}
			sqlResp.append(" ) ");
		}
		sqlResp.append(" ORDER BY csp.id.idEmpresa, csp.id.idCorrespondencia ");
		
		Query qryResp = em.createQuery(sqlResp.toString());
		qryResp.setParameter("empresas", empresas);
		qryResp.setParameter("idResp", idResponsavel);
		if (areasResponsaveis != null) {
			qryResp.setParameter("areasResp", areasResponsaveis);
		}
 		if (status != null) {
 			qryResp.setParameter("status", status);
 		}
		if (classeDocto!=null && !classeDocto.isEmpty()) {
			qryResp.setParameter("classeDocto", classeDocto);
		}
		if (tiposDocto!=null && !tiposDocto.isEmpty()) {
			qryResp.setParameter("tiposDocto", tiposDocto);
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			qryResp.setParameter("statusAprovacao", statusAprovacao);
		}
		Session session = (Session)em.getDelegate();
		session.clear();
		
		return qryResp.getResultList();
	}

	/**
	 * Like findCorrespondenciasByResponsavelArea, but on the answering side: the answering user,
	 * or an answering area in areasResponsaveis.
	 */
	public List<Correspondencia> findCorrespondenciasByResponsavelResposta(List<Integer> empresas, 
			List<Integer> areasResponsaveis, Integer idResponsavel, Integer status, String classeDocto, 
			List<Integer> tiposDocto, List<Integer> statusAprovacao) {

		StringBuilder sqlResp = new StringBuilder();
		sqlResp.append(" FROM Correspondencia csp ");
		sqlResp.append("   LEFT JOIN FETCH csp.empresa AS emp ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavel AS rsp ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS usr ");
		sqlResp.append("   LEFT JOIN FETCH csp.tipoCorrespondencia AS tpd ");
		sqlResp.append("   LEFT JOIN FETCH csp.entidade AS ent ");
		sqlResp.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlResp.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelArea AS rsa ");
		sqlResp.append("   LEFT JOIN FETCH csp.responsavelSetor AS rset ");
		sqlResp.append("   LEFT JOIN FETCH csp.pleito AS ple ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoStatus AS nst ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoGrupo AS ngp ");
		sqlResp.append("   LEFT JOIN FETCH csp.notificacaoNivel AS nnv ");
		sqlResp.append(" WHERE csp.id.idEmpresa IN (:empresas) ");

		sqlResp.append("   AND ( csp.idUsuarioResposta = :idResp ");
		if (areasResponsaveis != null) {	 		
			sqlResp.append("    OR csp.idAreaResposta IN(:areasResp) ");
		}
		sqlResp.append("   ) ");
		
		if (status != null) {
			sqlResp.append("   AND csp.status = :status ");
		}
		if (classeDocto!=null && !classeDocto.isEmpty()) {
			sqlResp.append("   AND tpd.classe = :classeDocto ");
		}
		if (tiposDocto!=null && !tiposDocto.isEmpty()) {
			sqlResp.append("   AND tpd.idTipoDocumento IN (:tiposDocto) ");
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			sqlResp.append(" AND ( ");
			sqlResp.append("   csp.statusAprovacao IN (:statusAprovacao) ");
			if (statusAprovacao.contains(-1)) {
				sqlResp.append(" OR csp.statusAprovacao IS NULL ");
			}
			sqlResp.append(" ) ");
		}
		sqlResp.append(" ORDER BY csp.id.idEmpresa, csp.id.idCorrespondencia ");
		
		Query qryResp = em.createQuery(sqlResp.toString());
		qryResp.setParameter("empresas", empresas);
		qryResp.setParameter("idResp", idResponsavel);
		if (areasResponsaveis != null) {
			qryResp.setParameter("areasResp", areasResponsaveis);
		}
 		if (status != null) {
 			qryResp.setParameter("status", status);
 		}
		if (classeDocto!=null && !classeDocto.isEmpty()) {
			qryResp.setParameter("classeDocto", classeDocto);
		}
		if (tiposDocto!=null && !tiposDocto.isEmpty()) {
			qryResp.setParameter("tiposDocto", tiposDocto);
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			qryResp.setParameter("statusAprovacao", statusAprovacao);
		}
		Session session = (Session)em.getDelegate();
		session.clear();
		
		return qryResp.getResultList();
	}

	/**
	 * Sets the approval theme id, flushes and reindexes.
	 */
	public Integer updateTemaAprovacao(Integer idEmpresa, Integer idCorrespondencia, Integer idTema) {

		StringBuilder updStat = new StringBuilder();
		updStat.append(" UPDATE Correspondencia SET           ");
		updStat.append("    idTemaAprovacao = :idTema ");
		updStat.append(" WHERE id.idEmpresa = :idEmpresa      ");
		updStat.append("   AND id.idCorrespondencia = :idCorresp ");
	
		Query qryUpd = em.createQuery(updStat.toString());
		qryUpd.setParameter("idTema", idTema);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idCorresp", idCorrespondencia);
		int rowsUpd = qryUpd.executeUpdate(); 
		em.flush();
		
		manualIndex(idEmpresa, idCorrespondencia);
		return rowsUpd;
	}
	
	/**
	 * Most recent approved entry of a correspondence by approval time, with its user; null when
	 * nothing has been approved.
	 */
	public CorrespondenciaResponsavel getUltimaAprovacao(Integer idEmpresa, Integer idCorrespondencia) {

		StringBuilder updStat = new StringBuilder();
		updStat.append(" FROM CorrespondenciaResponsavel crp         ");
		updStat.append("   LEFT JOIN FETCH crp.responsavel AS resp   ");
		updStat.append(" WHERE crp.id.idEmpresa = :idEmpresa         ");
		updStat.append("   AND crp.id.idCorrespondencia = :idCorresp ");
		updStat.append("   AND crp.status = :statusAprovacao         ");
		updStat.append(" ORDER BY crp.datHorAprovacao DESC           ");
	
		TypedQuery<CorrespondenciaResponsavel> qryResp = em.createQuery(updStat.toString(), CorrespondenciaResponsavel.class);
		qryResp.setParameter("statusAprovacao", TipoStatusResponsavel.APROVADO.getCode());
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("idCorresp", idCorrespondencia);
		
		// The flush makes an approval merged earlier in this transaction visible to the query.
		em.flush();
		List<CorrespondenciaResponsavel> responsaveis = qryResp.getResultList();
		if (responsaveis != null && !responsaveis.isEmpty()) {
			return responsaveis.get(0);
		}
		return null;
	}


	/**
	 * Correspondences of the company where the user (MINHAS) or the people and areas given (area
	 * view) still owe an action: an answer, an area task, a pending approval or a pending
	 * signature. Returns an empty list when no role applies.
	 */
	public List<Correspondencia> findPendenciasUsuario(Integer idEmpresa, Integer idUsuario, List<Integer> areasUsuario,
			List<Integer> pessoasAreas, boolean flagMinhas, boolean incluirResposta, boolean incluirArea, Integer status,
			String classeDocto, List<Integer> tiposDocumento, List<Integer> statusAprovacao) {
		// Pending mode: the role clauses are built with apenasPendentes set, and no target
		// statuses narrow the result.
		return findPorPapeis(idEmpresa, idUsuario, areasUsuario, pessoasAreas, flagMinhas, incluirResposta, incluirArea,
				true, status, classeDocto, tiposDocumento, statusAprovacao, null, null);
	}

	/**
	 * Correspondences of the company in which the user (or the people and areas given) takes part
	 * in any role and that are waiting for protocol (statusAprovacaoAlvo) or have their minuta
	 * rejected (statusMinutaAlvo).
	 */
	public List<Correspondencia> findParticipacoesUsuario(Integer idEmpresa, Integer idUsuario, List<Integer> areasUsuario,
			List<Integer> pessoasAreas, boolean flagMinhas, boolean incluirResposta, boolean incluirArea, Integer status,
			String classeDocto, List<Integer> tiposDocumento, List<Integer> statusAprovacao, Integer statusAprovacaoAlvo,
			Integer statusMinutaAlvo) {
		// Participation mode: the role clauses are built without the pending restriction, and the
		// target statuses narrow the result.
		return findPorPapeis(idEmpresa, idUsuario, areasUsuario, pessoasAreas, flagMinhas, incluirResposta, incluirArea,
				false, status, classeDocto, tiposDocumento, statusAprovacao, statusAprovacaoAlvo, statusMinutaAlvo);
	}

	/**
	 * Builds one JPQL query from the role clauses returned by PapeisPendenciaJPQL.build plus the
	 * usual filters. Areas and people count as present only when their lists are non-empty. The
	 * builder also reports which named parameters its clauses reference, and only those are bound,
	 * because JPA rejects binding a name the query does not contain.
	 */
	private List<Correspondencia> findPorPapeis(Integer idEmpresa, Integer idUsuario, List<Integer> areasUsuario,
			List<Integer> pessoasAreas, boolean flagMinhas, boolean incluirResposta, boolean incluirArea,
			boolean apenasPendentes, Integer status, String classeDocto, List<Integer> tiposDocumento,
			List<Integer> statusAprovacao, Integer statusAprovacaoAlvo, Integer statusMinutaAlvo) {

		boolean temAreas = areasUsuario != null && !areasUsuario.isEmpty();
		boolean temPessoas = pessoasAreas != null && !pessoasAreas.isEmpty();
		PapeisPendenciaJPQL papeis = PapeisPendenciaJPQL.build(temAreas, temPessoas, flagMinhas, incluirResposta,
				incluirArea, apenasPendentes);
		// With no clause to OR together, the method returns an empty list without querying, since
		// an empty "AND ( )" group would not parse.
		if (papeis.clausulas().isEmpty()) {
			return new ArrayList<>();
		}
		// The two target statuses are alternatives: matching either one is enough.
		boolean temAlvo = statusAprovacaoAlvo != null || statusMinutaAlvo != null;

		StringBuilder sqlPend = new StringBuilder();
		sqlPend.append(" SELECT csp FROM Correspondencia csp ");
		sqlPend.append("   LEFT JOIN FETCH csp.empresa AS emp ");
		sqlPend.append("   LEFT JOIN FETCH csp.responsavel AS rsp ");
		sqlPend.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS usr ");
		sqlPend.append("   LEFT JOIN FETCH csp.tipoCorrespondencia AS tpd ");
		sqlPend.append("   LEFT JOIN FETCH csp.entidade AS ent ");
		sqlPend.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlPend.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlPend.append("   LEFT JOIN FETCH csp.responsavelArea AS rsa ");
		sqlPend.append("   LEFT JOIN FETCH csp.responsavelSetor AS rset ");
		sqlPend.append(" WHERE csp.id.idEmpresa = :idEmpresa ");
		if (status != null) {
			sqlPend.append("   AND csp.status = :status ");
		}
		if (classeDocto != null && !classeDocto.isEmpty()) {
			sqlPend.append("   AND tpd.classe = :classeDocto ");
		}
		if (tiposDocumento != null && !tiposDocumento.isEmpty()) {
			// Here the type ids are compared on the correspondence's own column, not through the
			// type's idTipoDocumento as in the older finders.
			sqlPend.append("   AND csp.idTipoCorrespondencia IN (:tiposDocto) ");
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			// -1 stands for "no approval status yet".
			sqlPend.append("   AND ( csp.statusAprovacao IN (:statusAprovacao) ");
			if (statusAprovacao.contains(-1)) {
				sqlPend.append("    OR csp.statusAprovacao IS NULL ");
			}
			sqlPend.append("   ) ");
		}
		if (temAlvo) {
			// The block starts with the always-false 1 = 0 so every alternative can be appended
			// with OR. Example: with only statusMinutaAlvo the block reads ( 1 = 0 OR
			// csp.statusMinuta = :statusMinutaAlvo ).
			sqlPend.append("   AND ( 1 = 0 ");
			if (statusAprovacaoAlvo != null) {
				sqlPend.append("    OR csp.statusAprovacao = :statusAprovacaoAlvo ");
			}
			if (statusMinutaAlvo != null) {
				sqlPend.append("    OR csp.statusMinuta = :statusMinutaAlvo ");
			}
			sqlPend.append("   ) ");
		}
		// Role clauses are joined with OR inside one parenthesised group, so a correspondence
		// qualifies through any single role while every filter above still applies.
		sqlPend.append("   AND ( ").append(String.join(" OR ", papeis.clausulas())).append(" ) ");
		sqlPend.append(" ORDER BY csp.id.idCorrespondencia ");

		TypedQuery<Correspondencia> qryPend = em.createQuery(sqlPend.toString(), Correspondencia.class);
		qryPend.setParameter("idEmpresa", idEmpresa);
		if (status != null) {
			qryPend.setParameter("status", status);
		}
		if (classeDocto != null && !classeDocto.isEmpty()) {
			qryPend.setParameter("classeDocto", classeDocto);
		}
		if (tiposDocumento != null && !tiposDocumento.isEmpty()) {
			qryPend.setParameter("tiposDocto", tiposDocumento);
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			qryPend.setParameter("statusAprovacao", statusAprovacao);
		}
		if (statusAprovacaoAlvo != null) {
			qryPend.setParameter("statusAprovacaoAlvo", statusAprovacaoAlvo);
		}
		if (statusMinutaAlvo != null) {
			qryPend.setParameter("statusMinutaAlvo", statusMinutaAlvo);
		}
		if (papeis.usaIdUsuario()) {
			qryPend.setParameter("idUsuario", idUsuario);
		}
		if (papeis.usaPessoas()) {
			qryPend.setParameter("pessoasAreas", pessoasAreas);
		}
		if (papeis.usaAreas()) {
			qryPend.setParameter("areasUsuario", areasUsuario);
		}
		// The pending-status, awaiting-protocol and signed-letter codes are bound together
		// whenever the builder reports that its clauses use them.
		if (papeis.usaStatusPapelPendente()) {
			qryPend.setParameter("statusRespPendente", TipoStatusResponsavel.PENDENTE.getCode());
			qryPend.setParameter("statusAguardProtocolo", TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode());
			qryPend.setParameter("tipoCartaAssinada", TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode());
		}
		return qryPend.getResultList();
	}

	/**
	 * Records the approval of the entry: same as aprovar, keeping the text and attachment set on
	 * the entry.
	 */
	public void confirmarAprovacao(CorrespondenciaResponsavel responsavel, Integer idUsuario) {
		// Delegates to aprovar: status APROVADO, current time and user, then a flush.
		aprovar(responsavel, idUsuario);
	}

	/**
	 * Number of correspondences in progress, waiting for approval, in which the user has an
	 * approval still pending.
	 */
	public int countPendentesAprovacao(Integer idEmpresa, Integer idUsuario) {
		StringBuilder sqlCnt = new StringBuilder();
		// Theta join between correspondences and their approval entries. COUNT DISTINCT on the id
		// counts each correspondence once, even when the user holds several pending entries on it;
		// the company is fixed, so the id alone is unique.
		sqlCnt.append(" SELECT COUNT(DISTINCT csp.id.idCorrespondencia) FROM Correspondencia csp, CorrespondenciaResponsavel crs ");
		sqlCnt.append(" WHERE crs.id.idEmpresa = csp.id.idEmpresa ");
		sqlCnt.append("   AND crs.id.idCorrespondencia = csp.id.idCorrespondencia ");
		sqlCnt.append("   AND csp.id.idEmpresa = :idEmpresa ");
		sqlCnt.append("   AND csp.status = :status ");
		sqlCnt.append("   AND csp.statusAprovacao = :statusAprovacao ");
		sqlCnt.append("   AND crs.idResponsavel = :idUsuario ");
		sqlCnt.append("   AND crs.status = :statusResp ");
		TypedQuery<Long> qryCnt = em.createQuery(sqlCnt.toString(), Long.class);
		qryCnt.setParameter("idEmpresa", idEmpresa);
		qryCnt.setParameter("status", TipoStatusCorrespondencia.ANDAMENTO.getCode());
		qryCnt.setParameter("statusAprovacao", TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode());
		qryCnt.setParameter("idUsuario", idUsuario);
		qryCnt.setParameter("statusResp", TipoStatusResponsavel.PENDENTE.getCode());
		return qryCnt.getSingleResult().intValue();
	}

	/**
	 * True when the company already has a correspondence from the entity with this document
	 * number, compared trimmed and ignoring case.
	 */
	public boolean existsByNroDocumentoAndEntidade(Integer idEmpresa, String nroDocumento, Integer idEntidade) {
		TypedQuery<Long> qryCnt = em.createQuery(" SELECT COUNT(csp) FROM Correspondencia csp "
				+ " WHERE csp.id.idEmpresa = :idEmpresa AND csp.idEntidade = :idEntidade "
				+ "   AND UPPER(TRIM(csp.nroDocumento)) = :nroDocumento ", Long.class);
		qryCnt.setParameter("idEmpresa", idEmpresa);
		qryCnt.setParameter("idEntidade", idEntidade);
		// The argument is trimmed and upper-cased here and the column in the query. Example: "
		// ab-1 " matches a stored "AB-1 ".
		qryCnt.setParameter("nroDocumento", nroDocumento.trim().toUpperCase());
		return qryCnt.getSingleResult() > 0;
	}

	/**
	 * Approval entries still pending for the given correspondences of one company, in approval
	 * order.
	 */
	public List<CorrespondenciaResponsavel> findAprovadoresPendentes(Integer idEmpresa, List<Integer> idsCorrespondencia) {
		// An empty or null id list returns at once instead of running a query with an empty IN
		// list.
		if (idsCorrespondencia == null || idsCorrespondencia.isEmpty()) {
			return new ArrayList<>();
		}
		TypedQuery<CorrespondenciaResponsavel> qryResp = em.createQuery(" FROM CorrespondenciaResponsavel crs "
				+ " WHERE crs.id.idEmpresa = :idEmpresa AND crs.id.idCorrespondencia IN (:ids) "
				+ "   AND crs.status = :status "
				+ " ORDER BY crs.id.idCorrespondencia, crs.ordem ", CorrespondenciaResponsavel.class);
		qryResp.setParameter("idEmpresa", idEmpresa);
		qryResp.setParameter("ids", idsCorrespondencia);
		qryResp.setParameter("status", TipoStatusResponsavel.PENDENTE.getCode());
		return qryResp.getResultList();
	}

	/**
	 * Approval entries for the approvers report, with their user and correspondence. The dates
	 * bound the entry's registration day, both inclusive; each other filter is skipped when null
	 * or empty. Ordered by company, correspondence and approval order.
	 */
	public List<CorrespondenciaResponsavel> findAprovadoresRelatorio(List<Integer> empresas, LocalDate dataInicial,
			LocalDate dataFinal, List<Integer> areas, Integer idAprovador, List<Integer> statusResponsavel) {
		StringBuilder sqlResp = new StringBuilder();
		sqlResp.append(" SELECT crs FROM CorrespondenciaResponsavel crs ");
		sqlResp.append("   LEFT JOIN FETCH crs.responsavel AS usr ");
		sqlResp.append("   JOIN FETCH crs.correspondencia AS csp ");
		sqlResp.append("   LEFT JOIN FETCH csp.empresa AS emp ");
		sqlResp.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlResp.append("   LEFT JOIN FETCH csp.tipoCorrespondencia AS tpd ");
		sqlResp.append(" WHERE crs.id.idEmpresa IN (:empresas) ");
		if (dataInicial != null) {
			sqlResp.append("   AND crs.datHorCadastro >= :dataInicial ");
		}
		if (dataFinal != null) {
			// dataFinal is inclusive. The bound is the start of the next day with a strict
			// less-than, so a final day D covers every time on D up to the midnight that ends it.
			sqlResp.append("   AND crs.datHorCadastro < :dataFinal ");
		}
		if (areas != null && !areas.isEmpty()) {
			sqlResp.append("   AND csp.idArea IN (:areas) ");
		}
		if (idAprovador != null) {
			sqlResp.append("   AND crs.idResponsavel = :idAprovador ");
		}
		if (statusResponsavel != null && !statusResponsavel.isEmpty()) {
			sqlResp.append("   AND crs.status IN (:statusResp) ");
		}
		sqlResp.append(" ORDER BY crs.id.idEmpresa, crs.id.idCorrespondencia, crs.ordem ");

		TypedQuery<CorrespondenciaResponsavel> qryResp = em.createQuery(sqlResp.toString(), CorrespondenciaResponsavel.class);
		qryResp.setParameter("empresas", empresas);
		if (dataInicial != null) {
			// dataInicial starts at the beginning of that day, so entries created any time on it
			// are included.
			qryResp.setParameter("dataInicial", dataInicial.atStartOfDay());
		}
		if (dataFinal != null) {
			qryResp.setParameter("dataFinal", dataFinal.plusDays(1).atStartOfDay());
		}
		if (areas != null && !areas.isEmpty()) {
			qryResp.setParameter("areas", areas);
		}
		if (idAprovador != null) {
			qryResp.setParameter("idAprovador", idAprovador);
		}
		if (statusResponsavel != null && !statusResponsavel.isEmpty()) {
			qryResp.setParameter("statusResp", statusResponsavel);
		}
		return qryResp.getResultList();
	}

	/**
	 * Reads only the approval status column. It returns null both when the correspondence does not
	 * exist and when its status is null, so callers cannot tell those two apart.
	 */
	public Integer getStatusAprovacao(Integer idEmpresa, Integer idCorrespondencia) {
		List<Integer> status = em.createQuery(" SELECT csp.statusAprovacao FROM Correspondencia csp "
				+ " WHERE csp.id.idEmpresa = :idEmpresa AND csp.id.idCorrespondencia = :idCorrespondencia ", Integer.class)
				.setParameter("idEmpresa", idEmpresa)
				.setParameter("idCorrespondencia", idCorrespondencia)
				.getResultList();
		return status.isEmpty() ? null : status.get(0);
	}

	/**
	 * Writes the sending to protocol as held by the argument: status, sending date and route.
	 */
	public int saveEnvioProtocolo(Correspondencia correspondencia, Integer idUsuario) {

		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ");
		sqlUpd.append("   status = :status ");
		sqlUpd.append("  ,datEnvioConcessionaria = :datEnvioConcessionaria ");
		sqlUpd.append("  ,nroVia = :nroVia ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia = :idCorrespondencia ");

		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("status", correspondencia.getStatus());
		qryUpd.setParameter("datEnvioConcessionaria", correspondencia.getDatEnvioConcessionaria());
		qryUpd.setParameter("nroVia", correspondencia.getNroVia());
		qryUpd.setParameter("datHorAlteracao", correspondencia.getDatHorAlteracao());
		qryUpd.setParameter("idUsuarioUpd", idUsuario);
		qryUpd.setParameter("idEmpresa", correspondencia.getId().getIdEmpresa());
		qryUpd.setParameter("idCorrespondencia", correspondencia.getId().getIdCorrespondencia());

		int rowsUpd = qryUpd.executeUpdate();
		em.flush();

		// The reindex after the flush lets searches on status and sending date pick up the change.
		manualIndex(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
		return rowsUpd;
	}

	/*
	 * Responsible of the area (idResponsavelArea) and responsible of the answer (idUsuarioResposta)
	 * are moved in batches by the substitution services. Both skip correspondences whose status is
	 * in statusExcluidos; a null previous responsible matches correspondences without one.
	 */

	public long countByAreaEResponsavelArea(Integer idEmpresa, Integer idArea, Integer idResponsavelAnterior,
			List<Integer> statusExcluidos) {
		// Counts the correspondences of an area held by the given area responsible, or without one
		// when that id is null, skipping the excluded statuses.
		return (Long) queryByResponsavel("SELECT COUNT(csp)", "csp.idArea = :idArea", idArea, "csp.idResponsavelArea",
				idEmpresa, idResponsavelAnterior, statusExcluidos, null).getSingleResult();
	}

	public List<Integer> findIdsByAreaEResponsavelArea(Integer idEmpresa, Integer idArea, Integer idResponsavelAnterior,
			List<Integer> statusExcluidos) {
		// Overload without an id restriction, covering the whole company.
		return findIdsByAreaEResponsavelArea(idEmpresa, idArea, idResponsavelAnterior, statusExcluidos, null);
	}

	/**
	 * With ids given, only those correspondences are checked again.
	 */
	public List<Integer> findIdsByAreaEResponsavelArea(Integer idEmpresa, Integer idArea, Integer idResponsavelAnterior,
			List<Integer> statusExcluidos, List<Integer> ids) {
		// With ids, only correspondences in that list that still match area, responsible and
		// status are returned, ordered by id.
		return queryByResponsavel("SELECT csp.id.idCorrespondencia", "csp.idArea = :idArea", idArea,
				"csp.idResponsavelArea", idEmpresa, idResponsavelAnterior, statusExcluidos, ids).getResultList();
	}

	public int substituirResponsavelArea(Integer idEmpresa, Integer idArea, List<Integer> ids, Integer idResponsavelAnterior,
			Integer idResponsavelNovo, Integer idUsuarioExec, List<Integer> statusExcluidos) {
		// Replaces the area responsible on the given ids, and still requires the area and the
		// previous responsible to match in the same statement.
		return substituirResponsavel("idResponsavelArea", "idArea = :idArea", idArea, idEmpresa, ids,
				idResponsavelAnterior, idResponsavelNovo, idUsuarioExec, statusExcluidos);
	}

	public long countByResponsavelResposta(Integer idEmpresa, Integer idResponsavelOrigem, List<Integer> statusExcluidos) {
		// Same count on the answering side, with no area filter.
		return (Long) queryByResponsavel("SELECT COUNT(csp)", null, null, "csp.idUsuarioResposta", idEmpresa,
				idResponsavelOrigem, statusExcluidos, null).getSingleResult();
	}

	public List<Integer> findIdsByResponsavelResposta(Integer idEmpresa, Integer idResponsavelOrigem,
			List<Integer> statusExcluidos) {
		return findIdsByResponsavelResposta(idEmpresa, idResponsavelOrigem, statusExcluidos, null);
	}

	public List<Integer> findIdsByResponsavelResposta(Integer idEmpresa, Integer idResponsavelOrigem,
			List<Integer> statusExcluidos, List<Integer> ids) {
		// Answering-side id search; with ids, only those correspondences are checked again.
		return queryByResponsavel("SELECT csp.id.idCorrespondencia", null, null, "csp.idUsuarioResposta", idEmpresa,
				idResponsavelOrigem, statusExcluidos, ids).getResultList();
	}

	public int substituirResponsavelResposta(Integer idEmpresa, List<Integer> ids, Integer idResponsavelOrigem,
			Integer idResponsavelDestino, Integer idUsuarioExec, List<Integer> statusExcluidos) {
		// Moves the answering responsible on the given ids from the origin user to the destination
		// user.
		return substituirResponsavel("idUsuarioResposta", null, null, idEmpresa, ids, idResponsavelOrigem,
				idResponsavelDestino, idUsuarioExec, statusExcluidos);
	}

	/**
	 * Builds the shared selection for the substitution helpers, with select placed first as given.
	 * A filtro, when present, must use the :idArea parameter, because valorFiltro is always bound
	 * under that name. The responsible column is compared with = or IS NULL depending on
	 * idResponsavel.
	 */
	private Query queryByResponsavel(String select, String filtro, Integer valorFiltro, String campoResponsavel,
			Integer idEmpresa, Integer idResponsavel, List<Integer> statusExcluidos, List<Integer> ids) {
		StringBuilder sqlResp = new StringBuilder();
		sqlResp.append(select).append(" FROM Correspondencia csp WHERE csp.id.idEmpresa = :idEmpresa ");
		if (filtro != null) {
			sqlResp.append(" AND ").append(filtro);
		}
		// JPQL comparison with a null parameter does not match NULL columns, so a null responsible
		// is turned into IS NULL and correspondences without one are found.
		sqlResp.append(" AND ").append(campoResponsavel).append(idResponsavel == null ? " IS NULL " : " = :idResponsavel ");
		if (statusExcluidos != null && !statusExcluidos.isEmpty()) {
			sqlResp.append(" AND csp.status NOT IN (:statusExcluidos) ");
		}
		if (ids != null) {
			sqlResp.append(" AND csp.id.idCorrespondencia IN (:ids) ");
		}
		// Only id selections get ordered. The COUNT variant stays an aggregate with no ORDER BY on
		// a column outside its select list.
		if (select.contains("id.idCorrespondencia")) {
			sqlResp.append(" ORDER BY csp.id.idCorrespondencia ");
		}
		Query qryResp = em.createQuery(sqlResp.toString());
		qryResp.setParameter("idEmpresa", idEmpresa);
		if (filtro != null) {
			qryResp.setParameter("idArea", valorFiltro);
		}
		if (idResponsavel != null) {
			qryResp.setParameter("idResponsavel", idResponsavel);
		}
		if (statusExcluidos != null && !statusExcluidos.isEmpty()) {
			qryResp.setParameter("statusExcluidos", statusExcluidos);
		}
		if (ids != null) {
			// An empty id list is bound as [-1] so the IN clause stays valid and matches nothing,
			// since getNextId never produces -1; a null list drops the clause altogether.
			qryResp.setParameter("ids", ids.isEmpty() ? List.of(-1) : ids);
		}
		return qryResp;
	}

	/**
	 * Bulk replacement of a responsible column on the listed correspondences. The WHERE clause
	 * checks the previous responsible and the optional area filter again, so a row changed in the
	 * meantime is left alone. Stamps the alteration time with now and the executing user, flushes,
	 * and queues a reindex for every listed id, changed or not.
	 */
	private int substituirResponsavel(String campoResponsavel, String filtro, Integer valorFiltro, Integer idEmpresa,
			List<Integer> ids, Integer idAnterior, Integer idNovo, Integer idUsuarioExec, List<Integer> statusExcluidos) {
		// No ids means nothing to change; returning 0 also keeps an empty IN list out of the
		// statement.
		if (ids == null || ids.isEmpty()) {
			return 0;
		}
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Correspondencia SET ").append(campoResponsavel).append(" = :idNovo ");
		sqlUpd.append("  ,datHorAlteracao = :datHorAlteracao ");
		sqlUpd.append("  ,idUsuarioUpd = :idUsuarioUpd ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idCorrespondencia IN (:ids) ");
		if (filtro != null) {
			sqlUpd.append(" AND ").append(filtro);
		}
		// The previous responsible follows the same null rule as queryByResponsavel: null becomes
		// IS NULL.
		sqlUpd.append(" AND ").append(campoResponsavel).append(idAnterior == null ? " IS NULL " : " = :idAnterior ");
		if (statusExcluidos != null && !statusExcluidos.isEmpty()) {
			sqlUpd.append(" AND status NOT IN (:statusExcluidos) ");
		}
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idNovo", idNovo);
		qryUpd.setParameter("datHorAlteracao", LocalDateTime.now());
		qryUpd.setParameter("idUsuarioUpd", idUsuarioExec);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("ids", ids);
		if (filtro != null) {
			qryUpd.setParameter("idArea", valorFiltro);
		}
		if (idAnterior != null) {
			qryUpd.setParameter("idAnterior", idAnterior);
		}
		if (statusExcluidos != null && !statusExcluidos.isEmpty()) {
			qryUpd.setParameter("statusExcluidos", statusExcluidos);
		}
		int rowsUpd = qryUpd.executeUpdate();
		em.flush();
		for (Integer idCorrespondencia : ids) {
			manualIndex(idEmpresa, idCorrespondencia);
		}
		return rowsUpd;
	}

	/**
	 * Correspondences for the dashboard summary, as flat views. Each filter is skipped when null
	 * or empty; -1 among the approval statuses also takes correspondences without one.
	 */
	public List<CorrespondenciaMobileVO> findAllResumoDashboard(List<Integer> empresas, List<Integer> tiposDocumento,
			String classeDocto, List<Integer> status, List<Integer> statusAprovacao, Integer anoCorresp, Integer mesCorresp) {
		// Runs the entity query with its filters and associations fetched, then converts each
		// correspondence with CorrespondenciaMobileVO.fromCorrespondencia, keeping the company
		// then id order.
		StringBuilder sqlRes = new StringBuilder();
		sqlRes.append(" SELECT csp FROM Correspondencia csp ");
		sqlRes.append("   LEFT JOIN FETCH csp.empresa AS emp ");
		sqlRes.append("   LEFT JOIN FETCH csp.responsavel AS rsp ");
		sqlRes.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS usr ");
		sqlRes.append("   LEFT JOIN FETCH csp.tipoCorrespondencia AS tpd ");
		sqlRes.append("   LEFT JOIN FETCH csp.entidade AS ent ");
		sqlRes.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlRes.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlRes.append("   LEFT JOIN FETCH csp.responsavelArea AS rsa ");
		sqlRes.append("   LEFT JOIN FETCH csp.responsavelSetor AS rset ");
		sqlRes.append(" WHERE csp.id.idEmpresa IN (:empresas) ");
		if (tiposDocumento != null && !tiposDocumento.isEmpty()) {
			sqlRes.append("   AND csp.idTipoCorrespondencia IN (:tiposDocto) ");
		}
		if (classeDocto != null && !classeDocto.isEmpty()) {
			sqlRes.append("   AND tpd.classe = :classeDocto ");
		}
		if (status != null && !status.isEmpty()) {
			sqlRes.append("   AND csp.status IN (:status) ");
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			sqlRes.append("   AND ( csp.statusAprovacao IN (:statusAprovacao) ");
			if (statusAprovacao.contains(-1)) {
				sqlRes.append("    OR csp.statusAprovacao IS NULL ");
			}
			sqlRes.append("   ) ");
		}
		if (anoCorresp != null) {
			sqlRes.append("   AND csp.anoReferencia = :ano ");
		}
		if (mesCorresp != null) {
			sqlRes.append("   AND csp.mesReferencia = :mes ");
		}
		// Ordered by company then correspondence id, the order the converted list keeps.
		sqlRes.append(" ORDER BY csp.id.idEmpresa, csp.id.idCorrespondencia ");

		TypedQuery<Correspondencia> qryRes = em.createQuery(sqlRes.toString(), Correspondencia.class);
		qryRes.setParameter("empresas", empresas);
		if (tiposDocumento != null && !tiposDocumento.isEmpty()) {
			qryRes.setParameter("tiposDocto", tiposDocumento);
		}
		if (classeDocto != null && !classeDocto.isEmpty()) {
			qryRes.setParameter("classeDocto", classeDocto);
		}
		if (status != null && !status.isEmpty()) {
			qryRes.setParameter("status", status);
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			qryRes.setParameter("statusAprovacao", statusAprovacao);
		}
		if (anoCorresp != null) {
			qryRes.setParameter("ano", anoCorresp);
		}
		if (mesCorresp != null) {
			qryRes.setParameter("mes", mesCorresp);
		}
		List<CorrespondenciaMobileVO> resumo = new ArrayList<>();
		for (Correspondencia csp : qryRes.getResultList()) {
			resumo.add(CorrespondenciaMobileVO.fromCorrespondencia(csp));
		}
		return resumo;
	}
}
