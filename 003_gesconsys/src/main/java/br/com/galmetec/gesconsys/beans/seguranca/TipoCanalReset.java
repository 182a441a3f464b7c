package br.com.galmetec.gesconsys.beans.seguranca;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;

/**
 * Canal (sistema) que originou a solicitacao de reset de senha. Define como o
 * link e construido no e-mail (o contexto do frontend de cada sistema e o
 * caminho da tela de redefinicao).
 */
public enum TipoCanalReset {

	// OBS: a sigla e gravada em usuario_reset_token.des_canal (tamanho 3); todas
	//      devem caber em 3 caracteres.
	GES("GES", "Gesconsys",            TipoRefCode.URL_WEBAPP_CONTEXT,      "/pages/redefinirSenha.xhtml?token=", TipoModulo.SEGURANCA.getSigla()),
	/**
	 * The trailing slash matters: the token is appended right after the path to form
	 * .../resetConfirm/{token}.
	 */
	DEM("DEM", "SisDemanda",           TipoRefCode.URL_SISDEMANDA_CONTEXT,  "/resetConfirm/",                    TipoModulo.DEMANDAS.getSigla()),
	FXD("FXD", "Faixa de Domínio",     TipoRefCode.URL_FAIXADOMINIO_CONTEXT,"/resetConfirm/",                    TipoModulo.FAIXA_DOMINIO.getSigla());

	/** Sigla gravada em usuario_reset_token.des_canal. */
	private final String sigla;
	/** Nome exibido no e-mail como ponto de origem da solicitacao. */
	private final String rotuloEmail;
	/** Chave com o contexto base do frontend do sistema de origem. */
	private final TipoRefCode refCodeUrl;
	/** Caminho da tela de redefinicao, anexado ao contexto. <br>
	 *  Gesconsys: parametro (?token=...); demais modulos: caminho (.../resetConfirm/{token}). */
	private final String pathRedefinicao;
	/** Modulo de origem do e-mail. */
	private final String origemEmail;

	/**
	 * origemEmail is read from TipoModulo while the constants are built, and stays fixed after
	 * that because the field is final.
	 */
	private TipoCanalReset(String sigla, String rotuloEmail, TipoRefCode refCodeUrl,
	                       String pathRedefinicao, String origemEmail) {
		this.sigla = sigla;
		this.rotuloEmail = rotuloEmail;
		this.refCodeUrl = refCodeUrl;
		this.pathRedefinicao = pathRedefinicao;
		this.origemEmail = origemEmail;
	}

	public String getSigla() {
		return sigla;
	}
	public String getRotuloEmail() {
		return rotuloEmail;
	}
	public TipoRefCode getRefCodeUrl() {
		return refCodeUrl;
	}
	public String getPathRedefinicao() {
		return pathRedefinicao;
	}
	public String getOrigemEmail() {
		return origemEmail;
	}

	/**
	 * Exact, case-sensitive match on the stored code. Null, empty or unknown codes all return
	 * null, so callers must handle a missing channel.
	 */
	public static TipoCanalReset fromSigla(String sigla) {
		if (sigla == null || sigla.isEmpty()) { return null; }
		for (TipoCanalReset item : TipoCanalReset.values()) {
			if (item.getSigla().equals(sigla)) { return item; }
		}
		return null;
	}
}
