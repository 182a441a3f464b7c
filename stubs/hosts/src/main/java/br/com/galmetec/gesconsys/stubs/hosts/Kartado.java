/*
 * Stand-in (not the real service) for the Kartado JSON:API that WEB's KartadoApiClient calls, under
 * /kartado: POST /token/login/ (users of resources/hosts/kartado-users.csv), GET /Inventory/ and
 * /Inventory/{uuid}/ (kartado-inventory.csv), GET /Road/ (kartado-roads.csv), POST/PATCH/DELETE
 * /Reporting/, GET/POST/DELETE /ReportingFile/, and the presigned upload it hands out (POST /kartado/s3/,
 * read back with GET /kartado/s3/{key}). Reportings, files and uploaded bytes are kept in memory.
 * Calls need "Authorization: JWT <token>" and see only the user's company.
 */
package br.com.galmetec.gesconsys.stubs.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class Kartado {

    private static final String JSON_API = "application/vnd.api+json";

    private final List<Map<String, String>> users;
    private final List<Map<String, String>> inventory;
    private final List<Map<String, String>> roads;
    /** token → company uuid */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> reportings = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> files = new ConcurrentHashMap<>();
    /** upload key → bytes */
    private final Map<String, byte[]> s3 = new ConcurrentHashMap<>();
    private final AtomicInteger numero = new AtomicInteger();

    Kartado(List<Map<String, String>> users, List<Map<String, String>> inventory, List<Map<String, String>> roads) {
        this.users = users;
        this.inventory = inventory;
        this.roads = roads;
    }

    void api(HttpExchange ex) throws Exception {
        String[] path = ex.getRequestURI().getPath().replaceFirst("^/kartado/?", "").split("/");
        String method = ex.getRequestMethod();
        if (path.length == 2 && "token".equals(path[0]) && "login".equals(path[1]) && "POST".equals(method)) {
            login(ex);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String company = auth != null && auth.startsWith("JWT ") ? tokens.get(auth.substring(4)) : null;
        if (company == null) {
            erro(ex, 401, "Authentication credentials were not provided.");
            return;
        }
        Map<String, String> q = HostsStub.query(ex);
        if (q.containsKey("company") && !company.equals(q.get("company"))) {
            erro(ex, 403, "You do not have permission to perform this action.");
            return;
        }
        String id = path.length > 1 ? path[1] : null;
        switch (path[0] + ":" + method + (id == null ? "" : ":id")) {
            case "Inventory:GET" -> inventarios(ex, company, q);
            case "Inventory:GET:id" -> inventario(ex, company, id);
            case "Road:GET" -> rodovias(ex, company);
            case "Reporting:POST" -> criarReporting(ex, company);
            case "Reporting:PATCH:id" -> alterarReporting(ex, company, id);
            case "Reporting:DELETE:id" -> excluir(ex, reportings, company, id);
            case "ReportingFile:GET" -> listarArquivos(ex, company, q.get("reporting"));
            case "ReportingFile:POST" -> criarArquivo(ex, company);
            case "ReportingFile:DELETE:id" -> excluir(ex, files, company, id);
            default -> erro(ex, 404, "Not found.");
        }
    }

    private void login(HttpExchange ex) throws Exception {
        JsonNode attrs = HostsStub.JSON.readTree(HostsStub.body(ex)).at("/data/attributes");
        for (Map<String, String> user : users) {
            if (user.get("username").equals(attrs.path("username").asText()) && user.get("password").equals(attrs.path("password").asText())) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user.get("company"));
                send(ex, 200, Map.of("data", Map.of("token", token)));
                return;
            }
        }
        erro(ex, 400, "Unable to log in with provided credentials.");
    }

    private void inventarios(HttpExchange ex, String company, Map<String, String> q) throws Exception {
        List<Object> itens = new ArrayList<>();
        for (Map<String, String> row : inventory) {
            if (row.get("company").equals(company)
                    && (q.get("occurrence_type") == null || q.get("occurrence_type").equals(row.get("occurrence_type")))
                    && (q.get("road_name") == null || q.get("road_name").equalsIgnoreCase(row.get("road_name")))
                    && (q.get("updated_at_after") == null || row.get("updated_at").compareTo(q.get("updated_at_after")) >= 0)) {
                itens.add(inventario(row));
            }
        }
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int size = Integer.parseInt(q.getOrDefault("page_size", "50"));
        int from = Math.min(itens.size(), (page - 1) * size);
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("page", page);
        pagination.put("pages", Math.max(1, (itens.size() + size - 1) / size));
        pagination.put("count", itens.size());
        send(ex, 200, Map.of("data", itens.subList(from, Math.min(itens.size(), from + size)), "meta", Map.of("pagination", pagination)));
    }

    private void inventario(HttpExchange ex, String company, String uuid) throws Exception {
        for (Map<String, String> row : inventory) {
            if (row.get("uuid").equals(uuid) && row.get("company").equals(company)) {
                send(ex, 200, Map.of("data", inventario(row)));
                return;
            }
        }
        erro(ex, 404, "Not found.");
    }

    private Map<String, Object> inventario(Map<String, String> row) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("uuid", row.get("uuid"));
        attrs.put("roadName", row.get("road_name"));
        attrs.put("km", new BigDecimal(row.get("km")));
        attrs.put("number", row.get("number"));
        attrs.put("direction", row.get("direction"));
        attrs.put("formData", Map.of("identification", row.get("identification")));
        attrs.put("point", Map.of("type", "Point", "coordinates", List.of(Double.valueOf(row.get("lng")), Double.valueOf(row.get("lat")))));
        attrs.put("updatedAt", row.get("updated_at"));
        attrs.put("imageCount", files.values().stream().filter(f -> row.get("uuid").equals(f.at("/relationships/reporting/data/id").asText())
                && s3.containsKey(f.path("key").asText()) && "IMAGE".equals(extensao(f))).count());
        Map<String, Object> rel = new LinkedHashMap<>();
        rel.put("activeInspection", row.get("active_inspection").isEmpty() ? Map.of()
                : Map.of("data", Map.of("type", "Reporting", "id", row.get("active_inspection"))));
        rel.put("construction", row.get("construction").isEmpty() ? Map.of()
                : Map.of("data", Map.of("type", "Construction", "id", row.get("construction"))));
        rel.put("occurrenceType", Map.of("data", Map.of("type", "OccurrenceType", "id", row.get("occurrence_type"))));
        return Map.of("type", "Inventory", "id", row.get("uuid"), "attributes", attrs, "relationships", rel);
    }

    private void rodovias(HttpExchange ex, String company) throws Exception {
        List<Object> out = new ArrayList<>();
        roads.stream().filter(r -> r.get("company").equals(company))
                .sorted((a, b) -> Integer.compare(Integer.parseInt(a.get("order")), Integer.parseInt(b.get("order"))))
                .forEach(r -> out.add(Map.of("type", "Road", "id", r.get("uuid"),
                        "attributes", Map.of("name", r.get("name"), "order", Integer.valueOf(r.get("order"))))));
        send(ex, 200, Map.of("data", out));
    }

    private void criarReporting(HttpExchange ex, String company) throws Exception {
        ObjectNode data = (ObjectNode) HostsStub.JSON.readTree(HostsStub.body(ex)).path("data");
        if (!company.equals(data.at("/relationships/company/data/id").asText())) {
            erro(ex, 400, "company: invalid or missing.");
            return;
        }
        if (data.at("/relationships/occurrenceType/data/id").asText().isEmpty() || data.at("/attributes/roadName").asText().isEmpty()) {
            erro(ex, 400, "occurrenceType and roadName are required.");
            return;
        }
        String uuid = UUID.randomUUID().toString();
        data.put("id", uuid);
        ObjectNode attrs = (ObjectNode) data.path("attributes");
        attrs.put("number", String.format("%d.%05d", java.time.Year.now().getValue(), numero.incrementAndGet()));
        attrs.put("createdAt", Instant.now().toString());
        data.put("company", company);
        reportings.put(uuid, data);
        send(ex, 201, Map.of("data", data));
    }

    private void alterarReporting(HttpExchange ex, String company, String uuid) throws Exception {
        ObjectNode atual = reportings.get(uuid);
        if (atual == null || !company.equals(atual.path("company").asText())) {
            erro(ex, 404, "Not found.");
            return;
        }
        JsonNode data = HostsStub.JSON.readTree(HostsStub.body(ex)).path("data");
        String parent = data.at("/relationships/parent/data/id").asText(null);
        if (parent != null && inventory.stream().noneMatch(r -> r.get("uuid").equals(parent))) {
            erro(ex, 400, "parent: Inventory " + parent + " does not exist.");
            return;
        }
        for (String part : new String[] {"attributes", "relationships"}) {
            if (data.path(part).isObject()) {
                atual.with(part).setAll((ObjectNode) data.path(part));
            }
        }
        send(ex, 200, Map.of("data", atual));
    }

    private void excluir(HttpExchange ex, Map<String, ObjectNode> store, String company, String uuid) throws Exception {
        ObjectNode atual = store.get(uuid);
        if (atual == null || !company.equals(atual.path("company").asText())) {
            erro(ex, 404, "Not found.");
            return;
        }
        store.remove(uuid);
        s3.remove(atual.path("key").asText());
        HostsStub.sendRaw(ex, 204, JSON_API, new byte[0]);
    }

    private void criarArquivo(HttpExchange ex, String company) throws Exception {
        ObjectNode data = (ObjectNode) HostsStub.JSON.readTree(HostsStub.body(ex)).path("data");
        String reporting = data.at("/relationships/reporting/data/id").asText();
        boolean existe = reportings.containsKey(reporting) || inventory.stream().anyMatch(r -> r.get("uuid").equals(reporting));
        String filename = data.at("/attributes/upload/filename").asText();
        if (!existe || filename.isEmpty()) {
            erro(ex, 400, "reporting and upload.filename are required.");
            return;
        }
        String uuid = UUID.randomUUID().toString();
        String key = "media/private/" + uuid + "/" + filename;
        data.put("id", uuid);
        data.put("company", company);
        data.put("key", key);
        files.put(uuid, data);
        ObjectNode out = data.deepCopy();
        out.remove(List.of("company", "key"));
        ((ObjectNode) out.path("attributes")).set("uploadUrl", HostsStub.JSON.valueToTree(Map.of("url", HostsStub.base(ex) + "/kartado/s3/",
                "fields", Map.of("key", key, "policy", HexFormat.of().formatHex(md5((uuid + key).getBytes()))))));
        send(ex, 201, Map.of("data", out));
    }

    private void listarArquivos(HttpExchange ex, String company, String reporting) throws Exception {
        List<Object> out = new ArrayList<>();
        for (ObjectNode f : files.values()) {
            String key = f.path("key").asText();
            if (company.equals(f.path("company").asText()) && s3.containsKey(key)
                    && (reporting == null || reporting.equals(f.at("/relationships/reporting/data/id").asText()))) {
                Map<String, Object> attrs = new LinkedHashMap<>();
                attrs.put("description", f.at("/attributes/description").asText());
                attrs.put("datetime", f.at("/attributes/datetime").asText());
                attrs.put("md5", HexFormat.of().formatHex(md5(s3.get(key))));
                attrs.put("uploadExt", extensao(f));
                attrs.put("upload", HostsStub.base(ex) + "/kartado/s3/" + key);
                out.add(Map.of("type", "ReportingFile", "id", f.path("id").asText(), "attributes", attrs));
            }
        }
        send(ex, 200, Map.of("data", out));
    }

    /** The presigned upload: POST multipart with the fields handed out and the file; GET reads it back. */
    void s3(HttpExchange ex) throws Exception {
        if ("GET".equals(ex.getRequestMethod())) {
            byte[] bytes = s3.get(ex.getRequestURI().getPath().replaceFirst("^/kartado/s3/", ""));
            if (bytes == null) {
                HostsStub.sendRaw(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes());
            } else {
                HostsStub.sendRaw(ex, 200, "application/octet-stream", bytes);
            }
            return;
        }
        Map<String, HostsStub.Part> parts = HostsStub.multipart(ex);
        String key = parts.containsKey("key") ? parts.get("key").text() : "";
        ObjectNode file = files.values().stream().filter(f -> f.path("key").asText().equals(key)).findFirst().orElse(null);
        HostsStub.Part conteudo = parts.get("file");
        String md5 = file == null ? "" : file.at("/attributes/md5").asText();
        // Real S3 presigned POSTs carry a base64-encoded JSON policy plus a signature. This stub
        // instead accepts, as the policy field, the hex MD5 of the file id followed by the key,
        // which criarArquivo hands out. It checks no expiry or other conditions.
        if (file == null || conteudo == null || !parts.get("policy").text().equals(HexFormat.of().formatHex(md5((file.path("id").asText() + key).getBytes())))) {
            HostsStub.sendRaw(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>".getBytes());
        } else if (!md5.isEmpty() && !md5.equals(HexFormat.of().formatHex(md5(conteudo.bytes())))) {
            HostsStub.sendRaw(ex, 400, "application/xml", "<Error><Code>BadDigest</Code></Error>".getBytes());
        } else {
            s3.put(key, conteudo.bytes());
            HostsStub.sendRaw(ex, 204, "application/xml", new byte[0]);
        }
    }

    private static String extensao(JsonNode file) {
        String nome = file.at("/attributes/upload/filename").asText().toLowerCase();
        return nome.matches(".*\\.(jpe?g|png|gif|bmp|webp|heic)$") ? "IMAGE" : "DOCUMENT";
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void erro(HttpExchange ex, int status, String detail) throws Exception {
        send(ex, status, Map.of("errors", List.of(Map.of("detail", detail, "status", String.valueOf(status)))));
    }

    private static void send(HttpExchange ex, int status, Object body) throws Exception {
        HostsStub.sendRaw(ex, status, JSON_API, HostsStub.JSON.writeValueAsBytes(body));
    }
}
