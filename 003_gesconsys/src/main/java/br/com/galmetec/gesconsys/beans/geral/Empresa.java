/*
 * JPA entity for the empresa table, also indexed by Hibernate Search and kept in the second-level
 * cache with read-write concurrency. Lombok @Data generates its accessors, equals, hashCode and
 * toString. City, granting authority and adjustment index are written only through the plain
 * Integer id fields. The association fields map the same columns read-only and are filled by the
 * provider from those ids. usuariosEmail is never stored and exists only for JSON exchange.
 */
package br.com.galmetec.gesconsys.beans.geral;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.DocumentId;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;

/** Classe/Entidade responsavel por representar a tabela empresa.
 *
 */
 
@Entity
@Table(name = "empresa")
@Indexed
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Data
public class Empresa implements Serializable {

    /**
     * Fixed version id so Java serialization stays compatible after recompiling, as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 5941311685085497792L;

    /**
     * Keys come from the seq_table row keyed "empresa.oid_empresa", starting at 1. allocationSize
     * 1 means each insert takes exactly one value from that row, with no blocks reserved in
     * memory. Projectable lets search hits return the id without loading the entity.
     */
    @Id
    @DocumentId
    @Column(name = "oid_empresa")
    @TableGenerator(
	    name = "empresaSeq",
	    table = "seq_table",
	    pkColumnName = "oid_sequencia",
	    pkColumnValue = "empresa.oid_empresa",
	    valueColumnName = "nro_sequencia",
	    initialValue = 1,
	    allocationSize = 1 )
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "empresaSeq")
    @GenericField(projectable = Projectable.YES)
    private Integer id;

    /**
     * Required column, so persisting with a null value fails at flush.
     */
    @Column(name = "ind_tipo_empresa", nullable = false)
    private Integer tipoEmpresa;

    /**
     * Stored as a bare id with no mapped association, so no holding entity is loaded from it.
     */
    @Column(name = "oid_holding")
    private Integer idHolding;

    /**
     * Analyzed full-text field, so searches match individual words. The database column allows at
     * most 50 characters.
     */
    @Column(name = "des_razao_social", length = 50, nullable = false)
    @FullTextField(projectable = Projectable.YES)
    private String razaoSocial;

    /**
     * Indexed the same way as razaoSocial, so either name can be searched and projected from hits.
     */
    @Column(name = "des_nome_fantasia", length = 50, nullable = false)
    @FullTextField(projectable = Projectable.YES)
    private String nomeFantasia;

    /**
     * GenericField is indexed as a whole value rather than tokenized, so searches must match the
     * full abbreviation.
     */
    @Column(name = "des_sigla", length = 8, nullable = false)
    @GenericField(projectable = Projectable.YES)
    private String sigla;

    @Column(name = "des_sigla_adicional", length = 25)
    private String siglaAdicional;

    @Column(name = "ind_tipo_modal", length = 4)
    private String tipoModal;

    /**
     * Required, like tipoEmpresa, so it must be set before the first insert.
     */
    @Column(name = "nro_anos_concessao", nullable = false)
    private Integer anosConcessao;

    @Column(name = "des_contrato")
    private String contrato;

    @Column(name = "dat_assinatura_ctr")
    private LocalDate datAssinaturaContrato;

    @Column(name = "dat_inicio_contrato")
    private LocalDate datInicioContrato;

    @Column(name = "dat_termino_contrato")
    private LocalDate datTerminoContrato;

    @Column(name = "nro_cnpj", length = 18)
    private String cnpj;

    @Column(name = "nro_inscricao_estadual", length = 25)
    private String inscrEstadual;

    @Column(name = "des_endereco", length = 60)
    private String endereco;

    @Column(name = "des_bairro", length = 20)
    private String bairro;

    @Column(name = "oid_cidade")
    private Integer idCidade;

    @Column(name = "oid_poder_concedente")
    private Integer idPoderConcedente;

    @Column(name = "oid_indice_reajuste")
    private Integer idIndiceReajuste;

    @Column(name = "nro_telefone", length = 20)
    private String telefone;

    @Column(name = "nro_fax", length = 20)
    private String fax;

    @Column(name = "des_email", length = 80)
    private String email;

    @Column(name = "nro_cep", length = 8)
    private String cep;

    @Column(name = "nro_endereco", length = 20)
    private String numeroEndereco;

    @Column(name = "des_complemento", length = 50)
    private String complementoEndereco;

    @Column(name = "nro_inscricao_municipal", length = 20)
    private String inscrMunicipal;

    /**
     * Precision 14 with scale 2 allows up to 12 integer digits and 2 decimals, for example
     * 999999999999.99.
     */
    @Column(name = "val_per_original_invest", precision = 14, scale = 2)
    private BigDecimal perOriginalInvestimento;

    @Column(name = "val_per_original_custos", precision = 14, scale = 2)
    private BigDecimal perOriginalCustosOperacionais;

    @Column(name = "val_per_original_outros", precision = 14, scale = 2)
    private BigDecimal perOriginalOutros;

    @Column(name = "des_site", length = 200)
    private String webSite;

    @Column(name = "des_site_facebook", length = 200)
    private String siteFacebook;

    @Column(name = "des_site_instagram", length = 200)
    private String siteInstagram;

    @Column(name = "des_site_twitter", length = 200)
    private String siteTwitter;

    @Column(name = "des_site_youtube", length = 200)
    private String siteYoutube;

    @Column(name = "des_site_tiktok", length = 200)
    private String siteTiktok;

    @Column(name = "des_site_linkedin", length = 200)
    private String siteLinkedin;

    @Column(name = "des_trecho_concessao", length = 100)
    private String trechoConcedido;

    @Column(name = "des_extensao_trecho", length = 40)
    private String extensaoTrecho;

    @Column(name = "dat_inicio_concessao")
    private LocalDate datInicioConcessao;

    @Column(name = "dat_inicio_cobranca")
    private LocalDate datInicioCobranca;

    @Column(name = "dat_reajuste_tarifa")
    private LocalDate datReajusteTarifa;

    @Column(name = "des_compromisso_contrato")
    private String compromissoContrato;

    /**
     * Precision 10 with scale 2 leaves 8 integer digits, so values are limited to 99999999.99.
     */
    @Column(name = "val_aliquota", precision = 10, scale = 2)
    private BigDecimal aliquota;

    /**
     * Must be set before the first persist. Since the column is not updatable, later changes to
     * this field are ignored by updates.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    /**
     * Same rule as datHorCadastro: required on insert and never rewritten afterwards.
     */
    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    /**
     * Nullable and updatable, so it stays null until the first change is recorded.
     */
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;
    
    /**
     * Dependencias
     */
    
    
    @ManyToOne(fetch = FetchType.EAGER) 
    @JoinColumn(name = "oid_cidade", referencedColumnName = "oid_cidade", updatable = false, insertable = false)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Cidade cidade;
    
    /**
     * Loaded eagerly with every Empresa. Because the column is read-only here, assigning this
     * field does not change oid_poder_concedente; set idPoderConcedente instead.
     */
    @ManyToOne(fetch = FetchType.EAGER) 
    @JoinColumn(name = "oid_poder_concedente", referencedColumnName = "oid_poder_concedente", updatable = false, insertable = false)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private PoderConcedente poderConcedente;
    
    /**
     * Loaded only on first access. The target row is found by a two-column key: the company's
     * adjustment index id plus its own oid_empresa. Excluding it from toString and equals keeps
     * those methods from triggering that load.
     */
    @ManyToOne(fetch = FetchType.LAZY) 
    @JoinColumns({
	// Both join columns are read-only. Changing the index therefore means writing
	// idIndiceReajuste, while oid_empresa comes from id.
	@JoinColumn(name = "oid_indice_reajuste", referencedColumnName = "oid_indice", updatable = false, insertable = false),
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", updatable = false, insertable = false)
    })    
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private IndiceReajuste indiceReajuste;
    
    
    /**
     * Not persisted, so it is empty after a database load unless other code fills it. READ_WRITE
     * keeps the field in both JSON output and JSON input.
     */
    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_WRITE)
    private List<UsuarioEmailEmpresa> usuariosEmail;
    
    
}
