/*
 * Data access for PleitoEstudo records and their PleitoEstudoAnexo attachments, all scoped by
 * company. The finders assemble JPQL text and bind only the parameters whose clauses were added,
 * with optional fetch joins to pull related entities in the same query. saveEstudo decides insert
 * versus update from the creation timestamp and merges in both cases. deleteEstudos removes a
 * pleito's attachments and then its studies with bulk statements.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class PleitoEstudoDAO extends SimpleJpaRepository<PleitoEstudo, Integer> {
	
	private EntityManager em;

	public PleitoEstudoDAO(EntityManager entityManager) {
		super(PleitoEstudo.class, entityManager);
		this.em = entityManager;
	}


	public List<PleitoEstudo> findEstudos(Integer idPleito, Integer idEmpresa, Boolean joinPleito) {
		StringBuilder sqlFind = new StringBuilder();
		sqlFind.append(" FROM PleitoEstudo epl ");
		
		// joinPleito is auto-unboxed here, so it must not be null or this line throws
		// NullPointerException.
		if (joinPleito)
			sqlFind.append("   LEFT JOIN FETCH epl.pleito AS plt ");
		
		sqlFind.append("   LEFT JOIN FETCH epl.empresa AS emp ");
		sqlFind.append(" WHERE epl.idEmpresa = :idEmpresa ");
		
		if (idPleito != null)
			sqlFind.append(" AND epl.idPleito = :idPleito ");
		
		sqlFind.append(" ORDER BY epl.nome ");
		
		// An untyped Query is used, so the returned list is unchecked and its elements are
		// PleitoEstudo instances only because the fetch joins add no extra select items.
		Query qryFind = em.createQuery(sqlFind.toString());

		// Binding must mirror the conditional clause above; a parameter not present in the query
		// text makes setParameter fail.
		if (idPleito != null)
			qryFind.setParameter("idPleito", idPleito);
		
		qryFind.setParameter("idEmpresa", idEmpresa);
		
		return qryFind.getResultList();
	}
	
	
	@Override
	public PleitoEstudo getById(Integer idEstudo) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM PleitoEstudo est ");
		sqlId.append(" WHERE est.id = :idEstudo ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEstudo", idEstudo);
		
		try {
			return (PleitoEstudo) qryId.getSingleResult();
		}
		catch (NoResultException nreExc) {
			return null;
		}
	}
	
	
	public PleitoEstudo saveEstudo(PleitoEstudo estudo, Integer idUsuario) {
		
		// A null creation timestamp is treated as a new record; merge then inserts or updates
		// according to the entity's id.
		if (estudo.getDatHorCadastro() == null) {
			estudo.setDatHorCadastro(LocalDateTime.now());
			estudo.setIdUsuarioIns(idUsuario);
		}
		else {
			estudo.setDatHorAlteracao(LocalDateTime.now());
			estudo.setIdUsuarioUpd(idUsuario);
		}
		
		return em.merge(estudo);
	}
	
	
	@Override
	public void delete(PleitoEstudo estudo) {
		em.remove(estudo);
	}
	
	
	
	public List<PleitoEstudoAnexo> findAnexos(Integer idEstudo, Integer idEmpresa, String descricao, String descricaoArquivo, Boolean joinWithPleito) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM PleitoEstudoAnexo anx ");
		sqlId.append(" \tLEFT JOIN FETCH anx.anexo AS ged ");
		
		// Unlike findEstudos, this check tolerates a null flag, treating it as false. The inner
		// join drops attachments that have no pleito.
		if (joinWithPleito != null && joinWithPleito)
			sqlId.append(" JOIN FETCH anx.pleito AS plt ");
		
		// The company entity is fetched only when a company filter is given.
		if (idEmpresa != null)
			sqlId.append(" \tLEFT JOIN FETCH anx.empresa AS empresa ");

		StringBuilder sqlWhere = new StringBuilder();
		// Each filter prefixes AND only if an earlier one was written; e.g. only descricaoArquivo
		// given yields "WHERE (UPPER(ged.descricao) LIKE ...)", and with no filters there is no
		// WHERE, so every attachment is returned.
		if (idEstudo != null)
			sqlWhere.append(" anx.id.idEstudo = :idEstudo ");

		if (idEmpresa != null) {
			if (sqlWhere.length() > 0)
				sqlWhere.append(" AND ");

			sqlWhere.append(" anx.idEmpresa = :idEmpresa ");
		}

		if ((descricao != null) && (!descricao.isEmpty())) {
			if (sqlWhere.length() > 0)
				sqlWhere.append(" AND ");

			// Filters on the parent study's description through the path anx.pleitoEstudo, not on
			// the attachment itself.
			sqlWhere.append("  (UPPER(anx.pleitoEstudo.descricao) LIKE :descricao ) ");
		}

		if ((descricaoArquivo != null) && (!descricaoArquivo.isEmpty())) {
			if (sqlWhere.length() > 0)
				sqlWhere.append(" AND ");

			// ged is the alias from the left fetch join on anx.anexo declared above.
			sqlWhere.append("  (UPPER(ged.descricao) LIKE :descricaoArquivo )");
		}

		if (sqlWhere.length() > 0)
			sqlId.append("WHERE ").append(sqlWhere);

		Query qryId = em.createQuery(sqlId.toString());

		if (idEstudo != null)
			qryId.setParameter("idEstudo", idEstudo);

		if (idEmpresa != null)
			qryId.setParameter("idEmpresa", idEmpresa);

		if ((descricao != null) && (!descricao.isEmpty()))
			qryId.setParameter("descricao", "%" + descricao.toUpperCase() + "%");

		if ((descricaoArquivo != null) && (!descricaoArquivo.isEmpty()))
			qryId.setParameter("descricaoArquivo", "%" + descricaoArquivo.toUpperCase() + "%");

		return qryId.getResultList();
	}
	

	public PleitoEstudoAnexo getAnexoById(Integer idEstudo, Integer idAnexo) {
		StringBuilder sqlId = new StringBuilder();
		sqlId.append(" FROM PleitoEstudoAnexo pltArq ");
		sqlId.append(" WHERE pltArq.id.idEstudo = :idEstudo ");
		sqlId.append("   AND pltArq.id.idAnexo = :idAnexo ");
		
		Query qryId = em.createQuery(sqlId.toString());
		qryId.setParameter("idEstudo", idEstudo);
		qryId.setParameter("idAnexo", idAnexo);
		
		try {
			return (PleitoEstudoAnexo) qryId.getSingleResult();
		}
		catch (NoResultException nreExc) {
			return null;
		}
	}

	public PleitoEstudoAnexo saveAnexo(PleitoEstudoAnexo anexo, Integer idUsuario) {
		// No audit fields are touched here; merge returns the managed copy for the caller to use.
		return em.merge(anexo);
	}


	public void deleteArquivo(PleitoEstudoAnexo anexo) {
		em.remove(anexo);
	}


	/**
	 * Bulk JPQL deletes, so entities already loaded are not updated and no cascades run; they need
	 * an active transaction or executeUpdate throws TransactionRequiredException. Attachments go
	 * first so none is left referencing a deleted study. The result is the total row count, e.g. 3
	 * attachments plus 2 studies returns 5.
	 */
	public Integer deleteEstudos(Integer idEmpresa, Integer idPleito) {
		
		StringBuilder sqlDel = new StringBuilder();
		sqlDel.append(" DELETE FROM PleitoEstudoAnexo ");
		sqlDel.append(" WHERE idEmpresa = :idEmpresa ");
		sqlDel.append("   AND idPleito = :idPleito ");
		
		Query qryDel = em.createQuery(sqlDel.toString());
		qryDel.setParameter("idEmpresa", idEmpresa);
		qryDel.setParameter("idPleito", idPleito);
		
		int idxUpd = qryDel.executeUpdate();
		
		sqlDel = new StringBuilder();
		sqlDel.append(" DELETE FROM PleitoEstudo ");
		sqlDel.append(" WHERE idEmpresa = :idEmpresa ");
		sqlDel.append("   AND idPleito = :idPleito ");
		
		qryDel = em.createQuery(sqlDel.toString());
		qryDel.setParameter("idEmpresa", idEmpresa);
		qryDel.setParameter("idPleito", idPleito);
		
		idxUpd += qryDel.executeUpdate();
		
		return idxUpd;
	}
	
}
