/*
 * Serializable carrier for one dated calendar entry of an obligation. It holds company, obligation
 * and sequence identifiers, the date, name, description, a numeric status with a text form, and a
 * classification. It has no behaviour beyond accessors and a toString that lists every field.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import java.io.Serializable;
import java.time.LocalDate;

public class CalendarioObrigacaoVO implements Serializable {
	
	private static final long serialVersionUID = -7885216247277748561L;
	private Integer idEmpresa;
	private Integer idObrigacao;
	/**
	 * Together with idEmpresa and idObrigacao, this identifies the entry, but the class does not
	 * enforce any uniqueness.
	 */
	private Integer seqLancamento;
	private LocalDate data;
	private String nome;
	private String descricao;
	/**
	 * Nothing in the class keeps this text in step with the numeric status, so each must be set on
	 * its own.
	 */
	private String statusTxt;
	private Integer status;
	private String classificacao;
	
	public Integer getIdEmpresa() {
		return idEmpresa;
	}
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}
	public Integer getIdObrigacao() {
		return idObrigacao;
	}
	public void setIdObrigacao(Integer idObrigacao) {
		this.idObrigacao = idObrigacao;
	}
	public Integer getSeqLancamento() {
		return seqLancamento;
	}
	public void setSeqLancamento(Integer seqLancamento) {
		this.seqLancamento = seqLancamento;
	}
	public LocalDate getData() {
		return data;
	}
	public void setData(LocalDate data) {
		this.data = data;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public String getStatusTxt() {
		return statusTxt;
	}
	public void setStatusTxt(String statusTxt) {
		this.statusTxt = statusTxt;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getClassificacao() {
		return classificacao;
	}
	public void setClassificacao(String classificacao) {
		this.classificacao = classificacao;
	}
	/**
	 * Nulls appear as the text null, and the date prints in ISO form, for example 2024-03-05.
	 */
	@Override
	public String toString() {
		return "CalendarioObrigacaoVO [idEmpresa=" + idEmpresa + ", idObrigacao=" + idObrigacao + ", seqLancamento="
				+ seqLancamento + ", data=" + data + ", nome=" + nome + ", descricao=" + descricao + ", statusTxt="
				+ statusTxt + ", status=" + status + ", classificacao=" + classificacao + "]";
	}	 
}
