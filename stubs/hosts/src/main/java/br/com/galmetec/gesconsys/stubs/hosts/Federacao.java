/*
 * Stand-in (not a real partner instance) for the federation API another Gescon instance serves, as
 * WEB's FederacaoApiClient calls it: POST /api/federacao/v1/auth, then /api/federacao/v1/{sigla}/faixas/**,
 * /demandas/** and the combos, dashboard, users and attachment downloads. Users, siglas and the
 * registers behind the combos come from resources/hosts/federacao-cadastros.json; the right-of-way
 * requests and demands, with their histories, responsibles, attachments, third-party batches, versions
 * and logs, are kept in memory as they are sent. Errors answer {codigo, mensagem}.
 */
package br.com.galmetec.gesconsys.stubs.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

class Federacao {

    private static final String[] LISTAS = {"historicos", "anexos", "responsaveis", "logs", "terceiros"};

    private final JsonNode cadastros;
    /** token → [usuario node, expiry] */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    /** handle → record, for "faixas" and "demandas" */
    private final Map<String, ObjectNode> registros = new ConcurrentHashMap<>();
    /** attachment uuid → bytes */
    private final Map<String, byte[]> arquivos = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    Federacao(JsonNode cadastros) {
        this.cadastros = cadastros;
    }

    void api(HttpExchange ex) throws Exception {
        List<String> p = new ArrayList<>(Arrays.asList(ex.getRequestURI().getPath().replaceFirst("^/api/federacao/v1/?", "").split("/")));
        String metodo = ex.getRequestMethod();
        if (p.size() == 1 && "auth".equals(p.get(0)) && "POST".equals(metodo)) {
            auth(ex);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Object[] sessao = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (sessao == null || LocalDateTime.now().isAfter((LocalDateTime) sessao[1])) {
            erro(ex, 401, "TOKEN_INVALIDO", "Token ausente, inválido ou expirado.");
            return;
        }
        String sigla = p.remove(0);
        if (!contem(((JsonNode) sessao[0]).path("siglas"), sigla)) {
            erro(ex, 403, "SIGLA_NAO_AUTORIZADA", "Credencial sem acesso à empresa " + sigla + ".");
            return;
        }
        String usuario = ex.getRequestHeaders().getFirst("X-Gescon-Acting-User");
        if (usuario == null || usuario.isBlank()) {
            erro(ex, 400, "USUARIO_AUSENTE", "Cabeçalho X-Gescon-Acting-User obrigatório.");
            return;
        }
        String tipo = "demandas".equals(p.get(0)) ? "demandas" : "faixas";
        if ("demandas".equals(tipo) || "faixas".equals(p.get(0))) {
            p.remove(0);
        }
        Map<String, List<String>> q = query(ex);
        String primeiro = p.isEmpty() ? "" : p.get(0);
        switch (metodo + " " + primeiro + "/" + p.size()) {
            case "GET /0" -> HostsStub.send(ex, 200, pagina(filtrar(sigla, tipo, q, usuario), q));
            case "POST /0" -> HostsStub.send(ex, 200, Map.of("handle", abrir(sigla, tipo, corpo(ex), usuario)));
            case "GET combos/1" -> HostsStub.send(ex, 200, combos());
            case "GET dashboard/1" -> HostsStub.send(ex, 200, dashboard(filtrar(sigla, tipo, Map.of(), usuario)));
            case "GET usuarios/1" -> HostsStub.send(ex, 200, cadastros.path("pessoas"));
            case "GET exportacao/1" -> HostsStub.sendRaw(ex, 200, "text/csv; charset=utf-8", exportar(filtrar(sigla, tipo, q, usuario), q.get("colunas")));
            case "GET tipos/3" -> HostsStub.send(ex, 200, cadastros.path("tiposArquivos").path(p.get(1)));
            case "GET anexos/2" -> baixar(ex, p.get(1));
            default -> registro(ex, sigla, tipo, p, q, usuario);
        }
    }

    private void auth(HttpExchange ex) throws Exception {
        JsonNode cred = HostsStub.JSON.readTree(HostsStub.body(ex));
        for (JsonNode u : cadastros.path("usuarios")) {
            if (u.path("usuario").asText().equals(cred.path("usuario").asText()) && u.path("senha").asText().equals(cred.path("senha").asText())) {
                String token = UUID.randomUUID().toString();
                LocalDateTime expira = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.SECONDS);
                tokens.put(token, new Object[] {u, expira});
                HostsStub.send(ex, 200, Map.of("token", token, "expiraEm", expira.toString(), "siglas", u.path("siglas"), "escopos", u.path("escopos")));
                return;
            }
        }
        erro(ex, 401, "CREDENCIAIS_INVALIDAS", "Usuário ou senha inválidos.");
    }

