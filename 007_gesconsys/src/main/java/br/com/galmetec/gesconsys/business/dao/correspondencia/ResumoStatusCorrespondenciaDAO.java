package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoStatusCorrespondenciaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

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
	 * Returns one KeyValue per status with the summed quantity across the listed companies.
	 * empresas is always applied, and the other filters are skipped when null or empty.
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
		// The constructor expression needs a KeyValue constructor taking the status and the SUM
		// result in this order.
		sqlFnd.append(" SELECT new br.com.galmetec.gesconsys.beans.core.KeyValue(rsc.status, SUM(rsc.quantidade)) ");
		sqlFnd.append(" FROM ResumoStatusCorrespondencia rsc ");
		sqlFnd.append(" WHERE rsc.id.idEmpresa IN (:empresas) ");
		
		if (anoCorresp != null) {
			sqlFnd.append(" AND rsc.ano = :ano ");
		}
		
		if (mesCorresp != null) {
			sqlFnd.append(" AND rsc.mes = :mes ");
		}
		
		// An empty list is treated like null: no condition is added and, by the matching check
		// below, no parameter is bound.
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
		
		// Grouping only by status collapses year, month, area and type into a single total per
		// status.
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
	 * Native SQL over the correspondencia table. Rows are year, month, area, correspondence type,
	 * approval status, computed status and count, one row per combination, ordered by year, month
	 * and area. Only ind_status 0, 2, 3 and 5 are counted, each in exactly one branch.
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
		sqlRes.append("    , CASE  ");
		// Open items are classified by nro_prazo. Above 5 counts as in deadline, above 0 up to 5
		// as attention, and negative as overdue. Zero and null fall to ELSE as in deadline. With
		// values 7, 3, 0 and -2, the statuses are PRAZO, ATENCAO, PRAZO and FORA.
		sqlRes.append("        WHEN crp.nro_prazo > 5 THEN 'ANDAMENTO_PRAZO' ");
		sqlRes.append("        WHEN crp.nro_prazo > 0 AND crp.nro_prazo <= 5 THEN 'ANDAMENTO_ATENCAO' ");
		sqlRes.append("        WHEN crp.nro_prazo < 0 THEN 'ANDAMENTO_FORA' ");
		sqlRes.append("        ELSE 'ANDAMENTO_PRAZO' ");
		sqlRes.append("      END AS des_status_calc ");
		sqlRes.append("  FROM correspondencia crp ");
		sqlRes.append("  WHERE crp.oid_empresa = :idEmpresa AND crp.ind_status = 0 ");
		// UNION ALL keeps identical rows from different correspondences. Plain UNION would merge
		// them and lower COUNT(*).
		sqlRes.append("UNION ALL ");
		sqlRes.append("  SELECT crp.nro_ano_referencia, crp.nro_mes_referencia ");
		sqlRes.append("    , crp.oid_area, crp.oid_tipo_correspondencia ");
		sqlRes.append("    , crp.ind_status_aprovacao ");
		sqlRes.append("    , CASE  ");
		// A response on the final protocol date counts as in deadline. If dat_final_protocolo is
		// null, neither WHEN holds and the computed status is null.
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
		// No date test here: every ind_status 3 row counts as SEM_PROTOCOLO.
		sqlRes.append("    , 'SEM_PROTOCOLO' ");
		sqlRes.append("  FROM correspondencia crp ");
		sqlRes.append("  WHERE crp.oid_empresa = :idEmpresa ");
		sqlRes.append("    AND crp.ind_status = 3  ");
		sqlRes.append("UNION ALL ");
		sqlRes.append("SELECT crp.nro_ano_referencia, crp.nro_mes_referencia ");
		sqlRes.append("    , crp.oid_area, crp.oid_tipo_correspondencia ");
		sqlRes.append("    , crp.ind_status_aprovacao ");
		sqlRes.append("    , CASE  ");
		// Unlike the ind_status 2 branch, rows without a response date are kept here and become
		// NAO_PROTOCOLADO.
		sqlRes.append("        WHEN crp.dat_resposta IS NOT NULL ");
		sqlRes.append("          AND crp.dat_resposta <= crp.dat_final_protocolo THEN 'PROTOCOLO_PRAZO' ");
		sqlRes.append("        WHEN crp.dat_resposta IS NOT NULL ");
		sqlRes.append("          AND crp.dat_resposta > crp.dat_final_protocolo THEN 'PROTOCOLO_FORA' ");
		sqlRes.append("        ELSE 'NAO_PROTOCOLADO' ");
		sqlRes.append("      END ");
		sqlRes.append("    FROM correspondencia crp ");
		sqlRes.append("    WHERE crp.oid_empresa = :idEmpresa AND crp.ind_status = 5 ");
		sqlRes.append(") q1 ");
		// Outer column names come from the first branch's aliases, so the later branches only need
		// matching column order.
		sqlRes.append("GROUP BY nro_ano, nro_mes, oid_area, oid_tipo_correspondencia, ind_status_aprovacao, des_status_calc ");
		sqlRes.append("ORDER BY nro_ano, nro_mes, oid_area  ");
		Query qryStat = em.createNativeQuery(sqlRes.toString());
		qryStat.setParameter("idEmpresa", idEmpresa);
		
		return qryStat.getResultList();
		
	}
	
}
