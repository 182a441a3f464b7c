package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterface;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfacePK;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 
 * Repositório para a entidade {@link ConfiguracaoInterface}.
 * 
 * <p>Responsável por fornecer métodos de acesso a dados relacionados às configurações
 * de interface parametrizáveis por empresa, página e tipo de fluxo.</p>
 * 
 * <p>Estende a interface {@link JpaRepository} para operações básicas CRUD e inclui um
 * método customizado de busca por chave composta.</p>
 *
 */
@Repository
public interface ConfiguracaoInterfaceRepository extends JpaRepository<ConfiguracaoInterface, ConfiguracaoInterfacePK> {

	/**
	 * Busca uma configuração de interface com base na chave composta (empresa, página e tipo de fluxo).
	 *
	 * @param idEmpresa Identificador da empresa
	 * @param page Nome da tela ou módulo
	 * @param tipoFluxo Tipo de fluxo associado à configuração
	 * @return Um {@link Optional} com a configuração correspondente, se existir
	 */
	Optional<ConfiguracaoInterface> findByIdIdEmpresaAndIdPageAndIdTipoFluxo(Integer idEmpresa, String page, String tipoFluxo);

}