    /** Operations on one record: /{handle}[/{list}[/{seq}[/{action}]]] and /{handle}/relatorios/comunicacao. */
    private void registro(HttpExchange ex, String sigla, String tipo, List<String> p, Map<String, List<String>> q, String usuario) throws Exception {
        ObjectNode reg = p.isEmpty() ? null : registros.get(p.get(0));
        if (reg == null || !reg.path("_sigla").asText().equals(sigla) || !reg.path("_tipo").asText().equals(tipo)) {
            erro(ex, 404, "NAO_ENCONTRADO", "Registro não encontrado.");
            return;
        }
        String metodo = ex.getRequestMethod();
        String sub = p.size() > 1 ? p.get(1) : "";
        Integer seq = p.size() > 2 && p.get(2).matches("\\d+") ? Integer.valueOf(p.get(2)) : null;
        String acao = metodo + " " + sub + "/" + p.size() + (p.size() > 3 ? "/" + p.get(3) : "");
        synchronized (reg) {
            switch (acao) {
                case "GET /1" -> HostsStub.send(ex, 200, publico(reg));
                case "POST /1" -> editar(ex, reg, corpo(ex), usuario);
                case "DELETE /1" -> {
                    registros.remove(p.get(0));
                    HostsStub.sendRaw(ex, 204, "application/json", new byte[0]);
                }
                case "GET versoes/2" -> HostsStub.send(ex, 200, versoes(reg));
                case "GET relatorios/3" -> HostsStub.sendRaw(ex, 200, "application/pdf", relatorio(reg));
                case "POST historicos/2" -> {
                    JsonNode d = corpo(ex);
                    ObjectNode h = item(reg, "historicos", usuario);
                    copiar(d, h, "versao", "descricao", "descricaoHtml", "tipoAcesso", "tipoAnexo");
                    h.put("origem", 2);
                    log(reg, usuario, "Histórico incluído", d.path("descricao").asText());
                    HostsStub.send(ex, 200, Map.of("sequencia", h.path("sequencia").asInt()));
                }
                case "POST historicos/4/resposta" -> {
                    ObjectNode h = achar(reg, "historicos", seq);
                    JsonNode d = corpo(ex);
                    if (h == null) {
                        erro(ex, 404, "NAO_ENCONTRADO", "Histórico não encontrado.");
                        break;
                    }
                    ObjectNode r = item(reg, "historicos", usuario);
                    r.put("descricao", d.path("resposta").asText());
                    r.put("descricaoHtml", d.path("respostaHtml").asText(null));
                    r.put("tipoAcesso", d.path("tipoResposta").asText(null));
                    r.put("tipoAnexo", d.path("tipoAnexo").asText(null));
                    r.put("seqHistoricoOrigem", seq);
                    h.set("resposta", r.deepCopy());
                    log(reg, usuario, "Histórico respondido", "Resposta ao histórico " + seq);
                    HostsStub.send(ex, 200, Map.of("sequencia", r.path("sequencia").asInt()));
                }
                case "POST historicos/4/anexos" -> {
                    ObjectNode h = achar(reg, "historicos", seq);
                    if (h == null) {
                        erro(ex, 404, "NAO_ENCONTRADO", "Histórico não encontrado.");
                        break;
                    }
                    h.set("anexo", anexar(ex, reg, h.path("tipoAnexo").asText(null), usuario));
                    HostsStub.sendRaw(ex, 204, "application/json", new byte[0]);
                }
                case "POST anexos/2" -> {
                    ObjectNode a = anexar(ex, reg, q.containsKey("tipoAnexo") ? q.get("tipoAnexo").get(0) : null, usuario);
                    HostsStub.send(ex, 200, Map.of("uuid", a.path("uuid").asText()));
                }
                case "POST responsaveis/2" -> {
                    JsonNode d = corpo(ex);
                    ObjectNode r = d.hasNonNull("sequencia") ? achar(reg, "responsaveis", d.path("sequencia").asInt()) : item(reg, "responsaveis", null);
                    if (r == null) {
                        erro(ex, 404, "NAO_ENCONTRADO", "Responsável não encontrado.");
                        break;
                    }
                    copiar(d, r, "versao", "ordem", "prazo", "observacao");
                    r.set("area", combo(cadastros.path("areasEmpresa"), "id", d.path("idArea").asInt()));
                    r.set("responsavel", pessoa(d.path("idResponsavel").asInt()));
                    r.remove("usuario");
                    log(reg, usuario, "Responsável salvo", r.at("/responsavel/descricao").asText());
                    HostsStub.sendRaw(ex, 204, "application/json", new byte[0]);
                }
                case "POST terceiros/2" -> {
                    JsonNode d = corpo(ex);
                    ObjectNode t = item(reg, "terceiros", null);
                    t.put("datHorEnvio", agora());
                    ArrayNode us = t.putArray("usuarios");
                    d.path("idsUsuarios").forEach(id -> us.add(pessoa(id.asInt())));
                    ArrayNode an = t.putArray("anexos");
                    d.path("idsAnexos").forEach(id -> reg.withArray("anexos").forEach(a -> {
                        if (a.path("sequencia").asInt() == id.asInt()) {
                            an.add(a);
                        }
                    }));
                    t.put("datPrevisaoEntrega", d.path("datPrevisaoEntrega").asText(null));
                    t.put("status", "P");
                    t.put("observacaoEntrega", d.path("observacao").asText(null));
                    log(reg, usuario, "Lote de terceiros enviado", d.path("observacao").asText());
                    HostsStub.send(ex, 200, Map.of("sequencia", t.path("sequencia").asInt()));
                }
                case "POST terceiros/4/situacao" -> {
                    ObjectNode t = achar(reg, "terceiros", seq);
                    if (t == null) {
                        erro(ex, 404, "NAO_ENCONTRADO", "Lote não encontrado.");
                        break;
                    }
                    boolean aprovar = corpo(ex).path("aprovar").asBoolean();
                    t.put("status", aprovar ? "A" : "R");
                    t.put("datHorAprovacaoReprovacao", agora());
                    t.set("aprovador", pessoa(usuario));
                    log(reg, usuario, aprovar ? "Lote de terceiros aprovado" : "Lote de terceiros reprovado", "Lote " + seq);
                    HostsStub.sendRaw(ex, 204, "application/json", new byte[0]);
                }
                case "POST situacao/2" -> situacao(ex, reg, corpo(ex), usuario);
                case "POST revisoes/2" -> HostsStub.send(ex, 200, Map.of("handle", revisar(reg, usuario)));
                case "DELETE revisoes/3" -> excluirRevisao(ex, reg, seq);
                case "DELETE historicos/3", "DELETE anexos/3", "DELETE responsaveis/3" -> {
                    ArrayNode lista = reg.withArray(sub);
                    for (int i = 0; i < lista.size(); i++) {
                        if (lista.get(i).path("sequencia").asInt() == seq) {
                            lista.remove(i);
                            log(reg, usuario, "Exclusão em " + sub, "Sequência " + seq);
                            HostsStub.sendRaw(ex, 204, "application/json", new byte[0]);
                            return;
                        }
                    }
                    erro(ex, 404, "NAO_ENCONTRADO", "Item não encontrado.");
                }
                default -> {
                    if ("GET".equals(metodo) && p.size() == 2 && Arrays.asList(LISTAS).contains(sub)) {
                        HostsStub.send(ex, 200, reg.withArray(sub));
                    } else {
                        erro(ex, 405, null, "Rota inexistente: " + metodo + " " + String.join("/", p));
                    }
                }
            }
        }
    }

