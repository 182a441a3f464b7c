/*
 * Contract for the external demand integration: key authentication, cursor-paged demand reads and
 * issuing a company credential.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.integracao.IntegracaoCredencial;
import br.com.galmetec.gesconsys.beans.integracao.dto.CredencialCriadaDTO;
import br.com.galmetec.gesconsys.beans.integracao.dto.LoteDemandasIntegracaoDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

public interface IntegracaoDemandaService {

    /**
     * Expects the full key the client sent, prefix included; the implementation returns null on
     * any failure instead of throwing.
     */
    IntegracaoCredencial autenticar(String chaveComPrefixo);
    
    /**
     * The cursor is an opaque string that the previous response returned as its next cursor.
     */
    LoteDemandasIntegracaoDTO consultarPorCursor(IntegracaoCredencial credencial, String cursor) throws BusinessException;

    // ===== Gerenciamento da credencial da conta =====

    CredencialCriadaDTO criarCredencial(Integer idEmpresa, String descricao, Integer diasParaExpirar) throws BusinessException;
    
}
