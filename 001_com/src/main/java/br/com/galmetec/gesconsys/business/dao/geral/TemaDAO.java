package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.shared.Tema;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * DAO for Tema. Unlike the other listings here, the company filter is optional.
 */
@Repository
public class TemaDAO extends SimpleJpaRepository<Tema, Integer> {

  private EntityManager em;

  public TemaDAO(EntityManager entityManager) {
    super(Tema.class, entityManager);
    this.em = entityManager;
  }
  
  /**
   * Executa a busca do tema pelo seu id.
   * 
   * @param idTema o id do tema a ser recuperado.
   * @return o tema com o id informado.
   */
  @Override
  public Tema getById(final Integer idTema) {
    // Returns null when no tema has this id.
    StringBuilder sqlUnd = new StringBuilder();
    sqlUnd.append(" FROM Tema tema ");
    sqlUnd.append(" WHERE id = :idTema ");

    Query qryUnd = em.createQuery(sqlUnd.toString());
    qryUnd.setParameter("idTema", idTema);

    try {
      return (Tema) qryUnd.getSingleResult();
    } catch (NoResultException nreExc) {
      return null;
    }
  }
  
  /**
   * Recupera os temas cadastrados.
   * 
   * @param idEmpresa possibilidade de recuperar apenas dados de uma empresa
   *                  especifica.
   * @param search    permite pesquisar por partes da descricao do tema.
   * @return os temas recuperados do banco.
   */
  public List<Tema> findAll(String search, Integer idEmpresa) {
    StringBuilder sqlTema = new StringBuilder();
    sqlTema.append(" FROM Tema tema ");
    // The left join keeps temas that have no parent in the result.
    sqlTema.append("   LEFT JOIN FETCH tema.temaPai AS pai ");

    // Conditions are collected separately so that WHERE and AND are written only when needed. With
    // neither search nor idEmpresa, every tema of every company is returned.
    StringBuilder sqlWhere = new StringBuilder();

    if (search != null && !search.trim().equals("")) {
      sqlWhere.append(" UPPER(tema.descricao) LIKE :search ");
    }

    if (idEmpresa != null) {
      if (sqlWhere.length() > 0) {
        sqlWhere.append(" AND ");
      }

      sqlWhere.append(" tema.idEmpresa = :idEmpresa ");
    }

    if (sqlWhere.length() > 0) {
      sqlTema.append(" WHERE ").append(sqlWhere);
    }

    sqlTema.append(" ORDER BY tema.descricao ");

    Query qryTema = em.createQuery(sqlTema.toString());

    if (search != null && !search.trim().equals("")) {
      qryTema.setParameter("search", "%" + search.toUpperCase() + "%");
    }

    if (idEmpresa != null) {
      qryTema.setParameter("idEmpresa", idEmpresa);
    }

    return qryTema.getResultList();
  }
}
