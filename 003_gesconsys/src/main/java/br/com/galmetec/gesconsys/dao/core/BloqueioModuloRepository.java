package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.BloqueioModuloPK;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Both finders return an empty Optional when nothing matches. The second also filters on the
 * session, so a lock held by another session is not returned.
 */
@Repository
public interface BloqueioModuloRepository extends JpaRepository<BloqueioModulo, BloqueioModuloPK> {

	/**
	 * Busca o bloqueio do módulo da chave atual desconsiderando a sessão
	 *
	 * @param idEmpresa Empresa atual
	 * @param idChave ID Da chave
	 * @param idModulo ID do módulo
	 * 
	 * @return Bloqueio da chave
	 */
	Optional<BloqueioModulo> findByIdIdEmpresaAndIdIdChaveAndIdModulo(Integer idEmpresa, Integer idChave, Integer idModulo);
	
	/**
	 * Busca o bloqueio do módulo da chave atual considerando somente a sessão atual
	 *
	 * @param idEmpresa Empresa atual
	 * @param idChave ID Da chave
	 * @param idModulo ID do módulo
	 * @param chaveSessao Chave da sessão atual
	 * 
	 * @return Bloqueio da chave
	 */
	Optional<BloqueioModulo> findByIdIdEmpresaAndIdIdChaveAndIdModuloAndSessao(Integer idEmpresa, Integer idChave, Integer idModulo, String chaveSessao);
	
}
