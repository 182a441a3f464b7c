/*
 * JPA entity for a row of table grupo_usuario: an access group with a description, a module
 * string, an admin flag kept as an integer, and audit fields for creation and last change. Lombok
 * supplies accessors, equals, hashCode and a no-argument constructor. The Boolean accessor pair
 * converts the integer admin column to and from a Boolean.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "grupo_usuario")
@Data
@NoArgsConstructor
public class GrupoAcessoUsuario  implements Serializable {

	private static final long serialVersionUID = -8888913304754568198L;
	
	/**
	 * The id comes from the counter in seq_table whose key is grupo_usuario.oid_grupo_usuario;
	 * with allocationSize 1, each insert reads and advances that counter by one, with no
	 * preallocated block.
	 */
	@Id 
	@Column(name="oid_grupo_usuario")
	@TableGenerator(
		name = "grpUsrSeq",
		table="seq_table",
		pkColumnName="oid_sequencia",
		pkColumnValue="grupo_usuario.oid_grupo_usuario",
		valueColumnName="nro_sequencia",
		initialValue=1,
		allocationSize=1
	)
	@GeneratedValue(strategy=GenerationType.TABLE, 
			 generator="grpUsrSeq")
	private Integer id;
	
	@Column(name="des_grupo_usuario", length=40, nullable=false)
	private String descricao;

	@Column(name="ind_modulos", length=80)
	private String modulos;
	
	@Column(name="ind_admin")
	private Integer administrador;
	
	/**
	 * The creation stamp and inserting user are left out of UPDATE statements, so they keep the
	 * values written at insert.
	 */
	@Column(name="dat_hor_cadastro", nullable=false, updatable=false)
	private LocalDateTime datHorCadastro;

	@Column(name="oid_usuario_ins", nullable=false, updatable=false)
	private Integer idUsuarioIns;

	@Column(name="dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name="oid_usuario_upd")
	private Integer idUsuarioUpd;

	 
	/**
	 * Null clears the flag; true stores 1 and false stores 0.
	 */
	public void setAdministradorBoolean(Boolean valor) {
		administrador = null;
		if (valor != null)
			administrador = (valor ? 1 : 0);
	}
	/**
	 * Only a stored 1 reads as true; any other non-null value, such as 2, reads as false, and null
	 * stays null.
	 */
	public Boolean getAdministradorBoolean() {
		
		if (administrador != null)
			return administrador.equals(1);
		else 
			return null;
	}
	
	
}
