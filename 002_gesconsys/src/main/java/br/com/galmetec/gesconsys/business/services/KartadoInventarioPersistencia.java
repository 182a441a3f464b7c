package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.kartado.KartadoInventario;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioSync;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioVO;
import br.com.galmetec.gesconsys.business.dao.kartado.KartadoInventarioDAO;
import br.com.galmetec.gesconsys.business.dao.kartado.KartadoInventarioSyncDAO;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persistência transacional de uma classe de inventário sincronizada e do
 * resultado de cada rodada de sincronização.
 */
@Component
public class KartadoInventarioPersistencia {

	private static final Logger LOG = LoggerFactory.getLogger(KartadoInventarioPersistencia.class);

	@Autowired
	private KartadoInventarioDAO kartadoInventarioDAO;
	@Autowired
	private KartadoInventarioSyncDAO kartadoInventarioSyncDAO;

	/**
	 * Persiste (insert/update por uuid do Kartado) os itens de UMA classe
	 * de inventário e, num reconcile total com busca completa, remove os
	 * itens que a API deixou de retornar (limpeza dentro da mesma
	 * transação, após os saves).
	 *
	 * @param totalCountApi total de registros informado pela API
	 *                      ({@code meta.pagination.count}); base da
	 *                      verificação de busca completa antes do reconcile
	 * @return quantidade de itens distintos persistidos para a classe
	 */
	@Transactional
	public int persistirClasse(Integer idEmpresa, String uuidClasse, String nomeClasse,
							   List<KartadoInventarioVO> itens, boolean fullReconcile, LocalDateTime corte,
							   Integer totalCountApi) {
		// id já materializado para cada uuid desta empresa
		Map<String, Integer> idMap = kartadoInventarioDAO.getIdMapByEmpresa(idEmpresa);
		// deduplica por uuid antes de persistir; itens sem uuid são descartados
		LinkedHashMap<String, KartadoInventarioVO> itensPorUuid = new LinkedHashMap<>();
		// Items with a null or blank uuid are skipped. For a repeated uuid the last occurrence
		// wins but keeps the first one's position. For example, A, B, A gives 2 entries, with A's
		// fields taken from the third item.
		for (KartadoInventarioVO vo : itens) {
			if (vo.getId() != null && !vo.getId().isBlank()) {
				itensPorUuid.put(vo.getId(), vo);
			}
		}
		// The count lumps duplicates and missing uuids together. For example, 5 items with one
		// blank and one repeated logs 2 discarded.
		if (itensPorUuid.size() < itens.size()) {
			LOG.warn("Kartado sync: {} item(ns) repetido(s) ou sem uuid descartado(s) (empresa={}, classe={})",
					itens.size() - itensPorUuid.size(), idEmpresa, uuidClasse);
		}
		for (KartadoInventarioVO vo : itensPorUuid.values()) {
			KartadoInventario ent = new KartadoInventario();
			// idMap is read once before the loop, so every uuid is resolved against the same
			// snapshot.
			ent.setId(idMap.get(vo.getId()));          // null => insert; senão update
			ent.setIdEmpresa(idEmpresa);
			ent.setUuid(vo.getId());
			ent.setUuidClasse(uuidClasse);
			ent.setClasse(nomeClasse);
			ent.setRoadName(vo.getRoadName());
			ent.setKm(vo.getKm());
			ent.setNumero(vo.getNumero());
			ent.setIdentification(vo.getIdentification());
			ent.setDirection(vo.getDirection());
			ent.setDirectionLabel(vo.getDirectionLabel());
			ent.setActiveInspectionId(vo.getActiveInspectionId());
			ent.setImageCount(vo.getImageCount());
			// BigDecimal.valueOf goes through the double's shortest string form, so 0.1 is stored
			// as 0.1, not as its binary expansion.
			ent.setLat(vo.getLat() != null ? BigDecimal.valueOf(vo.getLat()) : null);
			ent.setLng(vo.getLng() != null ? BigDecimal.valueOf(vo.getLng()) : null);
			ent.setLinkKartado(vo.getLinkKartado());
			kartadoInventarioDAO.save(ent);
		}

		// Cleanup runs only after every save, inside the same transaction. If the delete throws a
		// runtime exception, this class's saves roll back with it.
		if (fullReconcile) {
			// só limpa quando a API informou o total, a busca não voltou vazia
			// e cobriu todos os itens informados
			if (totalCountApi == null) {
				LOG.warn("Kartado sync: reconcile SEM limpeza — a API não informou o total de itens"
						+ " (meta.pagination.count); {} itens distintos gravados (empresa={}, classe={})",
					itensPorUuid.size(), idEmpresa, uuidClasse);
			} else if (itensPorUuid.isEmpty()) {
				LOG.warn("Kartado sync: reconcile SEM limpeza — a busca da classe voltou vazia"
						+ " (count={}); os itens já materializados são mantidos (empresa={}, classe={})",
					totalCountApi, idEmpresa, uuidClasse);
			} else if (itensPorUuid.size() < totalCountApi) {
				LOG.warn("Kartado sync: reconcile SEM limpeza — busca incompleta ({} itens distintos"
						+ " de {} informados pela API; empresa={}, classe={})",
					itensPorUuid.size(), totalCountApi, idEmpresa, uuidClasse);
			} else {
				int removidos = kartadoInventarioDAO.deleteAntigos(idEmpresa, uuidClasse, corte);
				if (removidos > 0) {
					LOG.info("Kartado sync: reconcile removeu {} itens obsoletos (empresa={}, classe={})",
						removidos, idEmpresa, uuidClasse);
				}
			}
		}
		// Distinct persisted items, which can be fewer than itens.size().
		return itensPorUuid.size();
	}

