/*
 * Drives the application's pages over HTTP the way a browser does, using one cookie-aware
 * HttpClient per instance. Every request goes through send, which stores the response in last,
 * keeps the newest JSF view state found in it, and keeps the latest body that holds a form. The
 * posting methods build their fields with formParams, so each post carries the form id, the given
 * fields and that view state. Each post goes to the action of the first form in the kept page. A
 * page must therefore be opened before anything is posted to it, and the view state and page body
 * carry over from one call to the next.
 */
package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives the JSF pages over HTTP as a browser does: keeps the session cookie and the view state of
 * the last page, posts forms (plain or as PrimeFaces ajax requests) and uploads files.
 */
class JsfClient {

	/**
	 * Finds the view state either in the value attribute of a full page's hidden input or in the
	 * CDATA of a partial-response update. The lazy run stops at the first value=" or CDATA after
	 * the name, and the captured group ends at a quote or a bracket.
	 */
	private static final Pattern VIEW_STATE = Pattern.compile("jakarta\\.faces\\.ViewState[^>]*?(?:value=\"|<!\\[CDATA\\[)([^\"\\]]+)");

	/**
	 * The CookieManager keeps the session cookie set at login for every later request. Following
	 * redirects lets login and plain GETs end on the page they are sent to.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();
	private final String base;
	/**
	 * Null until a response carries a view state. A later response without one leaves the previous
	 * value in place.
	 */
	private String viewState;
	/**
	 * Later calls use this body to find where to post and whether a form is multipart. Ajax
	 * answers that contain no form do not replace it.
	 */
	private String pageBody = "";
	/**
	 * Holds the most recent response, and tests read its headers and bytes directly. body and url
	 * read it too, so they need a request to have been sent first.
	 */
	HttpResponse<byte[]> last;

	JsfClient(int port) {
		this.base = "http://localhost:" + port;
	}

	String body() {
		return new String(last.body(), StandardCharsets.UTF_8);
	}

	String url() {
		return last.uri().getPath();
	}

	/** A client logged in as the seeded administrator. */
	static JsfClient admin(int port) throws Exception {
		JsfClient client = new JsfClient(port);
		client.login("admin", "admin");
		return client;
	}

	/** Follows the redirect a PrimeFaces ajax action answers with; ends on that page. */
	String follow(String ajaxAnswer) throws Exception {
		// The partial response HTML-escapes the redirect URL, so &amp; is turned back into &
		// before the page is opened.
		Matcher redirect = Pattern.compile("<redirect url=\"([^\"]+)\"").matcher(ajaxAnswer);
		// If there is no redirect element, the test fails and shows the whole answer.
		assertTrue(redirect.find(), ajaxAnswer);
		return open(redirect.group(1).replace("&amp;", "&"));
	}

