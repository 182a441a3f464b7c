/*
 * JPA entity for the grupo_servico table, holding a required description of up to 60 characters, a
 * one-character class code, an optional image name, the owning company id and audit columns.
 * Lombok generates getters, setters, equals/hashCode and toString over every field.
 */
package br.com.galmetec.gesconsys.beans.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "grupo_servico")
public class GrupoServico implements Serializable {

    private static final long serialVersionUID = 2971733927646210210L;

    /**
     * The id is read from the row keyed grupo_servico.oid_grupo_servico in seq_table; with
     * allocationSize 1 each insert takes a single value from that row, so ids run 1, 2, 3 with no
     * block reserved in advance.
     */
    @Id
	@Column(name = "oid_grupo_servico")
	@TableGenerator(name = "grupoServicoSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "grupo_servico.oid_grupo_servico", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "grupoServicoSeq")
    private Integer id;

    @Column(name = "des_grupo_servico", length = 60, nullable = false)
    private String descricao;

    @Column(name = "ind_classe", length = 1, nullable = false)
    private Character classe;

    @Column(name = "des_nome_imagem", length = 80)
    private String nomeImagem;

    @Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/**
	 * Audit fields are left out of JSON. The creation pair is updatable=false, so an update never
	 * rewrites it, while the alteration pair stays null until a change is recorded.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro" , nullable = false , updatable = false)
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins" , nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@JsonIgnore
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@JsonIgnore
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

}
