/*
 * Maps one row of obrigacao_contratual_item as a JPA entity, keyed by the embedded
 * ObrigacaoItemPK. Its scalar columns hold the contract location and demand data. Two lazy,
 * read-only associations reuse the key columns to reach the parent ObrigacaoContratual and the
 * contract item's EstruturaPer.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "obrigacao_contratual_item")
public class ObrigacaoItem implements Serializable {

	/*-------------------------------------------------------------------
	 *							Atributos 						
	 *------------------------------------------------------------------- 
	 */
	@Serial
	private static final long serialVersionUID = 8067311314035482394L;

	/**
	 * Created up front so callers can set idEmpresa, idObrigacao and sequencia through getId() on
	 * a new item without a null check.
	 */
	@EmbeddedId
	private ObrigacaoItemPK id = new ObrigacaoItemPK();
	
	@Column(name = "ind_tipo_demanda", length = 1, nullable = false)
	private String tipoDemanda;
	
	/**
	 * This is the writable copy of oid_item_contrato; the itemContrato join below maps the same
	 * column as read-only, so changing the item means setting this field.
	 */
	@Column(name = "oid_item_contrato")
	private Integer idItemContrato;
	 
	@Column(name = "nro_pagina_contrato")
	private Integer pagina;
	
	@Column(name = "nro_paragrafo_contrato")
	private Integer paragrafo;
	
	@Column(name = "des_artigo_contrato", length = 60)
	private String artigo;
	
	@Column(name = "des_alinea_contrato", length = 20)
	private String alinea;
	
	@Column(name = "des_inciso_contrato", length = 20)
	private String inciso;
	
	@Column(name = "nro_oficio_demanda", length = 80)
	private String numeroOficio;
	
	@Column(name = "dat_oficio_demanda")
	private LocalDate dataOficio;
	
	@Column(name = "des_email_demanda", length = 100)
	private String emailDemanda;
	
	@Column(name = "dat_email_demanda")
	private LocalDate dataEmail;
	
	@Column(name = "des_regulacao", length = 400)
	private String descricaoRegulacao;
	
	/**
	 * Written only on insert and declared non-null, so it must be filled before the first persist,
	 * and nothing here sets it.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
    /**
     * Kept out of toString, equals and hashCode so those methods never touch the lazy proxy; both
     * join columns are read-only and follow id.idEmpresa and id.idObrigacao.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_obrigacao", referencedColumnName = "oid_obrigacao", insertable = false, updatable = false)})
	private ObrigacaoContratual obrigacao;

    /**
     * oid_empresa is shared with the key and oid_item_contrato with idItemContrato, and it joins
     * to oid_estrutura_per of EstruturaPer.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
   	@JoinColumns({
   		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
   		@JoinColumn(name = "oid_item_contrato", referencedColumnName = "oid_estrutura_per", insertable = false, updatable = false)})
	private EstruturaPer itemContrato;

    /**
     * Not mapped to any column, so its value lives only in memory and is absent after the entity
     * is reloaded.
     */
    @Transient
    private KeyValue lovItemContrato;

}
