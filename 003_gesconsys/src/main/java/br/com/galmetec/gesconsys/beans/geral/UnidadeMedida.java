/*
 * Maps a unit of measure to unidade_medida: a required name of up to 60 characters and a symbol of
 * up to 10. Its id comes from the shared seq_table counter, and it carries no audit columns.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entity for unidade_medida: a unit of measure with its symbol, e.g. "Quilômetro" / "km".
 */
@Entity
@Table(name = "unidade_medida")
@Data
@NoArgsConstructor
public class UnidadeMedida implements Serializable {

	private static final long serialVersionUID = -1960475432870591412L;

	@Id
	@Column(name = "oid_unidade", nullable = false)
	@TableGenerator(name = "unidadeMedidaSeq", table = "seq_table", pkColumnName = "oid_sequencia",
		pkColumnValue = "unidade_medida.oid_unidade", valueColumnName = "nro_sequencia", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "unidadeMedidaSeq")
	private Integer id;

	@Column(name = "des_unidade", length = 60, nullable = false)
	private String descricao;

	/**
	 * Ten characters fit symbols such as "km" or "m³". The mapping declares no unique constraint
	 * on the symbol.
	 */
	@Column(name = "sig_unidade", length = 10, nullable = false)
	private String sigla;

}
