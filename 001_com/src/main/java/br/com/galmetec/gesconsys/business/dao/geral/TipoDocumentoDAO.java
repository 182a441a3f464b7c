package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * DAO for TipoDocumento, keyed by company plus idTipoDocumento.
 */
@Repository
public class TipoDocumentoDAO extends SimpleJpaRepository<TipoDocumento, Integer> {

  private EntityManager em;

  public TipoDocumentoDAO(EntityManager entityManager) {
    super(TipoDocumento.class, entityManager);
    this.em = entityManager;
  }

  /**
   * Executa a persistencia do tipo de documento no banco.
   * 
   * @param tipo      o objeto TipoDocumento a ser persistido.
   * @param idUsuario o usuario que efetuou a persistencia.
   * @return o objeto persistido e recuperado do banco.
   */
  public TipoDocumento save(TipoDocumento tipo, Integer idUsuario) {
    // A null idTipoDocumento marks a new row. It gets the next id for its company and only the
    // creation stamp. An existing row gets only the alteration stamp.
    if (tipo.getId().getIdTipoDocumento() == null) {
      tipo.getId().setIdTipoDocumento(getNextId(tipo.getId().getIdEmpresa()));

      tipo.setDatHorCadastro(LocalDateTime.now());
      tipo.setIdUsuarioIns(idUsuario);

      em.persist(tipo);
      return tipo;
    } else {
      tipo.setDatHorAlteracao(LocalDateTime.now());
      tipo.setIdUsuarioUpd(idUsuario);
    }

    return em.merge(tipo);
  }

  /**
   * Executa a exclusao do registro no banco.
   * 
   * @param tipo o objeto TipoDocumento a ser excluido.
   */
  @Override
  public void delete(TipoDocumento tipo) {
    // em.remove needs a managed instance; JPA rejects a detached one with
    // IllegalArgumentException.
    em.remove(tipo);
  }

  /**
   * Executa a busca de todos os registros de acordo com o filtro informado.
   * 
   * @param idEmpresa empresa do tipo de documento.
   * @param search    permite procurar por parte do nome.
   * @return a lista de tipos de documentos.
   */
  public List<TipoDocumento> findAll(Integer idEmpresa, String search) {
    StringBuilder sqlTipo = new StringBuilder();
    sqlTipo.append(" FROM TipoDocumento tpp ");
    sqlTipo.append("   LEFT JOIN FETCH tpp.entidade AS ett ");
    sqlTipo.append(" WHERE tpp.id.idEmpresa = :idEmpresa ");

    // A search that is blank after trimming adds no filter; otherwise "nota" becomes "%NOTA%".
    if (search != null && !search.trim().equals("")) {
      sqlTipo.append(" AND UPPER(tpp.descricao) LIKE :search ");
    }

    sqlTipo.append(" ORDER BY tpp.descricao ");

    Query qryTipo = em.createQuery(sqlTipo.toString());
    qryTipo.setParameter("idEmpresa", idEmpresa);

    if (search != null && !search.trim().equals("")) {
      qryTipo.setParameter("search", "%" + search.toUpperCase() + "%");
    }

    return qryTipo.getResultList();
  }

  /**
   * Executa a busca do tipo de documento pelo seu id.
   * 
   * @param idEmpresa
   * @param idTipo
   * @return o objeto com os dados do tipo de documento.
   */
  public TipoDocumento getById(Integer idEmpresa, Integer idTipo) {
    // tipoDocumento and entidade are fetched in the same query. Returns null when no row matches.
    StringBuilder sqlTipo = new StringBuilder();
    sqlTipo.append(" FROM TipoDocumento tpd ");
    sqlTipo.append("   LEFT JOIN FETCH tpd.tipoDocumento AS tpp ");
    sqlTipo.append("LEFT JOIN FETCH tpd.entidade AS entd");
    sqlTipo.append(" WHERE tpd.id.idEmpresa = :idEmpresa ");
    sqlTipo.append("   AND tpd.id.idTipoDocumento = :idTipo ");

    Query qryTipo = em.createQuery(sqlTipo.toString());
    qryTipo.setParameter("idEmpresa", idEmpresa);
    qryTipo.setParameter("idTipo", idTipo);

    try {
      return (TipoDocumento) qryTipo.getSingleResult();
    } catch (NoResultException nreExc) {
      return null;
    }
  }

