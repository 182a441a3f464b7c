package br.com.galmetec.gesconsys.vos;

import java.io.Serializable;

/**
 * Um vínculo impeditivo à exclusão: um registro que ainda referencia o item a
 * excluir. <i>tipo</i> identifica a entidade, <i>descricao</i> a descreve e
 * <i>href</i> aponta para a tela correspondente.
 */
public class VinculoExclusaoVO implements Serializable {

	private static final long serialVersionUID = -2286041937215590732L;

	private String tipo;
	private String descricao;
	private String href;

	/**
	 * Fields are set only here and have no setters, so an instance does not change after
	 * construction.
	 */
	public VinculoExclusaoVO(String tipo, String descricao, String href) {
		this.tipo = tipo;
		this.descricao = descricao;
		this.href = href;
	}

	public String getTipo() {
		return tipo;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getHref() {
		return href;
	}
}
