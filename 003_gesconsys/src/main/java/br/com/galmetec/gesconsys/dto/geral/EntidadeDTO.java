package br.com.galmetec.gesconsys.dto.geral;

import br.com.galmetec.gesconsys.beans.geral.Entidade;

import java.time.LocalDateTime;

public record EntidadeDTO(
		Integer id,
		String nome,
		LocalDateTime datHorCadastro,
		LocalDateTime datHorAlteracao
) {
	/**
	 * entidade must not be null. Only the identity, name and timestamps are copied.
	 */
	public static EntidadeDTO from(Entidade entidade) {
		return new EntidadeDTO(entidade.getId(), entidade.getNome(), entidade.getDatHorCadastro(), entidade.getDatHorAlteracao());
	}
}
