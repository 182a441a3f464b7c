/*
 * Mutable input bean whose getters, setters, equals, hashCode and toString come from Lombok's
 * @Data.
 */
package br.com.galmetec.gesconsys.dto.geral;

import lombok.Data;

@Data
public class SaveEntidadeDTO {

    private String nomeEntidade;
	private String siglaSetor;
	private String descricaoSetor;
	private String nomeResponsavel;
	private String emailResponsavel;
}
