/*
 * Short company summary with its id, type and both names; from returns null for a null company
 * instead of a record with empty fields.
 */
package br.com.galmetec.gesconsys.dto.geral;

import br.com.galmetec.gesconsys.beans.geral.Empresa;

public record EmpresaResumoDTO(
	    Integer id,
	    Integer tipoEmpresa,
	    String razaoSocial,
	    String nomeFantasia
) {

    public static EmpresaResumoDTO from(Empresa empresa) {
    	if (empresa == null) {
    		return null;
    	}
        return new EmpresaResumoDTO(
            empresa.getId(),
            empresa.getTipoEmpresa(),
            empresa.getRazaoSocial(),
            empresa.getNomeFantasia()
        );
    }
	
}
