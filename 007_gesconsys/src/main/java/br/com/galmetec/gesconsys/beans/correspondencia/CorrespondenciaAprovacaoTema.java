/*
 * Maps one row of corresp.correspondencia_aprovacao_tema, which ties a company, a tema and an area
 * to an optional approver and an order number, plus who created the row and when. The area and
 * approver are written only through their plain id fields; the two lazy relations read those same
 * columns.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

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
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's equals, hashCode and toString read every non-static field except the lazy area and
 * aprovador relations.
 */
@Entity
@Table(name = "correspondencia_aprovacao_tema", schema = "corresp")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CorrespondenciaAprovacaoTema implements Serializable {

	private static final long serialVersionUID = -476573087698809396L;
	
	/**
	 * With allocationSize 1, each insert takes its key from the seq_table row named by
	 * pkColumnValue, and no block of ids is held in memory.
	 */
	@Id
	@Column(name = "oid_aprovacao_tema")
	@TableGenerator(name = "aprovaCorrespTemaSeq",
		table = "seq_table",
		pkColumnName = "oid_sequencia",
		pkColumnValue = "correspondencia_aprovacao_tema.oid_aprovacao_tema",
		valueColumnName = "nro_sequencia", 
		initialValue = 1, 
		allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "aprovaCorrespTemaSeq")
	private Integer id;
	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "oid_tema", nullable = false)
	private Integer idTema;
	
	/**
	 * This field is the only writable mapping of oid_area, so set it to change the area.
	 */
	@Column(name = "oid_area", nullable = false)
	private Integer idArea;
	
	/**
	 * Nullable, so aprovador is null when no approver is set.
	 */
	@Column(name = "oid_aprovador")
	private Integer idAprovador;
	
	@Column(name = "nro_ordem")
	private Integer ordem;
	
	/**
	 * Written on insert only, because later updates leave this column out.
	 */
	@Column(name = "dat_hor_cadastro", nullable  = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private EmpresaArea area;
	
	/**
	 * This relation reads oid_aprovador, which idAprovador writes.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_aprovador", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario aprovador;
}
