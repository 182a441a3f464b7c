package br.com.galmetec.gesconsys.beans.correspondencia;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Digital signature template of a company: how many signatures a document takes, the page
 * orientation of the stamp ('V' vertical, 'H' horizontal) and the items that place each signature
 * or text block. The items are stored in modelo_assinatura_item and are loaded and saved apart
 * from the template.
 */
@Entity
@Table(name = "modelo_assinatura")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ModeloAssinatura implements Serializable {

	private static final long serialVersionUID = -2197630418846315032L;

	@Id
	@TableGenerator(name = "mdlAssinaSeq", table = "seq_table", pkColumnName = "oid_sequencia",
	pkColumnValue = "modelo_assinatura.oid_modelo", valueColumnName = "nro_sequencia",
	initialValue = 1, allocationSize = 1)
	@GeneratedValue(generator = "mdlAssinaSeq", strategy = GenerationType.TABLE)
	@Column(name = "oid_modelo", nullable = false)
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "des_modelo", length = 60, nullable = false)
	private String descricao;

	@Column(name = "nro_qtd_assinaturas", nullable = false)
	private Integer qtdAssinaturas;

	@Column(name = "ind_orientacao", length = 1)
	private Character orientacao;

	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@JsonIgnore
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@JsonIgnore
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	@Transient
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private List<ModeloAssinaturaItem> itens;
}
