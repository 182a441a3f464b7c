/*
 * JPA entity for one row of the "demanda" table, keyed by an embedded composite id. Each foreign
 * key appears twice: as a plain Integer field that JPA writes, and as a lazy many-to-one
 * association that is mapped onto the same column but only reads it. Lombok's @Data generates the
 * accessors, equals, hashCode and toString, and the associations are excluded from the last three.
 * The state methods at the end work out whether the record is open, cancelled or closed from the
 * loaded status association and the group code.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "demanda")
@Data
public class Demanda implements Serializable{
	private static final long serialVersionUID = 722506137399247972L;
	/**
	 * The key object is created up front, so a new instance never has a null id. isAberta relies
	 * on this when it calls id.getIdDemanda() to spot a record that has not been saved yet.
	 */
	@EmbeddedId
	private DemandaPK id = new DemandaPK();
	
	/**
	 * updatable = false means the value is written only on insert, and later changes to this field
	 * are left out of UPDATE statements.
	 */
	@Column(name = "dat_hor_solicitacao", nullable = false, updatable = false)
	private LocalDateTime datHorSolicitacao; 
	
	/**
	 * This is the writable side of the user link. To change the user, set this id; setting the
	 * usuario association has no effect on the column.
	 */
	@Column(name = "oid_usuario_demanda", nullable = false)
	private Integer idUsuarioDemanda;
	
	@Column (name = "des_titulo", length = 50, nullable = false)
	private String titulo;
	
	/**
	 * isEncerrada compares this value with TipoDemanda codes, so it must not be null once a status
	 * other than ENCERRADA is loaded.
	 */
	@Column(name = "ind_grupo_demanda", nullable = false)
	private Integer grupo;
	
	@Column(name = "des_nome_requerente", length = 255)
	private String requerente;
	
	@Column(name = "ind_abertura_outra_parte")
	private Character indAberturaOutraParte;
	
	@Column(name = "ind_tipo_requerente", length = 2)
	private String tipoRequerente;
	
	@Column(name = "des_cpf_requerente", length = 14)
	private String cpfRequerente;
	
	@Column(name = "des_cnpj_requerente", length = 18)
	private String cnpjRequerente;
	
	@Column(name = "ind_aceite_pagamento")
	private Integer aceitePagamento;
	
	@Column(name = "oid_area_demanda")
	private Integer idAreaDemanda;
	
	@Column(name = "oid_cidade", nullable = false)
	private Integer idCidade;
	
	@Column(name = "oid_rodovia", nullable = false)
	private Integer idRodovia;
	
	/**
	 * precision 10 with scale 3 leaves seven integer digits and three decimals, for example
	 * 1234567.125.
	 */
	@Column(name = "nro_km_inicial", precision = 10, scale = 3)
	private BigDecimal kmInicial;
	
	@Column(name = "nro_km_final", precision = 10, scale = 3)
	private BigDecimal kmFinal;
	
	/**
	 * This is the column that gets written. The state checks read statusInfo instead, so changing
	 * this value does not change their result until the association is loaded again.
	 */
	@Column(name = "oid_status_demanda", nullable = false)
	private Integer status;
	
	@Column(name = "oid_objetivo_demanda")
	private Integer idObjetivo;
	
	@Column(name = "oid_tipo_demanda")
	private Integer idTipo;
	
	@Column(name = "nro_protocolo", length = 20)
	private String nroProtocolo;
	
	@Column(name = "des_observacao", length = 900)
	private String observacoes;
	
	@Column(name = "oid_area_empresa")
	private Integer idAreaEmpresa;
	
	@Column(name = "oid_responsavel_area")
	private Integer idResponsavelArea;

    @Column(name = "ind_publica", nullable = false)
    private Integer demandaPublica;

    @Column(name = "des_local", length = 255)
    private String local;

    @Column(name = "des_nomenclatura_alca", length = 255)
    private String nomenclaturaAlca;

    @Column(name = "ind_pista", length = 1)
    private Character pista;

    @Column(name = "ind_sentido", length = 1)
    private Character sentido;

    @Column(name = "nro_faixa", length = 20)
    private String faixa;

    /**
     * Scale 6 with precision 10 allows up to four integer digits, for example -23.550520.
     */
    @Column(name = "nro_latitude_inicial", precision = 10, scale = 6)
    private BigDecimal latitudeInicial;

    @Column(name = "nro_latitude_final", precision = 10, scale = 6)
    private BigDecimal latitudeFinal;

    @Column(name = "nro_longitude_inicial", precision = 10, scale = 6)
    private BigDecimal longitudeInicial;

    @Column(name = "nro_longitude_final", precision = 10, scale = 6)
    private BigDecimal longitudeFinal;

    @Column(name = "oid_trecho", nullable = false)
    private Integer idTrecho;

    @Column(name = "nro_prazo_demanda")
    private Integer prazoDemanda;

    @Column(name = "nro_dias_prazo")
    private Integer diasPrazo;

    @Column(name = "ind_tipo_prazo")
    private Integer tipoPrazo;

    /**
     * Up to twelve integer digits and two decimals, for example 999999999999.99.
     */
    @Column(name = "val_demanda", precision = 14, scale = 2)
    private BigDecimal valorDemanda;

    @Column(name = "val_adicional", precision = 14, scale = 2)
    private BigDecimal valorAdicional;

    @Column(name = "val_indice_prior_munic", precision = 8, scale = 2)
    private BigDecimal indicePriorizaMunic;

    @Column(name = "val_indice_prior_acid", precision = 8, scale = 2)
    private BigDecimal indicePriorizaAcidente;

    @Column(name = "val_indice_prior_traf", precision = 8, scale = 2)
    private BigDecimal indicePriorizaTrafego;

    @Column(name = "val_indice_priorizacao", precision = 8, scale = 2)
    private BigDecimal indicePriorizacaoGlobal;

    @Column(name = "des_justificativa")
    private String justificativa;

    @Column(name = "dat_hor_encerramento")
    private LocalDateTime datHorEncerramento;

    @Column(name = "oid_usuario_encerrar")
    private Integer idUsuarioEncerrar;

    @Column(name = "nro_termo_autorizativo", length = 50)
	private String numeroTermoAutorizativo;

    @Column(name = "ind_isento_pagamento")
	private Integer isentoPagamento;
    
    /**
     * New instances start at '0', so an inserted row stores '0' unless the caller sets this field.
     */
    @Column(name = "ind_anonimo", length = 1)
	private Character indAnonimo = '0';

	@Column(name = "ind_gravidade")
	private Integer gravidade;
	
	@Column(name = "ind_urgencia")
	private Integer urgencia;

	@Column(name = "ind_tendencia")
	private Integer tendencia;

	@Column(name = "ind_inovacao")
	private Integer inovacao;
	
	@Column(name = "nro_versao_atual")
	private Integer versaoAtual;
	
	@Column(name = "dat_hor_importacao")
	private LocalDateTime datHorImportacao; 

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro; 

	/**
	 * Like the creation timestamp above, this is fixed at insert and ignored on update.
	 */
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao; 

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * This association reads the same column as idUsuarioDemanda. It is excluded from equals,
	 * hashCode and toString so those calls do not start a lazy load or recurse through the related
	 * entity.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_demanda", referencedColumnName = "oid_usuario", insertable= false , updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario usuario;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area_demanda", referencedColumnName = "oid_area_demanda", insertable= false , updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private DemandaArea area;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_tipo_demanda", referencedColumnName = "oid_tipo_demanda", insertable= false , updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private DemandaTipo tipo;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_status_demanda", referencedColumnName = "oid_status_demanda", insertable= false , updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private DemandaStatus statusInfo;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_cidade", referencedColumnName = "oid_cidade", insertable= false , updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Cidade cidade;
	
	/**
	 * The road is matched on two columns, oid_empresa and oid_rodovia, so the loaded Rodovia
	 * depends on both values and not on idRodovia alone.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(
		value = {
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa" , insertable= false , updatable = false),
			@JoinColumn(name = "oid_rodovia", referencedColumnName = "oid_rodovia" , insertable= false , updatable = false)
		}
	)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Rodovia rodovia;
	
	/**
	 * The join targets the oid_area column on the EmpresaArea side, not a column named
	 * oid_area_empresa.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area_empresa", referencedColumnName = "oid_area", insertable= false , updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private EmpresaArea areaEmpresa;
	
	/**
	 * This is a second link to Usuario on a separate column. It is independent of the requesting
	 * user mapped above.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel_area", referencedColumnName = "oid_usuario", insertable= false , updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario responsavelArea;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_objetivo_demanda", referencedColumnName = "oid_objetivo_demanda", insertable= false , updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private DemandaObjetivo objetivo;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_trecho", referencedColumnName = "oid_trecho", insertable= false , updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Trecho trecho;
	
	/**
	 * With no status association, the method returns true only for an unsaved record whose key has
	 * no idDemanda, and false for a saved one. Otherwise the closed check runs first, so an
	 * EXECUTADA status that isEncerrada treats as closed gives false. For any other status, only
	 * PENDENTE, ANDAMENTO and APROVADA count as open.
	 */
	public Boolean isAberta() {
		if(statusInfo == null) {
			//Demanda em cadastro sempre estará aberta
			return (id.getIdDemanda() == null);
		}
		if(this.isEncerrada()){
			return false;
		}
		return (
			statusInfo != null &&
			(
				statusInfo.getStatus().equals(TipoStatusDemanda.PENDENTE.getCode()) || 
				statusInfo.getStatus().equals(TipoStatusDemanda.ANDAMENTO.getCode()) || 
				statusInfo.getStatus().equals(TipoStatusDemanda.APROVADA.getCode()) 
			)
		);
	}

	/**
	 * Returns false when the status association or its code is missing, so an unloaded status is
	 * never reported as cancelled.
	 */
	public Boolean isCancelada() {
		if (statusInfo == null || statusInfo.getStatus() == null) {
			return false;
		}
		Character statusInfo = this.statusInfo.getStatus();
		return statusInfo.equals(TipoStatusDemanda.CANCELADA.getCode());
	}

	/**
	 * ENCERRADA always counts as closed. EXECUTADA also counts as closed, but only when grupo
	 * equals the FAIXA_DOMINIO or DEMANDA code. For example, EXECUTADA in any other group returns
	 * false.
	 */
	public Boolean isEncerrada() {
		if (statusInfo == null || statusInfo.getStatus() == null) {
			return false;
		}
		Character statusInfo = this.statusInfo.getStatus();
		boolean fechadaBool = statusInfo.equals(TipoStatusDemanda.ENCERRADA.getCode());
		if(!fechadaBool && grupo.equals(TipoDemanda.FAIXA_DOMINIO.getCode())){
			fechadaBool = this.statusInfo.getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode());
		}
		if(!fechadaBool && grupo.equals(TipoDemanda.DEMANDA.getCode())){
			fechadaBool = this.statusInfo.getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode());
		}
		return fechadaBool;
	}

    /**
     * Returns null when either km is missing, so callers get three outcomes. compareTo ignores
     * scale, so 10.5 and 10.500 count as equal and return true. A range from 12.000 to 10.500
     * returns false.
     */
    public Boolean isKmCrescente() {
        if (kmInicial == null || kmFinal == null) {
            return null;
        }
        return kmInicial.compareTo(kmFinal) <= 0;
    }

	/**
	 * This is a second, unprefixed accessor pair next to Lombok's getIsentoPagamento and
	 * setIsentoPagamento. Both pairs read and write the same field.
	 */
	public Integer isentoPagamento(){return isentoPagamento;}

	public void isentoPagamento(Integer isentoPagamento) {
		this.isentoPagamento = isentoPagamento;
	}
}
