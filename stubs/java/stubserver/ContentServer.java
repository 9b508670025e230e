/*
 * Stand-in for the content server, which can't be had: a small HTTP server on localhost that
 * answers the app's requests from one data file (stubdata/content.json). In its texts "{base}"
 * stands for the server's own address, so logos, thumbnails and web pages are served from here.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves JSON, PNG and HTML answers on localhost from the classpath resource
 * /stubdata/content.json, which start() parses once and binds before starting the server. handle()
 * routes by path: /img/ reads a PNG from /stubdata/img/ with slashes stripped from the name, /web/
 * takes HTML from the data's "web" object, and any other path dispatches on the query's "action"
 * to answer(), which looks up a subapp by "code" and then a page by "pageid" and type, or a team
 * by "teamid". Every text body has "{base}" replaced by this server's own address. An Answer sets
 * its own status and a JSONException gives 500, both as plain text. A BindException in start() is
 * swallowed and leaves sServer unset, so stop() only stops a server this class started.
 */
public class ContentServer implements HttpHandler {

	public static final int PORT = 8089;

	private static HttpServer sServer;

	private final JSONObject mData;
	private final String mBase;

	private ContentServer(JSONObject data, int port) {
		mData = data;
		mBase = "http://localhost:" + port + "/";
	}

