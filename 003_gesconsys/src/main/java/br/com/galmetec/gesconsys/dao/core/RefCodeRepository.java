/*
 * Spring Data repository for RefCode that applies the same company-or-base name rule as
 * RefCodeDAO, with the filtering done inside JPQL.
 */
package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.RefCode;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface RefCodeRepository extends JpaRepository<RefCode, Integer> {

    // Busca pelo nome na empresa informada; com empresa nula, busca na base (empresa nulo)
    @Query("""
            SELECT r
            FROM RefCode r
            WHERE r.refName = :refName
              AND (
                    (:idEmpresa IS NOT NULL AND r.idEmpresa = :idEmpresa)
                 OR (:idEmpresa IS NULL AND r.idEmpresa IS NULL)
              )
        """)
    Optional<RefCode> findByNameAndEmpresa(String refName,
                                            Integer idEmpresa);

    /**
     * COALESCE returns value when it is not null, otherwise extendedValue. Unlike getValueByName,
     * an empty-string value is returned as is rather than falling through to the extended field.
     * The result is empty when no row matches.
     */
    @Query("""
            SELECT COALESCE(r.value, r.extendedValue)
            FROM RefCode r
            WHERE r.refName = :refName
              AND (
                    (:idEmpresa IS NOT NULL AND r.idEmpresa = :idEmpresa)
                 OR (:idEmpresa IS NULL AND r.idEmpresa IS NULL)
              )
        """)
    Optional<String> findValueByName(String refName,
                                     Integer idEmpresa);

}
