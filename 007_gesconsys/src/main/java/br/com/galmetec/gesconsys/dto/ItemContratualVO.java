package br.com.galmetec.gesconsys.dto;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the contract tree's execution list: an obligation, correspondence, notification,
 * licence or pleito tied to the selected contract item. tipo holds the module code of the row.
 */
@Data
@NoArgsConstructor
public class ItemContratualVO implements Serializable {

	private static final long serialVersionUID = 3102285730913442718L;

	private String tipo;
	private Integer idEmpresa;
	private Integer id;
	private String numero;
	private String titulo;
	private String descricao;
	private LocalDate dataItem;
	private LocalDate dataConclusao;
	private String status;

	public ItemContratualVO(String tipo) {
		this.tipo = tipo;
	}
}
