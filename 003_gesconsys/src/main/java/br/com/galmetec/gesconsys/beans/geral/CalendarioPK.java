/*
 * Composite key of calendario: a company and a date, so a company has at most one row per day.
 * @Data compares both fields in equals and hashCode, and LocalDate carries no time part.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of calendario: one row per company and date.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class CalendarioPK implements Serializable {

	private static final long serialVersionUID = 3586952096854266831L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "dat_calendario", nullable = false)
	private LocalDate data;

}
