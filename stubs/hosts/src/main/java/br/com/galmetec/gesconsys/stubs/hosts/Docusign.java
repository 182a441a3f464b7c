/*
 * Stand-in (not the real service) for DocuSign as WEB's DocusignServiceImpl reaches it through
 * docusign-esign-java, under /docusign:
 *  - OAuth (the SDK always calls https://{auth server}, so these are also served on the TLS port):
 *    POST /oauth/token with a JWT-bearer assertion whose iss/sub/aud/exp/scope are checked against the
 *    integrations of resources/hosts/docusign-users.csv (the signature itself is not verified), and
 *    GET /oauth/userinfo;
 *  - eSignature REST v2.1 (/restapi/v2.1/accounts/{accountId}/...): envelopes (create, list status
 *    changes, update, documents, document templates, recipients, recipient view) and templates
 *    (docusign-templates.csv). Envelopes and their documents are kept in memory.
 *  - GET /signing/{token}: the page a recipient view URL opens; it signs for that recipient, then
 *    redirects to the returnUrl. Once every signer has signed the envelope is completed, and its
 *    documents come back as PDFs with a page listing the signatures.
 */
package br.com.galmetec.gesconsys.stubs.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

class Docusign {

    private static final int VALIDADE_SEGUNDOS = 3600;

    private final List<Map<String, String>> users;
    private final List<Map<String, String>> templates;
    /** access token → [user row, expiry] */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> envelopes = new ConcurrentHashMap<>();
    /** envelopeId/documentId → bytes as sent */
    private final Map<String, byte[]> documentos = new ConcurrentHashMap<>();
    /** signing token → [envelopeId, recipientId, returnUrl] */
    private final Map<String, String[]> assinaturas = new ConcurrentHashMap<>();

    Docusign(List<Map<String, String>> users, List<Map<String, String>> templates) {
        this.users = users;
        this.templates = templates;
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().replaceFirst("^/docusign", "");
        if (path.equals("/oauth/token") && "POST".equals(ex.getRequestMethod())) {
            token(ex);
        } else if (path.equals("/oauth/userinfo")) {
            Map<String, String> user = autenticado(ex);
            if (user != null) {
                Map<String, Object> conta = new LinkedHashMap<>();
                conta.put("account_id", user.get("account_id"));
                conta.put("is_default", true);
                conta.put("account_name", user.get("account_name"));
                // The stub answers with a base_uri pointing back at itself, over plain HTTP on
                // hosts.port (8090 if unset) under /docusign; DocuSign gives the HTTPS address of
                // the account's own server.
                conta.put("base_uri", "http://" + ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + ":"
                        + Integer.getInteger("hosts.port", 8090) + "/docusign");
                HostsStub.send(ex, 200, Map.of("sub", user.get("user_id"), "name", user.get("name"), "email", user.get("email"),
                        "accounts", List.of(conta)));
            }
        } else if (path.startsWith("/signing/")) {
            assinar(ex, path.substring(9));
        } else if (path.startsWith("/restapi/v2.1/accounts/")) {
            Map<String, String> user = autenticado(ex);
            String[] p = path.substring(23).split("/");
            if (user == null) {
                return;
            }
            if (!p[0].equals(user.get("account_id"))) {
                erro(ex, 400, "USER_NOT_ACCOUNT_MEMBER", "The user is not a member of account " + p[0] + ".");
                return;
            }
            rest(ex, p);
        } else {
            erro(ex, 404, "RESOURCE_NOT_FOUND", "Not found: " + path);
        }
    }

