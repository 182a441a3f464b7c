package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioPageVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioSync;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.kartado.KartadoInventarioSyncDAO;
import br.com.galmetec.gesconsys.business.helper.kartado.KartadoApiClient;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Orquestra a sincronização do inventário Kartado por classe; a escrita fica
 * em {@link KartadoInventarioPersistencia}.
 * <p>
 * A sincronização é full na primeira vez ou quando o último reconcile é mais
 * antigo que {@code kartado.inventario.sync.reconcile-intervalo-h}; caso
 * contrário é incremental, a partir de um dia antes da última sync OK.
 * Cada classe é buscada com até N tentativas. Se uma classe falhar, as demais
 * continuam e a rodada é registrada com falha.
 */
@Service
public class KartadoInventarioSyncServiceImpl implements KartadoInventarioSyncService {

	private static final Logger LOG = LoggerFactory.getLogger(KartadoInventarioSyncServiceImpl.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private KartadoService kartadoService;
	@Autowired
	private KartadoApiClient kartadoApiClient;
	@Autowired
	private KartadoInventarioPersistencia persistencia;
	@Autowired
	private KartadoInventarioSyncDAO kartadoInventarioSyncDAO;

	@Value("${kartado.inventario.sync.reconcile-intervalo-h:24}")
	private int reconcileIntervaloHoras;
	@Value("${kartado.inventario.sync.max-tentativas-classe:2}")
	private int maxTentativasClasse;

	/** Empresas com sincronização em curso — trava contra execuções concorrentes. */
	private final Set<Integer> empresasEmSincronizacao = ConcurrentHashMap.newKeySet();

	@Override
	public void sincronizar() {
		List<Empresa> empresas = coreService.findEmpresas(null, (TipoEmpresa) null);
		// A null list ends the run quietly; only companies with the integration enabled are
		// synced.
		if (empresas == null) {
			return;
		}
		for (Empresa empresa : empresas) {
			if (!kartadoService.isHabilitado(empresa.getId())) {
				continue;
			}
			try {
				sincronizarEmpresa(empresa.getId());
			} catch (Exception exc) {
				// uma empresa que falhe não derruba as demais
				LOG.error("Kartado sync: falha inesperada ao sincronizar empresa {}", empresa.getId(), exc);
			}
		}
	}

	@Override
	public KartadoInventarioSync getStatus(Integer idEmpresa) {
		return kartadoInventarioSyncDAO.getByEmpresa(idEmpresa);
	}

	@Override
	public boolean sincronizarEmpresa(Integer idEmpresa) {
		// add is an atomic check-and-set on the concurrent set. The guard only covers calls that
		// reach this bean instance.
		if (!empresasEmSincronizacao.add(idEmpresa)) {
			LOG.info("Kartado sync: empresa {} já está sendo sincronizada; ignorando esta chamada.", idEmpresa);
			return false;
		}
		try {
			executarSincronizacao(idEmpresa);
			return true;
		} finally {
			// Released in finally, so a failed run does not block later calls for the company.
			empresasEmSincronizacao.remove(idEmpresa);
		}
	}

	private void executarSincronizacao(Integer idEmpresa) {
		KartadoInventarioSync sync = kartadoInventarioSyncDAO.getByEmpresa(idEmpresa);
		boolean full = deveFazerFull(sync);
		// Only computed when not full. deveFazerFull returning false guarantees datHorUltimaSyncOk
		// is non-null.
		String updatedAtAfter = full ? null : calcularUpdatedAtAfter(sync);

		// empresa precisa ter a UUID própria do Kartado configurada
		String companyUuid = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.KARTADO_COMPANY_UUID);
		if (companyUuid == null || companyUuid.isBlank()) {
			LOG.warn("Kartado sync: empresa {} sem KARTADO.COMPANY_UUID configurado; ignorando.", idEmpresa);
			// These early returns skip registrarResultado, so the status row is left as it was for
			// this round.
			return;
		}
		List<KeyValue> classes = kartadoService.listarClassesInventario(idEmpresa);
		if (classes == null || classes.isEmpty()) {
			LOG.warn("Kartado sync: empresa {} sem classes de inventário configuradas; ignorando.", idEmpresa);
			return;
		}
		LOG.info("Kartado sync: empresa={} modo={} updatedAtAfter={}",
			idEmpresa, full ? "FULL" : "INCREMENTAL", updatedAtAfter);
		int total = 0;
		boolean algumaFalhou = false;
		String ultimoErro = null;
		for (KeyValue classe : classes) {
			String uuidClasse = (String) classe.getKey();
			String nomeClasse = classe.getValue();
			try {
				// instante de corte do reconcile, tomado antes da busca
				LocalDateTime corte = LocalDateTime.now();
				KartadoInventarioPageVO pagina = buscarClasseComRetry(idEmpresa, companyUuid,
						uuidClasse, nomeClasse, updatedAtAfter);
				// A null page or item list counts as empty. A null page also yields a null total,
				// so a full round keeps the old items.
				List<KartadoInventarioVO> itens = (pagina != null && pagina.getItens() != null)
						? pagina.getItens() : List.of();
				Integer totalCountApi = (pagina != null) ? pagina.getTotalCount() : null;
				// Called through the injected bean so its @Transactional applies. Each class
				// commits or rolls back on its own.
				total += persistencia.persistirClasse(idEmpresa, uuidClasse, nomeClasse, itens,
						full, corte, totalCountApi);
			} catch (Exception exc) {
				// falha numa classe não derruba as demais; o snapshot antigo
				// da classe segue intacto
				algumaFalhou = true;
				// Only the last failing class's message is kept for the status row.
				ultimoErro = (exc.getMessage() != null) ? exc.getMessage() : exc.toString();
				LOG.error("Kartado sync: falha na classe {} (empresa={}) — snapshot anterior mantido",
					uuidClasse, idEmpresa, exc);
			}
		}
		// Runs even when some class failed, recording the partial total and the failure.
		persistencia.registrarResultado(idEmpresa, full, total, algumaFalhou, ultimoErro);
	}

