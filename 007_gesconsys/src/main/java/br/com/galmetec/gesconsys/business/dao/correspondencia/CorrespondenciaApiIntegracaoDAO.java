/*
 * Reads correspondence integration records with JPQL built at run time. One finder lists the
 * records of a single correspondence. The search method joins each record to its correspondence
 * and many related entities, then adds optional filters for free text, user name, date range,
 * document class and status. Each optional filter is tested twice: once when its clause is
 * appended and once when its parameter is bound. The Date overload only converts its bounds and
 * delegates to the LocalDate version.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracaoPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CorrespondenciaApiIntegracaoDAO extends SimpleJpaRepository<CorrespondenciaApiIntegracao, CorrespondenciaApiIntegracaoPK> {

	/**
	 * Kept from the constructor so the hand-written queries run on the same EntityManager the
	 * inherited CRUD methods use.
	 */
	private EntityManager em;

	public CorrespondenciaApiIntegracaoDAO(final EntityManager entityManager) {
		super(CorrespondenciaApiIntegracao.class, entityManager);
		this.em = entityManager;
	}

	public List<CorrespondenciaApiIntegracao> findByCorrespondencia(final Integer idEmpresa,
			final Integer idCorrespondencia) {
		final StringBuilder sqlCrp = new StringBuilder();

		sqlCrp.append(" FROM CorrespondenciaApiIntegracao cai ");
		sqlCrp.append(" WHERE cai.id.idEmpresa = :idEmpresa ");
		sqlCrp.append("   AND cai.id.idCorrespondencia = :idCorrespondencia ");

		// The query is untyped, so the unchecked list it returns holds
		// CorrespondenciaApiIntegracao entities. The JPQL has no SELECT clause, so its root entity
		// is what is returned.
		Query qryCrp = em.createQuery(sqlCrp.toString());
		qryCrp.setParameter("idEmpresa", idEmpresa);
		qryCrp.setParameter("idCorrespondencia", idCorrespondencia);

		return qryCrp.getResultList();
	}

	/**
	 * Same search with the date bounds given as java.util.Date, read in the system time zone.
	 */
	public List<CorrespondenciaApiIntegracao> findAll(final List<Integer> empresas, final String chaveIntegracao,
			final String search, final String classeDocumento, final List<Integer> status, final Date datInicial,
			final Date datFinal, final Integer tipoData, final String nomeUsuario) {
		// The time of day is dropped. A Date at 23:30 local time maps to that same local day, and
		// BETWEEN then compares whole days. A null bound stays null, so the LocalDate overload
		// skips the date filter entirely.
		return findAll(empresas, chaveIntegracao, search, classeDocumento, status,
				datInicial == null ? null : Instant.ofEpochMilli(datInicial.getTime()).atZone(ZoneId.systemDefault()).toLocalDate(),
				datFinal == null ? null : Instant.ofEpochMilli(datFinal.getTime()).atZone(ZoneId.systemDefault()).toLocalDate(),
				tipoData, nomeUsuario);
	}

	public List<CorrespondenciaApiIntegracao> findAll(final List<Integer> empresas, final String chaveIntegracao,
			final String search, final String classeDocumento, final List<Integer> status, final LocalDate datInicial,
			final LocalDate datFinal, final Integer tipoData, final String nomeUsuario) {

		final StringBuilder sqlFind = new StringBuilder();

		sqlFind.append(" FROM CorrespondenciaApiIntegracao api ");
		// LEFT JOIN FETCH loads each association eagerly while still keeping records whose
		// association is null. The aliases are reused by the filters below.
		sqlFind.append("   LEFT JOIN FETCH api.correspondencia AS csp ");
		sqlFind.append("   LEFT JOIN FETCH csp.empresa AS emp ");
		sqlFind.append("   LEFT JOIN FETCH csp.area AS area ");
		sqlFind.append("   LEFT JOIN FETCH csp.setor AS str ");
		sqlFind.append("   LEFT JOIN FETCH csp.entidade AS etd ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavel AS rsr ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavelSetor AS rsp ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavelArea AS asp ");
		sqlFind.append("   LEFT JOIN FETCH csp.usuarioEncerramento AS uer ");
		sqlFind.append("   LEFT JOIN FETCH csp.notificacaoStatus AS nst ");
		sqlFind.append("   LEFT JOIN FETCH csp.notificacaoGrupo AS ngp ");
		sqlFind.append("   LEFT JOIN FETCH csp.notificacaoNivel AS nnv ");
		// This is the only inner join, so records whose correspondence has no tipoCorrespondencia
		// are left out of every result.
		sqlFind.append("   JOIN FETCH csp.tipoCorrespondencia AS tpc ");
		sqlFind.append("   LEFT JOIN FETCH csp.responsavelAprovacaoCarta AS rac ");
		// Both of these conditions are always applied, so empresas and chaveIntegracao have to be
		// supplied on every call.
		sqlFind.append(" WHERE csp.id.idEmpresa IN (:empresas) ");
		sqlFind.append("   AND api.referenciaIntegracao = :referenciaIntegracao ");

		// A blank or whitespace-only search adds no condition. This test must stay identical to
		// the one before the binding below, otherwise the clause and its parameter fall out of
		// step.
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
			sqlFind.append(" ) ");
		}

		// A user name matches the main, sector or area responsible person, or any approver listed
		// in CorrespondenciaResponsavel for the same correspondence. This check uses isEmpty
		// without trim, unlike the search filter.
		if (nomeUsuario != null && !nomeUsuario.isEmpty()) {

			sqlFind.append(" AND ( ");
			sqlFind.append("    UPPER(rsr.nome) LIKE :nomeUsr ");
			sqlFind.append(" OR UPPER(rsp.nome) LIKE :nomeUsr   ");
			sqlFind.append(" OR UPPER(asp.nome) LIKE :nomeUsr   ");
			sqlFind.append(" OR EXISTS ( ");
			sqlFind.append("   SELECT 1 FROM CorrespondenciaResponsavel crp ");
			sqlFind.append("     JOIN crp.responsavel AS usrAprova    ");
			sqlFind.append("   WHERE crp.id.idEmpresa = csp.id.idEmpresa    ");
			sqlFind.append("     AND crp.id.idCorrespondencia = csp.id.idCorrespondencia ");
			sqlFind.append("     AND UPPER(usrAprova.nome) LIKE :nomeUsr    ");
			sqlFind.append("   ) ");
			sqlFind.append(" ) ");
		}

		// The date filter applies only when both bounds are present. tipoData null or 0 filters on
		// datRecebimento. Values 1 to 4 pick datFinalProtocolo, datProtocoloReferencia,
		// datResposta and datHorEncerramento, in that order.
		if (datInicial != null && datFinal != null) {

			if (tipoData != null && !tipoData.equals(0)) {

				if (tipoData.equals(1))
					sqlFind.append(" AND csp.datFinalProtocolo BETWEEN :datInicial AND :datFinal ");
				else if (tipoData.equals(2))
					sqlFind.append(" AND csp.datProtocoloReferencia BETWEEN :datInicial AND :datFinal ");
				else if (tipoData.equals(3))
					sqlFind.append(" AND csp.datResposta BETWEEN :datInicial AND :datFinal ");
				else if (tipoData.equals(4))
					sqlFind.append(" AND csp.datHorEncerramento BETWEEN :datInicial AND :datFinal ");

			} else {
				sqlFind.append(" AND csp.datRecebimento BETWEEN :datInicial AND :datFinal ");
			}
		}

		if (classeDocumento != null && !classeDocumento.isEmpty())
			sqlFind.append(" AND tpc.classe = :classeDocto ");

		if (status != null && !status.isEmpty())
			sqlFind.append(" AND csp.status IN (:status) ");

		// Ordering by correspondence id keeps page results stable across calls.
		sqlFind.append(" ORDER BY csp.id.idCorrespondencia ");

		// The query is created through the underlying Hibernate Session obtained from the
		// EntityManager delegate, not through the JPA interface directly.
		final Session session = (Session) em.getDelegate();
		final Query qryFind = session.createQuery(sqlFind.toString());

		qryFind.setParameter("empresas", empresas);
		qryFind.setParameter("referenciaIntegracao", chaveIntegracao);

		// The pattern upper-cases the input but does not trim it, so "abc" becomes "%ABC%" and "
		// abc" becomes "% ABC%".
		if (search != null && !search.trim().equals(""))
			qryFind.setParameter("search", "%" + search.toUpperCase() + "%");

		if (nomeUsuario != null && !nomeUsuario.isEmpty())
			qryFind.setParameter("nomeUsr", "%" + nomeUsuario.toUpperCase() + "%");

		if (datInicial != null && datFinal != null) {
			qryFind.setParameter("datInicial", datInicial);
			qryFind.setParameter("datFinal", datFinal);
		}

		if (classeDocumento != null && !classeDocumento.isEmpty())
			qryFind.setParameter("classeDocto", classeDocumento);

		if (status != null && !status.isEmpty())
			qryFind.setParameter("status", status);

		// Clearing detaches every entity the persistence context is managing. The fetched graph is
		// then built from fresh database rows rather than from cached instances, and any unflushed
		// changes in this context are discarded.
		session.clear();
		return qryFind.getResultList();
	}

}
