/*
 * Links cities to road segments (TrechoCidade), saving them with audit stamps. Reads fetch the
 * cidade, and where needed the trecho and rodovia, in the same query. Lookups go by segment, by
 * city and segment pair, by road, by single id or by a list of roads, and collections come back as
 * lists rather than null.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TrechoCidadeDAO extends SimpleJpaRepository<TrechoCidade, Integer> {

	private EntityManager em;

	public TrechoCidadeDAO(EntityManager entityManager) {
		super(TrechoCidade.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * A null datHorCadastro marks a new link and sets creation stamps; otherwise update stamps are
	 * set. Use the instance returned by merge, since that is the managed one.
	 */
	public TrechoCidade saveCidade(TrechoCidade trechoCidade, Integer idUsuario) {
		if (trechoCidade.getDatHorCadastro() == null) {
			trechoCidade.setDatHorCadastro(LocalDateTime.now());
			trechoCidade.setIdUsuarioIns(idUsuario);
		} else {
			trechoCidade.setDatHorAlteracao(LocalDateTime.now());
			trechoCidade.setIdUsuarioUpd(idUsuario);
		}

		return this.em.merge(trechoCidade);
	}

	/**
	 * The link must be managed in the current persistence context for remove to accept it.
	 */
	public void deleteCidade(TrechoCidade cidade) {
		this.em.remove(cidade);
	}

	/**
	 * Both ids are always bound, so a null in either matches nothing. The parameters arrive as
	 * city first and segment second.
	 */
	public List<TrechoCidade> findTrechosCidade(Integer idCidade, Integer idTrecho) {
		StringBuilder sqlTrecho = new StringBuilder();
		sqlTrecho.append(" FROM TrechoCidade trc ");
		sqlTrecho.append("   LEFT JOIN FETCH trc.cidade AS cid ");
		sqlTrecho.append(" WHERE trc.idTrecho = :idTrecho ");
		sqlTrecho.append("   AND trc.idCidade = :idCidade ");

		Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
		qryTrecho.setParameter("idTrecho", idTrecho);
		qryTrecho.setParameter("idCidade", idCidade);

		return qryTrecho.getResultList();
	}

	/**
	 * The filter is on the joined segment's idRodovia, so links without a segment are dropped even
	 * though the join is LEFT.
	 */
	public List<TrechoCidade> findCidadesByRodovia(Integer idRodovia) {
		StringBuilder sqlTrecho = new StringBuilder();
		sqlTrecho.append(" FROM TrechoCidade trc ");
		sqlTrecho.append("   LEFT JOIN FETCH trc.trecho AS tre ");
		sqlTrecho.append("   LEFT JOIN FETCH trc.cidade AS cid ");
		sqlTrecho.append(" WHERE tre.idRodovia = :idRodovia ");

		Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
		qryTrecho.setParameter("idRodovia", idRodovia);

		return qryTrecho.getResultList();
	}

	/**
	 * Results are ordered by the link's kmInicial.
	 */
	public List<TrechoCidade> findCidadesByTrecho(Integer idTrecho) {
		StringBuilder sqlTrecho = new StringBuilder();
		sqlTrecho.append(" FROM TrechoCidade trc ");
		sqlTrecho.append("   LEFT JOIN FETCH trc.cidade AS cid ");
		sqlTrecho.append("   LEFT JOIN FETCH trc.trecho AS tre ");
		sqlTrecho.append(" WHERE trc.idTrecho = :idTrecho ");
		sqlTrecho.append(" ORDER BY trc.kmInicial ");

		Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
		qryTrecho.setParameter("idTrecho", idTrecho);

		return qryTrecho.getResultList();
	}

	public TrechoCidade getTrechoCidadeById(Integer idTrechoCidade) {
		StringBuilder sqlTrc = new StringBuilder();
		sqlTrc.append(" FROM TrechoCidade trc ");
		sqlTrc.append("   LEFT JOIN FETCH trc.cidade AS cid ");
		sqlTrc.append(" WHERE trc.id = :idTrechoCid ");

		Query qryTrecho = this.em.createQuery(sqlTrc.toString());
		qryTrecho.setParameter("idTrechoCid", idTrechoCidade);

		try {
			return (TrechoCidade) qryTrecho.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * A null or empty list returns a new empty list without querying. Road ids are collected from
	 * the objects, so roads 3 and 7 give IN (3, 7). They are matched against the link's own
	 * idRodovia, not the segment's as in findCidadesByRodovia. A null element throws
	 * NullPointerException.
	 */
	public List<TrechoCidade> findCidadesByEmpresa(List<Rodovia> rodovias) {
		if (rodovias == null || rodovias.isEmpty())
			return new ArrayList<TrechoCidade>();

		StringBuilder sqlTrc = new StringBuilder();
		sqlTrc.append(" FROM TrechoCidade trc ");
		sqlTrc.append("   LEFT JOIN FETCH trc.cidade AS cid ");
		sqlTrc.append("   LEFT JOIN FETCH trc.trecho AS tre ");
		sqlTrc.append("   LEFT JOIN FETCH tre.rodovia AS rdv ");
		sqlTrc.append(" WHERE trc.idRodovia IN (:rodovias) ");

		Query qryTrecho = this.em.createQuery(sqlTrc.toString());
		List<Integer> rodoviasInt = new ArrayList<Integer>();
		for (Rodovia rdv : rodovias) {
			rodoviasInt.add(rdv.getId());
		}
		qryTrecho.setParameter("rodovias", rodoviasInt);

		return qryTrecho.getResultList();
	}

}