    private String abrir(String sigla, String tipo, JsonNode d, String usuario) {
        int id = ids.incrementAndGet();
        ObjectNode reg = HostsStub.JSON.createObjectNode();
        String handle = Base64.getUrlEncoder().withoutPadding().encodeToString((sigla + ":" + id + ":1").getBytes(StandardCharsets.UTF_8));
        reg.put("_sigla", sigla).put("_tipo", tipo).put("_id", id).put("_login", d.path("loginDemandante").asText(usuario));
        reg.put("handle", handle).put("versao", 1).put("versaoAtual", 1);
        reg.put("nroProtocolo", String.format("%s-%05d/%d", "faixas".equals(tipo) ? "FD" : "DM", id, LocalDateTime.now().getYear()));
        reg.put("datHorSolicitacao", agora());
        reg.set("usuarioDemandante", d.hasNonNull("loginDemandante") ? pessoa(d.path("loginDemandante").asText()) : pessoa(usuario));
        reg.set("status", combo(cadastros.path("status"), "id", d.path("status").asInt(1)));
        aplicar(reg, d);
        log(reg, usuario, "Registro aberto", reg.path("titulo").asText());
        registros.put(handle, reg);
        return handle;
    }

    private void editar(HttpExchange ex, ObjectNode reg, JsonNode d, String usuario) throws Exception {
        if (d.hasNonNull("versaoBase") && d.path("versaoBase").asInt() != reg.path("versao").asInt()
                || d.hasNonNull("datHorAlteracaoBase") && !iguais(d.path("datHorAlteracaoBase").asText(), reg.path("datHorAlteracao").asText())) {
            erro(ex, 409, "REGISTRO_ALTERADO", "O registro foi alterado na origem depois de carregado.");
            return;
        }
        aplicar(reg, d);
        log(reg, usuario, "Registro alterado", reg.path("titulo").asText());
        HostsStub.sendRaw(ex, 204, "application/json", new byte[0]);
    }

