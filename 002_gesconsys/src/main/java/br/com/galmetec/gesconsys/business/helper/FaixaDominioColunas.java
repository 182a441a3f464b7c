/*
 * Translates spreadsheet column headers into fixed system keys and back. The static block fills
 * VOCABULARIO first, then derives INDICE from it by normalizing every accepted header.
 * chaveDeCabecalho normalizes incoming header text the same way and looks it up in INDICE.
 * cabecalhoPadrao and chaves read VOCABULARIO directly. Both maps are filled only here and never
 * changed afterwards.
 */
package br.com.galmetec.gesconsys.business.helper;

import java.text.Normalizer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Colunas da planilha de faixa de domínio: chaves sistêmicas com os cabeçalhos
 * reconhecidos para cada uma. A comparação de cabeçalhos ignora acentos, caixa e
 * caracteres não alfanuméricos.
 */
public final class FaixaDominioColunas {

    private FaixaDominioColunas() {
    }

    // chave sistêmica -> cabeçalhos reconhecidos na leitura (o primeiro é o padrão)
    private static final Map<String, String[]> VOCABULARIO = new LinkedHashMap<>();

    // cabeçalho normalizado -> chave (índice invertido para consulta na leitura)
    private static final Map<String, String> INDICE = new LinkedHashMap<>();

    static {
        // Order matters: the first literal of each array is the header cabecalhoPadrao returns,
        // and the others are only accepted when reading. For example, both "REV" and "Revisão"
        // read as "versao", but "REV" is what gets produced.
        VOCABULARIO.put("processo", new String[]{"Processo"});
        VOCABULARIO.put("versao", new String[]{"REV", "Revisão"});
        VOCABULARIO.put("titulo", new String[]{"Título"});
        VOCABULARIO.put("dataEntrada", new String[]{"Data Entrada"});
        VOCABULARIO.put("status", new String[]{"Status Atual", "Status demanda"});
        VOCABULARIO.put("requerente", new String[]{"Requerente"});
        VOCABULARIO.put("tipoRequerente", new String[]{"Tipo de Requerente"});
        VOCABULARIO.put("cpfRequerente", new String[]{"CPF do Requerente"});
        VOCABULARIO.put("cnpjRequerente", new String[]{"CNPJ do Requerente"});
        VOCABULARIO.put("aberturaOutraParte", new String[]{"Abertura em Nome de Outra Parte"});
        VOCABULARIO.put("demandante", new String[]{"Demandante"});
        VOCABULARIO.put("demandanteEmail", new String[]{"E-mail do Demandante", "Demandante - E-mail"});
        VOCABULARIO.put("aceitePagamento", new String[]{"Aceite de Pagamento"});
        VOCABULARIO.put("rodovia", new String[]{"Rodovia"});
        VOCABULARIO.put("trecho", new String[]{"Trecho"});
        VOCABULARIO.put("cidade", new String[]{"Município", "Cidade"});
        VOCABULARIO.put("kmInicial", new String[]{"KM inicial"});
        VOCABULARIO.put("kmFinal", new String[]{"KM Final"});
        VOCABULARIO.put("sentido", new String[]{"Sentido"});
        VOCABULARIO.put("local", new String[]{"Local"});
        VOCABULARIO.put("nomenclaturaAlca", new String[]{"Nomenclatura da Alça"});
        VOCABULARIO.put("faixa", new String[]{"Faixa"});
        VOCABULARIO.put("pista", new String[]{"Pista"});
        VOCABULARIO.put("latitudeInicial", new String[]{"Latitude Inicial"});
        VOCABULARIO.put("longitudeInicial", new String[]{"Longitude Inicial"});
        VOCABULARIO.put("latitudeFinal", new String[]{"Latitude Final"});
        VOCABULARIO.put("longitudeFinal", new String[]{"Longitude Final"});
        VOCABULARIO.put("objetivo", new String[]{"Objetivo"});
        VOCABULARIO.put("tipo", new String[]{"Tipo"});
        VOCABULARIO.put("areaDemanda", new String[]{"Área da Demanda"});
        VOCABULARIO.put("justificativa", new String[]{"Justificativa"});
        VOCABULARIO.put("observacao", new String[]{"OBS", "Observação"});
        VOCABULARIO.put("areaEmpresa", new String[]{"Área da Empresa"});
        VOCABULARIO.put("responsavelArea", new String[]{"Responsável da Área"});
        VOCABULARIO.put("prazoDemanda", new String[]{"Prazo em Dias"});
        VOCABULARIO.put("cronogramaDias", new String[]{"Cronograma - Dias"});
        VOCABULARIO.put("cronogramaTipoPeriodo", new String[]{"Cronograma - Tipo de Período"});
        VOCABULARIO.put("valorDemanda", new String[]{"Valor Líquido", "Valor demanda"});
        VOCABULARIO.put("valorAdicional", new String[]{"Valor Adicional"});
        VOCABULARIO.put("isentoPagamento", new String[]{"Isento de Pagamento"});
        VOCABULARIO.put("numeroTermoAutorizativo", new String[]{"Nº do Termo Autorizativo"});
        VOCABULARIO.put("gravidade", new String[]{"Gravidade"});
        VOCABULARIO.put("urgencia", new String[]{"Urgência"});
        VOCABULARIO.put("tendencia", new String[]{"Tendência"});
        VOCABULARIO.put("inovacao", new String[]{"Inovação"});
        VOCABULARIO.put("dataEncerramento", new String[]{"Data de Encerramento"});
        VOCABULARIO.put("usuarioEncerramento", new String[]{"Usuário do Encerramento"});

        // Every literal, default or alternate, is indexed under its normalized form. If two
        // literals of different keys normalized to the same text, the later put would overwrite
        // the earlier one, so the key declared further down would win.
        for (Map.Entry<String, String[]> entry : VOCABULARIO.entrySet()) {
            for (String literal : entry.getValue()) {
                INDICE.put(normalizar(literal), entry.getKey());
            }
        }
    }

