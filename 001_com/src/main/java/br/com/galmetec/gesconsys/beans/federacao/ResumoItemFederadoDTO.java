package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Nó do resumo agrupado do dashboard: as descrições do caminho até o nível, o nível (1 = raiz) e a contagem.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ResumoItemFederadoDTO(
        String status,
        String area,
        String tipo,
        String cidade,
        String rodovia,
        Integer nivel,
        Integer quantidade) {
}
