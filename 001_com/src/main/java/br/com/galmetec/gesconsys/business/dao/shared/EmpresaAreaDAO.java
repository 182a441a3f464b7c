package br.com.galmetec.gesconsys.business.dao.shared;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EmpresaAreaResponsavel;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Classe responsavel por realizar as consultas de
 * Empresa Area.
 *
 */
@Repository
public class EmpresaAreaDAO extends SimpleJpaRepository<EmpresaArea, Integer> {

    private EntityManager em;

    public EmpresaAreaDAO(EntityManager entityManager) {
        super(EmpresaArea.class, entityManager);
        em = entityManager;
    }

    /**
     * Obtem as Areas da Empresa
     *
     * @param idEmpresa ID da Empresa
     * @param inativas  true ou false
     * @return List<EmpresaArea>
     */
    public List<EmpresaArea> findAreas(final Integer idEmpresa, final Boolean inativas) {
        // Definicao da SQL
        StringBuilder sqlArea = new StringBuilder();
        sqlArea.append(" FROM EmpresaArea ste ");
        sqlArea.append("   LEFT JOIN FETCH ste.responsavel AS rsp ");
        sqlArea.append("   LEFT JOIN FETCH ste.substituto AS sbt ");
        sqlArea.append("   LEFT JOIN FETCH ste.gerente AS ger ");
        if (idEmpresa != null) {
            sqlArea.append(" WHERE ste.idEmpresa = :idEmpresa ");
        }
        if (inativas != null) {
            if (idEmpresa != null) {
                sqlArea.append(" AND ");
            } else {
                sqlArea.append(" WHERE ");
            }
            sqlArea.append(" ste.status = :status ");
        }
        sqlArea.append(" ORDER BY ste.sigla, ste.descricao ");
        // Criacao da Query SQL
        Query qryArea = em.createQuery(sqlArea.toString());
        if (idEmpresa != null) {
            qryArea.setParameter("idEmpresa", idEmpresa);
        }
        if ((inativas != null) && (inativas)) {
            qryArea.setParameter("status", "I");
        } else if ((inativas != null) && (!inativas)) {
            qryArea.setParameter("status", "A");
        }
        return qryArea.getResultList();
    }

    /**
     * Obtem as Areas das quais o usuario eh responsavel/gestor
     *
     * @param idUsuario ID do Usuario
     * @param empresas  List<Integer> - Lista de IDs de Empresas
     * @return List<EmpresaArea>
     */
    public List<EmpresaArea> findAreasByChefia(final Integer idUsuario, final List<Integer> empresas) {
        if ((idUsuario == null) || (empresas == null) || (empresas.isEmpty())) {
            return List.of();
        }
        // Definicao da SQL
        StringBuilder sqlArea = new StringBuilder();
        sqlArea.append(" FROM EmpresaArea ste ");
        sqlArea.append(" WHERE ste.idEmpresa IN (:empresas) ");
        sqlArea.append("   AND ( ste.idResponsavel = :idUsuario ");
        sqlArea.append("      OR ste.idGerente = :idUsuario ");
        sqlArea.append("      OR ste.idSubstituto = :idUsuario ) ");
        // Criacao da Query SQL
        Query qryArea = em.createQuery(sqlArea.toString());
        qryArea.setParameter("empresas", empresas);
        qryArea.setParameter("idUsuario", idUsuario);
        return qryArea.getResultList();
    }

    /**
     * Obtem as Areas pelos IDs de Areas
     *
     * @param idsAreas List<Integer> - Lista de IDs de Areas
     * @return List<EmpresaArea>
     */
    public List<EmpresaArea> findAreasByIds(final List<Integer> idsAreas) {
        if ((idsAreas == null) || (idsAreas.isEmpty())) {
            return List.of();
        }
        // Definicao da SQL
        StringBuilder sqlArea = new StringBuilder();
        sqlArea.append(" FROM EmpresaArea ste ");
        sqlArea.append(" WHERE ste.id IN (:idsAreas) ");
        // Criacao da Query SQL
        Query qryArea = em.createQuery(sqlArea.toString());
        qryArea.setParameter("idsAreas", idsAreas);
        return qryArea.getResultList();
    }

    /**
     * Obtem uma Area pelo ID
     *
     * @param idArea
     * @return EmpresaArea
     */
    public EmpresaArea getAreaById(final Integer idArea) {
        // Definicao da SQL
        StringBuilder sqlSet = new StringBuilder();
        sqlSet.append(" FROM EmpresaArea ste ");
        sqlSet.append("   LEFT JOIN FETCH ste.responsavel AS rsp ");
        sqlSet.append("   LEFT JOIN FETCH ste.gerente AS grt ");
        sqlSet.append("   LEFT JOIN FETCH ste.substituto AS sbt ");
        sqlSet.append(" WHERE ste.id = :idArea ");
        // Criacao da Query SQL
        Query qrySet = em.createQuery(sqlSet.toString());
        qrySet.setParameter("idArea", idArea);
        try {
            return (EmpresaArea) qrySet.getSingleResult();
        } catch(NoResultException nreExc) {
            return null;
        }
    }

