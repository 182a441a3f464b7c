package br.com.galmetec.gesconsys.beans.geral;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One external API integration of a company, kept as an item of the JSON list stored in the
 * API_INTEGRACAO_EXTERNA ref code. The id is the item's position in that list.
 */
@Data
@NoArgsConstructor
public class IntegracaoExterna implements Serializable {

	private static final long serialVersionUID = -4419262740873409913L;

	private Integer id;

	/** Sigla of the module ({@code TipoModulo}) the integration belongs to. */
	private String modulo;

	/** Key a record stores to say it is integrated through this entry. */
	private String chave;

	private String nomeCampo;

	private String rotuloCampo;

}
