package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.EquipeEmail;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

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
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Classe básica Equipe - Informações da equipe
 */
@Data
@ToString(exclude = { "fornecedor" })
@EqualsAndHashCode(exclude = { "fornecedor" })
@Entity
@Table(name = "equipe")
public class Equipe implements Serializable
{
    /**
     * Identificador serial da classe.
     */
    private static final long serialVersionUID = -2821365374143800235L;

    /**
     * Identificador único da equipe
     */
    @Id
    @Column(name = "oid_equipe")
    @TableGenerator(name = "equipeSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "equipe.oid_equipe", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "equipeSeq")
    private Integer id;

    /**
     * Identificador da empresa proprietária da equipe
     */
    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    /**
     * Tipo de equipe
     */
    @Column(name = "ind_tipo", length = 1, nullable = false)
    private Character tipo;

    /**
     * Sigla que identifica a equipe
     */
    @Column(name = "des_sigla", nullable = false, length = 10)
    private String sigla;

    /**
     * Descrição da equipe
     */
    @Column(name = "des_equipe", nullable = false, length = 150)
    private String descricao;

    /**
     * Status da equipe
     */
    @Column(name = "ind_status", length = 1, nullable = false)
    private String status;

    /**
     * Número do contrato
     */
    @Column(name = "nro_contrato", length = 100)
    private String contrato;

    /**
     * Identificador do fornecedor
     */
    @Column(name = "oid_fornecedor")
    private Integer idFornecedor;

    /**
     * Nome da diretoria associada à equipe
     */
    @Column(name = "des_diretoria", length = 80)
    private String diretoria;

    /**
     * Nome da gerência associada à equipe
     */
    @Column(name = "des_gerencia", length = 80)
    private String gerencia;

    /**
     * Nome da coordenação associada à equipe
     */
    @Column(name = "des_coordenacao", length = 80)
    private String coordenacao;

    /**
     * Identificador do gestor do contrato
     */
    @Column(name = "oid_gestor_contrato")
    private Integer idGestorContrato;

    /**
     * Data/Hora de inclusão
     */
    @JsonIgnore
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    /**
     * Identificador do usuário que promoveu a inclusão
     */
    @JsonIgnore
    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    /**
     * Data/Hora da última alteração
     */
    @JsonIgnore
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    /**
     * Identificador do usuário que promoveu a última alteração
     */
    @JsonIgnore
    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

    /**
     * Fornecedor associado à equipe
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_fornecedor", referencedColumnName = "oid_fornecedor", updatable = false, insertable = false)
    private Fornecedor fornecedor;

    /**
     * Emails relacionados à equipe
     */
    @Transient
    @JsonProperty
    private List<EquipeEmail> emails;
}
