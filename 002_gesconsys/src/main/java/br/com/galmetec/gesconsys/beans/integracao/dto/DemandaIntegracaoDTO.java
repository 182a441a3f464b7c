/*
 * Carries one demand's data for integration as a flat, serializable bean: identifiers paired with
 * descriptive texts, location and kilometre range, deadlines, status, requester details,
 * prioritization indices, GUT scores, audit timestamps and three child lists. Lombok generates the
 * accessors, equals, hashCode and toString, and Jackson leaves out any null property when writing
 * JSON.
 */
package br.com.galmetec.gesconsys.beans.integracao.dto;

import br.com.galmetec.gesconsys.beans.demanda.DemandaMatrizGutDTO;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated equals and hashCode use every field, including the three lists, so two instances
 * differ if any child entry differs. Changing a field of an instance held in a hash-based
 * collection can make it unfindable there.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DemandaIntegracaoDTO implements Serializable{

	/**
	 * Fixed stream id for Java serialization, so serialized instances stay readable as long as
	 * field changes remain compatible.
	 */
	private static final long serialVersionUID = 1943106672299251173L;
	
	private Integer idEmpresa;
	private Integer idDemanda;
	private Integer grupo;
	@DataHoraIntegracao
	private LocalDateTime datHorEvento;
	private Integer demandaPublica;
	private String visibilidade;
	private String titulo;
	private Integer idObjetivo;
	private String objetivo;
	private Integer idTipo;
	private String tipo;
	private Integer idAreaDemanda;
	private String areaDemanda;
	private Integer idCidade;
	private String cidade;
	private Integer idRodovia;
	private String rodovia;
	private Integer idTrecho;
	private String trecho;
	private BigDecimal kmInicial;
	private BigDecimal kmFinal;
	private String faixa;
	private String sentido;
	private String sentidoDescricao;
	private Integer diasPrazo;
	private Integer tipoPrazo;
	private String tipoPrazoDescricao;
	private String observacoes;
	private BigDecimal valorDemanda;
	private Integer prazoDemanda;
	private Integer status;
	private String statusDescricao;
	private String justificativa;
	private Integer idUsuarioDemanda;
	private String solicitante;
	@DataHoraIntegracao
	private LocalDateTime datHorSolicitacao;
	private String nroProtocolo;
	@DataHoraIntegracao
	private LocalDateTime datHorEncerramento;
	private BigDecimal indicePriorizaMunic;
	private BigDecimal indicePriorizaTrafego;
	private BigDecimal indicePriorizaAcidente;
	private BigDecimal indicePriorizacaoGlobal;
	private String requerente;
	private String tipoRequerente;
	private String cpfRequerente;
	private String cnpjRequerente;
	private Boolean anonimo;
	private String local;
	private String nomenclaturaAlca;
	private BigDecimal latitudeInicial;
	private BigDecimal latitudeFinal;
	private BigDecimal longitudeInicial;
	private BigDecimal longitudeFinal;
	private Integer gravidade;
	private Integer urgencia;
	private Integer tendencia;
	private Integer inovacao;
	private DemandaMatrizGutDTO matrizGut;
	private Integer idAreaEmpresa;
	private String areaEmpresa;
	private Integer idResponsavelArea;
	private String responsavelArea;
	private String numeroTermoAutorizativo;
	private Integer aceitePagamento;
	private Integer isentoPagamento;
	private String indAberturaOutraParte;
	@DataHoraIntegracao
	private LocalDateTime datHorImportacao;
	@DataHoraIntegracao
	private LocalDateTime datHorCadastro;
	private Integer idUsuarioIns;
	@DataHoraIntegracao
	private LocalDateTime datHorAlteracao;
	private Integer idUsuarioUpd;
	/**
	 * The lists start as empty ArrayLists, so their getters return non-null unless a setter passes
	 * null. Because NON_NULL skips only nulls, an empty list is still written as [], while a list
	 * set to null is left out of the JSON.
	 */
	private List<DemandaHistoricoIntegracaoDTO> historico = new ArrayList<DemandaHistoricoIntegracaoDTO>();
	private List<DemandaResponsavelIntegracaoDTO> responsaveis = new ArrayList<DemandaResponsavelIntegracaoDTO>();
	private List<DemandaRelacionamentoIntegracaoDTO> relacionamentos = new ArrayList<DemandaRelacionamentoIntegracaoDTO>();
}
