package br.com.galmetec.gesconsys.business.dao.kartado;

import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamentoAnexo;
import br.com.galmetec.gesconsys.beans.kartado.TipoStatusAnexoKartado;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for appointment attachments. It keeps its own EntityManager reference for the JPQL
 * queries below.
 */
@Repository
public class KartadoApontamentoAnexoDAO extends SimpleJpaRepository<KartadoApontamentoAnexo, Integer> {

	private EntityManager em;

	public KartadoApontamentoAnexoDAO(EntityManager entityManager) {
		super(KartadoApontamentoAnexo.class, entityManager);
		em = entityManager;
	}

	/**
	 * Returns null for a null id or a missing row. Otherwise it refreshes the managed instance
	 * from the database, which discards any unflushed in-memory changes.
	 */
	public KartadoApontamentoAnexo recarregar(Integer id) {

		if (id == null) return null;

		Query qry = em.createQuery(" FROM KartadoApontamentoAnexo kaa WHERE kaa.id = :id ");
		qry.setParameter("id", id);

		List<KartadoApontamentoAnexo> linhas = qry.getResultList();

		if (linhas.isEmpty()) return null;

		KartadoApontamentoAnexo atual = linhas.get(0);

		em.refresh(atual);

		return atual;
	}

	/**
	 * Busca os anexos de um apontamento específico.
	 */
	@SuppressWarnings("unchecked")
	public List<KartadoApontamentoAnexo> findByApontamento(Integer idEmpresa, Integer idApontamento) {

		StringBuilder sql = new StringBuilder();
		sql.append(" FROM KartadoApontamentoAnexo kaa ");
		sql.append(" WHERE kaa.idEmpresa = :idEmpresa ");
		sql.append("   AND kaa.idApontamento = :idApontamento ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("idApontamento", idApontamento);

		return qry.getResultList();
	}

	/**
	 * Busca anexos de multiplos apontamentos em uma unica query (evita N+1).
	 *
	 * <p>Recebe uma lista de IDs de apontamento e retorna todos os seus anexos.
	 * Retorna lista vazia se nenhum ID for informado.
	 *
	 * @param idEmpresa tenant.
	 * @param idsApontamento IDs dos apontamentos.
	 * @return lista de anexos de todos os apontamentos informados.
	 */
	@SuppressWarnings("unchecked")
	public List<KartadoApontamentoAnexo> findByApontamentos(Integer idEmpresa, Collection<Integer> idsApontamento) {

		// Returns a new empty list without querying, so no query is ever built with an empty IN
		// list.
		if (idsApontamento == null || idsApontamento.isEmpty()) return new ArrayList<>();

		StringBuilder sql = new StringBuilder();
		sql.append(" FROM KartadoApontamentoAnexo kaa ");
		sql.append(" WHERE kaa.idEmpresa = :idEmpresa ");
		sql.append("   AND kaa.idApontamento IN (:idsApontamento) ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("idsApontamento", idsApontamento);

		return qry.getResultList();
	}

	/**
	 * Busca anexos pendentes de upload para um tenant (retry).
	 *
	 * <p>Retorna anexos com status PENDENTE ou ERRO que ainda nao atingiram
	 * MAX_TENTATIVAS.
	 *
	 * @param idEmpresa tenant.
	 * @return lista de anexos elegiveis para retry.
	 */
	@SuppressWarnings("unchecked")
	public List<KartadoApontamentoAnexo> findPendentesUpload(Integer idEmpresa) {

		StringBuilder sql = new StringBuilder();
		sql.append(" FROM KartadoApontamentoAnexo kaa ");
		sql.append(" WHERE kaa.idEmpresa = :idEmpresa ");
		sql.append("   AND kaa.status IN (:pendente, :erro) ");
		sql.append("   AND kaa.numTentativas < :maxTentativas ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("pendente", TipoStatusAnexoKartado.PENDENTE.getCode());
		qry.setParameter("erro", TipoStatusAnexoKartado.ERRO.getCode());
		// Shares the retry limit with KartadoApontamentoDAO. Because the test is strictly
		// less-than 10, an attachment at 10 attempts is no longer returned.
		qry.setParameter("maxTentativas", KartadoApontamentoDAO.MAX_TENTATIVAS);

		return qry.getResultList();
	}

	/**
	 * Remove todos os anexos de um apontamento.
	 *
	 * <p>Operacao: DELETE via JPQL bulk.
	 */
	public int deleteByApontamento(Integer idApontamento) {

		// Filters by idApontamento only. A bulk delete bypasses the persistence context, so
		// already loaded instances stay in memory, and it needs an active transaction.
		Query qry = em.createQuery(" DELETE FROM KartadoApontamentoAnexo kaa WHERE kaa.idApontamento = :idApontamento ");
		qry.setParameter("idApontamento", idApontamento);

		return qry.executeUpdate();
	}

	/**
	 * Salva ou atualiza anexo, preenchendo dados de auditoria.
	 */
	public KartadoApontamentoAnexo save(KartadoApontamentoAnexo anexo, Integer idUsuario) {

		// A null id means insert and fills the creation fields; otherwise the update fields are
		// filled. Callers must use the instance merge returns, not the argument.
		if (anexo.getId() == null) {
			anexo.setDatHorCadastro(LocalDateTime.now());
			anexo.setIdUsuarioIns(idUsuario);
		}
		else {
			anexo.setDatHorAlteracao(LocalDateTime.now());
			anexo.setIdUsuarioUpd(idUsuario);
		}

		return em.merge(anexo);
	}

}
