package br.com.galmetec.gesconsys.business.beans.importacao;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Representa uma linha da planilha do modo Cadastro. O campo {@code status}
 * indica se a linha e nova, ja existe ou tem erro. {@code linha} e o numero da
 * linha na planilha.
 *
 * @param <T> entidade correspondente (DemandaObjetivo, DemandaTipo, ...)
 */
@Data
@NoArgsConstructor
@Accessors(chain = false)
public class LinhaCadastroVO<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive int, so the no-arg constructor leaves it at 0 rather than null.
	 */
	private int linha;
	private T entidade;
	private StatusLinhaImportacao status;
	private String mensagem;
	private String chaveNatural;
	private String chaveCorrelacao;

	public LinhaCadastroVO(int linha, T entidade, StatusLinhaImportacao status, String chaveNatural) {
		this.linha = linha;
		this.entidade = entidade;
		this.status = status;
		this.chaveNatural = chaveNatural;
	}

	/**
	 * Delegates so both constructors set the same four fields; the shorter one leaves mensagem
	 * null.
	 */
	public LinhaCadastroVO(int linha, T entidade, StatusLinhaImportacao status, String chaveNatural, String mensagem) {
		this(linha, entidade, status, chaveNatural);
		this.mensagem = mensagem;
	}

	public boolean isNovo() {
		// The constant is on the left, so a null status makes all three checks return false
		// instead of throwing.
		return StatusLinhaImportacao.NOVO.equals(status);
	}

	public boolean isErro() {
		return StatusLinhaImportacao.ERRO.equals(status);
	}

	public boolean isJaExiste() {
		return StatusLinhaImportacao.JA_EXISTE.equals(status);
	}

}
