package br.com.galmetec.gesconsys.beans.kartado;

import java.io.Serializable;

import lombok.Data;

/**
 * Foto (ReportingFile de imagem) de um ponto do inventário Kartado.
 */
@Data
public class KartadoFotoVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** URL do arquivo da imagem. */
	private String url;

	private String descricao;

	/** Data/hora como enviada pelo Kartado (ISO-8601). */
	private String dataHora;
}
