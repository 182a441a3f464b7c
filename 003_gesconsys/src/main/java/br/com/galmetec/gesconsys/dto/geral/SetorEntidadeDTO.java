/*
 * Flat record of an entity's sector, holding plain ids for the entity, the default responsible and
 * the inserting and updating users instead of nested objects; from maps a null sector to null.
 */
package br.com.galmetec.gesconsys.dto.geral;

import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;

import java.time.LocalDateTime;

public record SetorEntidadeDTO(
	Integer id,
	String sigla,
	String descricao,
	String categoria,
	Integer idEntidade,
	Integer idResponsavelPadrao,
	LocalDateTime datHorCadastro,
	Integer idUsuarioIns,
	LocalDateTime datHorAlteracao,
	Integer idUsuarioUpd
) {
	public static SetorEntidadeDTO from(SetorEntidade entity) {
		if (entity == null) {
			return null;
		}
		return new SetorEntidadeDTO(
			entity.getId(), 
			entity.getSigla(),
			entity.getDescricao(),
			entity.getCategoria(),
			entity.getIdEntidade(),
			entity.getIdResponsavelPadrao(),
			entity.getDatHorCadastro(),
			entity.getIdUsuarioIns(),
			entity.getDatHorAlteracao(),
			entity.getIdUsuarioUpd());
	}
}
