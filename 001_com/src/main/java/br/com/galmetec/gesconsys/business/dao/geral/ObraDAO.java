package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.shared.Obra;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * DAO for Obra, keyed by a single Integer id; listings are limited to one company by idEmpresa.
 */
@Repository
public class ObraDAO extends SimpleJpaRepository<Obra, Integer> {

  private EntityManager em;

  public ObraDAO(EntityManager entityManager) {
    super(Obra.class, entityManager);
    this.em = entityManager;
  }

  /**
   * Executa a persistencia da informacao no banco.
   * 
   * @param obra      o objeto Obra a ser persistido.
   * @param idUsuario o usuario que efetuou a persistencia.
   * @return o objeto Obra persistido e recuperado do banco.
   */
  public Obra save(Obra obra, Integer idUsuario) {
    // A null id marks an insert, which sets only the creation fields; an update sets only the
    // alteration fields. The id itself is not assigned here.
    if (obra.getId() == null) {
      obra.setDatHorCadastro(LocalDateTime.now());
      obra.setIdUsuarioIns(idUsuario);
    } else {
      obra.setDatHorAlteracao(LocalDateTime.now());
      obra.setIdUsuarioUpd(idUsuario);
    }

    return em.merge(obra);
  }

  /**
   * Executa a exclusao da obra no banco.
   * 
   * @param obra o objeto Obra a ser excluido.
   */
  @Override
  public void delete(Obra obra) {
    em.remove(obra);
  }

  /**
   * Executa a busca de uma obra pelo seu id.
   * 
   * @param idObra sequencia da obra.
   * @return os dados da obra cadastrada.
   */
  @Override
  public Obra getById(Integer idObra) {
    // tipoObra is fetched in the same query. Returns null when the id does not exist.
    StringBuilder sqlId = new StringBuilder();
    sqlId.append(" FROM Obra obr ");
    sqlId.append("   LEFT JOIN FETCH obr.tipoObra AS tpo ");
    sqlId.append(" WHERE obr.id = :idObra ");

    Query qryId = em.createQuery(sqlId.toString());
    qryId.setParameter("idObra", idObra);

    try {
      return (Obra) qryId.getSingleResult();
    } catch (NoResultException nreExc) {
      return null;
    }
  }

  /**
   * Executa a busca de obras de acordo com os filtros.
   * 
   * @param idEmpresa   empresa das obras.
   * @param search      pesquise por parte do nome da obra.
   * @param dataInicial a partir da data inicial de validade.
   * @param dataFinal   ate a data final de validade.
   * @param tipo        permite pesquisar pelo tipo da obra.
   * @param status      apenas obras que esteja com o status na lista informada.
   * @param lastUpdate  alteradas apos determinada data.
   * @return a lista de obras de acordo com o filtro.
   */
  public List<Obra> findAll(Integer idEmpresa, String search, LocalDate dataInicial, LocalDate dataFinal, Integer tipo, List<Character> status, LocalDateTime lastUpdate) {
    StringBuilder sqlFind = new StringBuilder();
    sqlFind.append(" FROM Obra obr ");
    sqlFind.append(" LEFT JOIN FETCH obr.tipoObra AS tpo ");
    sqlFind.append(" WHERE obr.idEmpresa = :idEmpresa ");

    // A search that is blank after trimming is ignored. Otherwise the untrimmed text is
    // upper-cased, so "casa" becomes "%CASA%".
    if (search != null && !search.trim().isEmpty()) {
      sqlFind.append(" AND UPPER(obr.descricao) LIKE :search ");
    }
    
    if (tipo != null) {
      sqlFind.append(" AND obr.idTipoObra = :tipo ");
    }
    
    if (dataInicial != null && dataFinal != null) {
      sqlFind.append(" AND obr.datInicial BETWEEN :datInicial AND :datFinal ");
    }
    
    // With only dataInicial, the range ends at today (bound below). With only dataFinal, no date
    // filter is applied. BETWEEN includes both ends.
    if (dataInicial != null && dataFinal == null) {
      sqlFind.append(" AND obr.datInicial BETWEEN :datInicial AND :datFinal ");
    }
    
    // An empty status list adds no filter, so all statuses are returned rather than none.
    if (status != null && !status.isEmpty()) {
      sqlFind.append(" AND obr.status IN :status ");
    }
    
    if (lastUpdate != null) {
      // Matches obras created or altered at or after lastUpdate.
      sqlFind.append(" AND (obr.datHorCadastro >= :lastUpdate OR obr.datHorAlteracao >= :lastUpdate) ");
    }
    
    sqlFind.append(" ORDER BY obr.descricao ");

    Query qryFind = em.createQuery(sqlFind.toString());
    // Each parameter below is bound under the same condition that added its clause above.
    qryFind.setParameter("idEmpresa", idEmpresa);

    if (search != null && !search.trim().isEmpty()) {
      qryFind.setParameter("search", "%" + search.toUpperCase() + "%");
    }
    
    if (tipo != null) {
      qryFind.setParameter("tipo", tipo);
    }
    
    if (dataInicial != null && dataFinal != null) {
      qryFind.setParameter("datInicial", dataInicial);
      qryFind.setParameter("datFinal", dataFinal);
    }
    
    if (dataInicial != null && dataFinal == null) {
      qryFind.setParameter("datInicial", dataInicial);
      qryFind.setParameter("datFinal", LocalDate.now());
    }
    
    if (status != null && !status.isEmpty()) {
      qryFind.setParameter("status", status);
    }
    
    if (lastUpdate != null) {
      qryFind.setParameter("lastUpdate", lastUpdate);
    }
    
    return qryFind.getResultList();
  }
}
