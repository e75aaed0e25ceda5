/*
 * Small working replacement for the push/users service behind
 * http(s)://{acme,api,push,vendor,reports}.example/service, which can't be had here: an HTTP server
 * on 127.0.0.1 that keeps its own users and requests and computes every answer from them. Starting
 * it sends those hosts to it through HttpRequest.setConnectionFactory. It is left out of the
 * library's jar.
 */
package com.bribevio.stubs;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushUsersService implements HttpHandler {

	private static final List<String> HOSTS = Arrays.asList("acme.example", "api.example", "push.example",
			"vendor.example", "reports.example");

	private final List<String> appIds;
	// each user's fields as registered, with its "id", and "vip" and "suspended" once set
	private final List<Map<String, String>> users = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private final HttpServer server;

	private PushUsersService(String... appIds) throws IOException {
		this.appIds = Arrays.asList(appIds);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	// serves the given app ids and points the library's hosts at this server
	public static PushUsersService start(String... appIds) throws IOException {
		final PushUsersService service = new PushUsersService(appIds);
		final String base = "http://127.0.0.1:" + service.server.getAddress().getPort();
		HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
			@Override
			public HttpURLConnection create(URL url) throws IOException {
				if (HOSTS.contains(url.getHost())) {
					url = new URL(base + url.getFile());
				}
				return (HttpURLConnection) url.openConnection();
			}

			@Override
			public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
				return create(url);
			}
		});
		return service;
	}

	public void stop() {
		HttpRequest.setConnectionFactory(null);
		server.stop(0);
	}

	// a suspended user's login answers ERROR_SUSPEND with the reason
	public synchronized void suspend(String username, String reason) {
		find("username", username).put("suspended", reason);
	}

	// the fields of every request of that operation, oldest first
	public synchronized List<Map<String, String>> requests(String sn) {
		List<Map<String, String>> kept = new ArrayList<Map<String, String>>();
		for (Map<String, String> request : requests) {
			if (sn.equals(request.get("sn"))) {
				kept.add(request);
			}
		}
		return kept;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		byte[] answer = answer(fields).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private synchronized String answer(Map<String, String> fields) {
		String sn = String.valueOf(fields.get("sn"));
		List<String> operations = Arrays.asList("contact", "register", "login", "vip", "vips", "view", "install",
				"pview", "pclick", "data", "report");
		if (!operations.contains(sn)) {
			return "";
		}
		requests.add(fields);
		boolean checksApp = Arrays.asList("contact", "register", "login", "vip").contains(sn);
		if (checksApp && !appIds.contains(fields.get("app_id"))) {
			return "ERROR_APP_ID";
		}
		if (sn.equals("contact")) {
			return "OK_CONTACT";
		}
		if (sn.equals("register")) {
			for (String field : new String[] { "username", "email", "phone" }) {
				if (find(field, fields.get(field)) != null) {
					return "ERROR_" + field.toUpperCase();
				}
			}
			Map<String, String> user = new HashMap<String, String>(fields);
			user.put("id", String.valueOf(users.size() + 1));
			users.add(user);
			return "OK_REGISTER#" + user.get("id");
		}
		if (sn.equals("login")) {
			Map<String, String> user = find("username", fields.get("username"));
			if (user == null || !user.get("password").equals(fields.get("password"))) {
				return "ERROR_LOGIN";
			}
			return user.containsKey("suspended") ? "ERROR_SUSPEND#" + user.get("suspended") : "OK_LOGIN#" + user.get("id");
		}
		if (sn.equals("vip") || sn.equals("vips")) {
			Map<String, String> user = find("id", fields.get("user_id"));
			if (user == null) {
				return "";
			}
			if (sn.equals("vip")) {
				user.put("vip", "1");
				return "OK_VIP";
			}
			return user.containsKey("vip") ? "1" : "0";
		}
		return "";
	}

	private Map<String, String> find(String field, String value) {
		for (Map<String, String> user : users) {
			if (user.get(field).equals(value)) {
				return user;
			}
		}
		return null;
	}
}
