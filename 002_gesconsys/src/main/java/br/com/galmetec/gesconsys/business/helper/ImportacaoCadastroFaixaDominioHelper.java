/*
 * Reads an uploaded .xlsx workbook of predefined Faixa de Domínio registrations and turns it into
 * a preview without saving anything itself. parsePreview opens the workbook, runs the seven sheet
 * parsers in a fixed order and closes it, turning any unexpected failure into a BusinessException.
 * Each parser loads the company's stored records through DemandaService as a set of normalized
 * keys. It then locates its sheet with findSheet, its header row with buildHeaderMap and its
 * columns with firstIdx, and classifies each data row as NOVO, JA_EXISTE or ERRO. The only state
 * shared between parsers is the set of objective keys that parseObjetivos returns and parseTipos
 * consumes, which is why objectives come first. Sheet names, headers, codes and keys are all
 * compared through norm.
 */
package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.demanda.IndicePriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.PerguntaFrequente;
import br.com.galmetec.gesconsys.beans.demanda.PesoPriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;
import br.com.galmetec.gesconsys.beans.shared.TipoStatusDemanda;
import br.com.galmetec.gesconsys.business.beans.importacao.LinhaCadastroVO;
import br.com.galmetec.gesconsys.business.beans.importacao.PreviewCadastroFaixaDominioVO;
import br.com.galmetec.gesconsys.business.beans.importacao.StatusLinhaImportacao;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper de leitura (preview) da planilha de <b>cadastros predefinidos da Faixa de Domínio</b>
 * (carga inicial): Objetivos, Tipos (com seus Documentos) e os parâmetros de priorização
 * (Áreas, Status, Índices, Pesos e Perguntas Frequentes). Monta o {@link PreviewCadastroFaixaDominioVO}
 * com o status de cada linha ({@link StatusLinhaImportacao}).
 *
 * <p>Leitura resiliente a cabeçalhos divergentes (mapeia o texto da linha de cabeçalho normalizado a
 * um índice de coluna, tolera acentos/espaços/maiúsculas) e erro amigável para arquivo ilegível.
 *
 * <p>A aba de Tipos é FLAT (uma linha por documento), então o helper AGRUPA as linhas em Tipos
 * (chave composta descrição + objetivo). Um Tipo cujo objetivo não aparece na aba Objetivos nem
 * está cadastrado vira <b>ERRO</b>.
 */
@Component
public class ImportacaoCadastroFaixaDominioHelper extends BaseImportHelper {

	private static final Logger LOG = LoggerFactory.getLogger(ImportacaoCadastroFaixaDominioHelper.class);

	/** Limite do percentual de Peso (fora de 0–100 vira erro). */
	private static final BigDecimal CEM = new BigDecimal("100");

	/** Acesso aos cadastros existentes para classificar NOVO / JÁ EXISTE. */
	@Autowired
	private DemandaService demandaService;

	/**
	 * Interpreta a planilha e devolve o preview com o status de cada linha.
	 * Cada aba é tratada de forma independente; a ausência de uma aba não invalida as demais.
	 *
	 * @param idEmpresa empresa de destino (obrigatório)
	 * @param istream   conteúdo da planilha (.xlsx)
	 * @return preview listando todas as linhas processáveis de cada entidade
	 * @throws BusinessException se a empresa não for informada ou o arquivo estiver ilegível
	 */
	public PreviewCadastroFaixaDominioVO parsePreview(Integer idEmpresa, InputStream istream) {
		// Both null and 0 are rejected before the workbook is opened, so no sheet is read and no
		// lookup runs without a company.
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		PreviewCadastroFaixaDominioVO preview = new PreviewCadastroFaixaDominioVO();
		Workbook wb = null;
		try {
			// Envolve em BufferedInputStream (suporte a mark/reset) antes de entregar ao POI.
			wb = createWorkbook(new BufferedInputStream(istream));

			// Objetivos primeiro (preenche objetivosConhecidos p/ o vínculo dos Tipos);
			// Tipos depois (resolve seu Objetivo pai). Demais entidades são independentes.
			Set<String> objetivosConhecidos = parseObjetivos(idEmpresa, wb, preview);
			// parseTipos needs the returned set, which holds the stored objective keys plus every
			// titled objective row of the sheet, duplicates included. If it ran earlier, every
			// Tipo whose objective exists only in the sheet would be flagged as ERRO.
			parseTipos(idEmpresa, wb, preview, objetivosConhecidos);
			// The remaining parsers share no state with each other. Each one returns quietly when
			// its sheet or header row is missing.
			parseAreas(idEmpresa, wb, preview);
			parseStatus(idEmpresa, wb, preview);
			parseIndices(idEmpresa, wb, preview);
			parsePesos(idEmpresa, wb, preview);
			parseFaqs(idEmpresa, wb, preview);
			return preview;
		} catch (BusinessException bizExc) {
			// BusinessException instances keep their own user-facing messages and pass through
			// unchanged, instead of being replaced by the generic unreadable-file message below.
			throw bizExc;
		} catch (Exception exc) {
			// Any other failure, whether from opening the stream, reading cells or the service
			// lookups, is logged with its stack trace and reported as one generic invalid-file
			// message.
			LOG.error("Erro ao interpretar planilha de cadastros de Faixa de Domínio", exc);
			throw new BusinessException("Arquivo inválido ou ilegível — envie uma planilha .xlsx no modelo de carga inicial.");
		} finally {
			// Closing in finally releases the workbook on success and on every error path. wb
			// stays null when createWorkbook itself failed, so nothing is closed in that case.
			if (wb != null) {
				try {
					wb.close();
				} catch (Exception ignore) {
					// best-effort
				}
			}
		}
	}

