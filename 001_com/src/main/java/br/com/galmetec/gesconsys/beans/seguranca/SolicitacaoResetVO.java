/*
 * Request body that starts password recovery, documented for Swagger. Lombok's @Data generates
 * getters, setters, equals, hashCode and toString.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "Pedido de recuperação de senha")
public class SolicitacaoResetVO {

	@Schema(description = "Login ou e-mail do usuário", example = "jsilva")
	private String login;
	@Schema(description = "Canal de onde partiu o pedido", example = "GES", allowableValues = {"GES", "DEM", "FXD"})
	private String canal;
	/**
	 * Boxed Integer, so an omitted company stays null and can be told apart from any given id.
	 */
	@Schema(description = "Empresa escolhida. Opcional: omitido, a empresa é resolvida automaticamente. Uma empresa sem vínculo com a conta devolve a mesma resposta e não envia e-mail.", example = "6")
	private Integer idEmpresa;

}
