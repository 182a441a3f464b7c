/*
 * Spring Data repository whose derived query returns every SetorEntidade row whose idEntidade
 * equals the argument.
 */
package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SetorEntidadeRepository extends JpaRepository<SetorEntidade, Integer> {
    List<SetorEntidade> findByIdEntidade(Integer idEntidade);
}
