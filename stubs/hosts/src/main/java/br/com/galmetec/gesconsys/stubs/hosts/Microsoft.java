/*
 * Stand-in (not the real services) for the Microsoft identity platform's client-credentials token
 * (POST /login/{tenant}/oauth2/v2.0/token) and Microsoft Graph's user list (GET /graph/v1.0/users),
 * checked against the app registrations in resources/hosts/azure-apps.csv and answered from the
 * users of the token's tenant in azure-users.csv.
 */
package br.com.galmetec.gesconsys.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Microsoft {

    private static final int VALIDADE_SEGUNDOS = 3599;

    private final List<Map<String, String>> apps;
    private final List<Map<String, String>> users;
    /** Issued access tokens: token → tenant, expiry. */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();

    Microsoft(List<Map<String, String>> apps, List<Map<String, String>> users) {
        this.apps = apps;
        this.users = users;
    }

    void token(HttpExchange ex) throws Exception {
        String[] path = ex.getRequestURI().getPath().split("/");
        // /login/{tenant}/oauth2/v2.0/token
        if (!"POST".equals(ex.getRequestMethod()) || path.length != 6 || !"token".equals(path[5])) {
            HostsStub.send(ex, 404, error("invalid_request", "Unknown endpoint"));
            return;
        }
        String tenant = path[2];
        Map<String, String> form = HostsStub.params(HostsStub.body(ex));
        // The scope field is not read, though the v2.0 endpoint requires it for client
        // credentials.
        if (!"client_credentials".equals(form.get("grant_type"))) {
            HostsStub.send(ex, 400, error("unsupported_grant_type", "grant_type must be client_credentials"));
            return;
        }
        boolean known = apps.stream().anyMatch(a -> a.get("tenant").equals(tenant)
                && a.get("client_id").equals(form.get("client_id"))
                && a.get("client_secret").equals(form.get("client_secret")));
        if (!known) {
            HostsStub.send(ex, 401, error("invalid_client", "Invalid client secret or application not found in tenant " + tenant));
            return;
        }
        // The access token is a random UUID, not a signed JWT as the identity platform issues.
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[] {tenant, Instant.now().plusSeconds(VALIDADE_SEGUNDOS)});
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token_type", "Bearer");
        out.put("expires_in", VALIDADE_SEGUNDOS);
        out.put("ext_expires_in", VALIDADE_SEGUNDOS);
        out.put("access_token", token);
        HostsStub.send(ex, 200, out);
    }

    /** GET /graph/v1.0/users?$select=a,b: the tenant's users, with only the selected fields (id always). */
    void users(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Object[] issued = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (issued == null || Instant.now().isAfter((Instant) issued[1])) {
            HostsStub.send(ex, 401, Map.of("error", Map.of("code", "InvalidAuthenticationToken",
                    "message", "Access token is empty, invalid or expired.")));
            return;
        }
        String select = HostsStub.query(ex).get("$select");
        // Without $select, Graph returns a different default set, which includes givenName and
        // surname but not accountEnabled.
        List<String> fields = select == null ? List.of("id", "displayName", "userPrincipalName", "mail", "accountEnabled")
                : Arrays.asList(("id," + select).split(","));
        // All of the tenant's users come in one reply, with no paging or @odata.nextLink as Graph
        // uses.
        List<Map<String, Object>> value = new ArrayList<>();
        for (Map<String, String> user : users) {
            if (!user.get("tenant").equals(issued[0])) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : fields) {
                String text = user.get(field.trim());
                row.put(field.trim(), "accountEnabled".equals(field.trim()) ? Boolean.valueOf(text)
                        : (text == null || text.isEmpty() ? null : text));
            }
            value.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("@odata.context", "https://graph.microsoft.com/v1.0/$metadata#users");
        out.put("value", value);
        HostsStub.send(ex, 200, out);
    }

    private static Map<String, String> error(String code, String description) {
        return Map.of("error", code, "error_description", description);
    }
}
