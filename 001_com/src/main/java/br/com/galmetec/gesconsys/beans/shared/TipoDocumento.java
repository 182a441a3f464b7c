/*
 * Maps one row of the tipo_documento table as a JPA entity and also indexes it for Hibernate
 * Search. Rows use a composite key whose index identifier is built by TipoDocumentoIdBridge. A row
 * can point to a parent row of the same company and to an Entidade. Plain id columns are what get
 * written, while the two object associations reuse those columns read-only and load lazily.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.Entidade;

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

import org.hibernate.search.engine.backend.types.ObjectStructure;
import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.engine.backend.types.Sortable;
import org.hibernate.search.mapper.pojo.bridge.mapping.annotation.IdentifierBridgeRef;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.DocumentId;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexedEmbedded;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.KeywordField;

@Data
@Entity
@Table(name = "tipo_documento")
@Indexed
public class TipoDocumento implements Serializable {
	private static final long serialVersionUID = -1004912462481844047L;

	/**
	 * Created up front so a new instance never has a null key. It is indexed as a nested object so
	 * its key fields can be queried, while the document id itself is the string the bridge builds
	 * from it.
	 */
	@EmbeddedId
	@DocumentId(identifierBridge = @IdentifierBridgeRef(type = TipoDocumentoIdBridge.class))
	@IndexedEmbedded(structure = ObjectStructure.NESTED)
	private TipoDocumentoPK id = new  TipoDocumentoPK();

	/**
	 * The writable side of the parent link; the tipoDocumento association reads this same column
	 * but cannot write it.
	 */
	@Column(name = "oid_tipo_documento_pai")
	private Integer idTipoDocumentoPai;

	/**
	 * Indexed twice: once as an analyzed full-text field for searching, and once as an unanalyzed
	 * keyword copy named descricao_sort, because sorting needs the whole value rather than tokens.
	 */
	@Column(name = "des_tipo_documento", length = 250, nullable = false)
	@FullTextField(analyzer = "ptBR", projectable = Projectable.YES)
	@KeywordField(name = "descricao_sort", sortable = Sortable.YES)
	private String descricao;

	@Column(name = "txt_configuracao_campos")
	private String configuracaoCampos;

	@Column(name = "ind_classe_documento", length = 3)
	@GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
	private String classe;

	@Column(name = "oid_entidade")
	private Integer idEntidade;

	@Column(name = "ind_modulos", length = 20)
	private String modulos;

	@Column(name = "oid_notificacao_grupo")
	private Integer idNotificacaoGrupo;

	@Column(name = "des_notificacao_niveis", length = 70)
	private String notificacaoNiveis;

	@Column(name = "ind_resposta_corresp")
	private Integer resposta;

	@Column(name = "nro_hash_cor", length = 20)
	private String hashCor;

	@Column(name = "ind_status", length = 1)
	private String status;

	/**
	 * Set once: nullable=false means it must be filled before the first persist, and
	 * updatable=false leaves it out of every later UPDATE. The same holds for idUsuarioIns.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	@Column(name = "des_numero_carta_formato", length = 120)
	private String numeroCartaFormato;

	@Column(name = "des_numero_carta_sequencia", length = 120)
	private String numeroCartaSequencia;
	
	/**
	 * Parent of this type, joined on oid_empresa plus oid_tipo_documento_pai, so the parent is
	 * looked up under the same oid_empresa. Both columns are read-only here, so change the link
	 * through idTipoDocumentoPai. It is kept out of Lombok's equals, hashCode and toString so
	 * those methods do not touch the lazy association.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns ({
		@JoinColumn (
				name = "oid_empresa", 
				referencedColumnName = "oid_empresa",
				insertable = false, 
				updatable = false),
		@JoinColumn (
				name = "oid_tipo_documento_pai", 
				referencedColumnName = "oid_tipo_documento",
				insertable = false, 
				updatable = false)
	})
	private TipoDocumento tipoDocumento;
	
	/**
	 * Read-only view of oid_entidade; set idEntidade to change it. It is excluded from the Lombok
	 * methods for the same lazy-loading reason.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn (
			name = "oid_entidade", 
			referencedColumnName = "oid_entidade",
			insertable = false, 
			updatable = false)
	private Entidade entidade;
	
}
