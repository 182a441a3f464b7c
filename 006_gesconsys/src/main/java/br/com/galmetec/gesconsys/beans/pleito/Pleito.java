/*
 * JPA entity for the "pleito" table, keyed by an embedded composite key, with Lombok generating
 * accessors, equals, hashCode and toString. Each foreign key is held twice: as a writable Integer
 * id column and as a read-only lazy association on the same column. So the id fields are what gets
 * saved, and the association objects only read the referenced rows. The character column
 * ind_externo is also exposed as a Boolean through hand-written accessors.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Mapping annotations sit on fields, so JPA uses field access and ignores the extra Boolean
 * accessors below. Lombok's equals and hashCode compare the key and every scalar column, but not
 * the associations excluded further down.
 */
@Data
@Entity
@Table(name = "pleito")
public class Pleito implements Serializable {

    private static final long serialVersionUID = 2866191388961855393L;

    /**
     * The key object is created eagerly, so a new entity never has a null id. Callers fill in its
     * parts rather than replacing it before persisting.
     */
    @EmbeddedId
    private PleitoPK id = new PleitoPK();

    @Column(name = "oid_tipo_pleito", nullable = false)
    private Integer idTipoPleito;

    @Column(name = "des_pleito", length = 150, nullable = false)
    private String descricao;

    @Column(name = "nro_item_per", length = 30)
    private String itemPER;

    @Column(name = "oid_prioridade")
    private Integer idPrioridade;

    @Column(name = "oid_responsavel_holding")
    private Integer idResponsavelHolding;

    @Column(name = "oid_responsavel_concessao")
    private Integer idResponsavelConcessao;

    @Column(name = "oid_status_pleito")
    private Integer idStatusPleito;

    /**
     * Declared non-null in the mapping, unlike idStatusPleito, so every insert must set a status
     * value.
     */
    @Column(name = "ind_status", nullable = false)
    private Integer status;

    @Column(name = "oid_status_execucao")
    private Integer idStatusExecucao;

    @Column(name = "oid_nivel_agencia")
    private Integer idNivelAgencia;

    @Column(name = "ind_pleito_aprovado")
    private Integer indPleitoAprovado;

    @Column(name = "nro_revisao_aprovada")
    private Integer revisaoAprovada;

    @Column(name = "nro_revisao_orcada")
    private Integer revisaoOrcada;

    @Column(name = "nro_revisao_atual")
    private Integer revisaoAtual;

    @Column(name = "ind_bridget")
    private Integer bridge;

    @Column(name = "nro_protocolo", length = 40)
    private String protocolo;

    /**
     * Stored as a single character. Only 'S' is read as true; 'N', any other character and null
     * all read as false.
     */
    @Column(name = "ind_externo")
    private Character externo;

    /**
     * Gives the same result as getExternoBool and never returns null even though the type is
     * Boolean. The comparison is case-sensitive, so a stored 's' yields false.
     */
    public Boolean isExternoFlag() {
        return this.externo != null && this.externo.equals('S');
    }

    public Boolean getExternoBool() {
        return this.externo != null && this.externo.equals('S');
    }

    /**
     * Null and false both store 'N', so after this setter runs the column is never null. A later
     * read of either gives false.
     */
    public void setExternoBool(Boolean externo) {
        if (externo != null && externo) {
            this.externo = 'S';
        } else {
            this.externo = 'N';
        }
    }

    /**
     * Sequence of the latest history entry, with a separate counter for external history. They are
     * plain integers here, and nothing in this class increments them.
     */
    @Column(name = "seq_ult_historico")
    private Integer seqUltimoHistorico;

    @Column(name = "seq_ult_historico_ext")
    private Integer seqUltimoHistoricoExterno;

    @Column(name = "des_nro_processo", length = 60)
    private String nroProcesso;

    @Column(name = "oid_area_interessada")
    private Integer idAreaInteressada;

    @Column(name = "oid_usuario_interessado")
    private Integer idUsuarioInteressado;

    @Column(name = "nro_area_responsavel", length = 50)
    private String nroAreaResponsavel;

