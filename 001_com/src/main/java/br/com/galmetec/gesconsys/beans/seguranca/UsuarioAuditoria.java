/*
 * JPA entity for one row of usuario_auditoria, recording an audit entry with its company, type
 * code, module, description, timestamp, user and access IP. Lombok's @Data generates the
 * accessors, equals, hashCode and toString. The user and module columns are each mapped twice: the
 * Integer fields are the ones written, while the Usuario and ModuloAcesso associations only read
 * the same columns back.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "usuario_auditoria")
public class UsuarioAuditoria implements Serializable {

	private static final long serialVersionUID = 159052511981241638L;
	
	/**
	 * Ids come from the seq_table row keyed usuarioAuditoria.oid_auditoria. With allocationSize 1,
	 * each new entity takes the next single value from that row instead of reserving a block.
	 */
	@Id
	@Column(name = "oid_auditoria")
	@TableGenerator(
		name = "auditSeq", 
		table = "seq_table", 
		pkColumnName = "oid_sequencia", 
		pkColumnValue = "usuarioAuditoria.oid_auditoria",
	    valueColumnName="nro_sequencia", 
	    initialValue = 1, 
	    allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "auditSeq")
	private Integer id;

	@Column(name = "oid_empresa")
	private Integer idEmpresa;

	@Column(name = "ind_tipo", nullable = false)
	private Integer tipo;

	@Column(name = "oid_modulo")
	private Integer modulo;
	
	@Column(name = "des_descricao", nullable = false, length = 255)
	private String descricao;
	
	/**
	 * Written on insert only; changing it on a loaded entity is left out of updates.
	 */
	@Column(name = "dat_hor_auditoria", nullable = false, updatable = false)
	private LocalDateTime datHorAuditoria;
	
	/**
	 * This field is what stores oid_usuario, because the usuario association below is neither
	 * insertable nor updatable.
	 */
	@Column(name = "oid_usuario", updatable = false)
	private Integer idUsuario;
	
	@Column(name = "nro_ip_acesso", nullable = false, length = 100)
	private String ipAcesso;
	
	/**
	 * Read-only view of oid_usuario. It is excluded from toString, equals and hashCode so those
	 * generated methods do not walk into the related user.
	 */
	@ManyToOne
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", updatable = false, insertable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private Usuario usuario;
	
	/**
	 * Read-only view of oid_modulo; to change the stored module, set the modulo field instead.
	 */
	@ManyToOne
	@JoinColumn(name = "oid_modulo", referencedColumnName = "oid_modulo", updatable = false, insertable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private ModuloAcesso moduloAcesso;
	
}
