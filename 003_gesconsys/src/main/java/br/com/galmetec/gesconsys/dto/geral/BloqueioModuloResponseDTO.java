/*
 * Flattens a module block into a response record, taking the company's sigla, the idChave part of
 * the key and a user summary, while the module name and message come from the caller rather than
 * from the entity.
 */
package br.com.galmetec.gesconsys.dto.geral;

import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;

import java.time.LocalDateTime;

public record BloqueioModuloResponseDTO(
		String mensagem,
		String siglaEmpresa,
		String modulo,
		Integer id,
	    LocalDateTime datHorBloqueio,
	    LocalDateTime datHorSincronizado,
	    UsuarioResumoDTO usuario
	) {

	public static BloqueioModuloResponseDTO from(BloqueioModulo bloqueio, String modulo, String mensagem) {
		
		return new BloqueioModuloResponseDTO(
			mensagem,
			bloqueio.getEmpresa().getSigla(),
			modulo,
			bloqueio.getId().getIdChave(),
			bloqueio.getDatHorBloqueio(),
			bloqueio.getDatHorSincronizado(),
			UsuarioResumoDTO.from(bloqueio.getUsuario())
		);
	}	
}
