/*
 * Plain mutable holder that pairs an Anexo with the id of a Licenca. It has no validation, and its
 * toString prints both fields.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import br.com.galmetec.gesconsys.beans.ged.Anexo;

public class LicencaAnexoImportacaoVO {
	
	private Anexo anexo;

	private Integer idLicenca;

	public Anexo getAnexo() {
		return anexo;
	}

	public void setAnexo(Anexo anexo) {
		this.anexo = anexo;
	}

	public Integer getIdLicenca() {
		return idLicenca;
	}

	public void setIdLicenca(Integer idLicenca) {
		this.idLicenca = idLicenca;
	}

	@Override
	public String toString() {
		return "LicencaAnexoImportacaoVO [anexo=" + anexo + ", idLicenca=" + idLicenca + "]";
	}
	
}