	/** Full na primeira sincronização ou quando o reconcile está vencido. */
	private boolean deveFazerFull(KartadoInventarioSync sync) {
		if (sync == null || sync.getDatHorUltimaSyncOk() == null
				|| sync.getDatHorFullReconcile() == null) {
			return true;
		}
		// With the 24h default, a reconcile 25 hours old forces full, while one 23 hours old stays
		// incremental.
		return sync.getDatHorFullReconcile()
				.isBefore(LocalDateTime.now().minusHours(reconcileIntervaloHoras));
	}

	/** Um dia antes da data da última sync OK. */
	private String calcularUpdatedAtAfter(KartadoInventarioSync sync) {
		// The time of day is dropped and one day is subtracted. LocalDate.toString gives ISO
		// yyyy-MM-dd.
		return sync.getDatHorUltimaSyncOk().toLocalDate().minusDays(1).toString();
	}

	/** Repete a busca em caso de erro; esgotadas as tentativas, relança o último erro. */
	private KartadoInventarioPageVO buscarClasseComRetry(Integer idEmpresa, String companyUuid,
			String uuidClasse, String nomeClasse, String updatedAtAfter) {
		RuntimeException ultimo = null;
		// Math.max ensures at least one attempt, so ultimo is non-null at the throw even when the
		// setting is 0 or negative.
		for (int tentativa = 1; tentativa <= Math.max(1, maxTentativasClasse); tentativa++) {
			try {
				// Attempts follow each other with no delay between them.
				return kartadoApiClient.listarInventariosClasseParaSync(idEmpresa, companyUuid,
						uuidClasse, nomeClasse, updatedAtAfter);
			} catch (RuntimeException exc) {
				ultimo = exc;
				LOG.warn("Kartado sync: tentativa {}/{} falhou (empresa={}, classe={}): {}",
					tentativa, maxTentativasClasse, idEmpresa, uuidClasse, exc.getMessage());
			}
		}
		throw ultimo;
	}
}
