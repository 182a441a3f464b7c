/*
 * Reads and writes ObrigacaoAnexo entities with JPQL, keyed by company, obligation and sequence.
 * Lookups take the full key, list an obligation's attachments, or search across a company with
 * optional filters, building the query text and binding only the parameters whose clauses were
 * added. Saving assigns the next free sequence for the company and obligation before merging and
 * flushing through the same EntityManager.
 */
package br.com.galmetec.gesconsys.business.dao.obrigacao;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;

import java.time.LocalDateTime;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ObrigacaoAnexoDAO extends SimpleJpaRepository<ObrigacaoAnexo, Integer> {

	/**
	 * Kept beside the superclass so the custom JPQL queries below use the same persistence
	 * context.
	 */
	private EntityManager em;

	public ObrigacaoAnexoDAO(EntityManager entityManager) {
		super(ObrigacaoAnexo.class, entityManager);
		this.em = entityManager;
	}

	public ObrigacaoAnexo getById(Integer idEmpresa, Integer idObrigacao, Integer sequencia) {
		StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append(" FROM ObrigacaoAnexo anx ");
		sqlAnexo.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
		sqlAnexo.append(" AND anx.id.idObrigacao = :idObrigacao ");
		sqlAnexo.append(" AND anx.id.sequencia = :sequencia ");

		Query qryAnexo = em.createQuery(sqlAnexo.toString());
		qryAnexo.setParameter("idEmpresa", idEmpresa);
		qryAnexo.setParameter("idObrigacao", idObrigacao);
		qryAnexo.setParameter("sequencia", sequencia);

		try {
			// A missing row becomes null; more than one match still throws
			// NonUniqueResultException from JPA.
			return (ObrigacaoAnexo) qryAnexo.getSingleResult();
		} catch (NoResultException nreExc) {
			// Sem problema, documento nÃ£o encontrado
			return null;
		}
	}

	public List<ObrigacaoAnexo> findByObrigacao(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append(" FROM ObrigacaoAnexo anx ");
		sqlAnexo.append(" LEFT JOIN FETCH anx.anexo AS ged ");
		sqlAnexo.append(" WHERE anx.id.idEmpresa = :idEmpresa ");
		sqlAnexo.append("   AND anx.id.idObrigacao = :idObrigacao ");
		// The clause here and the binding below use the same null test; binding a name absent from
		// the query makes JPA throw.
		if (seqLancamento != null) {
			sqlAnexo.append(
					"   AND anx.seqLancamento = :seqLcto ");
		}

		Query qryAnexo = em.createQuery(sqlAnexo.toString());
		qryAnexo.setParameter("idEmpresa", idEmpresa);
		qryAnexo.setParameter("idObrigacao", idObrigacao);
		if (seqLancamento != null) {
			qryAnexo.setParameter("seqLcto", seqLancamento);
		}

		return qryAnexo.getResultList();
	}

	public ObrigacaoAnexo saveAnexo(ObrigacaoAnexo anexo, Integer idUsuario) {
		// A sequence is generated only when the caller left it null; a preset sequence is merged
		// as given.
		if (anexo.getId().getSequencia() == null) {
			anexo.getId().setSequencia(
					getNextId(anexo.getId().getIdEmpresa(), anexo.getId().getIdObrigacao()));
		}
		anexo.setIdUsuarioIns(idUsuario);

		// merge returns the managed instance, so callers should use the returned object rather
		// than the argument.
		ObrigacaoAnexo anexoDB = em.merge(anexo);
		// Flushing now sends the write to the database, so constraint errors surface inside this
		// call.
		em.flush();

		return anexoDB;
	}

	private Integer getNextId(Integer idEmpresa, Integer idObrigacao) {
		StringBuilder sqlMax = new StringBuilder();
		sqlMax.append( " SELECT MAX(id.sequencia) ");
		sqlMax.append(" FROM ObrigacaoAnexo anx ");
		sqlMax.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlMax.append(" AND id.idObrigacao = :idObrigacao ");
		Query qryMax = em.createQuery(sqlMax.toString());
		qryMax.setParameter("idEmpresa", idEmpresa);
		qryMax.setParameter("idObrigacao", idObrigacao);
		Integer lastId = null;
		try {
			lastId = (Integer) qryMax.getSingleResult();

		} catch (NoResultException nreExc) {
			lastId = null;
		}
		// MAX over no rows yields one null result rather than NoResultException, so the first
		// attachment gets 1; if the highest is 4, the next is 5.
		return lastId == null ? 1 : ++lastId;
	}

	public List<ObrigacaoAnexo> findDocumentos(Integer idEmpresa, LocalDateTime dataInicial, LocalDateTime dataFinal,
			String area, String descricao, String descricaoArquivo, List<Integer> areas) {
		StringBuilder sqlAnexo = new StringBuilder();
		sqlAnexo.append(" FROM ObrigacaoAnexo anx ");
		sqlAnexo.append(" LEFT JOIN FETCH anx.anexo AS ged ");
		sqlAnexo.append(" LEFT JOIN FETCH anx.obrigacao AS obr ");
		sqlAnexo.append(" LEFT JOIN FETCH obr.area AS area ");

		sqlAnexo.append(" WHERE anx.id.idEmpresa = :idEmpresa ");

		if (dataInicial != null && dataFinal != null) {
			sqlAnexo.append(" AND anx.datHorCadastro BETWEEN :dataInicial AND :dataFinal ");
		}
		// areas must be non-null; an empty list skips the IN clause entirely instead of matching
		// nothing.
		if (!areas.isEmpty()) {
			sqlAnexo.append(" AND obr.idArea IN (:areas) ");
		}

		if(descricao != null) {
			// The value is bound as given, so callers must supply their own wildcards and
			// uppercase text, since only the column side is uppercased.
			sqlAnexo.append(" AND (UPPER(obr.descricao) LIKE :descricao)");
		}

		if (descricaoArquivo != null) {

			// One parameter is matched against both the file description and the file name, either
			// one sufficing.
			sqlAnexo.append( " AND (UPPER(ged.descricao) LIKE :descricaoArquivo  ");
			sqlAnexo.append( " OR UPPER(ged.nome) LIKE :descricaoArquivo  ");
			sqlAnexo.append(" )");


		}

		Query qryAnexo = em.createQuery(sqlAnexo.toString());
		qryAnexo.setParameter("idEmpresa", idEmpresa);
		if (dataInicial != null && dataFinal != null) {
			qryAnexo.setParameter("dataInicial", dataInicial);
			qryAnexo.setParameter("dataFinal", dataFinal);
		}
		if(descricao != null) {
			qryAnexo.setParameter("descricao", descricao);
		}
		if (descricaoArquivo != null) {
			qryAnexo.setParameter("descricaoArquivo", descricaoArquivo);
		}
		if (!areas.isEmpty()) {
			qryAnexo.setParameter("areas", areas);
		}

		return qryAnexo.getResultList();
	}

	/**
	 * Every attachment of the obligation, from all its lancamentos.
	 */
	public List<ObrigacaoAnexo> findAnexosByObrigacao(Integer idEmpresa, Integer idObrigacao) {
		// A null seqLancamento leaves out the launch filter, returning attachments from every
		// launch.
		return findByObrigacao(idEmpresa, idObrigacao, null);
	}
}
