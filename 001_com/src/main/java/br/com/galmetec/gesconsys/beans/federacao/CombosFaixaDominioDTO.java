package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Opções dos combos de filtro e edição fornecidas pela origem.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CombosFaixaDominioDTO(
        List<ItemComboDTO> areas,
        List<ObjetivoFederadoDTO> objetivos,
        List<TipoFederadoDTO> tipos,
        List<StatusFederadoDTO> status,
        List<CidadeFederadaDTO> cidades,
        List<RodoviaFederadaDTO> rodovias,
        List<AreaEmpresaFederadaDTO> areasEmpresa,
        List<OpcaoDTO> sentidos,
        List<OpcaoDTO> faixas) {
}
