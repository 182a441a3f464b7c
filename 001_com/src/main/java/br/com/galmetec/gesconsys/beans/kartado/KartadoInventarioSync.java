package br.com.galmetec.gesconsys.beans.kartado;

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

/**
 * Controle do ciclo de sincronização de {@link KartadoInventario} por empresa.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Entity
@Table(name = "kartado_inventario_sync")
public class KartadoInventarioSync implements Serializable {

	/**
	 * Ids come from the seq_table row keyed kartadoInventarioSync.oid_kartado_inventario_sync,
	 * advanced by one per insert. status starts at 0 so a new instance already satisfies the
	 * non-null ind_status column. dat_hor_cadastro is left out of updates, so it must be set
	 * before the first persist.
	 */
	private static final long serialVersionUID = 1L;

	/** Chave técnica: OID sequencial local. */
	@Id
	@Column(name = "oid_kartado_inventario_sync")
	@TableGenerator(name = "kartadoInvSyncSeq", table = "seq_table", pkColumnName = "oid_sequencia",
			pkColumnValue = "kartadoInventarioSync.oid_kartado_inventario_sync", valueColumnName = "nro_sequencia",
			initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "kartadoInvSyncSeq")
	private Integer id;

	/** Empresa sendo sincronizada. */
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/** Momento da última sincronização bem-sucedida. */
	@Column(name = "dat_hor_ultima_sync_ok")
	private LocalDateTime datHorUltimaSyncOk;

	/** Momento da última tentativa. */
	@Column(name = "dat_hor_ultima_tentativa")
	private LocalDateTime datHorUltimaTentativa;

	/** Momento do último full-reconcile. */
	@Column(name = "dat_hor_full_reconcile")
	private LocalDateTime datHorFullReconcile;

	/** Indicador numérico de status. Não-nulo. */
	@Column(name = "ind_status", nullable = false)
	private Integer status = 0;

	/** Mensagem do último erro. */
	@Column(name = "des_ultimo_erro", length = 800)
	private String desUltimoErro;

	/** Quantidade de itens. */
	@Column(name = "num_itens")
	private Integer numItens;

	/** Data/hora de cadastro. */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	/** Data/hora da última alteração. */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
}
