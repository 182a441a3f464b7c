/*
 * Mutable bean describing a file and when it was signed: owning company, module and module item,
 * file name, description, type and extension, size, uuid and signing time. Every field starts
 * null, and each getter returns exactly what its setter stored, with no validation or conversion.
 */
package br.com.galmetec.gesconsys.vos;

import java.time.LocalDateTime;

public class VerificaAssinaturaVO {

	private String empresa;
	private String modulo;
	private String itemModulo;
	private String nomeArquivo;
	private String descricaoArquivo;
	private String tipoArquivo;
	private String extensaoArquivo;
	/**
	 * Boxed, so a size that was never set stays null instead of 0.
	 */
	private Integer tamanho;
	private String uuid;
	/**
	 * LocalDateTime carries no time zone, so the moment has meaning only in the zone its producer
	 * used.
	 */
	private LocalDateTime datHorAssinatura;
	
	public String getEmpresa() {
		return empresa;
	}
	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}
	public String getModulo() {
		return modulo;
	}
	public void setModulo(String modulo) {
		this.modulo = modulo;
	}
	public String getItemModulo() {
		return itemModulo;
	}
	public void setItemModulo(String itemModulo) {
		this.itemModulo = itemModulo;
	}
	public String getNomeArquivo() {
		return nomeArquivo;
	}
	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}
	public String getDescricaoArquivo() {
		return descricaoArquivo;
	}
	public void setDescricaoArquivo(String descricaoArquivo) {
		this.descricaoArquivo = descricaoArquivo;
	}
	public String getTipoArquivo() {
		return tipoArquivo;
	}
	public void setTipoArquivo(String tipoArquivo) {
		this.tipoArquivo = tipoArquivo;
	}
	public String getExtensaoArquivo() {
		return extensaoArquivo;
	}
	public void setExtensaoArquivo(String extensaoArquivo) {
		this.extensaoArquivo = extensaoArquivo;
	}
	public Integer getTamanho() {
		return tamanho;
	}
	public void setTamanho(Integer tamanho) {
		this.tamanho = tamanho;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public LocalDateTime getDatHorAssinatura() {
		return datHorAssinatura;
	}
	public void setDatHorAssinatura(LocalDateTime datHorAssinatura) {
		this.datHorAssinatura = datHorAssinatura;
	}
	/**
	 * Lists all ten fields in declaration order; unset ones print as the text null through string
	 * concatenation.
	 */
	@Override
	public String toString() {
		return "VerificaAssinaturaVO [empresa=" + empresa + ", modulo=" + modulo + ", itemModulo=" + itemModulo
				+ ", nomeArquivo=" + nomeArquivo + ", descricaoArquivo=" + descricaoArquivo + ", tipoArquivo="
				+ tipoArquivo + ", extensaoArquivo=" + extensaoArquivo + ", tamanho=" + tamanho + ", uuid=" + uuid
				+ ", datHorAssinatura=" + datHorAssinatura + "]";
	}
}
