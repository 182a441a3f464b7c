/*
 * Attachment types for correspondence, each a three-letter code and a display description. All
 * lookups go through fromString, a case-insensitive match on the code; fromValue throws on no
 * match, fromStringOrNull returns null, and Jackson turns JSON strings into constants through
 * fromValue.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;

@Getter
public enum TipoAnexoCorrespondencia {

	/**
	 * Descriptions are not unique: ASN and AS1 both read Assinatura Digital, and RSP and RSD both
	 * read Minuta resposta, so only the code tells types apart.
	 */
	TIPO_OFICIO("OFC","Ofício"),
	TIPO_DOCUMENTO("DOC","Documento"),
	TIPO_CARTA_RESPOSTA("RSP","Minuta resposta"),
	TIPO_CARTA_RESPOSTA_RESPONSAVEL("CRS","Minuta responsável"),
	TIPO_ASSINATURA_DIGITAL("ASN","Assinatura Digital"),
	TIPO_CARTA_ASSINADA("CAS","Minuta assinada"),
	TIPO_CARTA_PROTOCOLO("CPT","Carta protocolo"),
	TIPO_ANEXO("ANX","Anexos"),
	TIPO_ASSINATURA_SG1("AS1","Assinatura Digital"),
	TIPO_ASSINATURA_SG2("AS2","Assinatura Digital - 2"),
	TIPO_PROTOCOLO_ENTRADA("PTE", "Protocolo entrada"),
	TIPO_ENVIO_PROTOCOLO("EPT","Envio protocolo"),
	TIPO_ENCERRAMENTO("ENC","Encerramento"),
	TIPO_CARTA_RESPOSTA_DESATIVADA("RSD","Minuta resposta");

	private String code;
	private String descricao;

	private TipoAnexoCorrespondencia( String code,String descricao) {
		this.code = code;
		this.descricao = descricao;
	}

	/**
	 * A null code matches nothing, since equalsIgnoreCase returns false for null, and yields an
	 * empty Optional; "ofc" finds TIPO_OFICIO.
	 */
	public static Optional<TipoAnexoCorrespondencia> fromString(String code) {
		return Arrays.stream(TipoAnexoCorrespondencia.values())
				.filter(t -> t.code.equalsIgnoreCase(code))
				.findFirst();
	}

	@JsonCreator
	public static TipoAnexoCorrespondencia fromValue(String value) {
		return fromString(value)
				.orElseThrow(() -> new IllegalArgumentException("Tipo inválido: " + value));
	}

	/**
	 * The code also serves as the sigla, the item module under which the attachment is filed.
	 */
	public String getSigla() {
		return code;
	}

	public static TipoAnexoCorrespondencia fromStringOrNull(String code) {
		return fromString(code).orElse(null);
	}


}