	// ------------------------------------------------------------------ Objetivos

	/** Lê a aba "Objetivos" e devolve o conjunto de chaves normalizadas (existentes + novos). */
	private Set<String> parseObjetivos(Integer idEmpresa, Workbook wb, PreviewCadastroFaixaDominioVO preview) {
		// Existing objectives are fetched for the Faixa de Domínio group only and reduced to
		// normalized descriptions. This way 'Licença Ambiental' in the database and 'licenca
		// ambiental' in the sheet count as the same objective.
		List<DemandaObjetivo> existentes = demandaService.findObjetivos(idEmpresa, null, TipoDemanda.FAIXA_DOMINIO.getCode());
		HashSet<String> existentesKeys = new HashSet<String>();
		for (DemandaObjetivo e : existentes) {
			existentesKeys.add(norm(e.getDescricao()));
		}
		// Starts as a copy so the returned set can grow with sheet objectives, while
		// existentesKeys still tells apart what is already stored.
		HashSet<String> conhecidos = new HashSet<String>(existentesKeys);

		Sheet sheet = findSheet(wb, "objetivo");
		if (sheet == null) {
			// Without the sheet, the stored keys are still returned, so Tipos can still link to
			// stored objectives.
			return conhecidos;
		}
		HeaderInfo header = buildHeaderMap(sheet, "titulo", "objetivo", "descricao");
		if (header == null) {
			return conhecidos;
		}
		// Alias order decides the column: a 'Título' header wins over an 'Objetivo' header when
		// both are present.
		Integer colDesc = firstIdx(header, "titulo", "objetivo");
		Integer colDetalhada = firstIdx(header, "descricaodetalhada", "detalhada");
		Integer colPagamento = firstIdx(header, "pagamento");

		HashSet<String> vistosNaPlanilha = new HashSet<String>();
		// dataRowNum is the row after the header, and getLastRowNum is inclusive, so every data
		// row up to the last one is visited. Rows never created come back null and are skipped.
		for (int r = header.dataRowNum; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			String descricao = getCellString(row, colDesc);
			String detalhada = getCellString(row, colDetalhada);
			String pagamentoTxt = getCellString(row, colPagamento);
			// A row with no title but with a detailed description or a payment value is reported
			// as ERRO with an empty key. A fully blank row is skipped silently.
			if (isBlank(descricao)) {
				if (!isBlank(detalhada) || !isBlank(pagamentoTxt)) {
					// Linha com conteúdo mas sem Título — não há objetivo a vincular.
					preview.getObjetivos().add(new LinhaCadastroVO<DemandaObjetivo>(r + 1, new DemandaObjetivo(),
							StatusLinhaImportacao.ERRO, "", String.format("Objetivo: 'Título' não informado (linha %d).", r + 1)));
				}
				continue;
			}
			String chave = norm(descricao);
			DemandaObjetivo obj = new DemandaObjetivo();
			obj.setIdEmpresa(idEmpresa);
			obj.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
			obj.setDescricao(descricao.trim());
			obj.setDescricaoDetalhada(detalhada);
			// simNaoParaChar yields 'S', 'N' or null, so unrecognized payment text is stored as
			// null rather than rejected.
			obj.setPagamento(simNaoParaChar(pagamentoTxt));
			// Added before the duplicate check, so a duplicated title still counts as known and
			// Tipos that reference it are not flagged for a missing objective.
			conhecidos.add(chave);
			LinhaCadastroVO<DemandaObjetivo> linha;
			if (existentesKeys.contains(chave)) {
				linha = new LinhaCadastroVO<DemandaObjetivo>(r + 1, obj, StatusLinhaImportacao.JA_EXISTE, chave);
			} else if (vistosNaPlanilha.contains(chave)) {
				linha = new LinhaCadastroVO<DemandaObjetivo>(r + 1, obj, StatusLinhaImportacao.ERRO, chave,
						String.format("Objetivo '%s' está duplicado na planilha.", descricao.trim()));
			} else {
				// Only NOVO rows are recorded here, which is what makes a later repeat of the same
				// key an ERRO.
				vistosNaPlanilha.add(chave);
				linha = new LinhaCadastroVO<DemandaObjetivo>(r + 1, obj, StatusLinhaImportacao.NOVO, chave);
			}
			preview.getObjetivos().add(linha);
		}
		return conhecidos;
	}

	// ------------------------------------------------------------------ Tipos + Documentos

