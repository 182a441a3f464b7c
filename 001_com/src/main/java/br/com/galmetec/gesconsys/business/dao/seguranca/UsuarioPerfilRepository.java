/*
 * Spring Data repository for user profiles that adds one lookup by login or e-mail, fetching the
 * user together with the profile.
 */
package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UsuarioPerfilRepository
		extends
			JpaRepository<UsuarioPerfil, Integer> {
    /**
     * The given name must equal the login exactly or the e-mail ignoring case; no match gives an
     * empty Optional.
     */
    @Query("""
    		    SELECT perf
    		    FROM UsuarioPerfil perf
    		    JOIN FETCH perf.usuario user
    		    WHERE user.login = :userName
    		       OR UPPER(user.email) = UPPER(:userName)
    		""")
    Optional<UsuarioPerfil> findByLoginOrEmail(@Param("userName") String userName);
}
