/*
 * Maps one row of the pleito_arquivo table as a JPA entity keyed by the embedded PleitoArquivoPK.
 * Lombok generates the accessors, equals, hashCode and toString, and all of these skip the four
 * lazily loaded relations. Each relation is mapped read-only over its columns, so the stored
 * oid_usuario_ins and oid_anexo values come only from the plain Integer fields. The externo flag
 * is kept as a single character, and the extra accessors translate it to and from Boolean.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "pleito_arquivo")
@Data
@ToString(exclude = {"usuario", "empresa", "pleito", "anexo"})
@EqualsAndHashCode(exclude = {"usuario", "empresa", "pleito", "anexo"})
public class PleitoArquivo implements Serializable {

	private static final long serialVersionUID = 1727541978176978183L;

	@EmbeddedId
	private PleitoArquivoPK id = new PleitoArquivoPK();

	@Column(name="ind_externo")
	private Character externo;

	@Column(name="oid_anexo")
	private Integer idAnexo;

	@Column(name = "dat_hor_cadastro", nullable = false)	
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)	
	private Integer idUsuarioIns;

	// Not persisted; the value lives only in memory on this instance.
	@Transient
	private Integer seqView;

	/* Relacionamentos */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;	

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)	
	private Empresa empresa;	

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({@JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false),
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)})
	private Pleito pleito;	

	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false)})	
	private Anexo anexo;	
	
	/* Getters and Setters */
	public Boolean getExternoBool() {
		// True only for 'S'; null, 'N' or any other character gives false.
		return (this.externo != null && this.externo.equals('S'));
	}

	public void setExternoBool(Boolean externo) {
		// A null argument counts as false, so after this call externo is either 'S' or 'N' and
		// never null.
		if (externo != null && externo) {
			this.externo = 'S';
		}
		else {
			this.externo = 'N';
		}

	}

	public String getExternoDesc() {
		// Returns the raw flag as text, so 'S' becomes "S"; the result is null while the flag is
		// unset.
		if (this.externo != null) {
			return this.externo.toString();
		}
		return null;
	}

	// Runs the same test as getExternoBool under another name.
	public Boolean isExternoFlag() {
		return (this.externo != null && this.externo.equals('S'));
	}
}
