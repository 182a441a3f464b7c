/*
 * Mutable value object for one structure or attachment entry. It carries its type, id, name and
 * the parent structure id, plus seqAnexo, mimeType and extensao describing a file.
 */
package br.com.galmetec.gesconsys.beans.geral;

public class EmpresaEstruturaAnexoMobileVO {

	private String tipo;
	private Integer idEstrutura;
	private String nome;
	private Integer idEstruturaPai;
	private Integer seqAnexo;
	private String mimeType;
	private String extensao;

	/**
	 * The only constructor takes tipo, and every other field stays null until its setter is
	 * called. There is no no-argument constructor.
	 */
	public EmpresaEstruturaAnexoMobileVO(String tipo) {
		this.tipo = tipo;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Integer getIdEstrutura() {
		return idEstrutura;
	}

	public void setIdEstrutura(Integer idEstrutura) {
		this.idEstrutura = idEstrutura;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Integer getIdEstruturaPai() {
		return idEstruturaPai;
	}

	public void setIdEstruturaPai(Integer idEstruturaPai) {
		this.idEstruturaPai = idEstruturaPai;
	}

	public Integer getSeqAnexo() {
		return seqAnexo;
	}

	public void setSeqAnexo(Integer seqAnexo) {
		this.seqAnexo = seqAnexo;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getExtensao() {
		return extensao;
	}

	public void setExtensao(String extensao) {
		this.extensao = extensao;
	}

	@Override
	public String toString() {
		// Prints all seven fields, showing any unset one as null.
		return "EmpresaEstruturaAnexoMobileVO [tipo=" + tipo + ", idEstrutura=" + idEstrutura + ", nome=" + nome
				+ ", idEstruturaPai=" + idEstruturaPai + ", seqAnexo=" + seqAnexo + ", mimeType=" + mimeType
				+ ", extensao=" + extensao + "]";
	}

}
