/*
 * Reads and writes Trecho entities through JPQL on the shared EntityManager. Each query also
 * fetches the trecho's rodovia, so callers can read it without further loads. Listing is scoped to
 * a company through the rodovia, and single lookups return null instead of throwing. save stamps
 * the creation or change audit fields before merging, and the getById and delete overrides replace
 * the superclass versions with direct EntityManager calls.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TrechoDAO extends SimpleJpaRepository<Trecho, Integer> {
	private EntityManager em;
	
	public TrechoDAO(EntityManager entityManager) {
		super(Trecho.class, entityManager);
		this.em = entityManager;
	}
	
	public List<Trecho> findAll(Integer idRodovia, Integer idEmpresa) {
		// Montar query de pesquisa de trechos
		StringBuilder sqlTrecho = new StringBuilder();
		sqlTrecho.append(" FROM Trecho trc ");
		sqlTrecho.append("   LEFT JOIN FETCH trc.rodovia AS rdv ");
		// Filtering on the fetched rodovia leaves out trechos that have no rodovia, since
		// rdv.idEmpresa is null for them.
		sqlTrecho.append(" WHERE rdv.idEmpresa = :idEmpresa ");
		// The clause and its parameter are added under the same null test, because JPA throws if a
		// parameter is bound that the query does not contain.
		if (idRodovia != null) {
			sqlTrecho.append(" AND trc.idRodovia = :idRodovia ");
		}
		sqlTrecho.append(" ORDER BY trc.kmInicial, trc.kmFinal, trc.descricao ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
		qryTrecho.setParameter("idEmpresa", idEmpresa);
		if (idRodovia != null) {
			qryTrecho.setParameter("idRodovia", idRodovia);
		}
		
		// Executar query JPA
		return qryTrecho.getResultList();
	}
	
	@Override
	public Trecho getById(Integer idTrecho) {
		// Montar query
		StringBuilder sqlTrc = new StringBuilder();
		sqlTrc.append(" FROM Trecho trc");
		sqlTrc.append("   LEFT JOIN FETCH trc.rodovia AS rdv ");
		sqlTrc.append(" WHERE trc.id = :idTrecho ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrc.toString());
		qryTrecho.setParameter("idTrecho", idTrecho);
		
		// Executar query JPA
		try {
			// getSingleResult throws NoResultException when no row matches, and this is turned
			// into null for callers.
			return (Trecho) qryTrecho.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public Trecho save(Trecho trecho, Integer idUsuario) {
		// A null creation timestamp marks a trecho that has never been saved, so it gets
		// datHorCadastro and the inserting user. Otherwise only the change timestamp and the
		// updating user are set.
		if (trecho.getDatHorCadastro() == null) {
			trecho.setDatHorCadastro(LocalDateTime.now());
			trecho.setIdUsuarioIns(idUsuario);
		} else {
			trecho.setDatHorAlteracao(LocalDateTime.now());
			trecho.setIdUsuarioUpd(idUsuario);
		}
		return this.em.merge(trecho);
	}
	
	@Override
	public void delete(Trecho trecho) {
		// remove accepts only a managed entity, so the trecho must belong to the current
		// persistence context, for example one loaded by getById.
		this.em.remove(trecho);
	}

	public List<Trecho> findByRodovias(List<Rodovia> rodovias) {
		if (rodovias != null && !rodovias.isEmpty()) {
			// Montar query
			StringBuilder sqlTrecho = new StringBuilder();
			sqlTrecho.append(" FROM Trecho trc ");
			sqlTrecho.append("   LEFT JOIN FETCH trc.rodovia AS rdv ");
			sqlTrecho.append(" WHERE trc.idRodovia IN (:rodovias) ");
			sqlTrecho.append(" ORDER BY rdv.descricao, trc.kmInicial, trc.kmFinal, trc.descricao ");

			// Criar query JPA
			Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
			// The IN parameter is bound to ids, not entities: rodovias with ids 3 and 7 give
			// trc.idRodovia IN (3, 7).
			List<Integer> rodoviasInt = new ArrayList<Integer>();
			for(Rodovia rdv:rodovias) {
				rodoviasInt.add(rdv.getId());
			}
			qryTrecho.setParameter("rodovias", rodoviasInt);
			
			// Executar query JPA
			return qryTrecho.getResultList();
		} else {
			return new ArrayList<Trecho>();
		}
	}

	public Trecho getByReferencia(String referencia) {
		// Query de pesquisa de trechos
		StringBuilder sqlTpo = new StringBuilder();
		sqlTpo.append(" FROM Trecho trc ");
		// The reference is only upper-cased and is used as the LIKE pattern as given, so any %
		// wildcards must come from the caller. When several rows match, the first one in database
		// order is returned.
		sqlTpo.append("   WHERE (UPPER(trc.descricao) LIKE :search) ");
		try {
			// Criar query JPA
			Query qryTpo = this.em.createQuery(sqlTpo.toString());
			qryTpo.setParameter("search", referencia.toUpperCase());

			// Executar query JPA
			List<Trecho> resultado = qryTpo.getResultList();
			if (resultado != null && resultado.size() > 0) {
				return resultado.get(0);
			}
			return null;
		} catch (NoResultException nreExc) {
			return null;
		}
	}

}
