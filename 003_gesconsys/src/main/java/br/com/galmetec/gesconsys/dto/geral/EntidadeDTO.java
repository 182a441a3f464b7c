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
	 * Only the identity and the name, as the selection lists of the screens build it.
	 */
	public EntidadeDTO(Integer id, String nome) {
		this(id, nome, null, null);
	}

	/**
	 * entidade must not be null. Only the identity, name and timestamps are copied.
	 */
	public static EntidadeDTO from(Entidade entidade) {
		return new EntidadeDTO(entidade.getId(), entidade.getNome(), entidade.getDatHorCadastro(), entidade.getDatHorAlteracao());
	}

	/**
	 * Bean-style accessors, read by the screens and services that list entities.
	 */
	public Integer getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}
}
