package br.com.galmetec.gesconsys.beans.kartado;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Página (ou resultado consolidado) de inventário Kartado com os metadados de paginação.
 */
@Data
public class KartadoInventarioPageVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<KartadoInventarioVO> itens;

	private Integer page;

	private Integer pageSize;

	/** Total informado pela API; nulo quando não informado. */
	private Integer totalCount;
}
