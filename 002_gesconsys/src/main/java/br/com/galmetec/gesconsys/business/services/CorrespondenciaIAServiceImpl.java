/*
 * Enriches correspondence records with an AI summary and embedding vector, and uses those vectors
 * to suggest related correspondence. enriquecerLote takes pending keys dated from a configured
 * cutoff and runs enriquecer on each under a four-minute budget. An atomic flag makes an
 * overlapping run return -1 at once. enriquecer reads the extracted letter text, asks the provider
 * for a summary and a vector, and stores the row as processed or error. findSugestoesVinculo ranks
 * candidates by cosine similarity when AI is enabled and a vector exists, and otherwise falls back
 * to a textual search, using per-company topK and threshold settings.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResumoIA;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResumoIAPK;
import br.com.galmetec.gesconsys.beans.correspondencia.SugestaoVinculoVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaIADAO;
import br.com.galmetec.gesconsys.helpers.ProvedorIAService;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CorrespondenciaIAServiceImpl implements CorrespondenciaIAService {

	private static final Logger logger = LoggerFactory.getLogger(CorrespondenciaIAServiceImpl.class);

	/** Candidatos extras buscados alem de topK, ja que parte pode ficar abaixo do limiar. */
	private static final int BUFFER_CANDIDATOS = 10;

	/** Orcamento de tempo por lote. */
	private static final Duration ORCAMENTO_LOTE = Duration.ofMinutes(4);

	@Autowired private CorrespondenciaIADAO correspondenciaIADAO;
	@Autowired private CorrespondenciaDAO correspondenciaDAO;
	@Autowired private ProvedorIAService provedorIAService;
	@Autowired private CoreService coreService;

	/** Evita execucoes sobrepostas do lote. */
	private final AtomicBoolean emAndamento = new AtomicBoolean(false);

	@Override
	public int enriquecerLote(int limite) {
		// compareAndSet claims the flag atomically, so only one caller proceeds. The -1 tells a
		// skipped cycle apart from 0, which means no cutoff or nothing done.
		if (!emAndamento.compareAndSet(false, true)) {
			logger.info("Enriquecimento IA já em execução; ignorando este ciclo.");
			return -1;
		}
		try {
			LocalDateTime dataInicio = getDataInicioEnriquecimento();
			if (dataInicio == null) {
				logger.warn("INTEGRACAO_IA.DATA_INICIO não configurada (ou inválida); "
						+ "enriquecimento por IA não será executado neste ciclo.");
				return 0;
			}
			// Passes null for the company, unlike findPendentes, which forwards its idEmpresa.
			List<CorrespondenciaPK> pendentes =
					correspondenciaIADAO.findPendentesEnriquecimento(null, dataInicio, limite);
			Instant inicio = Instant.now();
			int processadas = 0;
			// The budget is checked before each item, not during one. An item started just under
			// four minutes still runs to completion, and the loop stops at the next check.
			for (CorrespondenciaPK pk : pendentes) {
				// Orcamento de tempo: ao esgotar, interrompe o lote e deixa o restante
				// para a proxima rodada.
				if (Duration.between(inicio, Instant.now()).compareTo(ORCAMENTO_LOTE) > 0) {
					logger.info("Orçamento de tempo do lote de enriquecimento IA esgotado: {} de {} processadas; o restante continua no próximo ciclo.",
							processadas, pendentes.size());
					// Unprocessed keys were not written to, so they come back as pending in the
					// next call.
					return processadas;
				}
				try {
					// Only a true result counts. Skips such as already processed, no provider or
					// blank text return false and are not counted.
					if (enriquecer(pk.getIdEmpresa(), pk.getIdCorrespondencia())) {
						processadas++;
					}
				} catch (Exception e) {
					// Falha de uma correspondencia nao derruba o lote.
					logger.error("Erro enriquecendo correspondência {}/{} no lote",
							pk.getIdEmpresa(), pk.getIdCorrespondencia(), e);
				}
			}
			return processadas;
		} finally {
			// Runs on every exit, including early returns and exceptions. Without it the flag
			// would stay set and every later call would return -1.
			emAndamento.set(false);
		}
	}

	@Override
	public boolean enriquecer(Integer idEmpresa, Integer idCorrespondencia) {
		CorrespondenciaResumoIAPK pk = new CorrespondenciaResumoIAPK(idEmpresa, idCorrespondencia);
		// Missing rows become a new, unsaved entity with this key. It is persisted only on success
		// or when marked as error.
		CorrespondenciaResumoIA resumoIa = correspondenciaIADAO.findById(pk)
				.orElseGet(() -> {
					CorrespondenciaResumoIA novo = new CorrespondenciaResumoIA();
					novo.setId(pk);
					return novo;
				});

		// Ja processada com sucesso: nao reprocessa.
		if (CorrespondenciaResumoIA.STATUS_PROCESSADO.equals(resumoIa.getStatus())) {
			return false;
		}

		// Returns before any write, so an unconfigured company's records stay pending.
		if (!provedorIAService.configurado(idEmpresa)) {
			return false;
		}

		String texto = correspondenciaIADAO.getConteudoOficio(idEmpresa, idCorrespondencia);
		// Documento ainda nao extraido: mantem pendente, sem gravar linha.
		if (texto == null || texto.isBlank()) {
			logger.debug("Correspondência {}/{} sem conteúdo de Ofício extraído; mantém pendente.",
					idEmpresa, idCorrespondencia);
			return false;
		}

		// Sem resumo, embeda o texto diretamente.
		String resumo = provedorIAService.resumir(idEmpresa, texto);
		// A blank summary means the raw text is embedded instead. The summary itself is still
		// stored as returned, possibly null or blank.
		String baseEmbedding = (resumo == null || resumo.isBlank()) ? texto : resumo;

		float[] embedding;
		try {
			embedding = provedorIAService.embed(idEmpresa, baseEmbedding);
		} catch (ProvedorIAService.ProvedorIAIndisponivelException e) {
			// Provedor de embeddings fora: mantem pendente.
			logger.warn("Provedor IA indisponível para {}/{}, mantém pendente: {}",
					idEmpresa, idCorrespondencia, e.getMessage());
			return false;
		}

		// An empty vector is marked as error, unlike the unavailable-provider exception above,
		// which leaves the record pending for retry.
		if (embedding == null || embedding.length == 0) {
			// Documento extraido, mas a IA nao produziu vetor: marca como erro.
			marcarErro(resumoIa);
			return false;
		}

		resumoIa.setResumo(resumo);
		resumoIa.setEmbedding(embedding);
		resumoIa.setDimensao(embedding.length);
		resumoIa.setModeloResumo(provedorIAService.getModeloResumo(idEmpresa));
		// The model tag carries the vector length. For example, model name m with 768 floats gives
		// m@768.
		resumoIa.setModelo(provedorIAService.getModeloEmbedding(idEmpresa) + "@" + embedding.length);
		resumoIa.setStatus(CorrespondenciaResumoIA.STATUS_PROCESSADO);
		resumoIa.setDatProcessamento(LocalDateTime.now());
		correspondenciaIADAO.salvarResumo(resumoIa);
		return true;
	}

	@Override
	@Transactional(readOnly = true)
	public List<CorrespondenciaPK> findPendentes(Integer idEmpresa, int limite) {
		LocalDateTime dataInicio = getDataInicioEnriquecimento();
		if (dataInicio == null) {
			return List.of();
		}
		return correspondenciaIADAO.findPendentesEnriquecimento(idEmpresa, dataInicio, limite);
	}

	@Override
	@Transactional(readOnly = true)
	public CorrespondenciaResumoIA getResumo(Integer idEmpresa, Integer idCorrespondencia) {
		return correspondenciaIADAO.findById(new CorrespondenciaResumoIAPK(idEmpresa, idCorrespondencia))
				.orElse(null);
	}

	/**
	 * Le INTEGRACAO_IA.DATA_INICIO como data de corte do enriquecimento.
	 * Sem a chave configurada (ou invalida) retorna null e nada e processado.
	 */
	private LocalDateTime getDataInicioEnriquecimento() {
		Object valor = coreService.getGlobalRefValueByName(TipoRefCode.INTEGRACAO_IA_DATA_INICIO);
		if (valor == null || valor.toString().isBlank()) {
			return null;
		}
		String txt = valor.toString().trim();
		try {
			// Text of up to 10 characters is parsed as an ISO date at midnight, and longer text as
			// a full ISO date-time. Any parse failure falls into the catch and disables
			// enrichment.
			return txt.length() <= 10 ? LocalDate.parse(txt).atStartOfDay()
					: LocalDateTime.parse(txt);
		} catch (Exception e) {
			logger.warn("INTEGRACAO_IA.DATA_INICIO inválida ('{}'); enriquecimento por IA não será executado.", txt);
			return null;
		}
	}

	/** Marca o resumo como erro. */
	private void marcarErro(CorrespondenciaResumoIA resumoIa) {
		resumoIa.setStatus(CorrespondenciaResumoIA.STATUS_ERRO);
		resumoIa.setDatProcessamento(LocalDateTime.now());
		// Stored through save rather than salvarResumo, which the success path uses.
		correspondenciaIADAO.save(resumoIa);
	}

	@Override
	@Transactional(readOnly = true)
	public List<SugestaoVinculoVO> findSugestoesVinculo(Integer idEmpresa, Integer idCorrespondencia) {
		// Carrega UMA vez a entidade atual para obter resumoIa e campos de fallback.
		Correspondencia atual = correspondenciaDAO
				.findById(new CorrespondenciaPK(idEmpresa, idCorrespondencia)).orElse(null);
		// An unknown correspondence gets no suggestions, and no settings are read for it.
		if (atual == null) {
			return List.of();
		}

		boolean iaHabilitada = lerBoolean(idEmpresa, TipoRefCode.CORRESPONDENCIA_SUGESTAO_IA_HABILITADA);
		// The defaults 5 and 0.75 apply when the setting is absent or cannot be parsed.
		int topK = lerInteger(idEmpresa, TipoRefCode.CORRESPONDENCIA_SUGESTAO_IA_TOPK, 5);
		double limiar = lerDouble(idEmpresa, TipoRefCode.CORRESPONDENCIA_SUGESTAO_IA_LIMIAR, 0.75d);

		// Vetor de consulta apenas se a IA estiver habilitada e o resumo processado.
		float[] queryVector = null;
		// The stored embedding is used only when AI is enabled and the current record was
		// processed. Otherwise the search is textual.
		if (iaHabilitada && atual.getResumoIa() != null && CorrespondenciaResumoIA.STATUS_PROCESSADO.equals(atual.getResumoIa().getStatus())) {
			queryVector = atual.getResumoIa().getEmbedding();
		}
		// Dados de fallback lidos da entidade ja carregada (sem query adicional).
		String assunto = atual.getAssunto();
		Integer idEntidade = atual.getIdEntidade();
		String nroProcesso = atual.getNroProcesso();

		// An empty stored vector also falls back to the textual search.
		boolean semantico = queryVector != null && queryVector.length > 0;
		// Asks for topK plus the buffer so threshold filtering can still leave topK results. For
		// example, topK 5 requests 15 candidates.
		List<Correspondencia> candidatos = semantico
				? correspondenciaIADAO.findSimilares(idEmpresa, idCorrespondencia, queryVector,
						assunto, idEntidade, nroProcesso, topK + BUFFER_CANDIDATOS)
				: correspondenciaIADAO.findSimilaresTextual(idEmpresa, idCorrespondencia,
						assunto, idEntidade, nroProcesso, topK + BUFFER_CANDIDATOS);

		ArrayList<SugestaoVinculoVO> resultado = new ArrayList<>();
		for (Correspondencia candidato : candidatos) {
			Double similaridade = null;
			// Candidates without an embedding keep a null similarity and are not filtered out. The
			// sort below places them last.
			if (semantico && candidato.getResumoIa() != null && candidato.getResumoIa().getEmbedding() != null) {
				similaridade = cosseno(queryVector, candidato.getResumoIa().getEmbedding());
				// A candidate whose dimension differs scores 0.0 in cosseno, so any positive
				// threshold drops it.
				if (similaridade < limiar) {
					continue; // abaixo do limiar configurado
				}
			}
			resultado.add(new SugestaoVinculoVO(candidato, similaridade));
		}
		if (semantico) {
			// Sorts by descending similarity with nulls last. Textual results keep the order the
			// DAO returned.
			resultado.sort(Comparator.comparing(SugestaoVinculoVO::getSimilaridade,
					Comparator.nullsLast(Comparator.reverseOrder())));
		}
		// The sublist is copied so the caller's list is independent of the backing list. For
		// example, 12 kept results with topK 5 return the first 5.
		return resultado.size() > topK ? new ArrayList<>(resultado.subList(0, topK)) : resultado;
	}

	/** Similaridade cosseno entre dois vetores de mesma dimensao. */
	private double cosseno(float[] a, float[] b) {
		if (a == null || b == null || a.length != b.length) {
			return 0.0d;
		}
		// Products and sums are accumulated in double to limit float rounding over long vectors.
		double dot = 0, na = 0, nb = 0;
		for (int i = 0; i < a.length; i++) {
			dot += (double) a[i] * b[i];
			na += (double) a[i] * a[i];
			nb += (double) b[i] * b[i];
		}
		// A zero-norm vector would divide by zero, so it scores 0.0 instead.
		if (na == 0 || nb == 0) {
			return 0.0d;
		}
		// The result lies between -1 and 1, and identical directions give 1.
		return dot / (Math.sqrt(na) * Math.sqrt(nb));
	}

	private boolean lerBoolean(Integer idEmpresa, TipoRefCode chave) {
		Object valor = coreService.getRefValueByName(idEmpresa, chave);
		// A Boolean value is used directly. Other values go through parseBoolean, where only true
		// in any case gives true, and null gives false.
		if (valor instanceof Boolean b) {
			return b;
		}
		return valor != null && Boolean.parseBoolean(valor.toString());
	}

	private int lerInteger(Integer idEmpresa, TipoRefCode chave, int padrao) {
		Object valor = coreService.getRefValueByName(idEmpresa, chave);
		// Numbers are truncated by intValue, so 5.9 gives 5. Text is parsed, and bad text falls
		// back to padrao.
		if (valor instanceof Number n) {
			return n.intValue();
		}
		try {
			return valor != null ? Integer.parseInt(valor.toString()) : padrao;
		} catch (NumberFormatException e) {
			return padrao;
		}
	}

	private double lerDouble(Integer idEmpresa, TipoRefCode chave, double padrao) {
		Object valor = coreService.getRefValueByName(idEmpresa, chave);
		if (valor instanceof Number n) {
			// Numbers convert directly. Text is parsed with Double.parseDouble, and unparsable or
			// null values return padrao.
			return n.doubleValue();
		}
		try {
			return valor != null ? Double.parseDouble(valor.toString()) : padrao;
		} catch (NumberFormatException e) {
			return padrao;
		}
	}
}
