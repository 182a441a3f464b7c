/*
 * Record of one responsible person of a sector, whose composite key is split into id, taken from
 * the sector id, and sequencia; from reads both through the key, so the entity and its key must be
 * non-null.
 */
package br.com.galmetec.gesconsys.dto.geral;

import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;

import java.time.LocalDateTime;

public record SetorEntidadeResponsavelDTO(
		Integer id,
		Integer sequencia,
		String nome,
		String email,
		Integer idEntidade,
		LocalDateTime datHorCadastro,
		Integer idUsuarioIns,
		LocalDateTime datHorAlteracao,
		Integer idUsuarioUpd
	) {

		public static SetorEntidadeResponsavelDTO from(SetorEntidadeResponsavel entity) {
			return new SetorEntidadeResponsavelDTO(
				entity.getId().getIdSetor(),
				entity.getId().getSequencia(),
				entity.getNome(),
				entity.getEmail(),
				entity.getIdEntidade(),
				entity.getDatHorCadastro(),
				entity.getIdUsuarioIns(),
				entity.getDatHorAlteracao(),
				entity.getIdUsuarioUpd()
			);
		}	
	}
