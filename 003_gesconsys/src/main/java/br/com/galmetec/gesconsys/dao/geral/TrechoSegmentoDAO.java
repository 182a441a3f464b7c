/*
 * Stores and searches TrechoSegmento rows. Searches can filter by trecho and faixa, by the integer
 * part of a coordinate, or by rodovia description. Most searches fetch the segment's rodovia and
 * trecho in the same query. save works on a whole list, stamping audit fields on each element and
 * merging it, while getById, countByTrecho and delete give access to a single segment.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TrechoSegmentoDAO extends SimpleJpaRepository<TrechoSegmento, Integer> {
	private EntityManager em;
	
	public TrechoSegmentoDAO(EntityManager entityManager) {
		super(TrechoSegmento.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Each segment is merged separately, and the managed copies are not returned. So ids generated
	 * for new segments do not appear on the objects in the list passed in.
	 */
	public void save(List<TrechoSegmento> segmentos, Integer idUsuario) {
		for(TrechoSegmento segmento:segmentos) {
			if (segmento.getDatHorCadastro() == null) {
				segmento.setDatHorCadastro(LocalDateTime.now());
				segmento.setIdUsuarioIns(idUsuario);
			} else {
				segmento.setDatHorAlteracao(LocalDateTime.now());
				segmento.setIdUsuarioUpd(idUsuario);
			}
			this.em.merge(segmento);
		}
	}

	public List<TrechoSegmento> findSegmentos(Integer idTrecho, Integer faixa) {
		// Montar query de pesquisa de segmentos
		StringBuilder sqlTrecho = new StringBuilder();
		sqlTrecho.append(" FROM TrechoSegmento trc ");
		sqlTrecho.append("   LEFT JOIN FETCH trc.rodovia AS rdv ");
		sqlTrecho.append("   LEFT JOIN FETCH trc.trecho AS trr ");
		if (idTrecho != null) {
			sqlTrecho.append(" WHERE trc.idTrecho = :idTrecho ");
		}
		if (faixa != null) {
			// The method checks whether a WHERE clause was already added to choose the connector.
			// With only faixa 2 the result is "WHERE trc.faixa = :faixa"; with idTrecho 5 as well
			// it becomes "WHERE trc.idTrecho = :idTrecho AND trc.faixa = :faixa".
			if (sqlTrecho.indexOf("WHERE ") != -1) {
				sqlTrecho.append(" AND ");				
			} else {
				sqlTrecho.append(" WHERE ");				
			}
			sqlTrecho.append(" trc.faixa = :faixa ");
		}
		sqlTrecho.append(" ORDER BY trc.kmInicial, trc.kmFinal, trc.faixa ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
		// Parameters are bound under the same null tests that added their clauses, so every
		// placeholder is bound and no extra one is.
		if (idTrecho != null) {
			qryTrecho.setParameter("idTrecho", idTrecho);
		}
		if (faixa != null) {
			qryTrecho.setParameter("faixa", faixa);
		}
		
		// Executar query JPA
		return qryTrecho.getResultList();
	}
	
	public List<TrechoSegmento> findSegmentosByLocalizacao(BigDecimal latitude,
			BigDecimal longitude) {
		// Montar query
		// Comparar a parte inteira da latitude e da longitude
		StringBuilder sqlRodovia = new StringBuilder();
		sqlRodovia.append(" FROM TrechoSegmento rdv "); 
		/*
		 * OBS: Definir valores na mesma escala da latitude e longitude na
		 * aplicacao, visto que o truncamento aqui eh diferente.
		 */
		sqlRodovia.append(" WHERE CAST(nroLatitude as int) = :latInt ");
		sqlRodovia.append("   AND CAST(nroLongitude as int) = :lngInt");
		
		// Query JPA 
		Query qryRodovias = this.em.createQuery(sqlRodovia.toString());
		// intValue truncates toward zero, so latitude 12.7 and longitude -4.2 are bound as 12 and
		// -4. Every segment whose coordinates share those integer parts is returned.
		qryRodovias.setParameter("latInt", latitude.intValue());
		qryRodovias.setParameter("lngInt", longitude.intValue());
		
		return qryRodovias.getResultList();
	}
	
	@Override
	public TrechoSegmento getById(Integer idSegmento) {
		// Montar query
		StringBuilder sqlTrc = new StringBuilder();
		sqlTrc.append(" FROM TrechoSegmento trc ");
		// Only the trecho is fetched here. The rodovia is not joined, unlike in findSegmentos.
		sqlTrc.append("   LEFT JOIN FETCH trc.trecho AS tcc ");
		sqlTrc.append(" WHERE trc.id = :idSegmento ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrc.toString());
		qryTrecho.setParameter("idSegmento", idSegmento);
		
		// Executar query JPA
		try {
			return (TrechoSegmento) qryTrecho.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}	
	}

	@Override
	public void delete(TrechoSegmento segmento) {
		this.em.remove(segmento);
	}
	
	public Long countByTrecho(Integer idTrecho) {
		// Montar query
		StringBuilder sqlTrc = new StringBuilder();
		sqlTrc.append(" SELECT COUNT(*) ");
		sqlTrc.append(" FROM TrechoSegmento seg ");
		sqlTrc.append(" WHERE seg.idTrecho = :idTrecho ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrc.toString());
		qryTrecho.setParameter("idTrecho", idTrecho);
		
		// Executar query JPA
		try {
			// JPQL returns COUNT as a Long, which explains this cast. When no segments belong to
			// the trecho, the value is 0.
			return (Long) qryTrecho.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}	
	}

	public List<TrechoSegmento> findByRodovia(String rodovia) {
		// Montar query de pesquisa de segmentos
		StringBuilder sqlSegto = new StringBuilder();
		sqlSegto.append(" FROM TrechoSegmento tse ");
		sqlSegto.append("   LEFT JOIN FETCH tse.rodovia AS rdv ");
		sqlSegto.append("   LEFT JOIN FETCH tse.trecho AS trc ");
		// The text is upper-cased and used as the pattern as given, so "abc%" becomes "ABC%". A
		// partial match depends on the caller supplying the wildcards.
		sqlSegto.append(" WHERE UPPER(rdv.descricao) LIKE :rodovia ");
		
		// Criar query JPA
		Query qrySegmentos = this.em.createQuery(sqlSegto.toString());
		qrySegmentos.setParameter("rodovia", rodovia.toUpperCase());

		// Executar query JPA
		return qrySegmentos.getResultList();
	}
	

}
