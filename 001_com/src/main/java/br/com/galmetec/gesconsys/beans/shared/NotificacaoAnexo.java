/*
 * JPA entity for notificacao.notificacao_anexo that links a notification, identified by its
 * composite key, to an attachment. It also holds optional segment and item numbers, a type code of
 * up to three characters and creation audit data.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.ged.Anexo;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name="notificacao_anexo", schema="notificacao")
public class NotificacaoAnexo implements Serializable {

	private static final long serialVersionUID = 4152642211599506756L;

	/**
	 * Created with the entity, so a new instance's key is never null and its parts can be filled
	 * through getId().
	 */
	@EmbeddedId
	private NotificacaoAnexoPK id = new NotificacaoAnexoPK();

	@Column(name="oid_anexo")
	private Integer idAnexo;

	@Column(name="oid_trecho")
	private Integer idTrecho;

	@Column(name="seq_item")
	private Integer seqItemRodovia;

	@Column(name="ind_tipo_anexo", nullable = false, length = 3)
	private String tipoAnexo;

	@Column(name="dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name="oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * The association reuses oid_empresa and oid_anexo read-only, so the stored values come from
	 * idAnexo and the key's idEmpresa. It is excluded from equals, hashCode and toString, so
	 * comparing or printing does not load the attachment.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name="oid_empresa", referencedColumnName="oid_empresa", insertable=false, updatable=false),
		@JoinColumn(name="oid_anexo", referencedColumnName="oid_anexo", insertable=false, updatable=false)
	})
	private Anexo anexo;

	@Transient
	private String tempFileName;

}
