package br.com.galmetec.gesconsys.business;

import br.com.galmetec.gesconsys.beans.core.novidade.ItemNovidade;
import br.com.galmetec.gesconsys.beans.core.novidade.ReleaseNote;
import br.com.galmetec.gesconsys.beans.core.novidade.SecaoNovidade;
import br.com.galmetec.gesconsys.beans.core.novidade.TipoSecaoNovidade;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ReleaseNotesServiceImpl implements ReleaseNotesService {

	private static Logger logger = LoggerFactory.getLogger(ReleaseNotesServiceImpl.class);

	/** Arquivo do classpath, gerado pelo script sync-release-notes.sh. */
	private static final String RECURSO = "release-notes/RELEASE-NOTES.md";

	/** "## v2.1 - 2026-06-22"  ->  grupo 1 = rotulo "v2.1", grupo 2 = data. */
	private static final Pattern CABECALHO_ENTRADA = Pattern.compile("^##\\s+(.+?)\\s+-\\s+(\\d{4}-\\d{2}-\\d{2})\\s*$");
	/** "### Novidades". */
	private static final Pattern CABECALHO_SECAO = Pattern.compile("^###\\s+(.+?)\\s*$");
	/** Item de lista com marcador. */
	private static final Pattern ITEM = Pattern.compile("^[-*]\\s+(.+)$");
	/** Separador visual (--------). */
	private static final Pattern SEPARADOR = Pattern.compile("^-{3,}$");
	/** Item destacado em negrito: "**titulo** descricao" (com ou sem ':' apos o negrito). */
	private static final Pattern ITEM_DESTACADO = Pattern.compile("^\\*\\*(.+?)\\*\\*\\s*:?\\s*(.*)$");
	/** Rotulo numerico de versao: "2.1", "v2.0". Rotulos nao numericos ficam nulos. */
	private static final Pattern ROTULO_VERSAO = Pattern.compile("^[vV]?(\\d+(?:\\.\\d+)*)$");

	/** Lista imutavel, ja na ordem de exibicao (mais recente primeiro), carregada uma unica vez. */
	private List<ReleaseNote> notas = Collections.emptyList();

	@PostConstruct
	public void carregar() {
		try (var stream = this.getClass().getClassLoader().getResourceAsStream(RECURSO)) {
			// A missing file leaves notas empty. Every query then returns an empty list, and
			// getDataMaisRecente returns null.
			if (stream == null) {
				logger.warn("Notas de versão não encontradas no classpath ({}). Rode o sync-release-notes.sh para gerar o arquivo.", RECURSO);
				return;
			}
			// The list is wrapped read-only because findAll hands this same list to callers.
			this.notas = Collections.unmodifiableList(this.parse(stream));
			logger.info("Notas de versão carregadas: {} entradas, mais recente em {}.", this.notas.size(), this.getDataMaisRecente());
		} catch (IOException ioExc) {
			// On a read failure notas keeps its empty starting value.
			logger.error("Falha ao ler as notas de versão. O aviso de novidades ficará indisponível.", ioExc);
		}
	}

	private List<ReleaseNote> parse(InputStream stream) throws IOException {
		var resultado = new ArrayList<ReleaseNote>();
		ReleaseNote entradaAtual = null;
		SecaoNovidade secaoAtual = null;

		try (var leitor = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String linha;
			while ((linha = leitor.readLine()) != null) {
				// Trimming lets indented headers and items match the anchored patterns below.
				linha = linha.trim();
				if (linha.isEmpty()) {
					continue;
				}
				var cabecalhoEntrada = CABECALHO_ENTRADA.matcher(linha);
				if (cabecalhoEntrada.matches()) {
					entradaAtual = this.novaEntrada(cabecalhoEntrada.group(1).trim(), cabecalhoEntrada.group(2));
					// Each entry starts without a section, so items before its first ### heading
					// are dropped by the secaoAtual check below.
					secaoAtual = null;
					// An entry with an invalid date leaves entradaAtual null, so its whole body is
					// skipped until the next valid header.
					if (entradaAtual != null) {
						resultado.add(entradaAtual);
					}
					continue;
				}
				// Conteudo sem entrada aberta (titulo do documento, data mal formada) eh ignorado.
				if (entradaAtual == null) {
					continue;
				}
				var cabecalhoSecao = CABECALHO_SECAO.matcher(linha);
				if (cabecalhoSecao.matches()) {
					var titulo = cabecalhoSecao.group(1).trim();
					secaoAtual = new SecaoNovidade(TipoSecaoNovidade.fromTitulo(titulo), titulo);
					entradaAtual.getSecoes().add(secaoAtual);
					continue;
				}
				var item = ITEM.matcher(linha);
				if (item.matches()) {
					if (secaoAtual != null) {
						secaoAtual.getItens().add(this.parseItem(item.group(1).trim()));
					}
					continue;
				}
				// Only lines that are not entry, section or item lines get here. Extra # levels
				// and dash-only separators are dropped. A bold-only line such as **x** is not an
				// item, since the marker needs whitespace after it, so it becomes an observation.
				if (SEPARADOR.matcher(linha).matches() || linha.startsWith("#")) {
					continue;
				}
				// Texto livre dentro da entrada = observacao.
				entradaAtual.getObservacoes().add(this.limpaMarcacao(linha));
			}
		}
		// Mais recente primeiro. A ordenacao por data preserva a ordem do documento entre entradas do mesmo dia.
		resultado.sort(Comparator.comparing(ReleaseNote::getData).reversed());
		return resultado;
	}

	/** Monta o cabecalho da entrada, ou null (entrada descartada) se a data for invalida. */
	private ReleaseNote novaEntrada(String rotulo, String data) {
		LocalDate dataEntrada;
		try {
			dataEntrada = LocalDate.parse(data);
		} catch (DateTimeParseException dtpExc) {
			logger.warn("Entrada de notas de versão com data inválida ignorada: '{} - {}'.", rotulo, data);
			return null;
		}
		var versao = ROTULO_VERSAO.matcher(rotulo);
		// Example: "v2.1" gives version "2.1". A label like "Hotfix" gives a null version but
		// keeps the label.
		return new ReleaseNote(versao.matches() ? versao.group(1) : null, rotulo, dataEntrada);
	}

	/** Itens no formato "**titulo** descricao" ganham o negrito como destaque. */
	private ItemNovidade parseItem(String texto) {
		var destacado = ITEM_DESTACADO.matcher(texto);
		if (destacado.matches()) {
			// The first closing ** ends the title: "**Login**: novo fluxo" gives title "Login" and
			// text "novo fluxo". Bold marks left in the text are stripped.
			return new ItemNovidade(this.limpaMarcacao(destacado.group(1)), this.limpaMarcacao(destacado.group(2)));
		}
		return new ItemNovidade(null, this.limpaMarcacao(texto));
	}

	/** Remove as marcas de negrito que sobraram dentro do texto (ex.: "**-m**"). */
	private String limpaMarcacao(String texto) {
		return (texto == null) ? null : texto.replace("**", "").trim();
	}

	@Override
	public List<ReleaseNote> findAll() {
		return this.notas;
	}

	@Override
	public List<ReleaseNote> findPosterioresA(LocalDate data) {
		if (data == null) {
			return Collections.emptyList();
		}
		var resultado = new ArrayList<ReleaseNote>();
		for (ReleaseNote nota : this.notas) {
			// The test is strictly after, so entries on the given date itself are excluded. The
			// early break relies on the descending sort done in parse.
			if (nota.getData().isAfter(data)) {
				resultado.add(nota);
			} else {
				// A lista eh ordenada da mais recente para a mais antiga; o restante ja foi visto.
				break;
			}
		}
		return resultado;
	}

	@Override
	public List<ReleaseNote> findMaisRecentes() {
		var dataMaisRecente = this.getDataMaisRecente();
		if (dataMaisRecente == null) {
			return Collections.emptyList();
		}
		var resultado = new ArrayList<ReleaseNote>();
		for (ReleaseNote nota : this.notas) {
			if (nota.getData().isEqual(dataMaisRecente)) {
				resultado.add(nota);
			} else {
				// Lista ordenada do mais recente pro mais antigo; para ao sair do dia mais recente.
				break;
			}
		}
		return resultado;
	}

	@Override
	public LocalDate getDataMaisRecente() {
		return this.notas.isEmpty() ? null : this.notas.get(0).getData();
	}
}
