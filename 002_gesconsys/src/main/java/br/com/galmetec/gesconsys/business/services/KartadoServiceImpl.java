/*
 * Keeps Kartado reportings in step with their origins, which are correspondences or right-of-way
 * demands. criarApontamento validates the request, creates the reporting through KartadoApiClient
 * and stores a local link row as ABERTO. It then tries the inventory link and, for
 * correspondences, queues the protocol letters. Each remote step (status change, inventory link,
 * attachment upload) raises its own attempt counter, writes success or a truncated error onto the
 * row and saves it. A ResourceAccessException is rethrown only after that save, so callers can
 * stop calling a Kartado that does not answer. The marcarPendente methods, processarPendencias and
 * both manual retries all reuse these same step methods.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamento;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamentoAnexo;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamentoCreateVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoFotoVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioPageVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoRetentativaResultadoVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoSituacaoApontamentoVO;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.kartado.TipoStatusAnexoKartado;
import br.com.galmetec.gesconsys.beans.kartado.TipoStatusBaixaKartado;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.kartado.KartadoApontamentoAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.kartado.KartadoApontamentoDAO;
import br.com.galmetec.gesconsys.business.helper.kartado.KartadoApiClient;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.ResourceAccessException;

/**
 * Integração Gesconsys ↔ Kartado: apontamentos criados a partir de correspondências e demandas de faixa de domínio,
 * a baixa/reabertura acompanhando o ciclo da origem, o vínculo ao inventário e o envio dos anexos de protocolo.
 * <p>
 * A empresa está habilitada quando tem {@code KARTADO.COMPANY_UUID}. Classes, firma e status do Kartado vêm da
 * configuração da empresa (listas no formato {@code uuid=nome;uuid=nome}). Cada etapa que falha fica registrada no
 * apontamento (ou no anexo) e é retentada por {@link #processarPendencias()} até {@link KartadoApontamentoDAO#MAX_TENTATIVAS}.
 */
@Service
@Transactional
public class KartadoServiceImpl implements KartadoService {

	private static final Logger LOG = LoggerFactory.getLogger(KartadoServiceImpl.class);

	/** Tamanho das colunas de erro. */
	private static final int TAMANHO_ERRO = 800;

	@Autowired
	private CoreService coreService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private GedService gedService;
	/**
	 * Every remote call goes through this client. Its ResourceAccessException is the one failure
	 * the step methods pass on to their callers.
	 */
	@Autowired
	private KartadoApiClient kartadoApiClient;
	@Autowired
	private KartadoApontamentoDAO kartadoApontamentoDAO;
	@Autowired
	private KartadoApontamentoAnexoDAO kartadoApontamentoAnexoDAO;
	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

	// ─── Configuração ───────────────────────────────────────────────────────────

