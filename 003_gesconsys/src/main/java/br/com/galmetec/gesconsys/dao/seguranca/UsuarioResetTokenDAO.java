package br.com.galmetec.gesconsys.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.UsuarioResetToken;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class UsuarioResetTokenDAO extends SimpleJpaRepository<UsuarioResetToken, Integer> {

    private EntityManager em;

    public UsuarioResetTokenDAO(EntityManager aEntityManager) {
        super(UsuarioResetToken.class, aEntityManager);
        this.em = aEntityManager;
    }

    @Override
    public UsuarioResetToken save(UsuarioResetToken aToken) {
        UsuarioResetToken tokenDB;
        // merge returns the managed instance; callers must use the returned object, not aToken.
        tokenDB = em.merge(aToken);
        // Flushing here sends the write immediately, so generated values and constraint errors
        // appear inside save.
        em.flush();
        return tokenDB;
    }//fim do método save()//

    /**
     * Retorna o token que possui o hash informado, ou null caso não exista.
     */
    public UsuarioResetToken getByHash(String aTokenHash) {
        UsuarioResetToken tkn;
        StringBuilder sqlTkn;
        TypedQuery<UsuarioResetToken> qryTkn;

        sqlTkn = new StringBuilder();
        sqlTkn.append(" FROM UsuarioResetToken tkn ");
        sqlTkn.append(" WHERE tkn.tokenHash = :tokenHash ");

        qryTkn = em.createQuery(sqlTkn.toString(), UsuarioResetToken.class);
        qryTkn.setParameter("tokenHash", aTokenHash);
        try {
            // Only the no-row case maps to null; more than one matching hash throws
            // NonUniqueResultException.
            tkn = qryTkn.getSingleResult();
        } catch (NoResultException nreExc) {
            tkn = null;
        }
        return tkn;
    }//fim do método getByHash()//

    /**
     * Invalida (preenche datInvalidacao) todos os tokens ainda não usados,
     * não invalidados e não expirados do usuário informado.
     */
    public int invalidarTokensAtivos(Integer aIdUsuario, LocalDateTime aAgora) {
        Query qryUpd;
        StringBuilder sqlUpd;
        int afetados;

        sqlUpd = new StringBuilder();
        sqlUpd.append(" UPDATE UsuarioResetToken tkn SET ");
        sqlUpd.append("   tkn.datInvalidacao = :agora ");
        sqlUpd.append(" WHERE tkn.idUsuario = :idUsuario ");
        sqlUpd.append("   AND tkn.datUso IS NULL ");
        sqlUpd.append("   AND tkn.datInvalidacao IS NULL ");
        // Strict comparison: a token whose datExpiracao equals aAgora is not touched.
        sqlUpd.append("   AND tkn.datExpiracao > :agora ");

        qryUpd = em.createQuery(sqlUpd.toString());
        qryUpd.setParameter("idUsuario", aIdUsuario);
        qryUpd.setParameter("agora", aAgora);

        // Bulk updates bypass the persistence context, so already-loaded UsuarioResetToken
        // instances keep their old datInvalidacao.
        afetados = qryUpd.executeUpdate();
        em.flush();
        return afetados;
    }//fim do método invalidarTokensAtivos()//

    /**
     * Retorna a quantidade de solicitações de reset feitas pelo usuário a
     * partir do instante informado.
     */
    public long countSolicitacoesDesde(Integer aIdUsuario, LocalDateTime aDesde) {
        StringBuilder sqlCnt;
        TypedQuery<Long> qryCnt;

        sqlCnt = new StringBuilder();
        sqlCnt.append(" SELECT COUNT(tkn) ");
        sqlCnt.append(" FROM UsuarioResetToken tkn ");
        sqlCnt.append(" WHERE tkn.idUsuario = :idUsuario ");
        // Inclusive bound; every created token counts, whatever its later state.
        sqlCnt.append("   AND tkn.datCriacao >= :desde ");

        qryCnt = em.createQuery(sqlCnt.toString(), Long.class);
        qryCnt.setParameter("idUsuario", aIdUsuario);
        qryCnt.setParameter("desde", aDesde);

        return qryCnt.getSingleResult();
    }//fim do método countSolicitacoesDesde()//

    /**
     * Marca o token como usado, se ainda não usado nem invalidado. Grava a
     * data e o IP do uso.
     */
    public int marcarUso(Integer aIdToken, LocalDateTime aDatUso, String aIpUso) {
        int afetados;
        StringBuilder sqlUpd;
        Query qryUpd;

        sqlUpd = new StringBuilder();
        sqlUpd.append(" UPDATE UsuarioResetToken tkn SET ");
        sqlUpd.append("   tkn.datUso = :datUso, ");
        sqlUpd.append("   tkn.ipUso = :ipUso ");
        sqlUpd.append(" WHERE tkn.id = :idToken ");
        sqlUpd.append("   AND tkn.datUso IS NULL ");
        sqlUpd.append("   AND tkn.datInvalidacao IS NULL ");

        qryUpd = em.createQuery(sqlUpd.toString());
        qryUpd.setParameter("idToken", aIdToken);
        qryUpd.setParameter("datUso", aDatUso);
        qryUpd.setParameter("ipUso", aIpUso);

        // Conditional update makes use single-shot: 1 means this call consumed the token, 0 means
        // it was already used, invalidated or the id does not exist.
        afetados = qryUpd.executeUpdate();
        em.flush();
        return afetados;
    }//fim do método marcarUso()//

    /**
     * Remove fisicamente registros já expirados/usados/invalidados anteriores à
     * data informada.
     */
    public int purgarAnteriores(LocalDateTime aAntesDe) {
        int afetados;
        LocalDateTime agora;
        StringBuilder sqlDel;
        Query qryDel;

        agora = LocalDateTime.now();
        sqlDel = new StringBuilder();
        sqlDel.append(" DELETE FROM UsuarioResetToken tkn ");
        sqlDel.append(" WHERE tkn.datCriacao < :antesDe ");
        // Only finished tokens are deleted (expired, used or invalidated); a still-active token is
        // kept however old it is. Uses the server clock, not a caller-supplied instant.
        sqlDel.append("   AND (tkn.datExpiracao < :agora OR tkn.datUso IS NOT NULL OR tkn.datInvalidacao IS NOT NULL) ");

        qryDel = em.createQuery(sqlDel.toString());
        qryDel.setParameter("antesDe", aAntesDe);
        qryDel.setParameter("agora", agora);

        afetados = qryDel.executeUpdate();
        em.flush();
        return afetados;
    }//fim do método purgarAnteriores()//

}//fim da classe//
