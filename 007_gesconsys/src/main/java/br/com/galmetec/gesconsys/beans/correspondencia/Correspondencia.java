/*
 * JPA entity for the "correspondencia" table, also indexed by Hibernate Search so it can be
 * searched, sorted and projected from the index. Each foreign key is stored in a plain Integer
 * field. A lazy many-to-one on the same column is mapped with insertable and updatable set to
 * false, so only the Integer field is written, and the association exists only for reading and
 * indexing. Transient fields carry attachments, histories, counters and a computed deadline class
 * that are never stored in the table. Derived getters turn the numeric status codes into labels
 * and colour classes. classificarStatusPrazo fills statusPrazo from status, prazo and the response
 * dates.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.search.engine.backend.types.ObjectStructure;
import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.engine.backend.types.Searchable;
import org.hibernate.search.engine.backend.types.Sortable;
import org.hibernate.search.mapper.pojo.automaticindexing.ReindexOnUpdate;
import org.hibernate.search.mapper.pojo.bridge.mapping.annotation.IdentifierBridgeRef;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.DocumentId;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexedEmbedded;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexingDependency;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.KeywordField;

/**
 * The named graph fetches responsavelAprovacaoCarta eagerly, and getStatusAprovacaoDesc reads that
 * field. Lombok builds equals, hashCode and toString from every field not marked Exclude. That
 * includes the mutable columns and the transient lists, so two instances with the same key but
 * different values are not equal. Every association is excluded, so these methods never touch a
 * lazy proxy.
 */
