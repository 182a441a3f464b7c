package br.com.galmetec.gesconsys.business.dao.kartado;

import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamento;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.kartado.TipoStatusBaixaKartado;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for appointments. It also holds the static rules that classify inventory link state.
 */
@Repository
public class KartadoApontamentoDAO extends SimpleJpaRepository<KartadoApontamento, Integer> {

	// limite maximo de tentativas de retry, usado nas queries de pendencias.
	public static final int MAX_TENTATIVAS = 10;

	/**
	 * Prefixo da mensagem em desUltimoErroVinculo quando um apontamento foi
	 * marcado como falha permanente de vinculo.
	 */
	public static final String PREFIXO_ERRO_VINCULO_PERMANENTE = "[Falha permanente";

	private EntityManager em;

	public KartadoApontamentoDAO(EntityManager entityManager) {
		super(KartadoApontamento.class, entityManager);
		em = entityManager;
	}

	/**
	 * Busca KartadoApontamento pelo id.
	 *
	 * @param id ID do registro.
	 * @return registro, ou null se nao encontrado.
	 */
	@Override
	public KartadoApontamento getById(Integer id) {

		// Overrides the base lookup to return null when no row matches. Only absence is mapped to
		// null; other query exceptions propagate.
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM KartadoApontamento ka ");
		sqlId.append(" WHERE ka.id = :id ");

		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("id", id);

		try {
			return (KartadoApontamento) qryId.getSingleResult();
		}
		catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Null for a null or unknown id. The refresh discards unflushed changes on the managed
	 * instance.
	 */
	public KartadoApontamento recarregar(Integer id) {

		if (id == null) return null;

		KartadoApontamento atual = this.getById(id);

		if (atual != null) {
			em.refresh(atual);
		}

		return atual;
	}

	/**
	 * Busca status atual da correspondencia.
	 *
	 * @return status, ou null se a correspondencia nao for encontrada.
	 */
	public Integer getStatusCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT csp.status FROM Correspondencia csp ");
		sql.append(" WHERE csp.id.idCorrespondencia = :idCorrespondencia ");
		sql.append("   AND csp.id.idEmpresa = :idEmpresa ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idCorrespondencia", idCorrespondencia);
		qry.setParameter("idEmpresa", idEmpresa);

		@SuppressWarnings("unchecked")
		List<Integer> linhas = qry.getResultList();

		// A null status in the row and a missing correspondence both come back as null, so callers
		// cannot tell them apart.
		return (!linhas.isEmpty() ? linhas.get(0) : null);
	}