	/**
	 * Starts the server on the port, unless one already listens there.
	 */
	public static void start(int port) throws IOException, JSONException {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/", new ContentServer(new JSONObject(new String(read("content.json"), "UTF-8")), port));
			server.start();
			sServer = server;
		} catch (BindException e) {
			// already listening
		}
	}

	/**
	 * Stops the server that start() started here.
	 */
	public static void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static byte[] read(String name) throws IOException {
		InputStream in = ContentServer.class.getResourceAsStream("/stubdata/" + name);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String type = "application/json";
		byte[] body;
		try {
			if (path.startsWith("/img/")) {
				type = "image/png";
				body = read("img/" + path.substring(5).replace("/", ""));
				if (body == null) {
					throw new Answer(404, "Afbeelding niet gevonden");
				}
			} else if (path.startsWith("/web/")) {
				type = "text/html";
				body = text(mData.getJSONObject("web").optString(path.substring(5), "<html><body>Pagina niet gevonden</body></html>"));
			} else {
				body = text(answer(query(exchange.getRequestURI().getRawQuery())));
			}
		} catch (Answer e) {
			status = e.status;
			type = "text/plain";
			body = text(e.getMessage());
		} catch (JSONException e) {
			status = 500;
			type = "text/plain";
			body = text("Fout in de gegevens: " + e.getMessage());
		}
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private byte[] text(String s) throws IOException {
		return s.replace("{base}", mBase).getBytes("UTF-8");
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	/** An answer other than 200, with a readable message. */
	private static class Answer extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Answer(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private String answer(Map<String, String> q) throws JSONException, Answer {
		String action = String.valueOf(q.get("action"));
		if (action.equals("ACTION_SEARCH_SUBAPPS")) {
			return new JSONObject().put("apps", search(String.valueOf(q.get("searchstring")))).toString();
		} else if (action.equals("ACTION_CHECK_CODE")) {
			JSONArray apps = new JSONArray();
			JSONObject subapp = findSubapp(q.get("code"));
			if (subapp != null) {
				apps.put(searchResult(subapp));
			}
			return new JSONObject().put("correctcode", subapp != null).put("apps", apps).toString();
		} else if (action.equals("ACTION_LOGINTO_SUBAPP")) {
			return login(subapp(q.get("code"))).toString();
		} else if (action.equals("ACTION_GET_TEAMS")) {
			JSONArray items = new JSONArray();
			JSONArray teams = page(q, "teams").getJSONArray("teams");
			for (int i = 0; i < teams.length(); i++) {
				JSONObject team = teams.getJSONObject(i);
				items.put(copy(team, "id", "name", "description", "thumbnail"));
			}
			return new JSONObject().put("items", items).toString();
		} else if (action.equals("ACTION_GET_TEAM_INFO")) {
			JSONObject team = team(subapp(q.get("code")), q.get("teamid"));
			return copy(team, "image", "description", "players", "program", "training", "competitions").toString();
		} else if (action.equals("ACTION_GET_TEAMS_MATCH_LOCATION")) {
			JSONObject location = mData.getJSONObject("locations").optJSONObject(String.valueOf(q.get("locationid")));
			if (location == null) {
				throw new Answer(404, "Onbekende locatie");
			}
			return location.toString();
		} else if (action.equals("ACTION_GET_CONTACT_DATA")) {
			return copy(page(q, "contact"), "items", "street", "city", "general").toString();
		} else if (action.equals("ACTION_GET_LATLON")) {
			JSONArray results = new JSONArray();
			JSONObject location = mData.getJSONObject("geocode").optJSONObject(q.get("street") + ", " + q.get("city"));
			if (location != null) {
				results.put(new JSONObject().put("geometry", new JSONObject().put("location", location)));
			}
			return new JSONObject().put("results", results).toString();
		} else if (action.equals("ACTION_GET_TWITTER_USERNAME")) {
			return copy(page(q, "twitter"), "twitterid").toString();
		} else if (action.equals("ACTION_GET_TWEETS")) {
			JSONArray tweets = mData.getJSONObject("tweets").optJSONArray(String.valueOf(q.get("username")));
			if (tweets == null) {
				throw new Answer(404, "Onbekende Twitter-gebruiker");
			}
			return tweets.toString();
		} else if (action.equals("ACTION_GET_WEBPAGE_URL")) {
			return copy(page(q, "webpage"), "url").toString();
		}
		throw new Answer(400, "Onbekende actie: " + action);
	}

	private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			if (from.has(key)) {
				to.put(key, from.get(key));
			}
		}
		return to;
	}

	private JSONObject findSubapp(String code) throws JSONException {
		JSONArray subapps = mData.getJSONArray("subapps");
		for (int i = 0; i < subapps.length(); i++) {
			if (subapps.getJSONObject(i).getString("code").equals(code)) {
				return subapps.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject subapp(String code) throws JSONException, Answer {
		JSONObject subapp = findSubapp(code);
		if (subapp == null) {
			throw new Answer(404, "Onbekende code: " + code);
		}
		return subapp;
	}

	private JSONObject page(Map<String, String> q, String type) throws JSONException, Answer {
		JSONArray pages = subapp(q.get("code")).getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			if (String.valueOf(page.getInt("id")).equals(q.get("pageid")) && page.getString("type").equals(type)) {
				return page;
			}
		}
		throw new Answer(404, "Onbekende pagina");
	}

	private static JSONObject team(JSONObject subapp, String teamId) throws JSONException, Answer {
		JSONArray pages = subapp.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONArray teams = pages.getJSONObject(i).optJSONArray("teams");
			for (int j = 0; teams != null && j < teams.length(); j++) {
				if (String.valueOf(teams.getJSONObject(j).getInt("id")).equals(teamId)) {
					return teams.getJSONObject(j);
				}
			}
		}
		throw new Answer(404, "Onbekend team");
	}

	private static JSONObject searchResult(JSONObject subapp) throws JSONException {
		return new JSONObject().put("title", subapp.getString("name")).put("code", subapp.getString("code"))
				.put("logo", subapp.getString("logo")).put("replaced", subapp.optBoolean("replaced"))
				.put("replaced_name", subapp.optString("replaced_name"));
	}

	private JSONArray search(String searchstring) throws JSONException {
		JSONArray apps = new JSONArray();
		JSONArray subapps = mData.getJSONArray("subapps");
		for (int i = 0; i < subapps.length(); i++) {
			JSONObject subapp = subapps.getJSONObject(i);
			if (subapp.getString("name").toLowerCase().contains(searchstring.trim().toLowerCase())) {
				apps.put(searchResult(subapp));
			}
		}
		return apps;
	}

	/** The subapp with its pages' titles and its suggestions, without the pages' content. */
	private JSONObject login(JSONObject subapp) throws JSONException {
		JSONObject answer = copy(subapp, "code", "name", "style", "logo", "num_categories", "num_messages");
		JSONArray pages = new JSONArray();
		for (int i = 0; i < subapp.getJSONArray("pages").length(); i++) {
			pages.put(copy(subapp.getJSONArray("pages").getJSONObject(i), "id", "type", "title"));
		}
		JSONArray suggestions = new JSONArray();
		JSONArray codes = subapp.optJSONArray("suggestions");
		for (int i = 0; codes != null && i < codes.length(); i++) {
			JSONObject suggested = findSubapp(codes.getString(i));
			if (suggested != null) {
				suggestions.put(copy(suggested, "code", "name"));
			}
		}
		return answer.put("pages", pages).put("suggestions", suggestions);
	}
}
