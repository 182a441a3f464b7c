/*
 * Reads and writes information records and their participant and attachment child rows, using the
 * inherited SimpleJpaRepository plus hand-built JPQL run through one shared EntityManager. Each
 * query method builds a JPQL string and then binds only the parameters whose clauses were added,
 * so the two passes must stay in step. Child rows are keyed by the pair idInformacao and
 * sequencia. The save methods stamp audit fields, assign a missing sequence as MAX plus one, and
 * then merge. The pessimistic lock in saveParticipante needs an active transaction.
 */
package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacaoParticipante;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class RegistroInformacaoDAO extends SimpleJpaRepository<RegistroInformacao, Integer> {

    /**
     * The same EntityManager given to the superclass, kept so that the custom queries, merges and
     * removes share its persistence context.
     */
    private EntityManager em;

    public RegistroInformacaoDAO(EntityManager entityManager) {
        super(RegistroInformacao.class, entityManager);
        this.em = entityManager;
    }

    /**
     * Applies optional filters: a null or empty argument adds no clause and binds nothing. The
     * date range is used only when both ends are given, so one date alone is ignored. The empresas
     * list is always bound. LEFT JOIN FETCH loads entidade, area, usuario and empresa in the same
     * query and still returns records where any of them is absent.
     */
    public List<RegistroInformacao> findAll(String searchContent, List<Integer> empresas, Integer idArea,
            List<Integer> entidades, Integer status, LocalDate datInicial, LocalDate datFinal, Integer idUsuario) {
        StringBuilder sqlRegistro = new StringBuilder();
        sqlRegistro.append(" FROM RegistroInformacao reg ");
        sqlRegistro.append("   LEFT JOIN FETCH reg.entidade AS entidade ");
        sqlRegistro.append("   LEFT JOIN FETCH reg.area AS area ");
        sqlRegistro.append("   LEFT JOIN FETCH reg.usuario AS usuario ");
        sqlRegistro.append("   LEFT JOIN FETCH reg.empresa AS empresa ");
        sqlRegistro.append(" WHERE reg.idEmpresa IN (:empresas) ");

        // Case-insensitive contains match on assunto: the bound value is upper-cased and wrapped
        // in %, so "obra" becomes "%OBRA%".
        if (searchContent != null && !searchContent.isEmpty()) {
            sqlRegistro.append(" AND UPPER(reg.assunto) LIKE :search ");
        }

        if (idArea != null) {
            sqlRegistro.append(" AND reg.idArea = :idArea ");
        }

        if ((entidades != null) && (!entidades.isEmpty())) {
            sqlRegistro.append(" AND reg.idEntidade IN (:entidades) ");
        }

        if (status != null) {
            sqlRegistro.append(" AND reg.status = :status");
        }

        // BETWEEN includes both ends, so records dated exactly on datInicial or datFinal are
        // returned.
        if ((datInicial != null) && (datFinal != null)) {
            sqlRegistro.append(" AND reg.dataInformacao BETWEEN :datInicial AND :datFinal ");
        }

        if (idUsuario != null) {
            sqlRegistro.append(" AND reg.idUsuarioIns = :idUsuario ");
        }

        // The bindings below must match the clauses appended above, because JPA's setParameter
        // rejects a name that the query does not contain.
        Query qryRegistro = em.createQuery(sqlRegistro.toString());

        if (searchContent != null && !searchContent.isEmpty()) {
            qryRegistro.setParameter("search", "%" + searchContent.toUpperCase() + "%");
        }

        qryRegistro.setParameter("empresas", empresas);

        if (idArea != null) {
            qryRegistro.setParameter("idArea", idArea);
        }

        if ((entidades != null) && (!entidades.isEmpty())) {
            qryRegistro.setParameter("entidades", entidades);
        }

        if (status != null) {
            qryRegistro.setParameter("status", status);
        }

        if ((datInicial != null) && (datFinal != null)) {
            qryRegistro.setParameter("datInicial", datInicial);
            qryRegistro.setParameter("datFinal", datFinal);
        }

        if (idUsuario != null) {
            qryRegistro.setParameter("idUsuario", idUsuario);
        }

        return qryRegistro.getResultList();
    }

    /**
     * Replaces the inherited lookup with one query that also fetches tema, subTema and
     * itemContrato. It returns null instead of throwing when no record has the id.
     */
    @Override
    public RegistroInformacao getById(Integer idInformacao) {
        StringBuilder sqlReg = new StringBuilder();
        sqlReg.append(" FROM RegistroInformacao reg ");
        sqlReg.append("   LEFT JOIN FETCH reg.entidade AS entidade ");
        sqlReg.append("   LEFT JOIN FETCH reg.area AS area ");
        sqlReg.append("   LEFT JOIN FETCH reg.usuario AS usuario ");
        sqlReg.append("   LEFT JOIN FETCH reg.empresa AS empresa ");
        sqlReg.append("   LEFT JOIN FETCH reg.tema AS tema ");
        sqlReg.append("   LEFT JOIN FETCH reg.subTema AS subTema ");
        sqlReg.append("   LEFT JOIN FETCH reg.itemContrato AS itemContrato ");
        sqlReg.append(" WHERE reg.id = :idInformacao ");

        Query qryReg = em.createQuery(sqlReg.toString());
        qryReg.setParameter("idInformacao", idInformacao);

        try {
            return (RegistroInformacao) qryReg.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * A null id marks an insert, which sets the insert timestamp and user. Otherwise it is an
     * update and sets the alteration pair. merge returns the managed instance, so callers must
     * keep the returned object and not the argument.
     */
    public RegistroInformacao save(RegistroInformacao informacao, Integer idUsuario) {

        LocalDateTime datHorAtual = LocalDateTime.now();

        if (informacao.getId() == null) {
            informacao.setDatHorCadastro(datHorAtual);
            informacao.setIdUsuarioIns(idUsuario);
        } else {
            informacao.setDatHorAlteracao(datHorAtual);
            informacao.setIdUsuarioUpd(idUsuario);
        }

        informacao = em.merge(informacao);

        return informacao;
    }

    /**
     * Uses em.remove directly, which requires the entity to be managed in the current persistence
     * context.
     */
    @Override
    public void delete(RegistroInformacao informacao) {
        em.remove(informacao);
    }

    /**
     * Returns all participants of one record by matching the embedded id path. With no ORDER BY,
     * the row order is left to the database.
     */
    public List<RegistroInformacaoParticipante> findParticipantes(Integer idInformacao) {
        StringBuilder sqlRegistro = new StringBuilder();
        sqlRegistro.append(" FROM RegistroInformacaoParticipante reg ");
        sqlRegistro.append(" WHERE reg.id.idInformacao = :idInformacao ");

        Query qryRegistro = em.createQuery(sqlRegistro.toString());
        qryRegistro.setParameter("idInformacao", idInformacao);

        return qryRegistro.getResultList();
    }

    /**
     * Looks up one participant by its full composite key, or returns null when none matches.
     */
    public RegistroInformacaoParticipante getParticipanteById(Integer idInformacao, Integer sequencia) {
        StringBuilder sqlReg = new StringBuilder();
        sqlReg.append(" FROM RegistroInformacaoParticipante reg ");
        sqlReg.append(" WHERE reg.id.idInformacao = :idInformacao ");
        sqlReg.append("   AND reg.id.sequencia = :sequencia ");

        Query qryReg = em.createQuery(sqlReg.toString());
        qryReg.setParameter("idInformacao", idInformacao);
        qryReg.setParameter("sequencia", sequencia);

        try {
            return (RegistroInformacaoParticipante) qryReg.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * The insert timestamp and user are set on every call, whether or not the participant already
     * has a sequence.
     */
    public RegistroInformacaoParticipante saveParticipante(RegistroInformacaoParticipante participante, Integer idUsuario) {

        LocalDateTime datHorAtual = LocalDateTime.now();
        participante.setDatHorCadastro(datHorAtual);
        participante.setIdUsuarioIns(idUsuario);

        if (participante.getId().getSequencia() == null) {
            // Locks the parent record so concurrent inserts for the same informacao are numbered one after another.
            em.find(RegistroInformacao.class, participante.getId().getIdInformacao(), LockModeType.PESSIMISTIC_WRITE);
            // The lock lasts until the transaction ends, so this MAX read and the merge below must
            // run in that same transaction for the numbering to stay serialized.
            participante.getId().setSequencia(getNextParticipante(participante.getId().getIdInformacao()));
        }

        participante = em.merge(participante);

        return participante;
    }

    /**
     * As with delete, the participant must be managed for em.remove to accept it.
     */
    public void deleteParticipante(RegistroInformacaoParticipante participante) {
        em.remove(participante);
    }

    /**
     * Computes the next participant sequence as the highest existing sequence plus one. For
     * example, sequences 1, 2 and 5 give 6, so gaps are never reused.
     */
    public Integer getNextParticipante(Integer idInformacao) {
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(rrp.id.sequencia)");
        sqlMax.append(" FROM RegistroInformacaoParticipante rrp ");
        sqlMax.append(" WHERE rrp.id.idInformacao = :idInformacao ");

        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idInformacao", idInformacao);

        Integer lastReg = null;

        try {
            // An aggregate without GROUP BY yields one row whose value is null when there are no
            // participants, so the null check below is what gives 1 to the first participant.
            lastReg = (Integer) qryMax.getSingleResult();
        } catch (NoResultException nreExc) {
            lastReg = null;
        }

        // ++lastReg unboxes the Integer, increments it and boxes it again, so the value returned
        // is one more than the maximum.
        return lastReg == null ? 1 : ++lastReg;
    }

    /**
     * Lists every attachment of one record by the embedded id path, in database order.
     */
    public List<RegistroInformacaoAnexo> findAnexos(Integer idInformacao) {
        StringBuilder sqlRegistro = new StringBuilder();
        sqlRegistro.append(" FROM RegistroInformacaoAnexo reg ");
        sqlRegistro.append(" WHERE reg.id.idInformacao = :idInformacao ");

        Query qryRegistro = em.createQuery(sqlRegistro.toString());
        qryRegistro.setParameter("idInformacao", idInformacao);

        return qryRegistro.getResultList();
    }

    /**
     * Looks up a single attachment by record id and sequence, returning null when it is absent.
     */
    public RegistroInformacaoAnexo getAnexoById(Integer idInformacao, Integer sequencia) {
        StringBuilder sqlReg = new StringBuilder();
        sqlReg.append(" FROM RegistroInformacaoAnexo reg ");
        sqlReg.append(" WHERE reg.id.idInformacao = :idInformacao ");
        sqlReg.append("   AND reg.id.sequencia = :sequencia ");

        Query qryReg = em.createQuery(sqlReg.toString());
        qryReg.setParameter("idInformacao", idInformacao);
        qryReg.setParameter("sequencia", sequencia);

        try {
            return (RegistroInformacaoAnexo) qryReg.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * Stamps the insert fields on every call, and numbers an attachment only when its sequence is
     * null, using getNextAnexo.
     */
    public RegistroInformacaoAnexo saveAnexo(RegistroInformacaoAnexo anexo, Integer idUsuario) {

        LocalDateTime datHorAtual = LocalDateTime.now();
        anexo.setDatHorCadastro(datHorAtual);
        anexo.setIdUsuarioIns(idUsuario);

        if (anexo.getId().getSequencia() == null) {
            anexo.getId().setSequencia(getNextAnexo(anexo.getId().getIdInformacao()));
        }

        anexo = em.merge(anexo);

        return anexo;
    }

    /**
     * The attachment passed in must be managed in this persistence context.
     */
    public void deleteAnexo(RegistroInformacaoAnexo anexo) {
        em.remove(anexo);
    }

    /**
     * Uses the same MAX plus one rule as getNextParticipante, but over attachments: no rows, or a
     * null maximum, gives 1.
     */
    public Integer getNextAnexo(Integer idInformacao) {
        StringBuilder sqlMax = new StringBuilder();
        sqlMax.append(" SELECT MAX(arq.id.sequencia)");
        sqlMax.append(" FROM RegistroInformacaoAnexo arq ");
        sqlMax.append(" WHERE arq.id.idInformacao = :idInformacao ");

        Query qryMax = em.createQuery(sqlMax.toString());
        qryMax.setParameter("idInformacao", idInformacao);

        Integer lastArq = null;

        try {
            lastArq = (Integer) qryMax.getSingleResult();
        } catch (NoResultException nreExc) {
            lastArq = null;
        }

        return lastArq == null ? 1 : ++lastArq;
    }
}
