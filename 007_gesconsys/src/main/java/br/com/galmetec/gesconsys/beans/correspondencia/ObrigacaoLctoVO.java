package br.com.galmetec.gesconsys.beans.correspondencia;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;

/**
 * Summary of the obligation entry linked to a correspondence, shown in the correspondence's
 * obligation list.
 */
@Data
public class ObrigacaoLctoVO implements Serializable {

	private static final long serialVersionUID = -3617400213829017446L;

	private Integer sequencia;
	private LocalDate datObrigacao;
	private Integer status;
	private String nome;
	private String descricao;
}
