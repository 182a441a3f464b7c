/*
 * Enumerates three pleito characteristic kinds, each with a one-letter code, a reference name and
 * a three-letter summary, plus linear lookups by letter.
 */
package br.com.galmetec.gesconsys.beans.pleito;

public enum TipoCaracteristicaPleito {

    INVESTIMENTO ('I', "Investimento",  "INV"),
    CUSTO_OPERACIONAL ('C', "CustoOperacional", "COP"),
    OUTROS ('O', "Outros",  "OUT");

    private Character code;
    private String referencia;
    private String resumo;

    TipoCaracteristicaPleito(Character code, String referencia, String resumo) {
        this.code = code;
        this.referencia = referencia;
        this.resumo = resumo;
    }

    public Character getCode() {
        return code;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getResumo() {
        return resumo;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches. An
     * unknown letter such as 'X' yields null. A null argument throws NullPointerException, since
     * code.equals is called on it.
     */
    public static TipoCaracteristicaPleito getFromCode(Character code) {

        for (TipoCaracteristicaPleito tipo : TipoCaracteristicaPleito.values()) {
            if (code.equals(tipo.getCode())) {
                return tipo;
            }
        }

        return null;
    }

    /**
     * Uses the same scan but returns the reference, so 'C' yields "CustoOperacional" and unknown
     * letters give null.
     */
    public static String getReferenciaFromCode(Character code) {

        for (TipoCaracteristicaPleito tipo : TipoCaracteristicaPleito.values()) {
            if (code.equals(tipo.getCode())) {
                return tipo.getReferencia();
            }
        }

        return null;
    }
}