	/**
	 * Busca grupo e status da versao mais recente da demanda.
	 *
	 * @return array { grupo, status }, ou null se a demanda nao for encontrada.
	 */
	public Object[] getGrupoStatusDemanda(Integer idEmpresa, Integer idDemanda) {

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT dem.grupo, sts.status FROM Demanda dem, DemandaStatus sts ");
		sql.append(" WHERE sts.id = dem.status ");
		sql.append("   AND dem.id.idEmpresa = :idEmpresa ");
		sql.append("   AND dem.id.idDemanda = :idDemanda ");
		// The subquery restricts to the highest versao of the same tenant and demand. The join on
		// DemandaStatus drops a demand whose status has no matching row, giving null.
		sql.append("   AND dem.id.versao = (SELECT MAX(dv.id.versao) FROM Demanda dv ");
		sql.append("                         WHERE dv.id.idEmpresa = :idEmpresa AND dv.id.idDemanda = :idDemanda) ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("idDemanda", idDemanda);

		@SuppressWarnings("unchecked")
		List<Object[]> linhas = qry.getResultList();

		return (!linhas.isEmpty() ? linhas.get(0) : null);
	}

	/**
	 * Busca apontamentos vinculados a uma correspondencia ou demanda FXD.
	 *
	 * <p>Operacao: query simples com ordenacao por data decrescente (mais recente primeiro).
	 */
	@SuppressWarnings("unchecked")
	public List<KartadoApontamento> findByOrigem(Integer idEmpresa, TipoOrigemKartado tipoOrigem, Integer idOrigem) {

		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM KartadoApontamento ka ");
		sqlFind.append(" WHERE ka.idEmpresa = :idEmpresa ");
		sqlFind.append("   AND ka.tipoOrigem = :tipoOrigem ");

		// Every origin other than DEMANDA_FXD is matched against idCorrespondencia. tipoOrigem
		// must not be null, because name() is called on it below.
		if (TipoOrigemKartado.DEMANDA_FXD.equals(tipoOrigem)) {
			sqlFind.append("   AND ka.idDemanda = :idOrigem ");
		}
		else {
			sqlFind.append("   AND ka.idCorrespondencia = :idOrigem ");
		}

		sqlFind.append(" ORDER BY ka.datHorCadastro DESC ");

		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		// The origin is compared as the enum name string.
		qryFind.setParameter("tipoOrigem", tipoOrigem.name());
		qryFind.setParameter("idOrigem", idOrigem);

		return qryFind.getResultList();
	}

	/**
	 * Busca apontamentos com baixa pendente ou com erro (retry).
	 *
	 * <p>Retorna apontamentos com statusBaixa PENDENTE_BAIXA ou ERRO_BAIXA
	 * que ainda nao atingiram MAX_TENTATIVAS.
	 *
	 * @param idEmpresa tenant.
	 * @return lista de apontamentos com pendencias de baixa.
	 */
	@SuppressWarnings("unchecked")
	public List<KartadoApontamento> findPendentesBaixa(Integer idEmpresa) {

		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM KartadoApontamento ka ");
		sqlFind.append(" WHERE ka.idEmpresa = :idEmpresa ");
		sqlFind.append("   AND ka.statusBaixa IN (:pendente, :erro) ");
		// Strictly less-than: with MAX_TENTATIVAS 10, counters 0 to 9 are retried and 10 stops.
		sqlFind.append("   AND ka.numTentativasStatus < :maxTentativas ");

		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		qryFind.setParameter("pendente", TipoStatusBaixaKartado.PENDENTE_BAIXA.getCode());
		qryFind.setParameter("erro", TipoStatusBaixaKartado.ERRO_BAIXA.getCode());
		qryFind.setParameter("maxTentativas", MAX_TENTATIVAS);

		return qryFind.getResultList();
	}

	/**
	 * Busca apontamentos com reabertura pendente ou com erro (retry).
	 *
	 * <p>Retorna apontamentos com statusBaixa PENDENTE_REABERTURA ou
	 * ERRO_REABERTURA que ainda nao atingiram MAX_TENTATIVAS.
	 *
	 * @param idEmpresa tenant.
	 * @return lista de apontamentos com pendencias de reabertura.
	 */
	@SuppressWarnings("unchecked")
	public List<KartadoApontamento> findPendentesReabertura(Integer idEmpresa) {

		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM KartadoApontamento ka ");
		sqlFind.append(" WHERE ka.idEmpresa = :idEmpresa ");
		// Uses the same statusBaixa column and numTentativasStatus counter as the baixa query,
		// only with the reabertura codes.
		sqlFind.append("   AND ka.statusBaixa IN (:pendente, :erro) ");
		sqlFind.append("   AND ka.numTentativasStatus < :maxTentativas ");

		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		qryFind.setParameter("pendente", TipoStatusBaixaKartado.PENDENTE_REABERTURA.getCode());
		qryFind.setParameter("erro", TipoStatusBaixaKartado.ERRO_REABERTURA.getCode());
		qryFind.setParameter("maxTentativas", MAX_TENTATIVAS);

		return qryFind.getResultList();
	}

	/**
	 * Busca apontamentos com vinculo de inventario pendente (retry).
	 *
	 * <p>Retorna apontamentos com vinculoInventarioOk = 0 (nao confirmado)
	 * que ainda tem tentativas disponiveis.
	 *
	 * @param idEmpresa tenant.
	 * @return lista de apontamentos com vinculo pendente.
	 */
	@SuppressWarnings("unchecked")
	public List<KartadoApontamento> findPendentesVinculo(Integer idEmpresa) {

		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM KartadoApontamento ka ");
		sqlFind.append(" WHERE ka.idEmpresa = :idEmpresa ");
		// Only the literal 0 counts as unconfirmed; rows where vinculoInventarioOk is null are
		// excluded.
		sqlFind.append("   AND ka.vinculoInventarioOk = 0 ");
		sqlFind.append("   AND ka.numTentativasVinculo < :maxTentativas ");

		Query qryFind = em.createQuery(sqlFind.toString());
		qryFind.setParameter("idEmpresa", idEmpresa);
		qryFind.setParameter("maxTentativas", MAX_TENTATIVAS);

		return qryFind.getResultList();
	}

	/**
	 * Indica se o vinculo esta pendente-mas-elegivel (nao confirmado e ainda
	 * dentro do limite de tentativas).
	 * Se o limite ja foi atingido, nao e pendente - e falha definitiva.
	 *
	 * @param apontamento apontamento.
	 * @return true se ainda aguarda confirmacao de vinculo.
	 */
	public static boolean isVinculoPendente(KartadoApontamento apontamento) {

		// Together with isVinculoFalhouDeVez, this splits unconfirmed links by counter: exactly
		// one of them is true when vinculoInventarioOk is 0, and both are false otherwise.
		return (apontamento != null
				&& isVinculoNaoConfirmado(apontamento)
				&& tentativasVinculo(apontamento) < MAX_TENTATIVAS);
	}

	/**
	 * Indica se o vinculo nao foi confirmado e esgotou as tentativas,
	 * a partir do contador salvo no proprio bean.
	 *
	 * @param apontamento apontamento.
	 * @return true se a falha e definitiva.
	 */
	public static boolean isVinculoFalhouDeVez(KartadoApontamento apontamento) {

		return (apontamento != null
				&& isVinculoNaoConfirmado(apontamento)
				&& tentativasVinculo(apontamento) >= MAX_TENTATIVAS);
	}

	/**
	 * Indica se o ultimo erro de vinculo do apontamento foi marcado como
	 * falha permanente (mensagem iniciada por PREFIXO_ERRO_VINCULO_PERMANENTE).
	 *
	 * @param apontamento apontamento.
	 * @return true se o ultimo erro de vinculo e uma falha permanente.
	 */
	public static boolean isErroVinculoPermanente(KartadoApontamento apontamento) {

		// Checks only the message prefix, independently of the attempt counter.
		return (apontamento != null
				&& apontamento.getDesUltimoErroVinculo() != null
				&& apontamento.getDesUltimoErroVinculo().startsWith(PREFIXO_ERRO_VINCULO_PERMANENTE));
	}

	private static boolean isVinculoNaoConfirmado(KartadoApontamento apontamento) {

		// Comparing from the constant avoids unboxing a null field; null yields false.
		return Integer.valueOf(0).equals(apontamento.getVinculoInventarioOk());
	}

	private static int tentativasVinculo(KartadoApontamento apontamento) {

		// A null counter counts as zero attempts. For example, a null counter with an unconfirmed
		// link is pending.
		return (apontamento.getNumTentativasVinculo() != null ? apontamento.getNumTentativasVinculo() : 0);
	}

	/**
	 * Salva ou atualiza apontamento, preenchendo dados de auditoria.
	 */
	public KartadoApontamento save(KartadoApontamento apontamento, Integer idUsuario) {

		// A null id means insert and fills the creation fields; otherwise the update fields are
		// filled. Use the returned merged instance.
		if (apontamento.getId() == null) {
			apontamento.setDatHorCadastro(LocalDateTime.now());
			apontamento.setIdUsuarioIns(idUsuario);
		}
		else {
			apontamento.setDatHorAlteracao(LocalDateTime.now());
			apontamento.setIdUsuarioUpd(idUsuario);
		}

		return em.merge(apontamento);
	}

	/**
	 * Exclui apontamento.
	 */
	public void excluir(KartadoApontamento apontamento) {
	    // garante que a entidade esta gerenciada antes de remover
	    KartadoApontamento managed = em.contains(apontamento) ? apontamento : em.merge(apontamento);
	    // remove only accepts a managed entity. A detached argument is first merged, and the
	    // managed copy is the one removed.
	    em.remove(managed);
	}

}
