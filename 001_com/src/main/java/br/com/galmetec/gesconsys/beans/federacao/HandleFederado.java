package br.com.galmetec.gesconsys.beans.federacao;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Identificador opaco de um registro federado (empresa, demanda e versão), seguro para o caminho da URL.
 */
public final class HandleFederado {

    private HandleFederado() {
    }

    /** Codifica empresa, demanda e versão em Base64 URL sem preenchimento. */
    public static String encode(Integer idEmpresa, Integer idDemanda, Integer versao) {
        String chave = idEmpresa + ":" + idDemanda + ":" + versao;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(chave.getBytes(StandardCharsets.UTF_8));
    }
}
