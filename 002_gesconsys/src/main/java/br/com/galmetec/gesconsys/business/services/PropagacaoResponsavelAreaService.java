package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.shared.PropagacaoResponsavelAreaResumoVO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

/**
 * Serviço de propagação de responsáveis de área seguindo o padrão Prévia → Propagar.
 */
public interface PropagacaoResponsavelAreaService {

	/**
	 * Preview step. Takes the same scope as propagar, without a new responsible, and declares no
	 * BusinessException.
	 */
	PropagacaoResponsavelAreaResumoVO previa(Integer codigoEmpresa, Integer codigoArea, Integer responsavelAntigo);

	/**
	 * Apply step. Pass the same empresa, area and old responsible that were previewed.
	 */
	PropagacaoResponsavelAreaResumoVO propagar(Integer codigoEmpresa, Integer codigoArea, Integer responsavelAntigo,
		Integer novoResponsavel, Integer codigoUsuario) throws BusinessException;
}