    /** Copies the writable fields sent into the record, resolving ids against the registers. */
    private void aplicar(ObjectNode reg, JsonNode d) {
        copiar(d, reg, "titulo", "kmInicial", "kmFinal", "faixa", "sentido", "numeroTermoAutorizativo", "diasPrazo", "tipoPrazo",
                "prazoDemanda", "observacoes");
        reg.set("objetivo", combo(cadastros.path("objetivos"), "id", d.path("idObjetivo").asInt()));
        reg.set("tipo", item(combo(cadastros.path("tipos"), "id", d.path("idTipo").asInt())));
        reg.set("area", combo(cadastros.path("areas"), "id", d.path("idAreaDemanda").asInt()));
        JsonNode cidade = combo(cadastros.path("cidades"), "idCidade", d.path("idCidade").asInt());
        reg.put("idTrechoCidade", cidade.path("idTrechoCidade").asInt());
        reg.set("cidade", cidade.isNull() ? cidade : par(cidade.path("idCidade").asInt(), cidade.path("descricao").asText()));
        JsonNode rodovia = combo(cadastros.path("rodovias"), "idRodovia", d.path("idRodovia").asInt());
        reg.set("rodovia", rodovia.isNull() ? rodovia : par(rodovia.path("idRodovia").asInt(), rodovia.path("descricaoRodovia").asText()));
        JsonNode trecho = combo(cadastros.path("rodovias"), "idTrecho", d.path("idTrecho").asInt());
        reg.set("trecho", trecho.isNull() ? trecho : par(trecho.path("idTrecho").asInt(), trecho.path("descricaoTrecho").asText()));
        ObjectNode req = reg.putObject("requerente");
        req.put("tipoRequerente", d.path("tipoRequerente").asText(null)).put("nome", d.path("requerente").asText(null))
                .put("cpf", d.path("cpfRequerente").asText(null)).put("cnpj", d.path("cnpjRequerente").asText(null));
        reg.set("areaEmpresa", item(combo(cadastros.path("areasEmpresa"), "id", d.path("idAreaEmpresa").asInt())));
        reg.set("responsavelArea", pessoa(d.path("idResponsavelArea").asInt()));
        copiar(d, reg.putObject("localizacao"), "local", "nomenclaturaAlca", "latitudeInicial", "latitudeFinal", "longitudeInicial", "longitudeFinal");
        copiar(d, reg.putObject("matrizGut"), "gravidade", "urgencia", "tendencia", "inovacao");
        copiar(d, reg.putObject("financeiro"), "valorDemanda", "valorAdicional", "isentoPagamento");
        reg.put("datHorAlteracao", agora());
    }

