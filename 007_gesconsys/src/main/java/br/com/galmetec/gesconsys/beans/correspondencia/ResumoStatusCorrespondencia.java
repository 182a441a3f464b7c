/*
 * JPA entity for one row of the corresp.resumo_status_corresp table: a count of correspondence in
 * one status, broken down by area, year, month, document class, correspondence type and approval
 * status. Lombok generates the accessors and both constructors; JPA uses the no-arg one to build
 * rows it loads.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(schema="corresp", name = "resumo_status_corresp")
public class ResumoStatusCorrespondencia implements Serializable {

	private static final long serialVersionUID = 7467015105248603995L;

	/**
	 * Composite key of company id and summary sequence, held in ResumoStatusCorrespondenciaPK.
	 */
	@EmbeddedId
	private ResumoStatusCorrespondenciaPK id;

	@Column(name = "oid_area")
	private Integer idArea;

	@Column(name = "des_sigla_area", length = 20)
	private String siglaArea;

	@Column(name = "nro_ano")
	private Integer ano;

	@Column(name = "nro_mes")
	private Integer mes;

	@Column(name = "des_classe_docto", length = 20)
	private String classeDocumento;

	@Column(name = "oid_tipo_corresp")
	private Integer idTipoDocumento;

	@Column(name = "ind_status_aprovacao")
	private Integer statusAprovacao;

	@Column(name = "des_status", length = 40, nullable = false)
	private String status;

	@Column(name = "nro_quantidade", nullable = false)
	private Integer quantidade;

}
