/*
 * Flattens a federated right-of-way strip detail into a mutable, serializable bean of plain ids
 * and values that a form can edit, then packs those values into the write DTO. The static factory
 * de reads the nested detail, turning each referenced object into its id and copying the grouped
 * parts (requester, location, GUT matrix, financials) into flat fields. The getters and setters
 * expose every field for binding, and toDTO passes the current values, plus a login supplied by
 * the caller, to the write DTO's constructor. The usual order of use is de, then edits through the
 * setters, then toDTO.
 */
package br.com.galmetec.gesconsys.actions.demanda.federacao;

import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioFederadaDTO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

public class FaixaDominioFederadaForm implements Serializable{

    private static final long serialVersionUID = -1902250784176091551L;

    /**
     * Version and change timestamp of the detail this form was built from; de copies them from
     * versaoAtual and datHorAlteracao, and toDTO sends them back as its first two arguments,
     * unchanged unless a setter replaced them.
     */
    private Integer versaoBase;
    private LocalDateTime datHorAlteracaoBase;
    private String titulo;
    /**
     * Each id field here holds only the id of a referenced object; de leaves it null when the
     * detail has no such object, and a form made with new also starts with it null.
     */
    private Integer idObjetivo;
    private Integer idTipo;
    private Integer idAreaDemanda;
    private Integer idTrechoCidade;
    private Integer idCidade;
    private Integer idRodovia;
    private Integer idTrecho;
    /**
     * Kilometre marks, and further down the coordinates and amounts, are BigDecimal values copied
     * from the detail as they are, with no rounding or change of scale.
     */
    private BigDecimal kmInicial;
    private BigDecimal kmFinal;
    private String faixa;
    private Character sentido;
    private String numeroTermoAutorizativo;
    private String loginDemandante;
    private Integer idDemandante;
    private String tipoRequerente;
    private String requerente;
    private String cpfRequerente;
    private String cnpjRequerente;
    private Integer diasPrazo;
    private Integer tipoPrazo;
    private Integer prazoDemanda;
    private String observacoes;
    private Integer status;
    private Integer idAreaEmpresa;
    private Integer idResponsavelArea;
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
    private BigDecimal valorDemanda;
    private BigDecimal valorAdicional;
    private Integer isentoPagamento;

    
    /**
     * Builds a form from a read-side detail: a null detail yields a form whose every field is
     * null, otherwise each scalar is copied and each nested reference is reduced to its id. For
     * example, a detail whose objetivo() has id 7 and whose tipo() is null gives idObjetivo 7 and
     * idTipo null.
     */
    public static FaixaDominioFederadaForm de(FaixaDominioFederadaDTO detalhe) {
    	
        FaixaDominioFederadaForm form = new FaixaDominioFederadaForm();
        
        // Returning the empty form here lets a caller open a blank form through the same factory
        // instead of a separate path.
        if (detalhe == null) {
            return form;
        }

        form.versaoBase = detalhe.versaoAtual();
        form.datHorAlteracaoBase = detalhe.datHorAlteracao();
        form.titulo = detalhe.titulo();
        
        // Each ternary calls the accessor twice, once for the null test and once for the id, so it
        // relies on both calls returning the same object.
        form.idObjetivo = detalhe.objetivo() != null ? detalhe.objetivo().id() : null;
        form.idTipo = detalhe.tipo() != null ? detalhe.tipo().id() : null;
        form.idAreaDemanda = detalhe.area() != null ? detalhe.area().id() : null;
        // Unlike the neighbouring references, the city-stretch id comes straight from the detail
        // as a scalar, with no nested object to check.
        form.idTrechoCidade = detalhe.idTrechoCidade();
        form.idCidade = detalhe.cidade() != null ? detalhe.cidade().id() : null;
        form.idRodovia = detalhe.rodovia() != null ? detalhe.rodovia().id() : null;
        form.idTrecho = detalhe.trecho() != null ? detalhe.trecho().id() : null;
        form.kmInicial = detalhe.kmInicial();
        form.kmFinal = detalhe.kmFinal();
        form.faixa = detalhe.faixa();
        form.sentido = detalhe.sentido();
        form.numeroTermoAutorizativo = detalhe.numeroTermoAutorizativo();
        // Only the demandant's id is taken here; the demandant's login is not set by de, and toDTO
        // receives it as a parameter instead.
        form.idDemandante = detalhe.usuarioDemandante() != null ? detalhe.usuarioDemandante().id() : null;

        // The requester fields move as a group: when requerente() is null all four stay null, so a
        // partly filled requester can only come from the setters.
        if (detalhe.requerente() != null) {
            form.tipoRequerente = detalhe.requerente().tipoRequerente();
            form.requerente = detalhe.requerente().nome();
            form.cpfRequerente = detalhe.requerente().cpf();
            form.cnpjRequerente = detalhe.requerente().cnpj();
        }

        // Deadline values are copied as given; prazoDemanda is not computed from diasPrazo or
        // tipoPrazo here.
        form.diasPrazo = detalhe.diasPrazo();
        form.tipoPrazo = detalhe.tipoPrazo();
        form.prazoDemanda = detalhe.prazoDemanda();
        form.observacoes = detalhe.observacoes();
        form.status = detalhe.status() != null ? detalhe.status().id() : null;
        form.idAreaEmpresa = detalhe.areaEmpresa() != null ? detalhe.areaEmpresa().id() : null;
        form.idResponsavelArea = detalhe.responsavelArea() != null ? detalhe.responsavelArea().id() : null;

        // Location is optional as a whole; without it, local, nomenclaturaAlca and all four
        // coordinates stay null.
        if (detalhe.localizacao() != null) {
            form.local = detalhe.localizacao().local();
            form.nomenclaturaAlca = detalhe.localizacao().nomenclaturaAlca();
            form.latitudeInicial = detalhe.localizacao().latitudeInicial();
            form.latitudeFinal = detalhe.localizacao().latitudeFinal();
            form.longitudeInicial = detalhe.localizacao().longitudeInicial();
            form.longitudeFinal = detalhe.localizacao().longitudeFinal();
        }

        // The four GUT-matrix scores are copied as plain integers, with no range check and no
        // combined score computed.
        if (detalhe.matrizGut() != null) {
            form.gravidade = detalhe.matrizGut().gravidade();
            form.urgencia = detalhe.matrizGut().urgencia();
            form.tendencia = detalhe.matrizGut().tendencia();
            form.inovacao = detalhe.matrizGut().inovacao();
        }

        // Financial values likewise stay null when financeiro() is absent, including
        // isentoPagamento, which is held as an Integer rather than a boolean.
        if (detalhe.financeiro() != null) {
            form.valorDemanda = detalhe.financeiro().valorDemanda();
            form.valorAdicional = detalhe.financeiro().valorAdicional();
            form.isentoPagamento = detalhe.financeiro().isentoPagamento();
        }

        return form;
    }

    
    /**
     * Packs the current field values into a write DTO; the login comes from the argument, not from
     * this form. Nothing is validated or converted, so a null field becomes a null argument.
     */
    public FaixaDominioEscritaDTO toDTO(String loginDemandante) {
    	
		// Arguments are positional and must follow the constructor's parameter order; many
		// neighbours share a type, such as the Integer ids idObjetivo, idTipo and idAreaDemanda,
		// so swapping two of them still compiles and silently sends values to the wrong place.
		return new FaixaDominioEscritaDTO(
				this.versaoBase,
				this.datHorAlteracaoBase,
	            this.titulo,
	            this.idObjetivo,
	            this.idTipo,
	            this.idAreaDemanda,
	            this.idCidade,
	            this.idRodovia,
	            this.idTrecho,
	            this.kmInicial,
	            this.kmFinal,
	            this.faixa,
	            this.sentido,
	            this.numeroTermoAutorizativo,
	            loginDemandante,
	            this.idDemandante,
	            this.tipoRequerente,
	            this.requerente,
	            this.cpfRequerente,
	            this.cnpjRequerente,
	            this.diasPrazo,
	            this.tipoPrazo,
	            this.prazoDemanda,
	            this.observacoes,
	            this.status,
	            this.idAreaEmpresa,
	            this.idResponsavelArea,
	            this.local,
	            this.nomenclaturaAlca,
	            this.latitudeInicial,
	            this.latitudeFinal,
	            this.longitudeInicial,
	            this.longitudeFinal,
	            this.gravidade,
	            this.urgencia,
	            this.tendencia,
	            this.inovacao,
	            this.valorDemanda,
	            this.valorAdicional,
	            this.isentoPagamento
	        );
	    }
    
	
	/**
	 * The accessors below only read and write the fields, with no validation or conversion, so any
	 * check on edited values has to happen before toDTO or where the write DTO is consumed.
	 */
	public Integer getVersaoBase() {
		return versaoBase;
	}


