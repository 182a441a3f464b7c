/*
 * Maps a notificacao_nivel row as a JPA entity: a name, a decimal penalty value, a company id and
 * audit columns, with a lazy reference to the inserting user. Lombok supplies the accessors,
 * equals, hashCode, toString, the no-argument constructor JPA needs, and a constructor taking
 * every field in declaration order.
 */
package br.com.galmetec.gesconsys.beans.notificacoes;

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

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "notificacao_nivel")
public class NotificacaoNivel implements Serializable {
	
	private static final long serialVersionUID = 8924098220111776459L;

	@Id
	@TableGenerator(
			name = "notifNvlSeq",
			table = "seq_table",
			pkColumnName = "oid_sequencia",
			pkColumnValue = "notificacao_nivel.oid_notificacao_nivel",
			valueColumnName = "nro_sequencia",
			initialValue = 1,
			allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "notifNvlSeq")
	@Column(name = "oid_notificacao_nivel", nullable = false)
	private Integer id;
	
	@Column(name = "des_nivel", length = 50, nullable = false)
	private String nivel;
	
	/**
	 * Precision 9 with scale 2 leaves seven digits before the decimal point, so the largest value
	 * is 9999999.99.
	 */
	@Column(name = "per_penalidade", precision = 9, scale = 2, nullable = false)
	private BigDecimal penalidade;
	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	/**
	 * Also the join column of usuario below, which is read-only, so this Integer is what the
	 * provider writes on insert, and updatable = false keeps it fixed afterwards.
	 */
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	/**
	 * Excluded from the generated equals, hashCode and toString so that those methods work on the
	 * plain columns and do not touch the lazy user reference.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario usuario;

}
