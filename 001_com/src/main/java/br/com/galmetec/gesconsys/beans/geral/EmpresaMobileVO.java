/*
 * Flattened copy of a company's site, concession and contract fields plus a list of structure
 * entries, built by fromEmpresa.
 */
package br.com.galmetec.gesconsys.beans.geral;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
public class EmpresaMobileVO {

	private String site;
	private String trecho;
	private String extensaoTrecho;
	private LocalDate dataAssinatura;
	private LocalDate inicioConcessao;
	private LocalDate inicioCobranca;
	private String compromissos;
	private LocalDate reajuste;
	private List<EmpresaEstruturaAnexoMobileVO> estruturas;

	/**
	 * Copies eight Empresa fields one by one. estruturas is not filled and stays null until the
	 * caller sets it. A null empresa throws NullPointerException at the first getter.
	 */
	public static EmpresaMobileVO fromEmpresa(Empresa empresa) {
		var dest = new EmpresaMobileVO();

		dest.setSite(empresa.getWebSite());
		dest.setTrecho(empresa.getTrechoConcedido());
		dest.setExtensaoTrecho(empresa.getExtensaoTrecho());
		dest.setDataAssinatura(empresa.getDatAssinaturaContrato());
		dest.setInicioConcessao(empresa.getDatInicioConcessao());
		dest.setInicioCobranca(empresa.getDatInicioCobranca());
		dest.setCompromissos(empresa.getCompromissoContrato());
		dest.setReajuste(empresa.getDatReajusteTarifa());

		return dest;
	}

}
