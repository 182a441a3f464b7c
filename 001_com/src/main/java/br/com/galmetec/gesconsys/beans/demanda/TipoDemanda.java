/*
 * Maps the two demand kinds to their integer codes, 1 and 2.
 */
package br.com.galmetec.gesconsys.beans.demanda;

public enum TipoDemanda {
	DEMANDA(1),
	FAIXA_DOMINIO(2);
	
	private Integer code;

    private TipoDemanda(Integer code) {
        this.code = code;
    }
    
    public Integer getCode() {
		return code;
	}
    
    /**
     * Returns null for a null or unmatched code, since item.code.equals(null) is false;
     * fromCode(2) yields FAIXA_DOMINIO.
     */
    public static TipoDemanda fromCode(Integer code) {
        for (TipoDemanda item : TipoDemanda.values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
