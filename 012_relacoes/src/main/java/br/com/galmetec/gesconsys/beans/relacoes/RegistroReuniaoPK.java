package br.com.galmetec.gesconsys.beans.relacoes;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * Chave do registro de reunião: o número do registro é único dentro da empresa.
 */
@Data
@Embeddable
public class RegistroReuniaoPK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_registro", nullable = false)
	private Integer idRegistro;
}