	/**
	 * Lê a aba "Tipos" (FLAT: uma linha por documento) agrupando os documentos nos seus Tipos
	 * (pela chave composta descrição + objetivo), resolvendo o Objetivo pai.
	 */
	private void parseTipos(Integer idEmpresa, Workbook wb, PreviewCadastroFaixaDominioVO preview,
			Set<String> objetivosConhecidos) {
		// All Tipos of the company are fetched and keyed as normalized description plus objective
		// id, e.g. 'licenca|7'. This is the same shape montaLinhaTipo builds for rows whose
		// objective is stored.
		List<DemandaTipo> tiposDb = demandaService.findTipos(idEmpresa, null, null);
		List<DemandaObjetivo> objetivosDb = demandaService.findObjetivos(idEmpresa, null, TipoDemanda.FAIXA_DOMINIO.getCode());
		// Maps normalized descriptions of stored objectives to their ids. Objectives that exist
		// only in the sheet have no entry here, so they resolve to a null id later.
		HashMap<String, Integer> objetivoIdPorDesc = new HashMap<String, Integer>();
		for (DemandaObjetivo o : objetivosDb) {
			objetivoIdPorDesc.put(norm(o.getDescricao()), o.getId());
		}
		HashSet<String> tiposDbKeys = new HashSet<String>();
		for (DemandaTipo t : tiposDb) {
			tiposDbKeys.add(norm(t.getDescricao()) + "|" + t.getIdObjetivo());
		}

		Sheet sheet = findSheet(wb, "tipo");
		if (sheet == null) {
			return;
		}
		HeaderInfo header = buildHeaderMap(sheet, "descricao", "objetivo");
		if (header == null) {
			return;
		}
		// When a sheet has both 'Descrição' and 'Tipo' headers, the description column wins
		// because it is listed first.
		Integer colDesc = firstIdx(header, "descricao", "tipo");
		Integer colObjetivo = firstIdx(header, "objetivo");
		Integer colOrdem = firstIdx(header, "ordem");
		Integer colNomeArq = firstIdx(header, "nomedoarquivo", "nomearquivo");
		Integer colTipoArq = firstIdx(header, "tipodoarquivo", "tipoarquivo");
		// Tried in order: 'Tamanho máximo', then 'Tamanho máximo (MB)', which normalizes to
		// tamanhomaximomb, then a bare 'Tamanho'.
		Integer colTamanho = firstIdx(header, "tamanhomaximo", "tamanhomaximomb", "tamanho");
		Integer colObrigatorio = firstIdx(header, "obrigatorio");

		// chave composta do Tipo -> linha já montada (preview).
		LinkedHashMap<String, LinhaCadastroVO<DemandaTipo>> gruposPorChave = new LinkedHashMap<String, LinhaCadastroVO<DemandaTipo>>();
		for (int r = header.dataRowNum; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			String descricao = getCellString(row, colDesc);
			String objetivoTxt = getCellString(row, colObjetivo);
			// A row is skipped only when both the type description and the objective are blank.
			// Either one alone still opens or joins a group, so the missing value surfaces as an
			// error.
			if (isBlank(descricao) && isBlank(objetivoTxt)) {
				continue;
			}
			// Rows are grouped by normalized description and objective text. 'Licença' with
			// 'Obras' and 'LICENCA ' with 'obras' fall into one group, while the same description
			// under another objective forms a separate Tipo.
			String chaveGrupo = norm(descricao) + "|" + norm(objetivoTxt);
			LinhaCadastroVO<DemandaTipo> linhaTipo = gruposPorChave.get(chaveGrupo);
			// Only the first row of a group builds the Tipo and decides its status. The preview
			// receives each Tipo once, numbered with that first row.
			if (linhaTipo == null) {
				linhaTipo = montaLinhaTipo(idEmpresa, r + 1, descricao, objetivoTxt, objetivosConhecidos,
						objetivoIdPorDesc, tiposDbKeys);
				gruposPorChave.put(chaveGrupo, linhaTipo);
				preview.getTipos().add(linhaTipo);
			}
			// Runs for every row, including the one that created the group, so each row
			// contributes its document to the Tipo of its key.
			adicionaArquivo(linhaTipo, r + 1, row, colOrdem, colNomeArq, colTipoArq, colTamanho, colObrigatorio);
		}
	}

	/** Monta a linha de um Tipo novo (1ª ocorrência da chave composta), já resolvendo o objetivo pai. */
	private LinhaCadastroVO<DemandaTipo> montaLinhaTipo(Integer idEmpresa, int linhaNum, String descricao,
			String objetivoTxt, Set<String> objetivosConhecidos, Map<String, Integer> objetivoIdPorDesc,
			Set<String> tiposDbKeys) {
		DemandaTipo tipo = new DemandaTipo();
		tipo.setIdEmpresa(idEmpresa);
		tipo.setDescricao(isBlank(descricao) ? null : descricao.trim());
		tipo.setArquivos(new ArrayList<DemandaTipoArquivo>());
		// The objective text is attached as a display-only object holding just the description, so
		// even error rows can show what the sheet referenced.
		if (!isBlank(objetivoTxt)) {
			DemandaObjetivo objDisplay = new DemandaObjetivo();
			objDisplay.setDescricao(objetivoTxt.trim());
			tipo.setObjetivo(objDisplay);
		}

		// norm of a blank description is an empty string, so error rows for a missing description
		// carry an empty key.
		String chaveNatural = norm(descricao);
		if (isBlank(descricao)) {
			return new LinhaCadastroVO<DemandaTipo>(linhaNum, tipo, StatusLinhaImportacao.ERRO, chaveNatural,
					"Descrição do Tipo não informada.");
		}
		if (isBlank(objetivoTxt)) {
			return new LinhaCadastroVO<DemandaTipo>(linhaNum, tipo, StatusLinhaImportacao.ERRO, chaveNatural,
					String.format("Tipo '%s' não informou o Objetivo ao qual está vinculado.", descricao.trim()));
		}
		String chaveObj = norm(objetivoTxt);
		// objetivosConhecidos holds stored objectives plus titled sheet rows, so a Tipo can point
		// at an objective created in the same import.
		if (!objetivosConhecidos.contains(chaveObj)) {
			return new LinhaCadastroVO<DemandaTipo>(linhaNum, tipo, StatusLinhaImportacao.ERRO, chaveNatural,
					String.format("Tipo '%s' referencia o Objetivo '%s', que não foi informado na planilha nem está cadastrado para esta empresa.",
							descricao.trim(), objetivoTxt.trim()));
		}
		// A null id here means the objective is known only from the sheet.
		Integer idObjetivo = objetivoIdPorDesc.get(chaveObj);
		tipo.setIdObjetivo(idObjetivo);
		// Deduplicação usa a chave composta Tipo(+idObjetivo); ids de objetivos novos ainda não
		// existem, então usa-se o rótulo normalizado do objetivo como componente da chave.
		String chaveDedup = chaveNatural + "|" + (idObjetivo != null ? idObjetivo : "novo:" + chaveObj);
		// Example: 'Licença' under stored objective id 7 gets key 'licenca|7' and is JA_EXISTE
		// when that key is among the stored Tipos. Under the sheet-only objective 'Obras Novas' it
		// gets 'licenca|novo:obrasnovas' and is always NOVO, because the null id fails the first
		// test.
		StatusLinhaImportacao status = (idObjetivo != null && tiposDbKeys.contains(chaveNatural + "|" + idObjetivo))
				? StatusLinhaImportacao.JA_EXISTE : StatusLinhaImportacao.NOVO;
		LinhaCadastroVO<DemandaTipo> linha = new LinhaCadastroVO<DemandaTipo>(linhaNum, tipo, status, chaveDedup);
		// The normalized objective label is also stored as the correlation key. For sheet-only
		// objectives it is the only reference to the parent besides the display object.
		linha.setChaveCorrelacao(chaveObj);
		return linha;
	}

