package br.com.galmetec.gesconsys.beans.demanda;

import java.io.Serializable;

import lombok.Data;

/**
 * Linha do resumo de demandas dos painéis: o total de demandas do grupo formado por status,
 * área, tipo, cidade e rodovia, e o nível (quantidade de partes da chave do grupo).
 */
@Data
public class ResumoDemandaVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String status;

	private String area;

	private String tipo;

	private String cidade;

	private String rodovia;

	private Integer nivel;

	private Integer total;
}
