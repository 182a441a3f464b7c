/*
 * Fixed set of faixa values, each carrying a short text code that getCode returns.
 */
package br.com.galmetec.gesconsys.beans.shared;

public enum TipoFaixa {
    
    FAIXA_1("1"),
    FAIXA_2("2"),
    FAIXA_3("3"),
    FAIXA_4("4"),
    FAIXA_5("5"),
    FAIXA_6("6"),
    ACOSTAMENTO_INTERNO("Acost. Interno"),
    ACOSTAMENTO_EXTERNO("Acost. Externo");

    private String text;
    
    TipoFaixa(String code) {
        this.text = code;
    }

    public String getCode(){
        return this.text;
    }

	/**
	 * Matches the input against the constant name given by toString, such as "FAIXA_1", not
	 * against the code "1". Any input that does not match, null included, returns null.
	 */
	public static TipoFaixa fromText(String faixaTxt) {
		for (TipoFaixa b : TipoFaixa.values()) {
			if (b.toString().equals(faixaTxt)) {
				return b;
			}
		}
		return null;
	}
    
}
