/*
 * Builds a serializable, flattened snapshot of a Demanda for outside viewers. The static factory
 * de copies each scalar column, the related lookup objects and the derived state flags onto a new
 * instance. It reduces linked users to their minimal identification, and it hides the requester
 * whenever the anonymity indicator matches ANONIMO. Lombok generates the accessors, equals,
 * hashCode and toString.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class DemandaPublicaVO implements Serializable {

  /**
   * Changing this value makes previously serialized instances fail to deserialize with an
   * InvalidClassException.
   */
  private static final long serialVersionUID = 4471262664258417186L;

  /**
   * The indicator is compared against this value, so only an exact '1' hides the requester; a null
   * or any other character leaves the requester visible.
   */
  private static final Character ANONIMO = '1';

  private DemandaPK id;

  private LocalDateTime datHorSolicitacao;

  /**
   * Stays null for anonymous demands because de never sets it in that case.
   */
  private Integer idUsuarioDemanda;

  private String titulo;

  private Integer grupo;

  private Character indAberturaOutraParte;

  private Integer aceitePagamento;

  private Integer idAreaDemanda;

  private Integer idCidade;

  private Integer idRodovia;

  private BigDecimal kmInicial;

  private BigDecimal kmFinal;

  private Integer status;

  private Integer idObjetivo;

  private Integer idTipo;

  private String nroProtocolo;

  private String observacoes;

  private Integer idAreaEmpresa;

  private Integer idResponsavelArea;

  private Integer demandaPublica;

  private String local;

  private String nomenclaturaAlca;

  private Character pista;

  private Character sentido;

  private String faixa;

  private BigDecimal latitudeInicial;

  private BigDecimal latitudeFinal;

  private BigDecimal longitudeInicial;

  private BigDecimal longitudeFinal;

  private Integer idTrecho;

  private Integer prazoDemanda;

  private Integer diasPrazo;

  private Integer tipoPrazo;

  private BigDecimal valorDemanda;

  private BigDecimal valorAdicional;

  private BigDecimal indicePriorizaMunic;

  private BigDecimal indicePriorizaAcidente;

  private BigDecimal indicePriorizaTrafego;

  private BigDecimal indicePriorizacaoGlobal;

  private String justificativa;

  private LocalDateTime datHorEncerramento;

  private String numeroTermoAutorizativo;

  private Integer isentoPagamento;

  private Character indAnonimo;

  private Integer gravidade;

  private Integer urgencia;

  private Integer tendencia;

  private Integer inovacao;

  private Integer versaoAtual;

  private LocalDateTime datHorImportacao;

  private LocalDateTime datHorCadastro;

  private LocalDateTime datHorAlteracao;

  /**
   * Holds only the minimal identification of the requester, never the full user, and stays null
   * when the demand is anonymous or has no user.
   */
  private Usuario usuario;

  private Usuario responsavelArea;

  private DemandaArea area;

  private DemandaTipo tipo;

  private DemandaStatus statusInfo;

  private DemandaObjetivo objetivo;

  private Cidade cidade;

  private Rodovia rodovia;

  private Trecho trecho;

  private EmpresaArea areaEmpresa;

  /**
   * These four flags are read from the source's derived is-methods at copy time and are not
   * recomputed. Setting status on the VO later will not change them.
   */
  private Boolean aberta;

  private Boolean encerrada;

  private Boolean cancelada;

  private Boolean kmCrescente;

  /**
   * Returns null for a null input, so callers mapping optional demands need no guard. Related
   * objects are taken exactly as the Demanda getters return them, and no copy is made here.
   */
  public static DemandaPublicaVO de(final Demanda demanda) {
    if (demanda == null) {
      return null;
    }
    final var vo = new DemandaPublicaVO();
    vo.setId(demanda.getId());
    vo.setDatHorSolicitacao(demanda.getDatHorSolicitacao());
    vo.setTitulo(demanda.getTitulo());
    vo.setGrupo(demanda.getGrupo());
    vo.setIndAberturaOutraParte(demanda.getIndAberturaOutraParte());
    vo.setAceitePagamento(demanda.getAceitePagamento());
    vo.setIdAreaDemanda(demanda.getIdAreaDemanda());
    vo.setIdCidade(demanda.getIdCidade());
    vo.setIdRodovia(demanda.getIdRodovia());
    vo.setKmInicial(demanda.getKmInicial());
    vo.setKmFinal(demanda.getKmFinal());
    vo.setStatus(demanda.getStatus());
    vo.setIdObjetivo(demanda.getIdObjetivo());
    vo.setIdTipo(demanda.getIdTipo());
    vo.setNroProtocolo(demanda.getNroProtocolo());
    vo.setObservacoes(demanda.getObservacoes());
    vo.setIdAreaEmpresa(demanda.getIdAreaEmpresa());
    vo.setIdResponsavelArea(demanda.getIdResponsavelArea());
    vo.setDemandaPublica(demanda.getDemandaPublica());
    vo.setLocal(demanda.getLocal());
    vo.setNomenclaturaAlca(demanda.getNomenclaturaAlca());
    vo.setPista(demanda.getPista());
    vo.setSentido(demanda.getSentido());
    vo.setFaixa(demanda.getFaixa());
    vo.setLatitudeInicial(demanda.getLatitudeInicial());
    vo.setLatitudeFinal(demanda.getLatitudeFinal());
    vo.setLongitudeInicial(demanda.getLongitudeInicial());
    vo.setLongitudeFinal(demanda.getLongitudeFinal());
    vo.setIdTrecho(demanda.getIdTrecho());
    vo.setPrazoDemanda(demanda.getPrazoDemanda());
    vo.setDiasPrazo(demanda.getDiasPrazo());
    vo.setTipoPrazo(demanda.getTipoPrazo());
    vo.setValorDemanda(demanda.getValorDemanda());
    vo.setValorAdicional(demanda.getValorAdicional());
    vo.setIndicePriorizaMunic(demanda.getIndicePriorizaMunic());
    vo.setIndicePriorizaAcidente(demanda.getIndicePriorizaAcidente());
    vo.setIndicePriorizaTrafego(demanda.getIndicePriorizaTrafego());
    vo.setIndicePriorizacaoGlobal(demanda.getIndicePriorizacaoGlobal());
    vo.setJustificativa(demanda.getJustificativa());
    vo.setDatHorEncerramento(demanda.getDatHorEncerramento());
    vo.setNumeroTermoAutorizativo(demanda.getNumeroTermoAutorizativo());
    vo.setIsentoPagamento(demanda.getIsentoPagamento());
    vo.setIndAnonimo(demanda.getIndAnonimo());
    vo.setGravidade(demanda.getGravidade());
    vo.setUrgencia(demanda.getUrgencia());
    vo.setTendencia(demanda.getTendencia());
    vo.setInovacao(demanda.getInovacao());
    vo.setVersaoAtual(demanda.getVersaoAtual());
    vo.setDatHorImportacao(demanda.getDatHorImportacao());
    vo.setDatHorCadastro(demanda.getDatHorCadastro());
    vo.setDatHorAlteracao(demanda.getDatHorAlteracao());
    // The lookup objects are passed through whole, unlike the two users, which are trimmed below.
    vo.setArea(demanda.getArea());
    vo.setTipo(demanda.getTipo());
    vo.setStatusInfo(demanda.getStatusInfo());
    vo.setObjetivo(demanda.getObjetivo());
    vo.setCidade(demanda.getCidade());
    vo.setRodovia(demanda.getRodovia());
    vo.setTrecho(demanda.getTrecho());
    vo.setAreaEmpresa(demanda.getAreaEmpresa());
    vo.setAberta(demanda.isAberta());
    vo.setEncerrada(demanda.isEncerrada());
    vo.setCancelada(demanda.isCancelada());
    vo.setKmCrescente(demanda.isKmCrescente());
    // A null responsible user leaves responsavelArea null instead of failing on the conversion
    // call.
    if (demanda.getResponsavelArea() != null) {
      vo.setResponsavelArea(demanda.getResponsavelArea().toIdentificacaoMinima());
    }
    // The requesting user is only exposed when the demand is not anonymous
    if (!ANONIMO.equals(demanda.getIndAnonimo())) {
    	vo.setIdUsuarioDemanda(demanda.getIdUsuarioDemanda());
      // The id may be set while usuario stays null, because the id is copied before the linked
      // user is checked.
      if (demanda.getUsuario() != null) {
        vo.setUsuario(demanda.getUsuario().toIdentificacaoMinima());
      }
    }
    // No field is validated, so a demand with missing columns yields a snapshot with the same
    // nulls.
    return vo;
  }

}
