/*
 * Names four kinds of success-possibility assessment, each identified by a one-letter code. This
 * enum has no lookup from a letter back to its constant.
 */
package br.com.galmetec.gesconsys.beans.pleito;

public enum TipoPossibilidadeExito {

    ADMINISTRATIVO('A'),
    JURIDICO('J'),
    DISPONIBILIDADE('D'),
    COMPLEXIDADE ('C');

    private Character code;

    TipoPossibilidadeExito(Character code) {
        this.code = code;
    }

    public Character getCode() {
        return code;
    }
}
