package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleitoBase;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridgeVO;
import br.com.galmetec.gesconsys.beans.pleito.PleitoPK;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoHistorico;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Manages the processes associated with the pleito object model.
 * It contains all the CRUD processes related to {@link Pleito}.
 *
 */
@Repository
public class PleitoDAO extends SimpleJpaRepository<Pleito, PleitoPK> {

	private EntityManager em;

	public PleitoDAO(EntityManager entityManager) {
		super(Pleito.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Consulta um {@link Pleito} por {@link PleitoPK}.
	 * @param idPleito O id do pleito a ser consultado
	 * @param idEmpresa O id da empresa a que pertence o pleito
	 * @return O {@link Pleito} resultante da consulta ou null se nao houver registro
	 */
	public Pleito getById(Integer idPleito, Integer idEmpresa) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM Pleito plt ");
		// LEFT fetch joins load the associations in the same query, so they stay usable after the
		// persistence context closes. A pleito with any of these associations null is still found.
		sqlId.append("   LEFT JOIN FETCH plt.responsavelHolding AS rsh ");
		sqlId.append("   LEFT JOIN FETCH plt.responsavelConcessao AS rsc ");
		sqlId.append("   LEFT JOIN FETCH plt.statusPleito AS pst ");
		sqlId.append("   LEFT JOIN FETCH plt.grupoTrabalho AS gtb ");
		sqlId.append(" WHERE plt.id.idPleito = :idPleito ");
		sqlId.append("   AND plt.id.idEmpresa = :idEmpresa ");
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idPleito", idPleito);
		qryId.setParameter("idEmpresa", idEmpresa);
		try {
			return (Pleito) qryId.getSingleResult();
		} catch( NoResultException nreExc) {
			return null;
		}
	}

	public PleitoBridge getBridgeById(Integer idPleito, Integer idEmpresa) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM PleitoBridge pb ");
		sqlId.append(" WHERE pb.id.idPleito = :idPleito ");
		sqlId.append("   AND pb.id.idEmpresa = :idEmpresa ");
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idPleito", idPleito);
		qryId.setParameter("idEmpresa", idEmpresa);
		try {
			return (PleitoBridge) qryId.getSingleResult();
		} catch( NoResultException nreExc) {
			return null;
		}
	}
	/**
	 * Consulta o {@link PleitoValorAprovado} de um pleito por chave primaria.
	 * Usado para consultar pelo ano incial, atual, etc e por Fluxo CAPEX ou OPEX.
	 * @param idPleito O id do pleito
	 * @param idEmpresa O id da empresa a que pertence o pleito
	 * @param anoConcessao O ano da concessao
	 * @param tipoCaracteristica O tipo da caracteristica (CAPEX ou OPEX)
	 * @param tipoFluxoCxa O codigo do fluxo de caixa
	 * @return Objeto {@link PleitoValorAprovado} resultante da consulta.
	 */
	public PleitoValorAprovado getPleitoAprovadoById(Integer idPleito, Integer idEmpresa, Integer anoConcessao,
			Character tipoCaracteristica, String tipoFluxoCxa) {
		StringBuilder sqlId = new StringBuilder();
		// All five key parts must match, so a year or cash-flow code with no row gives null.
		sqlId.append(" FROM PleitoValorAprovado pva ");
		sqlId.append(" WHERE pva.id.idPleito = :idPleito ");
		sqlId.append("   AND pva.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND pva.id.anoConcessao = :anoConcessao ");
		sqlId.append("   AND pva.id.tipoCaracteristica = :tipoCaracteristica ");
		sqlId.append("   AND pva.id.tipoFluxoCaixa = :tipoFluxoCxa ");
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idPleito", idPleito);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("anoConcessao", anoConcessao);
		qryId.setParameter("tipoCaracteristica", tipoCaracteristica);
		qryId.setParameter("tipoFluxoCxa", tipoFluxoCxa);
		try {
			return (PleitoValorAprovado) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Consulta um {@link PleitoArquivo} por sequencia.
	 * Retorna o arquivo completo.
	 * @param idPleito O id do pleito
	 * @param idEmpresa O id da empresa a que pertence o pleito
	 * @param seqArquivo A sequencia do arquivo
	 * @return Objeto resultante
	 */
	public PleitoArquivo getArquivoBySeq(Integer idPleito, Integer idEmpresa, Integer seqArquivo) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM PleitoArquivo pltArq ");
		sqlId.append(" WHERE pltArq.id.idPleito = :idPleito ");
		sqlId.append("   AND pltArq.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND pltArq.id.sequencia = :seqArquivo ");
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idPleito", idPleito);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("seqArquivo", seqArquivo);
		try {
			return (PleitoArquivo) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Consulta {@link Pleito} por empresa e texto digitado.
	 * Se digitado um numero, consulta por id do pleito, caso contrario
	 * retorna aqueles que contenham parte do texto digitado.
	 * @param idEmpresa O id da empresa
	 * @param search O texto a ser consultado
	 * @return Uma lista de {@link Pleito}
	 */
	public List<Pleito> findAll( Integer idEmpresa, String search) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM Pleito plt ");
		sqlFind.append("   LEFT JOIN FETCH plt.responsavelHolding AS rsh ");
		sqlFind.append("   LEFT JOIN FETCH plt.responsavelConcessao AS rsc ");
		sqlFind.append("   LEFT JOIN FETCH plt.grupoTrabalho AS gtb ");
		sqlFind.append(" WHERE plt.id.idEmpresa = :idEmpresa ");
		// A search that parses as an integer is treated as a pleito id, and the description filter
		// is skipped: "42" filters idPleito = 42 and "-3" is used as id -3. The text is not
		// trimmed before parsing, so " 42" fails to parse and is searched as description text
		// instead.
		Integer idPleito = null;
		if (search != null && search.trim().length() > 0) {
			try {
				idPleito = Integer.valueOf(search);
			} catch (NumberFormatException nmfExc) {
				idPleito = null;
			}
		}
		// Each optional condition is appended here and bound below under the same test. The two
		// tests must stay in step, since an unbound or unknown named parameter makes the query
		// fail.
		if (search != null && !search.trim().equals("") && idPleito == null) {
			sqlFind.append(" AND UPPER(plt.descricao) LIKE :search");
		}
		if (idPleito != null) {
			sqlFind.append(" AND plt.id.idPleito = :idPleito");
		}
		sqlFind.append(" ORDER BY plt.id.idPleito ");
		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		if (search != null && !search.trim().equals("") && idPleito == null) {
			// Both sides are upper-cased and the value is wrapped in %, so the match ignores case
			// and can fall anywhere in the description: "ponte" becomes "%PONTE%".
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
		}
		if (idPleito != null) {
			qryFind.setParameter("idPleito", idPleito);
		}
		return qryFind.getResultList();
	}

	/**
	 * Salva um {@link Pleito}.
	 * @param pleito O pleito a ser salvo
	 * @param idUsuario O usuario para registro da auditoria
	 * @return O pleito salvo
	 */
	public Pleito save(Pleito pleito, Integer idUsuario) {
		// A null idPleito marks a new pleito, which gets the next id for its empresa and the
		// insert audit fields. A pleito that arrives with an id already set gets only the update
		// audit fields, even if no row exists for it yet.
		if (pleito.getId().getIdPleito() == null) {
			pleito.getId().setIdPleito(getNextId(pleito.getId().getIdEmpresa()));
			pleito.setDatHorCadastro(LocalDateTime.now());
			pleito.setIdUsuarioIns(idUsuario);
		} else {
			pleito.setDatHorAlteracao(LocalDateTime.now());
			pleito.setIdUsuarioUpd(idUsuario);
		}
		// merge returns the managed copy and does not attach the argument, so callers must use the
		// returned instance.
		Pleito pleitoDB = em.merge(pleito);
		// This forces the insert or update now, so constraint errors surface in this call rather
		// than at commit.
		em.flush();
		return pleitoDB;
	}

	/**
	 * Obtem o proximo valor de sequencia para chave primaria
	 * de um Pleito.
	 * @param idEmpresa O id da empresa
	 * @return A sequencia a ser usada em um novo registro
	 */
	private Integer getNextId(Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(id.idPleito) ");
		sqlMax.append(" FROM Pleito plt ");
		sqlMax.append(" WHERE id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastId = null;
		}
		// MAX over an empty set yields null, which gives 1 for an empresa's first pleito;
		// otherwise the result is last + 1, so ids 1, 2 and 7 give 8. Gaps below the highest id
		// are never reused.
		return lastId == null ? 1 : ++lastId;
	}

	/**
	 * em.remove needs a managed instance; a detached Pleito raises IllegalArgumentException, so it
	 * has to be loaded in the same persistence context first.
	 */
	@Override
	public void delete(Pleito pleito) {
		em.remove(pleito);
	}

	/**
	 * Exclui um {@link PleitoBridge}.
	 * @param idEmpresa O id da empresa
	 * @param idPleito O id do pleito
	 * @return Quantidade de registros excluidos
	 */
	public Integer deleteBridge(Integer idEmpresa, Integer idPleito) {
		StringBuilder sqlDelete = new StringBuilder();
		// This bulk delete runs directly in the database, bypassing cascades and entity callbacks.
		// PleitoBridge instances already loaded stay in the persistence context.
		sqlDelete.append(" DELETE FROM PleitoBridge ");
		sqlDelete.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelete.append("   AND id.idPleito = :idPleito ");
		Query qryDelete = em.createQuery(sqlDelete.toString());
		qryDelete.setParameter("idEmpresa", idEmpresa);
		qryDelete.setParameter("idPleito", idPleito);
		return qryDelete.executeUpdate();
	}
	/**
	 * Consulta um histórico de {@link Pleito} por sequencia.
	 * @param idPleito O id do Pleito
	 * @param idEmpresa O id da empresa a que pertence o Pleito
	 * @param seqHistorico A sequencia do historico
	 * @return O {@link HistoricoPleito} resultante da operacao
	 */
	public HistoricoPleito getHistoricoBySeq(Integer idPleito, Integer idEmpresa, Integer seqHistorico) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM HistoricoPleito hst ");
		sqlId.append("   LEFT JOIN FETCH hst.anexo AS anx ");
		sqlId.append(" WHERE hst.id.idPleito = :idPleito ");
		sqlId.append("   AND hst.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND hst.id.sequencia = :seqHistorico ");
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idPleito", idPleito);
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("seqHistorico", seqHistorico);
		try {
			return (HistoricoPleito) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Consulta o histórico de um {@link Pleito} por id do pleito e empresa.
	 * Traz os objetos {@link HistoricoPleito} com anexo e responsavel.
	 * @param idPleito O id do pleito. Se null traz todos os historicos.
	 * @param idEmpresa O id da empresa
	 * @param acessoExterno Indica se o usuario externo
	 * @return A lista de {@link HistoricoPleito}
	 */
	public List<HistoricoPleito> findHistorico(Integer idPleito, Integer idEmpresa, Boolean acessoExterno) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM HistoricoPleito hpl ");
		sqlFind.append("   LEFT JOIN FETCH hpl.anexo AS anx ");
		sqlFind.append("   LEFT JOIN FETCH hpl.responsavel AS rsp ");
		sqlFind.append(" WHERE hpl.id.idEmpresa = :idEmpresa ");
		// Without idPleito, entries of all the empresa's pleitos are returned ordered by sequence
		// only, so the sequences of different pleitos interleave.
		if (idPleito != null) {
			sqlFind.append(" AND hpl.id.idPleito = :idPleito ");
		}
		// Only a true acessoExterno restricts the result to entries flagged externo = 'S'; false
		// or null returns every entry.
		if (acessoExterno != null && acessoExterno) {
			sqlFind.append(" AND hpl.externo = :externo ");
		}
		sqlFind.append(" ORDER BY hpl.id.sequencia ");
		Query qryFind = em.createQuery(sqlFind.toString());
		if (idPleito != null) {
			qryFind.setParameter("idPleito", idPleito);
		}
		qryFind.setParameter("idEmpresa", idEmpresa);
		if (acessoExterno != null && acessoExterno) {
			qryFind.setParameter("externo", 'S');
		}
		return qryFind.getResultList();
	}

	/**
	 * Salva um historico de pleito.
	 * @param historico O historico de pleito a ser salvo
	 * @param idUsuario O usuario para registro da auditoria
	 * @return O historico salvo
	 */
	public HistoricoPleito saveHistorico(HistoricoPleito historico, Integer idUsuario) {
		// History entries without a type default to TipoHistorico.PLEITO.
		if (historico.getTipo() == null) {
			historico.setTipo(TipoHistorico.PLEITO.getCode());
		}
		// Insert versus update is decided by the registration timestamp, not by the key. An entry
		// built with datHorCadastro already set is stamped as an update.
		if (historico.getDatHorCadastro() == null) {
			historico.setDatHorCadastro(LocalDateTime.now());
			historico.setIdUsuarioIns(idUsuario);
		} else {
			historico.setDatHorAlteracao(LocalDateTime.now());
			historico.setIdUsuarioUpd(idUsuario);
		}
		// The sequence is assigned independently of the audit branch above. It is MAX + 1 within
		// the pleito, as computed by getNextHistorico.
		if (historico.getId().getSequencia() == null) {
			historico.getId().setSequencia(getNextHistorico(historico.getId().getIdEmpresa(),
					historico.getId().getIdPleito()));
		}
		return em.merge(historico);
	}

	/**
	 * Salva os dados de um {@link PleitoBridge}.
	 * @param bridge O PleitoBridge a ser salvo
	 * @param idUsuario O usuario para registro da auditoria
	 * @return O objeto PleitoBridge salvo
	 */
	public PleitoBridge saveBridge(PleitoBridge bridge, Integer idUsuario) {
		// As in the other save methods, a null datHorCadastro means insert audit and anything else
		// means update audit.
		if (bridge.getDatHorCadastro() == null) {
			bridge.setDatHorCadastro(LocalDateTime.now());
			bridge.setIdUsuarioIns(idUsuario);
			// oid_usuario_upd is a required column of pleito_bridge, so a new bridge carries it too.
			bridge.setIdUsuarioUpd(idUsuario);
		} else {
			bridge.setDatHorAlteracao(LocalDateTime.now());
			bridge.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(bridge);
	}

	/**
	 * Salva um {@link PleitoValorAprovado}.
	 * @param valorAprovado O objeto a ser salvo
	 * @param idUsuario O usuario para registro da auditoria
	 * @return O PleitoValorAprovado salvo
	 */
	public PleitoValorAprovado saveValorAprovado(PleitoValorAprovado valorAprovado, Integer idUsuario) {
		// A null datHorCadastro gets the insert audit fields, and any other value gets the update
		// audit fields.
		if (valorAprovado.getDatHorCadastro() == null) {
			valorAprovado.setDatHorCadastro(LocalDateTime.now());
			valorAprovado.setIdUsuarioIns(idUsuario);
		} else {
			valorAprovado.setDatHorAlteracao(LocalDateTime.now());
			valorAprovado.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(valorAprovado);
	}

	/**
	 * Salva os dados de {@link CaracteristicaPleito}.
	 * @param caracteristica O objeto a ser salvo
	 * @param idUsuario O usuario para registro da auditoria
	 * @return O objeto resultante
	 */
	public CaracteristicaPleito saveCaracteristicaPleito(CaracteristicaPleito caracteristica, Integer idUsuario) {
		// A null datHorCadastro gets the insert audit fields, and any other value gets the update
		// audit fields.
		if (caracteristica.getDatHorCadastro() == null) {
			caracteristica.setDatHorCadastro(LocalDateTime.now());
			caracteristica.setIdUsuarioIns(idUsuario);
		} else {
			caracteristica.setDatHorAlteracao(LocalDateTime.now());
			caracteristica.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(caracteristica);
	}

	/**
	 * Consulta {@link CaracteristicaPleito} por revisao do pleito.
	 * @param idPleito O id do pleito a ser consultado
	 * @param idEmpresa A concessao relacionada ao pleito
	 * @param nroRevisao A revisao
	 * @param seqCaracteristica Se nao for null, filtra por sequencia
	 * @return A lista dos objetos {@link CaracteristicaPleito}
	 */
	public List<CaracteristicaPleito> findCaracteristicaPleito(Integer idPleito, Integer idEmpresa,
			Integer nroRevisao, Integer seqCaracteristica) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM CaracteristicaPleito cpl ");
		sqlFind.append("   LEFT JOIN FETCH cpl.base as base ");
		sqlFind.append("   LEFT JOIN FETCH cpl.indiceReajuste as idx ");
		sqlFind.append(" WHERE cpl.id.idPleito = :idPleito ");
		sqlFind.append("   AND cpl.id.idEmpresa = :idEmpresa ");
		// A null nroRevisao returns the characteristic in every revision, so the same sequence can
		// appear once per revision.
		if ( nroRevisao != null) {
			sqlFind.append("   AND cpl.id.revisao = :nroRevisao ");
		}
		if (seqCaracteristica != null) {
			sqlFind.append("   AND cpl.id.sequencia = :seqCaracteristica ");
		}
		sqlFind.append(" ORDER BY cpl.id.sequencia ");
		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idPleito", idPleito);
		qryFind.setParameter("idEmpresa", idEmpresa);
		if (nroRevisao != null) {
			qryFind.setParameter("nroRevisao", nroRevisao);
		}
		if (seqCaracteristica != null) {
			qryFind.setParameter("seqCaracteristica", seqCaracteristica);
		}
		return qryFind.getResultList();
	}

	/**
	 * Salva um {@link CaracteristicaPleitoBase}.
	 * @param caracterBase O objeto a ser salvo
	 * @param idUsuario O usuario para registro da auditoria
	 * @return O objeto resultante da operacao
	 */
	public CaracteristicaPleitoBase saveCaracteristicaBase(CaracteristicaPleitoBase caracterBase,
			Integer idUsuario) {
		// A null datHorCadastro gets the insert audit fields, and any other value gets the update
		// audit fields.
		if (caracterBase.getDatHorCadastro() == null) {
			caracterBase.setDatHorCadastro(LocalDateTime.now());
			caracterBase.setIdUsuarioIns(idUsuario);
		} else {
			caracterBase.setDatHorAlteracao(LocalDateTime.now());
			caracterBase.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(caracterBase);
	}

	/**
	 * Obtem a proxima sequencia para uma caracteristica.
	 * @param idPleito O id do pleito a ser consultado
	 * @param idEmpresa A concessao do pleito
	 * @return A sequencia a ser usada
	 */
	public Integer getNextSeqCaract(Integer idPleito, Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		// The sequence is read from the base table, so all revisions of one characteristic share
		// it. It is MAX + 1 per pleito, or 1 when none exist.
		sqlMax.append(" SELECT MAX(cpb.id.sequencia)");
		sqlMax.append(" FROM CaracteristicaPleitoBase cpb ");
		sqlMax.append(" WHERE cpb.id.idPleito = :idPleito ");
		sqlMax.append("   AND cpb.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idPleito", idPleito);
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastSeq = null;
		try {
			lastSeq = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastSeq = null;
		}
		return lastSeq == null ? 1 : ++lastSeq;
	}

	/**
	 * Obtem o sumario das caracteristicas do pleito na revisao inicial
	 * e na revisao atual.
	 * @param idPleito O id do pleito a ser consultado
	 * @param idEmpresa A concessao deste pleito
	 * @param nroRevisaoAtual A revisao atual da caracteristica
	 * @param visaoBasica Se true, compara as revisoes 0 e 1, caso contrario a revisao da base com a atual.
	 * @return Uma lista com o resultado dos objetos obtidos.
	 */
	public List<Object[]> findCaracteristicaInicioAtual(Integer idPleito, Integer idEmpresa, 
			Integer nroRevisaoAtual, Boolean visaoBasica) {
		// A null current revision returns null rather than an empty list, so callers must check
		// for it.
		if (nroRevisaoAtual == null) {
			return null;
		}
		// Callers read rows by position, from 0 (seq_caracteristica) to 27 (des_indice_atual), in
		// the order of this SELECT list. Adding or moving a column shifts every index after it.
		// There is one row per characteristic base, and the LEFT JOINs leave the initial or
		// current columns null when the characteristic has no row in the compared revision.
		StringBuilder sqlIniAtu = new StringBuilder();
		sqlIniAtu.append("SELECT ");
		sqlIniAtu.append("   cpb.seq_caracteristica, cpb.des_localizacao ");
		sqlIniAtu.append("  ,cpb.des_caracteristica, cpb.nro_item_per ");
		sqlIniAtu.append("  ,cpb.oid_item_per ");
		sqlIniAtu.append("  ,cpb.nro_anos_depreciacao, tpc.ind_tipo_base ");
		sqlIniAtu.append("  ,cpat.dat_caracteristica, cpat.ind_status ");
		sqlIniAtu.append("  ,cpan.nro_revisao AS nro_revisao_inicial ");
		sqlIniAtu.append("  ,cpat.oid_tipo_fluxo "); 
		sqlIniAtu.append("  ,cpan.val_orcamento AS val_orcamento_inicial ");
		sqlIniAtu.append("  ,cpan.val_aprovado AS val_aprovado_inicial ");
		sqlIniAtu.append("  ,cpat.val_orcamento AS val_orcamento_atual ");
		sqlIniAtu.append("  ,cpat.val_aprovado AS val_aprovado_atual ");
		sqlIniAtu.append("  ,cpan.val_vpl AS val_vpl_inicial ");
		sqlIniAtu.append("  ,cpat.val_vpl AS val_vpl_atual ");
		sqlIniAtu.append("  ,cpb.ind_tipo AS ind_tipo_revisao ");
		sqlIniAtu.append("  ,cpan.val_tir AS val_tir_inicial ");
		sqlIniAtu.append("  ,cpat.val_tir AS val_tir_atual ");
		sqlIniAtu.append("  ,idxAnt.val_indice_irt AS val_irt_inicial ");
		sqlIniAtu.append("  ,idxAtu.val_indice_irt AS val_irt_atual   ");
		sqlIniAtu.append("  ,cpb.oid_tipo_caracteristica ");
		sqlIniAtu.append("  ,cpan.oid_anexo ");
		sqlIniAtu.append("  ,cpan.oid_indice AS oid_indice_inicial ");
		sqlIniAtu.append("  ,cpat.oid_indice AS oid_indice_atual ");
		sqlIniAtu.append("  ,idxAnt.des_indice AS des_indice_inicial ");
		sqlIniAtu.append("  ,idxAtu.des_indice AS des_indice_atual ");
		sqlIniAtu.append(" FROM pleito_caracteristica_base cpb ");
		sqlIniAtu.append("   LEFT JOIN tipo_caracteristica tpc ON  ");
		sqlIniAtu.append("         tpc.oid_tipo_caracteristica = cpb.oid_tipo_caracteristica ");
		sqlIniAtu.append("   LEFT JOIN pleito_caracteristica cpan ON  ");
		sqlIniAtu.append("         cpan.oid_empresa = cpb.oid_empresa ");
		sqlIniAtu.append("     AND cpan.oid_pleito = cpb.oid_pleito   ");
		sqlIniAtu.append("     AND cpan.seq_caracteristica = cpb.seq_caracteristica ");
		// In the basic view the initial columns always come from revision 0 and the current
		// columns from revision 1, and nroRevisaoAtual is used only for the null check above.
		// Otherwise the initial columns come from the revision stored on the base row itself.
		if (visaoBasica != null && visaoBasica) {
			sqlIniAtu.append("     AND cpan.nro_revisao = 0 ");
		} else {
			sqlIniAtu.append("     AND cpan.nro_revisao = cpb.nro_revisao ");
		}
		sqlIniAtu.append("   LEFT JOIN pleito_caracteristica cpat ON  ");
		sqlIniAtu.append("        cpat.oid_empresa = cpb.oid_empresa  ");
		sqlIniAtu.append("     AND cpat.oid_pleito = cpb.oid_pleito   ");
		sqlIniAtu.append("     AND cpat.seq_caracteristica = cpb.seq_caracteristica ");
		if (visaoBasica != null && visaoBasica) {
			sqlIniAtu.append("     AND cpat.nro_revisao = 1 ");
		} else {
			sqlIniAtu.append("     AND cpat.nro_revisao = :nroRevAtual ");
		}
		sqlIniAtu.append("   INNER JOIN empresa emp ON cpb.oid_empresa = emp.oid_empresa ");
		sqlIniAtu.append("   LEFT JOIN indice_reajuste idxAnt ON cpan.oid_empresa = idxAnt.oid_empresa ");
		sqlIniAtu.append("     AND cpan.oid_indice = idxAnt.oid_indice ");
		sqlIniAtu.append("   LEFT JOIN indice_reajuste idxAtu ON cpat.oid_empresa = idxAtu.oid_empresa ");
		sqlIniAtu.append("     AND cpat.oid_indice = idxAtu.oid_indice ");
		// This is appended to the ON clause of the idxAtu LEFT JOIN, not to the WHERE, so it never
		// removes rows. It only leaves val_irt_atual and des_indice_atual null when
		// cpat.nro_revisao is not greater than RevisaoPleito.REVISAO_INICIAL. It is added only
		// outside the basic view, where cpat.nro_revisao equals nroRevAtual.
		if (nroRevisaoAtual > 0 && (visaoBasica == null || !visaoBasica)) {
			sqlIniAtu.append("    AND cpat.nro_revisao > :nroRevInicial ");
		}
		sqlIniAtu.append("WHERE cpb.oid_empresa = :idEmpresa ");
		sqlIniAtu.append("  AND cpb.oid_pleito = :idPleito ");
		// Outside the basic view, bases created after the current revision are left out. For
		// example, with nroRevisaoAtual 2, bases of revision 3 are not listed.
		if (visaoBasica == null || !visaoBasica) {
			sqlIniAtu.append("  AND cpb.nro_revisao <= :nroRevAtual ");
		}
		Query qryIniAtu = em.createNativeQuery(sqlIniAtu.toString());
		// These binding tests must match the ones that appended :nroRevAtual and :nroRevInicial
		// above. Binding a name the SQL does not contain, or leaving a contained one unbound,
		// makes the query fail.
		if (visaoBasica == null || !visaoBasica) {
			qryIniAtu.setParameter("nroRevAtual", nroRevisaoAtual);
		}
		if ((visaoBasica == null || !visaoBasica) && nroRevisaoAtual > 0) {
			qryIniAtu.setParameter("nroRevInicial", RevisaoPleito.REVISAO_INICIAL);
		}
		qryIniAtu.setParameter("idPleito", idPleito);
		qryIniAtu.setParameter("idEmpresa", idEmpresa);
		return qryIniAtu.getResultList();
	}
	/**
	 * Consulta o resumo das caracteristicas de um pleito na ultima revisao.
	 * @param idPleito O id do pleito a ser consultado
	 * @param idEmpresa A concessao deste pleito
	 * @return A lista dos objetos resultantes
	 */
	public List<Object[]> findSummaryCaracteristicaUltimaRevisao(Integer idPleito, Integer idEmpresa) {
		StringBuilder sqlSumm = new StringBuilder();
		// The columns by position are 0 ind_tipo_base, 1 ind_status, 2 the budget total, 3 the
		// approved total and 4 the IRT index. Only rows of the pleito's current revision are
		// summed.
		sqlSumm.append(" SELECT tpc.ind_tipo_base, cpt.ind_status ");
		sqlSumm.append("   ,SUM(val_orcamento) AS val_orcamento ");
		sqlSumm.append("   ,SUM(val_aprovado) AS val_aprovado ");
		// Every row is joined to the single index of the pleito's empresa, so all rows in a group
		// share one val_indice_irt; MAX only makes the column legal alongside GROUP BY.
		sqlSumm.append("   ,MAX(idx.val_indice_irt) ");
		sqlSumm.append(" FROM pleito_caracteristica cpt ");
		sqlSumm.append("   INNER JOIN pleito_caracteristica_base cpb ON ");
		sqlSumm.append("        cpt.oid_empresa = cpb.oid_empresa ");
		sqlSumm.append("     AND cpt.oid_pleito = cpb.oid_pleito ");
		sqlSumm.append("     AND cpt.seq_caracteristica = cpb.seq_caracteristica ");
		sqlSumm.append("   INNER JOIN tipo_caracteristica tpc ON  ");
		sqlSumm.append("         tpc.oid_tipo_caracteristica = cpb.oid_tipo_caracteristica ");
		sqlSumm.append("   INNER JOIN pleito ple ON cpb.oid_empresa = ple.oid_empresa ");
		sqlSumm.append("     AND cpb.oid_pleito = ple.oid_pleito ");
		sqlSumm.append("   INNER JOIN empresa emp ON cpb.oid_empresa = emp.oid_empresa ");
		// Because these are INNER JOINs, characteristics drop out of the totals when the empresa
		// has no matching indice_reajuste row or the base has no tipo_caracteristica.
		sqlSumm.append("   INNER JOIN indice_reajuste idx ON emp.oid_empresa = idx.oid_empresa ");
		sqlSumm.append("     AND emp.oid_indice_reajuste = idx.oid_indice ");
		sqlSumm.append(" WHERE cpt.nro_revisao = ple.nro_revisao_atual ");
		sqlSumm.append("   AND ple.oid_empresa = :idEmpresa ");
		sqlSumm.append("   AND ple.oid_pleito = :idPleito ");
		sqlSumm.append(" GROUP BY tpc.ind_tipo_base, cpt.ind_status ");
		Query qrySumm = em.createNativeQuery(sqlSumm.toString());
		qrySumm.setParameter("idPleito", idPleito);
		qrySumm.setParameter("idEmpresa", idEmpresa);
		return qrySumm.getResultList();
	}

	/**
	 * Obtem o resumo dos pleitos.
	 * @param idEmpresa Uma lista com os ids das {@link Empresa} a serem consultadas
	 * @param searchTxt Um texto para filtrar os resultados
	 * @param status O status do pleito
	 * @param tipoPleito O tipo do pleito
	 * @param nivelAgencia O nivel do pleito
	 * @param prioridades A prioridade do pleito
	 * @param tipoCaracteristica O tipo de caracteristica
	 * @param indPleitoAprovado Se o pleito foi aprovado
	 * @param exibirTodos Se false, filtra pelos pleitos do responsavel
	 * @param nroPleitos O id do pleito a ser filtrado
	 * @param idResponsavel O id do usuario
	 * @param acessoExterno Indica se o usuario é acesso externo
	 * @return Uma lista coma consulta de todos os pleitos
	 */
	public List<Object[]> findResumoPleito(List<Integer> idEmpresa, String searchTxt, String status, 
			List<Integer> tipoPleito, List<Integer> nivelAgencia, List<Integer> prioridades, 
			List<Character> tipoCaracteristica ,Integer indPleitoAprovado, Boolean exibirTodos, 
			Integer nroPleitos, Integer idResponsavel, Boolean acessoExterno) {
		
		StringBuilder sqlSumm = new StringBuilder();
		sqlSumm.append(" SELECT ");
		sqlSumm.append("    ple.oid_empresa, ple.oid_pleito ");
		sqlSumm.append("   ,ppl.des_prioridade ");
		sqlSumm.append("   ,pst.des_status, ple.oid_nivel_agencia  "); /*3*/
		sqlSumm.append("   ,ple.des_pleito, ple.nro_item_per  ");  /*5*/
		sqlSumm.append("   ,ple.nro_protocolo ");
		sqlSumm.append("   ,tpc.ind_tipo_base, tpp.des_tipo_pleito   ");
		sqlSumm.append("   ,ush.des_nome AS responsavel_holding      ");
		sqlSumm.append("   ,usc.des_nome AS responsavel_concessao    ");
		sqlSumm.append("   ,idx.val_indice_irt, emp.des_sigla        "); /* Indice IRT */
		sqlSumm.append("   ,(SELECT pat.ind_status                   ");
		sqlSumm.append("     FROM pleito_caracteristica pat          "); 
		sqlSumm.append("     WHERE pat.oid_pleito = ple.oid_pleito   ");
		sqlSumm.append("       AND pat.oid_empresa = ple.oid_empresa ");
		sqlSumm.append("       AND pat.nro_revisao = ple.nro_revisao_atual ");
		sqlSumm.append("       AND pat.seq_caracteristica = cpb.seq_caracteristica ");
		sqlSumm.append("    ) AS ind_status_execucao  "); 
		sqlSumm.append("   ,(SELECT dat_historico  ");
		sqlSumm.append("     FROM pleito_historico plh  ");
		sqlSumm.append("     WHERE plh.oid_pleito = ple.oid_pleito  ");
		sqlSumm.append("       AND plh.oid_empresa = ple.oid_empresa  ");
		// External users see the date and text of the latest history entry visible to them, which
		// is tracked separately in seq_ult_historico_ext.
		if (acessoExterno != null && acessoExterno) {
			sqlSumm.append("       AND plh.seq_historico =  ple.seq_ult_historico_ext");
		} else {
			sqlSumm.append("       AND plh.seq_historico =  ple.seq_ult_historico");
		}
		sqlSumm.append(" \t) AS dat_historico  ");
		sqlSumm.append("   ,(SELECT des_historico  ");
		sqlSumm.append("     FROM pleito_historico plh  ");
		sqlSumm.append("     WHERE plh.oid_pleito = ple.oid_pleito  ");
		sqlSumm.append("       AND plh.oid_empresa = ple.oid_empresa  ");
		if (acessoExterno != null && acessoExterno) {
			sqlSumm.append("       AND plh.seq_historico =  ple.seq_ult_historico_ext");
		} else {
			sqlSumm.append("       AND plh.seq_historico =  ple.seq_ult_historico");
		}
		sqlSumm.append(" \t) AS des_historico  ");
		// The budget total is taken from the pleito's budgeted revision and the approved total
		// from its approved revision, which may differ.
		sqlSumm.append("   ,(SELECT SUM(pco.val_orcamento) ");
		sqlSumm.append("     FROM pleito_caracteristica pco ");
		sqlSumm.append("     WHERE pco.oid_pleito = ple.oid_pleito  ");
		sqlSumm.append("       AND pco.oid_empresa = ple.oid_empresa  ");
		sqlSumm.append("       AND pco.nro_revisao = ple.nro_revisao_orcada ");
		sqlSumm.append("       AND pco.seq_caracteristica = cpb.seq_caracteristica ");
		sqlSumm.append("    ) AS tot_orcado ");
		sqlSumm.append("   ,(SELECT SUM(pca.val_aprovado) ");
		sqlSumm.append("     FROM pleito_caracteristica pca ");
		sqlSumm.append("     WHERE pca.oid_pleito = ple.oid_pleito  ");
		sqlSumm.append("       AND pca.oid_empresa = ple.oid_empresa  ");
		sqlSumm.append("       AND pca.nro_revisao = ple.nro_revisao_aprovada ");
		sqlSumm.append("       AND pca.seq_caracteristica = cpb.seq_caracteristica ");
		sqlSumm.append("    ) AS tot_aprovado ");
		sqlSumm.append("   ,ple.val_vpl_pleito_contrato, ple.val_vpl_pleito_atual ");
		sqlSumm.append("   ,ple.val_vpl_aprova_contrato, ple.val_vpl_aprova_atual ");
		sqlSumm.append("   ,ple.per_impacto_tarifa, ple.val_impacto_tarifa ");
		sqlSumm.append("   ,ple.nro_ano_base_tarifa, ple.nro_dias_mais_concessao ");
		sqlSumm.append("   ,sta.des_status AS status_agencia ");
		sqlSumm.append("   ,adm.des_possibilidade AS possibilidade_adm ");
		sqlSumm.append("   ,jur.des_possibilidade AS possibilidade_jur ");
		sqlSumm.append("   ,eari.des_area AS area_interessada ");
		sqlSumm.append("   ,ple.nro_area_responsavel AS area_responsavel ");
		sqlSumm.append("   ,ple.dat_inicial ");
		sqlSumm.append("   ,tds.des_tipo ");
		sqlSumm.append("   ,ple.nro_revisao_aprovada ");
		sqlSumm.append("   ,nvl.des_nivel_agencia ");
		sqlSumm.append("   ,ple.des_nro_processo ");
		sqlSumm.append("   ,ple.des_docto_fato_gerador ");
		sqlSumm.append("   ,ple.dat_fato_gerador ");
		sqlSumm.append("   ,ple.des_formaliza_desequilib ");
		sqlSumm.append("   ,ple.dat_formaliza_desequilib ");
		sqlSumm.append("   ,ple.nro_processo_administrativo ");
		sqlSumm.append("   ,ple.ind_delibera_diretoria_pd ");
		sqlSumm.append("   ,ple.dat_delibera_diretoria_pd ");
		sqlSumm.append("   ,ple.des_docto_pedido_recurso ");
		sqlSumm.append("   ,ple.dat_pedido_recurso ");
		sqlSumm.append("   ,ple.dat_deliberacao_final_pd ");
		sqlSumm.append("   ,ple.nro_processo_judicial_arbitragem ");
		sqlSumm.append("   ,ple.val_tir ");
		sqlSumm.append("   ,ple.dat_base_contrato ");
		sqlSumm.append("   ,ple.val_envolvido_p0 ");
		sqlSumm.append("   ,ple.ind_passivo_ativo ");
		sqlSumm.append("   ,ple.ind_expectativa_conclusao ");
		sqlSumm.append(" FROM pleito ple ");
		// The LEFT JOIN to the characteristic bases yields one row per characteristic base, or one
		// row with null characteristic columns when the pleito has none. The correlated subqueries
		// use cpb.seq_caracteristica, so the status and totals are per characteristic, not per
		// pleito.
		sqlSumm.append("   LEFT JOIN pleito_caracteristica_base cpb ON cpb.oid_pleito = ple.oid_pleito  ");
		sqlSumm.append("     AND cpb.oid_empresa = ple.oid_empresa "); 
		sqlSumm.append("   LEFT JOIN tipo_caracteristica tpc ON tpc.oid_tipo_caracteristica = cpb.oid_tipo_caracteristica ");
		sqlSumm.append("   LEFT JOIN usuario ush ON ple.oid_responsavel_holding = ush.oid_usuario  ");
		sqlSumm.append("   LEFT JOIN usuario usc ON ple.oid_responsavel_concessao = usc.oid_usuario  ");
		sqlSumm.append("   LEFT JOIN tipo_pleito tpp ON ple.oid_tipo_pleito = tpp.oid_tipo_pleito  ");
		sqlSumm.append("   LEFT JOIN empresa_area eari ON ple.oid_area_interessada = eari.oid_area  ");
		sqlSumm.append("   LEFT JOIN status_agencia sta ON ple.oid_status_agencia = sta.oid_status  "); 
		sqlSumm.append("   LEFT JOIN pleito_status pst ON ple.oid_status_pleito = pst.oid_status ");
		sqlSumm.append("   LEFT JOIN possibilidade_exito adm ON ple.oid_possib_exito_adm = adm.oid_possibilidade  "); 
		sqlSumm.append("   LEFT JOIN possibilidade_exito jur ON ple.oid_possib_exito_jur = jur.oid_possibilidade  ");
		sqlSumm.append("   LEFT JOIN pleito_tipo_desequilibrio tds ON ple.oid_tipo_desequilibrio = tds.oid_tipo ");
		sqlSumm.append("   LEFT JOIN prioridade_pleito ppl ON ple.oid_prioridade = ppl.oid_prioridade ");
		sqlSumm.append("   LEFT JOIN nivel_agencia nvl ON nvl.oid_nivel_agencia = ple.oid_nivel_agencia ");
		// Because these are INNER JOINs, a pleito whose empresa has no indice_reajuste row
		// matching oid_indice_reajuste is not listed.
		sqlSumm.append("   INNER JOIN empresa emp ON ple.oid_empresa = emp.oid_empresa ");
		sqlSumm.append("   INNER JOIN indice_reajuste idx ON emp.oid_empresa = idx.oid_empresa AND emp.oid_indice_reajuste = idx.oid_indice ");
		
		sqlSumm.append(" WHERE 1 = 1 ");
		if (idEmpresa != null && !idEmpresa.isEmpty()) {
			sqlSumm.append(" AND ple.oid_empresa IN (:idEmpresa) ");
		}
		// The status is bound as given. Without % wildcards from the caller, LIKE matches only the
		// whole description.
		if (status != null && !status.isEmpty()) {
			sqlSumm.append(" AND pst.des_status like :status ");
		}
		if (tipoPleito != null && !tipoPleito.isEmpty()) {
			sqlSumm.append(" AND ple.oid_tipo_pleito IN (:tipoPleito) ");
		}
		if (nivelAgencia != null && !nivelAgencia.isEmpty()) {
			sqlSumm.append(" AND ple.oid_nivel_agencia IN (:nivelAgencia)");
		}
		if (prioridades != null && !prioridades.isEmpty()) {
			sqlSumm.append(" AND ple.oid_prioridade IN (:prioridade) ");
		}
		if (indPleitoAprovado != null) {
			sqlSumm.append(" AND ple.ind_pleito_aprovado = :indPleitoAprovado ");
		}
		if (tipoCaracteristica != null && !tipoCaracteristica.isEmpty()) {
			sqlSumm.append(" AND  tpc.ind_tipo_base IN (:tipoCaracteristica) ");
		}
		if (nroPleitos != null) {
			sqlSumm.append(" AND ple.oid_pleito = :nroPleitos ");
		}
		if (acessoExterno != null && acessoExterno) {
			sqlSumm.append(" AND ple.ind_externo = :externo ");
		}
		// The list is restricted to pleitos where the user is the holding or concession
		// responsible only when exibirTodos is explicitly false; null shows all of them.
		if (idResponsavel != null && exibirTodos != null && !exibirTodos) {
			sqlSumm.append(" AND ( ");
			sqlSumm.append("     ple.oid_responsavel_holding = :idResponsavel ");
			sqlSumm.append(" OR  ple.oid_responsavel_concessao = :idResponsavel ");
			sqlSumm.append("     ) ");
		}
		// The same upper-cased :searchTxt value is matched against the description, the PER item
		// and both responsible names.
		if (searchTxt != null && searchTxt.length() > 0) {
			sqlSumm.append(" AND ( ");
			sqlSumm.append("   UPPER(ple.des_pleito) LIKE :searchTxt OR ");
			sqlSumm.append("   UPPER(ple.nro_item_per) LIKE :searchTxt OR ");
			sqlSumm.append("   UPPER(ush.des_nome) LIKE :searchTxt OR ");
			sqlSumm.append("   UPPER(usc.des_nome) LIKE :searchTxt ");
			sqlSumm.append(" ) ");
		}
		// This is a positional sort: empresa, pleito, then column 10, which is des_tipo_pleito.
		// Inserting a column before position 10 changes the third key.
		sqlSumm.append(" ORDER BY 1, 2, 10 ");
		Query qrySumm = em.createNativeQuery(sqlSumm.toString());
		if (idEmpresa != null && !idEmpresa.isEmpty()) {
			qrySumm.setParameter("idEmpresa", idEmpresa);
		}
		if (status != null && !status.isEmpty()) {
			qrySumm.setParameter("status", status);
		}
		if (tipoPleito != null && !tipoPleito.isEmpty()) {
			qrySumm.setParameter("tipoPleito", tipoPleito);
		}
		if (nivelAgencia != null && !nivelAgencia.isEmpty()) {
			qrySumm.setParameter("nivelAgencia", nivelAgencia);
		}
		if (prioridades != null && !prioridades.isEmpty()) {
			qrySumm.setParameter("prioridade", prioridades);
		}
		if (indPleitoAprovado != null) {
			qrySumm.setParameter("indPleitoAprovado", indPleitoAprovado);
		}
		if (tipoCaracteristica != null && !tipoCaracteristica.isEmpty()) {
			qrySumm.setParameter("tipoCaracteristica", tipoCaracteristica);
		}
		if (nroPleitos != null) {
			qrySumm.setParameter("nroPleitos", nroPleitos);
		}
		if (idResponsavel != null && exibirTodos != null && !exibirTodos) {
			qrySumm.setParameter("idResponsavel", idResponsavel);
		}
		if (searchTxt != null && searchTxt.length() > 0) {
			qrySumm.setParameter("searchTxt", "%" + searchTxt.toUpperCase() + "%");
		}
		if (acessoExterno != null && acessoExterno) {
			qrySumm.setParameter("externo", 'S');
		}
		return qrySumm.getResultList();
	}

	/**
	 * Obtem o maior historico do pleito por sequencia.
	 * @param idPleito O id do pleito a ser consultado
	 * @param idEmpresa A concessao do pleito
	 * @return O objeto {@link HistoricoPleito} de maior sequencia
	 */
	public HistoricoPleito getLastHistorico(Integer idPleito, Integer idEmpresa) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" FROM HistoricoPleito hpl ");
		sqlMax.append(" WHERE hpl.id.idEmpresa = :idEmpresa ");
		sqlMax.append("   AND hpl.id.idPleito = :idPleito ");
		// The subquery picks the highest sequence of this pleito. With no history, no row matches
		// and null is returned.
		sqlMax.append("   AND hpl.id.sequencia = (");
		sqlMax.append("  SELECT MAX(hp1.id.sequencia) ");
		sqlMax.append("  FROM HistoricoPleito hp1  ");
		sqlMax.append("  WHERE hp1.id.idEmpresa = :idEmpresa ");
		sqlMax.append("    AND hp1.id.idPleito = :idPleito ) ");
		
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idPleito", idPleito);
		try {
			return (HistoricoPleito) qryMax.getSingleResult();
		} catch (NoResultException norExc) {
			return null;
		}
	}

	/**
	 * Salva um {@link PleitoArquivo}.
	 * @param arquivo O objeto a ser salvo
	 * @param idUsuario O usuario para auditoria
	 * @return O anexo salvo
	 */
	public PleitoArquivo saveArquivo(PleitoArquivo arquivo, Integer idUsuario) {
		// Only the insert audit is recorded, so saving an existing file changes no audit field.
		if (arquivo.getDatHorCadastro() == null) {
			arquivo.setDatHorCadastro(LocalDateTime.now());
			arquivo.setIdUsuarioIns(idUsuario);
		}
		// A null sequence gets MAX + 1 among this pleito's files, starting at 1.
		if (arquivo.getId().getSequencia() == null) {
			arquivo.getId().setSequencia(
					getNextArquivo(arquivo.getId().getIdEmpresa(), arquivo.getId().getIdPleito()));
		}
		return em.merge(arquivo);
	}

	/**
	 * Consulta anexos de um pleito ou de todos os pleitos da concessao.
	 * @param idPleito O id do pleito. Se null traz todos.
	 * @param idEmpresa A concessao do pleito
	 * @param acessoExterno Se o usuario e usuario externo
	 * @return Uma lista de {@link PleitoArquivo}
	 */
	public List<PleitoArquivo> findArquivos(Integer idPleito, Integer idEmpresa, Boolean acessoExterno) {
		StringBuilder sqlArq = new StringBuilder();
		sqlArq.append(" FROM PleitoArquivo par ");
		sqlArq.append("   LEFT JOIN FETCH par.anexo ");
		sqlArq.append(" WHERE par.id.idEmpresa = :idEmpresa ");
		if (idPleito != null) {
			sqlArq.append("   AND par.id.idPleito = :idPleito ");
		}
		// Only a true acessoExterno restricts the result to files flagged externo = 'S'; false or
		// null returns all files.
		if (acessoExterno != null && acessoExterno) {
			sqlArq.append(" AND par.externo = :externo ");
		}
		Query qryArq = em.createQuery(sqlArq.toString());
		qryArq.setParameter("idEmpresa", idEmpresa);
		if (idPleito != null) {
			qryArq.setParameter("idPleito", idPleito);
		}
		if (acessoExterno != null && acessoExterno) {
			qryArq.setParameter("externo", 'S');
		}
		return qryArq.getResultList();
	}

	/**
	 * Obtem o proximo historico para um pleito.
	 * @param idEmpresa  O id da empresa a que pertence este pleito
	 * @param idPleito  O id do pleito
	 * @return A sequencia a ser usada no proximo {@link HistoricoPleito}
	 */
	public Integer getNextHistorico(Integer idEmpresa, Integer idPleito) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(hst.id.sequencia)");
		sqlMax.append(" FROM HistoricoPleito hst ");
		sqlMax.append(" WHERE hst.id.idPleito = :idPleito ");
		sqlMax.append("   AND hst.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idPleito", idPleito);
		Integer lastHst = null;
		try {
			lastHst = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastHst = null;
		}
		// Per pleito, existing sequences 1 to 4 give 5, and a pleito without history starts at 1.
		return lastHst == null ? 1 : ++lastHst;
	}

	/**
	 * Consulta a maior sequencia de um {@link PleitoArquivo}.
	 * @param idEmpresa O id da empresa
	 * @param idPleito O id do pleito
	 * @return Uma Sequencia a ser usadano proximo {@link PleitoArquivo}
	 */
	public Integer getNextArquivo(Integer idEmpresa, Integer idPleito) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append(" SELECT MAX(arq.id.sequencia)");
		sqlMax.append(" FROM PleitoArquivo arq ");
		sqlMax.append(" WHERE arq.id.idPleito = :idPleito ");
		sqlMax.append("   AND arq.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idPleito", idPleito);
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastArq = null;
		try {
			lastArq = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}
		// Per pleito, the highest file sequence 3 gives 4, and a pleito without files starts at 1.
		return lastArq == null ? 1 : ++lastArq;
	}

	/**
	 * Obtem uma {@link CaracteristicaPleito} por revisao.
	 * @param idEmpresa A concessao do Pleito
	 * @param idPleito O id do Pleito
	 * @param sequencia A sequencia da Caracteristica
	 * @param revisao A revisao
	 * @return Objeto {@link CaracteristicaPleito}
	 */
	public CaracteristicaPleito getCaracteristicaByRevisao(Integer idEmpresa, Integer idPleito, 
			Integer sequencia, Integer revisao) {
		StringBuilder sqlRev = new StringBuilder();
		sqlRev.append(" FROM CaracteristicaPleito car ");
		// With INNER fetch joins, a characteristic whose base or base type is missing returns null
		// here, while getCaracteristicaById still finds it.
		sqlRev.append("   INNER JOIN FETCH car.base AS base ");
		sqlRev.append("   INNER JOIN FETCH base.tipoCaracteristica AS tpc ");
		sqlRev.append(" WHERE car.id.idPleito = :idPleito ");
		sqlRev.append("   AND car.id.idEmpresa = :idEmpresa ");
		sqlRev.append("   AND car.id.sequencia = :sequencia ");
		sqlRev.append("   AND car.id.revisao = :revisao ");
		Query qryRev = em.createQuery(sqlRev.toString());
		qryRev.setParameter("idPleito", idPleito);
		qryRev.setParameter("idEmpresa", idEmpresa);
		qryRev.setParameter("sequencia", sequencia);
		qryRev.setParameter("revisao", revisao);
		try {
			return (CaracteristicaPleito) qryRev.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}
	/**
	 * Exclui um {@link HistoricoPleito}.
	 * @param historicoPleito O objeto a ser excluido
	 */
	public void deleteHistorico(HistoricoPleito historicoPleito) {
		em.remove(historicoPleito);
	}

	/**
	 * Exclui todos os {@link HistoricoPleito} de um {@link Pleito}.
	 * @param idEmpresa O id da empresa
	 * @param idPleito O id do pleito
	 * @return Quantidade de registros excluidos
	 */
	public Integer deleteHistoricos(Integer idEmpresa, Integer idPleito) {
		StringBuilder sqlDelete = new StringBuilder();
		// This is a bulk delete, so loaded HistoricoPleito instances of this pleito stay in the
		// persistence context, and no cascade or callback runs.
		sqlDelete.append(" DELETE FROM HistoricoPleito ");
		sqlDelete.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelete.append("   AND id.idPleito = :idPleito ");
		Query qryDelete = em.createQuery(sqlDelete.toString());
		qryDelete.setParameter("idEmpresa", idEmpresa);
		qryDelete.setParameter("idPleito", idPleito);
		return qryDelete.executeUpdate();
	}

	/**
	 * Atualiza os dados de uma {@link CaracteristicaPleitoBase}.
	 * @param base O objeto com os dados a ser atualizados
	 * @param idUsuario O id do usuario para auditoria
	 * @return Quantidade de registros atualizados
	 */
	public Integer updateCaracteristicaBase(CaracteristicaPleitoBase base, Integer idUsuario) {
		// Only the descriptive fields are written; the key, type, revision and audit fields keep
		// their values. A null field in base is written as null.
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE CaracteristicaPleitoBase SET ");
		sqlUpd.append("   descricao = :descricao ");
		sqlUpd.append("  ,localizacao = :localizacao ");
		sqlUpd.append("  ,idItemPer = :idItemPer ");
		sqlUpd.append("  ,itemPer = :itemPer ");
		sqlUpd.append("  ,depreciacao = :depreciacao ");
		sqlUpd.append(" WHERE id.idPleito = :idPleito ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.sequencia = :seqCaracteristica ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idPleito", base.getId().getIdPleito());
		qryUpd.setParameter("idEmpresa", base.getId().getIdEmpresa());
		qryUpd.setParameter("seqCaracteristica", base.getId().getSequencia());
		qryUpd.setParameter("descricao", base.getDescricao());
		qryUpd.setParameter("localizacao", base.getLocalizacao());
		qryUpd.setParameter("idItemPer", base.getIdItemPer());
		qryUpd.setParameter("itemPer", base.getItemPer());
		qryUpd.setParameter("depreciacao", base.getDepreciacao());
		int count = qryUpd.executeUpdate();
		// The bulk update has already run in the database, and this flush writes any other pending
		// changes of managed entities. Managed CaracteristicaPleitoBase instances are not
		// refreshed and still hold their previous values.
		em.flush();
		return count;
	}

	/**
	 * Atualiza o valor VPL de uma {@link CaracteristicaPleito}.
	 * @param idPleito O id do pleito a ser atualizado
	 * @param idEmpresa A concessao a que pertence este pleito
	 * @param sequencia A sequencia da caracteristica a ser atualizado
	 * @param revisao A revisao da caracteristica a ser atualizado
	 * @param valVpl O VPL para atualizar
	 * @return Quantidade de registros atualizados
	 */
	public Integer updateVplCaracteristica(Integer idPleito, Integer idEmpresa, 
			Integer sequencia, Integer revisao, BigDecimal valVpl) {
		LoggerFactory.getLogger(PleitoDAO.class).debug("updateVplCaract ({}, {}, {}, {}, {})",
				idPleito, idEmpresa, sequencia, revisao, valVpl);
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE CaracteristicaPleito SET ");
		// Only the VPL of one characteristic in one revision changes. Managed instances keep the
		// old value until they are reloaded.
		sqlUpd.append("   valVpl = :valVpl ");
		sqlUpd.append(" WHERE id.idPleito = :idPleito ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.sequencia = :seqCaracteristica ");
		sqlUpd.append("   AND id.revisao = :revisao ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("valVpl", valVpl);
		qryUpd.setParameter("idPleito", idPleito);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("seqCaracteristica", sequencia);
		qryUpd.setParameter("revisao", revisao);
		int count = qryUpd.executeUpdate();
		// This writes pending changes of managed entities after the bulk update. Loaded
		// CaracteristicaPleito instances still hold the old VPL.
		em.flush();
		return count;
	}

	/**
	 * Salva uma {@link CaracteristicaPleito}.
	 * @param caracteristica O objeto a ser atualizado
	 * @param idUsuario O id do usuario para auditoria
	 * @return Quantidade de registros atualizados
	 */
	public int updateCaracteristica(CaracteristicaPleito caracteristica, Integer idUsuario) {
		// Every listed column is overwritten, nulls included, and the audit fields are not
		// touched. Loaded instances are refreshed only by the session clear below.
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE CaracteristicaPleito SET ");
		sqlUpd.append("   idTipoFluxoCaixa = :idTipoFluxo ");
		sqlUpd.append("  ,valTir = :valTir ");
		sqlUpd.append("  ,valVpl = :valVpl ");
		sqlUpd.append("  ,orcamento = :valOrcam ");
		sqlUpd.append("  ,aprovado = :valAprov ");
		sqlUpd.append("  ,idAnexo = :idAnexo ");
		sqlUpd.append("  ,idIndice = :idIndice ");
		sqlUpd.append(" WHERE id.idPleito = :idPleito ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.sequencia = :sequencia ");
		sqlUpd.append("   AND id.revisao = :revisao ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idTipoFluxo", caracteristica.getIdTipoFluxoCaixa());
		qryUpd.setParameter("valTir", caracteristica.getValTir());
		qryUpd.setParameter("valVpl", caracteristica.getValVpl());
		qryUpd.setParameter("valOrcam", caracteristica.getOrcamento());
		qryUpd.setParameter("valAprov", caracteristica.getAprovado());
		qryUpd.setParameter("idAnexo", caracteristica.getIdAnexo());
		qryUpd.setParameter("idIndice", caracteristica.getIdIndice());
		qryUpd.setParameter("idPleito", caracteristica.getId().getIdPleito());
		qryUpd.setParameter("idEmpresa", caracteristica.getId().getIdEmpresa());
		qryUpd.setParameter("sequencia", caracteristica.getId().getSequencia());
		qryUpd.setParameter("revisao", caracteristica.getId().getRevisao());
		int rowsUpd = qryUpd.executeUpdate();
		// This flushes pending changes of managed entities before the session is cleared below.
		// Without it, those unflushed changes would be thrown away by the clear.
		em.flush();
		// Bulk JPQL updates bypass the persistence context, so entities already loaded would keep
		// their old values. Clearing the session detaches every managed entity, and later reads in
		// this transaction then reload from the database. Any entity the caller still holds is
		// detached afterwards, and its later changes are not saved unless it is merged again.
		Session session = (Session) em.getDelegate();
		session.clear();
		return rowsUpd;
	}

	/**
	 * Obtem um resumo dos orcados e aprovados por todos os pleitos.
	 * @param idEmpresa O id da {@link Empresa} ou null para todas
	 * @return Uma lista com a consulta resumo
	 */
	public List<Object[]> findResumoGeral(Integer idEmpresa) {
		StringBuilder sqlResumo = new StringBuilder();
		// Two aggregations are stacked with UNION. Rows marked 'A' carry the approved total at
		// each pleito's approved revision with a null budget, and rows marked 'O' carry the budget
		// total at the budgeted revision with a null approved value. Column 0 tells them apart,
		// and both halves must keep the same column count and order.
		sqlResumo.append("SELECT 'A' AS tipo_revisao,");
		sqlResumo.append("    tpp.des_tipo_pleito,   ");
		sqlResumo.append("    tpc.ind_tipo_base,     ");
		sqlResumo.append("    pc.ind_status,");
		sqlResumo.append("    tpp.nro_ordem,");
		sqlResumo.append("    SUM(val_aprovado) AS val_aprovado,");
		sqlResumo.append("    null  AS val_orcado ");
		sqlResumo.append("FROM pleito_caracteristica pc");
		sqlResumo.append("  INNER JOIN pleito_caracteristica_base pcb ON ");
		sqlResumo.append("    pc.seq_caracteristica = pcb.seq_caracteristica ");
		sqlResumo.append("    AND pc.oid_pleito = pcb.oid_pleito AND pc.oid_empresa = pcb.oid_empresa ");
		sqlResumo.append("  LEFT JOIN tipo_caracteristica tpc ON ");
		sqlResumo.append("    tpc.oid_tipo_caracteristica = pcb.oid_tipo_caracteristica ");
		sqlResumo.append("  INNER JOIN pleito ple ON pcb.oid_pleito = ple.oid_pleito ");
		sqlResumo.append("    AND pcb.oid_empresa = ple.oid_empresa ");
		sqlResumo.append("  INNER JOIN tipo_pleito tpp ON ple.oid_tipo_pleito = tpp.oid_tipo_pleito ");
		// The LEFT JOIN to tipo_caracteristica behaves as an inner join here. A NULL ind_tipo_base
		// fails the <> test, so characteristics without a type are excluded along with OUTROS.
		sqlResumo.append("WHERE tpc.ind_tipo_base <> :tipoOutros ");
		if (idEmpresa != null) {
			sqlResumo.append(" AND pc.oid_empresa = :idEmpresa ");
		}
		sqlResumo.append("AND pc.nro_revisao = ple.nro_revisao_aprovada ");
		sqlResumo.append("GROUP BY tpp.des_tipo_pleito, tpc.ind_tipo_base, pc.ind_status, tpp.nro_ordem ");
		// UNION removes duplicate rows. The 'A' and 'O' marker keeps rows of the two halves
		// distinct, and GROUP BY already makes rows within each half distinct.
		sqlResumo.append("UNION ");
		sqlResumo.append("SELECT");
		sqlResumo.append("  'O',");
		sqlResumo.append("    tpp.des_tipo_pleito, ");
		sqlResumo.append("    tpc.ind_tipo_base,  ");
		sqlResumo.append("    pc.ind_status,");
		sqlResumo.append("    tpp.nro_ordem,");
		sqlResumo.append("    null,");
		sqlResumo.append("    SUM(val_orcamento) AS total_orcado ");
		sqlResumo.append("FROM pleito_caracteristica pc ");
		sqlResumo.append(" INNER JOIN pleito_caracteristica_base pcb ON ");
		sqlResumo.append("   pc.seq_caracteristica = pcb.seq_caracteristica ");
		sqlResumo.append("   AND pc.oid_pleito = pcb.oid_pleito AND pc.oid_empresa = pcb.oid_empresa ");
		sqlResumo.append("  LEFT JOIN tipo_caracteristica tpc ON ");
		sqlResumo.append("    tpc.oid_tipo_caracteristica = pcb.oid_tipo_caracteristica ");
		sqlResumo.append(" INNER JOIN pleito ple ON pcb.oid_pleito = ple.oid_pleito ");
		sqlResumo.append("   AND pcb.oid_empresa = ple.oid_empresa ");
		sqlResumo.append(" INNER JOIN tipo_pleito tpp ON ple.oid_tipo_pleito = tpp.oid_tipo_pleito ");
		sqlResumo.append("WHERE tpc.ind_tipo_base <> :tipoOutros ");
		if (idEmpresa != null) {
			sqlResumo.append("AND pc.oid_empresa = :idEmpresa ");
		}
		sqlResumo.append("AND pc.nro_revisao = ple.nro_revisao_orcada ");
		sqlResumo.append("GROUP BY tpp.des_tipo_pleito, tpc.ind_tipo_base, pc.ind_status, tpp.nro_ordem ");
		// This sorts by nro_ordem, ind_tipo_base and ind_status, and the ORDER BY applies to the
		// combined UNION result.
		sqlResumo.append("ORDER BY 5, 3, 4 ;");
		Query qryRev = em.createNativeQuery(sqlResumo.toString());
		qryRev.setParameter("tipoOutros", TipoCaracteristicaPleito.OUTROS.getCode());
		if (idEmpresa != null) {
			qryRev.setParameter("idEmpresa", idEmpresa);
		}
		return qryRev.getResultList();
	}

	/**
	 * Obter a soma do percentual orcado de todas as concessoes.
	 * @param idEmpresa O id da {@link Empresa}
	 * @return Um array contendo dois indices
	 *   indice <b>0</b>: percentual de investimentos totais
	 *   indice <b>1</b>: percentual de custos operacioanis
	 */
	public Object[] findSumPerOriginalByEmpresa(Integer idEmpresa) {
		// An aggregate without GROUP BY always returns exactly one row. With no matching empresa
		// both sums are null, which gives an array of two nulls.
		StringBuilder sqlEmp = new StringBuilder();
		sqlEmp.append(" SELECT ");
		sqlEmp.append("   SUM(perOriginalInvestimento) AS totalPerInvest ");
		sqlEmp.append("  ,SUM(perOriginalCustosOperacionais) AS totalPerCustos ");
		sqlEmp.append(" FROM Empresa emp ");
		// A null idEmpresa sums across every empresa.
		if (idEmpresa != null) {
			sqlEmp.append(" WHERE emp.id = :idEmpresa ");
		}
		Query qryRev = em.createQuery(sqlEmp.toString());
		if (idEmpresa != null) {
			qryRev.setParameter("idEmpresa", idEmpresa);
		}
		try {
			return (Object[]) qryRev.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Exclui uma {@link CaracteristicaPleitoBase}.
	 * @param base O objeto a ser excluido
	 */
	public void deleteCaracteristicaBase(CaracteristicaPleitoBase base) {
		em.remove(base);
	}

	/**
	 * Exclui a base de todas as caracteristicas pela sua revisao.
	 * @param idEmpresa O id da empresa
	 * @param idPleito O id do pleito
	 * @param revisao  O numero da revisao
	 * @return Quantidade de registros excluidos
	 */
	public Integer deleteCaracteristicaBaseByRevisao(Integer idEmpresa, 
			Integer idPleito, Integer revisao) {
		StringBuilder sqlDelBase = new StringBuilder();
		sqlDelBase.append(" DELETE FROM CaracteristicaPleitoBase ");
		sqlDelBase.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelBase.append("   AND id.idPleito = :idPleito ");
		// This filters on the revisao property, not on a key part, so every base created in that
		// revision is removed, whatever its sequence.
		sqlDelBase.append("   AND revisao = :revisao ");
		Query qryDelBase = em.createQuery(sqlDelBase.toString());
		qryDelBase.setParameter("idEmpresa", idEmpresa);
		qryDelBase.setParameter("idPleito", idPleito);
		qryDelBase.setParameter("revisao", revisao);
		return qryDelBase.executeUpdate();
	}

	/**
	 * Exclui uma {@link CaracteristicaPleito}.
	 * @param caracteristica O objeto a ser excluido
	 */
	public void deleteCaracteristica(CaracteristicaPleito caracteristica) {
		em.remove(caracteristica);
	}

	/**
	 * Exclui todas as {@link CaracteristicaPleitoBase} de um pleito.
	 * @param idEmpresa O id da empresa
	 * @param idPleito O id do pleito
	 * @return Quantidade de registros excluidos
	 */
	public Integer deleteCaracteristicasBase(Integer idEmpresa, Integer idPleito) {
		StringBuilder sqlDelete = new StringBuilder();
		// This is a bulk delete of every base of the pleito across all revisions, and loaded
		// instances stay in the persistence context.
		sqlDelete.append(" DELETE FROM CaracteristicaPleitoBase ");
		sqlDelete.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelete.append("   AND id.idPleito = :idPleito ");
		Query qryDelete = em.createQuery(sqlDelete.toString());
		qryDelete.setParameter("idEmpresa", idEmpresa);
		qryDelete.setParameter("idPleito", idPleito);
		return qryDelete.executeUpdate();
	}

	/**
	 * Exclui todas as {@link CaracteristicaPleito} de um pleito.
	 * @param idEmpresa O id da empresa
	 * @param idPleito O id do Pleito
	 * @return Quantidade de registros excluidos
	 */
	public Integer deleteCaracteristicas(Integer idEmpresa, Integer idPleito) {
		StringBuilder sqlDelete = new StringBuilder();
		// This is a bulk delete of the characteristics in every revision, and loaded instances
		// stay in the persistence context.
		sqlDelete.append(" DELETE FROM CaracteristicaPleito ");
		sqlDelete.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelete.append("   AND id.idPleito = :idPleito ");
		Query qryDelete = em.createQuery(sqlDelete.toString());
		qryDelete.setParameter("idEmpresa", idEmpresa);
		qryDelete.setParameter("idPleito", idPleito);
		return qryDelete.executeUpdate();
	}

	/**
	 * Exclui um {@link PleitoArquivo}.
	 * @param arquivoPleito O objeto a ser excluido
	 */
	public void deleteArquivo(PleitoArquivo arquivoPleito) {
		em.remove(arquivoPleito);
	}

	/**
	 * Exclui todas os arquivos de um pleito.
	 * @param idEmpresa O id da empresa
	 * @param idPleito O id do pleito
	 * @return Quantidade de registros excluidos
	 */
	public Integer deleteArquivos(Integer idEmpresa, Integer idPleito) {
		StringBuilder sqlDelete = new StringBuilder();
		// This is a bulk delete, so loaded PleitoArquivo instances stay in the persistence context
		// and no cascade runs.
		sqlDelete.append(" DELETE FROM PleitoArquivo ");
		sqlDelete.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelete.append("   AND id.idPleito = :idPleito ");
		Query qryDelete = em.createQuery(sqlDelete.toString());
		qryDelete.setParameter("idEmpresa", idEmpresa);
		qryDelete.setParameter("idPleito", idPleito);
		return qryDelete.executeUpdate();
	}

	/**
	 * Consulta todos os {@link PleitoArquivo} por diversos filtros.
	 * @param idEmpresa O id da empresa, usado quando o filtro de multiplas empresas estiver vazio
	 * @param dataInicial A data inicial do arquivo
	 * @param dataFinal A data final do arquivo
	 * @param tiposArquivo A lista de tipos para consultar
	 * @param empresas O filtro de empresas para consultar
	 * @param descricaoPleito Filtra pela descricao do pleito
	 * @param descricaoArquivo Filtra pela descricao do arquivo
	 * @return Uma lista de {@link PleitoArquivo}, ou null se nenhuma descricao for informada
	 */
	public List<PleitoArquivo> findAnexosArquivos(Integer idEmpresa, LocalDate dataInicial, LocalDate dataFinal,
			List<String> tiposArquivo, List<Integer> empresas, String descricaoPleito, String descricaoArquivo) {
		
		// This returns null, not an empty list, when neither description is given, so the other
		// filters alone never run a query.
		if ((descricaoPleito == null || descricaoPleito.isEmpty()) &&
				(descricaoArquivo == null || descricaoArquivo.isEmpty())) {
			return null;
		}
		StringBuilder sqlAnex = new StringBuilder();
		sqlAnex.append(" FROM PleitoArquivo arq");
		sqlAnex.append("   JOIN FETCH arq.usuario ");
		sqlAnex.append("   JOIN FETCH arq.pleito ");
		// A non-empty empresas list takes precedence, and idEmpresa is then ignored.
		if (empresas != null && !empresas.isEmpty()) {
			sqlAnex.append(" WHERE arq.id.idEmpresa IN (:empresas) ");
		} else {
			sqlAnex.append(" WHERE  arq.id.idEmpresa = :idEmpresa ");
		}
		// The date filter applies only when both bounds are given.
		if (dataInicial != null && dataFinal != null) {
			sqlAnex.append(" AND arq.datHorCadastro BETWEEN :dataInicial AND :dataFinal ");
		}
		if (tiposArquivo != null && !tiposArquivo.isEmpty()) {
			sqlAnex.append(" AND ( ");
			int idxExt = 0;
			// Empty extensions are skipped, and the binding loop below skips the same entries with
			// its own counter, so placeholder numbers stay aligned. For example, ["pdf", "",
			// "xls"] yields :extensao_0 and :extensao_1.
			for (String extensao : tiposArquivo) {
				if (extensao.isEmpty()) {
					continue;
				}
				if (idxExt > 0) {
					sqlAnex.append(" OR ");
				}
				sqlAnex.append(" UPPER(arq.anexo.nome) LIKE ");
				sqlAnex.append(String.format(":extensao_%d ", idxExt));
				idxExt++;
			}
			if (idxExt == 0) {
				sqlAnex.append(" 1 = 1 ");
			}
			sqlAnex.append(" ) ");
		}
		if (descricaoArquivo != null && descricaoArquivo.length() > 0) {
			sqlAnex.append(" AND ( ");
			sqlAnex.append("    UPPER(arq.anexo.descricao) LIKE :descricaoArquivo )");
		}
		if (descricaoPleito != null && descricaoPleito.length() > 0) {
			sqlAnex.append(" AND ( ");
			sqlAnex.append("   UPPER(arq.pleito.descricao) LIKE :descricaoPleito )");
		}
		Query qryAnex = em.createQuery(sqlAnex.toString());
		if (idEmpresa != null && (empresas == null || empresas.isEmpty())) {
			qryAnex.setParameter("idEmpresa", idEmpresa);
		}
		if (dataInicial != null && dataFinal != null) {
			qryAnex.setParameter("dataInicial", dataInicial.atStartOfDay());
			// LocalTime.MAX (23:59:59.999999999) stretches the final day to its end, so files
			// registered at any time on dataFinal are included.
			qryAnex.setParameter("dataFinal", dataFinal.atTime(LocalTime.MAX));
		}
		if (tiposArquivo != null && !tiposArquivo.isEmpty()) {
			int idxParm = 0;
			for (String extensao : tiposArquivo) {
				if (!extensao.isEmpty()) {
					// For "pdf" the pattern is "%.PDF%", which matches ".PDF" anywhere in the
					// upper-cased name, so both "A.PDF" and "A.PDF.ZIP" match.
					qryAnex.setParameter(String.format("extensao_%d", idxParm++), 
							String.format("%%.%s%%", extensao.toUpperCase()));
				}
			}
		}
		if (empresas != null && !empresas.isEmpty()) {
			qryAnex.setParameter("empresas", empresas);
		}
		if (descricaoArquivo != null && !descricaoArquivo.isEmpty()) {
			qryAnex.setParameter("descricaoArquivo", "%" + descricaoArquivo.toUpperCase() + "%");
		}
		if (descricaoPleito != null && !descricaoPleito.isEmpty()) {
			qryAnex.setParameter("descricaoPleito", "%" + descricaoPleito.toUpperCase() + "%");
		}
		return qryAnex.getResultList();
	}

	/**
	 * Obtem todos os anexos do historico por diversos filtros.
	 * @param idEmpresa O id da empresa
	 * @param nroDocumento O numero do documento de filtro
	 * @param nroProtocolo O numero do protocolo de filtro
	 * @param dataInicial A data inicial do arquivo
	 * @param dataFinal A data final do arquivo
	 * @param tiposArquivo A lista de tipos para consultar
	 * @param empresas O filtro de empresas para consultar
	 * @param descricaoPleito Filtra pela descricao do pleito
	 * @param descricaoArquivo Filtra pela descricao do arquivo
	 * @return Uma lista de {@link HistoricoPleito}
	 */
	public List<HistoricoPleito> findAnexosHistoricos(Integer idEmpresa, String nroDocumento, String nroProtocolo,
			LocalDate dataInicial, LocalDate dataFinal, List<String> tiposArquivo, List<Integer> empresas, 
			String descricaoPleito, String descricaoArquivo) {
		// The inner fetch join returns only entries whose pleito exists, while the attachment is
		// optional.
		StringBuilder sqlAnex = new StringBuilder();
		sqlAnex.append(" FROM HistoricoPleito hst");
		sqlAnex.append("   JOIN FETCH hst.pleito ");
		sqlAnex.append("   LEFT JOIN FETCH hst.anexo ");
		if (empresas != null && !empresas.isEmpty()) {
			sqlAnex.append(" WHERE hst.id.idEmpresa IN (:empresas) ");
		} else {
			sqlAnex.append(" WHERE  hst.id.idEmpresa = :idEmpresa ");
		}
		// The date filter applies only when both bounds are given. It filters on the upload
		// timestamp, not on the registration timestamp.
		if (dataInicial != null && dataFinal != null) {
			sqlAnex.append(" AND hst.anexo.datHorUpload  BETWEEN :dataInicial AND :dataFinal ");
		}
		if (tiposArquivo != null && !tiposArquivo.isEmpty()) {
			sqlAnex.append(" AND ( ");
			int idxExt = 0;
			for (String extensao : tiposArquivo) {
				if (extensao.isEmpty()) {
					continue;
				}
				if (idxExt > 0) {
					sqlAnex.append(" OR ");
				}
				sqlAnex.append(" UPPER(hst.anexo.nome) LIKE ");
				sqlAnex.append(String.format(" :extensao_%d ", idxExt));
				idxExt++;
			}
			if (idxExt == 0) {
				sqlAnex.append(" 1 = 1 ");
			}
			sqlAnex.append(" ) ");
		}
		// Document and protocol numbers are matched as upper-cased substrings.
		if (nroDocumento != null && nroDocumento.length() > 0) {
			sqlAnex.append(" AND ( ");
			sqlAnex.append("   UPPER(hst.nroDocumento) LIKE :nroDocumento )");
		}
		if (descricaoArquivo != null && descricaoArquivo.length() > 0) {
			sqlAnex.append(" AND ( ");
			sqlAnex.append("   UPPER(hst.descricaoArquivo) LIKE :descricaoArquivo )");
		}
		if (descricaoPleito != null && descricaoPleito.length() > 0) {
			sqlAnex.append(" AND ( ");
			sqlAnex.append("   UPPER(hst.pleito.descricao) LIKE :descricaoPleito )");
		}
		if (nroProtocolo != null && nroProtocolo.length() > 0) {
			sqlAnex.append(" AND ( ");
			sqlAnex.append("      UPPER(hst.nroProtocolo) LIKE :nroProtocolo ) ");
		}
		Query qryAnex = em.createQuery(sqlAnex.toString());
		if (idEmpresa != null && (empresas == null || empresas.isEmpty())) {
			qryAnex.setParameter("idEmpresa", idEmpresa);
		}
		if (dataInicial != null && dataFinal != null) {
			qryAnex.setParameter("dataInicial", dataInicial.atStartOfDay());
			qryAnex.setParameter("dataFinal", dataFinal.atTime(LocalTime.MAX));
		}
		if (tiposArquivo != null && !tiposArquivo.isEmpty()) {
			int idxParm = 0;
			for (String extensao : tiposArquivo) {
				if (!extensao.isEmpty()) {
					// For "pdf" the pattern is "%.PDF". Unlike findAnexosArquivos, the extension
					// must end the upper-cased file name, so "A.PDF.ZIP" does not match.
					qryAnex.setParameter(String.format("extensao_%d", idxParm++), 
							"%." + extensao.toUpperCase());
				}
			}
		}
		if (empresas != null && !empresas.isEmpty()) {
			qryAnex.setParameter("empresas", empresas);
		}
		if (nroDocumento != null && !nroDocumento.isEmpty()) {
			qryAnex.setParameter("nroDocumento", "%" + nroDocumento.toUpperCase() + "%");
		}
		if (descricaoPleito != null && !descricaoPleito.isEmpty()) {
			qryAnex.setParameter("descricaoPleito", "%" + descricaoPleito.toUpperCase() + "%");
		}
		if (descricaoArquivo != null && !descricaoArquivo.isEmpty()) {
			qryAnex.setParameter("descricaoArquivo", "%" + descricaoArquivo.toUpperCase() + "%");
		}
		if (nroProtocolo != null && !nroProtocolo.isEmpty()) {
			qryAnex.setParameter("nroProtocolo", "%" + nroProtocolo.toUpperCase() + "%");
		}
		return qryAnex.getResultList();
	}

	/**
	 * Obtem a soma do orcamento dos pleitos (por revisao orcada) agrupada por pleito e tipo base.
	 * @param idEmpresa O id da {@link Empresa}
	 * @return Um map com o id do pleito e o tipo base como chave, e o valor individualmente
	 */
	public Map<String, BigDecimal> findSumValoresOrcados(Integer idEmpresa) {
		StringBuilder sqlOrcRev = new StringBuilder();
		sqlOrcRev.append(" SELECT plb.oid_pleito, tpc.ind_tipo_base ");
		sqlOrcRev.append("   ,SUM(plc.val_orcamento) ");
		sqlOrcRev.append(" FROM pleito_caracteristica_base plb ");
		sqlOrcRev.append("  INNER JOIN tipo_caracteristica tpc ON ");
		sqlOrcRev.append("    tpc.oid_tipo_caracteristica = plb.oid_tipo_caracteristica ");
		sqlOrcRev.append("   LEFT JOIN pleito ple ON plb.oid_empresa = ple.oid_empresa ");
		sqlOrcRev.append("     AND plb.oid_pleito = ple.oid_pleito ");
		sqlOrcRev.append("   LEFT JOIN pleito_caracteristica plc ON plc.oid_empresa = plb.oid_empresa  ");
		sqlOrcRev.append(" \t   AND plc.oid_pleito = plb.oid_pleito ");
		sqlOrcRev.append(" \t   AND plc.seq_caracteristica = plb.seq_caracteristica  ");
		sqlOrcRev.append(" \t   AND plc.nro_revisao = ple.nro_revisao_orcada ");
		sqlOrcRev.append(" WHERE plb.oid_empresa = :idEmpresa ");
		// nro_revisao_orcada has one value per pleito, so grouping by it adds no rows: there is
		// one row per pleito and base type.
		sqlOrcRev.append(" GROUP BY plb.oid_empresa, plb.oid_pleito, ");
		sqlOrcRev.append("   tpc.ind_tipo_base, ple.nro_revisao_orcada ");
		sqlOrcRev.append(" ORDER BY plb.oid_empresa, plb.oid_pleito ");
		Query qryOrcRev = em.createNativeQuery(sqlOrcRev.toString());
		qryOrcRev.setParameter("idEmpresa", idEmpresa);
		Map<String, BigDecimal> converted = new HashMap<>(); 
		List<Object[]> result = qryOrcRev.getResultList();
		for (Object[] data : result) {
			if (data != null && data.length == 3) {
				BigDecimal totOrcado = BigDecimal.ZERO;
				// A base with no characteristic in the budgeted revision sums to null and is
				// stored as zero.
				if (data[2] != null) {
					totOrcado = new BigDecimal(data[2].toString());
				}
				// The key is "idPleito:tipoBase", so pleito 12 with base type INV becomes
				// "12:INV". The cast requires the driver to return oid_pleito as an Integer.
				converted.put(String.format("%d:%s", (Integer) data[0], data[1].toString()), totOrcado);
			}
		}
		return converted;
	}

	/**
	 * Obtem somente os dados de bridge.
	 * @param idEmpresa O id da empresa 
	 * @return A lista de Bridge
	 */
	public List<PleitoBridgeVO> findBridge(Integer idEmpresa) {
		StringBuilder sqlBridge = new StringBuilder();
		// Two halves are joined with UNION ALL, one fixed to base type INV and one to COP, so
		// every bridge with a revision appears twice, once per type. valAprovadoBridge sums
		// approved values at the bridge revision, and valAprovadoAtual sums them at the pleito's
		// approved revision. Either one is null when no characteristic of that type exists in that
		// revision.
		sqlBridge.append(" SELECT ");
		sqlBridge.append("   plb.oid_empresa AS idEmpresa, plb.oid_pleito AS idPleito,  ");
		sqlBridge.append("   plb.des_documento AS documento,  ");
		sqlBridge.append("   ple.nro_item_per AS itemPer,  ");
		sqlBridge.append("   ple.des_pleito AS descricao, 1 AS bridge, ");
		sqlBridge.append("   (SELECT SUM(plc.val_aprovado) FROM pleito_caracteristica plc  ");
		sqlBridge.append("     INNER JOIN pleito_caracteristica_base pcb1 ON plc.oid_empresa = pcb1.oid_empresa ");
		sqlBridge.append("       AND plc.oid_pleito = pcb1.oid_pleito ");
		sqlBridge.append("       AND plc.seq_caracteristica = pcb1.seq_caracteristica ");
		sqlBridge.append("     INNER JOIN tipo_caracteristica tpc1 ON tpc1.oid_tipo_caracteristica = pcb1.oid_tipo_caracteristica ");
		sqlBridge.append("       AND tpc1.ind_tipo_base = 'INV' "); // Pegar apenas INV para a bridge;
		sqlBridge.append("     WHERE plc.oid_empresa = plb.oid_empresa  ");
		sqlBridge.append("       AND plc.oid_pleito = plb.oid_pleito  ");
		sqlBridge.append("       AND plc.nro_revisao = plb.nro_revisao_bridge) AS valAprovadoBridge, ");
		sqlBridge.append("   (SELECT SUM(pca.val_aprovado) FROM pleito_caracteristica pca  ");
		sqlBridge.append("       INNER JOIN pleito_caracteristica_base pcb2 ON pca.oid_empresa = pcb2.oid_empresa ");
		sqlBridge.append("       AND pca.oid_pleito = pcb2.oid_pleito ");
		sqlBridge.append("       AND pca.seq_caracteristica = pcb2.seq_caracteristica ");
		sqlBridge.append("     INNER JOIN tipo_caracteristica tpc2 ON tpc2.oid_tipo_caracteristica = pcb2.oid_tipo_caracteristica ");
		sqlBridge.append("       AND tpc2.ind_tipo_base = 'INV' "); // Pegar apenas INV para a bridge
		sqlBridge.append("     WHERE pca.oid_empresa = plb.oid_empresa  ");
		sqlBridge.append("       AND pca.oid_pleito = plb.oid_pleito  ");
		sqlBridge.append("       AND pca.nro_revisao = ple.nro_revisao_aprovada) AS valAprovadoAtual,  ");
		sqlBridge.append("   'INV' AS tipoCaracteristica ");
		sqlBridge.append(" FROM pleito_bridge plb  ");
		sqlBridge.append(" INNER JOIN pleito ple ON plb.oid_empresa = ple.oid_empresa  ");
		sqlBridge.append("   AND plb.oid_pleito = ple.oid_pleito  ");
		sqlBridge.append(" WHERE ple.oid_empresa = :idEmpresa ");
		sqlBridge.append(" AND plb.nro_revisao_bridge IS NOT NULL  ");
		sqlBridge.append(" UNION ALL ");
		sqlBridge.append(" SELECT  ");
		sqlBridge.append("   plb.oid_empresa AS idEmpresa, plb.oid_pleito AS idPleito,  ");
		sqlBridge.append("   plb.des_documento AS documento,  ");
		sqlBridge.append("   ple.nro_item_per AS itemPer,  ");
		sqlBridge.append("   ple.des_pleito AS descricao, 1 AS bridge, ");
		sqlBridge.append("   (SELECT SUM(plc.val_aprovado) FROM pleito_caracteristica plc  ");
		sqlBridge.append("     INNER JOIN pleito_caracteristica_base pcb1 ON plc.oid_empresa = pcb1.oid_empresa ");
		sqlBridge.append("       AND plc.oid_pleito = pcb1.oid_pleito ");
		sqlBridge.append("       AND plc.seq_caracteristica = pcb1.seq_caracteristica ");
		sqlBridge.append("     INNER JOIN tipo_caracteristica tpc1 ON tpc1.oid_tipo_caracteristica = pcb1.oid_tipo_caracteristica ");
		sqlBridge.append("       AND tpc1.ind_tipo_base = 'COP' ");  // Pegar apenas CUSTO para a bridge
		sqlBridge.append("     WHERE plc.oid_empresa = plb.oid_empresa  ");
		sqlBridge.append("       AND plc.oid_pleito = plb.oid_pleito  ");
		sqlBridge.append("       AND plc.nro_revisao = plb.nro_revisao_bridge) AS valAprovadoBridge, ");
		sqlBridge.append("   (SELECT SUM(pca.val_aprovado) FROM pleito_caracteristica pca  ");
		sqlBridge.append("       INNER JOIN pleito_caracteristica_base pcb2 ON pca.oid_empresa = pcb2.oid_empresa ");
		sqlBridge.append("       AND pca.oid_pleito = pcb2.oid_pleito ");
		sqlBridge.append("       AND pca.seq_caracteristica = pcb2.seq_caracteristica ");
		sqlBridge.append("     INNER JOIN tipo_caracteristica tpc2 ON tpc2.oid_tipo_caracteristica = pcb2.oid_tipo_caracteristica ");
		sqlBridge.append("       AND tpc2.ind_tipo_base = 'COP' "); // Pegar apenas CUSTO para a bridge
		sqlBridge.append("     WHERE pca.oid_empresa = plb.oid_empresa  ");
		sqlBridge.append("       AND pca.oid_pleito = plb.oid_pleito  ");
		sqlBridge.append("       AND pca.nro_revisao = ple.nro_revisao_aprovada) AS valAprovadoAtual,  ");
		sqlBridge.append("   'COP' AS tipoCaracteristica ");
		sqlBridge.append(" FROM pleito_bridge plb  ");
		sqlBridge.append(" INNER JOIN pleito ple ON plb.oid_empresa = ple.oid_empresa  ");
		sqlBridge.append("   AND plb.oid_pleito = ple.oid_pleito  ");
		sqlBridge.append(" WHERE ple.oid_empresa = :idEmpresa ");
		sqlBridge.append(" AND plb.nro_revisao_bridge IS NOT NULL  ");
		// This sorts by empresa, pleito, document, PER item, description and the constant bridge
		// column. The INV and COP rows of one bridge end up next to each other, in no defined
		// order between them.
		sqlBridge.append(" ORDER BY 1, 2, 3, 4, 5, 6 ");
		Session hibSession = (Session) em.getDelegate();
		NativeQuery qryBridge = hibSession.createNativeQuery(sqlBridge.toString());
		// AliasToBeanResultTransformer fills PleitoBridgeVO properties by column alias, so each AS
		// name in both halves must match a property of that class exactly.
		qryBridge.setResultTransformer(new AliasToBeanResultTransformer(PleitoBridgeVO.class));
		// Declaring scalar types fixes the Java type handed to the transformer as Integer, String
		// or BigDecimal, whatever the driver returns for the literals and sums.
		qryBridge.addScalar("idEmpresa", StandardBasicTypes.INTEGER)
			.addScalar("idPleito", StandardBasicTypes.INTEGER)
			.addScalar("bridge", StandardBasicTypes.INTEGER)
			.addScalar("documento", StandardBasicTypes.STRING)
			.addScalar("itemPer", StandardBasicTypes.STRING)
			.addScalar("descricao", StandardBasicTypes.STRING)
			.addScalar("valAprovadoBridge", StandardBasicTypes.BIG_DECIMAL)
			.addScalar("valAprovadoAtual", StandardBasicTypes.BIG_DECIMAL)
			.addScalar("tipoCaracteristica", StandardBasicTypes.STRING);
		// The :idEmpresa placeholder appears in both halves and is bound once by name.
		if (idEmpresa != null) {
			qryBridge.setParameter("idEmpresa", idEmpresa);
		}
		return qryBridge.list();
	}

	/**
	 * Obter uma lista de caracteristicas por revisao.
	 * @param idEmpresa O id da empresa
	 * @param idPleito O id do pleito
	 * @param revisao A revisao da caracteristica
	 * @return Uma lista de {@link CaracteristicaPleito}
	 */
	public List<CaracteristicaPleito> findCaracteristicaByRevisao(Integer idEmpresa, Integer idPleito, 
			Integer revisao) {
		StringBuilder sqlRev = new StringBuilder();
		sqlRev.append(" FROM CaracteristicaPleito car ");
		sqlRev.append(" WHERE car.id.idPleito = :idPleito ");
		sqlRev.append("   AND car.id.idEmpresa = :idEmpresa ");
		sqlRev.append("   AND car.id.revisao = :revisao ");
		Query qryRev = em.createQuery(sqlRev.toString());
		qryRev.setParameter("idPleito", idPleito);
		qryRev.setParameter("idEmpresa", idEmpresa);
		qryRev.setParameter("revisao", revisao);
		try {
			// An empty result comes back as an empty list.
			return qryRev.getResultList();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Consulta todas as caracteristicas por item PER.
	 * @param idEmpresa O id da empresa
	 * @param idItemPer O id do item PER
	 * @return Uma lista dos {@link CaracteristicaPleitoBase}
	 */
	public List<CaracteristicaPleitoBase> findCaracteristicasByItemPer(Integer idEmpresa, Integer idItemPer) {
		StringBuilder sqlCpb = new StringBuilder();
		sqlCpb.append(" FROM CaracteristicaPleitoBase cpb ");
		sqlCpb.append(" WHERE cpb.id.idEmpresa = :idEmpresa ");
		sqlCpb.append("   AND cpb.idItemPer = :idItemPer ");
		sqlCpb.append(" ORDER BY id.idEmpresa, id.idPleito ");
		Query qryCpb = em.createQuery(sqlCpb.toString());
		qryCpb.setParameter("idEmpresa", idEmpresa);
		qryCpb.setParameter("idItemPer", idItemPer);
		return qryCpb.getResultList();
	}

	/**
	 * Consulta o maior numero sequencial do arquivo no historico.
	 * @param idEmpresa O id da empresa
	 * @param idPleito O id do pleito
	 * @return O numero de sequencia a ser usado no proximo arquivo
	 */
	public Integer getNextSeqArquivoHistorico(Integer idEmpresa, Integer idPleito) {
		StringBuilder sqlMax = new StringBuilder();
		// This uses seqArquivo, a counter separate from the history sequence. Entries with a null
		// seqArquivo are ignored by MAX and do not advance it, and the result is 1 when no value
		// exists.
		sqlMax.append(" SELECT MAX(hst.seqArquivo)");
		sqlMax.append(" FROM HistoricoPleito hst ");
		sqlMax.append(" WHERE hst.id.idPleito = :idPleito ");
		sqlMax.append("   AND hst.id.idEmpresa = :idEmpresa ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idPleito", idPleito);
		qryMax.setParameter("idEmpresa", idEmpresa);
		Integer lastHst = null;
		try {
			lastHst = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastHst = null;
		}
		return lastHst == null ? 1 : ++lastHst;
	}

	/**
	 * Atualiza uma entidade {@link Pleito} para apontar para o ultimo historico
	 * @param idPleito O id do {@link Pleito}
	 * @param idEmpresa O id da concessao
	 * @param seqUltData A sequencia da data
	 * @param isExterno Se o pleito e externo
	 * @return Quantidade de registros atualizados
	 */
	public Integer updatePleitoHistorico(Integer idPleito, Integer idEmpresa, Integer seqUltData, Boolean isExterno) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Pleito SET ");
		// isExterno is unboxed, so it must not be null. It selects which pointer is updated: the
		// last external history entry or the last history entry overall.
		if (isExterno) {
			sqlUpd.append("   seqUltimoHistoricoExterno = :seqUltData ");
		} else {
			sqlUpd.append("   seqUltimoHistorico = :seqUltData ");
		}
		sqlUpd.append(" WHERE id.idPleito = :idPleito ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idPleito", idPleito);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("seqUltData", seqUltData);
		return qryUpd.executeUpdate();
	}

	/**
	 * Consulta o resumo dos maiores pleitos (por ranking) de acordo com os
	 * filtros passados.
	 * @param empresas O filtro das empresas para a consulta
	 * @param tiposPleito O filtro dos tipos de pleitos para a consulta
	 * @return Uma lista com os seguintes valores: <br>
	 *   0: A descricao do pleito <br>
	 *   1: O id do pleito <br>
	 *   2: O ranking do pleito
	 */
	public List<Object[]> findMaioresPleitos(List<Integer> empresas, List<Integer> tiposPleito) {
		StringBuilder sqlSumm = new StringBuilder();
		sqlSumm.append(" SELECT ple.des_pleito, ple.oid_pleito, ple.val_ranking ");
		sqlSumm.append("   FROM pleito ple ");
		// empresas is always bound, so callers must pass it. Pleitos without a ranking are left
		// out, and the highest ranking comes first.
		sqlSumm.append("   WHERE ple.oid_empresa  IN (:empresas) ");
		sqlSumm.append("     AND ple.val_ranking IS NOT NULL ");
		if (tiposPleito != null && !tiposPleito.isEmpty()) {
			sqlSumm.append("   AND ple.oid_tipo_pleito  IN (:tiposPleito) ");
		}
		sqlSumm.append(" ORDER BY ple.val_ranking DESC ");
		Query qrySumm = em.createNativeQuery(sqlSumm.toString());
		qrySumm.setParameter("empresas", empresas);
		if (tiposPleito != null && !tiposPleito.isEmpty()) {
			qrySumm.setParameter("tiposPleito", tiposPleito);
		}
		return qrySumm.getResultList();
	}

	/**
	 * Consulta os pleitos por seu status, agrupando a quantidade
	 * @param empresas O filtro para pesquisa das empresas
	 * @param tiposPleito O tipo dos pleitos
	 * @return Uma lista com o resumo, onde <br>
	 * 0: Descricao do status <br>
	 * 1: Quantidade de status a ser considerado
	 */
	public List<Object[]> findPleitosByStatus(List<Integer> empresas, List<Integer> tiposPleito) {
		StringBuilder sqlSumm = new StringBuilder();
		// This counts per status description. Pleitos without a status are dropped by the INNER
		// JOIN, and statuses sharing a description are merged into one row.
		sqlSumm.append(" SELECT sts.des_status ");
		sqlSumm.append("   ,COUNT(*) AS qtd    ");
		sqlSumm.append(" FROM pleito plt       ");
		sqlSumm.append("   INNER JOIN pleito_status sts ON          ");
		sqlSumm.append("     plt.oid_status_pleito = sts.oid_status ");
		sqlSumm.append(" WHERE plt.oid_empresa  IN (:empresas)      ");
		if (tiposPleito != null && !tiposPleito.isEmpty()) {
			sqlSumm.append("   AND plt.oid_tipo_pleito IN (:tiposPleito) ");
		}
		sqlSumm.append(" GROUP BY sts.des_status ");
		Query qrySumm = em.createNativeQuery(sqlSumm.toString());
		qrySumm.setParameter("empresas", empresas);
		if (tiposPleito != null && !tiposPleito.isEmpty()) {
			qrySumm.setParameter("tiposPleito", tiposPleito);
		}
		return qrySumm.getResultList();
	}

	/**
	 * Consulta os tipos de desequilibrios dos pleitos, e a quantidade correspondente
	 * a cada um dos tipos. Os tipos retornados sao os <b>descritivos</b>.
	 * @param empresas O filtro das empresas a ser considerado
	 * @param tiposPleito O tipo dos pleitos que deve ser considerado
	 * @return Uma lista com o resumo, onde <br>
	 * 0: A descricao do tipo de desequilibrio <br>
	 * 1: A quantidade de pleitos com este tipo de desequilibrio
	 */
	public List<Object[]> findPleitosByDesequilibrioQtd(List<Integer> empresas, List<Integer> tiposPleito) {
		StringBuilder sqlSumm = new StringBuilder();
		// This counts per imbalance description. Pleitos without a type are dropped by the INNER
		// JOIN, and types sharing a description are merged.
		sqlSumm.append(" SELECT sts.des_tipo ");
		sqlSumm.append("   ,COUNT(*) AS qtd  ");
		sqlSumm.append(" FROM pleito plt ");
		sqlSumm.append("   INNER JOIN pleito_tipo_desequilibrio sts ON ");
		sqlSumm.append("        plt.oid_tipo_desequilibrio = sts.oid_tipo ");
		sqlSumm.append("   WHERE plt.oid_empresa  IN (:empresas) ");
		if (tiposPleito != null && !tiposPleito.isEmpty()) {
			sqlSumm.append("   AND plt.oid_tipo_pleito  IN (:tiposPleito) ");
		}
		sqlSumm.append(" GROUP BY sts.des_tipo ");
		Query qrySumm = em.createNativeQuery(sqlSumm.toString());
		qrySumm.setParameter("empresas", empresas);
		if (tiposPleito != null && !tiposPleito.isEmpty()) {
			qrySumm.setParameter("tiposPleito", tiposPleito);
		}
		return qrySumm.getResultList();
	}

	/**
	 * Consulta o valor do orcamento por cada um dos
	 * tipos de desequilibrios dos pleitos.
	 * @param empresas O filtro de {@link Empresa}
	 * @param tiposPleito o filtro dos tipos de pleito
	 * @return Uma lista com os tipos de desequilibrio e o valor correspondente
	 *  0: O tipo de desequilibrio <br>
	 *  1: O valor correspondente
	 */
	public List<Object[]> findPleitosByDesequilibrioValor(List<Integer> empresas, List<Integer> tiposPleito) {
		StringBuilder sqlSumm = new StringBuilder();
		sqlSumm.append(" SELECT dsq.des_tipo");
		sqlSumm.append("   ,SUM(val_orcamento) AS val_orcamento ");
		sqlSumm.append(" FROM pleito_caracteristica cpt ");
		sqlSumm.append("   INNER JOIN pleito_caracteristica_base cpb ON ");
		sqlSumm.append("        cpt.oid_empresa = cpb.oid_empresa ");
		sqlSumm.append("    AND cpt.oid_pleito = cpb.oid_pleito ");
		sqlSumm.append("    AND cpt.seq_caracteristica = cpb.seq_caracteristica ");
		sqlSumm.append("   INNER JOIN pleito ple ON cpb.oid_empresa = ple.oid_empresa ");
		sqlSumm.append("    AND cpb.oid_pleito = ple.oid_pleito ");
		sqlSumm.append("   INNER JOIN pleito_tipo_desequilibrio dsq ON ple.oid_tipo_desequilibrio = dsq.oid_tipo ");
		sqlSumm.append("   WHERE cpt.oid_empresa  IN (:empresas) ");
		if (tiposPleito != null && !tiposPleito.isEmpty()) {
			sqlSumm.append("   AND ple.oid_tipo_pleito  IN (:tiposPleito) ");
		}
		sqlSumm.append(" GROUP BY dsq.des_tipo");
		Query qrySumm = em.createNativeQuery(sqlSumm.toString());
		qrySumm.setParameter("empresas", empresas);
		if (tiposPleito != null && !tiposPleito.isEmpty()) {
			qrySumm.setParameter("tiposPleito", tiposPleito);
		}
		return qrySumm.getResultList();
	}

	/**
	 * Atualiza os valores de VPL de um {@link Pleito}.
	 * @param idPleito O id do pleito a ser atualizado
	 * @param idEmpresa O id da {@link Empresa}
	 * @param valVplPleitoContrato O valor de VPL do pleito no contrato
	 * @param valVplPleitoAtual O valor de VPL do pleito atualizado
	 * @param valVplAprovadoContrato O valor de VPL aprovado no contrato
	 * @param valVplAprovadoAtual O valor de VPL aprovado na revisao atual
	 * @return Total de registros afetados
	 */
	public int updateVplPleito(Integer idPleito, Integer idEmpresa, BigDecimal valVplPleitoContrato, 
			BigDecimal valVplPleitoAtual, BigDecimal valVplAprovadoContrato, BigDecimal valVplAprovadoAtual) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE Pleito SET ");
		sqlUpd.append("   valVplPleitoContrato = :valVplPleitoCtr ");
		sqlUpd.append("  ,valVplPleitoAtual = :valVplPleitoAtu ");
		sqlUpd.append("  ,valVplAprovadoContrato = :valVplAprovaCtr ");
		sqlUpd.append("  ,valVplAprovadoAtual = :valVplAprovaAtu ");
		sqlUpd.append(" WHERE id.idPleito = :idPleito ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("valVplPleitoCtr", valVplPleitoContrato);
		qryUpd.setParameter("valVplPleitoAtu", valVplPleitoAtual);
		qryUpd.setParameter("valVplAprovaCtr", valVplAprovadoContrato);
		qryUpd.setParameter("valVplAprovaAtu", valVplAprovadoAtual);
		qryUpd.setParameter("idPleito", idPleito);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		int count = qryUpd.executeUpdate();
		// This writes pending changes of managed entities after the bulk update. A loaded Pleito
		// instance still holds the old VPL values.
		em.flush();
		return count;
	}

	/**
	 * Consulta os valores de VPL orcado e aprovado para todas as caracteristicas
	 * de um determinado pleito
	 * @param idPleito O id do pleito a ser consultado
	 * @param idEmpresa A cncessao a que pertence o pleito
	 * @param revisaoOrcada A revisao em que ele foi orcado
	 * @param revisaoAprovada A revisao em que ele foi aprovado
	 * @return Uma lista dos objetos resultantes
	 */
	public List<Object[]> findVplOrcadoAprovado(Integer idPleito, Integer idEmpresa,
			Integer revisaoOrcada, Integer revisaoAprovada) {
		// A missing budgeted revision returns null instead of a list.
		if (revisaoOrcada == null) {
			return null;
		}
		// Without an approved revision, both VPL columns come from the budgeted one. Budgeted
		// revision 2 with a null approved revision gives vpl_inicial and vpl_atual from revision
		// 2.
		if (revisaoAprovada == null) {
			revisaoAprovada = revisaoOrcada;
		}
		StringBuilder sqlVpl = new StringBuilder();
		// The columns are 0 seq_caracteristica, 1 the VPL at the budgeted revision and 2 the VPL
		// at the approved revision. Either VPL is null when the characteristic has no row in that
		// revision.
		sqlVpl.append("SELECT ");
		sqlVpl.append("   cpb.seq_caracteristica      ");
		sqlVpl.append("  ,cpan.val_vpl AS vpl_inicial ");
		sqlVpl.append("  ,cpat.val_vpl AS vpl_atual   ");
		sqlVpl.append(" FROM pleito_caracteristica_base cpb         ");
		sqlVpl.append("   LEFT JOIN pleito_caracteristica cpan ON   ");
		sqlVpl.append("         cpan.oid_empresa = cpb.oid_empresa  ");
		sqlVpl.append("     AND cpan.oid_pleito = cpb.oid_pleito    ");
		sqlVpl.append("     AND cpan.seq_caracteristica = cpb.seq_caracteristica ");
		sqlVpl.append("     AND cpan.nro_revisao = :revisaoOrcada   ");
		sqlVpl.append("   LEFT JOIN pleito_caracteristica cpat ON   ");
		sqlVpl.append("        cpat.oid_empresa = cpb.oid_empresa   ");
		sqlVpl.append("     AND cpat.oid_pleito = cpb.oid_pleito    ");
		sqlVpl.append("     AND cpat.seq_caracteristica = cpb.seq_caracteristica ");
		if (revisaoAprovada != null) {
			sqlVpl.append("     AND cpat.nro_revisao = :revisaoAprovada ");
		}
		sqlVpl.append("WHERE cpb.oid_empresa = :idEmpresa ");
		sqlVpl.append("  AND cpb.oid_pleito = :idPleito ");
		Query qryVpl = em.createNativeQuery(sqlVpl.toString());
		qryVpl.setParameter("revisaoOrcada", revisaoOrcada);
		if (revisaoAprovada != null) {
			qryVpl.setParameter("revisaoAprovada", revisaoAprovada);
		}
		qryVpl.setParameter("idPleito", idPleito);
		qryVpl.setParameter("idEmpresa", idEmpresa);
		return qryVpl.getResultList();
	}

	/**
	 * Consulta todas as caracteristicas de todos os pleitos de uma
	 * determinada {@link Empresa}.
	 * @param idEmpresa O id da {@link Empresa}
	 * @return Uma lista de {@link CaracteristicaPleito}
	 */
	public List<CaracteristicaPleito> findCaracteristicaPleitoByEmpresa(Integer idEmpresa) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM CaracteristicaPleito cpl ");
		sqlFind.append("   LEFT JOIN FETCH cpl.base as base ");
		sqlFind.append("   WHERE cpl.id.idEmpresa = :idEmpresa ");
		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		return qryFind.getResultList();
	}

	/**
	 * Salva o status de uma operacao da caracteristica
	 * @param idEmpresa O id da concessao
	 * @param idPleito O id do pleito
	 * @param seqCaractestica A sequencia da caracteristica
	 * @param statusCaracteristica O status a ser atualizado
	 */
	public void saveStatusCaracteristica(Integer idEmpresa, Integer idPleito, Integer seqCaractestica,
			Character statusCaracteristica) {
		// Because revisao is not in the filter, the status is written to every revision of this
		// characteristic. As this is a bulk update, loaded instances keep the old status.
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" UPDATE CaracteristicaPleito SET ");
		sqlUpd.append("   status = :status ");
		sqlUpd.append(" WHERE id.idPleito = :idPleito ");
		sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.sequencia = :seqCaract ");
		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("status", statusCaracteristica);
		qryUpd.setParameter("idPleito", idPleito);
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("seqCaract", seqCaractestica);
		qryUpd.executeUpdate();
	}

	/**
	 * Obtem uma {@link CaracteristicaPleito} pelo seu id.
	 * @param idEmpresa O id da {@link Empresa}
	 * @param idPleito O id do {@link Pleito}
	 * @param seqCaracteristica A sequencia da caracteristica
	 * @param revisao A revisao da caracteristica
	 * @return A Caracteristica ou <b>null</b> se nao houver registros
	 */
	public CaracteristicaPleito getCaracteristicaById(Integer idEmpresa, Integer idPleito, Integer seqCaracteristica,
			Integer revisao) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM CaracteristicaPleito cpl ");
		sqlId.append(" WHERE cpl.id.idEmpresa = :idEmpresa ");
		sqlId.append("   AND cpl.id.idPleito = :idPleito ");
		sqlId.append("   AND cpl.id.sequencia = :sequencia ");
		sqlId.append("   AND cpl.id.revisao = :revisao ");
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEmpresa", idEmpresa);
		qryId.setParameter("idPleito", idPleito);
		qryId.setParameter("sequencia", seqCaracteristica);
		qryId.setParameter("revisao", revisao);
		try {
			return (CaracteristicaPleito) qryId.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Obtem a lista de pleitos por item PER.
	 * @param idEmpresa O id da {@link Empresa}
	 * @param itemContratual O item Contratual
	 * @return Uma lista dos {@link Pleito}
	 */
	public List<Pleito> findPleitosByItemContrato(Integer idEmpresa, String itemContratual) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM Pleito plt ");
		sqlFind.append(" WHERE plt.id.idEmpresa = :idEmpresa ");
		// This is an exact match on itemPER, unlike the LIKE searches elsewhere in this class.
		sqlFind.append("   AND plt.itemPER = :itemContratual ");
		TypedQuery<Pleito> qryFind = em.createQuery(sqlFind.toString(), Pleito.class);
		qryFind.setParameter("idEmpresa", idEmpresa);
		qryFind.setParameter("itemContratual", itemContratual);
		return qryFind.getResultList();
	}
}
