/*
 * JPA entity for rows of corresp.processo_interno, also indexed by Hibernate Search, with a
 * composite key and a lazily loaded link to a Tema.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.shared.Tema;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.search.mapper.pojo.automaticindexing.ReindexOnUpdate;
import org.hibernate.search.mapper.pojo.bridge.mapping.annotation.IdentifierBridgeRef;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.DocumentId;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexedEmbedded;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexingDependency;

@Entity
@Table(name = "processo_interno", schema = "corresp")
@Indexed
@Data
public class ProcessoInterno implements Serializable {
	private static final long serialVersionUID = 2841237047118825995L;

	/**
	 * Created with the object, so the key is never null on a new instance; ProcessoInternoIdBridge
	 * turns it into the search document id, and its fields are also embedded in the index.
	 */
	@EmbeddedId
	@DocumentId(identifierBridge = @IdentifierBridgeRef(type = ProcessoInternoIdBridge.class))
	@IndexedEmbedded
	private ProcessoInternoPK id = new ProcessoInternoPK();
	
	@Column(name = "nro_processo_interno", nullable = false)
	@GenericField
	private Integer nroProcessoInterno;
	
	@Column(name = "des_nro_processo", length = 50)
	@GenericField
	private String nroProcesso;
	
	@Column(name = "nro_pleito", length = 20)
	@GenericField
	private String pleito;
	
	/**
	 * This field and the tema association share oid_tema, but only this one is written, because
	 * the association is marked insertable and updatable false.
	 */
	@Column(name = "oid_tema")
	@GenericField
	private Integer idTema;
	
	/**
	 * Written only on insert; updatable false means Hibernate leaves this column and the next one
	 * out of UPDATE statements.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	/**
	 * SHALLOW reindexes when this reference changes, not when the Tema's own fields change; the
	 * Lombok exclusions keep toString, equals and hashCode from touching the lazy proxy.
	 */
	@IndexedEmbedded
	@IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_tema", referencedColumnName = "oid_tema", insertable = false, updatable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private Tema tema;	
}