    private void token(HttpExchange ex) throws Exception {
        Map<String, String> form = HostsStub.params(HostsStub.body(ex));
        String assertion = form.getOrDefault("assertion", "");
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || assertion.split("\\.").length < 2) {
            HostsStub.send(ex, 400, Map.of("error", "unsupported_grant_type"));
            return;
        }
        JsonNode claims = HostsStub.JSON.readTree(Base64.getUrlDecoder().decode(assertion.split("\\.")[1]));
        Map<String, String> user = users.stream().filter(u -> u.get("client_id").equals(claims.path("iss").asText())).findFirst().orElse(null);
        // DocuSign wants aud to be exactly its authentication server host; here any aud that
        // starts with the Host header of this request passes, whatever follows.
        String host = ex.getRequestHeaders().getFirst("Host");
        if (user == null) {
            HostsStub.send(ex, 400, Map.of("error", "invalid_grant", "error_description", "no_valid_keys_or_signatures"));
        } else if (!user.get("user_id").equals(claims.path("sub").asText())) {
            HostsStub.send(ex, 400, Map.of("error", "consent_required"));
        } else if (!claims.path("aud").asText().startsWith(host) || claims.path("exp").asLong() < Instant.now().getEpochSecond()
                || !claims.path("scope").asText().contains("signature")) {
            HostsStub.send(ex, 400, Map.of("error", "invalid_grant", "error_description", "aud, exp or scope not accepted"));
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, new Object[] {user, Instant.now().plusSeconds(VALIDADE_SEGUNDOS)});
            HostsStub.send(ex, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", VALIDADE_SEGUNDOS));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> autenticado(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Object[] t = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (t == null || Instant.now().isAfter((Instant) t[1])) {
            erro(ex, 401, "AUTHORIZATION_INVALID_TOKEN", "The access token provided is expired, revoked or malformed.");
            return null;
        }
        return (Map<String, String>) t[0];
    }

    /** p = [accountId, resource, ...] */
    private void rest(HttpExchange ex, String[] p) throws Exception {
        String conta = p[0];
        String metodo = ex.getRequestMethod();
        if (p.length == 2 && "templates".equals(p[1]) && "GET".equals(metodo)) {
            List<Object> lista = new ArrayList<>();
            templates.stream().filter(t -> t.get("account_id").equals(conta)).forEach(t -> lista.add(Map.of(
                    "templateId", t.get("template_id"), "name", t.get("name"), "description", t.get("description"))));
            HostsStub.send(ex, 200, Map.of("envelopeTemplates", lista, "resultSetSize", String.valueOf(lista.size())));
            return;
        }
        if (p.length < 2 || !"envelopes".equals(p[1])) {
            erro(ex, 404, "RESOURCE_NOT_FOUND", "Unknown resource.");
            return;
        }
        if (p.length == 2) {
            if ("POST".equals(metodo)) {
                criar(ex, conta, HostsStub.JSON.readTree(HostsStub.body(ex)));
            } else {
                // Without envelope_ids this lists every envelope of the account; DocuSign's list
                // status changes call needs a from_date or an id filter and answers an error
                // otherwise.
                String ids = HostsStub.query(ex).getOrDefault("envelope_ids", "");
                List<Object> lista = new ArrayList<>();
                for (ObjectNode env : envelopes.values()) {
                    if (env.path("_account").asText().equals(conta) && (ids.isEmpty() || List.of(ids.split(",")).contains(env.path("envelopeId").asText()))) {
                        ObjectNode resumo = publico(env);
                        resumo.remove(List.of("documents", "recipients"));
                        lista.add(resumo);
                    }
                }
                HostsStub.send(ex, 200, Map.of("envelopes", lista, "resultSetSize", String.valueOf(lista.size()),
                        "totalSetSize", String.valueOf(lista.size())));
            }
            return;
        }
        ObjectNode env = envelopes.get(p[2]);
        if (env == null || !env.path("_account").asText().equals(conta)) {
            erro(ex, 404, "ENVELOPE_DOES_NOT_EXIST", "The envelope specified either does not exist or you have no rights to it.");
            return;
        }
        synchronized (env) {
            String rota = metodo + " " + (p.length > 3 ? p[3] : "") + "/" + p.length + (p.length > 5 ? "/" + p[5] : "");
            switch (rota) {
                case "GET /3" -> HostsStub.send(ex, 200, publico(env));
                case "PUT /3" -> atualizar(ex, env, HostsStub.JSON.readTree(HostsStub.body(ex)));
                case "GET recipients/4" -> HostsStub.send(ex, 200, env.path("recipients"));
                case "GET documents/4" -> {
                    List<Object> docs = new ArrayList<>();
                    for (JsonNode d : env.path("documents")) {
                        docs.add(Map.of("documentId", d.path("documentId").asText(), "name", d.path("name").asText(), "type", "content",
                                "order", d.path("order").asText(), "uri", "/envelopes/" + p[2] + "/documents/" + d.path("documentId").asText()));
                    }
                    HostsStub.send(ex, 200, Map.of("envelopeId", p[2], "envelopeDocuments", docs));
                }
                case "PUT documents/4" -> {
                    if (!"created".equals(env.path("status").asText())) {
                        erro(ex, 400, "ENVELOPE_INVALID_STATUS", "Documents can only be changed on a draft envelope.");
                        break;
                    }
                    guardarDocumentos(env, HostsStub.JSON.readTree(HostsStub.body(ex)).path("documents"));
                    HostsStub.send(ex, 200, Map.of("envelopeId", p[2], "envelopeDocuments", env.path("documents")));
                }
                case "GET documents/5" -> documento(ex, env, p[4]);
                case "POST documents/6/templates" -> aplicarTemplate(ex, env, p[4], HostsStub.JSON.readTree(HostsStub.body(ex)));
                case "POST views/5" -> visao(ex, env, HostsStub.JSON.readTree(HostsStub.body(ex)));
                default -> erro(ex, 404, "RESOURCE_NOT_FOUND", "Unknown resource.");
            }
        }
    }

    private void criar(HttpExchange ex, String conta, JsonNode def) throws Exception {
        String id = UUID.randomUUID().toString();
        String status = def.path("status").asText("created");
        if (!"created".equals(status) && !"sent".equals(status)) {
            erro(ex, 400, "INVALID_REQUEST_PARAMETER", "status must be created or sent.");
            return;
        }
        if (!def.path("documents").isArray() || def.path("documents").isEmpty()) {
            erro(ex, 400, "ENVELOPE_IS_INCOMPLETE", "The Envelope is not Complete. A Complete Envelope Requires Documents.");
            return;
        }
        ObjectNode env = HostsStub.JSON.createObjectNode();
        env.put("_account", conta).put("envelopeId", id).put("status", status)
                .put("emailSubject", def.path("emailSubject").asText(null)).put("templateId", def.path("templateId").asText(null))
                .put("createdDateTime", agora()).put("statusChangedDateTime", agora());
        env.putObject("recipients").setAll((ObjectNode) (def.path("recipients").isObject() ? def.path("recipients") : HostsStub.JSON.createObjectNode()));
        guardarDocumentos(env, def.path("documents"));
        envelopes.put(id, env);
        HostsStub.send(ex, 201, Map.of("envelopeId", id, "status", status, "statusDateTime", agora(), "uri", "/envelopes/" + id));
    }

    /** Keeps the documents sent (by documentId, replacing one of the same id), their bytes apart. */
    private void guardarDocumentos(ObjectNode env, JsonNode docs) {
        ArrayNode lista = env.withArray("documents");
        for (JsonNode d : docs) {
            String docId = d.path("documentId").asText();
            for (int i = lista.size() - 1; i >= 0; i--) {
                if (lista.get(i).path("documentId").asText().equals(docId)) {
                    lista.remove(i);
                }
            }
            documentos.put(env.path("envelopeId").asText() + "/" + docId, Base64.getDecoder().decode(d.path("documentBase64").asText("")));
            ObjectNode doc = lista.addObject();
            doc.put("documentId", docId).put("name", d.path("name").asText()).put("fileExtension", d.path("fileExtension").asText(null))
                    .put("order", String.valueOf(lista.size()));
        }
    }

    private void aplicarTemplate(HttpExchange ex, ObjectNode env, String docId, JsonNode lista) throws Exception {
        ObjectNode doc = null;
        for (JsonNode d : env.path("documents")) {
            if (d.path("documentId").asText().equals(docId)) {
                doc = (ObjectNode) d;
            }
        }
        if (doc == null) {
            erro(ex, 400, "DOCUMENT_DOES_NOT_EXIST", "The document specified was not found.");
            return;
        }
        ArrayNode aplicados = doc.withArray("documentTemplates");
        for (JsonNode t : lista.path("documentTemplates")) {
            String templateId = t.path("templateId").asText();
            Map<String, String> tpl = templates.stream().filter(x -> x.get("template_id").equals(templateId)
                    && x.get("account_id").equals(env.path("_account").asText())).findFirst().orElse(null);
            if (tpl == null) {
                erro(ex, 400, "TEMPLATE_ID_INVALID", "Invalid template ID " + templateId + ".");
                return;
            }
            // Only a template entry covering page 1 is recorded; DocuSign also adds the template's
            // tabs to the document, which the stub never does.
            aplicados.addObject().put("templateId", templateId).put("name", tpl.get("name")).put("documentId", docId)
                    .put("documentStartPage", "1").put("documentEndPage", "1");
        }
        HostsStub.send(ex, 200, Map.of("documentTemplates", aplicados));
    }

    private void atualizar(HttpExchange ex, ObjectNode env, JsonNode body) throws Exception {
        if (body.path("recipients").path("signers").isArray()) {
            ArrayNode signers = env.with("recipients").putArray("signers");
            for (JsonNode s : body.path("recipients").path("signers")) {
                ObjectNode novo = signers.addObject();
                novo.setAll((ObjectNode) s);
                novo.put("status", s.path("status").asText("created"));
            }
            env.with("recipients").put("recipientCount", String.valueOf(signers.size()));
        }
        String status = body.path("status").asText(null);
        if ("sent".equals(status)) {
            if (env.path("recipients").path("signers").isEmpty()) {
                erro(ex, 400, "ENVELOPE_IS_INCOMPLETE", "The Envelope is not Complete. A Complete Envelope Requires Documents, Recipients, Tabs, and a Subject Line.");
                return;
            }
            env.put("status", "sent").put("sentDateTime", agora()).put("statusChangedDateTime", agora());
            for (JsonNode s : env.path("recipients").path("signers")) {
                if (!"completed".equals(s.path("status").asText())) {
                    ((ObjectNode) s).put("status", "sent").put("sentDateTime", agora());
                }
            }
        } else if ("voided".equals(status)) {
            env.put("status", "voided").put("voidedReason", body.path("voidedReason").asText(null)).put("statusChangedDateTime", agora());
        }
        HostsStub.send(ex, 200, Map.of("envelopeId", env.path("envelopeId").asText()));
    }

    private void visao(HttpExchange ex, ObjectNode env, JsonNode req) throws Exception {
        for (JsonNode s : env.path("recipients").path("signers")) {
            // A signer is matched only on email, ignoring case, and exact name; DocuSign also
            // requires the clientUserId of an embedded signer to match before it gives a recipient
            // view.
            if (s.path("email").asText().equalsIgnoreCase(req.path("email").asText()) && s.path("name").asText().equals(req.path("userName").asText())) {
                if (!"sent".equals(env.path("status").asText())) {
                    erro(ex, 400, "ENVELOPE_INVALID_STATUS", "The envelope is not in a state that allows signing: " + env.path("status").asText());
                    return;
                }
                String token = UUID.randomUUID().toString();
                assinaturas.put(token, new String[] {env.path("envelopeId").asText(), s.path("recipientId").asText(), req.path("returnUrl").asText()});
                HostsStub.send(ex, 201, Map.of("url", HostsStub.base(ex) + "/docusign/signing/" + token));
                return;
            }
        }
        erro(ex, 400, "UNKNOWN_ENVELOPE_RECIPIENT", "The recipient you have identified is not a valid recipient of the specified envelope.");
    }

    private void assinar(HttpExchange ex, String token) throws Exception {
        // Removing the token makes each signing link work once, as in DocuSign, but the stub sets
        // no time limit, while DocuSign's recipient view links expire after a few minutes.
        String[] a = assinaturas.remove(token);
        ObjectNode env = a == null ? null : envelopes.get(a[0]);
        if (env == null) {
            HostsStub.sendRaw(ex, 404, "text/plain; charset=utf-8", "Sessão de assinatura expirada ou inválida.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (env) {
            boolean todos = true;
            for (JsonNode s : env.path("recipients").path("signers")) {
                if (s.path("recipientId").asText().equals(a[1])) {
                    ((ObjectNode) s).put("status", "completed").put("signedDateTime", agora()).put("deliveredDateTime", agora());
                }
                todos &= "completed".equals(s.path("status").asText());
            }
            if (todos) {
                env.put("status", "completed").put("completedDateTime", agora()).put("statusChangedDateTime", agora());
            }
        }
        ex.getResponseHeaders().set("Location", a[2] + (a[2].contains("?") ? "&" : "?") + "event=signing_complete");
        HostsStub.sendRaw(ex, 302, "text/plain", new byte[0]);
    }

    /** The document as sent; once the envelope is completed, as a PDF with a page listing the signatures. */
    private void documento(HttpExchange ex, ObjectNode env, String docId) throws Exception {
        byte[] bytes = documentos.get(env.path("envelopeId").asText() + "/" + docId);
        if (bytes == null) {
            erro(ex, 400, "DOCUMENT_DOES_NOT_EXIST", "The document specified was not found.");
            return;
        }
        if ("completed".equals(env.path("status").asText())) {
            bytes = comAssinaturas(env, docId, bytes);
        }
        // Before completion the stored bytes go out unchanged, whatever their format, labelled
        // application/pdf; DocuSign converts every document to PDF.
        HostsStub.sendRaw(ex, 200, "application/pdf", bytes);
    }

    private byte[] comAssinaturas(ObjectNode env, String docId, byte[] original) throws Exception {
        PDDocument doc;
        try {
            doc = Loader.loadPDF(original);
        } catch (Exception naoPdf) {
            doc = new PDDocument();
        }
        try (PDDocument d = doc; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            d.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                cs.newLineAtOffset(50, 740);
                cs.setLeading(16);
                cs.showText("Envelope " + env.path("envelopeId").asText() + " - documento " + docId + " - assinaturas:");
                for (JsonNode s : env.path("recipients").path("signers")) {
                    cs.newLine();
                    cs.showText((s.path("name").asText() + " <" + s.path("email").asText() + "> " + s.path("signedDateTime").asText())
                            .replaceAll("[^\\x20-\\x7E\\u00A0-\\u00FF]", " "));
                }
                cs.endText();
            }
            d.save(out);
            return out.toByteArray();
        }
    }

    private static ObjectNode publico(ObjectNode env) {
        ObjectNode out = env.deepCopy();
        out.remove("_account");
        return out;
    }

    private static String agora() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private static void erro(HttpExchange ex, int status, String code, String message) throws Exception {
        HostsStub.send(ex, status, Map.of("errorCode", code, "message", message));
    }
}
