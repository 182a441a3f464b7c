/*
 * Lists three kinds of history entry, each tied to a fixed integer code from 1 to 3.
 */
package br.com.galmetec.gesconsys.beans.pleito;

public enum TipoHistorico {

    PLEITO ( 1 ),
    COMENTARIO ( 2 ),
    CORRESPONDENCIA ( 3 );

    private Integer code;

    TipoHistorico(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
