/*
 * Maps the integer status codes of a Kartado closing (baixa) to named constants with display
 * labels. fromCode does a linear scan over values(), and descricaoDe builds label text on top of
 * it.
 */
package br.com.galmetec.gesconsys.beans.kartado;

public enum TipoStatusBaixaKartado {

    ABERTO(0, "Aberto"),
    PENDENTE_BAIXA(1, "Baixa pendente"),
    BAIXADO(2, "Baixado"),
    ERRO_BAIXA(3, "Erro na baixa"),
    PENDENTE_REABERTURA(4, "Reabertura pendente"),
    ERRO_REABERTURA(5, "Erro na reabertura");


    private Integer code;
    private String descricao;

    TipoStatusBaixaKartado(Integer code, String descricao) {
        this.code = code;
        this.descricao = descricao;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getDescricao() {
        return this.descricao;
    }

    /**
     * A null code yields an empty string. A code with no matching constant, such as 7, yields
     * "Desconhecido (7)" instead of failing.
     */
    public static String descricaoDe(Integer code) {
        if (code == null) return "";
        TipoStatusBaixaKartado item = TipoStatusBaixaKartado.fromCode(code);
        return item != null ? item.getDescricao() : "Desconhecido (" + code + ")";
    }


    /**
     * Returns null for an unmatched code and also for null, because equals on a non-null Integer
     * is false for null.
     */
    public static TipoStatusBaixaKartado fromCode(Integer code) {
        for (TipoStatusBaixaKartado item : TipoStatusBaixaKartado.values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
