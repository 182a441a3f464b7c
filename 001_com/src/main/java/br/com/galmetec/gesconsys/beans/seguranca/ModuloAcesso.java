/*
 * Maps a row of modulo_acesso to a module with a name, a description, a three-character code and
 * an optional parent. The parent is exposed twice from the same column: as the raw idModuloPai and
 * as a lazily loaded ModuloAcesso. Lombok supplies the accessors, equals, hashCode, toString and
 * both constructors.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "modulo_acesso")
public class ModuloAcesso implements Serializable {
    private static final long serialVersionUID = 5821437999263478685L;

    @Id
    @Column(name = "oid_modulo", nullable = false)
    private Integer id;
    @Column(name = "des_nome", length = 100, nullable = false)
    private String nome;
    @Column(name = "des_modulo", length = 50, nullable = false)
    private String descricao;
    @Column(name = "ind_modulo", length = 3, nullable = false)
    private String modulo;
    @Column(name = "oid_modulo_pai")
    private Integer idModuloPai;

    /**
     * This is a read-only view of oid_modulo_pai, so inserts and updates write the parent through
     * idModuloPai. It is left out of equals, hashCode and toString so those calls neither trigger
     * a lazy load nor walk up the parent chain.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_modulo_pai", referencedColumnName = "oid_modulo", insertable = false, updatable = false)
    private ModuloAcesso moduloPai;
}
