package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.BloqueioModuloPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 
 * Repositório JPA para acesso e manipulação de {@link BloqueioModulo}.
 *
 * <p>Fornece operações de persistência personalizadas além das operações padrão herdadas
 * de {@link SimpleJpaRepository}, como consultas customizadas, inserções com hora de bloqueio e atualizações.</p>
 *
 * <ul>
 *   <li>Registro de bloqueios com timestamp automático</li>
 *   <li>Consultas por ID da chave e da empresa</li>
 *   <li>Atualização da data/hora de sincronização</li>
 *   <li>Deleção de bloqueios antigos com base em critério temporal</li>
 * </ul>
 *
 * @see BloqueioModulo
 *
 */
@Repository
public class BloqueioDAO extends SimpleJpaRepository<BloqueioModulo, BloqueioModuloPK> {

	/** Gerenciador de entidades JPA. */
	private EntityManager em;

	/**
	 * Construtor que injeta o {@link EntityManager}.
	 *
	 * @param entityManager injetado automaticamente pelo Spring
	 */
	public BloqueioDAO(final EntityManager entityManager) {
        super(BloqueioModulo.class, entityManager);
        em = entityManager;
    }

	/**
	 * Salva um bloqueio com a data/hora atual.
	 *
	 * @param bloqueio entidade a ser salva
	 * @param idUsuario identificador do usuário
	 * @return entidade persistida
	 */
	public BloqueioModulo save(final BloqueioModulo bloqueio, final Integer idUsuario) {
		// The lock time is always overwritten with the current clock, whatever value the caller
		// set.
		bloqueio.setDatHorBloqueio(LocalDateTime.now());
		return em.merge(bloqueio);
	}

	/**
	 * Deleta explicitamente um bloqueio do banco.
	 *
	 * @param bloqueio entidade a ser removida
	 */
	@Override
	public void delete(final BloqueioModulo bloqueio) {
		// em.remove requires an instance managed by the current persistence context. A detached
		// BloqueioModulo makes JPA throw IllegalArgumentException.
		em.remove(bloqueio);
	}

	/**
	 * Busca um bloqueio específico com base nos identificadores da chave composta.
	 * Executa um fetch join para usuário e empresa associados.
	 *
	 * @param idEmpresa ID da empresa do bloqueio
	 * @param idChave   ID da chave do bloqueio
	 * @return entidade encontrada ou {@code null} se não existir
	 */
	public BloqueioModulo getById(final Integer idEmpresa, final Integer idChave) {
		StringBuilder sqlBloq = new StringBuilder();
		sqlBloq.append(" FROM BloqueioModulo bloq ");
		// Fetch joins load usuario and empresa together with the lock, so callers can read them
		// without further queries. LEFT keeps locks that lack either association.
		sqlBloq.append("  LEFT JOIN FETCH bloq.usuario as usuario ");
		sqlBloq.append("  LEFT JOIN FETCH bloq.empresa as empresa ");
		sqlBloq.append(" WHERE bloq.id.idEmpresa = :idEmpresa ");
		// Only company and key are filtered, not the module. If the same key is locked in more
		// than one module, getSingleResult throws NonUniqueResultException.
		sqlBloq.append(" AND bloq.id.idChave = :idChave ");

		Query qryBloq = em.createQuery(sqlBloq.toString());
		qryBloq.setParameter("idEmpresa", idEmpresa);
		qryBloq.setParameter("idChave", idChave);

		try {
			return (BloqueioModulo)qryBloq.getSingleResult();
		}
		catch(NoResultException nreExc) {
			return null;
		}
	}

	/**
	 * Atualiza a data/hora de sincronização
	 *
	 * @param idEmpresa ID da empresa do bloqueio
	 * @param idChave ID da chave do bloqueio
	 * @param datHorSync nova data/hora de sincronização
	 * @return número de registros afetados
	 */
	public int update(final Integer idEmpresa, final Integer idChave, final LocalDateTime datHorSync) {
		StringBuilder sqlUpd = new StringBuilder();
		// This bulk JPQL update skips the persistence context, so BloqueioModulo instances already
		// loaded keep the old datHorSincronizado. JPA requires an active transaction here.
		sqlUpd.append(" UPDATE BloqueioModulo SET ");
		sqlUpd.append("   datHorSincronizado = :datHorSync ");
		sqlUpd.append(" WHERE id.idEmpresa = :idEmpresa ");
		sqlUpd.append("   AND id.idChave = :idChave ");

		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("idEmpresa", idEmpresa);
		qryUpd.setParameter("idChave", idChave);
		qryUpd.setParameter("datHorSync", datHorSync);
		return qryUpd.executeUpdate();
	}

	/**
	 * Deleta registros de bloqueio mais antigos que um determinado tempo.
	 *
	 * @param tempoDelta limite de tempo (data/hora) até o qual os registros serão apagados
	 * @return número de registros removidos
	 */
	public int deleteAntigos(final LocalDateTime tempoDelta) {
		StringBuilder sqlUpd = new StringBuilder();
		sqlUpd.append(" DELETE FROM BloqueioModulo  ");
		// The comparison is inclusive, so a row synchronized exactly at tempoDelta is removed.
		// Rows with a null datHorSincronizado never match.
		sqlUpd.append(" WHERE datHorSincronizado <= :dataDelta ");

		Query qryUpd = em.createQuery(sqlUpd.toString());
		qryUpd.setParameter("dataDelta", tempoDelta);
		return qryUpd.executeUpdate();
	}
}
