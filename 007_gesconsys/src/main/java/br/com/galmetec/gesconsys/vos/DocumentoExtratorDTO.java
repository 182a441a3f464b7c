package br.com.galmetec.gesconsys.vos;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metadata read from an uploaded PDF. A field left null was not found; erroExtracao marks a
 * failed extraction.
 */
@Data
@NoArgsConstructor
public class DocumentoExtratorDTO implements Serializable {

	private static final long serialVersionUID = -4466930527186395502L;

	private String assunto;
	private LocalDate dataElaboracao;
	private LocalDate datRecebimento;
	private String nroDocumento;
	private String nroProcesso;
	private String entidadeNome;
	private String classeDocumento;
	private Integer anoReferencia;
	private Integer mesReferencia;
	private boolean erroExtracao;

	public DocumentoExtratorDTO(String assunto, LocalDate dataElaboracao) {
		this.assunto = assunto;
		this.dataElaboracao = dataElaboracao;
	}

	/**
	 * True when at least one field was extracted.
	 */
	public boolean temDados() {
		return assunto != null || dataElaboracao != null || datRecebimento != null || nroDocumento != null
				|| nroProcesso != null || entidadeNome != null || classeDocumento != null || anoReferencia != null
				|| mesReferencia != null;
	}
}