    /**
     * Obtem um Responsavel pelo ID da Area
     *
     * @param idArea     ID da Area
     * @param sequencia  Sequencia do Responsavel
     * @return EmpresaAreaResponsavel
     */
    public EmpresaAreaResponsavel getResponsavelAreaById(final Integer idArea, final Integer sequencia) {
        // Definicao da SQL
        StringBuilder sqlSet = new StringBuilder();
        sqlSet.append(" FROM EmpresaAreaResponsavel ste ");
        sqlSet.append("   LEFT JOIN FETCH ste.responsavel AS rsp ");
        sqlSet.append(" WHERE ste.id.idArea = :idArea ");
        sqlSet.append("   AND ste.id.sequencia = :sequencia ");
        // Criacao da Query SQL
        Query qrySet = em.createQuery(sqlSet.toString());
        qrySet.setParameter("idArea", idArea);
        qrySet.setParameter("sequencia", sequencia);
        try {
            return (EmpresaAreaResponsavel) qrySet.getSingleResult();
        } catch(NoResultException nreExc) {
            return null;
        }
    }

    /**
     * Salva o EmpresaArea
     *
     * @param area      EmpresaArea
     * @param idUsuario ID do Usuario
     * @return EmpresaArea
     */
    public EmpresaArea saveArea(EmpresaArea area, final Integer idUsuario) {
        if (area.getId() == null) {
            area.setDatHorCadastro(LocalDateTime.now());
            area.setIdUsuarioIns(idUsuario);
        } else {
            area.setDatHorAlteracao(LocalDateTime.now());
            area.setIdUsuarioUpd(idUsuario);
        }
        area = em.merge(area);
        return area;
    }

    /**
     * Exclui uma Area
     *
     * @param area EmpresaArea
     */
    public void deleteArea(final EmpresaArea area) {
        em.remove(area);
    }

    /**
     * Exclui a associacao entre um Responsavel e uma Area
     *
     * @param responsavel EmpresaAreaResponsavel
     */
    public void deleteResponsavelArea(final EmpresaAreaResponsavel responsavel) {
        em.remove(responsavel);
    }

    /**
     * Exclui os registros de Responsaveis de uma Area
     *
     * @param idArea
     * @return quantidade de registros excluidos
     */
    public int deleteResponsaveisByArea(final Integer idArea) {
        return em.createQuery("DELETE FROM EmpresaAreaResponsavel ent WHERE ent.id.idArea = :idArea")
                .setParameter("idArea", idArea)
                .executeUpdate();
    }

    /**
     * Salva um relacionamento Area-Responsavel
     *
     * @param responsavel EmpresaAreaResponsavel
     * @param idUsuario   ID do Usuario
     * @return EmpresaAreaResponsavel
     */
    public EmpresaAreaResponsavel saveResponsavelArea(final EmpresaAreaResponsavel responsavel, final Integer idUsuario) {
        LocalDateTime datHorAtual = LocalDateTime.now();
        if (responsavel.getId() == null) {
            responsavel.setDatHorCadastro(datHorAtual);
            responsavel.setIdUsuarioIns(idUsuario);
        } else {
            if (responsavel.getDatHorCadastro() == null) {
                responsavel.setDatHorCadastro(datHorAtual);
                responsavel.setIdUsuarioIns(idUsuario);
            }
            responsavel.setDatHorAlteracao(datHorAtual);
            responsavel.setIdUsuarioUpd(idUsuario);
        }
        if (responsavel.getStatus() == null) {
            responsavel.setStatus("A");
        }
        if (responsavel.getId().getSequencia() == null) {
            responsavel.getId().setSequencia(getNextSequencia(responsavel.getId().getIdArea()));
        }
        return em.merge(responsavel);
    }

    /**
     * Obtem o proximo numero de sequencia para uma Area
     *
     * @param idArea ID da Area
     * @return Integer
     */
    public Integer getNextSequencia(final Integer idArea) {
        // Definicao da SQL
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(seq.id.sequencia)");
        sqlMax.append(" FROM EmpresaAreaResponsavel seq ");
        sqlMax.append(" WHERE seq.id.idArea = :idArea ");
        // Criacao da Query SQL
        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idArea", idArea);
        // Ultima numeracao
        Integer lastArq = null;
        try {
            lastArq = (Integer) qryMax.getSingleResult();
        } catch(NoResultException nreExc) {
            lastArq = null;
        }
        return (lastArq == null ? 1 : ++lastArq);
    }

