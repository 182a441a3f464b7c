/*
 * Maps one row of the rodovia_ano_concessao table to a JPA entity, with Lombok generating
 * accessors, equals, hashCode and toString from all fields; each row ties an empresa and rodovia
 * to a year, a type code, an optional kilometragem and audit columns.
 */
package br.com.galmetec.gesconsys.beans.geral;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import lombok.Data;

@Data
@Entity
@Table(name = "rodovia_ano_concessao")
public class RodoviaAnoConcessao implements Serializable {

    private static final long serialVersionUID = -874951584571291201L;

    /**
     * The key comes from the seq_table row whose oid_sequencia equals the pkColumnValue;
     * allocationSize 1 makes the provider read and increment nro_sequencia for every new id rather
     * than reserving a block.
     */
    @Id
    @Column(name = "oid_rodovia_concessao", nullable = false)
    @TableGenerator(name ="rodAnoConcSeq",table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "rodoviaAnoConcessao.oid_rodovia_concessao", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)	
    @GeneratedValue(strategy= GenerationType.TABLE, generator="rodAnoConcSeq")
    private Integer id;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "oid_rodovia", nullable = false)
    private Integer idRodovia;

    @Column(name = "nro_ano", nullable = false)
    private Integer ano;

    @Column(name = "ind_tipo", length = 3, nullable = false)
    private String tipo;

    /**
     * Precision 10 with scale 3 allows seven integer digits and three decimals, such as
     * 1234567.891.
     */
    @Column(name = "nro_kilometragem", precision = 10, scale = 3)
    private BigDecimal kilometragem;

    @Column(name = "dat_hor_cadastro", nullable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false)
    private Integer idUsuarioIns;

    /**
     * Unlike the insert pair above, these update audit columns may be null.
     */
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;
}
