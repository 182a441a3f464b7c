/*
 * Reads and writes a worksheet that pairs attachment file paths with a process, a revision and a
 * document type, and also reads the Date header of a raw email. lerManifesto checks that the
 * header row has the required columns, then turns each non-blank row into a LinhaManifesto with
 * its own error list. resolverDocumento matches the chosen Documento text against the
 * DemandaTipoArquivo records through the labels built by rotulos. escreverAbaAnexos rebuilds the
 * Anexos sheet and a hidden Listas sheet whose named ranges feed the dropdowns. The header
 * vocabulary and the patterns are static and are filled once in the static block.
 */
package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;

public class FaixaDominioAnexosPlanilha extends BaseImportHelper {

    public static final String ABA_ANEXOS = "Anexos";
    public static final String ABA_LISTAS = "Listas";

    public static final String RESPOSTA = "RESPOSTA DA CONCESSIONÁRIA";
    public static final String OUTROS = "OUTROS";

    static final String PREFIXO_NOME = "DOCS_";
    static final String NOME_LISTA_GERAL = PREFIXO_NOME + "GERAL";

    static final String COL_PROCESSO = "Processo";
    static final String COL_REV = "REV";
    static final String COL_ARQUIVO = "Arquivo";
    static final String COL_DOCUMENTO = "Documento";
    static final String COL_DESCRICAO = "Descrição";
    static final String COL_DATA = "Data";
    static final String COL_AVISO = "Aviso";

    /**
     * Header text in write order. Each position must match its IDX_ constant below, because
     * escreverAbaAnexos writes by index and styles columns 0 through IDX_DOCUMENTO as required.
     */
    private static final String[] COLUNAS = { COL_PROCESSO, COL_REV, COL_ARQUIVO, COL_DOCUMENTO, COL_DESCRICAO, COL_DATA,
            COL_AVISO };

    private static final int IDX_PROCESSO = 0;
    private static final int IDX_REV = 1;
    private static final int IDX_ARQUIVO = 2;
    private static final int IDX_DOCUMENTO = 3;
    private static final int IDX_DESCRICAO = 4;
    private static final int IDX_DATA = 5;
    private static final int IDX_AVISO = 6;

    /**
     * Maps a normalized header (accents and non-alphanumerics removed, then lowercased) to a
     * canonical key. For example, "Tipo de documento" becomes "tipodedocumento", which maps to
     * "documento", and "Revisão" becomes "revisao".
     */
    private static final Map<String, String> VOCABULARIO = new HashMap<>();

    /**
     * Canonical keys that must all be present in the header row, or lerManifesto returns only
     * header errors.
     */
    private static final String[] OBRIGATORIAS;

    private static final Pattern PASTA_REVISAO;
    private static final Pattern REVISAO;
    private static final Pattern ARQUIVO_DE_SISTEMA;

    public enum TipoDocumento {
        CADASTRO, RESPOSTA, OUTROS
    }

    public record LinhaManifesto(int numero, String processo, Integer revisao, String arquivo, String documento,
            String descricao, LocalDate data, List<String> erros) {

        public boolean isValida() {
            return erros.isEmpty();
        }
    }

    public record Manifesto(List<LinhaManifesto> linhas, List<String> errosCabecalho) {

        public boolean isValido() {
            return errosCabecalho.isEmpty();
        }
    }

    public record ChaveRevisao(String processo, int revisao) {

        public String chave() {
            return FaixaDominioAnexosPlanilha.chave(processo, revisao);
        }
    }

    public record ResolucaoDocumento(TipoDocumento tipo, DemandaTipoArquivo tipoArquivo, String rotulo, String erro,
            List<String> avisos) {

        public boolean isResolvido() {
            return erro == null;
        }
    }

    public record LinhaRascunho(String arquivo, String processo, Integer revisao, Integer idTipo, String documento,
            String descricao, LocalDate data, String aviso) {
    }

    public record ListaDocumentos(Integer idTipo, String titulo, List<String> opcoes) {
    }

