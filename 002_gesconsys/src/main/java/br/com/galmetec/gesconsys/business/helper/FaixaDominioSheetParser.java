package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.TipoFaixa;
import br.com.galmetec.gesconsys.beans.shared.TipoSentido;
import br.com.galmetec.gesconsys.helper.EstacaParserHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

/**
 * Lê uma linha da planilha do template <b>Faixa de Domínio</b> e a converte em
 * uma demanda preenchida. Coluna por Coluna.
 * <p>
 * Não toca em banco, nem em servlet, nem em sessão. Recebe a linha POI, o
 * mapa de colunas e o VO de cadastros da empresa. Devolve a linha com a
 * demanda montada e os erros/avisos que encontrou.
 */
public class FaixaDominioSheetParser
        extends BaseImportHelper {

    private final CadastrosFaixaDominioVO cadastros;

    public FaixaDominioSheetParser(CadastrosFaixaDominioVO cadastros) {
        // Rejecting null here lets every lookup use cadastros without checking it.
        if (cadastros == null) {
            throw new IllegalArgumentException("Cadastros da importação de Faixa de Domínio não informados.");
        }
        this.cadastros = cadastros;
    }

    /**
     * Lê a linha de cabeçalho e monta o mapa de nomeInterno -> indiceDeColuna
     * usando FaixaDominioColunas. Colunas que o sistema não reconhece viram
     * aviso (não erro).
     *
     * @param header   linha de cabecalho da planilha
     * @param avisos   coletor de Avisos
     * @return mapa de colunas no padrao nomeInterno -> indiceDeColuna
     */
    public Map<String, Integer> mapearCabecalho(Row header, List<String> avisos) {
        // A null header gives an empty map. Every colunas.get then returns null, and each field is
        // treated as absent.
        HashMap<String, Integer> colunas = new HashMap<>();
        if (header == null) {
            return colunas;
        }
        Iterator<Cell> cit = header.cellIterator();
        while (cit.hasNext()) {
            Cell cell = cit.next();
            String texto = textoDeCabecalho(cell);
            // Blank or non-text headers are skipped silently, with no warning, unlike unrecognised
            // text.
            if (texto == null || texto.trim().isEmpty()) {
                continue;
            }
            String chave = FaixaDominioColunas.chaveDeCabecalho(texto);
            if (chave == null) {
                avisos.add(String.format("Coluna '%s' não é reconhecida pelo importador e foi ignorada.", texto.trim()));
                continue;
            }
            // With repeated headers the first occurrence keeps its column index. Later ones only
            // add a warning.
            if (colunas.containsKey(chave)) {
                avisos.add(String.format("Coluna '%s' aparece mais de uma vez; a primeira foi usada.", texto.trim()));
                continue;
            }
            colunas.put(chave, cell.getColumnIndex());
        }
        return colunas;
    }

    /**
     * Indica se a linha não tem conteúdo. Usa só as colunas mapeadas; texto
     * só com espaços conta como vazio.
     *
     * @param row     linha em analise
     * @param colunas mapa de colunas no padrao nomeInterno -> indiceDeColuna
     * @return {Boolean} boolean que representa se linha de planilha esta vazia ou nao.
     */
    public boolean isLinhaVazia(Row row, Map<String, Integer> colunas) {
        if (row == null) {
            return true;
        }
        // Only mapped columns are inspected, so content in unrecognised columns does not make a
        // row non-empty.
        for (Integer idx : colunas.values()) {
            Cell cell = row.getCell(idx);
            // Any non-blank, non-string cell counts as content, including a numeric zero or a
            // boolean false.
            if (cell != null && cell.getCellType() != CellType.BLANK) {
                if (cell.getCellType() == CellType.STRING) {
                    String txt = cell.getStringCellValue();
                    if (txt != null && !txt.trim().isEmpty()) {
                        return false;
                    }
                } else {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Mapeia uma linha do template de Faixa de Domínio para o VO interno da linha de importação.
     *
     * @param row       linha da planilha em processamento
     * @param colunas   mapa de colunas identificadas no header da planilha
     * @param idEmpresa ID da empresa de trabalho
     * @return {LinhaFaixaDominioVO} com a demanda montada e os erros/avisos da linha
     */
    public LinhaFaixaDominioVO mapearLinha(Row row, Map<String, Integer> colunas, Integer idEmpresa) {

        LinhaFaixaDominioVO linha = new LinhaFaixaDominioVO();

        Demanda demanda = new Demanda();
        // A new Demanda must already hold an id object, because it is dereferenced here before any
        // column is read.
        demanda.getId().setIdEmpresa(idEmpresa);
        demanda.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
        linha.setDemanda(demanda);

        // Order matters. The title fallback reads the rodovia and kmInicial set by
        // aplicarLocalizacao, so it must run after every aplicar step.
        aplicarIdentificacao(row, colunas, linha);
        aplicarRequerente(row, colunas, linha);
        aplicarLocalizacao(row, colunas, linha);
        aplicarClassificacao(row, colunas, linha);
        aplicarFinanceiroGutEncerramento(row, colunas, linha);

        // getRowNum is zero-based. Adding 1 gives the row number the user sees in the spreadsheet,
        // so index 4 becomes L5.
        aplicarTituloFallback(linha, row.getRowNum() + 1);

        return linha;

    }

    /**
     * Preenche os campos de identificação e solicitação da demanda.
     *
     * @param row     linha da planilha em processamento
     * @param colunas mapa de colunas identificadas
     * @param linha   linha de importação em montagem
     */
    private void aplicarIdentificacao(Row row, Map<String, Integer> colunas, LinhaFaixaDominioVO linha) {

        Demanda demanda = linha.getDemanda();

        String processo = textoDeIdentificador(row, colunas.get("processo"));
        if (processo != null && !processo.isEmpty()) {
            demanda.setNroProtocolo(trunca(processo, 20));
        }

        String revisaoTxt = getCellString(row, colunas.get("versao"));
        if (revisaoTxt != null && !revisaoTxt.trim().isEmpty()) {
            try {
                // intValue drops the fraction, so "2.9" gives revision 2. Text that is not a
                // number adds an error, and the version fields stay unset.
                Integer revisao = new BigDecimal(revisaoTxt.trim()).intValue();
                // The same revision goes into both the id version and the current version.
                demanda.getId().setVersao(revisao);
                demanda.setVersaoAtual(revisao);
            } catch (NumberFormatException nfExc) {
                linha.addErro(String.format("Coluna 'REV' com valor inválido ('%s').", revisaoTxt.trim()));
            }
        }

        String titulo = getCellString(row, colunas.get("titulo"));
        if (titulo != null && !titulo.trim().isEmpty()) {
            demanda.setTitulo(trunca(titulo.trim(), 50));
        }

        LocalDate dataEntrada = parseData(row, colunas.get("dataEntrada"));
        if (dataEntrada != null) {
            demanda.setDatHorSolicitacao(dataEntrada.atStartOfDay());
        }

        String statusTxt = getCellString(row, colunas.get("status"));
        if (statusTxt != null && !statusTxt.trim().isEmpty()) {
            DemandaStatus status = buscarStatus(statusTxt);
            if (status == null) {
                linha.addErro(String.format("Status '%s' não encontrado no cadastro da empresa.", statusTxt.trim()));
            } else {
                demanda.setStatus(status.getId());
            }
        }
    }

    /**
     * Preenche os dados do requerente e resolve o demandante (usuário).
     * Demandante inexistente não é erro.
     *
     * @param row     linha da planilha em processamento
     * @param colunas mapa de colunas identificadas
     * @param linha   linha de importação em montagem
     */
    private void aplicarRequerente(Row row, Map<String, Integer> colunas, LinhaFaixaDominioVO linha) {

        Demanda demanda = linha.getDemanda();

        String requerente = getCellString(row, colunas.get("requerente"));
        if (requerente != null && !requerente.trim().isEmpty()) {
            demanda.setRequerente(trunca(requerente.trim(), 255));
        }

        String tipoRequerente = getCellString(row, colunas.get("tipoRequerente"));
        if (tipoRequerente != null && !tipoRequerente.trim().isEmpty()) {
            String tipo = tipoRequerente.trim().toUpperCase();
            if (tipo.equals("PF") || tipo.equals("PJ")) {
                demanda.setTipoRequerente(tipo);
            } else {
                linha.addErro(String.format("Coluna 'Tipo de Requerente' aceita apenas PF ou PJ (recebido '%s').", tipoRequerente.trim()));
            }
        }

        String cpf = textoDeIdentificador(row, colunas.get("cpfRequerente"));
        if (cpf != null && !cpf.isEmpty()) {
            demanda.setCpfRequerente(trunca(cpf, 14));
        }
        String cnpj = textoDeIdentificador(row, colunas.get("cnpjRequerente"));
        if (cnpj != null && !cnpj.isEmpty()) {
            demanda.setCnpjRequerente(trunca(cnpj, 18));
        }
        // These checks run after both CPF and CNPJ are read. A mismatch only adds a warning, and
        // both values are kept.
        if ("PJ".equals(demanda.getTipoRequerente()) && demanda.getCpfRequerente() != null) {
            linha.addAviso("Tipo de Requerente é PJ, mas há CPF preenchido; o CPF foi gravado como veio.");
        }
        if ("PF".equals(demanda.getTipoRequerente()) && demanda.getCnpjRequerente() != null) {
            linha.addAviso("Tipo de Requerente é PF, mas há CNPJ preenchido; o CNPJ foi gravado como veio.");
        }

        Boolean abertura = simNaoDeColuna(row, colunas, "aberturaOutraParte", "Abertura em Nome de Outra Parte", linha);
        // Unlike aceitePagamento, this flag is always written. An empty or invalid cell stores
        // '0'.
        demanda.setIndAberturaOutraParte((Boolean.TRUE.equals(abertura) ? '1' : '0'));

        Boolean aceite = simNaoDeColuna(row, colunas, "aceitePagamento", "Aceite de Pagamento", linha);
        // An empty or invalid cell leaves aceitePagamento untouched.
        if (aceite != null) {
            demanda.setAceitePagamento(aceite ? 1 : 0);
        }

        aplicarDemandante(row, colunas, linha);
    }

    /**
     * Resolve o usuário demandante. A coluna "Demandante" aceita nome, login ou e-mail;
     * na ausência, usa a coluna "E-mail Demandante". Sem correspondência, a demanda
     * é marcada como demandante não encontrado (não é erro).
     *
     * @param row     linha da planilha em processamento
     * @param colunas mapa de colunas identificadas
     * @param linha   linha de importação em montagem
     */
    private void aplicarDemandante(Row row, Map<String, Integer> colunas, LinhaFaixaDominioVO linha) {

        // The e-mail is read first so that it can replace an empty Demandante cell. It also serves
        // as a second lookup when the Demandante value matches no user.
        String email = getCellString(row, colunas.get("demandanteEmail"));
        if (email != null && !email.trim().isEmpty()) {
            linha.setDemandanteEmail(email.trim());
        }

        String demandante = getCellString(row, colunas.get("demandante"));
        if (demandante == null || demandante.trim().isEmpty()) {
            demandante = linha.getDemandanteEmail();
        }

        if (demandante != null && !demandante.trim().isEmpty()) {
            Usuario usuario = buscarUsuario(demandante);
            if (usuario == null && linha.getDemandanteEmail() != null) {
                usuario = buscarUsuario(linha.getDemandanteEmail());
            }
            if (usuario != null) {
                linha.getDemanda().setIdUsuarioDemanda(usuario.getId());
            } else {
                // The recorded text is the Demandante value, or the e-mail when that column was
                // empty. idUsuarioDemanda stays unset.
                linha.setDemandanteNaoEncontrado(demandante.trim());
            }
        }
    }

    /**
     * Procura entre os usuários da empresa aquele cujo nome, login ou e-mail
     * corresponde ao valor informado.
     *
     * @param valor nome, login ou e-mail do usuário
     * @return {Usuario} usuário encontrado, null se não houver correspondência
     */
    Usuario buscarUsuario(String valor) {
        String alvo = comparavel(valor);
        if (alvo.isEmpty()) {
            return null;
        }
        // The first link whose user matches by nome, login or e-mail wins. The target is never
        // empty here, so null user fields, which normalise to "", never match.
        for (UsuarioEmpresa vinculo : cadastros.getUsuarios()) {
            Usuario usuario = vinculo.getUsuario();
            if (usuario == null) {
                continue;
            }
            if (comparavel(usuario.getNome()).equals(alvo) || comparavel(usuario.getLogin()).equals(alvo)
                    || comparavel(usuario.getEmail()).equals(alvo)) {
                return usuario;
            }
        }
        return null;
    }

    /**
     * Lê uma coluna de Sim/Não. Valor ausente não é erro (campo opcional); valor
     * presente fora das opções válidas é erro.
     *
     * @param row        linha da planilha em processamento
     * @param colunas    mapa de colunas identificadas
     * @param chave      nome interno da coluna a ser processada
     * @param nomeColuna descrição da coluna que será gravada em mensagem de erro
     * @param linha      linha de importação em montagem
     * @return {Boolean} conteúdo da célula como verdadeiro ou falso; null se não preenchida ou inválida
     */
    private Boolean simNaoDeColuna(Row row, Map<String, Integer> colunas, String chave, String nomeColuna,
                                          LinhaFaixaDominioVO linha) {
        String bruto = getCellString(row, colunas.get(chave));
        if (bruto == null || bruto.trim().isEmpty()) {
            return null;
        }
        Boolean valor = parseSimNao(bruto);
        if (valor == null) {
            linha.addErro(String.format("Coluna '%s' aceita apenas Sim ou Não (recebido '%s').", nomeColuna, bruto.trim()));
        }
        return valor;
    }

    /**
     * Interpreta um texto como Sim/Não do dialeto da planilha.
     * <p>
     * Aceita Sim/Não, S/N, 1/0 e true/false. Números lidos do .xlsx como
     * "1.0" e "0.0" também valem.
     *
     * @param valor string com valor de Sim/Não
     * @return {Boolean} false ou true, null se não é possível o entendimento.
     */
    static Boolean parseSimNao(String valor) {
        if (valor == null) {
            return null;
        }
        String txt = comparavel(valor);

        if (txt.isEmpty()) {
            return null;
        }

        // Numeric text like "1.0" or "0.0" is cut to the integer part before matching. "-1.0"
        // becomes "-1", which matches nothing and yields null.
        if (txt.matches("-?\\d+\\.0+")) {
            txt = txt.substring(0, txt.indexOf('.'));
        }

        if (txt.equals("SIM") || txt.equals("S") || txt.equals("1") || txt.equals("TRUE")) {
            return Boolean.TRUE;
        }

        if (txt.equals("NÃO") || txt.equals("NAO") || txt.equals("N") || txt.equals("0") || txt.equals("FALSE")) {
            return Boolean.FALSE;
        }

        return null;
    }

    /** Valores aceitos no campo {@code local}. */
    private static final List<String> LOCAIS = Arrays.asList(
            "EIXO_TRONCAL",
            "MARGINAL_DIREITA",
            "MARGINAL_ESQUERDA",
            "DISPOSITIVO");

    /**
     * Preenche a parte de localização da demanda: rodovia, cidade, trecho,
     * quilometragem, sentido, local, alça, faixa, pista e coordenadas.
     * Local, nomenclatura da alça e faixa são validados contra o código
     * armazenado, não contra a descrição exibida.
     *
     * @param row     linha da planilha em processamento
     * @param colunas mapa de colunas identificadas
     * @param linha   linha de importação em montagem
     */
    private void aplicarLocalizacao(Row row, Map<String, Integer> colunas, LinhaFaixaDominioVO linha) {

        Demanda demanda = linha.getDemanda();

        // rodovia: resolvida pela descrição
        String rodoviaTxt = getCellString(row, colunas.get("rodovia"));
        if (rodoviaTxt != null && !rodoviaTxt.trim().isEmpty()) {
            Rodovia rodovia = buscarRodovia(rodoviaTxt);
            if (rodovia == null) {
                linha.addErro(String.format("Rodovia '%s' não foi encontrada no cadastro.", rodoviaTxt.trim()));
            } else {
                demanda.setIdRodovia(rodovia.getId());
                demanda.setRodovia(rodovia);
            }
        }

        // cidade: resolvida pela descrição
        String cidadeTxt = getCellString(row, colunas.get("cidade"));
        if (cidadeTxt != null && !cidadeTxt.trim().isEmpty()) {
            Cidade cidade = buscarCidade(cidadeTxt);
            if (cidade == null) {
                linha.addErro(String.format("Município '%s' não foi encontrado no cadastro.", cidadeTxt.trim()));
            } else {
                demanda.setIdCidade(cidade.getId());
            }
        }

        // trecho: opcional, mas pode ser deduzido do km informado depois
        String trechoTxt = getCellString(row, colunas.get("trecho"));
        if (trechoTxt != null && !trechoTxt.trim().isEmpty()) {
            Trecho trecho = buscarTrecho(trechoTxt);
            if (trecho == null) {
                linha.addErro(String.format("Trecho '%s' não foi encontrado no cadastro.", trechoTxt.trim()));
            } else {
                demanda.setIdTrecho(trecho.getId());
            }
        }

        // km: número, texto com vírgula decimal ou estaca
        demanda.setKmInicial(parseKm(row, colunas.get("kmInicial"), "KM inicial", linha));
        demanda.setKmFinal(parseKm(row, colunas.get("kmFinal"), "KM Final", linha));

        aplicarSentido(row, colunas, linha);

        // local: a planilha traz o texto com espaço (ex.: "Marginal Direita");
        // a entidade guarda o código com sublinhado (ex.: "MARGINAL_DIREITA")
        String local = getCellString(row, colunas.get("local"));
        if (local != null && !local.trim().isEmpty()) {
            String valor = local.trim().toUpperCase().replace(" ", "_");
            if (!LOCAIS.contains(valor)) {
                linha.addErro(String.format("Coluna 'Local' com valor inválido ('%s'). Aceitos: %s.", local.trim(),
                        LOCAIS));
            } else {
                demanda.setLocal(valor);
            }
        }

        // nomenclatura da alça: RAMO_xxx ou ROTATORIA_xxx na entidade
        String alca = getCellString(row, colunas.get("nomenclaturaAlca"));
        if (alca != null && !alca.trim().isEmpty()) {
            String valor = alca.trim().toUpperCase().replace(" ", "_");
            // After normalisation "ramo 300" becomes "RAMO_300". Only hundreds 100 to 900 pass, so
            // "RAMO_1000" and "RAMO_150" are rejected.
            if (!valor.matches("(RAMO|ROTATORIA)_[1-9]00")) {
                linha.addErro(String.format("Coluna 'Nomenclatura da Alça' com valor inválido ('%s'). Aceitos: RAMO_100..RAMO_900 e ROTATORIA_100..ROTATORIA_900.", alca.trim()));
            } else {
                demanda.setNomenclaturaAlca(valor);
            }
        }

        // faixa: o valor armazenado é o nome do enum TipoFaixa
        String faixa = getCellString(row, colunas.get("faixa"));
        if (faixa != null && !faixa.trim().isEmpty()) {
            String valor = faixa.trim().toUpperCase().replace(" ", "_");
            // valor already has underscores in place of spaces, so "Faixa X" is checked as
            // "FAIXA_X" against the enum names.
            if (buscarFaixa(valor) == null) {
                linha.addErro(String.format("Coluna 'Faixa' com valor inválido ('%s').", faixa.trim()));
            } else {
                demanda.setFaixa(valor);
            }
        }

        // pista: grava só a primeira letra
        String pista = getCellString(row, colunas.get("pista"));
        if (pista != null && !pista.trim().isEmpty()) {
            // "Norte" is stored as 'N'. Any text is accepted without validation.
            demanda.setPista(pista.trim().charAt(0));
        }

        // coordenadas geográficas
        demanda.setLatitudeInicial(getCellBigDecimal(row, colunas.get("latitudeInicial")));
        demanda.setLongitudeInicial(getCellBigDecimal(row, colunas.get("longitudeInicial")));
        demanda.setLatitudeFinal(getCellBigDecimal(row, colunas.get("latitudeFinal")));
        demanda.setLongitudeFinal(getCellBigDecimal(row, colunas.get("longitudeFinal")));
    }

    /**
     * Preenche o sentido da demanda. O sentido é char único; "Ambos" grava
     * 'A'. Valor fora do padrão da empresa não é erro - é aviso.
     *
     * @param row     linha da planilha em processamento
     * @param colunas mapa de colunas identificadas
     * @param linha   linha de importação em montagem
     */
    private void aplicarSentido(Row row, Map<String, Integer> colunas, LinhaFaixaDominioVO linha) {
        String sentidoTxt = getCellString(row, colunas.get("sentido"));
        if (sentidoTxt == null || sentidoTxt.trim().isEmpty()) {
            return;
        }
        String alvo = comparavel(sentidoTxt);
        TipoSentido encontrado = null;
        for (TipoSentido sentido : TipoSentido.values()) {
            // alvo has its spaces and hyphens removed and is uppercased. It matches the normalised
            // description, the code, or the enum name.
            if (comparavel(sentido.getDescricao()).equals(alvo) || sentido.getCode().equalsIgnoreCase(alvo)
                    || sentido.name().equalsIgnoreCase(alvo)) {
                encontrado = sentido;
                break;
            }
        }
        // "A" or "AMBOS" is accepted only when no TipoSentido matched. It skips the company padrão
        // check.
        if (encontrado == null && (alvo.equals("A") || alvo.equals("AMBOS"))) {
            linha.getDemanda().setSentido('A');
            return;
        }
        if (encontrado == null) {
            linha.addErro(String.format("Coluna 'Sentido' com valor inválido ('%s').", sentidoTxt.trim()));
            return;
        }
        // Only the first character of the code is stored, since sentido is a single char.
        linha.getDemanda().setSentido(encontrado.getCode().charAt(0));
        List<TipoSentido> doPadrao = TipoSentido.getByConfig(cadastros.getPadraoSentido());
        if (!doPadrao.contains(encontrado)) {
            linha.addAviso(String.format("Sentido '%s' não pertence ao padrão de sentido configurado para a empresa; gravado como veio.",
                    encontrado.getDescricao()));
        }
    }

    /**
     * Converte um km digitado para o {@code BigDecimal} da demanda, com
     * escala 3. Aceita célula numérica, o formato de planilha BR
     * ({@code 0,000}) e estaca (texto com {@code +}).
     *
     * @param row        linha da planilha em processamento
     * @param idx        índice da coluna a ser processada
     * @param nomeColuna descrição da coluna que será gravada em mensagem de erro
     * @param linha      linha de importação em montagem
     * @return {BigDecimal} valor do KM, null quando a coluna não está preenchida
     */
    BigDecimal parseKm(Row row, Integer idx, String nomeColuna, LinhaFaixaDominioVO linha) {
        // A column missing from the header map gives null, the same as an empty cell.
        if (idx == null) {
            return null;
        }
        Cell cell = row.getCell(idx);
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return null;
        }
        try {
            if (cell.getCellType() == CellType.NUMERIC) {
                // Going through Double.toString keeps the short decimal form, so 12.345 becomes
                // exactly 12.345 rather than the long binary expansion that new BigDecimal(double)
                // would give. Scale 3 with HALF_EVEN keeps the km in metres.
                return new BigDecimal(Double.toString(cell.getNumericCellValue())).setScale(3, RoundingMode.HALF_EVEN);
            }
            // Cells that are neither numeric nor text (formula, boolean, error) give null here and
            // add no row error.
            if (cell.getCellType() != CellType.STRING) {
                return null;
            }
            String txt = cell.getStringCellValue();
            if (txt == null || txt.trim().isEmpty()) {
                return null;
            }
            txt = txt.trim();
            // The '+' check comes before the comma handling, so estaca text never goes through the
            // decimal-separator rewrite.
            if (txt.indexOf('+') != -1) {
                Double metros = new EstacaParserHelper().parseEstaca(txt);
                if (metros == null) {
                    linha.addErro(String.format("Coluna '%s' com estaca inválida ('%s').", nomeColuna, txt));
                    return null;
                }
                // The estaca result is in metres and is divided by 1000 to get km, so 12345.0
                // becomes 12.345.
                return new BigDecimal(Double.toString(metros / 1000.0)).setScale(3, RoundingMode.HALF_EVEN);
            }
            // A comma marks the BR format: dots become thousands separators and are dropped, so
            // "1.234,5" becomes "1234.5", which is 1234.500. Without a comma the dot stays
            // decimal, so "1.234" is 1.234.
            if (txt.indexOf(',') != -1) {
                txt = txt.replace(".", "").replace(",", ".");
            }
            return new BigDecimal(txt).setScale(3, RoundingMode.HALF_EVEN);
        } catch (NumberFormatException nfExc) {
            linha.addErro(String.format("Coluna '%s' com valor não numérico ('%s').", nomeColuna, getCellString(row, idx)));
            return null;
        }
    }

    /**
     * Deduz o trecho pelos quilômetros, quando ele não veio preenchido e a
     * rodovia veio. Usa o primeiro trecho da rodovia que contém o intervalo
     * informado, respeitando se o km do trecho é crescente ou não.
     * Rodovia e trechos vêm do {@link CadastrosFaixaDominioVO}.
     *
     * @param linha linha de importação em montagem
     */
    public void deduzirTrecho(LinhaFaixaDominioVO linha) {
        Demanda demanda = linha.getDemanda();
        // This runs only when the Trecho column resolved nothing and a rodovia was resolved. A
        // trecho taken from the column is never replaced by the km deduction.
        if (demanda.getIdTrecho() != null || demanda.getIdRodovia() == null) {
            return;
        }
        if (demanda.getKmInicial() == null) {
            linha.addErro("Coluna 'KM inicial' não informada; sem ela o trecho não pode ser determinado.");
            return;
        }
        if (demanda.getKmFinal() == null) {
            linha.addErro("Coluna 'KM Final' não informada; sem ela o trecho não pode ser determinado.");
            return;
        }
        double kmIni = demanda.getKmInicial().doubleValue();
        double kmFim = demanda.getKmFinal().doubleValue();
        // The first trecho in the cadastros order that contains the interval wins. Trechos of
        // other rodovias, or without both km ends, are skipped.
        for (Trecho trecho : cadastros.getTrechos()) {
            if (!demanda.getIdRodovia().equals(trecho.getIdRodovia()) || trecho.getKmInicial() == null
                    || trecho.getKmFinal() == null) {
                continue;
            }
            double trechoIni = trecho.getKmInicial().doubleValue();
            double trechoFim = trecho.getKmFinal().doubleValue();
            // For an increasing trecho the interval must lie within [trechoIni, trechoFim].
            // Otherwise trechoIni is the larger end. For example, trecho 50 to 30 with demand 45
            // to 35 passes, because 35 >= 30 and 45 <= 50. A null isKmCrescente is treated as
            // decreasing.
            boolean dentro = Boolean.TRUE.equals(trecho.isKmCrescente()) ? kmIni >= trechoIni && kmFim <= trechoFim
                    : kmFim >= trechoFim && kmIni <= trechoIni;
            if (dentro) {
                demanda.setIdTrecho(trecho.getId());
                return;
            }
        }
        linha.addErro(String.format("Nenhum trecho da rodovia contém o intervalo KM %s a KM %s; informe a coluna 'Trecho'.",
                demanda.getKmInicial().toPlainString(), demanda.getKmFinal().toPlainString()));
    }

    /**
     * Preenche a classificação, áreas, responsável, observações e cronograma
     * da demanda, resolvendo os textos contra os cadastros da empresa.
     *
     * @param row     linha da planilha em processamento
     * @param colunas mapa de colunas identificadas
     * @param linha   linha de importação em montagem
     */
    private void aplicarClassificacao(Row row, Map<String, Integer> colunas, LinhaFaixaDominioVO linha) {

        Demanda demanda = linha.getDemanda();

        // objetivo: resolvido pela descrição
        String objetivoTxt = getCellString(row, colunas.get("objetivo"));
        if (objetivoTxt != null && !objetivoTxt.trim().isEmpty()) {
            DemandaObjetivo objetivo = buscarObjetivo(objetivoTxt);
            if (objetivo == null) {
                linha.addErro(String.format("Objetivo '%s' não foi encontrado no cadastro.", objetivoTxt.trim()));
            } else {
                demanda.setIdObjetivo(objetivo.getId());
            }
        }

        // tipo de demanda: filtrado pelo objetivo, quando informado
        String tipoTxt = getCellString(row, colunas.get("tipo"));
        if (tipoTxt != null && !tipoTxt.trim().isEmpty()) {
            // The objetivo is resolved earlier in this method, so the tipo is filtered by it. If
            // the objetivo text was not found, idObjetivo stays null and the tipo is searched
            // across all objetivos.
            List<DemandaTipo> candidatos = buscarTipos(tipoTxt, demanda.getIdObjetivo());
            if (candidatos.isEmpty()) {
                linha.addErro(String.format("Tipo de demanda '%s' não foi encontrado no cadastro%s.", tipoTxt.trim(),
                        demanda.getIdObjetivo() != null ? " para o objetivo informado" : ""));
            } else if (candidatos.size() > 1) {
                linha.addErro(String.format(
                        "Tipo de demanda '%s' existe em mais de um objetivo; informe a coluna 'Objetivo' para desambiguar.",
                        tipoTxt.trim()));
            } else {
                demanda.setIdTipo(candidatos.get(0).getId());
            }
        }

        // área da demanda: opcional
        String areaDemandaTxt = getCellString(row, colunas.get("areaDemanda"));
        if (areaDemandaTxt != null && !areaDemandaTxt.trim().isEmpty()) {
            DemandaArea area = buscarAreaDemanda(areaDemandaTxt);
            if (area == null) {
                linha.addErro(String.format("Área da Demanda '%s' não foi encontrada no cadastro.", areaDemandaTxt.trim()));
            } else {
                demanda.setIdAreaDemanda(area.getId());
            }
        }

        // justificativa e observações: texto livre
        String justificativa = getCellString(row, colunas.get("justificativa"));
        if (justificativa != null && !justificativa.trim().isEmpty()) {
            demanda.setJustificativa(justificativa.trim());
        }
        String observacao = getCellString(row, colunas.get("observacao"));
        if (observacao != null && !observacao.trim().isEmpty()) {
            demanda.setObservacoes(trunca(observacao.trim(), 900));
        }

        // área da empresa: opcional; aceita a sigla ou a descrição
        String areaEmpresaTxt = getCellString(row, colunas.get("areaEmpresa"));
        if (areaEmpresaTxt != null && !areaEmpresaTxt.trim().isEmpty()) {
            EmpresaArea area = buscarAreaEmpresa(areaEmpresaTxt);
            if (area == null) {
                linha.addErro(String.format("Área da Empresa '%s' não foi encontrada no cadastro.", areaEmpresaTxt.trim()));
            } else {
                demanda.setIdAreaEmpresa(area.getId());
            }
        }

        // responsável pela área: opcional, mas validado contra os usuários da empresa
        String responsavelTxt = getCellString(row, colunas.get("responsavelArea"));
        if (responsavelTxt != null && !responsavelTxt.trim().isEmpty()) {
            Usuario responsavel = buscarUsuario(responsavelTxt);
            if (responsavel == null) {
                linha.addErro(String.format(
                        "Coluna 'Responsável da Área': usuário '%s' não foi encontrado na empresa.",
                        responsavelTxt.trim()));
            } else {
                demanda.setIdResponsavelArea(responsavel.getId());
            }
        }

        // cronograma: prazo, quantidade e tipo de período
        demanda.setPrazoDemanda(getCellInt(row, colunas.get("prazoDemanda")));
        demanda.setDiasPrazo(getCellInt(row, colunas.get("cronogramaDias")));

        String tipoPeriodo = getCellString(row, colunas.get("cronogramaTipoPeriodo"));
        if (tipoPeriodo != null && !tipoPeriodo.trim().isEmpty()) {
            Integer codigo = codigoTipoPrazo(tipoPeriodo);
            if (codigo == null) {
                linha.addErro(String.format(
                        "Coluna 'Cronograma - Tipo de Período' com valor inválido ('%s'). Aceitos: Dias, Semanas, Meses, Anos.",
                        tipoPeriodo.trim()));
            } else {
                demanda.setTipoPrazo(codigo);
            }
        }
    }

    /**
     * Preenche os campos financeiros, classificação GUT e encerramento.
     * Sem indicador de isenção na planilha, o campo não é alterado.
     *
     * @param row     linha da planilha em processamento
     * @param colunas mapa de colunas identificadas
     * @param linha   linha de importação em montagem
     */
    private void aplicarFinanceiroGutEncerramento(Row row, Map<String, Integer> colunas, LinhaFaixaDominioVO linha) {

        Demanda demanda = linha.getDemanda();

        demanda.setValorDemanda(getCellBigDecimal(row, colunas.get("valorDemanda")));
        demanda.setValorAdicional(getCellBigDecimal(row, colunas.get("valorAdicional")));

        Boolean isento = simNaoDeColuna(row, colunas, "isentoPagamento", "Isento de Pagamento", linha);
        if (isento != null) {
            // Empty or invalid text leaves the isento field untouched, as the method comment
            // states.
            demanda.isentoPagamento(isento ? 1 : 0);
        }
        String termo = textoDeIdentificador(row, colunas.get("numeroTermoAutorizativo"));
        if (termo != null && !termo.isEmpty()) {
            demanda.setNumeroTermoAutorizativo(trunca(termo, 50));
        }

        // classificação GUT: gravidade, urgência e tendência variam de 1 a 5;
        // inovação de 1 a 2. Fora da faixa é erro.
        demanda.setGravidade(intNaFaixa(row, colunas.get("gravidade"), "Gravidade", 1, 5, linha));
        demanda.setUrgencia(intNaFaixa(row, colunas.get("urgencia"), "Urgência", 1, 5, linha));
        demanda.setTendencia(intNaFaixa(row, colunas.get("tendencia"), "Tendência", 1, 5, linha));
        demanda.setInovacao(intNaFaixa(row, colunas.get("inovacao"), "Inovação", 1, 2, linha));

        // encerramento: usuário informado sem data gera aviso
        LocalDate dataEncerramento = parseData(row, colunas.get("dataEncerramento"));
        if (dataEncerramento != null) {
            demanda.setDatHorEncerramento(dataEncerramento.atStartOfDay());
        }
        String usuarioEncerrar = getCellString(row, colunas.get("usuarioEncerramento"));
        if (usuarioEncerrar != null && !usuarioEncerrar.trim().isEmpty()) {
            Usuario usuario = buscarUsuario(usuarioEncerrar);
            if (usuario == null) {
                linha.addErro(String.format(
                        "Coluna 'Usuário do Encerramento': usuário '%s' não foi encontrado na empresa.",
                        usuarioEncerrar.trim()));
            } else {
                demanda.setIdUsuarioEncerrar(usuario.getId());
            }
        }
        // This check must come after both the date and the user are processed. The user id is
        // still stored, and only a warning is added.
        if (demanda.getIdUsuarioEncerrar() != null && demanda.getDatHorEncerramento() == null) {
            linha.addAviso("Usuário do Encerramento informado sem Data de Encerramento; a demanda não entra como encerrada.");
        }
    }

    /**
     * Lê um inteiro validando a faixa permitida. Valor presente e fora da
     * faixa é erro; célula vazia não é (campo opcional para a entidade).
     *
     * @param row        linha da planilha em processamento
     * @param idx        índice da coluna a ser processada
     * @param nomeColuna descrição da coluna que será gravada em mensagem de erro
     * @param minimo     valor mínimo de faixa permitida para a célula
     * @param maximo     valor máximo de faixa permitida para a célula
     * @param linha      linha de importação em montagem
     * @return {Integer} valor do inteiro lido da célula, null se vazia ou inválido
     */
    private Integer intNaFaixa(Row row, Integer idx, String nomeColuna, int minimo, int maximo, LinhaFaixaDominioVO linha) {
        // A column missing from the header map is treated like an empty cell, not as an error.
        if (idx == null) {
            return null;
        }
        Integer valor = getCellInt(row, idx);
        if (valor == null) {
            return null;
        }
        // The range is inclusive, so for Gravidade 1 and 5 pass while 0 and 6 add an error and
        // store null.
        if (valor.intValue() < minimo || valor.intValue() > maximo) {
            linha.addErro(String.format("Coluna '%s' aceita valores de %d a %d (recebido %d).", nomeColuna, minimo, maximo, valor));
            return null;
        }
        return valor;
    }

    /**
     * Traduz a descrição do tipo de período para o código armazenado:
     * 0 dias, 1 semanas, 2 meses, 3 anos. Aceita também o número puro.
     *
     * @param descricao descricao do tipo de prazo que está sendo validada
     * @return {Integer} valor do codigo do tipo de prazo, null se não reconhecido
     */
    private Integer codigoTipoPrazo(String descricao) {
        String txt = comparavel(descricao);
        // leitura xlsx devolve o número como double ("0.0"): normaliza para
        // não exigir que o usuário saiba disso.
        if (txt.matches("-?\\d+\\.0+")) {
            txt = txt.substring(0, txt.indexOf('.'));
        }
        // txt comes from comparavel and is never null, so the switch cannot fail on a null value.
        switch (txt) {
            case "DIAS":
            case "DIA":
            case "0":
                return 0;
            case "SEMANAS":
            case "SEMANA":
            case "1":
                return 1;
            case "MESES":
            case "MES":
            case "MÊS":
            case "2":
                return 2;
            case "ANOS":
            case "ANO":
            case "3":
                return 3;
            default:
                return null;
        }
    }

    /** Objetivo pela descrição. */
    private DemandaObjetivo buscarObjetivo(String descricao) {
        String alvo = comparavel(descricao);
        for (DemandaObjetivo objetivo : cadastros.getObjetivos()) {
            if (comparavel(objetivo.getDescricao()).equals(alvo)) {
                return objetivo;
            }
        }
        return null;
    }

    /** Tipos com a descrição informada, filtrados pelo objetivo quando ele vem; mais de um resultado exige a coluna Objetivo. */
    private List<DemandaTipo> buscarTipos(String descricao, Integer idObjetivo) {
        String alvo = comparavel(descricao);
        ArrayList<DemandaTipo> encontrados = new ArrayList<DemandaTipo>();
        for (DemandaTipo tipo : cadastros.getTipos()) {
            if (comparavel(tipo.getDescricao()).equals(alvo)) {
                if (idObjetivo == null || idObjetivo.equals(tipo.getIdObjetivo())) {
                    encontrados.add(tipo);
                }
            }
        }
        return encontrados;
    }

    /** Área da demanda pelo nome. */
    private DemandaArea buscarAreaDemanda(String descricao) {
        String alvo = comparavel(descricao);
        for (DemandaArea area : cadastros.getAreasDemanda()) {
            if (comparavel(area.getDescricao()).equals(alvo)) {
                return area;
            }
        }
        return null;
    }

    /** Área da empresa pelo nome ou pela sigla. */
    private EmpresaArea buscarAreaEmpresa(String descricao) {
        String alvo = comparavel(descricao);
        for (EmpresaArea area : cadastros.getAreasEmpresa()) {
            if (comparavel(area.getDescricao()).equals(alvo)) {
                return area;
            }
            // The description is checked before the sigla within each area. An earlier area that
            // matches by sigla wins over a later one that matches by description.
            if (area.getSigla() != null && comparavel(area.getSigla()).equals(alvo)) {
                return area;
            }
        }
        return null;
    }

    /** Rodovia pela descrição. */
    private Rodovia buscarRodovia(String descricao) {
        String alvo = comparavel(descricao);
        for (Rodovia rodovia : cadastros.getRodovias()) {
            if (comparavel(rodovia.getDescricao()).equals(alvo)) {
                return rodovia;
            }
        }
        return null;
    }

    /** Cidade pela descrição. */
    private Cidade buscarCidade(String descricao) {
        String alvo = comparavel(descricao);
        for (Cidade cidade : cadastros.getCidades()) {
            if (comparavel(cidade.getDescricao()).equals(alvo)) {
                return cidade;
            }
        }
        return null;
    }

    /** Trecho pela descrição. */
    private Trecho buscarTrecho(String descricao) {
        String alvo = comparavel(descricao);
        for (Trecho trecho : cadastros.getTrechos()) {
            if (comparavel(trecho.getDescricao()).equals(alvo)) {
                return trecho;
            }
        }
        return null;
    }

    /** Faixa pelo nome do enum {@link TipoFaixa}, sem distinguir maiúsculas. */
    private TipoFaixa buscarFaixa(String descricao) {
        for (TipoFaixa faixa : TipoFaixa.values()) {
            if (faixa.name().equalsIgnoreCase(descricao)) {
                return faixa;
            }
        }
        return null;
    }

    /** Gera um título a partir do número da linha, da rodovia e do km
     * quando a célula de título veio vazia, e registra um aviso. */
    private void aplicarTituloFallback(LinhaFaixaDominioVO linha, int numeroLinha) {
        Demanda demanda = linha.getDemanda();
        if (demanda.getTitulo() != null && !demanda.getTitulo().trim().isEmpty()) {
            return;
        }
        // Without a title, rodovia or km, row index 4 gets "Importada L5 - s/ rodovia KM s/ KM".
        // The result is cut to 50 characters.
        String rodovia = demanda.getRodovia() != null ? demanda.getRodovia().getDescricao() : "s/ rodovia";
        String km = demanda.getKmInicial() != null ? demanda.getKmInicial().toPlainString() : "s/ KM";
        demanda.setTitulo(trunca(String.format("Importada L%d - %s KM %s", numeroLinha, rodovia, km), 50));
        linha.addAviso("Título não informado na planilha; gerado automaticamente.");
    }

    /**
     * Lê um campo de identificação (processo, CPF, CNPJ, termo) sem deixar o
     * número virar decimal. Coluna numérica da planilha volta como
     * {@code 80310776.0}; aqui sai {@code 80310776}. Texto volta sem espaços
     * nas pontas.
     *
     * @param row  linha da planilha em processamento
     * @param idx  índice da coluna a ser processada
     * @return {String} conteúdo da célula com tipo {@link String} sem formatação
     */
    private String textoDeIdentificador(Row row, Integer idx) {
        if (idx == null) {
            return null;
        }
        Cell cell = row.getCell(idx);
        if (cell == null) {
            return null;
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            // BigDecimal.valueOf(80310776.0).stripTrailingZeros() has scale -1, so it goes through
            // toBigInteger and yields "80310776". A fractional value such as 12.5 keeps scale 1
            // and yields "12.5".
            BigDecimal valor = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
            return valor.scale() <= 0 ? valor.toBigInteger().toString() : valor.toPlainString();
        }
        String txt = getCellString(row, idx);
        return txt == null ? null : txt.trim();
    }

    /** Corta o texto no tamanho máximo informado. */
    private String trunca(String valor, int tamanho) {
        if (valor == null) {
            return null;
        }
        // The length is counted in Java chars. Text at or under the limit is returned unchanged.
        return valor.length() > tamanho ? valor.substring(0, tamanho) : valor;
    }

    /**
     * Lê uma célula de data. Se a célula não é data, tenta o texto, aceitando
     * {@code .} ou {@code /} como separador e ano com 2 ou 4 dígitos.
     *
     * @param row  linha da planilha em processamento
     * @param idx  índice da coluna a ser processada
     * @return {LocalDate} conteúdo da célula como data, null se vazia ou inválida
     */
    private LocalDate parseData(Row row, Integer idx) {
        if (idx == null) {
            return null;
        }
        // A real date cell is used first. Text parsing is the fallback only for string cells.
        LocalDate data = getCellDate(row, idx);
        if (data != null) {
            return data;
        }
        Cell cell = row.getCell(idx);
        if (cell == null || cell.getCellType() != CellType.STRING) {
            return null;
        }
        String txt = cell.getStringCellValue();
        if (txt == null) {
            return null;
        }
        txt = txt.trim().replaceAll("\\.", "/");
        try {
            // Dots were turned into slashes above. Eight-character text uses dtmFmt2y and
            // ten-character text uses dtmFmt4y. Other lengths, or a failed parse, give null with
            // no row error.
            if (txt.length() == 8) {
                return LocalDate.parse(txt, dtmFmt2y);
            }
            if (txt.length() == 10) {
                return LocalDate.parse(txt, dtmFmt4y);
            }
        } catch (DateTimeParseException dtExc) {
            return null;
        }
        return null;
    }

    /**
     * Resolve o status pela descrição, sem distinguir maiúsculas, espaços
     * nem hífens.
     */
    private DemandaStatus buscarStatus(String descricao) {
        String alvo = comparavel(descricao);
        for (DemandaStatus status : cadastros.getStatus()) {
            if (comparavel(status.getDescricao()).equals(alvo)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Registra um usuário criado na execução para que as demais linhas do
     * arquivo o enxerguem.
     */
    public void registrarUsuarioCriado(Usuario usuario) {
        if (usuario == null) {
            return;
        }
        UsuarioEmpresa vinculo = new UsuarioEmpresa();
        vinculo.setUsuario(usuario);
        // This appends in place to the cadastros list, so getUsuarios() must return a modifiable
        // list. Later calls to buscarUsuario on this parser then find the new user.
        cadastros.getUsuarios().add(vinculo);
    }

    /**
     * Normaliza descrição para comparação: remove espaços e hífens e passa
     * para maiúsculas. Valor nulo vira texto vazio.
     *
     * @param valor descrição textual a ser formatada
     * @return {String} valor da descrição formatada em maiúscula
     */
    static String comparavel(String valor) {
        if (valor == null) {
            return "";
        }
        // Removing every space and hyphen makes "BR-116", "BR 116" and "br116" all compare as
        // "BR116". When two cadastro entries normalise to the same text, the lookups return the
        // first one.
        return valor.trim().replace(" ", "").replace("-", "").toUpperCase();
    }

    /**
     * Converte célula de cabeçalho para texto. Planilhas do template têm texto,
     * mas nada impede que uma mãozinha crie cabeçalho numérico (ex.: 2024).
     *
     * @param cell célula em análise
     * @return {@link String} com texto da célula ou NULL se o valor for inválido
     */
    private String textoDeCabecalho(Cell cell) {
        if (cell == null) {
            return null;
        }
        // Formula, boolean and error header cells give null, and the caller skips them without a
        // warning.
        if (cell.getCellType() == CellType.STRING) {
            return cell.getStringCellValue();
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            // The cast drops the fraction, so a header 2024.7 is read as "2024".
            return Integer.valueOf((int) cell.getNumericCellValue()).toString();
        }
        return null;
    }
}
