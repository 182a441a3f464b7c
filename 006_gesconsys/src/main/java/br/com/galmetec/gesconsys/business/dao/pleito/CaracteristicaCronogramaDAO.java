/*
 * Manages CaracteristicaCronograma rows, each holding a value under a composite id of pleito,
 * company, characteristic sequence, revision and year. Writes go through an audited merge, a bulk
 * update of the value alone, removal of one managed entity, or a bulk delete of all rows of a
 * pleito. findCronogramas returns flat Object[] rows, joined with characteristic, base and pleito
 * data, for either the budgeted or the approved revision. findCronograma and
 * findCronogramaPerRevisao return entities, the latter with related objects fetched in the same
 * query. All methods share the one EntityManager.
 */
package br.com.galmetec.gesconsys.business.dao.pleito;

import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronogramaPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CaracteristicaCronogramaDAO 
        extends SimpleJpaRepository<CaracteristicaCronograma, CaracteristicaCronogramaPK>
{
    private EntityManager em;

    public CaracteristicaCronogramaDAO(EntityManager entityManager)
    {
        super(CaracteristicaCronograma.class, entityManager);
        this.em = entityManager;
    }

    /**
     * An unset datHorCadastro marks a new row, which gets its creation time and the inserting
     * user; otherwise the row gets the alteration time and the updating user. The managed copy
     * from merge is returned.
     */
    public CaracteristicaCronograma saveCronograma(CaracteristicaCronograma cronograma,
                                                   Integer idUsuario)
    {
        if(cronograma.getDatHorCadastro() == null)
        {
            cronograma.setDatHorCadastro(LocalDateTime.now());
            cronograma.setIdUsuarioIns(idUsuario);
        }
        else
        {
            cronograma.setDatHorAlteracao(LocalDateTime.now());
            cronograma.setIdUsuarioUpd(idUsuario);
        }

        return this.em.merge(cronograma);
    }

    /**
     * Writes only valor, into the row whose five id parts all match the given entity's id. It
     * returns the number of rows changed, 0 when no row has that key. This bypasses the
     * persistence context, so an already loaded instance keeps its old value. The entity's id must
     * be set, or getId() fails while parameters are bound.
     */
    public Integer updateCronograma(CaracteristicaCronograma cronograma,
                                    Integer idUsuario)
    {
        StringBuilder sqlUpd = new StringBuilder();

        sqlUpd.append(" UPDATE CaracteristicaCronograma SET ");
        sqlUpd.append("   valor = :valor ");
        sqlUpd.append(" WHERE id.idPleito = :idPleito ");
        sqlUpd.append("   AND id.idEmpresa = :idEmpresa ");
        sqlUpd.append("   AND id.sequencia = :seqCaracteristica ");
        sqlUpd.append("   AND id.revisao = :revisao ");
        sqlUpd.append("   AND id.ano = :ano ");

        Query qryUpd = this.em.createQuery(sqlUpd.toString());

        qryUpd.setParameter("idPleito", cronograma.getId().getIdPleito());
        qryUpd.setParameter("idEmpresa", cronograma.getId().getIdEmpresa());
        qryUpd.setParameter("seqCaracteristica", cronograma.getId().getSequencia());
        qryUpd.setParameter("revisao", cronograma.getId().getRevisao());
        qryUpd.setParameter("ano", cronograma.getId().getAno());
        qryUpd.setParameter("valor", cronograma.getValor());
        
        return qryUpd.executeUpdate();
    }
    
    public void deleteCaracteristicaCronograma(CaracteristicaCronograma cronograma)
    {
        this.em.remove(cronograma);
    }

    /**
     * Removes every schedule row of one pleito in one company in a single statement and returns
     * how many were deleted.
     */
    public Integer deleteCronogramas(Integer idEmpresa, Integer idPleito)
    {
        Query qryDelete = this.em.createQuery(" DELETE FROM CaracteristicaCronograma WHERE id.idEmpresa = :idEmpresa AND id.idPleito = :idPleito ");
        qryDelete.setParameter("idEmpresa", idEmpresa);
        qryDelete.setParameter("idPleito", idPleito);
        return qryDelete.executeUpdate();
    }
    
    /**
     * Each result is an Object[] of 13 values in SELECT order: company, pleito, sequence,
     * characteristic description, pleito description, location, PER item, depreciation, revision,
     * year, value, type and status. revisaoOrcada is unboxed, so it must not be null.
     */
    public List<Object[]> findCronogramas(Integer idEmpresa,
                                          String desPesquisa,
                                          Boolean revisaoOrcada,
                                          List<Character> lstTipoCarac,
                                          List<Character> lstStatusExec)
    {
        StringBuilder sqlCrono = new StringBuilder();

        sqlCrono.append(" SELECT ");
        sqlCrono.append("  ccr.id.idEmpresa ");
        sqlCrono.append(" ,ccr.id.idPleito ");
        sqlCrono.append(" ,ccr.id.sequencia ");
        sqlCrono.append(" ,cpb.descricao AS descricaoCaracteristica ");
        sqlCrono.append(" ,ple.descricao AS descricaoPleito ");
        sqlCrono.append(" ,cpb.localizacao ");
        sqlCrono.append(" ,cpb.itemPer ");
        sqlCrono.append(" ,cpb.depreciacao ");
        sqlCrono.append(" ,ccr.id.revisao ");
        sqlCrono.append(" ,ccr.id.ano ");
        sqlCrono.append(" ,ccr.valor ");
        sqlCrono.append(" ,cpb.tipo ");
        sqlCrono.append(" ,cp.status ");
        sqlCrono.append("  FROM CaracteristicaCronograma ccr ");
        // These are inner joins, so a row that lacks its revision, characteristic, base or pleito
        // is left out.
        sqlCrono.append("    JOIN ccr.revisao rvs ");
        sqlCrono.append("    JOIN ccr.caracteristica cp ");
        sqlCrono.append("    JOIN cp.base AS cpb  ");
        sqlCrono.append("    JOIN cp.pleito AS ple ");
        sqlCrono.append("  WHERE ccr.id.idEmpresa = :idEmpresa ");
        sqlCrono.append("    AND rvs.tipoRevisao = :tipoRevisao ");

        // With true, the schedule revision and the characteristic revision must both equal the
        // pleito's budgeted revision; with false, both must equal its approved one.
        if(revisaoOrcada)
        {
            sqlCrono.append("  AND ccr.id.revisao = ple.revisaoOrcada ");
            sqlCrono.append("  AND cp.id.revisao = ple.revisaoOrcada ");
        }
        else
        {
            sqlCrono.append("  AND ccr.id.revisao = ple.revisaoAprovada ");
            sqlCrono.append("  AND cp.id.revisao = ple.revisaoAprovada ");
        }

        if (lstStatusExec != null && !lstStatusExec.isEmpty()) 
        {
            sqlCrono.append(" AND  cp.status IN (:lstStatusExec) ");
        }

        if(lstTipoCarac != null && !lstTipoCarac.isEmpty())
        {
            sqlCrono.append(" AND cpb.tipo IN (:lstTipoCarac) ");
        }

        // The search matches description or location as a case-insensitive substring: "rua" is
        // bound as "%RUA%".
        if(desPesquisa != null && desPesquisa.length() > 0)
        {
            sqlCrono.append(" AND ( ");
            sqlCrono.append("   UPPER(cpb.descricao) LIKE :desPesquisa OR ");
            sqlCrono.append("   UPPER(cpb.localizacao) LIKE :desPesquisa ");
            sqlCrono.append(" ) ");
        }

        // Sorts by select positions 1 to 10, company through year; value, type and status do not
        // affect the order.
        sqlCrono.append("  ORDER BY 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 ");

        Query qryCrono = this.em.createQuery(sqlCrono.toString());

        if(idEmpresa != null)
        {
            qryCrono.setParameter("idEmpresa", idEmpresa);
        }

        // The code bound here comes from the same flag as the revision-number branch above, so
        // both filters refer to the same kind of revision.
        if(revisaoOrcada)
        {
            qryCrono.setParameter("tipoRevisao", TipoRevisao.REVISAO_ORCADA.getCode());
        }
        else
        {
            qryCrono.setParameter("tipoRevisao", TipoRevisao.REVISAO_APROVADA.getCode());
        }

        if(lstTipoCarac != null && !lstTipoCarac.isEmpty())
        {
            qryCrono.setParameter("lstTipoCarac", lstTipoCarac);
        }

        if(desPesquisa != null && desPesquisa.length() > 0)
        {
            qryCrono.setParameter("desPesquisa", 
                                    "%" + desPesquisa.toUpperCase() + "%");
        }

        if (lstStatusExec != null && !lstStatusExec.isEmpty()) 
        {
            qryCrono.setParameter("lstStatusExec", lstStatusExec);
        }

        return qryCrono.getResultList();
    }
    
    /**
     * Returns the schedule entities of one pleito and company, ordered by revision then year. The
     * revision and sequence filters are added only when given: nroRevisao null with
     * seqCaracteristica 2 returns every revision and year of characteristic 2.
     */
    public List<CaracteristicaCronograma> findCronograma(Integer idPleito,
                                                         Integer idEmpresa,
                                                         Integer seqCaracteristica,
                                                         Integer nroRevisao)
    {
        StringBuilder sqlFindCrono = new StringBuilder();
        
        sqlFindCrono.append(" FROM CaracteristicaCronograma ccr ");
        sqlFindCrono.append(" WHERE ccr.id.idPleito = :idPleito ");
        sqlFindCrono.append("   AND ccr.id.idEmpresa = :idEmpresa ");
        
        if(nroRevisao != null)
        {
            sqlFindCrono.append("   AND ccr.id.revisao = :nroRevisao ");
        }
        
        if(seqCaracteristica != null)
        {
            sqlFindCrono.append("   AND ccr.id.sequencia = :seqCaracteristica ");
        }
        
        sqlFindCrono.append(" ORDER BY ccr.id.revisao, ccr.id.ano ");
        
        Query qryFind = this.em.createQuery(sqlFindCrono.toString());
        qryFind.setParameter("idPleito", idPleito);
        qryFind.setParameter("idEmpresa", idEmpresa);
        
        if(nroRevisao != null)
        {
            qryFind.setParameter("nroRevisao", nroRevisao);
        }
        
        if(seqCaracteristica != null)
        {
            qryFind.setParameter("seqCaracteristica", seqCaracteristica);
        }
        
        return qryFind.getResultList();
    }
    
    /**
     * Fetches the characteristic, base, revision and pleito with each schedule row. Only rows
     * whose characteristic has a non-null aprovado are kept, and the optional filters narrow by
     * pleito, tariff revision ids, item prefix and types.
     */
    public List<CaracteristicaCronograma> findCronogramaPerRevisao(Integer idPleito,
                                                                   Integer idEmpresa, 
                                                                   List<Integer> revisoes,
                                                                   String itemPer,
                                                                   List<Character> tiposCaracteristica)
    {
        StringBuilder sqlCronoPer = new StringBuilder();
        
        sqlCronoPer.append(" FROM CaracteristicaCronograma ccr ");
        sqlCronoPer.append("   JOIN FETCH ccr.caracteristica AS ctp ");
        sqlCronoPer.append("   JOIN FETCH ctp.base AS cpc ");
        sqlCronoPer.append("   JOIN FETCH ccr.revisao AS rev ");
        sqlCronoPer.append("   JOIN FETCH ctp.pleito AS ple ");
        sqlCronoPer.append(" WHERE ccr.id.idEmpresa = :idEmpresa ");
        sqlCronoPer.append("   AND ctp.aprovado IS NOT NULL ");
        
        if(idPleito != null)
        {
            sqlCronoPer.append("   AND ccr.id.idPleito = :idPleito ");
        }
        
        if(revisoes != null && !revisoes.isEmpty())
        {
            // This compares the revision entity's idRevisaoTarifaria, not the revision number in
            // the schedule's own id.
            sqlCronoPer.append("   AND rev.idRevisaoTarifaria IN :idRevisao ");
        }
        
        if(itemPer != null && !itemPer.isEmpty())
        {
            sqlCronoPer.append(" AND cpc.itemPer LIKE :itemPer ");
        }
        
        if(tiposCaracteristica != null && !tiposCaracteristica.isEmpty())
        {
            sqlCronoPer.append(" AND cpc.tipo IN (:tiposCaracteristica) ");
        }
        
        sqlCronoPer.append(" ORDER BY ccr.id.idPleito, rev.idRevisaoTarifaria ");
        
        Query qryCronoPer = this.em.createQuery(sqlCronoPer.toString());
        qryCronoPer.setParameter("idEmpresa", idEmpresa);
        
        if(idPleito != null)
        {
            qryCronoPer.setParameter("idPleito", idPleito);
        }
        
        if(revisoes != null && !revisoes.isEmpty())
        {
            qryCronoPer.setParameter("idRevisao", revisoes);
        }
        
        if(itemPer != null && !itemPer.isEmpty())
        {
            // This is a prefix match: "2.1" becomes "2.1%", which matches "2.1", "2.1.3" and also
            // "2.10".
            qryCronoPer.setParameter("itemPer", itemPer + "%");
        }
        
        if(tiposCaracteristica != null && !tiposCaracteristica.isEmpty())
        {
            qryCronoPer.setParameter("tiposCaracteristica", tiposCaracteristica);
        }
        
        return qryCronoPer.getResultList();
    }
}
