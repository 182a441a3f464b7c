/*
 * Serializable value object carrying correspondence data such as document, protocol, minute,
 * letter and process numbers, dates, responsible person and attachment. Lombok's @Data generates
 * accessors, equals, hashCode and toString over every field.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;

@Data
public class CorrespondenciaPleitoVO implements Serializable {

	private static final long serialVersionUID = -9211619864067522813L;

	private Integer idCorrespondencia;

	private String nroDocumento;

	private LocalDate datRecebimento;

	private String historico;

	private Integer idResponsavel;

	private String tipoCorrespondencia;

	private String classeDocumento;

	private String nroMinuta;

	private String nroProtocolo;

	private LocalDate datResposta;

	private String historicoProtocolo;

	private Integer idAnexo;

	private String tipoAnexo;

	private String nomeResponsavel;

	private String nroCarta;

	private String nroProcesso;

}
