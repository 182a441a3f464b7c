/*
 * Lists lancamento statuses, each with a fixed Integer code from 0 to 4 and a display label, and
 * turns stored codes back into constants through fromInteger.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

public enum TipoStatusLancamentoObrigacao {
	
	PENDENTE( 0 ),
	INTEGRADO( 1 ),
	PROTOCOLADO( 2 ),
	ENCERRADO( 3 ),
	CANCELADO( 4 );
	
	private Integer code;
	
	private TipoStatusLancamentoObrigacao( Integer code ) {
		this.code = code;
	}

	public Integer getCode() {
		return this.code;
	}
	
	/**
	 * Scans values() in order. An unknown code or null returns null rather than throwing.
	 */
	public static TipoStatusLancamentoObrigacao fromInteger( Integer code ) {
		for ( TipoStatusLancamentoObrigacao b : TipoStatusLancamentoObrigacao.values() ) {
			if ( b.code.equals( code ) )
				return b;
		}
		return null;
	}
	
	public String getDesc( ) {
		switch ( this ) {
		case PENDENTE:
			return "Pendente";

		case INTEGRADO:
			return "Integrado";

		case PROTOCOLADO:
			return "Protocolado";	

		case ENCERRADO:
			return "Encerrado";
			
		case CANCELADO:
			return "Cancelado";	

		default:
			return "";
		}
	}
}
