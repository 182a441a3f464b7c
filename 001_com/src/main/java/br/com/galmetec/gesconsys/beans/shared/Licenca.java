/*
 * JPA entity for a row of the licenca table. Each related record is stored as a plain Integer id
 * column, and a lazy @ManyToOne field mapped onto that same column exposes the related object
 * read-only. Lombok generates the accessors, constructor, toString, equals and hashCode. The audit
 * columns are excluded from Jackson JSON output.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import com.fasterxml.jackson.annotation.JsonIgnore;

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

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Lombok gives every field a getter and setter, and gives JPA the public no-arg constructor it
 * requires. equals and hashCode cover every field not marked Exclude, so two instances are equal
 * only when id and every scalar column value match.
 */
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@ToString
@EqualsAndHashCode
@Entity
@Table(name = "licenca")
public class Licenca implements Serializable {
    @Serial
    private static final long serialVersionUID = 4993641528181322256L;

    /**
     * The id comes from the seq_table row whose oid_sequencia is "licenca.oid_licenca", starting
     * at 1. With allocationSize 1, each insert reads and increments nro_sequencia once instead of
     * caching a block. The column is not updatable, so the id is fixed after the first insert.
     */
    @Id
    @TableGenerator(
            name = "licencaSeq",
            table = "seq_table",
            pkColumnName = "oid_sequencia",
            pkColumnValue = "licenca.oid_licenca",
            valueColumnName = "nro_sequencia",
            initialValue = 1,
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "licencaSeq")
    @Column(name = "oid_licenca", unique = true, nullable = false, updatable = false)
    Integer id;

    /**
     * idEmpresa is mandatory and feeds three joins: empresa, plus the composite keys of
     * tipoCorrespondencia and obra. Changing it changes what all three resolve to.
     */
    @Column(name = "oid_empresa", nullable = false)
    Integer idEmpresa;

    /**
     * idObra, together with idEmpresa, is the composite key that resolves obra.
     */
    @Column(name = "oid_estrutura_per")
    Integer idObra;

    @Column(name = "oid_licenca_pai")
    Integer idLicencaPai;

    @Column(name = "des_localizacao", length = 60)
    String localizacao;

    /**
     * idClasseLicenca is mandatory and is read as oid_tipo_documento, paired with idEmpresa, to
     * resolve tipoCorrespondencia.
     */
    @Column(name = "oid_tipo_licenca", nullable = false)
    Integer idClasseLicenca;

    @Column(name = "dat_emissao")
    LocalDate dataEmissao;

    @Column(name = "oid_tipo_periodo")
    Integer idTipoPeriodo;

    @Column(name = "nro_validade")
    Integer validade;

    @Column(name = "dat_vencimento")
    LocalDate dataVencimento;

    @Column(name = "ind_prazo_renovacao")
    Integer prazoRenovacao;

    @Column(name = "dat_protocolo_renovacao")
    LocalDate dataProtocoloRenovacao;

    @Column(name = "dat_limite_renovacao")
    LocalDate dataLimiteRenovacao;

    @Column(name = "nro_dias_faltantes")
    Integer diasFaltantes;

    @Column(name = "oid_status_licenca")
    Integer idStatusLicenca;

    @Column(name = "des_situacao")
    String situacao;

    @Column(name = "ind_licenca_substituta")
    Integer licencaSubstituta;

    /**
     * idOrgaoEmissor is the column the entidade association reads, matched against oid_entidade.
     */
    @Column(name = "oid_orgao_emissor")
    Integer idOrgaoEmissor;

    @Column(name = "des_observacao")
    String observacao;

    @Column(name = "nro_processo", length = 20)
    String nroProcesso;

    @Column(name = "nro_orgao", length = 20)
    String nroOrgao;

    @Column(name = "des_jazida", length = 40)
    String jazida;

    @Column(name = "nro_carta_oficio")
    String cartaOficio;

    @Column(name = "nro_licenca", length = 100)
    String nroLicenca;

    @Column(name = "nro_prazo_renovacao")
    Integer nroPrazoRenovacao;

    @Column(name = "des_detalhamento_obra")
    String detalhamentoObra;

    /**
     * idLicencaSubstituta points back into this same table and resolves substituta.
     */
    @Column(name = "oid_licenca_substituta")
    Integer idLicencaSubstituta;

    @Column(name = "des_licenca")
    String descricao;

    @Column(name = "des_origem", length = 50)
    String origem;

    @Column(name = "dat_solicitacao")
    LocalDate dataSolicitacao;

    @Column(name = "oid_area")
    Integer idArea;

    @Column(name = "oid_responsavel_area")
    Integer idResponsavelArea;

    @Column(name = "dat_hor_importacao")
    LocalDateTime datHorImportacao;

    @Column(name = "oid_usuario_importacao")
    Integer idUsuarioImportacao;

    /**
     * dat_hor_cadastro and oid_usuario_ins are non-nullable and not updatable, so the caller must
     * fill both before the first persist. Later updates never overwrite them.
     */
    @JsonIgnore
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    LocalDateTime datHorCadastro;

    @JsonIgnore
    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    Integer idUsuarioIns;

    /**
     * The alteration pair is nullable and updatable, so it can change on every save.
     */
    @JsonIgnore
    @Column(name = "dat_hor_alteracao")
    LocalDateTime datHorAlteracao;

    @JsonIgnore
    @Column(name = "oid_usuario_upd")
    Integer idUsuarioUpd;

    /**
     * Each association below is insertable=false and updatable=false. Setting the object changes
     * nothing in the database; to change a relation, set the matching id field. They are left out
     * of toString, equals and hashCode so those calls do not touch lazy relations.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_orgao_emissor", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
    Entidade entidade;

    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    Empresa empresa;

    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_status_licenca", referencedColumnName = "oid_status_licenca", insertable = false, updatable = false)
    StatusLicenca status;

    /**
     * Both join columns must match: oid_empresa and oid_tipo_licenca, the latter against
     * oid_tipo_documento.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns(value = {
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
            @JoinColumn(name = "oid_tipo_licenca", referencedColumnName = "oid_tipo_documento", insertable = false, updatable = false)
    })
    TipoDocumento tipoCorrespondencia;

    /**
     * obra is resolved by the pair oid_estrutura_per and oid_empresa. If idObra is null there is
     * no obra.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns(value = {
            @JoinColumn(name = "oid_estrutura_per", referencedColumnName = "oid_estrutura_per", insertable = false, updatable = false),
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    })
    EstruturaPer obra;

    /**
     * Self-reference to another Licenca. The exclusion from toString and equals also avoids
     * walking a chain of substitutes.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_licenca_substituta", referencedColumnName = "oid_licenca", insertable = false, updatable = false)
    Licenca substituta;

    /**
     * area reads oid_area, the same column that idArea writes.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
    EmpresaArea area;

    /**
     * responsavelArea reads oid_responsavel_area against the user table's oid_usuario.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_responsavel_area", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    Usuario responsavelArea;
}