    static {
        VOCABULARIO.put("processo", "processo");
        VOCABULARIO.put("rev", "revisao");
        VOCABULARIO.put("revisao", "revisao");
        VOCABULARIO.put("arquivo", "arquivo");
        VOCABULARIO.put("caminho", "arquivo");
        VOCABULARIO.put("documento", "documento");
        VOCABULARIO.put("tipodedocumento", "documento");
        VOCABULARIO.put("descricao", "descricao");
        VOCABULARIO.put("data", "data");
        VOCABULARIO.put("aviso", "aviso");

        OBRIGATORIAS = new String[] { "processo", "revisao", "arquivo", "documento" };

        // Matches a folder name ending in "-REV n". The greedy group 1 must end on a non-space, so
        // "ABC - REV 3" gives processo "ABC" and revisao 3.
        PASTA_REVISAO = Pattern.compile("(?i)^(.*\\S)\\s*-\\s*REV\\s*(\\d+)$");

        // Accepts "3", "REV 3", "rev3" and "3.0" (the form a numeric cell can take as text). It
        // rejects "3.5" and "R3".
        REVISAO = Pattern.compile("(?i)^\\s*(?:REV)?\\s*(\\d+)(?:\\.0+)?\\s*$");

        // Uses find on the normalized path, so it flags anything under a __MACOSX/ folder at the
        // start or after a slash, or a last component named .DS_Store, Thumbs.db or desktop.ini,
        // in any case.
        ARQUIVO_DE_SISTEMA = Pattern.compile("(?i)(^|/)(__MACOSX/.*|\\.DS_Store|Thumbs\\.db|desktop\\.ini)$");
    }

    /**
     * Builds the lookup key that ChaveRevisao.chave also uses. A null processo becomes an empty
     * string, so (" 123 ", 2) gives "123#2" and (null, 2) gives "#2".
     */
    public static String chave(String processo, int revisao) {
        return (processo == null ? "" : processo.trim()) + "#" + revisao;
    }

    /**
     * The header is always taken from row 0. If any required column is missing, no data rows are
     * read at all. The rowIterator visits only rows that physically exist, so gaps in the sheet
     * produce no entries.
     */
    public Manifesto lerManifesto(Sheet sheet) {
        List<LinhaManifesto> linhas = new ArrayList<>();
        List<String> errosCabecalho = new ArrayList<>();

        if (sheet == null) {
            errosCabecalho.add("A planilha não tem a aba '" + ABA_ANEXOS + "'.");
            return new Manifesto(linhas, errosCabecalho);
        }

        Map<String, Integer> colunas = mapearCabecalho(sheet.getRow(0));
        for (String obrigatoria : OBRIGATORIAS)
            if (!colunas.containsKey(obrigatoria))
                errosCabecalho.add(String.format("A aba '%s' não tem a coluna '%s' na primeira linha.", ABA_ANEXOS,
                        cabecalhoPadrao(obrigatoria)));
        if (!errosCabecalho.isEmpty())
            return new Manifesto(linhas, errosCabecalho);

        for (var rit = sheet.rowIterator(); rit.hasNext();) {
            Row row = rit.next();
            if (row.getRowNum() == 0)
                continue;

            String processo = textoDeIdentificador(row, colunas.get("processo"));
            String revisaoTxt = texto(row, colunas.get("revisao"));
            String arquivo = texto(row, colunas.get("arquivo"));
            String documento = texto(row, colunas.get("documento"));
            String descricao = texto(row, colunas.get("descricao"));
            String dataTxt = texto(row, colunas.get("data"));
            // The Aviso column is not read, so a row that holds only a warning text counts as
            // blank and is skipped.
            if (processo == null && revisaoTxt == null && arquivo == null && documento == null && descricao == null
                    && dataTxt == null)
                continue;

            List<String> erros = new ArrayList<>();
            // Row numbers are shown to users starting from 1, so the first data row is numbered 2.
            int numero = row.getRowNum() + 1;

            if (processo == null)
                erros.add("Coluna 'Processo' não informada.");

            Integer revisao = null;
            if (revisaoTxt == null) {
                erros.add("Coluna 'REV' não informada.");
            } else {
                Matcher matcher = REVISAO.matcher(revisaoTxt);
                if (matcher.matches())
                    revisao = Integer.valueOf(matcher.group(1));
                else
                    erros.add(String.format("Coluna 'REV' com valor inválido ('%s').", revisaoTxt));
            }

            if (arquivo == null)
                erros.add("Coluna 'Arquivo' não informada.");
            if (documento == null)
                erros.add("Coluna 'Documento' não informada: escolha um item da lista.");

            LocalDate data = null;
            // A date is parsed only when the cell has text. getCellDate from the base helper
            // returning null is reported as an invalid value, together with the raw text.
            if (dataTxt != null) {
                data = getCellDate(row, colunas.get("data"));
                if (data == null)
                    erros.add(String.format("Coluna 'Data' com valor inválido ('%s'); use dd/mm/aaaa.", dataTxt));
            }

            // Invalid rows are kept along with their errors, so callers must check isValida rather
            // than assume every line is usable.
            linhas.add(new LinhaManifesto(numero, processo, revisao, arquivo, documento, descricao, data, erros));
        }

        return new Manifesto(linhas, errosCabecalho);
    }

