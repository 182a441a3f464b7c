/*
 * Holds one demand's data for a GUT matrix listing: demand and company ids, request type and
 * subtype, viability, the GUT score beside its gravity, urgency and trend values, deadline,
 * responsible party and directorate, status and priority.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field declared here.
 */
@Data
public class DemandaMatrizGutDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer idDemanda;

	private Integer idEmpresa;

	private Integer idTipoPleito;

	private String tipoPleito;

	private Integer idSubTipoPleito;

	private String subTipoPleito;

	private String viabilidade;

	private String viabilidadeDescricao;

	private BigDecimal scoreGut;

	private Integer gravidade;

	private Integer urgencia;

	private Integer tendencia;

	private Integer prazoDemanda;

	private Integer idParteInteressadaResponsavel;

	private String parteInteressadaResponsavel;

	private Integer idDiretoriaResponsavel;

	private String diretoriaResponsavel;

	private Integer status;

	private String statusDescricao;

	private String prioridade;
}
