/*
 * Holds the result of importing one line: identifiers, a status string with three named constants,
 * and a message list that keeps only non-blank text. Lombok generates the accessors.
 */
package br.com.galmetec.gesconsys.beans.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Resultado da importacao de uma linha.
 */
@Data
public class LinhaImportacaoVO implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String IMPORTADA = "IMPORTADA";
  public static final String IGNORADA = "IGNORADA";
  public static final String ERRO = "ERRO";

  private Integer linha;
  private String processo;
  private Integer revisao;
  private String situacao;
  private Integer idDemanda;
  private String protocolo;
  private List<String> mensagens = new ArrayList<>();

  public void addMensagem(String mensagem) {
    // Null, empty and whitespace-only messages are dropped, so "  " is skipped, while a kept
    // message is stored untrimmed.
    if (mensagem != null && !mensagem.trim().isEmpty()) {
      mensagens.add(mensagem);
    }
  }

  public void addMensagens(List<String> novas) {
    if (novas == null || novas.isEmpty()) {
      return;
    }
    for (String mensagem : novas) {
      addMensagem(mensagem);
    }
  }
}
