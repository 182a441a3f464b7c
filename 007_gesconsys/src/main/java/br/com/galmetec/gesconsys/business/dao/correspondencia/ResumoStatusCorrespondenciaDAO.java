/*
 * Deadline-status reporting over correspondences of one or several companies. findSummaryResumo
 * counts correspondences straight from the correspondencia table with native SQL, grouped by
 * period, area, type, approval state and a derived status label. findAll sums stored
 * ResumoStatusCorrespondencia quantities per status under optional filters.
 * findItensResumoByStatusPrazo loads the matching correspondences through JPQL and labels each one
 * in Java with statusPrazo before filtering by label.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoStatusCorrespondenciaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ResumoStatusCorrespondenciaDAO extends SimpleJpaRepository<ResumoStatusCorrespondencia, ResumoStatusCorrespondenciaPK> {
	
	private EntityManager em;
	
	public ResumoStatusCorrespondenciaDAO(final EntityManager entityManager) {
		
		super(ResumoStatusCorrespondencia.class, entityManager);
		
		this.em = entityManager;
		
	}
	
	/**
	 * Returns one KeyValue per distinct status holding the summed quantidade. Unlike the optional
	 * filters, empresas is always appended and bound. The others are skipped when null or empty.
	 * ano and mes are matched independently, so passing only mes 3 totals March across every year.
	 */
	public List<KeyValue> findAll(
			final List<Integer> empresas,
			final Integer anoCorresp,
			final Integer mesCorresp,
			final List<Integer> areas,
			final String classeDocumento,
			final List<Integer> tiposDocumento,
			final List<Integer> statusAprovacao) {
		
		StringBuilder sqlFnd = new StringBuilder();
		// JPQL constructor expressions require the fully qualified class name.
		sqlFnd.append(" SELECT new br.com.galmetec.gesconsys.beans.core.KeyValue(rsc.status, SUM(rsc.quantidade)) ");
		sqlFnd.append(" FROM ResumoStatusCorrespondencia rsc ");
		sqlFnd.append(" WHERE rsc.id.idEmpresa IN (:empresas) ");
		
		if (anoCorresp != null) {
			sqlFnd.append(" AND rsc.ano = :ano ");
		}
		
		if (mesCorresp != null) {
			sqlFnd.append(" AND rsc.mes = :mes ");
		}
		
		if (areas != null && !areas.isEmpty()) {
			sqlFnd.append(" AND rsc.idArea IN (:areas) ");
		}
		
		if (classeDocumento != null && !classeDocumento.isEmpty()) {
			sqlFnd.append(" AND rsc.classeDocumento = :classeDocto ");
		}
		
		if (tiposDocumento != null && !tiposDocumento.isEmpty()) {
			sqlFnd.append(" AND rsc.idTipoDocumento IN (:tiposDocto) ");
		}
		
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			sqlFnd.append(" AND rsc.statusAprovacao IN (:statusAprov) ");
		}
		
		sqlFnd.append(" GROUP BY rsc.status ");
		
		TypedQuery<KeyValue> qryFnd = em.createQuery(sqlFnd.toString(), KeyValue.class);
		qryFnd.setParameter("empresas", empresas);
		if (anoCorresp != null) {
			qryFnd.setParameter("ano", anoCorresp);
		}
		if (mesCorresp != null) {
			qryFnd.setParameter("mes", mesCorresp);
		}
		if (areas != null && !areas.isEmpty()) {
			qryFnd.setParameter("areas", areas);
		}
		if (classeDocumento != null && !classeDocumento.isEmpty()) {
			qryFnd.setParameter("classeDocto", classeDocumento);
		}
		if (tiposDocumento != null && !tiposDocumento.isEmpty()) {
			qryFnd.setParameter("tiposDocto", tiposDocumento);
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			qryFnd.setParameter("statusAprov", statusAprovacao);
		}
		return qryFnd.getResultList();
		
	}
	
	/**
	 * Returns raw Object[] rows in the column order year, month, area, type, approval state,
	 * status label and count, sorted by year, month and area. Each UNION ALL branch handles one
	 * ind_status value: 0 by remaining prazo, 2 by comparing answer and final protocol dates (rows
	 * with no answer date are left out), 3 with a fixed label, and 5 by the dates. The outer GROUP
	 * BY then counts the rows of each combination.
	 */
	public List<Object[]> findSummaryResumo(final Integer idEmpresa) {
		
		StringBuilder sqlRes = new StringBuilder();
		sqlRes.append("SELECT nro_ano, nro_mes, oid_area, oid_tipo_correspondencia ");
		sqlRes.append("  , ind_status_aprovacao, des_status_calc, COUNT(*) AS quantidade ");
		sqlRes.append("FROM ( ");
		sqlRes.append("  SELECT crp.nro_ano_referencia AS nro_ano ");
		sqlRes.append("    , crp.nro_mes_referencia AS nro_mes ");
		sqlRes.append("    , crp.oid_area, crp.oid_tipo_correspondencia ");
		sqlRes.append("    , crp.ind_status_aprovacao ");
		// A prazo of 6 or more gives ANDAMENTO_PRAZO, 1 to 5 gives ANDAMENTO_ATENCAO and a
		// negative value gives ANDAMENTO_FORA. A prazo of 0 or null makes every WHEN false or
		// unknown, so it falls to ELSE and counts as on time.
		sqlRes.append("    , CASE  ");
		sqlRes.append("        WHEN crp.nro_prazo > 5 THEN 'ANDAMENTO_PRAZO' ");
		sqlRes.append("        WHEN crp.nro_prazo > 0 AND crp.nro_prazo <= 5 THEN 'ANDAMENTO_ATENCAO' ");
		sqlRes.append("        WHEN crp.nro_prazo < 0 THEN 'ANDAMENTO_FORA' ");
		sqlRes.append("        ELSE 'ANDAMENTO_PRAZO' ");
		sqlRes.append("      END AS des_status_calc ");
		sqlRes.append("  FROM correspondencia crp ");
		sqlRes.append("  WHERE crp.oid_empresa = :idEmpresa AND crp.ind_status = 0 ");
		sqlRes.append("UNION ALL ");
		sqlRes.append("  SELECT crp.nro_ano_referencia, crp.nro_mes_referencia ");
		sqlRes.append("    , crp.oid_area, crp.oid_tipo_correspondencia ");
		sqlRes.append("    , crp.ind_status_aprovacao ");
		sqlRes.append("    , CASE  ");
		// Equal dates count as on time. With a null dat_final_protocolo both comparisons are
		// unknown, so the CASE yields NULL and those rows form their own group with a null label.
		sqlRes.append("        WHEN crp.dat_resposta <= crp.dat_final_protocolo THEN 'PROTOCOLO_PRAZO' ");
		sqlRes.append("        WHEN crp.dat_resposta > crp.dat_final_protocolo THEN 'PROTOCOLO_FORA' ");
		sqlRes.append("      END AS des_status_calc ");
		sqlRes.append("  FROM correspondencia crp ");
		sqlRes.append("  WHERE crp.oid_empresa = :idEmpresa AND crp.ind_status = 2 ");
		sqlRes.append("    AND crp.dat_resposta IS NOT NULL ");
		sqlRes.append("UNION ALL ");
		// Correspondência com Status de Sem Protocolo  
		sqlRes.append("  SELECT crp.nro_ano_referencia, crp.nro_mes_referencia ");
		sqlRes.append("    , crp.oid_area, crp.oid_tipo_correspondencia ");
		sqlRes.append("    , crp.ind_status_aprovacao ");
		sqlRes.append("    , 'SEM_PROTOCOLO' ");
		sqlRes.append("  FROM correspondencia crp ");
		sqlRes.append("  WHERE crp.oid_empresa = :idEmpresa ");
		sqlRes.append("    AND crp.ind_status = 3  ");
		sqlRes.append("UNION ALL ");
		sqlRes.append("SELECT crp.nro_ano_referencia, crp.nro_mes_referencia ");
		sqlRes.append("    , crp.oid_area, crp.oid_tipo_correspondencia ");
		sqlRes.append("    , crp.ind_status_aprovacao ");
		sqlRes.append("    , CASE  ");
		sqlRes.append("        WHEN crp.dat_resposta IS NOT NULL ");
		sqlRes.append("          AND crp.dat_resposta <= crp.dat_final_protocolo THEN 'PROTOCOLO_PRAZO' ");
		sqlRes.append("        WHEN crp.dat_resposta IS NOT NULL ");
		sqlRes.append("          AND crp.dat_resposta > crp.dat_final_protocolo THEN 'PROTOCOLO_FORA' ");
		// ELSE catches both a missing answer date and a missing final protocol date, because the
		// date comparison is unknown in either case.
		sqlRes.append("        ELSE 'NAO_PROTOCOLADO' ");
		sqlRes.append("      END ");
		sqlRes.append("    FROM correspondencia crp ");
		sqlRes.append("    WHERE crp.oid_empresa = :idEmpresa AND crp.ind_status = 5 ");
		sqlRes.append(") q1 ");
		sqlRes.append("GROUP BY nro_ano, nro_mes, oid_area, oid_tipo_correspondencia, ind_status_aprovacao, des_status_calc ");
		sqlRes.append("ORDER BY nro_ano, nro_mes, oid_area  ");
		// This is native SQL, so table and column names are the database's. The named parameter
		// appears in all four branches and is bound once.
		Query qryStat = em.createNativeQuery(sqlRes.toString());
		qryStat.setParameter("idEmpresa", idEmpresa);
		
		return qryStat.getResultList();
		
	}
	
	/**
	 * Correspondences behind the summary counts whose computed deadline status is one of
	 * statusPrazos, as rows of company, id, year, month, area, document number, subject and
	 * status. The status follows findSummaryResumo: in progress by prazo (above 5 PRAZO, 1 to 5
	 * ATENCAO, negative FORA), protocolled or closed by the answer against the final protocol date
	 * (PROTOCOLADO_PRAZO or PROTOCOLADO_FORA), SEM_PROTOCOLO for status 3 and NAO_PROTOCOLADO for a
	 * closed one without answer.
	 */
	public List<Object[]> findItensResumoByStatusPrazo(
			final List<Integer> empresas,
			final Integer anoCorresp,
			final Integer mesCorresp,
			final List<Integer> areas,
			final String classeDocumento,
			final List<Integer> tiposDocumento,
			final List<Integer> statusAprovacao,
			final List<String> statusPrazos) {

		// Besides the returned columns, this selects the inputs of the label calculation, namely
		// status, prazo and both dates at indices 7 to 10. The label is filtered in Java after
		// loading, so every row that passes the other filters is fetched.
		StringBuilder sqlItens = new StringBuilder();
		sqlItens.append(" SELECT crp.id.idEmpresa, crp.id.idCorrespondencia, crp.anoReferencia, crp.mesReferencia, ");
		sqlItens.append("        crp.idArea, crp.nroDocumento, crp.assunto, crp.status, crp.prazo, ");
		sqlItens.append("        crp.datResposta, crp.datFinalProtocolo ");
		sqlItens.append(" FROM Correspondencia crp ");
		// The LEFT JOIN keeps correspondences without a type, but the class filter below excludes
		// them, since tpd.classe is then null.
		sqlItens.append("   LEFT JOIN crp.tipoCorrespondencia tpd ");
		sqlItens.append(" WHERE crp.id.idEmpresa IN (:empresas) ");
		// Restricted to the same four statuses that findSummaryResumo covers.
		sqlItens.append("   AND crp.status IN (0, 2, 3, 5) ");
		if (anoCorresp != null) {
			sqlItens.append(" AND crp.anoReferencia = :ano ");
		}
		if (mesCorresp != null) {
			sqlItens.append(" AND crp.mesReferencia = :mes ");
		}
		if (areas != null && !areas.isEmpty()) {
			sqlItens.append(" AND crp.idArea IN (:areas) ");
		}
		if (classeDocumento != null && !classeDocumento.isEmpty()) {
			// Here the class comes from the joined type, whereas findAll reads a class stored on
			// the summary row.
			sqlItens.append(" AND tpd.classe = :classeDocto ");
		}
		if (tiposDocumento != null && !tiposDocumento.isEmpty()) {
			sqlItens.append(" AND crp.idTipoCorrespondencia IN (:tiposDocto) ");
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			sqlItens.append(" AND crp.statusAprovacao IN (:statusAprov) ");
		}
		sqlItens.append(" ORDER BY crp.anoReferencia, crp.mesReferencia, crp.idArea, crp.id.idCorrespondencia ");

		TypedQuery<Object[]> qryItens = em.createQuery(sqlItens.toString(), Object[].class);
		qryItens.setParameter("empresas", empresas);
		if (anoCorresp != null) {
			qryItens.setParameter("ano", anoCorresp);
		}
		if (mesCorresp != null) {
			qryItens.setParameter("mes", mesCorresp);
		}
		if (areas != null && !areas.isEmpty()) {
			qryItens.setParameter("areas", areas);
		}
		if (classeDocumento != null && !classeDocumento.isEmpty()) {
			qryItens.setParameter("classeDocto", classeDocumento);
		}
		if (tiposDocumento != null && !tiposDocumento.isEmpty()) {
			qryItens.setParameter("tiposDocto", tiposDocumento);
		}
		if (statusAprovacao != null && !statusAprovacao.isEmpty()) {
			qryItens.setParameter("statusAprov", statusAprovacao);
		}

		// statusPrazos must not be null, since contains is called on it. Rows whose label is null
		// are dropped. Each output row keeps the first seven selected columns and puts the label
		// last, for example [empresa, id, ano, mes, area, nroDocumento, assunto, SEM_PROTOCOLO].
		List<Object[]> itens = new ArrayList<>();
		for (Object[] row : qryItens.getResultList()) {
			String statusPrazo = statusPrazo((Integer) row[7], (Integer) row[8], (LocalDate) row[9], (LocalDate) row[10]);
			if (statusPrazo != null && statusPrazos.contains(statusPrazo)) {
				itens.add(new Object[] { row[0], row[1], row[2], row[3], row[4], row[5], row[6], statusPrazo });
			}
		}
		return itens;
	}

	/**
	 * status must not be null, because switching on a null Integer throws NullPointerException.
	 * For status 0, a prazo of 0, null or anything above 5 gives ANDAMENTO_PRAZO. Status 3 ignores
	 * prazo and dates. Every other status is decided by the two dates alone.
	 */
	static String statusPrazo(Integer status, Integer prazo, LocalDate datResposta, LocalDate datFinalProtocolo) {
		switch (status) {
		case 0:
			if (prazo != null && prazo > 0 && prazo <= 5) {
				return "ANDAMENTO_ATENCAO";
			}
			return (prazo != null && prazo < 0) ? "ANDAMENTO_FORA" : "ANDAMENTO_PRAZO";
		case 3:
			return "SEM_PROTOCOLO";
		default:
			// A missing date gives NAO_PROTOCOLADO only for status 5. For example, status 2 with a
			// datResposta but no final date returns null, and the caller drops that row.
			if (datResposta == null || datFinalProtocolo == null) {
				return status == 5 ? "NAO_PROTOCOLADO" : null;
			}
			// isAfter is strict, so an answer on the final day counts as on time, as the <=
			// comparison does in findSummaryResumo.
			return datResposta.isAfter(datFinalProtocolo) ? "PROTOCOLADO_FORA" : "PROTOCOLADO_PRAZO";
		}
	}

}
