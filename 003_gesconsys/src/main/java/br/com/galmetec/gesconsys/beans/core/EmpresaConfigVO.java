/*
 * Holds one company's settings for JSON binding and Java serialization, with Lombok accessors and
 * a no-arg constructor and an all-args constructor that takes the fields in declaration order.
 */
package br.com.galmetec.gesconsys.beans.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EmpresaConfigVO implements Serializable {
	private static final long serialVersionUID = 1L;
	@JsonProperty("siglaEmpresa")
	private String siglaEmpresa;
	@JsonProperty("empresa")
	private String empresa;
	@JsonProperty("api")
	private String api;
	@JsonProperty("mobileSsoTenant")
	private String mobileSsoTenant;
	@JsonProperty("mobileSsoClientId")
	private String mobileSsoClientId;
	@JsonProperty("mobileSsoRedirectUri")
	private String mobileSsoRedirectUri;
}
