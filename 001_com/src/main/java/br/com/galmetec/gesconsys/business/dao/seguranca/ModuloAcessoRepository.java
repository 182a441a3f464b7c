/*
 * Spring Data derives both lookups from the method names; the Optional variant matches a module
 * name only among modules with no parent.
 */
package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ModuloAcessoRepository extends JpaRepository<ModuloAcesso, Integer> {
	
	public List<ModuloAcesso> findByModulo(String modulo);
    Optional<ModuloAcesso> findByModuloAndIdModuloPaiIsNull(String modulo); // modulo sem modulo pai
}
