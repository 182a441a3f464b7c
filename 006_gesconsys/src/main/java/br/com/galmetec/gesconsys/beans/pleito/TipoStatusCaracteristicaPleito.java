/*
 * Lists three execution states for a pleito characteristic, keyed by letter code.
 */
package br.com.galmetec.gesconsys.beans.pleito;

public enum TipoStatusCaracteristicaPleito {

    NAO_INICIADA ('N'),
    EM_EXECUCAO ('E'),
    CONCLUIDA ('C');

    private Character code;

    TipoStatusCaracteristicaPleito(Character code) {
        this.code = code;
    }

    public Character getCode() {
        return code;
    }
    
    /**
     * Compares the letter against each constant in turn, so 'E' yields "Em execução". An unmatched
     * letter gives null, and a null argument throws NullPointerException.
     */
    public static String getFullDescription(Character code) {

        if (code.equals(NAO_INICIADA.getCode())) {
            return "Não iniciada";
        }
        if (code.equals(EM_EXECUCAO.getCode())) {
            return "Em execução";
        }
        if (code.equals(CONCLUIDA.getCode())) {
            return "Concluída";
        }

        return null;
    }
}
