/*
 * Holds one record of seven nullable fields: a type string given at construction, an id, a name, a
 * parent id, an attachment sequence number, a MIME type and a file extension. All fields except
 * the type are filled through setters after construction. No field is checked or derived from
 * another.
 */
package br.com.galmetec.gesconsys.ged.beans;

public class EmpresaEstruturaAnexoMobileVO {
	
	private String tipo;
	private Integer idEstrutura;
	private String nome;
	private Integer idEstruturaPai;
	private Integer seqAnexo;
	private String mimeType;
	private String extensao;
	
	/**
	 * Only tipo is set here, so the six other fields stay null until their setters run.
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
		// Null fields appear as the text "null" through string concatenation, not as empty text.
		return "EmpresaEstruturaAnexoMobileVO [tipo=" + tipo + ", idEstrutura=" + idEstrutura + ", nome=" + nome
				+ ", idEstruturaPai=" + idEstruturaPai + ", seqAnexo=" + seqAnexo + ", mimeType=" + mimeType
				+ ", extensao=" + extensao + "]";
	}
	
}
