package br.com.galmetec.gesconsys.beans.relacoes;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * Chave do anexo de um registro de informação: a sequência é única dentro do registro.
 */
@Data
@Embeddable
public class RegistroInformacaoAnexoPK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "oid_informacao", nullable = false)
	private Integer idInformacao;

	@Column(name = "seq_anexo", nullable = false)
	private Integer sequencia;
}
