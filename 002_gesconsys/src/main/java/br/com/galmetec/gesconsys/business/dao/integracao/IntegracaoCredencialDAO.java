package br.com.galmetec.gesconsys.business.dao.integracao;

import br.com.galmetec.gesconsys.beans.integracao.IntegracaoCredencial;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Acesso aos dados do cadastro de credenciais da integração.
 *
 * <p>Estende {@link SimpleJpaRepository} para herdar o CRUD padrão e expõe as
 * consultas específicas da funcionalidade.</p>
 */
@Repository
public class IntegracaoCredencialDAO extends SimpleJpaRepository<IntegracaoCredencial, Integer> {

    private EntityManager em;

    public IntegracaoCredencialDAO(EntityManager entityManager) {
        super(IntegracaoCredencial.class, entityManager);
        this.em = entityManager;
    }

    /**
     * Localiza a credencial pela chave pública.
     *
     * @param chavePublica chave pública da credencial
     * @return credencial encontrada ou {@code null} quando inexistente
     */
    public IntegracaoCredencial getByChavePublica(String chavePublica) {
        // A null or blank key returns null without querying, the same answer as a key with no
        // matching credential.
        if (chavePublica == null || chavePublica.isBlank()) return null;

        TypedQuery<IntegracaoCredencial> qryCred = em.createQuery(
                " FROM IntegracaoCredencial cred WHERE cred.chavePublica = :chavePublica ", IntegracaoCredencial.class);
        qryCred.setParameter("chavePublica", chavePublica);
        try {
            // Only the no-match case becomes null; if two credentials share the key,
            // getSingleResult throws instead.
            return qryCred.getSingleResult();
        } catch (NoResultException nreExc) {
            return null;
        }
    }

    /**
     * Persiste a credencial garantindo o carimbo de criação.
     *
     * @param credencial credencial a ser gravada
     * @return credencial persistida
     */
    @Override
    public IntegracaoCredencial save(IntegracaoCredencial credencial) {
        // The stamp is set only when absent, so saving again keeps the original creation time.
        if (credencial.getDatHorCadastro() == null) {
            credencial.setDatHorCadastro(LocalDateTime.now());
        }
        // merge handles both new and existing rows and returns the managed instance; callers
        // should use the returned object.
        return em.merge(credencial);
    }
}
