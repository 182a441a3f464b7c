/*
 * Maps a supplier record onto the fornecedor table as a JPA entity, with Lombok generating the
 * accessors, equality and string output. Primary keys come from the seq_table row keyed
 * fornecedor.oid_fornecedor, one value per insert. The city is held twice on the oid_cidade
 * column: idCidade is the writable value and cidade is a lazy, read-only view of it.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.Cidade;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality, hash code and toString use every field except cidade, so comparing or printing an
 * entity never reads the lazy association; because id is included, a new entity's hash changes
 * once an id is assigned.
 */
@Getter
@Setter
@EqualsAndHashCode(exclude = { "cidade" })
@ToString(exclude = { "cidade" })
@Entity
@Table(name = "fornecedor")
public class Fornecedor implements Serializable {

/* ===============================================================================================================
 * Atributos de classe
 * ===============================================================================================================
 */

    private static final long serialVersionUID = -7879836249979388945L;


/* ===============================================================================================================
 * Atributos de instância
 * ===============================================================================================================
 */

    @Id
    @TableGenerator(name = "fornecedorSeq", table = "seq_table", pkColumnName = "oid_sequencia",
        pkColumnValue = "fornecedor.oid_fornecedor", valueColumnName = "nro_sequencia",
        initialValue = 1, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "fornecedorSeq")
    @Column(name = "oid_fornecedor", nullable = false)
    private Integer id;

    // Required column capped at 50 characters, like fantasia below.
    @Column(name = "des_razaosocial", nullable = false, length = 50)
    private String razaoSocial;

    @Column(name = "des_nome_fantasia", nullable = false, length = 50)
    private String fantasia;

    @Column(name = "nro_cnpj", length = 20)
    private String cnpj;

    @Column(name = "nro_inscricao_estadual", length = 20)
    private String inscricaoEstadual;

    @Column(name = "des_endereco", length = 60)
    private String endereco;

    @Column(name = "des_bairro", length = 30)
    private String bairro;

    // This is the field that writes oid_cidade; cidade maps the same column but is left out of
    // inserts and updates.
    @Column(name = "oid_cidade")
    private Integer idCidade;

    @Column(name = "nro_cep", length = 10)
    private String cep;

    @Column(name = "nro_telefone", length = 20)
    private String telefone;

    @Column(name = "nro_celular", length = 20)
    private String celular;

    @Column(name = "des_email", length = 100)
    private String email;

    @Column(name = "des_site", length = 100)
    private String website;

    @Column(name = "des_observacao")
    private String observacao;

    @Column(name = "ind_modulos", length = 40)
    private String modulos;

    @Column(name = "dat_abertura")
    private LocalDate datAbertura;

    // Non-nullable and not updatable, so it must be set before the first persist and later merges
    // leave it unchanged; idUsuarioIns follows the same rule.
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    // Unlike the insert pair, this and idUsuarioUpd stay writable on update and may be null.
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

    @Column(name = "nro_endereco", length = 20)
    private String numeroEndereco;

    @Column(name = "des_complemento", length = 50)
    private String complementoEndereco;

    // Loaded on first access and ignored when writing, so assigning a Cidade here does not change
    // oid_cidade; set idCidade instead.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_cidade", referencedColumnName = "oid_cidade", updatable = false, insertable = false)
    private Cidade cidade;
}