	/** Adiciona um documento (1 linha da planilha) ao Tipo do grupo; marca erro de integridade se preciso. */
	private void adicionaArquivo(LinhaCadastroVO<DemandaTipo> linhaTipo, int linhaNum, Row row, Integer colOrdem,
			Integer colNomeArq, Integer colTipoArq, Integer colTamanho, Integer colObrigatorio) {
		String nomeArquivo = getCellString(row, colNomeArq);
		String tipoArqTxt = getCellString(row, colTipoArq);
		// Linha sem nome nem tipo de arquivo: ignora (não é documento).
		if (isBlank(nomeArquivo) && isBlank(tipoArqTxt)) {
			return;
		}
		// The document is attached even when invalid, so the preview lists it next to the error
		// that marks its Tipo.
		DemandaTipoArquivo arquivo = new DemandaTipoArquivo();
		arquivo.setNomeArquivo(isBlank(nomeArquivo) ? null : nomeArquivo.trim());
		arquivo.setOrdem(getCellInt(row, colOrdem));
		arquivo.setTamanhoMaximoUpload(getCellInt(row, colTamanho));
		// An 'Obrigatório' cell that is blank, or anything other than S/Sim/1, yields 0, so the
		// flag is never left null.
		arquivo.setObrigatorio(simNaoParaInt(getCellString(row, colObrigatorio)));
		Integer codTipoArq = resolveTipoArquivo(tipoArqTxt);
		arquivo.setTipoArquivo(codTipoArq);
		linhaTipo.getEntidade().getArquivos().add(arquivo);

		// Either error turns the whole Tipo into ERRO, even one that montaLinhaTipo classified as
		// NOVO or JA_EXISTE. A missing name is reported instead of an invalid type, not in
		// addition to it.
		if (isBlank(nomeArquivo)) {
			marcaErro(linhaTipo, String.format("Documento na linha %d sem 'Nome do arquivo'.", linhaNum));
		} else if (codTipoArq == null) {
			marcaErro(linhaTipo,
					String.format("Documento '%s' (linha %d) com 'Tipo do arquivo' inválido/não informado.",
							nomeArquivo.trim(), linhaNum));
		}
	}

	/** Promove a linha para ERRO acumulando a mensagem (a primeira garante o erro; as seguintes somam contexto). */
	private void marcaErro(LinhaCadastroVO<?> linha, String mensagem) {
		// The status is set on every call, which keeps an existing ERRO as ERRO. Messages are
		// joined by one space, so a Tipo whose two documents lack names ends with both sentences
		// in a single message.
		linha.setStatus(StatusLinhaImportacao.ERRO);
		String atual = linha.getMensagem();
		linha.setMensagem(atual == null || atual.isEmpty() ? mensagem : atual + " " + mensagem);
	}

	// ------------------------------------------------------------------ Áreas / Status / Índices / Pesos / FAQs

	private void parseAreas(Integer idEmpresa, Workbook wb, PreviewCadastroFaixaDominioVO preview) {
		HashSet<String> existentesKeys = new HashSet<String>();
		// Areas are matched by normalized description alone.
		for (DemandaArea a : demandaService.findAreas(idEmpresa, null)) {
			existentesKeys.add(norm(a.getDescricao()));
		}
		Sheet sheet = findSheet(wb, "area", "área");
		if (sheet == null) {
			return;
		}
		HeaderInfo header = buildHeaderMap(sheet, "descricao", "area", "área");
		if (header == null) {
			return;
		}
		Integer colDesc = firstIdx(header, "descricao", "area", "área");
		HashSet<String> vistos = new HashSet<String>();
		for (int r = header.dataRowNum; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			String descricao = getCellString(row, colDesc);
			// Rows without a description are skipped silently, since the area sheet reads no other
			// column that could show content.
			if (isBlank(descricao)) {
				continue;
			}
			String chave = norm(descricao);
			DemandaArea area = new DemandaArea();
			area.setIdEmpresa(idEmpresa);
			area.setDescricao(descricao.trim());
			// vistos is shared across the whole sheet, so a second 'Área Norte' row becomes ERRO
			// unless that name is already stored.
			preview.getAreas().add(montaLinhaSimples(r + 1, area, chave, existentesKeys, vistos, "Área", descricao.trim()));
		}
	}

