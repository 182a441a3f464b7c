/*
 * Declares the replacement of one responsible by another. The preview takes only the two ids,
 * while the actual replacement also takes a company and an area.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.shared.SubstituicaoResponsavelResumoVO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

/**
 * Substituição de um responsável por outro.
 */
public interface SubstituicaoResponsavelService {

    /** Prévia da substituição. */
    SubstituicaoResponsavelResumoVO previa(Integer idResponsavelAtual, Integer idResponsavelNovo);

    /**
     * Performs the replacement, limited to a company and an area, and may throw BusinessException.
     */
    SubstituicaoResponsavelResumoVO substituir(Integer idResponsavelAtual, Integer idResponsavelNovo,
            Integer idEmpresa, Integer idArea) throws BusinessException;
}
