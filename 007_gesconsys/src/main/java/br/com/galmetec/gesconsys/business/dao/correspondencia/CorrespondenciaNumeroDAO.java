/*
 * Stores and looks up correspondence numbering rows, each keyed by company and a per-company
 * seqNumeracao. getLastByDocto turns the tokens of a numbering pattern into JPQL filters on
 * today's date parts, area and sigla values. It returns the filtered row with the highest
 * sequencia. save gives new rows the next seqNumeracao while the company row is locked, and fills
 * the insert or update audit fields.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumeroPK;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CorrespondenciaNumeroDAO extends SimpleJpaRepository<CorrespondenciaNumero, CorrespondenciaNumeroPK> {

	/**
	 * The same EntityManager handed to the superclass; every hand-written JPQL and native query
	 * below runs through it.
	 */
	private EntityManager em;

	public CorrespondenciaNumeroDAO(final EntityManager entityManager) {
		super(CorrespondenciaNumero.class, entityManager);
		this.em = entityManager;
	}

	public CorrespondenciaNumero getLastByDocto(final Integer idEmpresa, final Integer tipo,
			final List<String> sequencia, final EmpresaArea area) {

		// Year, month and day filters all come from this one instance, so they match the current
		// date in the default time zone.
		final Calendar calData = Calendar.getInstance();
		String sigla1 = null;
		String sigla2 = null;

		final StringBuilder sqlWhere = new StringBuilder();

		sqlWhere.append(" WHERE crp.id.idEmpresa = :idEmpresa ");
		sqlWhere.append("   AND crp.tipo = :tipo ");

		// Each token adds at most one clause. Tokens that match no known placeholder add nothing.
		for (String seqItem : sequencia) {

			if (seqItem.contains("{SIGLA_AREA}"))
				sqlWhere.append(" AND crp.siglaArea = :siglaArea ");
			else if (seqItem.contains("{ANO}") || seqItem.contains("{ANO_2}") || seqItem.contains("{ANO_4}"))
				sqlWhere.append(" AND crp.ano = :ano ");
			else if (seqItem.contains("{MES}"))
				sqlWhere.append(" AND crp.mes = :mes ");
			else if (seqItem.contains("{DIA}"))
				sqlWhere.append(" AND crp.dia = :dia ");
			else if (seqItem.startsWith("{VAR_SIGLA_1:") || seqItem.startsWith("{VAR_SIGLA_2:")) {

				// Strips the braces and splits on the colon. For example "{VAR_SIGLA_1:ABC}"
				// becomes "VAR_SIGLA_1:ABC", then ["VAR_SIGLA_1", "ABC"], so sigla1 becomes "ABC".
				final String[] siglas = seqItem.substring(1, seqItem.length() - 1).split(":");

				// A token with no value after the colon adds no clause and leaves its sigla null,
				// so the binding loop skips it as well.
				if (siglas != null && siglas.length > 1) {

					if (seqItem.startsWith("{VAR_SIGLA_1:")) {
						sqlWhere.append(" AND crp.sigla1 = :sigla1 ");
						sigla1 = siglas[1].trim();
					} else if (seqItem.startsWith("{VAR_SIGLA_2:")) {
						sqlWhere.append(" AND crp.sigla2 = :sigla2 ");
						sigla2 = siglas[1].trim();
					}

				}

			}

		}

		final StringBuilder sqlNroCrp = new StringBuilder();

		sqlNroCrp.append(" FROM CorrespondenciaNumero crp ");
		// The same WHERE text goes into both the outer query and the subquery, so MAX is taken
		// over the same filtered rows. Named parameters shared by the two copies are bound once.
		sqlNroCrp.append(sqlWhere);
		sqlNroCrp.append("   AND crp.sequencia = ( ");
		sqlNroCrp.append("     SELECT MAX(crp.sequencia) ");
		sqlNroCrp.append("     FROM CorrespondenciaNumero crp ");
		sqlNroCrp.append(sqlWhere);
		sqlNroCrp.append(" ) ");

		final TypedQuery<CorrespondenciaNumero> qrySeqNro = em.createQuery(sqlNroCrp.toString(),
				CorrespondenciaNumero.class);

		qrySeqNro.setParameter("idEmpresa", idEmpresa);
		qrySeqNro.setParameter("tipo", tipo);

		// Each clause added in the first loop needs its parameter bound here under the same
		// conditions, or running the query fails.
		for (String seqItem : sequencia) {

			if (seqItem.contains("{SIGLA_AREA}"))
				qrySeqNro.setParameter("siglaArea", area.getSigla());
			else if (seqItem.contains("{ANO}") || seqItem.contains("{ANO_2}") || seqItem.contains("{ANO_4}"))
				qrySeqNro.setParameter("ano", calData.get(Calendar.YEAR));
			else if (seqItem.contains("{MES}"))
				qrySeqNro.setParameter("mes", calData.get(Calendar.MONTH) + 1);
			else if (seqItem.contains("{DIA}"))
				qrySeqNro.setParameter("dia", calData.get(Calendar.DAY_OF_MONTH));
			else if (seqItem.startsWith("{VAR_SIGLA_1:")) {
				if (sigla1 != null)
					qrySeqNro.setParameter("sigla1", sigla1);
			} else if (seqItem.startsWith("{VAR_SIGLA_2:")) {
				if (sigla2 != null)
					qrySeqNro.setParameter("sigla2", sigla2);
			}

		}

		try {
			final List<CorrespondenciaNumero> rows = qrySeqNro.getResultList();

			if (rows == null || rows.isEmpty())
				return null;

			// Several rows can tie on the maximum sequencia; only the first returned is used.
			return rows.get(0);
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public CorrespondenciaNumero getByNumeroMinuta(final Integer idEmpresa, final String numeroMinuta) {

		final StringBuilder sqlCorresp = new StringBuilder();

		sqlCorresp.append(" FROM CorrespondenciaNumero crp ");
		sqlCorresp.append(" WHERE crp.id.idEmpresa = :idEmpresa ");
		sqlCorresp.append("   AND crp.nroMinuta = :nroMinuta ");

		final Query qryCorresp = em.createQuery(sqlCorresp.toString());
		qryCorresp.setParameter("idEmpresa", idEmpresa);
		qryCorresp.setParameter("nroMinuta", numeroMinuta);

		// The query is untyped, so this assignment is unchecked. When more than one row has the
		// minuta number, the first one wins.
		final List<CorrespondenciaNumero> numeros = qryCorresp.getResultList();

		if (numeros != null && !numeros.isEmpty())
			return numeros.get(0);

		return null;
	}

	public Integer getNextIdNumero(final Integer idEmpresa) {

		final StringBuilder sqlMax = new StringBuilder();

		sqlMax.append(" SELECT MAX(crp.id.seqNumeracao)");
		sqlMax.append(" FROM CorrespondenciaNumero crp ");
		sqlMax.append(" WHERE crp.id.idEmpresa = :idEmpresa ");

		final Query qryMax = em.createQuery(sqlMax.toString());

		qryMax.setParameter("idEmpresa", idEmpresa);

		Integer lastArq = null;

		try {
			// MAX over no matching rows yields null rather than throwing, and the null check below
			// covers that case.
			lastArq = (Integer) qryMax.getSingleResult();
		} catch (NoResultException nreExc) {
			lastArq = null;
		}

		// No rows gives 1. A current maximum of 41 gives 42.
		return lastArq == null ? 1 : ++lastArq;
	}

	/**
	 * Locks the company record until the transaction ends, so concurrent numbers for the same
	 * company are taken one after another. Needs a read-write transaction.
	 */
	public void lockEmpresa(final Integer idEmpresa) {
		// getResultList only executes the statement. The result is thrown away, because the FOR
		// UPDATE lock is the only effect.
		em.createNativeQuery("SELECT oid_empresa FROM empresa WHERE oid_empresa = :idEmpresa FOR UPDATE")
				.setParameter("idEmpresa", idEmpresa).getResultList();
	}

	public CorrespondenciaNumero save(final CorrespondenciaNumero numero, final Integer idUsuario) {

		// A null seqNumeracao marks a new row. The lock must come before getNextIdNumero so that
		// MAX is read only after competing inserts for the company have finished.
		if (numero.getId().getSeqNumeracao() == null) {
			lockEmpresa(numero.getId().getIdEmpresa());
			numero.getId().setSeqNumeracao(getNextIdNumero(numero.getId().getIdEmpresa()));
			numero.setDatHorCadastro(LocalDateTime.now());
			numero.setIdUsuarioIns(idUsuario);
		} else {
			numero.setDatHorAlteracao(LocalDateTime.now());
			numero.setIdUsuarioUpd(idUsuario);
		}

		// merge returns the managed instance, so callers should keep the returned object rather
		// than the argument.
		return em.merge(numero);
	}

}
