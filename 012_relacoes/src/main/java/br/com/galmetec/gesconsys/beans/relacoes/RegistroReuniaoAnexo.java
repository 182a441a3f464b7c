/*
 * Links a meeting record to a file kept in the GED. The key carries the company, the record and
 * the sequence, and the file is reached through a read-only lazy join.
 */
package br.com.galmetec.gesconsys.beans.relacoes;

import br.com.galmetec.gesconsys.beans.ged.Anexo;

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

/**
 * Anexo de um registro de reunião. O arquivo fica no GED ({@link Anexo}); a linha guarda o vínculo.
 */
@Data
@Entity
@Table(name = "registro_reuniao_anexo")
@ToString(exclude = { "anexo" })
@EqualsAndHashCode(exclude = { "anexo" })
public class RegistroReuniaoAnexo implements Serializable {

	private static final long serialVersionUID = 1L;

	// Starts as an empty key, so its three parts can be set through getId().
	@EmbeddedId
	private RegistroReuniaoAnexoPK id = new RegistroReuniaoAnexoPK();

	// Writable column for the attached file. The join pairs it with the company taken from the
	// key.
	@Column(name = "oid_anexo", nullable = false)
	private Integer idAnexo;

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	// Here oid_empresa is the key's own column, mapped read-only, so the key stays the only writer
	// of the company.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false) })
	private Anexo anexo;

}
