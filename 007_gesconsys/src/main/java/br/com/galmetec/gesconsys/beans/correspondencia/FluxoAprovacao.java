/*
 * Kinds of approval flow, parallel or sequential, each carrying the one-character code that
 * getCode returns.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

public enum FluxoAprovacao {

    PARALELA('P'),
    SEQUENCIAL('S');
    
    private Character code;
    
    private FluxoAprovacao(Character code) {
        this.code = code;
    }
    
    public Character getCode() {
        return code;
    }

}