  /**
   * Metodo para recuperar tipo de documentos de acordo com a classe
   * 
   * @param classe
   * @return
   */
  public List<TipoDocumento> findByClasse(Integer idEmpresa, String classe) {
    StringBuilder sqlTipo = new StringBuilder();
    sqlTipo.append(" FROM TipoDocumento tpp ");
    sqlTipo.append("   LEFT JOIN FETCH tpp.tipoDocumento AS tpd ");
    sqlTipo.append(" WHERE tpp.id.idEmpresa = :idEmpresa ");

    // classe is a contains match, not equality: "adm" matches any classe containing "ADM".
    if (classe != null && !classe.trim().equals("")) {
      sqlTipo.append(" AND UPPER(tpp.classe) LIKE :classe ");
    }

    sqlTipo.append(" ORDER BY tpp.descricao ");

    Query qryTipo = em.createQuery(sqlTipo.toString());
    qryTipo.setParameter("idEmpresa", idEmpresa);

    if (classe != null && !classe.trim().equals("")) {
      qryTipo.setParameter("classe", "%" + classe.toUpperCase() + "%");
    }

    return qryTipo.getResultList();
  }

  /**
   * Metodo para retornar os itens de um item principal
   * 
   * @param idEmpresa
   * @param idItemPrincipal
   * @return
   */
  public List<TipoDocumento> findByItemPrincipal(Integer idEmpresa, Integer idItemPrincipal) {
    StringBuilder sqlTipo = new StringBuilder();
    sqlTipo.append(" FROM TipoDocumento tpp ");
    sqlTipo.append("   LEFT JOIN FETCH tpp.tipoDocumento AS tpd ");
    sqlTipo.append(" WHERE tpp.id.idEmpresa = :idEmpresa ");
    // Direct children of one parent only; the result has no defined order.
    sqlTipo.append("   AND tpp.idTipoDocumentoPai = :idItemPai ");

    Query qryTipo = em.createQuery(sqlTipo.toString());
    qryTipo.setParameter("idEmpresa", idEmpresa);
    qryTipo.setParameter("idItemPai", idItemPrincipal);

    return qryTipo.getResultList();

  }

  /**
   * Metodo para retornar os tipos de documento que possuem item pai
   * 
   * @param idEmpresa
   * @return
   */
  public List<TipoDocumento> findItensPai(Integer idEmpresa) {
    StringBuilder sqlTipo = new StringBuilder();
    sqlTipo.append(" FROM TipoDocumento tpd ");
    sqlTipo.append(" LEFT JOIN FETCH tpd.tipoDocumento AS tpp ");
    sqlTipo.append(" WHERE tpd.id.idEmpresa = :idEmpresa ");
    // Every tipo in the company that has a parent, in no defined order.
    sqlTipo.append("   AND tpd.idTipoDocumentoPai IS NOT NULL");

    Query qryTipo = em.createQuery(sqlTipo.toString());
    qryTipo.setParameter("idEmpresa", idEmpresa);

    return qryTipo.getResultList();
  }

  /**
   * Executa a busca do maior ID da empresa e soma mais um para retornar o proximo
   * ID para a criacao de um novo tipo de documento.
   * 
   * @param idEmpresa
   * @return um inteiro com o proximo ID disponivel.
   */
  private Integer getNextId(Integer idEmpresa) {
    // MAX returns a row holding null when the company has no tipos, so ids start at 1; with a
    // maximum of 12 the next is 13. The NoResultException branch leads to the same start.
    StringBuilder sqlMax = new StringBuilder();
    sqlMax.append(" SELECT MAX(id.idTipoDocumento) ");
    sqlMax.append(" FROM TipoDocumento tpd ");
    sqlMax.append(" WHERE tpd.id.idEmpresa = :idEmpresa ");

    Query qryMax = em.createQuery(sqlMax.toString());
    qryMax.setParameter("idEmpresa", idEmpresa);

    Integer lastId = null;

    try {
      lastId = (Integer) qryMax.getSingleResult();
    } catch (NoResultException nreExc) {
      lastId = null;
    }

    return lastId == null ? 1 : ++lastId;
  }
}
