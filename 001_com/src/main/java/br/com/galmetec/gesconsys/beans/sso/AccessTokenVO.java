/*
 * Holds an access token response, mapping its snake_case JSON fields to Java properties; Lombok
 * @Data generates the accessors.
 */
package br.com.galmetec.gesconsys.beans.sso;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class AccessTokenVO {
	@JsonProperty(value = "access_token")
	private String accessToken;
	@JsonProperty(value = "expires_in")
	private Long expiresIn;
	@JsonProperty(value = "ext_expires_in")
	private Long extExpiresIn;
	
}
