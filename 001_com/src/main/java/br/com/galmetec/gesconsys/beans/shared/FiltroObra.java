package br.com.galmetec.gesconsys.beans.shared;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;

/**
 * Classe auxiliar FiltroObra - Parâmetros de filtragem de obras
 */
@Data
public class FiltroObra implements Serializable
{
    /**
     * Identificador serial da classe.
     */
    private static final long serialVersionUID = 6988026755876074178L;

    /**
     * Data inicial da pesquisa
     */
    private LocalDate dataInicial;

    /**
     * Data final da pesquisa
     */
    private LocalDate dataFinal;

    /**
     * Tipo de obra para pesquisa
     */
    private Integer tipoObra;

    /**
     * Identificador da Empresa ao qual a obra está associada
     */
    private Integer idEmpresa;
}
