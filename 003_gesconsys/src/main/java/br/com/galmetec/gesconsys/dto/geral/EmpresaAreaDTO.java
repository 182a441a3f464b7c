/*
 * Copies a company area entity field by field into a flat output record, turning its responsible,
 * manager and substitute users into summary records.
 */
package br.com.galmetec.gesconsys.dto.geral;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;

import java.time.LocalDateTime;

public record EmpresaAreaDTO(
		Integer id,
		String descricao,
		String sigla,
		String classificacao,
		Integer idEmpresa,
		String status,
		Integer prazoInterno,
		Integer prazoAprovacao,
		Integer restrita,
		LocalDateTime datHorCadastro,
		LocalDateTime datHorAlteracao,
		UsuarioResumoDTO responsavel,
		UsuarioResumoDTO gerente,
		UsuarioResumoDTO substituto
) {
	/**
	 * Each of the three user links goes to UsuarioResumoDTO.from unchanged, so how a missing user
	 * appears is decided there; the area itself must not be null.
	 */
	public static EmpresaAreaDTO from(EmpresaArea area) {
		return new EmpresaAreaDTO(
			area.getId(), 
			area.getDescricao(),
			area.getSigla(),
			area.getClassificacao(),
			area.getIdEmpresa(),
			area.getStatus(),
			area.getPrazoInterno(),
			area.getPrazoAprovacao(),
			area.getRestrita(),
			area.getDatHorCadastro(),
			area.getDatHorAlteracao(),
			UsuarioResumoDTO.from(area.getResponsavel()),
			UsuarioResumoDTO.from(area.getGerente()),
			UsuarioResumoDTO.from(area.getSubstituto())
		);
	}
}
