/*
 * Lists three execution states, each with an integer code from 1 to 3 and the same letters N, E
 * and C that TipoStatusCaracteristicaPleito uses.
 */
package br.com.galmetec.gesconsys.beans.pleito;

public enum TipoStatusExecucao {

    NAO_INICIADA (1, 'N'),
    EM_EXECUCAO (2, 'E'),
    CONCLUIDA (3, 'C');

    private Integer code;
    private Character referencia;

    TipoStatusExecucao(Integer code, Character referencia) {
        this.code = code;
        this.referencia = referencia;
    }

    public Integer getCode() {
        return code;
    }

    public Character getReferencia() {
        return referencia;
    }
    
    /**
     * Matches by integer value through Integer.equals, so 2 yields "Em execução" and 4 yields
     * null. A null argument throws NullPointerException, because code.equals is called on it.
     */
    public static String getFullDescription(Integer code) {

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