	@Override
	public boolean isHabilitado(Integer idEmpresa) {
		// A null company id is never enabled, and no configuration lookup is made for it.
		if (idEmpresa == null) {
			return false;
		}
		String companyUuid = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.KARTADO_COMPANY_UUID);
		return companyUuid != null && !companyUuid.isBlank();
	}

	/** Sem áreas configuradas, todo usuário da empresa habilitada tem acesso. */
	@Override
	public boolean usuarioTemAcessoKartado(Integer idEmpresa, Integer idUsuario) {
		if (!isHabilitado(idEmpresa) || idUsuario == null) {
			return false;
		}
		Set<Integer> permitidas = new HashSet<>();
		// The value is a semicolon list of area ids. For example "3;x; 7" gives {3, 7}, and "x" is
		// dropped.
		String areas = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.KARTADO_AREAS_PERMITIDAS);
		if (areas != null) {
			for (String idTxt : areas.split(";")) {
				try {
					if (!idTxt.isBlank()) {
						permitidas.add(Integer.valueOf(idTxt.trim()));
					}
				} catch (NumberFormatException ignored) {
					// valor inválido desconsiderado
				}
			}
		}
		// When the list is absent, blank or holds only invalid ids, the set stays empty and every
		// user of the company is let in.
		if (permitidas.isEmpty()) {
			return true;
		}
		// Access is granted as soon as any of the user's areas in this company is in the allowed
		// set.
		var areasUsuario = segurancaService.findAreasByEmpresaAndUsuario(idEmpresa, idUsuario);
		return areasUsuario != null && areasUsuario.stream()
				.anyMatch(ua -> ua.getId() != null && permitidas.contains(ua.getId().getIdArea()));
	}

	private String companyUuid(Integer idEmpresa) {
		// Unlike isHabilitado, a missing uuid here is an error, so every remote operation that
		// needs it fails before contacting Kartado.
		String uuid = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.KARTADO_COMPANY_UUID);
		if (uuid == null || uuid.isBlank()) {
			throw new BusinessException("Integração com o Kartado não configurada para a empresa.");
		}
		return uuid.trim();
	}

	private String refTexto(Integer idEmpresa, TipoRefCode ref, String mensagemAusente) {
		// Generic required-setting read: a blank or missing value raises the caller's message, and
		// a present value is trimmed.
		String valor = (String) coreService.getRefValueByName(idEmpresa, ref);
		if (valor == null || valor.isBlank()) {
			throw new BusinessException(mensagemAusente);
		}
		return valor.trim();
	}

	/** Lista {@code uuid=nome;uuid=nome}; sem {@code =}, o próprio uuid é o nome. */
	private List<KeyValue> listaConfigurada(Integer idEmpresa, TipoRefCode ref) {
		// A missing setting yields an empty mutable list. A blank setting also ends empty, because
		// its single blank item is skipped.
		List<KeyValue> itens = new ArrayList<>();
		String valor = (String) coreService.getRefValueByName(idEmpresa, ref);
		if (valor == null) {
			return itens;
		}
		for (String item : valor.split(";")) {
			if (item.isBlank()) {
				continue;
			}
			// Example: "a1=Placa; b2; =x" gives (a1, Placa) and (b2, b2), while "=x" is dropped
			// because its uuid is empty.
			int sep = item.indexOf('=');
			String uuid = (sep >= 0 ? item.substring(0, sep) : item).trim();
			String nome = (sep >= 0 ? item.substring(sep + 1) : item).trim();
			if (!uuid.isEmpty()) {
				itens.add(new KeyValue(uuid, nome));
			}
		}
		return itens;
	}

	// ─── Catálogos ──────────────────────────────────────────────────────────────

	@Override
	public List<KeyValue> listarClassesApontamento(Integer idEmpresa, TipoOrigemKartado tipoOrigem) {
		// The same configured list is returned for every tipoOrigem.
		return listaConfigurada(idEmpresa, TipoRefCode.KARTADO_CLASSES_APONTAMENTO);
	}

	@Override
	public List<KeyValue> listarClassesInventario(Integer idEmpresa) {
		return listaConfigurada(idEmpresa, TipoRefCode.KARTADO_CLASSES_INVENTARIO);
	}

	@Override
	public List<String> listarRodoviasDisponiveis(Integer idEmpresa) {
		return kartadoApiClient.listarRodovias(idEmpresa, companyUuid(idEmpresa));
	}

	// ─── Inventário ─────────────────────────────────────────────────────────────

	@Override
	public KartadoInventarioPageVO listarInventarios(Integer idEmpresa, String uuidClasse, String rodovia, Integer pagina,
			Integer tamanhoPagina) throws BusinessException {
		// The company uuid is checked first, so an unconfigured company fails before any listing
		// call.
		String companyUuid = companyUuid(idEmpresa);
		List<KeyValue> classes = listarClassesInventario(idEmpresa);
		// Sem classe: todas as classes configuradas, num único resultado.
		if (uuidClasse == null || uuidClasse.isBlank()) {
			// In this branch only tamanhoPagina is passed on; pagina is not used.
			return kartadoApiClient.listarInventariosPorClasses(idEmpresa, companyUuid, classes, rodovia, tamanhoPagina);
		}
		// A class uuid that is not in the configuration is sent with the uuid itself as its name.
		String nomeClasse = classes.stream()
				.filter(classe -> uuidClasse.equals(classe.getKey()))
				.map(classe -> classe.getValue())
				.findFirst()
				.orElse(uuidClasse);
		return kartadoApiClient.listarInventarios(idEmpresa, companyUuid, uuidClasse, nomeClasse, rodovia, pagina,
				tamanhoPagina);
	}

	@Override
	public List<KartadoFotoVO> listarFotosInventario(Integer idEmpresa, String uuidInventario) throws BusinessException {
		return kartadoApiClient.listarFotosInventario(idEmpresa, companyUuid(idEmpresa), uuidInventario);
	}

	// ─── Apontamentos ───────────────────────────────────────────────────────────

	@Override
	@Transactional
	public KartadoApontamento criarApontamento(Integer idEmpresa, KartadoApontamentoCreateVO body, Integer idUsuario)
			throws BusinessException {
		// Checks run in this order: body, origin, inventory point, class, and existence of the
		// origin. All of them happen before any remote call.
		if (body == null) {
			throw new BusinessException("Dados do apontamento não informados.");
		}
		// An origin type that fromString cannot resolve, or a missing idOrigem, is refused.
		TipoOrigemKartado tipoOrigem = TipoOrigemKartado.fromString(body.getTipoOrigem());
		if (tipoOrigem == null || body.getIdOrigem() == null) {
			throw new BusinessException("Origem do apontamento não informada.");
		}
		if (body.getUuidInventario() == null || body.getUuidInventario().isBlank()) {
			throw new BusinessException("Selecione o ponto do inventário.");
		}
		if (body.getUuidClasse() == null || body.getUuidClasse().isBlank()) {
			throw new BusinessException("Selecione a classe do apontamento.");
		}
		// The origin is looked up by its type: demands through their status group and
		// correspondences through their status. A null result means it does not exist for this
		// company.
		boolean origemExiste = TipoOrigemKartado.DEMANDA_FXD.equals(tipoOrigem)
				? kartadoApontamentoDAO.getGrupoStatusDemanda(idEmpresa, body.getIdOrigem()) != null
				: kartadoApontamentoDAO.getStatusCorrespondencia(idEmpresa, body.getIdOrigem()) != null;
		if (!origemExiste) {
			throw new BusinessException("Origem do apontamento não encontrada.");
		}

		// All three settings are read before the reporting is created, so a missing firm or status
		// uuid fails without creating anything in Kartado.
		String companyUuid = companyUuid(idEmpresa);
		String firmUuid = refTexto(idEmpresa, TipoRefCode.KARTADO_FIRM_UUID, "Equipe (firma) do Kartado não configurada para a empresa.");
		String statusAberto = refTexto(idEmpresa, TipoRefCode.KARTADO_STATUS_ABERTO_UUID, "Status de abertura do Kartado não configurado para a empresa.");

		JsonNode reporting = kartadoApiClient.criarReporting(idEmpresa, companyUuid, body.getUuidClasse(), firmUuid,
				statusAberto, body);
		// asText(null) gives null when "id" is absent or null. In that case the exception is
		// thrown and no local link is stored.
		String uuidApontamento = reporting.path("id").asText(null);
		if (uuidApontamento == null || uuidApontamento.isBlank()) {
			throw new BusinessException("Kartado não retornou o identificador do apontamento criado.");
		}

		KartadoApontamento vinculo = new KartadoApontamento();
		vinculo.setIdEmpresa(idEmpresa);
		vinculo.setTipoOrigem(tipoOrigem.name());
		if (TipoOrigemKartado.DEMANDA_FXD.equals(tipoOrigem)) {
			vinculo.setIdDemanda(body.getIdOrigem());
		} else {
			vinculo.setIdCorrespondencia(body.getIdOrigem());
		}
		vinculo.setUuidInventario(body.getUuidInventario());
		vinculo.setUuidClasse(body.getUuidClasse());
		vinculo.setUuidFirm(firmUuid);
		vinculo.setUuidApontamento(uuidApontamento);
		// The reporting number is read by JSON pointer and stays null when the response has no
		// attributes.number.
		vinculo.setNumeroApontamento(reporting.at("/attributes/number").asText(null));
		vinculo.setDesPayloadCriacao(reporting.toString());
		// The opening time comes from foundAt in the request, or from the current time when
		// foundAt is absent.
		vinculo.setDatHorAbertura(body.getFoundAt() != null ? body.getFoundAt() : LocalDateTime.now());
		vinculo.setStatusBaixa(TipoStatusBaixaKartado.ABERTO.getCode());
		// The link is saved before the inventory step, so the row has an id and that step's
		// counter and error land on a stored row.
		vinculo = kartadoApontamentoDAO.save(vinculo, idUsuario);

		// vincularInventario already saves other failures on the row and rethrows only
		// ResourceAccessException. As a result, creation returns the link whatever the link
		// outcome.
		try {
			vincularInventario(idEmpresa, vinculo, idUsuario);
		} catch (ResourceAccessException exc) {
			// o apontamento já existe no Kartado: o vínculo fica pendente para a retentativa
			LOG.warn("Kartado: vínculo do apontamento {} ficou pendente: {}", vinculo.getId(), exc.getMessage());
		}
		// Protocol letters exist only for correspondences; demand links get no attachment queue.
		if (TipoOrigemKartado.CORRESPONDENCIA.equals(tipoOrigem)) {
			enfileirarAnexosProtocoloApontamento(idEmpresa, vinculo.getId());
		}
		return vinculo;
	}

	@Override
	public List<KartadoApontamento> findVinculos(Integer idEmpresa, TipoOrigemKartado tipoOrigem, Integer idOrigem) {
		// Any null argument yields an empty mutable list, so the callers' loops simply do nothing.
		if (idEmpresa == null || tipoOrigem == null || idOrigem == null) {
			return new ArrayList<>();
		}
		return kartadoApontamentoDAO.findByOrigem(idEmpresa, tipoOrigem, idOrigem);
	}

	/** Exclui o apontamento no Kartado (404 é tolerado) e o vínculo local com seus anexos. */
	@Override
	@Transactional
	public void excluirVinculo(Integer idEmpresa, Integer idApontamento, Integer idUsuario) throws BusinessException {
		KartadoApontamento vinculo = getVinculo(idEmpresa, idApontamento);
		// The remote delete runs first. If it throws, the local link and its attachment rows are
		// kept.
		kartadoApiClient.excluirReporting(idEmpresa, companyUuid(idEmpresa), vinculo.getUuidApontamento());
		// Attachment queue rows are removed before their link row, so no queue entry is left
		// pointing at a removed link.
		kartadoApontamentoAnexoDAO.deleteByApontamento(vinculo.getId());
		kartadoApontamentoDAO.excluir(vinculo);
		LOG.info("Kartado: vínculo {} excluído pelo usuário {} (empresa={})", idApontamento, idUsuario, idEmpresa);
	}

	private KartadoApontamento getVinculo(Integer idEmpresa, Integer idApontamento) {
		// A null id, an unknown id or a link belonging to another company all give the same "not
		// found" error.
		KartadoApontamento vinculo = idApontamento != null ? kartadoApontamentoDAO.getById(idApontamento) : null;
		if (vinculo == null || !vinculo.getIdEmpresa().equals(idEmpresa)) {
			throw new BusinessException("Apontamento do Kartado não encontrado.");
		}
		return vinculo;
	}

	// ─── Link de saída e ciclo de vida ──────────────────────────────────────────

	@Override
	public String getKartadoAppBaseUrl(Integer idEmpresa) {
		return kartadoApiClient.getAppUrl(idEmpresa);
	}

	/** Marca e já dispara a baixa; a falha fica registrada para a retentativa. */
	@Override
	public void marcarPendenteBaixa(Integer idEmpresa, TipoOrigemKartado tipoOrigem, Integer idOrigem) {
		// Only BAIXADO and PENDENTE_BAIXA are skipped. ABERTO, the reopening states and ERRO_BAIXA
		// are switched to a fresh closing attempt.
		for (KartadoApontamento vinculo : findVinculos(idEmpresa, tipoOrigem, idOrigem)) {
			Integer status = vinculo.getStatusBaixa();
			if (TipoStatusBaixaKartado.BAIXADO.getCode().equals(status)
					|| TipoStatusBaixaKartado.PENDENTE_BAIXA.getCode().equals(status)) {
				continue;
			}
			// Counter and error are reset and the pending state is saved before the call. If
			// Kartado does not answer, alterarStatus has already stored ERRO_BAIXA with one
			// attempt.
			vinculo.setStatusBaixa(TipoStatusBaixaKartado.PENDENTE_BAIXA.getCode());
			vinculo.setNumTentativasStatus(0);
			vinculo.setDesUltimoErroStatus(null);
			try {
				// save returns the entity that darBaixa then updates.
				darBaixa(idEmpresa, kartadoApontamentoDAO.save(vinculo, null));
			} catch (ResourceAccessException exc) {
				// falha já registrada no vínculo; a baixa fica para a retentativa
			}
		}
	}

	/** Marca e já dispara a reabertura dos vínculos baixados (ou com baixa ainda pendente). */
	@Override
	public void marcarPendenteReabertura(Integer idEmpresa, TipoOrigemKartado tipoOrigem, Integer idOrigem) {
		// Only ABERTO and PENDENTE_REABERTURA are skipped, so BAIXADO, PENDENTE_BAIXA and the
		// error states are all sent to reopening.
		for (KartadoApontamento vinculo : findVinculos(idEmpresa, tipoOrigem, idOrigem)) {
			Integer status = vinculo.getStatusBaixa();
			if (TipoStatusBaixaKartado.ABERTO.getCode().equals(status)
					|| TipoStatusBaixaKartado.PENDENTE_REABERTURA.getCode().equals(status)) {
				continue;
			}
			vinculo.setStatusBaixa(TipoStatusBaixaKartado.PENDENTE_REABERTURA.getCode());
			vinculo.setNumTentativasStatus(0);
			vinculo.setDesUltimoErroStatus(null);
			try {
				reabrirApontamento(idEmpresa, kartadoApontamentoDAO.save(vinculo, null));
			} catch (ResourceAccessException exc) {
				// falha já registrada no vínculo; a reabertura fica para a retentativa
			}
		}
	}

	@Override
	public void darBaixa(Integer idEmpresa, KartadoApontamento v) {
		alterarStatus(idEmpresa, v, true);
	}

	@Override
	public void reabrirApontamento(Integer idEmpresa, KartadoApontamento v) {
		alterarStatus(idEmpresa, v, false);
	}

	/**
	 * PATCH do status no Kartado. Sucesso leva a BAIXADO/ABERTO; falha a ERRO_BAIXA/ERRO_REABERTURA, contando a
	 * tentativa. Falha de comunicação é relançada depois de registrada.
	 */
	private boolean alterarStatus(Integer idEmpresa, KartadoApontamento v, boolean baixa) {
		LocalDateTime agora = LocalDateTime.now();
		// The counter rises before the call so failed attempts count toward MAX_TENTATIVAS. For
		// example, null becomes 1 and 2 becomes 3.
		v.setNumTentativasStatus((v.getNumTentativasStatus() != null ? v.getNumTentativasStatus() : 0) + 1);
		v.setDatHorUltimaTentativaStatus(agora);
		RuntimeException semResposta = null;
		try {
			// refTexto declares no throws clause, so BusinessException is unchecked. A missing
			// status setting is therefore caught below and recorded as ERRO_BAIXA or
			// ERRO_REABERTURA.
			String status = baixa
					? refTexto(idEmpresa, TipoRefCode.KARTADO_STATUS_BAIXADO_UUID, "Status de baixa do Kartado não configurado para a empresa.")
					: refTexto(idEmpresa, TipoRefCode.KARTADO_STATUS_ABERTO_UUID, "Status de abertura do Kartado não configurado para a empresa.");
			// The closing timestamp is sent only when closing.
			kartadoApiClient.patchReportingStatus(idEmpresa, v.getUuidApontamento(), status, baixa ? agora : null, true);
			v.setStatusBaixa(baixa ? TipoStatusBaixaKartado.BAIXADO.getCode() : TipoStatusBaixaKartado.ABERTO.getCode());
			// Reopening clears the stored closing time.
			v.setDatHorBaixa(baixa ? agora : null);
			v.setDesUltimoErroStatus(null);
		} catch (RuntimeException exc) {
			LOG.warn("Kartado: falha ao {} o apontamento {} (empresa={}): {}", baixa ? "baixar" : "reabrir",
					v.getId(), idEmpresa, exc.getMessage());
			v.setStatusBaixa(baixa ? TipoStatusBaixaKartado.ERRO_BAIXA.getCode() : TipoStatusBaixaKartado.ERRO_REABERTURA.getCode());
			v.setDesUltimoErroStatus(truncar(exc.getMessage()));
			// Only a ResourceAccessException is kept for rethrow. Error replies and configuration
			// errors stop here as a recorded failure.
			if (exc instanceof ResourceAccessException) {
				semResposta = exc;
			}
		}
		// The row is saved on both paths before any rethrow, so the attempt and its error are
		// written even when the caller gets an exception.
		kartadoApontamentoDAO.save(v, null);
		if (semResposta != null) {
			throw semResposta;
		}
		// The result is true only when the patch succeeded, because only that path clears the
		// error.
		return v.getDesUltimoErroStatus() == null;
	}

	@Override
	public void reprocessarVinculo(Integer idEmpresa, KartadoApontamento vinculo) {
		// The retry passes no user id to the save.
		vincularInventario(idEmpresa, vinculo, null);
	}

	/** Vincula o apontamento ao ponto do inventário; a falha conta uma tentativa. */
	private boolean vincularInventario(Integer idEmpresa, KartadoApontamento v, Integer idUsuario) {
		// The counter rises before the call, as in alterarStatus.
		v.setNumTentativasVinculo((v.getNumTentativasVinculo() != null ? v.getNumTentativasVinculo() : 0) + 1);
		RuntimeException semResposta = null;
		try {
			kartadoApiClient.vincularApontamentoAoInventario(idEmpresa, companyUuid(idEmpresa), v.getUuidInventario(),
					v.getUuidApontamento());
			// The flag is set only on success. A failure leaves its previous value and records the
			// error.
			v.setVinculoInventarioOk(1);
			v.setDesUltimoErroVinculo(null);
		} catch (RuntimeException exc) {
			LOG.warn("Kartado: falha ao vincular o apontamento {} ao inventário (empresa={}): {}", v.getId(), idEmpresa,
					exc.getMessage());
			v.setDesUltimoErroVinculo(truncar(exc.getMessage()));
			if (exc instanceof ResourceAccessException) {
				semResposta = exc;
			}
		}
		kartadoApontamentoDAO.save(v, idUsuario);
		if (semResposta != null) {
			throw semResposta;
		}
		// The result is true only when the flag is 1, which includes links that were already 1
		// before this attempt.
		return Integer.valueOf(1).equals(v.getVinculoInventarioOk());
	}

	// ─── Anexos ─────────────────────────────────────────────────────────────────

	@Override
	public void enfileirarAnexosProtocolo(Integer idEmpresa, Integer idProtocolo) {
		// Each link of the correspondence gets any protocol letters it does not have yet.
		for (KartadoApontamento vinculo : findVinculos(idEmpresa, TipoOrigemKartado.CORRESPONDENCIA, idProtocolo)) {
			enfileirarAnexosProtocoloApontamento(idEmpresa, vinculo.getId());
		}
	}

	/** Enfileira as cartas de protocolo da correspondência do apontamento que ainda não estão na fila dele. */
	@Override
	public void enfileirarAnexosProtocoloApontamento(Integer idEmpresa, Integer idApontamento) {
		KartadoApontamento vinculo = getVinculo(idEmpresa, idApontamento);
		// Demand links have no correspondence, so there is nothing to queue.
		if (vinculo.getIdCorrespondencia() == null) {
			return;
		}
		Set<Integer> jaNaFila = new HashSet<>();
		// The ids of attachments already queued for this link are collected in one query.
		kartadoApontamentoAnexoDAO.findByApontamento(idEmpresa, idApontamento)
				.forEach(anexo -> jaNaFila.add(anexo.getIdAnexo()));
		List<CorrespondenciaAnexo> anexos = correspondenciaAnexoDAO.findAnexosByTipo(vinculo.getIdCorrespondencia(),
				idEmpresa, TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode());
		for (CorrespondenciaAnexo anexo : anexos != null ? anexos : List.<CorrespondenciaAnexo>of()) {
			Anexo arquivo = anexo.getAnexo();
			// add returns false for an id already in the set, which skips attachments queued
			// earlier and duplicates within this list. Attachments without a file or a file uuid
			// are skipped as well.
			if (arquivo == null || arquivo.getUuid() == null || !jaNaFila.add(anexo.getIdAnexo())) {
				continue;
			}
			KartadoApontamentoAnexo item = new KartadoApontamentoAnexo();
			item.setIdEmpresa(idEmpresa);
			item.setIdApontamento(vinculo.getId());
			item.setUuidApontamento(vinculo.getUuidApontamento());
			item.setIdAnexo(anexo.getIdAnexo());
			item.setUuidAnexo(arquivo.getUuid());
			// New items start as PENDENTE and are later uploaded by enviarAnexo.
			item.setStatus(TipoStatusAnexoKartado.PENDENTE.getCode());
			kartadoApontamentoAnexoDAO.save(item, null);
		}
	}

	@Override
	public void enviarAnexo(Integer idEmpresa, KartadoApontamentoAnexo anexo) {
		// The counter and timestamp change before the upload, so a failed upload counts as an
		// attempt.
		anexo.setNumTentativas((anexo.getNumTentativas() != null ? anexo.getNumTentativas() : 0) + 1);
		anexo.setDatHorUltimaTentativa(LocalDateTime.now());
		RuntimeException semResposta = null;
		try {
			// Missing metadata only leaves name and type null in the upload; the file bytes are
			// required.
			Anexo arquivo = gedService.getAnexoById(idEmpresa, anexo.getIdAnexo());
			byte[] bytes = gedService.getFileBytesByUUID(idEmpresa, anexo.getUuidAnexo(), null);
			// Missing bytes raise a BusinessException, which the catch below records as ERRO.
			if (bytes == null) {
				throw new BusinessException("Arquivo do anexo não encontrado no repositório.");
			}
			String uuidReportingFile = kartadoApiClient.enviarAnexoApontamento(idEmpresa, companyUuid(idEmpresa),
					anexo.getUuidApontamento(), bytes, arquivo != null ? arquivo.getNome() : null,
					arquivo != null ? arquivo.getTipo() : null);
			anexo.setUuidReportingFile(uuidReportingFile);
			anexo.setStatus(TipoStatusAnexoKartado.ENVIADO.getCode());
			anexo.setDatHorEnvio(LocalDateTime.now());
			anexo.setDesUltimoErro(null);
		} catch (RuntimeException exc) {
			LOG.warn("Kartado: falha ao enviar o anexo {} (empresa={}): {}", anexo.getId(), idEmpresa, exc.getMessage());
			anexo.setStatus(TipoStatusAnexoKartado.ERRO.getCode());
			anexo.setDesUltimoErro(truncar(exc.getMessage()));
			if (exc instanceof ResourceAccessException) {
				semResposta = exc;
			}
		}
		kartadoApontamentoAnexoDAO.save(anexo, null);
		if (semResposta != null) {
			throw semResposta;
		}
	}

	// ─── Reconciliação e retentativas ───────────────────────────────────────────

	@Override
	public void processarPendencias() {
		// The cast picks the findEmpresas overload that takes a TipoEmpresa.
		List<Empresa> empresas = coreService.findEmpresas(null, (TipoEmpresa) null);
		if (empresas == null) {
			return;
		}
		for (Empresa empresa : empresas) {
			Integer idEmpresa = empresa.getId();
			// Companies without a Kartado company uuid are skipped.
			if (!isHabilitado(idEmpresa)) {
				continue;
			}
			// The steps run in order: closings, reopenings, inventory links, then uploads. Any
			// exception stops the remaining work for this company only, and the loop moves to the
			// next company.
			try {
				kartadoApontamentoDAO.findPendentesBaixa(idEmpresa).forEach(v -> darBaixa(idEmpresa, v));
				kartadoApontamentoDAO.findPendentesReabertura(idEmpresa).forEach(v -> reabrirApontamento(idEmpresa, v));
				kartadoApontamentoDAO.findPendentesVinculo(idEmpresa).forEach(v -> reprocessarVinculo(idEmpresa, v));
				kartadoApontamentoAnexoDAO.findPendentesUpload(idEmpresa).forEach(a -> enviarAnexo(idEmpresa, a));
			} catch (Exception exc) {
				// Kartado sem resposta: o restante fica para a próxima rodada.
				LOG.error("Kartado: falha ao processar pendências da empresa {}", idEmpresa, exc);
			}
		}
	}

	@Override
	public boolean retryBaixaManual(Integer idEmpresa, Integer idApontamento) throws BusinessException {
		// Only links in PENDENTE_BAIXA or ERRO_BAIXA can be retried here. The counter is not
		// reset, so this attempt adds to the count.
		KartadoApontamento vinculo = getVinculo(idEmpresa, idApontamento);
		Integer status = vinculo.getStatusBaixa();
		if (!TipoStatusBaixaKartado.PENDENTE_BAIXA.getCode().equals(status)
				&& !TipoStatusBaixaKartado.ERRO_BAIXA.getCode().equals(status)) {
			throw new BusinessException("O apontamento não tem baixa pendente.");
		}
		try {
			return alterarStatus(idEmpresa, vinculo, true);
		} catch (ResourceAccessException exc) {
			return false;
		}
	}

	@Override
	public Map<Integer, KartadoSituacaoApontamentoVO> montarSituacoes(Integer idEmpresa, List<KartadoApontamento> vinculos) {
		Map<Integer, KartadoSituacaoApontamentoVO> situacoes = new HashMap<>();
		if (vinculos == null || vinculos.isEmpty()) {
			return situacoes;
		}
		// A single query loads the attachments of all the links, and they are then grouped by link
		// id.
		List<Integer> ids = vinculos.stream().map(KartadoApontamento::getId).toList();
		Map<Integer, List<KartadoApontamentoAnexo>> anexosPorApontamento = new HashMap<>();
		for (KartadoApontamentoAnexo anexo : kartadoApontamentoAnexoDAO.findByApontamentos(idEmpresa, ids)) {
			anexosPorApontamento.computeIfAbsent(anexo.getIdApontamento(), id -> new ArrayList<>()).add(anexo);
		}
		for (KartadoApontamento v : vinculos) {
			KartadoSituacaoApontamentoVO situacao = new KartadoSituacaoApontamentoVO();
			Integer status = v.getStatusBaixa();
			// A null counter counts as 0.
			int tentativas = v.getNumTentativasStatus() != null ? v.getNumTentativasStatus() : 0;
			boolean pendente = TipoStatusBaixaKartado.PENDENTE_BAIXA.getCode().equals(status)
					|| TipoStatusBaixaKartado.PENDENTE_REABERTURA.getCode().equals(status);
			boolean erro = TipoStatusBaixaKartado.ERRO_BAIXA.getCode().equals(status)
					|| TipoStatusBaixaKartado.ERRO_REABERTURA.getCode().equals(status);
			situacao.setStatusPendente(pendente);
			situacao.setStatusErro(erro);
			// Exhausted means the last status change failed and the attempts have reached
			// MAX_TENTATIVAS.
			situacao.setStatusEsgotado(erro && tentativas >= KartadoApontamentoDAO.MAX_TENTATIVAS);
			// The marcarPendente methods reset the counter to 0 and alterarStatus raises it. A
			// pending state with 0 attempts therefore means no attempt has been recorded.
			situacao.setBaixaNaoDisparada(pendente && tentativas == 0);
			situacao.setDetalheStatus(v.getDesUltimoErroStatus());
			situacao.setVinculoPendente(KartadoApontamentoDAO.isVinculoPendente(v));
			situacao.setVinculoFalhou(KartadoApontamentoDAO.isVinculoFalhouDeVez(v)
					|| KartadoApontamentoDAO.isErroVinculoPermanente(v));
			// The link error takes precedence. Otherwise the detail is the first message found
			// among the attachments in ERRO.
			String detalhe = v.getDesUltimoErroVinculo();
			for (KartadoApontamentoAnexo anexo : anexosPorApontamento.getOrDefault(v.getId(), List.of())) {
				int tentativasAnexo = anexo.getNumTentativas() != null ? anexo.getNumTentativas() : 0;
				if (TipoStatusAnexoKartado.PENDENTE.getCode().equals(anexo.getStatus())) {
					situacao.setAnexosPendentes(situacao.getAnexosPendentes() + 1);
				} else if (TipoStatusAnexoKartado.ERRO.getCode().equals(anexo.getStatus())) {
					// An attachment in ERRO counts as exhausted at MAX_TENTATIVAS attempts, and as
					// still retryable below that.
					if (tentativasAnexo >= KartadoApontamentoDAO.MAX_TENTATIVAS) {
						situacao.setAnexosEsgotados(situacao.getAnexosEsgotados() + 1);
					} else {
						situacao.setAnexosErro(situacao.getAnexosErro() + 1);
					}
					if (detalhe == null) {
						detalhe = anexo.getDesUltimoErro();
					}
				}
			}
			situacao.setDetalhe(detalhe);
			situacoes.put(v.getId(), situacao);
		}
		return situacoes;
	}

	/**
	 * Retenta agora cada etapa pendente ou com erro do apontamento (status, vínculo e anexos), zerando os
	 * contadores. Se o Kartado não responder, as etapas restantes ficam como não tentadas.
	 */
	@Override
	public KartadoRetentativaResultadoVO retentarManual(Integer idEmpresa, Integer idApontamento, Integer idUsuario)
			throws BusinessException {
		KartadoApontamento v = getVinculo(idEmpresa, idApontamento);
		// The steps are collected first and run afterwards, so the ones after a no-response
		// failure can be counted as not tried.
		List<java.util.function.BooleanSupplier> etapas = new ArrayList<>();
		Integer status = v.getStatusBaixa();
		// A status step is added only for the pending and error states.
		if (!TipoStatusBaixaKartado.ABERTO.getCode().equals(status) && !TipoStatusBaixaKartado.BAIXADO.getCode().equals(status)) {
			// PENDENTE_BAIXA and ERRO_BAIXA retry the closing, while the reopening states retry
			// the reopening.
			boolean baixa = TipoStatusBaixaKartado.PENDENTE_BAIXA.getCode().equals(status)
					|| TipoStatusBaixaKartado.ERRO_BAIXA.getCode().equals(status);
			etapas.add(() -> {
				// The reset happens inside the step, so counters change only for steps that
				// actually run. alterarStatus then sets the count to 1.
				v.setNumTentativasStatus(0);
				return alterarStatus(idEmpresa, v, baixa);
			});
		}
		// A link step is added unless the inventory flag is already 1.
		if (!Integer.valueOf(1).equals(v.getVinculoInventarioOk())) {
			etapas.add(() -> {
				v.setNumTentativasVinculo(0);
				return vincularInventario(idEmpresa, v, idUsuario);
			});
		}
		// Every attachment not yet ENVIADO gets its own upload step.
		for (KartadoApontamentoAnexo anexo : kartadoApontamentoAnexoDAO.findByApontamento(idEmpresa, idApontamento)) {
			if (!TipoStatusAnexoKartado.ENVIADO.getCode().equals(anexo.getStatus())) {
				etapas.add(() -> {
					anexo.setNumTentativas(0);
					enviarAnexo(idEmpresa, anexo);
					return TipoStatusAnexoKartado.ENVIADO.getCode().equals(anexo.getStatus());
				});
			}
		}
		int sucessos = 0;
		int falhas = 0;
		int naoTentados = 0;
		boolean semResposta = false;
		// Example with three steps where the second gets no response: sucessos 1, falhas 1,
		// naoTentados 1, semResposta true.
		for (var etapa : etapas) {
			if (semResposta) {
				naoTentados++;
				continue;
			}
			try {
				if (etapa.getAsBoolean()) {
					sucessos++;
				} else {
					falhas++;
				}
			} catch (ResourceAccessException exc) {
				// A step with no response counts as a failure, and every later step is counted as
				// not tried.
				semResposta = true;
				falhas++;
			}
		}
		return new KartadoRetentativaResultadoVO(sucessos, falhas, naoTentados, semResposta);
	}

	/**
	 * A null message becomes a fixed text. A longer text keeps its first TAMANHO_ERRO characters,
	 * so a 1000-character message is stored as 800.
	 */
	private static String truncar(String mensagem) {
		if (mensagem == null) {
			return "Falha sem mensagem.";
		}
		return mensagem.length() > TAMANHO_ERRO ? mensagem.substring(0, TAMANHO_ERRO) : mensagem;
	}
}
