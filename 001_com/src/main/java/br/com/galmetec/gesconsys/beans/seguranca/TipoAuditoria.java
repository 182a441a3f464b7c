package br.com.galmetec.gesconsys.beans.seguranca;

/**
 * Lists two audit categories, each carrying a one-character code returned by getTipo.
 */
public enum TipoAuditoria {
	
	INFRAESTRUTURA('I'),
	REGRA_NEGOCIO('R');
	
	private Character tipo;
	 
	 private TipoAuditoria(Character tipo) {
	  this.tipo = tipo;
	 }
	 
	 public Character getTipo() {
	  return tipo;
	 }

}
