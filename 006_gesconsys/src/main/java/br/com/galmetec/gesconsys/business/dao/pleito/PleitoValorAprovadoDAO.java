/*
 * Keeps the approved values of each pleito per concession year, keyed by PleitoValorAprovadoPK,
 * which holds company, pleito, year and characteristic type. Lists can be taken per pleito or for
 * a whole company within a year range. Per-pleito totals come back as a map. Writes are either
 * merge with audit stamps or a single remove or a bulk delete by pleito.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovadoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PleitoValorAprovadoDAO extends SimpleJpaRepository<PleitoValorAprovado, PleitoValorAprovadoPK> {

	private EntityManager em;
	
	public PleitoValorAprovadoDAO(final EntityManager entityManager) {
		super(PleitoValorAprovado.class, entityManager);
		this.em = entityManager;
	}
	
	/**
	 * A null creation time marks a new row, because the composite key is always filled by the
	 * caller. New rows get creation time and user. Otherwise alteration time and user are set.
	 * Keep the merged return value.
	 */
	public PleitoValorAprovado savePleitoAprovado(final PleitoValorAprovado pleitoAprovado, Integer idUsuario) {
		if (pleitoAprovado.getDatHorCadastro() == null) {
			pleitoAprovado.setDatHorCadastro(LocalDateTime.now());
			pleitoAprovado.setIdUsuarioIns(idUsuario);
		} else {
			pleitoAprovado.setDatHorAlteracao(LocalDateTime.now());
			pleitoAprovado.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(pleitoAprovado);
	}
	
	/**
	 * A null idPleito drops the pleito filter, returning every approved value of the company; rows
	 * are ordered by concession year only, so with several pleitos their years interleave.
	 */
	public List<PleitoValorAprovado> findValoresAprovados(final Integer idEmpresa, final Integer idPleito) {
		final StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM PleitoValorAprovado pva ");
		sqlFind.append(" WHERE pva.id.idEmpresa = :idEmpresa ");
		if (idPleito != null) {
			sqlFind.append(" AND pva.id.idPleito = :idPleito ");	
		}
		sqlFind.append(" ORDER BY pva.id.anoConcessao ");
		final Query qryFind = em.createQuery(sqlFind.toString());
		if (idPleito != null) {
			qryFind.setParameter("idPleito", idPleito);
		}
		qryFind.setParameter("idEmpresa", idEmpresa);
		return qryFind.getResultList();
	}
	
	/**
	 * The year range applies only when both bounds are given: with just one, no year filter is
	 * used. BETWEEN is inclusive, so 2020 to 2022 covers three years.
	 */
	public List<PleitoValorAprovado> findValoresAprovadosEmpresa(
								final Integer idEmpresa, 
								final Integer anoAprovacaoIni, 
								final Integer anoAprovacaoFim) {
		final StringBuilder sqlAprov = new StringBuilder();
		sqlAprov.append(" FROM PleitoValorAprovado pva ");
		// Inner JOIN FETCH loads each row's pleito at once and leaves out rows without one.
		sqlAprov.append("   JOIN FETCH pva.pleito AS ple ");
		sqlAprov.append(" WHERE pva.id.idEmpresa = :idEmpresa ");
		if (anoAprovacaoIni != null && anoAprovacaoFim != null) {
			sqlAprov.append("   AND pva.id.anoConcessao BETWEEN :anoIni AND :anoFim ");	
		}
		sqlAprov.append(" ORDER BY pva.id.idEmpresa, pva.id.idPleito, pva.id.anoConcessao ");
		final Query qryAprova = em.createQuery(sqlAprov.toString());
		qryAprova.setParameter("idEmpresa", idEmpresa);
		if (anoAprovacaoIni != null && anoAprovacaoFim != null) {
			qryAprova.setParameter("anoIni", anoAprovacaoIni);
			qryAprova.setParameter("anoFim", anoAprovacaoFim);
		}
		return qryAprova.getResultList();
	}
	
	/*
	 * Soma o valor aprovado da empresa por pleito e tipo de caracteristica ('I' ou 'C').
	 * A chave do mapa tem o formato "idPleito:tipoCaracteristica".
	 */
	public Map<String, BigDecimal> findSumValoresAprovados(final Integer idEmpresa) {
		final StringBuilder sqlSumAprov = new StringBuilder();
		sqlSumAprov.append(" SELECT pva.id.idPleito ");
		sqlSumAprov.append("   ,pva.id.tipoCaracteristica ");
		sqlSumAprov.append("   ,SUM(pva.valorAprovado) ");
		sqlSumAprov.append("   FROM PleitoValorAprovado pva ");
		sqlSumAprov.append("   WHERE pva.id.idEmpresa = :idEmpresa ");
		// Rows of any other characteristic type are not summed and produce no map entry.
		sqlSumAprov.append("     AND pva.id.tipoCaracteristica IN ('I','C') ");
		sqlSumAprov.append("  GROUP BY pva.id.idPleito, pva.id.tipoCaracteristica ");
		sqlSumAprov.append("  ORDER BY pva.id.idPleito ");
		final Query qrySumAprv = em.createQuery(sqlSumAprov.toString());
		qrySumAprv.setParameter("idEmpresa", idEmpresa);
		// A HashMap drops the ORDER BY ordering; callers must look up by key. Pleitos with no 'I'
		// or 'C' rows have no entry, so get returns null for them.
		final Map<String, BigDecimal> converted = new HashMap<>();
		final List<Object[]> result = qrySumAprv.getResultList();
		for (final Object[] data : result) {
			// Each row is [idPleito, tipoCaracteristica, sum], matching the three selected
			// expressions; rows of another shape are skipped.
			if (data != null && data.length == 3) {
				BigDecimal totAprovado = BigDecimal.ZERO;
				if (data[2] != null) {
					// The sum is converted through its string form, so it works whatever numeric
					// type the provider returns; a null sum stays ZERO.
					totAprovado = new BigDecimal(data[2].toString());
				}
				// Example: pleito 7 with 'C' values 100.50 and 20 gives the key "7:C" mapped to
				// 120.50.
				converted.put(String.format("%d:%s", (Integer) data[0], data[1].toString()) , totAprovado);
			}
		}
		return converted;
	}
	
	/**
	 * Needs a managed entity, unlike the bulk delete below, which works from key parts alone.
	 */
	public void deleteValorAprovado(final PleitoValorAprovado pleitoValorAprovado) {
		em.remove(pleitoValorAprovado);
	}
	
	/**
	 * Bulk delete of every year and type of one pleito; it does not sync the persistence context
	 * and returns the count of rows deleted.
	 */
	public Integer deleteValoresAprovados(final Integer idEmpresa, final Integer idPleito) {
		final StringBuilder sqlDelete = new StringBuilder();
		sqlDelete.append(" DELETE FROM PleitoValorAprovado ");
		sqlDelete.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlDelete.append("   AND id.idPleito = :idPleito ");
		final Query qryDelete = em.createQuery(sqlDelete.toString());
		qryDelete.setParameter("idEmpresa", idEmpresa);
		qryDelete.setParameter("idPleito", idPleito);
		return qryDelete.executeUpdate();
	}
}
