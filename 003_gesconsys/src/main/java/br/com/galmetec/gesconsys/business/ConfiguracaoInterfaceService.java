package br.com.galmetec.gesconsys.business;

import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterface;
import br.com.galmetec.gesconsys.dao.core.ConfiguracaoInterfaceRepository;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Serviço de regras de negócio para a entidade {@code ConfiguracaoInterface}.
 *
 * <p>Responsável por gerenciar as configurações de interface (página + tipo de fluxo)
 * associadas a uma empresa.</p>
 *
 * <ul>
 *   <li>Busca configurações por referência de página</li>
 *   <li>Persiste ou atualiza configurações de interface</li>
 *   <li>Verifica existência com base em parâmetros únicos</li>
 * </ul>
 *
 * @see ConfiguracaoInterface
 * @see ConfiguracaoInterfaceRepository
 *
 */
@Service
public class ConfiguracaoInterfaceService {

	/** Repositório de acesso a dados para configurações de interface. */
	@Autowired
	private ConfiguracaoInterfaceRepository repository;

	/**
	 * Recupera uma configuração com base na empresa, página e tipo de fluxo.
	 *
	 * @param idEmpresa ID da empresa associada
	 * @param page nome da página para a qual a configuração é aplicada
	 * @param tipoFluxo tipo de fluxo associado à página
	 * @return um {@link Optional} contendo a entidade, se encontrada
	 */
	public Optional<ConfiguracaoInterface> findOptionalByRefPage(final Integer idEmpresa, final String page, final String tipoFluxo) {
		// Validation runs before the query, so a null, zero or blank key part throws
		// BusinessException and never reaches the repository. exists() goes through here too, so
		// it throws for such input instead of returning false.
		validarParametros(idEmpresa, page, tipoFluxo);
		// The derived query matches the three fields of the composite id. If no row matches, the
		// result is an empty Optional, not an exception.
		return repository.findByIdIdEmpresaAndIdPageAndIdTipoFluxo(idEmpresa, page, tipoFluxo);
	}

	/**
	 * Persiste ou atualiza uma configuração de interface.
	 * Valida se os dados obrigatórios estão preenchidos antes de salvar.
	 *
	 * @param entity objeto da configuração a ser persistida
	 * @return entidade salva
	 * @throws BusinessException se dados obrigatórios estiverem ausentes
	 */
	public ConfiguracaoInterface save(final ConfiguracaoInterface entity) {
		// The null check on entity comes first, so getId() is never called on null. Only the
		// presence of the id object is checked here.
		if (entity == null || entity.getId() == null) {
			throw new BusinessException("Configuração inválida.");
		}
		// Both audit fields are required. When several are missing, the order of these checks
		// decides which message the caller sees.
		if (entity.getIdUsuarioIns() == null) {
			throw new BusinessException("Usuário não informado");
		}
		if (entity.getDatHorCadastro() == null) {
			throw new BusinessException("Data e hora não informado");
		}
		// The id is always set at this point, so the same call serves both insert and update of
		// the row with that key.
		return repository.save(entity);
	}

	/**
	 * Verifica se uma configuração já existe para os parâmetros informados.
	 *
	 * @param idEmpresa ID da empresa associada
	 * @param page nome da página
	 * @param tipoFluxo tipo de fluxo
	 * @return {@code true} se a configuração existir, {@code false} caso contrário
	 */
	public boolean exists(final Integer idEmpresa, final String page, final String tipoFluxo) {
		return findOptionalByRefPage(idEmpresa, page, tipoFluxo).isPresent();
	}

	/**
	 * Valida se os parâmetros de chave composta são válidos.
	 *
	 * @param idEmpresa ID da empresa
	 * @param page nome da página
	 * @param tipoFluxo tipo de fluxo
	 * @throws BusinessException se algum parâmetro estiver ausente ou vazio
	 */
	private void validarParametros(final Integer idEmpresa, final String page, final String tipoFluxo) {
		// Zero counts as missing, like null, so 0 is never accepted as a company id.
		if (idEmpresa == null || idEmpresa == 0) {
			throw new BusinessException("idEmpresa não informado.");
		}
		// isBlank also rejects whitespace-only values such as "  ", not just the empty string.
		if (page == null || page.isBlank()) {
			throw new BusinessException("page não informado.");
		}
		if (tipoFluxo == null || tipoFluxo.isBlank()) {
			throw new BusinessException("tipoFluxo não informado.");
		}
	}
}
