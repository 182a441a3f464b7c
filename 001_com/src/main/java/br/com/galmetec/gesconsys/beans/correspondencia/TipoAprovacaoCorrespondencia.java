/*
 * Approval stages of a correspondence, each tied to the integer stored in ind_status_aprovacao,
 * with lookup from that integer and a display label per stage.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

public enum TipoAprovacaoCorrespondencia {

    AGUARDANDO_MINUTA(0),
    MINUTA_INCLUIDA(1),
    AGUARDANDO_APROVACAO(2),
    AGUARDANDO_PROTOCOLO(3);

    private Integer code;

    private TipoAprovacaoCorrespondencia(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Linear scan over the constants; a null or unknown code returns null, since equals never
     * matches null.
     */
    public static TipoAprovacaoCorrespondencia fromInteger(Integer code) {
        for (TipoAprovacaoCorrespondencia b : TipoAprovacaoCorrespondencia.values()) {
            if (b.code.equals(code)) {
                return b;
            }
        }
        return null;
    }

    public String getDesc(){
        switch (this){
            case AGUARDANDO_MINUTA:
                return "Aguardando Minuta";
            case MINUTA_INCLUIDA:
                return "Minuta Incluída";
            case AGUARDANDO_APROVACAO:
                return "Aguardando Aprovação";
            case AGUARDANDO_PROTOCOLO:
                return "Aguardando Protocolo";
        }
        // Reached only if a constant has no case above.
        return "";
    }


}