	private void parseStatus(Integer idEmpresa, Workbook wb, PreviewCadastroFaixaDominioVO preview) {
		HashSet<String> existentesKeys = new HashSet<String>();
		for (DemandaStatus s : demandaService.findStatus(idEmpresa, null)) {
			existentesKeys.add(norm(s.getDescricao()));
		}
		Sheet sheet = findSheet(wb, "status");
		if (sheet == null) {
			return;
		}
		HeaderInfo header = buildHeaderMap(sheet, "descricao", "status");
		if (header == null) {
			return;
		}
		Integer colDesc = firstIdx(header, "descricao", "status");
		Integer colPrazo = firstIdx(header, "prazo");
		HashSet<String> vistos = new HashSet<String>();
		for (int r = header.dataRowNum; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			String descricao = getCellString(row, colDesc);
			String prazoTxt = getCellString(row, colPrazo);
			if (isBlank(descricao)) {
				// A deadline without a description is reported as an ERRO row with an empty key
				// rather than skipped.
				if (!isBlank(prazoTxt)) {
					preview.getStatus().add(new LinhaCadastroVO<DemandaStatus>(r + 1, new DemandaStatus(),
							StatusLinhaImportacao.ERRO, "",
							String.format("Status: 'Descrição' não informada (linha %d).", r + 1)));
				}
				continue;
			}
			String chave = norm(descricao);
			DemandaStatus status = new DemandaStatus();
			status.setIdEmpresa(idEmpresa);
			status.setDescricao(descricao.trim());
			status.setPrazo(getCellInt(row, colPrazo));
			// Every imported status starts as PENDENTE with comments disabled (0), since the sheet
			// has no column for either.
			status.setStatus(TipoStatusDemanda.PENDENTE.getCode());
			status.setPermitirComentario(0);
			preview.getStatus().add(montaLinhaSimples(r + 1, status, chave, existentesKeys, vistos, "Status", descricao.trim()));
		}
	}

	private void parseIndices(Integer idEmpresa, Workbook wb, PreviewCadastroFaixaDominioVO preview) {
		HashSet<String> existentesKeys = new HashSet<String>();
		for (IndicePriorizacao i : demandaService.findIndices(idEmpresa, null)) {
			existentesKeys.add(norm(i.getDescricao()));
		}
		Sheet sheet = findSheet(wb, "indice", "índice");
		if (sheet == null) {
			return;
		}
		HeaderInfo header = buildHeaderMap(sheet, "descricao", "tipo");
		if (header == null) {
			return;
		}
		Integer colDesc = firstIdx(header, "descricao");
		Integer colTipo = firstIdx(header, "tipo");
		Integer colFaixaIni = firstIdx(header, "faixainicial");
		Integer colFaixaFim = firstIdx(header, "faixafinal");
		Integer colPeso = firstIdx(header, "peso");

		HashSet<String> vistos = new HashSet<String>();
		for (int r = header.dataRowNum; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			String descricao = getCellString(row, colDesc);
			String tipoTxt = getCellString(row, colTipo);
			// A row counts as content when it has a description or a type. A type with no
			// description is reported as ERRO by the first check below.
			if (isBlank(descricao) && isBlank(tipoTxt)) {
				continue;
			}
			String chave = norm(descricao);
			IndicePriorizacao indice = new IndicePriorizacao();
			indice.setIdEmpresa(idEmpresa);
			indice.setDescricao(isBlank(descricao) ? null : descricao.trim());
			indice.setTipo(resolveTipoIndice(tipoTxt));
			indice.setFaixaInicial(getCellBigDecimal(row, colFaixaIni));
			indice.setFaixaFinal(getCellBigDecimal(row, colFaixaFim));
			indice.setPeso(getCellBigDecimal(row, colPeso));
			// Range validation runs for every row, but its message is used only after the
			// description and type checks pass, so each row shows at most one reason.
			String erroIntervalo = validaIntervaloIndice(indice);

			LinhaCadastroVO<IndicePriorizacao> linha;
			// Validity checks come before existence, so a row whose description matches a stored
			// index but whose type or range is invalid is ERRO, not JA_EXISTE.
			if (isBlank(descricao)) {
				linha = new LinhaCadastroVO<IndicePriorizacao>(r + 1, indice, StatusLinhaImportacao.ERRO, chave,
						"Descrição do Índice não informada.");
			} else if (indice.getTipo() == null) {
				linha = new LinhaCadastroVO<IndicePriorizacao>(r + 1, indice, StatusLinhaImportacao.ERRO, chave,
						String.format("Índice '%s' com Tipo inválido (esperado: PIB, POP, VDM ou ACI; aceita também os rótulos PIB, População, Volume Diário Médio, Acidentes).",
								descricao.trim()));
			} else if (erroIntervalo != null) {
				linha = new LinhaCadastroVO<IndicePriorizacao>(r + 1, indice, StatusLinhaImportacao.ERRO, chave,
						String.format("Índice '%s': %s", descricao.trim(), erroIntervalo));
			} else if (existentesKeys.contains(chave)) {
				linha = new LinhaCadastroVO<IndicePriorizacao>(r + 1, indice, StatusLinhaImportacao.JA_EXISTE, chave);
			} else if (vistos.contains(chave)) {
				linha = new LinhaCadastroVO<IndicePriorizacao>(r + 1, indice, StatusLinhaImportacao.ERRO, chave,
						String.format("Índice '%s' está duplicado na planilha.", descricao.trim()));
			} else {
				vistos.add(chave);
				linha = new LinhaCadastroVO<IndicePriorizacao>(r + 1, indice, StatusLinhaImportacao.NOVO, chave);
			}
			preview.getIndices().add(linha);
		}
	}

