/*
 * Spring Data repository giving the standard JpaRepository operations for Entidade with Integer
 * keys.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.Entidade;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EntidadeRepository extends JpaRepository<Entidade, Integer> {

}
