package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.shared.SubstituicaoResponsavelResumoVO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

/**
 * Substituição de um responsável por outro.
 */
public interface SubstituicaoResponsavelService {

    /** Prévia da substituição. */
    SubstituicaoResponsavelResumoVO previa(Integer idEmpresa, Integer idResponsavelOrigem);

    /**
     * Unlike previa, this also takes the new responsible and the executing user, and it may refuse
     * with a BusinessException.
     */
    SubstituicaoResponsavelResumoVO substituir(Integer idEmpresa, Integer idResponsavelOrigem,
            Integer idResponsavelDestino, Integer idUsuarioExec) throws BusinessException;
}