	public LocalDateTime getDatHorAlteracaoBase() {
		return datHorAlteracaoBase;
	}


	public void setDatHorAlteracaoBase(LocalDateTime datHorAlteracaoBase) {
		this.datHorAlteracaoBase = datHorAlteracaoBase;
	}


	public void setVersaoBase(Integer versaoBase) {
		this.versaoBase = versaoBase;
	}


	public String getTitulo() {
		return titulo;
	}


	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}


	public Integer getIdObjetivo() {
		return idObjetivo;
	}


	public void setIdObjetivo(Integer idObjetivo) {
		this.idObjetivo = idObjetivo;
	}


	public Integer getIdTipo() {
		return idTipo;
	}


	public void setIdTipo(Integer idTipo) {
		this.idTipo = idTipo;
	}


	public Integer getIdAreaDemanda() {
		return idAreaDemanda;
	}


	public void setIdAreaDemanda(Integer idAreaDemanda) {
		this.idAreaDemanda = idAreaDemanda;
	}


	public Integer getIdTrechoCidade() {
		return idTrechoCidade;
	}


	public void setIdTrechoCidade(Integer idTrechoCidade) {
		this.idTrechoCidade = idTrechoCidade;
	}


	public Integer getIdCidade() {
		return idCidade;
	}


	public void setIdCidade(Integer idCidade) {
		this.idCidade = idCidade;
	}


	public Integer getIdRodovia() {
		return idRodovia;
	}


	public void setIdRodovia(Integer idRodovia) {
		this.idRodovia = idRodovia;
	}


	public Integer getIdTrecho() {
		return idTrecho;
	}


	public void setIdTrecho(Integer idTrecho) {
		this.idTrecho = idTrecho;
	}


	public BigDecimal getKmInicial() {
		return kmInicial;
	}


	public void setKmInicial(BigDecimal kmInicial) {
		this.kmInicial = kmInicial;
	}


	public BigDecimal getKmFinal() {
		return kmFinal;
	}


	public void setKmFinal(BigDecimal kmFinal) {
		this.kmFinal = kmFinal;
	}


	public String getFaixa() {
		return faixa;
	}


	public void setFaixa(String faixa) {
		this.faixa = faixa;
	}


	public Character getSentido() {
		return sentido;
	}


	public void setSentido(Character sentido) {
		this.sentido = sentido;
	}


	public String getNumeroTermoAutorizativo() {
		return numeroTermoAutorizativo;
	}


	public void setNumeroTermoAutorizativo(String numeroTermoAutorizativo) {
		this.numeroTermoAutorizativo = numeroTermoAutorizativo;
	}


	public String getLoginDemandante() {
		return loginDemandante;
	}


	public void setLoginDemandante(String loginDemandante) {
		this.loginDemandante = loginDemandante;
	}


	public Integer getIdDemandante() {
		return idDemandante;
	}


	public void setIdDemandante(Integer idDemandante) {
		this.idDemandante = idDemandante;
	}


	public String getTipoRequerente() {
		return tipoRequerente;
	}


	public void setTipoRequerente(String tipoRequerente) {
		this.tipoRequerente = tipoRequerente;
	}


	public String getRequerente() {
		return requerente;
	}


	public void setRequerente(String requerente) {
		this.requerente = requerente;
	}


	public String getCpfRequerente() {
		return cpfRequerente;
	}


	public void setCpfRequerente(String cpfRequerente) {
		this.cpfRequerente = cpfRequerente;
	}


	public String getCnpjRequerente() {
		return cnpjRequerente;
	}


	public void setCnpjRequerente(String cnpjRequerente) {
		this.cnpjRequerente = cnpjRequerente;
	}


	public Integer getDiasPrazo() {
		return diasPrazo;
	}


	public void setDiasPrazo(Integer diasPrazo) {
		this.diasPrazo = diasPrazo;
	}


	public Integer getTipoPrazo() {
		return tipoPrazo;
	}


	public void setTipoPrazo(Integer tipoPrazo) {
		this.tipoPrazo = tipoPrazo;
	}


	public Integer getPrazoDemanda() {
		return prazoDemanda;
	}


	public void setPrazoDemanda(Integer prazoDemanda) {
		this.prazoDemanda = prazoDemanda;
	}


	public String getObservacoes() {
		return observacoes;
	}


	public void setObservacoes(String observacoes) {
		this.observacoes = observacoes;
	}


	public Integer getStatus() {
		return status;
	}


	public void setStatus(Integer status) {
		this.status = status;
	}


	public Integer getIdAreaEmpresa() {
		return idAreaEmpresa;
	}


	public void setIdAreaEmpresa(Integer idAreaEmpresa) {
		this.idAreaEmpresa = idAreaEmpresa;
	}


	public Integer getIdResponsavelArea() {
		return idResponsavelArea;
	}


	public void setIdResponsavelArea(Integer idResponsavelArea) {
		this.idResponsavelArea = idResponsavelArea;
	}


	public String getLocal() {
		return local;
	}


	public void setLocal(String local) {
		this.local = local;
	}


	public String getNomenclaturaAlca() {
		return nomenclaturaAlca;
	}


	public void setNomenclaturaAlca(String nomenclaturaAlca) {
		this.nomenclaturaAlca = nomenclaturaAlca;
	}


	public BigDecimal getLatitudeInicial() {
		return latitudeInicial;
	}


	public void setLatitudeInicial(BigDecimal latitudeInicial) {
		this.latitudeInicial = latitudeInicial;
	}


	public BigDecimal getLatitudeFinal() {
		return latitudeFinal;
	}


	public void setLatitudeFinal(BigDecimal latitudeFinal) {
		this.latitudeFinal = latitudeFinal;
	}


	public BigDecimal getLongitudeInicial() {
		return longitudeInicial;
	}


	public void setLongitudeInicial(BigDecimal longitudeInicial) {
		this.longitudeInicial = longitudeInicial;
	}


	public BigDecimal getLongitudeFinal() {
		return longitudeFinal;
	}


	public void setLongitudeFinal(BigDecimal longitudeFinal) {
		this.longitudeFinal = longitudeFinal;
	}


	public Integer getGravidade() {
		return gravidade;
	}


	public void setGravidade(Integer gravidade) {
		this.gravidade = gravidade;
	}


	public Integer getUrgencia() {
		return urgencia;
	}


	public void setUrgencia(Integer urgencia) {
		this.urgencia = urgencia;
	}


	public Integer getTendencia() {
		return tendencia;
	}


	public void setTendencia(Integer tendencia) {
		this.tendencia = tendencia;
	}


	public Integer getInovacao() {
		return inovacao;
	}


	public void setInovacao(Integer inovacao) {
		this.inovacao = inovacao;
	}


	public BigDecimal getValorDemanda() {
		return valorDemanda;
	}


	public void setValorDemanda(BigDecimal valorDemanda) {
		this.valorDemanda = valorDemanda;
	}


	public BigDecimal getValorAdicional() {
		return valorAdicional;
	}


	public void setValorAdicional(BigDecimal valorAdicional) {
		this.valorAdicional = valorAdicional;
	}


	/**
	 * Returns null when the form was built from a null detail or from a detail with no financial
	 * data.
	 */
	public Integer getIsentoPagamento() {
		return isentoPagamento;
	}


	public void setIsentoPagamento(Integer isentoPagamento) {
		this.isentoPagamento = isentoPagamento;
	}
    
    
    
}
