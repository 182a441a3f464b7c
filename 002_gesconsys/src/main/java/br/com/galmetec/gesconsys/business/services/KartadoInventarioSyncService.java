package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioSync;

/**
 * Sync runs at most once per company at a time. A concurrent call for the same company returns
 * false instead of waiting.
 */
public interface KartadoInventarioSyncService {

	/** Sincroniza o inventário de todas as empresas com Kartado habilitado. */
	void sincronizar();

	/**
	 * Sincroniza o inventário de uma empresa específica. Se a empresa
	 * já tem sincronização em curso, a chamada é ignorada (retorna {@code false}).
	 *
	 * @return {@code true} se executou a sincronização; {@code false} se ignorada por já estar rodando.
	 */
	boolean sincronizarEmpresa(Integer idEmpresa);

	/** Situação da última sincronização de inventário da empresa. */
	KartadoInventarioSync getStatus(Integer idEmpresa);
}