    /**
     * Keys rows by normalized path. A later row with the same path replaces an earlier one. Rows
     * with errors are included, and a sheet with header errors gives an empty map because
     * lerManifesto then returns no lines.
     */
    public Map<String, LinhaManifesto> lerPreenchidos(Sheet sheet) {
        Map<String, LinhaManifesto> preenchidos = new HashMap<>();
        if (sheet == null)
            return preenchidos;
        Manifesto manifesto = lerManifesto(sheet);
        for (LinhaManifesto linha : manifesto.linhas())
            if (linha.arquivo() != null)
                preenchidos.put(normalizarCaminho(linha.arquivo()), linha);
        return preenchidos;
    }

    /**
     * Only string cells are considered. putIfAbsent keeps the leftmost match, so a header row
     * containing both "REV" and "Revisão" uses the REV column.
     */
    private Map<String, Integer> mapearCabecalho(Row header) {
        Map<String, Integer> colunas = new HashMap<>();
        if (header == null)
            return colunas;
        for (var cit = header.cellIterator(); cit.hasNext();) {
            Cell cell = cit.next();
            if (cell.getCellType() != CellType.STRING)
                continue;
            String chave = VOCABULARIO.get(normalizarCabecalho(cell.getStringCellValue()));
            if (chave != null)
                colunas.putIfAbsent(chave, cell.getColumnIndex());
        }
        return colunas;
    }

    /**
     * Turns a canonical key back into the header the generated sheet uses, for the missing-column
     * message. Only the OBRIGATORIAS keys can reach it.
     */
    private static String cabecalhoPadrao(String chave) {
        return switch (chave) {
        case "processo" -> COL_PROCESSO;
        case "revisao" -> COL_REV;
        case "arquivo" -> COL_ARQUIVO;
        case "documento" -> COL_DOCUMENTO;
        default -> chave;
        };
    }

    /**
     * Returns null for a missing column index or a blank cell, and trimmed text otherwise. The
     * blank-row test and the missing-field errors depend on this null.
     */
    private String texto(Row row, Integer idx) {
        if (idx == null)
            return null;
        String valor = getCellString(row, idx);
        return valor == null || valor.trim().isEmpty() ? null : valor.trim();
    }

    /**
     * Numeric cells are formatted without an exponent or a trailing ".0". For example, 12345.0
     * strips to 1.2345E+4 with scale -1, which prints as "12345", while 12.50 gives "12.5". Other
     * cell types fall back to texto.
     */
    private String textoDeIdentificador(Row row, Integer idx) {
        if (idx == null)
            return null;
        Cell cell = row.getCell(idx);
        if (cell != null && cell.getCellType() == CellType.NUMERIC) {
            BigDecimal valor = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
            return valor.scale() <= 0 ? valor.toBigInteger().toString() : valor.toPlainString();
        }
        return texto(row, idx);
    }

