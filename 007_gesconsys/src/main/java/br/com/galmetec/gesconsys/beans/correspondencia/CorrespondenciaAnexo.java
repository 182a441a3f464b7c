/*
 * JPA entity for the correspondencia_anexo table, indexed by Hibernate Search, that links a
 * correspondence to an attachment under a composite key. The key and scalar columns are the
 * writable state. The many-to-one associations reuse those same columns read-only, so they only
 * mirror what the ids point to. Lombok's @Data generates accessors, equals, hashCode and toString,
 * with every association excluded from the last three. clone copies the key parts and scalar
 * columns only.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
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
import java.math.BigDecimal;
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

@Data
@Entity
@Table( name = "correspondencia_anexo" )
@Indexed
public class CorrespondenciaAnexo implements Serializable {

	private static final long serialVersionUID = 6448149693191467198L;
	
	/**
	 * The key starts as an empty PK, so getId() is non-null on a new instance and clone can fill
	 * its parts directly. CorrespondenciaAnexoIdBridge turns it into the index document id.
	 */
	@EmbeddedId
	@DocumentId( identifierBridge = @IdentifierBridgeRef( type = CorrespondenciaAnexoIdBridge.class ) )
	@IndexedEmbedded
	private CorrespondenciaAnexoPK id = new CorrespondenciaAnexoPK();
	
	@Column( name = "ind_tipo_anexo", length = 3, nullable = false, columnDefinition = "CHAR(3)" )
	@GenericField
	private String tipoAnexo;
	
	/**
	 * This is the writable oid_anexo column. The anexo and conteudo associations join on it
	 * read-only, so setting this field does not replace an association already loaded in memory.
	 */
	@Column( name = "oid_anexo" )
	@GenericField
	private Integer idAnexo;

	@Column( name = "oid_area_resposta" )
	@GenericField
	private Integer idAreaResposta;

	@Column( name = "oid_responsavel" )
	@GenericField
	private Integer idResponsavel;

	@Column( name = "nro_versao", precision = 5, scale = 2 )
	@GenericField
	private BigDecimal versao;

	@Column( name = "des_url_anexo", length = 400 )
	private String urlAnexo;
	
	/**
	 * This column and idUsuarioIns are marked updatable=false, so only the value present at insert
	 * is stored. Later changes are ignored on update.
	 */
	@Column( name = "dat_hor_cadastro", nullable = false, updatable = false )
	private LocalDateTime datHorCadastro;
	
	@Column( name = "oid_usuario_ins", nullable = false, updatable = false )
	private Integer idUsuarioIns;

	/**
	 * 1 when the attachment was added after the correspondence was closed, 0 or null otherwise.
	 * Reopening the correspondence clears it.
	 */
	@Column( name = "ind_pos_encerramento" )
	private Integer posEncerramento;

    /**
     * With SHALLOW, replacing this reference triggers reindexing of this entity. Changes made
     * inside the referenced Anexo do not.
     */
    @IndexedEmbedded
    @IndexingDependency( reindexOnUpdate = ReindexOnUpdate.SHALLOW )
	@ManyToOne( fetch = FetchType.LAZY )    
	@JoinColumns( { @JoinColumn( name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false ), @JoinColumn( name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false ) } )
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Anexo anexo;
	
    /**
     * This joins on the same oid_empresa and oid_anexo pair as anexo, loading a second entity type
     * for the same key.
     */
    @IndexedEmbedded
    @IndexingDependency( reindexOnUpdate = ReindexOnUpdate.SHALLOW )
	@ManyToOne( fetch = FetchType.LAZY )    
	@JoinColumns( { @JoinColumn( name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false ), @JoinColumn( name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false ) } )
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private AnexoConteudo conteudo;
	
	/**
	 * This is a read-only view of oid_usuario_ins. Assign idUsuarioIns to change the stored user.
	 */
	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumn( name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false )
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario usuario;
	
	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumn( name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false )
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Empresa empresa;
	
    /**
     * The correspondencia, oid_empresa pair ties this row to its parent. Like the other
     * associations, it is excluded from equals, hashCode and toString, so comparing or printing
     * does not touch it.
     */
    @IndexedEmbedded
    @IndexingDependency( reindexOnUpdate = ReindexOnUpdate.SHALLOW )
	@ManyToOne( fetch = FetchType.LAZY )    
	@JoinColumns( { @JoinColumn( name = "oid_correspondencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false ), @JoinColumn( name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false ) } )
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Correspondencia correspondencia;
    
    @Transient
    private Integer seqView;
    
    @Transient
    private String tempFileName;
    
	/**
	 * The result is non-null. It is true only when both idAnexo and tipoAnexo are set. For
	 * example, idAnexo 10 with tipoAnexo null gives false.
	 */
	public Boolean isUploaded() {
		return ( idAnexo != null && tipoAnexo != null );
	}
	
	@Override
	public CorrespondenciaAnexo clone() {
		CorrespondenciaAnexo correspondenciaAnexo = new CorrespondenciaAnexo();
		correspondenciaAnexo.getId().setIdEmpresa( this.getId().getIdEmpresa() );
		correspondenciaAnexo.getId().setIdCorrespondencia( this.getId().getIdCorrespondencia() );
		correspondenciaAnexo.getId().setSequencia( this.getId().getSequencia() );
		correspondenciaAnexo.setTipoAnexo( this.tipoAnexo );
		correspondenciaAnexo.setIdAnexo( this.idAnexo );
		correspondenciaAnexo.setIdAreaResposta( this.idAreaResposta );
		correspondenciaAnexo.setIdResponsavel( this.idResponsavel );
		correspondenciaAnexo.setVersao( this.versao );
		correspondenciaAnexo.setUrlAnexo( this.urlAnexo );
		correspondenciaAnexo.setDatHorCadastro( this.datHorCadastro );
		correspondenciaAnexo.setIdUsuarioIns( this.idUsuarioIns );
		correspondenciaAnexo.setPosEncerramento( this.posEncerramento );
		return correspondenciaAnexo;
	}
	

	public boolean isIncluidoAposEncerramento() {
		// Comparing from the constant side means null gives false, 0 gives false and only 1 gives
		// true.
		return Integer.valueOf(1).equals(posEncerramento);
	}
}
