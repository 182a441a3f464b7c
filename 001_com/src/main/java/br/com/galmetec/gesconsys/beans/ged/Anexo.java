/*
 * JPA entity for the "anexo" table that is also mapped into a Hibernate Search index, holding one
 * attached file's metadata: name, extension, size, UUID, hierarchy, repository path, GED status
 * and errors, and dates. The company, user and area associations are lazy and read-only, so the
 * plain integer columns such as idArea and idProprietario are what get written. Lombok generates
 * accessors, equals/hashCode and toString, leaving the associations out. The derived preview,
 * upload and download checks combine the file extension with the GED status, and the upload checks
 * delegate the extension test to GedUtils.
 */
package br.com.galmetec.gesconsys.beans.ged;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.ged.beans.TipoStatusGed;
import br.com.galmetec.gesconsys.utils.ged.GedUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.search.engine.backend.types.Aggregable;
import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.engine.backend.types.Searchable;
import org.hibernate.search.mapper.pojo.automaticindexing.ReindexOnUpdate;
import org.hibernate.search.mapper.pojo.bridge.mapping.annotation.IdentifierBridgeRef;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.DocumentId;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexedEmbedded;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexingDependency;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.KeywordField;

@Entity
@Indexed
@Table(name = "anexo")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class Anexo implements Serializable {

    private static final long serialVersionUID = -7195544858649029349L;

    @EmbeddedId
    @DocumentId(identifierBridge = @IdentifierBridgeRef(type = AnexoIdBridge.class))
    @IndexedEmbedded
    private AnexoPK id = new AnexoPK();

    @Column(name = "des_modulo", length = 20, nullable = false)
    @KeywordField
    private String modulo;

    @Column(name = "des_modulo_item", length = 40, nullable = false)
    private String itemModulo;


    /**
     * This is the writable side of oid_area. The area association below maps the same column with
     * insertable and updatable false, so reassigning an area means setting idArea; setting only
     * area leaves the column unchanged.
     */
    @GenericField
    @Column(name = "oid_area")
    private Integer idArea;

    @Column(name = "des_nome_arquivo", length = 150, nullable = false)
    @FullTextField
    private String nome;

    @Column(name = "des_arquivo", length = 150, nullable = false)
    @FullTextField
    private String descricao;

    @Column(name = "des_tipo_arquivo", length = 100, nullable = false)
    @FullTextField
    private String tipo;

    /**
     * Column length 4 fits every extension recognised by isPreviewed, including "jpeg".
     */
    @Column(name = "des_extensao_arquivo", length = 4, nullable = false)
    @KeywordField
    private String extensao;

    @Column(name = "nro_tamanho_arquivo", nullable = false)
    @GenericField
    private Integer tamanho;

    @Column(name = "nro_uuid", length = 50, nullable = false)
    @GenericField
    private String uuid;

    @Column(name = "oid_hierarquia")
    private Integer idHierarquia;

    @Column(name = "des_hierarquia", length = 255)
    @GenericField(aggregable = Aggregable.YES, projectable = Projectable.YES, searchable = Searchable.YES)
    private String hierarquia;

    @Column(name = "oid_anexo_pai")
    private Integer idAnexoPai;

    @Column(name = "des_repo_path", length = 400)
    private String repoPath;

    @Column(name = "des_erro_ged", length = 150)
    private String erroGed;

    @Column(name = "nro_erros_ged")
    private Integer nroErrosGed;

    @Column(name = "ind_status_ged")
    private Integer statusGed;

    @Column(name = "dat_hor_upload", nullable = false)
    @GenericField(aggregable = Aggregable.YES)
    private LocalDateTime datHorUpload;

    /**
     * This is the writable side of oid_usuario_upload; usuario reads the same column but never
     * writes it.
     */
    @Column(name = "oid_usuario_upload")
    private Integer idProprietario;

    @Column(name = "nro_versao")
    private String versao;

    @Column(name = "des_observacao")
    private String observacao;

    @Column(name = "oid_versao_atual")
    private Integer idVersaoAtual;

    @Column(name = "des_tipo_permissao")
    private String permissao;

    @Column(name = "dat_emissao")
    @GenericField
    private LocalDate datEmissao;

    @Column(name = "dat_revisao")
    @GenericField
    private LocalDate datRevisao;

    @Column(name = "dat_expiracao")
    @GenericField
    private LocalDate datExpiracao;

    @Column(name = "des_categoria", length = 50)
    @KeywordField
    private String categoria;

    @Column(name = "dat_hor_extracao")
    @GenericField(aggregable = Aggregable.YES)
    private LocalDateTime datHorExtracao;

    /**
     * Leaving the lazy associations out of equals, hashCode and toString keeps those calls from
     * initialising proxies, and equality then rests on the key and scalar columns.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_usuario_upload", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Usuario usuario;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Empresa empresa;

    /**
     * SHALLOW reindexes this attachment when the area reference itself changes, but not when
     * fields inside the referenced EmpresaArea are edited.
     */
    @IndexedEmbedded
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private EmpresaArea area;

    /**
     * This field is not mapped to any column, so its value lasts only for the life of the object.
     */
    @Transient
    private String tempFileName;

    /**
     * Builds "sigla - descricao", for example sigla "TI" and descricao "Tecnologia" give "TI -
     * Tecnologia". A null sigla or descricao is appended as the text "null", and reading area may
     * load the lazy association.
     */
    public String getAreaSiglaDesc() {
        if (area == null) {
            return null;
        }
        StringBuilder areaTxt = new StringBuilder();
        areaTxt.append(area.getSigla()).append(" - ");
        areaTxt.append(area.getDescricao());
        return areaTxt.toString();
    }

    @JsonIgnore
    public Boolean isPreviewed() {
        if(extensao == null || extensao.isEmpty()) {
            return false;
        } else if(extensao.toLowerCase().matches("(pdf|jpg|jpeg|gif|png|bmp|tif)")) {
            return true;
        } else {
            return false;
        }
    }

    @JsonIgnore
    public Boolean isUploadDocument()  {
        // The NAO_ENCONTRADO status overrides the extension, while a null status falls through to
        // the extension check. isUploadImage and isUploadPdf repeat the same guard.
        if ((statusGed != null) && (statusGed.equals(TipoStatusGed.NAO_ENCONTRADO.getCode()))) {
            return false;
        }
        return GedUtils.isUploadDocument(this.extensao);
    }

    @JsonIgnore
    public Boolean isUploadImage()  {
        if ((statusGed != null) && (statusGed.equals(TipoStatusGed.NAO_ENCONTRADO.getCode()))) {
            return false;
        }
        return GedUtils.isUploadImage(this.extensao);
    }

    @JsonIgnore
    public Boolean isUploadPdf()  {
        if ((statusGed != null) && (statusGed.equals(TipoStatusGed.NAO_ENCONTRADO.getCode()))) {
            return false;
        }
        return GedUtils.isUploadPdf(this.extensao);
    }

    /** Status 2 (arquivo não encontrado no repositório) makes the attachment unavailable for download. */
    @JsonIgnore
    public boolean isDownloadDisponivel() {
        // A null status counts as available, so only the NAO_ENCONTRADO code makes this return
        // false.
        return statusGed == null || !statusGed.equals(TipoStatusGed.NAO_ENCONTRADO.getCode());
    }
}