    /**
     * Only folder components are tested, because the last part is the file name, and the first
     * matching folder wins. For example, "Docs/ABC - REV 3/planta.pdf" gives ("ABC", 3). A path
     * with no such folder gives null.
     */
    public static ChaveRevisao chaveDeCaminho(String caminho) {
        if (caminho == null)
            return null;
        String[] partes = normalizarCaminho(caminho).split("/");
        for (int i = 0; i < partes.length - 1; i++) {
            Matcher matcher = PASTA_REVISAO.matcher(partes[i].trim());
            if (matcher.matches())
                return new ChaveRevisao(matcher.group(1).trim(), Integer.parseInt(matcher.group(2)));
        }
        return null;
    }

    /**
     * NFC makes composed and decomposed accented names compare equal. Backslashes become slashes,
     * and leading "./" and "/" are removed repeatedly. For example, ".\pasta\x.pdf" becomes
     * "./pasta/x.pdf" and then "pasta/x.pdf". Null gives "".
     */
    public static String normalizarCaminho(String caminho) {
        if (caminho == null)
            return "";
        String normalizado = Normalizer.normalize(caminho.trim(), Normalizer.Form.NFC).replace('\\', '/');
        while (normalizado.startsWith("./"))
            normalizado = normalizado.substring(2);
        while (normalizado.startsWith("/"))
            normalizado = normalizado.substring(1);
        return normalizado;
    }

    /**
     * Takes the last path component after normalization, so "a\b\c.pdf" gives "c.pdf".
     */
    public static String nomeDoArquivo(String caminho) {
        String normalizado = normalizarCaminho(caminho);
        int barra = normalizado.lastIndexOf('/');
        return barra == -1 ? normalizado : normalizado.substring(barra + 1);
    }

    public static boolean isArquivoDeSistema(String caminho) {
        return ARQUIVO_DE_SISTEMA.matcher(normalizarCaminho(caminho)).find();
    }

    /**
     * Returns labels at the same index as their tipos. Names that are equal under comparavel get
     * the extension appended, so "pdf" and "dwg|dxf" give "Planta (PDF)" and "Planta (DWG/DXF)".
     * Labels that still clash, such as two "Planta (PDF)", get " [sequencia]" appended.
     */
    public static List<String> rotulos(List<DemandaTipoArquivo> tipos) {
        List<String> rotulos = new ArrayList<>();
        if (tipos == null)
            return rotulos;
        Map<String, Integer> ocorrencias = new HashMap<>();
        for (DemandaTipoArquivo tipo : tipos)
            ocorrencias.merge(comparavel(tipo.getNomeArquivo()), 1, Integer::sum);
        for (DemandaTipoArquivo tipo : tipos)
            rotulos.add(rotulo(tipo, ocorrencias.get(comparavel(tipo.getNomeArquivo())) > 1));

        Map<String, Integer> repetidos = new HashMap<>();
        for (String rotulo : rotulos)
            repetidos.merge(comparavel(rotulo), 1, Integer::sum);
        for (int i = 0; i < rotulos.size(); i++)
            if (repetidos.get(comparavel(rotulos.get(i))) > 1)
                rotulos.set(i, rotulos.get(i) + " [" + tipos.get(i).getId().getSequencia() + "]");
        return rotulos;
    }

    /**
     * Lists the dropdown options: the record labels followed by the two fixed entries. rotulos
     * returns a new ArrayList, so appending to it is allowed.
     */
    public static List<String> opcoes(List<DemandaTipoArquivo> tipos) {
        List<String> opcoes = rotulos(tipos);
        opcoes.add(RESPOSTA);
        opcoes.add(OUTROS);
        return opcoes;
    }

    /**
     * The extension is added only when names collide and an extension exists. A null name becomes
     * an empty label.
     */
    private static String rotulo(DemandaTipoArquivo tipo, boolean comExtensao) {
        String nome = tipo.getNomeArquivo() == null ? "" : tipo.getNomeArquivo().trim();
        if (comExtensao && tipo.getExtensao() != null)
            return nome + " (" + tipo.getExtensao().toUpperCase(Locale.ROOT).replace("|", "/") + ")";
        return nome;
    }

