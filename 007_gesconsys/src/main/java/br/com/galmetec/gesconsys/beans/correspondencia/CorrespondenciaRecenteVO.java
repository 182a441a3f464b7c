package br.com.galmetec.gesconsys.beans.correspondencia;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * ViewObject com os dados de uma correspondência acessada recentemente.
 */
public class CorrespondenciaRecenteVO implements Serializable {

	/**
	 * Instances are stored in the HTTP session by the view layer; bump this if a field changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private Integer idCorrespondencia;
	private Integer idEmpresa;
	private String assunto;
	private String nroDocumento;
	private LocalDateTime datHorAcesso;

	public CorrespondenciaRecenteVO(Integer idCorrespondencia, Integer idEmpresa,
			String assunto, String nroDocumento, LocalDateTime datHorAcesso) {
		this.idCorrespondencia = idCorrespondencia;
		this.idEmpresa = idEmpresa;
		this.assunto = assunto;
		this.nroDocumento = nroDocumento;
		this.datHorAcesso = datHorAcesso;
	}

	/** Retorna o label a exibir: número do documento ou "#" seguido do id se ausente. */
	public String getLabel() {
		if (nroDocumento != null && !nroDocumento.isBlank()) {
			return nroDocumento;
		}
		// A blank number (only spaces) also falls back to the id; a null id gives "#null".
		return "#" + idCorrespondencia;
	}

	/** Retorna o assunto; acima de 60 caracteres, os primeiros 57 seguidos de "...". */
	public String getAssuntoResumido() {
		if (assunto == null) return "";
		// Cuts at 57 so the result with "..." is exactly 60 characters: a 75-character subject
		// becomes 57 + 3 = 60.
		return assunto.length() > 60 ? assunto.substring(0, 57) + "..." : assunto;
	}

	public Integer getIdCorrespondencia() {
		return idCorrespondencia;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public String getAssunto() {
		return assunto;
	}

	public String getNroDocumento() {
		return nroDocumento;
	}

	public LocalDateTime getDatHorAcesso() {
		return datHorAcesso;
	}
}