    @Column(name = "oid_usuario_responsavel")
    private Integer idUsuarioResponsavel;

    @Column(name = "des_observacao")
    private String observacao;

    @Column(name = "dat_inicial")
    private LocalDate dataInicial;

    @Column(name = "oid_status_agencia")
    private Integer idStatusAgencia;

    @Column(name = "oid_possib_exito_adm")
    private Integer idPossibilidadeAdm;

    @Column(name = "oid_possib_exito_jur")
    private Integer idPossibilidadeJur;

    /**
     * Precision 10 with scale 3 leaves seven integer digits, so the largest storable value is
     * 9999999.999. The same limits apply to the other VPL and tariff-impact columns below.
     */
    @Column(name = "val_vpl_pleito_contrato", precision = 10, scale = 3)
    private BigDecimal valVplPleitoContrato;

    @Column(name = "val_vpl_pleito_atual", precision = 10, scale = 3)
    private BigDecimal valVplPleitoAtual;

    @Column(name = "val_vpl_aprova_contrato", precision = 10, scale = 3)
    private BigDecimal valVplAprovadoContrato;

    @Column(name = "val_vpl_aprova_atual", precision = 10, scale = 3)
    private BigDecimal valVplAprovadoAtual;

    @Column(name = "per_impacto_tarifa", precision = 10, scale = 3)
    private BigDecimal perImpactoTarifa;

    @Column(name = "val_impacto_tarifa", precision = 10, scale = 3)
    private BigDecimal valImpactoTarifa;

    /**
     * Plain year and day counts, stored without range checks in this class.
     */
    @Column(name = "nro_ano_base_tarifa")
    private Integer anoBaseTarifa;

    @Column(name = "nro_dias_mais_concessao")
    private Integer diasConcessao;

    @Column(name = "oid_tipo_desequilibrio")
    private Integer idTipoDesequilibrio;

    @Column(name = "oid_grupo_trabalho")
    private Integer idGrupoTrabalho;

    @Column(name = "nro_ult_pagina_vistas")
    private Integer ultimaPaginaVistas;

    /**
     * Creation timestamp and inserting user are declared non-null. Both must be set before the
     * first persist, while the alteration pair below may stay null until an update.
     */
    @Column(name = "dat_hor_cadastro", nullable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false)
    private Integer idUsuarioIns;

    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

    @Column(name = "oid_complexidade")
    private Integer idComplexidade;

    @Column(name = "oid_faixa")
    private Integer idFaixa;

    @Column(name = "oid_disponibilidade")
    private Integer idDisponibilidade;

    @Column(name = "nro_pleito_interno", length = 20)
    private String numeroInterno;

    /**
     * Precision 5 with scale 2 caps the ranking at 999.99.
     */
    @Column(name = "val_ranking", precision = 5, scale = 2)
    private BigDecimal ranking;

    @Column(name = "des_docto_fato_gerador", length = 80)
    private String documentoFatoGerador;

    @Column(name = "dat_fato_gerador")
    private LocalDate dataFatoGerador;

    @Column(name = "des_formaliza_desequilib", length = 80)
    private String formalizacaoDesequilibrio;

    @Column(name = "dat_formaliza_desequilib")
    private LocalDate datFormalizacaoDesequilibrio;

    @Column(name = "nro_processo_administrativo", length = 80)
    private String processoAdministrativo;

    /**
     * Stored as a free string of at most three characters, not as a flag type like externo.
     */
    @Column(name = "ind_delibera_diretoria_pd", length = 3)
    private String deliberacaoDiretoria;

    @Column(name = "dat_delibera_diretoria_pd")
    private LocalDate dataDeliberacaoDiretoria;

    @Column(name = "des_docto_pedido_recurso", length = 80)
    private String documentoPedidoRecurso;

    @Column(name = "dat_pedido_recurso")
    private LocalDate dataPedidoRecurso;

    @Column(name = "dat_deliberacao_final_pd")
    private LocalDate dataDeliberacaoFinalDiretoria;

    @Column(name = "nro_processo_judicial_arbitragem", length = 80)
    private String processoJudicialArbitragem;

