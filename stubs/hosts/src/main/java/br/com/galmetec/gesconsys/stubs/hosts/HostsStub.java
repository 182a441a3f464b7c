/*
 * Stand-in (not the real services): one local program for the outside hosts that the scheduler (SCH)
 * and WEB's city import call, since these machines cannot reach them. Each handler computes its answer
 * from what it is sent and from the data files in resources/hosts:
 *   /ibge/...       IBGE localidades and agregados (Ibge)       /nominatim/search  Nominatim (Ibge)
 *   /login/...      Microsoft identity platform token (Microsoft) /graph/v1.0/users  Microsoft Graph (Microsoft)
 *   /sisdemanda/... SisDemanda Acidente/Consultar (SisDemanda)
 *   /gemini/..., /openai/...  the AI providers: summary, embedding, field extraction (Ia)
 *   /kartado/...    Kartado's JSON:API and its presigned upload (Kartado)
 *   /api/federacao/v1/...  a federation partner instance (Federacao)
 *   /docusign/...   DocuSign OAuth and eSignature REST, also over TLS (Docusign)
 *   SMTP            GreenMail's real SMTP server; /smtp/messages lists what it received.
 * Ports: -Dhosts.port (8090), -Dhosts.tls.port (8443) and -Dhosts.smtp.port (3025).
 */
package br.com.galmetec.gesconsys.stubs.hosts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HostsStub {

    static final ObjectMapper JSON = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("hosts.port", 8090);
        int smtpPort = Integer.getInteger("hosts.smtp.port", 3025);

        GreenMail smtp = new GreenMail(new ServerSetup(smtpPort, "0.0.0.0", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();

        Ibge ibge = new Ibge(csv("estados.csv"), csv("municipios.csv"));
        Microsoft microsoft = new Microsoft(csv("azure-apps.csv"), csv("azure-users.csv"));
        SisDemanda sisDemanda = new SisDemanda(csv("acidentes.csv"));
        Ia ia = new Ia(csv("ia-keys.csv"));
        Kartado kartado = new Kartado(csv("kartado-users.csv"), csv("kartado-inventory.csv"), csv("kartado-roads.csv"));
        Docusign docusign = new Docusign(csv("docusign-users.csv"), csv("docusign-templates.csv"));
        Federacao federacao = new Federacao(JSON.readTree(HostsStub.class.getResourceAsStream("/hosts/federacao-cadastros.json")));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ibge/api/v1/localidades/", guard(ibge::localidades));
        server.createContext("/ibge/api/v3/agregados/", guard(ibge::agregados));
        server.createContext("/nominatim/search", guard(ibge::nominatim));
        server.createContext("/login/", guard(microsoft::token));
        server.createContext("/graph/v1.0/users", guard(microsoft::users));
        server.createContext("/sisdemanda/Acidente/Consultar", guard(sisDemanda::consultar));
        server.createContext("/gemini/", guard(ia::gemini));
        server.createContext("/openai/", guard(ia::openai));
        server.createContext("/kartado/s3/", guard(kartado::s3));
        server.createContext("/kartado/", guard(kartado::api));
        server.createContext("/api/federacao/v1/", guard(federacao::api));
        server.createContext("/docusign/", guard(docusign::handle));
        server.createContext("/smtp/messages", guard(ex -> send(ex, 200, received(smtp))));
        server.start();
        // DocuSign's SDK only calls its OAuth host over https: the same handler on a TLS port, with a
        // self-signed certificate for localhost (resources/hosts/tls.p12, password "stand-in").
        int tlsPort = Integer.getInteger("hosts.tls.port", 8443);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(tlsPort), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tls.createContext("/docusign/", guard(docusign::handle));
        tls.start();
        System.out.println("Hosts stand-in: HTTP on " + port + ", HTTPS on " + tlsPort + ", SMTP on " + smtpPort);
    }

    static SSLContext tlsContext() throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(HostsStub.class.getResourceAsStream("/hosts/tls.p12"), "stand-in".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "stand-in".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** What GreenMail has received: sender, recipients and subject of each message. */
    static List<Map<String, Object>> received(GreenMail smtp) throws MessagingException {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (MimeMessage msg : smtp.getReceivedMessages()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("from", addresses(msg.getFrom()));
            row.put("to", addresses(msg.getAllRecipients()));
            row.put("subject", msg.getSubject());
            row.put("contentType", msg.getContentType());
            rows.add(row);
        }
        return rows;
    }

    static List<String> addresses(Address[] list) {
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (Address a : list) {
                out.add(a.toString());
            }
        }
        return out;
    }

    /** Rows of a ';'-separated data file with a header line, as maps from column to text. */
    static List<Map<String, String>> csv(String name) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                HostsStub.class.getResourceAsStream("/hosts/" + name), StandardCharsets.UTF_8))) {
            List<String> lines = in.lines().filter(l -> !l.isBlank() && !l.startsWith("#")).collect(Collectors.toList());
            String[] header = lines.get(0).split(";");
            List<Map<String, String>> rows = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                String[] cells = line.split(";", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) {
                    row.put(header[i], i < cells.length ? cells[i].trim() : "");
                }
                rows.add(row);
            }
            return rows;
        }
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Turns a handler's failure into a 500 answer carrying its message. */
    static HttpHandler guard(Handler handler) {
        return ex -> {
            try {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
                handler.handle(ex);
            } catch (Exception e) {
                send(ex, 500, Map.of("message", String.valueOf(e.getMessage())));
            } finally {
                ex.close();
            }
        };
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A part of a multipart/form-data body: its file name (null for a plain field), type and bytes. */
    record Part(String filename, String contentType, byte[] bytes) {
        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data request body, by field name, in the order sent. */
    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            throw new IOException("multipart/form-data expected");
        }
        byte[] delim = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, Part> parts = new LinkedHashMap<>();
        int start = indexOf(body, delim, 0);
        while (start >= 0) {
            int headStart = start + delim.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, delim, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String name = attribute(head, "name");
            String ct = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    ct = line.substring(13).trim();
                }
            }
            byte[] bytes = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            parts.put(name, new Part(attribute(head, "filename"), ct, bytes));
            start = next;
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The scheme, host and port the client used to reach this server, for links in answers. */
    static String base(HttpExchange ex) {
        return (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        sendRaw(ex, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    static void sendRaw(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