	private void parsePesos(Integer idEmpresa, Workbook wb, PreviewCadastroFaixaDominioVO preview) {
		HashSet<String> existentesKeys = new HashSet<String>();
		for (PesoPriorizacao p : demandaService.findPesos(idEmpresa, null)) {
			// Stored weights are keyed by type code and percentual, not by description, using the
			// same chavePeso as the sheet rows.
			existentesKeys.add(chavePeso(p.getTipo(), p.getPercentual()));
		}
		Sheet sheet = findSheet(wb, "peso");
		if (sheet == null) {
			return;
		}
		HeaderInfo header = buildHeaderMap(sheet, "tipo", "percentual");
		if (header == null) {
			return;
		}
		Integer colTipo = firstIdx(header, "tipo");
		Integer colPerc = firstIdx(header, "percentual");
		HashSet<String> vistos = new HashSet<String>();
		for (int r = header.dataRowNum; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			String tipoTxt = getCellString(row, colTipo);
			BigDecimal percentual = getCellBigDecimal(row, colPerc);
			// A row is skipped only when both the type and the percentual are empty.
			if (isBlank(tipoTxt) && percentual == null) {
				continue;
			}
			PesoPriorizacao peso = new PesoPriorizacao();
			peso.setIdEmpresa(idEmpresa);
			peso.setTipo(resolveTipoPeso(tipoTxt));
			peso.setPercentual(percentual);

			// The key uses the resolved code. 'Tráfego' with 30 and 'TRAF' with 30.00 both become
			// 'TRAF|30' and therefore collide.
			String chave = chavePeso(peso.getTipo(), percentual);
			LinhaCadastroVO<PesoPriorizacao> linha;
			if (peso.getTipo() == null) {
				linha = new LinhaCadastroVO<PesoPriorizacao>(r + 1, peso, StatusLinhaImportacao.ERRO, chave,
						"Peso com Tipo inválido (esperado: MUNIC, TRAF ou ACID; aceita também os rótulos Município, Tráfego, Acidentes).");
			} else if (percentual == null) {
				linha = new LinhaCadastroVO<PesoPriorizacao>(r + 1, peso, StatusLinhaImportacao.ERRO, chave,
						"Peso sem percentual informado.");
			} else if (percentual.signum() < 0 || percentual.compareTo(CEM) > 0) {
				linha = new LinhaCadastroVO<PesoPriorizacao>(r + 1, peso, StatusLinhaImportacao.ERRO, chave,
						String.format("Peso '%s' com percentual fora do intervalo 0–100.", peso.getTipo()));
			} else if (existentesKeys.contains(chave)) {
				linha = new LinhaCadastroVO<PesoPriorizacao>(r + 1, peso, StatusLinhaImportacao.JA_EXISTE, chave);
			} else if (vistos.contains(chave)) {
				linha = new LinhaCadastroVO<PesoPriorizacao>(r + 1, peso, StatusLinhaImportacao.ERRO, chave,
						"Peso (tipo + percentual) duplicado na planilha.");
			} else {
				vistos.add(chave);
				linha = new LinhaCadastroVO<PesoPriorizacao>(r + 1, peso, StatusLinhaImportacao.NOVO, chave);
			}
			preview.getPesos().add(linha);
		}
	}

	private void parseFaqs(Integer idEmpresa, Workbook wb, PreviewCadastroFaixaDominioVO preview) {
		HashSet<String> existentesKeys = new HashSet<String>();
		for (PerguntaFrequente p : demandaService.findPerguntasFrequentes(idEmpresa, null)) {
			// FAQs are matched on the normalized question only, so the answer plays no part in
			// deciding NOVO or JA_EXISTE.
			existentesKeys.add(norm(p.getPergunta()));
		}
		// Any visible sheet whose normalized name contains one of these fragments is taken, so
		// 'FAQ' and 'Perguntas Frequentes' both match.
		Sheet sheet = findSheet(wb, "pergunta", "frequente", "faq");
		if (sheet == null) {
			return;
		}
		HeaderInfo header = buildHeaderMap(sheet, "pergunta", "resposta");
		if (header == null) {
			return;
		}
		Integer colPergunta = firstIdx(header, "pergunta");
		Integer colResposta = firstIdx(header, "resposta");
		HashSet<String> vistos = new HashSet<String>();
		for (int r = header.dataRowNum; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			String pergunta = getCellString(row, colPergunta);
			String resposta = getCellString(row, colResposta);
			if (isBlank(pergunta)) {
				if (!isBlank(resposta)) {
					preview.getFaqs().add(new LinhaCadastroVO<PerguntaFrequente>(r + 1, new PerguntaFrequente(),
							StatusLinhaImportacao.ERRO, "",
							String.format("Pergunta Frequente: 'Pergunta' não informada (linha %d).", r + 1)));
				}
				continue;
			}
			String chave = norm(pergunta);
			PerguntaFrequente faq = new PerguntaFrequente();
			faq.setIdEmpresa(idEmpresa);
			faq.setPergunta(pergunta.trim());
			// The plain question also serves as its HTML form, and the answer is copied untrimmed
			// into both answer fields.
			faq.setPerguntaHtml(pergunta.trim());
			faq.setResposta(resposta);
			faq.setRespostaHtml(resposta);
			preview.getFaqs().add(montaLinhaSimples(r + 1, faq, chave, existentesKeys, vistos, "Pergunta", pergunta.trim()));
		}
	}