    private void situacao(HttpExchange ex, ObjectNode reg, JsonNode d, String usuario) throws Exception {
        JsonNode status = combo(cadastros.path("status"), "id", d.path("status").asInt());
        if (status.isNull()) {
            erro(ex, 422, "STATUS_INVALIDO", "Situação inexistente: " + d.path("status").asText());
            return;
        }
        String tipo = status.path("status").asText();
        reg.set("status", status);
        reg.put("justificativa", d.path("justificativa").asText(null));
        reg.put("encerrada", !"A".equals(tipo));
        reg.put("cancelada", "C".equals(tipo));
        reg.put("datHorEncerramento", "A".equals(tipo) ? null : agora());
        reg.put("datHorAlteracao", agora());
        log(reg, usuario, "Situação alterada para " + status.path("descricao").asText(), d.path("justificativa").asText());
        HostsStub.sendRaw(ex, 204, "application/json", new byte[0]);
    }

    /** A new version: a copy of the record under a new handle, which becomes the current one. */
    private String revisar(ObjectNode reg, String usuario) {
        int versao = ultimaVersao(reg) + 1;
        ObjectNode nova = reg.deepCopy();
        String handle = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (reg.path("_sigla").asText() + ":" + reg.path("_id").asInt() + ":" + versao).getBytes(StandardCharsets.UTF_8));
        nova.put("handle", handle).put("versao", versao).put("datHorAlteracao", agora());
        registros.put(handle, nova);
        atualizarVersaoAtual(reg);
        log(nova, usuario, "Revisão gerada", "Versão " + versao);
        return handle;
    }

    private void excluirRevisao(HttpExchange ex, ObjectNode reg, Integer versao) throws Exception {
        ObjectNode alvo = registros.values().stream().filter(r -> r.path("_id").asInt() == reg.path("_id").asInt()
                && r.path("versao").asInt() == versao).findFirst().orElse(null);
        if (alvo == null || versao == 1) {
            erro(ex, 422, "REVISAO_INVALIDA", "Revisão inexistente ou original.");
            return;
        }
        registros.remove(alvo.path("handle").asText());
        atualizarVersaoAtual(reg);
        HostsStub.sendRaw(ex, 204, "application/json", new byte[0]);
    }

    private int ultimaVersao(ObjectNode reg) {
        return registros.values().stream().filter(r -> r.path("_id").asInt() == reg.path("_id").asInt())
                .mapToInt(r -> r.path("versao").asInt()).max().orElse(1);
    }

    private void atualizarVersaoAtual(ObjectNode reg) {
        int atual = ultimaVersao(reg);
        registros.values().stream().filter(r -> r.path("_id").asInt() == reg.path("_id").asInt()).forEach(r -> r.put("versaoAtual", atual));
    }

    private List<Object> versoes(ObjectNode reg) {
        List<Object> out = new ArrayList<>();
        registros.values().stream().filter(r -> r.path("_id").asInt() == reg.path("_id").asInt())
                .sorted(Comparator.comparingInt(r -> r.path("versao").asInt())).forEach(r -> {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("handle", r.path("handle").asText());
                    v.put("versao", r.path("versao").asInt());
                    v.put("nroProtocolo", r.path("nroProtocolo").asText());
                    v.put("titulo", r.path("titulo").asText());
                    v.put("datHorAlteracao", r.path("datHorAlteracao").asText());
                    v.put("atual", r.path("versao").asInt() == r.path("versaoAtual").asInt());
                    out.add(v);
                });
        return out;
    }

    private ObjectNode anexar(HttpExchange ex, ObjectNode reg, String tipoAnexo, String usuario) throws Exception {
        HostsStub.Part file = HostsStub.multipart(ex).get("file");
        if (file == null) {
            throw new IllegalArgumentException("Parte 'file' ausente.");
        }
        String uuid = UUID.randomUUID().toString();
        arquivos.put(uuid, file.bytes());
        ObjectNode a = item(reg, "anexos", usuario);
        String nome = file.filename() == null ? "arquivo" : file.filename();
        a.put("idAnexo", a.path("sequencia").asInt()).put("uuid", uuid).put("nome", nome)
                .put("extensao", nome.contains(".") ? nome.substring(nome.lastIndexOf('.') + 1) : "")
                .put("tamanho", file.bytes().length).put("tipoAnexo", tipoAnexo).put("datHorCadastro", agora());
        log(reg, usuario, "Anexo incluído", nome);
        return a;
    }

    private void baixar(HttpExchange ex, String uuid) throws Exception {
        byte[] bytes = arquivos.get(uuid);
        if (bytes == null) {
            erro(ex, 404, "NAO_ENCONTRADO", "Anexo não encontrado.");
        } else {
            HostsStub.sendRaw(ex, 200, "application/octet-stream", bytes);
        }
    }

    /** The current versions of the sigla's records of one kind that pass the filter sent. */
    private List<ObjectNode> filtrar(String sigla, String tipo, Map<String, List<String>> q, String usuario) {
        String pesquisa = q.containsKey("pesquisa") ? q.get("pesquisa").get(0).toLowerCase() : null;
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode r : registros.values()) {
            if (!r.path("_sigla").asText().equals(sigla) || !r.path("_tipo").asText().equals(tipo)
                    || r.path("versao").asInt() != r.path("versaoAtual").asInt()) {
                continue;
            }
            String data = r.path("datHorSolicitacao").asText().substring(0, 10);
            boolean ok = (pesquisa == null || (r.path("titulo").asText() + " " + r.path("nroProtocolo").asText() + " "
                    + r.at("/requerente/nome").asText()).toLowerCase().contains(pesquisa))
                    && em(q, "areas", r.at("/area/id")) && em(q, "objetivos", r.at("/objetivo/id")) && em(q, "tipos", r.at("/tipo/id"))
                    && em(q, "status", r.at("/status/id")) && em(q, "cidades", r.at("/cidade/id")) && em(q, "rodovias", r.at("/rodovia/id"))
                    && em(q, "trecho", r.at("/trecho/id"))
                    && (!q.containsKey("datInicial") || data.compareTo(q.get("datInicial").get(0)) >= 0)
                    && (!q.containsKey("datFinal") || data.compareTo(q.get("datFinal").get(0)) <= 0)
                    && (!q.containsKey("somenteMinhas") || !"true".equals(q.get("somenteMinhas").get(0))
                        || usuario.equalsIgnoreCase(r.path("_login").asText()));
            if (ok) {
                out.add(r);
            }
        }
        String ordem = q.containsKey("ordenarPor") ? q.get("ordenarPor").get(0) : "datHorSolicitacao";
        Comparator<ObjectNode> cmp = Comparator.comparing(r -> r.path(ordem).isContainerNode() ? r.path(ordem).path("descricao").asText() : r.path(ordem).asText());
        out.sort(q.containsKey("descendente") && "true".equals(q.get("descendente").get(0)) ? cmp.reversed() : cmp);
        return out;
    }

    private static boolean em(Map<String, List<String>> q, String chave, JsonNode valor) {
        return !q.containsKey(chave) || q.get(chave).contains(valor.asText());
    }

    private Map<String, Object> pagina(List<ObjectNode> todos, Map<String, List<String>> q) {
        int pagina = q.containsKey("pagina") ? Integer.parseInt(q.get("pagina").get(0)) : 0;
        int tamanho = q.containsKey("tamanho") ? Integer.parseInt(q.get("tamanho").get(0)) : 20;
        List<Object> conteudo = new ArrayList<>();
        for (ObjectNode r : todos.subList(Math.min(todos.size(), pagina * tamanho), Math.min(todos.size(), (pagina + 1) * tamanho))) {
            ObjectNode resumo = HostsStub.JSON.createObjectNode();
            copiar(r, resumo, "handle", "versao", "versaoAtual", "nroProtocolo", "titulo", "datHorSolicitacao", "tipo", "area", "status",
                    "cidade", "rodovia", "trecho", "kmInicial", "kmFinal", "areaEmpresa", "responsavelArea", "usuarioDemandante",
                    "datHorEncerramento", "prazoDemanda", "encerrada");
            resumo.set("objetivo", item(r.path("objetivo")));
            resumo.put("requerente", r.at("/requerente/nome").asText(null));
            conteudo.add(resumo);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("conteudo", conteudo);
        out.put("pagina", pagina);
        out.put("tamanho", tamanho);
        out.put("total", todos.size());
        return out;
    }

    private Map<String, Object> combos() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[] {"areas", "objetivos", "tipos", "status", "cidades", "rodovias", "areasEmpresa", "sentidos", "faixas"}) {
            out.put(k, cadastros.path(k));
        }
        return out;
    }

    private Map<String, Object> dashboard(List<ObjectNode> todos) {
        Map<String, Integer> porStatus = new TreeMap<>();
        Map<String, Integer> porTipo = new TreeMap<>();
        Map<String, Integer> porRodovia = new TreeMap<>();
        double total = 0;
        double pago = 0;
        for (ObjectNode r : todos) {
            String status = r.at("/status/descricao").asText();
            porStatus.merge(status, 1, Integer::sum);
            String tipo = r.at("/tipo/descricao").asText();
            somar(porTipo, status, r.at("/area/descricao").asText(), tipo);
            somar(porRodovia, status, tipo, r.at("/cidade/descricao").asText(), r.at("/rodovia/descricao").asText());
            double valor = r.at("/financeiro/valorDemanda").asDouble() + r.at("/financeiro/valorAdicional").asDouble();
            total += valor;
            pago += r.path("encerrada").asBoolean() && !r.path("cancelada").asBoolean() ? valor : 0;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("situacoes", new ArrayList<>(porStatus.keySet()));
        out.put("resumoPorTipo", itens(porTipo, "status", "area", "tipo"));
        out.put("resumoPorRodovia", itens(porRodovia, "status", "tipo", "cidade", "rodovia"));
        out.put("receitaTotal", total);
        out.put("receitaPaga", pago);
        out.put("receitaPendente", total - pago);
        out.put("dadosGrafico", porStatus);
        return out;
    }

    /** Counts the record on every level of its path (status, then status and area, ...): a tree, parents sorted first. */
    private static void somar(Map<String, Integer> contagem, String... partes) {
        for (int i = 1; i <= partes.length; i++) {
            contagem.merge(String.join("\u0000", Arrays.copyOf(partes, i)), 1, Integer::sum);
        }
    }

    private static List<Object> itens(Map<String, Integer> contagem, String... campos) {
        List<Object> out = new ArrayList<>();
        contagem.forEach((k, n) -> {
            String[] partes = k.split("\u0000", -1);
            Map<String, Object> item = new LinkedHashMap<>();
            for (int i = 0; i < partes.length; i++) {
                item.put(campos[i], partes[i]);
            }
            item.put("nivel", partes.length);
            item.put("quantidade", n);
            out.add(item);
        });
        return out;
    }

    private byte[] exportar(List<ObjectNode> todos, List<String> colunas) {
        List<String> cols = colunas == null ? List.of("nroProtocolo", "titulo", "status", "datHorSolicitacao") : colunas;
        StringBuilder csv = new StringBuilder(String.join(";", cols)).append('\n');
        for (ObjectNode r : todos) {
            List<String> linha = new ArrayList<>();
            for (String c : cols) {
                JsonNode v = r.path(c);
                linha.add((v.isContainerNode() ? v.path("descricao").asText(v.path("nome").asText()) : v.asText()).replace(";", ","));
            }
            csv.append(String.join(";", linha)).append('\n');
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The communication report: the record's histories as a PDF. */
    private byte[] relatorio(ObjectNode reg) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                cs.newLineAtOffset(50, 740);
                cs.setLeading(14);
                cs.showText(pdf("Relatório de comunicação " + reg.path("nroProtocolo").asText() + " - " + reg.path("titulo").asText()));
                for (JsonNode h : reg.withArray("historicos")) {
                    cs.newLine();
                    cs.showText(pdf(h.path("datHorHistorico").asText() + " " + h.at("/usuario/descricao").asText() + ": " + h.path("descricao").asText()));
                }
                cs.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static String pdf(String text) {
        String t = text.replaceAll("[^\\x20-\\x7E\\u00A0-\\u00FF]", " ");
        return t.length() > 110 ? t.substring(0, 110) : t;
    }

    /** A new element of one of the record's lists, with the next sequence, the time and the acting user. */
    private ObjectNode item(ObjectNode reg, String lista, String usuario) {
        ArrayNode itens = reg.withArray(lista);
        int seq = 1;
        for (JsonNode i : itens) {
            seq = Math.max(seq, i.path("sequencia").asInt() + 1);
        }
        ObjectNode novo = itens.addObject();
        novo.put("sequencia", seq);
        if (usuario != null) {
            novo.put("datHorHistorico", agora());
            novo.set("usuario", pessoa(usuario));
        }
        return novo;
    }

    private void log(ObjectNode reg, String usuario, String descricao, String complemento) {
        ObjectNode l = item(reg, "logs", usuario);
        l.put("descricao", descricao).put("descricaoComplementar", complemento);
    }

    private ObjectNode achar(ObjectNode reg, String lista, Integer seq) {
        for (JsonNode i : reg.withArray(lista)) {
            if (seq != null && i.path("sequencia").asInt() == seq) {
                return (ObjectNode) i;
            }
        }
        return null;
    }

    /** The record without the stand-in's own bookkeeping and lists. */
    private static ObjectNode publico(ObjectNode reg) {
        ObjectNode out = reg.deepCopy();
        out.remove(List.of("_sigla", "_tipo", "_id", "_login"));
        out.remove(Arrays.asList(LISTAS));
        return out;
    }

    private JsonNode combo(JsonNode lista, String campo, int id) {
        for (JsonNode i : lista) {
            if (i.path(campo).asInt() == id) {
                return i;
            }
        }
        return HostsStub.JSON.nullNode();
    }

    private static JsonNode item(JsonNode combo) {
        return combo.isNull() ? combo : par(combo.path("id").asInt(), combo.path("descricao").asText());
    }

    private static ObjectNode par(int id, String descricao) {
        return HostsStub.JSON.createObjectNode().put("id", id).put("descricao", descricao);
    }

    private JsonNode pessoa(int id) {
        return item(combo(cadastros.path("pessoas"), "id", id));
    }

    /** The partner's person with that login; an unknown acting user is shown by login alone. */
    private JsonNode pessoa(String login) {
        for (JsonNode p : cadastros.path("pessoas")) {
            if (p.path("login").asText().equalsIgnoreCase(login)) {
                return item(p);
            }
        }
        return HostsStub.JSON.createObjectNode().putNull("id").put("descricao", login).put("login", login);
    }

    private static void copiar(JsonNode de, ObjectNode para, String... campos) {
        for (String c : campos) {
            if (de.has(c)) {
                para.set(c, de.get(c));
            }
        }
    }

    private static boolean contem(JsonNode lista, String valor) {
        for (JsonNode i : lista) {
            if (i.asText().equals(valor)) {
                return true;
            }
        }
        return false;
    }

    private static boolean iguais(String a, String b) {
        return LocalDateTime.parse(a).truncatedTo(ChronoUnit.SECONDS).equals(LocalDateTime.parse(b).truncatedTo(ChronoUnit.SECONDS));
    }

    private static String agora() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static JsonNode corpo(HttpExchange ex) throws Exception {
        String body = HostsStub.body(ex);
        return body.isBlank() ? HostsStub.JSON.createObjectNode() : HostsStub.JSON.readTree(body);
    }

    /** Query parameters with repeated keys kept (areas=1&areas=2). */
    private static Map<String, List<String>> query(HttpExchange ex) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                out.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    private static void erro(HttpExchange ex, int status, String codigo, String mensagem) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("codigo", codigo);
        body.put("mensagem", mensagem);
        HostsStub.send(ex, status, body);
    }
}
