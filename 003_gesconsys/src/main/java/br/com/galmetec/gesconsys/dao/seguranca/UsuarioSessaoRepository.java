/*
 * Spring Data repository for user sessions under the composite key; findBySessionApi is a query
 * derived from the sessionApi property and is empty when nothing matches.
 */
package br.com.galmetec.gesconsys.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessaoPK;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UsuarioSessaoRepository
		extends JpaRepository<UsuarioSessao, UsuarioSessaoPK> {
	Optional<UsuarioSessao> findBySessionApi(String api); 
}
