package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.Empresa;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring Data derives findBySigla from its name. It matches sigla only, never siglaAdicional, and
 * yields an empty Optional when absent.
 */
@Repository
public interface EmpresaRepository extends JpaRepository<Empresa, Integer> {

    /**
     * Método que recupera a empresa pela SIGLA recebida
     *
     * @param sigla Sigla da {@link Empresa} que será recuperada
     * @return Empresa que corresponde à sigla informada
     */
    Optional<Empresa> findBySigla(String sigla);
}
