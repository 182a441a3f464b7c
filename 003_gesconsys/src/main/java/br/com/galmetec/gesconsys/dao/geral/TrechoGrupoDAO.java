/*
 * Manages TrechoGrupo entities: it lists a company's groups ordered by description, loads one
 * group by id, and saves or deletes groups directly through the EntityManager. The lookup returns
 * null instead of throwing, and save fills the creation or change audit fields before merging.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.TrechoGrupo;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class TrechoGrupoDAO extends SimpleJpaRepository<TrechoGrupo, Integer> {
	private EntityManager em;
	
	public TrechoGrupoDAO(EntityManager entityManager) {
		super(TrechoGrupo.class, entityManager);
		this.em = entityManager;
	}
	
	public List<TrechoGrupo> findAll(Integer idEmpresa) {
		// Montar query de pesquisa de grupos de trechos
		StringBuilder sqlTrecho = new StringBuilder();
		sqlTrecho.append(" FROM TrechoGrupo trc ");
		sqlTrecho.append(" WHERE trc.idEmpresa = :idEmpresa ");
		sqlTrecho.append(" ORDER BY trc.descricao ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrecho.toString());
		qryTrecho.setParameter("idEmpresa", idEmpresa);
		
		// Executar query JPA
		return qryTrecho.getResultList();
	}
	
	@Override
	public TrechoGrupo getById(Integer idGrupo) {
		// Montar query
		StringBuilder sqlTrc = new StringBuilder();
		sqlTrc.append(" FROM TrechoGrupo trc");
		sqlTrc.append(" WHERE trc.id = :idGrupo ");
		
		// Criar query JPA
		Query qryTrecho = this.em.createQuery(sqlTrc.toString());
		qryTrecho.setParameter("idGrupo", idGrupo);
		
		// Executar query JPA
		try {
			// NoResultException is turned into null, so a missing group is signalled by a null
			// return.
			return (TrechoGrupo) qryTrecho.getSingleResult();
		} catch (NoResultException nreExc) {
			return null;
		}
	}

	public TrechoGrupo save(TrechoGrupo grupo, Integer idUsuario) {
		// A group with no creation timestamp is treated as new and gets the creation time and the
		// inserting user. Any other group gets the change time and the updating user, and its
		// creation data is left unchanged.
		if (grupo.getDatHorCadastro() == null) {
			grupo.setDatHorCadastro(LocalDateTime.now());
			grupo.setIdUsuarioIns(idUsuario);
		} else {
			grupo.setDatHorAlteracao(LocalDateTime.now());
			grupo.setIdUsuarioUpd(idUsuario);
		}
		// merge returns the managed copy; later changes to the argument itself are not tracked.
		return this.em.merge(grupo);
	}
	
	@Override
	public void delete(TrechoGrupo grupo) {
		// The group must be managed in the current persistence context, or remove throws.
		this.em.remove(grupo);
	}

}