	/**
	 * Grava a situação da última rodada e loga o resumo de operação.
	 * Numa rodada sem falhas, limpa o último erro, registra a última sync OK
	 * e (se foi full) o reconcile. Com falha, grava o status de erro e a
	 * mensagem, mantendo a última sync OK.
	 */
	@Transactional
	public void registrarResultado(Integer idEmpresa, boolean full, int totalItens,
								   boolean algumaFalhou, String ultimoErro) {
		KartadoInventarioSync sync = kartadoInventarioSyncDAO.getByEmpresa(idEmpresa);
		// The first round for a company creates its sync row.
		if (sync == null) {
			sync = new KartadoInventarioSync();
			sync.setIdEmpresa(idEmpresa);
		}
		LocalDateTime agora = LocalDateTime.now();
		sync.setDatHorUltimaTentativa(agora);
		// Counts the company's whole table across all classes, not the items received in this
		// round.
		sync.setNumItens((int) kartadoInventarioDAO.countByEmpresa(idEmpresa));
		// uma linha de resumo por rodada
		LOG.info("Kartado sync: empresa={} modo={} {} — {} item(ns) recebido(s) nesta rodada, {} na tabela",
			idEmpresa, full ? "FULL" : "INCREMENTAL", algumaFalhou ? "com falha" : "OK",
			totalItens, sync.getNumItens());
		if (algumaFalhou) {
			// Status 2 marks a round with failure and 0 a clean one; nothing else is written here.
			sync.setStatus(2);
			// Falls back to a fixed text when no message reached this method.
			sync.setDesUltimoErro(ultimoErro != null ? ultimoErro : "Falha em uma ou mais classes; ver log.");
			// datHorUltimaSyncOk não avança em rodada com falha
		} else {
			sync.setStatus(0);
			sync.setDesUltimoErro(null);
			sync.setDatHorUltimaSyncOk(agora);
			if (full) {
				sync.setDatHorFullReconcile(agora);
			}
		}
		kartadoInventarioSyncDAO.save(sync);
	}
}