	/** Form login of Spring Security; ends on the page it redirects to. */
	String login(String user, String password) throws Exception {
		// Sends the user name and password URL-encoded. The redirect that follows is taken
		// automatically, so the body returned is the landing page.
		return send(HttpRequest.newBuilder(URI.create(base + "/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(encode(Map.of("username", user, "password", password)))));
	}

	String open(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
	}

	/** A non-ajax submit of the button {@code source} of {@code form}, with the given fields. */
	String submit(String form, String source, Map<String, String> fields) throws Exception {
		Map<String, String> params = formParams(form, fields);
		// A non-ajax JSF submit identifies the pressed button by sending its client id as both the
		// parameter name and the value.
		params.put(source, source);
		return post(params, false);
	}

	/** A PrimeFaces ajax request from {@code source}, executing {@code execute}; an event names a behavior. */
	String ajax(String form, String source, String execute, String event, Map<String, String> fields) throws Exception {
		// Passes the form id as render, so the whole form is re-rendered.
		return ajax(form, source, execute, form, event, fields);
	}

	/** The same, re-rendering {@code render} (what the page's button updates). */
	String ajax(String form, String source, String execute, String render, String event, Map<String, String> fields) throws Exception {
		Map<String, String> params = formParams(form, fields);
		params.put("jakarta.faces.partial.ajax", "true");
		params.put("jakarta.faces.source", source);
		params.put("jakarta.faces.partial.execute", execute);
		params.put("jakarta.faces.partial.render", render);
		// A behavior event such as valueChange or rowSelect is sent under its behavior name, while
		// the partial event uses the DOM name. So valueChange maps to change and other events pass
		// unchanged. Without an event, the source id itself is sent, as for a button click.
		if (event != null) {
			params.put("jakarta.faces.behavior.event", event);
			params.put("jakarta.faces.partial.event", "valueChange".equals(event) ? "change" : event);
		} else {
			params.put(source, source);
		}
		return post(params, true);
	}

	/** The ajax upload of a p:fileUpload in advanced mode. */
	String upload(String form, String upload, String fileName, String contentType, byte[] content) throws Exception {
		return upload(form, upload, form, fileName, contentType, content);
	}

	/** The same, re-rendering {@code render} (what the page's upload widget updates). */
	String upload(String form, String upload, String render, String fileName, String contentType, byte[] content) throws Exception {
		Map<String, String> params = formParams(form, Map.of());
		params.put("jakarta.faces.partial.ajax", "true");
		params.put("jakarta.faces.source", upload);
		params.put("jakarta.faces.partial.execute", upload);
		params.put("jakarta.faces.partial.render", render);
		// Tells the upload component that the request carries one file.
		params.put(upload + "_totalFilesCount", "1");
		String boundary = "----JsfClientBoundary";
		StringBuilder head = new StringBuilder();
		// Each form parameter becomes its own text part, placed before the file part.
		params.forEach((name, value) -> head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
				.append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(upload)
				.append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: ").append(contentType).append("\r\n\r\n");
		byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
		byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The body is built as bytes so that binary file content stays intact. For example, a
		// 180-byte head, a 67-byte file and the closing boundary are copied one after another into
		// a single array.
		byte[] all = new byte[start.length + content.length + end.length];
		System.arraycopy(start, 0, all, 0, start.length);
		System.arraycopy(content, 0, all, start.length, content.length);
		System.arraycopy(end, 0, all, start.length + content.length, end.length);
		// The request goes to the form action of the kept page, with the headers that mark it as a
		// partial ajax request.
		return send(HttpRequest.newBuilder(URI.create(base + currentPath())).header("Faces-Request", "partial/ajax")
				.header("X-Requested-With", "XMLHttpRequest").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(all)));
	}

	private Map<String, String> formParams(String form, Map<String, String> fields) {
		// LinkedHashMap keeps insertion order, so the form id is always the first key, and post
		// relies on that to know which form it submits. The view state is put last, so it
		// overrides any field of the same name.
		Map<String, String> params = new LinkedHashMap<>();
		params.put(form, form);
		params.putAll(fields);
		params.put("jakarta.faces.ViewState", viewState);
		return params;
	}

	private String currentPath() {
		Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(pageBody);
		// Uses the action of the first form in the kept page, with &amp; unescaped. If there is no
		// such page or form, it falls back to the path of the last response.
		return action.find() ? action.group(1).replace("&amp;", "&") : last.uri().getPath();
	}

	private String post(Map<String, String> params, boolean ajax) throws Exception {
		// By default the fields are sent URL-encoded. The multipart branch below may replace this
		// body.
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + currentPath()))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(encode(params)));
		// PrimeFaces posts the ajax requests of a form that uploads files as multipart, one part per field
		String form = params.keySet().iterator().next();
		// Only when that form's tag in the kept page declares multipart/form-data is the body
		// rebuilt as one part per field, with null values sent as empty text.
		if (ajax && Pattern.compile("<form id=\"" + Pattern.quote(form) + "\"[^>]*multipart/form-data").matcher(pageBody).find()) {
			String boundary = "----JsfClientBoundary";
			StringBuilder body = new StringBuilder();
			params.forEach((name, value) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
					.append(name).append("\"\r\n\r\n").append(value == null ? "" : value).append("\r\n"));
			// setHeader replaces the URL-encoded content type set above, and calling POST again
			// replaces the body publisher.
			req.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofString(body.append("--").append(boundary).append("--\r\n").toString()));
		}
		if (ajax) {
			// These headers make the server answer with partial-response XML instead of a full
			// page.
			req.header("Faces-Request", "partial/ajax").header("X-Requested-With", "XMLHttpRequest");
		}
		return send(req);
	}

	private String send(HttpRequest.Builder req) throws Exception {
		// Reads the whole response into bytes, so downloads such as spreadsheets stay readable
		// through last.
		last = http.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
		String body = body();
		Matcher vs = VIEW_STATE.matcher(body);
		// Keeps the old view state when the answer has none, as redirects to pages without a form
		// may.
		if (vs.find()) {
			viewState = vs.group(1);
		}
		// Only bodies that contain a form are kept, so an ajax answer or a file download does not
		// lose the page being posted to.
		if (body.contains("<form")) {
			pageBody = body;
		}
		return body;
	}

	private static String encode(Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		// Joins the pairs as name=value with & between them, URL-encoding both in UTF-8 and
		// sending null as empty. For example, a value of x y under a and null under b gives
		// a=x+y&b=.
		params.forEach((name, value) -> form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8)));
		return form.toString();
	}
}
