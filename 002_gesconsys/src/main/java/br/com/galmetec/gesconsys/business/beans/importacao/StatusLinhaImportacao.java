package br.com.galmetec.gesconsys.business.beans.importacao;

/**
 * Status de uma linha da importação após a validação.
 */
public enum StatusLinhaImportacao {
    /** Linha válida que ainda não existe no sistema. */
    NOVO,
    /** Linha que já existe no sistema. */
    JA_EXISTE,
    /** Linha inválida. */
    ERRO
}
