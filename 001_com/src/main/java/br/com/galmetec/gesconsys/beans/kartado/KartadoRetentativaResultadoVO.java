package br.com.galmetec.gesconsys.beans.kartado;

/**
 * Resultado de uma retentativa de aviso.
 *
 * @param sucessos quantidade de retentativas bem-sucedidas
 * @param falhas   quantidade de retentativas que falharam
 * @param naoTentados quantidade de avisos que não foram tentados
 * @param kartadoSemResposta indica que o Kartado não respondeu
 */
public record KartadoRetentativaResultadoVO(int sucessos, int falhas, int naoTentados, boolean kartadoSemResposta) {

    /**
     * For example, 2 successes, 1 failure and 3 not tried give 6.
     */
    public int total() {
        return sucessos + falhas + naoTentados;
    }

    /**
     * Ignores kartadoSemResposta, so that flag alone still counts as nothing to retry.
     */
    public boolean nadaParaRetentar() {
        return total() == 0;
    }
}
