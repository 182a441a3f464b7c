package br.com.galmetec.gesconsys.vos;

import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;

import java.io.Serializable;

/**
 * Uma correspondência vinculada a uma obrigação. Identificada pela minuta ou,
 * na falta dela, pelo id da correspondência. <i>abaVinculos</i> indica se a
 * associação foi feita pela aba Vínculos; <i>status</i> indica o estado da
 * correspondência - juntos determinam se a associação exige reabrir o fluxo.
 */
public class VinculoObrigacaoVO implements Serializable {

	private static final long serialVersionUID = 4127893320618524411L;

	private Integer idCorrespondencia;
	private Integer seqObrigacao;
	private String nroMinuta;
	private String assunto;
	private boolean abaVinculos;
	private Integer status;

	public VinculoObrigacaoVO(Integer idCorrespondencia, Integer seqObrigacao, String nroMinuta, String assunto,
			Integer status) {
		// This constructor always sets abaVinculos to false, so isExigeReabrir then depends only
		// on status.
		this(idCorrespondencia, seqObrigacao, nroMinuta, assunto, status, false);
	}

	public VinculoObrigacaoVO(Integer idCorrespondencia, Integer seqObrigacao, String nroMinuta, String assunto,
			Integer status, boolean abaVinculos) {
		this.idCorrespondencia = idCorrespondencia;
		this.seqObrigacao = seqObrigacao;
		this.nroMinuta = nroMinuta;
		this.assunto = assunto;
		this.status = status;
		this.abaVinculos = abaVinculos;
	}

	/**
	 * Associação feita fora da aba Vínculos sobre correspondência fora de andamento
	 * exige reabrir o fluxo.
	 */
	public boolean isExigeReabrir() {
		// A null status never equals the ANDAMENTO code. It therefore counts as not in progress
		// and, outside the Vínculos tab, requires reopening.
		return !abaVinculos && !TipoStatusCorrespondencia.ANDAMENTO.getCode().equals(status);
	}

	public String getIdentificacao() {
		// A null or blank minuta falls back to the id; a null id yields the text "null".
		return (nroMinuta != null && !nroMinuta.isBlank()) ? nroMinuta : String.valueOf(idCorrespondencia);
	}

	public Integer getIdCorrespondencia() {
		return idCorrespondencia;
	}

	public Integer getSeqObrigacao() {
		return seqObrigacao;
	}

	public String getNroMinuta() {
		return nroMinuta;
	}

	public String getAssunto() {
		return assunto;
	}

	public boolean isAbaVinculos() {
		return abaVinculos;
	}

	public Integer getStatus() {
		return status;
	}
}