    /**
     * Chave sistêmica correspondente a um cabeçalho da planilha, ou {@code null} para
     * colunas desconhecidas.
     */
    public static String chaveDeCabecalho(String cabecalho) {
        // Normalizing here with the same routine used to build INDICE is what makes "data entrada"
        // or "DATA-ENTRADA" find "dataEntrada".
        String normalizado = normalizar(cabecalho);
        // A null header, or one made only of symbols, spaces or accent marks, normalizes to "",
        // for example "---". It is answered with null before any lookup.
        if (normalizado.isEmpty()) {
            return null;
        }
        // Headers not in the vocabulary also give null, so callers must treat null as an unknown
        // column.
        return INDICE.get(normalizado);
    }

    /** Cabeçalho padrão (o primeiro reconhecido) de uma chave sistêmica. */
    public static String cabecalhoPadrao(String chave) {
        // An unknown key gives null here instead of failing.
        String[] literais = VOCABULARIO.get(chave);
        if (literais == null || literais.length == 0) {
            return null;
        }
        return literais[0];
    }

    /** Chaves sistêmicas conhecidas — conjunto fixo declarado acima. */
    public static Set<String> chaves() {
        // The view follows declaration order because VOCABULARIO is a LinkedHashMap. Callers
        // cannot add or remove keys through it.
        return Collections.unmodifiableSet(VOCABULARIO.keySet());
    }

    private static String normalizar(String texto) {
        if (texto == null) {
            return "";
        }
        // NFD splits each accented letter into its base letter plus a combining mark, and \p{M}
        // then drops the marks. For example, "Área da Demanda" becomes "Area da Demanda".
        String semAcento = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // After lowercasing, everything outside a-z and 0-9 is removed, including spaces and
        // hyphens. So "E-mail do Demandante" becomes "emaildodemandante", and "Área da Demanda"
        // becomes "areadademanda".
        return semAcento.toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
