/*
 * Maps one row of correspondencia_resumo_ia as a JPA entity, keyed by company and correspondence
 * ids. Each row holds a text summary and a float embedding, and Hibernate Search indexes them for
 * full-text search and cosine-similarity vector search. Lombok @Data generates the accessors,
 * equals and hashCode.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

import org.hibernate.search.engine.backend.types.VectorSimilarity;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.VectorField;

@Data
@Entity
@Table(name = "correspondencia_resumo_ia")
public class CorrespondenciaResumoIA implements Serializable {

	private static final long serialVersionUID = 1782449630021547712L;

    /**
     * Single-letter codes stored in ind_status (length 1) for pending, processed and error.
     */
    public static final String STATUS_PENDENTE = "P";
    public static final String STATUS_PROCESSADO = "D";
    public static final String STATUS_ERRO = "X";

    /**
     * Initialized up front so a new entity can have its key fields set through getId() without a
     * null check.
     */
    @EmbeddedId
    private CorrespondenciaResumoIAPK id = new CorrespondenciaResumoIAPK();

    @Column(name = "des_resumo", columnDefinition = "text")
    @FullTextField(analyzer = "ptBR")
    private String resumo;

    /**
     * Stored through FloatArrayConverter, while the vector index is declared with DIMENSAO_PADRAO
     * components.
     */
    @Column(name = "vec_embedding")
    @Convert(converter = FloatArrayConverter.class)
    @VectorField(dimension = DIMENSAO_PADRAO, vectorSimilarity = VectorSimilarity.COSINE)
    private float[] embedding;

    @Column(name = "nro_dim")
    private Integer dimensao;

    @Column(name = "ind_status", length = 1)
    private String status;

    @Column(name = "des_modelo", length = 80)
    private String modelo;

    @Column(name = "des_modelo_resumo", length = 80)
    private String modeloResumo;

    @Column(name = "dat_processamento")
    private LocalDateTime datProcessamento;

    public static final int DIMENSAO_PADRAO = 768;
}
