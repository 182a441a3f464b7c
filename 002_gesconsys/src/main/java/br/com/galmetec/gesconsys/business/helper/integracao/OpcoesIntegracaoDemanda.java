package br.com.galmetec.gesconsys.business.helper.integracao;

/**
 * Opções de exposição aplicadas aos dados de demandas na integração BI.
 *
 * @param exporPii indica se dados pessoais podem ser enviados sem máscara
 * @param incluirHistoricoInterno indica se movimentações internas podem ser publicadas
 */
public record OpcoesIntegracaoDemanda(boolean exporPii, boolean incluirHistoricoInterno) {

    /**
     * Retorna a configuração restritiva.
     *
     * <p>PII aparece mascarada e histórico interno permanece oculto.</p>
     */
    public static OpcoesIntegracaoDemanda restritiva() {
        // Both flags are false. This has the same PII effect as passing null options to the
        // mapper.
        return new OpcoesIntegracaoDemanda(false, false);
    }
}
