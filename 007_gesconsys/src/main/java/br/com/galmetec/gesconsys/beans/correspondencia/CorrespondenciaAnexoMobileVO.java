/*
 * Flattens a `CorrespondenciaAnexo` and its linked `Anexo` into a plain value object for mobile
 * clients. The converting constructor copies the sequence and type, and it copies the file
 * metadata only when the association is present. It then derives a display rank from the type
 * code.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import java.util.Objects;

import lombok.Data;

@Data
public class CorrespondenciaAnexoMobileVO {

	private Integer ordem;
	private Integer seqAnexo;
	private String 	tipoAnexo;
	private String	descricao;
	private String	nomeArquivo;
	private Integer	tamanhoArquivo;
	private String	tipoArquivo;
	private String	extensao;
	private String	modulo;
	private String	uuid;

	public CorrespondenciaAnexoMobileVO() {
		super();
	}
	
	/**
	 * When `getAnexo()` is null, the file fields stay null but the sequence, type and rank are
	 * still set.
	 */
	public CorrespondenciaAnexoMobileVO( CorrespondenciaAnexo anexo ) {
		this();
		this.seqAnexo 		= anexo.getId().getSequencia();
		this.tipoAnexo 		= anexo.getTipoAnexo();
		if ( Objects.nonNull( anexo.getAnexo() ) ) {
			this.descricao 		= anexo.getAnexo().getDescricao();
			this.nomeArquivo	= anexo.getAnexo().getNome();
			this.tamanhoArquivo = anexo.getAnexo().getTamanho();
			this.tipoArquivo 	= anexo.getAnexo().getTipo();
			this.extensao 		= anexo.getAnexo().getExtensao();
			this.modulo 		= anexo.getAnexo().getModulo();
			this.uuid 			= anexo.getAnexo().getUuid();
		}
		// Ranks known type codes 1 to 7 in a fixed order and gives any other code 10, which places
		// it after every known type when items are ordered by `ordem`. For example, a reply-letter
		// code gets 3, and an unlisted code gets 10.
		if ( tipoAnexo.equals( TipoAnexoCorrespondencia.TIPO_OFICIO.getCode() ) ) {
			this.ordem = 1;
		} else if ( tipoAnexo.equals( TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode() ) ) {
			this.ordem = 2;
		} else if ( tipoAnexo.equals( TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode() ) ) {
			this.ordem = 3;
		} else if ( tipoAnexo.equals( TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode() ) ) {
			this.ordem = 4;
		} else if ( tipoAnexo.equals( TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode() ) ) {
			this.ordem = 5;
		} else if ( tipoAnexo.equals( TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode() ) ) {
			this.ordem = 6;
		} else if ( tipoAnexo.equals( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() ) ) {
			this.ordem = 7;
		} else {
			this.ordem = 10;
		}
	}

}
