/*
 * JPA entity for table licenca_obra, which links a licence to a contract and a work site and
 * records who inserted the row and when. Each foreign key is written through a plain Integer
 * field, and the matching association reuses that column as read-only, so only the Integer fields
 * are persisted.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.Obra;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "licenca_obra")
@Data
@ToString(exclude = { "usuario", "licenca", "contrato", "obra" })
@EqualsAndHashCode(exclude = { "usuario", "licenca", "contrato", "obra" })
public class LicencaObra implements Serializable {

	private static final long serialVersionUID = -594630921851979873L;

	@EmbeddedId
	private LicencaObraPK id = new LicencaObraPK();

	@Column(name = "oid_estrutura_per")
	private Integer idContrato;

	@Column(name = "oid_obra")
	private Integer idObra;

	// Written on insert only; later changes are left out of updates.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_licenca", referencedColumnName = "oid_licenca", insertable = false, updatable = false)
	private Licenca licenca;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_estrutura_per", referencedColumnName = "oid_estrutura_per", insertable = false, updatable = false),
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false) })
	private EstruturaPer contrato;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_obra", referencedColumnName = "oid_obra", insertable = false, updatable = false)
	private Obra obra;

}
