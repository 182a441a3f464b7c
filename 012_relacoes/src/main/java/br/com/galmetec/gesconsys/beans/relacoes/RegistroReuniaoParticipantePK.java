package br.com.galmetec.gesconsys.beans.relacoes;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * Chave do participante de um registro de reunião: a sequência é única dentro do registro.
 */
@Data
@Embeddable
public class RegistroReuniaoParticipantePK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_registro", nullable = false)
	private Integer idRegistro;

	@Column(name = "seq_participante", nullable = false)
	private Integer sequencia;
}
