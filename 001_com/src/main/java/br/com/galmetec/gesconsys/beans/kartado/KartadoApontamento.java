/*
 * JPA entity for one row of kartado_apontamento, linking a company and a correspondence or demand
 * to records identified by UUIDs, with the creation payload sent to Kartado. It also carries two
 * independent retry trackers, each with an attempt count and last error text: one for the closure
 * status and one for the inventory link.
 */
package br.com.galmetec.gesconsys.beans.kartado;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "kartado_apontamento")
@Data
@DynamicUpdate
public class KartadoApontamento implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With allocationSize 1, every insert reads and increments nro_sequencia in the seq_table row
	 * keyed by this pkColumnValue, so no block of ids is held in memory. The first id is 1.
	 */
	@Id
	@Column(name = "oid_kartado_apontamento")
	@TableGenerator(name = "kartadoApontSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "kartadoApontamento.oid_kartado_apontamento", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "kartadoApontSeq")
	private Integer id;
	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/** Tipo de origem do apontamento (correspondência ou demanda) */
	@Column(name = "ind_tipo_origem", length = 20, nullable = false)
	private String tipoOrigem;

	/** obrigatório quando tipo_origem = CORRESPONDENCIA */
	@Column(name = "oid_correspondencia")
	private Integer idCorrespondencia;
	
	/** obrigatório quando tipo_origem = DEMANDA */
	@Column(name = "oid_demanda")
	private Integer idDemanda;
	
	/** UUID do registro de Apontamento Inventário */
	@Column(name = "cod_uuid_inventario", length = 36, nullable = false)
	private String uuidInventario;

	/** UUID da classe */
	@Column(name = "cod_uuid_classe", length = 36, nullable = false)
	private String uuidClasse;

	/** UUID da firma */
	@Column(name = "cod_uuid_firm", length = 36)
	private String uuidFirm;

	/** UUID do registro de Apontamento */
	@Column(name = "cod_uuid_apontamento", length = 36, nullable = false)
	private String uuidApontamento;

	/** Obtido ao criar no Payload */
	@Column(name = "num_apontamento", length = 60)
	private String numeroApontamento;

	/** Payload enviado a Kartado na criação */
	@Lob
	@Column(name = "des_payload_criacao")
	private String desPayloadCriacao;

	/** Status da baixa do apontamento */
	@Column(name = "ind_status_baixa", nullable = false)
	private Integer statusBaixa;

	/**
	 * Starts at 0 so a new instance already satisfies the NOT NULL constraint without being set
	 * explicitly.
	 */
	@Column(name = "num_tentativas_status", nullable = false)
	private Integer numTentativasStatus = 0;

	/**
	 * Updated together with the counter above, so both describe the same latest attempt.
	 */
	@Column(name = "dat_hor_ultima_tentativa_status")
	private LocalDateTime datHorUltimaTentativaStatus;

	/** Quando o Status de retorno da Kartado indicou SUCESSO */
	@Column(name = "dat_hor_baixa")
	private LocalDateTime datHorBaixa;

	/** Extraído do payload de criação */
	@Column(name = "dat_hor_abertura")
	private LocalDateTime datHorAbertura;

	/**
	 * The column holds at most 800 characters.
	 */
	@Column(name = "des_ultimo_erro_status", length = 800)
	private String desUltimoErroStatus;

	/**
	 * Integer flag with a default of 0, so it is non-null before the first insert.
	 */
	@Column(name = "ind_vinculo_inventario_ok", nullable = false)
	private Integer vinculoInventarioOk = 0;

	@Column(name = "num_tentativas_vinculo", nullable = false)
	private Integer numTentativasVinculo = 0;

	@Column(name = "des_ultimo_erro_vinculo", length = 800)
	private String desUltimoErroVinculo;

	/**
	 * updatable = false keeps these audit columns out of UPDATE statements, so they must be filled
	 * before the first persist, since they are also NOT NULL.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * Nullable, because a row that was never changed has no value here.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
}
