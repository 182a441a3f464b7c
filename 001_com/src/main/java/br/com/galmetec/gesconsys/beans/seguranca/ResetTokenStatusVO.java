/*
 * Answer about a password-reset link, documented for Swagger: whether it is usable and which login
 * owns it. Lombok generates the accessors and both constructors.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "Situação do link de redefinição")
public class ResetTokenStatusVO {

	@Schema(description = "Indica se o link pode ser usado", example = "true")
	private boolean valido;
	@Schema(description = "Login da conta a que o link pertence", example = "jsilva")
	private String login;

}
