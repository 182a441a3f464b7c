/*
 * Maps an obrigacao_anexo row that links an attachment to a contractual obligation under a
 * composite embedded key, and records who registered it and when. The usuario, anexo and obrigacao
 * links are lazy, read-only views over columns also held in plain fields or the key, so writes go
 * through those fields. Lombok generates accessors and value methods that leave these links out.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;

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

@Data
@Entity
@Table(name = "obrigacao_anexo")
public class ObrigacaoAnexo implements Serializable {

	private static final long serialVersionUID = 5868454911592558101L;

	/**
	 * Created along with the entity so callers can fill the key parts through getId() without
	 * first meeting a null.
	 */
	@EmbeddedId
	private ObrigacaoAnexoPK id = new ObrigacaoAnexoPK();

	@Column(name = "oid_anexo", nullable = false)
	private Integer idAnexo;

	@Column(name = "seq_lancamento")
	private Integer seqLancamento;

	/**
	 * Set once on insert; later changes to this field or idUsuarioIns are left out of UPDATE
	 * statements.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

	/**
	 * Joined on oid_empresa plus oid_anexo, so the attachment is found within the same company;
	 * its number is written through idAnexo.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false) })
	private Anexo anexo;

	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_obrigacao", referencedColumnName = "oid_obrigacao", insertable = false, updatable = false) })
	private ObrigacaoContratual obrigacao;

	/**
	 * Not persisted; it lives only on this instance in memory.
	 */
	@Transient
	private String tempFileName;

}
