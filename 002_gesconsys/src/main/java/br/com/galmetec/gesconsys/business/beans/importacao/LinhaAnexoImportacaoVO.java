/*
 * Holds one row of the attachment import spreadsheet along with the validation messages collected
 * for it. Lombok generates accessors, equals and toString for the fields.
 */
package br.com.galmetec.gesconsys.business.beans.importacao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Linha da planilha de importacao de anexos, com as mensagens acumuladas
 * durante a validacao.
 */
@Data
@Accessors(chain = false)
public class LinhaAnexoImportacaoVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer linha;
	private String processo;
	private Integer revisao;
	private String arquivo;
	private String documento;
	private String situacao;
	private Integer idDemanda;
	private Integer sequenciaHistorico;

	private List<String> mensagens = new ArrayList<>();

	/**
	 * Skips null, empty and whitespace-only text, so the list holds only real messages. A message
	 * that is kept is stored untrimmed.
	 */
	public void addMensagem(String mensagem) {
		if (mensagem == null || mensagem.trim().isEmpty()) {
			return;
		}
		mensagens.add(mensagem);
	}

	/**
	 * A null or empty list is ignored. Each entry goes through addMensagem, so blank ones are
	 * filtered out the same way.
	 */
	public void addMensagens(List<String> novas) {
		if (novas == null || novas.isEmpty()) {
			return;
		}
		for (String mensagem : novas) {
			addMensagem(mensagem);
		}
	}
}
