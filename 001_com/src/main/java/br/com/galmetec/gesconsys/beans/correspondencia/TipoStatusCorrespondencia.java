/*
 * Correspondence statuses, each pairing the integer stored in ind_status with a description, plus
 * lookup by code and a four-letter abbreviation; Lombok generates getCode and getDescricao.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import lombok.Getter;

@Getter
public enum TipoStatusCorrespondencia {

    ANDAMENTO(0, "Em Andamento"),
    REVISAO_RESPOSTA(1, "Revisão das respostas"),
    PROTOCOLADO(2, "Protocolado"),
    NAO_PROTOCOLADO(3, "Encerrado sem protocolo"),
    REPROVADO(4, "Reprovado"),
    ENCERRADO(5, "Encerrado"),
    ENVIO_PROTOCOLO(6, "Envio Protocolo");

    private Integer code;
    private String descricao;

    private TipoStatusCorrespondencia(Integer code, String descricao) {
        this.code = code;
        this.descricao = descricao;
    }

    /**
     * Returns null for a null or unmatched code, for example 7.
     */
    public static TipoStatusCorrespondencia fromCode(Integer code) {
        for (TipoStatusCorrespondencia b : TipoStatusCorrespondencia.values()) {
            if (b.code.equals(code)) {
                return b;
            }
        }
        return null;
    }


    public String getSigla() {
        // Keys on the literal numbers rather than the constants, so a new constant needs its own
        // case here or its abbreviation is null.
        return switch (code) {
            case 0 -> "ANDA";
            case 1 -> "REVR";
            case 2 -> "PROT";
            case 3 -> "NPRT";
            case 4 -> "REPR";
            case 5 -> "ENCE";
            case 6 -> "EVPT";
            default -> null;
        };
    }
}