    /**
     * Resolves in this order: an exact label match, then a bare-name match settled by the file
     * extension, then the fixed RESPOSTA and OUTROS entries, and otherwise an error listing every
     * option. A record whose label compares equal to "OUTROS" therefore takes precedence over the
     * fixed entry. The error path returns the same empty avisos list.
     */
    public static ResolucaoDocumento resolverDocumento(String documento, String nomeArquivo,
            List<DemandaTipoArquivo> tipos) {
        List<String> avisos = new ArrayList<>();
        String alvo = comparavel(documento);
        if (alvo.isEmpty())
            return new ResolucaoDocumento(null, null, null, "Coluna 'Documento' não informada.", avisos);

        List<DemandaTipoArquivo> lista = tipos == null ? List.of() : tipos;
        List<String> rotulos = rotulos(lista);
        DemandaTipoArquivo escolhido = null;
        for (int i = 0; i < lista.size(); i++) {
            if (comparavel(rotulos.get(i)).equals(alvo)) {
                escolhido = lista.get(i);
                break;
            }
        }

        if (escolhido == null) {
            List<DemandaTipoArquivo> candidatos = new ArrayList<>();
            for (DemandaTipoArquivo tipo : lista)
                if (comparavel(tipo.getNomeArquivo()).equals(alvo))
                    candidatos.add(tipo);
            // More than one bare-name match happens when the user typed a name that rotulos had
            // suffixed. The file extension must pick exactly one record, or the row fails.
            if (candidatos.size() > 1) {
                List<DemandaTipoArquivo> pelaExtensao = candidatos.stream()
                        .filter(t -> extensaoConfere(t, nomeArquivo)).toList();
                if (pelaExtensao.size() != 1)
                    return new ResolucaoDocumento(null, null, null, String.format(
                            "Documento '%s' aparece mais de uma vez no cadastro deste tipo de demanda e a extensão do arquivo não decide qual é; escolha um destes: %s.",
                            documento.trim(), String.join(", ", rotulos(candidatos))), avisos);
                escolhido = pelaExtensao.get(0);
            } else if (candidatos.size() == 1) {
                escolhido = candidatos.get(0);
            }
        }

        if (escolhido != null) {
            // An extension mismatch only adds a warning, and the chosen record is still returned
            // as resolved.
            if (!extensaoConfere(escolhido, nomeArquivo))
                avisos.add(String.format("Extensão '.%s' diferente da esperada para '%s' (%s); anexo gravado mesmo assim.",
                        extensao(nomeArquivo), escolhido.getNomeArquivo().trim(), escolhido.getExtensao()));
            return new ResolucaoDocumento(TipoDocumento.CADASTRO, escolhido, escolhido.getNomeArquivo().trim(), null,
                    avisos);
        }
        // The comparison is made in comparable form, so "Resposta da concessionaria" typed without
        // accents or in lowercase still matches.
        if (alvo.equals(comparavel(RESPOSTA)))
            return new ResolucaoDocumento(TipoDocumento.RESPOSTA, null, "Resposta da concessionária", null, avisos);
        if (alvo.equals(comparavel(OUTROS)))
            return new ResolucaoDocumento(TipoDocumento.OUTROS, null, null, null, avisos);

        return new ResolucaoDocumento(null, null, null,
                String.format("Documento '%s' não existe no cadastro deste tipo de demanda. Opções: %s.",
                        documento.trim(), String.join(", ", opcoes(lista))), avisos);
    }

