/*
 * JPA entity for a row of possibilidade_exito, holding a one-character type, a description, an
 * optional score, and creation and update audit data. Lombok generates the accessors,
 * equals/hashCode and toString, leaving out the lazy usuario link.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Entity
@Table(name = "possibilidade_exito")
@Data
@ToString(exclude = { "usuario" })
@EqualsAndHashCode(exclude = { "usuario" })
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PossibilidadeExito implements Serializable {

	private static final long serialVersionUID = 1960375875148158518L;

    // Each new id comes from the seq_table row keyed by the possibilidade_exito.oid_possibilidade
    // pkColumnValue, and an allocation size of 1 means that counter is read and incremented on
    // every insert.
    @Id
    @Column(name = "oid_possibilidade")
    @TableGenerator(
            name = "possibilidadeExitoSeq", 
            table = "seq_table", 
            pkColumnName = "oid_sequencia",
            pkColumnValue = "possibilidade_exito.oid_possibilidade", 
            valueColumnName = "nro_sequencia", 
            initialValue = 1, 
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "possibilidadeExitoSeq")
    Integer id;

    @Column(name = "ind_tipo", nullable = false, length = 1)
    Character tipo;

    @Column(name = "des_possibilidade", nullable = false, length = 80)
    String descricao;

    // A precision of 5 with a scale of 2 allows at most 999.99 in magnitude.
    @Column(name = "val_nota", precision = 5, scale = 2)
    BigDecimal nota;

    @Column(name = "dat_hor_cadastro", nullable = false)
    LocalDateTime datHorCadastro;

    // This field is the writable mapping of oid_usuario_ins, so set it rather than usuario when
    // saving.
    @Column(name = "oid_usuario_ins", nullable = false)
    Integer idUsuarioIns;

    @Column(name = "dat_hor_alteracao")
    LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    Integer idUsuarioUpd;
    
	// This maps the same column as idUsuarioIns but read-only. It is excluded from equals,
	// hashCode and toString, so those methods never touch the lazily loaded Usuario.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	Usuario usuario;
	
}
