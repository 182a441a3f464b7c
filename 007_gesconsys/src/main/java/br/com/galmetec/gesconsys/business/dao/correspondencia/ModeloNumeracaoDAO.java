/*
 * Repository for ModeloNumeracao that adds a filtered listing and an audited save to the inherited
 * Spring Data methods, using the EntityManager given to the superclass. The listing appends JPQL
 * clauses only for the filters supplied and binds exactly those parameters. The save sets creation
 * or change audit data, then merges and flushes.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ModeloNumeracaoDAO extends SimpleJpaRepository<ModeloNumeracao, Integer> {
	
	private EntityManager em;
	
	public ModeloNumeracaoDAO(final EntityManager entityManager) {
		
		super(ModeloNumeracao.class, entityManager);
		
		this.em = entityManager;
		
	}
	
	/**
	 * Null arguments are ignored. For area and entidade, rows whose column is null also match, so
	 * they work as models shared by every area or entidade. area, entidade and tipoDocumento are
	 * fetch-joined with LEFT joins, so missing associations do not drop the row.
	 */
	public List<ModeloNumeracao> findAll(final Integer idEmpresa, final Integer idArea, final Integer idEntidade) {
		
		StringBuilder sqlTipo = new StringBuilder();
		sqlTipo.append(" FROM ModeloNumeracao tpp ");
		sqlTipo.append("   LEFT JOIN FETCH tpp.area AS area ");
		sqlTipo.append("   LEFT JOIN FETCH tpp.entidade AS etd ");
		sqlTipo.append("   LEFT JOIN FETCH tpp.tipoDocumento AS tpd ");
		sqlTipo.append(" WHERE 1=1 ");
		
		if (idEmpresa != null) {
			sqlTipo.append(" AND tpp.idEmpresa = :idEmpresa ");
		}
		
		if (idArea != null) {
			sqlTipo.append(" AND (tpp.idArea = :idArea ");
			sqlTipo.append(" OR tpp.idArea IS NULL)");
		}
		
		if (idEntidade != null) {
			sqlTipo.append(" AND (tpp.idEntidade = :idEntidade ");
			sqlTipo.append(" OR tpp.idEntidade IS NULL)");
		}
		
		Query qryTipo = em.createQuery(sqlTipo.toString());
		// Each binding mirrors a clause appended above. JPA rejects a parameter name that is not
		// in the query text, so the two conditions must stay identical.
		if (idEmpresa != null) {
			qryTipo.setParameter("idEmpresa", idEmpresa);
		}
		if (idArea != null) {
			qryTipo.setParameter("idArea", idArea);
		}
		if (idEntidade != null) {
			qryTipo.setParameter("idEntidade", idEntidade);
		}
		
		return qryTipo.getResultList();
		
	}
	
	/**
	 * A new row (null id) gets only the creation date and user; an existing one gets only the
	 * change date and user. The managed instance returned by merge replaces the argument, and
	 * flush forces the write before returning.
	 */
	public ModeloNumeracao save(ModeloNumeracao modelo, final Integer idUsuario) {
		
		if (modelo.getId() == null) {
			modelo.setDatHorCadastro(LocalDateTime.now());
			modelo.setIdUsuarioIns(idUsuario);
		} else {
			modelo.setDatHorAlteracao(LocalDateTime.now());
			modelo.setIdUsuarioUpd(idUsuario);
		}
		
		modelo = em.merge(modelo);
		em.flush();
		
		return modelo;
		
	}
	
}
