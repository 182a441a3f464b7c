package br.com.galmetec.gesconsys.business.helper;

import org.springframework.web.util.HtmlUtils;

/**
 * Monta a descrição pré-preenchida de um anexo de abertura, nas variantes texto e
 * HTML: rótulo (tipo do arquivo anexo, com "Anexo" como fallback) e nome do arquivo,
 * ambos com escape HTML.
 */
public final class DescricaoAnexoAbertura {

    static final String ROTULO_SEM_TIPO = "Anexo";

    private DescricaoAnexoAbertura() {
    }

    /** Texto sem formatação: "Rótulo: nome do arquivo anexo". */
    public static String texto(String nomeTipoArquivo, String nomeArquivo) {
        // The plain variant is escaped too, so a name like "a&b.pdf" comes out as "a&amp;b.pdf".
        return escapar(rotulo(nomeTipoArquivo)) + ": " + escapar(nome(nomeArquivo));
    }

    /** HTML equivalente: parágrafo com o rótulo em negrito. */
    public static String html(String nomeTipoArquivo, String nomeArquivo) {
        return "<p><strong>" + escapar(rotulo(nomeTipoArquivo)) + "</strong>: "
                + escapar(nome(nomeArquivo)) + "</p>";
    }

    // Escape HTML do valor.
    private static String escapar(String valor) {
        return HtmlUtils.htmlEscape(valor, "UTF-8");
    }

    // Tipo do arquivo, ou "Anexo" quando ausente.
    private static String rotulo(String nomeTipoArquivo) {
        // A null or blank type falls back to "Anexo"; other types are trimmed.
        return nomeTipoArquivo == null || nomeTipoArquivo.isBlank()
                ? ROTULO_SEM_TIPO
                : nomeTipoArquivo.trim();
    }

    private static String nome(String nomeArquivo) {
        // A null name yields an empty name, giving e.g. "Anexo: ".
        return nomeArquivo == null ? "" : nomeArquivo.trim();
    }
}