@Entity
@Indexed
@Table(name = "correspondencia")
@NamedEntityGraph(name = "correspondencia-with-responsavel",
        attributeNodes = {
                @NamedAttributeNode("responsavelAprovacaoCarta")
        }
)
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public class Correspondencia implements Serializable {

    private static final long serialVersionUID = 3424533350300027655L;

    // The key is indexed as the document id through CorrespondenciaIdBridge and is also embedded
    // as a nested object, which makes its parts searchable. It starts as a new instance, so the
    // key parts can be set through getId() on a fresh entity without a null check.
    @EmbeddedId
    @DocumentId(identifierBridge = @IdentifierBridgeRef(type = CorrespondenciaIdBridge.class))
    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    CorrespondenciaPK id = new CorrespondenciaPK();

    // This is the writable column for oid_area. The area association below reads the same column
    // but cannot write it, so changing this id does not refresh an already loaded area until the
    // entity is reloaded.
    @Column(name = "oid_area")
    @GenericField
    Integer idArea;

    // Written here and read back through responsavelArea, which joins it to oid_usuario.
    @Column(name = "oid_responsavel_area")
    Integer idResponsavelArea;

    // Required column. The entidade association reads the same value and is indexed as a nested
    // object.
    @Column(name = "oid_entidade", nullable = false)
    @GenericField
    Integer idEntidade;

    // The setor association reads this column, and so does the composite join of responsavelSetor,
    // which pairs it with oid_responsavel_setor.
    @Column(name = "oid_setor")
    Integer idSetor;

    // Together with oid_setor this picks one row of SetorEntidadeResponsavel by its
    // seq_responsavel. It is not a user id, unlike idResponsavelArea.
    @Column(name = "oid_responsavel_setor")
    Integer idResponsavelSetor;

    // Sortable and projectable, so result lists can be ordered by reference year and month and can
    // show them without loading the entity.
    @Column(name = "nro_ano_referencia", nullable = false)
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    Integer anoReferencia;

    @Column(name = "nro_mes_referencia", nullable = false)
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    Integer mesReferencia;

    // Indexed twice. The full-text field, analysed with "nroCarta", serves matching. The lowercase
    // keyword field "nroDocumento_sort" serves sorting, because an analysed text field cannot be
    // sorted. Other number fields below follow the same pattern with their own "_sort" name.
    @Column(name = "des_nro_documento", length = 60)
    @FullTextField(analyzer = "nroCarta", projectable = Projectable.YES)
    @KeywordField(name = "nroDocumento_sort", normalizer = "lowercase", sortable = Sortable.YES)
    String nroDocumento;

    // Joined together with the company column to TipoDocumento's oid_tipo_documento, so the same
    // id can stand for a different type in each company.
    @Column(name = "oid_tipo_correspondencia", nullable = false)
    @GenericField
    Integer idTipoCorrespondencia;

    // Written here and read through the pleito association, which joins on this column and
    // oid_empresa.
    @Column(name = "oid_pleito")
    @GenericField(sortable = Sortable.YES)
    Integer idPleito;

    @Column(name = "des_assunto", length = 400)
    @FullTextField(analyzer = "ptBR", projectable = Projectable.YES)
    @KeywordField(name = "assunto_sort", normalizer = "lowercase", sortable = Sortable.YES)
    String assunto;

    @Column(name = "dat_elaboracao")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    LocalDate datElaboracao;

    @Column(name = "dat_recebimento")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    LocalDate datRecebimento;

    @Column(name = "des_nro_processo", length = 50)
    @FullTextField(analyzer = "nroProcesso", projectable = Projectable.YES)
    @KeywordField(name = "nroProcesso_sort", normalizer = "lowercase", sortable = Sortable.YES)
    String nroProcesso;

    @Column(name = "nro_prazo_oficio")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    Integer prazoOficio;

    // One-character code and a required column. getTipoPrazoDesc turns it into a label and still
    // handles null for an instance that has not been filled yet.
    @Column(name = "ind_tipo_prazo", length = 1, nullable = false)
    String tipoPrazo;

    @Column(name = "nro_prazo_interno")
    Integer prazoInterno;

    @Column(name = "dat_prazo_externo")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    LocalDate datPrazoExterno;

    // classificarStatusPrazo compares datResposta against this date. It must be set whenever
    // datResposta is set and the status is protocolled or closed, because LocalDate.compareTo
    // throws on a null argument.
    @Column(name = "dat_final_protocolo")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    LocalDate datFinalProtocolo;

    // Extra entity slots. Only idEntidade2 has a mapped association (entidade2); idEntidade3 and
    // idEntidade4 are plain columns with nothing indexed.
    @Column(name = "oid_entidade_2")
    Integer idEntidade2;

    @Column(name = "oid_entidade_3")
    Integer idEntidade3;

    @Column(name = "oid_entidade_4")
    Integer idEntidade4;

    @Column(name = "des_nro_docto_ref", length = 50)
    @FullTextField(analyzer = "ptBR")
    String nroDocumentoReferencia;

    @Column(name = "ind_tipo_protocolo")
    Integer tipoProtocolo;

    @Column(name = "ind_segredo_justica")
    Integer segredoJustica;

    @Column(name = "oid_usuario_protocolo")
    @GenericField
    Integer idUsuarioProtocolo;

    // Integer flag that getEnvioProtocoloBoolean reads as true only when it equals 1.
    @Column(name = "ind_envio_protocolo")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    Integer envioProtocolo;

    @Column(name = "des_remetente", length = 100)
    @FullTextField(analyzer = "ptBR")
    @KeywordField(name = "remetente_sort", normalizer = "lowercase", sortable = Sortable.YES)
    String remetente;

    // The indexed assinador association reads this same column.
    @Column(name = "oid_assinador")
    @GenericField(projectable = Projectable.YES)
    Integer idAssinador;

    // Each notification id from here to oid_notificacao_status_proc is written through its Integer
    // field. The matching association further down only reads it and is not indexed.
    @Column(name = "oid_notificacao_grupo")
    Integer idNotificacaoGrupo;

    @Column(name = "oid_notificacao_nivel")
    Integer idNotificacaoNivel;

    @Column(name = "oid_notificacao_status")
    Integer idNotificacaoStatus;

    @Column(name = "oid_notificacao_classe")
    Integer idNotificacaoClasse;

    @Column(name = "oid_notificacao_subclasse")
    Integer idNotificacaoSubclasse;

    @Column(name = "oid_notificacao_status_proc")
    Integer idNotificacaoStatusProcesso;

    @Column(name = "dat_hor_envio_protocolo")
    LocalDateTime datHorEnvioProtocolo;

    @Column(name = "dat_protocolo_ref")
    LocalDate datProtocoloReferencia;

    @Column(name = "des_nro_protocolo_ref", length = 50)
    @FullTextField(analyzer = "nroCarta")
    String nroProtocoloReferencia;

    @Column(name = "oid_area_resposta")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    Integer idAreaResposta;

    // Read back through the association named responsavel, not through a field with "resposta" in
    // its name.
    @Column(name = "oid_usuario_resposta")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    Integer idUsuarioResposta;

    @Column(name = "dat_resposta")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    LocalDate datResposta;

    @Column(name = "des_observacao_resposta")
    @FullTextField(analyzer = "ptBR")
    String observacaoResposta;

    @Column(name = "oid_tema_aprovacao")
    Integer idTemaAprovacao;

    @Column(name = "des_nro_protocolo", length = 60)
    @FullTextField(analyzer = "nroCarta", projectable = Projectable.YES)
    @KeywordField(name = "nroProtocolo_sort", normalizer = "lowercase", sortable = Sortable.YES)
    String nroProtocolo;

    @Column(name = "des_nro_protocolo_interno", length = 50)
    @FullTextField(analyzer = "nroCarta", projectable = Projectable.YES)
    @KeywordField(name = "nroProtocoloInterno_sort", normalizer = "lowercase", sortable = Sortable.YES)
    String nroProtocoloInterno;

    @Column(name = "oid_processo_interno")
    Integer idProcessoInterno;

    @Column(name = "des_hist_protocolo")
    @FullTextField(analyzer = "ptBR")
    String historicoProtocolo;

    @Column(name = "des_nro_minuta", length = 30)
    @FullTextField(analyzer = "nroCarta", projectable = Projectable.YES)
    @KeywordField(name = "nroMinuta_sort", normalizer = "lowercase", sortable = Sortable.YES)
    String nroMinuta;

    @Column(name = "seq_anexo_minuta")
    Integer seqAnexoMinuta;

    @Column(name = "des_nro_carta", length = 50)
    @FullTextField(analyzer = "ptBR", projectable = Projectable.YES)
    @KeywordField(name = "nroCarta_sort", normalizer = "lowercase", sortable = Sortable.YES)
    String nroCarta;

    // Required column, compared against TipoStatusCorrespondencia codes. The label getters handle
    // null, but classificarStatusPrazo calls equals on it directly, so it must be set before that
    // method runs.
    @Column(name = "ind_status", nullable = false)
    @GenericField(projectable = Projectable.YES)
    Integer status;

    // Signed value. Zero and positive values count as on time, and negative values count as late,
    // both in getPrazoAtualDesc and in classificarStatusPrazo.
    @Column(name = "nro_prazo")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    Integer prazo;

    @Column(name = "ind_prioridade")
    @GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
    Integer prioridade;

    @Column(name = "dat_envio_concessionaria")
    @GenericField(searchable = Searchable.YES, sortable = Sortable.YES, projectable = Projectable.YES)
    LocalDate datEnvioConcessionaria;

    @Column(name = "des_nro_via", length = 20)
    @GenericField(projectable = Projectable.YES)
    String nroVia;

    @Column(name = "des_observacao")
    @FullTextField(analyzer = "ptBR", projectable = Projectable.YES)
    String observacao;

    @Column(name = "des_historico_pleito")
    @FullTextField(analyzer = "ptBR")
    String descricaoHistorico;

    @Column(name = "oid_usuario_encerrar")
    Integer idUsuarioEncerramento;

    @Column(name = "nro_seq_interna")
    Integer nroSeqInterna;

    @Column(name = "nro_seq_anterior")
    Integer nroSeqAnterior;

    @Column(name = "dat_hor_encerrar")
    LocalDateTime datHorEncerramento;

    @Column(name = "dat_hor_protocolo")
    LocalDateTime datHorProtocolo;

    @Column(name = "des_observacao_encerrar")
    @FullTextField(analyzer = "ptBR", projectable = Projectable.YES)
    String observacaoEncerramento;

    @Column(name = "des_observacao_protocolo")
    @FullTextField(analyzer = "ptBR")
    String observacaoProtocolo;

    // Compared against TipoAprovacaoCorrespondencia codes in getStatusAprovacaoDesc and isNova.
    // Null means the approval flow has not started.
    @Column(name = "ind_status_aprovacao")
    @GenericField(projectable = Projectable.YES)
    Integer statusAprovacao;

    @Column(name = "des_destinatario", length = 200)
    @FullTextField(analyzer = "ptBR")
    String destinatario;

    @Column(name = "nro_nc_agencia", length = 60)
    String nroNcAgencia;

    @Column(name = "des_assunto_prot", length = 200)
    @FullTextField(analyzer = "ptBR")
    String assuntoProtocolo;

    // The responsavelAprovacaoCarta association reads this column. When it is null, the
    // association is null and the approval label has no name appended.
    @Column(name = "oid_resp_aprova_carta")
    Integer idRespAprovacaoCarta;

    // Only matters in getStatusAprovacaoDesc while the approval status is waiting for a draft.
    // There it decides whether the label mentions a rejected draft.
    @Column(name = "ind_status_minuta")
    @GenericField(projectable = Projectable.YES)
    Integer statusMinuta;

    @Column(name = "oid_modelo_minuta")
    Integer idModeloMinuta;

    @Column(name = "dat_hor_minuta")
    LocalDateTime datHorMinuta;

    @Column(name = "dat_hor_revisao_gestor")
    LocalDateTime datHorRevisaoGestor;

    @Column(name = "oid_obra")
    Integer idObra;

    @Column(name = "oid_trecho")
    Integer idTrecho;

    // Precision 10 with scale 3 allows up to seven integer digits and three decimals, for example
    // 1234567.125. kmFinal uses the same bounds.
    @Column(name = "nro_km_inicial", precision = 10, scale = 3)
    BigDecimal kmInicial;

    @Column(name = "nro_km_final", precision = 10, scale = 3)
    BigDecimal kmFinal;

    @Column(name = "des_sentido", length = 10)
    String sentido;

    @Column(name = "ind_status_infracao")
    Character statusInfracao;

    // Precision 10 with scale 2 allows up to eight integer digits and two decimals. The two
    // percentage columns below use the same bounds.
    @Column(name = "val_notificacao", precision = 10, scale = 2)
    BigDecimal valorNotificacao;

    @Column(name = "per_agravante_notifica", precision = 10, scale = 2)
    BigDecimal valorAgravante;

    @Column(name = "per_atenuante_notifica", precision = 10, scale = 2)
    BigDecimal valorAtenuante;

    @Column(name = "qtd_dias_notifica")
    Integer diasNotificacao;

    @Column(name = "nro_multiplicador_notifica")
    Integer multiplicadorNotificacao;

    @Column(name = "nro_prazo_retorno")
    Integer prazoRetorno;

    @Column(name = "oid_licenca")
    Integer idLicenca;

    @Column(name = "oid_condicionante")
    Integer idCondicionante;

    @Column(name = "dat_hor_importacao")
    LocalDateTime datHorImportacao;

    // Not updatable, so it is written only on insert. Changing it on a managed entity later is
    // left out of the UPDATE statement. idUsuarioIns behaves the same way.
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    @GenericField(projectable = Projectable.YES)
    LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    @GenericField
    Integer idUsuarioIns;

    @Column(name = "dat_hor_alteracao")
    @GenericField
    LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    Integer idUsuarioUpd;

    // Required one-character column. It is pre-set to the SEQUENCIAL code, so a new instance
    // satisfies the NOT NULL constraint even if nothing sets it.
    @Column(name = "ind_fluxo_aprovacao", length = 1, nullable = false)
    Character fluxoAprovacao = FluxoAprovacao.SEQUENCIAL.getCode();

    @Column(name = "oid_usuario_importacao")
    Integer idUsuarioImportacao;

    @Column(name = "des_observacao_fxd")
    String observacaoFaixaDominio;

    @Column(name = "des_email_fxd", length = 100)
    String emailFaixaDominio;

    @Column(name = "des_grupo_distribuicao", length = 120)
    String grupoDistribuicao;

    // Integer flag that getRestritaBoolean reads as true only when it equals 1.
    @Column(name = "ind_restrita")
    Integer restrita;

    // NESTED keeps the embedded company's fields grouped as one object in the index document.
    // SHALLOW means this correspondence is reindexed when the association itself is reassigned,
    // but not when fields inside the referenced company change. No Integer field here maps
    // oid_empresa; this join only reads it.
    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Empresa empresa;

    // Read-only view of oid_area. Writes go through idArea.
    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    EmpresaArea area;

    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_responsavel_area", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Usuario responsavelArea;

    // Shares oid_setor with responsavelSetor. Both are read-only, so the column can appear in two
    // mappings without a conflict.
    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_setor", referencedColumnName = "oid_setor", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    SetorEntidade setor;

    // Two join columns form the composite reference. It uses the default embedding structure
    // rather than NESTED, unlike most associations here.
    @IndexedEmbedded
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "oid_setor", referencedColumnName = "oid_setor", insertable = false, updatable = false),
            @JoinColumn(name = "oid_responsavel_setor", referencedColumnName = "seq_responsavel", insertable = false, updatable = false)
    })
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    SetorEntidadeResponsavel responsavelSetor;

    // The type is looked up per company, through oid_empresa and oid_tipo_correspondencia.
    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
            @JoinColumn(name = "oid_tipo_correspondencia", referencedColumnName = "oid_tipo_documento", insertable = false, updatable = false)
    })
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    TipoDocumento tipoCorrespondencia;

    // Joins oid_usuario_resposta, the column behind idUsuarioResposta, even though the field is
    // named responsavel.
    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_usuario_resposta", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Usuario responsavel;

    // Indexed with the default structure. SHALLOW, as elsewhere, reindexes only when the reference
    // changes.
    @IndexedEmbedded
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_assinador", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Usuario assinador;

    @IndexedEmbedded
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_usuario_encerrar", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Usuario usuarioEncerramento;

    // Composite join on pleito and company. It is not indexed, so claim fields cannot be searched
    // through this entity.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false),
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    })
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Pleito pleito;

    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_entidade", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Entidade entidade;

    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_entidade_2", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Entidade entidade2;

    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_resp_aprova_carta", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Usuario responsavelAprovacaoCarta;

    // Maps oid_obra to EstruturaPer's oid_estrutura_per within the same company.
    @IndexedEmbedded(structure = ObjectStructure.NESTED)
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "oid_obra", referencedColumnName = "oid_estrutura_per", insertable = false, updatable = false),
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    })
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    EstruturaPer obra;

    // Composite join on company and oid_processo_interno, embedded with the default structure.
    @IndexedEmbedded
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
            @JoinColumn(name = "oid_processo_interno", referencedColumnName = "oid_processo_interno", insertable = false, updatable = false)
    })
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    ProcessoInterno processoInterno;

    // Neither licenca nor condicionante is indexed. Both are lazy, read-only views of idLicenca
    // and idCondicionante.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_licenca", referencedColumnName = "oid_licenca", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Licenca licenca;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_condicionante", referencedColumnName = "oid_condicionante", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Condicionante condicionante;

    // Read-only view of idTrecho, embedded in the index with the default structure.
    @IndexedEmbedded
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_trecho", referencedColumnName = "oid_trecho", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    Trecho trecho;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_notificacao_grupo", referencedColumnName = "oid_notificacao_grupo", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    NotificacaoGrupo notificacaoGrupo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_notificacao_nivel", referencedColumnName = "oid_notificacao_nivel", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    NotificacaoNivel notificacaoNivel;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_notificacao_status", referencedColumnName = "oid_notificacao_status", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    NotificacaoStatus notificacaoStatus;

    // The referenced columns differ from the local names: classe uses oid_classe, subclasse uses
    // oid_subclasse and the process status uses oid_status.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_notificacao_classe", referencedColumnName = "oid_classe", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    NotificacaoClasse notificacaoClasse;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_notificacao_subclasse", referencedColumnName = "oid_subclasse", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    NotificacaoSubClasse notificacaoSubclasse;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_notificacao_status_proc", referencedColumnName = "oid_status", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    NotificacaoStatusProcesso notificacaoStatusProcesso;

    // READ_ONLY means the attachment appears in JSON output but is ignored when JSON is read in.
    // It is also never stored. The other single attachment fields below work the same way.
    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    CorrespondenciaAnexo anexoOficio;

    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    CorrespondenciaAnexo anexoMinuta;

    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    CorrespondenciaAnexo anexoProtocolo;

    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    CorrespondenciaAnexo anexoProtocoloEntrada;

    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    CorrespondenciaAnexo anexoEncerramento;

    // Transient counters that start as null and are not stored. Nothing in this class sets them.
    @Transient
    Integer anexosUpdateCount;

    @Transient
    Integer historicosUpdateCount;

    @Transient
    Integer idCorrespondenciaPai;

    // Filled only by classificarStatusPrazo. It stays null, or keeps its earlier value, when that
    // method has not run or the status matches none of its branches.
    @Transient
    Integer statusPrazo;

    // Unlike the READ_ONLY lists, anexos and responsaveis can be bound from JSON input. They are
    // transient and never persisted by this entity.
    // The AI summary shares this correspondence's key and may not exist yet, in which case it is
    // null. Its embedding is indexed as "resumoIa.embedding" for the kNN search; the summary DAO
    // reindexes the correspondence after saving, hence SHALLOW.
    @IndexedEmbedded
    @IndexingDependency(reindexOnUpdate = ReindexOnUpdate.SHALLOW)
    @ManyToOne(fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumns({
            @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
            @JoinColumn(name = "oid_correspondencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false)
    })
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    CorrespondenciaResumoIA resumoIa;

    @Transient
    List<CorrespondenciaAnexo> anexos;

    @Transient
    List<CorrespondenciaResponsavel> responsaveis;

    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    List<CorrespondenciaHistorico> historicos;

    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    List<CorrespondenciaDestinatario> destinatarios;

    // Null gives "Indefinido". A closed record with a non-empty nroProtocolo reads "Protocolado",
    // the same label as the protocolled status. A closed record with a null or empty number reads
    // "Encerrado". Any other code falls through to the empty string. getStatusAprovacaoDesc
    // returns null in that case instead.
    public String getStatusDesc() {
        if (status == null) {
            return "Indefinido";
        }
        if (status.equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
            return "Em andamento";
        }
        if (status.equals(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode())) {
            return "Revisão das respostas";
        }
        if (status.equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode())) {
            return "Protocolado";
        }
        if (status.equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode())) {
            return "Encerrado sem protocolo";
        }
        // For closed records the protocol number decides the label. For example, nroProtocolo ""
        // gives "Encerrado", while any non-empty value gives "Protocolado".
        if (status.equals(TipoStatusCorrespondencia.ENCERRADO.getCode())) {
            if (nroProtocolo == null || nroProtocolo.isEmpty()) {
                return "Encerrado";
            } else {
                return "Protocolado";
            }
        }
        return "";
    }

    // Each branch checks one approval code and returns its label. Any code that is not listed
    // gives null.
    public String getStatusAprovacaoDesc() {
        if (statusAprovacao == null) {
            return "Não iniciada";
        }
        if (statusAprovacao.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode())) {
            // The null check comes first because statusMinuta is optional. Only the rejected-draft
            // code changes the wording; null or any other value gives "Aguardando minuta".
            if (statusMinuta != null && statusMinuta.equals(TipoStatusMinuta.MINUTA_REPROVADA.getCode())) {
                return "Minuta reprovada - aguardando nova minuta";
            } else {
                return "Aguardando minuta";
            }
        }
        if (statusAprovacao.equals(TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA.getCode())) {
            return "Minuta incluída, aguardando aprovadores";
        }
        if (statusAprovacao.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode())) {
            StringBuilder outAprova = new StringBuilder();
            outAprova.append("Aguardando aprovação");
            // Reading the name goes through a lazy proxy. On a detached entity, Hibernate can only
            // resolve it if it was already fetched, for example through the
            // "correspondencia-with-responsavel" graph. The result looks like "Aguardando
            // aprovação - " followed by the name.
            if (responsavelAprovacaoCarta != null) {
                outAprova.append(" - ").append(responsavelAprovacaoCarta.getNome());
            }
            return outAprova.toString();
        }
        if (statusAprovacao.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode())) {
            return "Aguardando protocolo";
        }
        return null;
    }

    @JsonIgnore
    public Boolean getEnvioProtocoloBoolean() {
        // Only 1 maps to true. Null, 0 or any other number map to false.
        return (envioProtocolo != null && envioProtocolo == 1);
    }

    public void setEnvioProtocoloBoolean(Boolean envioProtocoloBool) {
        // Null and false both store 0, so after a round trip a null flag becomes 0.
        this.envioProtocolo = (envioProtocoloBool != null && envioProtocoloBool) ? 1 : 0;
    }

    public String getAssuntoResumido() {
        String assunto = getAssunto();
        // Texts longer than 70 chars are cut to the first 70 and get "...", so a 100-char subject
        // yields 73 chars. A subject of exactly 70 chars, or null, is returned unchanged. The cut
        // counts UTF-16 chars.
        if (assunto != null && assunto.length() > 70) {
            return assunto.substring(0, 70) + "...";
        }
        return assunto;
    }

    public String getPrazoAtualDesc() {
        if (prazo == null) {
            return null;
        }
        // Zero counts as on time. For example, prazo 0 gives "No prazo" and prazo -1 gives "Em
        // atraso".
        if (prazo >= 0) {
            return "No prazo";
        }
        return "Em atraso";
    }

    @JsonIgnore
    public Boolean getRestritaBoolean() {
        // Same mapping as the protocol flag: only 1 is true.
        return (restrita != null && restrita == 1);
    }

    public void setRestritaBoolean(Boolean restritaBool) {
        // Null and false both store 0.
        this.restrita = (restritaBool != null && restritaBool) ? 1 : 0;
    }

    // Label of ind_tipo_prazo: "C" calendar days, "U" business days, "D" calendar days ending on
    // a business day. Null gives null; an unknown code is returned as it is.
    public String getTipoPrazoDesc() {
        // Needed because a switch on a null String throws NullPointerException.
        if (tipoPrazo == null) {
            return null;
        }
        switch (tipoPrazo) {
        case "C":
            return "Dias corridos";
        case "U":
            return "Dias úteis";
        case "D":
            return "Dias corridos (vencimento em dia útil)";
        default:
            return tipoPrazo;
        }
    }

    // Colour class of the status for tags and graphs: in progress is "info", review and sending
    // to protocol "warning", protocolled or closed "success", closed without protocol
    // "secondary" and rejected "danger". A null or unknown status gives null.
    public String getStatusSeverity() {
        // All mapping from the raw Integer to the enum happens in fromCode. This method reacts
        // only to the null result and to the enum constants.
        TipoStatusCorrespondencia tipo = TipoStatusCorrespondencia.fromCode(status);
        if (tipo == null) {
            return null;
        }
        // The default branch returns "danger" for every enum constant not listed above.
        switch (tipo) {
        case ANDAMENTO:
            return "info";
        case REVISAO_RESPOSTA:
        case ENVIO_PROTOCOLO:
            return "warning";
        case PROTOCOLADO:
        case ENCERRADO:
            return "success";
        case NAO_PROTOCOLADO:
            return "secondary";
        default:
            return "danger";
        }
    }

    // A correspondence is new while it is in progress and its approval flow has not gone past
    // waiting for the draft.
    @JsonIgnore
    public boolean isNova() {
        // Calling equals on the code, not on status, lets a null status yield false instead of
        // throwing.
        return TipoStatusCorrespondencia.ANDAMENTO.getCode().equals(status)
                && (statusAprovacao == null || TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode().equals(statusAprovacao));
    }

    /**
     * Classifica a situação do prazo conforme o status da correspondência (painel inicial e itens do resumo).
     */
    public void classificarStatusPrazo() {
        // Each branch compares the status code in turn. A status outside these four leaves
        // statusPrazo untouched. A null status throws here, because equals is called on it.
        if (getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
            // While in progress the remaining deadline decides the class. For example, prazo 3 or
            // 0 gives 32, prazo 6 gives 31, prazo -2 gives 33, and a null prazo falls to the last
            // branch, which gives 31.
            if (getPrazo() != null && getPrazo().intValue() >= 0) {
                if (getPrazo().intValue() <= 5) {
                    setStatusPrazo(32);
                }
                else {
                    setStatusPrazo(31);
                }
            }
            else if (getPrazo() != null && getPrazo().intValue() < 0) {
                setStatusPrazo(33);
            }
            else {
                setStatusPrazo(31);
            }
        }
        else if (getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode())) {
            if (getDatResposta() != null) {
                // A response on the final protocol date itself counts as within it, because the
                // comparison uses less-than-or-equal, and gives 11. A response a day later gives
                // 12.
                if (getDatResposta().compareTo(getDatFinalProtocolo()) <= 0) {
                    setStatusPrazo(11);
                }
                else {
                    setStatusPrazo(12);
                }
            }
            else {
                // A protocolled record without a response date gets 13. A closed record in the
                // same situation gets 2 below, the same class as closed without protocol.
                setStatusPrazo(13);
            }
        }
        else if (getStatus().equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode())) {
            setStatusPrazo(2);
        }
        else if (getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode())) {
            // Closed records reuse the protocolled date comparison, so a response on or before
            // datFinalProtocolo gives 11 and a later one gives 12.
            if (getDatResposta() != null) {
                if (getDatResposta().compareTo(getDatFinalProtocolo()) <= 0) {
                    setStatusPrazo(11);
                }
                else {
                    setStatusPrazo(12);
                }
            }
            else {
                setStatusPrazo(2);
            }
        }
    }

}