    /**
     * The record's extension is used as a lowercase regular expression matched against the whole
     * file extension. For example, "a.PDF" gives "pdf", which matches "pdf|docx". A record with no
     * extension accepts any file, but a file with no extension fails when one is expected.
     */
    public static boolean extensaoConfere(DemandaTipoArquivo tipo, String nomeArquivo) {
        if (tipo == null || tipo.getExtensao() == null)
            return true;
        String ext = extensao(nomeArquivo);
        return !ext.isEmpty() && ext.matches(tipo.getExtensao().trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Uses only the last path component, so dots in folder names are ignored. The result is
     * lowercased, and a null name gives "".
     */
    public static String extensao(String nomeArquivo) {
        return nomeArquivo == null ? ""
                : FilenameUtils.getExtension(nomeDoArquivo(nomeArquivo)).toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the labels of records whose obrigatorio is 1 and whose sequencia is not in
     * seqsPresentes. A null collection makes every mandatory record count as absent.
     */
    public static List<String> obrigatoriosAusentes(List<DemandaTipoArquivo> tipos, Collection<Integer> seqsPresentes) {
        List<String> ausentes = new ArrayList<>();
        if (tipos == null)
            return ausentes;
        List<String> rotulos = rotulos(tipos);
        for (int i = 0; i < tipos.size(); i++) {
            DemandaTipoArquivo tipo = tipos.get(i);
            if (Integer.valueOf(1).equals(tipo.getObrigatorio())
                    && (seqsPresentes == null || !seqsPresentes.contains(tipo.getId().getSequencia())))
                ausentes.add(rotulos.get(i));
        }
        return ausentes;
    }

    /**
     * Removes combining marks after NFD, uppercases, and keeps only A-Z and 0-9. For example,
     * "Resposta da Concessionária" becomes "RESPOSTADACONCESSIONARIA". Null gives "".
     */
    static String comparavel(String valor) {
        if (valor == null)
            return "";
        String semAcento = Normalizer.normalize(valor, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return semAcento.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    private static String normalizarCabecalho(String texto) {
        return comparavel(texto).toLowerCase(Locale.ROOT);
    }

    /**
     * Old sheets and DOCS_ names are removed first, so the names created below do not collide with
     * those from an earlier run. Each ListaDocumentos occupies the next column of Listas under the
     * name DOCS_<idTipo>. A row whose idTipo is null or has no list falls back to the general list
     * in column A.
     */
    public static void escreverAbaAnexos(Workbook wb, List<LinhaRascunho> linhas, List<ListaDocumentos> listas) {
        removerAba(wb, ABA_ANEXOS);
        removerAba(wb, ABA_LISTAS);
        removerNomes(wb);
        Sheet abaAnexos = wb.createSheet(ABA_ANEXOS);
        Sheet abaListas = wb.createSheet(ABA_LISTAS);

        Map<Integer, String> nomesPorTipo = new HashMap<>();
        escreverLista(wb, abaListas, 0, "Revisão não identificada", List.of(RESPOSTA, OUTROS), NOME_LISTA_GERAL);
        int col = 1;
        for (ListaDocumentos lista : listas) {
            String nome = PREFIXO_NOME + lista.idTipo();
            escreverLista(wb, abaListas, col++, lista.titulo(), lista.opcoes(), nome);
            nomesPorTipo.put(lista.idTipo(), nome);
        }
        // The list sheet is hidden but must remain in the workbook, because the named ranges used
        // by the dropdowns point into it.
        wb.setSheetHidden(wb.getSheetIndex(abaListas), true);

        Estilos estilos = new Estilos(wb);
        Row cabecalho = abaAnexos.createRow(0);
        for (int i = 0; i < COLUNAS.length; i++) {
            Cell cell = cabecalho.createCell(i);
            cell.setCellValue(COLUNAS[i]);
            cell.setCellStyle(i <= IDX_DOCUMENTO ? estilos.cabecalhoObrigatorio : estilos.cabecalhoOpcional);
        }

        Map<String, CellRangeAddressList> linhasPorLista = new LinkedHashMap<>();
        int r = 1;
        for (LinhaRascunho linha : linhas) {
            Row row = abaAnexos.createRow(r);
            celulaTexto(row, IDX_PROCESSO, linha.processo(), estilos.texto);
            // The revision is written as a number with no style, so reading it back goes through
            // the REVISAO pattern in the "3" or "3.0" form.
            if (linha.revisao() != null)
                row.createCell(IDX_REV).setCellValue(linha.revisao());
            celulaTexto(row, IDX_ARQUIVO, linha.arquivo(), estilos.texto);
            celulaTexto(row, IDX_DOCUMENTO, linha.documento(), estilos.texto);
            celulaTexto(row, IDX_DESCRICAO, linha.descricao(), estilos.texto);
            if (linha.data() != null) {
                Cell cell = row.createCell(IDX_DATA);
                cell.setCellValue(linha.data());
                cell.setCellStyle(estilos.data);
            }
            celulaTexto(row, IDX_AVISO, linha.aviso(), estilos.aviso);

            String nomeLista = linha.idTipo() == null ? NOME_LISTA_GERAL
                    : nomesPorTipo.getOrDefault(linha.idTipo(), NOME_LISTA_GERAL);
            // Documento cells are grouped by list name, so each list gets one DataValidation
            // covering all of its rows instead of one per row.
            linhasPorLista.computeIfAbsent(nomeLista, k -> new CellRangeAddressList()).addCellRangeAddress(r, IDX_DOCUMENTO,
                    r, IDX_DOCUMENTO);
            r++;
        }

        DataValidationHelper helper = abaAnexos.getDataValidationHelper();
        for (Map.Entry<String, CellRangeAddressList> entry : linhasPorLista.entrySet()) {
            DataValidationConstraint constraint = helper.createFormulaListConstraint(entry.getKey());
            DataValidation validation = helper.createValidation(constraint, entry.getValue());
            // STOP blocks typed values that are not in the list, while still allowing the cell to
            // be cleared.
            validation.setEmptyCellAllowed(true);
            validation.setShowErrorBox(true);
            validation.setErrorStyle(DataValidation.ErrorStyle.STOP);
            validation.createErrorBox(COL_DOCUMENTO, "Escolha um item da lista.");
            abaAnexos.addValidationData(validation);
        }

        abaAnexos.createFreezePane(0, 1);
        // The filter covers the header and the data rows 0 to r-1, and is added only when at least
        // one data row exists.
        if (r > 1)
            abaAnexos.setAutoFilter(new CellRangeAddress(0, r - 1, 0, COLUNAS.length - 1));
        // Widths are in characters, in the same order as COLUNAS. POI measures column width in
        // 1/256 of a character, hence the factor of 256.
        int[] larguras = { 18, 7, 70, 45, 40, 12, 60 };
        for (int i = 0; i < larguras.length; i++)
            abaAnexos.setColumnWidth(i, larguras[i] * 256);

        // Every sheet is deselected first so that only Anexos is selected and active when the file
        // is opened, rather than several tabs grouped together.
        for (int i = 0; i < wb.getNumberOfSheets(); i++)
            wb.getSheetAt(i).setSelected(false);
        int idxAnexos = wb.getSheetIndex(abaAnexos);
        wb.setActiveSheet(idxAnexos);
        abaAnexos.setSelected(true);
    }

    /**
     * The title goes in row 0 and the options start at spreadsheet row 2. The range ends at row
     * max(2, n+1), so an empty list still refers to one valid cell. For example, column 1 with
     * three options becomes 'Listas'!$B$2:$B$4.
     */
    private static void escreverLista(Workbook wb, Sheet aba, int col, String titulo, List<String> opcoes, String nome) {
        celula(aba, 0, col).setCellValue(titulo);
        for (int i = 0; i < opcoes.size(); i++)
            celula(aba, i + 1, col).setCellValue(opcoes.get(i));
        String letra = CellReference.convertNumToColString(col);
        Name nomeDefinido = wb.createName();
        nomeDefinido.setNameName(nome);
        nomeDefinido
                .setRefersToFormula("'" + ABA_LISTAS + "'!$" + letra + "$2:$" + letra + "$" + Math.max(2, opcoes.size() + 1));
    }

    /**
     * An existing row is reused because several lists share the same rows in different columns.
     * createCell replaces any cell already at that column.
     */
    private static Cell celula(Sheet aba, int r, int c) {
        Row row = aba.getRow(r);
        if (row == null)
            row = aba.createRow(r);
        return row.createCell(c);
    }

    /**
     * The cell is created and styled even when it has no value, so the text format still applies
     * to what the user types there later.
     */
    private static void celulaTexto(Row row, int idx, String valor, CellStyle estilo) {
        Cell cell = row.createCell(idx);
        cell.setCellStyle(estilo);
        if (valor != null && !valor.isEmpty())
            cell.setCellValue(valor);
    }

    private static void removerAba(Workbook wb, String nome) {
        int idx = wb.getSheetIndex(nome);
        if (idx >= 0)
            wb.removeSheetAt(idx);
    }

    /**
     * The names are copied before removal so that the workbook's own collection is not changed
     * while it is being iterated. Only names with the DOCS_ prefix are removed.
     */
    private static void removerNomes(Workbook wb) {
        for (Name nome : new ArrayList<>(wb.getAllNames()))
            if (nome.getNameName() != null && nome.getNameName().startsWith(PREFIXO_NOME))
                wb.removeName(nome);
    }

    /**
     * A new set of styles is created on each write, and both header styles share one bold white
     * font.
     */
    private static final class Estilos {

        final CellStyle cabecalhoObrigatorio;
        final CellStyle cabecalhoOpcional;
        final CellStyle texto;
        final CellStyle data;
        final CellStyle aviso;

        Estilos(Workbook wb) {
            Font fonteCabecalho = wb.createFont();
            fonteCabecalho.setBold(true);
            fonteCabecalho.setColor(IndexedColors.WHITE.getIndex());

            cabecalhoObrigatorio = cabecalho(wb, fonteCabecalho, IndexedColors.ORANGE);
            cabecalhoOpcional = cabecalho(wb, fonteCabecalho, IndexedColors.SEA_GREEN);

            texto = wb.createCellStyle();
            // The "@" text format keeps entries such as process numbers from being converted to
            // numbers by the spreadsheet.
            texto.setDataFormat(wb.createDataFormat().getFormat("@"));

            data = wb.createCellStyle();
            data.setDataFormat(wb.createDataFormat().getFormat("dd/mm/yyyy"));

            Font fonteAviso = wb.createFont();
            fonteAviso.setItalic(true);
            fonteAviso.setColor(IndexedColors.DARK_RED.getIndex());
            aviso = wb.createCellStyle();
            aviso.setFont(fonteAviso);
        }

        private static CellStyle cabecalho(Workbook wb, Font fonte, IndexedColors cor) {
            CellStyle estilo = wb.createCellStyle();
            estilo.setFont(fonte);
            estilo.setFillForegroundColor(cor.getIndex());
            estilo.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            return estilo;
        }
    }

    /**
     * Bounds how much of the message is read to find the header.
     */
    private static final int LIMITE_CABECALHO_EMAIL = 64 * 1024;

    /**
     * Decodes as ISO-8859-1 so that every byte maps to one character and decoding cannot fail. The
     * loop stops at the first empty line, which ends the header block. It takes the first "Date:"
     * header, case-insensitive, and appends any folded continuation lines until the next header
     * starts. It returns null when the header is missing or cannot be parsed.
     */
    public static LocalDateTime dataDoEmail(InputStream conteudo) throws IOException {
        if (conteudo == null)
            return null;
        byte[] bytes = conteudo.readNBytes(LIMITE_CABECALHO_EMAIL);
        String texto = new String(bytes, StandardCharsets.ISO_8859_1);

        String valor = null;
        for (String linha : texto.split("\\r?\\n")) {
            if (linha.isEmpty())
                break;
            // A line that starts with a space or a tab continues the previous header value, so it
            // is joined with a single space.
            if (valor != null && (linha.startsWith(" ") || linha.startsWith("\t")))
                valor = valor + " " + linha.trim();
            else if (valor != null)
                break;
            else if (linha.regionMatches(true, 0, "Date:", 0, 5))
                valor = linha.substring(5).trim();
        }
        return parseDataEmail(valor);
    }

    /**
     * Converts to the JVM's default zone, so the same message can give different local times on
     * differently configured servers.
     */
    static LocalDateTime parseDataEmail(String valor) {
        return parseDataEmail(valor, ZoneId.systemDefault());
    }

    /**
     * Parenthesized comments such as "(UTC)" are removed and runs of whitespace are collapsed
     * before the RFC 1123 parse. The instant is then shifted to fusoDestino and the zone is
     * dropped. Any parse failure gives null instead of an exception.
     */
    static LocalDateTime parseDataEmail(String valor, ZoneId fusoDestino) {
        if (valor == null || valor.isBlank())
            return null;
        String limpo = valor.replaceAll("\\(.*?\\)", " ").replaceAll("\\s+", " ").trim();
        try {
            return ZonedDateTime.parse(limpo, DateTimeFormatter.RFC_1123_DATE_TIME).withZoneSameInstant(fusoDestino)
                    .toLocalDateTime();
        } catch (DateTimeParseException ignorada) {
            return null;
        }
    }
}