    /**
     * Obtem os responsaveis de uma area
     *
     * @param idEmpresa ID da Empresa
     * @param idArea    ID da Area
     * @return List<EmpresaAreaResponsavel>
     */
    public List<EmpresaAreaResponsavel> findResponsaveisArea(final Integer idEmpresa, final Integer idArea) {
        // Definicao da SQL
        StringBuilder sqlResp = new StringBuilder();
        sqlResp.append(" FROM EmpresaAreaResponsavel ent ");
        sqlResp.append(" 	LEFT JOIN FETCH ent.area area ");
        sqlResp.append(" 	LEFT JOIN FETCH ent.responsavel usr ");
        sqlResp.append(" WHERE ent.idEmpresa = :idEmpresa ");
        if (idArea != null) {
            sqlResp.append("   AND ent.id.idArea = :idArea ");
        }
        sqlResp.append(" ORDER BY ent.id.sequencia ");
        // Criacao da Query SQL
        Query qryResponsaveis = em.createQuery(sqlResp.toString());
        qryResponsaveis.setParameter("idEmpresa", idEmpresa);
        if (idArea != null) {
            qryResponsaveis.setParameter("idArea", idArea);
        }
        return qryResponsaveis.getResultList();
    }

    /**
     * Obtem os responsaveis pelas divisoes
     *
     * @param idEmpresa ID da Empresa
     * @return List<EmpresaAreaResponsavel>
     */
    public List<EmpresaAreaResponsavel> findResponsaveis(final Integer idEmpresa) {
        // Definicao da SQL
        StringBuilder sqlResp = new StringBuilder();
        sqlResp.append(" FROM EmpresaAreaResponsavel ent ");
        sqlResp.append(" 	LEFT JOIN FETCH ent.area area ");
        sqlResp.append(" 	LEFT JOIN FETCH ent.responsavel usr ");
        sqlResp.append(" WHERE ent.idEmpresa = :idEmpresa ");
        sqlResp.append(" ORDER BY ent.id.sequencia ");
        // Criacao da Query SQL
        Query qryResponsaveis = em.createQuery(sqlResp.toString());
        qryResponsaveis.setParameter("idEmpresa", idEmpresa);
        return qryResponsaveis.getResultList();
    }

    /**
     * Obtem a lista de responsaveis de uma Area
     *
     * @param idArea ID da Area
     * @return List<EmpresaAreaResponsavel>
     */
    public List<EmpresaAreaResponsavel> findResponsaveisByIdArea(final Integer idArea) {
        return em.createQuery("SELECT ent\n"
                                + "  FROM EmpresaAreaResponsavel ent\n"
                                + "  LEFT JOIN FETCH ent.responsavel usr\n"
                                + " WHERE ent.id.idArea = :idArea\n"
                                + " ORDER BY ent.id.sequencia\n",
                            EmpresaAreaResponsavel.class)
                .setParameter("idArea", idArea)
                .getResultList();
    }

    /**
     * Obtem os responsaveis ativos de uma Area
     *
     * @param idArea ID da Area
     * @return List<EmpresaAreaResponsavel>
     */
    public List<EmpresaAreaResponsavel> findResponsaveisAdicionaisAtivos(final Integer idArea) {
        return em.createQuery("SELECT ent\n"
                                + "  FROM EmpresaAreaResponsavel ent\n"
                                + "  JOIN FETCH ent.responsavel usr\n"
                                + " WHERE ent.id.idArea = :idArea\n"
                                + "   AND ent.status = :status\n"
                                + " ORDER BY usr.nome\n",
                            EmpresaAreaResponsavel.class)
                .setParameter("idArea", idArea)
                .setParameter("status", "A")
                .getResultList();
    }

    /**
     * Obtem uma Area pela Sigla
     *
     * @param idEmpresa ID da Empresa
     * @param sigla     Sigla
     * @return Optional<EmpresaArea>
     */
    public Optional<EmpresaArea> findByEmpresaAndSigla(final Integer idEmpresa, final String sigla) {
        // Definicao da SQL
        String jpql = "SELECT ea\n" +
                      "FROM EmpresaArea ea\n" +
                      "WHERE ea.idEmpresa = :idEmpresa\n" +
                      "  AND ea.sigla = :sigla\n";
        return em.createQuery(jpql, EmpresaArea.class)
                .setParameter("idEmpresa", idEmpresa)
                .setParameter("sigla", sigla)
                .getResultStream()
                .findFirst();
    }

}
