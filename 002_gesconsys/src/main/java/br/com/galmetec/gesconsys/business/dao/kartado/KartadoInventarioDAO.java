package br.com.galmetec.gesconsys.business.dao.kartado;

import br.com.galmetec.gesconsys.beans.kartado.KartadoInventario;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for synchronized inventory items.
 */
@Repository
public class KartadoInventarioDAO extends SimpleJpaRepository<KartadoInventario, Integer> {

	private EntityManager em;

	public KartadoInventarioDAO(EntityManager entityManager) {
		super(KartadoInventario.class, entityManager);
		em = entityManager;
	}

	/**
	 * Busca itens de inventario por empresa + rodovia + classes de ativo.
	 *
	 * <p>Retorna lista vazia se nenhuma classe for informada.
	 * Usa IN clause parametrizada para 'classesUuid'.
	 *
	 * @param idEmpresa tenant.
	 * @param rodovia roadName.
	 * @param classesUuid classes de ativo.
	 * @return itens de inventario da rodovia e classes informadas.
	 */
	@SuppressWarnings("unchecked")
	public List<KartadoInventario> findByEmpresaRodovia(Integer idEmpresa, String rodovia, Collection<String> classesUuid) {

		// Returns a new empty list without querying, so no query is built with an empty IN list.
		if (classesUuid == null || classesUuid.isEmpty()) return new ArrayList<>();

		StringBuilder sql = new StringBuilder();
		sql.append(" FROM KartadoInventario ki ");
		sql.append(" WHERE ki.idEmpresa = :idEmpresa ");
		sql.append("   AND ki.roadName = :rodovia ");
		sql.append("   AND ki.uuidClasse IN (:classesUuid) ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("rodovia", rodovia);
		qry.setParameter("classesUuid", classesUuid);

		return qry.getResultList();
	}

	/**
	 * Retorna um mapa UUID→id de todos os registros de inventario de uma empresa,
	 * sem carregar o objeto completo.
	 *
	 * @param idEmpresa tenant.
	 * @return mapa { uuid → id }.
	 */
	public Map<String, Integer> getIdMapByEmpresa(Integer idEmpresa) {

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ki.uuid, ki.id FROM KartadoInventario ki ");
		sql.append(" WHERE ki.idEmpresa = :idEmpresa ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idEmpresa", idEmpresa);

		@SuppressWarnings("unchecked")
		List<Object[]> linhas = qry.getResultList();

		Map<String, Integer> mapa = new HashMap<>();

		for (Object[] linha : linhas) {
			// A repeated uuid overwrites the earlier entry. With no ORDER BY, which id survives is
			// not defined.
			mapa.put((String) linha[0], (Integer) linha[1]);
		}

		return mapa;
	}


	/**
	 * Sobrescreve o save do SimpleJpaRepository para preencher a data de sync
	 * e as datas de auditoria:
	 * - sempre: preenche datHorSync
	 * - id nulo: INSERT  → preenche datHorCadastro
	 * - id preenchido: UPDATE → preenche datHorAlteracao
	 */
	@Override
	public KartadoInventario save(KartadoInventario item) {

		// One timestamp is used for all fields, so datHorSync equals the creation or update date
		// written in the same save.
		LocalDateTime agora = LocalDateTime.now();
		
		// Set on every save. deleteAntigos depends on it, so items not saved since the cutoff are
		// removed.
		item.setDatHorSync(agora);

		if (item.getId() == null) {
			item.setDatHorCadastro(agora);
		} else {
			item.setDatHorAlteracao(agora);
		}

		return em.merge(item);
	}

	/**
	 * Remove registros de inventario por empresa + classe antes de
	 * uma data de corte.
	 *
	 * @param idEmpresa tenant.
	 * @param classeUuid classe.
	 * @param corte itens cuja datHorSync seja anterior a esta data serao excluidos.
	 * @return quantidade de registros excluidos.
	 */
	public int deleteAntigos(Integer idEmpresa, String classeUuid, LocalDateTime corte) {

		StringBuilder sql = new StringBuilder();
		sql.append(" DELETE FROM KartadoInventario ki ");
		sql.append(" WHERE ki.idEmpresa = :idEmpresa ");
		sql.append("   AND ki.uuidClasse = :classeUuid ");
		// Strictly before the cutoff: an item synced exactly at corte is kept. The bulk delete
		// bypasses the persistence context.
		sql.append("   AND ki.datHorSync < :corte ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idEmpresa", idEmpresa);
		qry.setParameter("classeUuid", classeUuid);
		qry.setParameter("corte", corte);

		return qry.executeUpdate();
	}

	/**
	 * Conta o total de registros de inventario para uma empresa.
	 *
	 * @param idEmpresa tenant.
	 * @return total de itens armazenados.
	 */
	public long countByEmpresa(Integer idEmpresa) {

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(ki) FROM KartadoInventario ki ");
		sql.append(" WHERE ki.idEmpresa = :idEmpresa ");

		Query qry = em.createQuery(sql.toString());
		qry.setParameter("idEmpresa", idEmpresa);

		// COUNT always yields one Long row, 0 for an empty tenant, so getSingleResult does not hit
		// NoResultException here.
		return (Long) qry.getSingleResult();
	}

}
