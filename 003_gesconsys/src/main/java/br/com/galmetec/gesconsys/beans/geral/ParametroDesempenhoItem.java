/*
 * Maps one row of parametro_desempenho_item, identified by an embedded key made of the parent
 * parameter id and a sequence. Each row holds a phase code, an optional period range and a period
 * type. The parent ParametroDesempenho is loaded lazily through the oid_parametro column that the
 * key already holds. getFaseDesc turns the phase code into a label.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Bean para mapeamento na tabela ParametroDesempenhoItem
 *
 */
@Data
@ToString(exclude = { "parametro" })
@EqualsAndHashCode(exclude = { "parametro" })
@Entity
@Table( name = "parametro_desempenho_item" )
public class ParametroDesempenhoItem implements Serializable {

    /** Atributo serialVersionUID */
    private static final long serialVersionUID = 4075649407797730446L;

    @EmbeddedId
    private ParametroDesempenhoItemPK id;

    @Column( name = "ind_fase", nullable = false, length = 3 )
    private String faseConcessao;

    @Column( name = "nro_periodo_inicial" )
    private Integer periodoInicial;

    @Column( name = "nro_periodo_final" )
    private Integer periodoFinal;

    @Column( name = "ind_tipo_periodo", length = 1 )
    private String tipoPeriodo;

    // Read-only, so the parent is chosen through id.idParametro, not through this field.
    @ManyToOne( fetch = FetchType.LAZY )
    @JoinColumn( name = "oid_parametro", referencedColumnName = "oid_parametro", insertable = false, updatable = false )
    private ParametroDesempenho parametro;

    /**
     * Descrição da fase
     *
     * @return
     */
    public String getFaseDesc() {
        // The checks are case-sensitive, unlike getTipoAtivoDesc, so "man" returns null.
        if (this.faseConcessao == null)
            return null;
        if (this.faseConcessao.equals("TRA"))
            return "Trabalhos Iniciais";
        if (this.faseConcessao.equals("REC"))
            return "Recuperação";
        if (this.faseConcessao.equals("MAN"))
            return "Manutenção";
        // An unknown code returns null, the same result as a missing code.
        return null;
    }

}