    /**
     * Precision 12 with scale 2 allows up to ten integer digits, for example 9999999999.99.
     * valorEnvolvido uses the same limits.
     */
    @Column(name = "val_tir", precision = 12, scale = 2)
    private BigDecimal valTir;

    @Column(name = "dat_base_contrato")
    private LocalDate dataBaseContrato;

    @Column(name = "val_envolvido_p0", precision = 12, scale = 2)
    private BigDecimal valorEnvolvido;

    /**
     * Uses a length-1 String rather than a Character as ind_externo does, so comparisons must use
     * String equality.
     */
    @Column(name = "ind_passivo_ativo", length = 1)
    private String passivoAtivo;

    @Column(name = "ind_expectativa_conclusao", length = 2)
    private String expectativaConclusao;

    /**
     * The association shares its column with idResponsavelHolding and is neither insertable nor
     * updatable, so changing the column means setting the id field. Assigning a different Usuario
     * here writes nothing. Excluding it from equals, hashCode and toString keeps those methods
     * from touching the lazy proxy.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_responsavel_holding", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    private Usuario responsavelHolding;

    /**
     * Same read-only pattern, keyed by idResponsavelConcessao. A Usuario assigned here is not
     * persisted as the concession responsible.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_responsavel_concessao", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    private Usuario responsavelConcessao;

    /**
     * Resolves idAreaInteressada against the area table's oid_area. As with the others, the loaded
     * object is not refreshed just because the id field changes in memory.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_area_interessada", referencedColumnName = "oid_area", insertable = false, updatable = false)
    private EmpresaArea areaInteressada;

    /**
     * Joined on the referenced table's oid_status rather than its primary-key name, and driven by
     * idStatusAgencia.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_status_agencia", referencedColumnName = "oid_status", insertable = false, updatable = false)
    private StatusAgencia statusAgencia;

    /**
     * This and the next association point to the same type through different columns, so each
     * possibility is changed only through its own id field.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_possib_exito_adm", referencedColumnName = "oid_possibilidade", insertable = false, updatable = false)
    private PossibilidadeExito possibilidadeExitoAdm;

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_possib_exito_jur", referencedColumnName = "oid_possibilidade", insertable = false, updatable = false)
    private PossibilidadeExito possibilidadeExitoJur;

    /**
     * Read-only view of idStatusPleito. Because that column is nullable, this association may be
     * null.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_status_pleito", referencedColumnName = "oid_status", insertable = false, updatable = false)
    private PleitoStatus statusPleito;

    /**
     * Read-only view of idStatusExecucao, joined on oid_status like the agency and pleito
     * statuses.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_status_execucao", referencedColumnName = "oid_status", insertable = false, updatable = false)
    private PleitoStatusExecucao statusExecucao;

    /**
     * Resolved from idTipoDesequilibrio against the referenced table's oid_tipo.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_tipo_desequilibrio", referencedColumnName = "oid_tipo", insertable = false, updatable = false)
    private PleitoTipoDesequilibrio tipoDesequilibrio;

    /**
     * Read-only view of idPrioridade, joined on a column of the same name.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_prioridade", referencedColumnName = "oid_prioridade", insertable = false, updatable = false)
    private PrioridadePleito prioridade;

    /**
     * Driven by idUsuarioInteressado. Only that id field changes the stored user.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_usuario_interessado", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    private Usuario usuarioInteresse;

    /**
     * Driven by idUsuarioResponsavel, separate from the holding and concession responsibles above.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_usuario_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    private Usuario usuarioResponsavel;

    /**
     * Read-only view of idGrupoTrabalho, joined on a column of the same name.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_grupo_trabalho", referencedColumnName = "oid_grupo_trabalho", insertable = false, updatable = false)
    private GrupoTrabalho grupoTrabalho;

    /**
     * Read-only view of idFaixa. Setting this field alone leaves oid_faixa unchanged.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_faixa", referencedColumnName = "oid_faixa", insertable = false, updatable = false)
    private FaixaValor faixa;

}
