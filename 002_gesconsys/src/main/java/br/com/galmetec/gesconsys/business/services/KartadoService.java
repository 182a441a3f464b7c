package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamento;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamentoAnexo;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamentoCreateVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoFotoVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioPageVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoRetentativaResultadoVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoSituacaoApontamentoVO;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * Integração Gesconsys ↔ Kartado.
 */
public interface KartadoService {

	/** Indica se a integração Kartado está habilitada para a empresa. */
	boolean isHabilitado(Integer idEmpresa);

	/** Indica se o usuário tem acesso à integração Kartado. */
	boolean usuarioTemAcessoKartado(Integer idEmpresa, Integer idUsuario);

	// ─── Catálogos ──────────────────────────────────────────────────────────────

	/** Classes de apontamento Kartado (key=uuid, value=nome). */
	List<KeyValue> listarClassesApontamento(Integer idEmpresa, TipoOrigemKartado tipoOrigem);

	/** Classes de inventário Kartado (key=uuid, value=rótulo). */
	List<KeyValue> listarClassesInventario(Integer idEmpresa);

	/** Rodovias disponíveis para o formulário. */
	List<String> listarRodoviasDisponiveis(Integer idEmpresa);

	// ─── Inventário ─────────────────────────────────────────────────────────────

	/** Lista uma página do inventário de uma classe no Kartado. */
	KartadoInventarioPageVO listarInventarios(Integer idEmpresa, String uuidClasse, String rodovia, Integer pagina,
											  Integer tamanhoPagina) throws BusinessException;

	// ─── Apontamentos (escrita) ─────────────────────────────────────────────────

	/** Cria o apontamento no Kartado e persiste o vínculo localmente. */
	KartadoApontamento criarApontamento(Integer idEmpresa, KartadoApontamentoCreateVO body, Integer idUsuario)
			throws BusinessException;

	/** Apontamentos Kartado vinculados à origem. */
	List<KartadoApontamento> findVinculos(Integer idEmpresa, TipoOrigemKartado tipoOrigem, Integer idOrigem);

	/** Exclui um vínculo de apontamento. */
	void excluirVinculo(Integer idEmpresa, Integer idApontamento, Integer idVinculo) throws BusinessException;

	/** Fotos de um ponto do inventário Kartado. */
	List<KartadoFotoVO> listarFotosInventario(Integer idEmpresa, String uuidInventario) throws BusinessException;

	// ─── Link de saída e ciclo de vida ──────────────────────────────────────────

	/** URL base do app Kartado para a empresa. */
	String getKartadoAppBaseUrl(Integer idEmpresa);

	/** Marca o(s) vínculo(s) da origem como pendente(s) de baixa. */
	void marcarPendenteBaixa(Integer idEmpresa, TipoOrigemKartado tipoOrigem, Integer idOrigem);

	/** Marca o(s) vínculo(s) da origem como pendente(s) de reabertura. */
	void marcarPendenteReabertura(Integer idEmpresa, TipoOrigemKartado tipoOrigem, Integer idOrigem);

	/** Executa a baixa do vínculo no Kartado. */
	void darBaixa(Integer idEmpresa, KartadoApontamento v);

	/** Executa a reabertura do vínculo no Kartado. */
	void reabrirApontamento(Integer idEmpresa, KartadoApontamento v);

	/** Reprocessa um vínculo junto ao Kartado. */
	void reprocessarVinculo(Integer idEmpresa, KartadoApontamento vinculo);

	// ─── Anexos ─────────────────────────────────────────────────────────────────

	/** Enfileira para upload os anexos do protocolo. */
	void enfileirarAnexosProtocolo(Integer idEmpresa, Integer idProtocolo);

	/** Enfileira para upload os anexos do apontamento. */
	void enfileirarAnexosProtocoloApontamento(Integer idEmpresa, Integer idApontamento);

	/** Envia UM anexo ao apontamento Kartado. */
	void enviarAnexo(Integer idEmpresa, KartadoApontamentoAnexo anexo);

	// ─── Reconciliação e retentativas ───────────────────────────────────────────

	/** Processa as pendências de integração com o Kartado. */
	void processarPendencias();

	/** Retentativa manual da baixa. Retorna {@code true} em sucesso. */
	boolean retryBaixaManual(Integer idEmpresa, Integer idApontamento) throws BusinessException;

	/** Situação de cada apontamento, indexada por id do vínculo. */
	Map<Integer, KartadoSituacaoApontamentoVO> montarSituacoes(Integer idEmpresa,
			List<KartadoApontamento> vinculos);

	/**
	 * Retentativa manual de uma etapa do apontamento.
	 *
	 * @param tipo etapa a retentar
	 * @return desfecho para a UI
	 */
	KartadoRetentativaResultadoVO retentarManual(Integer idEmpresa, Integer idApontamento,
			Integer tipo) throws BusinessException;
}
