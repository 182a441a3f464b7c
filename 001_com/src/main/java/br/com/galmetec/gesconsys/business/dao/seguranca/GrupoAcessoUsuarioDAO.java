package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.GrupoAcessoUsuario;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unchecked")
public class GrupoAcessoUsuarioDAO extends SimpleJpaRepository<GrupoAcessoUsuario, Integer> {
	
	private EntityManager em;
	
	public GrupoAcessoUsuarioDAO(EntityManager entityManager) {
		super(GrupoAcessoUsuario.class, entityManager);
		em = entityManager;
	}
	
	/**
	 * Returns null when no group has this id.
	 */
	@Override
	public GrupoAcessoUsuario getById(final Integer idGrupoUsuario) {
		// Busca o grupo de usuario a ser alterado
		StringBuilder sqlUnid = new StringBuilder();
		sqlUnid.append(" FROM GrupoAcessoUsuario ");
		sqlUnid.append(" WHERE id = :idGrupoUsuario ");

		Query qryUnid = em.createQuery(sqlUnid.toString());
		qryUnid.setParameter("idGrupoUsuario", idGrupoUsuario);
		try {
			return (GrupoAcessoUsuario) qryUnid.getSingleResult();
		} catch (NoResultException nreExc) {
			return null; 
		}		
	}

	public GrupoAcessoUsuario save(final GrupoAcessoUsuario grupoUsuario, final Integer idUsuario) {
		// A null id means a new group: it gets the insert audit fields, otherwise the update audit
		// fields.
		if (grupoUsuario.getId()==null) {
			// Registra novo grupo
			grupoUsuario.setDatHorCadastro(LocalDateTime.now());
			grupoUsuario.setIdUsuarioIns(idUsuario);
			
		} else {
			// Altera grupo existente
			grupoUsuario.setDatHorAlteracao(LocalDateTime.now());
			grupoUsuario.setIdUsuarioUpd(idUsuario);
		}
		return em.merge(grupoUsuario);
	}
	
	@Override
	public void delete(GrupoAcessoUsuario grupoUsuario) {
		em.remove(em.contains(grupoUsuario) ? grupoUsuario : em.merge(grupoUsuario));
	}
	
	/**
	 * Null or empty filters are ignored. Both filters are case-insensitive substring matches, and
	 * results are ordered by description.
	 */
	public List<GrupoAcessoUsuario> findAll(final String search, final String modulos) {
		StringBuilder sqlGrpUsu = new StringBuilder();
		sqlGrpUsu.append(" FROM GrupoAcessoUsuario gru ");
		// Adiciona o filtro pela descricao do grupo de usuario
		if (search!=null && !search.equals("")) {
			sqlGrpUsu.append(" WHERE UPPER(gru.descricao) LIKE :search ");
		}
		// Adiciona o filtro pelos modulos do sistema
		if (modulos!=null && !modulos.equals("")) {
			// Verifica se ja realizou alguma pesquisa por descricao
			if (sqlGrpUsu.indexOf("WHERE")!=-1) 
				sqlGrpUsu.append(" AND "); // Ja realizou
			else
				sqlGrpUsu.append(" WHERE "); // Nao realizou
			sqlGrpUsu.append(" UPPER(gru.modulos) LIKE :modulos ");
		}
		sqlGrpUsu.append(" ORDER BY gru.descricao ");
		TypedQuery<GrupoAcessoUsuario> qryGrpUsu = em.createQuery(sqlGrpUsu.toString(), GrupoAcessoUsuario.class);
		// Adiciona o parametro para o filtro de pesquisa pela descricao
		if (search!=null && !search.equals("")) {
			qryGrpUsu.setParameter("search", "%"+search.toUpperCase()+"%");
		}
		// Adiciona o parametro para o filtro de pesquisa pelos modulos do sistema
		if (modulos!=null && !modulos.equals("")) {
			qryGrpUsu.setParameter("modulos", "%"+modulos.toUpperCase()+"%");
		}
		return qryGrpUsu.getResultList();
	}
	
	/**
	 * Retorna os grupos cuja descricao contem "Ambi" ou "Obra".
	 * Os parametros nao sao usados no filtro.
	 * */
	public List<GrupoAcessoUsuario> findAllDescricao(final String search, final String modulos) {
		StringBuilder sqlGrpUsu = new StringBuilder();
		sqlGrpUsu.append(" FROM GrupoAcessoUsuario gru ");
		sqlGrpUsu.append(" WHERE gru.descricao LIKE :search ");
		sqlGrpUsu.append(" OR gru.descricao LIKE :searchCoordenador ");
		
		

		TypedQuery<GrupoAcessoUsuario> qryGrpUsu = em.createQuery(sqlGrpUsu.toString(), GrupoAcessoUsuario.class);
		// Adiciona o parametro para o filtro de pesquisa pela descricao
		qryGrpUsu.setParameter("search", "%Ambi%");
		qryGrpUsu.setParameter("searchCoordenador", "%Obra%");
		

		return qryGrpUsu.getResultList();
	}

	/**
	 * descricaoGrupo must not be null. It is uppercased but not wrapped in %, so it matches the
	 * whole description unless the caller includes wildcards. If several groups match, the first
	 * row returned is used.
	 */
	public GrupoAcessoUsuario getByDescricao(final String descricaoGrupo) {
		StringBuilder sqlUnid = new StringBuilder();
		sqlUnid.append(" FROM GrupoAcessoUsuario gau ");
		sqlUnid.append(" WHERE UPPER(gau.descricao) LIKE :descricaoGrp ");

		TypedQuery<GrupoAcessoUsuario> qryUnid = 
				em.createQuery(sqlUnid.toString(), GrupoAcessoUsuario.class);
		qryUnid.setParameter("descricaoGrp", descricaoGrupo.toUpperCase());
		List<GrupoAcessoUsuario> rows = qryUnid.getResultList();
		if (rows!=null && !rows.isEmpty()) {
			return rows.get(0);
		} else {
			return null;
		}
	}
}
