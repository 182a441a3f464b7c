/*
 * Carries several licence ids with one company and Obra id.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import java.util.List;

import lombok.Data;

@Data
public class LicencaObraVO {
	
	private List<Integer> licencas;
	
	private Integer idEmpresa;
	
	private Integer idObra;

}
