package br.com.galmetec.gesconsys.business.beans.importacao;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Estado da revisao de uma demanda: versao, tipo, area da empresa e data/hora
 * da solicitacao.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = false)
public class RevisaoFaixaDominioVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer idDemanda;
	private Integer versao;
	private Integer idTipo;
	private Integer idAreaEmpresa;
	private LocalDateTime datHorSolicitacao;

}