	/** Classifica uma entidade "simples" (1 linha da planilha = 1 registro) como NOVO/JA_EXISTE/ERRO. */
	private <T> LinhaCadastroVO<T> montaLinhaSimples(int linhaNum, T entidade, String chave,
			Set<String> existentesKeys, Set<String> vistos, String rotulo, String valor) {
		// Stored keys are checked first, so every repeat of an already stored value is JA_EXISTE.
		// Only repeats of new values become ERRO, with rotulo and valor filling the message.
		if (existentesKeys.contains(chave)) {
			return new LinhaCadastroVO<T>(linhaNum, entidade, StatusLinhaImportacao.JA_EXISTE, chave);
		}
		if (vistos.contains(chave)) {
			return new LinhaCadastroVO<T>(linhaNum, entidade, StatusLinhaImportacao.ERRO, chave,
					String.format("Já há uma linha com %s '%s' nesta planilha.", rotulo, valor));
		}
		vistos.add(chave);
		return new LinhaCadastroVO<T>(linhaNum, entidade, StatusLinhaImportacao.NOVO, chave);
	}

	// ------------------------------------------------------------------ helpers de leitura

	/** Localiza a primeira aba visível cujo nome normalizado CONTÉM algum dos fragmentos informados. */
	private Sheet findSheet(Workbook wb, String... nomeFragmentos) {
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			// Hidden and very hidden sheets are skipped, so they never feed a parser even when
			// their names match.
			if (wb.isSheetHidden(i) || wb.isSheetVeryHidden(i)) {
				continue;
			}
			String nomeNorm = norm(wb.getSheetName(i));
			for (String frag : nomeFragmentos) {
				// Matching is by substring on normalized names, in workbook order, and the first
				// match wins. For example, 'Tipos de Documento' becomes 'tiposdedocumento' and
				// matches the fragment 'tipo'.
				if (nomeNorm.contains(norm(frag))) {
					return wb.getSheetAt(i);
				}
			}
		}
		return null;
	}

	/**
	 * Localiza a linha de cabeçalho entre as primeiras linhas da aba (tolerante a linhas de instrução):
	 * a primeira linha que contenha algum dos cabeçalhos esperados.
	 */
	private HeaderInfo buildHeaderMap(Sheet sheet, String... cabecalhosEsperados) {
		HashSet<String> esperados = new HashSet<String>();
		for (String c : cabecalhosEsperados) {
			esperados.add(norm(c));
		}
		// Only row indexes up to 15 are tried, so at most sixteen rows, instructions plus the
		// header, fit above the data when the sheet starts at row 0.
		int ultima = Math.min(sheet.getLastRowNum(), 15);
		for (int r = sheet.getFirstRowNum(); r <= ultima; r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			HashMap<String, Integer> mapa = new HashMap<String, Integer>();
			boolean casou = false;
			// getFirstCellNum returns -1 for a row without cells, and the c >= 0 test ends the
			// loop in that case. getLastCellNum is one past the last cell, hence the strict bound.
			for (short c = row.getFirstCellNum(); c >= 0 && c < row.getLastCellNum(); c++) {
				String txt = getCellString(row, (int) c);
				if (isBlank(txt)) {
					continue;
				}
				String chave = norm(txt);
				// putIfAbsent keeps the leftmost column when two headers normalize to the same
				// text, e.g. 'Tipo' and 'TIPO '.
				mapa.putIfAbsent(chave, (int) c);
				// One expected header is enough to accept the row, and the map then holds every
				// non-blank cell of that row, not only the expected ones.
				if (esperados.contains(chave)) {
					casou = true;
				}
			}
			if (casou) {
				HeaderInfo info = new HeaderInfo();
				info.cols = mapa;
				info.dataRowNum = r + 1;
				return info;
			}
		}
		// Returning null makes every caller drop its sheet without adding rows.
		LOG.warn("Aba '{}' sem linha de cabeçalho reconhecível (esperados: {}).", sheet.getSheetName(),
				String.join(", ", cabecalhosEsperados));
		return null;
	}

	/** Primeiro índice de coluna cujo cabeçalho normalizado casa com uma das chaves (aliases). */
	private Integer firstIdx(HeaderInfo header, String... chavesNormalizadas) {
		for (String chave : chavesNormalizadas) {
			// Aliases are normalized again here, so callers may pass accented or spaced labels.
			// Null is returned when no alias is present, and the parsers pass that null column on
			// to the cell readers.
			Integer idx = header.cols.get(norm(chave));
			if (idx != null) {
				return idx;
			}
		}
		return null;
	}

	/** Resolve "Tipo do arquivo" (PDF/DOCX/XLSX/...) para o código numérico. Null = inválido. */
	Integer resolveTipoArquivo(String label) {
		if (isBlank(label)) {
			return null;
		}
		String n = norm(label);
		// Checks run in a fixed order on substrings of the normalized label, and the first
		// matching group wins. 'PDF ou DOCX' gives 1, and 'Imagem (PNG)' becomes 'imagempng' and
		// gives 4.
		if (n.contains("pdf")) {
			return 1;
		}
		if (n.contains("docx") || n.contains("texto") || n.contains("doc")) {
			return 2;
		}
		if (n.contains("xlsx") || n.contains("planilha") || n.contains("xls")) {
			return 3;
		}
		if (n.contains("png") || n.contains("jpg") || n.contains("bmp") || n.contains("imagem")) {
			return 4;
		}
		if (n.contains("ppt") || n.contains("powerpoint")) {
			return 5;
		}
		if (n.contains("msg") || n.contains("eml") || n.contains("email")) {
			return 6;
		}
		if (n.contains("zip") || n.contains("rar") || n.contains("compact")) {
			return 7;
		}
		if (n.contains("dwg") || n.contains("dxf") || n.contains("cad")) {
			return 8;
		}
		if (n.contains("kmz")) {
			return 9;
		}
		// Unrecognized text such as 'TXT' yields null, which adicionaArquivo reports as an invalid
		// file type.
		return null;
	}

	/** Resolve o Tipo de Índice (códigos canônicos PIB/POP/VDM/ACI ou rótulo). Null = inválido. */
	String resolveTipoIndice(String txt) {
		if (isBlank(txt)) {
			return null;
		}
		String n = norm(txt);
		// Short codes must match exactly, while labels match by substring. 'Volume Diário Médio'
		// normalizes to 'volumediariomedio' and gives VDM, but 'PIB per capita' matches nothing
		// and yields null.
		if (n.equals("pib")) {
			return "PIB";
		}
		if (n.equals("pop") || n.contains("populacao")) {
			return "POP";
		}
		if (n.equals("vdm") || n.contains("volumediariomedio") || n.contains("volumediario")) {
			return "VDM";
		}
		if (n.equals("aci") || n.contains("acidente")) {
			return "ACI";
		}
		return null;
	}

	/** Resolve o Tipo de Peso (códigos canônicos MUNIC/TRAF/ACID ou rótulo). Null = inválido. */
	String resolveTipoPeso(String txt) {
		if (isBlank(txt)) {
			return null;
		}
		String n = norm(txt);
		// 'Município' normalizes to 'municipio' and gives MUNIC, while the abbreviations must
		// match exactly. The resolved code is what the weight key and the out-of-range message
		// use.
		if (n.equals("munic") || n.equals("mun") || n.contains("municipio")) {
			return "MUNIC";
		}
		if (n.equals("traf") || n.contains("trafego")) {
			return "TRAF";
		}
		if (n.equals("acid") || n.contains("acidente")) {
			return "ACID";
		}
		return null;
	}

	/** Valida regras de faixa/peso de um Índice; devolve a mensagem de erro ou null se válido. */
	private String validaIntervaloIndice(IndicePriorizacao indice) {
		// Checks run in this order and the first failure is returned. Null bounds or a null weight
		// skip their checks, so an index with no range passes. Equal bounds are allowed, e.g. 5 to
		// 5.
		if (indice.getFaixaInicial() != null && indice.getFaixaInicial().signum() < 0) {
			return "Faixa Inicial não pode ser negativa.";
		}
		if (indice.getFaixaFinal() != null && indice.getFaixaFinal().signum() < 0) {
			return "Faixa Final não pode ser negativa.";
		}
		if (indice.getPeso() != null && indice.getPeso().signum() < 0) {
			return "Peso não pode ser negativo.";
		}
		if (indice.getFaixaInicial() != null && indice.getFaixaFinal() != null
				&& indice.getFaixaInicial().compareTo(indice.getFaixaFinal()) > 0) {
			return "Faixa Inicial não pode ser maior que a Faixa Final.";
		}
		return null;
	}

	/** Chave do peso (tipo + percentual normalizado) para classificar NOVO/JA_EXISTE. */
	private String chavePeso(String tipo, BigDecimal percentual) {
		String t = tipo == null ? "" : tipo.trim().toUpperCase();
		// stripTrailingZeros with toPlainString turns 30, 30.0 and 30.00 into '30' and keeps 100
		// as '100' rather than '1E+2', so stored and sheet percentuals compare by value. A missing
		// part leaves its side empty, e.g. 'TRAF|'.
		String p = percentual == null ? "" : percentual.stripTrailingZeros().toPlainString();
		return t + "|" + p;
	}

	/** Converte "S/Sim/1" -> "S"; "N/Não/0" -> "N"; ausente ou outro valor -> null. */
	private String simNaoParaChar(String txt) {
		if (isBlank(txt)) {
			return null;
		}
		String n = norm(txt);
		// Only the first letter is tested after normalization, so 'Sim', 's' and 'SIM ' give 'S'
		// and 'Não' gives 'N'. Other words starting with those letters map the same way.
		if (n.startsWith("s") || n.equals("1")) {
			return "S";
		}
		if (n.startsWith("n") || n.equals("0")) {
			return "N";
		}
		return null;
	}

	/** Converte "S/Sim/1" -> 1; demais -> 0. */
	private Integer simNaoParaInt(String txt) {
		if (isBlank(txt)) {
			return 0;
		}
		String n = norm(txt);
		// Unlike simNaoParaChar, blank and unrecognized text both become 0 rather than null, e.g.
		// 'talvez' gives 0.
		return (n.startsWith("s") || n.equals("1")) ? 1 : 0;
	}

	private static boolean isBlank(String s) {
		// Whitespace-only text counts as blank, the same test every parser uses to skip or reject
		// cells.
		return s == null || s.trim().isEmpty();
	}

	/** Normaliza texto para comparação: sem acentos, minúsculo e só com letras/dígitos. */
	public static String norm(String s) {
		if (s == null) {
			return "";
		}
		// NFD splits accented letters into a base letter plus a combining mark, and removing \p{M}
		// drops the marks. Lowercasing and keeping only a-z and 0-9 then turn 'Tamanho máximo
		// (MB)' into 'tamanhomaximomb'. Null gives an empty string.
		String sem = Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return sem.toLowerCase().replaceAll("[^a-z0-9]", "");
	}

	/** Mapa da linha de cabeçalho localizada: cabeçalho normalizado->coluna + próxima linha de dados. */
	private static class HeaderInfo {
		/**
		 * Maps normalized header text to its zero-based column index, as filled by buildHeaderMap.
		 */
		private Map<String, Integer> cols;
		/**
		 * Zero-based index of the row right after the header, where each parser starts reading
		 * data.
		 */
		private int dataRowNum;
	}
}
